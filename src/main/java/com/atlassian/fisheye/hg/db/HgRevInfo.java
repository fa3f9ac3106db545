package com.atlassian.fisheye.hg.db;

import com.atlassian.fisheye.dvcs.db.DvcsRevInfo;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.util.EmailUtil;

import java.util.List;

public class HgRevInfo extends DvcsRevInfo {
    private long adjustedDate;

    /**
     * We prefer to diff to the {@link #getAncestorOnBranch() direct ancestor on
     * the current branch} (if the path is the same as in this revision), or
     * to one of the {@link #getAncestors()}.
     * Failing either we fall back to the default behaviour.
     */
    @Override
    public RevInfoKey getDiffRevision() {
        // The ancestor on the branch wins only if the file kept its path. A file with a different
        // path falls through to the ancestors list.
        RevInfoKey result = getAncestorOnBranch();
        if (result != null && result.getPath().equals(getPath())) {
            return result;
        }

        List<RevInfoKey> ancestors = getAncestors();
        if (ancestors != null) {
            // The first ancestor with the same path wins, so the list order decides when several
            // match.
            for (RevInfoKey ancestor : ancestors) {
                if (ancestor.getPath().equals(getPath())) {
                    return ancestor;
                }
            }
        }
        return super.getDiffRevision();
    }

    @Override
    public String toString() {
      StringBuilder sb  = new StringBuilder();
      sb.append("{");
      // Needs a changeset id of at least 12 characters, or substring throws.
      sb.append(getPath()).append("@").append(getChangeSetId().substring(0,12));
      sb.append(", ancestors " + getAncestors());

      sb.append(isAdded()?", added":"");
      sb.append(isBinary()?", binary":"");
      sb.append(isCopy()?", copy":"");
      sb.append(isDead()?", dead":"");
      sb.append(isMove()?", move":"");
      sb.append(isModify()?", modify":"");

      sb.append("}");
      return sb.toString();
    }

    public long getAdjustedDate() {
      return adjustedDate;
    }

    public void setAdjustedDate(long adjustedDate) {
      this.adjustedDate = adjustedDate;
    }

    @Override
    public String getEmail() {
    // The author must be non-null. The email is returned only when the author ends with its
    // wrapped form, and null otherwise.
    String author = getAuthor();
    String email = EmailUtil.extractEmail(author);
    if (author.endsWith(EmailUtil.wrapEmail(email))) {
      return email;
    }
    return null;
  }
}
