/*
 * Sends a result string and a position to the server from a started Android service, and keeps the
 * saved user in step with the reply. Each start reads the intent's extras into fields. It then
 * builds an updateLat request from them, adding the signed-in user's token and id and the app
 * language from the preference managers. Retrofit runs the request asynchronously: failures go to
 * CommonUtil.handleException, and a reply whose value is "1" overwrites the saved user. The
 * service asks to be restarted both after the system kills it and when the app's task is removed.
 */
package com.brareto.mughasilprovider.UI.Activities

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import com.brareto.mughasilprovider.Client
import com.brareto.mughasilprovider.Models.UserResponse
import com.brareto.mughasilprovider.Perefereces.LanguagePrefManager
import com.brareto.mughasilprovider.Perefereces.SharedPrefManager
import com.brareto.mughasilprovider.Uitls.CommonUtil

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

class ProfileService:Service() {
   lateinit var mContext:Context
   lateinit var mSharedPrefManager:SharedPrefManager
   lateinit var mLanguagePrefManager:LanguagePrefManager
    /**
     * These fields outlive one start, so an intent that lacks an extra sends the value from an
     * earlier start, or an empty string on the first.
     */
    var result: String=""
    var mLat:String=""
    var mLang:String=""
   override fun onCreate(){
       super.onCreate()
       mContext= this@ProfileService
       mSharedPrefManager= SharedPrefManager(mContext)
       mLanguagePrefManager= LanguagePrefManager(mContext)

   }
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart brings no intent, and so no position to send.
        intent ?: return START_STICKY
        mContext= this@ProfileService
        mSharedPrefManager= SharedPrefManager(mContext)
        mLanguagePrefManager= LanguagePrefManager(mContext)

        if (intent.hasExtra("result")){
            intent.let {
                val extras=it.extras!!
                result=extras.getString("result")!!
            }
        }
        if (intent.hasExtra("mLat")){
            intent.let {
                val extras=it.extras!!
                mLat=extras.getString("mLat")!!
            }
        }
        if (intent.hasExtra("mLang")){
            intent.let {
                val extras=it.extras!!
                mLang=extras.getString("mLang")!!
            }
        }
        val retrofit: Retrofit?= Client.getClient()
        val service: com.brareto.mughasilprovider.Network.Service?= retrofit?.create(com.brareto.mughasilprovider.Network.Service::class.java)
        // The token is sent with a "Bearer " prefix, and the call needs a saved user with both a
        // token and an id.
        val call: Call<UserResponse>? = service?.updateLat("Bearer "+mSharedPrefManager.userData.token!!,mSharedPrefManager.userData.id!!,mLanguagePrefManager.appLanguage,result,mLat,mLang)
        // The call is null only when no client or service could be made; then nothing is sent, and
        // the service still stays sticky.
        if (call!=null) {
            call.enqueue(object : Callback<UserResponse> {
                override fun onFailure(call: Call<UserResponse>, t: Throwable) {
                    CommonUtil.handleException(mContext,t)
                    t.printStackTrace()

                }
                override fun onResponse(
                    call: Call<UserResponse>,
                    response: Response<UserResponse>
                ) {
                    if(response.isSuccessful) {
                        // Only a successful HTTP reply whose body value is "1" replaces the saved
                        // user; any other reply is ignored.
                        if (response.body()?.value == "1") {
                            mSharedPrefManager.setUserData(response.body()?.data!!)
                        }
                    }
                }
            })
        }
        return START_STICKY

    }
    override fun onBind(intent: Intent): IBinder {
        throw UnsupportedOperationException("Not yet implemented")
    }

    // Restarts the service when the app's task is removed
    override fun onTaskRemoved(rootIntent: Intent) {
        // Targets this same service class, limited to the app's own package, so a fresh copy
        // starts after the task goes away.
        val restartServiceIntent = Intent(applicationContext, this.javaClass)
        restartServiceIntent.setPackage(packageName)
        startService(restartServiceIntent)
        super.onTaskRemoved(rootIntent)
    }
}
