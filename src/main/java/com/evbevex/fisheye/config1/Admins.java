/*
 * Binds XML content of the Admins schema type to a typed object holding an optional
 * "system-admins" child. Its nested Factory creates empty instances or parses XML from a string,
 * file, URL, byte stream, character reader, StAX reader, DOM node or XMLBeans input stream. Each
 * overload passes the shared schema type, plus either the given XmlOptions or null, to the context
 * type loader.
 */
package com.evbevex.fisheye.config1;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

public interface Admins extends XmlObject
{
    /**
     * A factory class with static methods for creating instances
     * of this type.
     */
    
    public static final class Factory
    {
        /**
         * Creates an empty instance; passing null options leaves every setting at the XMLBeans
         * defaults.
         */
        public static Admins newInstance() {
          return (Admins) XmlBeans.getContextTypeLoader().newInstance( Admins.type, null );
        }
        
        /**
         * Same as newInstance() but the caller's options reach the type loader unchanged.
         */
        public static Admins newInstance(XmlOptions options) {
          return (Admins) XmlBeans.getContextTypeLoader().newInstance( Admins.type, options );
        }
        
        /** @param xmlAsString the string value to parse */
        public static Admins parse(java.lang.String xmlAsString) throws org.apache.xmlbeans.XmlException
        {
          // The argument must hold the XML text itself, not a file name; malformed XML raises
          // XmlException.
          return (Admins) XmlBeans.getContextTypeLoader().parse( xmlAsString, Admins.type, null );
        }
        
        public static Admins parse(java.lang.String xmlAsString, XmlOptions options) throws org.apache.xmlbeans.XmlException
        {
          return (Admins) XmlBeans.getContextTypeLoader().parse( xmlAsString, Admins.type, options );
        }
        
        /** @param file the file from which to load an xml document */
        public static Admins parse(java.io.File file) throws org.apache.xmlbeans.XmlException, java.io.IOException
        {
          // Reads the file itself, so an unreadable file raises IOException while bad XML raises
          // XmlException.
          return (Admins) XmlBeans.getContextTypeLoader().parse( file, Admins.type, null );
        }
        
        public static Admins parse(java.io.File file, XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException
        {
          return (Admins) XmlBeans.getContextTypeLoader().parse( file, Admins.type, options );
        }
        
        /**
         * Loads the document by opening the URL, with the same split between IOException and
         * XmlException as the file overload.
         */
        public static Admins parse(java.net.URL u) throws org.apache.xmlbeans.XmlException, java.io.IOException
        {
          return (Admins) XmlBeans.getContextTypeLoader().parse( u, Admins.type, null );
        }
        
        public static Admins parse(java.net.URL u, XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException
        {
          return (Admins) XmlBeans.getContextTypeLoader().parse( u, Admins.type, options );
        }
        
        /**
         * Reads raw bytes, so decoding is left to the XML parser rather than chosen by the caller.
         */
        public static Admins parse(java.io.InputStream is) throws org.apache.xmlbeans.XmlException, java.io.IOException
        {
          return (Admins) XmlBeans.getContextTypeLoader().parse( is, Admins.type, null );
        }
        
        public static Admins parse(java.io.InputStream is, XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException
        {
          return (Admins) XmlBeans.getContextTypeLoader().parse( is, Admins.type, options );
        }
        
        /**
         * Reads characters already decoded by the reader, so the reader's own encoding decides how
         * the bytes were turned into text.
         */
        public static Admins parse(java.io.Reader r) throws org.apache.xmlbeans.XmlException, java.io.IOException
        {
          return (Admins) XmlBeans.getContextTypeLoader().parse( r, Admins.type, null );
        }
        
        public static Admins parse(java.io.Reader r, XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException
        {
          return (Admins) XmlBeans.getContextTypeLoader().parse( r, Admins.type, options );
        }
        
        /**
         * Builds the instance from an already open StAX reader; unlike the stream overloads it
         * declares only XmlException.
         */
        public static Admins parse(javax.xml.stream.XMLStreamReader sr) throws org.apache.xmlbeans.XmlException
        {
          return (Admins) XmlBeans.getContextTypeLoader().parse( sr, Admins.type, null );
        }
        
        public static Admins parse(javax.xml.stream.XMLStreamReader sr, XmlOptions options) throws org.apache.xmlbeans.XmlException
        {
          return (Admins) XmlBeans.getContextTypeLoader().parse( sr, Admins.type, options );
        }
        
        /**
         * Takes its content from an existing DOM node rather than from XML text.
         */
        public static Admins parse(org.w3c.dom.Node node) throws org.apache.xmlbeans.XmlException
        {
          return (Admins) XmlBeans.getContextTypeLoader().parse( node, Admins.type, null );
        }
        
        public static Admins parse(org.w3c.dom.Node node, XmlOptions options) throws org.apache.xmlbeans.XmlException
        {
          return (Admins) XmlBeans.getContextTypeLoader().parse( node, Admins.type, options );
        }
        
        /**
         * Accepts the XMLBeans input stream, whose read errors are declared as XMLStreamException.
         */
        public static Admins parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException
        {
          return (Admins) XmlBeans.getContextTypeLoader().parse( xis, Admins.type, null );
        }
        
        public static Admins parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis, XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException
        {
          return (Admins) XmlBeans.getContextTypeLoader().parse( xis, Admins.type, options );
        }
        
        /**
         * Wraps the stream so its events are checked against this schema type as they are read,
         * instead of producing an Admins object.
         */
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException
        {
          return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, Admins.type, null );
        }
        
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis, XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException
        {
          return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, Admins.type, options );
        }
        
        private Factory() { } // No instance of this class allowed
    }

    /**
     * Gets the "system-admins" element
     */
    SystemAdmins getSystemAdmins();
    
    /**
     * True if has "system-admins" element
     */
    boolean isSetSystemAdmins();
    
    /**
     * Sets the "system-admins" element
     */
    void setSystemAdmins(SystemAdmins systemAdmins);
    
    /**
     * Appends and returns a new empty "system-admins" element
     */
    SystemAdmins addNewSystemAdmins();
    
    /**
     * Unsets the "system-admins" element
     */
    void unsetSystemAdmins();
    
    /**
     * Resolved once when the interface is initialised, from the type system registered for this
     * class's loader; every Factory method passes it so the loader knows which schema type to
     * build.
     */
    public static final SchemaType type = (SchemaType)
        XmlBeans.typeSystemForClassLoader(Admins.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.s57E9B4DEED657165BB03BC2F688B6573").resolveHandle("adminsc5f9type");
}
