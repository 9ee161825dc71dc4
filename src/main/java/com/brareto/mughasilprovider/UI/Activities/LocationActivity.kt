/*
 * Lets the user pick a place on a map and hands its address line and coordinates back to the
 * calling activity. Once the map is ready, location permission is checked; with permission, the
 * GPS tracker's fix is marked and geocoded, and each map tap repeats that marking and geocoding
 * for the tapped point. The fields result, mLat and mLang are shared state that both paths
 * overwrite and the confirm button reads. googleMap is assigned only in onMapReady, so marker
 * drawing and the lookups must come after that callback.
 */
package com.brareto.mughasilprovider.UI.Activities

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.Manifest
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.brareto.mughasilprovider.Base.Parent_Activity
import com.brareto.mughasilprovider.GPS.GPSTracker
import com.brareto.mughasilprovider.GPS.GpsTrakerListener
import com.brareto.mughasilprovider.R
import com.brareto.mughasilprovider.Uitls.CommonUtil
import com.brareto.mughasilprovider.Uitls.DialogUtil
import com.brareto.mughasilprovider.Uitls.PermissionUtils
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

import java.io.IOException
import java.util.Locale

class LocationActivity : Parent_Activity(), OnMapReadyCallback, GoogleMap.OnMapClickListener, GpsTrakerListener {
    /**
     * Acts on a tracker fix only after onStartTracker has set startTracker; a fix with either
     * coordinate exactly 0.0 is ignored and any progress dialog is left as it is. This path only
     * marks the point and does not change result, mLat or mLang.
     */
    override fun onTrackerSuccess(lat: Double?, lng: Double?) {
        if (startTracker) {
            if (lat == 0.0 || lng == 0.0) {

            } else {
                hideProgressDialog()
                putMapMarker(lat, lng)
            }

        }
    }

    override fun onStartTracker() {
        startTracker = true
    }

