/*
 * Runs a chat transcript in which user rows ("me") and answer rows ("ans") are appended, each
 * stamped with the current time. getItemViewType picks one of three layouts from a row's type and
 * position. Position 0 is treated specially, and its text is never overwritten. Tapping an answer
 * row whose id is non-zero sends that id to the "serviceDescription" service on a background task.
 * The reply's "result" entries are appended as new answer rows, and then the registered listener
 * is told "add". The listener and the row list are the state shared by the click handler and that
 * task.
 */
package th.go.obvivex.app.library.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import th.go.obvivex.app.R;
import th.go.obvivex.app.library.Object.GsonObject;
import th.go.obvivex.app.library.Object.ShowListObject;
import th.go.obvivex.app.library.helper.ReplaceHtmlString;
import th.go.obvivex.app.library.service.HttpService;
import th.go.obvivex.app.library.service.JSArrayObject;

public class ChatList extends RecyclerView.Adapter<ChatList.ViewHolder> {
    /**
     * Called with "add" after a server reply has been appended. It is called without a null check,
     * so it must be set through setOnItemClickedListener before any suggestion row can be tapped.
     */
    private OnItemClickedListener mItemClickListener;

    public interface OnItemClickedListener {
        void onItemClicked(String str);
    }

    public void setOnItemClickedListener(OnItemClickedListener listener) {
        this.mItemClickListener = listener;
    }

    private Context parent_view;
    protected static String LOG = "ChatList ";
    /**
     * Passed as the service name to every HttpService call made from callSyncGetMsg.
     */
    protected static String fn_name = "serviceDescription";
    List<ShowListObject> slo;


    public ChatList(Context parent_view){
        this.parent_view = parent_view;
        slo = new ArrayList<>();
    }
    /**
     * Adds a placeholder answer row with id 0 and an empty description. When it sits at position
     * 0, getItemViewType gives it the first-row layout and onBindViewHolder leaves that layout's
     * own text in place.
     */
    public void addDataArrayFirst() {
        Log.d(LOG,"addDataArrayFirst");
            ShowListObject Slo = new ShowListObject();
            Slo.setId(0);
            Slo.setDescription("");
            // The pattern "h:mm a" gives a 12-hour time without a leading zero, such as "3:05 PM"
            // in an English default locale.
            Slo.setDate(new SimpleDateFormat("h:mm a").format(Calendar.getInstance().getTime()));
            Slo.setType("ans");
            slo.add(Slo);
            notifyItemInserted(slo.size()-1);
    }
    public void updateDataArray(ArrayList<String> array,String type) {
        Log.d(LOG,"updateDataArray");
        for(int i = 0; i < array.size(); ++i) {
            String str = array.get(i);
                JsonElement element = (new JsonParser()).parse(str);
                JsonObject obj = (JsonObject) element;
                ShowListObject Slo = new ShowListObject();
                String description;
                // The branch depends on how many entries arrive together, not on each entry. With
                // two or more, every row gets a bold prefix and keeps its server id, so tapping it
                // fetches that item. With exactly one, the id is set to 0, so the row ignores
                // taps.
                if(array.size() > 1) {
                    description = "<b>คุณอาจหมาายถึง</b> : "+obj.get("message").getAsString();
                    Slo.setId(obj.get("id").getAsInt());
                } else {
                    description = obj.get("message").getAsString();
                    Slo.setId(0);
                }
                Slo.setDescription(description);
                Slo.setDate(new SimpleDateFormat("h:mm a").format(Calendar.getInstance().getTime()));
                Slo.setType(type);
                slo.add(Slo);

            // One insertion is reported per row, at the index it was just appended to.
            notifyItemInserted(slo.size()-1);
        }
    }
    /**
     * Appends an answer-side row with id 0, which the click handler ignores. Unlike
     * updateDataArray, the text is taken as given rather than parsed from JSON.
     */
    public void updateDataArrayYaya(String param) {
        Log.d(LOG,"updateDataArrayMe");
        ShowListObject Slo = new ShowListObject();
        Slo.setId(0);
        Slo.setDescription(param);
        Slo.setDate(new SimpleDateFormat("h:mm a").format(Calendar.getInstance().getTime()));
        Slo.setType("ans");
        slo.add(Slo);
        notifyItemInserted(slo.size()-1);
    }
    /**
     * Appends the user's own message as a "me" row, which always renders with the right-hand chat
     * layout unless it lands at position 0.
     */
    public void updateDataArrayMe(String param) {
        Log.d(LOG,"updateDataArrayMe");
        ShowListObject Slo = new ShowListObject();
        Slo.setId(0);
        Slo.setDescription(param);
        Slo.setDate(new SimpleDateFormat("h:mm a").format(Calendar.getInstance().getTime()));
        Slo.setType("me");
        slo.add(Slo);
        notifyItemInserted(slo.size()-1);
    }

