/*
 * Shows the subcategories of the category id passed in the "cat" extra as a two-column grid, lets
 * the user pick one, and on confirm posts that choice to the server before opening
 * ProductActivity. getCategories loads the list and switches between the list, the empty layout
 * and the no-internet layout. onItemClick stores the tapped item's id in subCategoryId. The
 * confirm handler sends that id with the saved user's token and id. After a non-empty load,
 * subCategoryId already holds the first item's id, so confirming without a tap still sends a valid
 * choice.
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
import com.brareto.mughasilprovider.UI.Adapters.SubCategoriesAdapter
import com.brareto.mughasilprovider.Uitls.CommonUtil
import com.google.gson.Gson

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SubCategoriesActivity : Parent_Activity(), OnItemClickListener {
    override fun getLayoutResource(): Int {
        return R.layout.activity_categories
    }

    internal var layNoInternet: RelativeLayout? = null
    internal var layNoItem: RelativeLayout? = null
    internal var tvNoContent: TextView? = null
    internal lateinit var categoriesAdapter: SubCategoriesAdapter

    internal var categoriesModels =  ArrayList<CategoryModel>()
    lateinit var rv_recycle: RecyclerView
    internal lateinit var gridLayoutManager: GridLayoutManager
    var refresh : SwipeRefreshLayout? = null
    lateinit var title: TextView
    lateinit var back: ImageView
    /**
     * Parent category id from the "cat" extra; it is 0 when the extra is missing and is passed to
     * subCategories unchanged.
     */
    private var category = 0
    /**
     * Id sent on confirm and forwarded to ProductActivity. A load sets it to the first item's id
     * and taps overwrite it; it stays 0 if no list ever loaded.
     */
    var subCategoryId = 0
    internal lateinit var btnConfirm: Button


    override fun initializeComponents() {

        category = intent.getIntExtra("cat",0)

        rv_recycle = findViewById(R.id.rv_recycle)
        layNoInternet = findViewById(R.id.lay_no_internet)
        layNoItem = findViewById(R.id.lay_no_item)
        tvNoContent = findViewById(R.id.tv_no_content)
        refresh = findViewById(R.id.swipe_refresh)
        btnConfirm = findViewById(R.id.confirm)

        // Two items per row.
        gridLayoutManager = GridLayoutManager(mContext, 2)

        // The adapter receives the same list instance that onItemClick indexes by position.
        categoriesAdapter = SubCategoriesAdapter(mContext, categoriesModels, R.layout.item_subcategory)
        categoriesAdapter.setOnItemClickListener(this)

        rv_recycle.layoutManager = gridLayoutManager
        rv_recycle.adapter = categoriesAdapter
        refresh!!.setColorSchemeResources(R.color.colorPrimary,R.color.colorPrimaryDark,R.color.colorAccent)

        // Pull-to-refresh reruns the full load; both callbacks stop the spinner.
        refresh!!.setOnRefreshListener {
            getCategories()
        }



        title = findViewById(R.id.title)
        back = findViewById(R.id.back)
        back.setOnClickListener {
            onBackPressed()
        }

        // Runs only after every view is bound, because the callbacks touch the layouts and the
        // confirm button.
        getCategories()

        btnConfirm.setOnClickListener {
            // make Request and id category in intent to get products
            showProgressDialog(getString(R.string.please_wait))
            // Sends a Bearer token header, the user id, the chosen id as a string and null as the
            // last argument. The !! calls throw if the saved user has no token or id.
            Client.getClient()?.create(Service::class.java)
                ?.addSubCategory("Bearer "+mSharedPrefManager.userData.token!!, mSharedPrefManager.userData.id!!,subCategoryId.toString(),null
                )?.enqueue(object : Callback<BaseResponse> {
                    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                        CommonUtil.handleException(mContext, t)
                        t.printStackTrace()
                        hideProgressDialog()
                    }

                    override fun onResponse(
                        call: Call<BaseResponse>,
                        response: Response<BaseResponse>
                    ) {
                        // Also stops a pull-to-refresh spinner that may still be running from a
                        // reload.
                        refresh!!.isRefreshing = false

                        hideProgressDialog()
                        if (response.isSuccessful) {

                            // Only a value of "1" counts as success; a null body gives a null
                            // value, so it falls through to the toast.
                            if (response.body()?.value.equals("1")){
                                val intent=Intent(this@SubCategoriesActivity,ProductActivity::class.java)
                                // The chosen id is forwarded under the same "cat" key that this
                                // activity reads for its own input.
                                intent.putExtra("cat",subCategoryId)
                                startActivity(intent)
                            }else{
                                CommonUtil.makeToast(mContext,response.body()?.msg)

                            }


                        }
                    }

                })


        }
     }
    private fun getCategories() {
        // Every content layout is hidden before the request, so nothing shows until a callback
        // picks one.
        layNoInternet!!.visibility = View.GONE
        layNoItem!!.visibility = View.GONE
        rv_recycle.visibility = View.GONE
        Client.getClient()?.create(Service::class.java)?.subCategories(category)?.enqueue(object : Callback<CategoriesResponse> {
            override fun onFailure(call: Call<CategoriesResponse>, t: Throwable) {
                CommonUtil.handleException(mContext, t)
                t.printStackTrace()
                // Any failure, not only a network error, shows the no-internet layout while the
                // list stays hidden.
                layNoInternet!!.visibility = View.VISIBLE
                layNoItem!!.visibility = View.GONE
                refresh!!.isRefreshing = false
                hideProgressDialog()
                // The throwable is turned into JSON so the whole error can be logged.
                val responseString = Gson().toJson(t)
                Log.e("response", responseString)
            }

            override fun onResponse(
                call: Call<CategoriesResponse>,
                response: Response<CategoriesResponse>
            ) {
                refresh!!.isRefreshing = false

                hideProgressDialog()
                if (response.isSuccessful) {

                    if (response.body()?.value.equals("1")) {
                        // An empty list hides the confirm button, so a stale or zero subCategoryId
                        // cannot be sent.
                        if (response.body()!!.data?.isEmpty()!!) {
                            rv_recycle.visibility = View.GONE
                            layNoItem!!.visibility = View.VISIBLE
                            layNoInternet!!.visibility = View.GONE
                            tvNoContent!!.text = "لا يوجد اقسام فرعية"
                            btnConfirm.visibility=View.GONE

                        } else {
                            btnConfirm.visibility=View.VISIBLE

                            rv_recycle.visibility = View.VISIBLE
                            // Replaces the adapter's contents with the new page of data.
                            categoriesAdapter.updateAll(response.body()!!.data!!)
                            // Sets the default selection; for example, ids [7, 9] leave 7 selected
                            // until the user taps the second item.
                            subCategoryId=response.body()?.data?.get(0)?.id!!

                        }
                    } else {

                        // A reply whose value is not "1" only shows the server message, and the
                        // content layouts stay hidden.
                        CommonUtil.makeToast(mContext,response.body()?.msg)
                    }


                }
            }
        })
    }



    /**
     * Both branches do the same work, so a tap on any view inside an item selects that position.
     */
    override fun onItemClick(view: View, position: Int) {

        when(view.id){
            R.id.ch_name->{
                categoriesAdapter.selected = position
                // Only the tapped item's flag is set here; flags set by earlier taps are left as
                // they are.
                categoriesModels[position].isSelected = true
                categoriesAdapter.notifyDataSetChanged()
                // This throws if the tapped model has no id.
                subCategoryId=categoriesModels.get(position).id!!

                }
            else ->{
                categoriesAdapter.selected = position
                categoriesModels[position].isSelected = true
                categoriesAdapter.notifyDataSetChanged()
                subCategoryId=categoriesModels.get(position).id!!


            }
        }

    }
}
