package com.evbevex.fisheye.config;

/**
 * A web server bind address from the configuration: "host:port", ":port", "port" or "host".
 * The wildcard host ("0.0.0.0" or "*") counts as no host.
 */
public class Bind {

    private final String host;
    private final int port;

    private Bind(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * @param defaultHost the host when the bind names none
     * @param defaultPort the port when the bind names none (or not a number)
     */
    public static Bind parse(String bind, String defaultHost, int defaultPort) {
        String value = bind == null ? "" : bind.trim();
        int colon = value.lastIndexOf(':');
        String host = colon < 0 ? value : value.substring(0, colon).trim();
        String portText = colon < 0 ? "" : value.substring(colon + 1).trim();
        if (colon < 0 && isNumber(value)) {
            host = "";
            portText = value;
        }
        if (host.length() == 0 || host.equals("0.0.0.0") || host.equals("*")) {
            host = defaultHost;
        }
        int port = isNumber(portText) ? Integer.parseInt(portText) : defaultPort;
        return new Bind(host, port);
    }

    private static boolean isNumber(String s) {
        if (s.length() == 0 || s.length() > 9) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
