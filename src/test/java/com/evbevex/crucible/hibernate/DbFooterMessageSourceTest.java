/*
 * Checks that a freshly opened test instance, running on its embedded HSQLDB database, yields
 * exactly one footer message from the JSP context factory. The rule opens the real Spring context
 * before the test, the factory builds its page context from a dummy request, and the messages are
 * flattened to "showIn text" strings that are compared as one list.
 */
package com.evbevex.crucible.hibernate;

import com.evbevex.crucible.CrucibleTestInstance;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.web.filters.GlobalJspContextFactory;
import com.evbevex.fisheye.web.filters.SystemMessage;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The footer of every page warns that the embedded database of a fresh instance is not for
 * production; the embedded database passes the encoding and isolation checks.
 */
public class DbFooterMessageSourceTest {
    @Rule
    public CrucibleTestInstance instance = new CrucibleTestInstance();

    @Test
    public void footerWarnsOfTheEmbeddedDatabase() throws Exception {
        // A dynamic proxy whose every method returns null serves as the request, so the factory is
        // given no headers, parameters or session.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{HttpServletRequest.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return null;
                    }
                });
        List<String> footer = new ArrayList<String>();
        for (SystemMessage message : instance.bean(GlobalJspContextFactory.class).make(request).getMessages()) {
            footer.add(message.getShowIn() + " " + message.getText());
        }
        // Comparing the whole list's toString checks the text and also that no other message is
        // present; the product name comes from AppConfig, so the expected text follows it.
        assertEquals("[FOOTER This " + AppConfig.getProductName()
                + " instance is using HSQLDB, which is not supported in production environments.]", footer.toString());
    }
}
