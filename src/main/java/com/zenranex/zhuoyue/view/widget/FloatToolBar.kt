/*
 * Floating button laid over an activity's root layout that the user can drag, that snaps to the
 * nearest side edge, and that slides mostly out of view after sitting still. show() adds it to the
 * root view and starts the hide timer, and remove() takes it out and cancels any pending hide.
 * Touch handling moves the button inside the parent's bounds, which onMeasure records. On release,
 * toSide() animates to an edge, and its listener then calls toHide(). canHide is shared between
 * touch handling and the delayed hide so that a button being touched is not hidden.
 */
package com.zenranex.zhuoyue.view.widget

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.model.getRootView

/*
* 可拖动贴边的悬浮按钮
* */
@SuppressLint("AppCompatCustomView")
class FloatToolBar : ImageView {

    /**
     * Button position at ACTION_DOWN, compared on ACTION_UP to tell a tap from a drag.
     */
    private var lastX = 0f
    private var lastY = 0f

    /**
     * Gap in pixels kept between the snapped button and the parent's left or right edge.
     */
    private val sideMargin = 20f
    // 手指移动坐标
    private var lastEventX = 0f
    /**
     * Finger position inside the button at ACTION_DOWN; it is not updated while moving.
     */
    private var lastEventY = 0f
    // 父容器高度
    private var mParentHeight = 0
    /**
     * Taken from the parent in onMeasure and used as the drag bounds and snap targets.
     */
    private var mParentWidth = 0

    private var viewTopLeft: View? = null
    private var viewBottomRight: View? = null
    private var floatToolBar: View? = null

    /**
     * All three constructors give the button a square size from a dimension resource and place it
     * at x 20, y 300.
     */
    constructor(context: Context) : super(context) {
        val size = resources.getDimension(R.dimen.zhuoyue_float_bar_size).toInt()
        layoutParams = FrameLayout.LayoutParams(size, size)
        x = sideMargin
        y = 300f
        setImageResource(R.mipmap.zhuoyue_float_nomoral)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val size = resources.getDimension(R.dimen.zhuoyue_float_bar_size).toInt()
        layoutParams = FrameLayout.LayoutParams(size, size)
        x = sideMargin
        y = 300f
        setImageResource(R.mipmap.zhuoyue_float_nomoral)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context,
        attrs, defStyle) {
        val size = resources.getDimension(R.dimen.zhuoyue_float_bar_size).toInt()
        layoutParams = FrameLayout.LayoutParams(size, size)
        x = sideMargin
        y = 300f
        setImageResource(R.mipmap.zhuoyue_float_nomoral)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Requires the button to have been added to a ViewGroup before it is measured.
        val viewGroup = parent as ViewGroup
        mParentWidth = viewGroup.width//获取父容器宽高
        mParentHeight = viewGroup.height
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // 根据触摸事件进行不同的处理
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Stops a hide that is already scheduled from running while the finger is down.
                canHide = false
                lastEventX = event.x
                lastEventY = event.y

                lastX = this.x
                lastY = this.y
            }
            MotionEvent.ACTION_MOVE -> {
                // event.x is measured inside the button, so moving the button by this offset keeps
                // the finger at its down point. For example, down at 10 and a finger now at 15
                // gives a shift of 5, and the next event reads about 10 again.
                val offsetX = event.x - lastEventX
                val offsetY = event.y - lastEventY
                this.x = this.x + offsetX
                this.y = this.y + offsetY
                // Clamps the button so its whole width stays in the parent, from 0 to parent width
                // minus button width.
                if (this.x < 0) {
                    this.x = 0f
                } else if (this.x > mParentWidth - width) {
                    this.x = (mParentWidth - width).toFloat()
                }

                if (this.y < 0) {
                    this.y = 0f
                } else if (this.y > mParentHeight - height) {
                    this.y = (mParentHeight - height).toFloat()
                }
            }

