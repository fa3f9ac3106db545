/*
 * Tests, against one scanned-repository instance shared by the class, two beans fetched from its
 * Spring context. The host application bean must report an id derived from the licence SID and the
 * configured site URL, list the local entities a signed-in user sees, and answer entity lookups.
 * The trusted-applications manager must keep its own identity and key, and an added trusted
 * application, across a restart of the instance. It must also forget a deleted application after
 * the next restart. The second test relies on restart() rebuilding the beans from stored settings.
 */
package com.atlassian.fecru.applinks;

import com.atlassian.applinks.api.application.fecru.FishEyeCrucibleProjectEntityType;
import com.atlassian.applinks.api.application.fecru.FishEyeRepositoryEntityType;
import com.atlassian.applinks.host.spi.EntityReference;
import com.atlassian.applinks.host.spi.HostApplication;
import com.atlassian.crucible.spi.TxCallback;
import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.spi.TxTemplate;
import com.atlassian.security.auth.trustedapps.Application;
import com.atlassian.security.auth.trustedapps.CurrentApplication;
import com.atlassian.security.auth.trustedapps.RequestConditions;
import com.atlassian.security.auth.trustedapps.TrustedApplication;
import com.atlassian.security.auth.trustedapps.TrustedApplicationsConfigurationManager;
import com.atlassian.security.auth.trustedapps.TrustedApplicationsManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;
import com.evbevex.fisheye.user.TestUsers;
import com.evbevex.fisheye.user.UserManager;

import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.transaction.TransactionStatus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * This server as applications that link to it see it (FeCruHostApplication): its identity and the
 * entities it offers; and its trusted-applications identity and trusted applications
 * (DefaultFisheyeTrustedApplicationsManager), over the real Spring context and a scanned repository.
 */
public class HostApplicationTest {

    /**
     * One instance serves every test in the class, so a user or trusted application that one test
     * adds is still there for the next unless it is removed.
     */
    @ClassRule
    public static ScannedRepositoryInstance fe = new ScannedRepositoryInstance();

    @Test
    public void hostIdentityAndEntities() throws Exception {
        final HostApplication host = (HostApplication) fe.getBean("feCruHostApplication");
        String sid = AppConfig.getsConfig().getConfig().getLicense().getSID();
        // The expected id is the name-based UUID of the SID's bytes, so it stays the same for as
        // long as the licence SID does.
        assertEquals(UUID.nameUUIDFromBytes(sid.getBytes()).toString(), host.getId().get());
        assertEquals(AppConfig.getsConfig().getSiteURL(), host.getBaseUrl().toString());

        TestUsers.create(fe.getContext(), "ada", User.AuthType.BUILTIN, null);
        TxTemplate tx = fe.getContext().getBean(TxTemplate.class);
        UserManager userManager = fe.getContext().getBean(UserManager.class);
        // The entity listing is read as an effective user, so a builtin user is pushed first; the
        // pop in the finally restores the template's principal stack even when an assertion fails.
        tx.pushEffectivePrincipal(userManager.createTrustedUserLogin("ada"), userManager.getActiveUser("ada"));
        try {
            // The entities are walked inside a transaction and only their keys are returned, so
            // the comparison below works on plain strings.
            List<String> entities = tx.execute(new TxCallback<List<String>>() {
                public List<String> doInTransaction(TransactionStatus status) {
                    List<String> keys = new ArrayList<String>();
                    for (EntityReference entity : host.getLocalEntities()) {
                        keys.add(entity.getKey());
                    }
                    return keys;
                }
            });
            // Expects the scanned repository first and then the project keyed CR; a list's
            // toString joins them as "[name, CR]".
            assertEquals("[" + ScannedRepositoryInstance.REPOSITORY_NAME + ", CR]", entities.toString());
            assertTrue(host.doesEntityExist(ScannedRepositoryInstance.REPOSITORY_NAME, FishEyeRepositoryEntityType.class));
            assertFalse(host.doesEntityExist("nosuchrep", FishEyeRepositoryEntityType.class));
            // An unknown project key is expected to give null rather than throw.
            assertNull(host.toEntityReference("NOPE", FishEyeCrucibleProjectEntityType.class));
        } finally {
            tx.popEffectivePrincipal();
        }
    }

    @Test
    public void certificateKeysAndTrustedApplicationsOutliveARestart() throws Exception {
        // Captures the current identity before anything changes, to compare it with the one read
        // after the restart.
        CurrentApplication current = ((TrustedApplicationsManager) fe.getBean("trustedApplicationsManager")).getCurrentApplication();
        final PublicKey otherKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic();
        ((TrustedApplicationsConfigurationManager) fe.getBean("trustedApplicationsManager")).addTrustedApplication(new Application() {
            public String getID() {
                return "other-app";
            }

            public PublicKey getPublicKey() {
                return otherKey;
            }
        }, RequestConditions.builder().setCertificateTimeout(5000).addIPPattern("127.0.0.*").build());

        fe.restart();
        // The bean is fetched again after the restart rather than reusing the earlier reference.
        TrustedApplicationsManager trusted = (TrustedApplicationsManager) fe.getBean("trustedApplicationsManager");
        CurrentApplication reloaded = trusted.getCurrentApplication();
        assertEquals(current.getID(), reloaded.getID());
        // Comparing the encoded bytes checks that the key itself survived, not just the id.
        assertArrayEquals(current.getPublicKey().getEncoded(), reloaded.getPublicKey().getEncoded());
        TrustedApplication other = trusted.getTrustedApplication("other-app");
        assertArrayEquals(otherKey.getEncoded(), other.getPublicKey().getEncoded());
        assertEquals("[127.0.0.*]", other.getRequestConditions().getIPPatterns().toString());
        // The first delete reports true and a second delete of the same id reports false, because
        // it is already gone.
        assertTrue(((TrustedApplicationsConfigurationManager) trusted).deleteApplication("other-app"));
        assertFalse(((TrustedApplicationsConfigurationManager) trusted).deleteApplication("other-app"));

        // A further restart shows the deletion was stored, not only dropped from memory.
        fe.restart();
        assertNull(((TrustedApplicationsManager) fe.getBean("trustedApplicationsManager")).getTrustedApplication("other-app"));
    }
}
