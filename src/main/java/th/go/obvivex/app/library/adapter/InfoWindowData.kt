/*
 * Immutable holder for a location's name, address, latitude and longitude, all kept as strings.
 */
package th.go.obvivex.app.library.adapter

data class InfoWindowData (
        val mLocatioName : String,
        val mLocationAddres : String,
        val mLocationLatitude : String,
        val mLocationLongitude : String) {
}
