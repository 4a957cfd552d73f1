// Stand-in for the Linphone SDK's AuthInfo (org.linphone.core), for running the app on the JVM/Robolectric.
package org.linphone.core;

public class AuthInfo {
    private final String username;
    private final String password;

    AuthInfo(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() { return username; }
    public String getPassword() { return password; }
}
