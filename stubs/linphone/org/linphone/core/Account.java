// Stand-in for the Linphone SDK's Account (org.linphone.core), for running the app on the JVM/Robolectric.
package org.linphone.core;

public class Account {
    private volatile AccountParams params;
    volatile RegistrationState state = RegistrationState.None;
    // The last state posted for delivery, which may still be waiting on the main looper.
    volatile RegistrationState postedState = RegistrationState.None;

    Account(AccountParams params) { this.params = params; }

    public AccountParams getParams() { return params; }
    /**
     * Only stores the params, while the SDK also applies them to registration.
     */
    public void setParams(AccountParams params) { this.params = params; }
    public RegistrationState getState() { return state; }
}
