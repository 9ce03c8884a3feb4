/*
 * Lets the user pick a start date, an end date and a search word, then opens EventsActivity with
 * them as intent extras, with dates converted to yyyy-MM-dd. onCreate wires the toolbar and drawer
 * and calls setupNavigationUser before init, so the drawer header is filled before the date fields
 * get today's date. The date fields show dd-MM-yyyy text, and dateFormat converts it only when
 * Search is pressed. The `header` and `user` fields are shared by the drawer methods: header must
 * be assigned before any findViewById on it, and logout clears stored user data and then reruns
 * checkLogin to switch the header panels.
 */
package th.go.obvivex.app.events

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.android.material.navigation.NavigationView

import de.hdodenhof.circleimageview.CircleImageView

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.android.synthetic.main.activity_events_search.*

import th.go.obvivex.app.R
import th.go.obvivex.app.library.module.CustomNavigation
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.utils.User
import th.go.obvivex.app.main.LoginActivity

class EventsSearchActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    private val fn_name = "ActivityList"

    private var search_by_start_date : String = ""
    private var search_by_end_date : String = ""
    private var search_by_word : String = ""

    /**
     * Assigned anew by each checkLogin call, then read by setLogInNav and logout.
     */
    private lateinit var user: User
    /**
     * Set in setupNavigationUser before setLoginButton, setLogOut and checkLogin look up views
     * inside it.
     */
    private lateinit var header: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_events_search)

        setSupportActionBar(toolbar)

        val toggle = ActionBarDrawerToggle(
            this, drawer_layout, toolbar,
            R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )

        drawer_layout.addDrawerListener(toggle)
        // Matches the toolbar's drawer icon to the drawer's current open or closed state.
        toggle.syncState()
        nav_view.setNavigationItemSelectedListener(this)
        setupNavigationUser()

        init()
    }

    private fun init(){

        //Get datetime today
        val c = Calendar.getInstance()
        val mYear = c.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, so the formatted date adds one: day 5 at month index 2
        // becomes "05-03-" followed by the four-digit year.
        val mMonth = c.get(Calendar.MONTH)
        val mDay = c.get(Calendar.DAY_OF_MONTH)

        // format date valiable
        val date = String.format(Locale.getDefault(), "%02d-%02d-%04d", mDay, mMonth+1, mYear)
        start_date.text = date
        end_date.text = date


        // Both pickers open on the date captured here, not on the date currently shown in the
        // field.
        start_date.setOnClickListener(){
            datePicker( start_date, mYear, mMonth, mDay)
        }

        end_date.setOnClickListener(){
            datePicker( end_date, mYear, mMonth, mDay)
        }

        search_btn.setOnClickListener(){
            val intent = Intent(this, EventsActivity::class.java)
                // A date field reading "05-03-2024" is sent as "2024-03-05".
                intent.putExtra("search_by_start_date", dateFormat(start_date.text.toString())) // convert date format to yyyy-MM-dd
                intent.putExtra("search_by_end_date", dateFormat(end_date.text.toString())) // convert date format to yyyy-MM-dd
                intent.putExtra("search_by_word", search_word.text.toString()) // search word

            startActivity(intent)
            // Finishing this screen means Back from the results does not return to the search
            // form.
            finish()
        }
    }

    private fun dateFormat(strDate: String) : String{
        val formatFrom = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
        val formatTo   = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        var to = strDate
        try {
            // If parsing fails, the catch leaves `to` as the untouched input, so the caller gets
            // the original text rather than an exception.
            to = formatTo.format(formatFrom.parse(strDate)).toString()
        } catch (e : ParseException) {
            e.printStackTrace()
        }
        return to
    }

    private fun datePicker(txtDate: TextView, mYear: Int, mMonth: Int, mDay: Int){
        DatePickerDialog(this,
            DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                val date = String.format(Locale.getDefault(), "%02d-%02d-%04d", dayOfMonth, monthOfYear+1, year)
                txtDate.text = date
            }, mYear, mMonth, mDay).show()
    }



    // *** NavigationDrawer
    private fun setupNavigationUser(){
        //Custom Navigation View
        nav_view.setNavigationItemSelectedListener(this)

        // Index 0 is the first header view of the drawer; the login, logout, avatar and name views
        // are looked up inside it.
        val headerview = nav_view.getHeaderView(0)
        // Clearing the tint list keeps the menu icons' own colours.
        nav_view.itemIconTintList = null
        header = headerview

        setLoginButton()
        setLogOut()
        checkLogin()
    }
    private fun setLoginButton(){
        val loginBtn = header.findViewById<Button>(R.id.login)

        loginBtn.setOnClickListener(){
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
        }
    }
    private fun setLogOut(){
        val logout = header.findViewById<TextView>(R.id.logout)

        logout.setOnClickListener(){
            val builder = AlertDialog.Builder(this)
            builder.setMessage("ยืนยันการออกจากระบบ?")
            // The confirm button runs logout first, and only then shows the toast.
            builder.setPositiveButton("ยืนยัน"){ dialog, which ->
                logout()
                Toast.makeText(applicationContext, "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()
            }
            builder.setNegativeButton("ยกเลิก"){di, i ->
                di.dismiss()
            }
            builder.show()
        }
    }
    private fun checkLogin(){
        user = User(this)

        // Exactly one of the two header panels is visible: the logged-in panel with avatar and
        // name, or the not-logged-in panel with the login button.
        if(user.logInState!!){
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.GONE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.VISIBLE

            setLogInNav()
        } else {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.VISIBLE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.GONE
        }
    }
    private fun setLogInNav(){
        Log.e("userAvatar", user.userAvatar)
        // The avatar is cached on disk in both its original and resized forms.
        Glide.with(this)
            .load(user.userAvatar)
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(header.findViewById<CircleImageView>(R.id.avatar))

        header.findViewById<TextView>(R.id.fullname).text = user.userFullname
    }
    fun logout(){
        // For a "fb" login the Facebook SDK session is also ended before the stored user data is
        // cleared.
        if(user.logInType=="fb") { LoginManager.getInstance().logOut() }
        user.clearUserData()
        // Rebuilds `user` from the cleared storage, so the header switches back to the
        // not-logged-in panel.
        checkLogin()
    }

    override fun onBackPressed() {
        if ( drawer_layout.isDrawerOpen(GravityCompat.START) ) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else super.onBackPressed()
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this, item.itemId)

        // This class's simple name is never "MainActivity", so after CustomNavigation handles the
        // item this activity always finishes.
        if(javaClass.simpleName != "MainActivity"){
            finish()
        }
        drawer_layout.closeDrawer(GravityCompat.START)

        return true
    }

    /**
     * Takes the clicked View so it can act as a click handler, and routes by that view's id.
     */
    fun customClickBottom(v: View){
        CustomNavigationBottom(this, v.id)
    }
}
