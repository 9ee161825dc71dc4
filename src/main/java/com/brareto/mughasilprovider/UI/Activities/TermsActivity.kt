/*
 * Fetches the terms text from the server and shows it on a screen that reuses the about-app
 * layout. Parent_Activity drives setup through initializeComponents, which binds the views, sets
 * the title, wires the two header buttons and then starts the request in getAbout. The progress
 * dialog shown there is hidden on both the failure path and the response path.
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

class TermsActivity : Parent_Activity() {

    lateinit var back: ImageView
    lateinit var menu: ImageView
    lateinit var title: TextView
    lateinit var about: TextView

    override fun initializeComponents() {
        about = findViewById(R.id.about)
        title = findViewById(R.id.title)
        title.text = getString(R.string.terms_conditions)
         menu = findViewById(R.id.menu)
        back = findViewById(R.id.back)
        // The menu icon acts as a back control here, while the back icon below opens MainActivity
        // and closes this screen.
        menu.setOnClickListener {
            onBackPressed()
            finish()
        }
        back.setOnClickListener {
            startActivity(Intent(this,MainActivity::class.java))
            finish()
        }
        getAbout()



    }
    /**
     * Only a successful HTTP response whose value field equals "1" fills the text view. Any other
     * value shows the server's msg as a toast, and a non-successful HTTP status leaves the view
     * unchanged.
     */
    fun getAbout(){
        showProgressDialog(resources.getString(R.string.please_wait))
        Client.getClient()?.create(Service::class.java)?.Terms()?.enqueue(object :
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
                hideProgressDialog();
                if (response.isSuccessful) {
                    if (response.body()?.value.equals("1")) {
                        about.setText(response.body()?.data!!)


                    } else {
                        CommonUtil.makeToast(mContext, response.body()?.msg)
                    }
                }
            }
        })
    }

    override fun getLayoutResource(): Int {
        return R.layout.activity_about_app
    }
}
