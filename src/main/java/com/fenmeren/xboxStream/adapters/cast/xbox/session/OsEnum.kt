/*
 * Companion-held lookup tables map protocol names to the numeric codes and class strings used in
 * session messages. AudioChannel compares incoming streamer type fields against these codes and
 * fetches codes for outgoing messages. The maps are mutable HashMaps, and get returns a nullable
 * Int, so callers that need a code assert it with !!. A misspelled key gives null, so a comparison
 * quietly fails and an assertion throws.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.session

class OsEnum {

    companion object {

        /**
         * Maps short channel names to the full class strings.
         */
        val channelClassNames = hashMapOf(
            "Video" to "Microsoft::Rdp::Dct::Channel::Class::Video",
            "Audio" to "Microsoft::Rdp::Dct::Channel::Class::Audio",
            "ChatAudio" to "Microsoft::Rdp::Dct::Channel::Class::ChatAudio",
            "Control" to "Microsoft::Rdp::Dct::Channel::Class::Control",
            "Input" to "Microsoft::Rdp::Dct::Channel::Class::Input",
            "InputFeedback" to "Microsoft::Rdp::Dct::Channel::Class::Input Feedback",
            "TcpBase" to "Microsoft::Rdp::Dct::Channel::Class::TcpBase"
        )

        /**
         * Streamer type codes use values from 0x23 to 0x64.
         */
        val streamerTypes = hashMapOf(
            "Streamer" to 0x23,
            "Control" to 0x60,
            "ChannelControl" to 0x61,
            "UDPHandshake" to 0x64
        )

        val videoPayloadTypes = hashMapOf(
            "ServerHandshake" to 0x01,
            "ClientHandshake" to 0x02,
            "Control" to 0x03,
            "Data" to 0x04
        )

        /**
         * These hold the same codes as the video payload types, so a payload code only has meaning
         * together with its channel.
         */
        val audioPayloadType = hashMapOf(
            "ServerHandshake" to 0x01,
            "ClientHandshake" to 0x02,
            "Control" to 0x03,
            "Data" to 0x04
        )

        val frameTypes = hashMapOf(
            "ServerHandshake" to 0x01,
            "ClientHandshake" to 0x02,
            "FrameAck" to 0x03,
            "Frame" to 0x04
        )

        /**
         * These codes start at 0, unlike the payload and frame codes, which start at 1.
         */
        val channelMessageTypes = hashMapOf(
            "ClientHandshake" to 0x00,
            "ServerHandshake" to 0x01,
            "ChannelCreate" to 0x02,
            "ChannelOpen" to 0x03,
            "ChannelClose" to 0x04
        )

        val sessionMessageTypes = hashMapOf(
            "Unknown" to 0,
            "SessionInit" to 1,
            "SessionCreate" to 2,
            "SessionCreateResponse" to 3,
            "SessionDestroy" to 4,
            "VideoStatistics" to 5,
            "RealtimeTelemetry" to 6,
            "ChangeVideoQuality" to 7,
            "InitiateNetworkTest" to 8,
            "NetworkInformation" to 9,
            "NetworkTestResponse" to 10,
            "ControllerEvent" to 11
        )

        val deviceChangeTypes = hashMapOf(
            "Removed" to 0,
            "Added" to 1
        )

        /**
         * This map is private, so it can only be read inside the companion object.
         */
        private val sessionStates = hashMapOf(
            "Unknown" to 0,
            "Initializing" to 1,
            "Started" to 2,
            "Stopped" to 3,
            "Paused" to 4
        )

        /**
         * This map is private as well, so it is only reachable inside the companion object.
         */
        private val gamestreamMessageTypes = hashMapOf(
            "Unknown" to 0,
            "StartGameStream" to 1,
            "StopGameStream" to 2,
            "GameStreamState" to 3,
            "GameStreamEnabled" to 4,
            "GameStreamError" to 5,
            "Telemetry" to 6,
            "PreviewStatus" to 7
        )

        /**
         * Video codec codes run 0 to 2 in the order H264, YUV, RGB.
         */
        val videoCodecs = hashMapOf(
            "H264" to 0,
            "YUV" to 1,
            "RGB" to 2
        )

        /**
         * Audio codec codes run 0 to 2 in the order Opus, AAC, PCM.
         */
        val audioCodecs = hashMapOf(
            "Opus" to 0,
            "AAC" to 1,
            "PCM" to 2
        )
    }
}
