/*
 * Drives the provider app's messaging screens under Robolectric against the local server that
 * AppHost starts. It covers the conversation list, one chat with paged history and sending, the
 * notification list with swipe-to-delete, and the push service. setUp starts the host and stores
 * provider 1 as signed in, so each screen sends that user's token. The api helper reaches the
 * server directly over HTTP, either to arrange state or to read what a screen saved. The other
 * helpers read rendered rows after idling the main looper, and push results are checked through
 * the shadowed NotificationManager and started-activity queues.
 */
package com.brareto.mughasilprovider

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brareto.mughasilprovider.FCM.MyFirebaseMessagingService
import com.brareto.mughasilprovider.Models.UserModel
import com.brareto.mughasilprovider.Network.Service
import com.brareto.mughasilprovider.Perefereces.SharedPrefManager
import com.brareto.mughasilprovider.UI.Activities.ChatActivity
import com.brareto.mughasilprovider.UI.Activities.ChatsActivity
import com.brareto.mughasilprovider.UI.Activities.NotificationActivity
import com.brareto.mughasilprovider.UI.Activities.OrderActivity
import com.brareto.mughasilprovider.UI.Activities.OrderDetailsActivity
import com.brareto.mughasilprovider.UI.Activities.RefuseActivity
import com.brareto.mughasilprovider.UI.Activities.SplashActivity
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

/** Jobs 17-20: conversations, a chat, notifications and the push service, against the API replacement. */
@RunWith(RobolectricTestRunner::class)
class MessageJobsTest {
    /**
     * A getter rather than a stored value, so each use reads the application of the test that is
     * running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Re-read on every access, so an assertion sees every notification posted so far in this test,
     * not an earlier snapshot.
     */
    private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun setUp() {
        // The host must be up before any screen or api() call. signIn then replaces whatever user
        // the preferences held.
        AppHost.start()
        signIn(1, "token-provider-1")
    }

    /** Stores the user the way the app does after a sign-in. */
    private fun signIn(id: Int, token: String) {
        // Writes through the same preference manager the app reads, so screens launched afterwards
        // send this token. A second call replaces the stored user and leaves no trace of the
        // first.
        SharedPrefManager(app).setUserData(UserModel().also { it.id = id; it.token = token; it.name = "provider" })
        SharedPrefManager(app).setLoginStatus(true)
    }

    /** The API replacement asked directly, as another party (or to read what it holds). */
    private fun api(path: String, query: String, token: String = "token-provider-1"): JsonObject {
        // The query is put on the URL even though the method is POST, so the server reads its
        // parameters from the query string. With the default token the call is made as provider 1.
        // Example: api("conversation", "conversation_id=1&user_id=1&page=3") returns page 3 of
        // conversation 1.
        val c = URL(AppHost.server!!.url() + path + "?" + query).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.setRequestProperty("authorization", "Bearer $token")
        // Reading inputStream throws when the response carries an error status, so this helper
        // only suits calls the server answers successfully with a JSON object.
        return JsonParser.parseString(c.inputStream.reader().readText()).asJsonObject
    }

