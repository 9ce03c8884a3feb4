/*
 * Hosts six travel fragments in a ViewPager with a tab row, plus a navigation drawer whose picks
 * leave this screen. onCreate wires the toolbar to the drawer, attaches the pager adapter, links
 * the tabs to the pager and then selects the page given by start_position. The adapter's three
 * methods must agree: getCount is 6, and positions 0 to 5 each have a fragment and a title.
 */
package th.go.obvivex.app.travel

import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.minemex.travel.travel.fragment.TravelFragment1

import th.go.obvivex.app.R
import th.go.obvivex.app.library.module.CustomNavigation
import th.go.obvivex.app.travel.fragment.TravelFragment2
import th.go.obvivex.app.travel.fragment.TravelFragment3
import th.go.obvivex.app.travel.fragment.TravelFragment4
import th.go.obvivex.app.travel.fragment.TravelFragment5
import th.go.obvivex.app.travel.fragment.TravelFragment6

/**
 * The travel tabs: one-day trips, places, hotels, food, travel events and OTOP, one fragment each.
 * The drawer opens it with "start_position" 0-5, the tab to show first.
 */
class TravelActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * The page shown first, 0 to 5; it stays 0 when the intent has no extras.
     */
    private var position: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_travel_tabs)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // Puts the drawer button on the toolbar; it is registered as a drawer listener, and
        // syncState matches its icon to the drawer's current state.
        val toggle = ActionBarDrawerToggle(this,
                findViewById<DrawerLayout>(R.id.drawer_layout),
                findViewById<Toolbar>(R.id.toolbar),
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close)
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        toggle.syncState()
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)

        val container = findViewById<ViewPager>(R.id.container)
        // The pager needs its adapter before the tabs are linked, since setupWithViewPager builds
        // one tab per page from it.
        container.adapter = SectionsPagerAdapter(supportFragmentManager)

        // getInt gives 0 when the key is absent, so the first tab is the default.
        val extras = intent.extras
        if (extras != null) {
            position = extras.getInt("start_position")
        }
        findViewById<TabLayout>(R.id.tabs).setupWithViewPager(container)
        // Set after setupWithViewPager so the tab row shows the requested page as selected too.
        container.currentItem = position
    }

    /**
     * One fragment per drawer position, in the drawer's order.
     */
    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        /**
         * Every position from 5 up gets TravelFragment6; the pager asks for a fragment only when
         * it holds none for that position.
         */
        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> TravelFragment1()
                1 -> TravelFragment2()
                2 -> TravelFragment3()
                3 -> TravelFragment4()
                4 -> TravelFragment5()
                else -> TravelFragment6()
            }
        }

        /**
         * Titles follow the getItem order; positions past 5 have no title.
         */
        override fun getPageTitle(position: Int): CharSequence? {
            return when (position) {
                0 -> getString(R.string.title_travel_oneday)
                1 -> getString(R.string.title_travel_place)
                2 -> getString(R.string.title_travel_hotel)
                3 -> getString(R.string.title_travel_food)
                4 -> getString(R.string.title_travel_events)
                5 -> getString(R.string.title_otop)
                else -> null
            }
        }

        /**
         * Positions 0 to 5 only; a larger count would fill the extra pages with TravelFragment6
         * and no title.
         */
        override fun getCount(): Int {
            return 6
        }
    }

    /**
     * Back closes an open drawer first and leaves the screen only when the drawer is shut.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The picked item's id goes to CustomNavigation, then this screen finishes and the drawer
     * closes; returning true shows the item as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this, item.itemId)
        finish()
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }
}
