/*
 * Shows the user's bookmarked sports as a paged list fetched from the server. Once a network check
 * passes (re-asked through a dialog until it does), init reads the bookmark ids from preferences,
 * puts them with paging fields into a SportObject, serializes it with Gson and callSyncGet sends
 * it in the background. Each reply is parsed into strings and handed to the HilightList adapter:
 * the first page fills the list and later pages are added to it, while startPage and isLoadMore
 * pace further requests triggered by scrolling near the end. Pull-to-refresh clears the list and
 * bumps requestId so replies to older requests are dropped.
 */
package th.go.obvivex.app.fav.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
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

import ca.barrenechea.widget.recyclerview.decoration.StickyHeaderDecoration;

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
import th.go.obvivex.app.library.adapter.HilightList;
import th.go.obvivex.app.library.module.GridSpacingItemDecoration;
import th.go.obvivex.app.library.service.ConnectionServices;
import th.go.obvivex.app.library.service.HttpService;
import th.go.obvivex.app.library.service.JSArrayObject;

public class FragmentFavorite2 extends Fragment {

    protected static String  LOG = "PhuketGames";
    /**
     * Page size sent as rows; it is static, so it is shared by every instance of this fragment,
     * and init and reSendJson reset it to 10. A reply holding exactly this many items is taken as
     * a sign that more pages may follow.
     */
    protected static int maxRows = 10;

    private int startPage = 0,
                countSport,
                pastVisiblesItems,
                visibleItemCount,
                totalItemCount;

    /**
     * isLoadMore is true while a request is pending or when no more pages are expected; the scroll
     * listener only asks for more when it is false.
     */
    private boolean isLoadMore = false,
                    isFirstTime;
    private String  json,
                    allId;
    private View rootView;
    private SportObject gsobj;
    private Gson gson;
    private ArrayList<String> alist;
    private StickyHeaderDecoration decor;
    private HilightList sl;
    private ProgressBar progressing;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private LinearLayoutManager lm;
    private LinearLayout not_found;
    private ConnectionServices iServ;
    private RecyclerView rv;
    /**
     * Generation counter: each AsyncTask remembers the value it had at creation and reSendJson
     * increments it, so only the reply to the latest refresh touches the UI.
     */
    private int requestId = 0;

    /**
     * Layout, view ids and endpoint paths are kept as protected static fields; fn_name is the list
     * endpoint and fn_detail_name is passed to the adapter.
     */
    protected static int mLayout = R.layout.tab_fragment_favorite_1;
    protected static int mRefresh = R.id.swipeRefreshLayout_fav1;
    protected static int mView = R.id.recyclerview_fav1;
    protected static String fn_name = "sportProgram/?view=program";
    protected static String fn_detail_name = "sportProgram/?view=detail";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(mLayout, container, false);

        // Sets up the Prefs library on the default shared preferences, which
        // Prefs.getOrderedStringSet in init and reSendJson needs to read the bookmarks.
        new Prefs.Builder()
                .setContext(getActivity())
                .setMode(Context.MODE_PRIVATE)
                .setPrefsName(getActivity().getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();

        iServ = new ConnectionServices();

        rootView = container.findViewById(mView);

        checkInternetAlert(view);

        return view;
    }

