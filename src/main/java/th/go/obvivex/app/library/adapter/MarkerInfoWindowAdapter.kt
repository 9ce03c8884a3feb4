package th.go.obvivex.app.library.adapter

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.TextView

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

import th.go.obvivex.app.R

class MarkerInfoWindowAdapter(val context: Context) : GoogleMap.InfoWindowAdapter{
    /**
     * Returning null keeps the map's default frame, and the map then asks getInfoContents for the
     * inner view.
     */
    override fun getInfoWindow(marker: Marker?): View? {
        return null//null for default
    }

    override fun getInfoContents(marker: Marker?): View {
        // The context must be an Activity, or this cast throws.
        val view = (context as Activity).layoutInflater
                .inflate(R.layout.map_marker_info_window, null)
        // A marker with no tag shows empty texts. A tag of any other type makes the cast throw.
        val data : InfoWindowData? = marker?.tag as InfoWindowData?

        // Getting reference to the TextView to set the subject
        val tvSubject = view.findViewById(R.id.tv_subject) as TextView
        val subject =  data?.mLocatioName
        tvSubject.text = subject

        // Getting reference to the TextView to set the address
        val tvAddress = view.findViewById(R.id.tv_address) as TextView
        val address =  data?.mLocationAddres
        tvAddress.text = address

        // Returning the view containing InfoWindow contents
        return view
    }
}
