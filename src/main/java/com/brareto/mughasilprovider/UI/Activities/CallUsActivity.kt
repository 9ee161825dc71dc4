/*
 * Shows a contact form and three social-media icons, and talks to the server through one contact
 * endpoint in two ways. During setup it binds the views, wires the listeners and calls getContact,
 * whose successful reply fills the three link fields from positions 0, 1 and 2 of the returned
 * data list. An icon tap opens its link in a browser, but only after that reply has filled it. The
 * send button checks the form, then calls Contact with the field values; on success it shows the
 * server message and returns to MainActivity.
 */
package com.brareto.mughasilprovider.UI.Activities

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.brareto.mughasilprovider.Base.Parent_Activity
import com.brareto.mughasilprovider.Client
import com.brareto.mughasilprovider.Models.ContactUsResponse
import com.brareto.mughasilprovider.Network.Service
import com.brareto.mughasilprovider.R
import com.brareto.mughasilprovider.Uitls.CommonUtil

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CallUsActivity : Parent_Activity() {
    lateinit var name: EditText
    lateinit var mail: EditText
    lateinit var message: EditText
    lateinit var send: Button
    lateinit var face: ImageView
    lateinit var twitter: ImageView
    lateinit var insta: ImageView
    lateinit var menu: ImageView
    lateinit var back: ImageView
    lateinit var title: TextView

    /**
     * These start empty, so icon taps do nothing until getContact stores the links.
     */
    var facebook: String = ""
    var twit: String = ""
    var instagram: String = ""
    override fun getLayoutResource(): Int {
        return R.layout.activity_contact_us
    }

    /**
     * Every view is looked up before any listener or request uses it, since reading a lateinit
     * field before assignment throws.
     */
    override fun initializeComponents() {
        name = findViewById(R.id.name)
        mail = findViewById(R.id.mail)
        message = findViewById(R.id.message)
        send = findViewById(R.id.send)
        face = findViewById(R.id.face)
        twitter = findViewById(R.id.twitter)
        insta = findViewById(R.id.insta)
        back = findViewById(R.id.back)
        title = findViewById(R.id.title)
        menu = findViewById(R.id.menu)
        // Back opens MainActivity and closes this screen, while the menu icon below goes back
        // through onBackPressed before finishing.
        back.setOnClickListener {
            startActivity(
                Intent(
                    this,
                    MainActivity::class.java
                )
            )
            finish()
        }
        title.text = getString(R.string.call_us)
        menu.setOnClickListener {
            onBackPressed()
            finish()
        }
        // Runs on every setup; a tap that lands before the reply arrives finds an empty link and
        // is ignored.
        getContact()
        face.setOnClickListener {
            if (facebook != "") {
                if (facebook.startsWith("http")) {
                    Log.e("here", "333")
                    val browse = Intent(Intent.ACTION_VIEW, Uri.parse(facebook))
                    startActivity(browse)

                } else {
                    Log.e("here", "4444")
                    val browse = Intent(Intent.ACTION_VIEW, Uri.parse("https://" + facebook))
                    startActivity(browse)
                }

            }
        }
        twitter.setOnClickListener {


            if (twit != "") {
                if (twit.startsWith("http")) {
                     Log.e("here", "333")
                    val browse = Intent(Intent.ACTION_VIEW, Uri.parse(twit))
                    startActivity(browse)

                } else {
                    Log.e("here", "4444")
                    val browse = Intent(Intent.ACTION_VIEW, Uri.parse("https://" + twit))
                    startActivity(browse)
                }

            }

        }
        insta.setOnClickListener {
            if (instagram != "") {
                if (instagram.startsWith("http")) {
                     Log.e("here", "333")
                    val browse = Intent(Intent.ACTION_VIEW, Uri.parse(instagram))
                    startActivity(browse)

                } else {
                    Log.e("here", "4444")
                    val browse = Intent(Intent.ACTION_VIEW, Uri.parse("https://" + instagram))
                    startActivity(browse)
                }

            }
        }
        // The checks run in a fixed order (name, email present, email format, message) and return
        // at the first failure, so only one error is raised per tap. isEmailValid is negated
        // because it returns true for a good address.
        send.setOnClickListener { if (CommonUtil.checkEditError(name, getString(R.string.name))) {
            return@setOnClickListener
        }
            if (CommonUtil.checkEditError(mail, getString(R.string.email))) {
                return@setOnClickListener
            }

            if (!CommonUtil.isEmailValid(mail, getString(R.string.correct_email))) {
                return@setOnClickListener
            }
            if (CommonUtil.checkEditError(message, getString(R.string.write_message))) {
                return@setOnClickListener
            }
            // Reached only when all four checks pass.
            Contact()
        }
    }

    /**
     * Calls the same endpoint as Contact, but with null for name, email and message, to load the
     * social links when the screen opens.
     */
    fun getContact() {
        showProgressDialog(getString(R.string.please_wait))
        val mApiService = Client.getClient()?.create(Service::class.java)
        val call = mApiService?.Contact(null,null,null)
        call?.enqueue(object : Callback<ContactUsResponse> {
            override fun onResponse(
                //Response Success or Fail
                call: Call<ContactUsResponse>,
                response: Response<ContactUsResponse>
            ) {
                // Hidden before any check, so the dialog closes on every response, including a
                // non-successful status, where nothing else happens.
                hideProgressDialog()
                if (response.isSuccessful) {
                    if (response.body()?.value == "1") {
                        // The server list is read by position: index 2 is facebook, index 1 is
                        // twitter and index 0 is instagram.
                        facebook = response.body()?.data?.get(2)?.link!!
                        twit = response.body()?.data?.get(1)?.link!!
                        instagram = response.body()?.data?.get(0)?.link!!

                    } else {
                        // A value other than "1" is treated as a refusal, and the server's message
                        // is shown instead.
                        CommonUtil.makeToast(mContext, response.body()?.msg)
                    }
                }
            }

            override fun onFailure(call: Call<ContactUsResponse>, t: Throwable) {
                // On a network or parsing failure the links stay as they were and the dialog is
                // closed.
                CommonUtil.handleException(mContext, t)
                t.printStackTrace()
                hideProgressDialog()
            }
        })
    }

    /**
     * Sends the raw text of the three form fields, which the send listener has already checked.
     */
    fun Contact() {
        showProgressDialog(getString(R.string.please_wait))
        val mApiService = Client.getClient()?.create(Service::class.java)
        val call = mApiService?.Contact(
            name.text.toString(),
            mail.text.toString(), message.text.toString()
        )
        call?.enqueue(object : Callback<ContactUsResponse> {
            override fun onResponse(
                //Response Success or Fail
                call: Call<ContactUsResponse>,
                response: Response<ContactUsResponse>
            ) {
                hideProgressDialog()
                if (response.isSuccessful) {
                    if (response.body()?.value == "1") {
                        CommonUtil.makeToast(mContext, response.body()?.msg)
                        // The links are read from this reply too, even though the screen closes
                        // right after.
                        facebook = response.body()?.data?.get(2)?.link!!
                        twit = response.body()?.data?.get(1)?.link!!
                        instagram = response.body()?.data?.get(0)?.link!!
                        // Success leaves the form and opens MainActivity; a refusal keeps the form
                        // open so the user can try again.
                        startActivity(Intent(this@CallUsActivity, MainActivity::class.java))
                        finish()
                    } else {
                        CommonUtil.makeToast(mContext, response.body()?.msg)
                    }
                }
            }

            override fun onFailure(call: Call<ContactUsResponse>, t: Throwable) {
                CommonUtil.handleException(mContext, t)
                t.printStackTrace()
                hideProgressDialog()
            }
        })
    }

}
