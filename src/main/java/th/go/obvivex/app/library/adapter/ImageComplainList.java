/*
 * Shows chosen images as a RecyclerView of thumbnails, each with a remove control. Images arrive
 * either as picker Image objects or as plain path strings, and both become ImageListObject entries
 * in slo. Tapping a thumbnail turns the whole list into JSON and opens FullscreenInternalActivity
 * at that index. Tapping the remove control drops the entry and passes "removeItem" to the
 * registered listener, so setOnItemClickedListener must be called before any removal.
 */
package th.go.obvivex.app.library.adapter;

import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.darsh.multipleimageselect.models.Image;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import th.go.obvivex.app.R;
import th.go.obvivex.app.library.Object.ImageListObject;
import th.go.obvivex.app.main.FullscreenInternalActivity;

public class ImageComplainList extends RecyclerView.Adapter<ImageComplainList.ViewHolder> {

    /**
     * Entries in display order; this list is what gets turned into JSON for the full-screen
     * activity.
     */
    List<ImageListObject> slo;
    private String json;
    private Gson gson;
    protected static String LOG = "ImageComplainList";
    private OnItemClickedListener mItemClickListener;

    private View itemView;
    private FragmentActivity parent_view;

    /**
     * Called with "removeItem" after each removal.
     */
    public interface OnItemClickedListener {
        void onItemClicked(String args);
    }

    public void setOnItemClickedListener(OnItemClickedListener listener) {
        mItemClickListener = listener;
    }

    public ImageComplainList(FragmentActivity parent) {
        parent_view = parent;
        slo = new ArrayList<ImageListObject>();
    }

    public ImageComplainList(ArrayList<Image> data, FragmentActivity parent) {
        parent_view = parent;
        slo = new ArrayList<ImageListObject>();
        addDataArray(data);
    }

    /**
     * Each id is the list size before the add, so three images added to an empty list get ids 0, 1
     * and 2. A later removal does not renumber the stored ids.
     */
    public void addDataArray(ArrayList<Image> data) {
        for (int i = 0; i < data.size(); ++i) {
            Image img = data.get(i);

            ImageListObject sl = new ImageListObject();
            sl.setId(slo.size());
            sl.setImg(img.path.toString());

            slo.add(sl);
            notifyDataSetChanged();
        }
    }

    /**
     * Works like addDataArray, but takes path strings directly.
     */
    public void addDataArrayPath(ArrayList<String> data) {
        for (int i = 0; i < data.size(); ++i) {
            String img = data.get(i);

            ImageListObject sl = new ImageListObject();
            sl.setId(slo.size());
            sl.setImg(img.toString());

            slo.add(sl);
            notifyDataSetChanged();
        }
    }

    /**
     * Gson writes the list as a JSON array of ImageListObject fields; the result is also logged
     * and kept in json.
     */
    public String getDataToString() {
        gson = new Gson();
        json = gson.toJson(slo);
        Log.e("getDataToString", json);
        return json;
    }

    @NonNull
    @Override
    public ImageComplainList.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_image_complain, parent, false);
        return new ImageComplainList.ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final ImageComplainList.ViewHolder holder, final int position) {
        ImageListObject sl = slo.get(position);

        // thumbnail(0.5f) first shows a half-size version while the full image loads.
        Glide
                .with(parent_view)
                .load(sl.getImg())
                .centerCrop()
                .thumbnail(0.5f)
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.img);

        // The position is read from the holder at click time, so each handler uses its current index.
        holder.cancel_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int current = holder.getAdapterPosition();
                if (current != RecyclerView.NO_POSITION) {
                    removeFromList(current);
                }
            }
        });

        holder.img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int current = holder.getAdapterPosition();
                if (current == RecyclerView.NO_POSITION) {
                    return;
                }
                Intent i = new Intent(parent_view, FullscreenInternalActivity.class);
                // The JSON of the whole list and the tapped index go together, so the activity can
                // open at the image that was tapped.
                i.putExtra("images", getDataToString());
                i.putExtra("position", current);
                parent_view.startActivity(i);
            }
        });
    }

    /**
     * After notifyItemRemoved, every remaining row is marked as changed, so all visible holders
     * are bound again. The listener call throws if no listener has been set.
     */
    private void removeFromList(int position) {
        slo.remove(position);
        notifyItemRemoved(position);
        for (int i = 0; i < slo.size(); i++) {
            notifyItemChanged(i);
        }
        mItemClickListener.onItemClicked("removeItem");
    }

    @Override
    public int getItemCount() {
        return slo.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public ImageView img;
        public LinearLayout cancel_img;

        public ViewHolder(View v) {
            super(v);
            view = v;
            // Both views come from list_image_complain, and each holder looks them up once.
            img = view.findViewById(R.id.img_view);
            cancel_img = view.findViewById(R.id.cancel_img);
        }
    }
}
