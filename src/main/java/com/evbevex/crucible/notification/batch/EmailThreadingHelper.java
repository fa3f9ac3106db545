package com.evbevex.crucible.notification.batch;

import com.evbevex.crucible.model.Review;

import java.util.Date;

/**
 * Generates custom headers to thread emails from the same review together when sent as a batch
 */
public final class EmailThreadingHelper {

    public static final String CRUCIBLE_PREFIX = "[Crucible] ";

    /**
     * The subject is the prefix followed by the review's truncated perma id and name.
     */
    public static String buildSubjectForReview(Review review) {
        return CRUCIBLE_PREFIX + review.getPermaIdAndNameTruncated();
    }

    public static String buildThreadIdForReview(Review review) {
        return buildThreadId(review.getPermaId(), review.getCreateDate());
    }

		// formats threadKey and the start date in millis into an id that looks like:
		// <r{threadKey}.d{millis}@cruciblethreadindicator>
    public static String buildThreadId (String threadKey, Date threadStartDate) {
      if (threadKey == null){
        return null;
      } else {
        String ts = "dateunknown";
        if (threadStartDate != null){
          ts = Long.toString(threadStartDate.getTime());
        }

        return "<r" + threadKey + ".d" + ts + "@cruciblethreadindicator>";
      }
    }
}
