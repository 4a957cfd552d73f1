// Stand-in for the OTP sign-in server (https://auth-server.example): issues a 6-digit code for an
// operator and WhatsApp number, keeps it in an outbox that stands for WhatsApp, and hands out SIP
// credentials for the right code.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONException;
import org.json.JSONObject;

public final class AuthServer {
    private final SecureRandom random = new SecureRandom();
    /** WhatsApp number -> the last code sent to it. */
    private final Map<String, String> outbox = new ConcurrentHashMap<>();
    /** WhatsApp number -> the operator the code was asked for. */
    private final Map<String, String> operators = new ConcurrentHashMap<>();
    private int nextProviderId = 1001;

    /** What WhatsApp delivered to that number: the last code, or null. */
    public String codeSentTo(String whatsapp) {
        return outbox.get(whatsapp);
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            JSONObject in = new JSONObject(StubServers.body(ex));
            String operator = in.optString("operatorName");
            String whatsapp = in.optString("whatsapp");
            switch (ex.getRequestURI().getPath()) {
                case "/api/otp/request": request(ex, operator, whatsapp); break;
                case "/api/otp/verify": verify(ex, operator, whatsapp, in.optString("code")); break;
                default: StubServers.respond(ex, 404, "application/json", "{\"ok\":false,\"code\":\"NOT_FOUND\"}");
            }
        } catch (JSONException e) {
            StubServers.respond(ex, 400, "application/json", "{\"ok\":false,\"code\":\"BAD_REQUEST\"}");
        }
    }

    private void request(HttpExchange ex, String operator, String whatsapp) throws IOException, JSONException {
        if (operator.isBlank() || !whatsapp.matches("\\+\\d{7,15}")) {
            reply(ex, 400, fail("BAD_REQUEST", "Operador o número de WhatsApp inválido"));
            return;
        }
        outbox.put(whatsapp, String.format("%06d", random.nextInt(1_000_000)));
        operators.put(whatsapp, operator);
        String masked = whatsapp.substring(0, 3) + "*".repeat(whatsapp.length() - 7) + whatsapp.substring(whatsapp.length() - 4);
        reply(ex, 200, new JSONObject().put("ok", true).put("maskedNumber", masked));
    }

    private synchronized void verify(HttpExchange ex, String operator, String whatsapp, String code)
        throws IOException, JSONException {
        String sent = outbox.get(whatsapp);
        if (sent == null || !sent.equals(code) || !operator.equals(operators.get(whatsapp))) {
            reply(ex, 200, fail("INVALID_CODE", "Código incorrecto o vencido"));
            return;
        }
        outbox.remove(whatsapp);
        JSONObject creds = new JSONObject()
            .put("username", operator)
            .put("password", Long.toHexString(random.nextLong()))
            .put("domain", "127.0.0.1")
            .put("port", 5060)
            .put("transport", "UDP")
            .put("poolId", 1)
            .put("providerId", String.valueOf(nextProviderId++));
        reply(ex, 200, new JSONObject().put("ok", true).put("credentials", creds));
    }

    private static JSONObject fail(String code, String message) throws JSONException {
        return new JSONObject().put("ok", false).put("code", code).put("message", message);
    }

    private static void reply(HttpExchange ex, int status, JSONObject body) throws IOException {
        StubServers.respond(ex, status, "application/json", body.toString());
    }
}
