/*
 * A bottom-sheet chat dialog for asking about services. The constructor inflates bottom_guide,
 * sets the peek height to the full screen height and calls init(), which wires the views. It then
 * adds ChatList's first entry and requests a welcome message ("serviceWelcome"), which is shown as
 * a bot reply. Every text change sends the typed keyword to "get_service_subject" and fills the
 * autocomplete dropdown from the "result" array. Pressing send adds the user's text to the chat,
 * serializes it as a keyword and requests "serviceDescription", whose "result" array is appended
 * as answers. Questions and suggestions use separate GsonObject/Gson/json sets, while the progress
 * bar is shared by the welcome and question requests.
 */
package th.go.obvivex.app.citizenService;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;

import java.util.ArrayList;

import jp.wasabeef.recyclerview.animators.SlideInUpAnimator;

import org.json.JSONException;
import org.json.JSONObject;

import th.go.obvivex.app.R;
import th.go.obvivex.app.library.Object.GsonObject;
import th.go.obvivex.app.library.adapter.ChatList;
import th.go.obvivex.app.library.service.HttpService;
import th.go.obvivex.app.library.service.JSArrayObject;

public class ServiceBottomView extends BottomSheetDialog {
    /**
     * Id of the chat RecyclerView that init() binds to rv.
     */
    protected static int mView = R.id.recyclerview_chat;
    /**
     * fn_name and fn_st_message are the server function names for answers and for the welcome
     * message.
     */
    protected static String LOG = "ServiceBottomView", fn_name = "serviceDescription", fn_st_message = "serviceWelcome";
    private Context mContext;

    private RelativeLayout rootView, quick_link;
    private LinearLayout show_more, show_less, menu_1, menu_2, menu_3, menu_4, menu_5, menu_6;
    private LinearLayoutManager lm;
    /**
     * className is taken from the hosting context's class and is only logged.
     */
    private String json, json_word, className = "";
    private Gson gson, gson_word;
    private GsonObject gsobj, gsobj_word;
    public RecyclerView rv;
    private ChatList cl;
    private ArrayList<String> autoWord;
    private AutoCompleteTextView chat_input;
    private ArrayAdapter<String> adapter;
    private ProgressBar progressing;
    private ImageButton ask;
    private ArrayList<String> alist;

    public ServiceBottomView(@NonNull Context context) {
        super(context);
        this.mContext = context;
        // setContentView must run before BottomSheetBehavior.from, because from() reads the
        // behavior off the parent that the sheet container gives the inflated view.
        View view = getLayoutInflater().inflate(R.layout.bottom_guide, null);
        setContentView(view);
        BottomSheetBehavior behavior = BottomSheetBehavior.from((View) view.getParent());

        view.measure(0, 0);
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Peeking at the display height in pixels makes the sheet open at full height, for example
        // 2000 px on a 2000-pixel-tall screen.
        behavior.setPeekHeight(dm.heightPixels);

        className = this.mContext.getClass().getSimpleName().toString();
        Log.d(LOG, "activity :: "+className);

        // Separate pairs keep an autocomplete keyword from overwriting the keyword of a question
        // being sent.
        gsobj = new GsonObject(); gson = new Gson();
        gsobj_word = new GsonObject(); gson_word = new Gson();

        init();
    }

