/*
 * Sends the order id taken from the "id" extra to the OrderDetails service call as soon as the
 * screen starts. The stored user's token and id and the status "accepted" go with it. Any
 * successful HTTP response opens MainActivity and closes this screen. Only a value other than "1"
 * also shows the server's message.
 */
package com.brareto.mughasilprovider.UI.Activities

import android.content.Intent
import android.util.Log
import com.brareto.mughasilprovider.Base.Parent_Activity
import com.brareto.mughasilprovider.Client
import com.brareto.mughasilprovider.Models.OrderDetailsResponse
import com.brareto.mughasilprovider.Network.Service
import com.brareto.mughasilprovider.R
import com.brareto.mughasilprovider.Uitls.CommonUtil
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OrderActivity : Parent_Activity() {
    var id:String=""
    override fun getLayoutResource(): Int {
        return R.layout.activity_order
    }

    override fun initializeComponents() {
        // The !! throws if the extra is missing, so callers must always pass "id".
        id=intent.getStringExtra("id")!!
       Log.e("id",id.toString())
        Accept()
    }

    fun Accept(){
        // The token is sent with a "Bearer " prefix. id.toInt() turns "12" into 12 and throws
        // NumberFormatException for text that is not an integer.
        showProgressDialog(getString(R.string.please_wait))
        (Client.getClient()?.create(Service::class.java)?.OrderDetails("Bearer "+mSharedPrefManager.userData.token!!,mSharedPrefManager.userData.id!!,id.toInt(),"accepted"))?.enqueue(object :
            Callback<OrderDetailsResponse> {
            override fun onFailure(call: Call<OrderDetailsResponse>, t: Throwable) {
                CommonUtil.handleException(mContext, t)
                t.printStackTrace()
                hideProgressDialog()
            }

            override fun onResponse(
                call: Call<OrderDetailsResponse>,
                response: Response<OrderDetailsResponse>
            ) {
                hideProgressDialog()
                // A response that is not successful only closes the dialog and leaves this screen
                // open.
                if (response.isSuccessful)
                {
                    if (response.body()?.value.equals("1")){
                        startActivity(Intent(this@OrderActivity, MainActivity::class.java))
                        finish()

                    }
                    else{
                        // In both branches the user returns to MainActivity, and only the toast
                        // differs.
                        CommonUtil.makeToast(mContext,response.body()?.msg)
                        startActivity(Intent(this@OrderActivity, MainActivity::class.java))
                        finish()

                    }
                }
            }
        })

    }
}
