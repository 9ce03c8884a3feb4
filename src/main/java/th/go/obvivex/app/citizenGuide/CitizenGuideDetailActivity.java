/*
 * Shows one citizen-guide item loaded from the server by the integer "id" extra. onCreate checks
 * connectivity first, and while offline a dialog's accept button re-runs the check until init()
 * can proceed. init() serializes the id into JSON, binds the views, shows the progress bar and
 * starts callSyncGet. That task hands the JSON to HttpService under the "citizenGuideDetail"
 * function name. A non-empty response is parsed into a JSONObject, and detail() fills the subject,
 * date, HTML description with tappable images, share button, and two RecyclerViews for attached
 * files and images. An empty or unparsable response shows not_found instead.
 */
package th.go.obvivex.app.citizenGuide;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.ArrayList;

import jp.wasabeef.recyclerview.animators.FadeInAnimator;

import org.json.JSONException;
import org.json.JSONObject;

import th.go.obvivex.app.FullscreenActivity;
import th.go.obvivex.app.R;
import th.go.obvivex.app.library.Object.GsonObject;
import th.go.obvivex.app.library.adapter.FileList;
import th.go.obvivex.app.library.adapter.ImageDocList;
import th.go.obvivex.app.library.module.GridSpacingItemDecoration;
import th.go.obvivex.app.library.service.ConnectionServices;
import th.go.obvivex.app.library.service.HttpService;
import th.go.obvivex.app.library.service.JSArrayObject;
import th.go.obvivex.app.library.utils.ImageUtils;
import th.go.obvivex.app.library.utils.LinkUtils;

public class CitizenGuideDetailActivity extends AppCompatActivity {

    /**
     * LOG tags every Log call in this class, and fn_name is the server function passed to
     * HttpService.
     */
    protected static String LOG = "PhuketGames", fn_name = "citizenGuideDetail";
    /**
     * mView1 is both the file RecyclerView and the view kept as rootView.
     */
    protected static int mLayout = R.layout.activity_citizen_guide_detail, mView1 = R.id.rv_1, mView2 = R.id.rv_2;

    private View rootView;
    private RecyclerView rv1, rv2;
    private LinearLayoutManager lm1, lm2;
    private TextView create_date, txt_descript, text_subject;
    private ProgressBar progressing;
    private LinearLayout show_file, show_img, not_found, show_progress, show_content;
    private ImageView icon_share, back;
    private String json;
    private Gson gson;
    private GsonObject gsobj;
    private ConnectionServices iServ;
    private FileList sl1;
    private ImageDocList sl2;
    private int page = 1;
    /**
     * Keeps the most recently parsed response, which detail() reads.
     */
    private JSONObject jo;
    /**
     * Reused: it holds the parsed file list first, then is reassigned to the image list inside
     * detail().
     */
    private ArrayList<String> alist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(mLayout);

        iServ = new ConnectionServices();
        rootView = findViewById(mView1);

