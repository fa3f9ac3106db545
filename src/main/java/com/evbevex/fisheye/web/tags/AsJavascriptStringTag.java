package com.evbevex.fisheye.web.tags;

import java.io.IOException;
import java.io.StringWriter;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Writes its body escaped for use inside a quoted JavaScript string.
 */
public class AsJavascriptStringTag extends SimpleTagSupport {

    @Override
    public void doTag() throws JspException, IOException {
        StringWriter body = new StringWriter();
        if (getJspBody() != null) {
            getJspBody().invoke(body);
        }
        getJspContext().getOut().write(escapeString(body.toString()));
    }

    /**
     * @return the text with quotes, backslashes, line breaks and "&lt;/" escaped
     */
    public static String escapeString(String s) {
        return ExpressionUtil.escapeJavaScriptString(s);
    }
}
