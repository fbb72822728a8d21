package com.fenmeren.xboxStream.adapters.cast.xbox.session

import com.fenmeren.xboxStream.adapters.cast.xbox.h.packets.PacketTemplates

/** Base class for all xbox related channels to inherit from.
*/
 open class BaseChannel (
    val protocol: XboxSession,
    val channelId: Int,
    val channelName: String,
    flags: LinkedHashMap<*, *>

){
    /**
     * Changed only through nextSequence; starting at 0, the first packet sent carries sequence 1.
     */
    var sequence : Int = 0
        private set

    var initialFrameId : Long = 0.toLong()
    private var last_seen: Long? = null
    var enabled: Boolean = false

    companion object {
        var audioReceived = false
        var traceEnabled = false
    }

    fun setLastSeen(value: Long?){
        /*Set last_seen */
        /*:param value: the last seen time */
        /*:type value: long */
        last_seen = value
    }
    fun resetInitialFrameId() : Long{
        /*Used to reset the initial frame id to 436.*/
        initialFrameId = 436
        return initialFrameId
    }
    fun nextSequence():Int
    {
        /*Increments the sequence counter and returns the new value */
        /*:returns: the new packet sequence value */
        /*:rtype: int */
        sequence +=1
        return sequence
    }
    open fun onOpen(flags:ByteArray ){
        /*Should be overidden by the child */
        /*:param flags: data received on channel open */
        /*:type flags: bytearray */
    }
    open fun onMessage(msg:LinkedHashMap<String, *>){
        /*Should be overidden by the child */
        /*:param msg: message */
        /*:type msg: dict */
    }
    /**
     * Subclasses must override this; the base version throws for every buffer.
     */
    open fun handleBuffer(buff:ByteArray) {
        throw Exception("error must override")
    }
    fun sendMessage(mType:Int, payload: LinkedHashMap<String,*>){
        val builder = PacketTemplates.Builder
        // Read before incrementing: with sequence at 4, the packet is built with new sequence 5
        // and previous sequence 4.
        var currentSeq = sequence
        var newSequence = nextSequence()
        var createPacket: LinkedHashMap<String, out Any>

        createPacket =   builder.buildStreamerPacket(newSequence, currentSeq,  mType, payload, channelId)
        // The sequence has already advanced when the packet is sent.
        protocol.controlTransport.send(createPacket, protocol.callback.scope)

    }
// End of Class
}
