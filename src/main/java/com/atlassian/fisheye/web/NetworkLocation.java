/*
 * Parses a bind location once, in the constructor, into an optional InetAddress and a port; the
 * getters and toString only read those values back.
 */
package com.atlassian.fisheye.web;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A host and port to bind to, given as "host:port", ":port" or "port". Without a host (or with
 * "0.0.0.0" or "*") the address is null, meaning every local interface.
 */
public class NetworkLocation {
    private final InetAddress inetAddress;
    private final int port;

    public NetworkLocation(String location) throws UnknownHostException {
        String loc = location == null ? "" : location.trim();
        // The string is split at the last colon, so the port is whatever follows it. For example,
        // "localhost:8060" gives host "localhost" and port 8060, while "8060" has no colon and is
        // read entirely as the port.
        int colon = loc.lastIndexOf(':');
        String host = colon < 0 ? null : loc.substring(0, colon).trim();
        String portText = colon < 0 ? loc : loc.substring(colon + 1).trim();
        try {
            // A null or blank location leaves "" here, which parseInt rejects, so a port is always
            // required.
            port = Integer.parseInt(portText);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("bad port in '" + location + "'");
        }
        // Ports 0 to 65535 pass; "-1" parses as a number but is refused here.
        if (port < 0 || port > 65535) {
            throw new IllegalArgumentException("port out of range in '" + location + "'");
        }
        if (host == null || host.length() == 0 || host.equals("0.0.0.0") || host.equals("*")) {
            inetAddress = null;
        } else {
            // This call may perform a name lookup; a host that cannot be resolved throws
            // UnknownHostException out of the constructor.
            inetAddress = InetAddress.getByName(host);
        }
    }

    public InetAddress getInetAddress() {
        return inetAddress;
    }

    public String getHost() {
        return inetAddress == null ? "0.0.0.0" : inetAddress.getHostAddress();
    }

    public int getPort() {
        return port;
    }

    public String toString() {
        return getHost() + ":" + port;
    }
}
