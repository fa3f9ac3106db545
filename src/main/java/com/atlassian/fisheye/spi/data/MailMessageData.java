/*
 * Collects an outgoing e-mail through mutable setters and adders. Recipients and headers live in
 * collections created with the object, so they are never null. Their getters return those live
 * collections, so changes made through them show up in the message.
 */
package com.atlassian.fisheye.spi.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An e-mail to send: recipients, subject, body with its content type, extra headers, and the
 * sender address and display name (both optional).
 */
public class MailMessageData {
    /**
     * ArrayList keeps recipients in the order added and allows the same address twice.
     */
    private final List<String> recipients = new ArrayList<String>();
    /**
     * LinkedHashMap keeps headers in insertion order; adding a name again replaces its value but
     * keeps its first position.
     */
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private String subject;
    private String contentType;
    private String bodyText;
    private String from;
    private String fromDisplayName;

    public void addRecipient(String recipient) {
        recipients.add(recipient);
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * @param contentType for example "text/html; charset=UTF-8"
     */
    public void setBodyText(String contentType, String bodyText) {
        // Content type and body are only ever set together here, since neither has a setter of its
        // own.
        this.contentType = contentType;
        this.bodyText = bodyText;
    }

    public String getContentType() {
        return contentType;
    }

    public String getBodyText() {
        return bodyText;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getFromDisplayName() {
        return fromDisplayName;
    }

    public void setFromDisplayName(String fromDisplayName) {
        this.fromDisplayName = fromDisplayName;
    }
}
