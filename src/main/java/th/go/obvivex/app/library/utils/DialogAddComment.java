/*
 * Shows a full-screen form for rating an item and leaving a comment, then sends it to a server.
 * Send runs checkInput, which checks that all four text fields are filled. It then builds a
 * CommentObject and stores its Gson JSON in the json field. callSyncGet reads that field on a
 * background thread and passes it to HttpService under fn_name. When the reply arrives,
 * showResultMessage closes the dialog and toasts the server's "msg", clearing the form on
 * "success". The constructor must load the layout before addListenerOnRatingBar and init_button,
 * since both look up views in it.
 */
package th.go.obvivex.app.library.utils;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import th.go.obvivex.app.R;
import th.go.obvivex.app.library.Object.CommentObject;
import th.go.obvivex.app.library.service.HttpService;

public class DialogAddComment extends Dialog {

    protected  static String LOG = "PhuketGames";
    /**
     * Function name handed to HttpService together with the JSON body.
     */
    protected  static String fn_name = "commentAdd";

    private Button send,cancel;

    private TextView cmm_subj,cmm_desc,cmm_name, cmm_email,txt_rating;
    private AppCompatActivity fma;
    /**
     * Copied unchanged into every CommentObject that checkInput builds; cmd also selects the
     * command value sent.
     */
    private String uploadKey,tid,cmd;
    private ProgressDialog progress;
    private RatingBar ratingBar;

    /**
     * Set by checkInput and read later by the background task, so each send uses the JSON from the
     * most recent valid submission.
     */
    private CommentObject co; private String json;
    private Gson gson;

    public DialogAddComment(@NonNull AppCompatActivity fma, String uploadKey, String tid,String cmd) {

        super(fma);
        this.fma = fma;
        this.uploadKey =  uploadKey;
        this.tid =  tid;
        this.cmd = cmd;

        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        // Clearing the dim flag leaves the screen behind undarkened. MATCH_PARENT width and height
        // plus the transparent background below let the layout itself draw the whole visible
        // dialog.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wlp);

        // Must run before addListenerOnRatingBar and init_button, because their findViewById calls
        // search this layout.
        setContentView(R.layout.add_comment);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(true);

        addListenerOnRatingBar();
        init_button();
        // Built on the activity's context; onPreExecute shows it and onPostExecute dismisses it.
        progress = new ProgressDialog(this.fma);
    }

    private void init_button() {
        send = (Button) findViewById(R.id.send);
        cancel = (Button) findViewById(R.id.cancel);
        setOnclickCancel();
        setOnclickSend();
    }

