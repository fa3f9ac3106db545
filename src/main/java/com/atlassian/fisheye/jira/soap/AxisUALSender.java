/*
 * Sends an Axis SOAP request through an application-link request instead of a direct HTTP
 * connection, and turns the HTTP reply into the Axis response message. invoke reads the target URL
 * and SOAP version from the MessageContext and picks POST or GET. It serializes the request
 * message as the body and calls addContextInfo to copy the SOAPAction, content type, user agent,
 * message MIME headers and user headers onto the request. After execution it checks for missing
 * credentials, classifies the status code and builds the response Message. Every exception thrown
 * inside invoke's try block is rethrown through AxisFault.makeFault.
 */
package com.atlassian.fisheye.jira.soap;

import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.ApplicationLinkResponseHandler;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.evbevex.fisheye.logging.Logs;
import com.google.common.base.Preconditions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;

import org.apache.axis.AxisFault;
import org.apache.axis.Constants;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;
import org.apache.axis.soap.SOAPConstants;
import org.apache.axis.transport.http.HTTPConstants;
import org.apache.axis.utils.Messages;
import org.apache.commons.io.IOUtils;

class AxisUALSender extends BasicHandler
{
    /**
     * Used to create each request, and also handed to the CredentialsRequiredException raised when
     * the remote side needs authorization.
     */
    private final ApplicationLinkRequestFactory requestFactory;

    public AxisUALSender(final ApplicationLinkRequestFactory requestFactory)
    {
        // Rejecting null here means invoke never has to check the factory.
        this.requestFactory = Preconditions.checkNotNull(requestFactory, "requestFactory");
    }

    public void invoke(final MessageContext msgContext) throws AxisFault
    {
        try
        {
            // A missing or malformed TRANS_URL property fails here and reaches the caller as an
            // AxisFault through the catch at the end.
            final URL targetURL = new URL(msgContext.getStrProp(MessageContext.TRANS_URL));
            // POST is the default; only a SOAP 1.2 context can switch it to GET.
            boolean posting= true;
    
            // If we're SOAP 1.2, allow the web method to be set from the
            // MessageContext.
            if (msgContext.getSOAPConstants() ==  SOAPConstants.SOAP12_CONSTANTS) {
                String webMethod = msgContext.getStrProp(org.apache.axis.soap.SOAP12Constants.PROP_WEBMETHOD);
                // Any web method other than POST selects GET; for example "GET" gives posting
                // false, so the request is sent with no body.
                if (webMethod != null)
                    posting = webMethod.equals(HTTPConstants.HEADER_POST);
            }
    
            final ApplicationLinkRequest request = requestFactory.createRequest(posting ? Request.MethodType.POST : Request.MethodType.GET, targetURL.toString());
            
            // Only a POST that has a request message carries a body.
            if (posting && msgContext.getRequestMessage() != null)
            {
                // Send data
                final ByteArrayOutputStream sink = new ByteArrayOutputStream();
                msgContext.getRequestMessage().writeTo(sink);
                // setRequestBody takes a String, so the serialized bytes are decoded as UTF-8
                // before sending.
                request.setRequestBody(sink.toString("UTF-8"));
            }
            
            addContextInfo(request, msgContext);
            
            // The response handler can only reach effectively final locals, so these holders carry
            // its results back out of execute.
            final AtomicBoolean credentialsRequired = new AtomicBoolean(false);
            final AtomicReference<Integer> returnCodeRef = new AtomicReference<Integer>();
            final AtomicReference<byte[]> responseBody = new AtomicReference<byte[]>();
            final AtomicReference<String> statusText = new AtomicReference<String>();
            final Map<String, String> headers = new HashMap<String, String>();
            
            // credentialsRequired only sets the flag and leaves the status holder null; handle
            // records the status code, status text, headers and the whole body.
            request.execute(new ApplicationLinkResponseHandler<Void>()
            {
                @Override
                public Void credentialsRequired(final Response response) throws ResponseException
                {
                    Logs.APP_LOG.info(String.format("Applinks credentials required for SOAP call to: \"%s\"", targetURL));
                    credentialsRequired.set(true);
                    return null;
                }
    
                @Override
                public Void handle(final Response response) throws ResponseException
                {
                    returnCodeRef.set(response.getStatusCode());
                    statusText.set(response.getStatusText());
                    headers.putAll(response.getHeaders());
                    try
                    {
                        responseBody.set(IOUtils.toByteArray(response.getResponseBodyAsStream()));
                    }
                    catch (IOException ioe)
                    {
                        // A failed body read becomes a ResponseException, which propagates out of
                        // execute to the outer catch.
                        throw new ResponseException("Error reading response body: " + ioe.getMessage(), ioe);
                    }
                    return null;
                }
            });
                        
            // This check must come before the status code is read, because the credentials path
            // stores no status and unboxing the null at the next step would throw.
            if (credentialsRequired.get())
            {
	            throw new CredentialsRequiredException(requestFactory, "You do not have an authorized session for the remote resource.");
            }
    
            //
            // if we are a 500 error, then pass the error stream to the deserializer
            // and hope that it can work with it...
            //
    
            String contentType = headers.get("Content-Type");
            // Header lookups use exact, case-sensitive keys, so a reply that sends "content-type"
            // leaves contentType null.
            int returnCode = returnCodeRef.get();
            // Example: 204 is accepted, and any code is accepted under SOAP 1.2. Under SOAP 1.1, a
            // 500 with Content-Type "text/xml" is accepted so its fault envelope gets parsed. A
            // 500 with no content type or exactly "text/html", or a 404, throws an AxisFault. The
            // comparison is exact, so "text/html; charset=utf-8" still passes.
            if (returnCode > 199 && returnCode < 300) {
                
                // Normal return
            } else if (msgContext.getSOAPConstants() ==   
                SOAPConstants.SOAP12_CONSTANTS) {
            
            // For now, if we're SOAP 1.2, fall through, since the range of
            // valid result codes is much greater
            } else if ( (contentType != null) && !contentType.equals("text/html") && 
                ( (returnCode > 499) && (returnCode < 600))) {
                
                // SOAP Fault should be in here - so fall through   
            } else {
                
                // For now, throw an AxisFault.  We *could* try and parse the HTTP
                // return, but that'll wait.
                AxisFault fault = new AxisFault("HTTP", "(" + returnCode +
                ")" + statusText.get(), null, null);
                // The body is decoded here with the platform default charset. The status code is
                // also attached as a separate fault detail below.
                fault.setFaultDetailString(Messages.
                                           getMessage("return01",
                                                      "" + returnCode, new String(responseBody.get())));
                fault.addFaultDetail(Constants.QNAME_FAULTDETAIL_HTTPERRORCODE, Integer.toString(returnCode));
                throw fault;
            }
            // Built from the raw response bytes, with the content type and location taken from the
            // response headers. Either value may be null.
            Message outMsg = new Message(responseBody.get(), false, contentType, headers.get("Content-Location"));
    
            // Transfer HTTP headers of HTTP message to MIME headers of SOAP message
            MimeHeaders responseMimeHeaders = outMsg.getMimeHeaders();
            // Every response header is copied, including Content-Type and Content-Location.
            for (Map.Entry<String, String> header : headers.entrySet())
            {
                responseMimeHeaders.addHeader(header.getKey(), header.getValue());
            }
    
            // Marking the message as a response tells Axis to deserialize it as the reply to this
            // call.
            outMsg.setMessageType(Message.RESPONSE);
    
            msgContext.setResponseMessage(outMsg);
    
        }
        catch(Exception e)
        {
            // An AxisFault raised above passes through makeFault; other exceptions are wrapped.
            throw AxisFault.makeFault(e);
        }
    
    }

