// Stand-in for the Linphone SDK's Call (org.linphone.core), for running the app on the JVM/Robolectric:
// state changes are posted by the Core to the main looper; no media flows.
package org.linphone.core;

import android.os.SystemClock;

public class Call {
    public enum State {
        Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, Connected, StreamsRunning,
        Pausing, Paused, Resuming, Error, End, Released
    }

    public enum Dir {
        Outgoing, Incoming
    }

    private final Core core;
    private final Dir dir;
    private final Address remoteAddress;
    private final Address toAddress;
    private final StringBuilder dtmfSent = new StringBuilder();
    private volatile AudioDevice outputAudioDevice;
    private volatile AudioDevice inputAudioDevice;
    private volatile boolean ending;
    volatile State state = State.Idle;
    volatile Reason reason = Reason.None;
    volatile long connectedAt = -1;
    volatile long endedAt = -1;

    Call(Core core, Dir dir, Address remoteAddress, Address toAddress) {
        this.core = core;
        this.dir = dir;
        this.remoteAddress = remoteAddress;
        this.toAddress = toAddress;
        this.outputAudioDevice = core.getOutputAudioDevice();
        this.inputAudioDevice = core.getInputAudioDevice();
    }

    public Dir getDir() { return dir; }
    public State getState() { return state; }
    public Address getRemoteAddress() { return remoteAddress; }
    public Address getToAddress() { return toAddress; }
    public Reason getReason() { return reason; }

    public int getDuration() {
        if (connectedAt < 0) return 0;
        long end = endedAt >= 0 ? endedAt : SystemClock.elapsedRealtime();
        return (int) ((end - connectedAt) / 1000);
    }

    public ErrorInfo getErrorInfo() { return new ErrorInfo(reason); }
    public CallStats getStats(StreamType type) { return type == StreamType.Audio ? new CallStats() : null; }
    public CallParams getCurrentParams() { return new CallParams(core.firstEnabledPayloadType()); }
    public AudioDevice getOutputAudioDevice() { return outputAudioDevice; }
    public void setOutputAudioDevice(AudioDevice device) { outputAudioDevice = device; }
    public AudioDevice getInputAudioDevice() { return inputAudioDevice; }
    public void setInputAudioDevice(AudioDevice device) { inputAudioDevice = device; }

    /**
     * In the SDK, accept, terminate, decline, pause and resume return an int status, and these
     * return nothing. If the call is already ending, or is not incoming for accept, the request is
     * skipped without any error.
     */
    public void accept() {
        if (ending || dir != Dir.Incoming) return;
        core.postCallState(this, State.Connected, "Connected", null);
        core.postCallState(this, State.StreamsRunning, "Streams running", null);
    }

    public void decline(Reason reason) { end(reason == null ? Reason.Declined : reason, "Call declined"); }
    public void terminate() { end(null, "Call ended"); }

    private void end(Reason reason, String message) {
        if (ending) return;
        ending = true;
        core.postCallState(this, State.End, message, reason);
        core.postCallState(this, State.Released, "Call released", null);
    }

    public void pause() {
        if (ending) return;
        core.postCallState(this, State.Pausing, "Pausing call", null);
        core.postCallState(this, State.Paused, "Call paused", null);
    }

    public void resume() {
        if (ending) return;
        core.postCallState(this, State.Resuming, "Resuming call", null);
        core.postCallState(this, State.StreamsRunning, "Streams running", null);
    }

    public void sendDtmf(char digit) {
        synchronized (dtmfSent) { dtmfSent.append(digit); }
    }

    /** Stand-in only: the DTMF digits sent so far, in order. */
    public String getDtmfSent() {
        synchronized (dtmfSent) { return dtmfSent.toString(); }
    }
}
