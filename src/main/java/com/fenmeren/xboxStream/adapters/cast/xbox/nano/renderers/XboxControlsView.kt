/*
 * Turns on-screen buttons, on-screen joysticks, gamepad keys and gamepad motion into fixed-layout
 * input frames and hands each one to a PacketSink. Construction fills a 31-byte state buffer and
 * inflates the layout. start then stores the ids, counter, scope and sink, builds the constant
 * frame pieces and wires the listeners. Every input path launches a coroutine on Dispatchers.Main
 * that edits stateBytes and then calls buildAndSendFrame. Digital buttons are sent as per-button
 * counters that grow on each press and release, while sticks and triggers are sent as absolute
 * values.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.nano.renderers

import android.content.Context
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import com.fenmeren.xboxStream.R
import com.fenmeren.xboxStream.ViewIds
import com.fenmeren.xboxStream.utils.views.NormalControllerBtn
import com.fenmeren.xboxStream.utils.views.PressuredControllerBtn
import com.fenmeren.xboxStream.utils.views.analogview.ControllerState
import com.fenmeren.xboxStream.utils.views.analogview.JoystickView
import com.fenmeren.xboxStream.utils.writeUInt16BE
import com.fenmeren.xboxStream.utils.writeUInt16LE
import com.fenmeren.xboxStream.utils.writeUInt32LE
import com.fenmeren.xboxStream.utils.writeUInt64LE
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Property initializers and the two init blocks run in declaration order, so stateBytes is filled
 * before the layout is inflated, and the child views exist before start looks them up.
 */
class XboxControlsView(context: Context?) : ConstraintLayout(context )
{
    /**
     * Only the joystick callbacks reach this, through setControllerState; gamepad motion events
     * update stateBytes without invoking it.
     */
    var controllerStateCallback: ((ControllerState) -> Unit)? = null
    /**
     * Assigned only in start; key and motion events also launch on it, so an event that arrives
     * before start throws UninitializedPropertyAccessException.
     */
    private lateinit var coroutineScope: CoroutineScope
    private var callback: PacketSink? = null
    /**
     * 20 bytes once built: two constant bytes, the value 2 as big-endian (00 02), four zero bytes,
     * connectionId and channelId as 16-bit big-endian, then two fixed 4-byte groups.
     */
    private lateinit var static_header_packet: ByteArray
    /**
     * Ends up as 0x33 followed by three zero bytes.
     */
    private lateinit var static_partial_payload_packet_1: ByteArray
    /**
     * 16 zero bytes, built from two 8-byte little-endian zeros.
     */
    private lateinit var static_partial_payload_packet_2: ByteArray
    private var connectionId: Int = 0
    /**
     * Holds the counter of the last frame built; only its low 32 bits reach the frame.
     */
    private var packetCounter: Long = 0
    private var channelId: Int = 0

    // Touch listeners for the controller buttons
    private lateinit var simpleBtnPressTouchListener : OnTouchListener
    /**
     * Walks the view tree depth-first; ViewGroups only pass the walk to their children and get no
     * listener, and other leaf types are left alone. Both listeners are lateinit, so
     * createTouchListeners must run first.
     */
    private fun attachTouchListeners(view: View) {
        if (view is ViewGroup) {
            view.children.forEach { attachTouchListeners(it) }
        } else
        {
            if (view is NormalControllerBtn)
            {
                view.setOnTouchListener(simpleBtnPressTouchListener)
            }
            else if (view is PressuredControllerBtn)
            {
                view.setOnTouchListener(pressuredBtnPressTouchListener)
            }
        }
    }

