/*
 * Hosts the favorites screen: a toolbar with a navigation drawer, and a tab strip above a
 * ViewPager whose single page is FragmentFavorite1. onCreate shows a dialog when there is no
 * connection, then always calls init. init builds the pager, selects the starting tab from the
 * launching intent and wires up the drawer toggle. Back closes an open drawer before it leaves the
 * screen.
 */
package th.go.obvivex.app.fav;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import th.go.obvivex.app.R;
import th.go.obvivex.app.fav.fragment.FragmentFavorite1;
import th.go.obvivex.app.library.module.CustomNavigationBottom;
import th.go.obvivex.app.library.service.ConnectionServices;
import th.go.obvivex.app.library.utils.Users;

public class FavoriteActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    protected static String LOG                 = "MainActivity";
    protected static final int REQUEST_CHECK_SETTINGS = 0x1;

    private TextView fullname, menu_log, province;
    private CircleImageView avatar;
    private Button btn_login, btn_logout;
    private NavigationView navigationView;
    private LinearLayout block_logout;

    private Users user;
    private View rootView;
    /**
     * Snackbar.make takes a custom duration as a plain millisecond value, so the offline notice
     * stays up for five seconds.
     */
    private static final int timeoutDuration = 5000;

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Index of the tab to open, read from the intent extra start_position; it defaults to 0.
     */
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);

        ConnectionServices iServ = new ConnectionServices();

        rootView = findViewById(R.id.drawer_layout);

        // The offline dialog does not stop setup: init below runs whether or not a connection
        // exists, and accepting the dialog only adds a Snackbar over the drawer layout.
        if(!iServ.isInternetConnected(this)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(R.string.no_internet);
            builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Snackbar.make(rootView, R.string.no_internet, timeoutDuration).show();
                }
            });

            builder.show();

        }

        init();

    }

    private void init() {

        position = 0;
        Bundle bundle = getIntent().getExtras();

        // Without extras the first tab stays selected, and a Bundle that lacks the key also
        // returns 0 from getInt.
        if(bundle != null)
            position = bundle.getInt("start_position");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Create the adapter that will return a fragment for each section.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);
        // The page is selected after setupWithViewPager so the tab strip stays in step. ViewPager
        // clamps the index to the page range, so with one page any start_position lands on page 0.
        mViewPager.setCurrentItem(position);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        );
        drawer.setDrawerListener(toggle);
        // syncState makes the toolbar's drawer icon match the drawer's current open or closed
        // state.
        toggle.syncState();

    }


    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open start-side drawer and only leaves the activity when the drawer
        // is already closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Returning true tells NavigationView to show the item as selected; no other action is
        // taken.
        return true;
    }

    /**
     * Supplies the pager's pages. ViewPager only asks for positions below getCount, so while
     * numOfTab is 1 only position 0 is requested and the null fallbacks in getItem and
     * getPageTitle are not reached.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        private int numOfTab = 1;

        public SectionsPagerAdapter(FragmentManager fm) {

            super(fm);

        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {

                case 0: {
                    return new FragmentFavorite1();
                }

            }
            return null;
        }

        @Override
        public int getCount() {
            // Show 1 total pages.
            return numOfTab;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {

                case 0:
                    return getString(R.string.fav_tab1);

            }
            return null;
        }

    }

    /**
     * Passes this activity and the clicked view's id to CustomNavigationBottom. A public void
     * method taking a View is the signature an XML onClick attribute needs.
     */
    public void customClickBottom(View v) {

        new CustomNavigationBottom(FavoriteActivity.this, v.getId());

    }

}
