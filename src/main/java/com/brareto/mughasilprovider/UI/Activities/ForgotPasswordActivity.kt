/*
 * Starts password recovery for provider accounts: once the phone field passes its check, it sends
 * the phone number and the app language to the server. A successful reply whose user type is
 * "provider" opens NewPasswordActivity with the returned user data under "data" and closes this
 * screen. Any other account type gets a fixed toast. Replies whose value is not "1" show the
 * server's message.
 */
package com.brareto.mughasilprovider.UI.Activities

import android.content.Intent
import android.widget.Button
import android.widget.EditText

import com.brareto.mughasilprovider.Base.Parent_Activity
import com.brareto.mughasilprovider.Client
import com.brareto.mughasilprovider.Models.UserResponse
import com.brareto.mughasilprovider.Network.Service
import com.brareto.mughasilprovider.R
import com.brareto.mughasilprovider.Uitls.CommonUtil

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ForgotPasswordActivity : Parent_Activity() {
    lateinit var phone: EditText
    lateinit var confirm: Button

    override fun getLayoutResource(): Int {
       return R.layout.activity_forgot_pass
    }

    override fun initializeComponents() {
        phone = findViewById(R.id.phone)
        confirm = findViewById(R.id.confirm)


        // Places the cursor after any text already in the field.
        phone.setSelection(phone.getText().length)

        confirm.setOnClickListener {
            val value = getString(R.string.phone_number)
            // A true result from checkEditError ends the click before any request is sent.
            if (CommonUtil.checkEditError(phone, value))
                return@setOnClickListener
            ForgotPass()
        }
    }
    fun ForgotPass() {
        val message = getString(R.string.please_wait)
        showProgressDialog(message)
        // The phone text is sent as typed, together with the stored app language.
        Client.getClient()?.create(Service::class.java)
            ?.ForGot(phone.text.toString(), mLanguagePrefManager.appLanguage)
            ?.enqueue(object : Callback<UserResponse> {
                override fun onFailure(call: Call<UserResponse>, t: Throwable) {
                    CommonUtil.handleException(mContext!!, t)
                    t.printStackTrace()
                    hideProgressDialog()
                }

                override fun onResponse(call: Call<UserResponse>, response: Response<UserResponse>) {
                    hideProgressDialog()
                    if (response.isSuccessful) {
                        // A missing body or value makes this false, so the reply falls through to
                        // the server-message toast.
                        if (response.body()?.getValue().equals("1")) {
                            // Only the "provider" user type may continue; any other value, or no
                            // data, gets the rejection toast.
                            if (response.body()?.data?.user_type.equals("provider")) {
                                val intent = Intent(this@ForgotPasswordActivity, NewPasswordActivity::class.java)
                                intent.putExtra("data", response.body()?.data)
                                startActivity(intent)
                                // Finishing here removes this screen, so going back from
                                // NewPasswordActivity does not return to it.
                                finish()
                            } else {
                                CommonUtil.makeToast(mContext!!, "هذا ليس حساب مقدم خدمة")
                            }

                        } else {
                            CommonUtil.makeToast(mContext!!, response.body()?.msg)
                        }
                    }
                }
            })
    }
}
