// Stand-in for the Linphone SDK's RegistrationState (org.linphone.core), for running the app on the JVM/Robolectric.
package org.linphone.core;

public enum RegistrationState {
    None, Progress, Ok, Cleared, Failed
}
