// Stand-in for the remote issue tracker server, for machines where none can be had. It answers
// ONLY the SOAP operations the program's tracker client calls (soap/axis/JiraSoapService, rpc/encoded
// through Axis), at <base URL>/rpc/soap/jirasoapservice-v2 on a loopback port, computing every
// answer from issues, projects, users and work logs it keeps in memory; it is no issue tracker and
// shares no code with one. Fixed vocabulary: statuses 1 Open and 5 Resolved, resolution 1 Fixed,
// issue type 1 Task, subtask type 5 Sub-task, one workflow action 5 "Resolve Issue" (open issues
// only) that sets status 5 and the resolution given in its "resolution" field.
package com.evbevex.stubs.jira;

import com.atlassian.fisheye.jira.soap.JiraSoapInvokerFactory;
import com.atlassian.fisheye.jira.soap.axis.AbstractRemoteConstant;
import com.atlassian.fisheye.jira.soap.axis.JiraSoapService;
import com.atlassian.fisheye.jira.soap.axis.JiraSoapServiceClient;
import com.atlassian.fisheye.jira.soap.axis.RemoteComponent;
import com.atlassian.fisheye.jira.soap.axis.RemoteCustomFieldValue;
import com.atlassian.fisheye.jira.soap.axis.RemoteField;
import com.atlassian.fisheye.jira.soap.axis.RemoteFieldValue;
import com.atlassian.fisheye.jira.soap.axis.RemoteIssue;
import com.atlassian.fisheye.jira.soap.axis.RemoteIssueType;
import com.atlassian.fisheye.jira.soap.axis.RemoteNamedObject;
import com.atlassian.fisheye.jira.soap.axis.RemoteProject;
import com.atlassian.fisheye.jira.soap.axis.RemoteResolution;
import com.atlassian.fisheye.jira.soap.axis.RemoteServerInfo;
import com.atlassian.fisheye.jira.soap.axis.RemoteStatus;
import com.atlassian.fisheye.jira.soap.axis.RemoteUser;
import com.atlassian.fisheye.jira.soap.axis.RemoteVersion;
import com.atlassian.fisheye.jira.soap.axis.RemoteWorklog;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.configuration.SimpleProvider;
import org.apache.axis.description.JavaServiceDesc;
import org.apache.axis.encoding.TypeMapping;
import org.apache.axis.encoding.ser.ArrayDeserializerFactory;
import org.apache.axis.encoding.ser.ArraySerializerFactory;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.apache.axis.handlers.soap.SOAPService;
import org.apache.axis.providers.java.RPCProvider;
import org.apache.axis.server.AxisServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.namespace.QName;

public class JiraStub implements JiraSoapService {
    private static final String OPEN = "1";
    private static final String RESOLVED = "5";
    private static final String RESOLVE_ACTION = "5";

    private final Map<String, RemoteProject> projects = new LinkedHashMap<String, RemoteProject>();
    private final Map<String, RemoteIssue> issues = new LinkedHashMap<String, RemoteIssue>();
    private final Map<String, RemoteUser> users = new LinkedHashMap<String, RemoteUser>();
    private final Map<String, String> passwords = new LinkedHashMap<String, String>();
    private final Map<String, List<RemoteWorklog>> worklogs = new LinkedHashMap<String, List<RemoteWorklog>>();
    private HttpServer server;

    /** Adds a project; its issues get keys KEY-1, KEY-2, ... */
    public synchronized void addProject(String key, String name) {
        RemoteProject project = new RemoteProject();
        project.setId(String.valueOf(projects.size() + 10000));
        project.setKey(key);
        project.setName(name);
        projects.put(key, project);
    }

    public synchronized void addUser(String name, String fullname, String password) {
        RemoteUser user = new RemoteUser();
        user.setName(name);
        user.setFullname(fullname);
        users.put(name, user);
        passwords.put(name, password);
    }

    /** Opens an issue (of the subtask type when subtask is set) in the project; returns its key. */
    public synchronized String addIssue(String projectKey, String summary, String reporter, String assignee, boolean subtask) {
        int number = 1;
        while (issues.containsKey(projectKey + "-" + number)) {
            number++;
        }
        RemoteIssue issue = new RemoteIssue();
        issue.setId(String.valueOf(issues.size() + 20000));
        issue.setKey(projectKey + "-" + number);
        issue.setProject(projectKey);
        issue.setSummary(summary);
        issue.setReporter(reporter);
        issue.setAssignee(assignee);
        issue.setType(subtask ? "5" : "1");
        issue.setStatus(OPEN);
        issue.setCreated(Calendar.getInstance());
        issue.setUpdated(Calendar.getInstance());
        issue.setAffectsVersions(new RemoteVersion[0]);
        issue.setFixVersions(new RemoteVersion[0]);
        issue.setComponents(new RemoteComponent[0]);
        issue.setCustomFieldValues(new RemoteCustomFieldValue[0]);
        issues.put(issue.getKey(), issue);
        worklogs.put(issue.getKey(), new ArrayList<RemoteWorklog>());
        return issue.getKey();
    }

