package ch.brabenex.mome.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

/**
 * This "touchless" ViewPager does not react to touch events, only controllable via code.
 */
class MomeViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {
    /**
     * Section IDs start at 1, pager items at 0: section 2 shows item 1.
     */
    fun switchToSection(sectionID: Int) {
        super.setCurrentItem(sectionID-1)
    }

    /**
     * Returning false ignores swipes; only code changes the page.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean = false
    override fun onTouchEvent(event: MotionEvent?): Boolean = false

    fun getCurrentSection(): Int {
        return currentItem+1
    }
}
