/*
 * Covers the provider's profile, settings, contact form, about and terms pages and category
 * screens under Robolectric. Each test checks both what a screen shows and what the local server
 * ends up holding. setUp signs provider 0500000001 in through the app's Retrofit service and
 * stores the returned user, so every screen acts as that provider. Results are read from views and
 * started intents, from api calls, and from held() and state(), which reach by reflection into the
 * server object's private st field. Navigation is replayed by hand: the intent one screen starts
 * opens the next, and receiveResult passes activity results back.
 */
package com.brareto.mughasilprovider

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.ToggleButton
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brareto.mughasilprovider.Network.Service
import com.brareto.mughasilprovider.Perefereces.SharedPrefManager
import com.brareto.mughasilprovider.UI.Activities.*
import com.fxn.pix.Pix
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.net.URL

/** Jobs 21-25: profile, settings, contact us, about and terms, categories. */
@RunWith(RobolectricTestRunner::class)
class ProfileContentJobsTest {
    /**
     * A getter, so each use reads the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Authorization value for direct api calls made as provider 1.
     */
    private val auth = "Bearer token-provider-1"
    private lateinit var api: Service

    @Before
    fun setUp() {
        AppHost.start()
        // Created after AppHost.start, so the server it calls is already running.
        api = Client.getClient().create(Service::class.java)
        // The stored user is the server's own sign-in reply, so its token and fields match what
        // the server holds.
        val user = api.SignIn("0500000001", "123456", "device", "android", "ar").execute().body()!!.data!!
        SharedPrefManager(app).setUserData(user)
        SharedPrefManager(app).setLoginStatus(true)
    }

    // ---- helpers ----
    private fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T =
        AppHost.launch(type, intent).also { AppHost.idle() }

    private fun click(a: Activity, id: Int) { a.findViewById<View>(id).performClick() }
    private fun type(a: Activity, id: Int, text: String) { a.findViewById<EditText>(id).setText(text) }
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * Null when the field shows no error, which lets a test tell a check that passed from one that
     * stopped the save.
     */
    private fun error(a: Activity, id: Int) = a.findViewById<TextView>(id).error?.toString()

    /**
     * Pops the next started intent from the shadow's queue. Calling it again gives the following
     * one or null, so each started screen can be read only once.
     */
    private fun started(a: Activity): Intent? = shadowOf(a).nextStartedActivity
    private fun startedClass(a: Activity) = started(a)?.component?.className

    private fun row(a: Activity, pos: Int): View {
        val rv = a.findViewById<RecyclerView>(R.id.rv_recycle)
        // Measures and lays out the list at 1080 by 5000 px by hand, so rows are bound and found
        // without scrolling.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 5000)
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    private fun rowCount(a: Activity) = a.findViewById<RecyclerView>(R.id.rv_recycle).adapter!!.itemCount

    /**
     * Reads a private field by name through reflection. getDeclaredField only searches the
     * object's own class, so a field declared in a superclass is not found.
     */
    private fun field(o: Any, name: String): Any? = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)
    /**
     * The server object's state, held in a field named st; held() reads the users list inside it.
     */
    private fun state() = field(AppHost.server!!, "st")!!
    /** What the server holds for the provider (id 1) under the name. */
    private fun held(name: String) = field((field(state(), "users") as List<*>)[0]!!, name)

    /**
     * Provider 1's profile as the server returns it at this moment.
     */
    private fun profile() = api.getProfile(auth, 1, "ar").execute().body()!!.data!!

