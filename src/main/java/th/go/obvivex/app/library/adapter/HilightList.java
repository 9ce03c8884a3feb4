/*
 * Turns JSON strings that describe sport matches into a RecyclerView list grouped under sticky
 * date headers, with a bookmark star on each row. Each parsed record is appended to slo, and its
 * start_datetime is added to headerPos the first time that value appears, so headerPos holds the
 * distinct dates in first-seen order. getHeaderId maps a row to the index of its date in
 * headerPos, so rows that share a date share one header. Bookmarks are the string forms of match
 * ids, kept in the ordered string set "bookmark_sport" through Prefs, which onCreateViewHolder
 * builds before any row is bound.
 */
package th.go.obvivex.app.library.adapter;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ca.barrenechea.widget.recyclerview.decoration.StickyHeaderAdapter;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import th.go.obvivex.app.R;
import th.go.obvivex.app.library.Object.SportResultObject;

/**
 * Rows and sticky headers both read from slo, and the header callbacks receive row positions, not
 * header indexes.
 */
public class HilightList extends RecyclerView.Adapter<HilightList.ViewHolder>
      implements StickyHeaderAdapter<HilightList.HeaderHolder> {

  /**
   * Parsed matches in the order they were added; every row position indexes into this list.
   */
  List<SportResultObject> slo;
  /**
   * Distinct start_datetime values in first-seen order; a value's index is the header id of every
   * row with that date.
   */
  ArrayList<String> headerPos;
  protected static String LOG = "PhuketGames ::";

  private LayoutInflater mInflater;
  /**
   * Activity used as the Prefs context, as the source of drawables, and to start the navigation
   * intent.
   */
  private Activity parent_view;
  private View itemView;
  private String fn_name, mode;

  /**
   * Starts empty; rows arrive later through addDataArray or updateDataArray.
   */
  public HilightList(@NonNull Activity parent, String fn_name) {
    parent_view = parent;
    this.fn_name = fn_name;
    this.mode = "show_result";
    slo = new ArrayList<SportResultObject>();
    headerPos = new ArrayList<String>();
  }

  /**
   * Same setup as the other constructor, then parses data at once, so the strings must have every
   * key that addDataArray reads.
   */
  public HilightList(@NonNull ArrayList<String> data, Activity parent, String fn_name) {
    this.parent_view =  parent;
    this.fn_name = fn_name;
    this.mode = "show_result";
    slo = new ArrayList<SportResultObject>();
    headerPos = new ArrayList<String>();
    addDataArray(data);
  }

  public void setMode(String mode) {
    this.mode = mode;
  }


  /**
   * Appends each JSON string as one row and never replaces existing rows. Every listed key must be
   * present: get returns null for a missing key and the chained getAs call then throws, and a
   * string that is not a JSON object fails the cast. A new date is recorded before the row is
   * added. Example: dates A, B, A give headerPos [A, B] and header ids 0, 1, 0.
   */
  public void addDataArray(ArrayList<String> data) {
    for (int i = 0; i < data.size(); ++i) {
      String json = data.get(i);

      JsonParser jparser = new JsonParser();
      JsonObject jobject = (JsonObject) jparser.parse(json);

      SportResultObject res = new SportResultObject();
      res.setId(jobject.get("id").getAsInt());
      res.setSport_cid(jobject.get("sport_cid").getAsString());
      res.setSport_tid(jobject.get("sport_tid").getAsString());
      res.setSubject(jobject.get("subject").getAsString());
      res.setAge(jobject.get("age").getAsString());
      res.setRound(jobject.get("round").getAsString());
      res.setLine(jobject.get("line").getAsString());
      res.setStatus_text(jobject.get("status_text").getAsString());
      res.setLat(jobject.get("lat").getAsString());
      res.setLng(jobject.get("lng").getAsString());
      res.setLink(jobject.get("link").getAsString());
      res.setTime(jobject.get("time").getAsString());
      res.setStadium(jobject.get("stadium").getAsString());
      res.setSchedule(jobject.get("schedule").getAsString());
      res.setGroup_view(jobject.get("group_view").getAsInt());

      String start_datetime = jobject.get("start_datetime").getAsString();
      res.setStart_datetime(start_datetime);

      int pos = getHeaderPos(start_datetime);
      if (pos == -1) {
        headerPos.add(start_datetime);
      }

      slo.add(res);
      // The new row is last, so its index is the size minus one after the add.
      notifyItemInserted(slo.size() - 1);
    }
  }

  /**
   * Parses the same keys as addDataArray and also appends rather than replacing, but it signals a
   * full refresh after each row instead of a single insertion.
   */
  public void updateDataArray(ArrayList<String> data) {
    for (int i = 0; i < data.size(); ++i) {
      String json = data.get(i);

      JsonParser jparser = new JsonParser();
      JsonObject jobject = (JsonObject) jparser.parse(json);

      SportResultObject res = new SportResultObject();
      res.setId(jobject.get("id").getAsInt());
      res.setSport_cid(jobject.get("sport_cid").getAsString());
      res.setSport_tid(jobject.get("sport_tid").getAsString());
      res.setSubject(jobject.get("subject").getAsString());
      res.setAge(jobject.get("age").getAsString());
      res.setRound(jobject.get("round").getAsString());
      res.setLine(jobject.get("line").getAsString());
      res.setStatus_text(jobject.get("status_text").getAsString());
      res.setLat(jobject.get("lat").getAsString());
      res.setLng(jobject.get("lng").getAsString());
      res.setLink(jobject.get("link").getAsString());
      res.setTime(jobject.get("time").getAsString());
      res.setStart_datetime(jobject.get("start_datetime").getAsString());
      res.setStadium(jobject.get("stadium").getAsString());
      res.setSchedule(jobject.get("schedule").getAsString());
      res.setGroup_view(jobject.get("group_view").getAsInt());

      String start_datetime = jobject.get("start_datetime").getAsString();
      res.setStart_datetime(start_datetime);

      int pos = getHeaderPos(start_datetime);
      if (pos == -1)
        headerPos.add(start_datetime);

      slo.add(res);
      notifyDataSetChanged();
    }
  }

  /**
   * indexOf returns -1 when the date has not been recorded yet.
   */
  private int getHeaderPos(String header) {
    return headerPos.indexOf(header);
  }

  /**
   * Throws for a position outside slo.
   */
  public String getDateTimeFromPosition(int pos) {
    SportResultObject res = slo.get(pos);
    return res.getStart_datetime();
  }

  /**
   * Returns the first row whose start_datetime equals the argument, or -1 when none does. Rows
   * with a null date are skipped, and the loop stops at the first match. Example: dates A, B, B
   * searched for B give 1.
   */
  public int getHeaderCurPosition(String start_datetime) {
    int pos = -1;

    for (int i = 0; i < slo.size(); ++i) {
      SportResultObject res = slo.get(i);
      String start_dt = res.getStart_datetime();
      if (start_dt != null && start_dt.equals(start_datetime)) {
        pos = i;
        break;
      }
    }
    return pos;
  }

  /**
   * Empties the rows only; headerPos and the view are not touched here.
   */
  public void clearDataArray() {
    slo.clear();
  }

  //------------------------------------ Create View Holder//------------------------------------
  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    itemView = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.list_hilight, parent, false);


    // Prefs must be built before the static Prefs calls in checkBookmark, addBookmark and
    // removeBookmark run. Building it here ties it to the activity's package name and to default
    // shared preferences before any row is bound.
    Prefs.Builder prefsBuilder = new Prefs.Builder()
        .setContext(parent_view)
        .setMode(ContextWrapper.MODE_PRIVATE)
        .setPrefsName(parent_view.getPackageName())
        .setUseDefaultSharedPreference(true);
    prefsBuilder.build();
    return new ViewHolder(itemView);
  }

  @Override
  public void onBindViewHolder(final ViewHolder holder, final int position) {
    final SportResultObject sl = slo.get(position);

    holder.txt_subj.setText(sl.getSport_cid());
    String age = sl.getAge();
    String group = sl.getSport_tid();
    String round = sl.getRound();
    String line = sl.getLine();

    holder.txt_new_age.setText(age);
    holder.txt_new_round.setText(round);
    holder.txt_new_line.setText(line);

    // The status text is wrapped in parentheses, so "done" shows as "(done)".
    holder.txt_status_text.setText("(" + sl.getStatus_text() + ")");
    // Date and time are joined by one space.
    holder.txt_time_date.setText(sl.getStart_datetime() + " " + sl.getTime());
    holder.txt_stadium1.setText(sl.getStadium());
    holder.txt_stadium.setText(sl.getStadium());

    holder.txt_time.setText(sl.getTime());
    holder.txt_match_result.setText(sl.getSchedule());
    // A row whose sport_tid equals this fixed string gets the man drawable and its short label.
    // Any other value, including an empty one, gets the women drawable.
    String name = new String("ทีมชาย");
    if( sl.getSport_tid().equals(name) ){
      holder.txt_gender_short.setText("ช");
      holder.txt_new_gender.setBackgroundResource(R.drawable.man);
    }else{
      holder.txt_gender_short.setText("ญ");
      holder.txt_new_gender.setBackgroundResource(R.drawable.women);
    }

    // Holders are recycled, so the else branch clears a listener that an earlier row may have set.
    // A row with an empty latitude then does nothing when tapped.
    if(!sl.getLat().isEmpty()) {
      holder.txt_navi.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // The coordinates go into a google.navigation URI as "lat,lng". If no installed app
          // handles this URI, startActivity throws ActivityNotFoundException.
          Intent intent = new Intent(Intent.ACTION_VIEW,
              Uri.parse("google.navigation:q=" + sl.getLat() + "," + sl.getLng()));
          parent_view.startActivity(intent);
        }
      });
    } else {
      holder.txt_navi.setOnClickListener(null);
    }

    final int id = sl.getId();
    holder.block_match.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

      }
    });

    // The star is set from stored state on every bind, because a recycled holder may still show
    // the star of the previous row.
    init_bookmark(holder, id);
    holder.bookmark.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Stored state is read again at click time, so the toggle follows any change made since
        // the row was bound.
        if(checkBookmark(id)){
          removeBookmark(holder, id);
        }else{
          addBookmark(holder, id);
        }
      }
    });
  }

  /**
   * Shows the active or the plain star, as checkBookmark decides.
   */
  private void init_bookmark(ViewHolder holder, int id) {
    if(checkBookmark(id)){
      holder.bookmark.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.bookmark_star_active));
    }else{
      holder.bookmark.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.bookmark_star));
    }
  }

  /**
   * True only when the stored set holds the id's decimal string, so id 42 matches "42". When
   * nothing is stored, the empty default set gives false.
   */
  private Boolean checkBookmark(int id) {
    Set<String> mSet = Prefs.getOrderedStringSet("bookmark_sport", dummySet());
    String key = String.valueOf(id);
    if(mSet.isEmpty()){
      return false;
    }else{
      if(mSet.contains(key)){
        return true;
      }else{
        return false;
      }
    }
  }

  /**
   * Adds the id, writes the whole set back and shows the active star. If the id is already
   * present, nothing is written and the icon stays as it is; the empty-set branch does the same
   * work as the other one.
   */
  private void addBookmark(ViewHolder holder, int id){
    Set<String> mSet = Prefs.getOrderedStringSet("bookmark_sport", dummySet());
    String key = String.valueOf(id);

    Log.e(LOG, "check set : "+mSet.isEmpty());
    if(mSet.isEmpty()){
      mSet.add(key);
      Prefs.putOrderedStringSet("bookmark_sport", mSet);
      holder.bookmark.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.bookmark_star_active));
    }else{
      if(!mSet.contains(key)) {
        mSet.add(key);
        Prefs.putOrderedStringSet("bookmark_sport", mSet);
        holder.bookmark.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.bookmark_star_active));
      }
    }
  }

  /**
   * With an empty stored set, nothing is written and the icon is unchanged. Otherwise every entry
   * equal to the key is removed through the iterator, then the set is written back and the plain
   * star shown, even when the key was absent.
   */
  private void removeBookmark(ViewHolder holder, int id){
    Set<String> mSet = Prefs.getOrderedStringSet("bookmark_sport", dummySet());
    String key = String.valueOf(id);
    if(mSet.isEmpty()){

    }else{
      if(mSet.contains(key)){
        Iterator<String> iterator = mSet.iterator();
        while (iterator.hasNext()) {
          if(iterator.next().equals(key)){
            iterator.remove();
          }
        }
      }

      Prefs.putOrderedStringSet("bookmark_sport", mSet);
      holder.bookmark.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.bookmark_star));
    }
  }

  /**
   * Returns a new set on each call as the default when nothing is stored, so a caller can add to
   * it and write it back.
   */
  private Set<String> dummySet() {
    Set<String> uriSet = new HashSet<String>();
    return uriSet;
  }

  @Override
  public int getItemCount() {
    return slo.size();
  }


  //------------------------------------ ViewHolder//------------------------------------
  class ViewHolder extends RecyclerView.ViewHolder {
    public View view;
    public TextView txt_subj, txt_stadium, txt_stadium1, txt_sport_type, txt_new_age, txt_new_gender,
        txt_new_round, txt_new_line;
    public TextView txt_status_text, txt_navi, txt_time, txt_time_date, txt_gender_short, txt_match_result ;
    public LinearLayout block_match, block_date;
    public ImageView bookmark;

    /**
     * Looks up each child view once so that binding does not search the tree; an id missing from
     * the inflated layout leaves its field null.
     */
    public ViewHolder(View v) {
      super(v);
      view = v;
      txt_subj = view.findViewById(R.id.subj);
      txt_stadium = view.findViewById(R.id.stadium);
      txt_stadium1 = view.findViewById(R.id.stadium1);
      txt_sport_type = view.findViewById(R.id.sport_type);
      txt_new_age = view.findViewById(R.id.new_age);
      txt_new_gender = view.findViewById(R.id.new_gender);
      txt_new_round = view.findViewById(R.id.new_round);
      txt_new_line = view.findViewById(R.id.new_line);
      txt_status_text = view.findViewById(R.id.status_text);
      txt_navi = view.findViewById(R.id.navi);
      txt_time = view.findViewById(R.id.time);
      txt_time_date = view.findViewById(R.id.time_date);
      txt_gender_short = view.findViewById(R.id.gender_short);
      txt_match_result = view.findViewById(R.id.match_result);
      block_match = view.findViewById(R.id.block_match);
      block_date = view.findViewById(R.id.block_date);
      bookmark = view.findViewById(R.id.bookmark);
    }
  }

  //------------------------------------ Create Header Holder//------------------------------------
  @Override
  public long getHeaderId(int position) {
    // The header id is the index of the row's date in headerPos, widened to long; it is -1 if that
    // date was never recorded.
    int pos = getHeaderPos(slo.get(position).getStart_datetime());
    return pos;
  }

  @Override
  public HeaderHolder onCreateHeaderViewHolder(ViewGroup parent) {
    itemView = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.list_hilight_header, parent, false);
    return new HeaderHolder(itemView);
  }

  /**
   * position is a row position, so the header shows that row's date, the same value that chose its
   * header id.
   */
  @Override
  public void onBindHeaderViewHolder(HeaderHolder holder, int position) {
    SportResultObject res = slo.get(position);
    holder.txt_date.setText(res.getStart_datetime());
  }

  /**
   * Static because it uses nothing from the adapter.
   */
  static class HeaderHolder extends RecyclerView.ViewHolder {
    public TextView txt_date;

    public HeaderHolder(View itemView) {
      super(itemView);
      txt_date = itemView.findViewById((R.id.date));
    }
  }
}
