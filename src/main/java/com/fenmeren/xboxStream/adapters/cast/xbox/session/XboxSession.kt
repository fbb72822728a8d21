/*
 * Ties one stream session to a control transport and a data transport and dispatches the messages
 * they deliver. When onReady fires, the client handshake is sent; a ServerHandshake reply stores
 * connection_id, ChannelCreate registers a channel under its ssrc channel id and sends the UDP
 * handshake on the first connect, and ChannelOpen enables that channel. Streamer messages are
 * forwarded to their channel. The channels map, connectionId and the connected flag are shared
 * state that reset clears and getStreamInfo reads.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.session

import com.fenmeren.xboxStream.adapters.cast.xbox.h.packets.PacketFactory
import com.fenmeren.xboxStream.adapters.cast.xbox.h.packets.PacketTemplates
import com.fenmeren.xboxStream.search.ConnectionException
import kotlinx.coroutines.CoroutineScope

@Suppress("UNCHECKED_CAST")
class XboxSession(val callback: ChannelHost, address: String, controlPort: Int, dataPort: Int) :
    CoroutineChannelRegistry, PacketListener {

    /**
     * Keyed by the channel_id in each message's ssrc header; entries are added on ChannelCreate
     * and removed only by reset.
     */
    override val channels = linkedMapOf<Int, BaseChannel>()
    /**
     * Both transports are given this session, and the data transport also takes the host's
     * coroutine scope when built.
     */
    val dataTransport = StreamerProtocol(this, address, dataPort, callback.scope)
    val controlTransport = ControlProtocol(this, address, controlPort)

    lateinit var payload: LinkedHashMap<*, *>
    private var payloadType: Int? = 0
    private var messageType: Int? = 0
    private var channelId = 0
    lateinit var flags: LinkedHashMap<*, *>
    private var connectionId = 0
    private var connected = false

    override val scope: CoroutineScope
        get() = callback.scope

    override fun onReady() {
        sendChannelControlHandshake()
    }

    /**
     * Every message overwrites payload, flags, payloadType, messageType and channelId, so these
     * fields always describe the latest message only. The casts expect payload, header, flags and
     * ssrc to be maps and channel_id an Int, else ClassCastException is thrown.
     */
    override fun onMessage(msg: LinkedHashMap<String, *>) {
        payload = msg["payload"] as LinkedHashMap<*, *>
        val header: LinkedHashMap<*, *> = msg["header"] as LinkedHashMap<*, *>
        flags = header["flags"] as LinkedHashMap<*, *>
        payloadType = flags["payload_type"] as Int?
        messageType = payload["type"] as Int?
        val ssrc: LinkedHashMap<*, *> = header["ssrc"] as LinkedHashMap<*, *>
        channelId = ssrc["channel_id"] as Int

        when{
            // connectionId goes into the UDP handshake sent on the first ChannelCreate, so this
            // reply must arrive before it or the handshake carries 0.
            payloadType == OsEnum.streamerTypes["Control"] && payload["type"] == OsEnum.channelMessageTypes["ServerHandshake"] ->{
                connectionId = payload["connection_id"] as Int
                println("setting connection id")
            }
            payloadType == OsEnum.streamerTypes["ChannelControl"] ->{
                when(messageType) {
                    OsEnum.channelMessageTypes["ChannelCreate"] -> {
                        // createChannel must return non-null for this name or !! throws, and an
                        // existing entry with the same id is replaced.
                        val name = payload["name"] as String
                        //create a channel
                        channels[channelId] = createChannel(name, this, channelId, flags)!!
                        println("channel created: $channelId")
                        onConnected()
                    }
                    OsEnum.channelMessageTypes["ChannelOpen"] -> {
                        // A ChannelOpen for an id that was never created returns early and leaves
                        // the remaining message unhandled.
                        println("request to open channel: $channelId")
                        // enable it
                        if (!channels.containsKey(channelId)) {
                            return
                        }
                        // The channel is enabled before onOpen runs, and the payload flags must be
                        // a ByteArray.
                        channels[channelId]!!.enabled = true
                        channels[channelId]!!.onOpen(payload["flags"] as ByteArray)
                        println("channel opened: ${channels[channelId]!!::class.java}")
                    }
                    OsEnum.channelMessageTypes["ChannelClose"] -> {
                        throw Exception("not implemented channel close operation!")
                    }
                }
            }
            // A Streamer message for an id missing from channels throws on !!; the whole message,
            // header included, is passed on.
            payloadType == OsEnum.streamerTypes["Streamer"] ->{
                    // pass the message to the channel
                    channels[channelId]!!.onMessage(msg)
            }
            else -> println("Unknown payload type: $msg")
        }
    }

    override fun onError(connectionException: ConnectionException) {
        callback.bindSearch(connectionException)
    }

    /**
     * A null argument falls back to 53000, which is handed to PacketFactory.buildClientHandshake.
     */
    fun sendChannelControlHandshake(integer: Int?=null) {
        val number = integer ?: 53000
        println("TCP: Sending -Channel Control Handshake-")
        val pkt = PacketFactory.buildClientHandshake(number)
        controlTransport.send(pkt,callback.scope)
    }


    fun sendFlags(flags: ByteArray,type: Int) {
        val pkt = PacketFactory.buildChannelOpen(flags, type)
        controlTransport.send(pkt, callback.scope)
    }

    /**
     * Clearing connected lets a later ChannelCreate resend the UDP handshake, but channels and
     * connectionId stay, unlike reset.
     */
    fun disconnect() {
        connected = false
        controlTransport.stop()
        dataTransport.close()
    }

    /**
     * Takes the first InputChannel in insertion order and pairs it with the stored connectionId;
     * returns null while no input channel exists.
     */
    fun getStreamInfo(): InputChannelProps? {
        for ((_,chanObj) in channels){
            if(chanObj is InputChannel){
                return InputChannelProps(connectionId,chanObj.initialFrameId,chanObj.channelId)
            }
        }
        return null
    }

    fun notifyReady()
    {
        callback.close()
    }

    /**
     * The guard means the UDP handshake goes out once per connection, however many channels are
     * created.
     */
    fun onConnected() {
        if (!connected) {
            connected = true
            println("xbox tcp connected!")
            sendUdpHandshake()
        }
    }
    fun openControlChannel(controlChannel: ControlChannel) {
        controlChannel.sendControllerAdded()
    }


    /**
     * Clears channels and connection state but leaves both transports running; the catch only
     * logs.
     */
    fun reset(){
        try {
            this.channels.clear()
        }catch(e: Exception){
            println("channels no exist, for some reason...")
        }
        connectionId = 0
        connected = false
    }

    /**
     * The data transport starts before the control one, both on the host scope; the client
     * handshake is sent from onReady, not here.
     */
    fun startTransports() {
            dataTransport.start(callback.scope)
            controlTransport.start(callback.scope)
    }
    fun sendUdpHandshake() {
            println("UDP: Sending -Channel UDP Handshake-")
            val pkt = PacketTemplates.buildUdpHandshakePacket(connectionId)
            dataTransport.sendMessage(pkt)
    }





}
