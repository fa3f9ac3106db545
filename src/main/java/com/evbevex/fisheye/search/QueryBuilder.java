/*
 * Turns a tree of search clauses into one Query3 by visiting each clause. Every visit method
 * builds the query for its clause type and stores it in the query field, which callers read with
 * getQuery after accept. Bool and not clauses recurse by calling accept on their subclauses and
 * reading the field back, so a builder must handle only one visit at a time. Case sensitivity
 * starts from the repository's revision cache, can be overridden with setCaseSensitive, and
 * affects only path lookups. Content and diff searches become per-repository Lucene join queries,
 * and comment searches become a cross-repository metadata join.
 */
package com.evbevex.fisheye.search;

import com.atlassian.fecru.search.index.model.ContentDocInfo;
import com.atlassian.fecru.search.index.model.DiffDocInfo;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.crossrepo.ChangesetQueryBuilder;
import com.evbevex.fisheye.infinitydb.query3.AndQuery3;
import com.evbevex.fisheye.infinitydb.query3.AntGlobQuery3;
import com.evbevex.fisheye.infinitydb.query3.AnyLongRangeQuery3;
import com.evbevex.fisheye.infinitydb.query3.BooleanQuery3;
import com.evbevex.fisheye.infinitydb.query3.CrossRepoLuceneJoinQuery3;
import com.evbevex.fisheye.infinitydb.query3.NotQuery3;
import com.evbevex.fisheye.infinitydb.query3.OrQuery3;
import com.evbevex.fisheye.infinitydb.query3.PerRepoLuceneJoinQuery3;
import com.evbevex.fisheye.infinitydb.query3.Query3;
import com.evbevex.fisheye.infinitydb.query3.RegexQuery3;
import com.evbevex.fisheye.infinitydb.query3.TermLookupQuery3;
import com.evbevex.fisheye.infinitydb.query3.TermQuery3;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.LuceneIndexes;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.impl.CommonQuery3Helper;
import com.evbevex.fisheye.rep.impl.CommonSchema;
import com.evbevex.fisheye.search.query.AbstractTermClause;
import com.evbevex.fisheye.search.query.AddedLineClause;
import com.evbevex.fisheye.search.query.AuthorsClause;
import com.evbevex.fisheye.search.query.BoolClause;
import com.evbevex.fisheye.search.query.Clause;
import com.evbevex.fisheye.search.query.CommentClause;
import com.evbevex.fisheye.search.query.CommentExactMatchClause;
import com.evbevex.fisheye.search.query.CommentRegexClause;
import com.evbevex.fisheye.search.query.ContentClause;
import com.evbevex.fisheye.search.query.CsidExactMatchClause;
import com.evbevex.fisheye.search.query.DateRangeClause;
import com.evbevex.fisheye.search.query.HeadClause;
import com.evbevex.fisheye.search.query.NotClause;
import com.evbevex.fisheye.search.query.OnBranchClause;
import com.evbevex.fisheye.search.query.P4FixesClause;
import com.evbevex.fisheye.search.query.P4FixesRegexClause;
import com.evbevex.fisheye.search.query.PathClause;
import com.evbevex.fisheye.search.query.Query3Clause;
import com.evbevex.fisheye.search.query.RemovedLineClause;
import com.evbevex.fisheye.search.query.ReviewClause;
import com.evbevex.fisheye.search.query.TaggedExactClause;
import com.evbevex.fisheye.search.query.TaggedRangeClause;
import com.evbevex.fisheye.util.AntGlob;
import com.evbevex.obfuscate.idbn9vw1p._Cu;

import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.Query;

public class QueryBuilder implements ClauseVisitor {
  private final String repository;

  private Query3 query;
  private final Analyzer analyzer;
  /**
   * Not final, so setCaseSensitive can override the cache's setting before a path clause is
   * visited.
   */
  private boolean caseSensitive;

  public QueryBuilder(RepositoryEngine engine) {
    this.analyzer = engine.getCfg().getMasterAnalyzer();
    this.caseSensitive = engine.getRevisionCache().isCaseSensitive();
    this.repository = engine.getName();
  }

  public void setCaseSensitive(boolean caseSensitive) {
    this.caseSensitive = caseSensitive;
  }

  public Query3 getQuery() {
    return query;
  }

  protected Analyzer getAnalyzer() {
    return analyzer;
  }

  protected void setQuery(Query3 query) {
    this.query = query;
  }

  public void visitTermClause(AbstractTermClause termClause) {
    setQuery(termClause.asQuery3());
  }

  public void visitBoolClause(BoolClause boolClause) throws DbException, IOException {
    int numClauses = boolClause.getNumSubClases();

    // With no subclauses, the result is an OrQuery3 that has no clauses.
    if (numClauses == 0) {
      this.query = new OrQuery3();
    } else if (numClauses == 1) {
      // A single subclause is visited directly, so its query becomes the result without a wrapping
      // bool query.
      Clause c = (Clause) boolClause.getSubClauses().next();
      c.accept(this);
    } else {
      // Required clauses are combined with AND, and all others with OR.
      BooleanQuery3 bq = boolClause.isRequired() ?  new AndQuery3() : new OrQuery3();

      Iterator i = boolClause.getSubClauses();
      while (i.hasNext()) {
        Clause c = (Clause) i.next();
        // Cleared before each subclause so that the value added next is the one this subclause's
        // visit produced.
        this.query = null;
        c.accept(this);
        bq.addClause(this.query);
      }
      this.query = bq;
    }
  }

