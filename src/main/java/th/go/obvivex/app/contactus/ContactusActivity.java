/*
 * Shows a contact form beside a map, checks whether the phone and password a visitor types belong
 * to an account, and posts the form to the server. onCreate creates the stored User before init,
 * because init reads the login state and prefill values from it, and then starts the map load and
 * wires the buttons. For a visitor who is not logged in, leaving the phone or password field sends
 * both values to checkUserLogin in the background. The reply switches the password, confirm and
 * forgot-password views through userLogin, userExist or userNotExist. Pressing send runs
 * checkInputed, which on success serializes a ContactusObject into the json field and posts it in
 * callSyncGet; an accepted reply shows a dialog that leads to FollowContactusActivity.
 */
package th.go.obvivex.app.contactus;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.login.LoginManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.hdodenhof.circleimageview.CircleImageView;

import th.go.obvivex.app.R;
import th.go.obvivex.app.citizenService.ServiceBottomView;
import th.go.obvivex.app.library.Object.ContactusObject;
import th.go.obvivex.app.library.Object.SmallUsers;
import th.go.obvivex.app.library.helper.MapWrapperLayout;
import th.go.obvivex.app.library.module.CustomNavigationBottom;
import th.go.obvivex.app.library.service.HttpService;
import th.go.obvivex.app.library.utils.User;
import th.go.obvivex.app.main.ForgotPasswordOtpActivity;
import th.go.obvivex.app.main.LoginActivity;
import th.go.obvivex.app.safety.SafetyActivity;
import th.go.obvivex.app.setting.EditProfileActivityKt;

/**
 * Implements the map, API client, info window and navigation callbacks; of these only onMapReady
 * and onNavigationItemSelected contain code.
 */
public class ContactusActivity extends AppCompatActivity implements OnMapReadyCallback
        ,GoogleApiClient.ConnectionCallbacks
        , GoogleApiClient.OnConnectionFailedListener
        , GoogleMap.OnInfoWindowClickListener
        , NavigationView.OnNavigationItemSelectedListener {

    protected static String LOG = "ContactusActivity";
    /**
     * Service function name handed to HttpService when the form is posted in callSyncGet.
     */
    protected static String fn_name = "contactusAdd";
    /**
     * Plain copies of the form fields, taken by checkInputed and read by sendDataToNext; json
     * carries the serialized form from sendDataToNext to the background step of callSyncGet.
     */
    private String subject, name, tel, fax, email, description, json, password_text, confirm_pass_text;
    private EditText mSubject, mName, mTel, mFax, mEmail, mDescription, password, confirm_pass;
    private Button next_btn;
    private TextView user_result, pass_wrong, forgot_pass, textNotUser;

    private User user;
    /**
     * Credentials sent to checkUserLogin; a fresh instance replaces it on every focus loss, and
     * userLogin later stores the returned uid in it.
     */
    private SmallUsers su = new SmallUsers();

    private ProgressDialog pd;
    private Gson gson;
    private ContactusObject gsobj;

    /**
     * Position of the map marker; navMap's navigation URI repeats the same two numbers as text, so
     * a change here must be made there too.
     */
    private LatLng googlemap = new LatLng(7.618330, 100.073171);
    private GoogleMap mMap;
    private GoogleApiClient ggAPIClient;
    private LatLngBounds.Builder builder;
    private LatLngBounds bounds;
    private Button navMap;

    //maps
    private SupportMapFragment mapFragment;
    private MapWrapperLayout mapWrapperLayout;


    //user previous information
    private String local_id_tmp, uid_tmp, fname_tmp, lname_tmp, fullname_tmp, email_tmp, cnumber_tmp, address_tmp, phone_tmp, type_tmp, userclass_tmp;

    //nav
    private NavigationView navigationView;
    private LinearLayout loged_in, not_login;
    private Button login_btn;
    private TextView fullname, logout;
    private CircleImageView avatar;

    //custom bottom
    private ServiceBottomView bottomSheetDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_contactus);


        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        // The drawer cannot be swiped open here; onBackPressed still closes it if it is open.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        user = new User(this);

        init();
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapWrapperLayout = findViewById(R.id.map_relative_layout);
        // The marker, camera and location permission request happen later, in onMapReady, once the
        // map is ready.
        mapFragment.getMapAsync(this);
        builder = new LatLngBounds.Builder();

        // The connection callbacks registered on this client are the empty methods at the end of
        // the class.
        ggAPIClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        navMap = findViewById(R.id.navMap);
        navMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Asks any app handling the google.navigation scheme to navigate to the same fixed
                // coordinates as the marker.
                intent.setData(Uri.parse("google.navigation:q=7.618330, 100.073171"));
                startActivity(intent);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Reads the login state again from a new User and closes the activity when nobody is logged
     * in.
     */
    private void recheckLogin() {
        user = new User(this);
        if (!user.getLogInState()) {
            finish();
        }
    }


    private void init() {
        password = findViewById(R.id.password);
        confirm_pass = findViewById(R.id.confirm_pass);
        user_result = findViewById(R.id.user_result);
        pass_wrong = findViewById(R.id.pass_wrong);
        forgot_pass = findViewById(R.id.forgot_pass);
        textNotUser = findViewById(R.id.textNotUser);
        mSubject = findViewById(R.id.subject);
        mName = findViewById(R.id.name);
        mTel = findViewById(R.id.tel);
        mFax = findViewById(R.id.fax);
        mEmail = findViewById(R.id.email);
        mDescription = findViewById(R.id.description);

        // Only a visitor who is not logged in gets the account check; for a logged-in user the
        // fields are just prefilled below.
        if (!user.getLogInState()) {
            // Both listeners send the current phone and password together, so whichever field
            // loses focus triggers a check with both values; moving from phone to an empty
            // password field sends an empty password.
            mTel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        su = new SmallUsers();
                        su.setUsername(mTel.getText().toString());
                        su.setPassword(password.getText().toString());
                        callSyncCheckUser();
                    }
                }
            });
            password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        su = new SmallUsers();
                        su.setUsername(mTel.getText().toString());
                        su.setPassword(password.getText().toString());
                        callSyncCheckUser();
                    }
                }
            });
        }
        forgot_pass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ContactusActivity.this, ForgotPasswordOtpActivity.class);
                startActivity(intent);
            }
        });
        next_btn = findViewById(R.id.next_btn);
        next_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkInputed();
            }
        });

