package com.melvonex.breakfastrecipes

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionUtils {
    /** True when every permission is granted already; otherwise asks for the missing ones and returns false. */
    fun requestPermission(activity: Activity, requestCode: Int, vararg permissions: String): Boolean {
        // Only the missing permissions are requested, and the answer comes to the activity's
        // onRequestPermissionsResult with requestCode. An empty permission list returns true.
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            return true
        }
        ActivityCompat.requestPermissions(activity, missing.toTypedArray(), requestCode)
        return false
    }
}
