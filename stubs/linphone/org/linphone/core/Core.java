// Stand-in for the Linphone SDK's Core (org.linphone.core), for running the app on the JVM/Robolectric:
// registration and calls are simulated, and listeners are told on the main looper.
package org.linphone.core;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Core {
    private final List<CoreListenerStub> listeners = new CopyOnWriteArrayList<>();
    private final List<Account> accounts = new CopyOnWriteArrayList<>();
    private final List<AuthInfo> authInfos = new CopyOnWriteArrayList<>();
    private final List<Call> calls = new CopyOnWriteArrayList<>();
    private final Config config = new Config();
    private final NatPolicy natPolicy = new NatPolicy();
    private final PayloadType[] audioPayloadTypes = {
        new PayloadType("G729", 8000), new PayloadType("PCMU", 8000),
        new PayloadType("PCMA", 8000), new PayloadType("opus", 48000)
    };
    private final AudioDevice[] audioDevices = {
        new AudioDevice("Earpiece", AudioDevice.Type.Earpiece, AudioDevice.Capabilities.CapabilityPlay),
        new AudioDevice("Speaker", AudioDevice.Type.Speaker, AudioDevice.Capabilities.CapabilityPlay),
        new AudioDevice("Microphone", AudioDevice.Type.Microphone, AudioDevice.Capabilities.CapabilityRecord),
        new AudioDevice("Bluetooth Headset", AudioDevice.Type.Bluetooth, AudioDevice.Capabilities.CapabilityAll)
    };
    private volatile boolean autoIterateEnabled;
    private volatile boolean keepAliveEnabled;
    private volatile boolean ipv6Enabled = true;
    private volatile boolean micEnabled = true;
    private volatile String natAddress;
    private volatile Account defaultAccount;
    private volatile Call currentCall;
    private volatile AudioDevice outputAudioDevice = audioDevices[0];
    private volatile AudioDevice inputAudioDevice = audioDevices[2];
    // Bumped by stop() so notifications still queued from before are dropped.
    private volatile int generation;

    Core() { }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static void log(String message) {
        Factory.instance().getLoggingService().log(LogLevel.Message, message);
    }

    public boolean isAutoIterateEnabled() { return autoIterateEnabled; }
    public void setAutoIterateEnabled(boolean enabled) { autoIterateEnabled = enabled; }
    public boolean isKeepAliveEnabled() { return keepAliveEnabled; }
    public void setKeepAliveEnabled(boolean enabled) { keepAliveEnabled = enabled; }

    /**
     * setUserAgent ignores both arguments in this stub, while Linphone puts them into the
     * User-Agent header of its SIP messages.
     */
    public void setUserAgent(String name, String version) { }

    public Config getConfig() { return config; }
    public boolean isIpv6Enabled() { return ipv6Enabled; }
    public void setIpv6Enabled(boolean enabled) { ipv6Enabled = enabled; }
    public NatPolicy getNatPolicy() { return natPolicy; }
    public String getStunServer() { return natPolicy.getStunServer(); }

    /**
     * Both port setters ignore their arguments in this stub, unlike Linphone, which binds its
     * audio RTP streams to the given ports.
     */
    public void setAudioPortRange(int min, int max) { }
    public void setAudioPort(int port) { }

    public PayloadType[] getAudioPayloadTypes() { return audioPayloadTypes.clone(); }

    PayloadType firstEnabledPayloadType() {
        for (PayloadType pt : audioPayloadTypes) {
            if (pt.isEnabled()) return pt;
        }
        return null;
    }

    public void addListener(CoreListenerStub listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(CoreListenerStub listener) { listeners.remove(listener); }
    /**
     * start() only logs in this stub, while Linphone's start() begins its network and media
     * processing.
     */
    public void start() { log("Core started"); }

    /** Drops every call without notifications; pending notifications are discarded. */
    public void stop() {
        generation++;
        calls.clear();
        currentCall = null;
        for (Account a : accounts) {
            a.state = RegistrationState.None;
            a.postedState = RegistrationState.None;
        }
        log("Core stopped");
    }

    public void setNatAddress(String address) { natAddress = address; }
    public String getNatAddress() { return natAddress; }

    public void addAuthInfo(AuthInfo info) {
        if (info != null) authInfos.add(info);
    }

    public void clearAllAuthInfo() { authInfos.clear(); }
    public AccountParams createAccountParams() { return new AccountParams(); }
    public Account createAccount(AccountParams params) { return new Account(params); }

    public void addAccount(Account account) {
        if (accounts.contains(account)) return;
        accounts.add(account);
        if (account.getParams().isRegisterEnabled()) register(account);
    }

    public void removeAccount(Account account) {
        accounts.remove(account);
        if (defaultAccount == account) defaultAccount = null;
    }

    public void clearAccounts() {
        accounts.clear();
        defaultAccount = null;
    }

    public Account getDefaultAccount() { return defaultAccount; }
    public void setDefaultAccount(Account account) { defaultAccount = account; }

    public void refreshRegisters() {
        for (Account a : accounts) {
            if (a.getParams().isRegisterEnabled()) {
                register(a);
            } else if (a.postedState == RegistrationState.Ok || a.postedState == RegistrationState.Progress) {
                postRegistration(a, RegistrationState.Cleared, "Registration cleared");
            }
        }
    }

    /**
     * No REGISTER leaves this stub: it reports Ok only when an AuthInfo has the identity's
     * username and a non-empty password, and otherwise 401; Linphone asks the server instead.
     */
    private void register(Account account) {
        postRegistration(account, RegistrationState.Progress, "Registration in progress");
        if (hasCredentials(account)) postRegistration(account, RegistrationState.Ok, "Registration successful");
        else postRegistration(account, RegistrationState.Failed, "401 Unauthorized");
    }

    private boolean hasCredentials(Account account) {
        Address identity = account.getParams().getIdentityAddress();
        if (identity == null || identity.getUsername() == null) return false;
        for (AuthInfo info : authInfos) {
            String password = info.getPassword();
            if (identity.getUsername().equals(info.getUsername()) && password != null && !password.isEmpty()) return true;
        }
        return false;
    }

    private void postRegistration(Account account, RegistrationState state, String message) {
        int gen = generation;
        account.postedState = state;
        post(() -> {
            if (gen != generation || !accounts.contains(account)) return;
            account.state = state;
            for (CoreListenerStub l : listeners) l.onAccountRegistrationStateChanged(this, account, state, message);
        });
    }

    /**
     * applyInternationalPrefix is ignored here and the text goes straight to Address.parse.
     */
    public Address interpretUrl(String url, boolean applyInternationalPrefix) { return Address.parse(url); }

    /**
     * The call always reaches StreamsRunning in this stub, with no remote party answering, unlike
     * Linphone, where the callee must accept first.
     */
    public Call inviteAddress(Address address) {
        if (address == null) return null;
        Call call = new Call(this, Call.Dir.Outgoing, address, address);
        calls.add(call);
        currentCall = call;
        postCallState(call, Call.State.OutgoingInit, "Starting outgoing call", null);
        postCallState(call, Call.State.OutgoingProgress, "Outgoing call in progress", null);
        postCallState(call, Call.State.Connected, "Connected", null);
        postCallState(call, Call.State.StreamsRunning, "Streams running", null);
        return call;
    }

    /** Stand-in only: the network rings this phone from fromUri for the destination toUri (the INVITE's To). */
    public Call receiveCall(String fromUri, String toUri) {
        Address remote = Address.parse(fromUri);
        Address to = Address.parse(toUri);
        if (remote == null || to == null) throw new IllegalArgumentException("Not a SIP address: " + fromUri + ", " + toUri);
        Call call = new Call(this, Call.Dir.Incoming, remote, to);
        calls.add(call);
        currentCall = call;
        postCallState(call, Call.State.IncomingReceived, "Incoming call", null);
        return call;
    }

    void postCallState(Call call, Call.State state, String message, Reason reason) {
        int gen = generation;
        post(() -> {
            if (gen != generation) return;
            if (reason != null) call.reason = reason;
            call.state = state;
            if (state == Call.State.Connected && call.connectedAt < 0) call.connectedAt = SystemClock.elapsedRealtime();
            if (state == Call.State.End) {
                call.endedAt = SystemClock.elapsedRealtime();
                calls.remove(call);
                if (currentCall == call) currentCall = null;
            }
            for (CoreListenerStub l : listeners) l.onCallStateChanged(this, call, state, message);
        });
    }

    public Call getCurrentCall() { return currentCall; }
    public Call[] getCalls() { return calls.toArray(new Call[0]); }
    public boolean isMicEnabled() { return micEnabled; }
    public void setMicEnabled(boolean enabled) { micEnabled = enabled; }
    public AudioDevice[] getAudioDevices() { return audioDevices.clone(); }
    public AudioDevice getOutputAudioDevice() { return outputAudioDevice; }
    public void setOutputAudioDevice(AudioDevice device) { outputAudioDevice = device; }
    public AudioDevice getInputAudioDevice() { return inputAudioDevice; }
    public void setInputAudioDevice(AudioDevice device) { inputAudioDevice = device; }
}
