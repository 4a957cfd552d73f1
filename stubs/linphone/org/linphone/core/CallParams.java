// Stand-in for the Linphone SDK's CallParams (org.linphone.core), for running the app on the JVM/Robolectric.
package org.linphone.core;

public class CallParams {
    private final PayloadType usedAudioPayloadType;

    CallParams(PayloadType usedAudioPayloadType) { this.usedAudioPayloadType = usedAudioPayloadType; }

    public PayloadType getUsedAudioPayloadType() { return usedAudioPayloadType; }
}