    /**
     * Reads connectionId and channelId, so start assigns them before calling this.
     */
    private fun buildStaticPackets() {

         static_header_packet = byteArrayOf()
         static_header_packet += (0xa0.toByte())
         static_header_packet += 0x23.toByte()
         val w1 = ByteArray(2)
         writeUInt16BE(w1, 2, 0)
         static_header_packet += w1
         static_header_packet += 0.toByte()
         static_header_packet += 0.toByte()
         static_header_packet += 0.toByte()
         static_header_packet += 0.toByte()

        val w2 = ByteArray(2)
        // Zero counts as unset: start must pass a nonzero connectionId or the build throws before
        // any frame exists.
        if (connectionId == 0) {
            //TODO: this should just crash entire program
            throw RuntimeException("ERROR!!! NO CONNECTION_ID SET! HAVE YOU TRIGGER SETPROPS()???")
        } else {
            writeUInt16BE(w2, connectionId, 0)
        }
        static_header_packet += w2
        val w3 = ByteArray(2)
        // Only the 16-bit big-endian form of channelId goes into the header.
        writeUInt16BE(w3, channelId, 0)
        static_header_packet += w3
        static_header_packet += byteArrayOf(0x0, 0x0, 0x0, 0x0)
        static_header_packet += byteArrayOf(0x4, 0x0, 0x0, 0x0)

        static_partial_payload_packet_1 = byteArrayOf(0x0, 0x0, 0x0)
        static_partial_payload_packet_1 = byteArrayOf(0x33) + static_partial_payload_packet_1

        static_partial_payload_packet_2 = ByteArray(8)
        writeUInt64LE(static_partial_payload_packet_2, 0L, 0)
        val ar = ByteArray(8)
        writeUInt64LE(ar, 0L, 0)
        static_partial_payload_packet_2 += ar
    }

    /**
     * Pre-increment: after start(..., packetC = 5, ...) the first frame carries 6, the next 7.
     */
    fun nextPacketCounter(): Long = ++packetCounter

    /**
     * Reused for every frame; buildFrame copies its contents into a new array, so overwriting it
     * later leaves built frames unchanged.
     */
    private val counterBytes = ByteArray(4) // Pre-allocated 4-byte counter buffer
    /**
     * Indexes used here: 0–3 d-pad up/down/left/right counters, 4 start, 5 select, 6–7 stick
     * clicks, 8–9 bumpers, 10 mode, 12–15 A/B/X/Y, 16–17 triggers, 18–25 stick axes as 16-bit
     * little-endian; the last byte is set to 1.
     */
    private var stateBytes: ByteArray // State buffer (16 + 14 + 1)
    private val trailerBytes = ByteArray(1).apply { this[0] = 1.toByte() } // Frame trailer

    init {
        val bs: ByteArray = ByteArray(16)
        val bs2: ByteArray = ByteArray(14)
        for (i in bs.indices) {
          bs[i] = 0.toByte()
        }
        for (i2 in bs2.indices) {
          bs2[i2] = 0.toByte()
        }
        // 16 + 14 + 1 = 31 bytes, all zero except the final 1.
        stateBytes = bs + bs2 + ByteArray(1).also { it[0] = 1 }
    }

    /**
     * 20 + 4 + 4 + 16 + 31 + 1 = 76 bytes; each + allocates a new array, so the result is a
     * snapshot of stateBytes at this moment.
     */
    private fun buildFrame(): ByteArray {
        writeUInt32LE(counterBytes, nextPacketCounter().toInt(), 0)
        return static_header_packet + static_partial_payload_packet_1 + counterBytes +
                static_partial_payload_packet_2 + stateBytes + trailerBytes
    }

    private fun inflateLayout() {
        View.inflate(context, R.layout.xbox_controls_layout, this)
    }

    /**
     * Called from start; listener creation must precede the tree walk that attaches them.
     */
    private fun initialize() {
        createTouchListeners()
        attachTouchListeners(this)
        setupJoystickCallbacks()
    }

