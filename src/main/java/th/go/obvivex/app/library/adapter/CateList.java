/*
 * Shows a scrolling list of categories, each with an image and a subject, built from JSON strings.
 * addDataArray parses each string into a ShowListObject, appends it to slo and signals one
 * insertion per row. onBindViewHolder loads the image with Glide and sets the subject text.
 * Tapping a row opens CitizenGuideActivity with that row's id. Both addDataArray and
 * updateDataArray only append, so clearDataArray must run first when the list is to be replaced.
 */
package th.go.obvivex.app.library.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import th.go.obvivex.app.R;
import th.go.obvivex.app.citizenGuide.CitizenGuideActivity;
import th.go.obvivex.app.library.Object.ShowListObject;

public class CateList extends RecyclerView.Adapter<CateList.ViewHolder> {
    /**
     * Used both as Glide's lifecycle owner and to start CitizenGuideActivity. The intent carries
     * no new-task flag, so this context needs to be an Activity for the launch to work.
     */
    private Context parent_view;
    protected static String LOG = "PhuketGames ::";
    private List<ShowListObject> slo;
    private View itemView;

    public CateList(Context parent_view){
        this.parent_view = parent_view;
        slo = new ArrayList<>();
    }
    public CateList(Context parent_view,ArrayList<String>  array){
        this.parent_view = parent_view;
        slo = new ArrayList<>();
        addDataArray(array);
    }
    public void clearDataArray() {
        // The size is read before clearing because afterwards it is 0. Reporting a range of 0
        // would leave RecyclerView showing rows the list no longer holds.
        int size = this.slo.size();
        this.slo.clear();
        notifyItemRangeRemoved(0, size);
    }
    /**
     * Each string must be a JSON object with an integer "id" and string "subject" and
     * "display_image". A non-object fails the cast, and a missing key makes get return null, so
     * the getAs call throws.
     */
    public void addDataArray(ArrayList<String> array) {

        for(int i = 0; i < array.size(); ++i) {
            String str = array.get(i);
            JsonElement element = (new JsonParser()).parse(str);
            JsonObject obj = (JsonObject)element;
            ShowListObject Slo = new ShowListObject();
            Slo.setId(obj.get("id").getAsInt());
            Slo.setSubject(obj.get("subject").getAsString());
            Slo.setDisplayImage(obj.get("display_image").getAsString());
            slo.add(Slo);
            // Inserts are reported one at a time at the new last index. For example, with 2 rows
            // present and 3 strings added, positions 2, 3 and 4 are announced in turn.
            notifyItemInserted(slo.size()-1);
        }
    }
    /**
     * Appends exactly as addDataArray does and keeps the existing rows, so a refresh without
     * clearDataArray first shows the old rows followed by the new ones.
     */
    public void updateDataArray(ArrayList<String> array) {

        for(int i = 0; i < array.size(); ++i) {
            String str = array.get(i);
            JsonElement element = (new JsonParser()).parse(str);
            JsonObject obj = (JsonObject)element;
            ShowListObject Slo = new ShowListObject();
            Slo.setId(obj.get("id").getAsInt());
            Slo.setSubject(obj.get("subject").getAsString());
            Slo.setDisplayImage(obj.get("display_image").getAsString());
            slo.add(Slo);
            notifyItemInserted(slo.size()-1);
        }
    }
    @Override
    public CateList.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The itemView field is overwritten on every inflate. Only the holder built from this view
        // is used afterwards.
        itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_guide2, parent, false);
        CateList.ViewHolder vh = new CateList.ViewHolder(itemView);
        return vh;
    }
    class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView img;
        public TextView txt_subj;
        public LinearLayout block_list;
        public View view;
        public ViewHolder(View v) {
            super(v);
            view = v;
            block_list = v.findViewById(R.id.block_alert_list);
            img = v.findViewById(R.id.img);
            txt_subj = v.findViewById(R.id.txt_subj);
        }
    }
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final ShowListObject s = slo.get(position);
        // DiskCacheStrategy.ALL keeps both the fetched source and the resized result on disk, so
        // rebinding a recycled row does not download the image again.
        Glide.with(parent_view).load(s.getDisplayImage()).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.img);
        holder.txt_subj.setText(s.getSubject());
        holder.block_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(parent_view, CitizenGuideActivity.class);
                // The id is sent as a String under "cid", so the receiving activity has to read it
                // as a string extra.
                intent.putExtra("cid", s.getId().toString());
                parent_view.startActivity(intent);
            }
        });
    }
    @Override
    public int getItemCount() {
        return this.slo.size();
    }
}