    /**
     * Keeps the user at a dialog until connected: accept goes through checkInternet, which shows
     * this dialog again while still offline and otherwise builds the list.
     */
    private void checkInternetAlert(final View view) {

        if (!iServ.isInternetConnected(getContext())) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(R.string.no_internet);
            builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    checkInternet(view);
                }
            });
            builder.show();

        } else {
            init(view);
        }
    }

    private void checkInternet(final View view) {
        if (!iServ.isInternetConnected(getContext())) {
            checkInternetAlert(view);
        } else {
            init(view);
        }
    }

    private void init(View v) {

        maxRows = 10;
        startPage = 0;
        countSport = 0;
        isFirstTime = true;

        gsobj = new SportObject();
        gson = new Gson();
        // Starts true so scrolling cannot request a second page before the first page has come
        // back through updateList.
        isLoadMore = true;

        sl = new HilightList(getActivity(), fn_detail_name);

        rv = v.findViewById(mView);

        mSwipeRefreshLayout = v.findViewById(mRefresh);

        decor = new StickyHeaderDecoration(sl);

        rv.setAdapter(sl);

        mSwipeRefreshLayout.setVisibility(View.VISIBLE);
        // A one-column GridLayoutManager held as a LinearLayoutManager, so the scroll listener can
        // call findFirstVisibleItemPosition on it.
        lm = new GridLayoutManager(getActivity(), 1);

        rv.addItemDecoration(new GridSpacingItemDecoration(1, dpToPx(0), false));

        rv.setItemAnimator(new FadeInAnimator());
        rv.getItemAnimator().setAddDuration(300);
        rv.getItemAnimator().setRemoveDuration(300);
        rv.getItemAnimator().setMoveDuration(300);
        rv.getItemAnimator().setChangeDuration(300);

        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = lm.getChildCount();
                    totalItemCount = lm.getItemCount();
                    pastVisiblesItems = lm.findFirstVisibleItemPosition();

                    if (!isLoadMore) {
                        // Fires when the visible rows reach the second-to-last item: with 10
                        // items, first visible 5 and 4 on screen, 5+4=9 >= 9 loads more. The
                        // totalItemCount >= maxRows check skips lists shorter than one full page.
                        if ((visibleItemCount + pastVisiblesItems)
                                >= (totalItemCount - 1)) {

                            if (totalItemCount >= maxRows) {
                                initLoadMore();
                            }
                        }
                    }

                }
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                refreshItems();
            }
        });

        not_found = v.findViewById(R.id.not_found);

        progressing = v.findViewById(R.id.progressing);

        rv.setHasFixedSize(true);
        rv.setLayoutManager(lm);

        // Bookmarks are read as an ordered string set that defaults to an empty set, so a missing
        // key falls into the not-found branch.
        final Set<String> bookmark_id = Prefs.getOrderedStringSet("bookmark_sport", dummySet());
        if (!bookmark_id.isEmpty()) {
            // Arrays.toString gives "[12, 7]"; stripping spaces and brackets leaves "12,7", the
            // comma-separated id list sent as allId.
            String all_id = Arrays.toString(bookmark_id.toArray(new String[bookmark_id.size()]));
            all_id = all_id.replace(" ", "");
            all_id = all_id.replace("[", "");
            all_id = all_id.replace("]", "");

            gsobj.setAllid(all_id);
            gsobj.setStart(startPage);
            gsobj.setRows(maxRows);
            json = gson.toJson(gsobj);
            Log.e(LOG, "json : "+json);

            callSyncGet();

        } else {

            toggleProcessing("gone");
            mSwipeRefreshLayout.setVisibility(View.GONE);
            not_found.setVisibility(View.VISIBLE);
        }
    }

    private void reSendJson() {

        // Clears the adapter and restarts paging from page 0 before the bookmarks are read again,
        // so a changed bookmark set is picked up.
        toggleProcessing("show");
        rv.removeItemDecoration(decor);
        sl.clearDataArray();

        maxRows = 10;
        startPage = 0;

        isFirstTime = true;

        isLoadMore = true;

        // Invalidates any task still in flight so its late reply cannot add items to the cleared
        // list.
        requestId++;

        final Set<String> bookmark_id = Prefs.getOrderedStringSet("bookmark_sport", dummySet());
        if (!bookmark_id.isEmpty()) {
            String all_id = Arrays.toString(bookmark_id.toArray(new String[bookmark_id.size()]));
            all_id = all_id.replace(" ", "");
            all_id = all_id.replace("[", "");
            all_id = all_id.replace("]", "");
            gsobj.setAllid(all_id);

            gsobj.setStart(startPage);
            gsobj.setRows(maxRows);
            json = gson.toJson(gsobj);
            Log.e(LOG, "json : "+json);

            callSyncGet();

        } else {

            toggleProcessing("gone");
            mSwipeRefreshLayout.setVisibility(View.GONE);
            not_found.setVisibility(View.VISIBLE);
        }


    }

    private Set<String> dummySet() {
        Set<String> dummy_set = new HashSet<>();
        return dummy_set;
    }

    /**
     * Only the exact string "show" makes the bar visible; callers pass "gone" or "hide" to hide
     * it.
     */
    private void toggleProcessing(String show) {

        if (show.equals("show")) {
            progressing.setVisibility(View.VISIBLE);

        } else {
            progressing.setVisibility(View.GONE);
        }
    }

    /**
     * The first page goes through showList, which also sets the not-found view; later pages go
     * straight to updateList.
     */
    private void reloadView() {

        if (startPage == 0) {

            showList(alist);

        } else {

            updateList(alist);
        }
    }



    @SuppressLint("StaticFieldLeak")
    private void callSyncGet() {

        new AsyncTask<Void, Void, String>() {

            private HttpService mS;
            // Set when the task object is created on the calling thread, before doInBackground
            // runs, so it records the generation that started this request.
            private final int myId = requestId;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                not_found.setVisibility(View.GONE);
            }

            @Override
            protected String doInBackground(Void... voids) {
                // Reads the json field when the background work starts; every caller sets json
                // just before calling callSyncGet.
                mS = new HttpService(fn_name, json);

                return mS.execute();
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                // A response from before the last refresh no longer belongs to the list.
                if (myId != requestId) {
                    return;
                }

                Log.e(LOG, s);

                // An empty body shows the not-found view only on the first page; isLoadMore stays
                // true in this branch and in the JSONException branch, so scrolling requests no
                // further pages until a refresh.
                if (!s.isEmpty()) {

                    try {

                        toggleProcessing("hide");

                        not_found.setVisibility(View.GONE);
                        mSwipeRefreshLayout.setVisibility(View.VISIBLE);

                        /** make json object */
                        JSArrayObject jsArray = new JSArrayObject(s);

                        /** get json array object return */
                        alist = jsArray.getJSObject();

                        reloadView();

                    } catch (JSONException e) {
                        Log.e(LOG, e.toString());
                        toggleProcessing("hide");
                        // On a parse error the items already shown stay; the not-found view
                        // appears only when the adapter is empty.
                        if (sl.getItemCount() == 0) {
                            mSwipeRefreshLayout.setVisibility(View.GONE);
                            not_found.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    toggleProcessing("hide");
                    if (startPage == 0) {
                        mSwipeRefreshLayout.setVisibility(View.GONE);
                        not_found.setVisibility(View.VISIBLE);
                    }
                    Log.d(LOG, "no data");
                }
            }
        }.execute();
    }

    private void showList(ArrayList<String> alist) {
        if (alist.size() == 0) {
            not_found.setVisibility(View.VISIBLE);
        } else {
            not_found.setVisibility(View.GONE);
        }
        updateList(alist);
    }

    /**
     * Reuses the stored SportObject, so allId and rows stay as init or reSendJson set them and
     * only start changes; start carries the page counter (0, 1, 2, ...), not an item offset.
     */
    private void initLoadMore() {
        if (!isLoadMore) {
            isLoadMore = true;

            gsobj.setStart(startPage);
            json = gson.toJson(gsobj);

            callSyncGet();
        }
    }

    private void updateList(ArrayList<String> list) {

        // The sticky-header decoration is removed while the data changes and added back at index
        // 1, after the spacing decoration added in init.
        rv.removeItemDecoration(decor);

        if (list.size() > 0) {
            if (startPage == 0) {
                sl.addDataArray(list);
            } else {
                sl.updateDataArray(list);
            }

            startPage++;

            // Only a full page (10 of 10) reopens scroll loading; a shorter page, say 4 items,
            // leaves isLoadMore true and ends paging.
            if (list.size() == maxRows)
                isLoadMore = false;

        } else {
            isLoadMore = true;
        }
        rv.addItemDecoration(decor, 1);

    }

    /**
     * Converts density-independent pixels to rounded screen pixels; dpToPx(0) gives 0 at any
     * density.
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    /**
     * The swipe spinner is stopped as soon as the new request is sent; the progress bar shown by
     * reSendJson stays until the reply arrives.
     */
    void refreshItems() {
        reSendJson();

        rv.removeItemDecoration(decor);

        onItemsLoadComplete();
    }

    void onItemsLoadComplete() {
        // Stop refresh animation
        mSwipeRefreshLayout.setRefreshing(false);
    }
}
