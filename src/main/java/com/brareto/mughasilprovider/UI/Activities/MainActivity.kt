/*
 * Runs the home screen of the provider app: it shows order counts per status, a side drawer, and
 * the signed-in user's profile, and while in the foreground it reports the device location to the
 * server once a minute. On setup it starts the count and profile requests, builds the drawer and
 * wires each count tile to OrdersActivity with a status extra. onResume starts a Timer whose ticks
 * go through getLocationWithPermission and then getCurrentLocation, which geocodes the position
 * and sends it with updateLat. onPause stops that timer and passes the last coordinates and
 * address to ProfileService. A back press sends an inactive flag through Activate, and a "1"
 * answer ends the whole task.
 */
package com.brareto.mughasilprovider.UI.Activities

import android.Manifest
import android.content.Intent
import android.location.Geocoder
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.brareto.mughasilprovider.Base.Parent_Activity
import com.brareto.mughasilprovider.Client
import com.brareto.mughasilprovider.GPS.GPSTracker
import com.brareto.mughasilprovider.GPS.GpsTrakerListener
import com.brareto.mughasilprovider.Models.AboutAppResponse
import com.brareto.mughasilprovider.Models.BaseResponse
import com.brareto.mughasilprovider.Models.MainResponse
import com.brareto.mughasilprovider.Models.UserResponse
import com.brareto.mughasilprovider.Network.Service
import com.brareto.mughasilprovider.R
import com.brareto.mughasilprovider.Uitls.CommonUtil
import com.brareto.mughasilprovider.Uitls.DialogUtil
import com.brareto.mughasilprovider.Uitls.PermissionUtils
import com.bumptech.glide.Glide
import com.google.firebase.messaging.FirebaseMessaging

import de.hdodenhof.circleimageview.CircleImageView

import java.io.IOException
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.activity_main.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements GpsTrakerListener so that each GPSTracker built in getLocationWithPermission can
 * report back here; the token, id and language sent by every request are read from the shared
 * preference managers.
 */
class MainActivity : Parent_Activity(), GpsTrakerListener {
    lateinit var menu: ImageView
    lateinit var notify: ImageView
    lateinit var photo: CircleImageView
    /**
     * Holds the longitude as text, set only in getCurrentLocation; mLat holds the latitude the
     * same way, and both stay empty until a fix with non-zero coordinates arrives.
     */
    var mLang = ""
    var mLat = ""
    /**
     * The first address line from the last successful geocode. onPause sends it, so it can be
     * empty or left over from an earlier lookup while mLat is already set.
     */
    var result = ""
    lateinit var user_name: TextView
    lateinit var date: TextView
    lateinit var new_order: TextView
    lateinit var current_order: TextView
    lateinit var canceled_order: TextView
    lateinit var finished_order: TextView
    lateinit var deleted_order: TextView
    lateinit var new_lay: LinearLayout
    lateinit var pending_lay: LinearLayout
    lateinit var canceled_lay: LinearLayout
    lateinit var finished_lay: LinearLayout
    lateinit var deleted_lay: LinearLayout
    lateinit var profile: LinearLayout
    lateinit var home: LinearLayout
    lateinit var about_app: LinearLayout
    lateinit var terms: LinearLayout
    lateinit var call_us: LinearLayout
    lateinit var orders: LinearLayout
    lateinit var chats: LinearLayout
    lateinit var notification: LinearLayout
    lateinit var settings: LinearLayout
    lateinit var categories: LinearLayout
    lateinit var image: CircleImageView
    lateinit var name: TextView
    lateinit var address: TextView
    lateinit var logout: Button
    /**
     * Kept so that each timer tick can dismiss the previous GPS alert before showing a new one.
     */
    private var mAlertDialog: AlertDialog? = null

    var swipeRefresh: SwipeRefreshLayout? = null
    internal lateinit var gps: GPSTracker
    internal lateinit var geocoder: Geocoder
    /**
     * Set by onStartTracker; until then onTrackerSuccess leaves the progress dialog alone.
     */
    internal var startTracker = false
    /**
     * Hides the progress dialog only after the tracker has signalled a start and both coordinates
     * differ from 0.0, so a zero fix keeps the dialog up.
     */
    override fun onTrackerSuccess(lat: Double?, lng: Double?) {
        if (startTracker && lat != 0.0 && lng != 0.0) {
            hideProgressDialog()
        }
    }

