/*
 * Screen that shows the about-app text fetched from the server, with a progress dialog shown while
 * the request runs. initializeComponents binds the views, wires the two header icons and at once
 * starts getAbout, whose asynchronous callback fills the about TextView.
 */
package com.brareto.mughasilprovider.UI.Activities

import android.content.Intent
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

class AboutAppActivity : Parent_Activity() {
    lateinit var about: TextView
    lateinit var title: TextView
    lateinit var menu : ImageView
    lateinit var back : ImageView
    override fun getLayoutResource(): Int {
        return R.layout.activity_about_app
    }

    override fun initializeComponents() {
        about = findViewById(R.id.about)
        title = findViewById(R.id.title)
        title.text = getString(R.string.about_app)
        menu = findViewById(R.id.menu)
        back = findViewById(R.id.back)
        menu.setOnClickListener {
            onBackPressed()
            finish()
        }
        back.setOnClickListener {
            // The back icon opens MainActivity as a new screen instead of popping the stack, then
            // closes this one.
            startActivity(Intent(this ,MainActivity::class.java))
            finish()
        }
        getAbout()
    }
    fun getAbout() {

        // Both callbacks hide this dialog; on failure the error is first passed to
        // CommonUtil.handleException.
        showProgressDialog(getString(R.string.please_wait))
        Client.getClient()?.create(Service::class.java)?.AboutApp()?.enqueue(object :
            Callback<AboutAppResponse> {
            override fun onFailure(call: Call<AboutAppResponse>, t: Throwable) {
                CommonUtil.handleException(getMContext(), t)
                t.printStackTrace()
                hideProgressDialog()
            }

            override fun onResponse(
                call: Call<AboutAppResponse>,
                response: Response<AboutAppResponse>
            ) {
                hideProgressDialog()
                if (response.isSuccessful) {
                    // The server signals success with value "1"; any other value, including a
                    // missing body (null.equals gives false), shows the server's msg instead. A
                    // non-2xx response only hides the dialog.
                    if (response.body()?.value.equals("1")) {
                        about.text = response.body()?.data!!
                    } else {

                        CommonUtil.makeToast(getMContext(), response.body()?.msg)
                    }
                }
            }

        })
    }

}
