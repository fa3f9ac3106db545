package com.atlassian.fecru.gwt.snippet.client.ui.comment;

import com.atlassian.fecru.gwt.comments.client.ui.CommentContainer;
import com.atlassian.fecru.gwt.comments.client.ui.CommentEditDisplay;
import com.atlassian.fecru.gwt.comments.client.ui.CommentRPCService;
import com.atlassian.fecru.gwt.comments.client.ui.events.CommentAddedEvent;
import com.atlassian.fecru.gwt.comments.client.ui.events.CommentAddedEventHandler;
import com.atlassian.fecru.gwt.comments.client.ui.events.CommentDeletedEvent;
import com.atlassian.fecru.gwt.comments.client.ui.events.CommentDeletedEventHandler;
import com.atlassian.fecru.gwt.comments.client.ui.events.EditCommentEvent;
import com.atlassian.fecru.gwt.comments.client.ui.events.EditCommentEventHandler;
import com.atlassian.fecru.gwt.comments.client.ui.events.EndEditCommentEvent;
import com.atlassian.fecru.gwt.comments.client.ui.events.EndEditCommentEventHandler;
import com.atlassian.fecru.gwt.comments.client.util.CommentUtil;
import com.atlassian.fecru.gwt.snippet.client.BoundSnippetInlineCommentRPCService;
import com.atlassian.fecru.gwt.snippet.client.SnippetRPCServiceAsync;
import com.atlassian.fecru.gwt.snippet.client.ui.comment.segments.InlineCommentPositionController;
import com.atlassian.fecru.gwt.snippet.client.ui.events.CreateInlineCommentEvent;
import com.atlassian.fecru.gwt.snippet.client.ui.events.CreateInlineCommentEventHandler;
import com.atlassian.fecru.gwt.snippet.client.ui.print.CommentPrintPositionController;
import com.atlassian.fecru.gwt.snippet.client.ui.widget.OrderedList;
import com.atlassian.fecru.gwt.snippet.shared.InlineCommentModel;
import com.atlassian.fecru.gwt.snippet.shared.ReviewGO;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.LIElement;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.shared.HandlerManager;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.DeferredCommand;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Responsible for selecting lines in a snippet based on mouse events and also for laying out the inline comments.
 */
public class InlineCommentController {

    private ReviewGO review;
    private final SnippetContainerCreator<InlineCommentModel> containerCreator;

    private final PositionsComments positionController;

    private SnippetRPCServiceAsync snippetService;

    private Set<Element> selectedLines; // selected list element objects
    /**
     * Once set, LineSelector calls from containers are ignored until the form is saved, cancelled
     * or deleted. Mouse selection is not gated by this flag.
     */
    private boolean selectedLinesLocked; // remember selected lines before inline comment form is cancelled or saved

    private LIElement lastSelectedLine; // the last selected/unseleted line
    private LIElement firstSelectedLine; // the initial selected line when selection started
    private boolean selecting; // selection in progress
    private Integer currentCommentEditedId;             // only one *existing* comment can be edited at a time
    private Map<Integer, LIElement> lineElements; // line no : LI
    private Map<Integer, Set<Integer>> commentLines; // commentId : set<line>
    private HandlerManager eventBus;
    /**
     * Parent id of the new-comment form. The CommentAdded and EndEdit handlers compare against it,
     * and existing top-level comments use -1 instead.
     */
    private static final int INLINE_COMMENT_NEW_PARENT_ID = -2;

    private enum Direction {
        UP,
        DOWN,
    }

    /**
     * Reposition requests made while one is pending are dropped, along with their selectedComment,
     * so only the first caller's scroll target is honoured.
     */
    private boolean awaitingReposition = false; // prevent reposition storm
    private CommentEditDisplay ced;
    private InlineCommentEditPresenter cep;

    private static final String LINE_SELECTED_CLASS = "lineSelected";
    private static final String LINE_HIGHLIGHTED_CLASS = "lineHighlighted";
    private LineSelector lineSelector = new LineSelector() {
        public void selectLines(int[] lines) {
            if (!selectedLinesLocked) {
                highlightLines(lines);
            }
        }

        public void clearSelected() {
            if (!selectedLinesLocked) {
                clearSelectedLines();
            }
        }
    };

