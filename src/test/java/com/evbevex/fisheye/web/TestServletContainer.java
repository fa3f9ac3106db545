package com.evbevex.fisheye.web;

import com.evbevex.crucible.hibernate.HibernateUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Servlets and filters of a test in an embedded Jetty with sessions on a free loopback port,
 * without the licence filter in front. While it runs, the JVM's HTTP connections keep cookies, so
 * a client's later requests are in the session its log in made.
 */
public class TestServletContainer {

    private final Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
    private final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    private CookieHandler previousCookies;

    public TestServletContainer addServlet(Servlet servlet, String path) {
        context.addServlet(new ServletHolder(servlet), path);
        return this;
    }

    public TestServletContainer addFilter(Filter filter, String path) {
        context.addFilter(new FilterHolder(filter), path, EnumSet.of(DispatcherType.REQUEST));
        return this;
    }

    /** Adds LoginServlet at /login; the log in's Hibernate session is closed after each request. */
    public TestServletContainer addLoginServlet() {
        return addServlet(new LoginServlet() {
            @Override
            protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
                try {
                    super.doPost(req, resp);
                } finally {
                    HibernateUtil.closeSession();
                }
            }
        }, "/login");
    }

    public TestServletContainer start() throws Exception {
        server.setHandler(context);
        server.start();
        previousCookies = CookieHandler.getDefault();
        CookieHandler.setDefault(new CookieManager());
        return this;
    }

    public void stop() throws Exception {
        CookieHandler.setDefault(previousCookies);
        server.stop();
    }

    /** The address the paths are under, e.g. "http://127.0.0.1:4321". */
    public String getBase() {
        return "http://127.0.0.1:" + server.getConnectors()[0].getLocalPort();
    }

    /** POSTs the URL-encoded form to the path; the answer has been received when this returns. */
    public HttpURLConnection post(String path, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(getBase() + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = connection.getOutputStream();
        out.write(form.getBytes("UTF-8"));
        out.close();
        connection.getResponseCode();
        return connection;
    }
}
