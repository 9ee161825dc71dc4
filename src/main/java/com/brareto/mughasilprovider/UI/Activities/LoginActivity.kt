/*
 * Signs a service provider in with phone and password, or collects a name and email from Facebook
 * or Google to prefill registration. initializeComponents binds the views and starts an FCM token
 * fetch that fills deviceID. It also sets up the Facebook login button and the Google client, and
 * it jumps straight to RegisterActivity if a Google account is already signed in. Sign_in posts
 * the credentials together with deviceID and routes on the server's value code. onActivityResult
 * sends Google results to handleSignInResult and every other result to the Facebook
 * callbackManager, so both clients must exist before any result returns.
 */
package com.brareto.mughasilprovider.UI.Activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.brareto.mughasilprovider.Base.Parent_Activity
import com.brareto.mughasilprovider.Client
import com.brareto.mughasilprovider.Models.UserResponse
import com.brareto.mughasilprovider.Network.Service
import com.brareto.mughasilprovider.R
import com.brareto.mughasilprovider.Uitls.CommonUtil
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Arrays

class LoginActivity : Parent_Activity(), GoogleApiClient.OnConnectionFailedListener {

    lateinit var phone: EditText
    lateinit var password: EditText
    lateinit var login: Button
    lateinit var register: LinearLayout
    lateinit var forgot_pass: TextView
    /**
     * Written only by the FCM token listener, so it keeps its initial value until that fetch
     * succeeds; Sign_in sends whatever it holds at click time.
     */
    var deviceID: String = ""

    /**
     * onActivityResult compares the request code against this value to separate Google sign-in
     * results from Facebook ones.
     */
    private var RC_SIGN_IN = 1

    lateinit var mGoogleSignInClient: GoogleSignInClient

    lateinit var loginButton: LoginButton
    lateinit var callbackManager: CallbackManager
    lateinit var google: ImageView


    override fun initializeComponents() {

        // The fetch is asynchronous, so the rest of setup runs before the token arrives. On
        // failure the listener logs and returns, leaving deviceID unchanged.
        FirebaseMessaging.getInstance().token.addOnCompleteListener (
                OnCompleteListener<String> { task ->
                    if (!task.isSuccessful) {
                        Log.w("TAG", "Fetching FCM registration token failed", task.exception)
                        return@OnCompleteListener
                    }

                    // Get new FCM registration token
                    val token = task.result

                    deviceID = token!!
                    Log.e("device",deviceID)

                })

        phone = findViewById(R.id.phone)
        password = findViewById(R.id.password)
        login = findViewById(R.id.login)
        register = findViewById(R.id.register)
        forgot_pass = findViewById(R.id.forgot_pass)
        google = findViewById(R.id.google)



        // Opens registration with blank mail and name extras, under the same keys that the
        // Facebook and Google flows fill.
        register.setOnClickListener {

            var intent = Intent(this, RegisterActivity::class.java)
            intent.putExtra("mail","")
            intent.putExtra("name","")
            startActivity(intent)
        }

        forgot_pass.setOnClickListener {

            startActivity(Intent(this,ForgotPasswordActivity::class.java))
        }


        login.setOnClickListener {
            // The && short-circuits, so the password is checked only when the phone passes.
            // Sign_in runs only when both checks return false.
            if (!CommonUtil.checkEditError(phone, getString(R.string.phone_number)) &&
                    !CommonUtil.checkEditError(password, getString(R.string.password)))
            {
                Sign_in()
            }
        }

        loginButton = findViewById(R.id.login_button)
        loginButton.setReadPermissions(Arrays.asList("public_profile", "email", "user_birthday", "user_friends"))
        // Created here because onActivityResult forwards every result that is not from Google
        // sign-in to this manager.
        callbackManager = CallbackManager.Factory.create()

        loginButton.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult?) {

                Log.e("result",loginResult.toString())
                val userId = loginResult?.accessToken?.userId
                Log.e("face", userId!!)

                // The /me request runs asynchronously, and its callback opens RegisterActivity
                // with the email and name. If the returned object is null, both extras are null.
                val request = GraphRequest.newMeRequest(loginResult?.accessToken)
                { `object`, response ->

                    Log.v("LoginActivity", response.toString())
                    val email: String? = `object`?.getString("email")
                    val name: String? = `object`?.getString("name")

                    Log.e("user","$email"+"  "+"$name")


                    var intent = Intent(this@LoginActivity, RegisterActivity::class.java)
                    intent.putExtra("mail",email)
                    intent.putExtra("name",name)
                    startActivity(intent)


                }
                val parameters = Bundle()
                // Limits the Graph response to these fields; the callback reads only email and
                // name.
                parameters.putString("fields", "id,name,email,gender,birthday")
                request?.parameters = parameters
                request?.executeAsync()

            }

