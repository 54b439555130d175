package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * A stand-in for the real sites the app reads, for tests and the start runner only. stubs/hosts
 * (jdk.net.hosts.file) points the sites' host names at 127.0.0.1, where this serves HTTP on port 80
 * and HTTPS on port 443 and answers each request by its Host header from a small catalogue (video
 * hosts: VideoSites, music hosts: MusicSites). Unknown hosts and paths get 404.
 */
public final class SiteServer {

    private static final String STARTED = "standin.SiteServer.started";

    private SiteServer() {
    }

    /**
     * Starts both servers once per JVM (Robolectric's class loaders may load this class more than
     * once) and makes the JVM trust the HTTPS server's certificate.
     */
    public static synchronized void start() {
        if (System.getProperty(STARTED) != null) return;
        try {
            Map<String, Site> sites = new HashMap<>();
            VideoSites.register(sites);
            MusicSites.register(sites);
            Dispatcher dispatcher = new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    String host = String.valueOf(request.getHeader("Host")).replaceFirst(":\\d+$", "");
                    Site site = sites.get(host);
                    MockResponse response = site == null ? null : site.serve(request);
                    return response != null ? response : new MockResponse().setResponseCode(404);
                }
            };
            HeldCertificate.Builder certificate = new HeldCertificate.Builder().commonName("standin");
            for (String host : sites.keySet()) certificate.addSubjectAlternativeName(host);
            HeldCertificate held = certificate.addSubjectAlternativeName("localhost").build();
            trust(held);
            Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
            InetAddress local = InetAddress.getByName("127.0.0.1");
            MockWebServer http = new MockWebServer();
            http.setDispatcher(dispatcher);
            http.start(local, 80);
            MockWebServer https = new MockWebServer();
            https.setDispatcher(dispatcher);
            // HTTP/2 requests carry no Host header, which the dispatcher routes on.
            https.setProtocols(java.util.Collections.singletonList(okhttp3.Protocol.HTTP_1_1));
            https.useHttps(new HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory(), false);
            https.start(local, 443);
            System.setProperty(STARTED, "true");
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }

    /** Writes a trust store holding only the stand-in's certificate and makes it the JVM's default. */
    private static void trust(HeldCertificate held) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("standin", held.certificate());
        File file = File.createTempFile("standin", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, "standin".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }
}
