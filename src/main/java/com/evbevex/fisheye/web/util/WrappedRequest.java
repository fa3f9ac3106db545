/*
 * Wraps a servlet request so extra parameters can be added to it, then answers every parameter
 * lookup with the added values first and the wrapped request's own after. addParameter collects
 * values in extraParams, while getParameter, getParameterMap and getParameterNames all go through
 * getParameterValues, so every view merges in the same order.
 */
package com.evbevex.fisheye.web.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request whose parameters can be added to, so URL rewriting can turn parts of a friendly URL
 * into the parameters the target expects. Added values come before the request's own.
 */
public class WrappedRequest extends HttpServletRequestWrapper {
    private final Map<String, String[]> extraParams = new LinkedHashMap<String, String[]>();

    public WrappedRequest(HttpServletRequest request) {
        super(request);
    }

    /**
     * Each call appends rather than replaces, so adding "a" then "b" under one name gives
     * ["a","b"]. A fresh array is stored each time, leaving arrays already handed out unchanged.
     */
    public void addParameter(String name, String value) {
        String[] old = extraParams.get(name);
        String[] values;
        if (old == null) {
            values = new String[]{value};
        } else {
            values = new String[old.length + 1];
            System.arraycopy(old, 0, values, 0, old.length);
            values[old.length] = value;
        }
        extraParams.put(name, values);
    }

    @Override
    public String getParameter(String name) {
        String[] values = getParameterValues(name);
        return values == null || values.length == 0 ? null : values[0];
    }

    @Override
    public String[] getParameterValues(String name) {
        String[] extra = extraParams.get(name);
        String[] own = super.getParameterValues(name);
        if (extra == null) {
            return own;
        }
        if (own == null) {
            // Cloned so a caller cannot alter the stored array.
            return extra.clone();
        }
        // Example: added ["x"] and own ["y","z"] give ["x","y","z"], so getParameter returns "x".
        String[] all = new String[extra.length + own.length];
        System.arraycopy(extra, 0, all, 0, extra.length);
        System.arraycopy(own, 0, all, extra.length, own.length);
        return all;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map getParameterMap() {
        // With nothing added, the wrapped request's map is passed through as is.
        if (extraParams.isEmpty()) {
            return super.getParameterMap();
        }
        // The copy keeps the request's own names in their order; added names replace those entries
        // with merged values or are appended at the end.
        Map<String, String[]> all = new LinkedHashMap<String, String[]>(super.getParameterMap());
        for (String name : extraParams.keySet()) {
            all.put(name, getParameterValues(name));
        }
        return Collections.unmodifiableMap(all);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Enumeration getParameterNames() {
        // Built from the merged map, so added names are listed too.
        return Collections.enumeration(getParameterMap().keySet());
    }
}
