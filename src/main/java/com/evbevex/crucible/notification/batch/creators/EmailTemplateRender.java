/*
 * Renders Freemarker templates to strings. Each render fetches the template manager from the
 * Spring context, loads a Crucible or FishEye template by name and by HTML or text format, and
 * processes it with the attribute map into an in-memory writer. Template and I/O errors propagate
 * to the caller.
 */
package com.evbevex.crucible.notification.batch.creators;

import com.atlassian.fecru.template.TemplateManager;
import com.evbevex.fisheye.config.SpringContext;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

public class EmailTemplateRender
{
    /**
     * The lookup runs on every call, not cached, so a component named templateManager must be
     * registered whenever rendering happens.
     */
    protected static TemplateManager getTemplateManager()
    {
        return SpringContext.getComponent(TemplateManager.class, "templateManager");
    }

    public String renderCrucibleTemplate(Map<String, Object> attribs, boolean isHtml, String templateName) throws IOException, TemplateException {
        Template template = getTemplateManager().getCrucibleTemplate(templateName, isHtml);
        return renderTemplate(attribs, template);
    }

    public String renderFishEyeTemplate(Map<String, Object> attribs, boolean isHtml, String templateName) throws IOException, TemplateException {
        Template template = getTemplateManager().getFishEyeTemplate(templateName, isHtml);
        return renderTemplate(attribs, template);
    }

    public String renderTemplate(Map<String, Object> attribs, Template template) throws TemplateException, IOException {
        StringWriter writer = new StringWriter();
        template.process(attribs, writer);
        writer.flush();
        return writer.toString();
    }
}
