/*
 * Loads the products of one category, whose id arrives as the "cat" intent extra, and shows them
 * in a three-column grid that reloads on swipe. Confirm collects the ids of items whose selected
 * flag is set and posts them as a JSON array to addProduct, along with the stored user's bearer
 * token and id. On a value of "1" it opens MainActivity. The adapter, the view references and the
 * reusable products list are shared between initializeComponents, getCategories and the network
 * callbacks.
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
import com.brareto.mughasilprovider.Models.AboutAppResponse
import com.brareto.mughasilprovider.Models.CategoriesResponse
import com.brareto.mughasilprovider.Models.CategoryModel
import com.brareto.mughasilprovider.Network.Service
import com.brareto.mughasilprovider.R
import com.brareto.mughasilprovider.UI.Adapters.ProductsAdapter
import com.brareto.mughasilprovider.Uitls.CommonUtil
import com.google.gson.Gson

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProductActivity : Parent_Activity(), OnItemClickListener {
    lateinit var rv_recycle: RecyclerView

    internal lateinit var gridLayoutManager: GridLayoutManager
    internal lateinit var categoriesAdapter: ProductsAdapter


    var refresh: SwipeRefreshLayout? = null
    /**
     * Category id sent to the products call; it is 0 when the "cat" extra is missing.
     */
    private var category: Int = 0

    internal var layNoInternet: RelativeLayout? = null

    internal var tvNoContent: TextView? = null

    internal var layNoItem: RelativeLayout? = null
    /**
     * Starts empty and is handed to the adapter at construction; fetched items reach the adapter
     * later through updateAll.
     */
    internal var categoriesModels = ArrayList<CategoryModel>()
    /**
     * Holds the ids built on each confirm tap and is reused across taps rather than recreated.
     */
    private var products = ArrayList<Int>()
    lateinit var btnConfirm: Button
    lateinit var title : TextView
    lateinit var back : ImageView
    override fun getLayoutResource(): Int {
        return R.layout.activity_categories
    }

    override fun initializeComponents() {
        category = intent.getIntExtra("cat", 0)
        rv_recycle = findViewById(R.id.rv_recycle)

        layNoInternet = findViewById(R.id.lay_no_internet)
        layNoItem = findViewById(R.id.lay_no_item)

        tvNoContent = findViewById(R.id.tv_no_content)
        refresh = findViewById(R.id.swipe_refresh)

        btnConfirm = findViewById(R.id.confirm)


        gridLayoutManager = GridLayoutManager(mContext, 3)

        categoriesAdapter = ProductsAdapter(mContext, categoriesModels, R.layout.item_product)
        categoriesAdapter.setOnItemClickListener(this)

        rv_recycle.setLayoutManager(gridLayoutManager)

        rv_recycle.setAdapter(categoriesAdapter)
        refresh!!.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark, R.color.colorAccent)

        // Every pull repeats the same fetch as the initial call below, so the category stays fixed
        // for this activity.
        refresh!!.setOnRefreshListener {
            getCategories()
        }
        getCategories()
        title = findViewById(R.id.title)
        back = findViewById(R.id.back)
        title.text = "المنتجات"
        back.setOnClickListener {
            onBackPressed()
        }
        btnConfirm.setOnClickListener {
            // Runs before the clear below, so it logs the ids gathered on the previous tap, or []
            // on the first.
            Log.e("products", Gson().toJson(products))
            // Selection is read afresh from the adapter's current data at each tap. A null selected
            // flag or null id throws here.
            products.clear()
            for (model in categoriesAdapter.data) {
                if (model.selected!!) {
                    products.add(model.id!!)
                }
            }
            if (products.isEmpty()) {
                CommonUtil.makeToast(mContext, "من فضلك اختر منتجات")
            } else {
                showProgressDialog(getString(R.string.please_wait))
                // Posts the ids as a JSON array string, for example ids 4 and 7 become "[4,7]".
                // The token and user id come from the stored user and are force-unwrapped.
                val call = Client.getClient()?.create(Service::class.java)?.addProduct("Bearer " + mSharedPrefManager.userData.token!!, mSharedPrefManager.userData.id!!,
                        Gson().toJson(products), null)
                call?.enqueue(object : Callback<AboutAppResponse> {

                    override fun onResponse(call: Call<AboutAppResponse>, response: Response<AboutAppResponse>) {
                        // Stops the swipe indicator here as well, because a pull may have started
                        // while the confirm request was pending.
                        refresh!!.setRefreshing(false)

                        hideProgressDialog()
                        // A non-2xx reply only hides the dialog and shows no message.
                        if (response.isSuccessful) {
                            // Any value other than "1" shows the server's msg. The user's
                            // selection stays as it was.
                            if (response.body()?.value.equals("1")) {
                                // Opens MainActivity without finishing this activity in this
                                // method.
                                val intent = Intent(this@ProductActivity, MainActivity::class.java)
                                startActivity(intent)
                            } else {
                                CommonUtil.makeToast(mContext, response.body()?.msg)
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
        }
    }

    private fun getCategories() {
        // Hides the list and both empty-state layouts before the request, so a failed or non-"1"
        // reply leaves the list hidden.
        layNoInternet!!.visibility = View.GONE
        layNoItem!!.visibility = View.GONE
        rv_recycle.visibility = View.GONE
        val call = Client.getClient()?.create(Service::class.java)?.products(category)
        call?.enqueue(object : Callback<CategoriesResponse> {
            override fun onResponse(call: Call<CategoriesResponse>, response: Response<CategoriesResponse>) {
                refresh!!.setRefreshing(false)
                hideProgressDialog()
                if (response.isSuccessful) {
                    if (response.body()?.value.equals("1")) {
                        // A null data list would throw here. An empty list switches to the no-item
                        // layout.
                        if (response.body()!!.data?.isEmpty()!!) {
                            rv_recycle.visibility = View.GONE
                            layNoItem!!.visibility = View.VISIBLE
                            layNoInternet!!.visibility = View.GONE
                            tvNoContent!!.text = "لا يوجد منتجات"
                            // Confirm is shown only while products are listed, so there is no
                            // empty selection to post from this state.
                            btnConfirm.visibility = View.GONE

                        } else {
                            btnConfirm.visibility = View.VISIBLE
                            rv_recycle.visibility = View.VISIBLE
                            // The list is shown again only on this path, after the adapter gets
                            // the new items.
                            categoriesAdapter.updateAll(response.body()!!.data!!)
                        }
                    } else {

                        CommonUtil.makeToast(mContext, response.body()?.msg)
                    }
                }
            }

            override fun onFailure(call: Call<CategoriesResponse>, t: Throwable) {
                CommonUtil.handleException(mContext, t)

                t.printStackTrace()
                // The no-internet layout shows over the list that was hidden at the start. The
                // confirm button keeps whatever visibility it last had.
                layNoInternet!!.visibility = View.VISIBLE
                layNoItem!!.visibility = View.GONE

                refresh!!.setRefreshing(false)
                hideProgressDialog()
                Log.e("response", Gson().toJson(t))
            }
        })
    }

    /**
     * Grid taps do nothing here. Confirm reads the selected flags directly from the adapter's
     * data.
     */
    override fun onItemClick(view: View, position: Int) {

    }

}
