// Stand-in for the SDK's utilities (not served by any registry).
package com.bytedance.ttgame.framework.module.util

import android.content.Context
import android.content.pm.PackageManager

object PermissionUtil {
    fun hasPermissions(context: Context, permissions: Array<String>): Boolean =
        permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
}

// The overseas build is chosen with -Dgsdk.i18n=true.
fun isI18nFlavor(): Boolean = System.getProperty("gsdk.i18n").toBoolean()
