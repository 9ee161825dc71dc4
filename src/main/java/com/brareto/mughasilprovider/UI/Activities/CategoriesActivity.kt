/*
 * Shows a three-column grid of categories fetched from the server, lets the user pick one, and
 * submits that single choice before moving on to subcategories. initializeComponents wires up the
 * adapter, pull-to-refresh and the confirm button, then starts the first fetch. getCategories
 * switches between the empty, error and list views according to the response. The field category
 * is shared by all of these: a successful fetch presets it to the first item's id, a tap
 * overwrites it, and confirming sends it in brackets and passes it on to SubCategoriesActivity
 * under "cat".
 */
package com.brareto.mughasilprovider.UI.Activities

import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.brareto.mughasilprovider.Base.Parent_Activity
import com.brareto.mughasilprovider.Client
import com.brareto.mughasilprovider.Listeners.OnItemClickListener
import com.brareto.mughasilprovider.Models.BaseResponse
import com.brareto.mughasilprovider.Models.CategoriesResponse
import com.brareto.mughasilprovider.Models.CategoryModel
import com.brareto.mughasilprovider.Network.Service
import com.brareto.mughasilprovider.R
import com.brareto.mughasilprovider.UI.Adapters.CategoriesAdapter
import com.brareto.mughasilprovider.Uitls.CommonUtil
import com.google.gson.Gson

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@Suppress("INACCESSIBLE_TYPE")
class CategoriesActivity : Parent_Activity(), OnItemClickListener {
    lateinit var rv_recycle: RecyclerView
    internal var layNoInternet: RelativeLayout? = null
    internal var layNoItem: RelativeLayout? = null
    internal var tvNoContent: TextView? = null
    var refresh: SwipeRefreshLayout? = null
    lateinit var btnConfirm: Button

    internal lateinit var categoriesAdapter: CategoriesAdapter
    internal lateinit var gridLayoutManager: GridLayoutManager
    lateinit var title: TextView
    lateinit var back: ImageView
    /**
     * This same list instance is handed to the adapter, and onItemClick reads models from it by
     * tapped position.
     */
    internal var categoriesModels: ArrayList<CategoryModel> = ArrayList()
    /**
     * Id of the chosen category. It stays 0 until a fetch returns items or a row is tapped, so
     * confirming before either sends "[0]".
     */
    var category = 0

    override fun getLayoutResource(): Int {
       return R.layout.activity_categories
    }

