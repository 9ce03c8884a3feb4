/*
 * Hosts a two-page tabbed pager, map first and graph second, inside a drawer layout whose drawer
 * is locked closed, and opens on the page named by the start_position extra. The drawer header
 * shows either a login button or the signed-in user's avatar and name, chosen by checkLogin from
 * the User store. setupNavigationUser must bind the header before the login, logout and check
 * steps look inside it. Logging out ends a Facebook session when the stored login type is fb,
 * clears user data and re-runs checkLogin to switch the header back.
 */
package th.go.obvivex.app.ceo

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.navigation.NavigationView
import com.miguelcatalan.materialsearchview.MaterialSearchView
import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.android.synthetic.main.activity_map_fragment.*
import th.go.obvivex.app.R
import th.go.obvivex.app.ceo.fragment.Graph2Fragment
import th.go.obvivex.app.ceo.fragment.MapFragment
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.utils.User
import th.go.obvivex.app.main.LoginActivity

class MapGraphActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    private var mSectionsPagerAdapter: SectionsPagerAdapter? = null
    private lateinit var header: View
    private var bottomSheetDialog: BottomSheetDialog? = null
    /**
     * Page index to open, read from the start_position extra; stays 0 when the intent has no
     * extras.
     */
    private var position :Int = 0
    /**
     * Assigned only by checkLogin, and logout and setLogInNav read it, so checkLogin must run
     * before either or the lateinit access throws.
     */
    private lateinit var user: User


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map_fragment)
        setSupportActionBar(toolbar)
        val toggle = ActionBarDrawerToggle(
            this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        // Locked closed, so swiping cannot open the drawer, yet onBackPressed and
        // onNavigationItemSelected still close it if it is open.
        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        nav_view.setNavigationItemSelectedListener(this)
        // Create the adapter that will return a fragment for each of the two
        // primary sections of the activity.
        val fragmentManager = supportFragmentManager
        mSectionsPagerAdapter = SectionsPagerAdapter(fragmentManager)
        // Set up the ViewPager with the sections adapter.
        container.adapter = mSectionsPagerAdapter
        val intent = intent

        val extras = intent.extras
        if (extras != null) {
           // getInt yields 0 when the key is absent, so a bundle without start_position opens the
           // map page; ViewPager clamps larger values, so 5 opens the graph page.
           position = extras.getInt("start_position")

        }
        // Tab labels come from getPageTitle, which is why the adapter is attached to container
        // before this call.
        tabs.setupWithViewPager(container)
        container.currentItem = position
    }


    fun customClickBottom(v: View) {
        // One handler can serve every view wired to it, since only the clicked view's id is passed
        // on.
        CustomNavigationBottom(this@MapGraphActivity, v.id)
    }


    private fun setupNavigationUser() {
        nav_view.setNavigationItemSelectedListener(this)
        nav_view.itemIconTintList = null
        // header is lateinit and must be set here before the three calls below, each of which
        // finds views inside it.
        header = nav_view.getHeaderView(0)
        setLoginButton()
        setLogOut()
        checkLogin()
    }

    private fun setLoginButton() {
        header.findViewById<Button>(R.id.login).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@MapGraphActivity, LoginActivity::class.java);
                startActivity(intent);

            }

        });
    }

    private fun setLogOut() {
        header.findViewById<TextView>(R.id.logout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val builder = AlertDialog.Builder(this@MapGraphActivity)
                builder.setMessage("ยืนยันการออกจากระบบ?")
                // Only the positive button logs out, and the toast shows after logout has already
                // redrawn the header.
                builder.setPositiveButton("ยืนยัน") { dialog, which ->
                    logout()
                    Toast.makeText(applicationContext, "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()
                }

                builder.setNegativeButton("ยกเลิก") { dialog, which ->
                    dialog.dismiss()
                }
                builder.show()
            }

        })
    }

    private fun checkLogin() {
        user = User(this@MapGraphActivity)
        // Both header layouts are set on every call, so one is shown and the other hidden
        // whichever state came before.
        if (user.logInState) {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.GONE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.VISIBLE
            setLogInNav()
        } else {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.VISIBLE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.GONE
        }
    }

    private fun setLogInNav() {
        // Logs the avatar value at error level each time the logged-in header is drawn.
        Log.e("userAvatar", user.userAvatar)

        Glide.with(this)
            .load(user.userAvatar)
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(header.findViewById<CircleImageView>(R.id.avatar));

        header.findViewById<TextView>(R.id.fullname).text = user.userFullname

    }

    fun logout() {
        // The Facebook session is ended only for fb logins; every other login type just has its
        // stored data cleared.
        if (user.logInType == "fb") {
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        // Re-reading the cleared store makes checkLogin show the not_login layout again.
        checkLogin()

    }

    private fun setupSearch() {
        search_view.setVoiceSearch(false)
        search_view.setCursorDrawable(R.drawable.custom_cursor)
        search_view.setEllipsize(true)
        search_view.setOnQueryTextListener(object : MaterialSearchView.OnQueryTextListener {
            // Returning false leaves the query to the search view's own default handling.
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                return false
            }
        })

        search_view.setOnSearchViewListener(object : MaterialSearchView.SearchViewListener {
            override fun onSearchViewShown() {
            }

            override fun onSearchViewClosed() {
            }
        })

    }

    override fun onBackPressed() {
        // Back first closes an open search, then an open drawer, and leaves the activity only when
        // neither is open.
        if (search_view.isSearchOpen) {
            search_view.closeSearch()
        } else if (drawer_layout.isDrawerOpen(Gravity.START)) {
            drawer_layout.closeDrawer(Gravity.START)
        } else {
            super.onBackPressed()
        }

    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)

        val item: MenuItem = menu.findItem(R.id.action_search)
        search_view.setMenuItem(item)

        return true
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Every item only closes the drawer, and returning true marks the item as selected.
        drawer_layout.closeDrawer(Gravity.START)
        return true
    }

    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            // getItem is called to instantiate the fragment for the given page.
            when (position) {
                // getCount is 2, so only positions 0 and 1 arrive here, and the else branch falls
                // back to the map page.
                0 -> return MapFragment()
                1 -> return Graph2Fragment()
                else -> return MapFragment()

            }

        }

        override fun getPageTitle(position: Int): CharSequence? {
            when (position) {
                0 -> return getString(R.string.map)
                1 -> return getString(R.string.graph)

            }
            // Any position other than 0 or 1 gets no title.
            return null
        }

        override fun getCount(): Int {
            // Show 2 total pages.

            return 2

        }
    }
}