    /**
     * Adds the SOAP action, content type, user agent and user supplied headers to the request.
     *
     * @param request - the app link request, ready to send.
     * @param msgContext
     * @throws Exception
     */
    private void addContextInfo(final Request request, MessageContext msgContext)
        throws Exception
    {
        //
        // Set the soap action
        //
        String action = msgContext.useSOAPAction()
                        ? msgContext.getSOAPActionURI()
                        : "";

        // When SOAPAction is disabled the action is "", and a null URI is treated the same way, so
        // the header is always sent.
        if (action == null) {
            action = "";
        }

        // grab the message
        Message msg = msgContext.getRequestMessage();
        
        // With no request message, as in a GET, no Content-Type header is set.
        if (msg != null) {
            request.setHeader(HTTPConstants.HEADER_CONTENT_TYPE, 
                          msg.getContentType(msgContext.getSOAPConstants()));
        }
        
        // The action is wrapped in double quotes, so "urn:x" is sent as "\"urn:x\"", and an empty
        // action as "\"\"".
        request.setHeader(HTTPConstants.HEADER_SOAP_ACTION, "\"" + action + "\"");
        request.setHeader(HTTPConstants.HEADER_USER_AGENT,Messages.getMessage("axisUserAgent"));

        MimeHeaders mimeHeaders = msg != null ? msg.getMimeHeaders() : null;
        // Content-Type and SOAPAction are skipped because they were already set above; copying
        // them with addHeader would add second values rather than replace the first.
        if (mimeHeaders != null) {
            Iterator i = mimeHeaders.getAllHeaders();
            while (i.hasNext()) {
                MimeHeader mimeHeader = (MimeHeader) i.next();
                String headerName = mimeHeader.getName();
                // HEADER_CONTENT type already set
                // HEADER_SOAP_ACTION "SOAPAction" is set above
                // => so we have to ignore these mimeHeader entries
                if (!headerName.equals(HTTPConstants.HEADER_CONTENT_TYPE) && 
                        !headerName.equals(HTTPConstants.HEADER_SOAP_ACTION)) {
                    request.addHeader(mimeHeader.getName(), mimeHeader.getValue());
                }
            }
        }

        // Optional user headers come from the REQUEST_HEADERS property, which must hold a
        // Hashtable or this cast fails.
        java.util.Hashtable userHeaderTable =
                (java.util.Hashtable) msgContext.getProperty(HTTPConstants.REQUEST_HEADERS);

        if (userHeaderTable != null) {
            for (java.util.Iterator e = userHeaderTable.entrySet().iterator();
                 e.hasNext();) {
                java.util.Map.Entry me =
                        (java.util.Map.Entry) e.next();

                Object keyObj = me.getKey();

                if (null == keyObj) {
                    continue;
                }
                // Both key and value are trimmed, so " X-Foo " is sent as "X-Foo".
                String key = keyObj.toString().trim();
                String value = me.getValue().toString().trim();
                // Names are matched case-insensitively. Only Expect with the value 100-continue is
                // dropped; other Expect values are passed on.
                if (key.equalsIgnoreCase(HTTPConstants.HEADER_EXPECT) &&
                        value.equalsIgnoreCase(
                                HTTPConstants.HEADER_EXPECT_100_Continue)) {
                    // "Expect: 100-continue" is not passed on
                } else if (key.equalsIgnoreCase(
                        HTTPConstants.HEADER_TRANSFER_ENCODING_CHUNKED)) {
                    // We do not allow the user to modify this header !!!
                } else {
                    // A user header added here goes alongside any message MIME header of the same
                    // name rather than replacing it.
                    request.addHeader(key, value);
                }
            }
        }

    }
}
