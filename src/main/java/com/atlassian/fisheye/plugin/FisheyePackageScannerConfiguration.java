/*
 * Tells the OSGi plugin framework which host packages to export to plugins: a list of wildcard
 * patterns to include, a list to exclude, and a map that pins export versions for chosen patterns.
 * Everything is set once in the constructor, using the release number and SAL version from a
 * single static version info object.
 */
package com.atlassian.fisheye.plugin;

import com.atlassian.plugin.osgi.container.impl.DefaultPackageScannerConfiguration;
import com.evbevex.fisheye.FisheyeVersionInfo;

import java.util.Arrays;
import java.util.HashMap;

import org.springframework.stereotype.Component;

@Component("packageScannerConfiguration")
public class FisheyePackageScannerConfiguration extends DefaultPackageScannerConfiguration
{
    /**
     * A single shared instance supplies the release number to the base constructor and the version
     * values in the map.
     */
    private static final FisheyeVersionInfo VERSION_INFO = new FisheyeVersionInfo();

    public FisheyePackageScannerConfiguration()
    {
        // The current release number is given to the base class as the host's version.
        super(VERSION_INFO.getReleaseNum());

        // Patterns may overlap. Both "javax.xml.bind*" and the broader "javax.*" are listed, and
        // so are "org.quartz" and "org.quartz.*".
        setPackageIncludes(Arrays.asList(
                "com.atlassian.*",
                "com.google.common.*",
                "javax.xml.bind*",
                "javax.xml.streams*",
                "javax.*",
                "net.jcip.*",
                "org.jfree.*",
                "org.joda.*",
                "org.quartz",
                "org.quartz.*",
                "com.opensymphony.*",
                "org.apache.*",
                "org.ofbiz.*",
                "org.xml.*",
                "org.w3c*",
                "webwork.*",
                "org.tuckey.web.filters.urlrewrite.*",
                "org.bouncycastle*",
                "org.dom4j*",
                "org.jdom*",
                "org.json*",
                "com.perforce*",
                "org.slf4j*",
                "com.evbevex.crucible*",
                "com.evbevex.fisheye*",
                "com.sun.syndication*"
        ));
        // The server container classes, logging bridge, Jackson, JAX-RS and Subversion metadata
        // directories are listed here, so they are kept out of the exported set.
        setPackageExcludes(Arrays.asList(
                "com.atlassian.sal.core.component",
                "com.atlassian.plugins.rest.common.security.jersey",
                "com.springframework*",
                "org.apache.tomcat.*",
                "org.apache.catalina.*",
                "org.apache.jasper.*",
                "org.apache.commons.logging",
                "org.apache.coyote.*",
                "org.apache.naming*",
                "org.codehaus.jackson*",
                "javax.ws*",
                "*..svn*"
        ));
        // Double-brace initialisation creates an anonymous HashMap subclass that maps package
        // patterns to export versions.
        setPackageVersions(new HashMap<String,String>() {{
            String currentVersion = VERSION_INFO.getReleaseNum();
            // the application's own packages are exported with the current release version
            put("com.atlassian.crucible*",currentVersion);
            put("com.atlassian.fisheye*",currentVersion);
            put("com.atlassian.fecru*",currentVersion);
            put("com.evbevex.fisheye*",currentVersion);
            put("com.evbevex.crucible*",currentVersion);
            // The SAL API is exported at the SAL version reported by the version info, not at the
            // release number.
            put("com.atlassian.sal.api", VERSION_INFO.getSalVersion());
            // JAXB and Guava patterns are pinned to fixed versions that do not follow the release.
            put("javax.xml.bind*","2.1.1");
            put("com.google.common.*","10.0.1");
        }});
    }

}
