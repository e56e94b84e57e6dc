/*
 * Stand-in for the log-shipping service's logback appender (com.logentries.logback.LogentriesAppender).
 * No network: each event it is handed is kept as the line it would ship, "<token> <line from the layout>".
 */
package com.logentries.logback;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Layout;
import ch.qos.logback.core.UnsynchronizedAppenderBase;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LogentriesAppender extends UnsynchronizedAppenderBase<ILoggingEvent> {
    public static final List<String> lines = new CopyOnWriteArrayList<>();
    private String token;
    private Layout<ILoggingEvent> layout;

    public void setToken(String token) {
        this.token = token;
    }

    public void setLayout(Layout<ILoggingEvent> layout) {
        this.layout = layout;
    }

    @Override
    protected void append(ILoggingEvent event) {
        lines.add(token + " " + layout.doLayout(event));
    }
}