    public InlineCommentController(HandlerManager eventBus, ReviewGO review, SnippetContainerCreator<InlineCommentModel> containerCreator, OrderedList linesList, Map<Integer, LIElement> lineElements, SnippetRPCServiceAsync snippetService) {
        this.review = review;
        this.containerCreator = containerCreator;
        // Containers receive the gated selector, so hovering over them highlights their lines only
        // while nothing is locked.
        this.containerCreator.setLineSelector(lineSelector);

        // Sorted set of selected line elements (based on 'lineNum' property of LIElement)
        selectedLines = new TreeSet<Element>(new Comparator<Element>() {
            public int compare(Element l0, Element l1) {
                return l0.getPropertyInt("lineNum") - l1.getPropertyInt("lineNum");
            }
        });
        this.lineElements = lineElements;
        this.snippetService = snippetService;
        this.eventBus = eventBus;
        // The print view uses its own position controller.
        positionController = containerCreator.isPrint() ? new CommentPrintPositionController()
                : new InlineCommentPositionController(linesList, review.isCommentable() ? 16 : 0);
        commentLines = new HashMap<Integer, Set<Integer>>();
    }

    private void selectLine(Element li, boolean isSelected) {
        if (li == null) {
            return;
        }
        if (isSelected) {
            selectedLines.add(li);
            li.addClassName(LINE_SELECTED_CLASS);
        } else {
            selectedLines.remove(li);
            li.removeClassName(LINE_SELECTED_CLASS);
        }
    }

    public void clearSelectedLines() {
        for (Element li : selectedLines) {
            li.removeClassName(LINE_HIGHLIGHTED_CLASS);
            li.removeClassName(LINE_SELECTED_CLASS);
        }

        selectedLines.clear();

        hideCopyToClipboard();
    }

    private void highlightLines(int[] lines) {
        for (int line : lines) {
            // Every number in lines must have an entry in lineElements. These lines are marked
            // highlighted, not selected, but they join selectedLines and are cleared with them.
            LIElement li = lineElements.get(line);
            li.addClassName(LINE_HIGHLIGHTED_CLASS);
            selectedLines.add(li);
        }
    }


    /**
     * Mouse down event handler. Parameter is the LIElement which was clicked.
     */
    public void mouseDown(LIElement li) {
        // A new press discards any previous selection, including lines highlighted from a
        // container, and hides the clipboard icon.
        clearSelectedLines();
        selectLine(li, true);

        lastSelectedLine = li;
        // firstSelectedLine is the fixed anchor of the drag; lastSelectedLine is the moving end.
        firstSelectedLine = li;

        selecting = true;
    }

    /**
     * Mouse up event handler.
     */
    public void mouseUp(MouseUpEvent event) {
        // A release that follows no press inside the list is ignored.
        if (!selecting) {
            return;
        }

        selecting = false;

        int[] lines = new int[selectedLines.size()];
        int i = 0;
        for (Element li : selectedLines) {
            lines[i++] = li.getPropertyInt("lineNum");
        }

        // currentCommentEditedId is null unless an existing comment is being edited, in which case
        // the new range is meant for that comment rather than for a new one.
        eventBus.fireEvent(new CreateInlineCommentEvent(lines, currentCommentEditedId));

        showCopyToClipboard(event);
    }

    private void hideCopyToClipboard() {
        // The icon is moved off screen rather than hidden. An element with id "copy-clipboard"
        // must exist in the page.
        DOM.getElementById("copy-clipboard").getStyle().setLeft(-999, Style.Unit.PX);
    }

    /**
     * Display copy-to-clipboard icon next to selected lines and set the clipboard text.
     */
    private void showCopyToClipboard(MouseUpEvent event) {
        Style clipboardStyle = DOM.getElementById("copy-clipboard").getStyle();
        // The icon sits 8px right of and below the pointer at release.
        clipboardStyle.setLeft(event.getClientX() + 8, Style.Unit.PX);
        clipboardStyle.setTop(event.getClientY() + 8, Style.Unit.PX);

        StringBuilder text = new StringBuilder();
        // Each selected line contributes its text followed by a newline, so three lines produce
        // three newline-terminated rows.
        for (Element li : selectedLines) {
            text.append(li.getInnerText()).append("\n");
        }
        setClipboardText(text.toString());

    }

