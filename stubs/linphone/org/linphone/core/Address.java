// Stand-in for the Linphone SDK's Address (org.linphone.core), for running the app on the JVM/Robolectric:
// parses sip:[user@]domain[:port][;params].
package org.linphone.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Address {
    private static final Pattern SIP_URI =
            Pattern.compile("^(sips?:)(?:([^@;]*)@)?([^@:;]+)(?::(\\d{1,5}))?(;.*)?$");

    private final String uri;
    private final String username;
    private final String domain;
    private final String params;

    private Address(String uri, String username, String domain, String params) {
        this.uri = uri;
        this.username = username;
        this.domain = domain;
        this.params = params;
    }

    static Address parse(String uri) {
        if (uri == null) return null;
        Matcher m = SIP_URI.matcher(uri.trim());
        if (!m.matches() || m.group(3).isBlank()) return null;
        String user = m.group(2) == null || m.group(2).isEmpty() ? null : m.group(2);
        return new Address(uri.trim(), user, m.group(3), m.group(5) == null ? "" : m.group(5));
    }

    public String getUsername() { return username; }
    public String getDomain() { return domain; }
    public String asString() { return uri; }
    public String asStringUriOnly() { return uri.substring(0, uri.length() - params.length()); }

    @Override
    public String toString() { return asString(); }
}
