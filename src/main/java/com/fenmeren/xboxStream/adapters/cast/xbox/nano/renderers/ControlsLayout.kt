/*
 * Configures the on-screen controller overlay from stored options in one pass of applyLayout. When
 * the custom-controller option is on, it first rearranges the draggable views from a saved layout.
 * With controller-only capabilities, it then uses the current device adapter's background
 * resource. Each control group, button and joystick is found by id in controlsParent and handed
 * its own boolean option through setShowAndClickable. Joysticks that are shown are also sized from
 * integer options, with dimension resources as fallbacks, and lose their background.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.nano.renderers

import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.fenmeren.xboxStream.R
import com.fenmeren.xboxStream.capability.AppCapabilities
import com.fenmeren.xboxStream.draggableviews.DraggableViewsArranger
import com.fenmeren.xboxStream.extensions.setShowAndClickable
import com.fenmeren.xboxStream.optionsmenu.OptionsMenuItems
import com.fenmeren.xboxStream.smartdevice.SmartDeviceStore
import com.fenmeren.xboxStream.utils.views.analogview.JoystickView

class ControlsLayout {

    companion object {

        /**
         * controlsParent is searched for every control by id, while papaView only receives the
         * saved arrangement and the background.
         */
        fun applyLayout(controlsParent: ViewGroup, papaView: ConstraintLayout) {

            // The custom layout is opt-in: false is passed as the fallback when the option was
            // never stored.
            val useCustomControllerLayoutOption =
                OptionsMenuItems.getBoolOption("use_custom_controller", false)

            if (useCustomControllerLayoutOption) {
                // Arranges papaView from the properties stored under this key. This runs before
                // the show flags below, so those flags are applied to the views last.
                DraggableViewsArranger.arrangeFromSavedLayout(papaView, "xbox_one_draggable_views_props")
            }

            if (AppCapabilities.isControllerOnly()) {
                // With controller-only capabilities, a current device must exist, or the !! throws.
                val device = SmartDeviceStore.getCurrentItem()!!
                // The background follows whichever device SmartDeviceStore reports as current,
                // taken from that device's adapter.
                papaView.setBackgroundResource(device.adapter.backgroundResource)
            }

            val dPadsContainer =
                controlsParent.findViewById<View>(R.id.draggable_d_pads_container)
            // Each of the seven lookups from here to the guide button passes its option value
            // straight through. Unlike the joysticks, these views get no sizing.
            dPadsContainer.setShowAndClickable(
                OptionsMenuItems.getBoolOption("xbox_one_option_show_navigation_buttons")
            )

            val actionContainer =
                controlsParent.findViewById<View>(R.id.draggable_action_container)
            actionContainer.setShowAndClickable(
                OptionsMenuItems.getBoolOption("xbox_one_option_show_action_buttons")
            )

            val leftShoulderContainer =
                controlsParent.findViewById<View>(R.id.draggable_left_shoulder_container)
            leftShoulderContainer.setShowAndClickable(
                OptionsMenuItems.getBoolOption("xbox_one_option_show_top_left_shoulder")
            )

            val rightShoulderContainer =
                controlsParent.findViewById<View>(R.id.draggable_right_shoulder_container)
            rightShoulderContainer.setShowAndClickable(
                OptionsMenuItems.getBoolOption("xbox_one_option_show_top_right_shoulder")
            )

            val startButton =
                controlsParent.findViewById<View>(R.id.start_btn)
            startButton.setShowAndClickable(
                OptionsMenuItems.getBoolOption("xbox_one_option_show_start_button")
            )

            val backButton =
                controlsParent.findViewById<View>(R.id.back_btn)
            backButton.setShowAndClickable(
                OptionsMenuItems.getBoolOption("xbox_one_option_show_back_button")
            )

            val guideButton =
                controlsParent.findViewById<View>(R.id.guide_btn)
            guideButton.setShowAndClickable(
                OptionsMenuItems.getBoolOption("xbox_one_option_show_guide_button")
            )

            // Joysticks take two branches because only a shown joystick needs its JoystickView
            // properties; a hidden one is treated as a plain View.
            if (OptionsMenuItems.getBoolOption("xbox_one_option_show_left_joystick")) {
                // The !! stops here if the layout lacks this id, before any property is set.
                val leftJoystick = controlsParent.findViewById<JoystickView>(R.id.draggable_left_thumb_jv)!!
                leftJoystick.setShowAndClickable(true)
                val context = controlsParent.context
                // A stored option overrides the radius. Otherwise getDimension returns the
                // resource in pixels as a Float, and toInt truncates it, e.g. 84.75 becomes 84.
                leftJoystick.radius = OptionsMenuItems.getIntOption(
                        "xbox_one_left_joystick_overall_radius",
                        context.resources.getDimension(R.dimen.control_analog_stick_radius)
                            .toInt()
                    )
                // The handle radius has its own option key and fallback resource, independent of
                // the overall radius, so nothing here keeps it smaller than radius.
                leftJoystick.handleRadius = OptionsMenuItems.getIntOption(
                        "xbox_one_left_joystick_handle_radius",
                        context.resources.getDimension(R.dimen.control_analog_stick_handle_radius)
                            .toInt()
                    )
                // Removes any background drawable, so only the view's own drawing remains.
                leftJoystick.background = null
            } else {
                // Hiding needs no cast to JoystickView, and the size options are not read.
                val leftJoystick = controlsParent.findViewById<View>(R.id.draggable_left_thumb_jv)
                leftJoystick.setShowAndClickable(false)
            }

            // Mirrors the left-joystick branch step for step, using the right-hand id and option
            // keys.
            if (OptionsMenuItems.getBoolOption("xbox_one_option_show_right_joystick")) {
                val rightJoystick =
                    controlsParent.findViewById<JoystickView>(R.id.draggable_right_thumb_jv)!!
                rightJoystick.setShowAndClickable(true)
                val context = controlsParent.context
                rightJoystick.radius = OptionsMenuItems.getIntOption(
                        "xbox_one_right_joystick_overall_radius",
                        context.resources.getDimension(R.dimen.control_analog_stick_radius)
                            .toInt()
                    )
                rightJoystick.handleRadius = OptionsMenuItems.getIntOption(
                        "xbox_one_right_joystick_handle_radius",
                        context.resources.getDimension(R.dimen.control_analog_stick_handle_radius)
                            .toInt()
                    )
                rightJoystick.background = null
            } else {
                val rightJoystick = controlsParent.findViewById<View>(R.id.draggable_right_thumb_jv)
                rightJoystick.setShowAndClickable(false)
            }
        }
    }
}
