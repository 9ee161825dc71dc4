/*
 * Shows a settings screen with two server-backed toggles, one for notifications and one for phone.
 * Their checked states are loaded from the server when the screen opens. Each toggle has a pair of
 * methods: the no-argument overload sends a null state and copies the returned data into the
 * toggle, while the Int overload sends 1 or 0 for the value the user just chose. All four requests
 * use the bearer token and user id from mSharedPrefManager and run asynchronously through
 * Retrofit's enqueue, so their callbacks arrive after initializeComponents has returned. A
 * confirmed change sends the user to MainActivity and closes this screen, while a refused change
 * flips the toggle back.
 */
package com.brareto.mughasilprovider.UI.Activities

import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import android.widget.ToggleButton
import com.brareto.mughasilprovider.Base.Parent_Activity
import com.brareto.mughasilprovider.Client
import com.brareto.mughasilprovider.Models.SwitchNotification
import com.brareto.mughasilprovider.Network.Service
import com.brareto.mughasilprovider.R
import com.brareto.mughasilprovider.Uitls.CommonUtil
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SettingsActivity : Parent_Activity() {

    override fun getLayoutResource(): Int {
        return R.layout.activity_settings
    }

    lateinit var back: ImageView
    lateinit var title: TextView
    lateinit var menu: ImageView
    lateinit var notification: ToggleButton
    lateinit var phone: ToggleButton
    /**
     * Binds the views, wires navigation, requests both current settings, and only then attaches
     * the toggle click listeners.
     */
    override fun initializeComponents() {
        back = findViewById(R.id.back)
        title = findViewById(R.id.title)
        menu = findViewById(R.id.menu)
        notification = findViewById(R.id.notification)
        phone = findViewById(R.id.phone)

        // Starts a fresh MainActivity rather than returning through the back stack, then finishes
        // so this screen is not left underneath it.
        back.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
        title.text = getString(R.string.settings)
        // The menu icon runs the normal back handling and then finish() to close this activity.
        menu.setOnClickListener {
            onBackPressed()
            finish()
        }
        // Both fetches run in parallel. Their callbacks set isChecked directly, and that does not
        // fire the click listeners attached below, so loading the stored state never sends a
        // change request.
        switchNotification()
        switchPhone()
        // A ToggleButton has already flipped isChecked by the time its click listener runs, so
        // isChecked here is the newly requested state: checking sends 1 and unchecking sends 0.
        notification.setOnClickListener {
            if (notification.isChecked) {
                switchNotification(1)
            } else {
                switchNotification(0)
            }
        }
        phone.setOnClickListener {
            if (phone.isChecked) {
                switchPhone(1)
            } else {
                switchPhone(0)
            }
        }
    }

    /**
     * mSharedPrefManager.userData must hold a non-null token and id, or the !! throws before any
     * request is built.
     */
    fun switchNotification(state: Int) {
        showProgressDialog(getString(R.string.please_wait))
        val call = Client.getClient()?.create(Service::class.java)?.switchNotification("Bearer " + mSharedPrefManager.userData.token!!, mSharedPrefManager.userData.id!!, state)
        call?.enqueue(object : Callback<SwitchNotification> {
            override fun onFailure(call: Call<SwitchNotification>, t: Throwable) {
                CommonUtil.handleException(mContext, t)
                t.printStackTrace()
                hideProgressDialog()
                notification.isChecked = state != 1   // the server kept the old state
            }

            override fun onResponse(
                call: Call<SwitchNotification>,
                response: Response<SwitchNotification>
            ) {
                hideProgressDialog()
                if (response.isSuccessful) {
                    // A value of "1" means the server accepted the change. A missing body makes
                    // the null-safe equals return false, which leads to the toast branch.
                    if (response.body()?.value.equals("1")) {
                        startActivity(Intent(this@SettingsActivity, MainActivity::class.java))
                        finish()
                    } else {
                        CommonUtil.makeToast(mContext, response.body()?.msg)
                        // Puts the toggle back to the opposite of what was sent: state 1 leaves it
                        // unchecked and state 0 leaves it checked, undoing the user's click.
                        notification.isChecked = state != 1
                    }
                }
            }
        })

    }

    // Sending no state fetches the current notification setting
    fun switchNotification() {
        showProgressDialog(getString(R.string.please_wait))
        val call = Client.getClient()?.create(Service::class.java)?.switchNotification("Bearer " + mSharedPrefManager.userData.token!!, mSharedPrefManager.userData.id!!, null)
        call?.enqueue(object : Callback<SwitchNotification> {
            override fun onFailure(call: Call<SwitchNotification>, t: Throwable) {
                CommonUtil.handleException(mContext, t)
                t.printStackTrace()
                hideProgressDialog()
            }

            override fun onResponse(
                call: Call<SwitchNotification>,
                response: Response<SwitchNotification>
            ) {
                hideProgressDialog()
                if (response.isSuccessful) {
                    if (response.body()?.value.equals("1")) {
                        // A data value of 1 checks the toggle; any other value, including a null
                        // data field, unchecks it.
                        if (response.body()?.data == 1) {
                            notification.isChecked = true
                        }
                        else{
                            notification.isChecked = false
                        }
                    } else {
                        // When the server refuses, its msg is shown and the toggle keeps whatever
                        // state it already had.
                        CommonUtil.makeToast(mContext, response.body()?.msg)
                    }
                }
            }
        })
    }

    /**
     * Same flow as switchNotification but against the phone endpoint: "1" goes back to MainActivity,
     * otherwise the server's msg is toasted.
     */
    fun switchPhone(state: Int) {
        showProgressDialog(getString(R.string.please_wait))
        val call = Client.getClient()?.create(Service::class.java)?.switchPhone("Bearer " + mSharedPrefManager.userData.token!!, mSharedPrefManager.userData.id!!, state)
        call?.enqueue(object : Callback<SwitchNotification> {
            override fun onFailure(call: Call<SwitchNotification>, t: Throwable) {
                CommonUtil.handleException(mContext, t)
                t.printStackTrace()
                hideProgressDialog()
                phone.isChecked = state != 1   // the server kept the old state
            }

            override fun onResponse(
                call: Call<SwitchNotification>,
                response: Response<SwitchNotification>
            ) {
                hideProgressDialog()
                if (response.isSuccessful) {
                    if (response.body()?.value.equals("1")) {
                        startActivity(Intent(this@SettingsActivity, MainActivity::class.java))
                        finish()
                    } else {
                        CommonUtil.makeToast(mContext, response.body()?.msg)
                        // With state 1 the phone toggle ends unchecked, and with state 0 it ends
                        // checked, matching the onFailure branch above.
                        phone.isChecked = state != 1
                    }
                }
            }
        })
    }

    // Sending no state fetches the current phone visibility setting
    fun switchPhone() {
        val call = Client.getClient()?.create(Service::class.java)?.switchPhone("Bearer " + mSharedPrefManager.userData.token!!, mSharedPrefManager.userData.id!!, null)
        call?.enqueue(object : Callback<SwitchNotification> {
            override fun onFailure(call: Call<SwitchNotification>, t: Throwable) {
                CommonUtil.handleException(mContext, t)
                t.printStackTrace()
                hideProgressDialog()
            }

            override fun onResponse(
                call: Call<SwitchNotification>,
                response: Response<SwitchNotification>
            ) {
                hideProgressDialog()
                if (response.isSuccessful) {
                    if (response.body()?.value.equals("1")) {
                        // A data value of 1 checks the phone toggle; any other value, or no data,
                        // unchecks it.
                        if (response.body()?.data == 1) {
                            phone.isChecked = true
                        }
                        else{
                            phone.isChecked = false
                        }
                    } else {
                        CommonUtil.makeToast(mContext, response.body()?.msg)
                    }
                }
            }
        })
    }
}
