// Stand-in for the OAuth sign-in providers Plium's OAuth.kt talks to (Microsoft, Google), for trying
// and testing Plium on a machine without them. Not the real services: the authorize endpoint signs the
// user in at once under the login_hint address (no password page) and redirects back to the loopback
// redirect_uri with a code and the state; the token endpoint exchanges that code, checking the client,
// the redirect_uri and the PKCE verifier (S256), and issues access, refresh and id tokens; it renews an
// access token from a refresh token. Errors come back as the OAuth 2.0 error JSON (invalid_grant, ...).
//
//   java stubs/ConnexionOAuth.java 8092
//   GET /authorize?client_id=…&response_type=code&redirect_uri=…&code_challenge=…&code_challenge_method=S256&state=…
//   POST /token  (grant_type=authorization_code or refresh_token, form-encoded)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class ConnexionOAuth {
    record Code(String client, String redirect, String defi, String email, String scope, long fin) {}
    record Session(String client, String email, String scope) {}

    static final SecureRandom hasard = new SecureRandom();
    static final Map<String, Code> codes = new ConcurrentHashMap<>();
    static final Map<String, Session> rafraichissements = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8092;
        HttpServer serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        serveur.createContext("/", ConnexionOAuth::traiter);
        serveur.start();
        System.out.println("ConnexionOAuth écoute sur http://127.0.0.1:" + port);
    }

    static String jeton(int octets) {
        byte[] b = new byte[octets];
        hasard.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static Map<String, String> champs(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null) return m;
        for (String p : s.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    static void traiter(HttpExchange x) throws java.io.IOException {
        String chemin = x.getRequestURI().getPath();
        if (x.getRequestMethod().equals("GET") && (chemin.endsWith("/authorize") || chemin.endsWith("/auth"))) autoriser(x);
        else if (x.getRequestMethod().equals("POST") && chemin.endsWith("/token")) jetons(x);
        else repondre(x, 404, "{\"error\":\"not_found\"}");
    }

    static void autoriser(HttpExchange x) throws java.io.IOException {
        Map<String, String> p = champs(x.getRequestURI().getRawQuery());
        String retour = p.getOrDefault("redirect_uri", "");
        String hote;
        try { hote = URI.create(retour).getHost(); } catch (Exception e) { hote = null; }
        if (!retour.startsWith("http://") || !("localhost".equals(hote) || "127.0.0.1".equals(hote))) {
            repondre(x, 400, "{\"error\":\"invalid_request\",\"error_description\":\"redirect_uri must be a loopback http address\"}");
            return;
        }
        String erreur = !"code".equals(p.get("response_type")) ? "unsupported_response_type"
            : p.getOrDefault("client_id", "").isEmpty() || p.getOrDefault("code_challenge", "").isEmpty()
                || !"S256".equals(p.get("code_challenge_method")) ? "invalid_request" : null;
        String etat = p.containsKey("state") ? "&state=" + enc(p.get("state")) : "";
        String cible;
        if (erreur != null) {
            cible = retour + "?error=" + erreur + "&error_description=" + enc("client_id, response_type=code and an S256 code_challenge are required") + etat;
        } else {
            String email = p.getOrDefault("login_hint", "").isBlank() ? "utilisateur@example.org" : p.get("login_hint").trim();
            String code = jeton(24);
            codes.put(code, new Code(p.get("client_id"), retour, p.get("code_challenge"), email, p.getOrDefault("scope", ""), System.currentTimeMillis() + 600_000));
            System.out.println("connexion de " + email + " pour " + p.get("client_id"));
            cible = retour + "?code=" + enc(code) + etat;
        }
        x.getResponseHeaders().set("Location", cible);
        x.sendResponseHeaders(302, -1);
        x.close();
    }

    static void jetons(HttpExchange x) throws java.io.IOException {
        Map<String, String> f = champs(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String client = f.getOrDefault("client_id", "");
        switch (f.getOrDefault("grant_type", "")) {
            case "authorization_code" -> {
                Code c = codes.remove(f.getOrDefault("code", ""));
                String verificateur = f.getOrDefault("code_verifier", "");
                if (c == null || c.fin < System.currentTimeMillis()) { refus(x, "invalid_grant", "The authorization code is unknown, used or expired."); return; }
                if (!c.client.equals(client)) { refus(x, "invalid_grant", "The code was issued to another client."); return; }
                if (!c.redirect.equals(f.get("redirect_uri"))) { refus(x, "invalid_grant", "redirect_uri does not match the authorization request."); return; }
                if (!defi(verificateur).equals(c.defi)) { refus(x, "invalid_grant", "PKCE verification failed: code_verifier does not match code_challenge."); return; }
                String rafraichir = jeton(32);
                Session s = new Session(client, c.email, c.scope);
                rafraichissements.put(rafraichir, s);
                repondre(x, 200, corpsJetons(s, rafraichir, idToken(s)));
            }
            case "refresh_token" -> {
                Session s = rafraichissements.get(f.getOrDefault("refresh_token", ""));
                if (s == null || !s.client.equals(client)) { refus(x, "invalid_grant", "The refresh token is unknown or was issued to another client."); return; }
                repondre(x, 200, corpsJetons(s, null, null));
            }
            default -> refus(x, "unsupported_grant_type", "grant_type must be authorization_code or refresh_token.");
        }
    }

    static String defi(String verificateur) {
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(verificateur.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String corpsJetons(Session s, String rafraichir, String id) {
        return "{\"access_token\":\"" + jeton(32) + "\",\"token_type\":\"Bearer\",\"expires_in\":3600,\"scope\":\"" + s.scope.replace("\"", "")
            + "\"" + (rafraichir == null ? "" : ",\"refresh_token\":\"" + rafraichir + "\"")
            + (id == null ? "" : ",\"id_token\":\"" + id + "\"") + "}";
    }

    static String idToken(Session s) {
        Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
        long t = System.currentTimeMillis() / 1000;
        String corps = "{\"iss\":\"stand-in\",\"aud\":\"" + s.client.replace("\"", "") + "\",\"sub\":\"" + Integer.toHexString(s.email.hashCode())
            + "\",\"email\":\"" + s.email.replace("\"", "") + "\",\"iat\":" + t + ",\"exp\":" + (t + 3600) + "}";
        return b.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
            + b.encodeToString(corps.getBytes(StandardCharsets.UTF_8)) + ".";
    }

    static void refus(HttpExchange x, String erreur, String description) throws java.io.IOException {
        repondre(x, 400, "{\"error\":\"" + erreur + "\",\"error_description\":\"" + description + "\"}");
    }

    static void repondre(HttpExchange x, int code, String json) throws java.io.IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, b.length);
        try (var o = x.getResponseBody()) { o.write(b); }
    }
}
