/*
 * Finds committers whose name starts with the query by running a prefix search over the
 * cross-repository quick-nav Lucene index. The search is limited to one repository when a
 * repository engine is given, or to every repository the visitor reports as accessible when it is
 * null. Nothing is searched unless the root configuration reports FishEye. Each hit's repository
 * and committer are looked up in the committer mapping: mapped committers become user matches, and
 * unmapped ones become plain user-type matches that link to a committer page. The index callback
 * fills a list that is returned once the search ends.
 */
package com.atlassian.fisheye.quicknav.sources;

import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.StoppableVisitor;
import com.atlassian.fisheye.quicknav.DocumentField;
import com.atlassian.fisheye.quicknav.QuickNavMatch;
import com.atlassian.fisheye.quicknav.QuickNavMatchPojo;
import com.atlassian.fisheye.quicknav.QuickNavMatchSource;
import com.atlassian.fisheye.quicknav.QuickNavMatchType;
import com.atlassian.fisheye.spi.TxTemplate;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CommitterQuickNavMatchSource implements QuickNavMatchSource
{
	/**
	 * At most this many index hits are read per search, so only the top ten scored documents
	 * become results.
	 */
	private static final int MAX_HITS = 10;

	private final CrossRepLuceneIndex crossRepLuceneIndex;
	private final TxTemplate txTemplate;
	private final RepositoryManager repositoryManager;
	private final CommitterUserMappingManager committerMappingManager;
	private final RootConfig rootConfig;

	@Autowired
	public CommitterQuickNavMatchSource(final CrossRepLuceneIndex crossRepLuceneIndex, final TxTemplate txTemplate,
		final RepositoryManager repositoryManager, final CommitterUserMappingManager mappingManager,
		final RootConfig rootConfig)
	{
		this.crossRepLuceneIndex = crossRepLuceneIndex;
		this.txTemplate = txTemplate;
		this.repositoryManager = repositoryManager;
		this.committerMappingManager = mappingManager;
		this.rootConfig = rootConfig;
	}


    @Override
    public List<QuickNavMatch> search(RepositoryEngine repositoryEngine, String query) throws DbException, IOException {
        final List<QuickNavMatch> matches = new ArrayList<QuickNavMatch>();

        // Configurations that are not FishEye get an empty list before the index is touched.
        if (!this.rootConfig.isFishEye()) {
            return matches;
        }

        final BooleanQuery wholeQuery = new BooleanQuery();
        final Query repositoryQuery;
        if (repositoryEngine == null) {
            // This will search across all accessible repositories
            final BooleanQuery repositoryBooleanQuery = new BooleanQuery();
            this.repositoryManager.visitAccessibleRepositories(new StoppableVisitor<RepositoryHandle>() {
                public boolean visit(RepositoryHandle repository) {
                    // BooleanQuery.add throws once the global clause limit is reached. At that
                    // size no more clauses are added and false is returned so visiting can stop,
                    // which means repositories past the limit are not in the filter.
                    if (repositoryBooleanQuery.clauses().size() >= BooleanQuery.getMaxClauseCount()) {
                        return false;
                    }
                    // SHOULD clauses inside this nested query let a document match if its
                    // repository term equals any of the visited repository names.
                    repositoryBooleanQuery.add(new TermQuery(DocumentField.REPOSITORY.termFromText(repository.getName())), BooleanClause.Occur.SHOULD);
                    return true;
                }
            });
            repositoryQuery = repositoryBooleanQuery;
        }
        else {
            // With a specific repository, the filter is a single exact term on the repository
            // field.
            repositoryQuery = new TermQuery(DocumentField.REPOSITORY.termFromText(repositoryEngine.getName()));
        }
        // Both the repository query and committer query need to match
        // (The repository query is either a single repository or a list of all repositories the user can see)
        wholeQuery.add(repositoryQuery, BooleanClause.Occur.MUST);
        // The query text is used as a prefix on the committer field. For example, "jo" matches the
        // committers "john" and "joe", and an empty query matches every committer term in the
        // chosen repositories.
        wholeQuery.add(new PrefixQuery(DocumentField.COMMITTER.termFromText(query)), BooleanClause.Occur.MUST);

        // Hits are read inside the searcher callback and added to the enclosing matches list,
        // which is why the action is typed Void and returns null.
        this.crossRepLuceneIndex.getConnection().withIndexSearcher(CrossRepLuceneIndexes.QUICKNAV, new LuceneConnection.IndexSearcherAction<Void>() {
            public Void perform(final IndexSearcher indexSearcher) throws IOException, DbException
            {
                TopDocs docs = indexSearcher.search(wholeQuery, MAX_HITS);
                for (ScoreDoc scoreDoc : docs.scoreDocs)
                {
                    Document document = indexSearcher.doc(scoreDoc.doc);
                    // Only the first stored value of each field is used, so a document without a
                    // repository or committer value would throw ArrayIndexOutOfBoundsException
                    // here.
                    String repoName = DocumentField.REPOSITORY.textsFromDocument(document)[0];
                    String committer = DocumentField.COMMITTER.textsFromDocument(document)[0];
                    User user = committerMappingManager.getUserForCommitter(repoName, committer);
					if (user == null)
					{
						// For an unmapped committer, the display text is the raw committer name
						// and the link joins the repository and committer. For example, repository
						// "core" and committer "jdoe" give "committer/core/jdoe".
						matches.add(QuickNavMatchPojo.make(committer, "committer/" + repoName + "/" + committer, QuickNavMatchType.USER, null, repoName));
					}
					else
					{
						// A mapped committer is shown as its user through the shared factory,
						// tagged with the repository the hit came from.
						matches.add(FEUserQuickNavMatchFactory.make(user, repoName));
					}
				}

				return null;
			}
		});      
		return matches;
	}
}
