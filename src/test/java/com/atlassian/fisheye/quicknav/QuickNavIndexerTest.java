/*
 * Drives QuickNavIndexer against a real cross-repository Lucene index kept in a temporary folder.
 * The changesets, file revisions and changeset service are dynamic proxies that answer only the
 * methods the indexer is expected to call; any other call throws UnsupportedOperationException and
 * fails the test. Each test fills the changeSets map, calls index with a repository name and
 * changeset ids, then queries the QUICKNAV index. Queries go through PathQueryBuilder to get
 * path-and-type strings, or through term queries on document fields to get hit counts.
 */
package com.atlassian.fisheye.quicknav;

import com.atlassian.fisheye.StoppableVisitor;
import com.evbevex.fisheye.FishEyeSysProps;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.NullLogicalPathMatcher;
import com.evbevex.fisheye.rep.impl.ChangeSetService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;

/**
 * The quick-nav index written from the changesets of a scan.
 */
public class QuickNavIndexerTest
{
	/**
	 * Every fake changeset reports this same fixed date.
	 */
	private static final long DATE = 1300000000000L;

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Maps changeset id to fake changeset. The service proxy in index reads it, so a test fills it
	 * before calling index.
	 */
	private final Map<String, ChangeSet> changeSets = new HashMap<String, ChangeSet>();
	private CrossRepLuceneIndex crossRepLuceneIndex;
	private QuickNavIndexer indexer;

	@Before
	public void setUp() throws Exception
	{
		// Each test gets a fresh index in its own folder, and tearDown closes it.
		crossRepLuceneIndex = new CrossRepLuceneIndex(folder.newFolder());
		indexer = new QuickNavIndexer(crossRepLuceneIndex);
	}

	@After
	public void tearDown()
	{
		crossRepLuceneIndex.close();
	}

	@Test
	public void indexesOneDocumentPerPathAndCommitter()
	{
		// Changeset 1 touches a file and a directory, and changeset 2 touches the same file again.
		// The file must come back once, the directory with type D, and each committer must match
		// exactly one document.
		changeSets.put("1", changeSet("alice", revision("src/main/QuickNav.java", false), revision("docs", true)));
		changeSets.put("2", changeSet("bob", revision("src/main/QuickNav.java", false)));
		index("repo1", "1", "2");

		assertEquals(singletonList("src/main/QuickNav.java F"), findPaths("src/Quick"));
		assertEquals(singletonList("docs D"), findPaths("docs"));
		// Nothing lives under docs, so a path query below it finds no hit.
		assertEquals(emptyList(), findPaths("docs/Quick"));
		assertEquals(1, count(new TermQuery(DocumentField.COMMITTER.termFromText("alice"))));
		assertEquals(1, count(new TermQuery(DocumentField.COMMITTER.termFromText("bob"))));
	}

	@Test
	public void lowerCaseTextMatchesAnyCase()
	{
		changeSets.put("1", changeSet("alice", revision("src/QuickNav.java", false)));
		index("repo1", "1");

		// The indexed path is src/QuickNav.java. Text in lower case or in the path's own case
		// finds it, while all upper-case text finds nothing.
		assertEquals(1, findPaths("src/quicknav").size());
		assertEquals(1, findPaths("QuickNav").size());
		assertEquals(0, findPaths("QUICKNAV").size());
	}

	@Test
	public void changesetLargerThanABatchIsIndexedWhole()
	{
		// The test expects 1100 revisions, more than one batch as the test name says, to give 1101
		// documents for repo1. That is one per path plus one more.
		final FileRevision[] revisions = new FileRevision[1100];
		for (int i = 0; i < revisions.length; i++)
			revisions[i] = revision("dir/file" + i, false);
		changeSets.put("1", changeSet("alice", revisions));
		index("repo1", "1");

		assertEquals(revisions.length + 1, count(new TermQuery(DocumentField.REPOSITORY.termFromText("repo1"))));
	}

