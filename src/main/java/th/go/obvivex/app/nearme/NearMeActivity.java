/*
 * Shows a map of nearby places as category pins around the device's last known location. onCreate
 * starts a location-settings check; when it succeeds or the user accepts the fix, init calls
 * getCurrentLocation, which starts the updateView polling thread. That thread retries every two
 * seconds until both a location and the map exist, then calls update. For each function name,
 * update asks the server for a page count, fetches each page, and hands the rows to updateMapPin.
 * updateMapPin adds markers, extends the shared bounds builder and fills the per-marker maps that
 * the info window adapter reads.
 */
package th.go.obvivex.app.nearme;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

import th.go.obvivex.app.R;
import th.go.obvivex.app.library.Object.GsonObject;
import th.go.obvivex.app.library.helper.MapWrapperLayout;
import th.go.obvivex.app.library.module.CustomNavigationBottom;
import th.go.obvivex.app.library.service.HttpService;
import th.go.obvivex.app.library.service.HttpServiceCompetition;
import th.go.obvivex.app.library.service.JSArrayObject;

/**
 * Acts as its own callback target for the map, the shared Play services client, and info window
 * clicks.
 */
public class NearMeActivity extends FragmentActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnInfoWindowClickListener {

    //===========================================================================================================//
    // Value
    //===========================================================================================================//
    protected static String LOG = "MapsActivity";
    /**
     * Static handle to the live instance; onDestroy clears it only if it still points at the
     * instance being destroyed, so a newer instance keeps its value.
     */
    private static FragmentActivity thisAct;
    private SupportMapFragment mapFragment;
    private GoogleMap mMap;
    private GoogleApiClient ggAPIClient;
    private Location myLocation;
    /**
     * Initial camera target, used with zoom 5 in onMapReady before any location is known.
     */
    private LatLng phuket = new LatLng(7.958879, 98.337920);
    private LatLngBounds bounds;
    /**
     * Collects the device position (added in update) and every marker position (added in
     * updateMapPin); it is built into bounds only once, guarded by is_bounds.
     */
    private LatLngBounds.Builder builder;

    private GsonObject gsobj;
    private Gson gson;
    /**
     * Request body for the count calls; set inside the loop in update and read later on each
     * AsyncTask's background thread, so it holds whatever was last written when the task runs.
     */
    private String json;

    private MapWrapperLayout mapWrapperLayout;
    /**
     * The nine maps below are keyed by the same Marker instances and are filled together in
     * updateMapPin; render reads subject, location, hours and phone from them.
     */
    private Map<Marker, String> myDesc;
    private Map<Marker, String> mySubj;
    private Map<Marker, String> myMap;
    private Map<Marker, String> myDist;
    private Map<Marker, String> myPhone;
    private Map<Marker, String> myDate;
    private Map<Marker, String> myFn;
    private Map<Marker, String> myType;
    private Map<Marker, Integer> myId;

    private BitmapDescriptor bitmapDescriptor; //markers
    /**
     * Pin icons keyed by the fn_name strings; createMarker looks up the icon with the same fn that
     * named the request.
     */
    private Map<String, BitmapDescriptor> imgMap; //markers
    private Bitmap img;

    /**
     * Rows per page, sent both in the count request body and in every page request.
     */
    private int maxRows = 10;
    /**
     * Returned to onActivityResult after the settings-resolution dialog.
     */
    protected static final int REQUEST_CHECK_SETTINGS = 1; //request
    /**
     * Matched in onRequestPermissionsResult to resume loading after the user answers the
     * permission prompt.
     */
    protected static final int LOCATION_REQUEST_CODE = 200; //permission
    /**
     * Each entry is at once a server function name, an imgMap key, and one request series started
     * by update, in this order.
     */
    protected static String[] fn_name = {"travelMarkers", "restMarkers", "eatMarkers"};
    /**
     * Set once update has run; it stops the polling loop in updateView.
     */
    private boolean isUpldate = false;

