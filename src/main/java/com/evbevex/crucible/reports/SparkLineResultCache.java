package com.evbevex.crucible.reports;

import com.atlassian.crucible.actions.chart.SparkLineCalculator;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.StateChangeLog;
import com.evbevex.crucible.model.managers.LogRecordProcessor;
import com.evbevex.crucible.model.managers.ReviewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Keeps the worked-out sparklines of projects' review statistics, so that a dashboard shown again
 * for the same range does not read all the state change records again. A result is kept per
 * project, range and calculator (calculators of one kind and range are equal).
 */
@Component("sparklineResultCache")
public class SparkLineResultCache {
    private static final int MAX_ENTRIES = 500;

    private final ReviewManager reviewManager;

    private final Map<List<Object>, LogRecordProcessor> results = new LinkedHashMap<List<Object>, LogRecordProcessor>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<List<Object>, LogRecordProcessor> eldest) {
            return size() > MAX_ENTRIES;
        }
    };

    @Autowired
    public SparkLineResultCache(ReviewManager reviewManager) {
        this.reviewManager = reviewManager;
    }

    private static List<Object> key(Project project, Date from, Date to, SparkLineCalculator calculator) {
        return Arrays.<Object>asList(project.getId(), from, to, calculator);
    }

    public synchronized boolean contains(Project project, Date from, Date to, SparkLineCalculator calculator) {
        return results.containsKey(key(project, from, to, calculator));
    }

    /**
     * Works out the given calculators together, reading the records once, and keeps their results.
     */
    public void precalculate(Project project, Date from, Date to, List<? extends SparkLineCalculator> calculators) {
        final List<LogRecordProcessor> processors = new ArrayList<LogRecordProcessor>();
        for (SparkLineCalculator calculator : calculators) {
            processors.add(calculator.getLogRecordProcessor());
        }
        reviewManager.processLogRecords(from, to, project, new LogRecordProcessor() {
            public void handle(StateChangeLog log) {
                for (LogRecordProcessor p : processors) {
                    p.handle(log);
                }
            }

            public void afterFinalRecord() {
                for (LogRecordProcessor p : processors) {
                    p.afterFinalRecord();
                }
            }

            public double[] getData() {
                throw new UnsupportedOperationException();
            }

            public double getSummary() {
                throw new UnsupportedOperationException();
            }

            public boolean calculationsComplete() {
                return true;
            }
        });
        synchronized (this) {
            for (SparkLineCalculator calculator : calculators) {
                results.put(key(project, from, to, calculator), calculator.getLogRecordProcessor());
            }
        }
    }

    /**
     * @return the calculator's result for the project and range, worked out now if not kept
     */
    public LogRecordProcessor get(Project project, Date from, Date to, SparkLineCalculator calculator) {
        LogRecordProcessor result;
        synchronized (this) {
            result = results.get(key(project, from, to, calculator));
        }
        if (result == null) {
            precalculate(project, from, to, Arrays.asList(calculator));
            result = calculator.getLogRecordProcessor();
        }
        return result;
    }
}
