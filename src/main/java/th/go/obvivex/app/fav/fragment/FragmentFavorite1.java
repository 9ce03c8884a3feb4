/*
 * Shows the user's bookmarked items as a two-column grid. Once a connection is confirmed, init
 * reads a bookmark id set from Prefs for each content type in fn_name. For every non-empty set it
 * posts a JSON request with those ids, on a background task, to the list endpoint at the same
 * index in fn_name_list. Each response is parsed into strings and appended to the ShowlistFavorite
 * adapter, and isFirst records whether a non-empty batch has arrived yet. Pull-to-refresh clears
 * the adapter and repeats the same requests through reSendJson.
 */
package th.go.obvivex.app.fav.fragment;

import android.annotation.SuppressLint;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import jp.wasabeef.recyclerview.animators.FadeInAnimator;

import org.json.JSONException;

import th.go.obvivex.app.R;
import th.go.obvivex.app.library.Object.SportObject;
import th.go.obvivex.app.library.adapter.ShowlistFavorite;
import th.go.obvivex.app.library.module.GridSpacingItemDecoration;
import th.go.obvivex.app.library.service.ConnectionServices;
import th.go.obvivex.app.library.service.HttpService;
import th.go.obvivex.app.library.service.JSArrayObject;

public class FragmentFavorite1 extends Fragment {

    protected static String LOG = "PhuketGames";
    protected static String fn_detail_name = "sportProgram/?view=detail";
    protected static int mLayout = R.layout.tab_fragment_favorite_2;
    protected static int mRefresh = R.id.swipeRefreshLayout_fav2;
    protected static int mView = R.id.recyclerview_fav2;
    /**
     * Bookmark keys are built as bookmark_ plus each name here, and the entry at the same index in
     * fn_name_list is the endpoint queried for those ids, so both arrays must keep the same order
     * and length.
     */
    protected static String fn_name[] =  {"onedayDetail", "travelDetail", "eventsDetail", "otopDetail", "eatDetail", "restDetail", "travelServiceDetail", "travelGuideDetail", "stadiumDetail", "hotelPlayerDetail", "galleryDetail", "newsDetail", "events2Detail"};
    protected static String fn_name_list[] =  {"onedayList", "travelList", "eventsList", "otopList", "eatList", "restList", "travelServiceList", "travelGuideList", "stadiumList", "hotelPlayerList", "galleryList", "newsList", "events2List"};

    /**
     * Row count sent in every request body, together with start 0.
     */
    protected static int maxRows    = 100;
    private ShowlistFavorite sl;
    private ArrayList<String> alist;
    private RecyclerView rv;
    private LinearLayoutManager lm;
    private LinearLayout not_found;
    private ConnectionServices iServ;
    private ProgressBar progressing;
    private View rootView;
    private Gson gson;
    private SportObject gsobj;
    private String json, allId;
    /**
     * isFirst counts the non-empty batches passed to showList. While it is 0 the next response
     * goes through showList; after that it goes through updateList.
     */
    private int startPage = 0, isFirst = 0;
    private boolean isFirstTime, isLoadMore = false;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private int countSport;
    private int pastVisiblesItems, visibleItemCount, totalItemCount;


