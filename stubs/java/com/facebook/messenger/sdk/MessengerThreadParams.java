/* Stand-in for the Messenger SDK's thread parameters, read from the intent with which Messenger opens the app. */
package com.facebook.messenger.sdk;

public class MessengerThreadParams {
    public enum Origin { REPLY_FLOW, COMPOSE_FLOW, UNKNOWN }

    public final Origin origin;
    public final String threadToken;
    public final String metadata;
    public final String participants;

    MessengerThreadParams(Origin origin, String threadToken, String metadata, String participants) {
        this.origin = origin;
        this.threadToken = threadToken;
        this.metadata = metadata;
        this.participants = participants;
    }
}