    private fun list(a: Activity) = a.findViewById<RecyclerView>(R.id.rv_recycle)
    /**
     * Only finds a row whose view holder is bound right now. The !! fails for a position scrolled
     * out of view, which is why message() scrolls first.
     */
    private fun row(a: Activity, position: Int) = list(a).findViewHolderForAdapterPosition(position)!!.itemView
    private fun shown(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    private fun openChat(): ChatActivity {
        // Extra id 1 names the conversation, receiver 2 the other party and lastpage 3 the newest
        // page. Loading therefore starts at page 3 and moves backwards.
        val chat = AppHost.launch(ChatActivity::class.java,
            Intent(app, ChatActivity::class.java).putExtra("id", 1).putExtra("receiver", 2).putExtra("lastpage", 3))
        repeat(3) { AppHost.idle() } // the newest page, and the next one while the top rows are in view
        return chat
    }

    /** The chat's message text at position, scrolled into view. */
    private fun message(chat: Activity, position: Int): String {
        list(chat).scrollToPosition(position)
        // Scrolling only requests a layout. Idling the main looper lets the RecyclerView bind the
        // row before it is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        return row(chat, position).findViewById<TextView>(R.id.tv_name).text.toString()
    }

    /**
     * The bottom row, because older pages are added above and new messages are appended at the
     * end.
     */
    private fun lastMessage(chat: Activity) = message(chat, list(chat).adapter!!.itemCount - 1)

    /** A push delivered the way the messaging library hands it to the app's service. */
    private fun push(vararg data: Pair<String, String>) {
        // The action under which incoming messages arrive. Each pair becomes a string extra, so
        // the service reads it as message data.
        val intent = Intent("com.google.android.c2dm.intent.RECEIVE")
        for ((k, v) in data) intent.putExtra(k, v)
        // Each push uses a fresh service instance, so nothing kept in one instance carries over to
        // the next push. Idling afterwards runs any broadcast or UI work the service posted to the
        // main thread.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().handleIntent(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Only the conversation and the text vary. receiver_id 1 is the signed-in provider and user_id
     * 2 matches openChat's receiver, so a push for conversation "1" belongs to the chat openChat
     * shows.
     */
    private fun chatPush(conversation: String, text: String) = push("type" to "chat", "conversation_id" to conversation,
        "message" to text, "id" to "90", "receiver_id" to "1", "user_id" to "2", "avatar" to "", "created" to "now",
        "title" to "chat", "body" to text)

    /** A finger drags the view from its right edge to its left edge. */
    private fun swipeLeft(v: View) {
        // Every event shares the down time t while event times advance by 20 ms per move. The
        // gesture therefore reads as one continuous 220 ms drag.
        val t = SystemClock.uptimeMillis()
        fun send(action: Int, x: Float, dt: Long) =
            MotionEvent.obtain(t, t + dt, action, x, v.height / 2f, 0).also { v.dispatchTouchEvent(it); it.recycle() }
        send(MotionEvent.ACTION_DOWN, v.width - 10f, 0)
        // Ten moves of a tenth of the width each. For a 100 px wide view, x goes 80, 70, … down to
        // -10, past the left edge, before the up event at 0.
        for (i in 1..10) send(MotionEvent.ACTION_MOVE, v.width - 10f - i * v.width / 10f, i * 20L)
        send(MotionEvent.ACTION_UP, 0f, 220)
    }

    /**
     * The class a tap on the notification would launch, read from the shadow of its content
     * PendingIntent. Fails if that intent names no component.
     */
    private fun target(n: Notification) = shadowOf(n.contentIntent).savedIntent.component!!.className
    private fun title(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    // ---- conversations ----

    @Test
    fun conversationRowOpensChatWithIdReceiverAndLastPage() {
        val chats = AppHost.launch(ChatsActivity::class.java)
        AppHost.idle()
        // Each conversation yields its name followed by its latest message, so these four texts
        // stand for two rows.
        assertEquals(listOf("سارة محمد", "شكرا لك", "أحمد علي", "متى يجهز الطلب؟ (23)"), AppHost.texts(chats).drop(2)) // after the bar: menu word, title
        // Row 1 is the conversation that openChat also opens, so its intent must carry the same
        // three extras.
        row(chats, 1).performClick()
        val intent = shadowOf(chats).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, intent.component!!.className)
        // Each extra is read with a default of 0, so a missing one shows up as a mismatch instead
        // of an exception.
        assertEquals(listOf(1, 2, 3), listOf("id", "receiver", "lastpage").map { intent.getIntExtra(it, 0) })
    }

    @Test
    fun conversationAndNotificationListsShowEmptyRefusedAndNoConnectionStates() {
        // A provider without conversations or notifications (activated and signed in at the server).
        api("check-code", "user_id=3&phone=0500000003&code=1234")
        // check-code has to activate user 3 first. The sign-in then goes through the app's own
        // Retrofit service, which yields a token the server accepts for a provider with nothing
        // stored.
        signIn(3, Client.getClient()!!.create(Service::class.java).SignIn("0500000003", "123456", "device", "android", "ar").execute().body()!!.data!!.token!!)
        // Both list screens must react in the same way to each server state.
        for (type in listOf(ChatsActivity::class.java, NotificationActivity::class.java)) {
            val screen = AppHost.launch(type)
            AppHost.idle()
            assertTrue(shown(screen, R.id.lay_no_item))
            assertFalse(shown(screen, R.id.lay_no_internet))
        }
        // A token the server no longer accepts: its message, no overlay.
        signIn(1, "token-old")
        // token-old is stored locally but unknown to the server. The request is refused, and the
        // screen shows the server's message without either panel.
        val refused = AppHost.launch(ChatsActivity::class.java)
        AppHost.idle()
        assertEquals("غير مصرح، سجل الدخول من جديد", ShadowToast.getTextOfLatestToast())
        assertFalse(shown(refused, R.id.lay_no_item) || shown(refused, R.id.lay_no_internet))
        // From here on every request fails to connect. The screens show this as the no-connection
        // panel plus the connection_error toast, and the server stays down for the rest of the
        // test.
        AppHost.server!!.stop()
        for (type in listOf(ChatsActivity::class.java, NotificationActivity::class.java)) {
            val screen = AppHost.launch(type)
            AppHost.idle()
            assertTrue(shown(screen, R.id.lay_no_internet))
            assertFalse(shown(screen, R.id.lay_no_item))
            assertEquals(app.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast())
        }
    }

    // ---- a chat ----

    @Test
    fun chatShowsNewestPageFirstAndOlderPagesOnScrollingUp() {
        val chat = openChat()
        assertEquals("أحمد علي", chat.findViewById<TextView>(R.id.title).text.toString())
        assertEquals("متى يجهز الطلب؟ (23)", lastMessage(chat))
        // Fewer than 23 rows proves that only the newest pages are loaded at first.
        assertTrue(list(chat).adapter!!.itemCount < 23)
        // Each scroll to the top loads the next older page, and three rounds reach page 1.
        repeat(3) { list(chat).scrollToPosition(0); AppHost.idle() }
        assertEquals(23, list(chat).adapter!!.itemCount)
        // Oldest first: message (1) sits at position 0 and (11) at position 10, so older pages are
        // inserted above in order.
        assertTrue(message(chat, 0).endsWith("(1)"))
        assertTrue(message(chat, 10).endsWith("(11)"))
        assertEquals("متى يجهز الطلب؟ (23)", lastMessage(chat))
    }

    @Test
    fun chatFirstPageWithoutConnectionShowsNoConnection() {
        AppHost.server!!.stop()
        val chat = openChat()
        assertTrue(shown(chat, R.id.lay_no_internet))
        // A failed first page leaves the list empty under the no-connection panel.
        assertEquals(0, list(chat).adapter!!.itemCount)
    }

    @Test
    fun sendingHelloShowsItAndClearsTheBox() {
        val chat = openChat()
        chat.findViewById<EditText>(R.id.message).setText("hello")
        chat.findViewById<View>(R.id.send).performClick()
        AppHost.idle()
        assertEquals("hello", lastMessage(chat))
        assertEquals("", chat.findViewById<EditText>(R.id.message).text.toString())
        // Page 3 read back from the server shows the message was stored on the newest page, not
        // only added on screen.
        val held = api("conversation", "conversation_id=1&user_id=1&page=3")["data"].asJsonArray
        assertEquals("hello", held.last().asJsonObject["message"].asString)
    }

    @Test
    fun sendingNothingSendsNothingAndAFailedSendKeepsTheText() {
        val chat = openChat()
        val box = chat.findViewById<EditText>(R.id.message)
        val send = chat.findViewById<View>(R.id.send)
        val count = list(chat).adapter!!.itemCount
        // The box is still empty here, so the click must add no row and leave the button enabled.
        send.performClick()
        AppHost.idle()
        assertTrue(send.isEnabled)
        assertEquals(count, list(chat).adapter!!.itemCount)
        // A total that is still 23 shows that the empty click sent nothing to the server.
        assertEquals(23, api("conversation", "conversation_id=1&user_id=1&page=3")["paginate"].asJsonObject["total"].asInt)
        // The server is stopped so that the next send fails to connect.
        AppHost.server!!.stop()
        box.setText("hello")
        send.performClick()
        AppHost.idle()
        assertTrue(send.isEnabled)
        // The typed text survives a failed send and can be sent again.
        assertEquals("hello", box.text.toString())
        assertEquals(count, list(chat).adapter!!.itemCount)
        assertEquals(app.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pushForTheOpenConversationArrivesThroughTheBroadcast() {
        val chat = openChat()
        val count = list(chat).adapter!!.itemCount
        // Conversation "1" is the chat on screen, so the push is delivered straight into the list.
        chatPush("1", "pushed")
        assertEquals(count + 1, list(chat).adapter!!.itemCount)
        assertEquals("pushed", lastMessage(chat))
        // A push for the open conversation posts no notification.
        assertTrue(posted.isEmpty())
    }

    @Test
    fun openConversationFollowsTheChatScreen() {
        // Built with buildActivity instead of AppHost.launch, so the test controls pause, stop,
        // restart and resume itself.
        val screen = Robolectric.buildActivity(ChatActivity::class.java,
            Intent(app, ChatActivity::class.java).putExtra("id", 1).putExtra("receiver", 2).putExtra("lastpage", 3)).setup()
        repeat(3) { AppHost.idle() }
        val count = list(screen.get()).adapter!!.itemCount
        // Left for another app: a push for it is a notification.
        screen.pause().stop()
        chatPush("1", "while away")
        // While stopped, the chat no longer counts as open. The push becomes a single notification
        // leading to the conversation list, and no row is added.
        assertEquals(ChatsActivity::class.java.name, target(posted.single()))
        assertEquals(count, list(screen.get()).adapter!!.itemCount)
        // Back again: the next push shows once.
        screen.restart().start().resume()
        chatPush("1", "back")
        // count + 1, not + 2: the push that arrived while away is not added on return.
        assertEquals(count + 1, list(screen.get()).adapter!!.itemCount)
        assertEquals("back", lastMessage(screen.get()))
    }

    // ---- notifications ----

    @Test
    fun notificationRowSwipesToDeleteAndARowWithAnOrderOpensIt() {
        val screen = AppHost.launch(NotificationActivity::class.java)
        AppHost.idle()
        assertEquals(4, list(screen).adapter!!.itemCount)
        assertEquals("تم إنهاء الطلب رقم 5", row(screen, 0).findViewById<TextView>(R.id.title).text.toString())
        val swipe = row(screen, 0)
        swipeLeft(swipe)
        // After the swipe, the foreground layout sits shifted left by exactly the width of the
        // panel behind it, which uncovers the delete button.
        assertEquals(-swipe.findViewById<View>(R.id.bottom_wraper).width, swipe.findViewById<View>(R.id.lay).left)
        swipe.findViewById<View>(R.id.delete).performClick()
        AppHost.idle()
        assertEquals("تم حذف الإشعار", ShadowToast.getTextOfLatestToast())
        assertEquals(3, list(screen).adapter!!.itemCount)
        // The server's list shrinks to 3 as well, so the delete reached it.
        assertEquals(3, api("provider-notifications", "provider_id=1")["data"].asJsonArray.size())
        // After the deletion, row 1 is tied to order 2, so tapping its layout opens order details
        // with id 2.
        row(screen, 1).findViewById<View>(R.id.lay).performClick()
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(OrderDetailsActivity::class.java.name, intent.component!!.className)
        assertEquals(2, intent.getIntExtra("id", 0))
        // the last one deleted: the list empties under the no-item panel
        val ids = api("provider-notifications", "provider_id=1")["data"].asJsonArray.map { it.asJsonObject["id"].asInt }
        // Every remaining notification except the first is removed at the server. After row 0 is
        // deleted through the screen, the server holds none, and the screen shows zero rows under
        // the no-item panel.
        for (id in ids.drop(1)) api("delete-notification", "user_id=1&notification_id=$id")
        row(screen, 0).findViewById<View>(R.id.delete).performClick()
        AppHost.idle()
        assertEquals(0, list(screen).adapter!!.itemCount)
        assertTrue(shown(screen, R.id.lay_no_item))
    }

    @Test
    fun notificationWithoutOrderOpensNothingAndARefusedDeleteKeepsTheList() {
        val screen = AppHost.launch(NotificationActivity::class.java)
        AppHost.idle()
        row(screen, 1).findViewById<View>(R.id.lay).performClick()
        // Row 1 carries no order, so tapping it starts nothing.
        assertNull(shadowOf(screen).nextStartedActivity)
        // Row 0 is notification 4, removed at the server beforehand. The screen's delete is
        // refused with the server's message, and all four rows stay.
        api("delete-notification", "user_id=1&notification_id=4")
        row(screen, 0).findViewById<View>(R.id.delete).performClick()
        AppHost.idle()
        assertEquals("الإشعار غير موجود", ShadowToast.getTextOfLatestToast())
        assertEquals(4, list(screen).adapter!!.itemCount)
    }

    // ---- the push service ----

    @Test
    fun chatPushForAnotherConversationPostsANotification() {
        // Only conversation 1 is open, so a push for conversation "2" must become a notification.
        openChat()
        chatPush("2", "hi")
        assertEquals("chat", title(posted.single()))
        assertEquals(ChatsActivity::class.java.name, target(posted.single()))
    }

    @Test
    fun pushIsIgnoredWhenLoggedOut() {
        SharedPrefManager(app).setLoginStatus(false)
        // Every type, including an unknown one, is sent while logged out. None of them may post a
        // notification, start a screen or clear the stored user.
        for (type in listOf("notification", "new_order", "chat", "block", "other"))
            push("type" to type, "title" to "t", "body" to "b", "order_id" to "1", "conversation_id" to "1", "message" to "m")
        assertTrue(posted.isEmpty())
        assertNull(shadowOf(app).nextStartedActivity)
        // User id 1 is still stored, so even the block push changed nothing while logged out.
        assertEquals(1, SharedPrefManager(app).userData.id)
    }

    @Test
    fun notificationAndOtherPushesOpenTheNotificationsScreen() {
        // The second round still finds a single notification, so the second push leaves only one
        // notification showing. "offer" takes the same path as "notification".
        for (type in listOf("notification", "offer")) {
            push("type" to type, "title" to "t-$type", "body" to "b")
            assertEquals("t-$type", title(posted.single()))
            assertEquals(NotificationActivity::class.java.name, target(posted.single()))
        }
    }

    @Test
    fun newOrderPushOffersAcceptAndRefuseAndPlaysTheSound() {
        // ShadowMediaPlayer needs media info for a data source. An empty MediaInfo for every
        // source lets the sound load.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        var player: ShadowMediaPlayer? = null
        // Keeps the shadow of whatever player the service creates, so the test can check
        // afterwards that playback started.
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        push("type" to "new_order", "title" to "new order", "body" to "b", "order_id" to "7")
        val n = posted.single()
        assertEquals("new order", title(n))
        assertEquals(NotificationActivity::class.java.name, target(n))
        val actions = n.actions.map { shadowOf(it.actionIntent).savedIntent }
        assertEquals(listOf(OrderActivity::class.java.name, RefuseActivity::class.java.name), actions.map { it.component!!.className })
        // Both actions carry the order id as the string extra "7".
        assertEquals(listOf("7", "7"), actions.map { it.getStringExtra("id") })
        assertEquals(ShadowMediaPlayer.State.STARTED, player!!.state)
    }

    @Test
    fun blockAndUserDeletedLogOutAndOpenTheSplash() {
        for (type in listOf("block", "user_deleted")) {
            // Signed in again on each round, because the previous push logged the user out.
            signIn(1, "token-provider-1")
            push("type" to type)
            assertEquals(false, SharedPrefManager(app).getLoginStatus())
            // The USER entry of Sample_pref is gone, so the stored user itself is removed, not
            // only the login flag.
            assertNull(app.getSharedPreferences("Sample_pref", 0).getString("USER", null))
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(SplashActivity::class.java.name, intent.component!!.className)
            // NEW_TASK is required because the splash is started from the application context,
            // outside any activity.
            assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        }
        assertTrue(posted.isEmpty())
    }
}
