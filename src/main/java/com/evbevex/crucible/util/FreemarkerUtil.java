package com.evbevex.crucible.util;

import com.evbevex.fisheye.AppConfig;

import freemarker.ext.beans.BeansWrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * Helpers for the email and page templates.
 */
public class FreemarkerUtil {
    private FreemarkerUtil() {
    }

    /**
     * @return a new template data model holding what every template may use: siteURL,
     * productName, and statics (static members of any class, e.g.
     * statics["com.evbevex.fisheye.util.StringUtil"])
     */
    public static Map<String, Object> init() {
        Map<String, Object> root = new HashMap<String, Object>();
        root.put("siteURL", AppConfig.getsConfig() == null ? "" : AppConfig.getsConfig().getSiteURL());
        root.put("productName", AppConfig.getProductName());
        root.put("statics", BeansWrapper.getDefaultInstance().getStaticModels());
        return root;
    }

    /**
     * @return the text with each line break (\r\n, \r or \n) replaced by a space; null for null
     */
    public static String newLinesToSpaces(String text) {
        return text == null ? null : text.replaceAll("\r\n|\r|\n", " ");
    }
}
