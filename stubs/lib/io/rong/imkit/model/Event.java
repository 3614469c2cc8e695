// Stand-in for RongCloud IMKit's Event: the received-message event delivered to open conversations.
package io.rong.imkit.model;

import io.rong.imlib.model.Message;

public class Event {
    public static class OnReceiveMessageEvent {
        private final Message message;

        public OnReceiveMessageEvent(Message message) {
            this.message = message;
        }

        public Message getMessage() {
            return message;
        }
    }
}
