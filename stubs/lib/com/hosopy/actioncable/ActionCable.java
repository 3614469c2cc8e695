// Stand-in for the Action Cable client (com.hosopy:actioncable-client-java): creates consumers.
package com.hosopy.actioncable;

import java.net.URI;

public class ActionCable {
    public static Consumer createConsumer(URI uri, Consumer.Options options) {
        return new Consumer(uri, options);
    }
}
