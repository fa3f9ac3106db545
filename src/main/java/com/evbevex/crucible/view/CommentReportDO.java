/*
 * Holds the parameters of a comment and defect report (a chart size, a date period and a project)
 * and runs the report queries with them. The defaults are a 200 by 100 size, the last fortnight
 * and the project with key CR. Setters replace these values before the getters read them. Each
 * query getter calls the comment manager or metrics manager again on every call.
 */
package com.evbevex.crucible.view;

import com.atlassian.crucible.configuration.metrics.FieldDefinition;
import com.atlassian.crucible.configuration.metrics.MetricsConfig;
import com.atlassian.crucible.configuration.metrics.MetricsManager;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.managers.DefaultCommentManager;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.crucible.reports.Period;
import com.evbevex.crucible.reports.commentsDefects.DefectReportDO;
import com.evbevex.fisheye.config.SpringContext;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class CommentReportDO {
    private int w = 200;
    private int h = 100;

    private Project project;
    private Period period = new Period();

    private int maxSegments = 5;

    /**
     * The project is resolved through the Spring project manager at construction, so that lookup
     * runs even when setProject later replaces the project.
     */
    public CommentReportDO() {
        period.lastFortnight();
        setProjectByKey("CR");
    }

    public void setH(int h) {
        this.h = h;
    }

    public void setW(int w) {
        this.w = w;
    }

    /**
     * Parses into the current Period; after setPeriod, these setters act on the new Period.
     */
    public void setFrom(String from) {
        period.setFromStr(from);
    }

    public void setTo(String to) {
        period.setToStr(to);
    }

    public void setProjectByKey(String projKey) {
        ProjectManager pm = (ProjectManager) SpringContext.getComponent("projectManager");
        this.project = pm.getProjectByKey(projKey);
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public int getW() {
        return w;
    }

    public int getH() {
        return h;
    }

    public Date getTo() {
        return period.getTo();
    }

    public String getToStr() {
        return period.getToStr();
    }

    public Date getFrom() {
        return period.getFrom();
    }

    public String getFromStr() {
        return period.getFromStr();
    }

    public Period getPeriod() {
        return period;
    }

    public void setPeriod(Period period) {
        this.period = period;
    }

    public Project getProject() {
        return project;
    }

    /**
     * The total and defect counts run the same query over the same period and project and differ
     * only in the boolean passed.
     */
    public long getTotalComments() {
        return DefaultCommentManager.getInstance().countComments(getFrom(), getTo(), false, project);
    }

    public long getTotalDefects() {
        return DefaultCommentManager.getInstance().countComments(getFrom(), getTo(), true, project);
    }

    public List<DefectReportDO> getDefectReport() {
        return DefaultCommentManager.getInstance().getDefectReports(project, period, "rank");
    }    

    /**
     * Returns the comment field definitions of the latest metrics config, or null when there is no
     * config or it is not valid.
     */
    public Map<String, FieldDefinition> getMetrics() {
        MetricsConfig mc = MetricsManager.INSTANCE.getConfig(
                MetricsManager.INSTANCE.getLatestVersion());
        if (mc != null && mc.isValid()) {
            return mc.getCommentFields();
        }
        return null;
    }

    public int getMaxSegments() {
        return maxSegments;
    }

    public void setMaxSegments(int maxSegments) {
        this.maxSegments = maxSegments;
    }
}
