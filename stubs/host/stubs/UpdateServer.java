// Stand-in for the update server (https://updates.example/download/): version.json describes the
// release it holds and app.apk serves that release's bytes (404 when it holds none).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;

public final class UpdateServer {
    private volatile int versionCode = 20;
    private volatile String versionName = "2.0";
    private volatile byte[] apk;

    /** The release this server offers; a null apk makes the download fail. */
    public void setRelease(int versionCode, String versionName, byte[] apk) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.apk = apk;
    }

    void handle(HttpExchange ex) throws IOException {
        switch (ex.getRequestURI().getPath()) {
            case "/download/version.json":
                StubServers.respond(ex, 200, "application/json", "{\"versionCode\":" + versionCode
                    + ",\"versionName\":\"" + versionName + "\",\"url\":\"https://updates.example/download/app.apk\"}");
                break;
            case "/download/app.apk":
                byte[] bytes = apk;
                if (bytes == null) StubServers.respond(ex, 404, "text/plain", "no release");
                else StubServers.respond(ex, 200, "application/vnd.android.package-archive", bytes);
                break;
            default:
                StubServers.respond(ex, 404, "text/plain", "not found");
        }
    }
}
