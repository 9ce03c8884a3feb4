package th.go.obvivex.app.library.helper

import android.content.Context
import android.util.AttributeSet
import android.view.animation.DecelerateInterpolator

import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager whose page changes run through a ScrollerCustomDuration, so their duration can be
 * scaled with setScrollDurationFactor (2.0 makes every page change take twice as long).
 */
class ViewPagerCustomDuration @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    private val scroller = ScrollerCustomDuration(context, DecelerateInterpolator())

    init {
        // ViewPager keeps its Scroller in a private field and offers no setter for it.
        val field = ViewPager::class.java.getDeclaredField("mScroller")
        field.isAccessible = true
        field.set(this, scroller)
    }

    fun setScrollDurationFactor(scrollFactor: Double) {
        scroller.setScrollDurationFactor(scrollFactor)
    }
}