            override fun onCancel() {

            }

            override fun onError(exception: FacebookException?) {
                Log.e("error",exception.toString())
            }
        })

        // requestEmail is what lets updateUI read a non-null account.email for the registration
        // extras.
        val gso: GoogleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build()
        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)

        Log.e("google",Gson().toJson(gso.account))
        // When a Google session already exists, updateUI runs during setup, so this screen
        // immediately opens RegisterActivity.
        val account = GoogleSignIn.getLastSignedInAccount(this)
        Log.e("account",Gson().toJson(account))
        if (account != null)
        {
            updateUI(account)
        }


        google.setOnClickListener {

            val signInIntent = mGoogleSignInClient.signInIntent
            startActivityForResult(signInIntent, RC_SIGN_IN)
        }

    }

    /**
     * Both Google paths end here, the stored session at setup and a fresh sign-in result. The
     * email and display name go to RegisterActivity under the "mail" and "name" keys, and any
     * exception is only logged.
     */
    fun updateUI(account :GoogleSignInAccount)
    {
        try {
            Log.e("data","${account.displayName}"+"  "+"${account.email}")

            var intent = Intent(this, RegisterActivity::class.java)
            intent.putExtra("mail",account.email)
            intent.putExtra("name",account.displayName)
            startActivity(intent)

        }catch (e:Exception)
        {
            Log.e("ex",e.toString())
        }
    }

    /**
     * Shows a progress dialog, then sends phone, password, deviceID, "android" and "ar" to the
     * SignIn endpoint. Both callbacks hide the dialog before doing anything else.
     */
    fun Sign_in(){
        showProgressDialog(getString(R.string.please_wait))
        Client.getClient()?.create(Service::class.java)
                ?.SignIn(phone.text.toString(),password.text.toString(),deviceID,"android","ar")?.enqueue(object :
        Callback<UserResponse> {
            override fun onFailure(call: Call<UserResponse>, t: Throwable) {
                CommonUtil.handleException(mContext,t)
                t.printStackTrace()
                hideProgressDialog() }

            override fun onResponse(
                call: Call<UserResponse>,
                response: Response<UserResponse>) {
                hideProgressDialog()

                // A non-2xx response does nothing beyond hiding the dialog.
                if (response.isSuccessful) {
                    // A value of "1" means success, but only accounts whose user_type is
                    // "provider" are let in. For example, value "1" with user_type "client" shows
                    // the fixed Arabic toast and stays on this screen.
                    if (response.body()?.value == "1") {

                        if (response.body()?.data?.user_type == "provider")
                        {
                            val intent = Intent(this@LoginActivity, MainActivity::class.java)
                            startActivity(intent)
                            // The user data and login flag are saved before finish, so
                            // MainActivity's process has them persisted by the time this activity
                            // closes.
                            mSharedPrefManager.setUserData(response.body()!!.data!!)
                            mSharedPrefManager.setLoginStatus(true)
                            finish()
                        }
                        else
                        {
                            CommonUtil.makeToast(mContext,"هذا ليس حساب مقدم خدمة")
                        }


                    }
                    else if (response.body()?.value == "3") {
                        // A value of "3" shows the server message and passes the returned data to
                        // ActiviationActivity under "data". This screen then closes.
                        CommonUtil.makeToast(mContext, response.body()?.msg)
                        var intent = Intent(this@LoginActivity, ActiviationActivity::class.java)
                        intent.putExtra("data",response.body()?.data)
                        startActivity(intent)
                        finish()

                    }
                    else{

                        // Any other value code shows only the server message.
                        CommonUtil.makeToast(mContext, response.body()?.msg)

                    }
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The Google task is already complete at this point, so handleSignInResult can read it
        // synchronously.
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            val task: Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        }else {
            callbackManager.onActivityResult(requestCode, resultCode, data)
        }

    }

    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // getResult throws ApiException when sign-in failed; the catch logs its status code
            // and updateUI is not reached.
            val account: GoogleSignInAccount? = completedTask.getResult(ApiException::class.java)
            updateUI(account!!)

        } catch (e: ApiException) {
            Log.w("tag", "signInResult:failed code=" + e.getStatusCode())
        }
    }

    /**
     * Returns the layout resource for this screen, activity_login.
     */
    override fun getLayoutResource(): Int {

        return R.layout.activity_login
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {

    }


}
