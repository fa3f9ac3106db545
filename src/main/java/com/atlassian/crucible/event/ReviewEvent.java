package com.atlassian.crucible.event;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.UserData;

/**
 * An event about one review, raised by the user who acted (the actioner).
 */
public interface ReviewEvent {
    PermId<ReviewData> getReviewId();

    UserData getActioner();
}
