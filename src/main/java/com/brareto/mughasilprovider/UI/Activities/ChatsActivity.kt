/*
 * Shows the signed-in provider's list of conversations inside a screen with a side navigation
 * drawer. initializeComponents asks Firebase for the messaging token in the background, binds the
 * views, sets up the drawer through sideMenu, connects the RecyclerView to a ConversationsAdapter
 * built over chatModels, and then loads data with getHome. getHome is also the pull-to-refresh
 * action: it calls the Conversations endpoint with the stored bearer token and user id, fills the
 * adapter and switches between the no-internet and no-item overlays. Tapping a row opens
 * ChatActivity for that conversation. The drawer's logout button calls logout, which sends the
 * token held in deviceID and then returns to SplashActivity.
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

import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.brareto.mughasilprovider.Base.Parent_Activity
import com.brareto.mughasilprovider.Client
import com.brareto.mughasilprovider.Listeners.OnItemClickListener
import com.brareto.mughasilprovider.Models.AboutAppResponse
import com.brareto.mughasilprovider.Models.ChatsModel
import com.brareto.mughasilprovider.Models.ChatsResponse
import com.brareto.mughasilprovider.Network.Service
import com.brareto.mughasilprovider.R
import com.brareto.mughasilprovider.UI.Adapters.ConversationsAdapter
import com.brareto.mughasilprovider.Uitls.CommonUtil
import com.bumptech.glide.Glide
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.infideap.drawerbehavior.AdvanceDrawerLayout

import de.hdodenhof.circleimageview.CircleImageView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as its own row click listener, so the adapter reports taps back to onItemClick with the
 * tapped position.
 */
class ChatsActivity : Parent_Activity(), OnItemClickListener {
    lateinit var chats: LinearLayout
    lateinit var menu: ImageView
    lateinit var home: LinearLayout
    lateinit var settings: LinearLayout
    lateinit var profile: LinearLayout
    lateinit var title: TextView
    lateinit var notification: LinearLayout
    lateinit var call_us: LinearLayout
    lateinit var terms: LinearLayout
    lateinit var about_app: LinearLayout
    lateinit var image: CircleImageView
    lateinit var name: TextView
    lateinit var address: TextView
    lateinit var categories: LinearLayout
    lateinit var logout: Button
    /**
     * The adapter is built over this list, and onItemClick reads conversation fields from it by
     * row position, so a position is assumed to index the same item the adapter is showing.
     */
    internal var chatModels=ArrayList<ChatsModel>()
    internal lateinit var linearLayoutManager: LinearLayoutManager
    internal lateinit var conversationsAdapter: ConversationsAdapter
    lateinit var rv_recycle: RecyclerView
    var swipeRefresh: SwipeRefreshLayout? = null
    internal var tvNoContent: TextView? = null
    internal var layNoInternet: RelativeLayout? = null
    internal var layNoItem: RelativeLayout? = null
    /**
     * Holds the messaging token once the background request succeeds; until then, or if that
     * request fails, it keeps its initial value, and logout sends whatever is here at the time it
     * runs.
     */
    var deviceID :String = ""
    override fun initializeComponents() {
        // The token arrives asynchronously, so the views and the first getHome call below are set
        // up without waiting for it.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w("TAG", "Fetching FCM registration token failed", task.exception)
                return@addOnCompleteListener
            }

            // Get new FCM registration token
            val token = task.result

