// Stand-in for the Linphone SDK's Factory (org.linphone.core), for running the app on the JVM/Robolectric.
package org.linphone.core;

public class Factory {
    private static final Factory INSTANCE = new Factory();
    private final LoggingService loggingService = new LoggingService();

    private Factory() { }

    public static Factory instance() { return INSTANCE; }

    public void setDebugMode(boolean enable, String tag) { }

    public LoggingService getLoggingService() { return loggingService; }

    public Core createCore(String configPath, String factoryConfigPath, android.content.Context context) {
        return new Core();
    }

    /**
     * Keeps only username and password; Linphone also keeps userid, ha1, realm and domain.
     */
    public AuthInfo createAuthInfo(String username, String userid, String password, String ha1, String realm, String domain) {
        return new AuthInfo(username, password);
    }

    public Address createAddress(String address) { return Address.parse(address); }
}