    private void init(){
        setQuickLinkClick();

        progressing = findViewById(R.id.progressing);
        ask = findViewById(R.id.send_ask);
        chat_input = findViewById(R.id.chat_input);
        // ask and chat_input must be found before init_ask_send attaches the click listener that
        // reads them.
        init_ask_send();

        LinearLayout close_btn = findViewById(R.id.close_btn);
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close_this();
            }
        });

        // Each keystroke starts its own request, so responses can finish out of order, and
        // whichever finishes last sets the dropdown adapter.
        chat_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.e("onTextChanged", s.toString());
                gsobj_word.setKeyword(s.toString());
                json_word = gson_word.toJson(gsobj_word);
                callSyncGetAutoComplete("get_service_subject", json_word);
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        chat_input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b) {
                    show_quicklink("gone");
                }
            }
        });

        rootView = findViewById(R.id.rootView);
        rv = findViewById(mView);

        rv.setItemAnimator(new SlideInUpAnimator());
        rv.getItemAnimator().setAddDuration(100);
        rv.getItemAnimator().setRemoveDuration(100);
        rv.getItemAnimator().setMoveDuration(100);

        lm = new LinearLayoutManager(mContext);
        rv.setLayoutManager(lm);

        cl = new ChatList(mContext);
        rv.setAdapter(cl);

        // ChatList reports "add" when an entry is added, and the list then scrolls to its last
        // item.
        cl.setOnItemClickedListener(new ChatList.OnItemClickedListener() {
            @Override
            public void onItemClicked(String p) {
                if(p.equals("add")){
                    rv.scrollToPosition(cl.getItemCount() - 1);
                }
            }
        });

        // The first chat entry is added before the welcome request, so the reply appears after it.
        cl.addDataArrayFirst();
        callSyncGetFirstMsg();
    }

    public void show_quicklink(String type){
    }

    private void setQuickLinkClick(){
    }

    /**
     * Reads the "result" array and copies it into a fresh list. An empty array leaves the previous
     * adapter in place, and a JSONException is only printed.
     */
    private void update_auto_complete(String s){
        try {
            JSONObject jo = new JSONObject(s);
            autoWord = new JSArrayObject(jo.get("result").toString()).getJSObject();
            ArrayList<String> words = new ArrayList<String>();
            if( autoWord.size() > 0 ){
                for (int i = 0; i < autoWord.size(); i++) {
                    words.add(autoWord.get(i));
                }
                addWordsToAutoComplete(words);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call replaces the whole suggestion adapter instead of updating the old one.
     */
    private void addWordsToAutoComplete(ArrayList<String> words) {
        adapter = new ArrayAdapter<String>(mContext, R.layout.dropdown_list, words);
        chat_input.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void init_ask_send(){
        ask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text =  chat_input.getText().toString();
                Log.d(LOG, "text : "+text);
                // Empty input sends nothing and shows a short toast.
                if(text.length() > 0) {
                    // The user's message is added and scrolled into view before the request
                    // starts, so it appears immediately.
                    cl.updateDataArrayMe(text);
                    rv.scrollToPosition(cl.getItemCount() - 1);

                    // The keyword must be set and json rebuilt before callSyncGet, because that
                    // method reads the json field.
                    gsobj.setKeyword(text);
                    json = gson.toJson(gsobj);
                    // Clearing the field fires onTextChanged, which sends one more autocomplete
                    // request with an empty keyword.
                    chat_input.setText("");
                    callSyncGet();
                } else {
                    Toast.makeText(mContext, "กรุณาพิมพ์คำที่ต้องการสอบถาม", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void init_showmore(){
        show_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_quicklink("show");
            }
        });
        show_less.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_quicklink("gone");
            }
        });
    }

    private int dpToPx(int dp) {
        Resources r = mContext.getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    public void resetDefault(){
    }

    private void close_this() {
        dismiss();
    }

    /**
     * Any action other than "show" hides the bar.
     */
    private void toggleProcessing(String action){
        if(action.equals("show")){
            progressing.setVisibility(View.VISIBLE);
        }else{
            progressing.setVisibility(View.GONE);
        }
    }

    /**
     * An empty list adds nothing, and non-empty lists are appended as "ans" entries and scrolled
     * to the end.
     */
    private void updateList(ArrayList<String> list) {
        if (list.size() > 0) {
            cl.updateDataArray(list, "ans");
            rv.scrollToPosition(cl.getItemCount() - 1);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void callSyncGet() {
        // Copying json into a local final keeps the background thread on this request's value,
        // even if a later send reassigns the field first.
        final String body = json;
        new AsyncTask<Void,Void,String>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                toggleProcessing("show");
            }
            @Override
            protected String doInBackground(Void... voids) {
                // Sends the json value captured when callSyncGet was called.
                return new HttpService(fn_name, body).execute();
            }
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                Log.e(LOG, result);
                // A bare "[]" is treated the same as an empty response: the bar is hidden and
                // nothing is added.
                if(! result.isEmpty() && ! result.equals("[]") ){
                    try {
                        toggleProcessing("hide");
                        JSONObject jo = new JSONObject(result);
                        // Answers come from the response's "result" array, which JSArrayObject
                        // turns into a string list.
                        JSArrayObject jsAry = new JSArrayObject( jo.get("result").toString() );
                        alist = jsAry.getJSObject();
                        updateList(alist);
                    } catch (JSONException e) {
                        Log.e(LOG, e.toString());
                        toggleProcessing("hide");
                    }
                } else {
                    Log.d(LOG, result);
                    toggleProcessing("hide");
                    Log.d(LOG, "no data");
                }
            }
        }.execute();
    }

    @SuppressLint("StaticFieldLeak")
    private void callSyncGetFirstMsg() {
        new AsyncTask<Void,Void,String>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                toggleProcessing("show");
            }
            @Override
            protected String doInBackground(Void... voids) {
                // The welcome request sends an empty body, since it needs no parameters.
                return new HttpService(fn_st_message, "").execute();
            }
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if(! result.isEmpty() && ! result.equals("[]") ){
                    try {
                        toggleProcessing("hide");
                        JSONObject jo = new JSONObject(result);
                        // The reply's "message" field becomes a single bot entry in the chat.
                        cl.updateDataArrayYaya(jo.get("message").toString());
                    } catch (JSONException e) {
                        Log.e(LOG, e.toString());
                        toggleProcessing("hide");
                    }
                } else {
                    Log.d(LOG, result);
                    toggleProcessing("hide");
                    Log.d(LOG, "no data");
                }
            }
        }.execute();
    }

    @SuppressLint("StaticFieldLeak")
    private void callSyncGetAutoComplete(String fn, String text) {
        new AsyncTask<Void,Void,String>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
            @Override
            protected String doInBackground(Void... voids) {
                return new HttpService(fn, text).execute();
            }
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                Log.e(LOG, result);
                // An empty or "[]" response keeps the current suggestions.
                if(! result.isEmpty() && ! result.equals("[]") ){
                    update_auto_complete(result);
                } else {
                    Log.d(LOG, result);
                }
            }
        }.execute();
    }
}
