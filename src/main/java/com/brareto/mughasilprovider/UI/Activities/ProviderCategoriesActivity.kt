/*
 * Shows the provider's own categories in a three-column grid and lets the provider select, edit or
 * remove one. getCategories hides the list and both placeholder layouts, then fetches the
 * categories with the stored token and user id and shows either the grid, the empty-list layout or
 * the no-internet layout. The category field holds the id of the current category: the first
 * loaded item, or the last one tapped with the more view. The edit and delete actions both act on
 * that id, so a tap on either one uses whichever category was chosen last, not the row that was
 * tapped.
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
import com.brareto.mughasilprovider.UI.Adapters.MyCategoriesAdapter
import com.brareto.mughasilprovider.Uitls.CommonUtil
import com.google.gson.Gson

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProviderCategoriesActivity : Parent_Activity(), OnItemClickListener {



    override fun getLayoutResource(): Int {
        return R.layout.activity_categories
    }
 // Getter renamed so it does not clash with Activity.getTitle()
 @get:JvmName("getTitle_2")
 lateinit var title:TextView
 lateinit var  back:ImageView



    lateinit var rv_recycle: RecyclerView
    /**
     * Nullable views are filled in initializeComponents and dereferenced with !!, so getCategories
     * must not run before they are found.
     */
    internal var layNoInternet: RelativeLayout? = null
    internal var layNoItem: RelativeLayout? = null
    internal var tvNoContent: TextView? = null

    var refresh: SwipeRefreshLayout? = null

    internal lateinit var gridLayoutManager: GridLayoutManager
    internal lateinit var categoriesAdapter: MyCategoriesAdapter
    /**
     * Backing list given to the adapter; onItemClick indexes into it with the adapter position.
     */
    internal var categoriesModels = ArrayList<CategoryModel>()
    lateinit var btnConfirm:Button
    /**
     * Id of the selected category, 0 until the first non-empty load or the first tap on more.
     */
    private var category =0
    override fun initializeComponents() {

        rv_recycle = findViewById(R.id.rv_recycle)
        layNoInternet = findViewById(R.id.lay_no_internet)
        layNoItem = findViewById(R.id.lay_no_item)
        tvNoContent = findViewById(R.id.tv_no_content)
        refresh = findViewById(R.id.swipe_refresh)
        btnConfirm = findViewById(R.id.confirm)

        // Three columns, so six categories fill two rows.
        gridLayoutManager = GridLayoutManager(mContext, 3)
        categoriesAdapter = MyCategoriesAdapter(mContext, categoriesModels, R.layout.item_provider_category)
        categoriesAdapter.setOnItemClickListener(this)
        rv_recycle.layoutManager = gridLayoutManager
        rv_recycle.adapter = categoriesAdapter

        refresh!!.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark, R.color.colorAccent)
        refresh!!.setOnRefreshListener {
            getCategories()
        }

        // The fetch starts before title and back are looked up; its callbacks run later on the
        // main thread, so the order does not affect them.
        getCategories()

        title = findViewById(R.id.title)
        back = findViewById(R.id.back)
        back.setOnClickListener {
            onBackPressed()
        }


        // The label is set in code, and the button opens CategoriesActivity, where more categories
        // can be chosen.
        btnConfirm.text = "اضافه قسم اخر"
        btnConfirm.setOnClickListener {
            startActivity(Intent(this,
               CategoriesActivity::class.java))

        }
    }

    /**
     * Every call hides the list and both placeholders first, so only the response can decide which
     * view ends up visible.
     */
    private fun getCategories() {
        layNoInternet!!.visibility = View.GONE
        layNoItem!!.visibility = View.GONE
        rv_recycle.visibility = View.GONE
        // The header is "Bearer " plus the saved token; both token and id are unwrapped with !!,
        // so a missing user record throws a NullPointerException here.
        Client.getClient()?.create(Service::class.java)
            ?.providerCategories("Bearer "+mSharedPrefManager.userData.token!!,mSharedPrefManager.userData.id!!)
            ?.enqueue(object : Callback<CategoriesResponse> {
                override fun onFailure(call: Call<CategoriesResponse>, t: Throwable) {
                    CommonUtil.handleException(mContext, t)
                    t.printStackTrace()
                    // Any transport failure shows the no-internet layout, whatever the list showed
                    // before.
                    layNoInternet!!.visibility = View.VISIBLE
                    layNoItem!!.visibility = View.GONE
                    refresh!!.isRefreshing = false
                    hideProgressDialog()
                    Log.e("response", Gson().toJson(t))


                }

                override fun onResponse(call: Call<CategoriesResponse>, response: Response<CategoriesResponse>) {
                    refresh!!.isRefreshing = false
                    hideProgressDialog()
                    if (response.isSuccessful) {
                        // A value of "1" marks server-side success; any other value shows the
                        // server's msg as a toast.
                        if (response.body()?.value.equals("1")) {
                            // !! on isEmpty throws if data is null even though value is "1".
                            if (response.body()!!.data?.isEmpty()!!) {
                                rv_recycle.visibility = View.GONE
                                layNoItem!!.visibility = View.VISIBLE
                                layNoInternet!!.visibility = View.GONE
                                tvNoContent!!.text = "لا يوجد اقسام"
                            } else {
                                rv_recycle.visibility = View.VISIBLE
                                // Preselects the first category, e.g. data ids [7, 9] leave
                                // category at 7 until the user taps another item.
                                category = response.body()?.data?.get(0)?.id!!
                                categoriesAdapter.updateAll(response.body()!!.data!!)
                            }

                        } else {
                            CommonUtil.makeToast(mContext, response.body()?.msg)

                        }
                    }


                }


            })
    }



    override fun onItemClick(view: View, position: Int) {
        // The adapter reports which child view was tapped, and the view id picks the action.
        if (view.id == R.id.more) {
            // The adapter's selected position and the model's isSelected flag are both set, then
            // the whole list is redrawn so the highlight shows.
            categoriesAdapter.selected = position
            categoriesModels[position].isSelected = true
            categoriesAdapter.notifyDataSetChanged()
            category = categoriesModels[position].id!!
        }else if (view.id == R.id.tv_edit){
            // Sends category under "cat", the last chosen id, not necessarily the row whose edit
            // view was tapped.
            val intent = Intent(this,SubCategoriesActivity::class.java)
           intent.putExtra("cat",category)
            startActivity(intent)

        }else if (view.id == R.id.tv_delete){

            // The dialog stays up until either callback calls hideProgressDialog.
            showProgressDialog(getString(R.string.please_wait))

            // Sends the selected category id to the server through addCategories
            Client.getClient()?.create(Service::class.java)
                ?.addCategories("Bearer "+mSharedPrefManager.userData.token!!,mSharedPrefManager.userData.id!!,
                    null,"["+category+"]")
                ?.enqueue(object : Callback<BaseResponse> {
                    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                        CommonUtil.handleException(mContext, t)
                        t.printStackTrace()
                        hideProgressDialog()
                    }

                    override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                        refresh!!.isRefreshing = false
                        hideProgressDialog()
                        if (response.isSuccessful) {
                            if (response.body()?.value.equals("1")) {
                                // On success the activity opens MainActivity rather than reloading
                                // this list.
                                val intent = Intent(this@ProviderCategoriesActivity, MainActivity::class.java)
                                startActivity(intent)

                            } else {
                                CommonUtil.makeToast(mContext, response.body()?.msg)
                            }
                        }
                    }


                })

        }
    }




}
