/*
 * Adapts a RepositoryConfig whose SCM config is a P4ScmConfig, copying start revision, import mode
 * and command timeout into the base RepositoryInfo and delegating connection settings to that
 * config. The configured depot path is kept both as a normalised spec string and as a Path.
 * getLocalPath unescapes a depot path and makes it relative to that base. getServerPath prefixes
 * the base and escapes. Both walk the same ordered escape table in opposite directions.
 */
package com.evbevex.fisheye.perforce;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.rep.RepositoryInfo;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class P4RepositoryInfo extends RepositoryInfo
{
    private String basePathSpec;
    private Path basePath;

    private P4ScmConfig p4Config;


    public P4RepositoryInfo(RepositoryConfig cfg)
    {
        super(cfg);
        // The repository's SCM config must be a P4ScmConfig, or this cast throws.
        p4Config = (P4ScmConfig) cfg.getScmConfig();
        setBasePath(p4Config.getPath());
        setStartRev(p4Config.getStartRev());
        // An initial import selects mode "notags"; otherwise the mode is "none".
        setImportMode(p4Config.isInitialImport() ? "notags" : "none");
        // The timeout is passed on in milliseconds, and only when one was configured.
        if (p4Config.getCommandTimeout() != null)
        {
            setCommandTimeout(p4Config.getCommandTimeout().getValueInMillis());
        }
    }

    /**
     * Normalises the Perforce path spec:
     * - a trailing ... is discarded.
     * - a trailing / is then discarded.
     *
     * @param p4PathSpec path.
     */
    private void setBasePath(String p4PathSpec)
    {
        // A null or blank path leaves basePath null and basePathSpec at its initial null.
        if (p4PathSpec == null || p4PathSpec.trim().length() == 0)
        {
            basePath = null;
        }
        else
        {
            basePathSpec = p4PathSpec.trim();
            if (basePathSpec.endsWith("..."))
            {
                basePathSpec = basePathSpec.substring(0, basePathSpec.length() - "...".length());
            }
            if (basePathSpec.endsWith("/"))
            {
                basePathSpec = basePathSpec.substring(0, basePathSpec.length() - 1);
            }
            // For example, "//depot/proj/..." becomes "//depot/proj/", then "//depot/proj", and
            // the Path is built from "/depot/proj"; only the first leading slash is dropped.
            basePath = new Path(basePathSpec.substring(1));
        }
    }

    public boolean isCaseSensitive()
    {
        return p4Config.isCaseSensitive();
    }

    public int getMaxFilelogs()
    {
        return p4Config.getMaxFilelogs();
    }

    public String getServer()
    {
        return p4Config.getServer();
    }

    public int getPort()
    {
        return p4Config.getPort();
    }

    public String getUsername()
    {
        return p4Config.getNetworkSettings().getUsername();
    }

    public String getPassword()
    {
        return p4Config.getNetworkSettings().getPassword();
    }

    public String getBasePath()
    {
        return basePathSpec;
    }

    public boolean isUnicode()
    {
        return p4Config.isUnicodeServer();
    }

    public boolean isSkipLabels()
    {
        return p4Config.isSkipLabels();
    }

    /**
     * A LinkedHashMap keeps insertion order, which both path conversions depend on.
     */
    private static Map<String, String> p4Escapes = new LinkedHashMap<String, String>();
    static
    {
        // p4 escapes special chars in names via "%" + 2 hex digits.
        p4Escapes.put("%40", "@");
        p4Escapes.put("%23", "#");
        p4Escapes.put("%2A", "*");
        p4Escapes.put("%25", "%"); // must be final replacement since the others introduce extra %

        // todo support other p4 'globbing' symbols like ... etc
    }


    @Override
    public Path getLocalPath(String p4Path, long rev)
    {
        // Drops the first character, as setBasePath does, so "//depot/a%40b" becomes "/depot/a@b"
        // before it is compared with basePath.
        String pathString = p4Path.substring(1);
        for (Map.Entry<String, String> entry : p4Escapes.entrySet())
        {
            // Both hex cases are replaced, so "%2a" and "%2A" both become "*".
            pathString = pathString.replace(entry.getKey().toLowerCase(Locale.US), entry.getValue());
            pathString = pathString.replace(entry.getKey().toUpperCase(Locale.US), entry.getValue());
        }

        Path path = new Path(pathString);
        return path.getRelativePath(basePath, isCaseSensitive());
    }

    @Override
    public String getRepositoryDescriptor()
    {
        return getServer() + ":" + getPort() + getBasePath();
    }

    @Override
    public String getServerPath(Path localPath, long rev)
    {
        // the rev given in this api is ignored here.
        String path;
        // The root maps to the base spec itself, such as "//depot/proj"; any other path becomes
        // "//depot/proj/" followed by the local path.
        if (localPath.isRoot())
        {
            path = basePathSpec;
        }
        else
        {
            path = basePathSpec + "/" + localPath.getPath();
        }
        // escape in reverse order so that "%" is escaped first
        Object[] escapes = p4Escapes.entrySet().toArray();
        // For example, "a@b%" first becomes "a@b%25" and then "a%40b%25"; the "%" added by "%40"
        // is not escaped again.
        for (int i = escapes.length - 1; i >= 0; i--)
        {
            Map.Entry<String, String> escape = (Map.Entry<String, String>) escapes[i];
            path = path.replace(escape.getValue(), escape.getKey());
        }
        return path;
    }

    public String getEncoding()
    {
        return p4Config.getEncoding();
    }

    public boolean isMultiPrintEnabled()
    {
        return p4Config.isMultiPrintEnabled();
    }

    public void testConnection() throws ConfigException
    {
        p4Config.testConnection(this);
    }

}