  public void visitAuthorsClause(AuthorsClause authorsClause) {
    OrQuery3 aq = new OrQuery3();
    Iterator i = authorsClause.getAuthors();
    while (i.hasNext()) {
      String author = (String) i.next();
      // Lower-casing uses Locale.US so the term does not depend on the default locale. For
      // example, "Alice" becomes "alice".
      String au = author.toLowerCase(Locale.US);
      TermQuery3 t = new TermQuery3(CommonSchema.E_AUTHOR_TO_REVID, au, null);
      aq.addClause(t);
    }
    setQuery(aq);
  }

  public void visitCommentClause(CommentClause commentClause) {
    // The changeset query is scoped to this builder's repository and matched against the
    // cross-repository metadata index.
    crossRepoClause(ChangesetQueryBuilder.newBuilder(repository).changesetsOnly().withComment(commentClause.getMatch()).build());
  }

  public void visitDateClause(DateRangeClause dateClause) {
    Long minDate = dateClause.getMinDate();
    Long maxDate = dateClause.getMaxDate();
    // A missing bound becomes the extreme long value. For example, no minimum and a maximum of
    // 1000 give the range Long.MIN_VALUE to 1000, with inclusivity taken from the clause.
    long from = minDate == null ? Long.MIN_VALUE : minDate.longValue();
    long to = maxDate == null ? Long.MAX_VALUE : maxDate.longValue();
    setQuery(new AnyLongRangeQuery3(CommonSchema.E_DATE_TO_REVID, from, dateClause.isMinInclusive(), to, dateClause.isMaxInclusive()));
  }

  public void visitQuery3Clause(Query3Clause clause) {
    setQuery(clause.getQuery());
  }

  public void visitHeadClause(HeadClause headClause) throws IOException {
    String branch = headClause.getBranch();
    // With no branch given, the term is an empty value under the any-branch heads key, so heads on
    // every branch are matched.
    if (branch != null) {
      setQuery(new TermQuery3(CommonSchema.E_HEAD_IN_BRANCH_TO_REVID, branch, null));
    } else {
      setQuery(new TermQuery3(CommonSchema.E_HEAD_IN_ANY_BRANCH_REVIDS, _Cu.alloc(), null));
    }
  }

  public void visitNotClause(NotClause notClause) throws IOException, DbException {
    // The delegate is visited first, and its result is read back and wrapped in NotQuery3.
    notClause.getDelegate().accept(this);
    setQuery(new NotQuery3(getQuery()));
  }

  public void visitCommentExactMatchClause(CommentExactMatchClause commentExactMatchClause) throws DbException {
    String match = commentExactMatchClause.getMatch();
    // The comment text is first looked up in the E_COMMENTS table, and its id is then mapped to
    // revisions.
    setQuery(new TermLookupQuery3(CommonSchema.E_COMMENTS, CommonSchema.E_COMMENT_ID_TO_REVID , match, null));
  }

  public void visitCommentRegexClause(CommentRegexClause commentRegexClause) throws DbException {
    Pattern match = commentRegexClause.getMatch();
      setQuery(new RegexQuery3(CommonSchema.E_COMMENTS, CommonSchema.E_COMMENT_ID_TO_REVID , match));
  }

  public void visitPathClause(PathClause pathClause) {
    String pattern = pathClause.getPattern();
    Query3 q;
    // Glob patterns without a path separator match file names: with explicit wildcards they go
    // through an AntGlob over lower-cased file names, otherwise through a direct file-name lookup.
    // Glob patterns with a separator either become a directory query after trailing asterisks are
    // trimmed, or an AntGlob over full paths. A non-glob pattern is looked up as one exact path.
    if (pathClause.isGlob()) {
      boolean filename = !AntGlob.containsPathSeperator(pattern);
      if (filename) {
        if (AntGlob.containsExplicitWildcards(pattern)) {
          q = new AntGlobQuery3(CommonSchema.E_LCFILENAMES, CommonSchema.E_LCFILENAMEID_TO_REVID, new AntGlob(pattern));
        } else {
          q = CommonQuery3Helper.findRevisionsForFilenameQuery3(pattern);
        }
      } else {
        if (AntGlob.isExactPrefixMatcher(pattern)) {
          q = CommonQuery3Helper.findRevisionsUnderDirAndQuery3(new Path(AntGlob.trimTrailingAsterisks(pattern)), caseSensitive);
        } else {
          q = new AntGlobQuery3(CommonSchema.E_PATHS, CommonSchema.E_PATH_ID_TO_REVID, new AntGlob(pattern));
        }
      }
    } else {
      Path p = new Path(pattern);
      q = CommonQuery3Helper.findRevisionsAtPathQuery3(p, caseSensitive);
    }
      // Inversion wraps whichever query was chosen above, so it applies equally to every path
      // form.
      if (pathClause.isInvert()) {
        setQuery(new NotQuery3(q));
      } else {
        setQuery(q);
      }
  }

