/*
 * Turns JSON strings into ShowListObject rows and binds them to list_stadium cards in a
 * RecyclerView. Tapping the subject or image opens DetailActivityTravel, the comment block opens
 * CommentActivity, and the share icon opens a share chooser. A double tap on the image or a tap on
 * the like block flips a Prefs flag keyed by uploadKey. That toggle sends addLove or removeLove
 * through HttpService on an AsyncTask and writes the returned count back to the item. The bookmark
 * icon adds or removes the item id in a Prefs ordered string set whose key is built from the
 * shared fn_name field, which each bind and each bookmark click reassigns.
 */
package th.go.obvivex.app.library.adapter;

import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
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
import th.go.obvivex.app.travel.CommentActivity;
import th.go.obvivex.app.travel.DetailActivityTravel;

public class Showlist extends RecyclerView.Adapter<Showlist.ViewHolder> {
    /**
     * Tag for every Log call in this adapter.
     */
    protected static String LOG = "PhuketGames ::";

    /**
     * Holds the most recently inflated row; each onCreateViewHolder call overwrites it before
     * wrapping it in a ViewHolder.
     */
    private  View v;
    /**
     * Context for Glide, the Prefs builder, resources, dialogs and every startActivity call in
     * this adapter.
     */
    private FragmentActivity parent_view;

    /**
     * Backing list: the adapter position is the index into slo, and getItemCount reports its size.
     */
    List<ShowListObject> slo;

    /**
     * fn_name is shared by every row. Each bind overwrites it with that item's fn_name, and the
     * bookmark click sets it again from its own item before the bookmark keys read it.
     */
    private String fn_name = "";   private String like_fn;
    /**
     * Together with like_fn and json, carries the item, the server function name and the request
     * body from addLove or removeLove into callSyncGet.
     */
    private ShowListObject like_sl;

    public Showlist(FragmentActivity parent_view){
        this.parent_view = parent_view;
        slo = new ArrayList<ShowListObject>();
    }
    /**
     * The fn_name passed here holds only until the first bind, which replaces it with that item's
     * own value.
     */
    public Showlist(FragmentActivity parent_view,String fn_name){
        this.parent_view = parent_view;
        this.fn_name = fn_name;
        slo = new ArrayList<ShowListObject>();
    }
    /**
     * Fills the list through addDataArray, so each parsed string becomes one row in the same order
     * as data.
     */
    public Showlist(ArrayList<String> data,FragmentActivity parent_view,String fn_name){
        this.parent_view = parent_view;
        this.fn_name = fn_name;

        slo = new ArrayList<ShowListObject>();
        
        addDataArray(data);
    }

    /**
     * Empties slo without any notify call, so this method does not tell the RecyclerView about the
     * removal.
     */
    public void clearDataArray(){
        slo.clear();
    }

    /**
     * Each string must parse to a JSON object holding every key read below. If a key is missing,
     * je.get returns null and the getAs call throws, which stops the loop with earlier items
     * already appended and announced.
     */
    public void addDataArray(ArrayList<String> data){
        for(int i=0;i<data.size();i++){
            String d = data.get(i);
            JsonObject je = (JsonObject) new JsonParser().parse(d);

            ShowListObject sl = new ShowListObject();
            sl.setId(je.get("id").getAsInt());
            sl.setSubject(je.get("subject").getAsString());
            sl.setLocation(je.get("location").getAsString());
            sl.setDescription(je.get("description").getAsString());
            sl.setDisplayImage(je.get("display_image").getAsString());
            sl.setLink(je.get("link").getAsString());
            sl.setTable(je.get("table").getAsString());
            sl.setLove(je.get("love").getAsString());
            sl.setRating(je.get("rating").getAsFloat());
            sl.setComment(je.get("comment").getAsString());
            sl.setUploadKey(je.get("uploadKey").getAsString());
            sl.setDiscount(je.get("discount").getAsString());
            sl.setFn_name(je.get("fn_name").getAsString());

            slo.add(sl);

            // Announces only the appended slot: with three items already present, the new one sits
            // at index 3.
            notifyItemInserted(slo.size() - 1);

        }
    }

