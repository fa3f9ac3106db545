package com.atlassian.fisheye.svn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.crossrepo.ChangesetQueryBuilder;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneIndexes;
import com.evbevex.fisheye.rep.ChangeSetIndexingState;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.ping.CrossRepositoryRescanRequest;
import com.evbevex.fisheye.svn.db.SvnChangeSetDAO;
import com.evbevex.fisheye.svn.db.SvnRevInfo;
import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;
import com.evbevex.fisheye.util.Disposer;
import com.evbevex.fisheye.web.WebTestServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestName;

/**
 * A Subversion repository made with svnadmin (file:// URL) in the trunk/branches/tags layout,
 * configured in config.xml at its root with the automatic symbolic rules, started behind the
 * licence check as DefaultRepositoryManager.runRepository does and scanned: its
 * changesets, file histories, line counts and diffs are stored, the changesets go into the
 * cross-repository index and the metadata and content phases index them, the cross-repository
 * rescan finishes, and a rescan of one revision reads its changed log message; the pages show the
 * branch and the tag, the tag's files and the lines-of-code chart. A test whose name ends in
 * "AtTrunk" configures the repository at its trunk (path="trunk") instead, one ending in
 * "WithoutRules" at its root without symbolic rules.
 */
public class Svn2StartedScanTest {

    private String url;
    private File repository;
    private final TestName test = new TestName();

    public ScannedRepositoryInstance fe = new ScannedRepositoryInstance().repository(new ScannedRepositoryInstance.RepositoryMaker() {
        public String make(File dir) throws Exception {
            repository = new File(dir, "svn");
            run("svnadmin", "create", "--compatible-version", "1.8", repository.getPath());
            url = "file://" + repository.getAbsolutePath();
            File a = new File(dir, "a"), b = new File(dir, "b");
            FileUtils.writeStringToFile(a, "one\ntwo\n", "UTF-8");
            FileUtils.writeStringToFile(b, "bee\n", "UTF-8");
            run("svnmucc", "-U", url, "--username", "alice", "-m", "Add a and b", "mkdir", "trunk", "mkdir", "branches", "mkdir", "tags",
                    "put", a.getPath(), "trunk/a.txt", "put", b.getPath(), "trunk/b.txt");
            FileUtils.writeStringToFile(a, "one\nTWO\nthree\n", "UTF-8");
            run("svnmucc", "-U", url, "--username", "bob", "-m", "Edit a", "put", a.getPath(), "trunk/a.txt");
            run("svnmucc", "-U", url, "--username", "alice", "-m", "Copy a", "cp", "2", "trunk/a.txt", "trunk/c.txt");
            run("svnmucc", "-U", url, "--username", "bob", "-m", "Delete b", "rm", "trunk/b.txt");
            run("svnmucc", "-U", url, "--username", "bob", "-m", "Branch dev", "cp", "4", "trunk", "branches/dev");
            run("svnmucc", "-U", url, "--username", "alice", "-m", "Tag v1", "cp", "4", "trunk", "tags/v1");
            String name = test.getMethodName();
            if (name.endsWith("AfterTheCopy")) {
                FileUtils.writeStringToFile(a, "one\nTWO\nTHREE\n", "UTF-8");
                FileUtils.writeStringToFile(b, "one\nTWO\nthree\nfour\n", "UTF-8");
                run("svnmucc", "-U", url, "--username", "carol", "-m", "Edit on dev", "put", a.getPath(), "branches/dev/a.txt",
                        "put", b.getPath(), "branches/dev/c.txt");
            }
            return name.endsWith("AtTrunk") ? "<svn url=\"" + url + "\" path=\"trunk\"/>"
                    : name.endsWith("WithoutRules") ? "<svn url=\"" + url + "\"><symbolic/></svn>"
                    : "<svn url=\"" + url + "\"><symbolic auto-rules=\"true\"/></svn>";
        }
    });

    @Rule
    public RuleChain rules = RuleChain.outerRule(test).around(fe);

