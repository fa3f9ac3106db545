/*
 * Keeps the inline comment containers of a snippet and a single new-comment form, and sets their
 * absolute CSS position. repositionComments gathers every attached container that has a line
 * element, adds the form when both the form and its line are set, sorts them by their line's
 * offsetTop, and stacks them top to bottom in one column to the right of the line list.
 * registerContainer, unregisterContainerById and positionNewCommentForm all change this shared
 * state, but only positionNewCommentForm lays the comments out again itself, so the other changes
 * show only after a later repositionComments call.
 */
package com.atlassian.fecru.gwt.snippet.client.ui.comment.segments;

import com.atlassian.fecru.gwt.comments.client.ui.CommentContainer;
import com.atlassian.fecru.gwt.comments.client.ui.CommentEditDisplay;
import com.atlassian.fecru.gwt.snippet.client.ui.comment.InlineCommentContainer;
import com.atlassian.fecru.gwt.snippet.client.ui.comment.PositionsComments;
import com.atlassian.fecru.gwt.snippet.client.ui.widget.OrderedList;
import com.google.gwt.dom.client.LIElement;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Places each inline comment to the right of the snippet's lines, level with its first line, and
 * moves comments down as needed so that none overlap.
 */
public class InlineCommentPositionController implements PositionsComments {
    /** The id the new comment form is known by. */
    public static final int NEW_CONTAINER_ID = -2;
    /** Vertical space kept between two comments, in pixels. */
    private static final int SPACING = 4;

    private final OrderedList linesList;
    private final int gutter;
    /**
     * Keyed by container id, so registering a second container with the same id replaces the first
     * while keeping the first one's place in iteration order.
     */
    private final Map<Integer, InlineCommentContainer> containers = new LinkedHashMap<Integer, InlineCommentContainer>();
    /**
     * The form and its line are set and cleared together, and the form is never put in the
     * containers map.
     */
    private CommentEditDisplay newForm;
    private LIElement newFormLine;

    /**
     * @param gutter pixels between the lines and the comments
     */
    public InlineCommentPositionController(OrderedList linesList, int gutter) {
        this.linesList = linesList;
        this.gutter = gutter;
    }

    public void registerContainer(CommentContainer container) {
        // Containers of any other kind are dropped without notice and are never positioned here.
        if (container instanceof InlineCommentContainer) {
            containers.put(container.getId(), (InlineCommentContainer) container);
        }
    }

    public void unregisterContainerById(int id) {
        // The form lives outside the map, so its id clears the form fields instead of removing a
        // map entry.
        if (id == NEW_CONTAINER_ID) {
            newForm = null;
            newFormLine = null;
        } else {
            containers.remove(id);
        }
    }

    public void positionNewCommentForm(CommentEditDisplay form, LIElement line) {
        newForm = form;
        newFormLine = line;
        repositionComments();
    }

    public void repositionComments() {
        List<Placed> placed = new ArrayList<Placed>();
        for (InlineCommentContainer container : containers.values()) {
            // Containers without a line or not attached are left out of this pass and keep
            // whatever style they already had.
            if (container.getLiElement() != null && container.getContainer().isAttached()) {
                placed.add(new Placed(container.getContainer(), container.getLiElement()));
            }
        }
        if (newForm != null && newFormLine != null) {
            placed.add(new Placed(newForm, newFormLine));
        }
        // Collections.sort is stable, so items on the same line keep their map insertion order,
        // and the form, added last, comes after them.
        Collections.sort(placed, new Comparator<Placed>() {
            public int compare(Placed a, Placed b) {
                return a.line.getOffsetTop() - b.line.getOffsetTop();
            }
        });
        // Every item shares one left edge: the list's left offset plus its width plus the gutter,
        // for example 10 + 600 + 20 = 630 px.
        int left = linesList.getElement().getOffsetLeft() + linesList.getOffsetWidth() + gutter;
        int nextFreeTop = 0;
        for (Placed p : placed) {
            // An item sits level with its line unless the item above still reaches that far. If
            // the previous item is at top 100 with height 60, nextFreeTop is 164, so a comment on
            // a line at 120 moves to 164, while one on a line at 200 stays at 200.
            int top = Math.max(p.line.getOffsetTop(), nextFreeTop);
            Style style = p.widget.getElement().getStyle();
            style.setPosition(Style.Position.ABSOLUTE);
            style.setTop(top, Style.Unit.PX);
            style.setLeft(left, Style.Unit.PX);
            nextFreeTop = top + p.widget.getOffsetHeight() + SPACING;
        }
    }

    /**
     * Pairs each widget with the line it belongs to, so that the containers and the form can be
     * sorted and laid out in one list.
     */
    private static class Placed {
        private final Widget widget;
        private final LIElement line;

        Placed(Widget widget, LIElement line) {
            this.widget = widget;
            this.line = line;
        }
    }
}
