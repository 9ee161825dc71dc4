package com.brareto.mughasilprovider

import android.os.Looper
import com.brareto.mughasilprovider.UI.Activities.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The README's start command: starts the API replacement on this machine (port: setting api.port,
 * default 8765), launches the manifest's launcher activity under Robolectric, its host here, lets
 * its delay pass and prints the screen it reaches. Left out of the test run (pom.xml).
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val server = AppHost.start(Integer.getInteger("api.port", 8765))
        println("API replacement: " + server.url())
        val splash = AppHost.launch(SplashActivity::class.java)
        println("started: " + splash.javaClass.simpleName)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        val screen = AppHost.next(splash)
        AppHost.idle()
        println("reached: " + screen.javaClass.simpleName)
        AppHost.texts(screen).forEach { println("  " + it) }
        server.stop()
    }
}
