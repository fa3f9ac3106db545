/*
 * Parses and holds one version of the metrics definition XML. parse builds a DOM and checks the
 * root, then readFields turns each comment or review section into an ordered map from name to
 * FieldDefinition. Problems go into one error list, which is thrown together at the end. load
 * wraps parse so that stored text that fails gives an invalid config with empty maps. children
 * returns only element children, so text and comments between tags are skipped.
 */
package com.atlassian.crucible.configuration.metrics;

import org.apache.xmlbeans.XmlError;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXParseException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * One version of the metrics configuration: the review fields and comment fields defined by a
 * document such as
 * <pre>
 * &lt;metrics xmlns="http://www.evbevex.com/crucible/metrics-1"&gt;
 *   &lt;comment&gt;
 *     &lt;field name="rank"&gt;&lt;label&gt;Rank&lt;/label&gt;&lt;type&gt;&lt;integer/&gt;&lt;/type&gt;
 *       &lt;select&gt;&lt;option value="0"&gt;Minor&lt;/option&gt;&lt;option value="1"&gt;Major&lt;/option&gt;&lt;/select&gt;
 *     &lt;/field&gt;
 *   &lt;/comment&gt;
 *   &lt;review&gt;...&lt;/review&gt;
 * &lt;/metrics&gt;
 * </pre>
 */
public class MetricsConfig {
    public static final String NAMESPACE = "http://www.evbevex.com/crucible/metrics-1";

    private final int version;
    private final String xml;
    /**
     * False only when load caught a parse failure; the original text is still kept in xml.
     */
    private final boolean valid;
    private final Map<String, FieldDefinition> reviewFields;
    private final Map<String, FieldDefinition> commentFields;

    private MetricsConfig(int version, String xml, boolean valid, Map<String, FieldDefinition> reviewFields,
                          Map<String, FieldDefinition> commentFields) {
        this.version = version;
        this.xml = xml;
        this.valid = valid;
        this.reviewFields = Collections.unmodifiableMap(reviewFields);
        this.commentFields = Collections.unmodifiableMap(commentFields);
    }

    /**
     * Parses a stored version. A document that no longer parses gives an invalid config with no
     * fields, rather than an exception.
     */
    public static MetricsConfig load(int version, String xml) {
        try {
            // The caught exception's error list is dropped, so callers see a failure only through
            // isValid.
            return parse(version, xml);
        } catch (XMLValidationException e) {
            return new MetricsConfig(version, xml, false, new LinkedHashMap<String, FieldDefinition>(),
                    new LinkedHashMap<String, FieldDefinition>());
        }
    }

    /**
     * @throws XMLValidationException listing every problem found in the document
     */
    public static MetricsConfig parse(int version, String xml) throws XMLValidationException {
        // Errors accumulate so that one exception reports every problem; a parse failure or a
        // wrong root throws at once because nothing further can be read.
        final List<XmlError> errors = new ArrayList<XmlError>();
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespace awareness, getLocalName returns null and the root check below
            // would reject every document.
            factory.setNamespaceAware(true);
            // A document that contains a DOCTYPE declaration fails to parse and is reported
            // through the error list.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Errors are reported through the exception only, not printed.
            builder.setErrorHandler(new DefaultHandler());
            doc = builder.parse(new InputSource(new StringReader(xml)));
        } catch (SAXParseException e) {
            // Syntax errors keep the parser's line and column; -1 leaves the character offset
            // unknown.
            errors.add(XmlError.forLocation(e.getMessage(), null, e.getLineNumber(), e.getColumnNumber(), -1));
            throw new XMLValidationException(errors);
        } catch (Exception e) {
            // String.valueOf turns a null message into "null" instead of failing.
            errors.add(XmlError.forMessage(String.valueOf(e.getMessage())));
            throw new XMLValidationException(errors);
        }