    override fun onStartTracker() {
        startTracker = true
    }

    private lateinit var timer: Timer
    private val noDelay: Long = 0
    /**
     * 1000 ms times 60 gives 60000 ms, the period between location ticks.
     */
    private val everyMinute = (1000 * 60).toLong()
    override fun onResume() {
        super.onResume()
        // onResume can run many times in the activity's life, so any timer left from before is
        // cancelled first and only one schedule stays active.
        if (::timer.isInitialized) {
            timer.cancel()
        }
        timer = Timer() // At this line a new Thread will be created
        // Timer runs its task on a background thread. The work is posted with runOnUiThread
        // because it builds GPSTracker and may request permissions or show dialogs. The first run
        // happens at once (delay 0), then every minute.
        timer.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    Log.e("rrr", "rrrrrr")
                    getLocationWithPermission()
                }
            }
        }, noDelay, everyMinute)
    }

        /**
         * Location ticks stop while the screen is not in the foreground.
         */
        override fun onPause() {
            super.onPause()
            timer.cancel()   // onResume starts a new one
            // Passes the reporting on to ProfileService only once a fix has been stored. The
            // extras carry the address text and both coordinates as strings.
            if (mLat.isNotEmpty()) startService(Intent(this, ProfileService::class.java).putExtra("result", result).putExtra("mLat", mLat).putExtra("mLang", mLang))
        }

        override fun getLayoutResource(): Int {
            return R.layout.activity_main
        }

    override fun initializeComponents() {

        // The FCM token arrives asynchronously. Until it does, or if the task fails, deviceID
        // stays empty, and logout sends whatever value it holds at that moment.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w("TAG", "Fetching FCM registration token failed", task.exception)
                return@addOnCompleteListener
            }

            // Get new FCM registration token
            deviceID = task.result

            Log.e("device", deviceID)

        }
        menu = findViewById(R.id.menu)
        notify = findViewById(R.id.notify)
        photo = findViewById(R.id.photo)
        user_name = findViewById(R.id.user_name)
        date = findViewById(R.id.date)
        new_lay = findViewById(R.id.new_lay)
        new_order = findViewById(R.id.new_order)
        pending_lay = findViewById(R.id.pending_lay)
        current_order = findViewById(R.id.current_order)
        canceled_lay = findViewById(R.id.canceled_lay)
        canceled_order = findViewById(R.id.canceled_order)
        finished_lay = findViewById(R.id.finished_lay)
        finished_order = findViewById(R.id.finished_order)
        deleted_lay = findViewById(R.id.deleted_lay)
        deleted_order = findViewById(R.id.deleted_order)
        swipeRefresh = findViewById(R.id.swipe_refresh)
        // Formats today's date with the pattern's full weekday and month names in the default
        // locale.
        date.setText(
            LocalDateTime.now().format(
                DateTimeFormatter.ofPattern(
                    "EEEE ,dd MMMM yyyy"
                )
            ).toString()
        )
        notify.setOnClickListener(View.OnClickListener {
            startActivity(
                Intent(
                    this@MainActivity,
                    NotificationActivity::class.java
                )
            )
        })
        sideMenu()
        Profile()
        swipeRefresh!!.setColorSchemeResources(
            R.color.colorPrimary,
            R.color.colorPrimaryDark,
            R.color.colorAccent
        )
        // A pull-to-refresh reruns the same count request; Count clears the spinner in both of its
        // callbacks.
        swipeRefresh!!.setOnRefreshListener { Count() }
        Count()
        // Each tile opens OrdersActivity with the status whose count it shows, then finishes this
        // screen so it is not left below on the back stack.
        new_lay.setOnClickListener { v: View? ->
            val intent = Intent(this@MainActivity, OrdersActivity::class.java)
            intent.putExtra("status", "current")
            startActivity(intent)
            finish()
        }
        pending_lay.setOnClickListener { v: View? ->

            val intent = Intent(this@MainActivity, OrdersActivity::class.java)
            intent.putExtra("status", "pending")
            startActivity(intent)
            finish()

        }
        canceled_lay.setOnClickListener { v: View? ->

            val intent = Intent(this@MainActivity, OrdersActivity::class.java)
            intent.putExtra("status", "refuse")
            startActivity(intent)
            finish()

        }
        finished_lay.setOnClickListener { v: View? ->

            val intent = Intent(this@MainActivity, OrdersActivity::class.java)
            intent.putExtra("status", "accepted")
            startActivity(intent)
            finish()

        }
        deleted_lay.setOnClickListener {

            val intent = Intent(this@MainActivity, OrdersActivity::class.java)
            intent.putExtra("status", "deleted_provider")
            startActivity(intent)
            finish()

        }
    }

    fun sideMenu() {
        // Both sides are configured alike. Only the START drawer is opened by the menu button and
        // closed by the home item.
        drawer_layout.useCustomBehavior(GravityCompat.START) //for left drawer
        drawer_layout.useCustomBehavior(GravityCompat.END) //for right drawer
        drawer_layout.setRadius(GravityCompat.START, 50f)
        drawer_layout.setRadius(GravityCompat.END, 50f)
        drawer_layout.setViewScale(GravityCompat.START, .95f) //set height scale for main view (0f to 1f)
        drawer_layout.setViewScale(GravityCompat.END, .95f) //set height scale for main view (0f to 1f)
        drawer_layout.setViewElevation(GravityCompat.START, 0f) //set main view elevation when drawer open (dimension)
        drawer_layout.setViewElevation(GravityCompat.END, 0f) //set main view elevation when drawer open (dimension)
        drawer_layout.setDrawerElevation(GravityCompat.START, 50f) //to set drawer elevation (dimension)
        drawer_layout.setDrawerElevation(GravityCompat.END, 50f) //to set drawer elevation (dimension)
        drawer_layout.setContrastThreshold(3f)
        // These 0f radius calls come after the 50f ones above, so the drawers end with a radius of
        // 0.
        drawer_layout.setRadius(GravityCompat.START, 0f)
        drawer_layout.setRadius(GravityCompat.END, 0f)

        about_app = drawer_layout.findViewById(R.id.about_app)
        about_app.setOnClickListener(View.OnClickListener {
            startActivity(
                Intent(
                    this@MainActivity,
                    AboutAppActivity::class.java
                )
            )
        })
        terms = drawer_layout.findViewById(R.id.terms)
        terms.setOnClickListener(View.OnClickListener {
            startActivity(
                Intent(
                    this@MainActivity,
                    TermsActivity::class.java
                )
            )
        })
        call_us = drawer_layout.findViewById(R.id.call_us)
        call_us.setOnClickListener(View.OnClickListener {
            startActivity(
                Intent(
                    this@MainActivity,
                    CallUsActivity::class.java
                )
            )
        })
        settings = drawer_layout.findViewById(R.id.settings)
        settings.setOnClickListener(View.OnClickListener {
            startActivity(
                Intent(
                    this@MainActivity,
                    SettingsActivity::class.java
                )
            )
        })
        chats = drawer_layout.findViewById(R.id.chats)
        chats.setOnClickListener(View.OnClickListener {
            startActivity(
                Intent(
                    this@MainActivity,
                    ChatsActivity::class.java
                )
            )
        })

        profile = drawer_layout.findViewById(R.id.profile)
        profile.setOnClickListener(View.OnClickListener {
            startActivity(
                Intent(
                    this@MainActivity,
                    ProfileActivity::class.java
                )
            )
        })
        notification = drawer_layout.findViewById(R.id.notifications)
        notification.setOnClickListener(View.OnClickListener {
            startActivity(
                Intent(
                    this@MainActivity,
                    NotificationActivity::class.java
                )
            )
        })
        image = drawer_layout.findViewById(R.id.image)
        name = drawer_layout.findViewById(R.id.name)
        address = drawer_layout.findViewById(R.id.address)
        // The drawer header is first filled from the user data cached in preferences. Profile
        // later reloads the avatar from the server's answer.
        Glide.with(mContext).asBitmap().load(mSharedPrefManager.userData.avatar)
            .into(image)
        // The !! throws if the cached user has no name, so setup needs a stored user with a name.
        name.text = mSharedPrefManager.userData.name!!
        address.text = mSharedPrefManager.userData.email
        menu.setOnClickListener(View.OnClickListener { drawer_layout.openDrawer(GravityCompat.START) })
        categories = drawer_layout.findViewById(R.id.categories)
        categories.setOnClickListener(View.OnClickListener {
            startActivity(
                Intent(
                    this@MainActivity,
                    ProviderCategoriesActivity::class.java
                )
            )
        })
        home = drawer_layout.findViewById(R.id.home)
        home.setOnClickListener(View.OnClickListener { drawer_layout.closeDrawer(GravityCompat.START) })
        logout = drawer_layout.findViewById(R.id.logout)
        logout.setOnClickListener(View.OnClickListener { logout() })
    }

    /**
     * Fetches the five order counts. It shows the progress dialog, and both callbacks hide it and
     * stop the refresh spinner. An HTTP error response changes no text and shows no toast.
     */
    fun Count() {
        showProgressDialog(getString(R.string.please_wait))
        val service =
            Client.getClient()?.create(Service::class.java)
        service?.CountOrders(
            ("Bearer " + mSharedPrefManager.userData.token!!),
            mSharedPrefManager.userData.id!!
        )
            ?.enqueue(object : Callback<MainResponse> {
                override fun onResponse(
                    call: Call<MainResponse>,
                    response: Response<MainResponse>
                ) {
                    swipeRefresh!!.isRefreshing = false
                    hideProgressDialog()
                    if (response.isSuccessful) {
                        if (response.body()?.value.equals("1")) {
                            // Each count TextView is paired with the tile whose click opens that
                            // status. For example, current_order sits in pending_lay and shows
                            // data.pending. A null count is printed as "null" before the fixed
                            // label.
                            new_order.text =
                                "${response.body()?.data?.current}   طلب   "
                            current_order.text =
                                "${response.body()?.data?.pending}   طلب   "
                            canceled_order.text =
                                "${response.body()?.data?.refuse}   طلب   "
                            finished_order.text =
                                "${response.body()?.data?.accepted}   طلب   "
                            deleted_order.text =
                                "${response.body()?.data?.deleted}   طلب   "
                        } else {

                            // A successful HTTP answer whose value is not "1" shows the server's
                            // message instead of counts.
                            CommonUtil.makeToast(mContext, response.body()?.msg)
                        }
                    }
                }

                override fun onFailure(
                    call: Call<MainResponse>,
                    t: Throwable
                ) {
                    CommonUtil.handleException(mContext, t)
                    t.printStackTrace()
                    swipeRefresh!!.isRefreshing = false
                    hideProgressDialog()
                }
            })
    }

    /**
     * Ends the server session for this device: it sends the token, id, the FCM deviceID, the
     * platform string "android" and the app language.
     */
    fun logout() {
        showProgressDialog(getString(R.string.please_wait))
        val service =
            Client.getClient()?.create(Service::class.java)
        service?.logOut(
            ("Bearer " + mSharedPrefManager.userData.token!!),
            mSharedPrefManager.userData.id!!,
            deviceID, "android",
            mLanguagePrefManager.appLanguage
        )
            ?.enqueue(object : Callback<AboutAppResponse> {
                override fun onResponse(
                    call: Call<AboutAppResponse>,
                    response: Response<AboutAppResponse>
                ) {
                    hideProgressDialog()
                    if (response.isSuccessful) {
                        if (response.body()?.value.equals("1")) {
                            // The login flag is cleared before Logout and before SplashActivity
                            // starts, so the splash screen sees a logged-out state.
                            mSharedPrefManager.setLoginStatus(false)
                            mSharedPrefManager.Logout()
                            // The !! requires the success body to carry a data message; without
                            // one this throws before navigation.
                            CommonUtil.makeToast(applicationContext, response.body()?.data!!)
                            startActivity(
                                Intent(
                                    this@MainActivity,
                                    SplashActivity::class.java
                                )
                            )
                            finish()

                        } else {
                            CommonUtil.makeToast(applicationContext, response.body()?.msg)
                            // This branch also clears the login state and opens the splash screen
                            // when the server does not return "1". The local session ends either
                            // way, and this screen closes with it. On a network failure the session
                            // is kept.
                            mSharedPrefManager.setLoginStatus(false)
                            mSharedPrefManager.Logout()
                            startActivity(
                                Intent(
                                    this@MainActivity,
                                    SplashActivity::class.java
                                )
                            )
                            finish()

                        }
                    }
                }

                override fun onFailure(
                    call: Call<AboutAppResponse>,
                    t: Throwable
                ) {
                    // Only the progress dialog is hidden here. The user stays on this screen,
                    // still logged in.
                    CommonUtil.handleException(mContext, t)
                    t.printStackTrace()

                    hideProgressDialog()
                }
            })
    }

    /**
     * The default back handling runs first, then Activate reports the provider as inactive.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        Activate()
    }

    /**
     * Loads the current profile. It shows no dialog of its own, but its callbacks hide the one
     * Count shows, so whichever answer comes first removes it.
     */
    fun Profile() {

        val service =
            Client.getClient()?.create(Service::class.java)
        service?.getProfile(
            ("Bearer " + mSharedPrefManager.userData.token!!),
            mSharedPrefManager.userData.id!!,
            mLanguagePrefManager.appLanguage
        )
            ?.enqueue(object : Callback<UserResponse> {
                override fun onResponse(
                    call: Call<UserResponse>,
                    response: Response<UserResponse>
                ) {
                    hideProgressDialog()
                    // An HTTP error leaves body() null, so value compares unequal to "1" and the
                    // else branch shows a null message.
                    if (response.body()?.value.equals("1")) {
                        // The server copy replaces the cached user, so later requests and the
                        // drawer use the fresh token, name and avatar.
                        mSharedPrefManager.setUserData(response.body()!!.data!!)
                        Glide.with(mContext)
                            .asBitmap().load(mSharedPrefManager.userData.avatar).into(image)
                        Glide.with(mContext)
                            .asBitmap().load(mSharedPrefManager.userData.avatar).into(
                                photo
                            )
                        // The avatar goes to both the drawer image and the header photo. The name
                        // is set only on the header, and the drawer name keeps its cached value.
                        user_name.text = response.body()!!.data!!.name!!

                    } else {
                        CommonUtil.makeToast(mContext, response.body()?.msg)
                    }
                }

                override fun onFailure(
                    call: Call<UserResponse>,
                    t: Throwable
                ) {
                    CommonUtil.handleException(mContext, t)
                    t.printStackTrace()

                    hideProgressDialog()
                }
            })
    }

    /**
     * Written by the FCM token callback and read only by logout.
     */
    var deviceID = ""
    /**
     * Called once per timer tick. Location is read only when both fine and coarse permissions are
     * held, or when the version check fails.
     */
    fun getLocationWithPermission() {
        // A new tracker is built on every tick, with this activity as its listener.
        gps = GPSTracker(mContext, this)

        if (PermissionUtils.canMakeSmores(Build.VERSION_CODES.LOLLIPOP_MR1)
        ) {
            // Both permissions must be granted. If either is missing, no location is read on this
            // tick.
            if (PermissionUtils.hasPermissions(
                    mContext,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) && PermissionUtils.hasPermissions(
                    mContext,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            ) {
                getCurrentLocation()
                Log.e("GPS", "2")
            } else {
                CommonUtil.PrintLogE("Permission not granted")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The request code is 800. Because the timer keeps firing, the next tick
                    // checks the permissions again.
                    requestPermissions(PermissionUtils.GPS_PERMISSION, 800)
                    Log.e("GPS", "1")
                }
            }
        } else {
            Log.e("GPS", "3")
            getCurrentLocation()
        }
    }

    /**
     * Needs gps to be set by getLocationWithPermission first, since the lateinit field is read at
     * once.
     */
    internal fun getCurrentLocation() {

        gps.location
        // When the tracker reports it cannot get a location, a dialog offers the system location
        // settings instead of a fix.
        if (!gps.canGetLocation()) {
            mAlertDialog?.dismiss()   // the previous tick's dialog, so only one stays on screen
            mAlertDialog = DialogUtil.showAlertDialog(mContext, getString(R.string.gps_detecting)
            ) { dialog, which ->
                mAlertDialog?.dismiss()
                // Request code 300. A later tick picks up the new setting, because every tick
                // re-reads the tracker.
                startActivityForResult(
                    Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    300
                )
            }
        } else {

            // A fix of exactly 0.0 in either coordinate is dropped without a message, and the next
            // tick tries again.
            if (gps.latitude != 0.0 && gps.longitude != 0.0) {


                // The coordinates are stored as strings before the lookup, so onPause can pass
                // them on even if geocoding later fails.
                mLat = gps.latitude.toString()
                mLang = gps.longitude.toString()
                geocoder = Geocoder(this, Locale.getDefault())

                // The lookup is network I/O, so it runs on its own thread; toasts go back to the
                // UI thread.
                Thread {
                    try {
                        val addresses =
                            geocoder.getFromLocation(mLat.toDouble(), mLang.toDouble(), 1)!!
                        if (!addresses.isEmpty()) {
                            // The address line is written from the worker thread and read later on
                            // the UI thread by onPause.
                            result = addresses[0].getAddressLine(0)
                            Log.e("address", result)
                            val service =
                                Client.getClient()?.create(Service::class.java)
                            // Sends the address text with both coordinates. enqueue is
                            // asynchronous, so calling it from this worker thread is allowed.
                            service?.updateLat(
                                "Bearer " + mSharedPrefManager.userData.token!!,
                                mSharedPrefManager.userData.id!!,
                                mLanguagePrefManager.appLanguage, result, mLat, mLang
                            )
                                ?.enqueue(object : Callback<UserResponse> {
                                    override fun onResponse(
                                        call: Call<UserResponse>,
                                        response: Response<UserResponse>
                                    ) {
                                        if (response.isSuccessful) {
                                            if (response.body()?.value.equals("1")) {
                                                // On "1" the returned user replaces the cached one,
                                                // the same as in Profile. A failure here only logs
                                                // and reports the exception.
                                                mSharedPrefManager.setUserData(response.body()!!.data!!)

                                            }
                                        }
                                    }

                                    override fun onFailure(call: Call<UserResponse>, t: Throwable) {
                                        CommonUtil.handleException(mContext, t)
                                        t.printStackTrace()

                                    }
                                })
                        } else {
                            // An empty result list is treated like an I/O failure, and both show
                            // the same detect_location toast.
                            runOnUiThread {
                                Toast.makeText(
                                    mContext,
                                    resources.getString(R.string.detect_location),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    } catch (e: IOException) {
                        // Only IOException is caught. Other exceptions from the lookup or the
                        // request setup are not handled in this thread.
                        runOnUiThread { Toast.makeText(mContext, resources.getString(R.string.detect_location), Toast.LENGTH_SHORT).show() }
                    }
                }.start()
            }
        }
    }
    /**
     * Sends 0 as the active flag. On a "1" answer the timer is stopped and the whole task closes.
     */
    fun Activate() {
        // Uses the same token and id as the other requests, with the flag fixed at 0.
        showProgressDialog(getString(R.string.please_wait))
        val service =
            Client.getClient()?.create(Service::class.java)
        service?.Active(
            ("Bearer " + mSharedPrefManager.userData.token!!),
            mSharedPrefManager.userData.id!!, 0
        )
            ?.enqueue(object : Callback<BaseResponse> {
                override fun onResponse(
                    call: Call<BaseResponse>,
                    response: Response<BaseResponse>
                ) {
                    hideProgressDialog()
                    if (response.isSuccessful) {
                        if (response.body()?.value.equals("1")) {
                            // Stopping the timer before finishAffinity keeps location ticks from
                            // firing after the task closes. purge clears the cancelled tasks from
                            // its queue.
                            timer.cancel()
                            timer.purge()
                            finishAffinity()
                        }
                    }
                }

                override fun onFailure(
                    call: Call<BaseResponse>,
                    t: Throwable
                ) {
                    // On failure, or on any answer other than "1", the timer keeps running and the
                    // activity stays open.
                    hideProgressDialog()
                    CommonUtil.handleException(mContext, t)
                    t.printStackTrace()

                }
            })
    }
    }
