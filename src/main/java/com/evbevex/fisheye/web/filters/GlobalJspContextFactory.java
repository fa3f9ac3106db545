package com.evbevex.fisheye.web.filters;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.FisheyeVersionInfo;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.web.ActionDispatcherServlet;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;

/**
 * Makes what every page needs (put in the request as "global" by the UpfrontFilter): the
 * product, the paths to the application and its static files, and the system messages of the
 * MessageSource components.
 */
@Component("globalJspContextFactory")
public class GlobalJspContextFactory {

    public GlobalJspContext make(HttpServletRequest request) {
        return new GlobalJspContext(request);
    }

    /**
     * The "global" page context of one request.
     */
    public static class GlobalJspContext {
        private final HttpServletRequest request;
        private List<SystemMessage> messages;

        GlobalJspContext(HttpServletRequest request) {
            this.request = request;
        }

        public String getContextPath() {
            return request.getContextPath();
        }

        /** where the static files (scripts, styles, images) of this build are served */
        public String getStaticPath() {
            return request.getContextPath() + "/" + ActionDispatcherServlet.STATIC_DIR;
        }

        public String getProductName() {
            return AppConfig.getProductName();
        }

        public String getVersion() {
            return FisheyeVersionInfo.RELEASE_NUM;
        }

        public boolean isCrucible() {
            return AppConfig.isCrucible();
        }

        /**
         * @return the messages of every MessageSource, collected once per request
         */
        public List<SystemMessage> getMessages() {
            if (messages == null) {
                messages = new ArrayList<SystemMessage>();
                if (SpringContext.isSetup()) {
                    for (MessageSource source : SpringContext.getComponentsByClass(MessageSource.class)) {
                        try {
                            messages.addAll(source.getMessages(request));
                        } catch (RuntimeException e) {
                            Logs.APP_LOG.warn("Could not get the messages of " + source, e);
                        }
                    }
                }
            }
            return messages;
        }
    }
}