        // 松开事件的处理
            MotionEvent.ACTION_UP -> {
                canHide = true
                // Exact equality means no drag happened. A tapped button that is partly hidden
                // past either edge comes back out instead of being clicked.
                if (lastX == this.x && lastY == this.y) {
                    if (this.x < 0 || this.x > mParentWidth - width) {
                        toSide()
                    } else {
                        performClick()
                        toHide()
                    }
                } else {
                    toSide()
                }
            }
        }
        return true
    }

    /**
     * to Side
     */
    private fun toSide() {
        // Picks the nearer side by comparing x with half the parent width. For example, in a
        // 1080-wide parent with a 60-wide button, x 600 snaps to 1000 and x 400 snaps to 20.
        val animator = if (this.x > mParentWidth / 2) {
            ObjectAnimator.ofFloat(this, "translationX", this.x, (mParentWidth - width - sideMargin))
        } else {
            ObjectAnimator.ofFloat(this, "translationX", this.x, sideMargin)
        }
        animator.addListener(backListener)
        animator.duration = 250
        animator.start()
    }

    /**
     * One listener instance is reused by every snap animation.
     */
    private val backListener by lazy { BackAnimatorListener(this) }

    class BackAnimatorListener(private val floatBar: FloatToolBar) : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator) {
            println()
        }

        override fun onAnimationEnd(animation: Animator) {
            // After each snap, the button schedules its partial hide.
            floatBar.toHide()
        }

        override fun onAnimationCancel(animation: Animator) {
            println()
        }

        override fun onAnimationStart(animation: Animator) {
            println()
        }
    }

    private var canHide = true
    /**
     * Created on first use with the calling thread's looper; the first toHide call must run on a
     * looper thread, or the !! throws.
     */
    private val hideHandler by lazy { Handler(Looper.myLooper()!!) }

    /**
     * to Hide
     */
    fun toHide() {
        // Runs 3 seconds later, and only if no touch has set canHide to false since then. For a
        // 60-wide button, the left side ends at x -40 and the right side at parent width minus 20,
        // so a third stays visible.
        hideHandler.postDelayed({
            if (canHide) {
                val animator = if (this.x > mParentWidth / 2) {
                    ObjectAnimator.ofFloat(this, "translationX", this.x,
                            (mParentWidth - width / 3f))
                } else {
                    ObjectAnimator.ofFloat(this, "translationX", this.x,
                            -(2 * width / 3f))
                }
                animator.duration = 200
                animator.start()
            }
        }, 3000)
    }


    /**
     *  显示
     * */
    fun show() {
        val activity = context as Activity
        val rootView = activity.getRootView()//界面跟布局
        // Two 1x1 views are placed at the root's top-left and bottom-right pixels, added before
        // the button.
        viewTopLeft = View(activity)
        viewBottomRight = View(activity)
        floatToolBar = this
        // Both marker views share this single params object.
        val params = FrameLayout.LayoutParams(1, 1)
        viewTopLeft?.layoutParams = params
        viewBottomRight?.layoutParams = params
        viewBottomRight?.x = (rootView.width - 1).toFloat()
        viewBottomRight?.y = (rootView.height - 1).toFloat()
        rootView.addView(viewTopLeft)
        rootView.addView(viewBottomRight)
        rootView.addView(floatToolBar)
        toHide()
    }

    /**
     *  移除
     * */
    fun remove() {
        // Each view is removed only if show() created it. A pending hide goes with the bar.
        hideHandler.removeCallbacksAndMessages(null)
        // Uses the same root view lookup as show(), so context must still be the Activity that
        // showed the button.
        val activity = context as Activity
        val rootView = activity.getRootView()//界面跟布局
        viewTopLeft?.let {
            rootView.removeView(viewTopLeft)
        }
        viewBottomRight?.let {
            rootView.removeView(viewBottomRight)
        }

        floatToolBar?.let {
            rootView.removeView(floatToolBar)
        }
    }


}
