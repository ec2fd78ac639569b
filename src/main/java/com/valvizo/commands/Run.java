package com.valvizo.commands;

import com.branevia.rest.RestServletHolders;
import com.valvizo.cache.CacheManager;
import com.valvizo.connector.AgentToGTXInprocessClient;
import com.valvizo.nightlyprocess.NightlyProcessThread;
import com.valvizo.service.AgentService;
import com.valvizo.servlet.WebClientMessageServlet;
import com.valvizo.servlet.WebDispatchServlet;
import com.valvizo.sql.SqlWorkUnit;
import com.valvizo.system.SystemProperties;
import com.valvizo.types.XmlRpcType;
import com.valvizo.xmlrpc.GTXXmlRpcServlet;

import java.io.File;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The program's start, launched by Bootstrap: reads the settings, then creates and starts each
 * part of the server and the agent, and keeps the process up.
 */
public class Run {
    private static final Logger log = LoggerFactory.getLogger(Run.class);

    /** HTTP port of the web side (/netzcore); its HTTPS port is a setting. */
    public static final int WEB_PORT = 7777;
    /** HTTPS port of the agent service (/gtx/agent/service). */
    public static final int AGENT_SERVICE_PORT = 7770;

    public static void main(String[] args) throws Exception {
        SystemProperties settings = SystemProperties.getInstance();
        // The home directory also holds keystore.jks, which createWebServer reads for both HTTPS
        // connectors.
        log.info("Starting from {}", SystemProperties.getHomeDirectory().getAbsolutePath());
        // Startup is strictly sequential: an exception at any step ends main before a port is
        // opened, and the steps already done are not undone here.
        SqlWorkUnit.openDatabase();
        CacheManager.getInstance().initialize();
        NightlyProcessThread.getInstance().start();
        Server webServer = createWebServer(WEB_PORT, settings.getGTXClientTLSPort(), AGENT_SERVICE_PORT);
        // If start() fails, the agent service is never started.
        webServer.start();
        AgentService.start(new AgentToGTXInprocessClient());
        log.info("Started, GTX host {}", settings.getGTXHostname());
        // Blocks the main thread until the web server stops; main returns only then.
        webServer.join();
    }

    /**
     * The embedded web server: /netzcore on the HTTP and HTTPS web ports, /gtx on the agent
     * service's HTTPS port. A port of 0 takes a free one; a negative port is left out.
     */
    public static Server createWebServer(int httpPort, int httpsPort, int agentPort) {
        Server server = new Server();
        // One TLS context serves both HTTPS connectors, so the web and agent ports present the
        // same keystore certificate.
        SslContextFactory.Server tls = new SslContextFactory.Server();
        tls.setKeyStorePath(new File(SystemProperties.getHomeDirectory(), "keystore.jks").getAbsolutePath());
        tls.setKeyStorePassword(SystemProperties.getInstance().getKeystorePassword());
        // The connector names matter: a context's "@web" or "@agent" virtual host limits it to
        // connectors of that name. With tls null the connector speaks plain HTTP.
        addConnector(server, null, httpPort, "web");
        addConnector(server, tls, httpsPort, "web");
        addConnector(server, tls, agentPort, "agent");

        // Only this context keeps HTTP sessions.
        ServletContextHandler netzcore = new ServletContextHandler(ServletContextHandler.SESSIONS);
        netzcore.setContextPath("/netzcore");
        netzcore.setVirtualHosts(new String[] {"@web"});
        // the views that WebDispatchHandler shows
        netzcore.setBaseResource(Resource.newClassPathResource("/webapp"));
        netzcore.addServlet(WebDispatchServlet.class, "/dispatch");
        netzcore.addServlet(WebDispatchServlet.class, "/action/*");
        netzcore.addServlet(WebClientMessageServlet.class, "/webclient");
        netzcore.addServlet(new ServletHolder(new GTXXmlRpcServlet(
                CacheManager.getXmlRpcServerBeanCache().getServerBean(XmlRpcType.AgentToGTX))), "/xmlrpc");
        netzcore.addServlet(RestServletHolders.cloudPrinting(), "/cloudprinting/*");

        ServletContextHandler gtx = new ServletContextHandler();
        gtx.setContextPath("/gtx");
        gtx.setVirtualHosts(new String[] {"@agent"});
        gtx.addServlet(RestServletHolders.agentService(), "/agent/*");

        // NetZcom v4, where the cloud connectors call it: the agent service port, or the web port
        ServletContextHandler netZcom = new ServletContextHandler();
        netZcom.setContextPath("/netZcom");
        netZcom.setVirtualHosts(new String[] {"@web", "@agent"});
        netZcom.addServlet(RestServletHolders.netZcom(), "/rest/*");

        server.setHandler(new ContextHandlerCollection(netzcore, gtx, netZcom));
        return server;
    }

    private static void addConnector(Server server, SslContextFactory.Server tls, int port, String name) {
        // Port 0 passes through so Jetty binds a free port; createWebServer(0, -1, -1), for
        // example, gives one plain HTTP connector and nothing else.
        if (port < 0) {
            return;
        }
        ServerConnector connector = tls == null ? new ServerConnector(server) : new ServerConnector(server, tls);
        connector.setPort(port);
        connector.setName(name);
        server.addConnector(connector);
    }
}
