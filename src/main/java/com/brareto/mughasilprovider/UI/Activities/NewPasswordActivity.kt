/*
 * Lets a user set a new password with a verification code. It reads a UserModel passed under the
 * "data" extra. Two eye icons toggle masking on the password fields. The three fields are checked
 * in order, and then phone, id, new password and code go to the NewPass service call. When the
 * server returns value "1", its message is shown and the login screen replaces this one; any other
 * reply shows the message and leaves the user here to retry.
 */
package com.brareto.mughasilprovider.UI.Activities

import android.content.Intent
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.brareto.mughasilprovider.Base.Parent_Activity
import com.brareto.mughasilprovider.Client
import com.brareto.mughasilprovider.Models.UserModel
import com.brareto.mughasilprovider.Models.UserResponse
import com.brareto.mughasilprovider.Network.Service
import com.brareto.mughasilprovider.R
import com.brareto.mughasilprovider.Uitls.CommonUtil
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NewPasswordActivity : Parent_Activity() {
    lateinit var userModel: UserModel
    lateinit var code:EditText
    lateinit var new_password:EditText
    lateinit var confirm_password:EditText
    lateinit var view:ImageView
    lateinit var view1:ImageView
    lateinit var confirm:Button

    override fun getLayoutResource(): Int {
        return R.layout.activity_new_password
    }

    override fun initializeComponents() {
        // The cast throws if the extra is absent or is not a UserModel, so every caller must put
        // one under "data".
        userModel=intent.getSerializableExtra("data")as UserModel
        code=findViewById(R.id.code)
        new_password=findViewById(R.id.new_pass)
        confirm_password=findViewById(R.id.confirm_pass)
        view=findViewById(R.id.view)
        view1=findViewById(R.id.view1)
        confirm=findViewById(R.id.confirm)
        code.setSelection(0)
        view.setOnClickListener {
            // The toggle tests for exactly plain TYPE_CLASS_TEXT. Any other inputType counts as
            // masked and becomes plain text on the tap.
            if (new_password.inputType==InputType.TYPE_CLASS_TEXT){
                new_password.inputType=InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

            }else{
                new_password.inputType=InputType.TYPE_CLASS_TEXT

            }
        }
        view1.setOnClickListener {
            if (confirm_password.inputType==InputType.TYPE_CLASS_TEXT){
                confirm_password.inputType=InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

            }else{
                confirm_password.inputType=InputType.TYPE_CLASS_TEXT

            }
        }
        confirm.setOnClickListener {
            // Each check is negated, so a true result stops the chain. Only the first failing
            // field in the order code, new password, length, confirm is flagged, and the request
            // is sent only when all of them pass.
            if (!CommonUtil.checkEditError(code,"كود التحقق")) {
                if (!CommonUtil.checkEditError(new_password, getString(R.string.new_password))) {
                    if (!CommonUtil.checkLength(new_password, getString(R.string.password_length), 6)) {
                        if (!CommonUtil.checkEditError(confirm_password, getString(R.string.confirm_password))) {

                            // This is an exact string comparison, so "abc123" and "abc123 " do not
                            // match and the error is set on the confirm field.
                            if (new_password.text.toString()!=confirm_password.text.toString()){
                                confirm_password.setError(getString(R.string.password_not_match))
                            }
                            else{
                                NewPassword()


                            }



                        }
                    }
                }
            }
        }
    }

    fun NewPassword(){
        // The !! on phone and id throws before the request is sent if either is null.
        showProgressDialog(getString(R.string.please_wait))
        (Client.getClient()?.create(Service::class.java)?.NewPass(userModel.phone!!,userModel.id!!,
            new_password.text.toString(),code.text.toString(),"ar"))?.enqueue(object :
            Callback<UserResponse> {
            // On a transport failure the dialog is closed and the error is handed to CommonUtil
            // before the stack trace is logged.
            override fun onFailure(call: Call<UserResponse>, t: Throwable) {
                hideProgressDialog()
                CommonUtil.handleException(mContext, t)
                t.printStackTrace()
            }

            override fun onResponse(
                call: Call<UserResponse>,
                response: Response<UserResponse>
            ) {
                hideProgressDialog()
                // Only a successful HTTP status is read. Any other status only closes the dialog,
                // and no message is shown.
                if (response.isSuccessful) {
                    // A null body or null value makes the safe call compare false, so the else
                    // branch shows the message.
                    if (response.body()?.value.equals("1")) {
                        CommonUtil.makeToast(mContext, response.body()?.msg)
                        startActivity(Intent(this@NewPasswordActivity, LoginActivity::class.java))
                        // Finishing here removes this screen, so pressing back from the login
                        // screen does not return to it.
                        finish()

                    } else {
                        CommonUtil.makeToast(mContext, response.body()?.msg)


                    }
                }
            }
        })
    }
}
