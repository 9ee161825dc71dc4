/*
 * Shows one order to the provider, loaded by the order id passed in the starting intent, and lets
 * them accept it, refuse it or open a chat about it. initializeComponents binds the views, reads
 * the device location, fetches the order and wires the buttons. getOrder fills the texts and
 * product list, stores the order's coordinates and picks which action buttons appear from the
 * order status. Accept and Refuse send the same order-details request as getOrder, but with a
 * status argument, and a reply value of "2" opens a dialog that sends a delete request. The device
 * coordinates and the order coordinates together form the maps link opened by tapping the address.
 */
package com.brareto.mughasilprovider.UI.Activities

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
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
import java.util.ArrayList
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements GpsTrakerListener so the GPSTracker created in getLocationWithPermission can report
 * when it starts and when it has a fix.
 */
class OrderDetailsActivity : Parent_Activity(),GpsTrakerListener {
    lateinit var back: ImageView
    lateinit var title: TextView
    lateinit var name: TextView
    lateinit var address: TextView
    lateinit var accept: Button
    lateinit var refuse: Button
    lateinit var chat: Button
    internal lateinit var gps: GPSTracker
    lateinit var delivery:TextView
    lateinit var linearLayoutManager: LinearLayoutManager
    lateinit var productsAdapter: OrderProductsAdapter
    lateinit var products: RecyclerView
    /**
     * Stays false until onStartTracker runs, and until then onTrackerSuccess does nothing.
     */
    internal var startTracker:Boolean=false

    /**
     * Only hides the progress dialog; it stores nothing, because mLat and mLang are set only by
     * getCurrentLocation. A fix of exactly 0.0 for either value is treated as no fix.
     */
    override fun onTrackerSuccess(lat: Double?, lng: Double?) {
        if (startTracker && (lat != 0.0 && lng != 0.0)){
            hideProgressDialog()
        }
    }

    override fun onStartTracker() {
        startTracker = true
    }

    /**
     * Assigned only when getOrder gets value "1", and getID reads its user_id, so getID must not
     * run before that.
     */
    lateinit var orderDetailsModel: OrderDetailsModel
    /**
     * First address line from the reverse geocoding in getCurrentLocation; in this class it is
     * only logged.
     */
    var result = ""
    /**
     * Device longitude and latitude as strings; they stay empty until getCurrentLocation gets a
     * non-zero fix, and the maps link then has an empty start point.
     */
    var mLang = ""
    var mLat = ""
    internal lateinit var geocoder: Geocoder
    private var mAlertDialog: AlertDialog? = null
    /**
     * Order destination coordinates, filled by getOrder and used as the end point of the maps
     * link.
     */
    var lat = ""
    var lng = ""
    override fun initializeComponents() {
        // Falls back to 0 when the intent has no "id" extra; every request in this class sends
        // this value as the order id.
        id = intent.getIntExtra("id",0)
        back = findViewById(R.id.back)
        title = findViewById(R.id.title)
        name = findViewById(R.id.name)
        address = findViewById(R.id.address)
        accept = findViewById(R.id.accept)
        refuse = findViewById(R.id.refuse)
        chat = findViewById(R.id.chat)
        products = findViewById(R.id.products)
        delivery = findViewById(R.id.delivery)
        phone = findViewById(R.id.phone)
        phone_const = findViewById(R.id.phone_const)
        title.text = "تفاصيل الطلب"
        back.setOnClickListener { onBackPressed() }
        linearLayoutManager = LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)
        productsAdapter = OrderProductsAdapter(mContext, ArrayList(),R.layout.item_cart)
        products.layoutManager = linearLayoutManager
        products.adapter = productsAdapter

        tv_total = findViewById(R.id.tv_total)
        total = findViewById(R.id.total)
        tv_feas = findViewById(R.id.tv_feas)
        feas = findViewById(R.id.feas)
        final_total = findViewById(R.id.final_total)

