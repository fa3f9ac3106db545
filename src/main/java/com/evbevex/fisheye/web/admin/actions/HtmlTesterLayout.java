package com.evbevex.fisheye.web.admin.actions;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Lays out the log of a test run (an authentication or repository connection test) as HTML
 * lines for an admin page: each event a div styled by its level, its throwable below it. Only
 * the test's own events are shown: those of the named logger, or those under the named NDC.
 */
public class HtmlTesterLayout extends Layout {
    private final Map style;
    private final String key;
    private final boolean matchNdc;

    /**
     * @param style CSS style by level name ("DEBUG", "INFO", "WARN", "ERROR", "FATAL")
     * @param ndc   the test run's NDC: events logged while it is pushed are shown
     */
    public HtmlTesterLayout(Map style, String ndc) {
        this(style, ndc, true);
    }

    /**
     * @param matchNdc true if key is an NDC (events logged while it is pushed are shown), false
     *                 if it is a logger name
     */
    public HtmlTesterLayout(Map style, String key, boolean matchNdc) {
        this.style = style;
        this.key = key;
        this.matchNdc = matchNdc;
    }

    /**
     * @return the style of each level: grey debug, plain info, orange warnings, red errors
     */
    public static Map getDefaultStyle() {
        Map<String, String> style = new HashMap<String, String>();
        style.put("TRACE", "color: #999999");
        style.put("DEBUG", "color: #666666");
        style.put("INFO", "color: #000000");
        style.put("WARN", "color: #cc6600");
        style.put("ERROR", "color: #cc0000; font-weight: bold");
        style.put("FATAL", "color: #cc0000; font-weight: bold");
        return style;
    }

    @Override
    public String format(LoggingEvent event) {
        if (!isOwnEvent(event)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        Object css = style.get(event.getLevel().toString());
        sb.append("<div");
        if (css != null) {
            sb.append(" style=\"").append(escape(css.toString())).append('"');
        }
        sb.append('>').append(escape(String.valueOf(event.getRenderedMessage()))).append("</div>").append(LINE_SEP);
        String[] trace = event.getThrowableStrRep();
        if (trace != null) {
            sb.append("<pre>");
            for (String line : trace) {
                sb.append(escape(line)).append(LINE_SEP);
            }
            sb.append("</pre>").append(LINE_SEP);
        }
        return sb.toString();
    }

    private boolean isOwnEvent(LoggingEvent event) {
        if (key == null) {
            return true;
        }
        if (matchNdc) {
            String ndc = event.getNDC();
            return ndc != null && ndc.contains(key);
        }
        return key.equals(event.getLoggerName());
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** the throwable is part of the HTML */
    @Override
    public boolean ignoresThrowable() {
        return false;
    }

    @Override
    public void activateOptions() {
    }
}
