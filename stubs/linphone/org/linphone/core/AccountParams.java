// Stand-in for the Linphone SDK's AccountParams (org.linphone.core), for running the app on the JVM/Robolectric.
package org.linphone.core;

public class AccountParams {
    private Address identityAddress;
    private Address serverAddress;
    private boolean registerEnabled;
    private int expires = 3600;
    private boolean outboundProxyEnabled;
    private AVPFMode avpfMode = AVPFMode.Default;
    private NatPolicy natPolicy;

    public Address getIdentityAddress() { return identityAddress; }
    public void setIdentityAddress(Address address) { identityAddress = address; }
    public Address getServerAddress() { return serverAddress; }
    public void setServerAddress(Address address) { serverAddress = address; }
    public boolean isRegisterEnabled() { return registerEnabled; }
    public void setRegisterEnabled(boolean enabled) { registerEnabled = enabled; }
    public int getExpires() { return expires; }
    public void setExpires(int expires) { this.expires = expires; }
    public boolean isOutboundProxyEnabled() { return outboundProxyEnabled; }
    public void setOutboundProxyEnabled(boolean enabled) { outboundProxyEnabled = enabled; }
    public AVPFMode getAvpfMode() { return avpfMode; }
    public void setAvpfMode(AVPFMode mode) { avpfMode = mode; }
    public NatPolicy getNatPolicy() { return natPolicy; }
    public void setNatPolicy(NatPolicy policy) { natPolicy = policy; }

    @Override
    public AccountParams clone() {
        AccountParams p = new AccountParams();
        p.identityAddress = identityAddress;
        p.serverAddress = serverAddress;
        p.registerEnabled = registerEnabled;
        p.expires = expires;
        p.outboundProxyEnabled = outboundProxyEnabled;
        p.avpfMode = avpfMode;
        p.natPolicy = natPolicy;
        return p;
    }
}