    /**
     * Copies the passed-in string text to the clipboard.
     *
     * @param text the text to copy
     */
    private native void setClipboardText(String text) /*-{
        if ($wnd.clipboardData) {
            // IE send-to-clipboard method.
            $wnd.clipboardData.setData('Text', text);
        } else if ($wnd.netscape) {
            // You have to sign the code to enable this or allow the action in about:config
            netscape.security.PrivilegeManager.enablePrivilege('UniversalXPConnect');

            var clip = Components.classes['@mozilla.org/widget/clipboard;1'].createInstance(Components.interfaces.nsIClipboard);
            if (!clip) return;

            // create a transferable
            var trans = Components.classes['@mozilla.org/widget/transferable;1'].createInstance(Components.interfaces.nsITransferable);
            if (!trans) return;

            // specify the data we wish to handle. Plaintext in this case.
            trans.addDataFlavor('text/unicode');

            var str = Components.classes['@mozilla.org/supports-string;1'].createInstance(Components.interfaces.nsISupportsString);

            var copytext = text;

            str.data = copytext;

            trans.setTransferData('text/unicode', str, copytext.length * 2);

            var clipid = Components.interfaces.nsIClipboard;

            clip.setData(trans, null, clipid.kGlobalClipboard);
        }
    }-*/;

    /**
     * Mouse move event handler. Parameter is the LIElement under the mouse.
     */
    public void mouseMove(LIElement li) {
        // Revisiting the current end line changes nothing. Moving back onto the anchor deselects
        // the lines between it and the end line.
        if (!selecting || lastSelectedLine == null || li == null || li.equals(lastSelectedLine)) {
            return;
        }

        // Direction is taken relative to the previous end line, not the anchor.
        Direction direction = li.getOffsetTop() > lastSelectedLine.getOffsetTop() ? Direction.DOWN : Direction.UP;
        // If li is already selected, the pointer moved back toward the anchor. Lines from li to
        // the last line are deselected, while li itself stays selected. Otherwise the selection
        // grows from li back to the anchor.
        if (selectedLines.contains(li)) {
            fillSelection(li, direction, false);
            selectLine(lastSelectedLine, false);
        } else {
            fillSelection(li, direction, true);
            selectLine(li, true);
        }
        lastSelectedLine = li;
    }

    /**
     * @param li the current LI element
     * @param dir UP or DOWN
     * @return previous or next sibling of LI element, depending on direction and whether currently selecting or unselecting
     * upward direction with a selection in progress will return next sibling as it is assumed that the user has selected the
     * last-selected line and is going back "up"
     */
    private Element getNextSelectionElement(Element li, Direction dir) {
        // selecting is always true when called from mouseMove, so UP walks to the next sibling and
        // DOWN to the previous one. That means the walk always heads back toward where the drag
        // came from.
        boolean isNextElement = true;
        if (dir.equals(Direction.UP)) {
            isNextElement = selecting;
        } else if (dir.equals(Direction.DOWN)) {
            isNextElement = !selecting;
        }
        Element r;
        if (isNextElement) {
            r = li.getNextSiblingElement();
        } else {
            r = li.getPreviousSibling().<Element>cast();
        }
        return r;
    }

    /**
     * Starting from 'li', selects or deselects all elements in a direction until the last selected line or first selected line is reached.
     *
     * @param li           the current line
     * @param dir          UP or DOWN
     * @param shouldSelect whether to select the lines or deselect the lines
     */
    private void fillSelection(LIElement li, Direction dir, boolean shouldSelect) {
        Element next = shouldSelect ? li : getNextSelectionElement(li, dir);
        Element target = shouldSelect ? firstSelectedLine : lastSelectedLine;
        // The walk stops at the target or at the end of the list, whichever comes first.
        while (next != null && !next.equals(target)) {
            selectLine(next, shouldSelect);
            next = getNextSelectionElement(next, dir);
        }
    }

