package com.atlassian.fisheye.stars;

import com.atlassian.crucible.spi.TxCallback;
import com.atlassian.fecru.user.User;
import com.atlassian.fecru.user.UserDAO;
import com.atlassian.fisheye.spi.TxTemplate;
import com.atlassian.fisheye.stars.model.Star;
import com.atlassian.fisheye.stars.model.StarInvalidKeyException;
import com.atlassian.fisheye.stars.model.StarKey;
import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;
import com.evbevex.fisheye.user.TestUsers;
import com.evbevex.fisheye.user.UserLogin;

import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.transaction.TransactionStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A user's stars on a scanned repository, kept in the database by the star manager.
 */
public class DefaultStarManagerTest {

    @ClassRule
    public static ScannedRepositoryInstance fe = new ScannedRepositoryInstance();

    private static StarKey repositoryKey(String name) {
        return new StarKey(StarManager.StarType.REPOSITORY.getName(), name, null, null, null, null,
                null, null, null, null, null, null, null);
    }

    private static <T> T inTransaction(TxCallback<T> callback) {
        return ((TxTemplate) fe.getBean("txTemplate")).execute(callback);
    }

    @Test
    public void starsAreAddedOnceListedAndRemoved() throws Exception {
        TestUsers.create(fe.getContext(), "dave", User.AuthType.BUILTIN, null);
        final UserLogin dave = new UserLogin(fe.getContext().getBean(UserDAO.class).getByUsername("dave"), null, null);
        final StarManager stars = fe.getContext().getBean(StarManager.class);

        final Star star = inTransaction(new TxCallback<Star>() {
            public Star doInTransaction(TransactionStatus status) {
                try {
                    Star first = stars.addStar(repositoryKey("testrep"), dave);
                    assertEquals(first.getId(), stars.addStar(repositoryKey("testrep"), dave).getId());
                    return first;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        List<Star> daves = inTransaction(new TxCallback<List<Star>>() {
            public List<Star> doInTransaction(TransactionStatus status) {
                return stars.getStarsForUser("dave");
            }
        });
        assertEquals(1, daves.size());
        assertEquals(star.getId(), daves.get(0).getId());

        try {
            stars.getStar(new StarKey(StarManager.StarType.FILE.getName(), "testrep", null, null, null, null,
                    null, null, null, null, null, null, null), dave);
            fail("a file star needs the repository and the path");
        } catch (StarInvalidKeyException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("Incomplete file star key"));
        }

        inTransaction(new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) {
                stars.removeStar(star.getId());
                return null;
            }
        });
        assertTrue(inTransaction(new TxCallback<List<Star>>() {
            public List<Star> doInTransaction(TransactionStatus status) {
                return stars.getStarsForUser("dave");
            }
        }).isEmpty());
    }
}
