/*
 * Keeps this server's own signing identity and the list of remote applications it trusts, both
 * stored in the shared configuration reached through AppConfig. On first access the trusted
 * applications are read from the configuration into a map keyed by application ID. After that,
 * adds and deletes change the map and the configuration together and save the configuration at
 * once. The current application is also loaded lazily, and if the configuration has none, a new
 * key pair and ID are generated and saved. Every path to the two caches passes through a
 * synchronized method, and failures to read keys or save the configuration are rethrown as Error.
 */
package com.atlassian.fisheye.trustedapplications;

import com.atlassian.plugin.spring.AvailableToPlugins;
import com.atlassian.security.auth.trustedapps.Application;
import com.atlassian.security.auth.trustedapps.ApplicationRetriever;
import com.atlassian.security.auth.trustedapps.CurrentApplication;
import com.atlassian.security.auth.trustedapps.DefaultTrustedApplication;
import com.atlassian.security.auth.trustedapps.EncryptionProvider;
import com.atlassian.security.auth.trustedapps.RequestConditions;
import com.atlassian.security.auth.trustedapps.TrustedApplication;
import com.atlassian.security.auth.trustedapps.TrustedApplicationsConfigurationManager;
import com.atlassian.security.auth.trustedapps.TrustedApplicationsManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.CurrentApplicationType;
import com.evbevex.fisheye.config1.TrustedApplicationType;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component ("trustedApplicationsManager")
@AvailableToPlugins
public class DefaultFisheyeTrustedApplicationsManager implements TrustedApplicationsManager, TrustedApplicationsConfigurationManager
{

    private EncryptionProvider        encryptionProvider;
    // Null until the first getCurrentApplication call; once set it is never cleared, so later
    // calls return the same identity.
    private FisheyeCurrentApplication cachedCurrentApplication  = null;
    // Null means the configuration has not been read yet; once built, this map is the working copy
    // and add and delete keep it in step with the configuration.
    private Map<String, TrustedApplication> cachedTrustedApplications = null;

    @Autowired
    public DefaultFisheyeTrustedApplicationsManager(EncryptionProvider encryptionProvider)
    {
        this.encryptionProvider   = encryptionProvider;
    }

    public TrustedApplication addTrustedApplication(final Application application, final RequestConditions requestConditions)
    {
        // Takes the key and ID from the retrieved certificate, wraps them with the given
        // conditions, stores the result and returns that same object to the caller.
        final TrustedApplication fisheyeTrustedApplication = new DefaultTrustedApplication(encryptionProvider, application.getPublicKey(), application.getID(), requestConditions);
        addTrustedApplication(fisheyeTrustedApplication);
        return fisheyeTrustedApplication;
    }

    public Application getApplicationCertificate(final String url) throws ApplicationRetriever.RetrievalException
    {
        return getEncryptionProvider().getApplicationCertificate(url);
    }

    // Synchronized here because the public overload is not; this is where the map and the
    // configuration change together. Adding an ID that is already present replaces it in the map
    // but appends another entry to the configuration.
    private synchronized void addTrustedApplication(TrustedApplication trustedApp)
    {
        // Calling the map getter first forces the lazy load from the configuration before the new
        // configuration entry is appended.
        getTrustedApplicationsMap().put(trustedApp.getID(), trustedApp);
        final TrustedApplicationType app = getCfg().addNewTrustedApplication();
        createTrustedApplicationType(trustedApp, app);
        try
        {
            saveCfg();
        }
        catch (IOException e)
        {
            throw new Error("Error saving trusted applications configuration", e);
        }

    }

    public synchronized TrustedApplication getTrustedApplication(final String id)
    {
        return getTrustedApplicationsMap().get(id);
    }

    public synchronized Iterable<TrustedApplication> getTrustedApplications()
    {
        return Lists.newArrayList(getTrustedApplicationsMap().values());
    }

    private Map<String, TrustedApplication> getTrustedApplicationsMap()
    {
        // Built only once; the field is assigned before the loop, so reentrant or later calls see
        // this map rather than loading again.
        if (cachedTrustedApplications == null)
        {
            cachedTrustedApplications = new HashMap<String, TrustedApplication>();
            final TrustedApplicationType[] trustedApplicationTypes = getCfg().getTrustedApplicationArray();

            for (TrustedApplicationType ta : trustedApplicationTypes)
            {
                try
                {
                    cachedTrustedApplications.put(ta.getId(), createTrustedApplication(ta));
                }
                catch (Exception e)
                {
                    // One unreadable entry aborts the load with an Error naming its ID; because
                    // the field is already set, a later call gets the entries read before it and
                    // does not retry.
                    throw new Error("Error reading application " + ta.getId() + " from configuration", e);
                }
            }
        }
        return cachedTrustedApplications;
    }