    public void setupInlineComments() {
        final CommentRPCService<InlineCommentModel> rpcService = new BoundSnippetInlineCommentRPCService(snippetService, review.getPermaid(), review.getFrx().getId());

        // Print mode binds no event handlers, so nothing can be selected, edited or added.
        if (!containerCreator.isPrint()) {
            bindGlobalHandlers(rpcService);
        }

        List<InlineCommentGO> commentGOs = new ArrayList<InlineCommentGO>();
        commentGOs.addAll(review.getFrx().getInlineComments().values());

        // Containers are registered in page order: by first line, and oldest first for comments
        // that share a first line.
        Collections.sort(commentGOs, new Comparator<InlineCommentGO>() {
            public int compare(InlineCommentGO io1, InlineCommentGO io2) {
                int lineCompare = io1.getLowestLine() - io2.getLowestLine();
                if (lineCompare != 0) {
                    return lineCompare;
                }
                return io1.getCreateDate().compareTo(io2.getCreateDate());
            }
        });

        for (InlineCommentGO comment : commentGOs) {
            CommentContainer c = insertInlineComment(rpcService, comment);
            positionController.registerContainer(c);
        }
    }

    private CommentContainer<InlineCommentModel, ?> insertInlineComment(final CommentRPCService<InlineCommentModel> rpcService, final InlineCommentGO comment) {
        InlineCommentModel model = new InlineCommentModel(comment.getId(), comment.getText(), comment.getHtml(), comment.getAuthor(), comment.getCreateDate(), comment.isEditable(), comment.isCommentable(), comment.isDefect(), comment.isDraft(), comment.getFrxId(), comment.getLines());
        // -1 is the parent id for a top-level comment, which keeps it distinct from the new-form
        // id -2.
        CommentContainer<InlineCommentModel, ?> container = containerCreator.createContainer(-1, comment.getId(), model, rpcService, eventBus, new ArrayList<>(comment.getReplies().values()));

        insertComment(container, lineElements.get(comment.getLowestLine()));
        updatedCommentedLines(comment.getId(), comment.getLines());
        // The print layout is static, so it gets no per-comment handlers.
        if (!containerCreator.isPrint()) {
            bindCommentHandlers(comment.getId(), container);
        }
        return container;
    }