    /**
     * Parses exactly like addDataArray and also appends rather than replacing. It differs only in
     * calling notifyDataSetChanged after each item, which rebinds every visible row.
     */
    public void updateDataArray(ArrayList<String> data){
        for(int i=0;i<data.size();i++){
            String d = data.get(i);
            JsonObject je = (JsonObject) new JsonParser().parse(d);

            ShowListObject sl = new ShowListObject();
            sl.setId(je.get("id").getAsInt());
            sl.setSubject(je.get("subject").getAsString());
            sl.setLocation(je.get("location").getAsString());
            sl.setDescription(je.get("description").getAsString());
            sl.setDisplayImage(je.get("display_image").getAsString());
            sl.setLink(je.get("link").getAsString());
            sl.setTable(je.get("table").getAsString());
            sl.setLove(je.get("love").getAsString());
            sl.setRating(je.get("rating").getAsFloat());
            sl.setComment(je.get("comment").getAsString());
            sl.setUploadKey(je.get("uploadKey").getAsString());
            sl.setDiscount(je.get("discount").getAsString());
            sl.setFn_name(je.get("fn_name").getAsString());

            slo.add(sl);

            notifyDataSetChanged();

        }

    }

	/* Create ViewHolder Class */
	/* That Class Contains all of Element has UI Interface */
    class ViewHolder extends  RecyclerView.ViewHolder
    {
        public  View view;
        public ImageView img;
        public TextView txt_subj,txt_rate,txt_location,txt_count_like,txt_count_comment,discount;
        public ImageView act_like,act_comment,act_share,act_more,bookmark,heartAnim;

        public LinearLayout block_like,block_comment,block_rate;
        public RatingBar rating;

        /**
         * Resolves each child view once per inflated row, so binds reuse these references. An id
         * absent from list_stadium leaves its field null.
         */
        public ViewHolder(View view)
        {
            super(view);
            this.view = view;

            img           = (ImageView) view.findViewById(R.id.img_list_element);
            txt_subj      = (TextView) view.findViewById(R.id.subj);

            txt_rate = (TextView) view.findViewById(R.id.rate);

            txt_location  = (TextView) view.findViewById(R.id.txt_location);

            txt_count_like = (TextView) view.findViewById(R.id.txt_count_like);
            txt_count_comment = (TextView) view.findViewById(R.id.txt_count_comment);

            discount = (TextView) view.findViewById(R.id.discount);

            act_like    = (ImageView) view.findViewById(R.id.actoin_like);

            act_comment = (ImageView) view.findViewById(R.id.actoin_comment);

            act_share   = (ImageView) view.findViewById(R.id.actoin_share);

            bookmark    = (ImageView) view.findViewById(R.id.img_list_bookmark);

            heartAnim    = (ImageView) view.findViewById(R.id.heart_anim);

            block_like      = (LinearLayout) view.findViewById(R.id.block_like);
            block_comment   = (LinearLayout) view.findViewById(R.id.block_comment);

            block_rate   = (LinearLayout) view.findViewById(R.id.block_rating);

            rating       = (RatingBar) view.findViewById(R.id.rating_normal);
        }


    }

    @Override
    public Showlist.ViewHolder onCreateViewHolder(ViewGroup viewGroup,int i){

        // attachToRoot is false because the RecyclerView attaches the row itself.
        v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_stadium, viewGroup, false);

        // Configures Prefs with parent_view, private mode and the default shared preferences. It
        // runs for every new holder, before any bind of that holder reads Prefs.
        new Prefs.Builder()
                .setContext(parent_view)
                .setMode(ContextWrapper.MODE_PRIVATE)
                .setPrefsName(parent_view.getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();

        ViewHolder vh = new ViewHolder(v);

        return vh;
    }
    @Override
    public void onBindViewHolder(final ViewHolder holder, int i) {

        // Final so every listener created below refers to this item. A later rebind of the holder
        // installs new listeners for its new item.
        final ShowListObject sl = slo.get(i);

        // The bookmark calls below use this field, so it must be set before them.
        fn_name = sl.getFn_name();

        // Caches both the source image and the center-cropped result on disk.
        Glide.with(parent_view)
                .load(sl.getDisplayImage())
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.img);