    // The location is read before the order request is sent, so mLat and mLang may already be set
    // when the order arrives.
    getLocationWithPermission()
        getOrder()
        accept.setOnClickListener { Accept() }
        refuse.setOnClickListener { Refuse() }
        chat.setOnClickListener { getID() }
        phone.setOnClickListener {
        }
        address.setOnClickListener {
            // saddr is the device position and daddr the order position. For example, mLat "24.7",
            // mLang "46.6", lat "24.8" and lng "46.7" give saddr=24.7,46.6&daddr=24.8,46.7.
            startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?saddr=" + mLat + "," + mLang + "&daddr=" + lat + "," + lng)))
        }
    }

    lateinit var total: TextView
    lateinit var tv_total: TextView
    lateinit var tv_feas: TextView
    lateinit var feas: TextView
    lateinit var final_total: TextView
    var id=0
    lateinit var phone:TextView
    lateinit var phone_const:TextView
    /**
     * Passing null as the status asks the order-details endpoint for the order without changing
     * it.
     */
    fun getOrder(){
        showProgressDialog(getString(R.string.please_wait))
        // The token and user id come from shared preferences with !!, so a missing login throws
        // here before any request is sent.
        val call: Call<OrderDetailsResponse>? = Client.getClient()?.create(Service::class.java)?.OrderDetails("Bearer "+mSharedPrefManager!!.userData.token!!,mSharedPrefManager!!.userData.id!!,id,null)
        call?.enqueue(object : Callback<OrderDetailsResponse> {
            override fun onResponse(call: Call<OrderDetailsResponse>, response: Response<OrderDetailsResponse>) {
                // The progress dialog is hidden on every response, and an unsuccessful HTTP
                // response shows nothing further.
                hideProgressDialog()
                if (response.isSuccessful) {
                    // Only a value of "1" counts as success, and any other value shows the
                    // server's msg as a toast.
                    if (response.body()?.value.equals("1")) {
                      orderDetailsModel = response.body()?.data!!
                      phone.visibility = View.VISIBLE
                      phone_const.visibility = View.VISIBLE
                      phone.text = orderDetailsModel.phone
                      name.text = response.body()?.data?.username
                      address.text = response.body()?.data?.address
                                        // Both coordinates are unwrapped with !!, so an order
                                        // without lat or lng throws here and the buttons below are
                                        // not updated.
                                        lat =  response.body()?.data?.lat!!
                                        lng = response.body()?.data?.lng!!

                      // The count label puts the item quantity from qty in parentheses after the
                      // total text.
                      tv_total.text = "المجموع" + "(${response.body()?.data?.qty}قطع)"
                      total.text = response.body()?.data?.products_price + " ريال"
                      tv_feas.text = "ضريبة القيمه المضافة"
                      feas.text = response.body()?.data?.vat + "ريال"
                      final_total.text = response.body()?.data?.total_price + "ريال"
                      delivery.text = response.body()?.data?.delivery_price + "ريال"
                      productsAdapter.updateAll(response.body()?.data?.products!!)
                      // "current" shows accept and refuse without chat, "pending" shows all three,
                      // and every other status hides all three.
                      if (response.body()?.data?.status!! == "current")
                      {
                          accept.visibility  = View.VISIBLE
                          refuse.visibility  = View.VISIBLE
                          chat.visibility  = View.GONE
                      }else if (response.body()?.data?.status!! == "pending")
                      {
                          accept.visibility  = View.VISIBLE
                          refuse.visibility  = View.VISIBLE
                          chat.visibility  = View.VISIBLE

                      }else{
                          accept.visibility  = View.GONE
                          refuse.visibility  = View.GONE
                          chat.visibility  = View.GONE

                      }
                    } else {
                        CommonUtil.makeToast(mContext, response.body()?.msg)
                    }
                }
            }

            override fun onFailure(call: Call<OrderDetailsResponse>, t: Throwable) {
                CommonUtil.handleException(mContext, t)
                t.printStackTrace()
                hideProgressDialog()
            }
        })
    }
    /**
     * Sends the order-details request with "accepted". Value "1" returns to MainActivity and
     * closes this screen, value "2" shows the message and then the delete dialog, and any other
     * value leaves the screen as it is.
     */
    fun Accept(){
        showProgressDialog(getString(R.string.please_wait))
        val call: Call<OrderDetailsResponse>? = Client.getClient()?.create(Service::class.java)?.OrderDetails("Bearer "+mSharedPrefManager!!.userData.token!!,mSharedPrefManager!!.userData.id!!,id,"accepted")
        call?.enqueue(object : Callback<OrderDetailsResponse> {
            override fun onResponse(call: Call<OrderDetailsResponse>, response: Response<OrderDetailsResponse>) {
                hideProgressDialog()
                if (response.isSuccessful) {
                    if (response.body()?.value.equals("1")) {
                        startActivity(Intent(this@OrderDetailsActivity,MainActivity::class.java))
                        finish()
                    } else if (response.body()?.value.equals("2")) {
                        CommonUtil.makeToast(mContext, response.body()?.msg)
                        showDeleteDialog()
                    }
                }
            }

            override fun onFailure(call: Call<OrderDetailsResponse>, t: Throwable) {
                CommonUtil.handleException(mContext, t)
                t.printStackTrace()
                hideProgressDialog()
            }
        })
    }
    /**
     * Same flow as Accept, but it sends "refuse" as the status.
     */
    fun Refuse(){
        showProgressDialog(getString(R.string.please_wait))
        val call: Call<OrderDetailsResponse>? = Client.getClient()?.create(Service::class.java)?.OrderDetails("Bearer "+mSharedPrefManager!!.userData.token!!,mSharedPrefManager!!.userData.id!!,id,"refuse")
        call?.enqueue(object : Callback<OrderDetailsResponse> {
            override fun onResponse(call: Call<OrderDetailsResponse>, response: Response<OrderDetailsResponse>) {
                hideProgressDialog()
                if (response.isSuccessful) {
                    if (response.body()?.value.equals("1")) {
                        startActivity(Intent(this@OrderDetailsActivity,MainActivity::class.java))
                        finish()
                    } else if (response.body()?.value.equals("2")) {
                        CommonUtil.makeToast(mContext, response.body()?.msg)
                        showDeleteDialog()
                    }                }
            }

            override fun onFailure(call: Call<OrderDetailsResponse>, t: Throwable) {
                CommonUtil.handleException(mContext, t)
                t.printStackTrace()
                hideProgressDialog()
            }
        })
    }
    /**
     * Asks for the conversation with the order's customer, using orderDetailsModel.user_id. On
     * value "1" it opens ChatActivity with the conversation id, receiver id and last page as
     * extras.
     */
    fun getID(){
        showProgressDialog(getString(R.string.please_wait))
        val call: Call<ConversationIdResponse>? = Client.getClient()?.create(Service::class.java)?.ConversationID("Bearer "+mSharedPrefManager!!.userData.token!!,mSharedPrefManager!!.userData.id!!,orderDetailsModel.user_id!!)
        call?.enqueue(object : Callback<ConversationIdResponse> {
            override fun onResponse(call: Call<ConversationIdResponse>, response: Response<ConversationIdResponse>) {
                hideProgressDialog()
                if (response.isSuccessful) {
                    if (response.body()?.value.equals("1")) {
                        var intent = Intent(this@OrderDetailsActivity,ChatActivity::class.java)
                        intent.putExtra("id", response.body()?.data?.conversation_id)
                        intent.putExtra("receiver", response.body()?.data?.receiver_id)
                        intent.putExtra("lastpage", response.body()?.data?.lastPage)
                        startActivity(intent)
                    } else {
                        CommonUtil.makeToast(mContext, response.body()?.msg)
                    }
                }
            }

            override fun onFailure(call: Call<ConversationIdResponse>, t: Throwable) {
                CommonUtil.handleException(mContext, t)
                t.printStackTrace()
                hideProgressDialog()
            }
        })
    }

    /**
     * The dialog is full screen and not cancelable, so only its two buttons close it. Agree sends
     * deleteOrder with "request" for the same order id.
     */
    fun showDeleteDialog(){
        val dialog = Dialog(mContext)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val window = dialog.window!!
        window.setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.dialog_delete)
        val agree = dialog.findViewById<Button>(R.id.agree)
        val refuses = dialog.findViewById<Button>(R.id.refuse)
        refuses?.setOnClickListener {dialog.dismiss()  }
        agree?.setOnClickListener {
            showProgressDialog(getString(R.string.please_wait))
            val call: Call<AboutAppResponse>? = Client.getClient()?.create(
                Service::class.java)?.deleteOrder("Bearer "+mSharedPrefManager!!.userData.token!!,mSharedPrefManager!!.userData.id!!,id,"request")
            call?.enqueue(object : Callback<AboutAppResponse> {
                override fun onResponse(call: Call<AboutAppResponse>, response: Response<AboutAppResponse>) {
                    hideProgressDialog()
                    if (response.isSuccessful) {
                        // Value "1" dismisses the dialog and returns to MainActivity, and any
                        // other value only dismisses it. On a network failure the dialog stays
                        // open.
                        if (response.body()?.value.equals("1")) {
                            dialog.dismiss()
                            startActivity(Intent(this@OrderDetailsActivity,MainActivity::class.java))
                            finish()
                        } else {
                            dialog.dismiss()
                        }
                    }
                }

                override fun onFailure(call: Call<AboutAppResponse>, t: Throwable) {
                    CommonUtil.handleException(mContext, t)
                    t.printStackTrace()
                    hideProgressDialog()
                }
            })
        }
        dialog.show()
    }
    /**
     * The base activity uses this layout for the screen whose views initializeComponents binds.
     */
    override fun getLayoutResource(): Int {
        return R.layout.activity_order_details
    }
    /**
     * Creates a new GPSTracker with this activity as listener on each call. When canMakeSmores
     * holds for LOLLIPOP_MR1, both fine and coarse location must be granted before reading.
     * Otherwise the location is read without a check.
     */
    fun getLocationWithPermission() {
        gps = GPSTracker(mContext,this)
        if (PermissionUtils.canMakeSmores(Build.VERSION_CODES.LOLLIPOP_MR1)) {
            if (PermissionUtils.hasPermissions(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) && PermissionUtils.hasPermissions(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                getCurrentLocation()
                Log.e("GPS","2")
            } else {
                CommonUtil.PrintLogE("Permission not granted")
                // requestPermissions exists only from API 23. The location is read once the
                // answer grants it (onRequestPermissionsResult).
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                    requestPermissions(
                        PermissionUtils.GPS_PERMISSION,
                        800
                    )
                    Log.e("GPS","1")
                }
            }
        } else {
            Log.e("GPS","3")

            getCurrentLocation()
        }
    }

    /**
     * If code 800 is denied or only partly granted, nothing is read and mLat and mLang stay empty.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The location asked for under code 800 is read as soon as it is granted.
        if (requestCode == 800 && grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) getCurrentLocation()
    }

    /**
     * The value of gps.location is not kept here; the coordinates are read afterwards through
     * getLatitude and getLongitude.
     */
    internal fun getCurrentLocation() {
        gps.location
        if (!gps.canGetLocation()) {
            // When no location is available, the alert's button opens the system location settings
            // with request code 300, and no coordinates are stored.
            mAlertDialog = DialogUtil.showAlertDialog(mContext,
                getString(R.string.gps_detecting),
                DialogInterface.OnClickListener { dialog, which ->
                    mAlertDialog?.dismiss()
                    val myIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    startActivityForResult(myIntent, 300)
                })
        } else {
            // A zero latitude or longitude counts as no fix, and the previous mLat and mLang
            // values are kept.
            if (gps.getLatitude() != 0.0 && gps.getLongitude() != 0.0) {
                mLat = gps.getLatitude().toString()
                mLang = gps.getLongitude().toString()
                geocoder = Geocoder(this, Locale.getDefault())
                try {
                    // Asks for at most one address. An empty list shows a toast, and an
                    // IOException is ignored, but mLat and mLang have already been set, so the
                    // maps link still works.
                    val addresses = geocoder.getFromLocation(
                        mLat.toDouble(), mLang.toDouble(), 1
                    )
                    if (addresses!!.isEmpty()) {
                        Toast.makeText(mContext,resources.getString(R.string.detect_location),Toast.LENGTH_SHORT).show()
                    } else {
                        result = addresses[0].getAddressLine(0)
                        Log.e("address", result)
                    }
                } catch (e: IOException) {
                }
            }
        }
    }

}
