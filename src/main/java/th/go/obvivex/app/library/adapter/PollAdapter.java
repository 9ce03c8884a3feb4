/*
 * Shows the options of one poll and sends the vote the user confirms. addDataArray parses JSON
 * strings into ShowListObject rows. Each row's tap opens confirmVote, and its positive button
 * calls sendVote. sendVote serialises a GsonObject, posts it through HttpService on a background
 * thread, then reads the reply back on the main thread. The dialogs and toasts all use the Context
 * from PollList, and cid, uploadKey and cateName are shared by every row.
 */
package th.go.obvivex.app.library.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.ArrayList;
import java.util.List;

import th.go.obvivex.app.R;
import th.go.obvivex.app.library.Object.GsonObject;
import th.go.obvivex.app.library.Object.ShowListObject;
import th.go.obvivex.app.library.service.HttpService;

/**
 * The options of one satisfaction poll. Tapping an option asks for confirmation, then sends the
 * vote (poll cid, option id, the poll's uploadKey). When the server answers "success" the vote is
 * kept in Prefs under "vote_" + uploadKey and the listener hears "voted".
 */
public class PollAdapter extends RecyclerView.Adapter<PollAdapter.ViewHolder> {

    /**
     * The function name handed to HttpService for each vote. It is static, so every instance uses
     * the same one.
     */
    protected static String fn_name = "voteAdd";

    public interface OnItemClickedListener {
        void onItemClicked(String str);
    }

    private OnItemClickedListener mItemClickListener;
    private Context parent_view;
    /**
     * The rows in display order: addDataArray appends to them and clearDataArray empties them.
     */
    private List<ShowListObject> slo = new ArrayList<>();
    private String cateName = "";
    /**
     * Each addDataArray call replaces cid and uploadKey, so rows from an earlier call also send
     * the latest poll's values.
     */
    private String cid = "";
    private String uploadKey = "";

    public PollAdapter() {
    }

    /**
     * Must be called before the list is shown: the rows and the dialogs need the screen.
     */
    public void PollList(Context parent_view) {
        this.parent_view = parent_view;
    }

    /**
     * The poll's name, used as the title of the confirmation dialog.
     */
    public void setCateName(String cateName) {
        this.cateName = cateName;
    }

    public void setOnItemClickedListener(OnItemClickedListener listener) {
        this.mItemClickListener = listener;
    }

    /**
     * Each string must be a JSON object with "id" and "subject". cid and uploadKey belong to the
     * poll the options come from and are sent with the vote.
     */
    public void addDataArray(ArrayList<String> array, String cid, String uploadKey) {
        this.cid = cid;
        this.uploadKey = uploadKey;
        for (int i = 0; i < array.size(); ++i) {
            // Gson's JsonObject.get returns null for a missing key, so a string without "id" or
            // "subject" makes getAsInt or getAsString throw. A string that is not a JSON object
            // fails the cast.
            JsonObject obj = (JsonObject) new JsonParser().parse(array.get(i));
            ShowListObject option = new ShowListObject();
            option.setId(obj.get("id").getAsInt());
            option.setSubject(obj.get("subject").getAsString());
            slo.add(option);
            // Each new row is reported at its own index. With two rows already present, the third
            // option is reported at position 2.
            notifyItemInserted(slo.size() - 1);
        }
    }

    public void clearDataArray() {
        // The size is read before clearing so that the removed range covers the old rows. An empty
        // list reports a range of 0.
        int size = slo.size();
        slo.clear();
        notifyItemRangeRemoved(0, size);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_poll, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final ShowListObject option = slo.get(position);
        holder.subject.setText(option.getSubject());
        // The listener is set again on every bind, so a recycled row always votes for the option
        // it is showing now.
        holder.list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmVote(option);
            }
        });
    }

    @Override
    public int getItemCount() {
        return slo.size();
    }

    private void confirmVote(final ShowListObject option) {
        // This needs parent_view, set by PollList. The negative button has no listener, so it only
        // closes the dialog.
        new AlertDialog.Builder(parent_view)
                .setTitle(cateName)
                .setMessage(option.getSubject())
                .setPositiveButton("ยืนยัน", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendVote(option);
                    }
                })
                .setNegativeButton("ยกเลิก", null)
                .show();
    }

    private void sendVote(final ShowListObject option) {
        GsonObject gsonObject = new GsonObject();
        gsonObject.setCid(cid);
        gsonObject.setId(option.getId());
        gsonObject.setUploadKey(uploadKey);
        final String json = new Gson().toJson(gsonObject);
        // uploadKey is copied now, so a later addDataArray that changes it before the reply
        // arrives does not change the key the vote is saved under.
        final String votedKey = uploadKey;

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                // The network call runs off the main thread, and its result is passed to
                // onPostExecute.
                return new HttpService(fn_name, json).execute();
            }

            @Override
            protected void onPostExecute(String s) {
                // An empty reply is read as no connection, and nothing is saved.
                if (s.isEmpty()) {
                    Toast.makeText(parent_view, R.string.no_internet, Toast.LENGTH_LONG).show();
                    return;
                }
                JsonObject reply = (JsonObject) new JsonParser().parse(s);
                if (reply.get("status").getAsString().equals("success")) {
                    // The option id is saved as text. For example, with uploadKey "abc" and id 7,
                    // it stores "7" under "vote_abc", and a later vote in the same poll overwrites
                    // it.
                    Prefs.putString("vote_" + votedKey, String.valueOf(option.getId()));
                    if (mItemClickListener != null) mItemClickListener.onItemClicked("voted");
                } else {
                    // Any status other than "success" shows the server's "msg", which the reply
                    // must then carry.
                    Toast.makeText(parent_view, reply.get("msg").getAsString(), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout list;
        public TextView subject;

        public ViewHolder(View v) {
            super(v);
            list = v.findViewById(R.id.list);
            subject = v.findViewById(R.id.subject);
        }
    }
}
