/*
 * Holds the comment search filter and the set of selectable defect metrics the filter can restrict
 * on. Construction reads the latest metrics configuration and turns each named entry of every
 * exclusive-set comment field into a MetricDO with a running integer id. Entries of one field are
 * grouped into a MetricsInfo. The grouped list and the id lookup map refer to the same MetricDO
 * objects, so a selection made through setMetric shows in either view. The review manager passed
 * to the constructor is used only to resolve a perma id into its review.
 */
package com.atlassian.crucible.actions.search.comment;

import com.atlassian.crucible.configuration.metrics.FieldDefinition;
import com.atlassian.crucible.configuration.metrics.MetricsConfig;
import com.atlassian.crucible.configuration.metrics.MetricsManager;
import com.evbevex.crucible.model.PermaIdFormatException;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.reports.Period;
import com.evbevex.fisheye.Path;

import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Value object to hold the data from the comment search filter form.
 *
 */
public class CommentSearchData
{

    /**
     * One comment field's entries, in the order the field lists them, named after that field; the
     * list is returned live and is filled only by makeMetrics.
     */
    public static class MetricsInfo
    {
        private final String name;
        private final String label;
        private final List<CommentSearchData.MetricDO> metrics = new ArrayList<CommentSearchData.MetricDO>();

        public MetricsInfo(String name, String label)
        {
            this.name = name;
            this.label = label;
        }

        public String getName()
        {
            return name;
        }
        public String getLabel()
        {
            return label;
        }
        public List<MetricDO> getMetrics()
        {
            return metrics;
        }

        public void addMetric(MetricDO metric)
        {
            metrics.add(metric);
        }
    }

    /**
     * One selectable value of a field. id is the running index from makeMetrics, not fieldId, and
     * selected is its only mutable part.
     */
    public static class MetricDO
    {
        private final Integer id;
        private final String metricName;
        private final String metricLabel;
        private final String fieldName;
        private final Integer fieldId;
        private boolean selected = false;

        public MetricDO(Integer id, String metricName, String metricLabel, String fieldName, Integer fieldId)
        {
            this.id = id;
            this.metricName = metricName;
            this.metricLabel = metricLabel;
            this.fieldName = fieldName;
            this.fieldId = fieldId;
        }

        public Integer getId()
        {
            return id;
        }

        public String getMetricName()
        {
            return metricName;
        }

        public String getMetricLabel()
        {
            return metricLabel;
        }

        public String getFieldName()
        {
            return fieldName;
        }

        public Integer getFieldId()
        {
            return fieldId;
        }

        public boolean isSelected()
        {
            return selected;
        }

        public void setSelected(boolean s)
        {
            selected = s;
        }
    }

    /**
     * Name of the field to sort by and whether the sort is descending, stored as given.
     */
    public static class OrderByClause
    {
        private String fieldName;
        private boolean desc;

        public OrderByClause(String fieldName, boolean desc)
        {
            this.fieldName = fieldName;
            this.desc = desc;
        }

        public String getFieldName()
        {
            return fieldName;
        }

        public boolean isDesc()
        {
            return desc;
        }
    }

    private Integer projectId;
    private String text;
    /**
     * Read by the search action: comments set with defects unset means a comments-only filter, for
     * which every defect count is zero.
     */
    private boolean defects;
    private boolean comments;
    private String[] state;
    private String authorName;
    private Period period = new Period();
    /**
     * Defaults to true and has only a getter in this class, so it stays true.
     */
    private boolean notDeleted = true;
    private Integer maxResults;
    private OrderByClause orderBy;

    private List<MetricsInfo> metricInfos = new ArrayList<MetricsInfo>();
    /**
     * Holds the same MetricDO objects as metricInfos, keyed by running id.
     */
    private Map<Integer, MetricDO> metricsById = new HashMap<Integer, MetricDO>();

    /**
     * Set by setPermaId from the review lookup, or directly through setReview.
     */
    private Review owningReview;
    private String permaId;

    private final ReviewManager reviewManager;
    private Path path;
    private String repoName;
    private IntSet reviewsIds;

    public IntSet getReviewsIds()
    {
        return reviewsIds;
    }

    public void setReviewsIds(IntSet reviewIds)
    {
        this.reviewsIds = reviewIds;
    }

    public String getRepoName()
    {
        return repoName;
    }

    public void setRepoName(final String repoName)
    {
        this.repoName = repoName;
    }

    public Path getPath()
    {
        return path;
    }

    public void setPath(final Path path)
    {
        this.path = path;
    }

