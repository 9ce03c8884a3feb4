package th.go.obvivex.app.library.helper

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.animation.Interpolator
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager whose page-change animation can be slowed down or sped up: its scroller is replaced
 * by a ScrollerCustomDuration, and setScrollDurationFactor scales every scroll it runs.
 */
class ViewPagerCustomDuration2 @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    private var mScroller: ScrollerCustomDuration? = null

    init {
        // ViewPager keeps its scroller and interpolator in private fields; swap in ours.
        try {
            val scroller = ViewPager::class.java.getDeclaredField("mScroller")
            scroller.isAccessible = true
            val interpolator = ViewPager::class.java.getDeclaredField("sInterpolator")
            interpolator.isAccessible = true
            mScroller = ScrollerCustomDuration(getContext(), interpolator.get(null) as Interpolator)
            scroller.set(this, mScroller)
        } catch (e: Exception) {
            Log.e("ViewPagerCustomDuration2", "scroller not replaced: $e")
        }
    }

    /** 2.0 makes each page change take twice as long. */
    fun setScrollDurationFactor(scrollFactor: Double) {
        mScroller?.setScrollDurationFactor(scrollFactor)
    }
}
