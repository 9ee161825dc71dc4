/*
 * Drives the provider app's Home, orders list, order, tracking and push screens under Robolectric
 * against the API replacement, and checks both what the screens show and what the replacement
 * stores. setUp starts a server through AppHost and stores a logged-in provider with id 1, whose
 * token the requests then carry. Screens are opened through open and tapped through click, which
 * first empty Robolectric's queue of started intents and then settle until every request has been
 * answered and delivered, so started() afterwards reports only what that step started. The
 * server's state is read by reflection from its private fields. The device's location and geocoder
 * answers come from device(), through the top-level fields that HomeGeocoder shares with the
 * tests.
 */
package com.brareto.mughasilprovider

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.test.platform.app.InstrumentationRegistry
import com.brareto.mughasilprovider.Models.UserModel
import com.brareto.mughasilprovider.Network.Service
import com.brareto.mughasilprovider.Perefereces.SharedPrefManager
import com.brareto.mughasilprovider.UI.Activities.*
import com.brareto.mughasilprovider.Uitls.PermissionUtils
import com.infideap.drawerbehavior.AdvanceDrawerLayout
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

/** The device's geocoder: the address line set for the test, or none. */
@Implements(Geocoder::class)
class HomeGeocoder {
    /**
     * Robolectric runs this in place of Geocoder.getFromLocation for this test class. The
     * coordinates and maxResults are ignored: the answer depends only on deviceAddress.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> {
        // Records which thread made the lookup, so
        // homeUploadsTheDevicePositionAndProfileServiceSendsWhatItIsGiven can check it ran off the
        // main thread.
        geocodedOnMainThread = Looper.getMainLooper().isCurrentThread
        return listOfNotNull(deviceAddress?.let { Address(Locale.ROOT).apply { setAddressLine(0, it) } })
    }
}
/**
 * These are top level so that the shadow, which Robolectric instantiates, and the tests share
 * them. device() sets this field, and a test that never calls device() sees whatever value it held
 * last.
 */
private var deviceAddress: String? = null
/**
 * This stays null until some geocoder lookup has run.
 */
private var geocodedOnMainThread: Boolean? = null

/** Jobs 9-16: Home, the location upload, back from Home, the orders list, an order's screens and tracking, push accept / refuse. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HomeGeocoder::class])
class HomeOrderJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The getter builds a new SharedPrefManager on each use, so every read goes back to the stored
     * preferences.
     */
    private val prefs get() = SharedPrefManager(app)
    /**
     * Each MainActivity that open() launches is kept here, so tearDown can cancel that activity's
     * private "timer".
     */
    private val homes = ArrayList<MainActivity>()

    @Before
    fun setUp() {
        // AppHost.start stops any earlier server, starts one on a free port (port 0), points
        // api.url at it and builds the client.
        val server = AppHost.start()
        // Id 1 and this token match provider() and the "Bearer token-provider-1" calls made
        // through api(). The avatar URL points at this server. This name is the one the drawer
        // shows before Home refreshes the profile.
        prefs.setUserData(UserModel().apply {
            id = 1; token = "token-provider-1"; name = "الاسم المحفوظ"; email = "provider@example.com"
            phone = "0500000001"; avatar = server.url() + "uploads/provider1.png"; user_type = "provider"
        })
        prefs.setLoginStatus(true)
    }

    /** Home's location timer outlives the screen: stop the ones this test started. */
    @After
    fun tearDown() = homes.forEach { (get(it, "timer") as Timer).cancel() }