    private TrustedApplication createTrustedApplication(TrustedApplicationType ta) throws NoSuchProviderException, NoSuchAlgorithmException, InvalidKeySpecException
    {
        // Rebuilds the application from stored fields: the encoded key bytes are turned back into
        // a PublicKey by the provider, and the conditions are rebuilt from the timeout and the URL
        // and IP pattern arrays.
        return new DefaultTrustedApplication(
                encryptionProvider,
                encryptionProvider.toPublicKey(ta.getPublicKey()),
                ta.getId(),
                ta.getName(),
                RequestConditions.builder()
                        .setCertificateTimeout(ta.getCertificateTimeout())
                        .addURLPattern(ta.getUrlPatternArray())
                        .addIPPattern(ta.getIpPatternArray())
                        .build()
                );
    }

    private void createTrustedApplicationType(TrustedApplication app, TrustedApplicationType ta)
    {
        // Falls back to the ID when there is no name, so the stored entry always has a name.
        ta.setName(app.getName() != null ? app.getName() : app.getID());
        ta.setId(app.getID());
        // These encoded bytes are the form that createTrustedApplication later decodes with
        // toPublicKey.
        ta.setPublicKey(app.getPublicKey().getEncoded());
        ta.setCertificateTimeout(app.getRequestConditions().getCertificateTimeout());
        ta.setIpPatternArray(toArray(app.getRequestConditions().getIPPatterns()));
        ta.setUrlPatternArray(toArray(app.getRequestConditions().getURLPatterns()));
    }

    // The configuration setters take String arrays, so the patterns are first copied into a list
    // to learn the size.
    private String[] toArray(final Iterable<String> iterable)
    {
        final List<String> list = Lists.newArrayList(iterable);
        return list.toArray(new String[list.size()]);
    }

    public synchronized CurrentApplication getCurrentApplication()
    {
        if (cachedCurrentApplication == null)
        {
            // An identity already in the configuration is decoded and reused; otherwise a new one
            // is made and persisted below.
            if (getCfg().isSetCurrentApplication())
            {
                try
                {

                    cachedCurrentApplication =
                            new FisheyeCurrentApplication(
                                    encryptionProvider,
                                    encryptionProvider.toPublicKey(getCfg().getCurrentApplication().getPublicKey()),
                                    encryptionProvider.toPrivateKey(getCfg().getCurrentApplication().getPrivateKey()),
                                    getCfg().getCurrentApplication().getId());
                }
                catch (Exception e)
                {
                    throw new Error("Error reading key", e);
                }
            }
            else
            {
                KeyPair keyPair = null;
                try
                {
                    keyPair = encryptionProvider.generateNewKeyPair();
                }
                catch (Exception e)
                {
                    throw new Error("Error generating key pair", e);
                }
                // The new pair and generated UID are written into a new current-application
                // element and saved, so the next load finds them in the configuration instead of
                // generating again.
                cachedCurrentApplication = new FisheyeCurrentApplication(encryptionProvider, keyPair.getPublic(), keyPair.getPrivate(), encryptionProvider.generateUID());
                CurrentApplicationType currentAppType = getCfg().addNewCurrentApplication();
                currentAppType.setId(cachedCurrentApplication.getID());
                currentAppType.setPublicKey(cachedCurrentApplication.getPublicKey().getEncoded());
                currentAppType.setPrivateKey(cachedCurrentApplication.getPrivateKey().getEncoded());
                try
                {
                    saveCfg();
                }
                catch (IOException e)
                {
                    throw new Error("Error writing current application configuration", e);
                }
            }
        }
        return cachedCurrentApplication;
    }

    // Reads the process-wide configuration on each call; this class holds no reference to the
    // configuration document itself.
    private ConfigDocument.Config getCfg()
    {
        return AppConfig.getsConfig().getConfig();
    }

    private void saveCfg() throws IOException
    {
        AppConfig.getsConfig().saveConfig();
    }

    public EncryptionProvider getEncryptionProvider()
    {
        return encryptionProvider;
    }

    public synchronized boolean deleteApplication(String id)
    {
        getTrustedApplicationsMap().remove(id);
        final TrustedApplicationType[] apps = getCfg().getTrustedApplicationArray();
        // Scans by index because removeTrustedApplication takes a position, and stops at the first
        // matching ID. If nothing matches it returns false, although the map entry has already
        // been removed.
        for (int i = 0; i < apps.length; i++)
        {
            if (apps[i].getId().equals(id))
            {
                getCfg().removeTrustedApplication(i);
                try
                {
                    saveCfg();
                }
                catch (IOException e)
                {
                    throw new Error("Error saving trusted applications configuration", e);
                }
                return true;
            }
        }
        return false;
    }
}