    public synchronized List<RemoteWorklog> getWorklogs(String issueKey) {
        return new ArrayList<RemoteWorklog>(worklogs.get(issueKey));
    }

    public synchronized String login(String username, String password) throws RemoteException {
        if (!users.containsKey(username) || !passwords.get(username).equals(password)) {
            throw new AxisFault("com.atlassian.jira.rpc.exception.RemoteAuthenticationException: Invalid username or password.");
        }
        return "token-" + username;
    }

    public RemoteServerInfo getServerInfo(String token) {
        RemoteServerInfo info = new RemoteServerInfo();
        info.setVersion("4.0");
        info.setBuildNumber("400");
        return info;
    }

    public synchronized RemoteIssue getIssue(String token, String issueKey) throws RemoteException {
        return issue(issueKey);
    }

    public synchronized void deleteIssue(String token, String issueKey) throws RemoteException {
        issue(issueKey);
        issues.remove(issueKey);
        worklogs.remove(issueKey);
    }

    public synchronized RemoteProject[] getProjectsNoSchemes(String token) {
        return projects.values().toArray(new RemoteProject[projects.size()]);
    }

    public RemoteIssueType[] getIssueTypes(String token) {
        return new RemoteIssueType[] {constant(new RemoteIssueType(), "1", "Task")};
    }

    public RemoteIssueType[] getSubTaskIssueTypes(String token) {
        return new RemoteIssueType[] {constant(new RemoteIssueType(), "5", "Sub-task")};
    }

    public RemoteResolution[] getResolutions(String token) {
        return new RemoteResolution[] {constant(new RemoteResolution(), "1", "Fixed")};
    }

    public RemoteStatus[] getStatuses(String token) {
        return new RemoteStatus[] {constant(new RemoteStatus(), OPEN, "Open"), constant(new RemoteStatus(), RESOLVED, "Resolved")};
    }

    public synchronized RemoteUser getUser(String token, String username) {
        return users.get(username);
    }

    public synchronized RemoteNamedObject[] getAvailableActions(String token, String issueKey) throws RemoteException {
        if (!OPEN.equals(issue(issueKey).getStatus())) {
            return new RemoteNamedObject[0];
        }
        RemoteNamedObject resolve = new RemoteNamedObject();
        resolve.setId(RESOLVE_ACTION);
        resolve.setName("Resolve Issue");
        return new RemoteNamedObject[] {resolve};
    }

    public synchronized RemoteField[] getFieldsForAction(String token, String issueKey, String actionId) throws RemoteException {
        availableAction(issueKey, actionId);
        RemoteField resolution = new RemoteField();
        resolution.setId("resolution");
        resolution.setName("Resolution");
        return new RemoteField[] {resolution};
    }

    public synchronized RemoteIssue progressWorkflowAction(String token, String issueKey, String actionId, RemoteFieldValue[] fieldValues)
            throws RemoteException {
        RemoteIssue issue = availableAction(issueKey, actionId);
        String resolution = null;
        for (RemoteFieldValue value : fieldValues == null ? new RemoteFieldValue[0] : fieldValues) {
            if ("resolution".equals(value.getId()) && value.getValues() != null && value.getValues().length > 0) {
                resolution = value.getValues()[0];
            }
        }
        if (resolution == null) {
            throw new AxisFault("com.atlassian.jira.rpc.exception.RemoteValidationException: Resolution is required.");
        }
        issue.setStatus(RESOLVED);
        issue.setResolution(resolution);
        issue.setUpdated(Calendar.getInstance());
        return issue;
    }

    public void addWorklogAndRetainRemainingEstimate(String token, String issueKey, RemoteWorklog worklog) throws RemoteException {
        addWorklog(token, issueKey, worklog);
    }

    public void addWorklogAndAutoAdjustRemainingEstimate(String token, String issueKey, RemoteWorklog worklog) throws RemoteException {
        addWorklog(token, issueKey, worklog);
    }

    public void addWorklogWithNewRemainingEstimate(String token, String issueKey, RemoteWorklog worklog, String newRemainingEstimate)
            throws RemoteException {
        addWorklog(token, issueKey, worklog);
    }