    /**
     * Bind event handlers which are used for all inline comments. Includes logic for adding new inline comment.
     */
    private void bindGlobalHandlers(final CommentRPCService<InlineCommentModel> rpcService) {

        //add inline comment
        eventBus.addHandler(CreateInlineCommentEvent.TYPE, new CreateInlineCommentEventHandler() {
            public void onCreateInlineCommentEvent(final CreateInlineCommentEvent event) {
                // Selection is frozen as soon as a range is proposed, so hovering over containers
                // cannot overwrite it.
                selectedLinesLocked = true;
                // A new form is built only when no existing comment is being edited and no form is
                // open. If an existing comment is being edited, its own per-comment handler moves
                // it instead.
                if (currentCommentEditedId == null && cep == null) {
                    // cep is assigned only when this command runs, not when it is scheduled.
                    DeferredCommand.addCommand(new Command() {
                        public void execute() {
                            //create the new inline comment form
                            ced = new CommentEditDisplay();

                            InlineCommentModel model = new InlineCommentModel(INLINE_COMMENT_NEW_PARENT_ID, "", "", null, new Date(), true, true, false, false, review.getFrx().getId(), event.getLines());
                            cep = new InlineCommentEditPresenter(rpcService, eventBus, ced, INLINE_COMMENT_NEW_PARENT_ID, null, model);
                            // CommentEditDisplay is skipped by the reposition in
                            // insertComment(Widget). It is placed explicitly on the next line
                            // instead.
                            insertComment(ced);
                            positionController.positionNewCommentForm(ced, lineElements.get(event.getLowestLine()));
                            eventBus.fireEvent(new EditCommentEvent<InlineCommentModel>(INLINE_COMMENT_NEW_PARENT_ID, null, model, null, false));
                        }
                    });
                } else if (cep != null && event.getLines().length == 0) {
                    // lines were cleared, remove the form and clean up
                    positionController.unregisterContainerById(InlineCommentPositionController.NEW_CONTAINER_ID);
                    cep.destroy();
                    cep = null;

                } else if (cep != null) {
                    positionController.positionNewCommentForm(ced, lineElements.get(event.getLowestLine()));
                }

            }
        });

        //edit comment
        eventBus.addHandler(EditCommentEvent.TYPE, new EditCommentEventHandler() {
            public void onEditCommentEvent(EditCommentEvent comment) {
                selectedLinesLocked = true;
                currentCommentEditedId = comment.getId();
                if (comment.shouldReposition()) {
                    repositionComments();
                }
            }
        });

        //delete comment
        eventBus.addHandler(CommentDeletedEvent.TYPE, new CommentDeletedEventHandler() {
            public void onCommentDeletedEvent(CommentDeletedEvent event) {
                selectedLinesLocked = false;
                // While a new form is open, the form is torn down as well; the deleted comment's
                // container and line markers are always removed.
                if (cep != null) {
                    positionController.unregisterContainerById(InlineCommentPositionController.NEW_CONTAINER_ID);
                    cep.destroy();
                    cep = null;
                }
                positionController.unregisterContainerById(event.getId());
                // Passing no lines removes every line marker the deleted comment held.
                updatedCommentedLines(event.getId(), new int[]{});
                repositionComments();
                clearSelectedLines();
            }
        });

        //end edit comment (cancel)
        eventBus.addHandler(EndEditCommentEvent.TYPE, new EndEditCommentEventHandler() {
            // This runs for every end of edit, whether of the form or of any existing comment, and
            // always unlocks and clears the selection.
            public void onEndEditCommentEvent(EndEditCommentEvent event) {
                selectedLinesLocked = false;
                if (cep != null) {
                    positionController.unregisterContainerById(InlineCommentPositionController.NEW_CONTAINER_ID);
                    cep.destroy();
                    cep = null;
                }
                clearSelectedLines();
                repositionComments();
            }
        });

        // end edit of anything but the new inline comment form or a top-level comment clears the edited comment id
        eventBus.addHandler(EndEditCommentEvent.TYPE, new EndEditCommentEventHandler<InlineCommentModel>() {
            public void onEndEditCommentEvent(EndEditCommentEvent<InlineCommentModel> event) {
                // The form's end-of-edit leaves currentCommentEditedId alone, and so does the end of
                // editing a top-level inline comment, whose own handler clears it; any other
                // end-of-edit clears it.
                if (event.getParentId() != INLINE_COMMENT_NEW_PARENT_ID && !commentLines.containsKey(currentCommentEditedId)) {
                    currentCommentEditedId = null;
                }
            }
        });

        //add comment
        eventBus.addHandler(CommentAddedEvent.TYPE, new CommentAddedEventHandler<InlineCommentModel>() {

            public void onCommentAddedEvent(CommentAddedEvent<InlineCommentModel> event) {
                // Any added comment unlocks the selection, including replies, even though replies
                // are otherwise ignored here.
                selectedLinesLocked = false;
                Integer parentId = event.getParentId();
                if (parentId != INLINE_COMMENT_NEW_PARENT_ID) {
                    return;
                }

                Integer id = event.getId();
                InlineCommentModel comment = event.getComment();

                clearSelectedLines();

                InlineCommentContainer container = new InlineCommentContainer(parentId, id, comment, rpcService, eventBus, new ArrayList<>(), lineSelector);
                // The container is registered before it is inserted, so the reposition that
                // insertComment may trigger already includes it.
                positionController.registerContainer(container);

                insertComment(container, lineElements.get(comment.getLowestLine()));
                updatedCommentedLines(comment.getId(), comment.getLines());
                bindCommentHandlers(id, container);
            }
        });

    }

    /**
     * bind event handlers for a single inline comment (not global)
     */
    private void bindCommentHandlers(final int id, final CommentContainer<InlineCommentModel, ?> container) {


        eventBus.addHandler(CreateInlineCommentEvent.TYPE, new CreateInlineCommentEventHandler() {
            public void onCreateInlineCommentEvent(CreateInlineCommentEvent event) {
                // This only applies while this comment is the one being edited; its container
                // follows the new selection's first line.
                if (currentCommentEditedId != null && id == currentCommentEditedId) {
                    insertComment(container, lineElements.get(event.getLowestLine()));
                }
            }
        });

        eventBus.addHandler(EndEditCommentEvent.TYPE, new EndEditCommentEventHandler<InlineCommentModel>() {
            public void onEndEditCommentEvent(EndEditCommentEvent<InlineCommentModel> event) {
                if (currentCommentEditedId != null && id == currentCommentEditedId) {
                    currentCommentEditedId = null;
                    // On cancel, the container returns to the first line of the comment as given
                    // by event.getComment(). On save, the line markers are moved to the comment's
                    // new lines instead.
                    if (!event.isSave()) {
                        insertComment(container, lineElements.get(event.getComment().getLowestLine()));
                        repositionComments();
                    } else {
                        updatedCommentedLines(event.getId(), event.getComment().getLines());
                    }
                    selectedLinesLocked = false;
                    clearSelectedLines();
                }
            }
        });
    }

