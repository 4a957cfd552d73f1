// Stand-in for the Linphone SDK's AudioDevice (org.linphone.core), for running the app on the JVM/Robolectric.
package org.linphone.core;

public class AudioDevice {
    public enum Type {
        Unknown, Microphone, Earpiece, Speaker, Bluetooth, BluetoothA2DP, Telephony, AuxLine, GenericUsb, Headset, Headphones
    }

    public enum Capabilities {
        CapabilityRecord, CapabilityPlay, CapabilityAll
    }

    private final String deviceName;
    private final Type type;
    private final Capabilities capabilities;

    AudioDevice(String deviceName, Type type, Capabilities capabilities) {
        this.deviceName = deviceName;
        this.type = type;
        this.capabilities = capabilities;
    }

    public String getDeviceName() { return deviceName; }
    public Type getType() { return type; }

    public boolean hasCapability(Capabilities capability) {
        return capabilities == Capabilities.CapabilityAll || capabilities == capability;
    }

    @Override
    public String toString() { return deviceName + " (" + type + ")"; }
}
