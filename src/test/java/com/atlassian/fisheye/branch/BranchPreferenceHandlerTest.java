/*
 * Checks that branch selections from the preference cookie and from a request end up stored as
 * alice's per-repository property under KEY. The test creates alice in one transaction and runs
 * the cookie upgrade four times. It then adds two request selections in a second transaction and
 * reads the stored JSON back in two more. The expected strings show that each repository's entry
 * is stored on its own, as the object given for that repository.
 */
package com.atlassian.fisheye.branch;

import com.atlassian.crucible.spi.TxCallback;
import com.atlassian.fecru.properties.UserRepositoryPropertyManager;
import com.atlassian.fecru.user.User;
import com.atlassian.fecru.user.UserDAO;
import com.atlassian.fisheye.spi.TxTemplate;
import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;
import com.evbevex.fisheye.web.BranchSelectorPref;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.springframework.transaction.TransactionStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The "lsbr" upgrade: the branch selection kept in the preference cookie, and one sent with a
 * request, become the user's per-repository "branchSelector.lastSelected" property.
 */
public class BranchPreferenceHandlerTest {

    /**
     * Property name that every stored selection is read back under; each repository holds its own
     * value for this one key.
     */
    private static final String KEY = "branchSelector.lastSelected";

    @Rule
    public ScannedRepositoryInstance fe = new ScannedRepositoryInstance();

    @Test
    public void cookieAndRequestSelectionsAreStoredPerRepository() throws Exception {
        TxTemplate txTemplate = (TxTemplate) fe.getBean("txTemplate");
        final UserDAO userDAO = fe.getContext().getBean(UserDAO.class);
        final UserRepositoryPropertyManager properties = fe.getContext().getBean(UserRepositoryPropertyManager.class);
        final BranchPreferenceHandler handler = fe.getContext().getBean(BranchPreferenceHandler.class);
        // alice is created and committed in her own transaction first, so every later upgrade and
        // add works on a user that already exists.
        final User alice = txTemplate.execute(new TxCallback<User>() {
            public User doInTransaction(TransactionStatus status) {
                User user = new User("alice");
                user.setEmail("alice@example.com");
                user.setAuthType(User.AuthType.BUILTIN);
                user.setFisheyeEnabled(true);
                userDAO.create(user);
                return user;
            }
        });

        assertTrue(handler.upgradeLastSelectedBranchPref(alice,
                new BranchSelectorPref(new JSONObject("{\"testrep\":{\"name\":\"feature\"}}"))));
        // Repository a maps to a plain string rather than an object; the final read shows b and c
        // still stored, as b1 and c1, so only a is skipped.
        assertTrue("a bad entry skips only its repository", handler.upgradeLastSelectedBranchPref(alice,
                new BranchSelectorPref(new JSONObject("{\"a\":\"master\",\"b\":{\"name\":\"b1\"},\"c\":{\"name\":\"c1\"}}"))));
        // An empty cookie with a real user is expected to return false, while a null user is
        // expected to return true; the test checks only these return values.
        assertFalse("nothing in the cookie", handler.upgradeLastSelectedBranchPref(alice, new BranchSelectorPref(null)));
        assertTrue("no user", handler.upgradeLastSelectedBranchPref(null, new BranchSelectorPref(null)));
        txTemplate.execute(new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) {
                // The second argument picks which repository's entry is taken from the JSON; for
                // other, the whole object, type included, is stored.
                handler.addLastSelectedBranchPref(alice, "other", "{\"other\":{\"name\":\"v1.0\",\"type\":\"tag\"}}");
                // The JSON has no entry for missing, so nothing is stored and loading that
                // repository's property below yields null.
                handler.addLastSelectedBranchPref(alice, "missing", "{\"other\":{\"name\":\"master\"}}");
                return null;
            }
        });

        // Expected: feature from the cookie for testrep, v1.0 with its tag type from the request
        // for other, and null for missing.
        assertEquals("{\"name\":\"feature\"} {\"name\":\"v1.0\",\"type\":\"tag\"} null", txTemplate.execute(new TxCallback<String>() {
            public String doInTransaction(TransactionStatus status) {
                return properties.loadProperty(alice, "testrep", KEY) + " " + properties.loadProperty(alice, "other", KEY)
                        + " " + properties.loadProperty(alice, "missing", KEY);
            }
        }));
        assertEquals("{\"name\":\"b1\"} {\"name\":\"c1\"}", txTemplate.execute(new TxCallback<String>() {
            public String doInTransaction(TransactionStatus status) {
                return properties.loadProperty(alice, "b", KEY) + " " + properties.loadProperty(alice, "c", KEY);
            }
        }));
    }
}
