/*
 * Holds the permission groups for location and image picking, plus single-permission checks.
 * hasPermissions tests one permission at a time, so a group counts as granted only when each of
 * its entries passes.
 */
package com.brareto.mughasilprovider.Uitls

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

object PermissionUtils {

    val GPS_PERMISSION = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    val IMAGE_PERMISSIONS = arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /**
     * True when the device runs an SDK newer than the given one, i.e. runtime permissions apply.
     */
    fun canMakeSmores(sdk: Int): Boolean {
        // Strictly greater: passing 22 gives true on SDK 23 and above, and false on 22 itself.
        return Build.VERSION.SDK_INT > sdk
    }

    fun hasPermissions(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }
}
