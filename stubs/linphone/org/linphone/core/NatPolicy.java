// Stand-in for the Linphone SDK's NatPolicy (org.linphone.core), for running the app on the JVM/Robolectric.
package org.linphone.core;

/**
 * Flags and server are only stored here; Linphone uses them for NAT traversal.
 */
public class NatPolicy {
    private volatile boolean iceEnabled;
    private volatile boolean turnEnabled;
    private volatile boolean upnpEnabled;
    private volatile boolean stunEnabled;
    private volatile String stunServer;

    public boolean isIceEnabled() { return iceEnabled; }
    public void setIceEnabled(boolean enabled) { iceEnabled = enabled; }
    public boolean isTurnEnabled() { return turnEnabled; }
    public void setTurnEnabled(boolean enabled) { turnEnabled = enabled; }
    public boolean isUpnpEnabled() { return upnpEnabled; }
    public void setUpnpEnabled(boolean enabled) { upnpEnabled = enabled; }
    public boolean isStunEnabled() { return stunEnabled; }
    public void setStunEnabled(boolean enabled) { stunEnabled = enabled; }
    public String getStunServer() { return stunServer; }
    public void setStunServer(String server) { stunServer = server; }
}
