/*
 * Binds XML content of the Ajp13ServerType schema type to a typed object holding a bind string and
 * optional minimum and maximum thread counts. Each value has a plain getter and setter using Java
 * types and an x-prefixed pair working on XMLBeans schema values; the thread counts also have
 * isSet and unset because they may be absent. The nested Factory creates or parses instances from
 * many sources, each method handing the shared schema type and optional XmlOptions to the context
 * type loader.
 */
package com.evbevex.fisheye.config1;

import java.math.BigInteger;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlNonNegativeInteger;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.XmlString;

public interface Ajp13ServerType extends XmlObject {
    /**
     * Resolved when the interface is first initialised, from the type system registered on this
     * interface's class loader; every Factory method depends on it.
     */
    public static final SchemaType type =
            (SchemaType)XmlBeans.typeSystemForClassLoader(Ajp13ServerType.class.getClassLoader(),
                    "schemaorg_apache_xmlbeans.system.s57E9B4DEED657165BB03BC2F688B6573").resolveHandle("ajp13servertypefd89type");

    /**
     * Unlike the thread counts, bind has no isSet or unset method.
     */
    String getBind();

    /**
     * The x-prefixed form returns the XmlString value object instead of a plain String.
     */
    XmlString xgetBind();

    void setBind(String value);

    void xsetBind(org.apache.xmlbeans.XmlString value);

    /**
     * Returned as BigInteger because the schema value is an unbounded non-negative integer;
     * intValue would truncate anything above Integer.MAX_VALUE.
     */
    BigInteger getMinThreads();

    /**
     * XmlNonNegativeInteger view of the same value, for callers that work with schema-typed
     * objects.
     */
    XmlNonNegativeInteger xgetMinThreads();

    /**
     * False when the minimum-thread element is absent from the XML.
     */
    boolean isSetMinThreads();

    void setMinThreads(BigInteger value);

    void xsetMinThreads(org.apache.xmlbeans.XmlNonNegativeInteger value);

    /**
     * Removes the element, after which isSetMinThreads returns false.
     */
    void unsetMinThreads();

    /**
     * Same pattern as the minimum: a BigInteger getter, a schema-typed x-variant, and isSet and
     * unset for the optional element.
     */
    BigInteger getMaxThreads();

    XmlNonNegativeInteger xgetMaxThreads();

    boolean isSetMaxThreads();

    void setMaxThreads(BigInteger value);

    void xsetMaxThreads(org.apache.xmlbeans.XmlNonNegativeInteger value);

    /**
     * Removes the maximum element so isSetMaxThreads returns false.
     */
    void unsetMaxThreads();

    /**
     * Static entry points; overloads without XmlOptions pass null, leaving parsing to the loader's
     * defaults.
     */
    final class Factory {
        public static Ajp13ServerType newInstance() {
            return (Ajp13ServerType)XmlBeans.getContextTypeLoader().newInstance(Ajp13ServerType.type, null);
        }

        public static Ajp13ServerType newInstance(XmlOptions options) {
            return (Ajp13ServerType)XmlBeans.getContextTypeLoader().newInstance(Ajp13ServerType.type, options);
        }

        /** @param xmlAsString the string value to parse */
        public static Ajp13ServerType parse(java.lang.String xmlAsString) throws org.apache.xmlbeans.XmlException {
            // The argument is the XML text itself; malformed XML raises XmlException.
            return (Ajp13ServerType)XmlBeans.getContextTypeLoader().parse(xmlAsString, Ajp13ServerType.type, null);
        }

        public static Ajp13ServerType parse(java.lang.String xmlAsString, XmlOptions options) throws org.apache.xmlbeans.XmlException {
            return (Ajp13ServerType)XmlBeans.getContextTypeLoader().parse(xmlAsString, Ajp13ServerType.type, options);
        }

        /** @param file the file from which to load an xml document */
        public static Ajp13ServerType parse(java.io.File file) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            // The file, URL, stream and reader overloads also declare IOException for failures
            // while reading the source.
            return (Ajp13ServerType)XmlBeans.getContextTypeLoader().parse(file, Ajp13ServerType.type, null);
        }

        public static Ajp13ServerType parse(java.io.File file, XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (Ajp13ServerType)XmlBeans.getContextTypeLoader().parse(file, Ajp13ServerType.type, options);
        }

        public static Ajp13ServerType parse(java.net.URL u) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (Ajp13ServerType)XmlBeans.getContextTypeLoader().parse(u, Ajp13ServerType.type, null);
        }

        public static Ajp13ServerType parse(java.net.URL u, XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (Ajp13ServerType)XmlBeans.getContextTypeLoader().parse(u, Ajp13ServerType.type, options);
        }

        /**
         * Bytes are decoded by the XML parser, whereas the Reader overloads receive characters
         * already decoded.
         */
        public static Ajp13ServerType parse(java.io.InputStream is) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (Ajp13ServerType)XmlBeans.getContextTypeLoader().parse(is, Ajp13ServerType.type, null);
        }

        public static Ajp13ServerType parse(java.io.InputStream is, XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (Ajp13ServerType)XmlBeans.getContextTypeLoader().parse(is, Ajp13ServerType.type, options);
        }

        public static Ajp13ServerType parse(java.io.Reader r) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (Ajp13ServerType)XmlBeans.getContextTypeLoader().parse(r, Ajp13ServerType.type, null);
        }

        public static Ajp13ServerType parse(java.io.Reader r, XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (Ajp13ServerType)XmlBeans.getContextTypeLoader().parse(r, Ajp13ServerType.type, options);
        }

        public static Ajp13ServerType parse(javax.xml.stream.XMLStreamReader sr) throws org.apache.xmlbeans.XmlException {
            return (Ajp13ServerType)XmlBeans.getContextTypeLoader().parse(sr, Ajp13ServerType.type, null);
        }

        public static Ajp13ServerType parse(javax.xml.stream.XMLStreamReader sr, XmlOptions options) throws org.apache.xmlbeans.XmlException {
            return (Ajp13ServerType)XmlBeans.getContextTypeLoader().parse(sr, Ajp13ServerType.type, options);
        }

        /**
         * Takes its content from an existing DOM node rather than from XML text.
         */
        public static Ajp13ServerType parse(org.w3c.dom.Node node) throws org.apache.xmlbeans.XmlException {
            return (Ajp13ServerType)XmlBeans.getContextTypeLoader().parse(node, Ajp13ServerType.type, null);
        }

        public static Ajp13ServerType parse(org.w3c.dom.Node node, XmlOptions options) throws org.apache.xmlbeans.XmlException {
            return (Ajp13ServerType)XmlBeans.getContextTypeLoader().parse(node, Ajp13ServerType.type, options);
        }

        public static Ajp13ServerType parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return (Ajp13ServerType)XmlBeans.getContextTypeLoader().parse(xis, Ajp13ServerType.type, null);
        }

        public static Ajp13ServerType parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis, XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return (Ajp13ServerType)XmlBeans.getContextTypeLoader().parse(xis, Ajp13ServerType.type, options);
        }

        /**
         * Returns a stream that checks events against this schema type while they are read, rather
         * than building an instance.
         */
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xis, Ajp13ServerType.type, null);
        }

        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis, XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xis, Ajp13ServerType.type, options);
        }

        private Factory() { } // No instance of this class allowed
    }
}
