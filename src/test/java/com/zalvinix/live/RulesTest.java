package com.zalvinix.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;

/** The rules the jobs rest on, against a server that answers as an older or failing one would. */
public class RulesTest extends AppTest {

    /** An HTTPS server on this machine answering "path" or "path?form" with "code body"; 404 else. */
    private static HttpsServer older(Map<String, String> replies) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/server.p12")) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", x -> {
            String form = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String r = replies.getOrDefault(x.getRequestURI().getPath() + (form.isEmpty() ? "" : "?" + form), "404 {}");
            byte[] body = r.substring(4).getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(Integer.parseInt(r.substring(0, 3)), body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        s.start();
        return s;
    }

    @Test
    public void claimTriesEachFreeChannelWhenAutoIsRefused() throws Exception {
        HttpsServer s = older(Map.of(
                "/api/claim?channel=auto", "400 {\"error\":\"unknown channel\"}",
                "/api/pool", "200 {\"pool\":[{\"channelId\":\"a\",\"status\":\"LIVE\"},"
                        + "{\"channelId\":\"b\",\"status\":\"FREE\"},{\"channelId\":\"c\",\"status\":\"FREE\"}]}",
                "/api/claim?channel=b", "409 {\"error\":\"taken\"}",
                "/api/claim?channel=c", "200 {\"channelId\":\"c\",\"streamKey\":\"kc\"}"));
        try {
            Method claim = LiveActivity.class.getDeclaredMethod("claimFree", String.class, String.class);
            claim.setAccessible(true);
            Api.Result r = (Api.Result) claim.invoke(null, "localhost:" + s.getAddress().getPort(), "t");
            assertEquals(200, r.code);
            assertEquals("kc", r.json().optString("streamKey"));
        } finally {
            s.stop(0);
        }
    }

    @Test
    public void titleIsCarriedInTheStreamUrl() throws Exception {
        ownServer(OWN, "key");
        LiveActivity a = live();
        Method q = LiveActivity.class.getDeclaredMethod("titleQuery", String.class);
        q.setAccessible(true);
        assertEquals("", q.invoke(a, "k"));
        prefs().edit().putString("title", "Live & loud: a title that runs past forty characters").apply();
        assertEquals("?title=Live+%26+loud%3A+a+title+that+runs+past+fort", q.invoke(a, "k"));
        assertEquals("&title=Live+%26+loud%3A+a+title+that+runs+past+fort", q.invoke(a, "k?x=1"));
    }

    @Test
    public void apiRepliesOnErrorsAndFailedConnections() throws Exception {
        Api.Result none = Api.get("localhost:1", "/api/me", null);
        assertTrue(none.error().startsWith("Could not reach the server"));
        assertEquals(0, none.json().length());
        assertEquals("Please sign in", Api.get("localhost", "/api/me", "nobody").error());
        HttpsServer s = older(Map.of("/plain", "500 oops"));
        try {
            String host = "localhost:" + s.getAddress().getPort();
            Api.Result plain = Api.get(host, "/plain", null);
            assertEquals("The server answered 500", plain.error());
            assertEquals(0, plain.json().length());

            signUp();
            prefs().edit().putString("host", host).apply();
            SettingsActivity settings = start(SettingsActivity.class);
            click(settings, "Advanced settings");
            awaitText(settings, "This server does not offer \"Also stream to\" yet.");
        } finally {
            s.stop(0);
        }
    }
}
