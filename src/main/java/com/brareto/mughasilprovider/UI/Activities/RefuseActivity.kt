/*
 * Refuses one order as soon as the screen opens. It reads the order id from the "id" extra and
 * sends it as an int to OrderDetails with the action "refuse". If the server answers, the activity
 * opens MainActivity and finishes. On a rejection the server's msg is toasted first. A network
 * failure only hides the progress dialog and leaves this screen open.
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

class RefuseActivity:Parent_Activity() {
    override fun getLayoutResource(): Int {
        return R.layout.activity_order
    }
    /**
     * Order id from the launching intent, kept as a string and converted with toInt when sent.
     */
    var id:String = ""
    override fun initializeComponents() {
      // Throws if the extra is missing; a non-numeric value throws NumberFormatException later in
      // Refuse.
      id =  intent.getStringExtra("id")!!
        Log.e("id",id.toString())
        Refuse()
    }


    fun Refuse(){
        showProgressDialog(getString(R.string.please_wait))
        // The same endpoint appears to take the action as its last argument, here "refuse".
        Client.getClient()?.create(Service::class.java)?.OrderDetails("Bearer "+mSharedPrefManager.userData.token!!,
            mSharedPrefManager.userData.id!!,id.toInt(),"refuse")?.enqueue(object :Callback<OrderDetailsResponse>{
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
                // A non-2xx HTTP response only hides the dialog and leaves the activity open.
                if (response.isSuccessful){
                    if (response.body()?.value.equals("1")){
                            startActivity(Intent(this@RefuseActivity,
                        MainActivity::class.java))
                        finish()
                     }else{
                             CommonUtil.makeToast(mContext, response.body()?.msg)
                        startActivity(Intent(this@RefuseActivity,
                            MainActivity::class.java))
                        finish()
                     }

                }
            }
        } )
    }
}
