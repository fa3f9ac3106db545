package com.atlassian.fisheye.scm;

import com.atlassian.crucible.scm.RevisionData;
import com.atlassian.crucible.scm.RevisionKey;
import com.atlassian.crucible.scm.SCMRepository;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FileRevisionException;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.StoredPath;
import com.evbevex.crucible.revision.FileRevisionInfo;
import com.evbevex.crucible.revision.source.SourceException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * A review source over a plugin repository hands on the plugin's revision details and contents,
 * refuses when the plugin says it is unavailable, and reports a plugin that cannot list changesets.
 */
public class SCMSourceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private boolean available = true;

    private final SCMRepository repository = new SCMRepository() {
        public String getName() { return "plugin"; }
        public String getDescription() { return "plugin repository"; }
        public String getStateDescription() { return "ok"; }
        public boolean isAvailable(Principal principal) { return available; }
        public RevisionData getRevisionData(Principal principal, RevisionKey key) {
            if (key.getPath().equals("gone.txt")) {
                return null;
            }
            RevisionData data = new RevisionData();
            data.getDetails().put("author", "ann");
            data.getDetails().put("filetype", key.getPath().equals("src") ? "dir" : "file");
            return data;
        }
        public RevisionKey getDiffRevisionKey(Principal principal, RevisionKey key) { return null; }
        public void streamContents(Principal principal, RevisionKey key, OutputStream out) throws IOException {
            out.write(("contents of " + key.getPath() + "@" + key.getRevision()).getBytes(StandardCharsets.UTF_8));
        }
    };

    @Test
    public void revisionDetailsAndContentsComeFromThePlugin() throws Exception {
        SCMSource source = new SCMSource(repository, Principal.Anonymous.ANON, null, null, null, null);
        FileRevisionInfo info = source.getFileRevisionInfo("a.txt", "7");
        assertEquals("ann true", info.getDetails().get("author") + " " + info.getDetails().get("annotatable"));
        assertEquals("false", source.getFileRevisionInfo("src", "7").getDetails().get("annotatable"));
        assertEquals("{annotatable=false}", source.getFileRevisionInfo("gone.txt", "7").getDetails().toString());

        File copy = tmp.newFile();
        source.copyFile(new CrucibleRevision("plugin", new StoredPath("a.txt"), "7", "7", new Date()), copy);
        assertEquals("contents of a.txt@7", FileUtils.readFileToString(copy, "UTF-8"));

        try {
            source.getChangeSet("7", false);
            fail("plugin without changelog");
        } catch (SourceException e) {
            assertEquals("The SCM plugin repository plugin doesn't support change set retrieval.", e.getMessage());
        }

        available = false;
        try {
            source.getFileRevisionInfo("a.txt", "7");
            fail("unavailable plugin");
        } catch (FileRevisionException expected) {
        }
    }
}
