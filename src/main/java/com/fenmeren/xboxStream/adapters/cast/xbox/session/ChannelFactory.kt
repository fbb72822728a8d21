package com.fenmeren.xboxStream.adapters.cast.xbox.session

/**
 * The first matching class name wins; an unknown name yields null, so callers must handle null.
 */
fun createChannel(channelName: String, protocol: XboxSession, weight: Int, flags: LinkedHashMap<*, *>): BaseChannel? {


   return  if (channelName == OsEnum.channelClassNames["Video"]) {

       VideoChannel(protocol, weight, channelName, flags)
   } else if (channelName == OsEnum.channelClassNames["Audio"]) {

       AudioChannel(protocol, weight, channelName, flags)
   } else if (channelName == OsEnum.channelClassNames["ChatAudio"]) {

       ChatAudioChannel(protocol, weight, channelName, flags)
   } else if (channelName == OsEnum.channelClassNames["Input"]) {

       InputChannel(protocol, weight, channelName, flags)
   } else if (channelName == OsEnum.channelClassNames["InputFeedback"]) {

       InputFeedbackChannel(protocol, weight, channelName, flags)
   } else  if (channelName == OsEnum.channelClassNames["Control"]) {

       ControlChannel(protocol, weight, channelName, flags)
   } else {
       null
   }
}
