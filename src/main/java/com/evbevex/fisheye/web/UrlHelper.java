package com.evbevex.fisheye.web;

import com.evbevex.fisheye.web.util.FishEyeURLEncoder;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a URL from a base and an ordered set of query parameters. A parameter's value may be a
 * single object, an array or a collection; each element of the last two gives its own
 * name=value pair. Parameters with a null value are left out.
 */
public class UrlHelper {
    private String url;
    private final Map<String, Object> params = new LinkedHashMap<String, Object>();

    /**
     * Sets the base from an unencoded path.
     */
    public void setUrl(String url) {
        this.url = FishEyeURLEncoder.pathEncode(url);
    }

    /**
     * Sets the base from an already encoded URL.
     */
    public void setEncodedUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * @return the parameters, by name, in the order they were added; changes write through
     */
    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * Sets (replaces) a parameter.
     */
    public void putParam(String name, Object value) {
        params.put(name, value);
    }

    /**
     * Adds a value to a parameter, keeping the values it already has.
     */
    public void putMulti(String name, String value) {
        Object old = params.get(name);
        List<Object> values = new ArrayList<Object>();
        if (old instanceof Object[]) {
            for (Object o : (Object[]) old) {
                values.add(o);
            }
        } else if (old instanceof Collection) {
            values.addAll((Collection<?>) old);
        } else if (old != null) {
            values.add(old);
        }
        values.add(value);
        params.put(name, values);
    }

    /**
     * Adds the parameters of a query string ("a=1&b=2", with or without a leading "?" or "&").
     */
    public void parseAndAddParams(String query) {
        if (query == null) {
            return;
        }
        while (query.startsWith("?") || query.startsWith("&")) {
            query = query.substring(1);
        }
        for (String pair : query.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            putMulti(decode(name), decode(value));
        }
    }

    /**
     * @return "?name=value&..." with names and values encoded, or "" when there are none
     */
    public String getParamString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            Object value = e.getValue();
            if (value instanceof Object[]) {
                for (Object o : (Object[]) value) {
                    appendParam(sb, e.getKey(), o);
                }
            } else if (value instanceof Collection) {
                for (Object o : (Collection<?>) value) {
                    appendParam(sb, e.getKey(), o);
                }
            } else {
                appendParam(sb, e.getKey(), value);
            }
        }
        return sb.toString();
    }

    private static void appendParam(StringBuilder sb, String name, Object value) {
        if (value == null) {
            return;
        }
        sb.append(sb.length() == 0 ? '?' : '&');
        sb.append(FishEyeURLEncoder.uriEncode(name)).append('=').append(FishEyeURLEncoder.uriEncode(value.toString()));
    }

    public String getUrlAndParams() {
        return (url == null ? "" : url) + getParamString();
    }

    /**
     * @return a copy whose parameters can change without touching this one's
     */
    public UrlHelper getClone() {
        UrlHelper clone = new UrlHelper();
        clone.url = url;
        for (Map.Entry<String, Object> e : params.entrySet()) {
            Object value = e.getValue();
            if (value instanceof Collection) {
                value = new ArrayList<Object>((Collection<?>) value);
            } else if (value instanceof Object[]) {
                value = ((Object[]) value).clone();
            }
            clone.params.put(e.getKey(), value);
        }
        return clone;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    @Override
    public String toString() {
        return getUrlAndParams();
    }
}
