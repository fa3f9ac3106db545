/*
 * Keeps SSH key files in an "auth" directory under the application data directory: the private key
 * under its key name and the public key beside it with ".pub" added. New key pairs come from the
 * key supplier, and the public key is labelled with the key name and site URL. When saving, the
 * code picks an unused file name by adding a base-36 time stamp to the prefix and makes the files
 * private. It then parses the saved private key with JSch to learn whether it is encrypted. It
 * also finds the ssh executable on the system path and caches its location.
 */
package com.atlassian.fecru.security;

import com.atlassian.fisheye.spi.admin.data.KeyPair;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.FileSystemUtils;
import com.evbevex.fisheye.util.StringUtil;
import com.google.common.base.Charsets;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("sshKeyManager")
@AvailableToPlugins
public class SshKeyManagerImpl implements SshKeyManager
{
    private final RootConfig rootConfig;
    private final FileSystemUtils fileSystemUtils;
    private final SshKeySupplier keySupplier;

    /**
     * Stays null until a lookup succeeds, so a failed lookup is tried again on the next call.
     */
    private String pathToSshExecutable;

    @Autowired
    public SshKeyManagerImpl(RootConfig rootConfig, FileSystemUtils fileSystemUtils, SshKeySupplier keySupplier)
    {
        this.rootConfig = rootConfig;
        this.fileSystemUtils = fileSystemUtils;
        this.keySupplier = keySupplier;
    }

    public String getPrivateKeyPath(final String keyname)
    {
        final File privateKey = getPrivateKey(keyname);
        // A null key name gives a null path, not an exception.
        if (privateKey == null)
        {
            return null;
        }
        else
        {
            return privateKey.getAbsolutePath();
        }
    }

    private File getPrivateKey(final String keyname)
    {
        if (keyname == null)
        {
            return null;
        }
        else
        {
            return new File(getAuthDir(), keyname);
        }
    }

    public String getPublicKeyContents(final String keyname) throws IOException
    {
        return IOHelper.copyFileToString(Charsets.UTF_8, getPublicKey(keyname));
    }

    public File getPublicKey(final String keyname)
    {
        return new File(getAuthDir(), keyname + ".pub");
    }

    public KeyPair generateKeyPair(String keyName)
    {
        KeyPair key = keySupplier.get();

        // This label is appended after a space to the public key text, for example "build on
        // FishEye at " followed by the site URL.
        String label = keyName + " on FishEye at " + rootConfig.getSiteURL();

        return new KeyPair(key.getPublicKey() + " " + label, key.getPrivateKey());
    }

    public SshKey generateAndSaveKeyPair(final String keyPrefix) throws NoSuchAlgorithmException, IOException, JSchException, InvalidKeySpecException
    {
        final KeyPair keyPair = generateKeyPair(keyPrefix);

        return saveKeyPair(keyPrefix, keyPair.getPublicKey(), keyPair.getPrivateKey());
    }

    private File createPrivateKeyFile(String keyPrefix) throws IOException
    {
        String keyName = keyPrefix;
        File privateKey = getPrivateKey(keyName);
        // If prefix "repo" is taken, the loop tries "repo-" plus a stamp until a name is free. Two
        // tries in the same millisecond get the same stamp, so it keeps looping until the clock
        // moves on.
        while (privateKey.exists())
        {
            keyName = keyPrefix + "-" + generateStamp();
            privateKey = getPrivateKey(keyName);
            Logs.APP_LOG.debug("Creating private key '" + privateKey.getAbsolutePath() + "' with prefix: '" + keyPrefix + "'.");
        }
        // Throws if another caller created the same file between the exists check and this call.
        createNewFile(privateKey);
        // The file is made private before any key contents are written into it.
        fileSystemUtils.privatise(privateKey);
        return privateKey;
    }

    @Override
    public boolean isEncrypted(final String privateContents) throws JSchException, IOException
    {
        // The contents are saved under the prefix "tmp", or a stamped variant of it, with no
        // public key. If JSch rejects them, saveKeyPair has already removed the files.
        final SshKey key = saveKeyPair("tmp", null, privateContents);

        // the key was only saved to inspect it, so remove it again
        removeKey(key.getName());
        return key.isEncrypted();
    }

