/*
 * Lets an admin view and replace the custom defect classifications held in the metrics
 * configuration. On construction, and again after a successful save, it loads the comment field
 * definitions from the latest metrics config version and drops any whose name fails the name
 * pattern. A POST runs execute, which parses the request parameters into Field and Value objects
 * kept in the fields list. It then builds a DOM document from them, serialises it to an XML string
 * and stores it as a new config version inside a transaction. Any action error along the way sends
 * the user back to the "input" result.
 */
package com.atlassian.crucible.actions.admin;

import com.atlassian.crucible.actions.BaseAction;
import com.atlassian.crucible.configuration.metrics.FieldDefinition;
import com.atlassian.crucible.configuration.metrics.MetricsConfig;
import com.atlassian.crucible.configuration.metrics.MetricsManager;
import com.atlassian.crucible.configuration.metrics.XMLValidationException;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.fisheye.util.StringUtil;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableSet;
import com.opensymphony.webwork.interceptor.ParameterAware;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xmlbeans.XmlError;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Edit custom defect classifications UI and store a new metrics config that is in sync
 * with the UI (assuming we are saving with no errors).
 */
public class EditDefectClassificationsAction extends BaseAction implements ParameterAware {

    /**
     * Must match the whole name, so it needs one or more ASCII letters, digits or hyphens:
     * "blah-a" passes, "blah a" fails.
     */
    private static final Pattern VALID_METRIC_NAME_PATTERN = Pattern.compile("^[a-zA-Z0-9\\-]+$");

    /**
     * Stays null when there is no metrics version or no config for it, and is an empty set when
     * the config is invalid.
     */
    private Collection<FieldDefinition> comments;
    /**
     * Raw request parameters; parseParams casts each value it reads to String[].
     */
    private Map parameters;
    /**
     * Rebuilt by parseParams in the order of the "fields" parameter, then read by constructXml.
     */
    private final List<Field> fields = new ArrayList<Field>();

    /**
     * One option text of a classification; its position in the field's list becomes its stored
     * option value.
     */
    private static final class Value {
        private final String name;
        Value(final String name) {
            this.name = name;
        }
    }

    /**
     * One classification read from the form; the only construction shown, in parseParams, always
     * passes "integer" as the type.
     */
    private static final class Field {
        private final String name;          // eg "blah_a",
        private final String label;         // eg "Blah A"
        private final String type;          // eg "integer"
        private final List<Value> values;   // eg (1,2,3)

        Field(final String name, final String label, final String type) {
            this.name = name;
            this.label = label;
            this.type = type;
            this.values = new ArrayList<Value>();
        }
        void addValue(final Value value) {
            values.add(value);
        }
        boolean hasValues() {
            return !values.isEmpty();
        }
    }

    public EditDefectClassificationsAction( ) {
        loadComments();
    }

    public Integer getMetricsVersion( ) {
        return MetricsManager.INSTANCE.getLatestVersion( );
    }

    public Collection<FieldDefinition> getComments( ) {
        return comments;
    }

    public void setParameters( final Map parameters ) {
        this.parameters = parameters;
    }

    @Override
    @RequireSecurityToken(false)
    public String doDefault( ) throws Exception {
        return "input";
    }

    @Override
    public String execute( ) throws Exception {
        // Only a POST can save; any other method just redisplays the form without touching the
        // config.
        if ( "POST".equals( getRequest( ).getMethod( ) ) ) {
            if ( parseParams( ) ) {
                final Document doc = constructXml( );
                if ( doc != null ) commitXml( doc );
                // commitXml reports validation failures as action errors, so those send the user
                // back to the form instead of to success.
                if ( !getActionErrors( ).isEmpty( ) ) return "input";
                // Reloads so the page shows the classifications that were just saved.
                loadComments( );
                return "success";
            }
        }
        return "input";
    }

    private void loadComments( ) {
        if ( getMetricsVersion( ) == null ) return;

        final MetricsConfig mc = MetricsManager.INSTANCE.getConfig( getMetricsVersion( ) );
        if ( mc == null ) return;

        if ( mc.isValid( ) ) {
            // ImmutableSet.copyOf iterates the lazy filtered view exactly once, so each invalid
            // name adds one message and is left out.
            comments = ImmutableSet.copyOf( Collections2.filter( mc.getCommentFields( ).values( ), new Predicate<FieldDefinition>( ) {
                @Override
                public boolean apply( final FieldDefinition input ) {
                    if ( !EditDefectClassificationsAction.isNameValid( input.getName( ) ) ) {
                        addActionMessage( "Ignoring invalid metric name of " + input.getName( ) );
                        return false;
                    }
                    return true;
                }
            } ) );
        } else {
            comments = Collections.emptySet( );
        }
    }

