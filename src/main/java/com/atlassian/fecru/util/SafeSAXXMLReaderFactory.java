package com.atlassian.fecru.util;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Keeps XML parsing from fetching external entities (DTDs and the like).
 */
public class SafeSAXXMLReaderFactory {
    /**
     * @return a resolver that answers every external entity with empty content
     */
    public EntityResolver newNoOpEntityResolver() {
        return new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
                InputSource source = new InputSource(new StringReader(""));
                source.setPublicId(publicId);
                source.setSystemId(systemId);
                return source;
            }
        };
    }
}
