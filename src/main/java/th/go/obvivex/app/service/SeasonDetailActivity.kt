/*
 * Shows one place passed in through Intent extras: its name, an image loaded by Glide, an optional
 * description and an optional address. A direction button opens a maps URL built from the passed
 * coordinates. A Geocoder helper can turn coordinates into a "city state" string.
 */
package th.go.obvivex.app.service

import android.content.Intent
import android.location.Geocoder
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import java.io.IOException
import java.util.Locale
import th.go.obvivex.app.R

class SeasonDetailActivity : AppCompatActivity()  {

    /**
     * Fallback used when the lat or lng extra is absent.
     */
    val pointOver = 999.00

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location_detail)

        val name = intent.getStringExtra("name")
        // Missing coordinates become pointOver. For example, with no "lat" extra, the direction
        // URL is built with 999.0 as latitude.
        val lat = intent.getDoubleExtra("lat", pointOver)
        val lng = intent.getDoubleExtra("lng", pointOver)
        // The "level" extra is read, but its value is discarded.
        intent.getStringExtra("level")
        val image = intent.getStringExtra("image")
        val location = intent.getStringExtra("location")
        val description = intent.getStringExtra("description")

        val text_name: TextView =  findViewById<View>(R.id.text_name) as TextView
        text_name.text=name

        //-- load image --
        val img = findViewById<View>(R.id.img) as ImageView
        // Loads the image URL with a centre crop and a cross-fade, and caches both source and
        // resized data on disk.
        Glide.with(this)
            .load(image)
            .centerCrop()
            .crossFade()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(img)

        // The description section stays hidden only when the extra is exactly the empty string.
        if (description != "") {
            val v: LinearLayout = findViewById<View>(R.id.show_desc) as LinearLayout
            v.visibility = View.VISIBLE
            val desc: TextView = findViewById<View>(R.id.desc) as TextView
            desc.text = description
        }
        // The address section follows the same rule as the description: it is shown unless the
        // extra is empty.
        if (location != "") {
            val v: LinearLayout = findViewById<View>(R.id.show_location) as LinearLayout
            v.visibility = View.VISIBLE
            val desc: TextView = findViewById<View>(R.id.text_address) as TextView
            desc.text = location
        }
        val img_direction = findViewById<ImageView>(R.id.img_direction)
        img_direction.setOnClickListener {
            val googleMapIntent =
                Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=$lat,$lng"))
            startActivity(googleMapIntent)
        }
    }

    /**
     * Asks for at most one result, reads only the first entry, logs the assembled pieces and
     * returns just the locality and admin area separated by a space.
     */
    @Throws(IOException::class)
    private fun geoAddress(latitude: Double, longitude: Double): String {
        val geocoder = Geocoder(this, Locale.getDefault())
        val addresses = geocoder.getFromLocation(latitude, longitude, 1)
        val address = addresses[0].getAddressLine(0)
        val city = addresses[0].locality
        val state = addresses[0].adminArea
        val country = addresses[0].countryName
        val postalCode = addresses[0].postalCode
        val knownName = addresses[0].featureName
        Log.i("geoAddress", address + city + state + country + postalCode)
        return "$city $state"
    }

}
