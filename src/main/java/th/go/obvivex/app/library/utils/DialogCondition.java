/*
 * Shows a full-screen terms dialog that cannot be closed with the back button. Send closes it only
 * when the accept box is checked and otherwise shows a toast. Cancel closes it and also finishes
 * the host activity, so the user either accepts or leaves that screen.
 */
package th.go.obvivex.app.library.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import th.go.obvivex.app.R;

public class DialogCondition extends Dialog {

    protected  static String LOG = "PhuketGames";
    protected  static String fn_name = "commentAdd";

    private CheckBox accept;
    private Button send,cancel;

    private AppCompatActivity fma;
    private ProgressDialog progress;

    public DialogCondition(@NonNull AppCompatActivity fma) {

        super(fma);
        this.fma = fma;
        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        // Turns off dimming and fills the screen, as the comment dialog does, and the transparent
        // background below lets the layout draw everything shown.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wlp);

        setContentView(R.layout.dialog_condition);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Turned off so the back button or an outside tap cannot skip the choice; only the two
        // buttons close the dialog.
        setCancelable(false);

        init_button();
        progress = new ProgressDialog(this.fma);
    }

    private void init_button() {
        accept = (CheckBox) findViewById(R.id.accept);
        send = (Button) findViewById(R.id.send);
        cancel = (Button) findViewById(R.id.cancel);

        // Starts the send button's clickable state from the box's initial state; the accept
        // listener then keeps it in step with each toggle.
        if ( !accept.isChecked() ) {

            send.setClickable(false);
        }

        setOnclickAccept();
        setOnclickCancel();
        setOnclickSend();

    }

    private void setOnclickAccept() {
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!accept.isChecked()) {

                    send.setClickable(false);

                }else {
                    send.setClickable(true);
                }


            }
        });
    }

    private void setOnclickSend() {
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Checks the box again at click time, so Send closes the dialog only when the
                // conditions are accepted.
                if (!accept.isChecked()) {

                    alertToast();

                }else {
                    cancelDialog();
                }
            }
        });
    }

    private void setOnclickCancel() {
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               cancelDialog();
               // Finishing the host activity after dismissing means declining leaves that screen
               // entirely.
               fma.finish();
            }
        });
    }



    private void alertToast() {
        Toast.makeText(getContext(),"ท่านยังไม่ยอมรับข้อแนะนำ-ข้อตกลง", Toast.LENGTH_SHORT).show();
    }


    private void cancelDialog() {

        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


}
