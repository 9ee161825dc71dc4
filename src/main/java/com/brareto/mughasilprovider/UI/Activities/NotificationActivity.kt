/*
 * Lists the signed-in user's notifications, lets the user delete one or open its linked order, and
 * hosts the side drawer used for navigation and logout. initializeComponents binds the views,
 * builds the adapter over notificationModels, wires swipe-to-refresh and then calls getHome for
 * the first load. getHome is the single reload path: the initial load, the swipe listener and a
 * successful delete all call it. Each request carries the stored bearer token and user id. An FCM
 * token is fetched asynchronously into deviceID, and logout later sends whatever value it holds at
 * that moment.
 */
package com.brareto.mughasilprovider.UI.Activities

import android.content.Intent
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.brareto.mughasilprovider.Base.Parent_Activity
import com.brareto.mughasilprovider.Client
import com.brareto.mughasilprovider.Listeners.OnItemClickListener
import com.brareto.mughasilprovider.Models.AboutAppResponse
import com.brareto.mughasilprovider.Models.NotificationModel
import com.brareto.mughasilprovider.Models.NotificationResponse
import com.brareto.mughasilprovider.Network.Service
import com.brareto.mughasilprovider.R
import com.brareto.mughasilprovider.UI.Adapters.NotificationAdapter
import com.brareto.mughasilprovider.Uitls.CommonUtil
import com.bumptech.glide.Glide
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson

import de.hdodenhof.circleimageview.CircleImageView

import kotlinx.android.synthetic.main.notification.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements OnItemClickListener so the adapter can report taps on row views back here; the tapped
 * view's id decides whether the row is deleted or opened.
 */
class NotificationActivity : Parent_Activity(), OnItemClickListener {
    lateinit var menu: ImageView
    lateinit var back: ImageView
    lateinit var title: TextView
    lateinit var rv_recycle: RecyclerView
    /**
     * These nullable views are assigned in initializeComponents and later force-unwrapped, so
     * getHome must not run before they are found.
     */
    internal var layNoInternet: RelativeLayout? = null
    internal var layNoItem: RelativeLayout? = null
    internal var tvNoContent: TextView?=null
    var swipeRefresh: SwipeRefreshLayout? = null
    internal lateinit var notificationAdapter: NotificationAdapter
    /**
     * This list is handed to the adapter when it is built, and onItemClick reads it by adapter
     * position to get the tapped notification's id and order_id.
     */
    internal var notificationModels = ArrayList<NotificationModel>()
    internal lateinit var linearLayoutManager: LinearLayoutManager
    lateinit var notification: LinearLayout
    lateinit var settings: LinearLayout
    lateinit var home: LinearLayout
    lateinit var chats: LinearLayout
    lateinit var profile: LinearLayout
    lateinit var terms: LinearLayout
    lateinit var call_us: LinearLayout
    lateinit var about_app: LinearLayout
    lateinit var logout: Button
    lateinit var image:CircleImageView
    lateinit var name:TextView
    lateinit var address:TextView
    lateinit var categories:LinearLayout
    /**
     * Holds the FCM token once the asynchronous fetch started in initializeComponents completes;
     * until then it keeps its initial value.
     */
    var deviceID= ""
    /**
     * Supplies the layout that the synthetic drawer_layout reference used in sideMenu comes from.
     */
    override fun getLayoutResource(): Int {
        return R.layout.notification
    }

    /**
     * A tap on the delete view sends a delete request for that row; a tap on the row body (lay)
     * opens the linked order, if there is one.
     */
    override fun onItemClick(view: View, position: Int) {
        if (view.id==R.id.delete){
            showProgressDialog(getString(R.string.please_wait))
            val client = Client.client
            if (client != null) {
                val service = client.create(Service::class.java)
                // The arguments are the bearer header, the user id and the notification id; the
                // force-unwraps throw if stored user data or the row lacks them.
                val call = service.delete(
                    "Bearer "+ mSharedPrefManager.userData.token!!,
                    mSharedPrefManager.userData.id!!,
                    notificationModels.get(position).id!!
                )
                call.enqueue(object :Callback<AboutAppResponse>{
                    override fun onFailure(call: Call<AboutAppResponse>, t: Throwable) {
                        CommonUtil.handleException(mContext, t)
                        t.printStackTrace()
                        hideProgressDialog()
                    }

                    override fun onResponse(
                        call: Call<AboutAppResponse>,
                        response: Response<AboutAppResponse>
                    ) {
                        hideProgressDialog()
                        if (response.isSuccessful){
                            // A value of "1" means the server accepted the delete. The list is
                            // then reloaded through getHome rather than edited locally, so the
                            // rows match the server. Any other value shows the server's msg
                            // instead.
                            if (response.body()?.value .equals("1")){
                                CommonUtil.makeToast(mContext, response.body()?.data!!)
                                getHome()

                            }else{
                                CommonUtil.makeToast(mContext, response.body()?.msg)
                            }
                        }
                    }

                })
            }
        }else if (view.id==R.id.lay){
            // Rows whose order_id is 0 ignore the tap; any other id is passed to
            // OrderDetailsActivity under the "id" extra.
            if (notificationModels.get(position).order_id !=0){
                val intent = Intent(this@NotificationActivity,OrderDetailsActivity::class.java)
                intent.putExtra("id",notificationModels.get(position).order_id)
                startActivity(intent)
            }
        }
    }

