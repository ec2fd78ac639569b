package com.valvizo;

import com.valvizo.cache.CacheManager;
import com.valvizo.commands.Run;
import com.valvizo.system.SystemProperties;

import java.io.File;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;

/** The program's own web server, as Run creates and starts it, for the tests that call it. */
public final class TestWebServer {
    private TestWebServer() {
    }

    /**
     * Starts Run's web server on the ports given (0 a free one, -1 none) after the caches, as Run
     * does, and makes HTTPS calls trust its certificate (home/keystore.jks).
     */
    public static Server start(int httpPort, int httpsPort, int agentPort) throws Exception {
        // The caches come first, as Run starts them before the server.
        CacheManager.getInstance().initialize();
        // Port 0 binds a free port, and -1 makes no connector.
        Server server = Run.createWebServer(httpPort, httpsPort, agentPort);
        server.start();
        trust(new File(SystemProperties.getHomeDirectory(), "keystore.jks"),
                SystemProperties.getInstance().getKeystorePassword());
        return server;
    }

    /** The address of the started connector of that name ("web" or "agent"), with or without TLS. */
    public static String url(Server server, String name, boolean tls) {
        for (Connector connector : server.getConnectors()) {
            // A TLS connector has an SslConnectionFactory. Both the name and TLS must match, since
            // one name may serve both kinds.
            boolean secure = connector.getConnectionFactory(SslConnectionFactory.class) != null;
            if (connector.getName().equals(name) && secure == tls) {
                // getLocalPort gives the port actually bound, even when 0 was asked for.
                return (tls ? "https" : "http") + "://localhost:" + ((ServerConnector) connector).getLocalPort();
            }
        }
        // Also thrown when the connector was not created, as for port -1.
        throw new IllegalArgumentException("No connector " + name);
    }

    /** Makes HttpsURLConnection trust the certificates of that key store (JKS or PKCS12) alone. */
    public static void trust(File keyStore, String password) throws Exception {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The key store type is detected from the file. These certificates replace the default
        // trust for every HttpsURLConnection in this JVM.
        trust.init(KeyStore.getInstance(keyStore, password.toCharArray()));
        SSLContext tls = SSLContext.getInstance("TLS");
        // No key managers, so the client presents no certificate.
        tls.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }
}