    override fun initializeComponents() {
        rv_recycle = findViewById(R.id.rv_recycle)
        layNoInternet = findViewById(R.id.lay_no_internet)
        layNoItem = findViewById(R.id.lay_no_item)
        tvNoContent = findViewById(R.id.tv_no_content)
        refresh = findViewById(R.id.swipe_refresh)
        btnConfirm = findViewById(R.id.confirm)
        title = findViewById(R.id.title)
        back = findViewById(R.id.back)


        // Three items per row.
        gridLayoutManager = GridLayoutManager(mContext, 3)
        categoriesAdapter = CategoriesAdapter(mContext!!, categoriesModels, R.layout.item_category)
        categoriesAdapter.setOnItemClickListener(this)
        rv_recycle.layoutManager = gridLayoutManager
        rv_recycle.adapter = categoriesAdapter

        refresh!!.setColorSchemeResources(
            R.color.colorPrimary,
            R.color.colorPrimaryDark,
            R.color.colorAccent)
        // Pull-to-refresh reruns the same fetch, and both of its callbacks stop the spinner.
        refresh!!.setOnRefreshListener {
            getCategories()
        }
        title.text = "الاقسام"
        back.setOnClickListener { onBackPressed() }
        getCategories()
        btnConfirm.setOnClickListener {
            val message = getString(R.string.please_wait)
            showProgressDialog(message)
            // The selected id goes out as a one-element array string, so category 7 becomes "[7]",
            // with the stored token as a Bearer header. The !! on token and id throws if no user
            // data is stored.
            Client.getClient()?.create(Service::class.java)
                ?.addCategories("Bearer " + mSharedPrefManager.userData.token!!,
                    mSharedPrefManager.userData.id!!, "[" + category + "]",null)
                ?.enqueue(object : Callback<BaseResponse> {
                    override fun onResponse(
                        call: Call<BaseResponse>,
                        response: Response<BaseResponse>
                    ) {
                        refresh!!.setRefreshing(false)
                        hideProgressDialog()
                        if (response.isSuccessful) {
                                // If the body or its value is missing, the comparison is false, so
                                // the reply falls through to the message toast.
                                if (response.body()?.getValue().equals("1")) {
                                    val intent = Intent(this@CategoriesActivity,SubCategoriesActivity::class.java)
                                    intent.putExtra("cat",category)
                                    // The "cat" extra carries the same id that was just submitted.
                                    startActivity(intent)
                                } else {
                                    CommonUtil.makeToast(mContext!!, response.body()?.msg)
                                }
                        }
                    }

                    // The selection is kept on failure, so the user can press confirm again.
                    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                        CommonUtil.handleException(mContext!!, t)
                        t.printStackTrace()
                        hideProgressDialog()
                    }

                })
        }
    }

    /**
     * Every content view is hidden before the request, so the callback alone decides which one
     * reappears.
     */
    private fun getCategories() {
        layNoInternet!!.visibility = View.GONE
        layNoItem!!.visibility = View.GONE
        rv_recycle.visibility = View.GONE
        Client.getClient()?.create(Service::class.java)?.categories()
            ?.enqueue(object : Callback<CategoriesResponse> {
                override fun onResponse(
                    call: Call<CategoriesResponse>,
                    response: Response<CategoriesResponse>
                ) {
                    refresh!!.setRefreshing(false)
                    hideProgressDialog()
                    if (response.isSuccessful) {
                        if (response.body()?.getValue().equals("1")) {
                            // The !! after isEmpty throws if data is null. An empty list shows the
                            // no-items layout with its text instead of the grid.
                            if (response.body()!!.data?.isEmpty()!!) {
                                rv_recycle.visibility = View.GONE
                                layNoItem!!.visibility = View.VISIBLE
                                layNoInternet!!.visibility = View.GONE
                                tvNoContent!!.text = "لا يوجد اقسام"
                            } else {
                                rv_recycle.visibility = View.VISIBLE
                                // Preselects the first category, so confirming without tapping
                                // submits it.
                                category =  response.body()?.data?.get(0)?.id!!
                                categoriesAdapter.updateAll(response.body()!!.data!!)
                            }
                        } else {
                            CommonUtil.makeToast(mContext!!, response.body()?.msg)
                        }
                    }
                }

                override fun onFailure(call: Call<CategoriesResponse>, t: Throwable) {
                    CommonUtil.handleException(mContext!!, t)
                    t.printStackTrace()
                    // The grid stays hidden from the start of getCategories, so only the
                    // no-internet layout is visible.
                    layNoInternet!!.visibility = View.VISIBLE
                    layNoItem!!.visibility = View.GONE
                    refresh!!.setRefreshing(false)
                    hideProgressDialog()
                    // Logs the throwable, serialised to JSON with Gson, under the tag "response".
                    Log.e("response",Gson().toJson(t))
                }

            })
    }

    /**
     * Both branches do the same thing: store the position in the adapter, flag that model as
     * selected, redraw every row and record its id in category for the confirm request.
     */
    override fun onItemClick(view: View, position: Int) {
        when (view.id) {

            R.id.check -> {
                categoriesAdapter.selected = position
                categoriesModels.get(position).setSelected(true)
                categoriesAdapter.notifyDataSetChanged()
                category = categoriesModels.get(position).id!!

            }

            else ->{
                categoriesAdapter.selected = position
                categoriesModels.get(position).setSelected(true)
                categoriesAdapter.notifyDataSetChanged()
                category = categoriesModels.get(position).id!!
            }
        }
    }
}
