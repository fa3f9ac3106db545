/*
 * Renders a pie chart of defect data as an image written straight into the HTTP response. The
 * request setters fill a CommentSearchData (period and project) and also set the image size, the
 * metric and the segment limit. execute builds a dataset with DefectRepDatasetMaker and passes it
 * through PieDatasetAdjuster to trim segments and add percentages to labels. PieChart then renders
 * the result to the output stream. setReviewManager must run before setTo, setFrom or setProject,
 * because it is the only place the search data is created.
 */
package com.atlassian.crucible.actions.chart;

import com.atlassian.crucible.actions.BaseAction;
import com.atlassian.crucible.actions.search.comment.CommentSearchData;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.managers.CommentManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.reports.PieChart;
import com.evbevex.crucible.reports.PieDatasetAdjuster;
import com.evbevex.crucible.reports.commentsDefects.DefectRepDatasetMaker;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.vis.ChartDimension;

import java.io.OutputStream;

import org.jfree.data.general.DefaultPieDataset;
import org.springframework.beans.factory.annotation.Autowired;

public class DefectRepAction extends BaseAction {

    /**
     * Default image size, used when the request gives no w or h.
     */
    private int w = 200;
    private int h = 100;
    private Project project;
    private String metric;
    /**
     * Stays 0 unless the request sets it; it is passed unchanged to the dataset adjuster.
     */
    private int maxSegments = 0;
    private CommentSearchData sd;
    private CommentManager commentManager;

    @Autowired
    public void setCommentManager(CommentManager commentManager) {
        this.commentManager = commentManager;
    }

    @Autowired
    public void setReviewManager(ReviewManager reviewManager) {
        this.reviewManager = reviewManager;
        // The search data is created here, so the period and project setters would fail on a null
        // field if parameters were bound before injection.
        this.sd = new CommentSearchData(reviewManager);
    }

    public void setH(int h) {
        this.h = h;
    }

    public void setW(int w) {
        this.w = w;
    }

    public void setMetric(String metric) {
        this.metric = metric;
    }

    public void setTo(String to) {
        sd.getPeriod().setToStr(to);
    }

    public void setFrom(String from) {
        sd.getPeriod().setFromStr(from);
    }

    public void setProject(String projKey) {
        // The key must resolve to a project, since its id is read on the next line.
        this.project = projectManager.getProjectByKey(projKey);
        sd.setProjectId(this.project.getId());
    }

    public CommentSearchData getSearch() {
        return sd;
    }

    @RequireSecurityToken(false)
    public String execute() throws Exception {
        try {
            DefectRepDatasetMaker dataSetMaker = new DefectRepDatasetMaker(commentManager, sd, metric);

            PieChart defectRepChart = new PieChart();

            // The content type is set before the output stream is taken, so it is in place before
            // any image bytes are written.
            getResponse().setContentType(defectRepChart.getImageContentType());
            OutputStream out = getResponse().getOutputStream();
            DefaultPieDataset dataSet = PieDatasetAdjuster.addPercentToLabels(
                    PieDatasetAdjuster.adjustPieDataset(dataSetMaker.getPieDataSet(),
                            maxSegments, 2));

            // Width and height both pass through ChartDimension.restrictDimension before
            // rendering, so out-of-range request values are not used as given.
            defectRepChart.renderChart(out, ChartDimension.restrictDimension(w), ChartDimension.restrictDimension(h),
                    defectRepChart.createChart("", dataSet, true));
        } catch (Exception e) {
            // Failures are only logged; the action still returns NONE because the response body,
            // if any, was written directly and no view should follow.
            Logs.APP_LOG.error(e.getMessage(), e);
        }
        return NONE;
    }

    public void setMaxSegments(int maxSegments) {
        this.maxSegments = maxSegments;
    }
}
