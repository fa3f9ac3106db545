/*
 * Builds JFreeChart charts for annotation views (a stacked age-by-author bar chart, an age
 * histogram and an author pie chart) and renders a built chart either to PNG bytes or to an HTML
 * image map. Bar and slice colours come from COLOR_PROPS, which the static block loads once, and
 * getItemPaintFromProps looks them up by keys such as ".annotAuth3" or ".annotAge2". The create
 * methods share a thumbnail switch: full charts pass through configureBarChart and get tooltips,
 * while thumbnails pass through formatThumbnail and lose labels, ticks and tooltips. A caller
 * creates a chart first and then hands it to a render method, which draws it again on every call.
 */
package com.evbevex.fisheye.vis;

import com.atlassian.fecru.charts.ExtendedStackedBarRenderer;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.List;
import java.util.Properties;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.imagemap.ImageMapUtilities;
import org.jfree.chart.labels.CategoryToolTipGenerator;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.labels.StandardCategoryToolTipGenerator;
import org.jfree.chart.labels.StandardPieToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.TextAnchor;
import org.jfree.util.SortOrder;

public class AnnotationChart {
    /**
     * Maps style keys to hex colour values; the static block below fills it once when the class
     * initialises.
     */
    private static final Properties COLOR_PROPS = new Properties();

    static {
        InputStream resourceStream = null;
        try {
            // The relative name resolves against LineCountChart's package, so the file must sit
            // beside that class on the classpath.
            resourceStream = LineCountChart.class.getResourceAsStream("colours.properties");
            COLOR_PROPS.load(resourceStream);
        } catch (IOException e) {
            // A read failure is logged rather than thrown, so the class still loads and lookups of
            // keys that were not read return null.
            Logs.APP_LOG.error(e.getMessage(), e);
        } finally {
            // Closing in finally releases the stream whether or not load succeeded.
            IOHelper.close(resourceStream);
        }
    }

    public String getImageContentType() {
        return "image/png";
    }

    /**
     * Draws the chart at w by h pixels into a fresh rendering info, which records entity areas for
     * tooltips and image maps. A null out skips PNG encoding and returns only that info.
     */
    public ChartRenderingInfo renderAgeHistogram(JFreeChart chart, int w, int h, OutputStream out) throws IOException {
        ChartRenderingInfo info = new ChartRenderingInfo();
        BufferedImage image = chart.createBufferedImage(w, h, info);
        if (out != null) {
            ChartUtilities.writeBufferedImageAsPNG(out, image);
        }
        return info;
    }

    /**
     * Draws the chart only to fill the rendering info and discards the image, then turns the
     * recorded entity areas into an HTML map element called name. The areas match the PNG only
     * when w and h equal the sizes used for it.
     */
    public String renderImageMap(JFreeChart chart, int w, int h, String name) throws IOException {
        ChartRenderingInfo info = new ChartRenderingInfo();
        chart.createBufferedImage(w, h, info);
        return ImageMapUtilities.getImageMap(name, info);
    }

