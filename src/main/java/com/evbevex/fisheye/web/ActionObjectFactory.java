package com.evbevex.fisheye.web;

import com.opensymphony.webwork.spring.WebWorkSpringObjectFactory;
import com.opensymphony.xwork.ActionContext;
import com.opensymphony.xwork.config.entities.ActionConfig;

import java.util.Map;

/**
 * Makes the web actions through Spring (webwork.properties names it), with the request's action
 * context current while an action is made and wired: the web framework sets it only once the
 * action exists, and actions whose @PostConstruct reads the configuration check the request for
 * an administrator.
 */
public class ActionObjectFactory extends WebWorkSpringObjectFactory {
    @Override
    public Object buildAction(String actionName, String namespace, ActionConfig config, Map extraContext) throws Exception {
        if (extraContext == null) {
            return super.buildAction(actionName, namespace, config, extraContext);
        }
        ActionContext outer = ActionContext.getContext();
        ActionContext.setContext(new ActionContext(extraContext));
        try {
            return super.buildAction(actionName, namespace, config, extraContext);
        } finally {
            ActionContext.setContext(outer);
        }
    }
}