        checkInternetAlert();
    }

    /**
     * init() runs only through the connected branch here or in checkInternet. The accept button
     * calls checkInternet, which either shows this dialog again or calls init(), so the retry loop
     * ends only once a connection is found.
     */
    private void checkInternetAlert() {
        if (! iServ.isInternetConnected(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.no_internet);
            builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    checkInternet();
                }
            });
            builder.show();
        }else{
            init();
        }
    }

    private void checkInternet() {
        if (! iServ.isInternetConnected(this)) {
            checkInternetAlert();
        }else{
            init();
        }
    }

    private void init() {
        gsobj = new GsonObject();
        gson = new Gson();

        Intent intent = getIntent();
        // A missing extra falls back to id 0, which is still serialized and sent.
        int id = intent.hasExtra("id")?getIntent().getExtras().getInt("id"):0;

        gsobj.setId(id);

        // json is built once here, and callSyncGet reads this field when its background work runs.
        json = gson.toJson(gsobj);
        Log.e(LOG, "json : "+json);

        not_found = findViewById(R.id.not_found);
        rv1 = findViewById(mView1);
        rv2 = findViewById(mView2);
        show_file = findViewById(R.id.show_file);
        show_img = findViewById(R.id.show_img);
        show_progress = findViewById(R.id.show_progress);
        show_content = findViewById(R.id.show_content);

        // The progress bar is visible and show_content hidden until a response arrives, so the
        // user never sees empty fields.
        toggleProcessing("show");

        show_content.setVisibility(View.GONE);
        create_date = findViewById(R.id.date);
        txt_descript = findViewById(R.id.txt_descript);
        text_subject = findViewById(R.id.text_subject);
        icon_share = findViewById(R.id.icon_share);
        back = findViewById(R.id.back_btn);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        callSyncGet();
    }

    /**
     * Any action other than "show" hides the bar.
     */
    private void toggleProcessing(String action){
        if(action.equals("show")){
            show_progress.setVisibility(View.VISIBLE);
        }else{
            show_progress.setVisibility(View.GONE);
        }
    }

    /**
     * The anonymous AsyncTask holds a reference to this activity until it finishes, which is what
     * the lint warning is about.
     */
    @SuppressLint("StaticFieldLeak")
    private void callSyncGet() {
        new AsyncTask<Void,Void,String>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Both attachment sections start hidden, and detail() shows them only when the
                // response's counts are above zero.
                show_img.setVisibility(View.GONE);
                show_file.setVisibility(View.GONE);
            }
            @Override
            protected String doInBackground(Void... voids) {
                // onPostExecute calls isEmpty() on this result, so it depends on HttpService
                // returning a non-null string.
                return new HttpService(fn_name, json).execute();
            }
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if(! result.isEmpty() ){
                    try {
                        toggleProcessing("hide");
                        not_found.setVisibility(View.GONE);
                        // A JSONException thrown by detail() for a missing key is also caught
                        // below, so it shows not_found just like unparsable text does.
                        jo = new JSONObject(result);
                        detail(jo);
                    } catch (JSONException e) {
                        Log.e(LOG, e.toString());
                        toggleProcessing("hide");
                        not_found.setVisibility(View.VISIBLE);
                    }
                } else {
                    toggleProcessing("hide");
                    Log.d(LOG, "no data");
                    not_found.setVisibility(View.VISIBLE);
                }
            }
        }.execute();
    }

    private void showImage(String url) {
        Intent intent = new Intent(this, FullscreenActivity.class);
        intent.putExtra("one_img", url);
        startActivity(intent);
    }
    private void detail(JSONObject jo) throws JSONException {
        show_content.setVisibility(View.VISIBLE);
        toggleProcessing("hide");
        // Each jo.get throws JSONException when its key is absent, which ends detail() early and
        // falls into the caller's catch.
        String subj = jo.get("subject").toString();
        // Clears the window title, because the subject is shown in text_subject instead.
        setTitle("");
        text_subject.setText(subj);
        create_date.setText( jo.get("create_date").toString() );
        String descript = jo.get("description").toString();

        // An empty description hides the view entirely, so no blank block is left behind.
        if( descript.equals("") ) {
            txt_descript.setVisibility(View.GONE);
        }else{

            txt_descript.setVisibility(View.VISIBLE);
            LinkUtils s_html = new LinkUtils(this);
            // The text set here is replaced when txt_descript.setText(spannable) runs at the end
            // of this branch, so the displayed text comes from ImageUtils.
            s_html.setTextViewHTML(txt_descript, descript);

            ImageUtils s_image = new ImageUtils(this, txt_descript);
            Spannable spannable = s_image.getSpannableHtmlWithImageGetter(descript);
            // Taps on images embedded in the description open them in FullscreenActivity through
            // showImage.
            s_image.setClickListenerOnHtmlImageGetter(spannable, new ImageUtils.Callback() {
                @Override
                public void onImageClick(String imageUrl) {
                    showImage(imageUrl);
                }
            });

            txt_descript.setText(spannable);
        }

        // Declared final so the share listener can capture it, and subj is captured the same way.
        final String link = jo.get("link").toString();
        if( ! link.equals("") ){
            icon_share.setVisibility(View.VISIBLE);
            icon_share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shares the link as plain text, with the subject as EXTRA_SUBJECT, through
                    // the system chooser.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, subj);
                    intent.putExtra(Intent.EXTRA_TEXT, link);
                    startActivity(Intent.createChooser(intent, "Share URL"));
                }
            });
        }else{
            icon_share.setVisibility(View.GONE);
        }

        // file attached
        String file = jo.get("file").toString();
        // The "file" field is a JSON array in string form, and JSArrayObject turns it into a list
        // of strings for FileList.
        alist = new JSArrayObject(file).getJSObject();
        sl1 = new FileList(this, alist);
        rv1.setAdapter(sl1);
        // A grid with one span lays items out as a single vertical column.
        lm1 = new GridLayoutManager(this, 1);
        int spanCount = 1;
        boolean includeEdge = false;
        // dpToPx(0) is 0 px, and with includeEdge false the decoration adds no spacing around
        // items.
        rv1.addItemDecoration(new GridSpacingItemDecoration(spanCount, dpToPx(0), includeEdge));
        rv1.setItemAnimator(new FadeInAnimator());
        rv1.getItemAnimator().setAddDuration(300);
        rv1.getItemAnimator().setRemoveDuration(300);
        rv1.getItemAnimator().setMoveDuration(300);
        rv1.getItemAnimator().setChangeDuration(300);
        rv1.setHasFixedSize(true);
        rv1.setLayoutManager(lm1);

        // image attached
        String image = jo.get("img").toString();
        alist = new JSArrayObject(image).getJSObject();
        sl2 = new ImageDocList(this);
        // setInit receives table_file and uploadKey before addDataArray, so the adapter has its
        // page info before items are added.
        String page_name = jo.get("table_file").toString();
        String page_key = jo.get("uploadKey").toString();
        sl2.setInit(page_name, page_key);
        sl2.addDataArray(alist);
        rv2.setAdapter(sl2);
        rv2.setItemAnimator(new FadeInAnimator());
        rv2.getItemAnimator().setAddDuration(300);
        rv2.getItemAnimator().setRemoveDuration(300);
        rv2.getItemAnimator().setMoveDuration(300);
        rv2.getItemAnimator().setChangeDuration(300);
        rv2.setHasFixedSize(true);
        // Images scroll horizontally in one row.
        rv2.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        // Visibility follows the server's "imgcount" field rather than the size of the parsed
        // list. A non-numeric value throws NumberFormatException, which the JSONException handler
        // in callSyncGet does not catch.
        int img_count = Integer.valueOf(jo.get("imgcount").toString());
        if(img_count > 0){
            show_img.setVisibility(View.VISIBLE);
        } else {
            show_img.setVisibility(View.GONE);
        }

        int file_count = Integer.valueOf(jo.get("filecount").toString());
        if(file_count > 0){
            show_file.setVisibility(View.VISIBLE);
        } else {
            show_file.setVisibility(View.GONE);
        }
    }

    /**
     * Converts density-independent pixels to whole pixels. For example, 8 dp at density 2.0 gives
     * 16.0, which rounds to 16 px.
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }
}