    private void insertComment(CommentContainer commentContainer, LIElement firstLine) {
        // Only an InlineCommentContainer remembers the line it is anchored to.
        if (commentContainer instanceof InlineCommentContainer) {
            ((InlineCommentContainer) commentContainer).setLiElement(firstLine);
        }
        insertComment(commentContainer.getContainer());
    }

    private void insertComment(Widget w) {
        containerCreator.getCommentPanel().add(w);

        // Widgets that are not yet attached, such as those added during initial setup, do not
        // trigger a reposition.
        if (w.isAttached() && !(w instanceof CommentEditDisplay)) {
            repositionComments();
        }
    }

    public void repositionComments() {
        repositionComments(null);
    }

    /**
     * @param selectedComment id of the comment to have focus after positioning (can be null)
     */
    public void repositionComments(final Integer selectedComment) {
        if (awaitingReposition) {
            return;
        }

        awaitingReposition = true;

        // The work is deferred so it runs after the current event finishes changing the DOM, and
        // several calls in one event collapse into one layout pass.
        DeferredCommand.addCommand(new Command() {
            public void execute() {
                positionController.repositionComments();
                awaitingReposition = false;
                if (selectedComment != null) {
                    CommentUtil.scrollToCommentId(selectedComment);
                }
            }
        });
    }

    /**
     * Removes markers for any line that the comment no longer contains.
     * Updates the list of commented lines.
     *
     * @param commentId comment
     * @param newLines  lines that the comment now contains
     */
    private void updatedCommentedLines(Integer commentId, int[] newLines) {
        // A null id changes no markers. An empty newLines removes every marker this comment held.
        if (commentId == null) {
            return;
        }

        Set<Integer> newLinesSet = new HashSet<Integer>();
        for (int line : newLines) {
            newLinesSet.add(line);
        }
        // lines not yet marked for this comment
        Set<Integer> addedLines = new HashSet<Integer>(newLinesSet);

        Set<Integer> oldLines = commentLines.get(commentId);
        if (oldLines != null) {
            // This mutates the stored set in place; that is harmless because the map entry is
            // replaced with newLinesSet at the end.
            for (Iterator<Integer> itr = oldLines.iterator(); itr.hasNext(); ) {
                Integer oldLine = itr.next();
                if (addedLines.remove(oldLine)) {
                    itr.remove();
                }
            }

            for (Integer oldLine : oldLines) {
                updateHasCommentClass(oldLine, false);
            }
        }

        for (Integer newLine : addedLines) {
            updateHasCommentClass(newLine, true);
        }
        commentLines.put(commentId, newLinesSet);
    }

    /**
     * Adds or removes a comment from a line and handles placing/removing the icon as requested.
     * Also keeps track of the number of comments attached to this line.
     *
     * @param lineNumber line from which to add or remove
     * @param commentAdded whether to add a comment or remove one
     */
    private void updateHasCommentClass(Integer lineNumber, boolean commentAdded) {
        LIElement liElement = lineElements.get(lineNumber);
        // The count lives on the LI itself because several comments can share a line. An unset
        // property reads as 0.
        int commentCount = liElement.getPropertyInt("commentCount");

        if (commentAdded) {
            commentCount++;
            if (commentCount > 0) {
                liElement.addClassName("hasComment");
            }
        } else {
            commentCount--;
            // The marker class goes only when the last comment on the line leaves. Every
            // lineNumber must have an entry in lineElements.
            if (commentCount == 0) {
                liElement.removeClassName("hasComment");
            }
        }
        liElement.setPropertyInt("commentCount", commentCount);
    }
}
