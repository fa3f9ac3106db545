/*
 * Checks how DefaultSPIUtils turns content-manager file type strings into SPI file types, with
 * null and unknown strings giving Unknown. Also checks how it builds the raw-content URL of a
 * review revision.
 */
package com.atlassian.crucible.spi.impl;

import com.atlassian.crucible.spi.data.FisheyeReviewItemData;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FRXRevision;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Review;
import com.evbevex.fisheye.config.RootConfig;
import java.util.Date;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Content manager file types map to the SPI file types; anything else is Unknown.
 */
public class DefaultSPIUtilsTest {
    /**
     * The file type tests use an instance whose three collaborators are all null.
     */
    private final DefaultSPIUtils spiUtils = new DefaultSPIUtils(null, null, null);

    @Test
    public void knownFileTypesAreMapped() {
        assertEquals(FisheyeReviewItemData.FileType.File, spiUtils.asFileType("FILE"));
        assertEquals(FisheyeReviewItemData.FileType.Directory, spiUtils.asFileType("DIRECTORY"));
    }

    @Test
    public void missingOrUnknownFileTypeIsUnknown() {
        assertEquals(FisheyeReviewItemData.FileType.Unknown, spiUtils.asFileType(null));
        assertEquals(FisheyeReviewItemData.FileType.Unknown, spiUtils.asFileType("SYMLINK"));
    }

    @Test
    public void revisionContentUrlEncodesThePathOnce() {
        // Anonymous subclasses override only the values the URL is built from: the context path,
        // the review's perma id, and the revision's id and path.
        RootConfig rootConfig = new RootConfig() {
            public String getContextPath() { return "/fecru"; }
        };
        Review review = new Review() {
            public String getPermaId() { return "CR-1"; }
        };
        CrucibleRevision revision = new CrucibleRevision() {
            public Integer getId() { return 42; }
            public String getPath() { return "src/My File.java"; }
        };
        FRXRevision frxRevision = new FRXRevision(new FileRevisionExtraInfo(review, new Date()), revision, new Date());
        // From context path /fecru, review CR-1, revision 42 and path src/My File.java: the
        // leading slash is dropped and the space becomes %20, where a second encoding would have
        // turned it into %2520.
        assertEquals("fecru/cru/CR-1/rawcontent/42/src/My%20File.java",
                new DefaultSPIUtils(rootConfig, null, null).createRevisionContentUrlFromFRX(frxRevision));
    }
}
