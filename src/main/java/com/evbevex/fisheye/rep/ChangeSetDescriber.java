/*
 * Summarises a changeset as one phrase such as "added 3 files": each file revision is mapped to a
 * FragmentType, and a specific verb is used only when all revisions map to the same type,
 * otherwise the catch-all "changed".
 */
package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.web.tags.ExpressionUtil;

public class ChangeSetDescriber {

  private enum FragmentType {

    ADDED("added") {
      boolean describes(FileRevision rev) {
        return rev.isAdded();
      }
    },
    DELETED("deleted") {
      boolean describes(FileRevision rev) {
        return rev.isDead();
      }
    },
    MOVED("moved") {
      boolean describes(FileRevision rev) {
        return rev.isMove();
      }
    },
    COPIED("copied") {
      boolean describes(FileRevision rev) {
        return rev.isCopy();
      }
    },
    MODIFIED_BINARY("updated") {
      boolean describes(FileRevision rev) {
        return rev.isModify() && rev.isBinary();
      }
    },
    UPDATED_METADATA("updated metadata for") {
      boolean describes(FileRevision rev) {
        return rev.isMetadataOnlyChange();
      }
    },
    MIXED("changed") {
      boolean describes(FileRevision rev) {  // This is a catch-all type
        return true;
      }
    };

    private final String verb;

    FragmentType(String verb) {
      this.verb = verb;
    }

    public String getVerb() {
      return verb;
    }

    abstract boolean describes(FileRevision rev);

    /**
     * Returns the first constant in declaration order whose describes matches, so the order sets
     * priority: a revision that is both added and binary comes out as ADDED, and MIXED, which
     * matches everything, must stay last.
     */
    public static FragmentType getTypeForRevision(FileRevision rev) {
      for (FragmentType type : values()) {
        if (type.describes(rev)) {
          return type;
        }
      }
      return MIXED;
    }
  }

  public static String describe(ChangeSet changeset) {
    // No point comparing if the changeset is large
    FragmentType type = null;
    int revCount = changeset.getRevisionInfosCount();
    // Changesets with more than 50 revisions are reported as MIXED without loading their
    // revisions; otherwise the first differing type ends the loop, e.g. one added and one deleted
    // file gives "changed 2 files".
    if (revCount <= 50) {
      for (FileRevision rev : changeset.getFileRevisions()) {
        FragmentType revType = FragmentType.getTypeForRevision(rev);
        if (type == null) {
          type = revType;
        } else if (type != revType) {
          type = FragmentType.MIXED;
          break;
        }
      }
    } else {
      type = FragmentType.MIXED;
    }

    // No revision was visited, e.g. an empty revision list, so the catch-all is used.
    if (type == null) {
      type = FragmentType.MIXED;
    }

    StringBuilder sb = new StringBuilder();
    sb.append(type.getVerb()).append(" ").append(revCount).append(" ").append(ExpressionUtil
        .pluralise("file", "files", revCount));

    return sb.toString();
  }
}
