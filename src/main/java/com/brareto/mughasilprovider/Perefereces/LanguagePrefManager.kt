package com.brareto.mughasilprovider.Perefereces

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's language, kept in its own preference file; Arabic ("ar") until another is stored.
 */
class LanguagePrefManager(internal var context: Context) {
    internal var mSharedPreferences: SharedPreferences = context.getSharedPreferences("Language_pref", Context.MODE_PRIVATE)

    val appLanguage: String
        get() = mSharedPreferences.getString("language", "ar")!!
}
