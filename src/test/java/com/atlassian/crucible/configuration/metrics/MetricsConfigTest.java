/*
 * Parses the bundled default metrics document and checks its comment fields, and how the rank
 * field turns a chosen value into a stored custom field. It then feeds a malformed document to
 * parse and a foreign one to load.
 */
package com.atlassian.crucible.configuration.metrics;

import com.evbevex.crucible.model.CustomField;

import org.apache.commons.io.IOUtils;
import org.apache.xmlbeans.XmlError;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The shipped metrics configuration defines the comment fields reviews use, a
 * field value is stored by choice, and a bad document is refused with its position.
 */
public class MetricsConfigTest {
    @Test
    public void defaultConfigDefinesRankAndClassification() throws Exception {
        // The first argument becomes the configuration version, which comes back as 1 on each
        // custom field made from this config.
        MetricsConfig config = MetricsConfig.parse(1, IOUtils.toString(getClass().getResourceAsStream(
                "/com/atlassian/crucible/configuration/metrics/default-metrics.xml"), "UTF-8"));
        assertTrue(config.isValid());
        assertEquals("[classification, rank]", config.getCommentFields().keySet().toString());

        FieldDefinition rank = config.getCommentFields().get("rank");
        assertTrue(rank.isExclusiveSet());
        CustomField major = rank.makeCustomField("Major");
        assertEquals(Integer.valueOf(1), major.getIntVal());
        assertEquals("Major", major.getHrValue());
        assertEquals(1, major.getConfigVersion());
        // A numeric string is accepted as well as a label: "0" stores the choice labelled Minor,
        // while "Major" stores int value 1.
        assertEquals("Minor", rank.makeCustomField("0").getHrValue());
        try {
            rank.makeCustomField("Blocker");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void malformedDocumentIsRefusedWithItsLine() {
        try {
            MetricsConfig.parse(2, "<metrics xmlns=\"" + MetricsConfig.NAMESPACE + "\">\n<comment>\n</metrics>");
            fail();
        } catch (XMLValidationException e) {
            XmlError error = e.getErrors().get(0);
            assertEquals(3, error.getLine());
        }
        // Unlike parse, load does not throw for a wrong root element; it returns a config that
        // reports itself invalid.
        assertFalse(MetricsConfig.load(2, "<other/>").isValid());
    }
}
