package com.atlassian.fecru.template;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.IOException;

/**
 * Loads the FreeMarker templates of the e-mails from the class path: the review e-mails from
 * {@value #CRUCIBLE_PATH}, the repository e-mails from {@value #FISHEYE_PATH}, each with an
 * "html" and a "text" variant.
 */
public class TemplateManager {
    public static final String CRUCIBLE_PATH = "/templates/crucible/email";
    public static final String FISHEYE_PATH = "/templates/fisheye/email";

    private final Configuration configuration;

    public TemplateManager() {
        configuration = new Configuration();
        configuration.setClassForTemplateLoading(TemplateManager.class, "/");
        configuration.setDefaultEncoding("UTF-8");
    }

    public Template getCrucibleTemplate(String name, boolean isHtml) throws IOException {
        return getTemplate(CRUCIBLE_PATH, name, isHtml);
    }

    public Template getFishEyeTemplate(String name, boolean isHtml) throws IOException {
        return getTemplate(FISHEYE_PATH, name, isHtml);
    }

    private Template getTemplate(String path, String name, boolean isHtml) throws IOException {
        return configuration.getTemplate(path + (isHtml ? "/html/" : "/text/") + name);
    }
}
