/*
 * Pages through a set of citizen-guide items in a ViewPager, one page per item. Each page shows
 * the item's subject. addDataArray parses JSON strings into ShowListObject entries and refreshes
 * the whole pager after each one. instantiateItem builds a page and decides by file count whether
 * a tap opens CitizenGuideDetailActivity or the item's link in an external viewer. destroyItem
 * removes the page view that instantiateItem returned.
 */
package th.go.obvivex.app.library.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import th.go.obvivex.app.R;
import th.go.obvivex.app.citizenGuide.CitizenGuideDetailActivity;
import th.go.obvivex.app.library.Object.ShowListObject;

public class CitizenHiList extends PagerAdapter {
    private Activity _activity;
    private LayoutInflater inflater;
    /**
     * Backing list indexed by pager position. getCount reads its size directly.
     */
    List<ShowListObject> slo;

    public CitizenHiList(Activity activity, ArrayList<String> array) {
        this._activity = activity;
        slo = new ArrayList<>();
        addDataArray(array);
    }
    public CitizenHiList(Activity activity) {
        this._activity = activity;
        slo = new ArrayList<>();
    }

    /**
     * Each string needs an integer "id" and "file_len", plus string "subject", "fn_name" and
     * "link". A missing key makes get return null, and the following getAs call throws.
     */
    public void addDataArray(ArrayList<String> array) {
        Log.e("size"," "+array.size());
        for(int i = 0; i < array.size(); ++i) {
            String str = array.get(i);
            JsonElement element = (new JsonParser()).parse(str);
            JsonObject obj = (JsonObject)element;
            ShowListObject Slo = new ShowListObject();
            Slo.setId(obj.get("id").getAsInt());
            Slo.setSubject(obj.get("subject").getAsString());
            Slo.setFile_len(obj.get("file_len").getAsInt());
            Slo.setFn_name(obj.get("fn_name").getAsString());
            Slo.setLink(obj.get("link").getAsString());
            slo.add(Slo);
            // PagerAdapter has no per-item insert notice, so the whole set is refreshed once for
            // each entry added. Three entries cause three refreshes.
            notifyDataSetChanged();
        }
    }
    public void clearDataArray(){
        this.slo.clear();
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return this.slo.size();
    }
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated root as the page key. The cast requires the root of
        // list_service2 to be a LinearLayout, or it throws.
        return view == ((LinearLayout) object);
    }
    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        final ShowListObject s = slo.get(position);
        inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewLayout = inflater.inflate(R.layout.list_service2, container, false);

        TextView txtTitle = (TextView) viewLayout.findViewById(R.id.txt_subj);
        txtTitle.setText(s.getSubject());
        LinearLayout block_home_news = (LinearLayout) viewLayout.findViewById(R.id.block_alert_list);
        // several files open the document list, a single one opens its link directly
        if(s.getFile_len()>1){
            block_home_news.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(_activity, CitizenGuideDetailActivity.class);
                    intent.putExtra("title","เอกสาร");
                    // The id goes in as an int extra, so the detail activity must read it as an
                    // int.
                    intent.putExtra("id",s.getId());
                    intent.putExtra("fn_name",s.getFn_name());
                    _activity.startActivity(intent);
                }
            });
        } else {
            block_home_news.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(s.getLink()));
                    _activity.startActivity(intent);
                }
            });
        }
        ((ViewPager) container).addView(viewLayout);
        // The returned view is the key that isViewFromObject and destroyItem later receive.
        return viewLayout;
    }
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((LinearLayout) object);
    }
}