    @Test
    public void scanStoresChangesetsHistoriesAndDiffsAndRescansARevision() throws Exception {
        Disposer.pushThreadInstance();
        try {
            Svn2RepositoryEngine engine = (Svn2RepositoryEngine) fe.getHandle().acquireEngine();
            Svn2Cache cache = engine.getRevisionCache();
            SvnChangeSetDAO changesets = cache.getChangeSetDAO();
            waitFor(changesets, "6", ChangeSetIndexingState.CONTENT_INDEXED);

            List<String> log = new ArrayList<String>();
            for (String id : new String[] {"1", "2", "3", "4"}) {
                log.add(cache.getChangeSet(id).getAuthor() + ": " + cache.getChangeSet(id).getComment());
                assertEquals(ChangeSetIndexingState.CONTENT_INDEXED, changesets.getIndexingState(id));
            }
            assertEquals("[alice: Add a and b, bob: Edit a, alice: Copy a, bob: Delete b]", log.toString());

            assertEquals(2, cache.getFileHistory(new Path("trunk/a.txt"), true).getRevisions().size());
            assertEquals("[@@ -2,1 +2,2 @@]", cache.getHunks(new RevInfoKey(new Path("trunk/a.txt"), "2")).toString());
            assertEquals(3, cache.findFileRevision(new Path("trunk/a.txt"), "2").getLineCount());
            FileRevision copy = cache.findFileRevision(new Path("trunk/c.txt"), "3");
            assertTrue(copy.isAdded() && copy.isCopy());
            assertEquals("trunk/a.txt@2", ((SvnRevInfo) copy).getCopySourcePath() + "@" + ((SvnRevInfo) copy).getCopySourceRevision());
            FileRevision deleted = cache.getFileHistory(new Path("trunk/b.txt")).getRevision("4");
            assertTrue(deleted.isDead());

            // the changesets are in the cross-repository index, the heads of a.txt and c.txt in the content
            // index, and the cross-repository rescan queued at start ran through the engine's scanner
            assertEquals(6, engine.getIndexingContext().getCrossRepLuceneIndex().getConnection().withIndexSearcher(
                    CrossRepLuceneIndexes.METADATA, new LuceneConnection.IndexSearcherAction<Integer>() {
                        public Integer perform(IndexSearcher searcher) throws IOException {
                            return searcher.search(ChangesetQueryBuilder.newBuilder(ScannedRepositoryInstance.REPOSITORY_NAME)
                                    .changesetsOnly().build(), 10).totalHits;
                        }
                    }).intValue());
            assertEquals(2, engine.getIndexConnection().withIndexReader(LuceneIndexes.CONTENT, new LuceneConnection.IndexReaderAction<Integer>() {
                public Integer perform(IndexReader reader) {
                    return reader.numDocs();
                }
            }).intValue());
            for (int i = 0; i < 100 && CrossRepositoryRescanRequest.isRepositoryBeingReindexed(engine.getName()); i++) {
                Thread.sleep(100);
            }
            assertFalse(CrossRepositoryRescanRequest.isRepositoryBeingReindexed(engine.getName()));

            File hook = new File(repository, "hooks/pre-revprop-change");
            FileUtils.writeStringToFile(hook, "#!/bin/sh\nexit 0\n", "UTF-8");
            assertTrue(hook.setExecutable(true));
            run("svn", "propset", "--revprop", "-r", "2", "svn:log", "Edit a, reworded", url);
            engine.rescan("2", "admin");
            assertEquals("Edit a, reworded", cache.getChangeSet("2").getComment());
        } finally {
            Disposer.popThreadInstance();
        }
    }

    /** A rescan of a revision given a new author files it under that author in lower case, as author searches look. */
    @Test
    public void rescanFilesARevisionUnderItsChangedAuthor() throws Exception {
        Disposer.pushThreadInstance();
        try {
            Svn2RepositoryEngine engine = (Svn2RepositoryEngine) fe.getHandle().acquireEngine();
            waitFor(engine.getRevisionCache().getChangeSetDAO(), "6", ChangeSetIndexingState.CONTENT_INDEXED);
            File hook = new File(repository, "hooks/pre-revprop-change");
            FileUtils.writeStringToFile(hook, "#!/bin/sh\nexit 0\n", "UTF-8");
            assertTrue(hook.setExecutable(true));
            run("svn", "propset", "--revprop", "-r", "2", "svn:author", "Carol", url);
            engine.rescan("2", "admin");
            assertEquals("[alice, carol]", engine.getRevisionCache().findAuthors(new Path("trunk/a.txt")).toString());
        } finally {
            Disposer.popThreadInstance();
        }
    }

    /**
     * The changelog offers branch dev and tag v1, the tag and
     * the branch list the files they copied, trunk no longer lists the deleted b.txt, the
     * lines-of-code chart counts trunk's lines, crediting each line of a.txt to the author its blame
     * names, and alice's committer page counts her file revisions on it.
     */
    @Test
    public void pagesShowTheBranchTheTagItsFilesAndTheLocChart() throws Exception {
        WebTestServer web = new WebTestServer(fe.getContext(), new File(fe.getInstanceDir(), "web"), 9171);
        try {
            web.pageShowing("/changelog-ajax/testrep?q=&command=branches", "\"id\": \"dev\"");
            web.pageShowing("/changelog-ajax/testrep?q=&command=tags", "\"id\": \"v1\"");
            web.pageShowing("/browse/testrep/tags/v1", ">tags/v1/a.txt</a> 2", ">tags/v1/c.txt</a> 3");
            web.pageShowing("/browse/~br=dev/testrep/branches/dev", ">branches/dev/a.txt</a> 5", ">branches/dev/c.txt</a> 5");
            assertFalse(web.pageShowing("/browse/testrep/trunk", ">trunk/c.txt</a> 3").contains("b.txt"));
            web.pageShowing("/fe/locChart.do?repname=testrep&context=main&outputtype=json", "\"loc_running_total\":6");
            web.pageShowing("/committer/testrep/alice", "<tr><th>totalFileRevisions</th><td>3</td></tr>");
            web.pageShowing("/fe/locChart.do?repname=testrep&context=main&outputtype=json&path=trunk/a.txt&stacktype=author",
                    "\"alice\":[{\"0\":[{\"loc_change\":1,", "\"bob\":[{\"0\":[{\"loc_change\":2,");
        } finally {
            web.stop();
        }
    }

