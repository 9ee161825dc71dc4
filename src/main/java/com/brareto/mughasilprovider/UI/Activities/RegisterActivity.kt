/*
 * Collects a provider's sign-up details, one profile image and a map location, then posts them to
 * a registration endpoint and opens ActiviationActivity when the server accepts.
 * initializeComponents starts an asynchronous push-token fetch into deviceID, prefills mail and
 * name from intent extras, and wires three click handlers. The image picker (request code 100) and
 * LocationActivity (request code 1) report back through onActivityResult, which fills
 * imageBasePath and address, lat and lng. Register reads those fields later, so they must be set
 * before the register tap. The register handler validates the form and then calls the
 * three-argument Register, passing null for an empty mail or alternate phone.
 */
package com.brareto.mughasilprovider.UI.Activities

import android.content.Intent
import android.Manifest
import android.app.Activity
import android.os.Build
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.brareto.mughasilprovider.Base.Parent_Activity
import com.brareto.mughasilprovider.Client
import com.brareto.mughasilprovider.Models.UserResponse
import com.brareto.mughasilprovider.Network.Service
import com.brareto.mughasilprovider.R
import com.brareto.mughasilprovider.Uitls.CommonUtil
import com.brareto.mughasilprovider.Uitls.PermissionUtils
import com.bumptech.glide.Glide
import com.fxn.pix.Options
import com.fxn.pix.Pix
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import de.hdodenhof.circleimageview.CircleImageView
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegisterActivity : Parent_Activity() {
    lateinit var register: Button
    lateinit var image : CircleImageView
    lateinit var name : EditText
    lateinit var phone : EditText
    lateinit var mail : EditText
    lateinit var location : TextView
    lateinit var another_phone : EditText
    lateinit var commercial : EditText
    lateinit var password : EditText
    lateinit var confirm : EditText
    /**
     * Stays null until the picker returns a non-cancelled result; every branch of the register
     * handler shows a toast instead of sending while it is null.
     */
    private var imageBasePath : String? =null
    /**
     * lat, lng and address are set only by the location result and are reset to empty strings when
     * that result has no "result" extra; both Register overloads send them as they are.
     */
    var lat = ""
    var lng = ""
    var address = ""
    /**
     * Holds the picker's returned paths; only the first entry is used, as imageBasePath.
     */
    internal var returnValue = ArrayList<String>()
    /**
     * Request code 100 here must match the check in onActivityResult, and count 1 means
     * returnValue[0] is the only path returned.
     */
    internal var options = Options.init()
            .setRequestCode(100)                                           //Request code for activity results
            .setCount(1)                                                   //Number of images to restict selection count
            .setFrontfacing(false)                                         //Front Facing camera on start
            .setPreSelectedUrls(returnValue)                               //Pre selected Image Urls
            .setScreenOrientation(Options.SCREEN_ORIENTATION_PORTRAIT)     //Orientaion
            .setPath("/pix/images")
    /**
     * Empty until the token task succeeds; a registration sent before then, or after a failed
     * fetch, carries an empty deviceID.
     */
    var deviceID = ""
    var email =""
    var userName =""
    override fun initializeComponents() {
        // The listener runs later on completion, so the rest of this method does not wait for the
        // token.
        FirebaseMessaging.getInstance().token
                .addOnCompleteListener { task: Task<String?> ->
                    if (!task.isSuccessful) {
                        Log.w("TAG", "Fetching FCM registration token failed", task.exception)
                        return@addOnCompleteListener
                    }
                    deviceID = task.result!!
                    Log.e("device",deviceID)
                }
        // The `!!` operators make the "mail" and "name" extras mandatory; starting this screen
        // without either one throws here.
        email= intent.getStringExtra("mail")!!
        userName= intent.getStringExtra("name")!!

        image=findViewById(R.id.image)
        phone=findViewById(R.id.phone)
        name=findViewById(R.id.name)
        mail=findViewById(R.id.mail)
        location=findViewById(R.id.location)
        another_phone=findViewById(R.id.another_phone)
        commercial=findViewById(R.id.commercial)
        password=findViewById(R.id.password)
        confirm=findViewById(R.id.confirm)
        register=findViewById(R.id.register)
        mail.setText(email)
        name.setText(userName)
        // The picker opens only when all three camera and storage permissions are held; otherwise
        // IMAGE_PERMISSIONS is requested with code 400 and the picker is not started on this tap.
        image.setOnClickListener {
            if (PermissionUtils.canMakeSmores(Build.VERSION_CODES.LOLLIPOP_MR1)) {
                if (PermissionUtils.hasPermissions(mContext, Manifest.permission.CAMERA)
                    && PermissionUtils.hasPermissions(mContext, Manifest.permission.READ_EXTERNAL_STORAGE)
                    && PermissionUtils.hasPermissions(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                ) {
                    Pix.start(this, options)
                    CommonUtil.PrintLogE("Permission is granted before")
                } else {
                    CommonUtil.PrintLogE("Permission not granted")
                    // requestPermissions exists only from API 23 (M), hence this guard.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(PermissionUtils.IMAGE_PERMISSIONS, 400)
                    }
                }
            } else { //Permission is automatically granted on sdk<23 upon installation
                CommonUtil.PrintLogE("SDK minimum than 23")
                Pix.start(this, options)
            }
        }
        location.setOnClickListener {
            // Any request code other than 100 is handled as a location result in onActivityResult,
            // so this code 1 lands there.
            startActivityForResult(Intent(this, LocationActivity::class.java), 1)

        }
        register.setOnClickListener {
            // Each helper is negated, so the && chain stops at the first helper that returns true
            // and reports nothing past it. Phone and commercial must pass checkLength1 with 10,
            // and password checkLength with 6. Mail and another_phone are not in this chain
            // because they are optional.
            if (!CommonUtil.checkEditError(phone,getString(R.string.phone_number))
                    && !CommonUtil.checkLength1(phone,getString(R.string.phone_length),10)
                    && !CommonUtil.checkEditError(name,"\u0627\u0633\u0645 \u0627\u0644\u0645\u063a\u0633\u0644\u0629")
                    && !CommonUtil.checkTextError(location,"\u0627\u0644\u0639\u0646\u0648\u0627\u0646")
                    && !CommonUtil.checkEditError(commercial,getString(R.string.commercial_no))
                    && !CommonUtil.checkLength1(commercial,"\u0631\u0642\u0645 \u0627\u0644\u0633\u062c\u0644 \u064a\u062c\u0628 \u0627\u0646 \u064a\u0643\u0648\u0646 \u0639\u0634\u0631\u0629 \u0627\u0631\u0642\u0627\u0645",10)
                    && !CommonUtil.checkEditError(password,getString(R.string.password))
                    && !CommonUtil.checkLength(password,getString(R.string.password_length),6)
                    && !CommonUtil.checkEditError(confirm,getString(R.string.confirm_password))
                    ){
                // A mismatch only sets an error on confirm and sends nothing.
                if (password.text.toString() != confirm.text.toString()) {
                    confirm.error = getString(R.string.password_not_match)
                }else{
                    // Four cases follow, by which optional field is filled: both, mail only,
                    // alternate phone only, or neither. An empty field is sent as null. For
                    // example, a filled mail and an empty alternate phone lead to Register(mail,
                    // null, path), once the mail passes isEmailValid.
                    if(mail.text.toString()!=""){
                        if (another_phone.text.toString()!="") {
                            // Unlike the other helpers, isEmailValid is used without negation, and
                            // both it and the alternate-phone length check must pass.
                            if (CommonUtil.isEmailValid(mail, getString(R.string.correct_email))
                                    && !CommonUtil.checkLength1(another_phone, getString(R.string.phone_length), 10)) {
                                if (imageBasePath!=null){
                                    Register(mail.text.toString(),another_phone.text.toString(),imageBasePath!!)
                                }else{
                                    CommonUtil.makeToast(mContext,"\u0627\u0636\u0641 \u0635\u0648\u0631\u0629 \u0645\u0646 \u0641\u0636\u0644\u0643")
                                }
                            }
                        }else{
                            if (CommonUtil.isEmailValid(mail, getString(R.string.correct_email))
                            ) {
                                if (imageBasePath!=null){
                                    Register(mail.text.toString(),null,imageBasePath!!)
                                }else{
                                    CommonUtil.makeToast(mContext,"\u0627\u0636\u0641 \u0635\u0648\u0631\u0629 \u0645\u0646 \u0641\u0636\u0644\u0643")
                                }
                            }
                        }
                    }else{
                        // With mail empty, only the alternate phone's length (10) is checked
                        // before sending.
                        if(another_phone.text.toString()!=""){
                            if (!CommonUtil.checkLength1(another_phone, getString(R.string.phone_length), 10)
                            ) {
                                if (imageBasePath!=null){
                                    Register(null,another_phone.text.toString(),imageBasePath!!)
                                }else{
                                    CommonUtil.makeToast(mContext,"\u0627\u0636\u0641 \u0635\u0648\u0631\u0629 \u0645\u0646 \u0641\u0636\u0644\u0643")
                                }
                            }
                        }else{
                            // With neither optional field filled, the image is the only remaining
                            // requirement.
                            if (imageBasePath!=null){
                            Register(null,null,imageBasePath!!)
                        } else{
                            CommonUtil.makeToast(mContext, "\u0627\u0636\u0641 \u0635\u0648\u0631\u0629 \u0645\u0646 \u0641\u0636\u0644\u0643")
                        }
                        }
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results from the picker and from LocationActivity share this callback and are told apart
        // only by request code.
        if (requestCode == 100) {
            // Cancelling the picker keeps the previously chosen image.
            if (resultCode != Activity.RESULT_CANCELED) {
                // Assumes that any non-cancelled picker result carries an Intent with
                // IMAGE_RESULTS, since both `!!` operators throw otherwise.
                returnValue = data!!.getStringArrayListExtra(Pix.IMAGE_RESULTS)!!
                imageBasePath = returnValue[0]
                Glide.with(mContext).load(imageBasePath).into(image)
            }
        } else {
            // The safe call makes a null Intent take the else branch; after this check, data is
            // known to be non-null inside the block.
            if (data?.getStringExtra("result") != null) {
                address = data.getStringExtra("result").toString()
                lat = data.getStringExtra("lat").toString()
                lng = data.getStringExtra("lng").toString()
                location.text = address
            } else {
                // Clearing all three values together keeps the shown text and the sent coordinates
                // consistent.
                address = ""
                lat = ""
                lng = ""
                location.text = address
            }
        }
    }
    /**
     * Sends the same form fields as the multipart overload, through SignUp as plain values with no
     * file part, and handles the reply the same way.
     */
    fun Register(email:String?,another:String?){
        showProgressDialog(getString(R.string.please_wait))
        // If getClient() or create returns null, the safe calls skip the request and neither
        // callback runs.
        Client.getClient()?.create(Service::class.java)
                ?.SignUp(phone.text.toString(),name.text.toString(),email,
                        address,lat,lng,another,commercial.text.toString(),
                    password.text.toString(),deviceID,"android")
                ?.enqueue(object : Callback<UserResponse> {
                    // Reports the error through CommonUtil.handleException and closes the progress
                    // dialog opened above.
                    override fun onFailure(call: Call<UserResponse>, t: Throwable) {
                        CommonUtil.handleException(mContext, t)
                        t.printStackTrace()
                        hideProgressDialog()
                    }

                    override fun onResponse(call: Call<UserResponse>, response: Response<UserResponse>) {
                        hideProgressDialog()
                        if (response.isSuccessful) {
                            // A value of "1" means success. The body's data is forwarded as the
                            // "data" extra, and finish() takes this screen off the back stack. An
                            // HTTP error status only closes the dialog.
                            if (response.body()?.value == "1") {
                                val intent = Intent(this@RegisterActivity, ActiviationActivity::class.java)
                                intent.putExtra("data", response.body()?.data)
                                startActivity(intent)
                                finish()
                            } else {
                                // A reply without msg shows no toast.
                                CommonUtil.makeToast(mContext, response.body()?.msg)
                            }
                        }
                    }
                })
    }
    /**
     * Wraps the picked file as the "avatar" multipart part with a wildcard media type, and sends
     * the password as a text/plain RequestBody. The other fields go through SignUpwithImage as
     * plain values.
     */
    fun Register(email:String?,another:String?,path:String){
        showProgressDialog(getString(R.string.please_wait))
        // path is the picker's local path from imageBasePath; the file is read when the request
        // body is written, not here.
        val file = File(path)
        val requestBody = RequestBody.create("*/*".toMediaTypeOrNull(), file)
        val fileToUpload = MultipartBody.Part.createFormData("avatar", file.name, requestBody)
        Client.getClient()?.create(Service::class.java)
                ?.SignUpwithImage(phone.text.toString(),name.text.toString(),email,
                        address,lat,lng,another,commercial.text.toString(),
                        RequestBody.create("text/plain".toMediaTypeOrNull(), password.text.toString()),deviceID,"android",fileToUpload)
                ?.enqueue(object : Callback<UserResponse> {
                    override fun onFailure(call: Call<UserResponse>, t: Throwable) {
                        CommonUtil.handleException(mContext, t)
                        t.printStackTrace()
                        hideProgressDialog()
                    }

                    // Same outcome handling as the imageless overload: on value "1" go to
                    // activation, otherwise toast the body's msg.
                    override fun onResponse(call: Call<UserResponse>, response: Response<UserResponse>) {
                        hideProgressDialog()
                        if (response.isSuccessful) {
                            if (response.body()?.value == "1") {
                                val intent = Intent(this@RegisterActivity, ActiviationActivity::class.java)
                                intent.putExtra("data", response.body()?.data)
                                startActivity(intent)
                                finish()
                            } else {
                                CommonUtil.makeToast(mContext, response.body()?.msg)
                            }
                        }
                    }
                })
    }

    override fun getLayoutResource(): Int {
        return R.layout.activity_register
    }
}
