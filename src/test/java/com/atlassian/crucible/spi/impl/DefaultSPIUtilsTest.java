package com.atlassian.crucible.spi.impl;

import com.atlassian.crucible.spi.data.FisheyeReviewItemData;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Content manager file types map to the SPI file types; anything else is Unknown.
 */
public class DefaultSPIUtilsTest {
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
}
