// Stand-in for the Linphone SDK's PayloadType (org.linphone.core), for running the app on the JVM/Robolectric.
package org.linphone.core;

public class PayloadType {
    private final String mimeType;
    private final int clockRate;
    private volatile boolean enabled = true;

    PayloadType(String mimeType, int clockRate) {
        this.mimeType = mimeType;
        this.clockRate = clockRate;
    }

    public String getMimeType() { return mimeType; }
    public int getClockRate() { return clockRate; }
    public void enable(boolean enabled) { this.enabled = enabled; }
    public boolean isEnabled() { return enabled; }
}
