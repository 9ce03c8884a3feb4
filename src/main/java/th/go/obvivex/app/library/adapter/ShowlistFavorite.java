/*
 * A RecyclerView adapter that turns JSON strings into ShowListObject rows and shows each one as a
 * card with an image, subject, location, like and comment counts, rating, share and bookmark
 * actions. Likes are kept in Prefs as a boolean under the row's uploadKey. Bookmarks are kept as
 * ordered string sets of ids under "bookmark_" plus the row's fn_name. A like toggle updates the
 * icon at once and sends an HTTP request on an AsyncTask. The returned love count is written back
 * into the row, and into the card only if the holder still shows that row. Prefs is built in
 * onCreateViewHolder, so that runs before the Prefs reads during binding and in the tap handlers.
 */
package th.go.obvivex.app.library.adapter;

import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.os.AsyncTask;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import th.go.obvivex.app.R;
import th.go.obvivex.app.library.Object.GsonObject;
import th.go.obvivex.app.library.Object.ShowListObject;
import th.go.obvivex.app.library.service.HttpService;
import th.go.obvivex.app.library.utils.DialogLoading;
import th.go.obvivex.app.main.DetailActivity;
import th.go.obvivex.app.travel.CommentActivity;
import th.go.obvivex.app.travel.DetailActivityTravel;

public class ShowlistFavorite extends RecyclerView.Adapter<ShowlistFavorite.ViewHolder> {

    /**
     * Holds the row view most recently inflated; it is only read inside onCreateViewHolder.
     */
    private View v;
    private FragmentActivity parent_view;
    protected static String LOG = "PhuketGames ::";
    List<ShowListObject> slo;

    /**
     * json, like_fn and like_row pass data from addLove/removeLove to
     * callSyncGet/callSyncGetSport. Those methods copy them into finals at once, so a later toggle
     * cannot change a request that is already queued.
     */
    private String json;
    private String like_fn;
    private ShowListObject like_row;

    private String fn_name;

    public ShowlistFavorite(FragmentActivity parent_view){
        this.parent_view = parent_view;
        slo = new ArrayList<>();
    }

    public ShowlistFavorite(ArrayList<String> array, FragmentActivity parent_view){
        this.parent_view = parent_view;
        slo = new ArrayList<>();

        addDataArray(array);

    }

    public void clearDataArray(){
        slo.clear();
    }

    /**
     * Each string must be a JSON object with every key read below; Gson's get returns null for a
     * missing key, so the getAs call then throws. Unlike updateDataArray, fn_name is not read
     * here.
     */
    public void addDataArray(ArrayList<String> array){
        for ( int i = 0; i < array.size(); i++) {
            String jsonData = array.get(i);

            JsonParser parser = new JsonParser();
            JsonObject obj = (JsonObject) parser.parse(jsonData);

            ShowListObject object = new ShowListObject();
            object.setId(obj.get("id").getAsInt());
            object.setSubject(obj.get("subject").getAsString());
            object.setLocation(obj.get("location").getAsString());
            object.setDescription(obj.get("description").getAsString());
            object.setDisplayImage(obj.get("display_image").getAsString());
            object.setLink(obj.get("link").getAsString());
            object.setTable(obj.get("table").getAsString());
            object.setLove(obj.get("love").getAsString());
            object.setRating(obj.get("rating").getAsFloat());
            object.setComment(obj.get("comment").getAsString());
            object.setUploadKey(obj.get("uploadKey").getAsString());

            slo.add(object);
            // Signals one insertion per row at its new index; for example, three strings added to
            // an empty list notify positions 0, 1 and 2.
            notifyItemInserted(slo.size() - 1);
        }
    }

