// Stand-in for the Linphone SDK's LoggingService (org.linphone.core), for running the app on the JVM/Robolectric:
// keeps a level and forwards the stand-in's own log lines at or above it to the listeners.
package org.linphone.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LoggingService {
    private final List<LoggingServiceListener> listeners = new CopyOnWriteArrayList<>();
    private volatile LogLevel level = LogLevel.Message;

    public void setLogLevel(LogLevel level) { this.level = level; }

    public void addListener(LoggingServiceListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    void log(LogLevel at, String message) {
        if (at.ordinal() < level.ordinal()) return;
        for (LoggingServiceListener l : listeners) l.onLogMessageWritten(this, "liblinphone", at, message);
    }
}
