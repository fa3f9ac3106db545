/*
 * A single enabled flag as a typed view over XML, bound to one SchemaType from the package's
 * shared type system. Code reads or changes the flag either as a Java boolean or as an XmlBoolean
 * node. Instances come only from the nested Factory, which builds an empty one or parses one from
 * text, files, URLs, streams, readers, StAX readers, DOM nodes or the XMLBeans stream API, in each
 * case against this interface's type handle.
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

public interface ChangesetDiscussionsSettingsType extends XmlObject {
    /**
     * Resolved once, when the interface is initialized, through the class loader that loaded it.
     * Every Factory call uses this handle to pick the schema type.
     */
    public static final org.apache.xmlbeans.SchemaType type =
            (org.apache.xmlbeans.SchemaType)
                    XmlBeans.typeSystemForClassLoader(
                            ChangesetDiscussionsSettingsType.class.getClassLoader(),
                            "schemaorg_apache_xmlbeans.system.s57E9B4DEED657165BB03BC2F688B6573").resolveHandle(
                            "changesetdiscussionssettingstyped78btype");

    /**
     * Returned as a primitive boolean. With no isSet method here, the interface offers no way to
     * ask whether the node exists.
     */
    boolean getEnabled();

    /**
     * Gives the underlying XmlBoolean node, which keeps schema type information that the primitive
     * getter drops.
     */
    XmlBoolean xgetEnabled();

    /**
     * Both setters write the same node. setEnabled converts a Java boolean, while xsetEnabled
     * copies the value of an existing XmlBoolean. Neither method has an unset counterpart, so the
     * flag can be changed but not removed through this interface.
     */
    void setEnabled(boolean enabled);

    void xsetEnabled(XmlBoolean enabled);

    /**
     * The parameterless overloads pass null options to the context type loader, and the others
     * pass the caller's XmlOptions through unchanged.
     */
    public static final class Factory {
        public static ChangesetDiscussionsSettingsType newInstance() {
            return (ChangesetDiscussionsSettingsType) XmlBeans.getContextTypeLoader()
                    .newInstance(ChangesetDiscussionsSettingsType.type, null);
        }

        public static ChangesetDiscussionsSettingsType newInstance(XmlOptions options) {
            return (ChangesetDiscussionsSettingsType) XmlBeans.getContextTypeLoader()
                    .newInstance(ChangesetDiscussionsSettingsType.type, options);
        }

        /**
         * Parses XML text against ChangesetDiscussionsSettingsType.type and casts the result. Text
         * that is not well-formed XML raises XmlException.
         */
        public static ChangesetDiscussionsSettingsType parse(String xmlAsString)
                throws XmlException {
            return (ChangesetDiscussionsSettingsType) XmlBeans.getContextTypeLoader()
                    .parse(xmlAsString, ChangesetDiscussionsSettingsType.type, null);
        }

        public static ChangesetDiscussionsSettingsType parse(String xmlAsString, XmlOptions options)
                throws XmlException {
            return (ChangesetDiscussionsSettingsType) XmlBeans.getContextTypeLoader()
                    .parse(xmlAsString, ChangesetDiscussionsSettingsType.type, options);
        }

        /**
         * The File, URL, InputStream and Reader overloads add IOException for failures while
         * reading the source.
         */
        public static ChangesetDiscussionsSettingsType parse(File file)
                throws XmlException, IOException {
            return (ChangesetDiscussionsSettingsType) XmlBeans.getContextTypeLoader()
                    .parse(file, ChangesetDiscussionsSettingsType.type, null);
        }

        public static ChangesetDiscussionsSettingsType parse(File file, XmlOptions options)
                throws XmlException, IOException {
            return (ChangesetDiscussionsSettingsType) XmlBeans.getContextTypeLoader()
                    .parse(file, ChangesetDiscussionsSettingsType.type, options);
        }

        public static ChangesetDiscussionsSettingsType parse(URL u)
                throws XmlException, IOException {
            return (ChangesetDiscussionsSettingsType) XmlBeans.getContextTypeLoader()
                    .parse(u, ChangesetDiscussionsSettingsType.type, null);
        }

        public static ChangesetDiscussionsSettingsType parse(URL u, XmlOptions options)
                throws XmlException, IOException {
            return (ChangesetDiscussionsSettingsType) XmlBeans.getContextTypeLoader()
                    .parse(u, ChangesetDiscussionsSettingsType.type, options);
        }

        public static ChangesetDiscussionsSettingsType parse(InputStream is)
                throws XmlException, IOException {
            return (ChangesetDiscussionsSettingsType) XmlBeans.getContextTypeLoader()
                    .parse(is, ChangesetDiscussionsSettingsType.type, null);
        }

        public static ChangesetDiscussionsSettingsType parse(InputStream is, XmlOptions options)
                throws XmlException, IOException {
            return (ChangesetDiscussionsSettingsType) XmlBeans.getContextTypeLoader()
                    .parse(is, ChangesetDiscussionsSettingsType.type, options);
        }

        public static ChangesetDiscussionsSettingsType parse(Reader r)
                throws XmlException, IOException {
            return (ChangesetDiscussionsSettingsType) XmlBeans.getContextTypeLoader()
                    .parse(r, ChangesetDiscussionsSettingsType.type, null);
        }

        public static ChangesetDiscussionsSettingsType parse(Reader r, XmlOptions options)
                throws XmlException, IOException {
            return (ChangesetDiscussionsSettingsType) XmlBeans.getContextTypeLoader()
                    .parse(r, ChangesetDiscussionsSettingsType.type, options);
        }

        /**
         * Reads from a StAX cursor the caller already holds, so no IOException is declared.
         */
        public static ChangesetDiscussionsSettingsType parse(XMLStreamReader sr)
                throws XmlException {
            return (ChangesetDiscussionsSettingsType) XmlBeans.getContextTypeLoader()
                    .parse(sr, ChangesetDiscussionsSettingsType.type, null);
        }

        public static ChangesetDiscussionsSettingsType parse(XMLStreamReader sr, XmlOptions options)
                throws XmlException {
            return (ChangesetDiscussionsSettingsType) XmlBeans.getContextTypeLoader()
                    .parse(sr, ChangesetDiscussionsSettingsType.type, options);
        }

        /**
         * Binds an existing DOM node, such as part of a larger parsed document.
         */
        public static ChangesetDiscussionsSettingsType parse(Node node)
                throws XmlException {
            return (ChangesetDiscussionsSettingsType) XmlBeans.getContextTypeLoader()
                    .parse(node, ChangesetDiscussionsSettingsType.type, null);
        }

        public static ChangesetDiscussionsSettingsType parse(Node node, XmlOptions options)
                throws XmlException {
            return (ChangesetDiscussionsSettingsType) XmlBeans.getContextTypeLoader()
                    .parse(node, ChangesetDiscussionsSettingsType.type, options);
        }

        /**
         * The XMLBeans stream overloads also declare XMLStreamException.
         */
        public static ChangesetDiscussionsSettingsType parse(XMLInputStream xis)
                throws XmlException, XMLStreamException {
            return (ChangesetDiscussionsSettingsType) XmlBeans.getContextTypeLoader()
                    .parse(xis, ChangesetDiscussionsSettingsType.type, null);
        }

        public static ChangesetDiscussionsSettingsType parse(XMLInputStream xis, XmlOptions options)
                throws XmlException, XMLStreamException {
            return (ChangesetDiscussionsSettingsType) XmlBeans.getContextTypeLoader()
                    .parse(xis, ChangesetDiscussionsSettingsType.type, options);
        }

        /**
         * Returns a wrapped stream that checks events against this type as they are read, instead
         * of building an object.
         */
        public static XMLInputStream newValidatingXMLInputStream(XMLInputStream xis)
                throws XmlException, XMLStreamException {
            return XmlBeans.getContextTypeLoader()
                    .newValidatingXMLInputStream(xis, ChangesetDiscussionsSettingsType.type, null);
        }

        public static XMLInputStream newValidatingXMLInputStream(XMLInputStream xis, XmlOptions options)
                throws XmlException, XMLStreamException {
            return XmlBeans.getContextTypeLoader()
                    .newValidatingXMLInputStream(xis, ChangesetDiscussionsSettingsType.type, options);
        }

        /**
         * Private, so Factory is never instantiated.
         */
        private Factory() {
        }
    }
}
