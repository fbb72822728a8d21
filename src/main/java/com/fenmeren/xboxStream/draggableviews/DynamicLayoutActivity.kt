/*
 * Shows a layout named by a serialized intent extra and lets the user drag its views with one
 * finger and pinch-scale them with two, then saves each view's id, scaled size and position when
 * Back is pressed. onCreate reads the parcel, inflates the layout and stores the bar heights and
 * prefs key, then builds the border, scale detector and resize handle. It then launches a
 * coroutine that gets the draggable views from DraggableViewsArranger, passing the shared touch
 * listener. The touch listener and scale detector share currViewTouched and dragEnabled, so a
 * pinch pauses dragging until 200 ms after it ends.
 */
package com.fenmeren.xboxStream.draggableviews

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.fenmeren.xboxStream.App
import com.fenmeren.xboxStream.R
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DynamicLayoutActivity : AppCompatActivity(), CoroutineScope {

    private val location = IntArray(2)
    /**
     * Set to ON_TOUCHING_DOWN from ACTION_DOWN until ACTION_UP, and while set, touches on any
     * other view are refused.
     */
    private var touchState = DragTrigger.ON_RELEASE

    // status & action bar in pixels
    private var statusBarHeight = 0
    private var actionBarHeight = 0

    private lateinit var sharedPrefsKey: String

    /**
     * Cleared when a pinch begins and set again 200 ms after it ends, so ACTION_MOVE events from
     * lifting fingers do not snap the view to one pointer.
     */
    var dragEnabled = true
    var currViewTouched: View? = null
    /**
     * Holds the touched view's own background while the red border replaces it, and is put back on
     * ACTION_UP.
     */
    var savedBackground: Drawable? = null

    /**
     * Raw screen coordinates of the previous DOWN or MOVE event.
     */
    private var lastRawX = 0f
    private var lastRawY = 0f

    private var offsetX = 0f
    private var offsetY = 0f

    private var job = Job()

    lateinit var rootView: ViewGroup
    lateinit var resizeIV: ImageView

    var lastViewTouched : View? = null
    private lateinit var mScaleDetector: ScaleGestureDetector

    private lateinit var draggableViews: ArrayList<View>
    private lateinit var border: GradientDrawable

    /**
     * Coroutines started with launch run on the main thread and are children of the current job,
     * so cancelling the job in onStop ends them.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    @SuppressLint("ClickableViewAccessibility")
    private val touchListener: View.OnTouchListener = object : View.OnTouchListener {
        override fun onTouch(view: View, event: MotionEvent): Boolean {

            /**
             * if more than one pointer is registered, forward the
             * event to the scale detector and stop with it here
             */
            if (event.pointerCount > 1) {
                // Multi-touch events are consumed here and never reach the drag code below.
                mScaleDetector.onTouchEvent(event)
                return true
            }

            /**
             * event will be send as long as the view was originally touched,
             * the event will never be forwarded to a different widget
             */
            if (touchState == DragTrigger.ON_TOUCHING_DOWN && currViewTouched != view)
                // Returning false leaves this event unhandled while another view is being dragged.
                return false

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    touchState = DragTrigger.ON_TOUCHING_DOWN
                    savedBackground = view.background
                    view.background = border

                    lastRawX = event.rawX
                    lastRawY = event.rawY
                    currViewTouched = view
                }

                MotionEvent.ACTION_UP -> {
                    touchState = DragTrigger.ON_RELEASE
                    view.background = savedBackground
                    lastViewTouched = view
                }

                MotionEvent.ACTION_MOVE -> {
                    if (!dragEnabled)
                        return false
                    // With lastRawX 300 and rawX 320, offsetX is -20. The margins below center the
                    // view under the finger: rawX 500 and width 200 give leftMargin 400, and rawY
                    // 800, status bar 60, action bar 140 and height 100 give topMargin 550.
                    offsetX = lastRawX - event.rawX
                    offsetY = lastRawY - event.rawY
                    (view.layoutParams as ConstraintLayout.LayoutParams).leftMargin = event.rawX.toInt() - view.width / 2
                    (view.layoutParams as ConstraintLayout.LayoutParams).topMargin = event.rawY.toInt() - statusBarHeight - actionBarHeight - view.height / 2
                    // The margins above put the view's centre under the finger. The top margin
                    // subtracts the status and action bar heights, because raw coordinates are
                    // screen-relative.
                    view.requestLayout()
                    lastRawX = event.rawX
                    lastRawY = event.rawY
                }
            }

            return true
        }
    }

    /**
     * Only views still found in rootView by id are recorded. Width and height are multiplied by
     * the view's scale, so width 200 at scaleX 1.5 is stored as 300.
     */
    private fun collectViewInfo(): ArrayList<ViewPropsBundle> {
        val result = arrayListOf<ViewPropsBundle>()
        draggableViews.forEach { draggableView ->
            rootView.findViewById<View>(draggableView.id)?.let {
                draggableView.getLocationInWindow(location)
                val rect = Rect()
                // The drawing rect is in the view's own coordinates, and the next line converts it
                // to the parent's coordinates, so left and top are the view's offset inside its
                // parent.
                draggableView.getDrawingRect(rect)
                (draggableView.parent as ViewGroup).offsetDescendantRectToMyCoords(draggableView, rect);

                val vp = ViewPropsBundle(
                        draggableView.id,
                        (draggableView.width * draggableView.scaleX).toInt(),
                        (draggableView.height * draggableView.scaleY).toInt(),
                        rect.left,
                        rect.top
                )
                result.add(vp)
            }
        }
        return result
    }

    /**
     * initialize the view border to be set as background when touching a view
     */
    private fun initBorder() {
        border = GradientDrawable()
        border.setStroke(1, Color.RED)
    }

    private fun saveViewPositions(positions: ArrayList<ViewPropsBundle>) {
        // Stores the list under the key taken from the parcel.
        App.sharedPrefs.putObject(sharedPrefsKey, positions)
    }

    private fun applyParcel(parcel: DynamicLayoutParcel) {
        // Takes the first child of the content frame, the root of the inflated layout, so it must
        // run after setContentView.
        rootView = window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        actionBarHeight = parcel.actionBarHeight
        statusBarHeight = parcel.statusBarHeight
        sharedPrefsKey = parcel.sharedPrefsKey
    }

    private object ResizeClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            println("on resize click!")
        }
    }

    private fun setupResizeHandle() {
        resizeIV = ImageView(this)
        resizeIV.adjustViewBounds = true
        resizeIV.scaleType = ImageView.ScaleType.FIT_CENTER
        resizeIV.setImageResource(R.drawable.ic_resize)
        resizeIV.setOnClickListener(ResizeClickListener)
    }

    private fun setupScaleDetector() {
        mScaleDetector = ScaleGestureDetector(this, object : ScaleGestureDetector.OnScaleGestureListener {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                // The scale compounds across callbacks, so factors 1.1 then 0.95 leave the view at
                // 1.045 of its starting scale.
                currViewTouched!!.scaleY *= detector.scaleFactor
                currViewTouched!!.scaleX *= detector.scaleFactor
                return true
            }

            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                dragEnabled = false
                return true
            }

            override fun onScaleEnd(detector: ScaleGestureDetector) {
                // If onStop cancels the job first, this re-enable does not run.
                launch(Dispatchers.Main) {
                    delay(200)
                    dragEnabled = true
                }
            }
        })
    }

    override fun onBackPressed() {
        // Positions are collected before super.onBackPressed starts finishing the activity.
        saveViewPositions(collectViewInfo())
        super.onBackPressed()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the extra is missing or is not a DynamicLayoutParcel.
        val parcel = intent.getSerializableExtra("dynamic_layout_parcel_id") as DynamicLayoutParcel
        setContentView(parcel.xmlLayoutId)
        applyParcel(parcel)
        initBorder()
        setupScaleDetector()
        setupResizeHandle()
        // draggableViews is lateinit and is assigned only in this coroutine, which the main
        // dispatcher runs after onCreate returns.
        launch(Dispatchers.Main) {
            draggableViews = DraggableViewsArranger.arrangeAndGetDraggableViews(this@DynamicLayoutActivity, parcel.sharedPrefsKey, touchListener)
        }

    }

    override fun onStop() {
        // This cancels coroutines on this scope that have not finished yet, such as the delayed
        // drag re-enable; a fresh job serves the screen when it is shown again.
        job.cancel()
        job = Job()
        super.onStop()
    }


}
