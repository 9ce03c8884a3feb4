/*
 * Shows comments as a vertical list. Each comment is built from a JSON string that carries an id,
 * subject, description, creation date, table and author name. addDataArray parses and appends the
 * rows, announcing each insertion. onCreateViewHolder also sets up the Prefs preference store with
 * the package name. onBindViewHolder fills the subject, description, date and name text views.
 */
package th.go.obvivex.app.library.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.ArrayList;
import java.util.List;

import th.go.obvivex.app.R;
import th.go.obvivex.app.library.Object.ShowListObject;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.ViewHolder> {

    protected static String LOG = "PhuketGames ::";
    private FragmentActivity parent_view;
    /**
     * Rows in display order. Positions given to onBindViewHolder index straight into this list.
     */
    List<ShowListObject> slo;
    private String json;
    private String like_fn;

    private View itemView;
    public CommentAdapter(FragmentActivity parent_view){
        this.parent_view = parent_view;
        slo = new ArrayList<>();
    }
    public CommentAdapter(ArrayList<String>  array, FragmentActivity parent_view){
        this.parent_view = parent_view;
        slo = new ArrayList<>();
        addDataArray(array);
    }
    public void clearDataArray() {
        // The count is captured before clear, which resets it to 0. Without it, the removal range
        // reported to RecyclerView would be empty.
        int size = this.slo.size();
        this.slo.clear();
        notifyItemRangeRemoved(0, size);
    }
    /**
     * Each string must be a JSON object with an integer "id" and string "subject", "description",
     * "create_date", "table" and "name". A missing key makes get return null, and the getAs call
     * on it throws.
     */
    public void addDataArray(ArrayList<String> array) {
        for(int i = 0; i < array.size(); ++i) {
            String str = array.get(i);
            JsonElement element = (new JsonParser()).parse(str);
            JsonObject obj = (JsonObject)element;
            ShowListObject Slo = new ShowListObject();
            Slo.setId(obj.get("id").getAsInt());
            Slo.setSubject(obj.get("subject").getAsString());
            Slo.setDescription(obj.get("description").getAsString());
            Slo.setDate(obj.get("create_date").getAsString());
            Slo.setTable(obj.get("table").getAsString());
            Slo.setName(obj.get("name").getAsString());
            slo.add(Slo);
            // Each append is announced at its own index. Adding 2 strings to 4 existing rows
            // announces positions 4 and 5.
            notifyItemInserted(slo.size()-1);
        }
    }
    @Override
    public CommentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_comment, parent, false);
        // Prefs is configured with the activity context, private mode and the package name. This
        // runs every time a holder is created, so the store is ready before any row is shown.
        new Prefs.Builder()
                .setContext(parent_view)
                .setMode(Context.MODE_PRIVATE)
                .setPrefsName(parent_view.getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();

        CommentAdapter.ViewHolder vh = new CommentAdapter.ViewHolder(itemView);
        return vh;
    }
    class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView img;
        public ImageView act_like;
        public TextView txt_subj,txt_desc,txt_date,txt_count_like,txt_name;
        public LinearLayout block_like;
        public View view;
        public ViewHolder(View v) {
            super(v);
            view = v;
            img = v.findViewById(R.id.img);
            txt_subj = v.findViewById(R.id.txt_subj);
            txt_desc = v.findViewById(R.id.txt_desc);
            // The date view is found by an id from a library's resource class, so list_comment
            // must use that id or the date setText fails on null.
            txt_date = v.findViewById(com.google.android.gms.R.id.date);
            txt_count_like = v.findViewById(R.id.txt_count_like);
            txt_name = v.findViewById(R.id.txt_name);
        }
    }
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        final ShowListObject s = slo.get(position);
        holder.txt_subj.setText(s.getSubject());
        holder.txt_desc.setText(s.getDescription());
        // A bullet and spaces go in front of the date, so "2 hours ago" displays as " • 2 hours
        // ago".
        holder.txt_date.setText(" • "+s.getDate());
        holder.txt_name.setText(s.getName());
    }
    @Override
    public int getItemCount() {
        return this.slo.size();
    }
}
