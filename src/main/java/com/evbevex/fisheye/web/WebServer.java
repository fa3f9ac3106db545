package com.evbevex.fisheye.web;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.Bind;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.Ajp13ServerType;
import com.evbevex.fisheye.config1.HttpServerType;
import com.evbevex.fisheye.config1.SslServerType;
import com.evbevex.fisheye.config1.WebServerType;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.web.jetty.FishEyeWebApplicationContext;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.ajp.Ajp13SocketConnector;
import org.eclipse.jetty.server.AbstractConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.server.ssl.SslSelectChannelConnector;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.webapp.WebAppClassLoader;

/**
 * The embedded Jetty server: one connector for each of the configured http, ssl and ajp13
 * listeners, serving the web application from AppConfig.getWebAppLocation() under the
 * configured context path.
 */
public class WebServer {
    private final Server server = new Server();
    private final List<String> descs = new ArrayList<String>();

    public WebServer() throws IOException {
        RootConfig rootConfig = AppConfig.getsConfig();
        WebServerType ws = rootConfig.getConfig().getWebServer();
        String context = rootConfig.getContextPath();

        QueuedThreadPool pool = new QueuedThreadPool();
        // An unset minimum or maximum leaves QueuedThreadPool's own default in place.
        if (ws.isSetMinThreads()) {
            pool.setMinThreads(ws.getMinThreads().intValue());
        }
        if (ws.isSetMaxThreads()) {
            pool.setMaxThreads(ws.getMaxThreads().intValue());
        }
        server.setThreadPool(pool);

        // The listeners are independent, so any combination may be present. Each one adds a
        // connector in the order http, https, ajp13, and that is also the order getDesc reports.
        if (ws.isSetHttp()) {
            HttpServerType http = ws.getHttp();
            addConnector(new SelectChannelConnector(), "http", http.getBind(), context);
        }
        if (ws.isSetSsl()) {
            SslServerType ssl = ws.getSsl();
            SslSelectChannelConnector connector = new SslSelectChannelConnector();
            // The keystore path is always set; the keystore password, truststore and truststore
            // password are set only when the configuration sets them.
            connector.getSslContextFactory().setKeyStorePath(ssl.getKeystore());
            if (ssl.isSetKeystorePassword()) {
                connector.getSslContextFactory().setKeyStorePassword(ssl.getKeystorePassword());
            }
            if (ssl.isSetTruststore()) {
                connector.getSslContextFactory().setTrustStore(ssl.getTruststore());
            }
            if (ssl.isSetTruststorePassword()) {
                connector.getSslContextFactory().setTrustStorePassword(ssl.getTruststorePassword());
            }
            addConnector(connector, "https", ssl.getBind(), context);
        }
        if (ws.isSetAjp13()) {
            Ajp13ServerType ajp13 = ws.getAjp13();
            addConnector(new Ajp13SocketConnector(), "ajp13", ajp13.getBind(), context);
        }

        HandlerCollection handlers = new HandlerCollection();
        FishEyeWebApplicationContext webapp = new FishEyeWebApplicationContext(handlers,
                AppConfig.getWebAppLocation().getAbsolutePath(), context.length() == 0 ? "/" : context);
        // Loads parent-first, so classes on the server class path win over copies inside the web
        // application.
        webapp.setParentLoaderPriority(true);
        // The pages' compiler and tag library lookup read the class path from the web
        // application's parent class loaders, so the parent is one that lists it.
        webapp.setClassLoader(new WebAppClassLoader(new URLClassLoader(classPathUrls(), WebServer.class.getClassLoader()), webapp));
        // Limits the container jars scanned for tag library descriptors to names containing
        // "taglibs" or "jstl".
        webapp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/[^/]*(taglibs|jstl)[^/]*\\.jar$");
        server.setHandler(handlers);
        // Registers a JVM shutdown hook, so the server stops when the process exits.
        server.setStopAtShutdown(true);
        Logs.APP_LOG.debug("web application at " + AppConfig.getWebAppLocation());
    }

    /**
     * Turns each java.class.path entry into a file URL. An entry that cannot be made a URL is
     * logged and skipped, so startup does not fail because of it.
     */
    private static URL[] classPathUrls() {
        List<URL> urls = new ArrayList<URL>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            try {
                urls.add(new File(entry).toURI().toURL());
            } catch (MalformedURLException e) {
                Logs.APP_LOG.debug("class path entry left out: " + entry, e);
            }
        }
        return urls.toArray(new URL[urls.size()]);
    }

    private void addConnector(AbstractConnector connector, String scheme, String bindText, String context)
            throws UnknownHostException {
        Bind bind = Bind.parse(bindText, null, -1);
        // With no host in the bind, no host is set on the connector, so it listens on all
        // interfaces; the description shows "*" for this case.
        if (bind.getHost() != null) {
            // fails here, not at start, for an unknown host
            connector.setHost(InetAddress.getByName(bind.getHost()).getHostAddress());
        }
        connector.setPort(bind.getPort());
        server.addConnector(connector);
        descs.add(scheme + "://" + (bind.getHost() == null ? "*" : bind.getHost()) + ":" + bind.getPort() + context);
    }

    public void start() throws Exception {
        server.start();
    }

    /**
     * Exceptions from stopping are logged and swallowed, so a caller's shutdown sequence carries
     * on.
     */
    public void stop() {
        try {
            server.stop();
        } catch (Exception e) {
            Logs.APP_LOG.warn("Problem stopping the web server", e);
        }
    }

    /**
     * Joins the descriptions with ", " in connector order. The result is empty when no listener is
     * configured.
     */
    public String getDesc() {
        StringBuilder sb = new StringBuilder();
        for (String desc : descs) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(desc);
        }
        return sb.toString();
    }
}
