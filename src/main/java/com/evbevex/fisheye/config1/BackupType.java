/*
 * Describes a backup setup as typed views over XML. A BackupType holds one Schedule, which carries
 * text fields for path, prefix and date pattern, an enumerated frequency, a time value, an enabled
 * flag and an optional Items list of named Item entries. Each view is an XmlObject bound to a
 * SchemaType from one shared type system, so its accessors read and write the XML itself. Only the
 * outer Factory can parse existing XML or validate a stream; the nested factories just create
 * empty instances. A full tree is therefore built either by parsing or by calling the addNew
 * methods from the top down.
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
import org.apache.xmlbeans.XmlString;
import org.apache.xmlbeans.xml.stream.XMLInputStream;
import org.apache.xmlbeans.xml.stream.XMLStreamException;
import org.w3c.dom.Node;

public interface BackupType extends XmlObject {
    /**
     * Resolved once, when the interface is initialized, from the type system found through this
     * interface's class loader. Every Factory method below passes this handle so that new or
     * parsed instances take this type.
     */
    public static final org.apache.xmlbeans.SchemaType type =
            (org.apache.xmlbeans.SchemaType)
                    XmlBeans.typeSystemForClassLoader(
                            BackupType.class.getClassLoader(),
                            "schemaorg_apache_xmlbeans.system.s57E9B4DEED657165BB03BC2F688B6573").resolveHandle(
                            "backuptypeb291type");

    /**
     * Schedule has no isSet or unset pair here, so this interface offers no way to test whether
     * the element is present or to remove it.
     */
    Schedule getSchedule();

    void setSchedule(Schedule schedule);

    /**
     * Appends a new empty schedule element and returns its view. Callers fill it through the
     * Schedule setters, which avoids building a detached Schedule and copying it in with
     * setSchedule.
     */
    Schedule addNewSchedule();

    /**
     * Each property below follows one pattern. get returns a plain Java value, and xget returns
     * the schema-typed XmlObject for the same node. isSet reports whether the node is present, and
     * unset removes it. Properties without isSet and unset (time and enabled) cannot be tested or
     * removed through this interface.
     */
    public interface Schedule extends XmlObject {
        public static final org.apache.xmlbeans.SchemaType type =
                (org.apache.xmlbeans.SchemaType)
                        XmlBeans.typeSystemForClassLoader(
                                Schedule.class.getClassLoader(),
                                "schemaorg_apache_xmlbeans.system.s57E9B4DEED657165BB03BC2F688B6573").resolveHandle(
                                "schedule493eelemtype");

        /**
         * path, prefix and datePattern are all plain strings. The interface does not check their
         * content; any rule on it comes from the schema.
         */
        String getPath();

        XmlString xgetPath();

        boolean isSetPath();

        void setPath(String path);

        void xsetPath(XmlString path);

        void unsetPath();

        String getPrefix();

        XmlString xgetPrefix();

        boolean isSetPrefix();

        void setPrefix(String prefix);

        void xsetPrefix(XmlString prefix);

        void unsetPrefix();

        String getDatePattern();

        XmlString xgetDatePattern();

        boolean isSetDatePattern();

        void setDatePattern(String datePattern);

        void xsetDatePattern(XmlString datePattern);

        void unsetDatePattern();

        /**
         * Frequency is an enumeration. setFrequency takes one of the BackupFrequencyType.Enum
         * constants, while xsetFrequency takes a schema-typed BackupFrequencyType value, for
         * example one copied from another document.
         */
        com.evbevex.fisheye.config1.BackupFrequencyType.Enum getFrequency();

        com.evbevex.fisheye.config1.BackupFrequencyType xgetFrequency();

        boolean isSetFrequency();

        void setFrequency(com.evbevex.fisheye.config1.BackupFrequencyType.Enum frequency);

        void xsetFrequency(com.evbevex.fisheye.config1.BackupFrequencyType frequency);

        void unsetFrequency();

        /**
         * Time is read and written as a String, but xgetTime exposes it as BackupTimeType. Any
         * format rule belongs to that schema type, not to this getter.
         */
        String getTime();

        com.evbevex.fisheye.config1.BackupTimeType xgetTime();

        void setTime(String time);

        void xsetTime(com.evbevex.fisheye.config1.BackupTimeType time);

        /**
         * Items is optional. addNewItems creates the container, and unsetItems removes it along
         * with every Item inside it.
         */
        Items getItems();

        boolean isSetItems();

        void setItems(Items items);

        Items addNewItems();

        void unsetItems();

        /**
         * enabled is a primitive boolean with no isSet, so callers cannot tell a missing flag from
         * false through this getter. xgetEnabled gives the typed node instead.
         */
        boolean getEnabled();

        XmlBoolean xgetEnabled();

        void setEnabled(boolean enabled);

        void xsetEnabled(XmlBoolean enabled);

        /**
         * An ordered list of Item children, addressed by zero-based index.
         */
        public interface Items extends XmlObject {
            public static final org.apache.xmlbeans.SchemaType type =
                    (org.apache.xmlbeans.SchemaType)
                            XmlBeans.typeSystemForClassLoader(
                                    Items.class.getClassLoader(),
                                    "schemaorg_apache_xmlbeans.system.s57E9B4DEED657165BB03BC2F688B6573").resolveHandle(
                                    "items676aelemtype");

            /**
             * The array form returns all items at once. The indexed form returns one item at
             * position i.
             */
            Item[] getItemArray();

            Item getItemArray(int i);

            int sizeOfItemArray();

            void setItemArray(Item[] item);

            void setItemArray(int i, Item item);

            /**
             * insertNewItem places a new empty item at index i and shifts the later items up by
             * one. addNewItem appends at the end. For example, inserting at 0 into a list of two
             * items leaves three, with the old first item now at index 1.
             */
            Item insertNewItem(int i);

            Item addNewItem();

            void removeItem(int i);

            /**
             * One backup entry, identified only by its optional name.
             */
            public interface Item extends XmlObject {
                public static final org.apache.xmlbeans.SchemaType type =
                        (org.apache.xmlbeans.SchemaType)
                                XmlBeans.typeSystemForClassLoader(
                                        Item.class.getClassLoader(),
                                        "schemaorg_apache_xmlbeans.system.s57E9B4DEED657165BB03BC2F688B6573").resolveHandle(
                                        "itemc819elemtype");

                /**
                 * The name is restricted to the BackupItemType enumeration. Because it has isSet
                 * and unset, an Item may exist without a name.
                 */
                com.evbevex.fisheye.config1.BackupItemType.Enum getName();

                com.evbevex.fisheye.config1.BackupItemType xgetName();

                boolean isSetName();

                void setName(com.evbevex.fisheye.config1.BackupItemType.Enum name);

                void xsetName(com.evbevex.fisheye.config1.BackupItemType name);

                void unsetName();

                /**
                 * Item, Items and Schedule offer only newInstance. A standalone instance must
                 * later be attached through a parent setter or setItemArray.
                 */
                public static final class Factory {
                    public static Item newInstance() {
                        return (Item) XmlBeans.getContextTypeLoader().newInstance(Item.type, null);
                    }

                    public static Item newInstance(XmlOptions options) {
                        return (Item) XmlBeans.getContextTypeLoader().newInstance(Item.type, options);
                    }

                    private Factory() {
                    }
                }
            }

            public static final class Factory {
                public static Items newInstance() {
                    return (Items) XmlBeans.getContextTypeLoader().newInstance(Items.type, null);
                }

                public static Items newInstance(XmlOptions options) {
                    return (Items) XmlBeans.getContextTypeLoader().newInstance(Items.type, options);
                }

                private Factory() {
                }
            }
        }

        public static final class Factory {
            public static Schedule newInstance() {
                return (Schedule) XmlBeans.getContextTypeLoader().newInstance(Schedule.type, null);
            }

            public static Schedule newInstance(XmlOptions options) {
                return (Schedule) XmlBeans.getContextTypeLoader().newInstance(Schedule.type, options);
            }

            private Factory() {
            }
        }
    }

    /**
     * Entry point for whole backup documents. Each method has a variant without options, which
     * passes null to the context type loader, and a variant that passes the given XmlOptions
     * through.
     */
    public static final class Factory {
        public static BackupType newInstance() {
            return (BackupType) XmlBeans.getContextTypeLoader().newInstance(BackupType.type, null);
        }

        public static BackupType newInstance(XmlOptions options) {
            return (BackupType) XmlBeans.getContextTypeLoader().newInstance(BackupType.type, options);
        }

        /**
         * Parses the text as XML bound to BackupType.type and casts the result. A syntax error
         * surfaces as XmlException.
         */
        public static BackupType parse(String xmlAsString)
                throws XmlException {
            return (BackupType) XmlBeans.getContextTypeLoader().parse(xmlAsString, BackupType.type, null);
        }

        public static BackupType parse(String xmlAsString, XmlOptions options)
                throws XmlException {
            return (BackupType) XmlBeans.getContextTypeLoader().parse(xmlAsString, BackupType.type, options);
        }

        /**
         * The File, URL, InputStream and Reader overloads also declare IOException, for failures
         * while reading the source.
         */
        public static BackupType parse(File file)
                throws XmlException, IOException {
            return (BackupType) XmlBeans.getContextTypeLoader().parse(file, BackupType.type, null);
        }

        public static BackupType parse(File file, XmlOptions options)
                throws XmlException, IOException {
            return (BackupType) XmlBeans.getContextTypeLoader().parse(file, BackupType.type, options);
        }

        public static BackupType parse(URL u)
                throws XmlException, IOException {
            return (BackupType) XmlBeans.getContextTypeLoader().parse(u, BackupType.type, null);
        }

        public static BackupType parse(URL u, XmlOptions options)
                throws XmlException, IOException {
            return (BackupType) XmlBeans.getContextTypeLoader().parse(u, BackupType.type, options);
        }

        public static BackupType parse(InputStream is)
                throws XmlException, IOException {
            return (BackupType) XmlBeans.getContextTypeLoader().parse(is, BackupType.type, null);
        }

        public static BackupType parse(InputStream is, XmlOptions options)
                throws XmlException, IOException {
            return (BackupType) XmlBeans.getContextTypeLoader().parse(is, BackupType.type, options);
        }

        public static BackupType parse(Reader r)
                throws XmlException, IOException {
            return (BackupType) XmlBeans.getContextTypeLoader().parse(r, BackupType.type, null);
        }

        public static BackupType parse(Reader r, XmlOptions options)
                throws XmlException, IOException {
            return (BackupType) XmlBeans.getContextTypeLoader().parse(r, BackupType.type, options);
        }

        /**
         * Reads from a StAX reader instead of raw text. Only XmlException is declared, because the
         * reader already owns the input.
         */
        public static BackupType parse(XMLStreamReader sr)
                throws XmlException {
            return (BackupType) XmlBeans.getContextTypeLoader().parse(sr, BackupType.type, null);
        }

        public static BackupType parse(XMLStreamReader sr, XmlOptions options)
                throws XmlException {
            return (BackupType) XmlBeans.getContextTypeLoader().parse(sr, BackupType.type, options);
        }

        /**
         * Binds an existing DOM node, such as one taken from a larger parsed document, as a
         * BackupType.
         */
        public static BackupType parse(Node node)
                throws XmlException {
            return (BackupType) XmlBeans.getContextTypeLoader().parse(node, BackupType.type, null);
        }

        public static BackupType parse(Node node, XmlOptions options)
                throws XmlException {
            return (BackupType) XmlBeans.getContextTypeLoader().parse(node, BackupType.type, options);
        }

        /**
         * Uses the XMLBeans stream API, so XMLStreamException is declared alongside XmlException.
         */
        public static BackupType parse(XMLInputStream xis)
                throws XmlException, XMLStreamException {
            return (BackupType) XmlBeans.getContextTypeLoader().parse(xis, BackupType.type, null);
        }

        public static BackupType parse(XMLInputStream xis, XmlOptions options)
                throws XmlException, XMLStreamException {
            return (BackupType) XmlBeans.getContextTypeLoader().parse(xis, BackupType.type, options);
        }

        /**
         * Returns a stream that validates events against BackupType.type as they are read, instead
         * of building an object.
         */
        public static XMLInputStream newValidatingXMLInputStream(XMLInputStream xis)
                throws XmlException, XMLStreamException {
            return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xis, BackupType.type, null);
        }

        public static XMLInputStream newValidatingXMLInputStream(XMLInputStream xis, XmlOptions options)
                throws XmlException, XMLStreamException {
            return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xis, BackupType.type, options);
        }

        /**
         * Private, so the Factory holds static methods only.
         */
        private Factory() {
        }
    }
}
