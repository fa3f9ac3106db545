/*
 * Reads and writes each repository's checkout URL settings in the configuration held by
 * RootConfig, and saves the whole configuration after every change. Whether the URL is shown has
 * three states per repository: true, false, or unset (null), which follows the defaults; the
 * defaults themselves mean "shown" when unset. Stored attributes go into and out of an ordered map
 * of names to values, and a repository without them gets a URL built from its location by
 * getDefaultCheckoutUrl. Every per-repository call looks the repository up first, so an unknown
 * name throws IllegalArgumentException before anything changes.
 */
package com.atlassian.fecru.checkouturl;

import com.atlassian.fisheye.spi.admin.data.CvsRepositoryData;
import com.atlassian.fisheye.spi.admin.data.GitRepositoryData;
import com.atlassian.fisheye.spi.admin.data.HgRepositoryData;
import com.atlassian.fisheye.spi.admin.data.ObsoleteRepositoryData;
import com.atlassian.fisheye.spi.admin.data.P4RepositoryData;
import com.atlassian.fisheye.spi.admin.data.RepositoryData;
import com.atlassian.fisheye.spi.admin.data.SvnRepositoryData;
import com.atlassian.fisheye.spi.admin.impl.AdminSpiUtil;
import com.atlassian.fisheye.spi.admin.services.RepositoryConfigException;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.PropertiesType;
import com.evbevex.fisheye.config1.PropertyType;
import com.evbevex.fisheye.config1.RepositoryDefaultsType;
import com.evbevex.fisheye.config1.RepositoryType;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The checkout URL shown for each repository: whether it is shown (per repository, falling back
 * to the repository defaults) and its attributes. A repository without stored attributes shows
 * the default URL, made from its location.
 */
@Component("checkoutURLAdminManager")
public class CheckoutURLAdminManager {
    /** The attribute holding the URL itself. */
    public static final String URL = "url";

    private final RootConfig rootConfig;

    @Autowired
    public CheckoutURLAdminManager(RootConfig rootConfig) {
        this.rootConfig = rootConfig;
    }

    private RepositoryDefaultsType getDefaults() {
        return rootConfig.getConfig().getRepositoryDefaults();
    }

    /**
     * Linear scan with an exact, case-sensitive name match; the first match wins.
     */
    private RepositoryType getRepository(String repoName) {
        for (RepositoryType repository : rootConfig.getConfig().getRepositoryArray()) {
            if (repository.getName().equals(repoName)) {
                return repository;
            }
        }
        throw new IllegalArgumentException("Repository '" + repoName + "' does not exist.");
    }

    /**
     * Turns IOException into RepositoryConfigException so callers handle one checked type. Changes
     * already made in memory are not rolled back when the save fails.
     */
    private void save() throws RepositoryConfigException {
        try {
            rootConfig.saveConfig();
        } catch (IOException e) {
            throw new RepositoryConfigException("Problem saving configuration.", e);
        }
    }

    /**
     * Checkout URLs are shown unless the defaults say otherwise.
     */
    public Boolean getDefaultShowCheckoutUrl() {
        // An unset default reads as true, so only an explicit false hides URLs.
        return !getDefaults().isSetShowCheckoutUrl() || getDefaults().getShowCheckoutUrl();
    }

    public void setDefaultShowCheckoutUrl(Boolean show) throws RepositoryConfigException {
        // Null clears the explicit default, which then reads as true again. The isSet check skips
        // unsetting a value that is absent.
        if (show == null) {
            if (getDefaults().isSetShowCheckoutUrl()) {
                getDefaults().unsetShowCheckoutUrl();
            }
        } else {
            getDefaults().setShowCheckoutUrl(show);
        }
        // Saves even when nothing changed, for example null on an already unset value.
        save();
    }

    /**
     * @return the repository's own setting, or null when it follows the defaults
     */
    public Boolean getRepositoryShowCheckoutUrl(String repoName) {
        RepositoryType repository = getRepository(repoName);
        return repository.isSetShowCheckoutUrl() ? repository.getShowCheckoutUrl() : null;
    }