    private void setOnclickSend() {

        // Bound here, before the listener exists, so checkInput can read the fields on every
        // click.
        cmm_subj= (TextView)findViewById(R.id.cmm_subj);
        cmm_desc= (TextView)findViewById(R.id.cmm_desc);
        cmm_name= (TextView)findViewById(R.id.cmm_name);
        cmm_email= (TextView)findViewById(R.id.cmm_email);

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               checkInput();
            }
        });

    }


    private void checkInput(){

        // Rounds the float rating to an int, so 3.5 sends 4 and 2.4 sends 2.
        int nRating =  Math.round(ratingBar.getRating());

        String subj =cmm_subj.getText().toString();
        String desc =cmm_desc.getText().toString();
        String name =cmm_name.getText().toString();
        String sec_name = cmm_email.getText().toString();

        // Clears errors left from an earlier attempt so a field the user has since filled no
        // longer shows one.
        cmm_subj.setError(null);
        cmm_desc.setError(null);
        cmm_name.setError(null);
        cmm_email.setError(null);

        // Each empty field gets its own error, and focusView ends on the last failing one. If only
        // subject and email are empty, both show errors and email takes focus.
        View focusView = null;
        Boolean cancel = false;
        if (TextUtils.isEmpty(subj)) {
            cmm_subj.setError(fma.getResources().getString(R.string.error_field_required));
            focusView = cmm_subj;
            cancel = true;
        }
        if (TextUtils.isEmpty(desc)) {
            cmm_desc.setError(fma.getResources().getString(R.string.error_field_required));
            focusView = cmm_desc;
            cancel = true;
        }
        if (TextUtils.isEmpty(name)) {
            cmm_name.setError(fma.getResources().getString(R.string.error_field_required));
            focusView = cmm_name;
            cancel = true;
        }
        if (TextUtils.isEmpty(sec_name)) {
            cmm_email.setError(fma.getResources().getString(R.string.error_field_required));
            focusView = cmm_email;
            cancel = true;
        }

        if (cancel) {

            // focusView cannot be null here, because every branch that sets cancel also sets
            // focusView.
            focusView.requestFocus();

        } else {

            co = new CommentObject();
            co.setTid(tid);
            co.setSubject(subj);
            co.setDescription(desc);
            co.setName(name);
            co.setEmail(sec_name);
            co.setUploadKey(uploadKey);
            co.setRating(nRating);

            // Only the exact string "activity_travel" is passed through; any other cmd, null
            // included, is sent as "travel_full". Calling equals on the literal keeps a null cmd
            // from throwing.
            if("activity_travel".equals(this.cmd)){
                co.setCmd("activity_travel");
            }else{
                co.setCmd("travel_full");
            }

            gson = new Gson();
            json = gson.toJson(co);

            callSyncGet();

        }
    }


    private void setOnclickCancel() {
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               cancelDialog();
            }
        });
    }

    private void cancelDialog() {
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void addListenerOnRatingBar() {

        Log.e("DialogAddComment","ratingBar");

        ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        txt_rating = (TextView) findViewById(R.id.txt_rating);

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            public void onRatingChanged(RatingBar ratingBar, float rating,
                                        boolean fromUser) {
                // Shows the raw float, so a rating of 3 appears as "3.0".
                txt_rating.setText(String.valueOf(rating));
            }
        });

        // Sets the rating from the horizontal touch position when the finger is lifted
        ratingBar.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    float touchPositionX = event.getX();
                    float widthOfRatingBar = ratingBar.getWidth();
                    // Maps the touch x to a star index. On a 500 px wide bar, a lift at x = 230
                    // gives 230 / 500 * 5 = 2.3; truncating gives 2, and adding 1 gives 3 stars.
                    float starsf = touchPositionX / widthOfRatingBar * 5.0F;
                    int stars = (int)starsf + 1;
                    ratingBar.setRating(stars);
                    // Pressed state is set by hand because returning true below keeps the
                    // RatingBar's own touch handling from running.
                    v.setPressed(false);
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    v.setPressed(true);
                }

                if (event.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    v.setPressed(false);
                }
                // Consumes every touch event, so taps change the rating only through this
                // listener.
                return true;
            }
        });

    }



    @SuppressLint("StaticFieldLeak")
    private void callSyncGet(){

        new AsyncTask<Void, Void, String>(){

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progress.show();

            }

            @Override
            protected String doInBackground(Void... voids) {

                // Runs on the background thread, so the request does not block the UI; the
                // returned string is passed to onPostExecute.
                String response = new HttpService(fn_name,json).execute();

                return  response;
            }

            @Override
            protected void onPostExecute(String response) {
                super.onPostExecute(response);

                progress.dismiss();

                // An empty reply, or one that is not valid JSON, ends in the same failure toast
                // and leaves the dialog open.
                if(!response.isEmpty()) {
                    JSONObject json = null;
                    try {
                        json = new JSONObject(response);
                        showResultMessage(json);

                    } catch (JSONException e) {

                        e.printStackTrace();
                        Toast.makeText(fma, "Unable to send comment. Please try again.", Toast.LENGTH_LONG).show();
                    }

                }
                else{
                    Log.d(LOG,response);
                    Toast.makeText(fma, "Unable to send comment. Please try again.", Toast.LENGTH_LONG).show();
                }

            }
        }.execute();
    }

    private void showResultMessage(JSONObject jo) throws JSONException {
        // Closes the dialog before reading the reply. If "status" or "msg" is missing, the
        // JSONException reaches the caller's catch, which shows the failure toast after the dialog
        // has already closed.
        dismiss();
        String msg ="";
        // Only a status of exactly "success" clears the form; any other status still toasts the
        // server's message.
        if(jo.get("status").toString().equals("success")) {
            clearData();
        }

        msg = jo.get("msg").toString();

        Toast.makeText(fma, msg, Toast.LENGTH_LONG).show();

    }

    private void clearData() {

        // Resets the same views the dialog still holds, so showing this instance again starts from
        // an empty form with a rating of 0.
        cmm_subj.setText("");
        cmm_desc.setText("");
        cmm_name.setText("");
        cmm_email.setText("");
        ratingBar.setRating(0);

    }


}
