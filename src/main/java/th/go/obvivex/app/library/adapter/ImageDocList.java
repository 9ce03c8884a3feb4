/*
 * Shows image paths or URLs as a RecyclerView of thumbnails. Tapping one opens
 * FullscreenInternalActivity with the whole list as JSON and the tapped index. table and uploadkey
 * are only stored by setInit and returned by their getters; nothing else here reads them.
 */
package th.go.obvivex.app.library.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import th.go.obvivex.app.R;
import th.go.obvivex.app.library.Object.ImageListObject;
import th.go.obvivex.app.main.FullscreenInternalActivity;

public class ImageDocList extends RecyclerView.Adapter<ImageDocList.ViewHolder> {

    List<ImageListObject> slo;
    private String json;
    private Gson gson;
    private String uploadkey;
    private String table;

    protected static String LOG = "ImageList";

    private View itemView;
    private FragmentActivity parent_view;

    public ImageDocList(FragmentActivity parent) {
        parent_view = parent;
        slo = new ArrayList<ImageListObject>();
    }

    public ImageDocList(FragmentActivity parent, ArrayList<String> data) {
        parent_view = parent;
        slo = new ArrayList<ImageListObject>();
        addDataArray(data);
    }

    public void setInit(String table, String upload) {
        this.table = table;
        this.uploadkey = upload;
    }

    public String getTable() {
        return table;
    }

    public String getUploadkey() {
        return uploadkey;
    }

    /**
     * Appends one entry per string and keeps existing entries; no id is set on these entries.
     */
    public void addDataArray(ArrayList<String> data) {
        for (int i = 0; i < data.size(); ++i) {
            String img = data.get(i);

            ImageListObject sl = new ImageListObject();
            sl.setImg(img.toString());

            slo.add(sl);
            notifyDataSetChanged();
        }
    }

    @NonNull
    @Override
    public ImageDocList.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_image, parent, false);
        return new ImageDocList.ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ImageDocList.ViewHolder holder, final int position) {
        ImageListObject sl = slo.get(position);

        Glide
                .with(parent_view)
                .load(sl.getImg())
                .centerCrop()
                .thumbnail(0.5f)
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.img);

        holder.img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position is the value captured when the row was bound, not one read again at
                // click time.
                openImage(position);
            }
        });
    }

    /**
     * The list is turned into JSON on each tap, so the activity gets the entries present at that
     * moment together with the index.
     */
    private void openImage(int position) {
        Intent i = new Intent(parent_view, FullscreenInternalActivity.class);
        i.putExtra("images", getDataToString());
        i.putExtra("position", position);
        parent_view.startActivity(i);
    }

    /**
     * Gson writes slo as a JSON array; the string is also kept in json.
     */
    public String getDataToString() {
        gson = new Gson();
        json = gson.toJson(slo);

        return json;
    }

    @Override
    public int getItemCount() {
        return slo.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public ImageView img;

        /**
         * Looks up img_view once per holder, so binding does not search the layout again.
         */
        public ViewHolder(View v) {
            super(v);
            view = v;
            img = view.findViewById(R.id.img_view);
        }
    }
}
