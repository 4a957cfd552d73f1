// Stand-in for the Linphone SDK's TransportType (org.linphone.core), for running the app on the JVM/Robolectric.
package org.linphone.core;

public enum TransportType {
    Udp, Tcp, Tls, Dtls
}