    /**
     * Both values are in dp and are turned into pixels by getPixelsFromDp; at density 2.0, 34 dp
     * becomes (int)(68 + 0.5) = 68 px.
     */
    private int pin_size = 34;
    private int padding = 34;
    /**
     * Makes the camera fit the pins only once, on the first page that returns at least one row.
     */
    private boolean is_bounds = false;

    //===========================================================================================================//
    // Category menu.bottom
    //===========================================================================================================//
    private ImageView img_btm_nav_home, img_btm_nav_menu, img_btm_nav_gallery, img_btm_nav_news, img_btm_nav_near;
    private TextView text_btm_nav_near;

    //===========================================================================================================//
    // Category Override
    //===========================================================================================================//
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        // The result callback runs later and asynchronously; it may call init, so the map and
        // ggAPIClient set up below may not exist yet when loading begins.
        displayLocationSettingsRequest(this);

        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        mapWrapperLayout = (MapWrapperLayout) findViewById(R.id.map_relative_layout);
        // onMapReady sets mMap later; until then mMap is null, which update and getCurrentLocation
        // check for.
        mapFragment.getMapAsync(this);
        builder = new LatLngBounds.Builder();

        mySubj = new HashMap<Marker, String>();
        myDesc = new HashMap<Marker, String>();
        myMap = new HashMap<Marker, String>();
        myDist = new HashMap<Marker, String>();
        myPhone = new HashMap<Marker, String>();
        myDate = new HashMap<Marker, String>();
        myFn = new HashMap<Marker, String>();
        myId = new HashMap<Marker, Integer>();
        myType = new HashMap<Marker, String>();

