/*
 * Returns the app's own versionCode from PackageManager; if NameNotFoundException is thrown, it
 * prints the stack trace and returns 0.
 */
package com.dratefen.stressscan.controller.utils

import android.content.Context
import android.content.pm.PackageManager

object PackageUtil {

    fun getVersionCode(context: Context): Int {
        var versionCode = 0

        val pm = context.packageManager

        try {
            val packageInfo = pm.getPackageInfo(context.packageName, 0)
            versionCode = packageInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return versionCode
    }
}