    /**
     * Parses the same keys plus fn_name and appends the rows without replacing existing ones,
     * signalling a full refresh after each appended row.
     */
    public void updateDataArray(ArrayList<String> array){
        for ( int i = 0; i < array.size(); i++ ) {
            String jsonData = array.get(i);

            JsonParser parser = new JsonParser();
            JsonObject obj = (JsonObject) parser.parse(jsonData);

            ShowListObject object = new ShowListObject();
            object.setId(obj.get("id").getAsInt());
            object.setSubject(obj.get("subject").getAsString());
            object.setLocation(obj.get("location").getAsString());
            object.setDescription(obj.get("description").getAsString());
            object.setDisplayImage(obj.get("display_image").getAsString());
            object.setLink(obj.get("link").getAsString());
            object.setTable(obj.get("table").getAsString());
            object.setLove(obj.get("love").getAsString());
            object.setRating(obj.get("rating").getAsFloat());
            object.setComment(obj.get("comment").getAsString());
            object.setUploadKey(obj.get("uploadKey").getAsString());
            object.setFn_name(obj.get("fn_name").getAsString());

            slo.add(object);
            notifyDataSetChanged();
        }
    }

    @NonNull
    @Override
    public ShowlistFavorite.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_fragment_gallery, viewGroup,false);

        // Sets up the static Prefs store on the app's default shared preferences. It runs for
        // every new holder, which gives the Prefs calls in binding and in the listeners a context.
        new Prefs.Builder()
                .setContext(parent_view)
                .setMode(ContextWrapper.MODE_PRIVATE)
                .setPrefsName(parent_view.getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();

        ShowlistFavorite.ViewHolder vh = new ShowlistFavorite.ViewHolder(v);
        return vh;

    }

    @Override
    public void onBindViewHolder(@NonNull final ShowlistFavorite.ViewHolder holder, int position) {

        final ShowListObject sl = slo.get(position);

        Glide.with(parent_view)
                .load(sl.getDisplayImage())
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.img);

        holder.txt_subj.setText(sl.getSubject());
        holder.txt_location.setText(sl.getLocation());

        // Tapping the subject always opens DetailActivityTravel, whatever the row's fn_name.
        holder.txt_subj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(parent_view, DetailActivityTravel.class);
                intent.putExtra("id",sl.getId());
                intent.putExtra("fn_name",sl.getFn_name());
                parent_view.startActivity(intent);
            }
        });

        holder.img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(parent_view, DetailActivityTravel.class);
                intent.putExtra("id",sl.getId());
                intent.putExtra("fn_name",sl.getFn_name());
                parent_view.startActivity(intent);
            }
        });

        holder.txt_count_like.setText(sl.getLove());

        holder.txt_count_comment.setText(sl.getComment());
        // The rating block shows only when the comment count string is not "0". INVISIBLE, unlike
        // GONE, keeps its space in the layout.
        if (!sl.getComment().equals("0")) {
            holder.rating.setRating(sl.getRating());
            holder.txt_rate.setText(sl.getRating().toString());
            holder.block_rate.setVisibility(View.VISIBLE);
        } else {
            holder.block_rate.setVisibility(View.INVISIBLE);
        }

        // single tap opens the detail page, double tap toggles the like
        final GestureDetector gd = new GestureDetector(parent_view, new GestureDetector.SimpleOnGestureListener() {
            // Single tap picks DetailActivity for "galleryDetail" rows and DetailActivityTravel
            // for all others, passing id and fn_name.
            @Override
            public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
                Intent intent;

                if (sl.getFn_name().equals("galleryDetail")) {
                    intent = new Intent(parent_view, DetailActivity.class);
                } else {
                    intent = new Intent(parent_view, DetailActivityTravel.class);
                }

                intent.putExtra("id",sl.getId());
                intent.putExtra("fn_name",sl.getFn_name());
                parent_view.startActivity(intent);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return initLove(holder, sl);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
            }

            // Returning true from onDown and onDoubleTapEvent tells the detector the gesture is
            // consumed, so it keeps receiving the later events it needs to tell single from double
            // taps.
            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }
        });

        // The image's touches go to the gesture detector, and its return value decides whether the
        // touch is consumed.
        holder.img.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return gd.onTouchEvent(motionEvent);
            }
        });

        // Tapping the like block toggles the like the same way a double tap on the image does.
        holder.block_like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initLove(holder, sl);
            }
        });

        holder.block_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(parent_view, CommentActivity.class);
                intent.putExtra("uploadKey",sl.getUploadKey());
                // The id is sent as its string form under "tid", unlike the int "id" extra used
                // for the detail pages.
                intent.putExtra("tid",sl.getId().toString());
                parent_view.startActivity(intent);
            }
        });

        // LightingColorFilter multiplies then adds per channel: multiplying by 0xFF000000 zeroes
        // RGB, and adding 0xFF888888 sets each channel to 0x88. This paints the icons flat gray
        // whatever their drawable color.
        ColorFilter filter = new LightingColorFilter(0xFF000000, 0xFF888888);
        holder.act_like.setColorFilter(filter);
        holder.act_comment.setColorFilter(filter);
        holder.act_share.setColorFilter(filter);

        holder.act_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogLoading dialogLoading = new DialogLoading(parent_view);
                dialogLoading.show();
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, sl.getSubject());
                sendIntent.putExtra(Intent.EXTRA_TEXT, sl.getLink());
                // Sends the link as plain text with the subject as the share subject, through a
                // chooser titled "Share URL".
                parent_view.startActivity(Intent.createChooser(sendIntent, "Share URL"));
                dialogLoading.dismiss();
            }
        }); //button share

        // The like state is read from Prefs on every bind, so a recycled holder shows the stored
        // state of its new row.
        if (Prefs.getBoolean(sl.getUploadKey(), false)) {
            setLove(holder);
        } else {
            holder.act_like.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.ic_heart));
        }

        final int id = sl.getId();
        // The icon is set from Prefs now, and the click handler checks Prefs again at tap time to
        // decide between add and remove.
        init_bookmark(holder, id, sl.getFn_name());
        holder.bookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkBookmark(id, sl.getFn_name())) {
                    removeBookmark(holder, id, sl.getFn_name());
                } else {
                    addBookmark(holder, id, sl.getFn_name());
                }
            }
        });

        Log.e("sl.getFn_name()", String.valueOf(sl.getFn_name()));

        // News rows hide the like and comment blocks. INVISIBLE keeps the card's spacing the same
        // as other rows.
        if ("newsDetail".equals(sl.getFn_name())) {
            Log.e("sl.getFn_name()", "aaa");
            holder.block_like.setVisibility(View.INVISIBLE);
            holder.block_comment.setVisibility(View.INVISIBLE);
        } else {
            Log.e("sl.getFn_name()", "bbb");
            holder.block_like.setVisibility(View.VISIBLE);
            holder.block_comment.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Shows the filled icon when the id is bookmarked under this fn_name, and the border icon
     * otherwise.
     */
    private void init_bookmark(ViewHolder holder, int id, String fn_name) {
        if (checkBookmark(id, fn_name)) {
            holder.bookmark.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.round_favorite_white_24));
        } else {
            holder.bookmark.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.round_favorite_border_white_24));
        }
    }

    /**
     * Ids are stored as strings under "bookmark_" plus fn_name. For example, id 42 with fn_name
     * "galleryDetail" is true only if the set under "bookmark_galleryDetail" holds "42". A missing
     * key reads as an empty set and gives false.
     */
    private Boolean checkBookmark(int id, String fn_name) {
        Set<String> bookmark = Prefs.getOrderedStringSet("bookmark_" + fn_name, dummySet());
        String search = String.valueOf(id);
        if (bookmark.isEmpty()) {
            return false;
        } else if (bookmark.contains(search)) {
            return true;
        }
        return false;
    }

    /**
     * Adds the id only if it is not already in the set, then stores the set and fills the icon. A
     * duplicate id leaves both Prefs and the icon unchanged.
     */
    private void addBookmark(ViewHolder holder, int id, String fn_name) {
        Set<String> bookmark = Prefs.getOrderedStringSet("bookmark_" + fn_name, dummySet());
        String search = String.valueOf(id);
        if (bookmark.isEmpty()) {
            bookmark.add(search);
            Prefs.putOrderedStringSet("bookmark_" + fn_name, bookmark);
            holder.bookmark.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.round_favorite_white_24));
        } else {
            if (!bookmark.contains(search)) {
                bookmark.add(search);
                Prefs.putOrderedStringSet("bookmark_" + fn_name, bookmark);
                holder.bookmark.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.round_favorite_white_24));
            }
        }
    }

    /**
     * Removes every entry equal to the id through the iterator. If the set is not empty, it writes
     * the set back and shows the border icon even when the id was absent. An empty set changes
     * nothing.
     */
    private void removeBookmark(ViewHolder holder, int id, String fn_name) {
        Set<String> bookmark = Prefs.getOrderedStringSet("bookmark_" + fn_name, dummySet());
        String search = String.valueOf(id);
        if (!bookmark.isEmpty()) {
            if (bookmark.contains(search)) {
                Iterator<String> it = bookmark.iterator();
                while (it.hasNext()) {
                    if (it.next().equals(search)) {
                        it.remove();
                    }
                }
            }
            Prefs.putOrderedStringSet("bookmark_" + fn_name, bookmark);
            holder.bookmark.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.round_favorite_border_white_24));
        }
    }

    /**
     * A fresh HashSet serves as the default, so a missing key yields an empty set rather than
     * null.
     */
    private Set<String> dummySet() {
        Set dummy = new HashSet();
        return dummy;
    }


    /**
     * Flips the stored boolean before calling addLove or removeLove, so the stored state follows
     * the tap at once and not the server reply. Both paths return true, which the gesture detector
     * takes as consumed.
     */
    private boolean initLove(ViewHolder holder, ShowListObject sl) {
        if (Prefs.getBoolean(sl.getUploadKey(), false)) {
            Prefs.putBoolean(sl.getUploadKey(), false);
            return removeLove(holder, sl);
        } else {
            Prefs.putBoolean(sl.getUploadKey(), true);
            return addLove(holder, sl);
        }
    }

    /**
     * This filter scales each channel by 0x88/0xFF and then adds red 194, clamped at 255. For
     * example, a black pixel becomes (194, 0, 0).
     */
    private void setLove(ViewHolder holder) {
        holder.act_like.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.like_active));
        ColorFilter filter = new LightingColorFilter(0xFF888888, Color.argb(255, 194, 0, 0));
        holder.act_like.setColorFilter(filter);
    }

    /**
     * The request takes like_fn, json and like_row from fields when it is started, so all are set
     * before it.
     */
    private boolean addLove(ViewHolder holder, ShowListObject sl) {
        // like_fn, like_row and json must be set before the call below, because the request copies
        // them from fields.
        like_fn = "addLove";
        like_row = sl;
        GsonObject gsonObject = new GsonObject();
        Gson gson = new Gson();
        gsonObject.setId(sl.getId());
        gsonObject.setTable(sl.getTable());
        json = gson.toJson(gsonObject);
        // Rows whose fn_name is "stadiumDetail" or "hotelPlayerDetail" go through
        // callSyncGetSport; all others go through callSyncGet.
        if (sl.getFn_name().equals("stadiumDetail") || sl.getFn_name().equals("hotelPlayerDetail")) {
            callSyncGetSport(holder);
        } else {
            callSyncGet(holder);
        }

        // The pulse animation shows heartAnim when it starts and hides it with GONE when it ends.
        // The like icon changes at once, without waiting for the response.
        Animation an = AnimationUtils.loadAnimation(parent_view, R.anim.pulse_fade_in);
        an.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                holder.heartAnim.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                holder.heartAnim.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        holder.heartAnim.startAnimation(an);
        setLove(holder);
        return true;
    }

    /**
     * Sends the same id/table payload with "removeLove" and puts back the gray heart styling that
     * binding uses for unliked rows.
     */
    private boolean removeLove(ViewHolder holder, ShowListObject sl) {
        like_fn = "removeLove";
        like_row = sl;

        GsonObject gsonObject = new GsonObject();
        Gson gson = new Gson();
        gsonObject.setId(sl.getId());
        gsonObject.setTable(sl.getTable());
        json = gson.toJson(gsonObject);
        if (sl.getFn_name().equals("stadiumDetail") || sl.getFn_name().equals("hotelPlayerDetail")) {
            callSyncGetSport(holder);
        } else {
            callSyncGet(holder);
        }

        holder.act_like.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.ic_heart));
        ColorFilter filter = new LightingColorFilter(0xFF000000, 0xFF888888);
        holder.act_like.setColorFilter(filter);

        return true;
    }

    private void setLoveTxt(ViewHolder holder, JSONObject jsonObject) throws JSONException {
        // toString displays the "love" value whether the server sends it as a number or as a
        // string.
        holder.txt_count_like.setText(jsonObject.get("love").toString());
    }

    @Override
    public int getItemCount() {
        return slo.size();

    }

    /**
     * Copies the shared fields into finals before starting, so each task keeps its own function
     * name, payload and row.
     */
    private void callSyncGet(final ViewHolder view){
        final String fn = like_fn;
        final String data = json;
        final ShowListObject row = like_row;
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... strings) {
                HttpService service = new HttpService(fn,data);
                return service.execute();
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // An empty response is only logged. A response that is not valid JSON or lacks
                // "love" is caught and logged, and the count is left unchanged.
                if(!s.isEmpty()){
                    try{
                        JSONObject jsonObject = new JSONObject(s);
                        // The row model is always updated, so a later bind shows the new count
                        // even if this holder has moved on.
                        row.setLove(jsonObject.get("love").toString());

                        int pos = view.getAdapterPosition();
                        // While the request ran, the holder may have been recycled for another
                        // row. The text is set only if it still sits at a valid index holding this
                        // same object.
                        if(pos != RecyclerView.NO_POSITION && pos < slo.size() && slo.get(pos) == row){
                            setLoveTxt(view, jsonObject);
                        }

                    }catch (JSONException e){
                        Log.e(LOG,e.toString());
                    }
                }else{
                    Log.d(LOG,s);
                }
            }
        }.execute();
    }

    /**
     * Runs the same request and response handling as callSyncGet; only the choice made in
     * addLove/removeLove decides which method is used.
     */
    private void callSyncGetSport(final ViewHolder view){
        final String fn = like_fn;
        final String data = json;
        final ShowListObject row = like_row;
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... strings) {
                HttpService service = new HttpService(fn,data);
                return service.execute();
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if(!s.isEmpty()){
                    try{
                        JSONObject jsonObject = new JSONObject(s);
                        row.setLove(jsonObject.get("love").toString());

                        int pos = view.getAdapterPosition();
                        if(pos != RecyclerView.NO_POSITION && pos < slo.size() && slo.get(pos) == row){
                            setLoveTxt(view, jsonObject);
                        }

                    }catch (JSONException e){
                        Log.e(LOG,e.toString());
                    }
                }else{
                    Log.d(LOG,s);
                }
            }
        }.execute();
    }

    class ViewHolder extends RecyclerView.ViewHolder{
        public View view;
        public ImageView act_more, img, act_like, act_comment, act_share, bookmark, heartAnim;
        public RatingBar rating;
        public TextView txt_subj, txt_location, txt_count_like, txt_count_comment, txt_rate;
        public LinearLayout block_like, block_comment, block_rate;

        /**
         * Looks up each child view once, so binding does not search the row layout again.
         */
        public ViewHolder(View v){
            super(v);
            view = v;
            img = v.findViewById(R.id.img);
            txt_subj = v.findViewById(R.id.subj);
            txt_rate = v.findViewById(R.id.rate);
            txt_location = v.findViewById(R.id.location);
            block_like = v.findViewById(R.id.block_like);
            block_comment = v.findViewById(R.id.block_comment);
            block_rate = v.findViewById(R.id.block_rate);
            txt_count_like = v.findViewById(R.id.countLove);
            txt_count_comment = v.findViewById(R.id.countComment);
            act_like = v.findViewById(R.id.actoin_like);
            act_comment = v.findViewById(R.id.actoin_comment);
            act_share = v.findViewById(R.id.act_share);
            bookmark = v.findViewById(R.id.bookmark);
            heartAnim = v.findViewById(R.id.heart_anim);
            rating = v.findViewById(R.id.rating_normal);
        }
    }

}