    private fun setupJoystickCallbacks() {
        val leftJoystick = findViewById<JoystickView>(ViewIds.draggable_left_thumb_jv)
        val rightJoystick = findViewById<JoystickView>(ViewIds.draggable_right_thumb_jv)

        // quantizeStick maps 1.0 to 32767 and -0.5 to -16383, since toInt truncates toward zero;
        // the Y value is negated before writing, so y = 1.0 lands as -32767 at offset 24.
        rightJoystick.setStateChangedCallback { state ->
            val cs = controllerState.copy()
            cs.rightX = quantizeStick(state.x)
            cs.rightY = quantizeStick(state.y)

            // The buffer write and send happen later on the main thread, while setControllerState
            // below runs at once on the callback's thread.
            coroutineScope.launch(Dispatchers.Main) {
                writeUInt16LE(stateBytes, cs.rightX.toInt(), 22)
                writeUInt16LE(stateBytes, (-cs.rightY).toInt(), 24)
                buildAndSendFrame()
            }
            setControllerState(cs)
        }

        leftJoystick.setStateChangedCallback { state ->
            val cs = controllerState.copy()
            cs.leftX = quantizeStick(state.x)
            cs.leftY = quantizeStick(state.y)

            coroutineScope.launch(Dispatchers.Main) {
                // The left stick uses offsets 18 and 20, and the right stick 22 and 24.
                writeUInt16LE(stateBytes, cs.leftX.toInt(), 18)
                writeUInt16LE(stateBytes, (-cs.leftY).toInt(), 20)
                buildAndSendFrame()
            }

            setControllerState(cs)
        }

        leftJoystick.setDoubleTapCallback { joy -> onJoystickDoubleTap(joy) }
        rightJoystick.setDoubleTapCallback { joy -> onJoystickDoubleTap(joy) }
    }

    private fun onJoystickDoubleTap(joystick: JoystickView) {
        coroutineScope.launch(Dispatchers.Main) {
            // The joystick's tag must be a String holding a decimal index into stateBytes; the
            // byte there grows by one per double tap and wraps from 127 to -128.
            stateBytes[(joystick.tag as String).toInt()] = ((stateBytes[(joystick.tag as String).toInt()] + 1).toByte())
            buildAndSendFrame()
        }
    }

    private lateinit var pressuredBtnPressTouchListener : OnTouchListener

