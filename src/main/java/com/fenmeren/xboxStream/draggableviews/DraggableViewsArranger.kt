package com.fenmeren.xboxStream.draggableviews

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import com.fenmeren.xboxStream.App
import com.fenmeren.xboxStream.utils.getResourceName
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DraggableViewsArranger {

    companion object {

        /**
         * Arrange the [view]'s layout using the [DraggableRelativeLayout] instance located in
         * [group].
         * Wildly recursive.
         */
        private fun arrangeView(view: View, group: ViewGroup, props: ArrayList<ViewPropsBundle>?,
                                touchListener: View.OnTouchListener?,
                                resultOutList: ArrayList<View>?) {

            // arrange the [view] according to entry inside [props] where props.id == view.id
            // if view is a direct child of the DraggableRelativeLayout element and has no entry
            // inside [props], align it to the group
            if (view.parent == group) {
                // The first bundle with a matching id wins, so later duplicates are ignored. Views
                // below the direct children are never repositioned here; they are only visited for
                // the listener check.
                val props = props?.firstOrNull { bundle -> bundle.id == view.id }
                props?.let {
                    // Saved width and height are used as given, so a stored -1 or -2 acts as
                    // MATCH_PARENT or WRAP_CONTENT.
                    applyLayoutParams(view, group, props.x, props.y, props.width, props.height)
                } ?: alignToGroup(view, group)
            }

            // if view is a ViewGroup, continue
            if (view is ViewGroup) {
                // go deeper and arrange all children of this view
                view.children.forEach { childView ->
                    arrangeView(childView, group, props, touchListener, resultOutList)
                }
            }

            // if a touch listener is requested through [touchListener] and the [view] contains
            // the string "draggable" in its resource name, add a touchListener to the view and add it to the @arg[resultOutList],
            // if provided
            if (null != touchListener) {
                // A view without a resolvable resource name yields null and is never made
                // draggable.
                if (getResourceName(view)?.contains("draggable") == true) {
                    // This replaces any touch listener the view already had.
                    view.setOnTouchListener(touchListener)
                    resultOutList?.add(view)
                    // Only leaf views lose clickability. Nested groups stay clickable, so touches
                    // on children fall through to the draggable view's listener.
                    disableClickable(view)
                }
            }
        }

        private fun alignToGroup(view: View, relativeLayout: View) {
            val rect = Rect()
            view.getDrawingRect(rect)
            // Here the parent is always group, because alignToGroup is only called for its direct
            // children.
            val group = view.parent as ViewGroup  //throws exception if parent view is not ViewGroup
            group.offsetDescendantRectToMyCoords(view, rect)

            // The current measured size is kept, which is why arranging waits for a posted layout
            // pass. Before layout, width and height are 0.
            applyLayoutParams(view, relativeLayout, rect.left, rect.top, view.width, view.height)
        }

        private fun disableClickable(view: View) {
            if (view is ViewGroup) {
                for (child in view.children) {
                    disableClickable(child)
                }
            } else {
                view.isClickable = false
            }
        }

        /**
         * Apply margin and width/height [LayoutParams] to the [view] based on the provided parameters.
         * This function creates a new layout params instance, sets it to the [view] and does not alter
         * the old instance.
         * @arg[x]         position in the parent dimension x
         * @arg[y]         position in the parent dimension y
         * @arg[width]     width the view will be set to
         * @arg[height]    height the view will be set to
         */
        private fun applyLayoutParams(view: View, relativeLayout: View, x: Int, y: Int, width: Int, height: Int) {
            var layoutParams: ViewGroup.MarginLayoutParams
            when (view.layoutParams) {
                is ConstraintLayout.LayoutParams -> {
                    layoutParams = ConstraintLayout.LayoutParams(width, height)
                            .apply {
                                // Anchoring start and top to relativeLayout's id makes the margins
                                // act as plain offsets from its corner.
                                startToStart = relativeLayout.id
                                topToTop = relativeLayout.id
                            }
                }
                is LinearLayoutCompat.LayoutParams -> {
                    layoutParams = LinearLayoutCompat.LayoutParams(width, height)
                }
                is FrameLayout.LayoutParams -> {
                    layoutParams = FrameLayout.LayoutParams(width, height)
                }
                else               -> {
                    // Any other params type, including RelativeLayout's, aborts the arrangement.
                    throw RuntimeException("what is dis layout params? relative? ${view.layoutParams}")
                }
            }
            // Margins are measured from inside the padding, so padding is removed. With x=120 and
            // paddingStart=16, marginStart is 104, which puts the view back at 120.
            layoutParams.marginStart = x - relativeLayout.paddingStart
            layoutParams.topMargin = y - relativeLayout.paddingTop
            view.layoutParams = layoutParams
        }

        /**
         * Fetches view props from shared prefs and arranges commands and views

         * @arg[activity]   the activity whose single root layout is arranged
         * @arg[sharedPrefsKey]  the [SharedPreferences] file key where the positions saved by user
         * are fetched to be applied to a fresh inflated instance of
         * the activity views.
         * @arg[touchEventListener]  touch listener set on the views with resource names that
         * contain 'draggable' (can be used for command, touchpad, etc).
         * @return               list of views that have been given this touch listener
         */
        suspend fun arrangeAndGetDraggableViews(
                activity: Activity,
                sharedPrefsKey: String,
                touchEventListener: View.OnTouchListener?): ArrayList<View> {
            return withContext(Dispatchers.Main) {
                val result = CompletableDeferred<ArrayList<View>>()
                // If nothing is saved, props is null and every direct child is pinned where the
                // XML layout put it.
                val props = App.sharedPrefs.getList(sharedPrefsKey, ViewPropsBundle::class.java)
                // This requires the content root's first child to be a ViewGroup; anything else
                // throws.
                val draggableRelLayout = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
                // Posting runs the arrangement after the pending layout pass, so sizes are real.
                draggableRelLayout.post {
                    val dynamicViews = ArrayList<View>()
                    // if view contains the string "draggable", enable touch events that allow it to be moved as well
                    draggableRelLayout.children.forEach { view ->
                        arrangeView(view, draggableRelLayout, props, touchEventListener, dynamicViews)
                    }
                    result.complete(dynamicViews)
                }
                // Awaiting suspends instead of blocking, so the main thread stays free to run the
                // posted block.
                result.await()
            }
        }

        /**
         * Fetches view props from shared prefs and arranges the views under [rootView]
         * without attaching any touch listener.
         */
        fun arrangeFromSavedLayout(rootView: ViewGroup, sharedPrefsKey: String) {
            val props = App.sharedPrefs.getList(sharedPrefsKey, ViewPropsBundle::class.java)

            // recursively look for the views described in shared prefs and align them accordingly
            rootView.post(
                    ArrangeViewsRunnable(
                            rootView,
                            props
                    )
            )
        }


        private class ArrangeViewsRunnable(
                private val rootView: ViewGroup,
                private val props: ArrayList<ViewPropsBundle>?
        ) : Runnable {

            override fun run() {
                // Passing a null listener means this only repositions views and never attaches
                // touch handling.
                for (view in rootView.children) {
                    arrangeView(view, rootView, props, null, null)
                }
            }

        }
    }
}
