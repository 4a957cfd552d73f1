// Stand-in for the Linphone SDK's LogLevel (org.linphone.core), for running the app on the JVM/Robolectric.
package org.linphone.core;

public enum LogLevel {
    Debug, Trace, Message, Warning, Error, Fatal
}
