package com.atlassian.fisheye.event;

import com.atlassian.event.internal.EventPublisherImpl;
import com.atlassian.fugue.Option;
import com.evbevex.fisheye.crossrepo.PathIndexerCache;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * A published repository event reaches the listener methods of the registered beans whose
 * parameter type it matches, and only those.
 */
public class RepositoryDeletedEventDeliveryTest {
    @Test
    public void deletingARepositoryClearsThePathIndexerCache() {
        EventPublisherImpl publisher = new EventPublisherImpl();
        PathIndexerCache cache = new PathIndexerCache(publisher);
        cache.put("repo:/trunk/a.txt", Option.some(12));

        publisher.publish(new RepositoryStoppedEventImpl("repo"));
        assertEquals(Option.some(12), cache.get("repo:/trunk/a.txt"));

        publisher.publish(new RepositoryDeletedEventImpl("repo"));
        assertFalse(cache.get("repo:/trunk/a.txt").isDefined());
    }
}
