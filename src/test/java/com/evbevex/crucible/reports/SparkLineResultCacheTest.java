/*
 * Checks that SparkLineResultCache runs the log record query once for a project and date range,
 * then returns the stored result to a later calculator of the same class. A ReviewManager proxy
 * counts its processLogRecords calls and feeds state change records for reviews 1, 1, 2 and 3 to
 * the calculator being run. IdCalculator decides which records count and what value each review
 * adds.
 */
package com.evbevex.crucible.reports;

import com.atlassian.crucible.actions.chart.PerReviewSparklineCalculator;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.StateChangeLog;
import com.evbevex.crucible.model.managers.LogRecordProcessor;
import com.evbevex.crucible.model.managers.ReviewManager;
import org.junit.Test;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SparkLineResultCacheTest {

    /**
     * This counts processLogRecords calls; a value of 1 after both precalculate and get shows that
     * get reused the stored result.
     */
    private int queries;

    /** a review manager whose records are reviews 1 (two records), 2 and 3 */
    private ReviewManager reviewManager() {
        return (ReviewManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{ReviewManager.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // The processor is the fourth argument; the records go to handle in order,
                        // and afterFinalRecord ends the run.
                        if (method.getName().equals("processLogRecords")) {
                            queries++;
                            LogRecordProcessor p = (LogRecordProcessor) args[3];
                            for (int id : new int[]{1, 1, 2, 3}) {
                                StateChangeLog log = new StateChangeLog();
                                log.setReviewId(id);
                                p.handle(log);
                            }
                            p.afterFinalRecord();
                            return null;
                        }
                        // Asked for a review by id, the proxy gives null; IdCalculator never reads
                        // the review it is passed.
                        if (method.getName().equals("getReviewById")) {
                            return null;
                        }
                        // Any other manager call throws, so the test fails if the cache uses the
                        // manager for anything beyond these two methods.
                        throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    /** 1 for the first review counted, 3 for the next, for reviews other than 2 */
    private static class IdCalculator extends PerReviewSparklineCalculator {
        /**
         * Number of getReviewAttribute calls so far; the first call returns 1 and every later call
         * returns 3.
         */
        private int counted;

        IdCalculator(Date from, Date to, ReviewManager reviewManager) {
            super(from, to, reviewManager);
        }

        protected boolean includeReview(StateChangeLog log) {
            // Records of review 2 are rejected, so review 2 adds nothing.
            return log.getReviewId() != 2;
        }

        protected int getReviewAttribute(Review review) {
            return counted++ == 0 ? 1 : 3;
        }
    }

    @Test
    public void dashboardSummariesAreWorkedOutOnceAndKept() {
        ReviewManager rm = reviewManager();
        SparkLineResultCache cache = new SparkLineResultCache(rm);
        Project project = new Project();
        project.setId(5);
        Date from = new Date(0);
        Date to = new Date(1000);

        IdCalculator calculator = new IdCalculator(from, to, rm);
        // precalculate stores the finished processor; contains then matches a separate
        // IdCalculator instance, so the lookup key is not the calculator object itself.
        cache.precalculate(project, from, to, Arrays.asList(calculator));
        assertTrue(cache.contains(project, from, to, new IdCalculator(from, to, rm)));

        LogRecordProcessor result = cache.get(project, from, to, new IdCalculator(from, to, rm));
        // The count stays at 1 because get returned the processor stored by precalculate instead
        // of querying again.
        assertEquals(1, queries);
        assertTrue(result.calculationsComplete());
        // reviews 1 and 3 counted, 2 left out
        assertEquals(2.0, result.getSummary(), 0.0001);
        double[] data = result.getData();
        assertEquals(1.0, data[1], 0.0001);
        assertEquals(1.0, data[3], 0.0001);
        // Review 2's entry stays 0 because includeReview rejected its record.
        assertEquals(0.0, data[2], 0.0001);
    }
}
