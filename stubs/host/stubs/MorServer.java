// Stand-in for the MOR billing server (http:// and https://{domain}/billing/): operator creation,
// provider on/off, today's stats computed from the call records it holds, the pools' blacklists,
// each operator's settings, and crash.php keeping every report with its X-Device header. It notes
// the path of each request that came over plain HTTP.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class MorServer {
    public static final String API_SECRET = "API_SECRET_PLACEHOLDER";
    static final String OPERATOR_SALT = "<HASH_SALT>";

    /** One of today's calls: who took it, for which provider, billed seconds, answered or not. */
    public record CallRecord(String username, String providerId, int billsec, boolean answered) { }

    public record CrashReport(String device, String body) { }

    public record OperatorSettings(double ratePerMinute, String codec) { }

    /** Operator code -> its provider id. */
    public final Map<String, String> operators = new ConcurrentHashMap<>();
    /** Provider id -> active. */
    public final Map<String, Boolean> providers = new ConcurrentHashMap<>();
    /** Pool id -> blacklisted numbers. */
    public final Map<String, Set<String>> blacklists = new ConcurrentHashMap<>();
    /** Operator username -> its settings. */
    public final Map<String, OperatorSettings> settings = new ConcurrentHashMap<>();
    public final List<CallRecord> calls = new CopyOnWriteArrayList<>();
    public final List<CrashReport> crashes = new CopyOnWriteArrayList<>();
    public final AtomicInteger statsRequests = new AtomicInteger();
    /** Paths of the requests that came over plain HTTP. */
    public final List<String> plainHttp = new CopyOnWriteArrayList<>();
    /** The secret the hashes are checked with; another value makes every hashed call refused. */
    public volatile String secret = API_SECRET;
    private int nextProviderId = 2001;

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!(ex instanceof HttpsExchange)) plainHttp.add(path);
        if (path.equals("/billing/crash.php")) {
            crashes.add(new CrashReport(ex.getRequestHeaders().getFirst("X-Device"), StubServers.body(ex)));
            StubServers.respond(ex, 200, "text/plain", "OK");
            return;
        }
        Map<String, String> f = StubServers.form(ex);
        String reply;
        switch (path) {
            case "/billing/api/operator_create": reply = createOperator(f); break;
            case "/billing/api/provider_update": reply = updateProvider(f); break;
            case "/billing/api/stats_today": reply = statsToday(f); break;
            case "/billing/api/blacklist_add": reply = addToBlacklist(f); break;
            case "/billing/api/operator_settings": reply = operatorSettings(f); break;
            default:
                StubServers.respond(ex, 404, "text/xml", "<error>Not found</error>");
                return;
        }
        StubServers.respond(ex, 200, "text/xml", reply);
    }

    private synchronized String createOperator(Map<String, String> f) {
        String code = f.getOrDefault("codigo", "");
        if (!sha1(f.getOrDefault("nombre", "") + OPERATOR_SALT).equals(f.get("hash"))) return "<error>Hash inválido</error>";
        if (code.isBlank()) return "<error>Falta el código del operador</error>";
        if (operators.containsKey(code)) return "<error>El operador ya existe</error>";
        String providerId = String.valueOf(nextProviderId++);
        operators.put(code, providerId);
        String password = UUID.randomUUID().toString().substring(0, 12);
        return "<page><operator_name>" + code + "</operator_name><password>" + password
            + "</password><pool_id>1</pool_id><provider_id>" + providerId + "</provider_id></page>";
    }

    private String updateProvider(Map<String, String> f) {
        String id = f.getOrDefault("provider_id", "");
        if (!sha1(id + secret).equals(f.get("hash"))) return "<error>Hash inválido</error>";
        boolean active = "1".equals(f.get("active"));
        providers.put(id, active);
        return "<status><success>Provider " + id + (active ? " activado" : " desactivado") + "</success></status>";
    }

    private String statsToday(Map<String, String> f) {
        statsRequests.incrementAndGet();
        String username = f.getOrDefault("username", "");
        String providerId = f.get("provider_id");
        if (!sha1((providerId != null ? providerId : username) + secret).equals(f.get("hash"))) {
            return "<error>Hash inválido</error>";
        }
        List<CallRecord> mine = new ArrayList<>();
        for (CallRecord c : calls) {
            if (providerId != null ? providerId.equals(c.providerId()) : username.equals(c.username())) mine.add(c);
        }
        int answered = 0, answeredSec = 0, billsec = 0;
        for (CallRecord c : mine) {
            billsec += c.billsec();
            if (c.answered()) { answered++; answeredSec += c.billsec(); }
        }
        int acd = answered == 0 ? 0 : answeredSec / answered;
        double asr = mine.isEmpty() ? 0.0 : answered * 100.0 / mine.size();
        return String.format(Locale.US, "<stats><total>%d</total><answered>%d</answered><acd>%d</acd>"
            + "<asr>%.1f</asr><billsec>%d</billsec></stats>", mine.size(), answered, acd, asr, billsec);
    }

    private String addToBlacklist(Map<String, String> f) {
        String number = f.getOrDefault("number", "");
        if (!sha1(number + secret).equals(f.get("hash"))) return "<error>Hash inválido</error>";
        blacklists.computeIfAbsent(f.getOrDefault("pool_id", ""), k -> ConcurrentHashMap.newKeySet()).add(number);
        return "<status><success>Número agregado</success></status>";
    }

    private String operatorSettings(Map<String, String> f) {
        String username = f.getOrDefault("username", "");
        if (!sha1(username + secret).equals(f.get("hash"))) return "<error>Hash inválido</error>";
        OperatorSettings s = settings.get(username);
        if (s == null) return "<error>Operador desconocido</error>";
        return String.format(Locale.US, "<settings><rate>%s</rate><codec>%s</codec></settings>", s.ratePerMinute(), s.codec());
    }

    static String sha1(String input) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(input.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
