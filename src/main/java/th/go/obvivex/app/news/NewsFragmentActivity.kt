/*
 * Hosts a two-tab news screen with a toolbar, a navigation drawer that stays locked closed, and a
 * search view. onCreate attaches SectionsPagerAdapter to the pager, links the tabs to it, then
 * opens the tab named by the "start_position" intent extra. The drawer header reflects login
 * state: checkLogin reads a fresh User and swaps the header sections, and logout clears the
 * session and calls checkLogin again to refresh them. Back presses close the search view first,
 * then the drawer, and only then leave. BottomNavigationViewBehavior hides a bottom bar while
 * content scrolls one way and shows it again the other way.
 */
package th.go.obvivex.app.news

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
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.navigation.NavigationView
import com.miguelcatalan.materialsearchview.MaterialSearchView

import de.hdodenhof.circleimageview.CircleImageView

import kotlinx.android.synthetic.main.activity_news_fragment.*

import th.go.obvivex.app.R
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.utils.User
import th.go.obvivex.app.main.LoginActivity
import th.go.obvivex.app.news.fragment.NewsFragment1
import th.go.obvivex.app.news.fragment.NewsFragment2

class NewsFragmentActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Drawer header view, assigned in setupNavigationUser; setLoginButton, setLogOut, checkLogin
     * and setLogInNav all read it, so reading it before that assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var header: View

    /**
     * The [PagerAdapter] that will provide
     * fragments for each of the sections. We use a
     * [FragmentPagerAdapter] derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * [androidx.fragment.app.FragmentStatePagerAdapter].
     */
    private lateinit var mSectionsPagerAdapter: SectionsPagerAdapter
    /**
     * Index of the tab shown on start; stays 0 when the intent has no extras.
     */
    private var position: Int = 0
    /**
     * Replaced on every checkLogin call; logout reads it, so checkLogin must have run first.
     */
    private lateinit var user: User
    private var bottomSheetDialog: BottomSheetDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news_fragment)
        setSupportActionBar(toolbar)

        ActionBarDrawerToggle(
            this, drawer_layout, toolbar, R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )

        // Locked closed, so the drawer cannot be swiped open; onBackPressed and
        // onNavigationItemSelected still close it if it is open.
        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        nav_view.setNavigationItemSelectedListener(this)

        // The adapter is attached before tabs.setupWithViewPager so the tabs can take their labels
        // from getPageTitle.
        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)
        container.adapter = mSectionsPagerAdapter

        val myIntent = intent // gets the previously created intent
        val extras = myIntent.extras
        if (extras != null) {
            // getInt returns 0 when the key is absent, so a missing key and an explicit 0 both
            // open the first tab; an extra of 1 opens the second.
            position = extras.getInt("start_position")
        }

        Log.e("wit position", position.toString())
        tabs.setupWithViewPager(container)

        // Set after the adapter and tabs are wired so the page exists; ViewPager clamps an
        // out-of-range index, for example 5 becomes 1.
        container.currentItem = position
    }

    fun customClickBottom(v: View) {
        // Takes a single View argument, matching the signature a layout's onClick attribute needs,
        // and passes only the clicked view's id along.
        CustomNavigationBottom(this, v.id)
    }

    /**
     * Order matters: header is assigned before the button listeners and checkLogin, which all
     * dereference it.
     */
    private fun setupNavigationUser() {

        nav_view.setNavigationItemSelectedListener(this)
        // Clearing the tint list shows menu icons in their own colours instead of the default
        // tint.
        nav_view.itemIconTintList = null
        header = nav_view.getHeaderView(0)
        setLoginButton()
        setLogOut()
        checkLogin()
    }

    private fun setLoginButton() {
        header.findViewById<Button>(R.id.login).setOnClickListener {
            val intent = Intent(this@NewsFragmentActivity, LoginActivity::class.java)
            startActivity(intent)
        }
    }

    private fun setLogOut() {
        header.findViewById<TextView>(R.id.logout).setOnClickListener {
            val builder = AlertDialog.Builder(this@NewsFragmentActivity)
            builder.setMessage("ยืนยันการออกจากระบบ?")
            // Confirming logs out and then shows a short toast; cancelling only dismisses the
            // dialog.
            builder.setPositiveButton("ยืนยัน") { di, i ->
                logout()
                Toast.makeText(applicationContext, "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()
            }
            builder.setNegativeButton("ยกเลิก") { di, i -> di.dismiss() }
            builder.show()
        }
    }

    private fun checkLogin() {
        user = User(this@NewsFragmentActivity)
        // Exactly one of the two header sections is visible at a time, chosen by the stored login
        // state.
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
        Log.e("userAvatar", user.userAvatar)
        // DiskCacheStrategy.ALL caches both the downloaded image and the centre-cropped result for
        // later loads.
        Glide.with(this)
            .load(user.userAvatar)
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(header.findViewById<CircleImageView>(R.id.avatar))
        val fullname = header.findViewById<TextView>(R.id.fullname)
        fullname.text = user.userFullname
    }

    fun logout() {
        // Only the "fb" login type also ends the Facebook SDK session; every type then has its
        // stored data cleared.
        if (user.logInType == "fb") {
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        // Re-reading the state after clearing switches the header back to the logged-out section.
        checkLogin()
    }

    private fun setupSearch() {
        search_view.setVoiceSearch(false)
        search_view.setCursorDrawable(R.drawable.custom_cursor)
        search_view.setEllipsize(true)
        // Both callbacks return false, so no query is handled here and the search view keeps its
        // default handling.
        search_view.setOnQueryTextListener(object : MaterialSearchView.OnQueryTextListener {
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

    /**
     * Checked in this order: an open search closes first, then an open drawer, and only otherwise
     * does the activity handle back.
     */
    override fun onBackPressed() {
        if (search_view.isSearchOpen) {
            search_view.closeSearch()
        } else if (drawer_layout.isDrawerOpen(Gravity.START)) {
            drawer_layout.closeDrawer(Gravity.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)

        val item = menu.findItem(R.id.action_search)
        // Binding the menu item lets the search view open when that toolbar action is tapped.
        search_view.setMenuItem(item)

        return true
    }

    /**
     * Supplies the news tab fragments and their titles.
     */
    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        /**
         * getCount limits requests to 0 and 1; any other index would fall back to NewsFragment1.
         */
        override fun getItem(position: Int): Fragment {
            when (position) {
                0 -> {
                    return NewsFragment1()
                }
                1 -> {
                    return NewsFragment2()
                }
                else -> return NewsFragment1()
            }
        }

        /**
         * Titles match getItem order; any other index has no title.
         */
        override fun getPageTitle(position: Int): CharSequence? {
            return when (position) {
                0 -> getString(R.string.title_news_important)
                1 -> getString(R.string.title_news_deposit)
                else -> null
            }
        }

        override fun getCount(): Int {
            return 2
        }
    }

    inner class BottomNavigationViewBehavior() :
        CoordinatorLayout.Behavior<BottomNavigationView>() {

        /**
         * Captured on each layout pass; it is the distance slideDown moves the bar.
         */
        private var height: Int = 0

        override fun onLayoutChild(
            parent: CoordinatorLayout,
            child: BottomNavigationView,
            layoutDirection: Int
        ): Boolean {
            height = child.height
            return super.onLayoutChild(parent, child, layoutDirection)
        }

        override fun onStartNestedScroll(
            coordinatorLayout: CoordinatorLayout, child: BottomNavigationView,
            directTargetChild: View, target: View, axes: Int, type: Int
        ): Boolean {
            // Only vertical nested scrolls are accepted, so horizontal swipes never reach
            // onNestedScroll.
            return axes == ViewCompat.SCROLL_AXIS_VERTICAL
        }

        override fun onNestedScroll(
            coordinatorLayout: CoordinatorLayout, child: BottomNavigationView,
            target: View, dxConsumed: Int, dyConsumed: Int,
            dxUnconsumed: Int, dyUnconsumed: Int, type: Int
        ) {
            // Positive dyConsumed hides the bar and negative shows it; zero leaves it as is. With
            // a 56 px bar, sliding down sets translationY to 56, moving it fully below its place.
            if (dyConsumed > 0)
                slideDown(child)
            else if (dyConsumed < 0)
                slideUp(child)
        }

        private fun slideUp(child: BottomNavigationView) {
            // clearAnimation stops any view animation; the new animate() call then replaces a
            // running translation from the other direction.
            child.clearAnimation()
            val updateListenerUp = child.animate()
                .translationY(0f)
            updateListenerUp.setDuration(150)
        }

        private fun slideDown(child: BottomNavigationView) {
            child.clearAnimation()
            val updateListenerDown = child.animate()
                .translationY(this.height.toFloat())
            updateListenerDown.setDuration(150)
        }
    }

    /**
     * Selecting any drawer item only closes the drawer; returning true marks the item as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        drawer_layout.closeDrawer(Gravity.START)
        return true
    }
}
