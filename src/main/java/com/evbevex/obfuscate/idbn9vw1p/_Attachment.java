package com.evbevex.obfuscate.idbn9vw1p;

/**
 * Something declared in a schema and attached to entities: an attribute or an
 * inversion.
 */
public abstract class _Attachment {
    /**
     * The reason this attachment is inconsistent, or null when it is not;
     * checked by {@link _Schema#checkConsistency()}.
     */
    String inconsistency;

    /**
     * Adds this attachment to {@code schema}, when there is one.
     */
    void attach(_Schema schema) {
        if (schema != null)
            schema.addAttachment(this);
    }
}