    // ---- profile ----
    @Test
    fun profileLoadsThenSavesNameAddressFromLocationScreenAndPhone() {
        val p = open(ProfileActivity::class.java)
        assertEquals("مغسلة النور", text(p, R.id.name))
        assertEquals("0500000001", text(p, R.id.phone))
        assertEquals("الرياض، حي العليا، شارع التحلية", text(p, R.id.address))

        click(p, R.id.edit_location)
        // edit_location starts the location screen for a result. Its intent is replayed into a
        // real LocationActivity so that its confirm produces the result.
        val request = shadowOf(p).nextStartedActivityForResult
        assertEquals(LocationActivity::class.java.name, request.intent.component!!.className)
        val loc = AppHost.launch(LocationActivity::class.java, request.intent)
        // Sets the screen's public fields directly instead of picking a point on a map.
        loc.result = "جدة، حي الشاطئ"; loc.mLat = "21.59"; loc.mLang = "39.10"
        click(loc, R.id.confirm)
        // Hands the location screen's result code and intent back to the profile, as if that
        // screen had finished.
        shadowOf(p).receiveResult(request.intent, shadowOf(loc).resultCode, shadowOf(loc).resultIntent)
        assertEquals("جدة، حي الشاطئ", text(p, R.id.address))

        type(p, R.id.name, "مغسلة الفجر")
        type(p, R.id.phone, "0511111111")
        click(p, R.id.confirm)
        AppHost.idle()
        // A successful save starts the main screen and finishes the profile.
        assertEquals(MainActivity::class.java.name, startedClass(p))
        assertTrue(p.isFinishing)
        val held = profile()
        // The lat and lng values come from the location result, so the save sent them along with
        // the address.
        assertEquals(listOf("مغسلة الفجر", "جدة، حي الشاطئ", "21.59", "39.10", "0511111111"),
            listOf(held.name, held.address, held.lat, held.lng, held.phone))
        // The locally stored user is updated too.
        assertEquals("مغسلة الفجر", SharedPrefManager(app).userData.name)
    }

    @Test
    fun profileSaveChecksStopBeforeSending() {
        val p = open(ProfileActivity::class.java)
        // The checks are met one at a time: name first, then phone length, then address. Each one
        // stops the save and marks its field.
        type(p, R.id.name, "")
        click(p, R.id.confirm)
        assertEquals(p.getString(R.string.name), error(p, R.id.name))

        type(p, R.id.name, "اسم جديد")
        type(p, R.id.phone, "050000000")          // nine digits
        click(p, R.id.confirm)
        assertEquals(p.getString(R.string.phone_length), error(p, R.id.phone))

        // back from the location screen without a result clears the address
        click(p, R.id.address)
        // A cancelled result with no data clears the address, so the next save fails on the
        // location check.
        shadowOf(p).receiveResult(started(p), Activity.RESULT_CANCELED, null)
        type(p, R.id.phone, "0500000001")
        click(p, R.id.confirm)
        assertEquals(p.getString(R.string.location), error(p, R.id.address))
        AppHost.idle()
        // Nothing was started and the server still has the old name, so no save went out.
        assertNull(started(p))
        assertEquals("مغسلة النور", profile().name)
    }

