/*
 * Turns incoming push data messages into app actions for a logged-in user, choosing the action
 * from the payload's type key. Ordinary and unknown types post a notification that opens
 * NotificationActivity, and new orders get a notification with two actions plus a sound. Block and
 * deletion messages log the user out and restart at SplashActivity. Chat messages for the
 * conversation whose id is saved as sender_id in the "home" preferences go to the open screen as a
 * local broadcast; other chat messages become notifications. Both notification builders share one
 * channel id and notification id 0.
 */
package com.brareto.mughasilprovider.FCM

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.brareto.mughasilprovider.Perefereces.LanguagePrefManager
import com.brareto.mughasilprovider.Perefereces.SharedPrefManager
import com.brareto.mughasilprovider.R
import com.brareto.mughasilprovider.UI.Activities.ChatsActivity
import com.brareto.mughasilprovider.UI.Activities.NotificationActivity
import com.brareto.mughasilprovider.UI.Activities.OrderActivity
import com.brareto.mughasilprovider.UI.Activities.RefuseActivity
import com.brareto.mughasilprovider.UI.Activities.SplashActivity
import com.brareto.mughasilprovider.Uitls.CommonUtil
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService:FirebaseMessagingService(){
    /**
     * Copied from the data payload on every message, before the login check, so each message
     * overwrites them.
     */
    internal var notificationTitle:String? = null
    internal var notificationMessage:String? = null
    internal var notificationType:String? = null
    internal var notificationData:String? = null
    private val TAG = "FCM Messaging"

    /**
     * Rebuilt at the start of every onMessageReceived call, so it is only initialised once a
     * message has arrived.
     */
    internal lateinit var mSharedPrefManager: SharedPrefManager

    internal lateinit var mLanguagePrefManager: LanguagePrefManager
    /**
     * The refreshed token is only logged here; nothing is stored or sent.
     */
    override fun onNewToken(s: String) {
        super.onNewToken(s)
        Log.e("NEW_TOKEN",s)
    }
    /**
     * Reopened per message and read only for sender_id in the chat branch.
     */
    internal lateinit var sharedPreferences: SharedPreferences

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        sharedPreferences = getSharedPreferences("home", Context.MODE_PRIVATE)

        CommonUtil.onPrintLog(remoteMessage.data)
        mSharedPrefManager= SharedPrefManager(applicationContext)
        mLanguagePrefManager = LanguagePrefManager(applicationContext)
        notificationTitle = remoteMessage.data["title"]
        notificationMessage = remoteMessage.data["body"]
        notificationType = remoteMessage.data["type"]
        // Messages arriving while logged out are dropped whole, including block and deletion
        // messages.
        if (!mSharedPrefManager.getLoginStatus()!!) {
            return
        }


        // A payload with no type key matches no branch and falls through to the final generic
        // notification.
        if (remoteMessage.data["type"] == "notification") {
            showNotification(remoteMessage, Intent(this, NotificationActivity::class.java) )
        } else if (remoteMessage.data["type"] == "new_order") {
            showNewOrderNotification( remoteMessage)
        }else if (remoteMessage.data["type"] == "block") {
            // Block and user_deleted take identical steps: clear the login flag, log out, reopen
            // the splash screen.
            mSharedPrefManager.setLoginStatus(false)
            mSharedPrefManager.Logout()
            // A Service context has no task of its own, so FLAG_ACTIVITY_NEW_TASK is needed to
            // start an activity from here.
            startActivity(Intent(this, SplashActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }else if (remoteMessage.data["type"] == "user_deleted") {
            mSharedPrefManager.setLoginStatus(false)
            mSharedPrefManager.Logout()
            startActivity(Intent(this, SplashActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } else if (remoteMessage.data["type"] == "chat") {

            // Message for the conversation currently open: hand it to the screen instead of notifying
            if (sharedPreferences.getString("sender_id", "0").equals(remoteMessage.data["conversation_id"])) {
                // With a saved sender_id of "15", conversation_id "15" is broadcast and "16"
                // becomes a notification; with no saved id the default "0" matches only a
                // conversation_id of "0".
                var intent = Intent("new_message")

                intent.putExtra("msg", remoteMessage.data["message"])

                Log.e("msg", remoteMessage.data["message"]!!)

                intent.putExtra("receiver_id", remoteMessage.data["receiver_id"])
                intent.putExtra("avatar", remoteMessage.data["avatar"])
                intent.putExtra("conversation_id", remoteMessage.data["conversation_id"])
                intent.putExtra("user_id", remoteMessage.data["user_id"])
                intent.putExtra("id", remoteMessage.data["id"])
                intent.putExtra("created", remoteMessage.data["created"])

                // Only receivers registered in this process for the "new_message" action get it,
                // and they must read the extras by these exact keys.
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent);
            } else {
                showNotification(remoteMessage, Intent(this, ChatsActivity::class.java) )
            }
        }else {
            showNotification(remoteMessage, Intent(this, NotificationActivity::class.java) )
        }

    }

    /**
     * Title and body come straight from the payload; tapping opens the given intent once and
     * dismisses the notification.
     */
    private fun showNotification(data: RemoteMessage, intent: Intent) {
        // CLEAR_TASK with NEW_TASK makes the opened activity the only one in a fresh task.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // FLAG_ONE_SHOT lets the pending intent fire only once; FLAG_IMMUTABLE stops the system or
        // other apps altering its intent.
        val pendingIntent:PendingIntent= PendingIntent.getActivity(this, 0 , intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
        val notificationBuilder = NotificationCompat.Builder(this)
            .setContentTitle(data.data.get("title"))
            .setContentText(data.data.get("body"))
            .setTicker("Notification!")
            .setWhen(System.currentTimeMillis())
            .setContentIntent(pendingIntent)
            .setDefaults(Notification.DEFAULT_SOUND)
            .setAutoCancel(true)
            .setPriority(Notification.PRIORITY_MAX)
            .setSmallIcon(R.mipmap.logo)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O; recreating an existing channel id leaves its
        // importance, lights and vibration as first set.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            val CHANNEL_ID = "10001"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel(CHANNEL_ID,"NOTIFICATION_CHANNEL_NAME",importance)
            mChannel.enableLights(true)
            mChannel.lightColor = Color.DKGRAY
            mChannel.setShowBadge(true)
            mChannel.enableVibration(true)
            // The array alternates wait and vibrate durations in milliseconds, starting with a 100
            // ms wait.
            mChannel.setVibrationPattern(longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400))
            notificationBuilder.setChannelId(CHANNEL_ID)
            notificationManager.createNotificationChannel(mChannel)

        }

        // Both methods post with id 0, so each new notification replaces the previous one from
        // this service.
        notificationManager.notify(0, notificationBuilder.build());

    }
    /**
     * Builds three pending intents: the body tap opens NotificationActivity, and the two actions
     * open OrderActivity and RefuseActivity, each with order_id under the "id" extra.
     */
    private fun showNewOrderNotification(data: RemoteMessage) {
        var order= data.data["order_id"]
        val intent = Intent(this, OrderActivity::class.java)
        intent.putExtra("id",order)
        val notifIntent = Intent(this, NotificationActivity::class.java)

        intent.flags =  Intent.FLAG_ACTIVITY_NEW_TASK  or  Intent.FLAG_ACTIVITY_CLEAR_TASK
        // All three pending intents use request code 0 but name different activities, so the
        // system keeps them as separate pending intents.
        val pendingIntent:PendingIntent= PendingIntent.getActivity(this, 0 , intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
        //refuse
        val refuseIntent = Intent(this, RefuseActivity::class.java)
        refuseIntent.putExtra("id",order)

        Log.e("order",data.data["order_id"]!!)


        refuseIntent.flags =  Intent.FLAG_ACTIVITY_NEW_TASK  or  Intent.FLAG_ACTIVITY_CLEAR_TASK
        val refusePendingIntent:PendingIntent= PendingIntent.getActivity(this, 0 , refuseIntent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)

        val pendingNotifIntent= PendingIntent.getActivity(this, 0 , notifIntent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
        // No default sound is set here; the MediaPlayer below plays the order sound instead.
        val notificationBuilder = NotificationCompat.Builder(this)
            .setContentTitle(data.data.get("title"))
            .setContentText(data.data.get("body"))
            .setTicker("Notification!")
            .setWhen(System.currentTimeMillis())
            .setContentIntent(pendingNotifIntent)
            .setAutoCancel(true)
            .setPriority(Notification.PRIORITY_MAX)
            .setSmallIcon(R.mipmap.logo)
            .addAction(R.drawable.playstore_icon,"قبول" ,pendingIntent)
            .addAction(R.drawable.playstore_icon,"رفض",refusePendingIntent)
        // Plays as soon as the order arrives, independent of how the notification is shown, and
        // frees the player when playback ends.
        val mp = MediaPlayer.create(applicationContext, R.raw.sound)
        mp.setOnCompletionListener { it.release() }
        mp.start()


        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            val CHANNEL_ID = "10001"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel(CHANNEL_ID,"NOTIFICATION_CHANNEL_NAME",importance)
            mChannel.enableLights(true)
            mChannel.lightColor = Color.DKGRAY
            mChannel.setShowBadge(true)
            mChannel.enableVibration(true)
            mChannel.setVibrationPattern(longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400))
            notificationBuilder.setChannelId(CHANNEL_ID)
            notificationManager.createNotificationChannel(mChannel)

        }

        // Uses the same id 0, so an order notification replaces any earlier notification from this
        // service.
        notificationManager.notify(0, notificationBuilder.build());

    }

}
