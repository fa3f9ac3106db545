package com.atlassian.fecru.gwt.snippet.client.ui.widget;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.LIElement;
import com.google.gwt.user.client.ui.Widget;

/**
 * An ordered list (&lt;ol&gt;) of line elements, as a widget.
 */
public class OrderedList extends Widget {
    public OrderedList() {
        setElement(Document.get().createOLElement());
    }

    public void add(LIElement item) {
        getElement().appendChild(item);
    }
}
