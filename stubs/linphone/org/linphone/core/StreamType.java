// Stand-in for the Linphone SDK's StreamType (org.linphone.core), for running the app on the JVM/Robolectric.
package org.linphone.core;

public enum StreamType {
    Audio, Video, Text, Unknown
}
