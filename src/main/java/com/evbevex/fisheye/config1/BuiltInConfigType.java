/*
 * Holds settings as a typed XML view: a required signup element of SignupType and an optional
 * useCaptcha flag. The interface is bound to a SchemaType from the same shared type system as the
 * other types in this package. Its Factory either creates an empty instance or parses one from
 * text, files, URLs, streams, readers or DOM nodes, always against that one type.
 */
package com.evbevex.fisheye.config1;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;

import javax.xml.stream.XMLStreamReader;

import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlBoolean;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.xml.stream.XMLInputStream;
import org.apache.xmlbeans.xml.stream.XMLStreamException;
import org.w3c.dom.Node;

public interface BuiltInConfigType extends XmlObject {
    /**
     * Static, so it is resolved once, at interface initialization, through this interface's own
     * class loader. The Factory methods then look up instances by this handle through the context
     * type loader.
     */
    public static final org.apache.xmlbeans.SchemaType type =
            (org.apache.xmlbeans.SchemaType)
                    XmlBeans.typeSystemForClassLoader(
                            BuiltInConfigType.class.getClassLoader(),
                            "schemaorg_apache_xmlbeans.system.s57E9B4DEED657165BB03BC2F688B6573").resolveHandle(
                            "builtinconfigtypea142type");

    /**
     * signup has getter, setter and addNew but no isSet or unset, so this interface can neither
     * test for its absence nor remove it.
     */
    SignupType getSignup();

    void setSignup(SignupType signup);

    /**
     * Appends an empty SignupType element and returns it, so the caller can fill it in place.
     */
    SignupType addNewSignup();

    /**
     * Returns the flag as a primitive. Use isSetUseCaptcha to tell an absent flag from an explicit
     * false.
     */
    boolean getUseCaptcha();

    XmlBoolean xgetUseCaptcha();

    /**
     * useCaptcha is optional. unsetUseCaptcha removes the node, after which isSetUseCaptcha
     * reports false.
     */
    boolean isSetUseCaptcha();

    void setUseCaptcha(boolean useCaptcha);

    /**
     * Takes a schema-typed XmlBoolean instead of a Java boolean, for example one copied from
     * another document.
     */
    void xsetUseCaptcha(XmlBoolean useCaptcha);

    void unsetUseCaptcha();

    /**
     * Each operation comes in two forms: one passes null options to the context type loader, and
     * the other passes the caller's XmlOptions through unchanged.
     */
    public static final class Factory {
        public static BuiltInConfigType newInstance() {
            return (BuiltInConfigType) XmlBeans.getContextTypeLoader().newInstance(BuiltInConfigType.type, null);
        }

        public static BuiltInConfigType newInstance(XmlOptions options) {
            return (BuiltInConfigType) XmlBeans.getContextTypeLoader().newInstance(BuiltInConfigType.type, options);
        }

        /**
         * Parses XML text against BuiltInConfigType.type and casts the result. Malformed input
         * raises XmlException.
         */
        public static BuiltInConfigType parse(String xmlAsString)
                throws XmlException {
            return (BuiltInConfigType) XmlBeans.getContextTypeLoader().parse(xmlAsString, BuiltInConfigType.type, null);
        }

        public static BuiltInConfigType parse(String xmlAsString, XmlOptions options)
                throws XmlException {
            return (BuiltInConfigType) XmlBeans.getContextTypeLoader().parse(xmlAsString, BuiltInConfigType.type, options);
        }

        /**
         * File-based sources can also fail with IOException while reading.
         */
        public static BuiltInConfigType parse(File file)
                throws XmlException, IOException {
            return (BuiltInConfigType) XmlBeans.getContextTypeLoader().parse(file, BuiltInConfigType.type, null);
        }

        public static BuiltInConfigType parse(File file, XmlOptions options)
                throws XmlException, IOException {
            return (BuiltInConfigType) XmlBeans.getContextTypeLoader().parse(file, BuiltInConfigType.type, options);
        }

        public static BuiltInConfigType parse(URL u)
                throws XmlException, IOException {
            return (BuiltInConfigType) XmlBeans.getContextTypeLoader().parse(u, BuiltInConfigType.type, null);
        }

        public static BuiltInConfigType parse(URL u, XmlOptions options)
                throws XmlException, IOException {
            return (BuiltInConfigType) XmlBeans.getContextTypeLoader().parse(u, BuiltInConfigType.type, options);
        }

        /**
         * The caller keeps ownership of the stream.
         */
        public static BuiltInConfigType parse(InputStream is)
                throws XmlException, IOException {
            return (BuiltInConfigType) XmlBeans.getContextTypeLoader().parse(is, BuiltInConfigType.type, null);
        }

        public static BuiltInConfigType parse(InputStream is, XmlOptions options)
                throws XmlException, IOException {
            return (BuiltInConfigType) XmlBeans.getContextTypeLoader().parse(is, BuiltInConfigType.type, options);
        }

        public static BuiltInConfigType parse(Reader r)
                throws XmlException, IOException {
            return (BuiltInConfigType) XmlBeans.getContextTypeLoader().parse(r, BuiltInConfigType.type, null);
        }

        public static BuiltInConfigType parse(Reader r, XmlOptions options)
                throws XmlException, IOException {
            return (BuiltInConfigType) XmlBeans.getContextTypeLoader().parse(r, BuiltInConfigType.type, options);
        }

        public static BuiltInConfigType parse(XMLStreamReader sr)
                throws XmlException {
            return (BuiltInConfigType) XmlBeans.getContextTypeLoader().parse(sr, BuiltInConfigType.type, null);
        }

        public static BuiltInConfigType parse(XMLStreamReader sr, XmlOptions options)
                throws XmlException {
            return (BuiltInConfigType) XmlBeans.getContextTypeLoader().parse(sr, BuiltInConfigType.type, options);
        }

        public static BuiltInConfigType parse(Node node)
                throws XmlException {
            return (BuiltInConfigType) XmlBeans.getContextTypeLoader().parse(node, BuiltInConfigType.type, null);
        }

        public static BuiltInConfigType parse(Node node, XmlOptions options)
                throws XmlException {
            return (BuiltInConfigType) XmlBeans.getContextTypeLoader().parse(node, BuiltInConfigType.type, options);
        }

        /**
         * Older XMLBeans stream input, which may also raise XMLStreamException.
         */
        public static BuiltInConfigType parse(XMLInputStream xis)
                throws XmlException, XMLStreamException {
            return (BuiltInConfigType) XmlBeans.getContextTypeLoader().parse(xis, BuiltInConfigType.type, null);
        }

        public static BuiltInConfigType parse(XMLInputStream xis, XmlOptions options)
                throws XmlException, XMLStreamException {
            return (BuiltInConfigType) XmlBeans.getContextTypeLoader().parse(xis, BuiltInConfigType.type, options);
        }

        /**
         * Wraps the stream so that its events are checked against this type as they are consumed.
         */
        public static XMLInputStream newValidatingXMLInputStream(XMLInputStream xis)
                throws XmlException, XMLStreamException {
            return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xis, BuiltInConfigType.type, null);
        }

        public static XMLInputStream newValidatingXMLInputStream(XMLInputStream xis, XmlOptions options)
                throws XmlException, XMLStreamException {
            return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xis, BuiltInConfigType.type, options);
        }

        /**
         * Prevents instances, since Factory is only a holder for static methods.
         */
        private Factory() {
        }
    }
}
