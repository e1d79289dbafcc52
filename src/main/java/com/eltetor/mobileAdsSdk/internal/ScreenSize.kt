/*
 * Measures the screen size in pixels once and caches it in one process-wide instance that getWidth
 * and getHeight share. The instance is created lazily with double-checked locking on the volatile
 * field. Only the context of the first call is measured, and later calls ignore theirs.
 */
package com.eltetor.mobileAdsSdk.internal

import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager

public class ScreenSize private constructor(context: Context) {

    public val width: Int
    public val height: Int

    companion object {
        @Volatile private var instance: ScreenSize? = null

        fun getWidth(context: Context): Int =
            instance?.width
                ?: synchronized(this) {
                    instance?.width
                        ?: ScreenSize(context).also { instance = it }.width
                }

        fun getHeight(context: Context): Int =
            instance?.height
                ?: synchronized(this) {
                    instance?.height
                        ?: ScreenSize(context).also { instance = it }.height
                }
    }


    init {
        val windowManager = context.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        // From API 30 the bounds of the current window metrics are used. Earlier releases read the
        // default display's real metrics, which are not reduced by system decorations.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bounds = windowManager.getCurrentWindowMetrics().getBounds()

            height = bounds.height()
            width = bounds.width()
        } else {
            val defaultDisplay = windowManager.getDefaultDisplay()
            val displayMetrics = DisplayMetrics()

            defaultDisplay.getRealMetrics(displayMetrics)

            height = displayMetrics.heightPixels
            width = displayMetrics.widthPixels
        }


    }

}