    /**
     * Configured at its trunk, the lines-of-code chart counts each of trunk's lines and file
     * revisions once, stacked by extension too.
     */
    @Test
    public void locChartCountsTrunkOnceAtTrunk() throws Exception {
        WebTestServer web = new WebTestServer(fe.getContext(), new File(fe.getInstanceDir(), "web"), 9260);
        try {
            web.pageShowing("/fe/locChart.do?repname=testrep&context=main&outputtype=json", "\"loc_running_total\":6,\"revisions_running_total\":5");
            web.pageShowing("/fe/locChart.do?repname=testrep&context=main&outputtype=json&stacktype=extension",
                    "\".txt\":[{\"0\":[{\"loc_change\":6,\"num_revisions\":5,");
        } finally {
            web.stop();
        }
    }

    /**
     * Configured at its trunk, a file's history, blame, an unknown revision, trunk's branch view and
     * an unknown branch show trunk's revisions.
     */
    @Test
    public void fileHistoryBlameAndBranchViewsAtTrunk() throws Exception {
        WebTestServer web = new WebTestServer(fe.getContext(), new File(fe.getInstanceDir(), "web"), 9380);
        try {
            web.pageShowing("/browse/testrep/a.txt", "<li>2 bob Edit a</li><li>1 alice Add a and b</li>");
            web.pageShowing("/browse/testrep/a.txt?r=2&chartmap=blame", "67% contributed by bob (2 lines)");
            assertEquals("image/png", web.get("/browse/testrep/a.txt?r=2&chart=blame").contentType);
            web.pageShowing("/browse/testrep/a.txt?r=99", "<tr><th>revision</th><td>2</td></tr>");
            web.pageShowing("/browse/~br=trunk/testrep/", ">a.txt</a> 2", ">c.txt</a> 3");
            web.pageShowing("/browse/~br=dev/testrep/a.txt", "<li>2 bob Edit a</li><li>1 alice Add a and b</li>");
        } finally {
            web.stop();
        }
    }

    /**
     * Configured at its root without symbolic rules, a file's history, blame, an unknown revision and
     * trunk's branch view show its revisions.
     */
    @Test
    public void fileHistoryBlameAndBranchViewWithoutRules() throws Exception {
        WebTestServer web = new WebTestServer(fe.getContext(), new File(fe.getInstanceDir(), "web"), 9381);
        try {
            web.pageShowing("/browse/testrep/trunk/a.txt", "<li>2 bob Edit a</li><li>1 alice Add a and b</li>");
            web.pageShowing("/browse/testrep/trunk/a.txt?r=2&chartmap=blame", "67% contributed by bob (2 lines)");
            web.pageShowing("/browse/testrep/trunk/a.txt?r=99", "<tr><th>revision</th><td>2</td></tr>");
            web.pageShowing("/browse/~br=trunk/testrep/trunk/a.txt", "<li>2 bob Edit a</li><li>1 alice Add a and b</li>");
        } finally {
            web.stop();
        }
    }

    /**
     * A test whose name ends in "AfterTheCopy" has carol edit a.txt and c.txt on branch dev at r7:
     * the branch lists both at r7, and its lines-of-code chart counts its 7 lines, crediting carol
     * her changed and her added line and bob the 5 others of his copy.
     */
    @Test
    public void branchShowsItsFilesEditedAfterTheCopy() throws Exception {
        WebTestServer web = new WebTestServer(fe.getContext(), new File(fe.getInstanceDir(), "web"), 9390);
        try {
            web.pageShowing("/browse/~br=dev/testrep/branches/dev", ">branches/dev/a.txt</a> 7", ">branches/dev/c.txt</a> 7");
            web.pageShowing("/fe/locChart.do?repname=testrep&context=main&outputtype=json&path=branches/dev&stacktype=author",
                    "\"loc_running_total\":7,", "\"bob\":[{\"0\":[{\"loc_change\":5,", "\"carol\":[{\"0\":[{\"loc_change\":2,");
        } finally {
            web.stop();
        }
    }

    /** The pipeline's phases run after the scan, on their own threads. */
    private static void waitFor(SvnChangeSetDAO changesets, String csid, ChangeSetIndexingState state) throws InterruptedException {
        for (int i = 0; i < 100 && changesets.getIndexingState(csid) != state; i++) {
            Thread.sleep(100);
        }
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(IOUtils.toByteArray(process.getInputStream()), "UTF-8");
        if (process.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + ": " + output);
        }
    }
}
