/*
 * Shows one chat conversation. It pages its history backwards from the "lastpage" extra through
 * Service.Conversation, sends typed messages through Service.Send, and appends messages that
 * arrive as local "new_message" broadcasts. All three paths write to the same messageModels list
 * that the adapter shows. Old pages go in at the front and new messages at the end.
 * initializeComponents must run first, because it reads the extras and sets up PAGE and PAGE_NUM
 * before the first fetch. The broadcast receiver is registered in onResume and removed in onStop,
 * while the "home" preferences hold this screen's id as "sender_id".
 */
package com.brareto.mughasilprovider.UI.Activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.brareto.mughasilprovider.Base.Parent_Activity
import com.brareto.mughasilprovider.Client
import com.brareto.mughasilprovider.Models.ChatModel
import com.brareto.mughasilprovider.Models.ChatResponse
import com.brareto.mughasilprovider.Models.SendChatResponse
import com.brareto.mughasilprovider.Network.Service
import com.brareto.mughasilprovider.R
import com.brareto.mughasilprovider.UI.Adapters.ChatAdapter
import com.brareto.mughasilprovider.Uitls.CommonUtil
import com.bumptech.glide.Glide

import de.hdodenhof.circleimageview.CircleImageView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChatActivity : Parent_Activity() {
    internal var layNoInternet: RelativeLayout? = null
    internal var layNoItem: RelativeLayout? = null
    internal var tvNoContent: TextView? = null
    internal var layProgress: RelativeLayout? = null
    internal lateinit var linearLayout: LinearLayoutManager
    internal var sharedPreferences: SharedPreferences? = null
    lateinit var send: ImageView
    /**
     * Read from the "id" extra, defaulting to 0. It is passed to both Conversation and Send, and
     * written as "sender_id" while the screen is resumed.
     */
    var id = 0
    var receiver = 0
    internal lateinit var msgReceiver: BroadcastReceiver


    /**
     * This is the list the adapter displays. It is reassigned in initializeComponents before any
     * adapter is built, so every later add or addAll changes what the adapter shows.
     */
    internal var messageModels: MutableList<ChatModel> = ArrayList()
    override fun getLayoutResource(): Int {
        return R.layout.activity_chat
    }

    lateinit var message: EditText
    override fun initializeComponents() {
        id = intent.getIntExtra("id", 0)
        receiver = intent.getIntExtra("receiver", 0)
        // This must be read before PAGE copies it below, otherwise paging would start from 0.
        lastpage = intent.getIntExtra("lastpage", 0)
        message = findViewById(R.id.message)
        send = findViewById(R.id.send)
        rv_recycle = findViewById(R.id.rv_recycle)
        layNoInternet = findViewById(R.id.lay_no_internet)
        layNoItem = findViewById(R.id.lay_no_item)
        tvNoContent = findViewById(R.id.tv_no_content)
        layProgress = findViewById(R.id.lay_progress)
        image = findViewById(R.id.image)
        title = findViewById(R.id.title)
        back = findViewById(R.id.back)
        back.setOnClickListener {
            onBackPressed()
            finish()
        }

        // Start from the last page and page backwards towards older messages
        PAGE = lastpage
        // PAGE keeps the starting page and PAGE_NUM counts down from it. While the two are equal,
        // a response or failure belongs to the first load.
        PAGE_NUM = PAGE
        linearLayout = LinearLayoutManager(this)
        // Stacking from the end fills the list from the bottom, so the newest messages sit at the
        // bottom like a chat.
        linearLayout.setStackFromEnd(true)
        rv_recycle.setLayoutManager(linearLayout)
        messageModels = ArrayList()
        adapter = ChatAdapter(mContext, messageModels, mSharedPrefManager.userData.id!!)
        rv_recycle.setAdapter(adapter)
        // The first fetch starts before the scroll listener is attached. Because loadMoreItems
        // sets isLoading, early scroll events cannot start a second request for the same page.
        loadMoreItems()
        currentPage = lastpage
        rv_recycle.addOnScrollListener(recyclerViewOnScrollListener)
        msgReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val model = ChatModel()
                model.setAvatar("")
                model.setConversation_id(0)
                model.setCreated("")
                model.setMessage("")
                model.setReceiver_id(0)
                model.setUser_id(0)
                model.setId(0)
                // The filter only admits "new_message". The check below still compares the action
                // without regard to case.
                val action = intent.action!!
                if (action.equals("new_message", ignoreCase = true)) {
                    model.setMessage(intent.getStringExtra("msg"))
                    // Each numeric extra arrives as a string and is parsed. If it is missing or is
                    // not a decimal integer, the !! or parseInt throws inside onReceive.
                    model.setId(Integer.parseInt(intent.getStringExtra("id")!!))
                    model.setReceiver_id(Integer.parseInt(intent.getStringExtra("receiver_id")!!))
                    model.setConversation_id(Integer.parseInt(intent.getStringExtra("conversation_id")!!))
                    model.setAvatar(intent.getStringExtra("avatar"))

                    model.setCreated(intent.getStringExtra("created"))

                    model.setUser_id(Integer.parseInt(intent.getStringExtra("user_id")!!))


                    messageModels.add(model)
                    // Instead of calling notify, a new adapter is built over the same list and
                    // attached. The adapter field then points at this new instance, which
                    // loadMoreItems later notifies.
                    adapter = ChatAdapter(mContext, messageModels, mSharedPrefManager.userData.id!!)
                    rv_recycle.setAdapter(adapter)
                }
            }
        }
        send.setOnClickListener { SendMessage() }


    }

    override fun onResume() {
        super.onResume()
        val homePreferences = getSharedPreferences("home", Context.MODE_PRIVATE)
        val editor = homePreferences.edit()
        editor.putString("sender_id", id.toString())
        editor.apply()
        // The receiver is only registered between onResume and onStop, so broadcasts sent while
        // the screen is stopped are not added to the list.
        LocalBroadcastManager.getInstance(this).registerReceiver(msgReceiver, IntentFilter("new_message"))

    }

    override fun onStop() {
        super.onStop()
        val homePreferences = getSharedPreferences("home", Context.MODE_PRIVATE)
        val editor = homePreferences.edit()
        editor.putString("sender_id", "0")
        editor.apply()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(msgReceiver)
    }


    private var currentPage = 0
    private var TOTAL_PAGES = 0
    private var isLoading = false
    private var isLastPage = false


    /**
     * Older history loads when the first visible row is within the top two positions (index 0 or
     * 1), no request is in flight, and the oldest page has not been reached. For example,
     * scrolling up until row 1 is the first visible row shows the progress view and fetches page
     * PAGE_NUM.
     */
    private val recyclerViewOnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val firstVisibleItemPosition = linearLayout.findFirstVisibleItemPosition()
            if (!isLoading) {
                if (!isLastPage) {
                    if (firstVisibleItemPosition < 2) {
                        layProgress!!.visibility = View.VISIBLE
                        loadMoreItems()
                    }
                }
            }
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
        }
    }

    var lastpage = 0

    internal lateinit var adapter: RecyclerView.Adapter<*>
    lateinit var back: ImageView
    lateinit var image: CircleImageView
    lateinit var title: TextView


    internal var PAGE = 0
    internal var PAGE_NUM = 0

    /**
     * Requests page PAGE_NUM for the "id" extra and the current user. On success it fills the
     * header from user_data, prepends the page, then moves PAGE_NUM one page older.
     */
    private fun loadMoreItems() {
        isLoading = true
        val mService = Client.getClient()?.create(Service::class.java)
        val call = mService?.Conversation( "Bearer " + mSharedPrefManager.userData.token!!, mLanguagePrefManager.appLanguage,
                id, mSharedPrefManager.userData.id!!, PAGE_NUM, "android")

        call?.enqueue(object : Callback<ChatResponse> {
            override fun onResponse(call: Call<ChatResponse>, response: Response<ChatResponse>) {

                // This is cleared before the result is checked, so any response, even an error,
                // lets scrolling trigger the next request.
                isLoading = false
                if (response.isSuccessful()) {
                    layProgress!!.visibility = View.GONE
                    try {
                        if (response.body()!!.value.equals("1")) {
                            Glide.with(mContext).asBitmap().load(response.body()?.user_data?.avatar).into(image)
                            title.setText(response.body()?.user_data?.username)
                            // Inserting at index 0 keeps the list in time order, with older pages
                            // above the rows already shown.
                            messageModels.addAll(0, response.body()?.data!!)
                            adapter.notifyDataSetChanged()

                            // On the first page the list jumps to the last item so the newest
                            // message is visible.
                            if (PAGE_NUM == PAGE) {
                                rv_recycle.scrollToPosition(linearLayout.getItemCount() - 1)
                            } else {

                                // On later pages the target is the new page's size minus one plus
                                // the number of attached child views. For example, 20 new items
                                // with 8 children attached scrolls to position 27.
                                rv_recycle.scrollToPosition(response.body()?.data?.size!! - 1 + linearLayout.getChildCount())


                            }
                            // For example, with lastpage 3, pages 3, 2 and 1 are fetched. After
                            // page 1, PAGE_NUM reaches 0 and scrolling stops triggering loads.
                            PAGE_NUM--
                            if (PAGE_NUM == 0) {
                                isLastPage = true
                            }
                        } else {
                            // A successful HTTP response whose value is not "1" shows the server's
                            // msg as a toast.
                            CommonUtil.makeToast(mContext, response.body()?.msg)
                        }
                    } catch (e: Exception) {
                        // Any exception while reading the body, such as a !! on missing data, is
                        // printed and ignored. The list stays as it was.
                        e.printStackTrace()

                    }

                } else {
                    CommonUtil.makeToast(mContext, getString(R.string.connection_error))
                }
            }

            override fun onFailure(call: Call<ChatResponse>, t: Throwable) {

                isLoading = false
                layProgress!!.visibility = View.GONE
                // A network failure on the first load shows the no-internet layout. Failures on
                // later pages only show a toast, so the loaded history stays visible.
                if (PAGE_NUM == PAGE) {
                    layNoInternet!!.visibility = View.VISIBLE
                } else {
                    CommonUtil.makeToast(mContext, getString(R.string.connection_error))
                }
            }


        })
    }

    /**
     * Does nothing when the input is empty. Otherwise the send button is disabled until either
     * callback re-enables it, which prevents a second send while one is pending.
     */
    fun SendMessage() {
        if (message.getText().toString() != "") {
            send.setEnabled(false)
            val mService = Client.getClient()?.create(Service::class.java)
            val call = mService?.Send("Bearer " + mSharedPrefManager.userData.token!!, "ar",
                    mSharedPrefManager.userData.id!!, receiver, id, message.getText().toString())

            call?.enqueue(object : Callback<SendChatResponse> {
                override fun onResponse(call: Call<SendChatResponse>, response: Response<SendChatResponse>) {
                    send.setEnabled(true)
                    if (response.isSuccessful()) {
                        if (response.body()?.value.equals("1")) {
                            // The server's copy of the saved message is appended. The input is
                            // cleared only here, so the typed text stays after a failed or
                            // rejected send.
                            messageModels.add(response.body()?.data!!)
                            adapter = ChatAdapter(this@ChatActivity, messageModels, mSharedPrefManager.userData.id!!)
                            rv_recycle.setAdapter(adapter)
                            adapter.notifyDataSetChanged()
                            message.setText("")
                        }
                    }
                }


                // Failures re-enable the button and pass the throwable to
                // CommonUtil.handleException. The list and the input are left unchanged.
                override fun onFailure(call: Call<SendChatResponse>, t: Throwable) {
                    Log.i("exception", "exception")
                    send.setEnabled(true)
                    Log.e("errpr", t.toString())
                    CommonUtil.handleException(this@ChatActivity, t)
                    t.printStackTrace()
                }
            })
        }
    }

    lateinit var rv_recycle: RecyclerView

    var mActive = false

}
