/*
 * Shows a three-step progress indicator for one order and lets the provider move the order
 * forward. The order id comes from the "id" intent extra, and Track sends it along with the stored
 * token and user id. initializeComponents first calls Track with no confirm or status, and the two
 * buttons call it again with confirm 1 and the next status. Each successful reply carries a status
 * string in data, which the response handler maps to the step icons that are filled and the single
 * button, if any, that is shown.
 */
package com.brareto.mughasilprovider.UI.Activities

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.brareto.mughasilprovider.Base.Parent_Activity
import com.brareto.mughasilprovider.Client
import com.brareto.mughasilprovider.Models.AboutAppResponse
import com.brareto.mughasilprovider.Network.Service
import com.brareto.mughasilprovider.R
import com.brareto.mughasilprovider.Uitls.CommonUtil

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TrackOrderActivity : Parent_Activity() {
    lateinit var menu:ImageView
    lateinit var back: ImageView
    lateinit var title: TextView
    lateinit var one: ImageView
    lateinit var two: ImageView
    lateinit var three: ImageView
    lateinit var work_underway: Button
    lateinit var  finish: Button
    /**
     * Defaults to 0 when the launching intent has no "id" extra.
     */
    var id = 0

    override fun initializeComponents() {
        id = intent.getIntExtra("id",0)
        menu = findViewById(R.id.menu)
        back = findViewById(R.id.back)
        title = findViewById(R.id.title)
        one = findViewById(R.id.one)
        two = findViewById(R.id.two)
        three = findViewById(R.id.three)
        work_underway = findViewById(R.id.work_under_way)
        finish = findViewById(R.id.finish)
        // The menu icon is hidden, so back is the only header control.
        menu.visibility = View.GONE
        back.setOnClickListener {
            onBackPressed()
            finish()
        }
        title.setText("متابعة الطلب")
        // The first call sends null for both confirm and status, and its reply decides the initial
        // icons and buttons.
        Track(null, null)
        work_underway.setOnClickListener { Track(1, "work_underway") }
        finish.setOnClickListener { Track(1, "completed") }
    }

    override fun getLayoutResource(): Int {
        return R.layout.activity_track_order
    }
    /**
     * confirm and status are passed directly to Service.track, and the token is sent with a
     * "Bearer " prefix. Both the token and the user id are asserted non-null, so a stored user
     * missing either one throws before any request is made.
     */
    fun Track(confirm: Int?, status: String?){
        showProgressDialog(resources.getString(R.string.please_wait))
        Client.getClient()?.create(Service::class.java)
            ?.track("Bearer " + mSharedPrefManager.userData.token!!,
                mSharedPrefManager.userData.id!!, id, confirm,status)?.enqueue(object : Callback<AboutAppResponse> {
                override fun onFailure(call: Call<AboutAppResponse>, t: Throwable) {
                    CommonUtil.handleException(mContext, t)
                    t.printStackTrace()
                    hideProgressDialog()
                }

                override fun onResponse(
                    call: Call<AboutAppResponse>,
                    response: Response<AboutAppResponse>
                ) {
                    hideProgressDialog();

                    if (response.isSuccessful) {
                        if (response.body()?.value.equals("1")) {


                            // Each known state sets the same background on all three circles and
                            // then fills the icons cumulatively. pending fills one and offers
                            // work_underway, work_underway fills one and two and offers finish,
                            // and completed fills all three and hides both buttons.
                            if (response.body()?.data.equals("pending")){

                                one.background = mContext.getDrawable(R.drawable.white_perple_circle)
                                two.background = mContext.getDrawable(R.drawable.white_perple_circle)
                                three.background = mContext.getDrawable(R.drawable.white_perple_circle)
                                one.setImageResource(R.mipmap.path222)
                                work_underway.visibility = View.VISIBLE
                                finish.visibility = View.GONE
                            }else if(response.body()?.data.equals("work_underway")){


                                one.background = mContext.getDrawable(R.drawable.white_perple_circle)
                                two.background = mContext.getDrawable(R.drawable.white_perple_circle)
                                three.background = mContext.getDrawable(R.drawable.white_perple_circle)
                                one.setImageResource(R.mipmap.path222)
                                two.setImageResource(R.mipmap.path222)
                                work_underway.visibility = View.GONE
                                finish.visibility = View.VISIBLE
                            }else if(response.body()?.data.equals("completed")){


                                one.background = mContext.getDrawable(R.drawable.white_perple_circle)
                                two.background = mContext.getDrawable(R.drawable.white_perple_circle)
                                three.background = mContext.getDrawable(R.drawable.white_perple_circle)
                                one.setImageResource(R.mipmap.path222)
                                two.setImageResource(R.mipmap.path222)
                                three.setImageResource(R.mipmap.path222)
                                work_underway.visibility = View.GONE
                                finish.visibility = View.GONE
                            }else{
                                one.background = mContext.getDrawable(R.drawable.white_perple_circle)
                                two.background = mContext.getDrawable(R.drawable.white_perple_circle)
                                three.background = mContext.getDrawable(R.drawable.white_perple_circle)
                                work_underway.visibility = View.GONE
                                finish.visibility = View.GONE

                            }



                        } else {
                            // A reply whose value is not "1" shows msg as a toast and leaves the
                            // icons and buttons in their previous state.
                            CommonUtil.makeToast(mContext, response.body()?.msg)
                        }
                    }
                }
            })
    }
}