    // ---- helpers: the server's state, the screen ----
    private fun get(o: Any, name: String): Any? = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)
    /**
     * "st" is the server's private state object. Each helper reads it afresh, so it sees changes
     * made by screens or by api() calls.
     */
    private fun state() = get(AppHost.server!!, "st")!!
    /**
     * first() throws if no order has this id. Ids are compared as boxed Ints with ==.
     */
    private fun order(id: Int) = (get(state(), "orders") as List<*>).first { get(it!!, "id") == id }!!
    private fun provider() = (get(state(), "users") as List<*>).first { get(it!!, "id") == 1 }!!
    /**
     * This uses the same Retrofit client as the app, so a synchronous execute() here changes the
     * server's state outside any screen, before the next open or refresh.
     */
    private fun api() = Client.getClient()!!.create(Service::class.java)

    /** Runs the main looper until every request has been answered and delivered (and [until] holds). */
    private fun settle(until: () -> Boolean = { true }) {
        // Retrofit's call factory here is the OkHttpClient, and its dispatcher counts the calls
        // still queued or running.
        val calls = (Client.getClient()!!.callFactory() as OkHttpClient).dispatcher
        val looper = shadowOf(Looper.getMainLooper())
        // There is a five-second cap, so settle returns even if [until] never holds; a later
        // assertion then fails instead of the test hanging.
        val end = System.currentTimeMillis() + 5000
        // The sleep lets OkHttp's threads make progress, and idle() then runs the callbacks they
        // posted. The do-while makes at least one pass even when nothing is pending.
        do { Thread.sleep(15); looper.idle() }
        while ((calls.runningCallsCount() + calls.queuedCallsCount() > 0 || !looper.isIdle || !until()) && System.currentTimeMillis() < end)
    }
    /** Opens the screen with its extra ("status" of a list, else "id") and lets its requests finish. */
    private fun <T : Activity> open(type: Class<T>, extra: Any? = null, until: () -> Boolean = { true }): T {
        // Draining first makes started() after this call see only intents that come from the new
        // screen.
        drain()
        val intent = Intent()
        // A String extra is a list's "status" for OrdersActivity and an "id" string for other
        // screens, such as the push screens. An Int extra is always an "id".
        if (extra is String) intent.putExtra(if (type == OrdersActivity::class.java) "status" else "id", extra)
        if (extra is Int) intent.putExtra("id", extra)
        val a = AppHost.launch(type, intent)
        if (a is MainActivity) homes.add(a)
        settle { (a !is MainActivity || get(a, "gps") != null) && until() }   // Home: its timer's first tick has run
        return a
    }
    /**
     * Each read of nextStartedActivity removes one intent from Robolectric's queue, so the loop
     * empties it.
     */
    private fun drain() { while (shadowOf(app).nextStartedActivity != null) Unit }
    /** The screen (intent) the last action started. */
    private fun started(): Intent? { var last: Intent? = null; while (true) last = shadowOf(app).nextStartedActivity ?: return last }
    /**
     * Draining before the tap ties started() to this tap alone, and settle waits for the requests
     * the tap sent.
     */
    private fun click(v: View) { drain(); v.performClick(); settle() }
    private fun click(a: Activity, id: Int) = click(a.findViewById<View>(id))
    /**
     * findViewHolderForAdapterPosition gives null for a row that hasn't been laid out. The !! then
     * fails the test.
     */
    private fun row(a: Activity, position: Int) = click(a.findViewById<RecyclerView>(R.id.rv_recycle).findViewHolderForAdapterPosition(position)!!.itemView)
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * The Booleans come back in the order of the ids given, so they can be compared with listOf
     * literals.
     */
    private fun shown(a: Activity, vararg ids: Int) = ids.map { a.findViewById<View>(it).visibility == View.VISIBLE }
    /**
     * The counters are the new, current, canceled, finished and deleted tiles. Each keeps only the
     * first word of its trimmed text, so a text "2 x" gives "2".
     */
    private fun counters(main: Activity) = listOf(R.id.new_order, R.id.current_order, R.id.canceled_order, R.id.finished_order, R.id.deleted_order)
        .map { text(main, it).trim().substringBefore(" ") }
    /**
     * A step counts as reached only when its drawable was created from R.mipmap.path222. A missing
     * drawable counts as false.
     */
    private fun steps(a: Activity) = listOf(R.id.one, R.id.two, R.id.three)
        .map { a.findViewById<ImageView>(it).drawable?.let { d -> shadowOf(d).createdFromResId } == R.mipmap.path222 }

    /** The device: location permission, a provider with a fix (or none) and what the geocoder answers. */
    private fun device(permission: Boolean = true, enabled: Boolean = true, lat: Double = 24.71, address: String? = "الرياض، حي الورود") {
        // Fine and coarse location are granted or denied together.
        if (permission) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        else shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        // With the network provider off, the GPS provider's last known location is the only fix
        // the app can read.
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, enabled)
        // The longitude is fixed at 46.67. Passing lat = 0.0 is the "no fix yet" case of
        // noPositionIsSentWithoutPermissionFixProviderOrAddress.
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = 46.67 })
        // device() has to run before open(), since Home reads the position and the address on its
        // timer's first tick.
        deviceAddress = address
    }

    // ---- Home ----
    @Test
    fun homeShowsCountersDateAndHeaderAndRefreshes() {
        val main = open(MainActivity::class.java)
        // These are the seeded counts, in the order new, current, canceled, finished, deleted.
        assertEquals(listOf("2", "2", "1", "1", "1"), counters(main))
        assertEquals(LocalDateTime.now().format(DateTimeFormatter.ofPattern("EEEE ,dd MMMM yyyy")), text(main, R.id.date))
        assertEquals("الاسم المحفوظ", main.findViewById<AdvanceDrawerLayout>(R.id.drawer_layout).findViewById<TextView>(R.id.name).text.toString())
        // The header shows the name from the server's profile, not the name stored in setUp.
        assertEquals("مغسلة النور", text(main, R.id.user_name))   // refreshed from the profile, and stored
        assertEquals("مغسلة النور", prefs.userData.name)
        // Order 2 is marked "accepted" directly on the server. After the refresh, the first
        // counter goes from 2 to 1 and the second from 2 to 3.
        api().OrderDetails("Bearer token-provider-1", 1, 2, "accepted").execute()
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        // Refreshing is set by hand so that the assertion below shows the screen itself turned it
        // off once the reload finished.
        swipe.isRefreshing = true
        (get(swipe, "mListener") as SwipeRefreshLayout.OnRefreshListener).onRefresh()   // what the pull calls
        settle()
        assertEquals(listOf("1", "3", "1", "1", "1"), counters(main))
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun drawerEntriesAndTilesOpenTheirScreens() {
        val main = open(MainActivity::class.java)
        val drawer = main.findViewById<AdvanceDrawerLayout>(R.id.drawer_layout)
        mapOf(R.id.about_app to AboutAppActivity::class.java, R.id.terms to TermsActivity::class.java,
            R.id.call_us to CallUsActivity::class.java, R.id.settings to SettingsActivity::class.java,
            R.id.chats to ChatsActivity::class.java, R.id.profile to ProfileActivity::class.java,
            R.id.notifications to NotificationActivity::class.java, R.id.categories to ProviderCategoriesActivity::class.java
        ).forEach { (id, screen) ->
            click(drawer.findViewById(id))
            // started() returns the last intent the entry started, so each drawer entry is checked
            // in isolation.
            assertEquals(screen.name, started()?.component?.className)
        }
        click(main, R.id.notify)
        assertEquals(NotificationActivity::class.java.name, started()?.component?.className)
        // The drawer opens without animation, so its Home entry can be tapped at once. That entry
        // starts nothing and leaves Home running.
        drawer.openDrawer(GravityCompat.START, false)
        click(drawer.findViewById(R.id.home))
        assertNull(started())
        assertFalse(main.isFinishing)
        // Each tile opens the orders list with its status; new_lay, for example, gives "current".
        // Unlike the drawer entries, each tile also finishes Home.
        mapOf(R.id.new_lay to "current", R.id.pending_lay to "pending", R.id.canceled_lay to "refuse",
            R.id.finished_lay to "accepted", R.id.deleted_lay to "deleted_provider").forEach { (tile, status) ->
            click(main, tile)
            val next = started()!!
            assertEquals(listOf(OrdersActivity::class.java.name, status), listOf(next.component!!.className, next.getStringExtra("status")))
            assertTrue(main.isFinishing)
        }
    }

    // ---- the location upload ----
    private fun position() = listOf("lat", "lng", "address").map { get(provider(), it) }

    @Test
    fun homeUploadsTheDevicePositionAndProfileServiceSendsWhatItIsGiven() {
        device()
        // Waits until the server has stored the latitude, which it keeps as the string "24.71".
        val home = open(MainActivity::class.java) { get(provider(), "lat") == "24.71" }
        assertEquals(listOf("24.71", "46.67", "الرياض، حي الورود"), position())
        assertEquals("الرياض، حي الورود", prefs.userData.address)
        assertEquals(false, geocodedOnMainThread)                                // the lookup is network I/O
        // The pause is driven directly through the instrumentation. ProfileService is then
        // expected among the started services, and last() throws if none was started.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home)    // leaving Home hands its position on
        val handedOn = generateSequence { shadowOf(app).nextStartedService }.last { it.component?.className == ProfileService::class.java.name }
        assertEquals("46.67", handedOn.getStringExtra("mLang"))
        // Timer.schedule throws IllegalStateException on a cancelled timer, so this shows that the
        // pause cancelled Home's timer.
        assertThrows(IllegalStateException::class.java) { (get(home, "timer") as Timer).schedule(object : TimerTask() { override fun run() {} }, 0) }  // its uploads stopped

        // The service reads "result" as the address and "mLat"/"mLang" as the coordinates, and
        // sends them without asking the device.
        val start = Intent(app, ProfileService::class.java).putExtra("result", "جدة").putExtra("mLat", "21.5").putExtra("mLang", "39.1")
        // startCommand is called with flags 0 and start id 1.
        Robolectric.buildService(ProfileService::class.java, start).create().startCommand(0, 1)
        settle()
        assertEquals(listOf("21.5", "39.1", "جدة"), position())
        assertEquals("جدة", prefs.userData.address)
        // No intent is given, so the null passed below stands for the system restarting a sticky
        // service; the stored position has to stay as it was.
        val restarted: android.app.Service = Robolectric.buildService(ProfileService::class.java).create().get()
        restarted.onStartCommand(null, 0, 2)                                   // a sticky restart: nothing to send
        settle()
        assertEquals(listOf("21.5", "39.1", "جدة"), position())
    }

    @Test
    fun noPositionIsSentWithoutPermissionFixProviderOrAddress() {
        // The seed is taken before any device() call. The final assertion shows that none of the
        // four cases below changed the stored position.
        val seed = position()
        device(permission = false)
        val asking = open(MainActivity::class.java) { shadowOf(homes.last()).lastRequestedPermission != null }
        // 800 is the request code that detailsChatAndDirections answers through
        // onRequestPermissionsResult.
        assertEquals(800, shadowOf(asking).lastRequestedPermission.requestCode)

        device(lat = 0.0)                          // permission, but no fix yet
        // Home sets startTracker, but with latitude 0.0 it keeps mLat empty.
        val noFix = open(MainActivity::class.java) { get(homes.last(), "startTracker") == true }
        assertEquals("", get(noFix, "mLat"))

        device(address = null)                     // a fix the geocoder can't name
        open(MainActivity::class.java) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.detect_location), ShadowToast.getTextOfLatestToast())

        device(enabled = false)                    // location off: the dialog leads to the settings
        open(MainActivity::class.java) { ShadowDialog.getLatestDialog() is AlertDialog }
        // The dialog's positive button leads to the system location settings.
        click((ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE))
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started()?.action)
        assertEquals(seed, position())
    }

    // ---- back from Home ----
    @Test
    fun backFromHomeSetsInactiveThenCloses() {
        val main = open(MainActivity::class.java)
        // Opening Home marks the provider online (1), and back sets it to 0 before the screen
        // closes.
        assertEquals(1, get(provider(), "online"))
        main.onBackPressed()
        settle()
        assertEquals(0, get(provider(), "online"))
        assertTrue(main.isFinishing)
    }

    // ---- the orders list ----
    @Test
    fun ordersListShowsTheStatusAndARowOpensItsOrder() {
        val list = open(OrdersActivity::class.java, "current")
        // texts() collects the visible texts, so this checks the rows of the "current" list.
        assertTrue(AppHost.texts(list).containsAll(listOf("سارة محمد", "2", "أحمد علي", "1")))
        row(list, 0)
        val next = started()!!
        assertEquals(OrderDetailsActivity::class.java.name, next.component!!.className)
        // The first "current" row opens order 2.
        assertEquals(2, next.getIntExtra("id", 0))
    }

    @Test
    fun rowRulePerStatusAndEmptyAndOfflineStates() {
        // The row rule per status is: pending opens FinishedOrderActivity, refuse opens
        // OrderDetailsActivity, and deleted_provider opens nothing. In that last case the expected
        // null name equals the null that started() returns. The status is the assertion's message.
        mapOf("pending" to FinishedOrderActivity::class.java, "refuse" to OrderDetailsActivity::class.java, "deleted_provider" to null).forEach { (status, screen) ->
            row(open(OrdersActivity::class.java, status), 0)
            assertEquals(status, screen?.name, started()?.component?.className)
        }
        // Refusing orders 1 and 2 leaves "current" with no order, which the empty-state assertions
        // below expect.
        for (id in 1..2) api().OrderDetails("Bearer token-provider-1", 1, id, "refuse").execute()
        val empty = open(OrdersActivity::class.java, "current")
        assertEquals(listOf(true, false), shown(empty, R.id.lay_no_item, R.id.lay_no_internet))
        assertEquals(app.getString(R.string.content_not_found_you_can_still_search_the_app_freely), text(empty, R.id.tv_no_content))
        // With the server stopped the list's request fails, so the no-internet layout shows
        // instead of the empty one.
        AppHost.server!!.stop()
        val offline = open(OrdersActivity::class.java, "refuse")
        assertEquals(listOf(false, true), shown(offline, R.id.lay_no_item, R.id.lay_no_internet))
    }

    // ---- order details ----
    @Test
    fun acceptingACurrentOrderReturnsHomeWithOneNewOrderFewer() {
        val details = open(OrderDetailsActivity::class.java, 1)
        // The totals trace as 24 + 12 = 36 for the items, then 36 + 5.40 + 15 = 56.40 for the
        // order.
        assertTrue(AppHost.texts(details).containsAll(listOf("أحمد علي", "0500000002", "ثوب", "24ريال", "قميص", "12ريال",
            "المجموع(5قطع)", "36 ريال", "5.40ريال", "15ريال", "56.40ريال")))
        click(details, R.id.accept)
        assertEquals("pending", get(order(1), "status"))
        assertTrue(details.isFinishing)
        // Home is reopened from the intent the accept started. Order 1 moved from current to
        // pending, so the first counter drops from 2 to 1 and the second rises from 2 to 3.
        val home = open(Class.forName(started()!!.component!!.className).asSubclass(Activity::class.java))
        assertEquals(listOf("1", "3"), counters(home).take(2))
    }

    @Test
    fun detailButtonsPerStatusRefuseAndTheCancelRequestDialog() {
        // These are the visible states of accept, refuse and chat per order: order 1 shows accept
        // and refuse, order 3 shows all three, and order 5 shows none.
        mapOf(1 to listOf(true, true, false), 3 to listOf(true, true, true), 5 to listOf(false, false, false)).forEach { (id, buttons) ->
            assertEquals("order $id", buttons, shown(open(OrderDetailsActivity::class.java, id), R.id.accept, R.id.refuse, R.id.chat))
        }
        val current = open(OrderDetailsActivity::class.java, 2)
        click(current, R.id.refuse)
        assertEquals("refuse", get(order(2), "status"))
        assertEquals(MainActivity::class.java.name, started()?.component?.className)

        // Order 3 is pending. Accepting it gives the server's message and opens the cancel-request
        // dialog. The dialog's refuse button only closes it, while agree sends a cancel request
        // and leaves the status "pending".
        val pending = open(OrderDetailsActivity::class.java, 3)
        click(pending, R.id.accept)                       // no longer current: "2"
        assertEquals("لا يمكن قبول الطلب الآن، يمكنك إرسال طلب إلغاء", ShadowToast.getTextOfLatestToast())
        var dialog = ShadowDialog.getLatestDialog()
        click(dialog.findViewById<Button>(R.id.refuse))
        assertFalse(dialog.isShowing)
        assertEquals(false, get(order(3), "cancel_request"))
        click(pending, R.id.refuse)
        dialog = ShadowDialog.getLatestDialog()
        click(dialog.findViewById<Button>(R.id.agree))
        assertEquals(listOf(true, "pending"), listOf(get(order(3), "cancel_request"), get(order(3), "status")))
        assertEquals(MainActivity::class.java.name, started()?.component?.className)
        assertTrue(pending.isFinishing)
    }

    /**
     * Directions go from the device's position (24.71,46.67) to the order's coordinates, so
     * device() must run before the screen opens. The chat intent carries id 1, receiver 2 and
     * lastpage 3.
     */
    private fun chatAndDirections(a: Activity) {
        click(a, R.id.chat)
        val chat = started()!!
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(listOf(1, 2, 3), listOf("id", "receiver", "lastpage").map { chat.getIntExtra(it, 0) })
        click(a, R.id.address)
        val maps = started()!!
        assertEquals(Intent.ACTION_VIEW, maps.action)
        assertEquals("http://maps.google.com/maps?saddr=24.71,46.67&daddr=24.6610,46.7310", maps.dataString)
    }

    @Test
    fun detailsChatAndDirections() {
        device()
        chatAndDirections(open(OrderDetailsActivity::class.java, 3))
        for (screen in listOf(OrderDetailsActivity::class.java, FinishedOrderActivity::class.java)) {
            device(permission = false)
            // The screen opens without permission. The grant then arrives through request code
            // 800, and the screen reads the position that device() has just set.
            val asking = open(screen, 3)
            device()                                 // the person allows it: the position is read
            asking.onRequestPermissionsResult(800, PermissionUtils.GPS_PERMISSION, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
            assertEquals(screen.simpleName, "24.71", get(asking, "mLat"))
        }
    }

    // ---- the finished (pending) order ----
    @Test
    fun finishedOrderFollowChatDirectionsAndDelete() {
        device()
        val f = open(FinishedOrderActivity::class.java, 3)
        // The shown order has 6 pieces, a total of 30 and a final amount of 49.50.
        assertTrue(AppHost.texts(f).containsAll(listOf("أحمد علي", "0500000002", "المجموع(6قطع)", "30 ريال", "49.50ريال")))
        click(f, R.id.follow)
        val track = started()!!
        assertEquals(listOf(TrackOrderActivity::class.java.name, 3), listOf(track.component!!.className, track.getIntExtra("id", 0)))
        chatAndDirections(f)
        click(f, R.id.delete)
        assertEquals("deleted_provider", get(order(3), "status"))
        assertEquals(MainActivity::class.java.name, started()?.component?.className)
        assertTrue(f.isFinishing)
        // Order 4's customer hides the phone, so both the number and its label are gone.
        assertEquals(listOf(false, false), shown(open(FinishedOrderActivity::class.java, 4), R.id.phone, R.id.phone_const))  // its customer hides the phone
        // Order 99 doesn't load, so tapping chat starts nothing.
        click(open(FinishedOrderActivity::class.java, 99), R.id.chat)        // an order that didn't load: no chat
        assertNull(started())
    }

    // ---- tracking ----
    @Test
    fun trackingMovesAnOrderThroughItsSteps() {
        // Each list is three step flags followed by the visibility of work_under_way and finish. A
        // current order shows no step and no button.
        val notStarted = open(TrackOrderActivity::class.java, 1)          // a current order: no step, no button
        assertEquals(listOf(false, false, false, false, false), steps(notStarted) + shown(notStarted, R.id.work_under_way, R.id.finish))
        val t = open(TrackOrderActivity::class.java, 3)
        // For pending order 3 the first step is reached and only work_under_way shows. Tapping it
        // records "work_underway" and shows finish. Finish records "completed", sets the status to
        // "accepted", marks all three steps and hides both buttons.
        assertEquals(listOf(true, false, false, true, false), steps(t) + shown(t, R.id.work_under_way, R.id.finish))
        click(t, R.id.work_under_way)
        assertEquals("work_underway", get(order(3), "track"))
        assertEquals(listOf(true, true, false, false, true), steps(t) + shown(t, R.id.work_under_way, R.id.finish))
        click(t, R.id.finish)
        assertEquals(listOf("completed", "accepted"), listOf(get(order(3), "track"), get(order(3), "status")))
        assertEquals(listOf(true, true, true, false, false), steps(t) + shown(t, R.id.work_under_way, R.id.finish))
    }

    // ---- accept / refuse from a new-order push ----
    @Test
    fun pushAcceptAndRefuseSendTheActionAndReturnHome() {
        // The push screen sends its action as soon as it opens: no tap is needed. The id comes as
        // a String extra.
        val accept = open(OrderActivity::class.java, "1")
        assertEquals("pending", get(order(1), "status"))
        assertEquals(MainActivity::class.java.name, started()?.component?.className)
        assertTrue(accept.isFinishing)
        open(RefuseActivity::class.java, "2")
        assertEquals("refuse", get(order(2), "status"))
        assertEquals(MainActivity::class.java.name, started()?.component?.className)
        // Order 2 was already refused, so accepting it yields the server's message, and the screen
        // still returns Home.
        open(OrderActivity::class.java, "2")             // already answered: the server's msg, still Home
        assertEquals("لا يمكن قبول الطلب الآن، يمكنك إرسال طلب إلغاء", ShadowToast.getTextOfLatestToast())
        assertEquals(MainActivity::class.java.name, started()?.component?.className)
    }
}