    /**
     * Stacked bars with one series (row) per author and one category (column) per age bucket. The
     * colourer must be an AgeBlameColourer because it is cast to one to find each author's
     * position. A thumbnail drops the axis labels and tooltips.
     */
    public JFreeChart createAgeBlameHistogram(final CategoryDataset dataset, AnnotationColourer colourer, boolean thumbnail) {

        JFreeChart chart = ChartFactory.createStackedBarChart(
                thumbnail ? null : "",
                thumbnail ? null : "age",
                thumbnail ? null : "loc",
                dataset,
                PlotOrientation.VERTICAL,
                false,
                !thumbnail,
                false);
        CategoryPlot plot = (CategoryPlot) chart.getPlot();
        // Cells whose value is not above zero get a white outline; positive cells keep the
        // inherited outline paint.
        ExtendedStackedBarRenderer renderer = new ExtendedStackedBarRenderer() {
            public Paint getItemOutlinePaint(int row, int column) {
                return dataset.getValue(row, column).intValue() > 0 ? super.getItemOutlinePaint(row, column) : Color.WHITE;
            }
        };
        plot.setColumnRenderingOrder(SortOrder.ASCENDING);
        // Series i takes the colour for the author's position, e.g. an author at position 2 is
        // painted with the ".annotAuth2" value.
        for (int i = 0; i < dataset.getRowCount(); i++) {
            String author = (String) dataset.getRowKey(i);
            int seriesIndex = ((AgeBlameColourer) colourer).authPosition(author);
            Paint itemPaint = getItemPaintFromProps(".annotAuth" + seriesIndex);
            renderer.setSeriesPaint(i, itemPaint);
        }
        if (thumbnail) {
            formatThumbnail(chart, renderer, plot);
        } else {
            configureBarChart(chart, renderer, plot);
        }
        // These calls run after the format helpers and so override them: outlines and item labels
        // end up off in both modes, and bar width is capped at 10% of the axis even for
        // thumbnails, where formatThumbnail had set 3%.
        renderer.setDrawBarOutline(false);
        renderer.setMaximumBarWidth(.1);
        renderer.setBaseItemLabelsVisible(false);
        if (!thumbnail) {
            // Full charts use the author-aware tooltip; thumbnails instead hide the domain tick
            // marks on the renderer.
            CategoryToolTipGenerator generator = new AgeBlameToolTipGenerator();
            renderer.setBaseToolTipGenerator(generator);
        } else {
            renderer.setDomainTickMarksVisible(false);
        }
        plot.setRenderer(renderer);
        // Range tick labels are hidden in both modes, so only bar heights show the line counts.
        plot.getRangeAxis().setTickLabelsVisible(false);
        return chart;
    }

    /**
     * Tooltip text where {0} is the author (row key), {1} the age bucket (column key) and {2} the
     * formatted line count, e.g. 1200 lines in column "1 year" give "1,200 lines by <author> are
     * over 1 year old" in a locale with comma grouping.
     */
    private static class AgeBlameToolTipGenerator extends StandardCategoryToolTipGenerator {
        public AgeBlameToolTipGenerator() {
            super("{2} lines by {0} are over {1} old", NumberFormat.getInstance());
        }

        public String generateToolTip(CategoryDataset dataset, int row, int column) {
            Number value = dataset.getValue(row, column);
            // A missing value maps to -1, so null, zero and negative cells all give an empty
            // tooltip.
            int val = value != null ? value.intValue() : -1;
            return val > 0 ? super.generateToolTip(dataset, row, column) : "";
        }
    }

    /*
    * create a bar chart of lines of code per age bucket, taken from the colourer's
    * legend in reverse order.
    */
    public JFreeChart createAgeHistogram(XYDataset dataset, final AnnotationColourer data, boolean thumbnail) {

        // One unnamed series whose categories are the legend entries in reverse, e.g. a legend
        // [new, mid, old] gives bars old, mid, new, each as tall as that entry's line count.
        DefaultCategoryDataset barData = new DefaultCategoryDataset();
        List<LegendValue> legend = data.getLegend();
        for (int i = legend.size() - 1; i >= 0; i--) {
            LegendValue val = legend.get(i);
            barData.addValue(val.getLinesOfCode(), "", val.getName());
        }

        JFreeChart chart = ChartFactory.createBarChart(
                null,
                thumbnail ? null : "age",
                thumbnail ? null : "loc",
                barData,
                PlotOrientation.VERTICAL,
                false,
                !thumbnail,
                false
        );
        CategoryPlot plot = (CategoryPlot) chart.getPlot();
        // Each bar's colour comes from ".annotAge" plus the colourer's style key for the column
        // index; when that key has no parsable property, the renderer's default series paint is
        // used.
        BarRenderer renderer = new BarRenderer() {
            public Paint getItemPaint(int row, int column) {
                String key = ".annotAge" + data.getLegendStyleKey(column);
                Paint itemPaint = getItemPaintFromProps(key);
                return itemPaint == null ? super.getItemPaint(row, column) : itemPaint;
            }
        };
        if (!thumbnail) {
            configureBarChart(chart, renderer, plot);
        } else {
            formatThumbnail(chart, renderer, plot);
        }
        // Applied after the format helper, so thumbnails too end with a 10% width cap rather than
        // 3%.
        renderer.setDrawBarOutline(false);
        renderer.setMaximumBarWidth(.1);
        plot.setRenderer(renderer);

        return chart;
    }

