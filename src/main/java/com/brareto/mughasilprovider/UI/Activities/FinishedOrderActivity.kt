/*
 * Shows one order's details, fetched from the server by the "id" intent extra, and lets the user
 * track the order, chat with the order's customer, open a route to the order's address in a maps
 * URL, or delete the order. initializeComponents binds the views, sets up an empty product list,
 * starts the device location lookup and then calls getOrder. A successful getOrder fills
 * orderDetailsModel and the destination lat/lng, which the chat and address handlers read later.
 * The device's own position comes from GPSTracker through getLocationWithPermission and
 * getCurrentLocation, which may wait for a permission result handled in
 * onRequestPermissionsResult. Each request shows a progress dialog and hides it in both callbacks,
 * and a response counts only when its value equals "1"; otherwise its msg is shown as a toast.
 */
package com.brareto.mughasilprovider.UI.Activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.brareto.mughasilprovider.Base.Parent_Activity
import com.brareto.mughasilprovider.Client
import com.brareto.mughasilprovider.GPS.GPSTracker
import com.brareto.mughasilprovider.GPS.GpsTrakerListener
import com.brareto.mughasilprovider.Models.AboutAppResponse
import com.brareto.mughasilprovider.Models.ConversationIdResponse
import com.brareto.mughasilprovider.Models.OrderDetailsModel
import com.brareto.mughasilprovider.Models.OrderDetailsResponse
import com.brareto.mughasilprovider.Network.Service
import com.brareto.mughasilprovider.R
import com.brareto.mughasilprovider.UI.Adapters.OrderProductsAdapter
import com.brareto.mughasilprovider.Uitls.CommonUtil
import com.brareto.mughasilprovider.Uitls.DialogUtil
import com.brareto.mughasilprovider.Uitls.PermissionUtils