    /**
     * These values pass only between getItemViewType and onCreateViewHolder. Any value other than
     * 0 or 1 falls back to the plain chat layout.
     */
    public static final int ITEM_TYPE_CHAT_FIRST = 0;
    public static final int ITEM_TYPE_CHAT_ME = 1;
    public static final int ITEM_TYPE_CHAT = 2;

    @Override
    public ChatList.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View list;
        if(viewType == ITEM_TYPE_CHAT_FIRST) {
            list = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_chat_first, parent, false);
        } else if(viewType == ITEM_TYPE_CHAT_ME) {
            list = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_chat_me, parent, false);
        } else{
            list = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_chat, parent, false);
        }
        ChatList.ViewHolder vh = new ChatList.ViewHolder(list);
        return vh;
    }
    class ViewHolder extends RecyclerView.ViewHolder {
        public TextView txt_desc;
        public TextView time;
        public View view;
        public ViewHolder(View v) {
            super(v);
            view = v;
            txt_desc = v.findViewById(R.id.txt_desc);
            // The time view is looked up by an id from a library's resource class. Every one of
            // the three layouts must contain a view with that id, or setText in onBindViewHolder
            // fails on null.
            time = v.findViewById(com.facebook.R.id.time);
        }
    }
    @Override
    public int getItemViewType(int position) {
        final ShowListObject s = slo.get(position);
        // Only an "ans" row at position 0 gets the first-row layout. An "ans" row further down
        // uses ITEM_TYPE_CHAT, and a "me" row at position 0 still uses ITEM_TYPE_CHAT_ME.
        if(position == 0 && s.getType().equals("ans")) {
            return ITEM_TYPE_CHAT_FIRST;
        } else if(s.getType().equals("me")) {
            return ITEM_TYPE_CHAT_ME;
        } else {
            return ITEM_TYPE_CHAT;
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Log.d(LOG,"position : "+position);
        final ShowListObject s = slo.get(position);
        Log.d(LOG,"getId : "+s.getId());

        // the first row keeps the greeting from its layout
        if(position != 0) {
            // replaceDefault runs before Html.fromHtml, so markup such as the bold prefix added in
            // updateDataArray is rendered rather than shown as tags.
            holder.txt_desc.setText(Html.fromHtml(new ReplaceHtmlString().replaceDefault(s.getDescription())));
            holder.txt_desc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(LOG,"OnClick");
                    // Rows with id 0 are plain messages or single answers, and tapping them does
                    // nothing.
                    if(s.getId() != 0) {
                        GsonObject go = new GsonObject();
                        Gson gson = new Gson();
                        go.setId(s.getId());
                        // The id is wrapped in a GsonObject and serialized with Gson, so the
                        // request body has that class's JSON shape.
                        String param = gson.toJson(go);
                        callSyncGetMsg(param);
                    }

                }
            });
        }
       // The time is set on every row, including position 0, whose description is left untouched.
       holder.time.setText(s.getDate());
    }
    @Override
    public int getItemCount() {
        return this.slo.size();
    }



    /**
     * Runs the request off the main thread. onPostExecute then runs on the main thread, where it
     * is allowed to change slo and notify the adapter.
     */
    private void callSyncGetMsg(final String json){
        @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... params) {
                // This call blocks while it runs, which is why it sits in doInBackground.
                return new HttpService(fn_name,json).execute();
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                Log.e(LOG,result);
                // An empty reply or an empty JSON array adds nothing, and the listener is not
                // called.
                if(!result.isEmpty() && !result.equals("[]")){
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // Only the "result" member is used. JSArrayObject turns it into a list of
                        // JSON strings in the form updateDataArray parses.
                        JSArrayObject pasreobj = new JSArrayObject(jsonObject.get("result")
                                .toString());
                        ArrayList<String> array = pasreobj.getJSObject();
                        // The entries are appended as answer rows. If more than one arrives, each
                        // keeps its id and can be tapped again for more detail.
                        updateDataArray(array,"ans");
                        mItemClickListener.onItemClicked("add");
                    } catch(JSONException e){
                        Log.e(LOG,e.toString());
                    }
                }else {
                    Log.d(LOG,result);
                    Log.d(LOG,"no data");
                }
            }
        };
        task.execute();
    }

}