    /**
     * Assigned only in onMapReady, and being lateinit, any drawing before that callback throws.
     */
    internal lateinit var googleMap: GoogleMap
    lateinit var map: MapView
    /**
     * Holds the most recent marker from putMapMarker; onMapClick checks isInitialized before
     * removing it.
     */
    internal lateinit var myMarker: Marker
    internal var startTracker: Boolean = false
    internal lateinit var geocoder: Geocoder
    internal lateinit var gps: GPSTracker
    /**
     * Address line of the chosen point, where an empty value means there is nothing to return yet.
     */
    var result = ""
    var mLat=""
    var mLang=""
    private var mAlertDialog: AlertDialog? = null
    lateinit var location: TextView
    lateinit var confirm: Button
    override fun initializeComponents() {
        map = findViewById(R.id.map)
        location = findViewById(R.id.location)
        confirm = findViewById(R.id.confirm)
        // The MapView lifecycle is forwarded by hand: onCreate with the saved state, then onResume
        // straight away. getMapAsync later calls onMapReady.
        map.onCreate(mSavedInstanceState)
        map.onResume()
        map.getMapAsync(this)
        try {
            MapsInitializer.initialize(mContext)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Returns result code 1 with the extras "result", "lat" and "lng" and then finishes. A tap
        // does nothing while result is empty.
        confirm.setOnClickListener {
            if(result!=""){
                var intent = Intent()
                intent.putExtra("result", result)
                intent.putExtra("lat", mLat)
                intent.putExtra("lng", mLang)
                setResult(1, intent)
                finish()
            }

        }
    }

    /**
     * Stores the map and registers tap handling before any location is read, because both location
     * paths draw on googleMap.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap
        this.googleMap.setOnMapClickListener(this)

        getLocationWithPermission()
    }

    /**
     * For a tap at (24.7, 46.6), mLat becomes "24.7" and mLang "46.6", and one address is
     * requested. On a match, result and the location text take its first address line. With no
     * match or an IOException, a toast appears and result stays empty.
     */
    override fun onMapClick(latLng: LatLng) {
        Log.e("LatLng", latLng.toString())
        mLang = latLng.latitude.toString()
        mLat = latLng.longitude.toString()
        if (::myMarker.isInitialized) {
            myMarker.remove()
            putMapMarker(latLng.latitude, latLng.longitude)
        } else {
            putMapMarker(latLng.latitude, latLng.longitude)
        }
        // A point with latitude or longitude exactly 0.0 skips geocoding and keeps the marker
        // drawn above.
        if (latLng.latitude.equals(0.0) || latLng.longitude.equals(0.0)) {

        } else {
            putMapMarker(latLng.latitude, latLng.longitude)
            mLat = latLng.latitude.toString()
            mLang = latLng.longitude.toString()
            // The earlier address no longer belongs to these coordinates.
            result = ""
            geocoder = Geocoder(this, Locale.getDefault())
            try {
                var list = geocoder.getFromLocation(mLat.toDouble(), mLang.toDouble(), 1)
                if (list!!.isEmpty()) {
                    Toast.makeText(this, resources.getString(R.string.detect_location), Toast.LENGTH_SHORT).show()
                } else {
                    result = list.get(0).getAddressLine(0)
                    Log.e("address", result)
                    location.text = list.get(0).getAddressLine(0)
                    CommonUtil.makeToast(mContext,list.get(0).getAddressLine(0))

                }

            } catch (e: IOException) {
                Toast.makeText(this, resources.getString(R.string.detect_location), Toast.LENGTH_SHORT).show()
            }
            // clear removes every marker added above, and the redraw leaves exactly one marker,
            // which is also stored in myMarker.
            googleMap.clear()
            putMapMarker(latLng.latitude, latLng.longitude)
        }
    }

    /**
     * Both arguments must be non-null because of the !! casts. It draws the point with the maps
     * icon, keeps the marker in myMarker and animates the camera to zoom 10 centred on it.
     */
    fun putMapMarker(lat: Double?, lng: Double?) {
        var latLng = LatLng(lat!!, lng!!)
        myMarker = googleMap.addMarker(
            MarkerOptions().position(latLng).title("موقعي").icon(
                BitmapDescriptorFactory.fromResource(
                    R.mipmap.maps
                )
            )
        )!!
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10f))

    }

    override fun getLayoutResource(): Int {
        return R.layout.activity_location
    }

    override fun onDestroy() {
        map.onDestroy()
        super.onDestroy()
    }

    fun getLocationWithPermission(){
        // The tracker is created with this activity as its listener, so fixes arrive in
        // onTrackerSuccess.
        gps = GPSTracker(mContext, this)

        // When canMakeSmores returns true, both fine and coarse location must be held before
        // reading. Otherwise, on API 23 and above, they are requested with code 800. When it
        // returns false, the location is read at once.
        if (PermissionUtils.canMakeSmores(Build.VERSION_CODES.LOLLIPOP_MR1)) {
            if (PermissionUtils.hasPermissions(mContext,Manifest.permission.ACCESS_FINE_LOCATION)&&
                    PermissionUtils.hasPermissions(mContext,Manifest.permission.ACCESS_COARSE_LOCATION)) {
                getCurrentLocation()
                Log.e("GPS","2")
            } else {
                CommonUtil.PrintLogE("Permission not granted")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(PermissionUtils.GPS_PERMISSION, 800)
                    Log.e("GPS","1")
                }
            }
        } else {
            Log.e("GPS","3")
            getCurrentLocation() }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The location asked for under code 800 is read as soon as it is granted.
        if (requestCode == 800 && grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) getCurrentLocation()
    }

    /**
     * If the tracker cannot get a location, a dialog sends the user to the system location
     * settings with request code 300. Otherwise it takes the same mark, geocode and redraw steps
     * as a map tap, using the tracker's coordinates.
     */
    internal fun getCurrentLocation(){
        gps.getLocation()
        if (!gps.canGetLocation()) {
            mAlertDialog = DialogUtil.showAlertDialog(mContext, getString(R.string.gps_detecting),
                    DialogInterface.OnClickListener { dialog, which ->
                        mAlertDialog?.dismiss()
                        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        startActivityForResult(intent, 300)
                    })
        }
        else {
            // A zero coordinate is treated as no fix, so nothing is marked and result keeps its
            // value.
            if (gps.getLatitude() == 0.0 || gps.getLongitude() == 0.0) {

            } else {
                putMapMarker(gps.getLatitude(), gps.getLongitude())
                mLat = gps.latitude.toString()
                mLang =gps.longitude.toString()
                geocoder = Geocoder(this, Locale.getDefault())
                try {
                    var list = geocoder.getFromLocation(mLat.toDouble(), mLang.toDouble(), 1)
                    if (list!!.isEmpty()) {
                        Toast.makeText(mContext, resources.getString(R.string.detect_location), Toast.LENGTH_SHORT).show()
                    } else {
                        result = list.get(0).getAddressLine(0)
                        Log.e("address", result)
                        location.text = list.get(0).getAddressLine(0)
                        CommonUtil.makeToast(mContext,list.get(0).getAddressLine(0))

                    }

                } catch (e: IOException) {
                    Toast.makeText(mContext, resources.getString(R.string.detect_location), Toast.LENGTH_SHORT).show()
                }
                googleMap.clear()
                putMapMarker(gps.getLatitude(), gps.getLongitude())
            }
        }
    }

}