import java.io.IOException
import java.io.Serializable
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FinishedOrderActivity : Parent_Activity(),GpsTrakerListener {
    /**
     * Destination coordinates taken from the order response; they stay empty strings until
     * getOrder succeeds.
     */
    var lat = ""
    var lng = ""
    internal lateinit var gps: GPSTracker
    /**
     * Device position as text, used as the route start; written only by getCurrentLocation, and
     * only when both coordinates are non-zero.
     */
    var mLat: String = ""
    var mLang: String = ""
    /**
     * First address line reverse-geocoded from the device position; in this class it is only
     * written and logged.
     */
    var result: String = ""
    private var mAlertDialog: AlertDialog? = null
    internal lateinit var geocoder: Geocoder
    lateinit var title: TextView
    lateinit var back: ImageView
    lateinit var name:TextView
    lateinit var address:TextView
    lateinit var follow:Button
    lateinit var chat:Button
    lateinit var delete:Button
    /**
     * Order id from the "id" extra, 0 when the extra is absent; it is sent with the details and
     * delete requests and passed on to TrackOrderActivity.
     */
    var id = 0
    lateinit var final_total:TextView
    lateinit var products:RecyclerView
    lateinit var linearLayoutManager: LinearLayoutManager
    lateinit var productsAdapter:OrderProductsAdapter
    lateinit var total:TextView
    lateinit var feas:TextView
    lateinit var delivery:TextView
    lateinit var tv_total:TextView
    lateinit var tv_feas:TextView
    lateinit var phone:TextView
    lateinit var phone_const:TextView
    /**
     * Hides the progress dialog only after onStartTracker has set startTracker and the fix has
     * both coordinates non-zero, so a fix with 0.0 on either axis is ignored.
     */
    override fun onTrackerSuccess(lat: Double?, lng: Double?) {
        if (startTracker&&lat != 0.0&&lng != 0.0){
            hideProgressDialog()

        }
    }
    internal var startTracker = false

    override fun onStartTracker() {
        startTracker = true

    }
    override fun getLayoutResource(): Int {
        return R.layout.activity_finished_order
    }

    override fun initializeComponents() {
        id = intent.getIntExtra("id", 0)
        back = findViewById(R.id.back)
        title = findViewById(R.id.title)
        name = findViewById(R.id.name)
        address = findViewById(R.id.address)
        follow = findViewById(R.id.follow)
        chat = findViewById(R.id.chat)
        delete = findViewById(R.id.delete)
        products = findViewById(R.id.products)
        delivery = findViewById(R.id.delivery)
        phone = findViewById(R.id.phone)
        phone_const = findViewById(R.id.phone_const)
        title.text = "تفاصيل الطلب"
        back.setOnClickListener { onBackPressed() }
        // The adapter starts with an empty list and is filled later by updateAll when getOrder
        // succeeds.
        linearLayoutManager = LinearLayoutManager(mContext, RecyclerView.VERTICAL, false)
        productsAdapter = OrderProductsAdapter(mContext, ArrayList(), R.layout.item_cart)
        products.layoutManager = linearLayoutManager
        products.adapter = productsAdapter
        tv_total = findViewById(R.id.tv_total)
        total = findViewById(R.id.total)
        tv_feas = findViewById(R.id.tv_feas)
        feas = findViewById(R.id.feas)
        final_total = findViewById(R.id.final_total)
        // The location lookup starts before getOrder, and both finish asynchronously, so
        // mLat/mLang and lat/lng may be filled in either order.
        getLocationWithPermission()
        getOrder()
        follow.setOnClickListener {
            val intent = Intent(this, TrackOrderActivity::class.java)
            intent.putExtra("id", id)
            startActivity(intent)
        }

        chat.setOnClickListener {
            // The isInitialized check stops getID from reading orderDetailsModel before it is set;
            // a tap before getOrder has succeeded does nothing.
            if (::orderDetailsModel.isInitialized) getID()
        }

        address.setOnClickListener {
            // The URL uses the values held at tap time, device position as saddr and order
            // position as daddr, e.g. saddr=24.7,46.6&daddr=21.4,39.8.
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?saddr=$mLat,$mLang&daddr=$lat,$lng")
            )
            startActivity(intent)
        }
        delete.setOnClickListener {
            // Sends the order id with the type "order"; on value "1" it opens MainActivity and
            // finishes, so this screen leaves the back stack.
            showProgressDialog(getString(R.string.please_wait))
            Client.getClient()?.create(Service::class.java)
                ?.deleteOrder(
                    "Bearer " + mSharedPrefManager.userData.token!!,
                    mSharedPrefManager.userData.id!!,id,"order"
                )?.enqueue(object : Callback<AboutAppResponse> {
                    override fun onFailure(call: Call<AboutAppResponse>, t: Throwable) {
                        CommonUtil.handleException(mContext, t)
                        t.printStackTrace()
                        hideProgressDialog()
                    }

                    override fun onResponse(call: Call<AboutAppResponse>, response: Response<AboutAppResponse>) {
                        hideProgressDialog()
                        // A non-2xx response only hides the dialog and shows no message.
                        if (response.isSuccessful) {
                            if (response.body()?.value.equals("1")) {
                                startActivity(Intent(this@FinishedOrderActivity,MainActivity::class.java))
                                finish()
                            } else {
                                CommonUtil.makeToast(mContext, response.body()?.msg)
                            }
                        }
                    }
                })

        }
    }

    /**
     * Loads the order and fills every detail view; this is the only place that assigns
     * orderDetailsModel and lat/lng.
     */
    fun getOrder() {
        showProgressDialog(getString(R.string.please_wait))
        Client.getClient()?.create(Service::class.java)
            ?.OrderDetails(
                "Bearer " + mSharedPrefManager.userData.token!!,
                mSharedPrefManager.userData.id!!,id,null
            )?.enqueue(object : Callback<OrderDetailsResponse> {
                override fun onFailure(call: Call<OrderDetailsResponse>, t: Throwable) {
                    CommonUtil.handleException(mContext, t)
                    t.printStackTrace()
                    hideProgressDialog()
                }

                override fun onResponse(call: Call<OrderDetailsResponse>, response: Response<OrderDetailsResponse>) {
                    hideProgressDialog()
                    if (response.isSuccessful) {
                        if (response.body()?.value.equals("1")) {
                            // Assigned first, so the chat button works even if a later line
                            // throws; data!! throws when value is "1" but data is null.
                            orderDetailsModel = response.body()?.data!!
                            // The phone views are made visible only when show_phone equals 1;
                            // otherwise they keep the visibility the layout gives them.
                            if (orderDetailsModel.show_phone==1){
                                phone.visibility = View.VISIBLE
                                phone_const.visibility = View.VISIBLE
                                phone.text = orderDetailsModel.phone
                            }
                            name.text = response.body()?.data?.username
                            address.text = response.body()?.data?.address
                            // Both coordinates are unwrapped with !!, so a response without lat or
                            // lng throws here.
                            lat = response.body()?.data?.lat!!
                            lng = response.body()?.data?.lng!!
                            // Labels combine fixed Arabic text with server values, e.g. qty 3
                            // gives "المجموع(3قطع)".
                            tv_total.text = "المجموع(${response.body()?.data?.qty}قطع)"
                            total.text = "${response.body()?.data?.products_price} ريال"
                            tv_feas.text = "ضريبة القيمه المضافة"
                            feas.text = "${response.body()?.data?.vat}ريال"
                            final_total.text = "${response.body()?.data?.total_price}ريال"
                            // Replaces the adapter's list with the order's products; a null
                            // products list throws.
                            productsAdapter.updateAll(response.body()?.data?.products!!)
                            delivery.text = "${response.body()?.data?.delivery_price}ريال"
                        } else {
                            CommonUtil.makeToast(mContext, response.body()?.msg)
                        }
                    }
                }
            })

    }

    /**
     * Set only in getOrder's success branch, and read by the chat handler and getID.
     */
    lateinit var orderDetailsModel: OrderDetailsModel
    /**
     * Needs orderDetailsModel to be set by a successful getOrder first, so the chat button calls
     * it only after that.
     */
    fun getID() {
        showProgressDialog(getString(R.string.please_wait))
        Client.getClient()?.create(Service::class.java)
            ?.ConversationID(
                "Bearer " + mSharedPrefManager.userData.token!!,
                mSharedPrefManager.userData.id!!,orderDetailsModel.user_id!!
            )?.enqueue(object : Callback<ConversationIdResponse> {
                override fun onFailure(call: Call<ConversationIdResponse>, t: Throwable) {
                    CommonUtil.handleException(mContext, t)
                    t.printStackTrace()
                    hideProgressDialog()
                }

                override fun onResponse(call: Call<ConversationIdResponse>, response: Response<ConversationIdResponse>) {
                    hideProgressDialog()
                    if (response.isSuccessful) {
                        if (response.body()?.value.equals("1")) {
                            val intent = Intent(this@FinishedOrderActivity,ChatActivity::class.java)
                            // The casts pick the putExtra overload that takes a Serializable, so a
                            // null value is stored as a null extra.
                            intent.putExtra("id",response.body()?.data?.conversation_id as Serializable?)
                            intent.putExtra("receiver",response.body()?.data?.receiver_id as Serializable?)
                            intent.putExtra("lastpage",response.body()?.data?.lastPage as Serializable?)
                            startActivity(intent)
                        } else {
                            CommonUtil.makeToast(mContext, response.body()?.msg)
                        }
                    }
                }
            })

    }
    /**
     * Creates the tracker with this activity as its listener; when both fine and coarse location
     * are granted it reads the position at once, and otherwise on Android M and above it asks for
     * GPS_PERMISSION under code 800. When canMakeSmores is false it reads the position without
     * checking permissions.
     */
    fun getLocationWithPermission(){
        // gps must be assigned here first, because getCurrentLocation reads it, including when it
        // is called later from onRequestPermissionsResult.
        gps = GPSTracker(mContext, this)

        if (PermissionUtils.canMakeSmores(Build.VERSION_CODES.LOLLIPOP_MR1)) {
            if (PermissionUtils.hasPermissions(
                    mContext!!,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) && PermissionUtils.hasPermissions(
                    mContext!!,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            ) {
                getCurrentLocation()
                Log.e("GPS","2")
            } else {
                CommonUtil.PrintLogE("Permission not granted")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(PermissionUtils.GPS_PERMISSION,800)
                    Log.e("GPS","1")
                }
            }
        }else{
            Log.e("GPS","3")
            getCurrentLocation()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The location asked for under code 800 is read as soon as it is granted.
        if (requestCode == 800 && grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) getCurrentLocation()
    }

    /**
     * When the tracker cannot get a location, it shows a dialog whose button opens the system
     * location settings under request code 300; otherwise, with a non-zero fix, it stores the
     * coordinates and reverse-geocodes them.
     */
    internal fun getCurrentLocation() {
        gps.location

        // check if GPS enabled
        if (!gps.canGetLocation()) {
            mAlertDialog = DialogUtil.showAlertDialog(
                mContext!!,
                getString(R.string.gps_detecting)
            ) { dialog, buttonType ->
                mAlertDialog?.dismiss()
                startActivityForResult(
                    Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    300
                )
            }

        } else if (gps.getLatitude() != 0.0 && gps.getLongitude() != 0.0) {

            // The coordinates are kept as strings, e.g. 24.7136 becomes "24.7136", and are parsed
            // back into doubles for the geocoder below.
            mLat = java.lang.Double.toString(gps.getLatitude())
            mLang = java.lang.Double.toString(gps.getLongitude())

            geocoder = Geocoder(this, Locale.getDefault())
            try {
                // Asks for at most one address; an IOException from the geocoder is swallowed,
                // which leaves result unchanged.
                val list = geocoder.getFromLocation(
                    java.lang.Double.parseDouble(mLat), java.lang.Double.parseDouble(mLang),
                    1
                )
                // An empty result list shows a detect-location toast; the !! throws if the
                // geocoder returns null.
                if (list!!.isEmpty()) {
                    Toast.makeText(mContext, resources.getString(R.string.detect_location), Toast.LENGTH_SHORT)
                        .show()
                } else {
                    result = list[0].getAddressLine(0)
                    Log.e("address", result)
                }
            } catch (e: IOException) {
            }

        }
    }
}
