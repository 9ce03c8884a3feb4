/*
 * Maps a navigation-drawer menu item id to the screen it opens, and does all of its work in the
 * constructor. Creating CustomNavigation(context, id) starts the matching activity from the given
 * context and keeps no state. Most ids open their own activity with no extras. Six travel-related
 * ids all open TravelActivity and differ only in the integer "start_position" extra they pass. An
 * id that matches no branch starts nothing.
 */
package th.go.obvivex.app.library.module

import android.content.Context
import android.content.Intent
import th.go.obvivex.app.MainActivity
import th.go.obvivex.app.R
import th.go.obvivex.app.aboutus.BoardActivity
import th.go.obvivex.app.aboutus.InfoActivity
import th.go.obvivex.app.complain.ComplainActivity
import th.go.obvivex.app.complain.FollowComplainActivity
import th.go.obvivex.app.contact.ContactActivity
import th.go.obvivex.app.contactus.ContactusActivity
import th.go.obvivex.app.ebook.EbookActivity
import th.go.obvivex.app.events.EventsActivity
import th.go.obvivex.app.gallery.GalleryActivity
import th.go.obvivex.app.map.MapsContactActivity
import th.go.obvivex.app.news.NewsActivity
import th.go.obvivex.app.service.ServiceActivity
import th.go.obvivex.app.travel.TravelActivity
import th.go.obvivex.app.travel.program_travel.ProgramTravelActivity

/**
 * Callers create an instance only for the side effect in init, since the class has no members to
 * use afterwards.
 */
class CustomNavigation(context: Context, id: Int) {

    init {
        when (id){
            R.id.nav_home -> context.startActivity(Intent(context, MainActivity::class.java))
            R.id.nav_complain -> context.startActivity(Intent(context, ComplainActivity::class.java))
            R.id.nav_news -> context.startActivity(Intent(context, NewsActivity::class.java))
            R.id.nav_ebook -> context.startActivity(Intent(context, EbookActivity::class.java))
            R.id.nav_calendar -> context.startActivity(Intent(context, EventsActivity::class.java))
            R.id.nav_service -> context.startActivity(Intent(context, ServiceActivity::class.java))
            R.id.nav_board -> context.startActivity(Intent(context, BoardActivity::class.java))
            R.id.nav_program_travel -> context.startActivity(Intent(context, ProgramTravelActivity::class.java))
            R.id.nav_info -> context.startActivity(Intent(context, InfoActivity::class.java))
            R.id.nav_gallery -> context.startActivity(Intent(context, GalleryActivity::class.java))
            R.id.nav_map_contact -> context.startActivity(Intent(context, MapsContactActivity::class.java))
            R.id.nav_contactus -> context.startActivity(Intent(context, ContactusActivity::class.java))
            R.id.nav_contact -> context.startActivity(Intent(context, ContactActivity::class.java))

            // The six TravelActivity branches pass start_position 0 to 5 in this order:
            // nav_one_day_trip, nav_near_me, nav_hotel, nav_food, nav_travel_activity, nav_otop.
            // For example, nav_hotel sends 2. The "start_position" key and these numbers must
            // match what TravelActivity expects, so changing either changes which section opens.
            R.id.nav_one_day_trip -> {
                val intent = Intent(context, TravelActivity::class.java)
                intent.putExtra("start_position", 0)
                context.startActivity(intent)
            }
            R.id.nav_near_me -> {
                val intent = Intent(context, TravelActivity::class.java)
                intent.putExtra("start_position", 1)
                context.startActivity(intent)
            }
            R.id.nav_hotel -> {
                val intent = Intent(context, TravelActivity::class.java)
                intent.putExtra("start_position", 2)
                context.startActivity(intent)
            }
            R.id.nav_food -> {
                val intent = Intent(context, TravelActivity::class.java)
                intent.putExtra("start_position", 3)
                context.startActivity(intent)
            }
            R.id.nav_travel_activity -> {
                val intent = Intent(context, TravelActivity::class.java)
                intent.putExtra("start_position", 4)
                context.startActivity(intent)
            }
            R.id.nav_otop -> {
                val intent = Intent(context, TravelActivity::class.java)
                intent.putExtra("start_position", 5)
                context.startActivity(intent)
            }
            // This branch opens its activity with no extras, like the plain branches at the top.
            R.id.nav_follow_complain -> context.startActivity(Intent(context, FollowComplainActivity::class.java))
        }
    }
}
