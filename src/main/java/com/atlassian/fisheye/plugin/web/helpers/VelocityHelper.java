/*
 * Renders a Velocity fragment with the given parameters through one engine, initialised once in
 * the constructor and shared by every call. Text holding neither '$' nor '#' is returned as it is,
 * without going through the engine.
 */
package com.atlassian.fisheye.plugin.web.helpers;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.stereotype.Component;

import java.io.StringWriter;
import java.util.Map;

/**
 * Renders the Velocity fragments of web items (labels, links), such as "$helper.project.name".
 */
@Component("velocityHelper")
public class VelocityHelper {
    private final VelocityEngine engine = new VelocityEngine();

    public VelocityHelper() {
        engine.init();
    }

    public String renderVelocityFragment(String fragment, Map<String, Object> params) {
        // Velocity references start with '$' and directives with '#', so a fragment with neither
        // skips the engine; a null fragment comes back as null.
        if (fragment == null || fragment.indexOf('$') < 0 && fragment.indexOf('#') < 0) {
            return fragment;
        }
        StringWriter out = new StringWriter();
        // "web-fragment" is the log tag Velocity uses when it reports errors in this fragment.
        engine.evaluate(new VelocityContext(params), out, "web-fragment", fragment);
        return out.toString();
    }
}