//        auto set
        mEmail.setText(user.getUserEmail());
        mTel.setText(user.getUserPhone());
        mName.setText(!user.getUserFullname().contains("Guest") ? user.getUserFullname() : "");
    }

    /**
     * Posts su as JSON to checkUserLogin off the main thread, then routes on the reply's status:
     * "success" goes to userLogin, "existing" goes to userExist, and any other value goes to
     * userNotExist.
     */
    @SuppressLint("StaticFieldLeak")
    private void callSyncCheckUser() {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... voids) {
                Gson gson = new Gson();
                String json_str = gson.toJson(su);
                return new HttpService("checkUserLogin", json_str).execute();
            }

            @Override
            protected void onPostExecute(String message) {
                super.onPostExecute(message);
                Log.i("message", message);
                try {
                    JsonParser parser = new JsonParser();
                    // A parse failure or a missing field (for example no "status") throws here. It
                    // is printed and reported to the user, and the form is left as it was.
                    JsonObject json = (JsonObject) parser.parse(message);
                    String status = json.get("status").getAsString();

                    switch (status) {
                        case "success":
                            // If any of these fields is missing, the catch reports the error
                            // before the phone field is locked, and userLogin is not called.
                            uid_tmp = json.get("uid").getAsString();
                            fullname_tmp = json.get("fullname").getAsString();
                            phone_tmp = json.get("phone").getAsString();

                            mTel = findViewById(R.id.tel);
                            // Makes the verified phone field unfocusable, so it can no longer be
                            // edited or fire its focus listener and start another check.
                            mTel.setFocusable(false);
                            userLogin();
                            break;
                        case "existing":
                            userExist();
                            break;
                        default:
                            userNotExist();
                            break;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(ContactusActivity.this, "ไม่สามารถตรวจสอบข้อมูลผู้ใช้ได้ กรุณาลองใหม่อีกครั้ง", Toast.LENGTH_SHORT).show();
                }
            }

        }.execute();
    }

    /**
     * Treats the visitor as verified: it hides the password, confirm and forgot-password views and
     * fills name and phone from the reply. It stores the uid in su and in the User, which is where
     * sendDataToNext later reads it.
     */
    private void userLogin() {
        pass_wrong.setVisibility(View.GONE);
        user_result.setVisibility(View.VISIBLE);
        user_result.setText("(ยืนยันตัวตนเรียบร้อยแล้ว)");
        forgot_pass.setVisibility(View.GONE);
        confirm_pass.setVisibility(View.GONE);
        textNotUser.setVisibility(View.GONE);
        password.setVisibility(View.GONE);

        mName.setText(fullname_tmp);
        mTel.setText(phone_tmp);
        su.setUid(uid_tmp);
        user.setUserId(uid_tmp);
    }

    /**
     * The account exists but the password did not match; the wrong-password note appears only if
     * something was typed, so an empty password just reveals the password and forgot-password
     * views.
     */
    private void userExist() {
        if (!password.getText().toString().isEmpty()) {
            pass_wrong.setVisibility(View.VISIBLE);
        }
        user_result.setVisibility(View.VISIBLE);
        forgot_pass.setVisibility(View.VISIBLE);
        password.setVisibility(View.VISIBLE);

        confirm_pass.setVisibility(View.GONE);
        textNotUser.setVisibility(View.GONE);
    }

    /**
     * No account was found: showing the confirm field makes checkInputed apply its password rules,
     * so a new account needs a matching password of at least six characters.
     */
    private void userNotExist() {
        pass_wrong.setVisibility(View.GONE);
        user_result.setVisibility(View.GONE);
        forgot_pass.setVisibility(View.GONE);
        password.setVisibility(View.VISIBLE);

        confirm_pass.setVisibility(View.VISIBLE);
        textNotUser.setVisibility(View.VISIBLE);
    }


    /**
     * Clears old errors, copies every field, and runs every check so that all errors show at once.
     * The focus goes to the last failing field in the order subject, name, tel, description,
     * confirm, password. For example, an empty subject together with a seven-character tel flags
     * both fields and focuses tel.
     */
    private void checkInputed() {
        // Reset errors.
        mName.setError(null);
        mSubject.setError(null);
        mTel.setError(null);
        mEmail.setError(null);
        mDescription.setError(null);
        password.setError(null);
        confirm_pass.setError(null);

        subject = mSubject.getText().toString();
        name = mName.getText().toString();
        tel = mTel.getText().toString();
        // Fax is copied but not validated, so it may be empty.
        fax = mFax.getText().toString();
        email = mEmail.getText().toString();
        description = mDescription.getText().toString();
        password_text = password.getText().toString();
        confirm_pass_text = confirm_pass.getText().toString();

        View focusView = null;
        boolean cancel = false;


        if (TextUtils.isEmpty(subject)) {
            mSubject.setError(getString(R.string.error_field_required));
            focusView = mSubject;
            cancel = true;
        }

        if (TextUtils.isEmpty(name)) {
            mName.setError(getString(R.string.error_field_required));
            focusView = mName;
            cancel = true;
        }

        // A phone number must be at least eight characters: "1234567" is rejected with error_tel
        // and "12345678" passes.
        if (TextUtils.isEmpty(tel)) {
            mTel.setError(getString(R.string.error_field_required));
            focusView = mTel;
            cancel = true;
        } else if (tel.length() < 8) {
            mTel.setError(getString(R.string.error_tel));
            focusView = mTel;
            cancel = true;
        }

        if (TextUtils.isEmpty(description)) {
            mDescription.setError(getString(R.string.error_field_required));
            focusView = mDescription;
            cancel = true;
        }

        // The password rules apply only while confirm_pass is visible, which is after
        // userNotExist. For example, "abc" against "abd" fails the match check and then the length
        // check, and focus ends on password.
        if (confirm_pass.getVisibility() == View.VISIBLE) {
            if (!password.getText().toString().equals(confirm_pass.getText().toString())) {
                password.setError(getString(R.string.error_password_not_match));
                confirm_pass.setError(getString(R.string.error_password_not_match));
                focusView = confirm_pass;
                cancel = true;
            }

            // This check runs after the match check, so a short password moves the focus from
            // confirm_pass to password.
            if (password.getText().toString().length() < 6) {
                password.setError(getString(R.string.error_invalid_password));
                confirm_pass.setError(getString(R.string.error_invalid_password));
                focusView = password;
                cancel = true;
            }
        }


        // A failed check always sets focusView alongside cancel, so focusView is not null in this
        // branch.
        if (cancel) {
            // There was an error; don't send and focus a field with an error.
            focusView.requestFocus();
        } else {
            sendDataToNext();
        }
    }

    /**
     * Builds the request body. The same password text goes into both pass and password, and the
     * uid comes from the User, which userLogin sets when the account check succeeded. The JSON
     * string is left in json for callSyncGet to send.
     */
    private void sendDataToNext() {
        gsobj = new ContactusObject();
        gson = new Gson();
        gsobj.setSubject(subject);
        gsobj.setContactname(name);
        gsobj.setContacttel(tel);
        gsobj.setContactfax(fax);
        gsobj.setContactemail(email);
        gsobj.setContactdetail(description);
        gsobj.setPass(password_text);
        gsobj.setPassword(password_text);
        gsobj.setUid(user.getUserId());
        json = gson.toJson(gsobj);
        callSyncGet();
    }

    private void callSyncGet() {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Shows an indeterminate progress dialog before the request starts; onPostExecute
                // dismisses it whatever the reply is.
                pd = ProgressDialog.show(ContactusActivity.this, "", "กำลังส่งข้อมูล, กรุณารอสักครู่...", true);
            }

            @Override
            protected String doInBackground(Void... voids) {
                Log.e("contactus_fn_name", fn_name);
                return new HttpService(fn_name, json).execute();
            }

            @Override
            protected void onPostExecute(String message) {
                super.onPostExecute(message);
                Log.e(LOG, message);
                pd.dismiss();
                // Only a reply the server took signs the sender in and shows the success dialog;
                // otherwise acceptedReply tells why and the form stays as typed.
                if (EditProfileActivityKt.acceptedReply(ContactusActivity.this, message) == null) {
                    return;
                }
                // Passes the whole reply under the key "type" to SafetyActivity.update_user2
                // before the success dialog opens.
                new SafetyActivity().update_user2("type", message, getApplicationContext());
                gotoFollowContact();
            }

        }.execute();
    }

    /**
     * The dialog cannot be cancelled, so its button is the only way out. That button opens
     * FollowContactusActivity and finishes this activity, so Back does not return to the submitted
     * form.
     */
    private void gotoFollowContact() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setCancelable(false);
        builder.setMessage("ส่งข้อมูลเรียบร้อยแล้ว กรุณารอเจ้าหน้าที่ติดต่อกลับ");
        builder.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(ContactusActivity.this, FollowContactusActivity.class);
                startActivity(intent);
                finish();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Binds the drawer header views and wires the login button and the logout confirmation.
     */
    private void setupNavigationUser() {
        navigationView = findViewById(R.id.navigation_view);
        navigationView.setItemIconTintList(null);
        View headerView = navigationView.getHeaderView(0);
        login_btn = headerView.findViewById(R.id.login_btn);
        setLoginButton();
        not_login = headerView.findViewById(R.id.not_login);
        loged_in = headerView.findViewById(R.id.log_in);
        avatar = headerView.findViewById(R.id.avatar);
        fullname = headerView.findViewById(R.id.fullname);
        logout = headerView.findViewById(R.id.logout);
        setLogOut();
    }

    /**
     * Hands the clicked view's id to a new CustomNavigationBottom.
     */
    public void customClickBottom(View v) {
        new CustomNavigationBottom(this, v.getId());
    }


    //nav
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        return true;
    }

    /**
     * Logout needs a confirmation: the positive button clears the session and shows a toast, and
     * the negative button only closes the dialog.
     */
    private void setLogOut() {
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(ContactusActivity.this);
                dialog.setMessage("ยืนยันการออกจากระบบ?");
                dialog.setPositiveButton("ยืนยัน", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                        Toast.makeText(ContactusActivity.this.getApplicationContext(), "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show();
                    }
                });
                dialog.setNegativeButton("ยกเลิก", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
    }

    private void setLogInNav() {
        // Loads the stored avatar URL with Glide, center-cropped, caching both source and result
        // on disk.
        Glide.with(this).load(user.getUserAvatar()).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(avatar);
        fullname.setText(user.getUserFullname());
    }

    private void setLoginButton() {
        login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ContactusActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Ends the Facebook SDK session only for the "fb" login type; the stored user data is cleared
     * for every login type.
     */
    public void logout() {
        if (user.getLogInType().equals("fb")) {
            LoginManager.getInstance().logOut();
        }
        user.clearUserData();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Request code passed with the fine-location permission request in onMapReady.
     */
    protected static final int LOCATION_REQUEST_CODE = 200;
    protected static final int REQUEST_CHECK_SETTINGS = 1;


    //map
    @Override
    public void onMapReady(GoogleMap map) {
        this.mMap = map;

        this.mMap.addMarker(new MarkerOptions().position(googlemap).title(""));
        this.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(googlemap, 17));
        this.mMap.setOnInfoWindowClickListener(this);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
                ActivityCompat.requestPermissions(this, permissions, LOCATION_REQUEST_CODE);
            }
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {

    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

}
