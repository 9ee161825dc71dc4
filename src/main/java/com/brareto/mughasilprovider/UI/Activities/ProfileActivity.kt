/*
 * Loads the signed-in user's profile from the server, shows it for editing, and sends edits, a new
 * avatar or a password change back. initializeComponents binds the views, wires the listeners and
 * calls Profile(), whose reply passes through setData to fill the fields and store the user in
 * mSharedPrefManager. Picked images come back to onActivityResult under request code 100 and go on
 * to upLoad; picked locations come back from LocationActivity and set lat, lng and the address
 * text that update() later sends. Each of the four network calls shows the progress dialog first
 * and hides it in both onFailure and onResponse. They all read the token and id with !!, so a
 * stored user must exist before this screen opens.
 */
package com.brareto.mughasilprovider.UI.Activities

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.text.InputType
import android.util.Log
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.brareto.mughasilprovider.Base.Parent_Activity
import com.brareto.mughasilprovider.Client
import com.brareto.mughasilprovider.Models.BaseResponse
import com.brareto.mughasilprovider.Models.UserModel
import com.brareto.mughasilprovider.Models.UserResponse
import com.brareto.mughasilprovider.Network.Service
import com.brareto.mughasilprovider.R
import com.brareto.mughasilprovider.Uitls.CommonUtil
import com.brareto.mughasilprovider.Uitls.PermissionUtils
import com.bumptech.glide.Glide
import com.fxn.pix.Options
import com.fxn.pix.Pix

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

/**
 * Profile screen whose layout comes from getLayoutResource and whose setup runs in
 * initializeComponents.
 */
class ProfileActivity : Parent_Activity() {
    lateinit var back: ImageView
    lateinit var menu: ImageView
    lateinit var title: TextView
    lateinit var image:CircleImageView
    lateinit var change_image:ImageView
    lateinit var name:EditText
    lateinit var edit_name:LinearLayout
    lateinit var address:TextView
    lateinit var edit_location:LinearLayout
    lateinit var phone:EditText
    lateinit var edit_phone:LinearLayout
    lateinit var change_password:LinearLayout
    lateinit var password:TextView
    lateinit var confirm:Button
    /**
     * Coordinates sent by update(). They are filled from the server in setData or from
     * LocationActivity, and reset to empty when the location picker returns no "result".
     */
    var lat = ""
    var lng = ""
    var location = ""

