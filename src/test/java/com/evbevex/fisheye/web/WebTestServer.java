package com.evbevex.fisheye.web;

import com.evbevex.crucible.CrucibleTestInstance;
import com.opensymphony.webwork.dispatcher.DispatcherUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppClassLoader;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Assert;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.support.AbstractBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.GenericWebApplicationContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The web application (src/main/home/content with its WEB-INF/web.xml) in an embedded Jetty on a
 * loopback port, behind the licence check: the descriptor is the program's own, less the
 * totalityFilter (the setup and licence gate) and less the listener that would start a second
 * Spring context; the filters and actions reach the given, already started application context.
 * Each visitor (see {@link #send}) keeps its own cookies, as a browser does.
 */
public class WebTestServer {

    private final Server server = new Server();
    private final int port;
    private final Map<String, Map<String, String>> cookies = new HashMap<String, Map<String, String>>();

    /**
     * @param appContext the started application context
     * @param workDir    where the descriptor and the compiled pages go
     */
    public WebTestServer(ApplicationContext appContext, File workDir, int port) throws Exception {
        this(appContext, workDir, port, Collections.<String, Servlet>emptyMap());
    }

    /**
     * @param extraServlets servlets of the test, by path, added to the web application
     */
    public WebTestServer(ApplicationContext appContext, File workDir, int port, Map<String, ? extends Servlet> extraServlets) throws Exception {
        this(appContext, workDir, port, extraServlets, null);
    }

    /**
     * @param frontFilter a filter of the test that sees every request before the web application's
     *                    own filters, or null
     */
    protected WebTestServer(ApplicationContext appContext, File workDir, int port, Map<String, ? extends Servlet> extraServlets, Filter frontFilter) throws Exception {
        this.port = port;
        File content = CrucibleTestInstance.findProjectDir("src/main/home/content");
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);

        WebAppContext webapp = new WebAppContext(content.getAbsolutePath(), "/");
        webapp.setDescriptor(descriptorBehindTheCheck(new File(content, "WEB-INF/web.xml"), workDir).getAbsolutePath());
        webapp.setTempDirectory(new File(workDir, "jetty"));
        webapp.setParentLoaderPriority(true);
        webapp.setClassLoader(new WebAppClassLoader(new URLClassLoader(classPathUrls(), WebTestServer.class.getClassLoader()), webapp));
        webapp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/[^/]*(taglibs|jstl)[^/]*\\.jar$");
        if (frontFilter != null) {
            webapp.addFilter(new FilterHolder(frontFilter), "/*", EnumSet.of(DispatcherType.REQUEST));
        }

        // a web view of the started context; its own refresh is not announced to the started
        // context's listeners (SpringContext would take it for the application context)
        GenericWebApplicationContext webContext = new GenericWebApplicationContext() {
            @Override
            public void publishEvent(ApplicationEvent event) {
            }
        };
        webContext.setParent(appContext);
        webContext.setServletContext(webapp.getServletContext());
        webContext.refresh();
        // actions made through it are wired as by the started context (@Resource, @Autowired)
        if (appContext instanceof ConfigurableApplicationContext) {
            for (BeanPostProcessor processor : ((AbstractBeanFactory) ((ConfigurableApplicationContext) appContext).getBeanFactory()).getBeanPostProcessors()) {
                webContext.getBeanFactory().addBeanPostProcessor(processor);
            }
        }
        webapp.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, webContext);
        for (Map.Entry<String, ? extends Servlet> servlet : extraServlets.entrySet()) {
            webapp.addServlet(new ServletHolder(servlet.getValue()), servlet.getKey());
        }
        server.setHandler(webapp);
        server.start();
    }

    /** web.xml without the totalityFilter and the context loader listener. */
    private static File descriptorBehindTheCheck(File webXml, File workDir) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(webXml);
        Element root = doc.getDocumentElement();
        List<Node> drop = new ArrayList<Node>();
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (!(n instanceof Element)) {
                continue;
            }
            String text = n.getTextContent();
            if ((n.getNodeName().startsWith("filter") && text.contains("totalityFilter"))
                    || (n.getNodeName().equals("listener") && text.contains("FisheyeContextLoaderListener"))) {
                drop.add(n);
            }
        }
        for (Node n : drop) {
            root.removeChild(n);
        }
        File out = new File(workDir, "web-behind-the-check.xml");
        workDir.mkdirs();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out;
    }

    private static URL[] classPathUrls() throws IOException {
        List<URL> urls = new ArrayList<URL>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        return urls.toArray(new URL[urls.size()]);
    }

    /** GETs the path (in this server's session, once one is made). */
    public Response get(String path) throws IOException {
        return send(null, "GET", path, null);
    }

    /** GETs the path and checks that the page shows each of the texts; returns the page. */
    public String pageShowing(String path, String... texts) throws IOException {
        String page = get(path).text();
        for (String text : texts) {
            Assert.assertTrue(page, page.contains(text));
        }
        return page;
    }

    /** POSTs the form fields (name, value, name, value, ...) to the path. */
    public Response post(String path, String... fields) throws IOException {
        return send(null, "POST", path, form(fields));
    }

    /** The form fields (name, value, name, value, ...) URL-encoded. */
    protected static byte[] form(String... fields) throws IOException {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(URLEncoder.encode(fields[i], "UTF-8")).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        return form.toString().getBytes("UTF-8");
    }

    /** POSTs the file as the multipart form's field, as a browser uploads it, in the visitor's session. */
    public Response postFile(String visitor, String path, String field, String contentType, byte[] file) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--part\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" + field + "\"\r\nContent-Type: "
                + contentType + "\r\n\r\n").getBytes("UTF-8"));
        body.write(file);
        body.write("\r\n--part--\r\n".getBytes("UTF-8"));
        return send(visitor, "POST", path, "multipart/form-data; boundary=part", body.toByteArray());
    }

    protected Response send(String visitor, String method, String path, byte[] form) throws IOException {
        return send(visitor, method, path, "application/x-www-form-urlencoded", form);
    }

    /**
     * Sends the request in the session of the visitor (null: the default one), with the form (of the
     * content type) if not null.
     */
    private Response send(String visitor, String method, String path, String contentType, byte[] form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setReadTimeout(60000);
        c.setRequestMethod(method);
        identify(c, visitor);
        Map<String, String> jar = cookies.get(visitor);
        if (jar == null) {
            cookies.put(visitor, jar = new LinkedHashMap<String, String>());
        }
        if (!jar.isEmpty()) {
            c.setRequestProperty("Cookie", String.join("; ", jar.values()));
        }
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            OutputStream out = c.getOutputStream();
            out.write(form);
            out.close();
        }
        int status = c.getResponseCode();
        List<String> setCookies = c.getHeaderFields().get("Set-Cookie");
        for (String setCookie : setCookies == null ? Collections.<String>emptyList() : setCookies) {
            // as a browser keeps it: up to the first ";", and no more once set empty (removed)
            String cookie = setCookie.split(";")[0];
            String name = cookie.substring(0, cookie.indexOf('='));
            if (cookie.endsWith("=")) {
                jar.remove(name);
            } else {
                jar.put(name, cookie);
            }
        }
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            in.close();
        }
        return new Response(status, c.getContentType(), c.getHeaderField("Location"), out.toByteArray());
    }

    /** Sets what tells the visitor's request apart, besides its session; nothing here. */
    protected void identify(HttpURLConnection connection, String visitor) {
    }

    /** Later requests start without a session (as a new visitor). */
    public void forgetSession() {
        cookies.clear();
    }

    /** Later requests start without a session but with the other cookies (as after the browser was closed). */
    public void closeBrowser() {
        for (Map<String, String> jar : cookies.values()) {
            jar.remove("JSESSIONID");
        }
    }

    public void stop() throws Exception {
        server.stop();
        // the web framework keeps its dispatcher (and the object factory wired to this server's
        // context) in a static; the next server makes its own
        DispatcherUtils.setInstance(null);
    }

    /** An HTTP answer. */
    public static class Response {
        public final int status;
        public final String contentType;
        public final String location;
        public final byte[] body;

        Response(int status, String contentType, String location, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.location = location;
            this.body = body;
        }

        public String text() throws IOException {
            return new String(body, "UTF-8");
        }

        @Override
        public String toString() {
            return status + " " + contentType + (location == null ? "" : " -> " + location) + "\n" + new String(body, StandardCharsets.UTF_8);
        }
    }
}