        holder.txt_subj.setText(sl.getSubject());
        holder.txt_location.setText(sl.getLocation());

        // The subject and the image both open the detail screen with the item's id and fn_name.
        holder.txt_subj.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent intent = new Intent(parent_view, DetailActivityTravel.class);
                intent.putExtra("id", sl.getId());
                intent.putExtra("fn_name", sl.getFn_name());

                parent_view.startActivity(intent);
            }

        });

        holder.img.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent intent = new Intent(parent_view, DetailActivityTravel.class);
                intent.putExtra("id", sl.getId());
                intent.putExtra("fn_name", sl.getFn_name());

                parent_view.startActivity(intent);
            }

        });

        // An empty discount string hides the view with GONE, so it takes no space. Any other
        // value, such as "10%", is shown.
        holder.discount.setText(sl.getDiscount());

        if(!sl.getDiscount().equals("")){
            holder.discount.setVisibility(View.VISIBLE);
        }else{
            holder.discount.setVisibility(View.GONE);
        }

        holder.txt_count_like.setText(sl.getLove());
        holder.txt_count_comment.setText(sl.getComment());

        // The rating block appears only when the comment count string is not "0". INVISIBLE keeps
        // its space, so the row's height does not change. A rating of 4.5 shows as "4.5".
        if(!sl.getComment().equals("0")){
            holder.rating.setRating(sl.getRating());

            holder.txt_rate.setText(sl.getRating().toString());

            holder.block_rate.setVisibility(View.VISIBLE);
        }else{
            holder.block_rate.setVisibility(View.INVISIBLE);
        }

        //gesture double tap
        final GestureDetector gd = new GestureDetector(parent_view,new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e){
                Intent intent = new Intent(parent_view, DetailActivityTravel.class);
                intent.putExtra("id", sl.getId());
                intent.putExtra("fn_name", sl.getFn_name());

                parent_view.startActivity(intent);

                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e){
                // initLove returns true in both branches, so the double tap is reported as
                // handled.
                return initLove(holder,sl);
            }

            @Override
            public void onLongPress(MotionEvent e){
                super.onLongPress(e);
            }

            @Override
            public boolean onDown(MotionEvent e){
                // Returning true for the down event makes gd.onTouchEvent return true on
                // ACTION_DOWN, so the image keeps receiving the rest of the gesture.
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e){
                return true;
            }
        });

        //onclick img
        holder.img.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event){
                return gd.onTouchEvent(event);
            }
        });

        // Runs the same toggle as a double tap on the image.
        holder.block_like.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                initLove(holder,sl);
            }
        });

        holder.block_comment.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Comments are looked up by uploadKey, not by the numeric id.
                Intent intent = new Intent(parent_view, CommentActivity.class);
                intent.putExtra("uploadKey", sl.getUploadKey());

                parent_view.startActivity(intent);
            }
        });

        // Multiplying by BLACK zeroes each source channel, and adding GRAY then sets it to 136.
        // Every opaque pixel of the icon becomes the same flat gray, whatever the drawable's own
        // colours are.
        LightingColorFilter lightingColorFilter = new LightingColorFilter(Color.BLACK, Color.GRAY);

        // Resets the like icon to the gray heart on every bind, because a recycled holder may
        // still show a liked state; the Prefs check below restores the liked look where needed.
        holder.act_like.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.ic_heart));

        holder.act_like.setColorFilter(lightingColorFilter);
        holder.act_comment.setColorFilter(lightingColorFilter);
        holder.act_share.setColorFilter(lightingColorFilter);

        // share click
        holder.act_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is shown and dismissed within this click, right after startActivity
                // returns.
                DialogLoading dl = new DialogLoading(parent_view);
                dl.show();

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");

                sendIntent.putExtra(Intent.EXTRA_SUBJECT, sl.getSubject());
                sendIntent.putExtra(Intent.EXTRA_TEXT, sl.getLink());

                parent_view.startActivity(Intent.createChooser(sendIntent, "Share URL"));

                dl.dismiss();
            }
        });

        // The liked flag lives in Prefs under the item's uploadKey and defaults to false. A liked
        // item therefore keeps its look across rebinds and restarts.
        if(Prefs.getBoolean(sl.getUploadKey(),false)){
            setLove(holder);
        }

        // Final copy of the id for the bookmark click listener.
        final int id = sl.getId();

        //bookmark
        init_bookmark(holder,id);

        //bookmark onclick
        holder.bookmark.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                fn_name = sl.getFn_name();
                // Toggles: an id already in the set is removed, otherwise it is added.
                if(checkBookmark(id)){
                    //delete id
                    removeBookmark(holder,id);
                }else{
                    //insert id
                    addBookmark(holder,id);
                }
            }
        });
    }

    /**
     * Picks the filled or plain bookmark icon from the set keyed by the current fn_name, which
     * this bind set just before the call.
     */
    private void init_bookmark(ViewHolder holder,int id){
        if(checkBookmark(id)){
            holder.bookmark.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.favorite_over));
        }else{
            holder.bookmark.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.favorite));
        }
    }

    /**
     * Reads the set stored under "bookmark_" + fn_name, with an empty set when the key is absent.
     * For fn_name "hotel" and id 12, it looks for "12" under "bookmark_hotel". A missing key or an
     * empty set gives false.
     */
    private Boolean checkBookmark(int id){
        //get set
        Set<String> bookmark = Prefs.getOrderedStringSet("bookmark_" + fn_name,dummySet());
        String data_id = String.valueOf(id);

        if(bookmark.isEmpty()){
            return false;
        }else{
            if(bookmark.contains(data_id)){
                return true;
            }else{
                return false;
            }
        }
    }

    /**
     * Adds the id only when it is absent, writes the set back and switches to the filled icon. If
     * the id is already present, neither Prefs nor the icon changes.
     */
    private void addBookmark(ViewHolder holder,int id){
        //get set
        Set<String> bookmark = Prefs.getOrderedStringSet("bookmark_" + fn_name,dummySet());
        String data_id = String.valueOf(id);

        // Logs whether the stored set is empty at error level.
        Log.e(LOG,"check set : " + bookmark.isEmpty());

        if(bookmark.isEmpty()){
            //add value
            bookmark.add(data_id);
            Prefs.putOrderedStringSet("bookmark_" + fn_name,bookmark);

            //change image

            holder.bookmark.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.favorite_over));
        }else{
            if(!bookmark.contains(data_id)){
                //add value
                bookmark.add(data_id);
                Prefs.putOrderedStringSet("bookmark_" + fn_name,bookmark);
                //change image
                holder.bookmark.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.favorite_over));
            }
        }
    }

    /**
     * Deletes the id from the set, writes it back and shows the plain icon. When the stored set is
     * empty, nothing is written and the icon is left as it was.
     */
    private void removeBookmark(ViewHolder holder,int id){
        //get set
        Set<String> bookmark = Prefs.getOrderedStringSet("bookmark_" + fn_name,dummySet());
        String data_id = String.valueOf(id);

        if(!bookmark.isEmpty()){
            if(bookmark.contains(data_id)){
                // Removing through the iterator deletes matches during the loop without a
                // ConcurrentModificationException.
                for (Iterator<String> iterator = bookmark.iterator(); iterator.hasNext(); ) {
                    String value = iterator.next();
                    if (value.equals(data_id)) {
                        iterator.remove();
                    }
                }
            }

            //reset new set
            Prefs.putOrderedStringSet("bookmark_" + fn_name,bookmark);

            holder.bookmark.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.favorite));
        }
    }

    /**
     * Returns a new empty HashSet on each call, so the default handed to one Prefs read is not
     * shared with another.
     */
    private Set<String> dummySet(){
        Set<String> jss = new HashSet<>();
        return jss;
    }

    /**
     * The like state comes from Prefs, not from the icon. The flag is flipped before the request,
     * so false becomes true and calls addLove, and true becomes false and calls removeLove.
     */
    private boolean initLove(ViewHolder holder,ShowListObject sl){
        String key = sl.getUploadKey();

        if(!Prefs.getBoolean(key,false)){
            Prefs.putBoolean(key,true);

            return addLove(holder,sl);
        }else{
            Prefs.putBoolean(key,false);

            return removeLove(holder,sl);
        }
    }

    /**
     * Applies the liked look. The filter multiplies each channel by 136/255 and adds (194, 0, 0),
     * clamped at 255. A white pixel becomes (255, 136, 136) and a black one becomes (194, 0, 0).
     */
    private void setLove(ViewHolder holder){
        holder.act_like.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.like_active));

        LightingColorFilter lightingColorFilter = new LightingColorFilter(Color.GRAY, Color.argb(255, 194, 0, 0));

        holder.act_like.setColorFilter(lightingColorFilter);
    }

    /* Function Update json Update Love */
    private String json;

    /**
     * Starts the request, plays the heart pulse and shows the liked icon at once. The icon does
     * not wait for the server, which only updates the count text later.
     */
    private boolean addLove(ViewHolder holder,ShowListObject sl){
        // like_fn and json are fields; callSyncGet copies them before the task runs, so a later
        // toggle does not change what this one sends.
        like_fn = "addLove";
        like_sl = sl;

        GsonObject g = new GsonObject();
        Gson gson = new Gson();

        g.setId(sl.getId());
        g.setTable(sl.getTable());
        // The request body holds only the item's id and table.
        json = gson.toJson(g);

        callSyncGet(holder);

        Animation animation = AnimationUtils.loadAnimation(parent_view, R.anim.pulse_fade_in);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // heartAnim is visible only while the pulse runs and is hidden again when it ends.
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

        holder.heartAnim.startAnimation(animation);
        setLove(holder);


        return true;
    }

    /**
     * Sends the same id and table body as addLove under "removeLove" and restores the gray heart
     * at once.
     */
    private boolean removeLove(ViewHolder holder,ShowListObject sl){
        like_fn = "removeLove";
        like_sl = sl;

        GsonObject g = new GsonObject();
        Gson gson = new Gson();

        g.setId(sl.getId());
        g.setTable(sl.getTable());
        json = gson.toJson(g);

        callSyncGet(holder);

        holder.act_like.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.ic_heart));

        LightingColorFilter lightingColorFilter = new LightingColorFilter(Color.BLACK, Color.GRAY);

        holder.act_like.setColorFilter(lightingColorFilter);

        return true;
    }

    /**
     * je.get throws JSONException when "love" is missing. callSyncGet catches it and only logs it.
     */
    private void setLoveTxt(ViewHolder holder,JSONObject je) throws JSONException {
        holder.txt_count_like.setText(je.get("love").toString());
    }

    @Override
    public int getItemCount() {
        return slo.size();
    }

    /**
     * Copies like_fn, json and like_sl into finals before the task starts. doInBackground runs
     * HttpService off the main thread, and onPostExecute handles the reply on the main thread.
     */
    private void callSyncGet(ViewHolder view){
        final ViewHolder holder = view;
        final String fn = like_fn;
        final String body = json;
        final ShowListObject item = like_sl;

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>(){

            @Override
            protected void onPreExecute(){
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void...params){
                return new HttpService(fn,body).execute();
            }

            @Override
            protected void onPostExecute(String response){
                super.onPostExecute(response);

                // An empty reply is only logged at debug level; the count stays as it was.
                if(!response.isEmpty()){
                    try{
                        JSONObject json = new JSONObject(response);

                        // The returned count is stored on the item even when it is no longer on
                        // screen, so the next bind of that item shows it.
                        item.setLove(json.get("love").toString());

                        // The holder may have been recycled for another item during the request.
                        // The text is written only when the holder's position still maps to this
                        // exact object. For example, if the request started at position 5 and the
                        // holder now shows item 20, the reference check fails and the label is
                        // left alone.
                        int pos = holder.getAdapterPosition();
                        if(pos != RecyclerView.NO_POSITION && pos < slo.size() && slo.get(pos) == item){
                            setLoveTxt(holder,json);
                        }
                    }catch(JSONException e){
                        Log.e(LOG,e.toString());
                    }
                }else{
                    Log.d(LOG,String.valueOf(response));
                }

            }
        };

        // Starts the request on AsyncTask's default executor.
        task.execute();
    }
}
