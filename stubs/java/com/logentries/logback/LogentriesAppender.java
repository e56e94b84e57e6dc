/*
 * Stand-in for the log-shipping service's logback appender (com.logentries.logback.LogentriesAppender).
 * No network: each event it is handed is kept as the line it would ship, "<token> <message>".
 */
package com.logentries.logback;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.UnsynchronizedAppenderBase;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LogentriesAppender extends UnsynchronizedAppenderBase<ILoggingEvent> {
    public static final List<String> lines = new CopyOnWriteArrayList<>();
    private String token;

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    protected void append(ILoggingEvent event) {
        lines.add(token + " " + event.getFormattedMessage());
    }
}