    private fun createTouchListeners() {
        // Normal button touch listener
        simpleBtnPressTouchListener = object : OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // Down and up both add 1 to the same byte, so a full tap adds 2; MOVE and CANCEL
                // events send nothing.
                if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_DOWN) {
                    coroutineScope.launch(Dispatchers.Main) {
                        stateBytes[(v.tag as String).toInt()] = ((stateBytes[(v.tag as String).toInt()] + 1).toByte())
                        buildAndSendFrame()
                    }
                }
                // Returning false leaves the event unconsumed, so the view's own onTouchEvent
                // still runs.
                return false
            }
        }

        // Trigger button touch listener
        pressuredBtnPressTouchListener = object : OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> coroutineScope.launch(Dispatchers.Main) {
                        // 255 is stored as byte 0xFF (-1 signed) and release stores 0; touch gives
                        // only these two levels.
                        stateBytes[(v.tag as String).toInt()] = (255).toByte()
                        buildAndSendFrame()
                    }
                    MotionEvent.ACTION_UP -> {
                        coroutineScope.launch(Dispatchers.Main) {
                            stateBytes[(v.tag as String).toInt()] = 0.toByte()
                            buildAndSendFrame()
                        }
                    }
                }
                return false
            }
        }
    }

    suspend fun buildAndSendFrame()
    {
        val frame = buildFrame()
        callback!!.process(frame)
    }

    /**
     * Last state passed to setControllerState; each joystick callback copies it and replaces only
     * its own stick, so the other stick's values carry over.
     */
    private var controllerState = ControllerState()
    /**
     * Example: 0.25 * 32767 = 8191.75, truncated to 8191.
     */
    val quantizeStick: (Float) -> Short = { value -> (value * Short.MAX_VALUE).toInt().toShort() }

    init {
        inflateLayout()
    }

    private fun setControllerState(value: ControllerState) {
        // Compared before assigning, so the callback fires only when the state actually changes.
        val shouldCall = (controllerState != value)
        controllerState = value
        if (shouldCall) {
            controllerStateCallback?.invoke(value)
        }
    }

    /**
     * Returns false at once and reads the event later in the coroutine; repeats and d-pad keys are
     * dropped, the d-pad being taken from the hat axes in onGenericMotionEvent.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        coroutineScope.launch(Dispatchers.Main)
        {
            if (event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || event.keyCode == KeyEvent.KEYCODE_DPAD_UP
                || event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || event.repeatCount > 0
            ) {
                // do nothing
                return@launch
            }
            // event.action is not checked, so key down and key up each add 1; pressing and
            // releasing A moves stateBytes[12] from 0 to 2.
            when (event.keyCode) {
                KeyEvent.KEYCODE_BUTTON_A -> stateBytes[12] = (stateBytes[12] + 1).toByte()
                KeyEvent.KEYCODE_BUTTON_B -> stateBytes[13] = (stateBytes[13] + 1).toByte()
                KeyEvent.KEYCODE_BUTTON_X -> stateBytes[14] = (stateBytes[14] + 1).toByte()
                KeyEvent.KEYCODE_BUTTON_Y -> stateBytes[15] = (stateBytes[15] + 1).toByte()
                KeyEvent.KEYCODE_BUTTON_L1 -> stateBytes[8] = (stateBytes[8] + 1).toByte()
                KeyEvent.KEYCODE_BUTTON_R1 -> stateBytes[9] = (stateBytes[9] + 1).toByte()
                KeyEvent.KEYCODE_BUTTON_THUMBL -> stateBytes[6] = (stateBytes[6] + 1).toByte()
                KeyEvent.KEYCODE_BUTTON_THUMBR -> stateBytes[7] = (stateBytes[7] + 1).toByte()
                KeyEvent.KEYCODE_BUTTON_START -> stateBytes[4] = (stateBytes[4] + 1).toByte()
                KeyEvent.KEYCODE_BUTTON_SELECT -> stateBytes[5] = (stateBytes[5] + 1).toByte()
                KeyEvent.KEYCODE_BUTTON_MODE -> stateBytes[10] = (stateBytes[10] + 1).toByte()
                else ->
                {
                    // do nothing
                    println("key event not recognized!")
                    // Unmapped keys send no frame.
                    return@launch
                }
            }

            buildAndSendFrame()
        }
        return false
    }

    /**
     * Last hat value seen per direction; a motion event counts a d-pad change only when it differs
     * from these.
     */
    var oldDpadUp = 0f
    var oldDpadDown = 0f
    var oldDpadLeft = 0f
    var oldDpadRight = 0f

    // Fixed tag identifying this view
    override fun getTag(): Any = 9953

    /**
     * Returns false immediately; all axis handling happens later on the main thread.
     */
    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        // The system recycles the event once this returns, so the coroutine reads a copy.
        val copy = MotionEvent.obtain(event)
        coroutineScope.launch(Dispatchers.Main)
        {
            // analog left
            val x = copy.getAxisValue(MotionEvent.AXIS_X)
            val y = copy.getAxisValue(MotionEvent.AXIS_Y)
            // analog right
            val rx = copy.getAxisValue(MotionEvent.AXIS_Z)
            val ry = copy.getAxisValue(MotionEvent.AXIS_RZ)
            // triggers
            val lt = copy.getAxisValue(MotionEvent.AXIS_LTRIGGER)
            val rt = copy.getAxisValue(MotionEvent.AXIS_RTRIGGER)
            // dpad
            val dpadVert = copy.getAxisValue(MotionEvent.AXIS_HAT_Y)
            val dpadHor = copy.getAxisValue(MotionEvent.AXIS_HAT_X)

            var dpadUpPressed = 0
            var dpadDownPressed = 0
            var dpadRightPressed = 0
            var dpadLeftPressed = 0
            // a dpad press counts only when the hat value differs from the last one seen
            when {
                // Trace: hat Y = 1 with oldDpadDown 0 adds 1 to the down counter; Y back to 0
                // takes the else branch, oldDpadDown 1 ≠ 0, so it adds 1 again; later events at 0
                // change nothing. Y = -1 works the same through oldDpadUp.
                dpadVert > 0 -> {
                    if (oldDpadDown != dpadVert) {
                        oldDpadDown = dpadVert
                        dpadDownPressed = 1
                    }
                }
                dpadVert < 0 -> {
                    if (oldDpadUp != dpadVert) {
                        oldDpadUp = dpadVert
                        dpadUpPressed = 1
                    }
                }
                else -> {
                    // Down is checked before up, and at most one counter per axis changes per
                    // event.
                    if (oldDpadDown != dpadVert) {
                        oldDpadDown = dpadVert
                        dpadDownPressed = 1
                    } else if (oldDpadUp != dpadVert) {
                        oldDpadUp = dpadVert
                        dpadUpPressed = 1
                    }
                }
            }

            when {
                dpadHor > 0 -> {
                    if (oldDpadRight != dpadHor) {
                        oldDpadRight = dpadHor
                        dpadRightPressed = 1
                    }
                }
                dpadHor < 0 -> {
                    if (oldDpadLeft != dpadHor) {
                        oldDpadLeft = dpadHor
                        dpadLeftPressed = 1
                    }
                }
                else -> {
                    if (oldDpadRight != dpadHor) {
                        oldDpadRight = dpadHor
                        dpadRightPressed = 1
                    } else if (oldDpadLeft != dpadHor) {
                        oldDpadLeft = dpadHor
                        dpadLeftPressed = 1
                    }
                }
            }

            // Every motion event overwrites all four axes and both triggers, whether or not they
            // changed.
            val leftX = (x * Short.MAX_VALUE).toInt().toShort()
            val leftY = (y * Short.MAX_VALUE).toInt().toShort()
            val rightX = (rx * Short.MAX_VALUE).toInt().toShort()
            val rightY = (ry * Short.MAX_VALUE).toInt().toShort()
            // lt = 1.0 gives 255, stored as byte -1 (0xFF); lt = 0.5 gives 127.
            var leftT = (lt * 255f).toInt().toByte()
            var rightT = (rt * 255f).toInt().toByte()


            // Y axes are sent negated
            writeUInt16LE(stateBytes, leftX.toInt(), 18)
            writeUInt16LE(stateBytes, -leftY.toInt(), 20)
            writeUInt16LE(stateBytes, rightX.toInt(), 22)
            writeUInt16LE(stateBytes, -rightY.toInt(), 24)

            stateBytes[16] = leftT
            stateBytes[17] = rightT

            // Each counter grows by 0 or 1 here, wrapping past 127 like the button counters.
            stateBytes[0] = (stateBytes[0] + dpadUpPressed).toByte()
            stateBytes[1] = (stateBytes[1] + dpadDownPressed).toByte()
            stateBytes[2] = (stateBytes[2] + dpadLeftPressed).toByte()
            stateBytes[3] = (stateBytes[3] + dpadRightPressed).toByte()

            buildAndSendFrame()
        }
        return false
    }

    /**
     * Must be called once before any input; initialize runs last, so touch listeners are attached
     * only after the static packets, scope and sink exist.
     */
    fun start(connectionId: Int, packetC: Long, channelId: Int, coroutineScope: CoroutineScope, callback: PacketSink)
    {
        this.connectionId = connectionId
        // Treated as the last counter already used, because nextPacketCounter increments before
        // returning.
        packetCounter = packetC
        this.channelId = channelId
        this.coroutineScope = coroutineScope
        this.callback = callback

        buildStaticPackets()

        ControlsLayout.applyLayout(this, findViewById<ConstraintLayout>(ViewIds.papa_view))

        initialize()
    }

}
