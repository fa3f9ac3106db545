/*
 * Implements each JiraSoapService method by delegating to one private call helper that builds a
 * fresh Axis Call per request. The helper sets the endpoint, an operation QName in the service
 * namespace, rpc/encoded SOAP 1.1 style, and the bean and array type mappings, then adds
 * positional parameters named in0, in1 and so on. Type QNames come from xmlTypeOf, so each bean's
 * Java simple class name must match the remote schema's type name. The Axis Service and the
 * endpoint are shared by all calls and never change after construction.
 */
package com.atlassian.fisheye.jira.soap.axis;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.constants.Style;
import org.apache.axis.constants.Use;
import org.apache.axis.encoding.XMLType;
import org.apache.axis.encoding.ser.ArrayDeserializerFactory;
import org.apache.axis.encoding.ser.ArraySerializerFactory;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.apache.axis.wsdl.fromJava.Namespaces;

import java.net.URL;
import java.rmi.RemoteException;
import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;
import javax.xml.rpc.ServiceException;

/**
 * Calls the remote tracker's SOAP service (rpc/encoded) through the Axis dynamic call API. The
 * Axis service decides the transport; the program gives it one that sends through an application
 * link.
 */
public class JiraSoapServiceClient implements JiraSoapService {
    /** Namespace of the operations. */
    public static final String SERVICE_NAMESPACE = Namespaces.makeNamespace(JiraSoapService.class.getName());
    /** Namespace of the bean types. */
    public static final String BEANS_NAMESPACE = Namespaces.makeNamespace(RemoteIssue.class.getName());

    /**
     * Every bean class that may appear in a request or response. registerTypes maps each one and
     * its array type, so a new Remote class used by an operation must be added here to get a
     * mapping.
     */
    private static final Class<?>[] BEAN_TYPES = {
            RemoteIssue.class, RemoteVersion.class, RemoteComponent.class, RemoteCustomFieldValue.class,
            RemoteProject.class, RemoteIssueType.class, RemoteResolution.class, RemoteStatus.class, RemoteUser.class,
            RemoteNamedObject.class, RemoteField.class, RemoteFieldValue.class, RemoteWorklog.class, RemoteServerInfo.class
    };

    /**
     * Supplies the transport for each call; JiraSoapInvokerFactory deploys one that sends through
     * the application link.
     */
    private final Service service;
    private final URL endpoint;

    public JiraSoapServiceClient(Service service, URL endpoint) {
        this.service = service;
        this.endpoint = endpoint;
    }

    public String login(String username, String password) throws RemoteException {
        return call("login", String.class, username, password);
    }

    public RemoteServerInfo getServerInfo(String token) throws RemoteException {
        return call("getServerInfo", RemoteServerInfo.class, token);
    }

    public RemoteIssue getIssue(String token, String issueKey) throws RemoteException {
        return call("getIssue", RemoteIssue.class, token, issueKey);
    }

    public void deleteIssue(String token, String issueKey) throws RemoteException {
        call("deleteIssue", null, token, issueKey);
    }

    public RemoteProject[] getProjectsNoSchemes(String token) throws RemoteException {
        return call("getProjectsNoSchemes", RemoteProject[].class, token);
    }

    public RemoteIssueType[] getIssueTypes(String token) throws RemoteException {
        return call("getIssueTypes", RemoteIssueType[].class, token);
    }

    public RemoteIssueType[] getSubTaskIssueTypes(String token) throws RemoteException {
        return call("getSubTaskIssueTypes", RemoteIssueType[].class, token);
    }

    public RemoteResolution[] getResolutions(String token) throws RemoteException {
        return call("getResolutions", RemoteResolution[].class, token);
    }

    public RemoteStatus[] getStatuses(String token) throws RemoteException {
        return call("getStatuses", RemoteStatus[].class, token);
    }

    public RemoteUser getUser(String token, String username) throws RemoteException {
        return call("getUser", RemoteUser.class, token, username);
    }

    public RemoteNamedObject[] getAvailableActions(String token, String issueKey) throws RemoteException {
        return call("getAvailableActions", RemoteNamedObject[].class, token, issueKey);
    }

    public RemoteField[] getFieldsForAction(String token, String issueKey, String actionId) throws RemoteException {
        return call("getFieldsForAction", RemoteField[].class, token, issueKey, actionId);
    }

    public RemoteIssue progressWorkflowAction(String token, String issueKey, String actionId, RemoteFieldValue[] fieldValues)
            throws RemoteException {
        return call("progressWorkflowAction", RemoteIssue.class, token, issueKey, actionId, fieldValues);
    }