            // The `!!` throws inside the listener if a successful task still has no result.
            deviceID = token!!

        }
        title=findViewById(R.id.title)
        menu=findViewById(R.id.menu)
        title.setText(getString(R.string.chats))
        sideMenu()
        rv_recycle = findViewById(R.id.rv_recycle)
        layNoInternet = findViewById<RelativeLayout>(R.id.lay_no_internet)
        layNoItem = findViewById<RelativeLayout>(R.id.lay_no_item)
        tvNoContent = findViewById<TextView>(R.id.tv_no_content)
        swipeRefresh = findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)

        // Vertical and not reversed, so the first conversation in the response is drawn at the
        // top.
        linearLayoutManager = LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)
        conversationsAdapter = ConversationsAdapter(
            mContext, chatModels, R.layout.recycler_conversations
        )
        conversationsAdapter.setOnItemClickListener(this)
        rv_recycle.layoutManager = linearLayoutManager
        rv_recycle.adapter = conversationsAdapter
        // The three theme colors cycle in the refresh spinner.
        swipeRefresh!!.setColorSchemeResources(
            R.color.colorPrimary,
            R.color.colorPrimaryDark,
            R.color.colorAccent
        )
        // A pull reruns the same request, which also shows the progress dialog on top of the
        // spinner; both callbacks of getHome turn the spinner off again.
        swipeRefresh!!.setOnRefreshListener {
            getHome()
        }
        // Initial load as soon as the screen is built.
        getHome()
    }
    /**
     * Each call looks up drawer_layout again rather than keeping a reference, and the calls run in
     * order, so a later setting for the same side replaces an earlier one.
     */
    fun sideMenu(){
        findViewById<AdvanceDrawerLayout>(R.id.drawer_layout).useCustomBehavior(Gravity.START) //assign custom behavior for "Left" drawer
        findViewById<AdvanceDrawerLayout>(R.id.drawer_layout).useCustomBehavior(Gravity.END) //assign custom behavior for "Right" drawer
        findViewById<AdvanceDrawerLayout>(R.id.drawer_layout).setRadius(Gravity.START, 100f)
        findViewById<AdvanceDrawerLayout>(R.id.drawer_layout).setRadius(Gravity.END, 100f)
        findViewById<AdvanceDrawerLayout>(R.id.drawer_layout).setViewScale(Gravity.START, 0.95f) //set height scale for main view (0f to 1f)
        findViewById<AdvanceDrawerLayout>(R.id.drawer_layout).setViewScale(Gravity.END, 0.95f) //set height scale for main view (0f to 1f)
        findViewById<AdvanceDrawerLayout>(R.id.drawer_layout).setViewElevation(Gravity.START, 0f) //set main view elevation when drawer open (dimension)
        findViewById<AdvanceDrawerLayout>(R.id.drawer_layout).setViewElevation(Gravity.END, 0f) //set main view elevation when drawer open (dimension)
        findViewById<AdvanceDrawerLayout>(R.id.drawer_layout).setDrawerElevation(Gravity.START, 100f) //set drawer elevation (dimension)
        findViewById<AdvanceDrawerLayout>(R.id.drawer_layout).setDrawerElevation(Gravity.END, 100f) //set drawer elevation (dimension)
        findViewById<AdvanceDrawerLayout>(R.id.drawer_layout).setContrastThreshold(3f) //set maximum of contrast ratio between scrim color and shadow op main view for calculate contrast color (1f to 21f)
        // Both corner radii end up at 0f, because these calls run after the 100f radius set above.
        findViewById<AdvanceDrawerLayout>(R.id.drawer_layout).setRadius(
            Gravity.START,
            0f
        ) //set start container's corner radius (dimension)
        findViewById<AdvanceDrawerLayout>(R.id.drawer_layout).setRadius(
            Gravity.END,
            0f
        )
        // Each drawer entry below opens its own screen, and the current screen stays on the back
        // stack underneath it.
        about_app = findViewById<AdvanceDrawerLayout>(R.id.drawer_layout).findViewById(R.id.about_app)
        about_app.setOnClickListener {
            startActivity(Intent(this, AboutAppActivity::class.java))
        }
        terms = findViewById<AdvanceDrawerLayout>(R.id.drawer_layout).findViewById(R.id.terms)
        terms.setOnClickListener {
            startActivity(Intent(this, TermsActivity::class.java))
        }

        call_us = findViewById<AdvanceDrawerLayout>(R.id.drawer_layout).findViewById(R.id.call_us)
        call_us.setOnClickListener {
            startActivity(Intent(this, CallUsActivity::class.java))
        }
        settings = findViewById<AdvanceDrawerLayout>(R.id.drawer_layout).findViewById(R.id.settings)
        settings.setOnClickListener {
            startActivity(Intent(this,SettingsActivity::class.java))
        }
        // This screen is already the chats screen, so this entry only closes the start drawer.
        chats = findViewById<AdvanceDrawerLayout>(R.id.drawer_layout).findViewById(R.id.chats)
        chats.setOnClickListener {
            findViewById<AdvanceDrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        }
        profile = findViewById<AdvanceDrawerLayout>(R.id.drawer_layout).findViewById(R.id.profile)
        profile.setOnClickListener {
            startActivity(Intent(this,ProfileActivity::class.java))

        }
        notification = findViewById<AdvanceDrawerLayout>(R.id.drawer_layout).findViewById(R.id.notifications)
        notification.setOnClickListener {
            startActivity(Intent(this,NotificationActivity::class.java))

        }
        image = findViewById<AdvanceDrawerLayout>(R.id.drawer_layout).findViewById(R.id.image)
        name = findViewById<AdvanceDrawerLayout>(R.id.drawer_layout).findViewById(R.id.name)
        address = findViewById<AdvanceDrawerLayout>(R.id.drawer_layout).findViewById(R.id.address)
        categories = findViewById<AdvanceDrawerLayout>(R.id.drawer_layout).findViewById(R.id.categories)
        categories.setOnClickListener {
            startActivity(Intent(this, ProviderCategoriesActivity::class.java))

        }
        // The drawer header is filled from the stored user data; the `!!` on name throws while the
        // screen is being built if no name is stored.
        Glide.with(mContext).asBitmap().load(mSharedPrefManager.userData.avatar).into(
            image)
        name.text = mSharedPrefManager.userData.name!!
        address.text = mSharedPrefManager.userData.email
        // The toolbar menu icon opens the same start drawer that the chats entry closes.
        menu.setOnClickListener {
            findViewById<AdvanceDrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
        }

        home = findViewById<AdvanceDrawerLayout>(R.id.drawer_layout).findViewById(R.id.home)
        home.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
        }
        logout = findViewById<AdvanceDrawerLayout>(R.id.drawer_layout).findViewById(R.id.logout)
        logout.setOnClickListener {
            logout()
        }
    }

    /**
     * Sends the row's conversation_id, user_id and lastPage under the extra keys "id", "receiver"
     * and "lastpage", which ChatActivity has to read back with the same keys.
     */
    override fun onItemClick(view: View, position: Int) {
        var intent= Intent(this,ChatActivity::class.java)
        intent.putExtra("id",chatModels.get(position).conversation_id)
        intent.putExtra("receiver",chatModels.get(position).user_id)
        intent.putExtra("lastpage",chatModels.get(position).lastPage)

        startActivity(intent)
    }


    /**
     * Both overlays are hidden before the request so that a result from an earlier call does not
     * stay visible. The token and id are read with `!!`, so missing user data throws before
     * anything is sent.
     */
    fun getHome(){
        showProgressDialog(getString(R.string.please_wait))
        layNoInternet!!.visibility = View.GONE
        layNoItem!!.visibility = View.GONE
        Client.getClient()?.create(Service::class.java)
            ?.Conversations("Bearer "+mSharedPrefManager.userData.token!!,mSharedPrefManager.userData.id!!,
                mLanguagePrefManager.appLanguage)?.enqueue(object :
            Callback<ChatsResponse> {
            // A failed call, such as one with no connection, shows the no-internet overlay and
            // keeps the rows the adapter already had.
            override fun onFailure(call: Call<ChatsResponse>, t: Throwable) {
                CommonUtil.handleException(mContext, t)
                t.printStackTrace()
                layNoInternet!!.visibility = View.VISIBLE
                layNoItem!!.visibility = View.GONE
                swipeRefresh!!.isRefreshing = false
                hideProgressDialog()
                Log.e("response", Gson().toJson(t))

            }

            // The spinner and dialog are cleared before the result is checked, so a non-2xx
            // response stops both without any message and without changing the list.
            override fun onResponse(call: Call<ChatsResponse>, response: Response<ChatsResponse>) {
                swipeRefresh!!.isRefreshing = false
                hideProgressDialog()
                if (response.isSuccessful) {
                    try {
                        // Only a value of "1" counts as success. A null body fails this check, and
                        // the else branch then has no msg to show.
                        if (response.body()?.value.equals("1")) {
                            Log.e("myJobs", Gson().toJson(response.body()!!.data))

                            // A null data list makes this line throw into the catch. An empty list
                            // shows the no-item overlay and empties the adapter.
                            if (response.body()!!.data?.isEmpty()!!) {
                                // Passing the empty list along gives the adapter the same update
                                // path that non-empty data takes.
                                conversationsAdapter.updateAll(response.body()!!.data!!)
                                layNoItem!!.visibility = View.VISIBLE
                                layNoInternet!!.visibility = View.GONE
                                tvNoContent!!.setText(R.string.content_not_found_you_can_still_search_the_app_freely)
                            } else {
                                conversationsAdapter.updateAll(response.body()!!.data!!)
                            }
                        } else {
                            CommonUtil.makeToast(mContext, response.body()?.msg)
                        }
                    } catch (e: Exception) {
                        // Any exception while reading the body is only printed, so the list and
                        // overlays stay as they were after the hiding done at the start of
                        // getHome.
                        e.printStackTrace()
                    }
                }

            }

        })
    }

    /**
     * Names the layout for the parent activity to inflate, so the view ids looked up in this class
     * must exist in R.layout.chats.
     */
    override fun getLayoutResource(): Int {
        return R.layout.chats
    }
    /**
     * Sends the bearer token, user id, the stored deviceID, the platform name "android" and the
     * app language. If the messaging token request has not finished yet, deviceID still holds its
     * initial value when this runs.
     */
    fun logout(){
        showProgressDialog(getString(R.string.please_wait))
        Client.getClient()?.create(Service::class.java)
            ?.logOut("Bearer "+mSharedPrefManager.userData.token!!,mSharedPrefManager.userData.id!!,
                deviceID,"android",
                mLanguagePrefManager.appLanguage)?.enqueue(object :
            Callback<AboutAppResponse> {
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
                    // On value "1" the local login flag and stored user are cleared first, then
                    // the data text is shown and SplashActivity is started. finish removes this
                    // screen so Back does not return to it.
                    if (response.body()?.value.equals("1")) {
                        mSharedPrefManager.setLoginStatus(false)
                        mSharedPrefManager.Logout()
                        // The `!!` throws if a successful logout body has no data.
                        CommonUtil.makeToast(applicationContext,response.body()?.data!!)
                        startActivity(Intent(this@ChatsActivity, SplashActivity::class.java))
                        finish()
                    } else {
                        // Any other value leaves the user signed in and shows the server's msg.
                        CommonUtil.makeToast(applicationContext,response.body()?.msg)

                    }
                }

            }

        })
    }
}
