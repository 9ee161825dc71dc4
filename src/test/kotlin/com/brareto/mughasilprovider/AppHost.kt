package com.brareto.mughasilprovider

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import apistub.ApiServer
import com.facebook.FacebookSdk
import com.google.firebase.FirebaseApp
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Starts what the device and its host would start for the app under Robolectric: Firebase and
 * Facebook (their ContentProviders don't run here) and the API replacement, which Client's base
 * URL (the setting api.url) then points at.
 */
object AppHost {
    var server: ApiServer? = null

    fun start(port: Int = 0): ApiServer {
        val app = RuntimeEnvironment.getApplication()
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app)
        FacebookSdk.sdkInitialize(app)
        server?.stop()
        val started = ApiServer.start(port)
        System.setProperty("api.url", started.url())
        Client.getClient()
        server = started
        return started
    }

    /** Runs the main looper until Retrofit's callbacks have been delivered. */
    fun idle(millis: Long = 300) {
        repeat(10) {
            Thread.sleep(millis / 10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis / 10))
        }
    }

    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().get()

    /** The activity the given one started last, created and shown. */
    fun next(from: Activity): Activity {
        val intent = shadowOf(from).nextStartedActivity
        return launch(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
    }

    /** The texts a person sees on the activity's screen. */
    fun texts(activity: Activity): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView) {
                val text = v.text?.toString()?.takeIf { it.isNotBlank() } ?: v.hint?.toString()
                if (!text.isNullOrBlank()) out.add(text)
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }
}
