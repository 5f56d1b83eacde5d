/*
 * ViewPager that ignores touch input: both overrides return false, so swipes are neither
 * intercepted nor handled and pages change only from code, such as setCurrentItem.
 */
package prinetec.qrscannerbg.view.base

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * Disable swipe new pane in ViewPager
 */

class SwipeDisabledViewPager : ViewPager {


    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)


    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return false
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return false
    }
}
