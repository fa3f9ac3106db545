/*
 * Opens a test instance whose configuration adds one enabled git repository over an empty
 * temporary folder, then queries the repository service. The listing must show that repository
 * with its type and flag, and asking for an unknown name throws NotFoundException.
 */
package com.atlassian.crucible.spi.impl;

import com.atlassian.crucible.spi.data.RepositoryData;
import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.crucible.spi.services.RepositoryService;
import com.evbevex.crucible.CrucibleTestInstance;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

/**
 * The review repository service of the running program's context lists the repositories of the
 * configuration that the caller may see, and refuses an unknown name.
 */
public class DefaultRepositoryServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CrucibleTestInstance instance;
    private RepositoryService repositories;

    @Before
    public void setUp() throws Exception {
        // The repository element is spliced into the instance configuration. Its location is a
        // fresh empty folder, so only the name, type and enabled flag are checked.
        instance = new CrucibleTestInstance(tmp.newFolder("inst")).withConfig("<repository name=\"sources\" enabled=\"true\"><git location=\""
                + tmp.newFolder("repo").getAbsolutePath() + "\"/></repository>").open();
        repositories = (RepositoryService) instance.bean("repositoryService");
    }

    @After
    public void tearDown() {
        instance.close();
    }

    @Test
    public void listsTheConfiguredRepositories() {
        List<String> names = new ArrayList<String>();
        for (RepositoryData repository : repositories.getRepositories()) {
            names.add(repository.getName() + " " + repository.getType() + " " + repository.isEnabled());
        }
        // Each entry reads name, type, enabled; a single entry means no other repository is
        // listed.
        assertEquals("[sources git true]", names.toString());
    }

    @Test(expected = NotFoundException.class)
    public void unknownRepositoryIsNotFound() {
        repositories.getRepository("nope");
    }
}