	@Test
	public void pathsLimitCountsEachChangesetOnItsOwn()
	{
		// The limit is a mutable static field. It is restored in finally, so later tests see the
		// old value even if indexing throws.
		final int limit = FishEyeSysProps.CHANGESET_PATHS_LIMIT;
		FishEyeSysProps.CHANGESET_PATHS_LIMIT = 1;
		try
		{
			changeSets.put("1", changeSet("alice", revision("a.txt", false)));
			changeSets.put("2", changeSet("bob", revision("b.txt", false), revision("c.txt", false)));
			// With a limit of 1, changeset 1 has one path and changeset 2 has two. The test
			// expects c.txt, the second path of changeset 2, to be found.
			index("repo1", "1", "2");
		}
		finally
		{
			FishEyeSysProps.CHANGESET_PATHS_LIMIT = limit;
		}

		assertEquals(singletonList("c.txt F"), findPaths("c.txt"));
	}

	@Test
	public void deletingARepositoryKeepsTheOthers()
	{
		changeSets.put("1", changeSet("alice", revision("a.txt", false)));
		index("repo1", "1");
		index("repo2", "1");

		// The same changeset indexed into both repositories gives each repository two documents.
		// After repo1 is deleted, repo2 must keep both of its own.
		indexer.deleteRepFromIndex("repo1");

		assertEquals(0, count(new TermQuery(DocumentField.REPOSITORY.termFromText("repo1"))));
		assertEquals(2, count(new TermQuery(DocumentField.REPOSITORY.termFromText("repo2"))));
	}

	@SuppressWarnings("unchecked")
	private void index(final String repositoryName, final String... csids)
	{
		// The service answers only getChangeSet, looking the id up in the map. An id missing from
		// the map yields null.
		final ChangeSetService<ChangeSet> cache = proxy(ChangeSetService.class, (proxy, method, args) -> {
			if (method.getName().equals("getChangeSet"))
				return changeSets.get((String) args[0]);
			throw new UnsupportedOperationException(method.getName());
		});
		indexer.indexChangeSets(cache, repositoryName, Arrays.asList(csids), new NullLogicalPathMatcher());
	}

	/**
	 * @return "path type" of each hit
	 */
	private List<String> findPaths(final String text)
	{
		// Runs the callback with a searcher on the QUICKNAV index and takes at most the top 10
		// hits.
		return crossRepLuceneIndex.getConnection().withIndexSearcher(CrossRepLuceneIndexes.QUICKNAV, searcher -> {
			final List<String> paths = new ArrayList<String>();
			for (final ScoreDoc scoreDoc : searcher.search(PathQueryBuilder.build(null, text), 10).scoreDocs)
			{
				final org.apache.lucene.document.Document document = searcher.doc(scoreDoc.doc);
				// Uses the first stored value of each field, giving strings such as "docs D".
				paths.add(DocumentField.LAST_COMMITTED_PHYSICAL_PATH.textsFromDocument(document)[0] + " " + DocumentField.TYPE.textsFromDocument(document)[0]);
			}
			return paths;
		});
	}

	private int count(final Query query)
	{
		// The 10000-hit cap is far above the largest count here, 1101. totalHits is the number
		// returned.
		return crossRepLuceneIndex.getConnection().withIndexSearcher(CrossRepLuceneIndexes.QUICKNAV, searcher -> searcher.search(query, 10000).totalHits);
	}

	@SuppressWarnings("unchecked")
	private static ChangeSet changeSet(final String author, final FileRevision... revisions)
	{
		return proxy(ChangeSet.class, (proxy, method, args) -> {
			if (method.getName().equals("getAuthor"))
				return author;
			if (method.getName().equals("getDate"))
				return DATE;
			// Only the visitRevisions overload whose first parameter is a StoppableVisitor is
			// answered. Visiting stops as soon as visit returns false.
			if (method.getName().equals("visitRevisions") && method.getParameterTypes()[0] == StoppableVisitor.class)
			{
				for (final FileRevision revision : revisions)
					if (!((StoppableVisitor<FileRevision>) args[0]).visit(revision))
						break;
				return null;
			}
			throw new UnsupportedOperationException(method.getName());
		});
	}

	private static FileRevision revision(final String path, final boolean dir)
	{
		return proxy(FileRevision.class, (proxy, method, args) -> {
			if (method.getName().equals("getPath"))
				return new Path(path);
			if (method.getName().equals("isDir"))
				return dir;
			throw new UnsupportedOperationException(method.getName());
		});
	}

	private static <T> T proxy(final Class<T> type, final InvocationHandler handler)
	{
		// The proxy is made with the test class's loader. type.cast returns it typed as the
		// requested interface.
		return type.cast(Proxy.newProxyInstance(QuickNavIndexerTest.class.getClassLoader(), new Class<?>[] {type}, handler));
	}
}