    public CommentSearchData(ReviewManager reviewManager)
    {
        this.reviewManager = reviewManager;

        // Metrics are read directly from MetricsManager.
        makeMetrics();
    }

    /**
     * Leaves both collections empty when there is no configuration or it is invalid. The open
     * group is flushed at the start of each field and once after the loop, so each group holds one
     * field's entries. Example: exclusive fields with three and two entries give ids 0 to 2 and 3
     * to 4 in two groups, while a non-exclusive field adds nothing and the ids keep running.
     */
    private void makeMetrics()
    {
        MetricsConfig mc = MetricsManager.INSTANCE.getConfig(MetricsManager.INSTANCE.getLatestVersion());
        if (mc != null && mc.isValid())
        {
            int i = 0;
            MetricsInfo info = null;
            for (FieldDefinition fd : mc.getCommentFields().values())
            {
                if (info != null)
                {
                    metricInfos.add(info);
                    info = null;
                }

                for (Map.Entry entry : fd.getNamedEntries())
                {
                    // Checked for every entry but depends only on the field, so a non-exclusive
                    // field skips all of its entries.
                    if (!fd.isExclusiveSet()) continue;

                    String metricName = fd.getName();
                    String metricLabel = fd.getLabel();
                    String fieldName = (String) entry.getKey();
                    Integer fieldId = (Integer) entry.getValue();

                    MetricDO mdo = new MetricDO(i, metricName, metricLabel, fieldName, fieldId);
                    mdo.setSelected(false);

                    if (info == null)
                    {
                        // The group takes its name and label from its first entry's field.
                        info = new MetricsInfo(mdo.getMetricName(), mdo.getMetricLabel());
                    }
                    info.addMetric(mdo);
                    metricsById.put(mdo.getId(), mdo);
                    i++;
                }
            }
            if (info != null)
            {
                metricInfos.add(info);
            }
        }
    }


    public Integer getProjectId()
    {
        return projectId;
    }

    public void setProjectId(final Integer projectId)
    {
        this.projectId = projectId;
    }

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public boolean isDefects()
    {
        return defects;
    }

    public void setDefects(boolean defects)
    {
        this.defects = defects;
    }

    public boolean isComments()
    {
        return comments;
    }

    public void setComments(boolean comments)
    {
        this.comments = comments;
    }

    public String[] getState()
    {
        return state;
    }

    public void setState(String[] state)
    {
        this.state = state;
    }

    public String getAuthorName()
    {
        return authorName;
    }

    public void setAuthorName(String authorName)
    {
        this.authorName = authorName;
    }

    public Collection<MetricDO> getMetrics()
    {
        // Returns the map's live value view, so callers see later selection changes; the order
        // follows the HashMap, not the groups.
        return metricsById.values();
    }

    public Collection<MetricsInfo> getMetricInfos()
    {
        return metricInfos;
    }

    public void setMetric(final Integer id, final boolean value)
    {
        // An unknown id leaves every metric unchanged.
        MetricDO mdo = metricsById.get(id);
        if (mdo != null)
        {
            mdo.setSelected(value);
        }
    }

    /**
     * Only ever selects: ids missing from the array keep their current state, and a null array
     * does nothing.
     */
    public void setMetric(final Integer[] metric)
    {
        if (metric != null) for (Integer id : metric)
        {
            MetricDO mdo = metricsById.get(id);
            if (mdo != null)
            {
                mdo.setSelected(true);
            }
        }
    }

    public Period getPeriod()
    {
        return period;
    }

    public void setPeriod(Period period)
    {
        this.period = period;
    }

    public boolean isNotDeleted()
    {
        return notDeleted;
    }

    public Review getReview()
    {
        return owningReview;
    }

    public void setReview(Review review)
    {
        this.owningReview = review;
    }

    public String getPermaId()
    {
        return permaId;
    }

    public void setPermaId(String permaId)
    {
        this.permaId = permaId;
        // A null perma id returns before the lookup, so the review set earlier stays.
        if (permaId == null)
        {
            return;
        }

        try
        {
            // A malformed perma id is swallowed, which leaves the earlier review in place while
            // permaId already holds the new text.
            Review r = reviewManager.getReviewByPermaId(permaId);
            setReview(r);
        } catch (PermaIdFormatException e)
        {
            // ignored
        }
    }

    public Integer getMaxResults()
    {
        return maxResults;
    }

    public void setMaxResults(final Integer max)
    {
        maxResults = max;
    }

    public OrderByClause getOrderBy()
    {
        return orderBy;
    }

    public void setOrderBy(OrderByClause orderBy)
    {
        this.orderBy = orderBy;
    }

}
