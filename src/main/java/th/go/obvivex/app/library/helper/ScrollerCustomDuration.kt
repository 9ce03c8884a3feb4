/*
 * A Scroller whose scroll animations last a multiple of the requested time.
 * setScrollDurationFactor stores the multiplier, and every startScroll scales its duration by it.
 * For example, a factor of 2.0 turns a 250 ms scroll into 500 ms.
 */
package th.go.obvivex.app.library.helper

import android.content.Context
import android.view.animation.Interpolator
import android.widget.Scroller

class ScrollerCustomDuration : Scroller {
    private var mScrollFactor: Double = 1.0

    constructor(context: Context) : super(context) {}

    constructor(context: Context, interpolator: Interpolator) : super(context, interpolator) {}

    constructor(context: Context, interpolator: Interpolator, flywheel: Boolean) : super(
        context,
        interpolator, flywheel) {
    }
    fun setScrollDurationFactor(scrollFactor: Double) {
        mScrollFactor = scrollFactor
    }

    override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
        // toInt truncates, so with a factor of 0.5, a 333 ms duration gives 166.5, which becomes
        // 166. The default factor of 1.0 keeps durations unchanged.
        super.startScroll(startX, startY, dx, dy, (duration * mScrollFactor).toInt())
    }
}
