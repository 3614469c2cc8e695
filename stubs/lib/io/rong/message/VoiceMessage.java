// Stand-in for RongCloud's VoiceMessage (RC:VcMsg): the recording's uri and duration in seconds.
package io.rong.message;

import android.net.Uri;

import io.rong.imlib.model.MessageContent;

public class VoiceMessage extends MessageContent {
    private final String uri;
    private final int duration;

    private VoiceMessage(String uri, int duration) {
        this.uri = uri;
        this.duration = duration;
    }

    public static VoiceMessage obtain(Uri uri, int duration) {
        return new VoiceMessage(uri.toString(), duration);
    }

    public int getDuration() {
        return duration;
    }
}