    /**
     * @param show null makes the repository follow the defaults
     */
    public void setRepositoryShowCheckoutUrl(String repoName, Boolean show) throws RepositoryConfigException {
        RepositoryType repository = getRepository(repoName);
        if (show == null) {
            if (repository.isSetShowCheckoutUrl()) {
                repository.unsetShowCheckoutUrl();
            }
        } else {
            repository.setShowCheckoutUrl(show);
        }
        save();
    }

    /**
     * @return the stored attributes, or null when the repository shows the default URL
     */
    public Map<String, String> getCheckoutUrl(String repoName) {
        RepositoryType repository = getRepository(repoName);
        if (!repository.isSetCheckoutAttributes()) {
            return null;
        }
        // LinkedHashMap keeps the stored property order. A repeated property name keeps its last
        // value at its first position.
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (PropertyType property : repository.getCheckoutAttributes().getPropertyArray()) {
            result.put(property.getName(), property.getValue());
        }
        return result;
    }

    /**
     * @param checkoutUrl null removes the stored attributes, so the default URL is shown
     */
    public void setCheckoutUrl(String repoName, Map<String, String> checkoutUrl) throws RepositoryConfigException {
        RepositoryType repository = getRepository(repoName);
        if (checkoutUrl == null) {
            if (repository.isSetCheckoutAttributes()) {
                repository.unsetCheckoutAttributes();
            }
        } else {
            // A fresh property list replaces any previous attributes wholesale, so keys missing
            // from the map are dropped. An empty map stores an empty list, which getCheckoutUrl
            // returns as an empty map rather than null.
            PropertiesType attributes = PropertiesType.Factory.newInstance();
            for (Map.Entry<String, String> entry : checkoutUrl.entrySet()) {
                PropertyType property = attributes.addNewProperty();
                property.setName(entry.getKey());
                property.setValue(entry.getValue());
            }
            repository.setCheckoutAttributes(attributes);
        }
        save();
    }

    /**
     * @param repoData the repository's settings, or null to read those stored under repoName
     */
    public Map<String, String> getDefaultCheckoutUrl(String repoName, RepositoryData repoData) {
        // Settings passed in take precedence, so a URL can be worked out for unsaved settings.
        // With null, the stored repository is used, and an unknown name throws.
        return getDefaultCheckoutUrl(repoData != null ? repoData : AdminSpiUtil.toRepositoryData(getRepository(repoName)));
    }

    /**
     * @return the URL the repository is checked out from, made from its location
     */
    public Map<String, String> getDefaultCheckoutUrl(RepositoryData repoData) {
        // An unrecognised settings type leaves url null, which ends up as an empty string.
        String url = null;
        if (repoData instanceof SvnRepositoryData) {
            SvnRepositoryData svn = (SvnRepositoryData) repoData;
            // Joins URL and path with exactly one slash: url "root/" and path "/trunk" give
            // "root/trunk". An empty or null path gives the URL alone.
            url = StringUtils.isEmpty(svn.getPath()) ? svn.getUrl()
                    : StringUtils.removeEnd(svn.getUrl(), "/") + "/" + StringUtils.removeStart(svn.getPath(), "/");
        } else if (repoData instanceof GitRepositoryData) {
            url = ((GitRepositoryData) repoData).getLocation();
        } else if (repoData instanceof HgRepositoryData) {
            url = ((HgRepositoryData) repoData).getLocation();
        } else if (repoData instanceof CvsRepositoryData) {
            url = ((CvsRepositoryData) repoData).getDirectory();
        } else if (repoData instanceof P4RepositoryData) {
            P4RepositoryData p4 = (P4RepositoryData) repoData;
            // Server, then ":port" when a port is set, then the path with no separator: server
            // "p4", port 1666, path "//depot" give "p4:1666//depot".
            url = p4.getServer() + (p4.getPort() != null ? ":" + p4.getPort() : "") + StringUtils.defaultString(p4.getPath());
        } else if (repoData instanceof ObsoleteRepositoryData) {
            url = ((ObsoleteRepositoryData) repoData).getLocation();
        }
        Map<String, String> result = new LinkedHashMap<String, String>();
        // The result always holds only the "url" key and is never null.
        result.put(URL, StringUtils.defaultString(url));
        return result;
    }
}
