// Stand-in for RongCloud's VoiceMessage (RC:VcMsg): the recording's duration in seconds, read from the message's JSON.
package io.rong.message;

import io.rong.imlib.model.MessageContent;

public class VoiceMessage extends MessageContent {
    private int duration;

    public int getDuration() {
        return duration;
    }
}
