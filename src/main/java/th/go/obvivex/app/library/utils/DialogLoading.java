package th.go.obvivex.app.library.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import th.go.obvivex.app.R;

public class DialogLoading extends Dialog {
        /**
         * Shows a centered, undimmed loading layout as soon as it is constructed, and it cannot be
         * cancelled by the user. The caller must keep the instance and dismiss it.
         */
        public DialogLoading(@NonNull Context context) {
            super(context);

            Window window = getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();

            wlp.gravity = Gravity.CENTER;
            wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(wlp);

            setContentView(R.layout.loading_dialog);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            setCancelable(false);
            show();
        }
}
