// Stand-in for the Linphone SDK's CoreListenerStub (org.linphone.core), for running the app on the JVM/Robolectric.
package org.linphone.core;

/**
 * Only three callbacks here; Linphone's listener has many more.
 */
public class CoreListenerStub {
    public void onAccountRegistrationStateChanged(Core core, Account account, RegistrationState state, String message) { }

    public void onCallStateChanged(Core core, Call call, Call.State state, String message) { }

    public void onAudioDevicesListUpdated(Core core) { }
}
