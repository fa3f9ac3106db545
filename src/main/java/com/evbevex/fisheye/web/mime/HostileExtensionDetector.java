/*
 * Flags a file as hostile when either its name's last extension or the base of its content type is
 * in a fixed set, compared case-insensitively; a null name or type counts as not hostile for that
 * part.
 */
package com.evbevex.fisheye.web.mime;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Tells which files a browser would run rather than show (HTML, scripts, SVG, Flash ...), by
 * their name or content type.
 */
@Component("hostileExtensionDetector")
public class HostileExtensionDetector {
    private static final Set<String> HOSTILE_EXTENSIONS = new HashSet<String>(Arrays.asList(
            "htm", "html", "xhtml", "xht", "shtml", "svg", "svgz", "xml", "xsl", "xslt", "js", "swf", "jar", "class"));
    private static final Set<String> HOSTILE_TYPES = new HashSet<String>(Arrays.asList(
            "text/html", "application/xhtml+xml", "image/svg+xml", "text/xml", "application/xml",
            "text/javascript", "application/javascript", "application/x-javascript",
            "application/x-shockwave-flash", "application/java-archive"));

    public boolean isHostileExtension(String fileName) {
        if (fileName == null) {
            return false;
        }
        // Only the text after the last dot counts: page.HTML gives html and matches,
        // archive.html.txt gives txt and does not; a name with no dot never matches.
        int dot = fileName.lastIndexOf('.');
        return dot >= 0 && HOSTILE_EXTENSIONS.contains(fileName.substring(dot + 1).toLowerCase(Locale.US));
    }

    public boolean isHostileContentType(String contentType) {
        if (contentType == null) {
            return false;
        }
        int semicolon = contentType.indexOf(';');
        // Parameters after the first semicolon are dropped before the lookup, so "Text/HTML;
        // charset=UTF-8" becomes text/html.
        String type = (semicolon < 0 ? contentType : contentType.substring(0, semicolon)).trim().toLowerCase(Locale.US);
        return HOSTILE_TYPES.contains(type);
    }

    public boolean isHostile(String fileName, String contentType) {
        return isHostileExtension(fileName) || isHostileContentType(contentType);
    }
}