        imgMap = new HashMap<>();
        // Each pin bitmap is scaled to a pin_size dp square without filtering before it is wrapped
        // as a marker icon.
        imgMap.put(fn_name[0], BitmapDescriptorFactory.fromBitmap(
                Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.pin_travel), getPixelsFromDp(this, pin_size), getPixelsFromDp(this, pin_size), false)));

        imgMap.put(fn_name[1], BitmapDescriptorFactory.fromBitmap(
                Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.pin_hotel), getPixelsFromDp(this, pin_size), getPixelsFromDp(this, pin_size), false)));

        imgMap.put(fn_name[2], BitmapDescriptorFactory.fromBitmap(
                Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.pin_eat), getPixelsFromDp(this, pin_size), getPixelsFromDp(this, pin_size), false)));

        thisAct = this;

        // This client is connected in onStart and disconnected in onStop; getLastLocation is only
        // called while it is connected.
        ggAPIClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Runs after setContentView, because it looks up views in the inflated layout.
        setTintMenuBottom();
    }

    @Override
    protected void onStart() {
        // Connection results arrive through onConnected or onConnectionFailed; neither starts the
        // location load, which polls instead.
        ggAPIClient.connect();
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Guarded so that disconnect is not called on a client that never connected.
        if(ggAPIClient.isConnected()) ggAPIClient.disconnect();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (thisAct == this) thisAct = null;
        super.onDestroy();
    }

    //===========================================================================================================//
    // Category menu.bottom
    //===========================================================================================================//

    private void setTintMenuBottom() {

        // home
        img_btm_nav_home = findViewById(R.id.img_btm_nav_home);
        // Home and menu icons only get their image; only the near icon and its label below are
        // tinted, marking this screen as the current tab.
        img_btm_nav_home.setImageResource(R.drawable.btm_nav_home);

        // menu
        img_btm_nav_menu = findViewById(R.id.img_btm_nav_menu);
        img_btm_nav_menu.setImageResource(R.drawable.btm_nav_menu);

        // near
        img_btm_nav_near = findViewById(R.id.img_btm_nav_near);
        img_btm_nav_near.setImageResource(R.drawable.btm_nav_near);
        // MULTIPLY scales the icon's colours by the tint, so transparent parts stay transparent.
        img_btm_nav_near.setColorFilter(ContextCompat.getColor(this, R.color.btm_tint), PorterDuff.Mode.MULTIPLY);

        // text
        text_btm_nav_near = findViewById(R.id.text_btm_nav_near);
        text_btm_nav_near.setTextColor(getResources().getColor(R.color.btm_tint));
    }

    //===========================================================================================================//
    // Category on click
    //===========================================================================================================//
    public void customClickBottom(View v) {CustomNavigationBottom custNavBtm = new CustomNavigationBottom(this, v.getId()); }

    //===========================================================================================================//
    // Category init
    //===========================================================================================================//
    private void init() {
        // Reached from the SUCCESS branch of the settings check or from RESULT_OK in
        // onActivityResult.
        Log.i(LOG, "init");
        getCurrentLocation();
    }

    //===========================================================================================================//
    // Category GoogleApi
    //===========================================================================================================//
    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;
        // Hands the map and a pixel offset converted from 59 dp to the wrapper layout, which later
        // receives the marker with its open info window.
        mapWrapperLayout.init(mMap, getPixelsFromDp(this, 59));
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(phuket, 5));
        mMap.setOnInfoWindowClickListener(this);
        // The prompt is shown only when permission is missing and no rationale is called for; the
        // answer arrives in onRequestPermissionsResult.
        if ((ContextCompat.checkSelfPermission(this
                , Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED))
            if ((!ActivityCompat.shouldShowRequestPermissionRationale(this
                    , Manifest.permission.ACCESS_FINE_LOCATION))) {
                ActivityCompat.requestPermissions(this
                        , new String[]{Manifest.permission.ACCESS_FINE_LOCATION}
                        , LOCATION_REQUEST_CODE);
            }

    }

    /**
     * Each string must be a JSON object with lat, lng, subject, distance, location, display_image,
     * fn, id, working_hours and phone; a missing key throws. For subject "Temple" and distance "3
     * km", the marker title becomes "Temple (3 km)". An empty list adds nothing and leaves the
     * camera as it is.
     */
    private void updateMapPin(ArrayList<String> JSObj, String type, String fn){

        if(JSObj.size() > 0) {
            for(int x = 0; x < JSObj.size(); x++) {

                Marker marker;
                LatLng latLng;
                String jsObj = JSObj.get(x);

                JsonParser parser = new JsonParser();
                JsonObject jsonObj;
                jsonObj = (JsonObject) parser.parse(jsObj);

                latLng = new LatLng(jsonObj.get("lat").getAsDouble(), jsonObj.get("lng").getAsDouble());

                marker = this.createMarker(latLng, jsonObj.get("subject").getAsString() + " (" + jsonObj.get("distance").getAsString() + ")" , jsonObj.get("location").getAsString(), fn);

                mySubj.put(marker, jsonObj.get("subject").getAsString());
                myDesc.put(marker, jsonObj.get("location").getAsString());
                myMap.put(marker, jsonObj.get("display_image").getAsString());
                myDist.put(marker, jsonObj.get("distance").getAsString());
                myFn.put(marker, jsonObj.get("fn").getAsString());
                myId.put(marker, jsonObj.get("id").getAsInt());
                myDate.put(marker, jsonObj.get("working_hours").getAsString());
                myPhone.put(marker, jsonObj.get("phone").getAsString());
                myType.put(marker, type);

                // Every pin widens the bounds builder, but only the first non-empty page moves the
                // camera, so later pages are outside the fitted view.
                this.builder.include(marker.getPosition());
            }

            // Page replies arrive in any order, so the view fits whichever non-empty page lands
            // first, plus the device position.
            if(!this.is_bounds) {
                bounds = this.builder.build();
                this.mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, getPixelsFromDp(this, padding)));
                this.is_bounds = true;
            }
        }
    }

    /**
     * Must run on the UI thread after onMapReady, since it adds to mMap directly; it is called
     * from onPostExecute.
     */
    protected Marker createMarker(LatLng latlng, String title, String snippet, String fn ) {
        return mMap.addMarker(new MarkerOptions()
                .position(latlng)
                .title(title)
                .snippet(snippet)
                .icon(imgMap.get(fn))
        );
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Only logs; the location itself is fetched by the polling thread in updateView.
        Log.i(LOG, "onConnected");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // An empty grantResults means the prompt was cancelled, so nothing loads.
        switch (requestCode) {
            case LOCATION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, load the current location
                    getCurrentLocation();

                }
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects right away so the poller can read a location once the client is back.
        ggAPIClient.connect();
        Log.i(LOG, "onConnectionSuspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.i(LOG, "onConnectionFailed");
    }

    /**
     * Needs myLocation and mMap non-null; the poller checks both before calling. The zoom 7 move
     * is later replaced by the bounds animation when the first pins arrive.
     */
    private void update(){

        LatLng myLatLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
        this.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myLatLng, 7));
        builder.include(myLatLng);


        this.gsobj = new GsonObject();
        this.gson = new Gson();
        this.gsobj.setLatitude(String.valueOf(myLocation.getLatitude()));
        this.gsobj.setLongtitude(String.valueOf(myLocation.getLongitude()));

        // Sets rows and re-serialises on each pass; the body is the same every time, since only
        // the location and maxRows go into it.
        for (int x = 0; x < fn_name.length; x++) {
            this.gsobj.setRows(this.maxRows);
            json = gson.toJson(gsobj);
            this.callSyncGetRound(fn_name[x], "travel");
        }

        // Set after the requests are started but before any reply can be handled, because replies
        // arrive on later main-thread turns.
        this.mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
        isUpldate = true;
    }

    /**
     * First step of the two-step load: asks how many pages fn has, then passes the JSON reply to
     * sliceGetSync.
     */
    private void callSyncGetRound(String fn, String type) {

        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... voids) {

                // Runs off the main thread; the reply string is handed to onPostExecute on the UI
                // thread.
                return new HttpService( "countMarkerList/?func=" + fn , json).execute();

            }

            @Override
            protected void onPostExecute(String result) {

                super.onPostExecute(result);
                // A non-JSON reply is logged and dropped, so that category shows no pins.
                if (!result.isEmpty()) {

                    try {

                        JSONObject jsObj = new JSONObject(result);

                        sliceGetSync(jsObj, type, fn );

                    } catch (JSONException e) {
                        Log.e("sssssss", e.toString());
                    }

                } else {
                    Log.d("sssssss", result);
                }
            }
        }.execute();
    }


    /**
     * Reads "round" as the page count; for round 3 it starts three requests with start 0, 1 and 2,
     * each with rows 10. Each uses its own body, so concurrent pages do not share the json field.
     */
    private void sliceGetSync(JSONObject jsObj, String type, String fn ) throws JSONException {


        String round = jsObj.get("round").toString();
        int rd = Integer.parseInt(round);
        // Logs the page count for each function.
        Log.e( fn + " : round" , "" + rd);
        for(int x=0;x<rd;x++){
            GsonObject gsobj = new GsonObject();
            gsobj.setRows(this.maxRows);
            gsobj.setStart(x);
            gsobj.setLatitude(String.valueOf(myLocation.getLatitude()));
            gsobj.setLongtitude(String.valueOf(myLocation.getLongitude()));

            // Uses the Gson instance created in update, which always runs first on this path.
            String json = this.gson.toJson(gsobj);
            callSyncGet(fn, type, json);
        }

    }

    /**
     * Second step: posts one page body straight to the fn endpoint and sends the parsed array to
     * updateMapPin.
     */
    private void callSyncGet(String fn, String type, String json) {

        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... voids) {

                return new HttpService( fn , json).execute();
            }

            @Override
            protected void onPostExecute(String result) {

                super.onPostExecute(result);
                if (!result.isEmpty()) {

                    try {

                        // getJSObject yields one JSON string per row, which updateMapPin parses
                        // again.
                        JSArrayObject jsAObj = new JSArrayObject(result);
                        updateMapPin(jsAObj.getJSObject(), type, fn);

                    } catch (JSONException e) {
                        Log.e(LOG, e.toString());
                    }

                } else {
                    Log.d(LOG, result);
                }
            }
        }.execute();
    }

    /**
     * Same count-then-page flow as callSyncGetRound, but sent through HttpServiceCompetition; it
     * reads the shared json field too.
     */
    private void callSyncGetRoundSport(String fn, String type) {

        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... voids) {

                return new HttpServiceCompetition( "countMarkerList/?func=" + fn , json).execute();

            }

            @Override
            protected void onPostExecute(String result) {

                super.onPostExecute(result);
                if (!result.isEmpty()) {

                    try {

                        JSONObject jsObj = new JSONObject(result);

                        sliceGetSyncSport(jsObj, type, fn );

                    } catch (JSONException e) {
                        Log.e(LOG, e.toString());
                    }

                } else {
                    Log.d(LOG, result);
                }
            }
        }.execute();
    }


    /**
     * Builds page bodies exactly as sliceGetSync does, then routes each one to callSyncGetSport.
     */
    private void sliceGetSyncSport(JSONObject jsObj, String type, String fn ) throws JSONException {


        String round = jsObj.get("round").toString();
        int rd = Integer.parseInt(round);
        Log.e( fn + " : round" , "" + rd);
        for(int x=0;x<rd;x++){
            GsonObject gsobj = new GsonObject();
            gsobj.setRows(this.maxRows);
            gsobj.setStart(x);
            gsobj.setLatitude(String.valueOf(myLocation.getLatitude()));
            gsobj.setLongtitude(String.valueOf(myLocation.getLongitude()));

            String json = this.gson.toJson(gsobj);
            callSyncGetSport(fn, type, json);
        }

    }

    /**
     * Page fetch through HttpServiceCompetition; the rows feed updateMapPin the same way as
     * callSyncGet.
     */
    private void callSyncGetSport(String fn, String type, String json) {

        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                Log.e(LOG, "fn : " + fn);
            }

            @Override
            protected String doInBackground(Void... voids) {

                return new HttpServiceCompetition( fn , json).execute();
            }

            @Override
            protected void onPostExecute(String result) {

                super.onPostExecute(result);
                if (!result.isEmpty()) {

                    try {

                        JSArrayObject jsAObj = new JSArrayObject(result);
                        updateMapPin(jsAObj.getJSObject(), type, fn);

                    } catch (JSONException e) {
                        Log.e(LOG, e.toString());
                    }

                } else {
                    Log.d(LOG, result);
                }
            }
        }.execute();
    }

    /**
     * The background thread only sleeps and posts; all location and map work runs in the posted
     * runnable on the UI thread. It loops every 2000 ms until update has set isUpldate or the
     * activity is destroyed.
     */
    public void updateView() {

        new Thread() {
            @Override
            public void run() {
                Log.i(LOG, "run : is running.");

                while (isUpldate != true && !NearMeActivity.this.isDestroyed()) {

                    runOnUiThread(new Runnable() {
                        public void run() {

                            // One pass may only fetch a location; update then runs on a later
                            // pass, about two seconds after.
                            if(myLocation != null) {

                                Log.i(LOG, "run : update.");
                                if (mMap != null) update();
                            }
                            else{

                                Log.i(LOG, "run : myLocation = null.");
                                if ((ContextCompat.checkSelfPermission(NearMeActivity.this
                                        , Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

                                    // getLastLocation can return null, for example when no fix is
                                    // cached yet; the loop just tries again on its next pass.
                                    if (ggAPIClient.isConnected()) myLocation = LocationServices.FusedLocationApi.getLastLocation(ggAPIClient);

                                    Log.i(LOG, "run : get myLocation");
                                }
                            }

                        }
                    });

                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Without permission it only logs; loading resumes from onRequestPermissionsResult if the user
     * grants it.
     */
    private void getCurrentLocation() {

        Log.i(LOG, "getCurrentLocation");
        if ((ContextCompat.checkSelfPermission(this
                , Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

            // Reads the cached location once; if it is null or the client is not yet connected,
            // updateView keeps retrying.
            if (ggAPIClient.isConnected()) myLocation = LocationServices.FusedLocationApi.getLastLocation(ggAPIClient);

            Log.i(LOG, "myLocation : success." + myLocation);

            // The settings answer can come before the map (a return visit, permission already given).
            if (mMap != null) mMap.setMyLocationEnabled(true);
            updateView();
        } else Log.i(LOG, "myLocation : fail.");
    }

    //===========================================================================================================//
    // Category Infrastructure
    //===========================================================================================================//
    public static int getPixelsFromDp(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel; 59 dp at density 1.5 gives
        // (int)(88.5 + 0.5) = 89.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Uses a short-lived client of its own, separate from ggAPIClient, and disconnects it in the
     * callback.
     */
    public void displayLocationSettingsRequest(Context con) {
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(con)
                .addApi(LocationServices.API).build();
        googleApiClient.connect();

        LocationRequest locationRequest = LocationRequest.create();
        // Asks for high accuracy with a 10 s interval and a 5 s fastest interval; setAlwaysShow
        // requests the dialog without a "never" choice.
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {

                final Status status = result.getStatus();
                googleApiClient.disconnect();

                // Only SUCCESS starts loading here; RESOLUTION_REQUIRED defers to
                // onActivityResult, and SETTINGS_CHANGE_UNAVAILABLE leaves the map at its initial
                // camera.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        Log.i(LOG, "All location settings are satisfied.");
                        init();
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        Log.i(LOG, "Location settings are not satisfied. Show the user a dialog to upgrade location settings ");
                        try {

                            // The user's answer comes back to onActivityResult with
                            // REQUEST_CHECK_SETTINGS.
                            status.startResolutionForResult(NearMeActivity.this, REQUEST_CHECK_SETTINGS);

                        } catch (IntentSender.SendIntentException e) {
                            Log.i(LOG, "PendingIntent unable to execute request.");
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Log.i(LOG, "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                        break;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any result for a request code other than REQUEST_CHECK_SETTINGS closes the activity.
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Log.i(LOG, "User agreed to make required location settings changes.");
                        init();
                        break;
                    // With no init call the map keeps its initial camera and no pins load.
                    case Activity.RESULT_CANCELED:
                        Log.i(LOG, "User choose not to make required location settings changes.");
                        break;
                }
                break;
            default:
                finish();
        }
    }

    //===========================================================================================================//
    // CategoryMap Info
    //===========================================================================================================//
    @Override
    public void onInfoWindowClick(Marker marker) {
    }

    /**
     * One inflated view is reused for every marker; getInfoContents refills it each time a window
     * opens.
     */
    class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        TextView subj, desc, dist, tel, date;
        ViewGroup mContents;

        public CustomInfoWindowAdapter() {
            // Inflated without a parent, because the map places the returned contents itself.
            mContents = (ViewGroup) getLayoutInflater().inflate(R.layout.map_info, null);
        }

        /**
         * Opens the marker's info window, which makes the map call getInfoContents.
         */
        public void showInfoWindow(Marker marker) {
            marker.showInfoWindow();

        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null keeps the map's default window frame and uses getInfoContents for
            // what goes inside.
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {

            try {
                render(marker, mContents);
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Tells the wrapper layout which marker and view are showing, so it can place touch
            // handling over the window.
            mapWrapperLayout.setMarkerWithInfoWindow(marker, mContents);
            return mContents;
        }

        /**
         * Because the view is shared, every optional field sets its visibility in both branches;
         * otherwise a previous marker's text would show through.
         */
        private void render(Marker marker, View view) throws ExecutionException, InterruptedException {

            subj = view.findViewById(R.id.subj);
            desc = view.findViewById(R.id.desc);
            dist = view.findViewById(R.id.dist);
            date = view.findViewById(R.id.date);
            tel = view.findViewById(R.id.tel);

            subj.setText(mySubj.get(marker));
            // Distance is always hidden here, since it already appears in the marker title.
            dist.setVisibility(View.GONE);

            if(!myDesc.get(marker).isEmpty()) {
                desc.setVisibility(View.VISIBLE);
                desc.setText(myDesc.get(marker));
            }
            else desc.setVisibility(View.GONE);

            if(!myDate.get(marker).isEmpty()) {
                date.setVisibility(View.VISIBLE);
                date.setText(myDate.get(marker));
            }
            else date.setVisibility(View.GONE);

            if(!myPhone.get(marker).isEmpty()) {
                tel.setVisibility(View.VISIBLE);
                tel.setText(myPhone.get(marker));
            }
            else tel.setVisibility(View.GONE);

        }
    }
}