    override fun initializeComponents() {
        // The token arrives on a later callback. On failure a warning is logged and deviceID is
        // left unchanged.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w("TAG", "Fetching FCM registration token failed", task.exception)
                return@OnCompleteListener
            }

            // Get new FCM registration token
            val token = task.result

            deviceID = token
            Log.e("device", deviceID)
        })
        menu = findViewById(R.id.menu)
        title = findViewById(R.id.title)
        back = findViewById(R.id.back)
        // Back starts MainActivity and finishes this screen rather than returning to whatever
        // screen was below it.
        back.setOnClickListener {
            startActivity(Intent(this@NotificationActivity, MainActivity::class.java))
            finish()
        }
        title.setText(getString(R.string.notification))
        // sideMenu must run after menu is found here, because it sets menu's click listener.
        sideMenu()
        rv_recycle = findViewById(R.id.rv_recycle)
        layNoInternet = findViewById(R.id.lay_no_internet)
        layNoItem = findViewById(R.id.lay_no_item)
        tvNoContent = findViewById(R.id.tv_no_content)
        swipeRefresh = findViewById(R.id.swipe_refresh)
        // Vertical and not reversed, so the first notification in the data sits at the top.
        linearLayoutManager = LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)
        notificationAdapter =
            NotificationAdapter(mContext, notificationModels, R.layout.recycler_notifications)
        notificationAdapter.setOnItemClickListener(this@NotificationActivity)
        rv_recycle.setLayoutManager(linearLayoutManager)
        rv_recycle.setAdapter(notificationAdapter)
        swipeRefresh!!.setColorSchemeResources(
            R.color.colorPrimary,
            R.color.colorPrimaryDark,
            R.color.colorAccent
        )

        // A pull reloads through getHome, whose callbacks stop the refresh spinner on both success
        // and failure.
        swipeRefresh!!.setOnRefreshListener {
            getHome()
        }
        // The first load happens only after the adapter and the refresh layout are set up, since
        // the callbacks use both.
        getHome()
    }
    fun sideMenu(){
        // Applies the same settings to both drawer edges. The later setRadius calls with 0f
        // replace the earlier 100f, so the final radius is 0.
        drawer_layout.useCustomBehavior(Gravity.START)
        drawer_layout.useCustomBehavior(Gravity.END)
        drawer_layout.setRadius(Gravity.START, 100f)
        drawer_layout.setRadius(Gravity.END, 100f)
        drawer_layout.setViewScale(Gravity.START, 0.95f)
        drawer_layout.setViewScale(Gravity.END, 0.95f)
        drawer_layout.setViewElevation(Gravity.START, 0f)
        drawer_layout.setViewElevation(Gravity.END, 0f)
        drawer_layout.setDrawerElevation(Gravity.START, 100f)
        drawer_layout.setDrawerElevation(Gravity.END, 100f)
        drawer_layout.setContrastThreshold(3f)
        drawer_layout.setRadius(Gravity.START, 0f)
        drawer_layout.setRadius(Gravity.END, 0f)
        about_app = drawer_layout.findViewById(R.id.about_app)
        about_app.setOnClickListener {
            startActivity(Intent(this@NotificationActivity,AboutAppActivity::class.java))
        }
        terms = drawer_layout.findViewById(R.id.terms)
        terms.setOnClickListener {
            startActivity(Intent(this@NotificationActivity,TermsActivity::class.java))
        }
        call_us = drawer_layout.findViewById(R.id.call_us)
        call_us.setOnClickListener {
            startActivity(Intent(this@NotificationActivity,CallUsActivity::class.java))
        }
        settings = drawer_layout.findViewById(R.id.settings)
        settings.setOnClickListener {
            startActivity(Intent(this@NotificationActivity,SettingsActivity::class.java))
        }
        chats = drawer_layout.findViewById(R.id.chats)
        chats.setOnClickListener {
            startActivity(Intent(this@NotificationActivity,ChatsActivity::class.java))
        }
        profile = drawer_layout.findViewById(R.id.profile)
        profile.setOnClickListener {
            startActivity(Intent(this@NotificationActivity,ProfileActivity::class.java))
        }
        notification = drawer_layout.findViewById(R.id.notifications)
        // Notifications is the current screen, so its drawer entry only closes the drawer.
        notification.setOnClickListener {
            drawer_layout.closeDrawer(Gravity.START)
        }
        image = drawer_layout.findViewById(R.id.image)
        name = drawer_layout.findViewById(R.id.name)
        address = drawer_layout.findViewById(R.id.address)
        // Fills the drawer header from stored user data; name is force-unwrapped, while avatar and
        // email are passed as they are.
        Glide.with(mContext).asBitmap().load(mSharedPrefManager.userData.avatar).into(image)
        name.setText(mSharedPrefManager.userData.name!!)
        address.setText(mSharedPrefManager.userData.email)
        categories = drawer_layout.findViewById(R.id.categories)
        categories.setOnClickListener {
            startActivity(Intent(this@NotificationActivity,ProviderCategoriesActivity::class.java))
        }
        menu.setOnClickListener {
            drawer_layout.openDrawer(Gravity.START)
        }
        home = drawer_layout.findViewById(R.id.home)
        home.setOnClickListener {
            startActivity(Intent(this@NotificationActivity,MainActivity::class.java ))
        }
        logout = drawer_layout.findViewById(R.id.logout)
        logout.setOnClickListener {
            logout()
        }
    }
    /**
     * Fetches this user's notifications and replaces the adapter's contents with them, showing the
     * empty or no-internet panel as needed.
     */
    fun getHome() {

        showProgressDialog(getString(R.string.please_wait))
        // Both panels are hidden before the request so that a panel from the previous load does
        // not stay on screen over new results.
        layNoInternet!!.visibility = View.GONE
        layNoItem!!.visibility = View.GONE
        val client = Client.client
        if (client != null) {
            val service = client.create(Service::class.java)
            val call = service.Notifications(
                "Bearer "+mSharedPrefManager.userData.token!!,
                mSharedPrefManager.userData.id!!)
            call.enqueue(object : Callback<NotificationResponse> {
                override fun onResponse(
                    call: Call<NotificationResponse>,
                    response: Response<NotificationResponse>
                ) {
                    // The spinner and the dialog are cleared before any checks, so they stop even
                    // when the body turns out not to be a success.
                    swipeRefresh!!.setRefreshing(false)
                    hideProgressDialog()
                    if (response.isSuccessful) {
                        // The try block catches exceptions, including those from the body and data
                        // force-unwraps, and only prints them; the adapter then keeps its previous
                        // rows.
                        try {
                            if (response.body()?.value.equals("1")) {
                                val gson = Gson()
                                Log.e("myJobs", gson.toJson(response.body()!!.data))
                                // An empty list shows the no-item panel, and empties the
                                // adapter too.
                                if (response.body()!!.data!!.isEmpty()) {
                                    // updateAll is called in both branches, so an empty result
                                    // also clears rows left from an earlier load.
                                    notificationAdapter.updateAll(response.body()!!.data!!)
                                    layNoInternet!!.visibility = View.GONE
                                    layNoItem!!.visibility = View.VISIBLE
                                    tvNoContent!!.setText(R.string.content_not_found_you_can_still_search_the_app_freely)
                                } else {
                                    notificationAdapter.updateAll(response.body()!!.data!!)
                                }
                            } else {
                                // A value other than "1" leaves the list unchanged and shows only
                                // the server's msg.
                                CommonUtil.makeToast(mContext,response.body()?.msg)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

                // A transport failure shows the no-internet panel and hides the empty panel, so
                // only one of the two is visible.
                override fun onFailure(call: Call<NotificationResponse>, t: Throwable) {
                    CommonUtil.handleException(mContext, t)
                    t.printStackTrace()
                    layNoInternet!!.visibility = View.VISIBLE
                    layNoItem!!.visibility = View.GONE
                    swipeRefresh!!.setRefreshing(false)
                    hideProgressDialog()
                    val gson = Gson()
                    Log.e("response", gson.toJson(t))
                }
            })
        }
    }
    /**
     * Sends deviceID, the platform string "android" and the app language along with the
     * credentials.
     */
    fun logout(){
        showProgressDialog(getString(R.string.please_wait))
        val client = Client.client
        if (client != null) {
            val service = client.create(Service::class.java)
            val call = service.logOut(
                "Bearer "+mSharedPrefManager.userData.token!!,
                mSharedPrefManager.userData.id!!,
                deviceID,
                "android",
                mLanguagePrefManager.appLanguage
            )
            call.enqueue(object : Callback<AboutAppResponse> {
                override fun onFailure(call: Call<AboutAppResponse>, t: Throwable) {
                    CommonUtil.handleException(mContext, t)
                    t.printStackTrace()
                    hideProgressDialog()
                }

                override fun onResponse(
                    call: Call<AboutAppResponse>,
                    response: Response<AboutAppResponse>
                ) {
                    hideProgressDialog()
                    if (response.isSuccessful) {
                        // For the nullable String here, == gives the same result as the equals
                        // call used in the other callbacks.
                        if (response.body()?.value == "1") {
                            // Login status and stored user data are cleared before SplashActivity
                            // starts, and this screen is finished.
                            mSharedPrefManager.setLoginStatus(false)
                            mSharedPrefManager.Logout()
                            CommonUtil.makeToast(applicationContext, response.body()?.data!!)
                            startActivity(Intent(this@NotificationActivity, SplashActivity::class.java))
                            finish()
                        } else {
                            CommonUtil.makeToast(
                                applicationContext,
                                response.body()?.msg
                            )
                        }
                    }
                }

            })
        }
    }
}
