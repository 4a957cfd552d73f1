// Stand-in for the Linphone SDK's CallStats (org.linphone.core), for running the app on the JVM/Robolectric:
// no media flows, so every figure is zero.
package org.linphone.core;

public class CallStats {
    public float getDownloadBandwidth() { return 0f; }
    public float getUploadBandwidth() { return 0f; }
    public float getSenderInterarrivalJitter() { return 0f; }
    public float getRoundTripDelay() { return 0f; }
    public long getLatePacketsCumulativeNumber() { return 0L; }
    public float getLocalLossRate() { return 0f; }
}