    @Test
    fun avatarPickedThroughPickerIsUploaded() {
        val p = open(ProfileActivity::class.java)
        click(p, R.id.change)                          // no permissions yet: asks for them
        // All three permissions are requested together.
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE), shadowOf(p).lastRequestedPermission.requestedPermissions)
        // A single request with code 400 is started even before permissions are granted; the next
        // poll is null.
        assertEquals(400, shadowOf(p).nextStartedActivityForResult.requestCode)
        assertNull(shadowOf(p).nextStartedActivityForResult)

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // With permissions granted, tapping the image opens the picker under request code 100.
        click(p, R.id.image)
        val pick = shadowOf(p).nextStartedActivityForResult
        assertEquals(100, pick.requestCode)
        // a cancelled picker changes nothing
        shadowOf(p).receiveResult(pick.intent, Activity.RESULT_CANCELED, null)
        AppHost.idle()
        // The original avatar path is still held.
        assertEquals("uploads/provider1.png", held("avatar"))

        click(p, R.id.change)
        val pick2 = shadowOf(p).nextStartedActivityForResult
        // A real picker activity is built from the request, so its own gallery request and result
        // run.
        val pix = Robolectric.buildActivity(Pix::class.java, pick2.intent).setup().get()
        val content = shadowOf(pix).nextStartedActivityForResult
        val uri = Uri.parse("content://com.example.gallery/images/7")
        val bytes = byteArrayOf(1, 2, 3, 4, 5)
        // The content resolver shadow serves these five bytes for the uri, so the uploaded file
        // can be compared byte for byte.
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        shadowOf(pix).receiveResult(content.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The picker's result is passed back to the profile, which then uploads the image.
        shadowOf(p).receiveResult(pick2.intent, shadowOf(pix).resultCode, shadowOf(pix).resultIntent)
        AppHost.idle()
        assertEquals(MainActivity::class.java.name, startedClass(p))
        val avatar = profile().avatar!!
        // The avatar becomes a full URL containing /uploads/avatar-1-, and the message argument
        // prints it on failure. Reading that URL returns the same five bytes.
        assertTrue(avatar, avatar.contains("/uploads/avatar-1-"))
        assertArrayEquals(bytes, URL(avatar).readBytes())
    }

    @Test
    fun changePasswordDialogSendsOldAndNew() {
        val p = open(ProfileActivity::class.java)
        click(p, R.id.change_password)
        // The dialog the click opened, taken as the most recent one the shadow saw.
        val d = ShadowDialog.getLatestDialog()
        d.findViewById<EditText>(R.id.old_pass).setText("123456")
        d.findViewById<EditText>(R.id.new_pass).setText("654321")
        d.findViewById<EditText>(R.id.confirm_pass).setText("654321")
        d.findViewById<Button>(R.id.confirm).performClick()
        AppHost.idle()
        assertFalse(d.isShowing)
        assertEquals("تم تغيير كلمة المرور", ShadowToast.getTextOfLatestToast())
        // Signing in with the new password returns value "1", so the server accepted the change.
        assertEquals("1", api.SignIn("0500000001", "654321", "d", "android", "ar").execute().body()!!.value)
    }

    @Test
    fun changePasswordChecksAndServerRefusal() {
        val p = open(ProfileActivity::class.java)
        click(p, R.id.change_password)
        val d = ShadowDialog.getLatestDialog()
        val old = d.findViewById<EditText>(R.id.old_pass)
        val new = d.findViewById<EditText>(R.id.new_pass)
        val confirm = d.findViewById<EditText>(R.id.confirm_pass)
        val send = d.findViewById<Button>(R.id.confirm)
        // The checks run in order: empty old password, a new one of five characters, an empty
        // confirmation, then a mismatching one. Each click stops at the first failing field.
        send.performClick()
        assertEquals(p.getString(R.string.old_password), old.error)
        old.setText("000000"); new.setText("12345"); send.performClick()
        assertEquals(p.getString(R.string.password_length), new.error)
        new.setText("654321"); send.performClick()
        assertEquals(p.getString(R.string.confirm_password), confirm.error)
        confirm.setText("654322"); send.performClick()
        assertEquals(p.getString(R.string.password_not_match), confirm.error)
        AppHost.idle()
        // None of the failed checks reached the server.
        assertEquals("123456", held("password"))
        // a wrong old password: the server's message, the dialog stays open
        confirm.setText("654321"); send.performClick()
        AppHost.idle()
        assertEquals("كلمة المرور الحالية غير صحيحة", ShadowToast.getTextOfLatestToast())
        assertTrue(d.isShowing)
        assertEquals("123456", held("password"))
    }

    // ---- settings ----
    @Test
    fun settingsTogglesShowAndChangeServerState() {
        // show_phone is switched off at the server first, so the screen opens with notification on
        // and phone off.
        api.switchPhone(auth, 1, 0).execute()
        val s = open(SettingsActivity::class.java)
        assertTrue(s.findViewById<ToggleButton>(R.id.notification).isChecked)
        assertFalse(s.findViewById<ToggleButton>(R.id.phone).isChecked)
        click(s, R.id.notification)
        AppHost.idle()
        // One tap saves right away: notification becomes 0 at the server, and the screen moves to
        // main.
        assertEquals(0, held("notification"))
        assertEquals(MainActivity::class.java.name, startedClass(s))

        val s2 = open(SettingsActivity::class.java)
        assertFalse(s2.findViewById<ToggleButton>(R.id.notification).isChecked)
        click(s2, R.id.phone)
        AppHost.idle()
        // Tapping the phone toggle sets show_phone to 1 and finishes the screen.
        assertEquals(1, held("show_phone"))
        assertTrue(s2.isFinishing)
    }

    // ---- contact us ----
    @Test
    fun contactUsLinksOpenInBrowserAndMessageIsSent() {
        val c = open(CallUsActivity::class.java)
        // Each link button starts an ACTION_VIEW intent, and its data URI is collected in button
        // order.
        val links = listOf(R.id.face, R.id.twitter, R.id.insta).map {
            click(c, it); started(c)!!.also { i -> assertEquals(Intent.ACTION_VIEW, i.action) }.data.toString()
        }
        assertEquals(listOf("https://facebook.com/laundry.example", "https://twitter.com/laundry_example",
            "https://instagram.com/laundry.example"), links)

        type(c, R.id.name, "خالد"); type(c, R.id.mail, "khaled@example.com"); type(c, R.id.message, "استفسار")
        click(c, R.id.send)
        AppHost.idle()
        assertEquals("تم إرسال رسالتك، شكرا لتواصلك معنا", ShadowToast.getTextOfLatestToast())
        assertEquals(MainActivity::class.java.name, startedClass(c))
        // The server's first stored contact message has the typed text.
        assertEquals("استفسار", field((state().let { field(it, "contact_messages") } as List<*>)[0]!!, "message"))
    }

    @Test
    fun contactUsChecksStopBeforeSending() {
        val c = open(CallUsActivity::class.java)
        click(c, R.id.send)
        assertEquals(c.getString(R.string.name), error(c, R.id.name))
        // An address without a dot after the @ fails the email check.
        type(c, R.id.name, "خالد"); type(c, R.id.mail, "khaled@example")
        click(c, R.id.send)
        assertEquals(c.getString(R.string.correct_email), error(c, R.id.mail))
        type(c, R.id.mail, "khaled@example.com")
        click(c, R.id.send)
        assertEquals(c.getString(R.string.write_message), error(c, R.id.message))
        AppHost.idle()
        // No contact message was stored and no screen was started.
        assertTrue((field(state(), "contact_messages") as List<*>).isEmpty())
        assertNull(started(c))
    }

    // ---- about and terms ----
    @Test
    fun aboutAndTermsShowTheServersText() {
        val about = open(AboutAppActivity::class.java)
        // Both screens show the server's text in the same about view and differ only in their
        // title.
        assertEquals(field(state(), "about"), text(about, R.id.about))
        assertEquals(about.getString(R.string.about_app), text(about, R.id.title))
        val terms = open(TermsActivity::class.java)
        assertEquals(field(state(), "terms"), text(terms, R.id.about))
        assertEquals(terms.getString(R.string.terms_conditions), text(terms, R.id.title))
    }

    // ---- categories ----
    @Test
    fun addAnotherCategoryThenSubCategoryThenProductsOpensHome() {
        val mine = open(ProviderCategoriesActivity::class.java)
        // The provider starts with two categories.
        assertEquals(2, rowCount(mine))
        click(mine, R.id.confirm)
        // The intent that confirm started is replayed to open the list of all categories.
        val all = open(CategoriesActivity::class.java, started(mine))
        assertEquals(3, rowCount(all))
        row(all, 2).performClick()                    // pick "المفروشات" (3)
        // Only the tapped row becomes ticked; row 0 stays unticked.
        assertTrue(row(all, 2).findViewById<CheckBox>(R.id.check).isChecked)
        assertFalse(row(all, 0).findViewById<CheckBox>(R.id.check).isChecked)
        click(all, R.id.confirm)
        AppHost.idle()
        // Confirm adds the picked category to the two already held, giving 1, 2, 3.
        assertEquals(listOf(1, 2, 3), held("categories"))

        // The sub-category screen opens from the intent confirm started and lists two rows.
        val subs = open(SubCategoriesActivity::class.java, started(all))
        assertEquals(listOf("ستائر", "بطانيات"), (0..1).map { row(subs, it).findViewById<CheckBox>(R.id.ch_name).text.toString() })
        row(subs, 1).findViewById<View>(R.id.ch_name).performClick()
        click(subs, R.id.confirm)
        AppHost.idle()
        // Sub-category 6, the second row, is now held.
        assertTrue((held("sub_categories") as List<*>).contains(6))

        val products = open(ProductActivity::class.java, started(subs))
        assertEquals("بطانية", row(products, 0).findViewById<TextView>(R.id.tv_name).text.toString())
        click(products, R.id.confirm)                 // nothing ticked yet
        assertEquals("من فضلك اختر منتجات", ShadowToast.getTextOfLatestToast())
        row(products, 0).findViewById<View>(R.id.check).performClick()
        click(products, R.id.confirm)
        AppHost.idle()
        // Product 10 is held, and the screen moves to main.
        assertTrue((held("products") as List<*>).contains(10))
        assertEquals(MainActivity::class.java.name, startedClass(products))
    }

    @Test
    fun productsRefreshKeepsTheSubCategoryAndSeveralTicksAreStored() {
        // Changes the provider's data at the server before the screen loads, so the product list
        // starts from a known state.
        api.addProduct(auth, 1, "[]", "[1,2,3,4,6]").execute()
        val products = open(ProductActivity::class.java, Intent().putExtra("cat", 3))
        val names = { (0 until rowCount(products)).map { row(products, it).findViewById<TextView>(R.id.tv_name).text.toString() } }
        assertEquals(listOf("سجادة صغيرة", "سجادة كبيرة"), names())
        (field(products.refresh!!, "mListener") as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        AppHost.idle()
        assertEquals(listOf("سجادة صغيرة", "سجادة كبيرة"), names())
        row(products, 0).findViewById<View>(R.id.check).performClick()
        val rv = products.findViewById<RecyclerView>(R.id.rv_recycle)
        val ticked = rv.findViewHolderForAdapterPosition(0)!!
        // Binding position 1 into the ticked holder shows that the checkbox follows the bound
        // product, not the recycled view.
        rv.adapter!!.onBindViewHolder(ticked, 1)                // its view recycled for the unticked product
        assertFalse(ticked.itemView.findViewById<CheckBox>(R.id.check).isChecked)
        // Rebinds position 0 so the holder shows the ticked product again.
        rv.adapter!!.onBindViewHolder(ticked, 0)
        row(products, 1).findViewById<View>(R.id.check).performClick()
        click(products, R.id.confirm)
        AppHost.idle()
        // Products 6 and 7 are stored in the order they were ticked.
        assertEquals(listOf(6, 7), held("products"))
        click(products, R.id.confirm)                           // again, after coming back: each once
        AppHost.idle()
        // A second confirm must not duplicate: the activity's private products list still holds
        // each id once.
        assertEquals(listOf(6, 7), field(products, "products"))
    }

    @Test
    fun myCategoryMoreEditAndDelete() {
        val mine = open(ProviderCategoriesActivity::class.java)
        assertEquals(View.VISIBLE, row(mine, 0).findViewById<View>(R.id.lay).visibility)
        // Tapping more on row 1 turns row 0's lay panel to GONE.
        row(mine, 1).findViewById<View>(R.id.more).performClick()
        assertEquals(View.GONE, row(mine, 0).findViewById<View>(R.id.lay).visibility)
        row(mine, 1).findViewById<View>(R.id.tv_edit).performClick()
        val edit = started(mine)!!
        assertEquals(SubCategoriesActivity::class.java.name, edit.component!!.className)
        // Edit opens the sub-category screen with extra cat 2, the category of row 1.
        assertEquals(2, edit.getIntExtra("cat", 0))
        val subs = open(SubCategoriesActivity::class.java, edit)
        assertEquals(2, rowCount(subs))               // السجاد: 3 and 4

        row(mine, 1).findViewById<View>(R.id.tv_delete).performClick()
        AppHost.idle()
        // Deleting row 1 removes category 2, leaving 1, and the screen moves to main.
        assertEquals(listOf(1), held("categories"))
        assertEquals(MainActivity::class.java.name, startedClass(mine))
    }

    @Test
    fun emptyListsShowTheirMessage() {
        // With these arguments the provider's own category list loads empty.
        api.addCategories(auth, 1, null, "[1,2]").execute()
        val mine = open(ProviderCategoriesActivity::class.java)
        assertEquals(View.VISIBLE, mine.findViewById<View>(R.id.lay_no_item).visibility)
        assertEquals("لا يوجد اقسام", text(mine, R.id.tv_no_content))
        // Category 99 has no sub-categories or products, so both screens show their empty text and
        // hide confirm.
        val subs = open(SubCategoriesActivity::class.java, Intent().putExtra("cat", 99))
        assertEquals("لا يوجد اقسام فرعية", text(subs, R.id.tv_no_content))
        assertEquals(View.GONE, subs.findViewById<View>(R.id.confirm).visibility)
        val products = open(ProductActivity::class.java, Intent().putExtra("cat", 99))
        assertEquals("لا يوجد منتجات", text(products, R.id.tv_no_content))
        assertEquals(View.GONE, products.findViewById<View>(R.id.confirm).visibility)
    }
}
