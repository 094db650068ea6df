/*
 * Scales sizes from a 393 by 852 design canvas to the current screen in dp, and reports system bar
 * heights in dp. One lazily created instance holds the screen and bar sizes. Call init first;
 * until then the defaults make the scaling methods return their inputs unchanged.
 */
package com.ixlerio.bletestutil

import android.app.Activity
import android.content.res.Resources
import android.util.TypedValue
import android.view.WindowManager
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class ResizeUtil private constructor() {

    private var width = 393f
    private var height = 852f

    private var navigationBarHeight = 0
    private var statusBarHeight = 60

    /**
     * 初始化
     * @param  activity
     */
    fun init(activity: Activity) {
        val resources = Resources.getSystem()
        val statusHeightRes = resources.getIdentifier("status_bar_height", "dimen", "android")
        val statusBarHeightPx =
            if (statusHeightRes > 0) resources.getDimensionPixelSize(statusHeightRes) else 60
        val density = resources.displayMetrics.density
        // Adding 0.5 before truncating rounds to the nearest dp, e.g. 63 px at density 2.625 gives
        // 24.5, stored as 24.
        statusBarHeight = (statusBarHeightPx / density + 0.5f).toInt()

        // When the window has FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set, the navigation bar height
        // keeps its previous value, 0 by default.
        if (isNavBarVisible(activity)) {
            val navigationHeightRes = resources
                .getIdentifier("navigation_bar_height", "dimen", "android")
            navigationBarHeight =
                if (navigationHeightRes > 0) resources.getDimensionPixelSize(navigationHeightRes) else 0
            navigationBarHeight = (navigationBarHeight / density + 0.5f).toInt()
        }
        width = getScreenWidthInDp()
        height = getScreenHeightInDp()
        // In landscape the width is capped to half the height, e.g. 900 by 400 dp gives a width of
        // 200.
        if (width > height) {
            width = height / 2
        }
    }

    /**
     * 判断导航是否显示
     * @param activity
     */
    private fun isNavBarVisible(activity: Activity): Boolean =
        (activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) == 0

    /**
     * 设置导航栏高度
     */
    fun setNavigationBarHeight(navHeight: Int) {
        navigationBarHeight = (navHeight * 1f / Resources.getSystem().displayMetrics.density + 0.5f).toInt()
    }

    /**
     * 获取屏幕宽度
     */
    fun getScreenWidthInDp(): Float {
        val dm = Resources.getSystem().displayMetrics
        // COMPLEX_UNIT_PX returns the pixel count unchanged, so this is widthPixels divided by
        // density.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, dm.widthPixels.toFloat(), dm) / dm.density
    }

    /**
     * 获取屏幕高度
     */
    fun getScreenHeightInDp(): Float {
        val dm = Resources.getSystem().displayMetrics
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, dm.heightPixels.toFloat(), dm) / (dm.density)
    }

    fun getWidth(width: Float): Dp {
        // Design units map by width ratio, e.g. 100 on a 411 dp wide screen gives about 104.6 dp.
        val tempW = width / 393.0 * this.width
        return tempW.dp
    }

    fun getHeight(height: Float): Dp {
        val tempH = height / 852.0 * this.height

        return tempH.dp
    }

    fun getMaxWidth(): Dp {
        return width.dp
    }

    fun getMaxHeight(): Dp {
        return height.dp
    }

    fun getStatusBarHeight(): Dp {
        return statusBarHeight.dp
    }

    fun getNavigationBarHeight(): Dp {
        return navigationBarHeight.dp
    }

    fun getTextSize(size: Float): TextUnit {
        // Text uses the same width ratio as getWidth.
        return (size / 393.0 * this.width).sp
    }

    fun getPxtoDp(px: Float): Int {
        val scale = Resources.getSystem().displayMetrics.density
        return (px / scale + 0.5f).toInt()
    }

    fun getDpToPx(dp: Float): Int {
        val scale = Resources.getSystem().displayMetrics.density
        // The 0.5 offset rounds to the nearest pixel for non-negative inputs.
        return (dp * scale + 0.5f).toInt()
    }

    companion object {
        /**
         * The lazy delegate is synchronized by default, so all callers share one instance.
         */
        private val INSTANCE by lazy { ResizeUtil() }

        fun getInstance(): ResizeUtil = INSTANCE
    }
}