    private boolean parseParams( ) {
        // Cleared first so a repeated parse does not append to earlier results.
        fields.clear( );

        // Returning false without an error just shows the input page again.
        if ( parameters == null ) return false;

        // fields select in ui. array of the different names (blah_a, blah_b, etc) ordered by display order
        final String[] fieldParams = (String[]) parameters.get("fields");
        if ( fieldParams == null ) return false;

        // for each field, get label from the appropriately named label parameter, then add values from the matching values[name] array
        for ( final String name : fieldParams ) {
            // An invalid name adds an error but the loop goes on, so every bad name is reported;
            // the final check still returns false.
            if ( !isNameValid( name ) ) {
                addActionError("Invalid custom defect classification name: " + name );
            } else {
                final String[] labels = (String[])parameters.get("label[" + name + "]");
                // A missing label stops parsing at once, unlike an invalid name, so later fields
                // are not checked.
                if ( labels == null || labels.length == 0 ) {
                    addActionError( "Label can't be empty" );
                    return false;
                }
                // Only the first submitted label for a field is used.
                final String label = labels[ 0 ];

                if ( StringUtil.nullOrEmpty( label ) ) {
                    addActionError( "Label can't be empty" );
                    return false;
                }

                final Field f = new Field( name, label, "integer" );

                final String key = "values[" + name + "]";
                if ( parameters.containsKey( key ) ) {
                    // Blank entries are skipped, so values ["High", "", "Low"] give two values,
                    // High and Low, in that order.
                    final List<String> values = Arrays.asList((String[]) parameters.get( key ) );
                    for ( final String s : values ) {
                        if ( StringUtil.nullOrEmpty( s ) ) continue;
                        f.addValue( new Value( s ) );
                    }
                }

                // A field with no values is still added, but the error makes parseParams return
                // false, so nothing is saved.
                if ( !f.hasValues( ) )
                    addActionError( "Classification " + label + " has no values" );

                fields.add( f );
            }
        }

        return getActionErrors( ).isEmpty( );
    }

    /**
     * @return true if is a single string with characters in a-zA-Z0-9- - ie must have characters and all of them in
     * the set.
     */
    static boolean isNameValid( final CharSequence name ) {
        // The null-or-empty test comes first because Pattern.matcher throws on a null input.
        return !StringUtil.nullOrEmpty( name ) && VALID_METRIC_NAME_PATTERN.matcher( name ).matches( );
    }

    /**
     * Returns null on failure after adding a message rather than an error; commitXml then stores
     * nothing.
     */
    private String stringifyXml( final Document doc ) {
        String xmlString = null;
        try {
            final Transformer transformer = TransformerFactory.newInstance( ).newTransformer( );
            transformer.setOutputProperty( OutputKeys.INDENT, "yes" );

            final StreamResult result = new StreamResult( new StringWriter( ) );
            final DOMSource source = new DOMSource( doc );
            transformer.transform( source, result );
            xmlString = result.getWriter( ).toString( );
        } catch ( final Exception e ) {
            addActionMessage( "Unable to create classification metrics configuration file." );
            e.printStackTrace( );
        }
        return xmlString;
    }

    private void commitXml( final Document doc ) {
        final String xml = stringifyXml( doc );
        // An empty or null string means serialising failed, so no transaction is opened.
        if ( StringUtil.nullOrEmpty( xml ) ) return;
        try {
            // storeNewConfig runs inside a transaction; the finally block rolls back whenever
            // commitTx was not reached, for example after a validation exception.
            beginTx( );
            final Integer version = MetricsManager.INSTANCE.storeNewConfig( xml, false );
            // A version of -1 means the new XML matched the current config, so no new version was
            // stored.
            if ( version == -1 ) {
                addActionMessage( "Metrics config is identical to the current version." );                
            } else {
                addActionMessage( "Saved metrics config as version " + version );
            }
            commitTx( );
        } catch ( final XMLValidationException e ) {
            addActionError( "There was a problem setting the metrics configuration:" );
            for ( final Object errorObject : e.getErrors( ) ) {
                final XmlError error = (XmlError) errorObject;
                String errorMsg = error.getMessage( );
                if ( error.getLine( ) != -1 ) {
                    errorMsg += " on line " + error.getLine( );
                }
                if ( error.getColumn( ) != -1 ) {
                    errorMsg += " column " + error.getColumn( );
                }
                addActionError( errorMsg );
            }
        } finally {
            rollbackTxIfNotCommited( );
        }
    }

    private Document constructXml( ) {
        Document doc = null;
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance( );
            final DocumentBuilder builder = factory.newDocumentBuilder( );
            final DOMImplementation impl = builder.getDOMImplementation( );
            // The root "metrics" element gets a single "comment" child that holds one field
            // element per parsed Field, in form order.
            doc = impl.createDocument( "http://www.evbevex.com/crucible/metrics-1", "metrics", null );

            final Element root = doc.getDocumentElement( );
            final Element commentElement = doc.createElement( "comment" );
            root.appendChild( commentElement );
            for ( final Field field : fields ) {
                // <field name="blah_a">
                final Element fieldElement = constructFieldElement( field, doc );
                commentElement.appendChild( fieldElement );
            }
        } catch ( final Exception e ) {
            e.printStackTrace( );
        }
        return doc;
    }

    private Element constructFieldElement( final Field field, final Document doc ) {
        Element fieldElement = doc.createElement( "field" );
        fieldElement.setAttribute( "name", field.name );

        // <label>Blah A</label>
        Element e = doc.createElement( "label" );
        Node n = doc.createTextNode( field.label );
        e.appendChild( n );
        fieldElement.appendChild( e );

        // <type><integer/></type>
        e = doc.createElement( "type" );
        final Element typeElem = doc.createElement( field.type );
        e.appendChild( typeElem );
        fieldElement.appendChild( e );

        // <select><option value="index">text</option></select>
        e = doc.createElement( "select" );
        // Option values are zero-based positions, so values High and Low are stored as option "0"
        // High and option "1" Low; reordering values in the form changes which index each text
        // gets.
        int i = 0;
        for ( final Value value : field.values ) {
            Element option = doc.createElement( "option" );
            option.setAttribute( "value", String.valueOf(i) );
            n = doc.createTextNode( value.name );
            option.appendChild( n );
            e.appendChild( option );
            i++;
        }
        fieldElement.appendChild( e );
        return fieldElement;
    }
}
