/*
 * Lists the user's orders for the status passed in the launching intent, fetched from the server,
 * and opens an order screen when a row is tapped. initializeComponents reads the status, binds the
 * views, builds the adapter over orderModels, wires pull-to-refresh to getHome, then calls getHome
 * once. getHome enqueues the request; its callback clears the loading indicators, then fills the
 * adapter, shows the empty layout, shows a toast, or shows the no-internet layout on failure. The
 * toolbar back arrow and the system back button both start MainActivity and finish this screen.
 */
package com.brareto.mughasilprovider.UI.Activities

import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.brareto.mughasilprovider.Base.Parent_Activity
import com.brareto.mughasilprovider.Client
import com.brareto.mughasilprovider.Listeners.OnItemClickListener
import com.brareto.mughasilprovider.Models.OrderModel
import com.brareto.mughasilprovider.Models.OrdersResponse
import com.brareto.mughasilprovider.Network.Service
import com.brareto.mughasilprovider.R
import com.brareto.mughasilprovider.UI.Adapters.OrdersAdapter
import com.brareto.mughasilprovider.Uitls.CommonUtil
import com.google.gson.Gson

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OrdersActivity : Parent_Activity(),OnItemClickListener {
    /**
     * Routing depends on status: "pending" opens FinishedOrderActivity, any other status except
     * "deleted_provider" opens OrderDetailsActivity, and taps under "deleted_provider" do nothing.
     * Both routes pass the order id under the key "id".
     */
    override fun onItemClick(view: View, position: Int) {
      if(status.equals("pending")) {
          var intent = Intent(this,FinishedOrderActivity::class.java)
          // The position is used as an index into orderModels, the list the adapter was built with.
          intent.putExtra("id",orderModels.get(position).id)
          startActivity(intent)
      }
      else{
          if(!status.equals("deleted_provider")) {
              var intent = Intent(this, OrderDetailsActivity::class.java)
              intent.putExtra("id", orderModels.get(position).id)
              startActivity(intent)
          }
      }
    }


    lateinit var title:TextView
    lateinit var back: ImageView
    lateinit var menu: ImageView
    internal var layNoInternet: RelativeLayout? = null
    internal var layNoItem: RelativeLayout? = null
    internal var tvNoContent: TextView? = null
    var swipeRefresh: SwipeRefreshLayout? = null
    /**
     * Handed to the adapter when it is built; onItemClick reads order ids from it by position.
     */
    internal var orderModels =  ArrayList<OrderModel>()
    internal lateinit var ordersAdapter: OrdersAdapter
    lateinit var rv_recycle: RecyclerView
    internal lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * Set once from the intent, then sent with every request and checked on every tap.
     */
    var status         = ""

    override fun initializeComponents() {
        // The !! throws if the launching intent has no "status" extra, so every caller must supply
        // one.
        status = intent.getStringExtra("status")!!
        title = findViewById(R.id.title)
        menu = findViewById(R.id.menu)
        title.setText(getString(R.string.orders))
        back = findViewById(R.id.back)
        back.setOnClickListener {
            startActivity(Intent(this,MainActivity::class.java))
            finish()
        }
        menu.visibility = View.GONE
        rv_recycle = findViewById(R.id.rv_recycle)

        layNoInternet = findViewById(R.id.lay_no_internet)
        layNoItem = findViewById(R.id.lay_no_item)
        tvNoContent = findViewById(R.id.tv_no_content)
        swipeRefresh = findViewById(R.id.swipe_refresh)

        linearLayoutManager = LinearLayoutManager(mContext, RecyclerView.VERTICAL, false)
        ordersAdapter = OrdersAdapter(mContext, orderModels, R.layout.recycler_order)
        ordersAdapter.setOnItemClickListener(this)
        rv_recycle.setLayoutManager(linearLayoutManager)
        rv_recycle.setAdapter(ordersAdapter)

        swipeRefresh!!.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark, R.color.colorAccent)
        // A pull reruns the same request with the same status.
        swipeRefresh!!.setOnRefreshListener { this.getHome() }
        getHome()
    }

            /**
             * Runs at startup and on each pull; both status layouts are hidden first so a state
             * left by an earlier load does not stay on screen.
             */
            fun getHome() {
        showProgressDialog(getString(R.string.please_wait))
        layNoInternet!!.visibility = View.GONE
        layNoItem!!.visibility = View.GONE
        val mApiService = Client.getClient()?.create(Service::class.java)
        // The stored token goes in a Bearer header with the user id and status; the !! throws if
        // the stored user data has no token or id.
        val call = mApiService?.Orders("Bearer " + mSharedPrefManager.userData.token!!, mSharedPrefManager.userData.id!!,status)
        call?.enqueue(object : Callback<OrdersResponse> {
            override fun onResponse(call: Call<OrdersResponse>, response: Response<OrdersResponse>) {
                // The refresh spinner and dialog are cleared before the result is checked, so they
                // stop on every reply.
                swipeRefresh!!.isRefreshing = false
                hideProgressDialog()
                // A reply that is not successful only clears the indicators; no layout or toast is
                // shown.
                if (response.isSuccessful) {

                    try {
                        // A value of "1" marks success; a null body compares as false and falls
                        // through to the toast branch.
                        if (response.body()?.value.equals("1")) {
                            Log.e("myJobs", Gson().toJson(response.body()!!.data))
                            // An empty list shows the no-content layout and empties the adapter.
                            if (response.body()!!.data!!.isEmpty()) {
                                // Passing the empty list still clears rows left from a previous
                                // load.
                                ordersAdapter.updateAll(response.body()!!.data!!)
                                layNoItem!!.visibility = View.VISIBLE
                                layNoInternet!!.visibility = View.GONE
                                tvNoContent!!.setText(R.string.content_not_found_you_can_still_search_the_app_freely)
                            } else {
                                ordersAdapter.updateAll(response.body()!!.data!!)
                            }
                        }
                        else{
                            // A reply without msg shows no toast.
                            CommonUtil.makeToast(mContext, response.body()?.msg)

                        }
                    } catch (e: Exception) {
                        // Any exception here, such as a !! on null data, is only printed, and the
                        // screen keeps whatever it last showed.
                        e.printStackTrace()
                    }
                }
            }

            // Network or conversion failures show the no-internet layout and hide the empty one.
            override fun onFailure(call: Call<OrdersResponse>, t: Throwable) {
                CommonUtil.handleException(mContext, t)
                t.printStackTrace()
                layNoInternet!!.visibility = View.VISIBLE
                layNoItem!!.visibility = View.GONE
                swipeRefresh!!.isRefreshing = false
                hideProgressDialog()
                Log.e("response", Gson().toJson(t))

            }
        })

    }

    override fun onBackPressed() {
        super.onBackPressed()
        // System back, like the toolbar arrow, reopens MainActivity.
        startActivity(Intent(this,MainActivity::class.java))
        finish()
    }

    override fun getLayoutResource(): Int {
        // Supplies the layout used by the base activity.
        return R.layout.activity_orders
    }
}
