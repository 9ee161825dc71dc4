/*
 * Screen where the user enters an activation code split across four EditTexts, for a UserModel
 * received in the "data" extra. Text watchers move focus forward through the fields, the confirm
 * button validates them and joins their text into one code for check, and the send label triggers
 * resend. Both network calls identify the user by phone and id, show a progress dialog and report
 * outcomes by toast. A verified code leads on to LoginActivity.
 */
package com.brareto.mughasilprovider.UI.Activities

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.brareto.mughasilprovider.Base.Parent_Activity
import com.brareto.mughasilprovider.Client
import com.brareto.mughasilprovider.Models.AboutAppResponse
import com.brareto.mughasilprovider.Models.UserModel
import com.brareto.mughasilprovider.Models.UserResponse
import com.brareto.mughasilprovider.Network.Service
import com.brareto.mughasilprovider.R
import com.brareto.mughasilprovider.Uitls.CommonUtil
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ActiviationActivity : Parent_Activity() {

    lateinit var one : EditText
    lateinit var two : EditText
    lateinit var three : EditText
    lateinit var four : EditText
    lateinit var confirm : Button
    lateinit var send : TextView
    lateinit var lay : LinearLayout
    var code =""
    lateinit var userModel: UserModel

    override fun getLayoutResource(): Int {
        return R.layout.activity_activiation_code
    }

    override fun initializeComponents() {
        // The extra must be present and be a UserModel; if it is missing, the non-nullable cast
        // throws.
        userModel = intent.getSerializableExtra("data")as UserModel
        one = findViewById(R.id.one)
        two = findViewById(R.id.two)
        three = findViewById(R.id.three)
        four = findViewById(R.id.four)
        confirm = findViewById(R.id.confirm)
        send = findViewById(R.id.send)
        lay = findViewById(R.id.lay)
        code =""+one.text+two.text+three.text+four.text
        Log.e("code",code)
        one.setSelection(0)
        two.setSelection(0)
        three.setSelection(0)
        four.setSelection(0)
        one.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Any change to the first field, typing or deleting, hands focus to the second; four
            // has no watcher, so focus stops there.
            override fun afterTextChanged(s: Editable?) {
                two.requestFocus()
            }

        })
        two.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                three.requestFocus()
            }

        })
        three.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                four.requestFocus()
            }

        })
        confirm.setOnClickListener {
            // || short-circuits, so checks stop at the first field for which checkEditError
            // returns true, and in that case nothing is sent.
            if (CommonUtil.checkEditError(one,getString(R.string.activation_code))||CommonUtil.checkEditError(two,getString(R.string.activation_code))||
                    CommonUtil.checkEditError(three,getString(R.string.activation_code))||CommonUtil.checkEditError(four,getString(R.string.activation_code)) )
            {
            }else{
                // Fields are joined in order; for example 1, 2, 3, 4 becomes "1234".
                check(""+one.text+two.text+three.text+four.text)
            }

        }
        send.setOnClickListener {
            resend()
        }
    }
    fun check(code: String) {
        showProgressDialog(getString(R.string.please_wait))
        // phone and id are forced with !!, so a UserModel lacking either throws before the
        // request; the last argument is always "ar".
        Client.getClient()?.create(Service::class.java)?.CheckCode(userModel.phone!!,userModel.id!!,code,"ar")?.enqueue(object :
            Callback<UserResponse> {
            override fun onFailure(call: Call<UserResponse>, t: Throwable) {
                CommonUtil.handleException(getMContext(), t)
                t.printStackTrace()
                hideProgressDialog()
            }

            override fun onResponse(
                call: Call<UserResponse>,
                response: Response<UserResponse>
            ) {
                hideProgressDialog()
                if (response.isSuccessful) {
                    // Only value "1" counts as a valid code: LoginActivity is started, the server
                    // msg is shown and this screen finishes, so pressing back does not return to
                    // it. Any other value keeps the user here and shows the msg.
                    if (response.body()?.value.equals("1")) {

                        val intent = Intent(this@ActiviationActivity, LoginActivity::class.java)
                        startActivity(intent)
                        CommonUtil.makeToast(getMContext(), response.body()?.msg)
                        finish()

                    } else {
                        CommonUtil.makeToast(getMContext(), response.body()?.msg)
                    }
                }
            }

        })
    }
    fun resend() {
        showProgressDialog(getString(R.string.please_wait))
        // Asks the server to send a new code for the same phone and id; the reply uses
        // AboutAppResponse, whose data field carries the text shown on success.
        Client.getClient()?.create(Service::class.java)?.ReSend(userModel.phone!!,userModel.id!!)?.enqueue(object :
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
                // An unsuccessful HTTP response ends with no message once the dialog is hidden.
                if (response.isSuccessful) {
                    if (response.body()?.value.equals("1")) {
                        CommonUtil.makeToast(getMContext(), response.body()?.data!!)



                    } else {
                        CommonUtil.makeToast(getMContext(), response.body()?.msg)
                    }
                }
            }

        })
    }

}
