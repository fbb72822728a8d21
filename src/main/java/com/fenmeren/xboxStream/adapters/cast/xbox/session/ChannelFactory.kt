/*
 * Maps a channel name to a new channel object by comparing it against the names
 * OsEnum.channelClassNames holds for Video, Audio, ChatAudio, Input, InputFeedback and Control,
 * passing the session, id and flags unchanged to the chosen constructor.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.session

fun createChannel(channelName: String, protocol: XboxSession, channelId: Int, flags: LinkedHashMap<*, *>): BaseChannel? {


   return  if (channelName == OsEnum.channelClassNames["Video"]) {

       VideoChannel(protocol, channelId, channelName, flags)
   } else if (channelName == OsEnum.channelClassNames["Audio"]) {

       AudioChannel(protocol, channelId, channelName, flags)
   } else if (channelName == OsEnum.channelClassNames["ChatAudio"]) {

       ChatAudioChannel(protocol, channelId, channelName, flags)
   } else if (channelName == OsEnum.channelClassNames["Input"]) {

       InputChannel(protocol, channelId, channelName, flags)
   } else if (channelName == OsEnum.channelClassNames["InputFeedback"]) {

       InputFeedbackChannel(protocol, channelId, channelName, flags)
   } else  if (channelName == OsEnum.channelClassNames["Control"]) {

       ControlChannel(protocol, channelId, channelName, flags)
   } else {
       // Any unmatched name yields null, so callers must handle unknown channels.
       null
   }
}