    @Override
    public void onCreate(Bundle state) {

        super.onCreate(state);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(mLayout, container, false);

        // The Prefs store must be built before init reads bookmark sets from it, and it uses this
        // app's default shared preferences.
        new Prefs.Builder()
                .setContext(getActivity())
                .setMode(ContextWrapper.MODE_PRIVATE)
                .setPrefsName(getActivity().getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();

        iServ = new ConnectionServices();
        rootView = container.findViewById(mView);

        checkInternetAlert(view);

        return view;

    }

    /**
     * If still offline, accepting the dialog calls checkInternet, which shows this dialog again,
     * so init is reached only once a connection is found.
     */
    private void checkInternetAlert(final View view) {

        if(!iServ.isInternetConnected(getContext())) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            builder.setMessage(R.string.no_internet);
            builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    checkInternet(view);

                }

            });

            builder.show();

        } else {

            init(view);

        }

    }

    private void checkInternet(View view) {

        if(!iServ.isInternetConnected(getContext())) {

            checkInternetAlert(view);

        } else {

            init(view);

        }

    }

    private void init(final View view) {

        isFirst = 0;
        startPage = 0;
        countSport = 0;
        isFirstTime = true;

        gsobj = new SportObject();
        gson = new Gson();

        sl = new ShowlistFavorite(getActivity());

        not_found = (LinearLayout) view.findViewById(R.id.not_found);
        rv = (RecyclerView) view.findViewById(mView);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(mRefresh);

        rv.setAdapter(sl);

        mSwipeRefreshLayout.setVisibility(View.VISIBLE);
        // Two columns, with a spacing decoration using the same span count and zero spacing, since
        // dpToPx(0) is 0.
        lm = new GridLayoutManager(getActivity(), 2);
        rv.addItemDecoration(new GridSpacingItemDecoration(2, dpToPx(0), false));

        rv.setItemAnimator(new FadeInAnimator());
        rv.getItemAnimator().setAddDuration(300);
        rv.getItemAnimator().setRemoveDuration(300);
        rv.getItemAnimator().setMoveDuration(300);
        rv.getItemAnimator().setChangeDuration(300);

        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refreshItems();
                    }
                }
        );

        progressing = (ProgressBar) view.findViewById(R.id.progressing);
        // The spinner starts hidden on the first load; only a refresh shows it.
        toggleProcessing("hide");

        rv.setHasFixedSize(true);
        rv.setLayoutManager(lm);

        // One request starts for each type that has bookmarks, and the responses can arrive in any
        // order. An empty set hides the list and shows not_found, but a later successful response
        // sets the list visible again.
        for(int i = 0; i < fn_name.length; i++) {

            Set<String> lates_id = Prefs.getOrderedStringSet("bookmark_" + fn_name[i], dummySet());
            if(!lates_id.isEmpty()) {

                // Turn the bookmarked ids into a comma-separated list
                String jsStr = Arrays.toString(lates_id.toArray(new String[lates_id.size()]));

                // Arrays.toString gives, for example, [12, 7]; removing spaces and brackets leaves
                // 12,7 as the allid value.
                gsobj.setAllid(jsStr.replace(" ", "").replace("[", "").replace("]", ""));
                gsobj.setStart(startPage);
                gsobj.setRows(maxRows);

                // The shared gsobj is serialized at once, so the JSON string passed on is fixed
                // before gsobj is changed for the next type.
                json = gson.toJson(gsobj);

                Log.e(LOG, fn_name_list[i] + " : json : " + json);

                callSyncGet(fn_name_list[i], json);

            } else {

                toggleProcessing("gone");
                mSwipeRefreshLayout.setVisibility(View.GONE);
                not_found.setVisibility(View.VISIBLE);

            }

        }

    }

    private void reSendJson() {

        toggleProcessing("show");
        // Clearing the adapter first keeps a refresh from appending the same items twice. Setting
        // isFirst back to 0 sends the first new batch through showList.
        sl.clearDataArray();

        isFirst = 0;
        startPage = 0;
        isFirstTime = true;

        for(int i = 0; i < fn_name.length; i++) {

            Set<String> lates_id = Prefs.getOrderedStringSet("bookmark_" + fn_name[i], dummySet());

            if(!lates_id.isEmpty()) {

                String jsStr = Arrays.toString(lates_id.toArray(new String[lates_id.size()]));

                gsobj.setAllid(jsStr.replace(" ", "").replace("[", "").replace("]", ""));
                gsobj.setStart(startPage);
                gsobj.setRows(maxRows);

                json = gson.toJson(gsobj);

                Log.e(LOG, fn_name_list[i] + " : json : " + json);

                callSyncGet(fn_name_list[i], json);

            } else {

                toggleProcessing("gone");
                mSwipeRefreshLayout.setVisibility(View.GONE);
                not_found.setVisibility(View.VISIBLE);

            }

        }

    }

    /**
     * A new empty set is the default when a bookmark key is absent, so the isEmpty check treats
     * missing and empty sets alike.
     */
    private Set<String> dummySet() {

        Set<String> dummy = new HashSet<>();

        return dummy;

    }

    /**
     * Only "show" makes the bar visible; any other value, such as "hide" or "gone" used here, sets
     * it to GONE.
     */
    private void toggleProcessing(String type) {

        if(type.equals("show"))
            progressing.setVisibility(View.VISIBLE);
        else
            progressing.setVisibility(View.GONE);

    }

    /**
     * alist is the batch most recently parsed in onPostExecute, so this must run right after that
     * assignment.
     */
    private void reloadView() {

        Log.e(LOG, "isFirst : " + isFirst);

        if(isFirst == 0)
            showList(alist);
        else
            updateList(alist);

    }

    /**
     * Each call starts its own AsyncTask. The HTTP call runs off the main thread, and the view
     * changes in onPreExecute and onPostExecute run on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private void callSyncGet( final String fn, final String jsonBody ) {

        new AsyncTask<Void, Void, String>() {

            protected void onPreExecute() {

                super.onPreExecute();

                not_found.setVisibility(View.GONE);

            }

            protected String doInBackground(Void... params) {

                if(fn.equals("stadiumList") || fn.equals("hotelPlayerList"))
                    return  new HttpService(fn, jsonBody).execute();
                else
                    return new HttpService(fn, jsonBody).execute();

            }

            protected void onPostExecute(String data) {

                super.onPostExecute(data);

                Log.e(LOG, fn + " : " + data);

                // A non-empty body is parsed. If parsing fails, not_found appears only when the
                // adapter holds nothing, so items already shown from other types stay in place.
                if(!data.isEmpty()) {

                    try {

                        toggleProcessing("hide");
                        not_found.setVisibility(View.GONE);
                        mSwipeRefreshLayout.setVisibility(View.VISIBLE);

                        JSArrayObject places = new JSArrayObject(data);
                        alist = places.getJSObject();

                        reloadView();

                    } catch (JSONException ex) {

                        Log.e(LOG, ex.toString());
                        toggleProcessing("hide");

                        if(sl.getItemCount() == 0) {

                            mSwipeRefreshLayout.setVisibility(View.GONE);
                            not_found.setVisibility(View.VISIBLE);

                        }

                    }

                } else {

                    toggleProcessing("hide");

                    // An empty body shows not_found only when nothing has been loaded at all.
                    if(startPage == 0 && sl.getItemCount() == 0) {

                        mSwipeRefreshLayout.setVisibility(View.GONE);
                        not_found.setVisibility(View.VISIBLE);

                    }

                    Log.d(LOG, "no data");

                }

            }

        }.execute();

    }

    /**
     * An empty batch shows not_found and leaves isFirst at 0, so the next response is again
     * handled as the first; a non-empty batch increments isFirst.
     */
    private void showList(ArrayList<String> gsData){

        if(gsData.size() == 0) {

            not_found.setVisibility(View.VISIBLE);

        } else {

            isFirst++;
            not_found.setVisibility(View.GONE);

        }

        updateList(gsData);

    }

    /**
     * Empty batches are ignored, so the adapter keeps what it already holds.
     */
    private void updateList(ArrayList<String> gsData){

        if( gsData.size() > 0 ) {

            sl.updateDataArray(gsData);

        }

    }

    /**
     * The requests are asynchronous, so the swipe indicator stops as soon as they have started.
     * The progress bar shown by reSendJson covers the wait until a response hides it.
     */
    void refreshItems() {

        // Load items
        reSendJson();

        // Load complete
        onItemsLoadComplete();
    }

    void onItemsLoadComplete() {

        // Stop refresh animation
        mSwipeRefreshLayout.setRefreshing(false);

    }

    /**
     * Converts density-independent pixels to rounded screen pixels; for example, 8 dp at density
     * 2.0 gives 16 px, and 0 stays 0.
     */
    private int dpToPx(int dp) {

        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));

    }

}