    public void addWorklogAndRetainRemainingEstimate(String token, String issueKey, RemoteWorklog worklog) throws RemoteException {
        call("addWorklogAndRetainRemainingEstimate", null, token, issueKey, worklog);
    }

    public void addWorklogAndAutoAdjustRemainingEstimate(String token, String issueKey, RemoteWorklog worklog) throws RemoteException {
        call("addWorklogAndAutoAdjustRemainingEstimate", null, token, issueKey, worklog);
    }

    public void addWorklogWithNewRemainingEstimate(String token, String issueKey, RemoteWorklog worklog, String newRemainingEstimate)
            throws RemoteException {
        call("addWorklogWithNewRemainingEstimate", null, token, issueKey, worklog, newRemainingEstimate);
    }

    /**
     * Makes one call. Arguments are typed by their Java class; a null argument is sent as a null
     * string. A null return class means the operation returns nothing.
     */
    private <T> T call(String operation, Class<T> returnClass, Object... args) throws RemoteException {
        Call call;
        try {
            // A new Call per invocation keeps the parameters added for one operation from piling
            // onto the next.
            call = (Call) service.createCall();
        } catch (ServiceException e) {
            throw new RemoteException("Cannot create SOAP call " + operation, e);
        }
        call.setTargetEndpointAddress(endpoint);
        call.setOperationName(new QName(SERVICE_NAMESPACE, operation));
        call.setOperationStyle(Style.RPC);
        call.setOperationUse(Use.ENCODED);
        call.setEncodingStyle(org.apache.axis.Constants.URI_SOAP11_ENC);
        call.setSOAPActionURI("");
        registerTypes(call);
        // Parameters are positional: for getIssue(token, key), in0 is the token and in1 the key.
        for (int i = 0; i < args.length; i++) {
            // A null argument has no class to inspect, so it is declared as a string; a null
            // RemoteWorklog would therefore be sent typed as xsd:string.
            Class<?> type = args[i] == null ? String.class : args[i].getClass();
            call.addParameter("in" + i, xmlTypeOf(type), type, ParameterMode.IN);
        }
        // Void operations such as deleteIssue declare AXIS_VOID, and the caller always gets null
        // back.
        if (returnClass == null) {
            call.setReturnType(XMLType.AXIS_VOID);
        } else {
            call.setReturnType(xmlTypeOf(returnClass), returnClass);
        }
        Object result = call.invoke(args);
        // The cast throws ClassCastException if the response deserialized to a type other than the
        // declared return class.
        return returnClass == null ? null : returnClass.cast(result);
    }

    /**
     * Registers a bean serializer and deserializer for each listed class, plus an array mapping
     * for its array type. For example, RemoteProject[] is mapped under ArrayOf_RemoteProject, and
     * its elements use the RemoteProject QName. String[] is added separately because String is not
     * in BEAN_TYPES.
     */
    private static void registerTypes(Call call) {
        for (Class<?> type : BEAN_TYPES) {
            QName qname = xmlTypeOf(type);
            call.registerTypeMapping(type, qname, new BeanSerializerFactory(type, qname), new BeanDeserializerFactory(type, qname));
            Class<?> arrayType = java.lang.reflect.Array.newInstance(type, 0).getClass();
            QName arrayQName = xmlTypeOf(arrayType);
            call.registerTypeMapping(arrayType, arrayQName, new ArraySerializerFactory(qname, null),
                    new ArrayDeserializerFactory(qname));
        }
        QName stringArray = xmlTypeOf(String[].class);
        call.registerTypeMapping(String[].class, stringArray, new ArraySerializerFactory(XMLType.XSD_STRING, null),
                new ArrayDeserializerFactory(XMLType.XSD_STRING));
    }

    /**
     * Maps a Java class to its XML type name. String gives xsd:string. Arrays give ArrayOf_ plus
     * the component's simple name in the service namespace, with String[] becoming
     * ArrayOf_xsd_string. Any other class, including other java.lang types, gives its simple name
     * in the beans namespace, such as RemoteIssue.
     */
    static QName xmlTypeOf(Class<?> type) {
        if (type == String.class) {
            return XMLType.XSD_STRING;
        }
        if (type.isArray()) {
            Class<?> component = type.getComponentType();
            // Only the component's simple name is used, so array classes whose components share a
            // simple name across packages get the same QName.
            return new QName(SERVICE_NAMESPACE, "ArrayOf_" + (component == String.class ? "xsd_string" : component.getSimpleName()));
        }
        return new QName(BEANS_NAMESPACE, type.getSimpleName());
    }
}
