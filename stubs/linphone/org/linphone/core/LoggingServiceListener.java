// Stand-in for the Linphone SDK's LoggingServiceListener (org.linphone.core), for running the app on the JVM/Robolectric.
package org.linphone.core;

public interface LoggingServiceListener {
    void onLogMessageWritten(LoggingService logService, String domain, LogLevel level, String message);
}
