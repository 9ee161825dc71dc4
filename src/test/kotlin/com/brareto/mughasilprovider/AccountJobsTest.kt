/*
 * Robolectric tests that drive the account screens end to end. Each test launches activities
 * through AppHost, sets text and clicks views by id, then calls AppHost.idle(). Afterwards it
 * checks started intents, toasts, field errors, dialogs and preferences. Server state is read back
 * by reflection through AppHost.server, so the assertions see what a request actually stored.
 * AddressBook replaces Geocoder with predictable address text, and a proxy-built GoogleMap
 * replaces the Play services map.
 */
package com.brareto.mughasilprovider

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.Parcelable
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.platform.app.InstrumentationRegistry
import com.brareto.mughasilprovider.Models.UserModel
import com.brareto.mughasilprovider.Network.Service
import com.brareto.mughasilprovider.Perefereces.SharedPrefManager
import com.brareto.mughasilprovider.UI.Activities.*
import com.facebook.AccessToken
import com.facebook.FacebookSdk
import com.fxn.pix.Pix
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.internal.maps.zzi
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.IOException
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.Date
import java.util.Locale

/** The device's geocoder: an address line for each position north of the equator, none south of it; west of Greenwich its service can't be reached. */
@Implements(Geocoder::class)
@Suppress("UNUSED_PARAMETER")
class AddressBook {
    /**
     * The checks run in order with longitude first, so a point at -5,-5 throws rather than
     * returning an empty list. maxResults is ignored. For 24.25,46.75 the single line is addr
     * 24.25,46.75, which the register and location tests expect verbatim.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        if (longitude < 0) throw IOException("grpc failed")
        else if (latitude < 0) emptyList() else listOf(Address(Locale.ROOT).apply { setAddressLine(0, "addr $latitude,$longitude") })
}

/** Jobs 1-8: start, sign in, social sign-in, register, pick a location, activate, passwords, log out. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AddressBook::class])
class AccountJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = SharedPrefManager(app)
    /**
     * A Service built from Client.getClient() on each access. Tests use it to call the server
     * directly, either to set up state or to sign in without going through the screens.
     */
    private val api get() = Client.getClient().create(Service::class.java)

    /**
     * Resetting ShadowToast means toast() cannot return a toast left over from an earlier test.
     */
    @Before
    fun setUp() { AppHost.start(); ShadowToast.reset() }

