// Stand-in for the Linphone SDK's AVPFMode (org.linphone.core), for running the app on the JVM/Robolectric.
package org.linphone.core;

public enum AVPFMode {
    Default, Disabled, Enabled
}