    /**
     * Full-size styling: puts in a fresh domain axis with 1% margins and at most three label
     * lines, shows value labels above the bars with plain line-count tooltips, and hides the range
     * axis, gridlines and plot outline.
     */
    private void configureBarChart(JFreeChart chart, BarRenderer renderer, CategoryPlot plot) {
        // white background
        chart.setBackgroundPaint(Color.white);
        chart.setBorderVisible(false);

        // set up the x axis
        CategoryAxis domainAxis = new CategoryAxis();
        domainAxis.setLowerMargin(0.01);
        domainAxis.setUpperMargin(0.01);
        domainAxis.setMaximumCategoryLabelLines(3);

        renderer.setBaseItemLabelsVisible(true);
        renderer.setSeriesItemLabelsVisible(0, true);
        renderer.setSeriesOutlinePaint(0, Color.white);

        // fatter lines
        domainAxis.setAxisLineStroke(new BasicStroke(2f));
        domainAxis.setAxisLinePaint(Color.gray);

        // draw values
        renderer.setBasePositiveItemLabelPosition(new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, TextAnchor.BOTTOM_CENTER));
        renderer.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator());
        StandardCategoryToolTipGenerator generator =
                new StandardCategoryToolTipGenerator(
                        "{2} lines over {1} old ",
                        NumberFormat.getInstance());
        renderer.setBaseToolTipGenerator(generator);


        plot.getRangeAxis().setTickLabelsVisible(false);

        // Installs the new axis and notifies listeners; the font and tick settings below act on
        // this new axis.
        plot.setDomainAxis(0, domainAxis, true);
        plot.getDomainAxis().setVisible(true);

        Font font = plot.getDomainAxis().getTickLabelFont();
        // Keeps the axis font's family and style and forces a 7-point size.
        Font smaller = new Font(font.getName(), font.getStyle(), 7);
        plot.getDomainAxis().setTickLabelFont(smaller);
        // small ticks 
        plot.getDomainAxis().setTickMarkOutsideLength(1f);
        // no y axis
        plot.getRangeAxis().setVisible(false);
        // A 20% upper margin leaves room above the tallest bar for its value label.
        plot.getRangeAxis().setUpperMargin(0.2);
        // turn off grid lines
        plot.setDomainGridlinesVisible(false);
        plot.setRangeGridlinesVisible(false);

        plot.setOutlinePaint(Color.white);
        // Domain tick labels end up hidden, even though their font was set above.
        plot.getDomainAxis().setTickLabelsVisible(false);
    }

    /**
     * Thumbnail styling: white background, no bar outlines or item labels, narrow bars, and no
     * gridlines, crosshair, plot outline, tick marks or tick labels on either axis.
     */
    private void formatThumbnail(JFreeChart chart, BarRenderer renderer, CategoryPlot plot) {
        // white background
        chart.setBackgroundPaint(Color.WHITE);
        chart.setBorderPaint(Color.WHITE);

        renderer.setDrawBarOutline(false);
        renderer.setSeriesOutlinePaint(0, Color.WHITE);

        renderer.setMaximumBarWidth(.03);
        renderer.setBaseItemLabelsVisible(false);

        plot.getDomainAxis().setTickLabelsVisible(false);
        plot.setDomainGridlinesVisible(false);
        plot.setRangeGridlinesVisible(false);
        plot.setRangeCrosshairVisible(false);


        plot.setOutlineVisible(false);
        plot.setAnchorValue(1.0);

        plot.setBackgroundPaint(Color.WHITE);
        ValueAxis axis = plot.getRangeAxis();
        axis.setAxisLineVisible(false);
        axis.setTickMarksVisible(false);
        axis.setTickLabelsVisible(false);        

        plot.getDomainAxis().setTickMarksVisible(false);


        plot.getRangeAxis().setLabelPaint(Color.white);
    }

    /**
     * Produces a pie chart of blame from the pie data
     *
     * @param dataset data to be charted
     * @return PieChart
     */
    public JFreeChart getAuthorPieChart(PieDataset dataset) {
        return createBlameChart(dataset, false);
    }

    /**
     * Builds a pie chart and renders it in the same way as renderAgeHistogram: a null out returns
     * only the rendering info.
     */
    public ChartRenderingInfo renderAuthorPieChart(PieDataset dataset,
                                                   int w, int h, boolean thumbnail, OutputStream out) throws IOException {
        JFreeChart chart = createBlameChart(dataset, thumbnail);
        ChartRenderingInfo info = new ChartRenderingInfo();
        BufferedImage image = chart.createBufferedImage(w, h, info);
        if (out != null) {
            ChartUtilities.writeBufferedImageAsPNG(out, image);
        }
        return info;
    }

    /**
     * @param dataset   PieDataset to populate the chart
     * @param thumbnail set if generating a thumbnail
     * @return JFreeChart blame chart
     */
    public JFreeChart createBlameChart(PieDataset dataset, boolean thumbnail) {
        // The title and legend are off in both modes; tooltips are on only for full-size charts.
        JFreeChart chart = ChartFactory.createPieChart(
                null,            // chart title
                dataset,         // data
                false,           // no legend
                !thumbnail,      // tooltips
                false);
        chart.setBorderVisible(false);
        chart.setBorderPaint(Color.white);
        chart.setBorderStroke(null);
        chart.setBackgroundPaint(Color.white);

        PiePlot plot = (PiePlot) chart.getPlot();
        plot.setNoDataMessage("No data available");
        plot.setCircular(true);
        // Zero and null values get no section, so entries without lines do not show as slivers.
        plot.setIgnoreZeroValues(true);
        plot.setIgnoreNullValues(true);
        plot.setOutlinePaint(Color.white);
        plot.setOutlineStroke(null);
        plot.setBackgroundPaint(Color.white);
        plot.setLabelLinksVisible(!thumbnail);
        plot.setLabelLinksVisible(false);
        plot.setBaseSectionOutlineStroke(new BasicStroke(0.0f));
        plot.setLabelBackgroundPaint(Color.white);
        plot.setLabelOutlinePaint(Color.white);
        plot.setShadowPaint(Color.white);
        plot.setBaseSectionOutlineStroke(new BasicStroke(1.0f));
        plot.setBaseSectionOutlinePaint(Color.white);
        plot.setLabelShadowPaint(Color.white);
        plot.setLabelLinkPaint(Color.gray.brighter());
        plot.setLabelPaint(Color.white);

        // Thumbnails lose section labels entirely. Full charts get tooltips where {0} is the key,
        // {1} the line count and {2} the percentage, e.g. "25% contributed by <author> (300
        // lines)".
        if (thumbnail) {
            chart.removeLegend();
            chart.clearSubtitles();
            plot.setLabelGenerator(null);
            plot.setOutlineVisible(false);
        } else {
            plot.setToolTipGenerator(new StandardPieToolTipGenerator("{2} contributed by {0} ({1} lines)"));
        }

        // set slice colour manually as default setting reuses same colour pattern
        for (int i = 0; i < dataset.getItemCount(); i++) {
            // Item i takes the ".annotAuth" colour for its index, so the first dataset entry uses
            // ".annotAuth0"; a key with no parsable property keeps the plot's default section
            // paint.
            Paint itemPaint = getItemPaintFromProps(".annotAuth" + i);
            if (itemPaint != null) {
                plot.setSectionPaint(dataset.getKey(i), itemPaint);
            }
        }

        return chart;
    }

    /**
     * Parses the property as hexadecimal by putting "0x" in front, e.g. a value ff8800 becomes an
     * orange Color. A missing key returns null, and so does a value that fails to parse, after a
     * warning is logged; callers must therefore accept null.
     */
    private Paint getItemPaintFromProps(String key) {
        try {
            Object prop = COLOR_PROPS.get(key);
            if (prop == null) {
                return null;
            }
            return Color.decode("0x" + prop);
        } catch (NumberFormatException e) {
            Logs.APP_LOG.warn(e.getMessage());
        }
        return null;
    }
}