    public SshKey saveKeyPair(String keyPrefix, String publicContents, String privateContents) throws IOException, JSchException
    {
        // make a directory to hold the keys
        ensureDirectoryExistsAndIsPrivate(getAuthDir());
        File privateKey = createPrivateKeyFile(keyPrefix);
        IOHelper.copyStringToFile(privateContents, Charsets.UTF_8, privateKey);
        // The public file is written only for non-empty contents, but the returned SshKey carries
        // publicContents exactly as passed in.
        if (!StringUtil.nullOrEmpty(publicContents))
        {
            // The public file is named after the private file that was actually created, so a
            // stamped name keeps the pair together.
            File publicKey = getPublicKey(privateKey.getName());
            createNewFile(publicKey);
            IOHelper.copyStringToFile(publicContents, Charsets.UTF_8, publicKey);
        }

        JSch jsch = new JSch();

        // Parsing the saved file is how the encryption flag is found. A key JSch cannot load makes
        // this method remove the written files and throw.
        final com.jcraft.jsch.KeyPair kpair;
        try
        {
            kpair = com.jcraft.jsch.KeyPair.load(jsch, privateKey.getAbsolutePath());
        }
        catch (JSchException e)
        {
            removeKey(privateKey.getName());
            throw e;
        }
        boolean encrypted = kpair.isEncrypted();
        // The JSch key is released once its encryption flag has been read.
        kpair.dispose();

        return new SshKey(privateKey.getName(), publicContents, encrypted);
    }

    private void createNewFile(final File file) throws IOException
    {
        boolean created = IOHelper.createNewFile(file);
        if (!created)
        {
            throw new IOException("SSH key '" + file.getAbsolutePath() + "' already exists.");
        }
    }

    public boolean removeKey(final String keyName)
    {
        // The result stays true when neither file exists and turns false if any delete fails.
        boolean result = true;

        File privateKey = getPrivateKey(keyName);
        // The null check covers a null key name, for which getPrivateKey returns null.
        if (privateKey != null && privateKey.exists())
        {
            result &= privateKey.delete();
        }

        File publicKey = getPublicKey(keyName);
        if (publicKey != null && publicKey.exists())
        {
            result &= publicKey.delete();
        }

        return result;
    }

    private File getAuthDir()
    {
        return new File(AppConfig.getDataDir(), "auth");
    }


    private File ensureDirectoryExistsAndIsPrivate(final File dir)
    {
        // A missing directory is created and made private. A directory that already exists is left
        // as it is.
        if (!dir.exists())
        {
            try
            {
                IOHelper.mkdirs(dir);
                fileSystemUtils.privatise(dir);
            }
            catch (IOException e)
            {
                // The IOException is wrapped as the cause of an unchecked exception, so callers
                // need not declare it.
                RuntimeException exception = new RuntimeException("Couldn't create directory " + dir.getAbsolutePath());
                exception.initCause(e);
                throw exception;
            }
        }
        return dir;
    }

    public String getPathToSshExecutable()
    {
        if (pathToSshExecutable == null)
        {
            // While the binary is still unfound, every call searches again and logs this error.
            String errorMsg =  "Could not find SSH binary on the system path. See https://confluence.atlassian.com/display/FISHEYE/Authentication";
            try
            {
                File sshExec = fileSystemUtils.searchPath("ssh", "ssh.exe");
                if (sshExec != null)
                {
                    pathToSshExecutable = sshExec.getCanonicalPath();
                    Logs.APP_LOG.info("Fisheye is using '" + pathToSshExecutable + "' to authenticate with SSH authenticated repositories.");
                }
                else
                {
                    Logs.APP_LOG.error(errorMsg);
                }
            }
            catch (IOException e)
            {
                Logs.APP_LOG.error(errorMsg, e);
            }
        }
        return pathToSshExecutable;
    }

    private String generateStamp()
    {
        long millis = System.currentTimeMillis();
        // The current time in milliseconds is written in base 36. For example, 1000 gives "rs",
        // since 1000 = 27×36 + 28.
        return Long.toString(millis, 36).toLowerCase();
    }
}
