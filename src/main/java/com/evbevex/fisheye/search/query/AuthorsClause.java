/*
 * Keeps a list of author names, passes itself to visitAuthorsClause, and prints the names as a
 * quoted, comma-separated "author in (...)" list.
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.search.ClauseVisitor;

import java.util.Iterator;
import java.util.List;

/**
 * Revisions committed by any of the given authors.
 */
public class AuthorsClause extends Clause {
    private final List authors;

    public AuthorsClause(List authors) {
        this.authors = authors;
    }

    public Iterator getAuthors() {
        return authors.iterator();
    }

    public void accept(ClauseVisitor visitor) {
        visitor.visitAuthorsClause(this);
    }

    void toString(StringBuffer buf) {
        buf.append("author in (");
        String sep = "";
        // Each element is cast to String; the separator is empty before the first name, and an
        // empty list prints "author in ()".
        for (Object author : authors) {
            buf.append(sep);
            quoteString((String) author, buf);
            sep = ", ";
        }
        buf.append(')');
    }
}
