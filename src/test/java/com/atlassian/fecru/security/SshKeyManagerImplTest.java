/*
 * Each test opens a program instance in its own temporary folder and reaches the key manager by
 * bean name. The instance is closed after each test, so keys saved in one test never exist in the
 * other. Files are checked directly on disk after each manager call.
 */
package com.atlassian.fecru.security;

import com.evbevex.crucible.CrucibleTestInstance;
import com.jcraft.jsch.JSchException;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Key pairs generated for repository access through the SSH key manager of the running
 * program's context: stored under the instance, a taken name gets a suffix, and removal deletes
 * both files.
 */
public class SshKeyManagerImplTest {
    /**
     * JUnit deletes the folder after every test, taking the instance directory and its keys with
     * it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CrucibleTestInstance instance;

    @Before
    public void setUp() throws Exception {
        // The opened instance serves every bean lookup in the test and is closed in `tearDown`.
        instance = new CrucibleTestInstance(tmp.newFolder("inst")).open();
    }

    @After
    public void tearDown() {
        instance.close();
    }

    @Test
    public void generatedKeyPairsAreStoredUnderFreeNames() throws Exception {
        SshKeyManager keys = (SshKeyManager) instance.bean("sshKeyManager");
        SshKey first = keys.generateAndSaveKeyPair("repo");
        // The same requested name again must not overwrite the first pair, so it is saved under a
        // "repo-" name.
        SshKey second = keys.generateAndSaveKeyPair("repo");
        assertEquals("repo", first.getName());
        assertTrue(second.getName(), second.getName().startsWith("repo-"));

        // Lookups by "repo" refer to the first pair, which kept the plain name.
        File privateKey = new File(keys.getPrivateKeyPath("repo"));
        assertTrue(privateKey.getPath(), privateKey.getPath().startsWith(instance.getInstanceDir().getPath()));
        assertTrue(keys.getPublicKeyContents("repo"), keys.getPublicKeyContents("repo").startsWith("ssh-rsa "));

        // True means the key existed and was removed; neither file may remain afterwards.
        assertTrue(keys.removeKey("repo"));
        assertFalse(privateKey.exists());
        assertFalse(keys.getPublicKey("repo").exists());
    }

    @Test
    public void aPrivateKeyThatCannotBeReadIsNotKept() throws Exception {
        SshKeyManager keys = (SshKeyManager) instance.bean("sshKeyManager");
        try {
            // The public key line is well formed but the private key text cannot be parsed, which
            // must fail with JSchException.
            keys.saveKeyPair("repo", "ssh-rsa AAAA repo", "not a key");
            fail("saved a key that cannot be read");
        } catch (JSchException expected) {
        }
        // The failed save leaves neither half of the pair on disk.
        assertFalse(new File(keys.getPrivateKeyPath("repo")).exists());
        assertFalse(keys.getPublicKey("repo").exists());
    }
}
