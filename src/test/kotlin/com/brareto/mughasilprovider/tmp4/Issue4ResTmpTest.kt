package com.brareto.mughasilprovider.tmp4

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.EditText
import android.widget.Button
import com.brareto.mughasilprovider.AppHost
import com.brareto.mughasilprovider.Client
import com.brareto.mughasilprovider.R
import com.brareto.mughasilprovider.UI.Activities.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// Temporary check for issue 4 (removed after use): every layout inflates, every screen shows.
@RunWith(RobolectricTestRunner::class)
class Issue4ResTmpTest {
    @Test
    fun resources() {
        val server = AppHost.start()
        Client.getClient()
        val login = AppHost.launch(LoginActivity::class.java)
        login.findViewById<EditText>(R.id.phone).setText("0500000001")
        login.findViewById<EditText>(R.id.password).setText("123456")
        login.findViewById<Button>(R.id.login).performClick()
        AppHost.idle(1000)
        val host = AppHost.launch(AboutAppActivity::class.java)
        val parent = FrameLayout(host)
        for (f in R.layout::class.java.fields) {
            try {
                LayoutInflater.from(host).inflate(f.getInt(null), parent, false)
                println("LAYOUT OK " + f.name)
            } catch (t: Throwable) {
                println("LAYOUT FAIL " + f.name + " " + t)
            }
        }
        val res = RuntimeEnvironment.getApplication().resources
        println("maps bitmap " + BitmapFactory.decodeResource(res, R.mipmap.maps)?.width)
        println("logo drawable " + res.getDrawable(R.mipmap.logo, null))
        println("playstore " + res.getDrawable(R.drawable.playstore_icon, null))
        println("circle " + res.getDrawable(R.drawable.white_perple_circle, null))
        res.openRawResource(R.raw.sound).use { println("sound bytes " + it.readBytes().size) }
        try {
            val mp = android.media.MediaPlayer.create(RuntimeEnvironment.getApplication(), R.raw.sound)
            println("media player " + mp)
            mp?.start()
        } catch (t: Throwable) { println("media player FAIL " + t) }
        try {
            val afd = res.openRawResourceFd(R.raw.sound)
            val mp2 = android.media.MediaPlayer()
            mp2.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            mp2.prepare()
            println("media player 2 ok")
        } catch (t: Throwable) { println("media player 2 FAIL " + t) }
        val screens: List<Pair<Class<out Activity>, Intent?>> = listOf(
            SplashActivity::class.java to null,
            LoginActivity::class.java to null,
            RegisterActivity::class.java to Intent().putExtra("mail", "").putExtra("name", ""),
            ActiviationActivity::class.java to Intent().putExtra("data", com.brareto.mughasilprovider.Models.UserModel()),
            NewPasswordActivity::class.java to Intent().putExtra("data", com.brareto.mughasilprovider.Models.UserModel()),
            ChatActivity::class.java to Intent().putExtra("id", 1).putExtra("receiver", 2).putExtra("lastpage", 1),
            SubCategoriesActivity::class.java to Intent().putExtra("cat", 1),
            ProductActivity::class.java to Intent().putExtra("cat", 1),
            OrderActivity::class.java to Intent().putExtra("id", "1"),
            RefuseActivity::class.java to Intent().putExtra("id", "1"),
            ForgotPasswordActivity::class.java to null,
            LocationActivity::class.java to null,
            MainActivity::class.java to null,
            OrdersActivity::class.java to Intent().putExtra("status", "current"),
            OrderDetailsActivity::class.java to Intent().putExtra("id", 1),
            FinishedOrderActivity::class.java to Intent().putExtra("id", 1),
            TrackOrderActivity::class.java to Intent().putExtra("id", 1),
            ChatsActivity::class.java to null,
            NotificationActivity::class.java to null,
            ProfileActivity::class.java to null,
            SettingsActivity::class.java to null,
            CallUsActivity::class.java to null,
            AboutAppActivity::class.java to null,
            TermsActivity::class.java to null,
            CategoriesActivity::class.java to null,
            ProviderCategoriesActivity::class.java to null,
        )
        for ((type, intent) in screens) {
            try {
                val a = AppHost.launch(type, intent)
                AppHost.idle(600)
                println("SCREEN OK " + type.simpleName + " " + AppHost.texts(a).take(14))
            } catch (t: Throwable) {
                println("SCREEN FAIL " + type.simpleName + " " + t)
                t.stackTrace.take(8).forEach { println("    at " + it) }
            }
        }
        server.stop()
    }
}
