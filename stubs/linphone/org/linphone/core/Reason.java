// Stand-in for the Linphone SDK's Reason (org.linphone.core), for running the app on the JVM/Robolectric.
package org.linphone.core;

/**
 * Far fewer reasons than Linphone's enum.
 */
public enum Reason {
    None, Declined, Busy, NotAnswered, Forbidden, NotFound, IOError, Unknown
}
