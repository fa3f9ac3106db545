/*
 * Creates an empty database file, writes three users' email values through SimpleIndex.update and
 * commits. It then reopens the file to check both the index from email to user and the user's own
 * attribute item. All three users first share one address and then cat moves to another, so the
 * index under the shared address must keep only amy and bob, and cat must keep a single email
 * item.
 */
package com.evbevex.fisheye.infinitydb;

import com.evbevex.obfuscate.idbn9vw1p._Attribute;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;
import com.evbevex.obfuscate.idbn9vw1p._n9vw1pIDB;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * An index kept beside its entity in the database file.
 */
public class SimpleIndexTest {
    private static final _EntityClass USER = new _EntityClass(1);
    private static final _Attribute EMAIL = new _Attribute(2);
    private static final _EntityClass EMAIL_TO_USER = new _EntityClass(3);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void updateMovesTheKeyToItsNewValueInTheIndex() throws Exception {
        File file = new File(tmp.getRoot(), "db0.dat");
        // The file is created and closed at once, then opened afresh through the wrapper.
        _n9vw1pIDB.create(file.getPath(), false).close();
        InfinityDbWrapper db = new InfinityDbWrapper(_n9vw1pIDB.open(file.getPath(), true, 0));
        SimpleIndex index = new SimpleIndex(USER, EMAIL, EMAIL_TO_USER);
        _Cu shared = _Cu.alloc().append("a@example.com");
        index.update(db, _Cu.alloc().append("bob"), shared);
        index.update(db, _Cu.alloc().append("amy"), shared);
        index.update(db, _Cu.alloc().append("cat"), shared);
        // A second update for cat gives it a new value, so its entry under the shared address must
        // go.
        index.update(db, _Cu.alloc().append("cat"), _Cu.alloc().append("c@example.com"));
        db.commit();
        db.close();

        _ItemSpace reopened = new InfinityDbWrapper(_n9vw1pIDB.open(file.getPath(), true, 0));
        _Cu pk = _Cu.alloc();
        StringBuilder users = new StringBuilder();
        // nextInIndex fills pk with the next user key under the address; users come back in key
        // order, amy before bob, not in the order they were added.
        while (index.nextInIndex(reopened, shared, pk))
            users.append(pk.stringAt(0)).append(' ');
        assertEquals("amy bob ", users.toString());

        // Walks the items that start with USER, cat, EMAIL; exactly one value must follow, the new
        // address.
        _Cu catEmail = _Cu.alloc().append(USER).append("cat").append(EMAIL);
        int pl = catEmail.length();
        assertTrue(reopened.next(catEmail, pl));
        assertEquals("c@example.com", catEmail.stringAt(pl));
        assertFalse(reopened.next(catEmail, pl));
        reopened.close();
    }
}
