/*
 * Stores the login flag, the notification flag and the signed-in user, serialized to JSON with
 * Gson, in a private preferences file named Sample_pref, and reads them back through matching
 * getters. Every setter stages its change on one editor created at construction, so edits build up
 * on it until commit or apply writes them.
 */
package com.brareto.mughasilprovider.Perefereces

import android.content.Context
import android.content.SharedPreferences
import com.brareto.mughasilprovider.Models.UserModel
import com.google.gson.Gson

class SharedPrefManager(internal var context: Context) {
    internal var mSharedPreferences: SharedPreferences
    internal var mEditor: SharedPreferences.Editor

    init {
        mSharedPreferences = context.getSharedPreferences("Sample_pref", Context.MODE_PRIVATE)
        mEditor = mSharedPreferences.edit()
    }

    fun setLoginStatus(status: Boolean?) {
        // A null status throws here through !!, before anything is staged.
        mEditor.putBoolean("Sample_login", status!!)
        mEditor.commit()
    }
    fun getLoginStatus(): Boolean? {
        return mSharedPreferences.getBoolean("Sample_login", false)
    }
    fun setNotificationStatus(status: Boolean?) {
        mEditor.putBoolean("Notification", status!!)
        mEditor.commit()
    }
    fun getNotificationStatus(): Boolean? {
        // Defaults to true, so notifications count as enabled until they are turned off.
        return mSharedPreferences.getBoolean("Notification", true)
    }



    fun setUserData(userModel: UserModel) {
        mEditor.putString("USER", Gson().toJson(userModel))
        mEditor.apply()
    }

    val userData: UserModel
        get() = Gson().fromJson<UserModel>(mSharedPreferences.getString("USER", null), UserModel::class.java)


    fun Logout() {
        // Clears every key, so the notification setting is reset along with the user data.
        mEditor.clear()
        mEditor.apply()
    }

}