    private synchronized void addWorklog(String token, String issueKey, RemoteWorklog worklog) throws RemoteException {
        issue(issueKey);
        if (worklog.getTimeSpent() == null || !worklog.getTimeSpent().trim().matches("(\\d+[wdhm]\\s*)+")) {
            throw new AxisFault("com.atlassian.jira.rpc.exception.RemoteValidationException: Invalid time duration entered.");
        }
        if (token != null && token.startsWith("token-")) {
            worklog.setAuthor(token.substring("token-".length()));
        }
        worklogs.get(issueKey).add(worklog);
    }

    private RemoteIssue issue(String issueKey) throws RemoteException {
        RemoteIssue issue = issues.get(issueKey);
        if (issue == null) {
            throw new AxisFault("com.atlassian.jira.rpc.exception.RemotePermissionException: This issue does not exist or you don't have permission to view it.");
        }
        return issue;
    }

    private RemoteIssue availableAction(String issueKey, String actionId) throws RemoteException {
        RemoteIssue issue = issue(issueKey);
        if (!RESOLVE_ACTION.equals(actionId) || !OPEN.equals(issue.getStatus())) {
            throw new AxisFault("com.atlassian.jira.rpc.exception.RemoteException: Action " + actionId + " is not available for " + issueKey);
        }
        return issue;
    }

    private static <T extends AbstractRemoteConstant> T constant(T constant, String id, String name) {
        constant.setId(id);
        constant.setName(name);
        return constant;
    }

    /**
     * Serves the SOAP operations on a free loopback port.
     * @return the base URL, the tracker's RPC URL
     */
    public String start() throws IOException {
        final AxisServer engine = new AxisServer(serviceConfiguration());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(JiraSoapInvokerFactory.SOAP_SERVICE_PATH, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                MessageContext context = new MessageContext(engine);
                context.setTargetService("jira");
                Message response;
                try {
                    context.setRequestMessage(new Message(exchange.getRequestBody(), false,
                            exchange.getRequestHeaders().getFirst("Content-Type"), null));
                    engine.invoke(context);
                    response = context.getResponseMessage();
                } catch (AxisFault fault) {
                    response = new Message(fault);
                }
                byte[] bytes;
                try {
                    java.io.ByteArrayOutputStream sink = new java.io.ByteArrayOutputStream();
                    response.writeTo(sink);
                    bytes = sink.toByteArray();
                } catch (javax.xml.soap.SOAPException e) {
                    throw new IOException(e);
                }
                exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
                exchange.sendResponseHeaders(response.getSOAPEnvelope().getFirstBody() instanceof org.apache.axis.message.SOAPFault
                        ? 500 : 200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private SimpleProvider serviceConfiguration() {
        SimpleProvider config = new SimpleProvider();
        SOAPService service = new SOAPService(new RPCProvider() {
            @Override
            protected Object makeNewServiceObject(MessageContext msgContext, String clsName) {
                return JiraStub.this;
            }
        });
        service.setOption("className", JiraStub.class.getName());
        service.setOption("allowedMethods", "*");
        ((JavaServiceDesc) service.getServiceDescription()).setDefaultNamespace(JiraSoapServiceClient.SERVICE_NAMESPACE);
        TypeMapping mapping = (TypeMapping) service.getTypeMappingRegistry().getOrMakeTypeMapping(org.apache.axis.Constants.URI_SOAP11_ENC);
        for (Class<?> type : Arrays.<Class<?>>asList(RemoteIssue.class, RemoteVersion.class, RemoteComponent.class,
                RemoteCustomFieldValue.class, RemoteProject.class, RemoteIssueType.class, RemoteResolution.class, RemoteStatus.class,
                RemoteUser.class, RemoteNamedObject.class, RemoteField.class, RemoteFieldValue.class, RemoteWorklog.class,
                RemoteServerInfo.class)) {
            QName qname = new QName(JiraSoapServiceClient.BEANS_NAMESPACE, type.getSimpleName());
            mapping.register(type, qname, new BeanSerializerFactory(type, qname), new BeanDeserializerFactory(type, qname));
            Class<?> arrayType = java.lang.reflect.Array.newInstance(type, 0).getClass();
            mapping.register(arrayType, new QName(JiraSoapServiceClient.SERVICE_NAMESPACE, "ArrayOf_" + type.getSimpleName()),
                    new ArraySerializerFactory(qname, null), new ArrayDeserializerFactory(qname));
        }
        config.deployService("jira", service);
        return config;
    }
}
