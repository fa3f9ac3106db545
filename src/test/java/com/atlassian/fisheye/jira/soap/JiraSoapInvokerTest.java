/*
 * Starts an HTTP server on a free loopback port before each test and stops it afterwards. Its
 * single handler records every request body and answers with the current status and a SOAP
 * envelope wrapping the current reply fragment. The envelope binds prefix b to the client's bean
 * namespace and ns1 to its service namespace. Each test sets reply, and status if needed, before
 * invoking. It builds an invoker on a SOAP client aimed at that server and passes an operation
 * that makes one service call with the auth token the invoker supplies. One test reads an issue
 * and a project array back as beans; the other returns a fault and expects NotPermittedException.
 */
package com.atlassian.fisheye.jira.soap;

import com.atlassian.crucible.spi.services.NotPermittedException;
import com.atlassian.fisheye.jira.soap.axis.JiraSoapService;
import com.atlassian.fisheye.jira.soap.axis.JiraSoapServiceClient;
import com.atlassian.fisheye.jira.soap.axis.RemoteIssue;
import com.atlassian.fisheye.jira.soap.axis.RemoteProject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.axis.client.Service;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Issue tracker calls go out as SOAP requests and their replies, or faults, come back as
 * beans or as the program's exceptions. The tracker is a tiny endpoint on the loopback interface.
 */
public class JiraSoapInvokerTest {
    private HttpServer server;
    /**
     * Filled by the handler in arrival order and read after a call returns, to check what was
     * actually sent.
     */
    private final List<String> requests = new ArrayList<String>();
    /**
     * Fragment placed inside the envelope body. The handler reads it on each request, so a test
     * can change it between calls.
     */
    private String reply;
    /**
     * HTTP status for every reply. The fault test sets 500, the code SOAP over HTTP uses for
     * faults.
     */
    private int status = 200;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port. invoker reads the actual port back from
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                requests.add(IOUtils.toString(exchange.getRequestBody(), "UTF-8"));
                // The namespace declarations let reply fragments use xsi:type values such as
                // b:RemoteIssue and SOAP-encoded arrays, which the client uses to map elements to
                // bean classes.
                byte[] bytes = ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                        + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                        + " xmlns:enc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:b=\"" + JiraSoapServiceClient.BEANS_NAMESPACE
                        + "\" xmlns:ns1=\"" + JiraSoapServiceClient.SERVICE_NAMESPACE + "\"><soapenv:Body>" + reply
                        + "</soapenv:Body></soapenv:Envelope>").getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
                // The exact byte length is declared so the client knows where the body ends.
                exchange.sendResponseHeaders(status, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                // Closing the response body completes the exchange.
                out.close();
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once and frees the port for the next test.
        server.stop(0);
    }

    private JiraSoapInvoker invoker(String username) throws Exception {
        URL endpoint = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/soap");
        // The root context answers any path, including /soap. The username is null for the read
        // test and set for the fault test.
        return new JiraSoapInvoker(new JiraSoapServiceClient(new Service(), endpoint), username, "secret", "test tracker");
    }

    @Test
    public void issueAndProjectsAreReadFromTheReply() throws Exception {
        reply = "<ns1:getIssueResponse enc:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<getIssueReturn xsi:type=\"b:RemoteIssue\"><id xsi:type=\"xsd:string\">10001</id>"
                + "<key xsi:type=\"xsd:string\">ABC-7</key><summary xsi:type=\"xsd:string\">Crash on save</summary>"
                + "<fixVersions xsi:type=\"enc:Array\" enc:arrayType=\"b:RemoteVersion[1]\"><item xsi:type=\"b:RemoteVersion\">"
                + "<id xsi:type=\"xsd:string\">3</id><name xsi:type=\"xsd:string\">1.0</name></item></fixVersions>"
                + "</getIssueReturn></ns1:getIssueResponse>";
        // The invoker supplies the service stub and an auth token; the operation makes exactly one
        // call with them.
        RemoteIssue issue = invoker(null).invoke(new JiraSoapOperation<RemoteIssue>() {
            public RemoteIssue run(JiraSoapService service, String authToken) throws RemoteException {
                return service.getIssue(authToken, "ABC-7");
            }
        });
        assertEquals("ABC-7", issue.getKey());
        assertEquals("Crash on save", issue.getSummary());
        // fixVersions is an encoded array of one RemoteVersion, so index 0 holds the version named
        // 1.0.
        assertEquals("1.0", issue.getFixVersions()[0].getName());
        // The recorded request shows that the operation name and the issue key were sent.
        assertTrue(requests.get(0).contains("getIssue"));
        assertTrue(requests.get(0).contains("ABC-7"));

        // The same server answers the second call with a new reply. The array declares two items,
        // so two projects come back, the second with key XYZ.
        reply = "<ns1:getProjectsNoSchemesResponse><getProjectsNoSchemesReturn xsi:type=\"enc:Array\""
                + " enc:arrayType=\"b:RemoteProject[2]\"><item xsi:type=\"b:RemoteProject\"><id xsi:type=\"xsd:string\">1</id>"
                + "<key xsi:type=\"xsd:string\">ABC</key></item><item xsi:type=\"b:RemoteProject\"><id xsi:type=\"xsd:string\">2</id>"
                + "<key xsi:type=\"xsd:string\">XYZ</key></item></getProjectsNoSchemesReturn></ns1:getProjectsNoSchemesResponse>";
        RemoteProject[] projects = invoker(null).invoke(new JiraSoapOperation<RemoteProject[]>() {
            public RemoteProject[] run(JiraSoapService service, String authToken) throws RemoteException {
                return service.getProjectsNoSchemes(authToken);
            }
        });
        assertEquals(2, projects.length);
        assertEquals("XYZ", projects[1].getKey());
    }

    @Test(expected = NotPermittedException.class)
    public void permissionFaultBecomesNotPermitted() throws Exception {
        // A 500 status and a Fault whose string names RemotePermissionException. The expected
        // annotation requires the invoker to raise NotPermittedException for it.
        status = 500;
        reply = "<soapenv:Fault><faultcode>soapenv:Server</faultcode>"
                + "<faultstring>RemotePermissionException: no permission to see ABC-7</faultstring></soapenv:Fault>";
        invoker("fred").invoke(new JiraSoapOperation<Object>() {
            public Object run(JiraSoapService service, String authToken) throws RemoteException {
                return service.getIssue(authToken, "ABC-7");
            }
        });
    }
}
