// Stand-in for the Linphone SDK's ErrorInfo (org.linphone.core), for running the app on the JVM/Robolectric:
// derived from the call's Reason.
package org.linphone.core;

public class ErrorInfo {
    private final Reason reason;

    ErrorInfo(Reason reason) { this.reason = reason; }

    public String getProtocol() { return "SIP"; }

    /**
     * The code comes only from the Reason, so unlisted reasons give 500.
     */
    public int getProtocolCode() {
        switch (reason) {
            case Declined: return 603;
            case Busy: return 486;
            case NotAnswered: return 408;
            case Forbidden: return 403;
            case NotFound: return 404;
            case None: return 0;
            default: return 500;
        }
    }

    public String getPhrase() { return reason == Reason.None ? null : reason.name(); }
    public Reason getReason() { return reason; }
    public String getWarnings() { return null; }
}
