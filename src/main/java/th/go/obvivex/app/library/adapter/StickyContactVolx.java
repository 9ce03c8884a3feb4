/*
 * A RecyclerView adapter for a contact list grouped by a section header. It parses JSON strings
 * into ShowListObject rows and tracks each distinct header in first-seen order. A header label is
 * shown on the first row of each run of equal headers. Tapping a row opens
 * ContactDetailPhoneActivity with the row id and a fixed fn_name. Through IVolxAdapter.getList it
 * also supplies one UserModel per row, named by its header, to the fast-scroll library.
 */
package th.go.obvivex.app.library.adapter;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pixplicity.easyprefs.library.Prefs;
import com.volcaniccoder.volxfastscroll.IVolxAdapter;

import java.util.ArrayList;
import java.util.List;

import th.go.obvivex.app.R;
import th.go.obvivex.app.library.Object.ShowListObject;
import th.go.obvivex.app.library.Object.UserModel;
import th.go.obvivex.app.telephone.ContactDetailPhoneActivity;

public class StickyContactVolx extends RecyclerView.Adapter<StickyContactVolx.ViewHolder> implements IVolxAdapter {

    private View v;
    private Context parent_view;
    List<ShowListObject> slo;
    /**
     * A fixed value sent as "fn_name" with every detail intent.
     */
    private String fn_name = "callDetail";
    /**
     * Holds the distinct header names in the order they are first seen, used to detect new
     * sections.
     */
    private ArrayList<String> headerPos;
    /**
     * Holds, for each new header, its index in headerPos. For example, headers A, A, B give [0,
     * 1].
     */
    private ArrayList<Integer> mSectionPositions = new ArrayList<>();
    /**
     * Holds one UserModel per row, in the same order as slo, named by that row's header with
     * counter 0.
     */
    private List<UserModel> mDataset = new ArrayList<>() ;

    public StickyContactVolx(Context parent_view){
        this.parent_view = parent_view;
        slo = new ArrayList<>();
        headerPos = new ArrayList<>();
    }

    @Override
    public List<Object> getList() {
        // Returns a new list, so changes made by the caller do not reach mDataset.
        return new ArrayList<>(mDataset);
    }

    /**
     * Each string must hold id, subject, position, display_image, session_header and tel. Each row
     * adds one entry to slo and one to mDataset, keeping the two lists aligned.
     */
    public void addDataArray(ArrayList<String> array){
        for ( int i = 0; i < array.size(); i++) {
            String jsonData = array.get(i);

            JsonParser parser = new JsonParser();
            JsonObject obj = (JsonObject) parser.parse(jsonData);

            ShowListObject object = new ShowListObject();
            object.setId(obj.get("id").getAsInt());
            object.setSubject(obj.get("subject").getAsString());
            object.setPosition(obj.get("position").getAsString());
            object.setDisplayImage(obj.get("display_image").getAsString());
            object.setHeader(obj.get("session_header").getAsString());
            object.setTel(obj.get("tel").getAsString());

            String name = obj.get("session_header").getAsString();
            int index = getHeaderPos(name);
            // first time this header is seen: remember its section position
            if ( index == -1 ) {
                headerPos.add(name);
                mSectionPositions.add(headerPos.size()-1);
            }
            UserModel userModel = new UserModel();
            userModel.setName(name);
            userModel.setCounter(0);
            mDataset.add(userModel);
            slo.add(object);
            notifyItemInserted(slo.size()-1);
        }
    }

    private int getHeaderPos(String name) {
        int pos = headerPos.indexOf(name);
        return pos;
    }

    public void clearDataArray(){
        // The size is taken before clearing, so the removal notification covers all the old rows.
        int size = slo.size();
        slo.clear();
        mDataset.clear();
        headerPos.clear();
        mSectionPositions.clear();
        notifyItemRangeRemoved(0,size);
    }

    @NonNull
    @Override
    public StickyContactVolx.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_contact_with_header, viewGroup,false);

        // Sets up the static Prefs store with this context on every holder creation.
        new Prefs.Builder()
                .setContext(parent_view)
                .setMode(ContextWrapper.MODE_PRIVATE)
                .setPrefsName(parent_view.getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();

        StickyContactVolx.ViewHolder vh = new StickyContactVolx.ViewHolder(v);
        return vh;

    }

    @Override
    public void onBindViewHolder(@NonNull StickyContactVolx.ViewHolder holder, int position) {

        final ShowListObject sl = slo.get(position);

        holder.subject.setText(sl.getSubject());
        holder.position.setText(sl.getTel());
        holder.head.setText(sl.getHeader());

        // show the header only on the first row of each section
        if (position == 0) {
            holder.head.setVisibility(View.VISIBLE);
        } else {
            // A header shows only where it differs from the previous row's header. This assumes
            // rows arrive grouped; for example, headers A, B, A show the A label twice.
            if (slo.get(position-1).getHeader().equals(slo.get(position).getHeader())) {
                holder.head.setVisibility(View.GONE);
            } else {
                holder.head.setVisibility(View.VISIBLE);
            }
        }

        // Visibility follows the phone number, which is the text shown. An empty number or "-"
        // hides the line.
        if (sl.getTel().equals("") || sl.getTel().equals("-")) {
            holder.position.setVisibility(View.GONE);
        } else {
            holder.position.setVisibility(View.VISIBLE);
        }

        Glide.with(parent_view)
                .load(sl.getDisplayImage())
                .centerCrop()
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.img);

        holder.list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(parent_view, ContactDetailPhoneActivity.class);
                // NEW_TASK lets startActivity work when parent_view is a non-Activity context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("id",sl.getId());
                intent.putExtra("fn_name",fn_name);
                parent_view.startActivity(intent);
            }
        });


    }

    @Override
    public int getItemCount() {
        return slo.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder{
        public View view;
        public ImageView img;
        public LinearLayout list;
        public TextView subject, position, head;

        public ViewHolder(View v){
            super(v);
            view = v;
            subject = v.findViewById(R.id.subj);
            position = v.findViewById(R.id.position);
            list = v.findViewById(R.id.list);
            img = v.findViewById(R.id.img);
            head = v.findViewById(R.id.head);
        }

    }
}