    // ---- helpers ----
    private fun click(a: Activity, id: Int) { a.findViewById<View>(id).performClick() }
    /**
     * Only calls setText; no key events are sent. The checks therefore see whatever text is
     * present when the click happens.
     */
    private fun type(a: Activity, id: Int, text: String) { a.findViewById<EditText>(id).setText(text) }
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * Returns null when the view shows no error, and the error message as a String otherwise.
     */
    private fun error(a: Activity, id: Int) = a.findViewById<TextView>(id).error?.toString()
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()
    /** The screen the activity started last (clearing the list), or null. */
    private fun started(a: Activity) = generateSequence { shadowOf(a).nextStartedActivity }.lastOrNull()
    private fun startedClass(a: Activity) = started(a)?.component?.className
    /**
     * Reads the Sample_pref file directly, with mode 0 (private). It asks only whether a USER key
     * exists, whatever its value.
     */
    private fun stored() = app.getSharedPreferences("Sample_pref", 0).contains("USER")
    /**
     * getDeclaredField finds only fields declared on o's own class, not inherited ones. Each field
     * is made accessible before it is read.
     */
    private fun field(o: Any, name: String): Any? = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)
    /** What the server holds for the user with the id under the name. */
    private fun held(id: Int, name: String) =
        field((field(field(AppHost.server!!, "st")!!, "users") as List<*>).first { field(it!!, "id") == id }!!, name)

    /**
     * Each call launches a new LoginActivity. The password defaults to 123456 unless the caller
     * passes another. The activity is returned so the caller can inspect its started screen, toast
     * or errors.
     */
    private fun signIn(phone: String, password: String = "123456"): LoginActivity {
        val login = AppHost.launch(LoginActivity::class.java)
        type(login, R.id.phone, phone); type(login, R.id.password, password)
        click(login, R.id.login); AppHost.idle()
        return login
    }

    /** Play services' map (not reachable here): a GoogleMap whose service answers every call with nothing. */
    private fun fake(type: Class<*>): Any = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { p, m, a ->
        when {
            // equals compares by identity and hashCode matches it, so the fakes behave
            // consistently in equality checks and hashed collections.
            m.name == "equals" -> p === a!![0]
            m.name == "hashCode" -> System.identityHashCode(p)
            // Primitive boolean, int and float returns get their zero values. A proxy returning
            // null for a primitive type would throw when the value is unboxed.
            m.returnType == Boolean::class.javaPrimitiveType -> false
            m.returnType == Int::class.javaPrimitiveType -> 0
            m.returnType == Float::class.javaPrimitiveType -> 0f
            // An interface return gets another fake, so chained calls keep working. Any other
            // return type, including String and concrete classes, gets null.
            m.returnType.isInterface -> fake(m.returnType)
            else -> null
        }
    }

    /**
     * The two factory calls hand fakes of zzi and ICameraUpdateFactoryDelegate to
     * BitmapDescriptorFactory.zza and CameraUpdateFactory.zza before the map is built.
     */
    private fun map(): GoogleMap {
        BitmapDescriptorFactory.zza(fake(zzi::class.java) as zzi)
        CameraUpdateFactory.zza(fake(ICameraUpdateFactoryDelegate::class.java) as ICameraUpdateFactoryDelegate)
        // The map wraps a fake IGoogleMapDelegate, so every call it forwards returns zero, false,
        // null or another fake.
        return GoogleMap(fake(IGoogleMapDelegate::class.java) as IGoogleMapDelegate)
    }

    /** Opens the LocationActivity the caller started, taps the map at lat,lng, confirms, and hands the result back. */
    private fun pickOnMap(caller: Activity, lat: Double, lng: Double) {
        // Takes the for-result request the caller made when its location field was tapped. If the
        // caller made none, the next line fails on a null request.
        val request = shadowOf(caller).nextStartedActivityForResult
        val loc = AppHost.launch(LocationActivity::class.java, request.intent)
        // onMapReady and then onMapClick are called directly, in that order, because no real map
        // fragment delivers them here.
        loc.onMapReady(map())
        loc.onMapClick(LatLng(lat, lng))
        click(loc, R.id.confirm)
        // Feeds the location screen's result code and intent back to the caller under the same
        // request intent, as its onActivityResult would receive them.
        shadowOf(caller).receiveResult(request.intent, shadowOf(loc).resultCode, shadowOf(loc).resultIntent)
        // Drains the caller's started-activity list, so later startedClass checks see only starts
        // that happen after the pick.
        started(caller)
    }

    // ---- start ----
    @Test
    fun startRoutesAfterItsDelayToLoginOrMain() {
        // The launcher intent from the manifest must name SplashActivity.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launcher.component!!.className)
        val splash = AppHost.launch(SplashActivity::class.java, launcher)
        // After 3800 ms of main-looper time nothing has started. After 200 ms more, 4000 in total,
        // LoginActivity is started and the splash is finishing. So the route is taken only when
        // the full delay has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3800))
        assertNull(startedClass(splash))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(LoginActivity::class.java.name, startedClass(splash))
        assertTrue(splash.isFinishing)

        // With login status true, a new splash routes to MainActivity after the same 4000 ms.
        prefs.setLoginStatus(true)
        val again = AppHost.launch(SplashActivity::class.java)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000))
        assertEquals(MainActivity::class.java.name, startedClass(again))
    }

    // ---- sign in ----
    @Test
    fun signInWithProviderAccountStoresUserAndOpensMain() {
        // Account 1 is a provider. Signing in stores id 1 and its token in the preferences and
        // opens MainActivity.
        val login = signIn("0500000001")
        assertEquals(MainActivity::class.java.name, startedClass(login))
        assertEquals(true, prefs.getLoginStatus())
        assertEquals(1, prefs.userData.id)
        assertEquals("token-provider-1", prefs.userData.token)
    }

    @Test
    fun signInEmptyFieldsNonProviderAndWrongPassword() {
        // Each empty field gets its own error message, and no dialog appears, so the empty-field
        // check stops the flow before anything else happens.
        val empty = signIn("", "123456")
        assertEquals(app.getString(R.string.phone_number), error(empty, R.id.phone))
        assertNull(ShadowDialog.getLatestDialog())
        val noPassword = signIn("0500000001", "")
        assertEquals(app.getString(R.string.password), error(noPassword, R.id.password))
        assertNull(ShadowDialog.getLatestDialog())

        // Account 2 has the right password but is refused with a toast. No screen opens, no USER
        // entry is stored and login status stays false.
        val customer = signIn("0500000002")
        assertEquals("هذا ليس حساب مقدم خدمة", toast())
        assertNull(startedClass(customer))
        assertFalse(stored())
        assertEquals(false, prefs.getLoginStatus())

        // A wrong password for account 1 gives a toast, opens no screen and stores nothing.
        val wrong = signIn("0500000001", "999999")
        assertEquals("رقم الجوال أو كلمة المرور غير صحيحة", toast())
        assertNull(startedClass(wrong))
        assertFalse(stored())
    }

    // ---- social sign-in ----
    @Test
    fun googleAndFacebookSignInReachTheirHandlers() {
        val login = AppHost.launch(LoginActivity::class.java)
        // The Google button starts a sign-in activity for a result. The test answers it with an
        // account built by GoogleSignInAccount.zaa, placed under the googleSignInAccount extra.
        click(login, R.id.google)
        val google = shadowOf(login).nextStartedActivityForResult
        val account = GoogleSignInAccount.zaa("g1", null, "sam@example.com", "Sam", null, null, null, 0L, "g1", emptySet())
        shadowOf(login).receiveResult(google.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        // The account's email and display name arrive prefilled in the mail and name fields of the
        // RegisterActivity that opens next.
        val register = AppHost.next(login)
        assertTrue(register is RegisterActivity)
        assertEquals("sam@example.com", text(register, R.id.mail))
        assertEquals("Sam", text(register, R.id.name))

        // The LoginButton starts Facebook's login; its result goes through onActivityResult to the
        // callback, which then asks Facebook's Graph for the profile (queued, not sent here).
        val executor = FacebookSdk.getExecutor()
        // The original executor is kept and restored in the finally block, so later tests get it
        // back even when an assertion here fails.
        FacebookSdk.setExecutor { }
        try {
            click(login, R.id.login_button)
            val facebook = shadowOf(login).nextStartedActivityForResult
            // The login request travels inside the LoginFragment bundle. It is taken out so the
            // result can be built for that exact request.
            val request = facebook.intent.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<Parcelable>("request")!!
            // An expiry of Date(Long.MAX_VALUE) means the token never expires.
            val token = AccessToken("fb-token", FacebookSdk.getApplicationId(), "fb-user", listOf("email"), null, null, null, Date(Long.MAX_VALUE), null, null)
            // createTokenResult is not public, so it is found by name and invoked by reflection
            // with the request and the token.
            val result = Class.forName("com.facebook.login.LoginClient\$Result").declaredMethods
                .first { it.name == "createTokenResult" }.apply { isAccessible = true }.invoke(null, request, token) as Parcelable
            shadowOf(login).receiveResult(facebook.intent, Activity.RESULT_OK, Intent().putExtra("com.facebook.LoginFragment:Result", result))
            // The current access token holding fb-user shows that the result reached the SDK's
            // login handling.
            assertEquals("fb-user", AccessToken.getCurrentAccessToken()!!.userId)
        } finally {
            FacebookSdk.setExecutor(executor)
        }
    }

    // ---- register ----
    @Test
    fun registerWithImageAndLocationOpensActivation() {
        val login = AppHost.launch(LoginActivity::class.java)
        click(login, R.id.register)
        val reg = AppHost.next(login) as RegisterActivity
        // Camera and storage permissions are granted first, so tapping the image opens the Pix
        // picker, which the next assertion checks by class name.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        click(reg, R.id.image)
        val picker = shadowOf(reg).nextStartedActivityForResult
        assertEquals(Pix::class.java.name, picker.intent.component!!.className)
        // A three-byte file in the cache directory. The upload check at the end compares against
        // these same bytes.
        val photo = File(app.cacheDir, "me.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        shadowOf(reg).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putStringArrayListExtra(Pix.IMAGE_RESULTS, arrayListOf(photo.path)))
        click(reg, R.id.location)
        // pickOnMap leaves the geocoded text addr 24.25,46.75 in the location field, as
        // AddressBook builds it.
        pickOnMap(reg, 24.25, 46.75)
        assertEquals("addr 24.25,46.75", text(reg, R.id.location))
        type(reg, R.id.phone, "0511111111"); type(reg, R.id.name, "Laundry"); type(reg, R.id.commercial, "1234567890")
        type(reg, R.id.password, "secret"); type(reg, R.id.confirm, "secret")
        type(reg, R.id.mail, "me@example.com"); type(reg, R.id.another_phone, "0522222222")
        click(reg, R.id.register); AppHost.idle()

        // A successful registration opens ActiviationActivity, with the new user under the data
        // extra and user_type provider.
        val activation = shadowOf(reg).nextStartedActivity
        assertEquals(ActiviationActivity::class.java.name, activation.component!!.className)
        val user = activation.getSerializableExtra("data") as UserModel
        assertEquals("0511111111", user.phone)
        assertEquals("provider", user.user_type)
        // The server keeps the geocoded address, the coordinates as Strings and every optional
        // field as sent. The text typed into another_phone is held under another_number.
        assertEquals("addr 24.25,46.75", held(user.id!!, "address"))
        assertEquals(listOf("24.25", "46.75", "me@example.com", "0522222222", "1234567890", "secret"),
            listOf("lat", "lng", "email", "another_number", "commercial", "password").map { held(user.id!!, it) })
        val uploads = field(AppHost.server!!, "uploads") as Map<*, *>
        // The part of the avatar URL after /uploads/ is the key of the stored upload, and its
        // bytes must be 1, 2, 3.
        assertArrayEquals(byteArrayOf(1, 2, 3), uploads[user.avatar!!.substringAfterLast("/uploads/")] as ByteArray)
    }

    @Test
    fun registerChecksEachFieldInOrderThenTheImage() {
        // Empty mail and name extras start the form blank. Each step changes one thing and names
        // the single field that must then show an error.
        val reg = AppHost.launch(RegisterActivity::class.java, Intent().putExtra("mail", "").putExtra("name", ""))
        // Each pair holds a change (null for none) and the field expected in error, with its
        // message when not null. For example, phone 05 is too short and shows phone_length. For
        // name, location and commercial 123, only which field is in error is checked.
        val steps = listOf(
            null to (R.id.phone to app.getString(R.string.phone_number)),
            { type(reg, R.id.phone, "05") } to (R.id.phone to app.getString(R.string.phone_length)),
            { type(reg, R.id.phone, "0511111111") } to (R.id.name to null),
            { type(reg, R.id.name, "Laundry") } to (R.id.location to null),
            { click(reg, R.id.location); pickOnMap(reg, 24.25, 46.75) } to (R.id.commercial to app.getString(R.string.commercial_no)),
            { type(reg, R.id.commercial, "123") } to (R.id.commercial to null),
            { type(reg, R.id.commercial, "1234567890") } to (R.id.password to app.getString(R.string.password)),
            { type(reg, R.id.password, "12345") } to (R.id.password to app.getString(R.string.password_length)),
            { type(reg, R.id.password, "123456") } to (R.id.confirm to app.getString(R.string.confirm_password)),
            { type(reg, R.id.confirm, "654321") } to (R.id.confirm to app.getString(R.string.password_not_match)),
            { type(reg, R.id.confirm, "123456"); type(reg, R.id.mail, "not-mail") } to (R.id.mail to app.getString(R.string.correct_email)),
            { type(reg, R.id.mail, ""); type(reg, R.id.another_phone, "05") } to (R.id.another_phone to app.getString(R.string.phone_length)))
        // The fields in the order the form checks them. Mail passes when empty but fails when
        // malformed, as the last two steps show.
        val fields = listOf(R.id.phone, R.id.name, R.id.location, R.id.commercial, R.id.password, R.id.confirm, R.id.mail, R.id.another_phone)
        for ((change, expected) in steps) {
            change?.invoke()
            // Clearing every error before the click means an error left from an earlier step
            // cannot count toward this one.
            fields.forEach { reg.findViewById<TextView>(it).error = null }
            click(reg, R.id.register)
            val (id, message) = expected
            // Exactly one field is in error, so the form stops at its first failing check.
            assertEquals(listOf(id), fields.filter { error(reg, it) != null })
            if (message != null) assertEquals(message, error(reg, id))
        }
        // every field passes: without an image only a toast, nothing sent
        type(reg, R.id.another_phone, "0522222222")
        // With every field valid but no image picked, a toast appears and neither a dialog nor a
        // next screen follows. So the image check comes last and blocks the request.
        ShadowToast.reset()
        click(reg, R.id.register); AppHost.idle()
        assertNotNull(toast())
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(shadowOf(reg).nextStartedActivity)
    }

    // ---- pick a location ----
    @Test
    fun locationFromDevicePositionOrMapTapGoesBackToCaller() {
        // With both permissions granted and both providers off, onMapReady shows the gps_detecting
        // dialog instead of reading a position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        // location off: the dialog's button opens the location settings
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        val off = AppHost.launch(LocationActivity::class.java)
        off.onMapReady(map())
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.gps_detecting), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper lets the button's handler run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started(off)!!.action)

        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
            Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 24.5; longitude = 46.5; time = System.currentTimeMillis() })
        // Permissions are denied this time, so onMapReady requests them with request code 800
        // instead of reading the position.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val loc = AppHost.launch(LocationActivity::class.java)
        loc.onMapReady(map())
        assertEquals(800, shadowOf(loc).lastRequestedPermission.requestCode)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // After granting, the result is delivered by hand. The screen then reads the network fix
        // 24.5,46.5, which AddressBook turns into addr 24.5,46.5.
        loc.onRequestPermissionsResult(800, shadowOf(loc).lastRequestedPermission.requestedPermissions, intArrayOf(0, 0))
        assertEquals("addr 24.5,46.5", text(loc, R.id.location))

        // a tap where no address is found, or the geocoder can't be reached: a toast, and confirm
        // hands back no address for the new point
        for (tap in listOf(LatLng(-24.0, 46.0), LatLng(24.0, -1.0))) {
            ShadowToast.reset()
            // -24,46 is south of the equator and gets no address. 24,-1 is west and makes the
            // geocoder throw. Both paths show detect_location.
            loc.onMapClick(tap)
            assertEquals(app.getString(R.string.detect_location), toast())
            click(loc, R.id.confirm)
            // Confirm does not close the screen while the latest tap has no address, even though
            // an earlier address was shown.
            assertFalse(loc.isFinishing)
        }
        loc.onMapClick(LatLng(21.5, 39.25))
        assertEquals("addr 21.5,39.25", text(loc, R.id.location))
        click(loc, R.id.confirm)
        // A tap that gets an address lets confirm finish the screen with a result.
        assertTrue(loc.isFinishing)
        val back = shadowOf(loc).resultIntent
        // The result extra holds the address text, and lat and lng hold the tapped coordinates as
        // Strings.
        assertEquals(listOf("addr 21.5,39.25", "21.5", "39.25"), listOf("result", "lat", "lng").map { back.getStringExtra(it) })
    }

    // ---- activate ----
    @Test
    fun unactivatedSignInActivatesWithCodeThenSignsIn() {
        // Account 3 is not activated. Signing in shows a toast and opens ActiviationActivity
        // carrying that user.
        val login = signIn("0500000003")
        assertEquals("الحساب غير مفعل، أدخل كود التفعيل المرسل إلى جوالك", toast())
        val act = AppHost.next(login) as ActiviationActivity
        assertEquals(3, act.userModel.id)
        "1234".forEachIndexed { i, c -> type(act, listOf(R.id.one, R.id.two, R.id.three, R.id.four)[i], c.toString()) }
        // Code 1234, one digit per box in the order one, two, three, four, activates account 3 and
        // returns to LoginActivity. A second sign-in then reaches MainActivity.
        click(act, R.id.confirm); AppHost.idle()
        assertEquals(LoginActivity::class.java.name, startedClass(act))
        assertEquals(MainActivity::class.java.name, startedClass(signIn("0500000003")))
        assertEquals(3, prefs.userData.id)
    }

    @Test
    fun activationEmptyBoxWrongCodeAndResend() {
        val act = AppHost.launch(ActiviationActivity::class.java,
            Intent().putExtra("data", UserModel().apply { id = 3; phone = "0500000003" }))
        // Box three is left empty, so its own error appears and no dialog opens.
        type(act, R.id.one, "1"); type(act, R.id.two, "2"); type(act, R.id.four, "4")
        click(act, R.id.confirm)
        assertEquals(app.getString(R.string.activation_code), error(act, R.id.three))
        assertNull(ShadowDialog.getLatestDialog())
        type(act, R.id.three, "9")
        // The boxes now read 1, 2, 9, 4, so the code sent is 1294. The server rejects it: a toast
        // appears and no screen opens.
        click(act, R.id.confirm); AppHost.idle()
        assertEquals("كود التفعيل غير صحيح", toast())
        assertNull(startedClass(act))
        click(act, R.id.send); AppHost.idle()
        assertEquals("تم إرسال الكود إلى جوالك", toast())
        // After the resend, the code the server holds for account 3 must differ from 1234.
        assertNotEquals("1234", held(3, "code"))
    }

    // ---- forgot password, new password ----
    @Test
    fun forgotPasswordThenNewPasswordSignsIn() {
        val login = AppHost.launch(LoginActivity::class.java)
        click(login, R.id.forgot_pass)
        val forgot = AppHost.next(login)
        type(forgot, R.id.phone, "0500000001")
        // Sending account 1's phone makes the server hold a code and opens NewPasswordActivity.
        // The test then types that code, read straight from the server.
        click(forgot, R.id.confirm); AppHost.idle()
        val np = AppHost.next(forgot) as NewPasswordActivity
        type(np, R.id.code, held(1, "code") as String)
        type(np, R.id.new_pass, "654321"); type(np, R.id.confirm_pass, "654321")
        click(np, R.id.confirm); AppHost.idle()
        assertEquals(LoginActivity::class.java.name, startedClass(np))
        // The new password 654321 now signs account 1 in.
        assertEquals(MainActivity::class.java.name, startedClass(signIn("0500000001", "654321")))
    }

    @Test
    fun passwordResetRefusesOtherAccountsAndChecksEachField() {
        val forgot = AppHost.launch(ForgotPasswordActivity::class.java)
        // An empty phone is caught before any request is made.
        click(forgot, R.id.confirm)
        assertEquals(app.getString(R.string.phone_number), error(forgot, R.id.phone))
        type(forgot, R.id.phone, "0500000002")
        click(forgot, R.id.confirm); AppHost.idle()
        assertEquals("هذا ليس حساب مقدم خدمة", toast())
        // An unknown number gets its own toast, and neither refusal opens a screen.
        type(forgot, R.id.phone, "0599999999")
        click(forgot, R.id.confirm); AppHost.idle()
        assertEquals("رقم الجوال غير مسجل", toast())
        assertNull(startedClass(forgot))

        // Dialogs are reset, and a reset code is requested through the api directly. So account 1
        // has a code while the form is driven, and the later no-dialog check covers only the
        // form's own clicks.
        ShadowDialog.reset()
        api.ForGot("0500000001", "ar").execute()
        val np = AppHost.launch(NewPasswordActivity::class.java,
            Intent().putExtra("data", UserModel().apply { id = 1; phone = "0500000001" }))
        // Checks run in order: code, new password, its length (5 characters fail), confirmation,
        // then match. 1234567 against 123456 fails the match. Unlike the register loop, errors are
        // not cleared between clicks, and only the expected field's message is compared.
        val steps = listOf(
            null to (R.id.code to "كود التحقق"),
            { type(np, R.id.code, "0000") } to (R.id.new_pass to app.getString(R.string.new_password)),
            { type(np, R.id.new_pass, "12345") } to (R.id.new_pass to app.getString(R.string.password_length)),
            { type(np, R.id.new_pass, "123456") } to (R.id.confirm_pass to app.getString(R.string.confirm_password)),
            { type(np, R.id.confirm_pass, "1234567") } to (R.id.confirm_pass to app.getString(R.string.password_not_match)))
        for ((change, expected) in steps) {
            change?.invoke()
            click(np, R.id.confirm)
            assertEquals(expected.second, error(np, expected.first))
        }
        assertNull(ShadowDialog.getLatestDialog())
        type(np, R.id.confirm_pass, "123456")
        click(np, R.id.confirm); AppHost.idle()
        // All fields are valid but code 0000 is wrong. A toast appears, no screen opens and
        // account 1's password stays 123456.
        assertEquals("كود التحقق غير صحيح", toast())
        assertNull(startedClass(np))
        assertEquals("123456", held(1, "password"))
    }

    // ---- log out ----
    @Test
    fun logOutFromTheDrawerOfMainChatsAndNotifications() {
        for (screen in listOf(MainActivity::class.java, ChatsActivity::class.java, NotificationActivity::class.java)) {
            // A fresh AppHost start for each screen. Account 1 signs in through the api and its
            // data is stored, so each screen opens already logged in.
            AppHost.start()
            prefs.setUserData(api.SignIn("0500000001", "123456", "device", "android", "ar").execute().body()!!.data!!)
            prefs.setLoginStatus(true)
            val a = AppHost.launch(screen); AppHost.idle()
            // Drains the starts from opening the screen, so only the start caused by logout is
            // checked.
            started(a)
            click(a, R.id.logout); AppHost.idle()
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(a)   // the splash comes to the front: Home's timer stops
            // The screen's name is the assertion message, which tells which of the three screens
            // failed.
            assertEquals(screen.simpleName, SplashActivity::class.java.name, startedClass(a))
            assertEquals(false, prefs.getLoginStatus())
            assertFalse(stored())
            // Logout also clears account 1's token on the server.
            assertNull(held(1, "token"))
        }
        // a session the server no longer knows: it ends here too, and Home closes
        prefs.setUserData(UserModel().apply { id = 1; token = "token-old"; name = "provider" })
        prefs.setLoginStatus(true)
        val home = AppHost.launch(MainActivity::class.java); AppHost.idle()
        click(home, R.id.logout); AppHost.idle()
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home)
        // Home may start more than one activity here, so the whole started list is searched for
        // SplashActivity rather than only the last entry.
        assertTrue(generateSequence { shadowOf(home).nextStartedActivity }.any { it.component?.className == SplashActivity::class.java.name })
        assertTrue(home.isFinishing)
    }
}
