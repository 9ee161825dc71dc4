/*
 * Shows the logo and plays a shine animation after 1800 ms. After a further 2100 ms, about 3.9 s
 * from start, it opens MainActivity if the stored login status is true and LoginActivity
 * otherwise. In both cases it finishes itself so Back cannot return here.
 */
package com.brareto.mughasilprovider.UI.Activities

import android.content.Intent
import android.os.Handler
import android.view.animation.AnimationUtils
import android.widget.ImageView
import com.brareto.mughasilprovider.Base.Parent_Activity
import com.brareto.mughasilprovider.R

class SplashActivity : Parent_Activity() {

    override fun getLayoutResource(): Int {
        return R.layout.activity_splash
    }

    lateinit var logo: ImageView
    var isSplashFinished = false
    override fun initializeComponents() {
        logo = findViewById(R.id.logo)
        val animation = AnimationUtils.loadAnimation(this, R.anim.anim_shine)
        Handler().postDelayed({
            logo.startAnimation(animation)
            Handler().postDelayed({
                if (isFinishing) return@postDelayed   // left with Back during the wait
                isSplashFinished = true
                // Comparing with true treats a null login status the same as logged out.
                if (mSharedPrefManager.getLoginStatus() == true) {
                    startActivity(Intent(this, MainActivity::class.java))
                    finish()
                } else {
                    startActivity(Intent(this, LoginActivity::class.java))
                    finish()
                }
            }, 2100)
        }, 1800)
    }
}
