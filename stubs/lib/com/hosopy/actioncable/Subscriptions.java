// Stand-in for the Action Cable client's (com.hosopy:actioncable-client-java) Subscriptions: the consumer's channel subscriptions.
package com.hosopy.actioncable;

import java.util.ArrayList;
import java.util.List;

public class Subscriptions {
    private final Consumer consumer;
    private final List<Subscription> subscriptions = new ArrayList<>();

    Subscriptions(Consumer consumer) {
        this.consumer = consumer;
    }

    /** Subscribes now if the consumer is connected, otherwise when it is. */
    public Subscription create(Channel channel) {
        Subscription subscription = new Subscription(consumer, channel);
        synchronized (subscriptions) {
            subscriptions.add(subscription);
        }
        consumer.subscribe(subscription);
        return subscription;
    }

    List<Subscription> all() {
        synchronized (subscriptions) {
            return new ArrayList<>(subscriptions);
        }
    }
}
