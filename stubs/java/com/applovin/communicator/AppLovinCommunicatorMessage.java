/*
 * Stand-in for AppLovin's communicator message: a topic and a data bundle (for the
 * "max_revenue_events" topic the bundle carries revenue, network_name, ad_format, ...).
 */
package com.applovin.communicator;

import android.os.Bundle;

public class AppLovinCommunicatorMessage {
    public static int z;

    private final Bundle messageData;
    private final String topic;

    public AppLovinCommunicatorMessage(Bundle messageData, String topic) {
        this.messageData = messageData;
        this.topic = topic;
    }

    public Bundle getMessageData() {
        return messageData;
    }

    public String getTopic() {
        return topic;
    }
}