  public void visitOnBranchClause(OnBranchClause onBranchClause) {
    // If isModified is set, only revisions modified on the branch match. Otherwise a revision also
    // matches if it is unmodified on the branch or at its branch point. The added and deleted
    // flags each narrow the result further through the AND.
    AndQuery3 q = new AndQuery3();
    String branch = onBranchClause.getBranch();
    if (onBranchClause.isModified()) {
      q.addClause(new TermQuery3(CommonSchema.E_MOD_ON_BRANCH_TO_REVID, branch, null));
    } else {
      OrQuery3 bq = new OrQuery3();
      bq.addClause(new TermQuery3(CommonSchema.E_MOD_ON_BRANCH_TO_REVID, branch, null));
      bq.addClause(new TermQuery3(CommonSchema.E_UNMOD_ON_BRANCH_TO_REVID, branch, null));
      bq.addClause(new TermQuery3(CommonSchema.E_BP_ON_BRANCH_TO_REVID, branch, null));
      q.addClause(bq);
    }
    if (onBranchClause.isAdded()) {
      q.addClause(new TermQuery3(CommonSchema.E_BRANCH_WITH_ADDS_TO_REVID, branch, null));
    }
    if (onBranchClause.isDeleted()) {
      q.addClause(new TermQuery3(CommonSchema.E_BRANCH_WITH_DELETES_TO_REVID, branch, null));
    }

    setQuery(q);
  }

  public void visitTaggedClause(TaggedExactClause taggedExactClause) throws IOException {
    TermLookupQuery3 q = new TermLookupQuery3(CommonSchema.E_TAGS, CommonSchema.E_TAG_TO_REVID, taggedExactClause.getTag(), null);
    setQuery(q);
  }

  public void visitTaggedRangeClause(TaggedRangeClause trc) throws IOException {
    // The start tag expands forward to its descendants and the end tag expands back to its
    // predecessors, and the AND keeps their intersection. If neither tag is set, the AndQuery3 has
    // no clauses.
    AndQuery3 q = new AndQuery3();
    if (trc.getStartTag() !=null) {
      // Each bound's inclusive flag decides whether the tagged revisions themselves stay in the
      // result.
      q.addClause(new OpenTagRangeQuery3(trc.getStartTag(), trc.isStartInclusive(), true, false));
    }
    if (trc.getEndTag() != null) {
      q.addClause(new OpenTagRangeQuery3(trc.getEndTag(), trc.isEndInclusive(), false, true));
    }
    setQuery(q);
  }

  public void visitContentClause(ContentClause contentClause) throws IOException {
    textClause(ContentDocInfo.queryByContentRaw(contentClause.getMatch()), LuceneIndexes.CONTENT);
  }

  public void visitCsidExactMatchClause(CsidExactMatchClause csidExactMatchClause) throws IOException {
    Query3 q = new TermQuery3(CommonSchema.E_CSID_TO_REVID, csidExactMatchClause.getMatch(), null);
    setQuery(q);
  }

  public void visitReviewClause(ReviewClause reviewClause) {
    // Review queries are built only when AppConfig.isCrucible() is true; otherwise the clause
    // yields an EmptyQuery3.
    if (AppConfig.isCrucible())
      setQuery(new ReviewQuery3(reviewClause.getPermaid(), reviewClause.getMetaStates(), reviewClause.isIn(), false, reviewClause.isBefore()));
    else
      setQuery(new EmptyQuery3());
  }

  public void visitP4FixesClause(P4FixesClause p4FixesClause) throws IOException {
      
    setQuery(new EmptyQuery3());
  }

  public void visitP4FixesRegexClause(P4FixesRegexClause p4FixesRegexClause) {
      
    setQuery(new EmptyQuery3());
  }

  private void textClause(Query pq, LuceneIndexes requiredIndex) {
    // Runs the Lucene query against this repository's given index and joins the hits back to
    // revisions.
    setQuery(new PerRepoLuceneJoinQuery3(pq, requiredIndex));
  }

  private void crossRepoClause(Query pq) {
    // Always targets the cross-repository METADATA index, whatever the query.
    setQuery(new CrossRepoLuceneJoinQuery3(pq, CrossRepLuceneIndexes.METADATA));
  }

  /**
   * Searches the diff index for added lines matching the clause.
   *
   * @param addedLineClause
   */
  public void visitAddedLineClause(AddedLineClause addedLineClause) {
    textClause(DiffDocInfo.queryByAdded(addedLineClause.getMatch()), LuceneIndexes.DIFFTEXT);
  }

  /**
   * Searches the diff index for removed lines matching the clause.
   *
   * @param removedLineClause
   */
  public void visitRemovedLineClause(RemovedLineClause removedLineClause) {
    textClause(DiffDocInfo.queryByRemoved(removedLineClause.getMatch()), LuceneIndexes.DIFFTEXT);
  }
}
