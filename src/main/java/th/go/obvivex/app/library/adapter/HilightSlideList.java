/*
 * Shows a ViewPager of service cards built from JSON strings, each with a subject, a category name
 * and an image loaded by Glide. Tapping a card opens CitizenGuideActivity with that card's cid.
 * Each page is keyed by its own root view, which must be a LinearLayout because isViewFromObject
 * and destroyItem cast to it.
 */
package th.go.obvivex.app.library.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import th.go.obvivex.app.R;
import th.go.obvivex.app.citizenGuide.CitizenGuideActivity;
import th.go.obvivex.app.library.Object.ShowListObject;

public class HilightSlideList extends PagerAdapter {

  List<ShowListObject> slo;

  private Activity _activity;
  private LayoutInflater inflater;

  public HilightSlideList(@NonNull Activity activity, @NonNull ArrayList<String> data) {
    _activity = activity;
    slo = new ArrayList<ShowListObject>();
    addDataArray(data);
  }

  public HilightSlideList(@NonNull Activity activity) {
    _activity = activity;
    slo = new ArrayList<ShowListObject>();
  }

  /**
   * Appends one ShowListObject per string and keeps existing items. Every listed key must exist: a
   * missing key makes get return null and the chained call throw, and a string that is not a JSON
   * object fails the cast.
   */
  public void addDataArray(ArrayList<String> data) {
    Log.e("size", " "+data.size());
    for (int i = 0; i < data.size(); ++i) {
        String json = data.get(i);
        JsonParser jparser = new JsonParser();
        JsonObject jobject = (JsonObject) jparser.parse(json);
        ShowListObject res = new ShowListObject();
        res.setId(jobject.get("id").getAsInt());
        res.setCid(jobject.get("cid").getAsString());
        res.setSubject(jobject.get("subject").getAsString());
        res.setCate_name(jobject.get("cate_name").getAsString());
        res.setDisplayImage(jobject.get("display_image").getAsString());

        slo.add(res);
        notifyDataSetChanged();
    }
  }

  public void clearDataArray() {
    slo.clear();
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return slo.size();
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    // The object is the view that instantiateItem returned, so an identity comparison is enough.
    return view == ((LinearLayout) object);
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    ShowListObject sl = slo.get(position);

    inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.list_service, container, false);

    TextView txtSubject = (TextView) view.findViewById(R.id.subj);
    txtSubject.setText(sl.getSubject());

    TextView txtCateName = (TextView) view.findViewById(R.id.cate_name);
    txtCateName.setText(sl.getCate_name());

    LinearLayout block_news = view.findViewById(R.id.block_news);
    // Each page's listener captures its own sl, so a card opens the guide for its own cid.
    block_news.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(_activity, CitizenGuideActivity.class);
        intent.putExtra("cid", sl.getCid().toString());
        _activity.startActivity(intent);
      }
    });

    ImageView imageView = (ImageView) view.findViewById(R.id.image);
    // DiskCacheStrategy.ALL keeps images in Glide's disk cache, so paging back can reuse them
    // instead of fetching again.
    Glide.with(_activity).load(sl.getDisplayImage()).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);

    ((ViewPager) container).addView(view);
    // Returning the view itself makes it the key that isViewFromObject and destroyItem receive
    // later.
    return view;
  }

  /**
   * Removes the same view that instantiateItem added to the pager.
   */
  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    ((ViewPager) container).removeView((LinearLayout) object);
  }


}