    /**
     * Starts as the empty list given to setPreSelectedUrls below. After a pick it is replaced by
     * the picker's result list.
     */
    internal var returnValue: java.util.ArrayList<String>? = java.util.ArrayList<String>()
    /**
     * Path of the first picked image. It is set only after a pick that was not cancelled.
     */
    private var imageBasePath: String? = null
    /**
     * Request code 100 is the value onActivityResult tests to recognise a picker result. With a
     * count of 1, only index 0 of the result list is read.
     */
    internal var options = Options.init()
        .setRequestCode(100) //Request code for activity results
            .setCount(1) //Number of images to restrict selection count
            .setFrontfacing(false) //Front Facing camera on start
            .setPreSelectedUrls(returnValue)
            .setScreenOrientation(Options.SCREEN_ORIENTATION_PORTRAIT)
            .setPath("/pix/images")
    override fun initializeComponents() {
        menu = findViewById(R.id.menu)
        back = findViewById(R.id.back)
        title = findViewById(R.id.title)
        image = findViewById(R.id.image)
        change_image = findViewById(R.id.change)
        name = findViewById(R.id.name)
        edit_name = findViewById(R.id.edit_name)
        address = findViewById(R.id.address)
        edit_location = findViewById(R.id.edit_location)
        phone = findViewById(R.id.phone)
        edit_phone = findViewById(R.id.edit_phone)
        change_password = findViewById(R.id.change_password)
        password = findViewById(R.id.password)
        confirm = findViewById(R.id.confirm)
        title.text = getString(R.string.profile)
        // Back opens MainActivity as a new start and then finishes this screen, while the menu
        // icon below goes through onBackPressed instead.
        back.setOnClickListener {
            startActivity(Intent(this,MainActivity::class.java))
            finish()
        }
        menu.setOnClickListener {
            onBackPressed()
            finish()
        }
        // The request is asynchronous, so the listeners below are attached before the profile data
        // arrives.
        Profile()
        image.setOnClickListener {
            // When canMakeSmores passes, the picker opens only if CAMERA, READ_EXTERNAL_STORAGE
            // and WRITE_EXTERNAL_STORAGE are all granted. Otherwise the permissions are requested
            // under code 400 and the picker does not open on this tap.
            if (PermissionUtils.canMakeSmores(Build.VERSION_CODES.LOLLIPOP_MR1)) {
                if (PermissionUtils.hasPermissions(
                        mContext,
                        Manifest.permission.CAMERA
                    )
                    && PermissionUtils.hasPermissions(
                        mContext,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    )
                    && PermissionUtils.hasPermissions(
                        mContext,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                ) {
                    Pix.start(
                        this, options
                    )
                    CommonUtil.PrintLogE("Permission is granted before")

                } else {
                    CommonUtil.PrintLogE("Permission not granted")
                    // requestPermissions is an Activity method only from API 23, hence the guard.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        requestPermissions(
                            PermissionUtils.IMAGE_PERMISSIONS,
                            400
                        )
                }
            } else {

                // When canMakeSmores fails, the picker opens without any runtime permission check.
                CommonUtil.PrintLogE("SDK minimum than 23")
                Pix.start(
                    this, options
                )
            }
        }
        // Request code 1 is used for the location picker. onActivityResult treats every code other
        // than 100 as a location result.
        address.setOnClickListener {
            startActivityForResult(Intent(this, LocationActivity::class.java) ,1)

        }
        edit_location.setOnClickListener {
            startActivityForResult(Intent(this, LocationActivity::class.java) ,1)

        }

        // Same permission flow as the avatar tap above, so either view opens the picker.
        change_image.setOnClickListener {
            if (PermissionUtils.canMakeSmores(Build.VERSION_CODES.LOLLIPOP_MR1)) {
                if (PermissionUtils.hasPermissions(
                        mContext,
                        Manifest.permission.CAMERA
                    )
                    && PermissionUtils.hasPermissions(
                        mContext,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    )
                    && PermissionUtils.hasPermissions(
                        mContext,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                ) {
                    Pix.start(
                        this, options
                    )
                    CommonUtil.PrintLogE("Permission is granted before")

                } else {
                    CommonUtil.PrintLogE("Permission not granted")
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        requestPermissions(
                            PermissionUtils.IMAGE_PERMISSIONS,
                            400
                        )
                }
            } else {

                CommonUtil.PrintLogE("SDK minimum than 23")
                Pix.start(
                    this, options
                )
            }
        }
        // Checks run in order and stop at the first that reports an error. For example, an empty
        // name stops before the address is checked, and the phone must also pass checkLength1 with
        // 10.
        confirm.setOnClickListener {
            if (CommonUtil.checkEditError(name, getString(R.string.name))){
                return@setOnClickListener
            }
            // The address text is cleared when the location picker returns nothing, so this check
            // then blocks the update until a location is picked.
            if (CommonUtil.checkTextError(address, getString(R.string.location))){
                return@setOnClickListener
            }
            if (CommonUtil.checkEditError(phone,getString(R.string.phone_number))){
                return@setOnClickListener
            }
            if (CommonUtil.checkLength1(phone,getString(R.string.phone_length),10)){
                return@setOnClickListener
            }
            update()
        }
        // A new dialog and new listeners are built on every tap, so no password field state
        // carries over between openings.
        change_password.setOnClickListener {
            val dialog = Dialog(mContext)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            // MATCH_PARENT for both width and height makes the dialog fill the screen.
            dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            dialog.setCancelable(true)
            dialog.setContentView(R.layout.dialog_change_password)
            val old_pass = dialog.findViewById<EditText>(R.id.old_pass)
            val new_pass = dialog.findViewById<EditText>(R.id.new_pass)
            val confirm_pass = dialog.findViewById<EditText>(R.id.confirm_pass)
            val view = dialog.findViewById<ImageView>(R.id.view)
            val view1 = dialog.findViewById<ImageView>(R.id.view1)
            val view2 = dialog.findViewById<ImageView>(R.id.view2)
            val confirm = dialog.findViewById<Button>(R.id.confirm)
            // Dialog.findViewById returns a nullable view, hence the safe calls on these fields.
            view?.setOnClickListener {
                // TYPE_CLASS_TEXT alone means plain visible text. Each tap toggles the
                // field between visible text and the password variation.
                if (old_pass?.inputType == InputType.TYPE_CLASS_TEXT) {
                    old_pass?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                } else {
                    old_pass?.inputType = InputType.TYPE_CLASS_TEXT
                }
            }
            // Same visible and hidden toggle for the new password field.
            view1?.setOnClickListener {
                if (new_pass?.inputType == InputType.TYPE_CLASS_TEXT) {
                    new_pass?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                } else {
                    new_pass?.inputType = InputType.TYPE_CLASS_TEXT
                }
            }
            // Same toggle for the confirm field.
            view2?.setOnClickListener {
                if (confirm_pass?.inputType == InputType.TYPE_CLASS_TEXT) {
                    confirm_pass?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                } else {
                    confirm_pass?.inputType = InputType.TYPE_CLASS_TEXT
                }
            }
            // The old password must be non-empty, and the new one non-empty and passing
            // checkLength with 6. The confirm field must be non-empty and equal to the new
            // password before any request is sent.
            confirm?.setOnClickListener {
                if (CommonUtil.checkEditError(old_pass!!,getString(R.string.old_password))){
                    return@setOnClickListener
                }
                if (CommonUtil.checkEditError(new_pass!!,getString(R.string.new_password))){
                    return@setOnClickListener
                }
                if (CommonUtil.checkLength(new_pass,getString(R.string.password_length),6)){
                    return@setOnClickListener
                }
                if (CommonUtil.checkEditError(confirm_pass!!,getString(R.string.confirm_password))){
                    return@setOnClickListener
                }
                if (new_pass.text.toString() != confirm_pass.text.toString()){
                    // On a mismatch only the field error is set, and the dialog stays open.
                    confirm_pass.error = getString(R.string.password_not_match)
                }else{
                    showProgressDialog(getString(R.string.please_wait))
                    val client = Client.client
                    val service = client?.create(Service::class.java)
                    // Sends the token as a Bearer header along with the app language, user id, old
                    // password and new password.
                    val call = service?.resetPassword(
                        "Bearer "+mSharedPrefManager?.userData?.token!!,
                        mLanguagePrefManager.appLanguage,
                        mSharedPrefManager?.userData?.id!!,
                        old_pass.text.toString(),
                        new_pass.text.toString()
                    )

                    call?.enqueue(object : Callback<BaseResponse> {
                        override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                            CommonUtil.handleException(mContext, t)
                            t.printStackTrace()
                            hideProgressDialog()
                        }

                        override fun onResponse(
                            call: Call<BaseResponse>,
                            response: Response<BaseResponse>
                        ) {
                            // A non-2xx reply hides the progress dialog and shows nothing. A reply
                            // with value "1" toasts the message and closes the dialog, and any
                            // other reply toasts the message and keeps the dialog open.
                            hideProgressDialog()
                            if (response.isSuccessful) {
                                if (response.body()?.value.equals("1")) {
                                    CommonUtil.makeToast(mContext,response.body()?.msg)
                                    dialog.dismiss()
                                } else {
                                    CommonUtil.makeToast(mContext,response.body()?.msg)

                                }
                            }
                        }
                    })
                }
            }
            dialog.show()
        }
    }
    /**
     * Stores the model first, then loads the avatar with Glide and fills the fields. name,
     * address, lat, lng and phone are read with !!, so a null in any of them throws here. The
     * address fills both the visible text and location.
     */
    fun setData(userModel: UserModel){
        mSharedPrefManager?.setUserData(userModel)
        Glide.with(mContext).asBitmap()
            .load(userModel.avatar).into(image)
        name.setText(userModel.name!!)
        address.text = userModel.address
        location = userModel.address!!
        lat = userModel.lat!!
        lng = userModel.lng!!
        phone.setText(userModel.phone!!)
    }
    /**
     * Fetches the profile by token, id and language, then fills the screen through setData.
     */
    fun Profile(){
        showProgressDialog(getString(R.string.please_wait))
        val client = Client.client
        val service = client?.create(Service::class.java)
        val call = service?.getProfile("Bearer "+mSharedPrefManager?.userData?.token!! ,
            mSharedPrefManager?.userData?.id!! ,mLanguagePrefManager.appLanguage)
        call?.enqueue(object : Callback<UserResponse> {
            override fun onFailure(call: Call<UserResponse>, t: Throwable) {
                CommonUtil.handleException(mContext, t)
                t.printStackTrace()
                hideProgressDialog()
            }

            override fun onResponse(
                call: Call<UserResponse>,
                response: Response<UserResponse>
            ) {
                hideProgressDialog()
                // There is no isSuccessful check here. On an error reply body() is null, the
                // nullable String equals gives false against "1", and makeToast receives a null
                // message.
                if (response.body()?.value.equals("1")) {
                    setData(response.body()?.data!!)
                } else {
                    CommonUtil.makeToast(mContext,response.body()?.msg)
                }
            }
        })
    } override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Code 100 is the image picker. Every other code, including the 1 used for
        // LocationActivity, falls to the location branch.
        if (requestCode == 100) {
            Log.e("result", resultCode.toString())
            // A dismissed picker leaves the current image and server avatar untouched.
            if (resultCode != Activity.RESULT_CANCELED) {
                // A result that is not cancelled is assumed to carry an intent. Because the count
                // is 1, the first path is the only one used.
                returnValue = data!!.getStringArrayListExtra(Pix.IMAGE_RESULTS)
                imageBasePath = returnValue!![0]
                // The local file is previewed at once, before the upload finishes.
                Glide.with(mContext).load(imageBasePath).into(image)

                imageBasePath?.let { upLoad(it) }
            }
        } else {
            // A null intent, for example when the location picker is closed, also lands in the
            // else branch and clears the location.
            if (data?.getStringExtra("result") != null) {
                 location = data.getStringExtra("result").toString()
                 // String?.toString() turns a missing extra into the text "null", so a result
                 // without "lat" sets lat to "null".
                 lat = data.getStringExtra("lat").toString()
                 lng = data.getStringExtra("lng").toString()
                address.text = location
            } else {
                location = ""
                lat = ""
                lng = ""
                address.text = location
            }
        }
    }
    fun upLoad(path : String){
        showProgressDialog(getString(R.string.please_wait))
        val requestFile: RequestBody
        val imageFile = File(path)
        // The two-argument create takes a nullable media type, so a type string that does not
        // parse still builds a body.
        requestFile =
            RequestBody.create(  "*/*".toMediaTypeOrNull(), imageFile)
        // MultipartBody.Part is used to send also the actual file name
        val body = MultipartBody.Part.createFormData("avatar", imageFile.name, requestFile)

        val client: Retrofit? = Client.client
        val service: Service? = client?.create(Service::class.java)
        val call: Call<UserResponse>? =
            service?.UpdateImage(
                "Bearer "+mSharedPrefManager?.userData?.token!! ,
                mSharedPrefManager?.userData?.id!!, mLanguagePrefManager.appLanguage,
                body
            )
        call?.enqueue(object : Callback<UserResponse> {
            override fun onFailure(call: Call<UserResponse>, t: Throwable) {
                CommonUtil.handleException(mContext, t)
                t.printStackTrace()
                hideProgressDialog()
            }

            override fun onResponse(call: Call<UserResponse>, response: Response<UserResponse>) {
                hideProgressDialog()
                if (response.isSuccessful) {
                    if (response.body()?.value.equals("1")) {
                        setData(response.body()?.data!!)
                        // setData has already stored this same model, so it is stored twice.
                        mSharedPrefManager!!.setUserData(response.body()?.data!!)
                        startActivity(Intent(this@ProfileActivity,MainActivity::class.java))
                        finish()
                    } else {
                        CommonUtil.makeToast(mContext,response.body()?.msg)
                    }

                }
            }
        })
    }
    /**
     * Sends the name, the current address text, lat, lng and the phone. The text of address is
     * sent here, not the location field.
     */
    fun update(){
        showProgressDialog(getString(R.string.please_wait))
        val client = Client.client
        val service = client?.create(Service::class.java)
        val call = service?.update("Bearer "+mSharedPrefManager?.userData?.token!! ,
            mSharedPrefManager?.userData?.id!! ,mLanguagePrefManager.appLanguage,
            name.text.toString() ,address.text.toString() ,lat ,
            lng,phone.text.toString())
        call?.enqueue(object : Callback<UserResponse> {
            override fun onFailure(call: Call<UserResponse>, t: Throwable) {
                CommonUtil.handleException(mContext, t)
                t.printStackTrace()
                hideProgressDialog()
            }

            override fun onResponse(
                call: Call<UserResponse>,
                response: Response<UserResponse>
            ) {
                hideProgressDialog()
                if (response.isSuccessful) {
                    if (response.body()?.value.equals("1")) {
                        // On success the screen is left for MainActivity, so the refreshed fields
                        // are stored but not shown again here.
                        setData(response.body()?.data!!)
                        mSharedPrefManager!!.setUserData(response.body()?.data!!)
                        startActivity(Intent(this@ProfileActivity,MainActivity::class.java))
                        finish()
                    } else {
                        CommonUtil.makeToast(mContext,response.body()?.msg)
                    }
                }
            }
        })
    }
    /**
     * Parent_Activity inflates this layout. The view ids read in initializeComponents must exist
     * in it.
     */
    override fun getLayoutResource(): Int {
        return R.layout.activity_profile
    }
}
