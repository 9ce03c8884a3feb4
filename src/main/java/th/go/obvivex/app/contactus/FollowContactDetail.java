/*
 * Shows one contact message's subject, detail, status and reply, all read as strings from the
 * launching Intent's extras. The reply is shown as HTML with inline images, and tapping an image
 * opens it full screen in FullscreenActivity.
 */
package th.go.obvivex.app.contactus;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import th.go.obvivex.app.FullscreenActivity;
import th.go.obvivex.app.R;
import th.go.obvivex.app.library.utils.ImageUtils;
import th.go.obvivex.app.library.utils.LinkUtils;

public class FollowContactDetail extends AppCompatActivity {
    protected static String LOG = "PhuketGames";
    private String desc,subject,detail,status,status_int;
    private TextView text_desc,text_subject,text_detail,text_status;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();

    }

    private void init(){
        setContentView(R.layout.activity_follow_contact_detail);
        text_desc = findViewById(R.id.text_desc);
        text_subject = findViewById(R.id.text_subject);
        text_detail = findViewById(R.id.text_detail);
        text_status = findViewById(R.id.text_status);

        // Expects the launching Intent to carry the string extras reply, subject, detail, status
        // and status_int.
        desc =  getIntent().getExtras().getString("reply");
        subject =  getIntent().getExtras().getString("subject");
        detail =  getIntent().getExtras().getString("detail");
        status =  getIntent().getExtras().getString("status");
        status_int =  getIntent().getExtras().getString("status_int");

        String desc_s = "";
        // An empty reply is replaced by a fixed placeholder text, so the reply area is never
        // blank.
        if(!desc.equals("")){
            desc_s = desc;
        }else{
            desc_s = "ไม่พบการตอบกลับ";
        }
        LinkUtils linkUtils = new LinkUtils(this);
        linkUtils.setTextViewHTML(text_desc, desc_s);

        // ImageUtils builds a Spannable from the same HTML and attaches click handling to its
        // images; setText below shows that Spannable in text_desc.
        ImageUtils imageUtils = new ImageUtils(FollowContactDetail.this, text_desc);
        Spannable spannable = imageUtils.getSpannableHtmlWithImageGetter(desc_s);
        imageUtils.setClickListenerOnHtmlImageGetter(spannable, new ImageUtils.Callback() {
            @Override
            public void onImageClick(String link) {
                showImage(link);
            }
        });

        text_desc.setText(spannable);

        text_subject.setText(subject);
        text_detail.setText(detail);
        text_status.setText(status);
    }

    /**
     * Passes the tapped image link to FullscreenActivity under the "one_img" extra.
     */
    private void showImage(String link) {
        Intent intent = new Intent(this, FullscreenActivity.class);
        intent.putExtra("one_img", link);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id){
            // The toolbar's Up arrow closes this screen; any other item goes to the default
            // handling.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


}