        Element root = doc.getDocumentElement();
        // The root must be named metrics and be in NAMESPACE; the same name in another namespace,
        // or in none, is rejected.
        if (!"metrics".equals(root.getLocalName()) || !NAMESPACE.equals(root.getNamespaceURI())) {
            errors.add(XmlError.forMessage("Expected element 'metrics@" + NAMESPACE + "' as the document root"));
            throw new XMLValidationException(errors);
        }
        Map<String, FieldDefinition> reviewFields = new LinkedHashMap<String, FieldDefinition>();
        Map<String, FieldDefinition> commentFields = new LinkedHashMap<String, FieldDefinition>();
        // Comment and review fields go into separate maps, so one name may appear in both. A
        // second section of the same kind adds to the same map, and a name repeated across those
        // sections is reported as defined twice.
        for (Element section : children(root)) {
            if ("comment".equals(section.getLocalName())) {
                readFields(version, section, commentFields, errors);
            } else if ("review".equals(section.getLocalName())) {
                readFields(version, section, reviewFields, errors);
            } else {
                errors.add(XmlError.forMessage("Unexpected element '" + section.getLocalName() + "' in metrics"));
            }
        }
        if (!errors.isEmpty()) {
            throw new XMLValidationException(errors);
        }
        return new MetricsConfig(version, xml, true, reviewFields, commentFields);
    }

    private static void readFields(int version, Element section, Map<String, FieldDefinition> dest, List<XmlError> errors) {
        for (Element field : children(section)) {
            // A bad field is skipped with continue, so later fields are still checked, but it is
            // never added.
            if (!"field".equals(field.getLocalName())) {
                errors.add(XmlError.forMessage("Unexpected element '" + field.getLocalName() + "' in " + section.getLocalName()));
                continue;
            }
            String name = field.getAttribute("name");
            // A DOM getAttribute returns an empty string for a missing attribute, so a missing
            // name and an empty name are reported alike.
            if (name.length() == 0) {
                errors.add(XmlError.forMessage("A field must have a name"));
                continue;
            }
            if (dest.containsKey(name)) {
                errors.add(XmlError.forMessage("Field '" + name + "' is defined twice"));
                continue;
            }
            // The label defaults to the name; if there are several label elements, the last one
            // wins.
            String label = name;
            String type = null;
            Map<String, Integer> entries = new LinkedHashMap<String, Integer>();
            for (Element part : children(field)) {
                String partName = part.getLocalName();
                if ("label".equals(partName)) {
                    label = part.getTextContent().trim();
                } else if ("type".equals(partName)) {
                    List<Element> typeElements = children(part);
                    // The type is the local name of the single child, so <type><integer/></type>
                    // gives "integer"; no child or several children leave null, which is reported
                    // below.
                    type = typeElements.size() == 1 ? typeElements.get(0).getLocalName() : null;
                } else if ("select".equals(partName)) {
                    for (Element option : children(part)) {
                        try {
                            // Maps the option's label to its value; a repeated label keeps its
                            // first position but takes the later value.
                            entries.put(option.getTextContent().trim(), Integer.valueOf(option.getAttribute("value").trim()));
                        } catch (NumberFormatException e) {
                            // A non-numeric value, such as value="high", is reported while the
                            // other options are still read.
                            errors.add(XmlError.forMessage("Option '" + option.getTextContent().trim() + "' of field '" + name
                                    + "' must have a numeric value"));
                        }
                    }
                } else {
                    errors.add(XmlError.forMessage("Unexpected element '" + partName + "' in field '" + name + "'"));
                }
            }
            // A field with a missing or unknown type is reported and left out, even if its options
            // were valid.
            if (!FieldDefinition.TYPE_INTEGER.equals(type) && !FieldDefinition.TYPE_STRING.equals(type)) {
                errors.add(XmlError.forMessage("Field '" + name + "' must have a type of integer or string"));
                continue;
            }
            dest.put(name, new FieldDefinition(version, name, label, type, entries));
        }
    }

    private static List<Element> children(Element parent) {
        List<Element> result = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                result.add((Element) n);
            }
        }
        return result;
    }

    public int getVersion() {
        return version;
    }

    public String getXml() {
        return xml;
    }

    public boolean isValid() {
        return valid;
    }

    public Map<String, FieldDefinition> getReviewFields() {
        return reviewFields;
    }

    public Map<String, FieldDefinition> getCommentFields() {
        return commentFields;
    }
}
