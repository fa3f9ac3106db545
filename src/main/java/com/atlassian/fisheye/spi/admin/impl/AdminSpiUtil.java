/*
 * Converts repository and related settings between the XML-bound configuration elements and the
 * admin SPI data objects, in both directions. toRepositoryData picks a branch from which
 * repository child element is set, builds the matching data object, then fills it with the common
 * fields followed by the type-specific fields. toRepositoryType picks a branch from the runtime
 * class of the data object and builds a fresh RepositoryType the same way, with common fields
 * first. Smaller pairs of converters cover linkers, include and exclude paths, hidden directories,
 * tarball settings, commit message syntax and updater options. The updater helpers change the
 * element they are given in place, and configIndex reads the shared application config.
 */
package com.atlassian.fisheye.spi.admin.impl;

import com.atlassian.fisheye.spi.admin.data.AdvancedLinker;
import com.atlassian.fisheye.spi.admin.data.AuthenticationData;
import com.atlassian.fisheye.spi.admin.data.AuthenticationStyle;
import com.atlassian.fisheye.spi.admin.data.CaseAwarePath;
import com.atlassian.fisheye.spi.admin.data.CaseAwarePathGlob;
import com.atlassian.fisheye.spi.admin.data.CommitMessageSyntaxSettings;
import com.atlassian.fisheye.spi.admin.data.CvsRepositoryData;
import com.atlassian.fisheye.spi.admin.data.CvsUpdateOptions;
import com.atlassian.fisheye.spi.admin.data.DefaultUpdateOptions;
import com.atlassian.fisheye.spi.admin.data.GitRepositoryData;
import com.atlassian.fisheye.spi.admin.data.HgRepositoryData;
import com.atlassian.fisheye.spi.admin.data.ImportMode;
import com.atlassian.fisheye.spi.admin.data.ObsoleteRepositoryData;
import com.atlassian.fisheye.spi.admin.data.P4RepositoryData;
import com.atlassian.fisheye.spi.admin.data.PolledUpdateOptions;
import com.atlassian.fisheye.spi.admin.data.RepositoryData;
import com.atlassian.fisheye.spi.admin.data.SimpleLinker;
import com.atlassian.fisheye.spi.admin.data.SvnRepositoryData;
import com.atlassian.fisheye.spi.admin.data.TarballSettings;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config1.AllowType;
import com.evbevex.fisheye.config1.ClearcaseRepType;
import com.evbevex.fisheye.config1.CommitMessageSyntaxType;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.CvsRepType;
import com.evbevex.fisheye.config1.CvsUpdaterType;
import com.evbevex.fisheye.config1.DefaultUpdaterType;
import com.evbevex.fisheye.config1.GitRepType;
import com.evbevex.fisheye.config1.HgRepType;
import com.evbevex.fisheye.config1.HideDirType;
import com.evbevex.fisheye.config1.LinkerAdvancedType;
import com.evbevex.fisheye.config1.LinkerSimpleType;
import com.evbevex.fisheye.config1.P4RepType;
import com.evbevex.fisheye.config1.PasswordAuthenticationType;
import com.evbevex.fisheye.config1.PolledUpdaterType;
import com.evbevex.fisheye.config1.RenameOptions;
import com.evbevex.fisheye.config1.RepositoryType;
import com.evbevex.fisheye.config1.SshKeyAuthenticationType;
import com.evbevex.fisheye.config1.SvnRepType;
import com.evbevex.fisheye.config1.SvnSymbolicRuleType;
import com.evbevex.fisheye.config1.SvnSymbolicType;
import com.evbevex.fisheye.config1.TarballType;
import com.evbevex.fisheye.config1.UserPassAuthType;
import com.evbevex.fisheye.util.Pair;
import com.google.common.base.Strings;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * A set of utility methods for the FishEye admin SPI.
 */
public final class AdminSpiUtil
{
    /** Private constructor. */
    private AdminSpiUtil()
    {
    }

    /**
     * Convert a {@link RepositoryType} into corresponding objects
     *
     * @param repType instance of {@link RepositoryType}
     * @return instance of {@link RepositoryData}
     */
    public static RepositoryData toRepositoryData(RepositoryType repType)
    {
        // Child elements are tested in a fixed order: svn, cvs, perforce, git, clearcase, hg. The
        // first one that is set decides the result, so any later element that is also set is
        // ignored.
        if (repType.isSetSvn())
        {
            final SvnRepType svnType = repType.getSvn();
            // The name and URL go to the constructor, so copyCommonFieldsToRepData never sets the
            // name. Common fields are copied before the type-specific ones.
            final SvnRepositoryData svnData = new SvnRepositoryData(repType.getName(), svnType.getUrl());
            copyCommonFieldsToRepData(svnData, repType);
            copySvnFieldsToRepData(svnData, repType);
            return svnData;
        }

        if (repType.isSetCvs())
        {
            final CvsRepType cvsType = repType.getCvs();
            final CvsRepositoryData cvsData = new CvsRepositoryData(repType.getName(), cvsType.getDir());
            copyCommonFieldsToRepData(cvsData, repType);
            copyCvsFieldsToRepData(cvsData, repType);
            return cvsData;
        }

        if (repType.isSetPerforce())
        {
            final P4RepType p4Type = repType.getPerforce();
            final P4RepositoryData p4Data = new P4RepositoryData(repType.getName(), p4Type.getServer(), p4Type.getPath());
            copyCommonFieldsToRepData(p4Data, repType);
            copyP4FieldsToRepData(p4Data, repType);
            return p4Data;
        }

        if (repType.isSetGit())
        {
            final GitRepType gitType = repType.getGit();
            final GitRepositoryData gitData = new GitRepositoryData(repType.getName(), gitType.getLocation());
            copyCommonFieldsToRepData(gitData, repType);
            copyGitFieldsToRepData(gitData, repType);
            return gitData;
        }

        if (repType.isSetClearcase())
        {
            final ClearcaseRepType ccRepType = repType.getClearcase();
            // Clearcase becomes an ObsoleteRepositoryData that holds only the name, the type
            // string and the view location. Description, enabled, managed and the other common
            // fields are not read for this type.
            return new ObsoleteRepositoryData(repType.getName(), RepositoryData.Type.CLEARCASE.toString(), ccRepType.getViewLocation());
        }

        if (repType.isSetHg())
        {
            final HgRepType hgType = repType.getHg();
            final HgRepositoryData hgData = new HgRepositoryData(repType.getName(), hgType.getLocation());
            copyCommonFieldsToRepData(hgData, repType);
            copyHgFieldsToRepData(hgData, repType);
            return hgData;
        }

        // Reached only when none of the six known repository child elements is set on repType.
        throw new UnsupportedOperationException("Unknown repository type.");
    }

    /**
     * Convert a {@link RepositoryData} into corresponding objects
     *
     * @param repData instance of {@link RepositoryData}
     * @return instance of {@link RepositoryType}
     */
    public static RepositoryType toRepositoryType(RepositoryData repData)
    {
        // Each branch creates a new RepositoryType through the XMLBeans factory. It copies the
        // common fields, including the name, then writes exactly one repository child element for
        // the matched subtype.
        if (repData instanceof SvnRepositoryData)
        {
            final SvnRepositoryData svnData = (SvnRepositoryData) repData;
            final RepositoryType repType = RepositoryType.Factory.newInstance();
            copyCommonFieldsToRepType(repType, svnData);
            copySvnFieldsToRepType(repType, svnData);
            return repType;
        }
        if (repData instanceof CvsRepositoryData) {
            final CvsRepositoryData cvsData = (CvsRepositoryData) repData;
            final RepositoryType repType = RepositoryType.Factory.newInstance();
            copyCommonFieldsToRepType(repType, cvsData);
            copyCvsFieldsToRepType(repType, cvsData);
            return repType;
        }
        if (repData instanceof P4RepositoryData) {
            final P4RepositoryData p4Data = (P4RepositoryData) repData;
            final RepositoryType repType = RepositoryType.Factory.newInstance();
            copyCommonFieldsToRepType(repType, p4Data);
            copyP4FieldsToRepType(repType, p4Data);
            return repType;
        }
        if (repData instanceof GitRepositoryData)
        {
            final GitRepositoryData gitData = (GitRepositoryData) repData;
            final RepositoryType repType = RepositoryType.Factory.newInstance();
            copyCommonFieldsToRepType(repType, gitData);
            copyGitFieldsToRepType(repType, gitData);
            return repType;
        }
        // Only the common fields are written here, so the resulting RepositoryType has no svn,
        // cvs, perforce, git, clearcase or hg child element set.
        if (repData instanceof ObsoleteRepositoryData)
        {
            final ObsoleteRepositoryData obsoleteData = (ObsoleteRepositoryData) repData;
            final RepositoryType repType = RepositoryType.Factory.newInstance();
            copyCommonFieldsToRepType(repType, obsoleteData);
            return repType;
        }
        if (repData instanceof HgRepositoryData)
        {
            final HgRepositoryData hgData = (HgRepositoryData) repData;
            final RepositoryType repType = RepositoryType.Factory.newInstance();
            copyCommonFieldsToRepType(repType, hgData);
            copyHgFieldsToRepType(repType, hgData);
            return repType;
        }

        throw new UnsupportedOperationException("Unknown repository type.");
    }

    /**
     * Records only whether a password element exists. The password value itself is not copied into
     * the returned AuthenticationData, so the data object carries the style alone. A null element
     * gives NONE.
     */
    private static AuthenticationData createAuthenticationData(PasswordAuthenticationType authType)
    {
        final AuthenticationData authData = new AuthenticationData();
        // if the auth xml is not present, consider the auth to be NONE
        if (authType != null)
        {
            authData.setAuthenticationStyle(AuthenticationStyle.PASSWORD);
        }
        else
        {
            authData.setAuthenticationStyle(AuthenticationStyle.NONE);
        }

        return authData;
    }

    /**
     * The style depends only on whether the passphrase attribute is present. The key name is
     * copied, but the passphrase value is not. For example, an element with a key name and a
     * passphrase gives SSH_KEY_WITH_PASSPHRASE plus that key name.
     */
    private static AuthenticationData createAuthenticationData(SshKeyAuthenticationType authType)
    {
        final AuthenticationData authData = new AuthenticationData();
        // if the sshkey xml is not present, consider the auth to be NONE
        if (authType != null)
        {
            if (authType.isSetPassphrase())
            {
                authData.setAuthenticationStyle(AuthenticationStyle.SSH_KEY_WITH_PASSPHRASE);
            }
            else
            {
                authData.setAuthenticationStyle(AuthenticationStyle.SSH_KEY_WITHOUT_PASSPHRASE);
            }
            authData.setKeyName(authType.getKeyName());
        }
        else
        {
            authData.setAuthenticationStyle(AuthenticationStyle.NONE);
        }

        return authData;
    }


    /**
     * Builds a brand-new git element, so nothing from an earlier configuration is merged in.
     * Optional values are written only when they are non-null, which leaves the matching
     * attributes absent from the XML.
     */
    private static void copyGitFieldsToRepType(RepositoryType repType, GitRepositoryData gitData)
    {
        final GitRepType gitType = GitRepType.Factory.newInstance();
        gitType.setLocation(gitData.getLocation());
        if (gitData.getPath() != null)
        {
            gitType.setPath(gitData.getPath());
        }
        // The parent goes on the outer repository element, not the git element, and only when it
        // contains non-whitespace text. A null, empty or all-blank parent leaves the attribute
        // unset.
        if (StringUtils.isNotBlank(gitData.getParent()))
        {
            repType.setParent(gitData.getParent());
        }

        if (gitData.getBlockSize() != null)
        {
            gitType.setBlocksize(BigInteger.valueOf(gitData.getBlockSize()));
        }
        if (gitData.getCommandTimeout() != null)
        {
            gitType.setCommandTimeout(gitData.getCommandTimeout());
        }
        // A null rename option is written explicitly as RenameOptions.NONE. Otherwise the stored
        // integer is mapped back through the enum's forInt.
        if (gitData.getRenameOption() != null)
        {
            gitType.setRenames(RenameOptions.Enum.forInt(gitData.getRenameOption()));
        }
        else
        {
            gitType.setRenames(RenameOptions.NONE);
        }

        // Passing null for both existing elements means nothing earlier is reused, so a new auth
        // element is built whenever a style is chosen. With PASSWORD style, the new element takes
        // the data's password even when it is empty.
        final Pair<SshKeyAuthenticationType, PasswordAuthenticationType> updatedAuth = updateAuthentication(null, null, gitData.getAuthentication());

        // With two null inputs, updateAuthentication fills at most one side of the pair: sshAuth
        // for the SSH styles, passwordAuth for PASSWORD. So at most one of the two auth children
        // is written.
        if (updatedAuth.getFirst() != null)
        {
            gitType.setSshAuth(updatedAuth.getFirst());
        }
        else if (updatedAuth.getSecond() != null)
        {
            gitType.setPasswordAuth(updatedAuth.getSecond());
        }

        repType.setGit(gitType);
    }

    /**
     * Merges an AuthenticationData into existing auth elements and returns the pair (ssh,
     * password). Whichever element the chosen style does not touch is passed back unchanged. A
     * null authData or the NONE style returns two nulls, dropping both inputs regardless of their
     * contents.
     */
    private static Pair<SshKeyAuthenticationType, PasswordAuthenticationType> updateAuthentication(SshKeyAuthenticationType sshAuth, PasswordAuthenticationType passwordAuth,
                                                                                                                      AuthenticationData authData)
    {
        if (authData == null || authData.getAuthenticationType() == AuthenticationStyle.NONE)
        {
            return Pair.newInstance(null, null);
        }

        final AuthenticationStyle authStyle = authData.getAuthenticationType();

        // A style with no case below falls out of the switch and returns both inputs unchanged.
        switch (authStyle)
        {
            case PASSWORD:

                // Reuses an existing password element when one is given. The later non-empty check
                // then keeps its stored password if the incoming password is empty. For example,
                // stored "x" with incoming "" stays "x".
                if (passwordAuth == null)
                {
                    passwordAuth = PasswordAuthenticationType.Factory.newInstance();
                    // the default value always set for a given password
                    passwordAuth.setPassword(authData.getPassword());
                }
                // only if non empty we override
                if (StringUtils.isNotEmpty(authData.getPassword()))
                {
                    passwordAuth.setPassword(authData.getPassword());
                }
                break;

            case SSH_KEY_WITHOUT_PASSPHRASE:

                // a fresh element, so no passphrase is carried over
                sshAuth = SshKeyAuthenticationType.Factory.newInstance();
                sshAuth.setKeyName(authData.getKeyName());
                break;

            case SSH_KEY_WITH_PASSPHRASE:

                // Unlike the passphrase-less case, an existing element is reused here. A stored
                // passphrase survives when the incoming one is empty, while the key name is always
                // overwritten.
                if (sshAuth == null)
                {
                    sshAuth = SshKeyAuthenticationType.Factory.newInstance();
                }

                sshAuth.setKeyName(authData.getKeyName());
                if (StringUtils.isNotEmpty(authData.getPassphrase()))
                {
                    sshAuth.setPassphrase(authData.getPassphrase());
                }
                break;
        }

        return Pair.newInstance(sshAuth, passwordAuth);
    }


    /**
     * Same pattern as the git copier but without path, parent or rename handling. A fresh hg
     * element is built, and optional values are written only when they are non-null.
     */
    private static void copyHgFieldsToRepType(RepositoryType repType, HgRepositoryData hgData)
    {
        final HgRepType hgType = HgRepType.Factory.newInstance();
        hgType.setLocation(hgData.getLocation());
        if (hgData.getBlockSize() != null)
        {
            hgType.setBlocksize(BigInteger.valueOf(hgData.getBlockSize()));
        }
        if (hgData.getCommandTimeout() != null)
        {
            hgType.setCommandTimeout(hgData.getCommandTimeout());
        }

        // Null existing elements again mean fresh auth elements, and the ssh side is preferred in
        // the check below.
        final Pair<SshKeyAuthenticationType, PasswordAuthenticationType> updatedAuth = updateAuthentication(null, null, hgData.getAuthentication());

        if (updatedAuth.getFirst() != null)
        {
            hgType.setSshAuth(updatedAuth.getFirst());
        }
        else if (updatedAuth.getSecond() != null)
        {
            hgType.setPasswordAuth(updatedAuth.getSecond());
        }

        repType.setHg(hgType);
    }

    /**
     * Reads git-specific settings from the git element. Only attributes that are present are
     * copied, so the data object keeps its own defaults for the rest.
     */
    private static void copyGitFieldsToRepData(GitRepositoryData gitData, RepositoryType repType)
    {
        final GitRepType gitType = repType.getGit();
        if (gitType.isSetPath())
        {
            gitData.setPath(gitType.getPath());
        }
        if (gitType.isSetBlocksize())
        {
            gitData.setBlockSize(gitType.getBlocksize().intValue());
        }
        // An empty command timeout string counts as absent, so an empty attribute does not replace
        // the data's existing value.
        if (gitType.isSetCommandTimeout() && gitType.getCommandTimeout().length() > 0)
        {
            gitData.setCommandTimeout(gitType.getCommandTimeout());
        }
        if (gitType.isSetRenames())
        {
            // The enum's int value is stored, and copyGitFieldsToRepType turns it back with
            // forInt.
            gitData.setRenameOption(gitType.getRenames().intValue());
        }
        else
        {
            // An absent renames element gives the option value 1 instead of leaving it null.
            gitData.setRenameOption(1);
        }

        // The password element is checked before the ssh element, so if both are present only the
        // password style is reported. With neither present, a default AuthenticationData is used
        // and no style is set here.
        if (gitType.isSetPasswordAuth())
        {
            gitData.setAuthentication(createAuthenticationData(gitType.getPasswordAuth()));
        }
        else if (gitType.isSetSshAuth()){
            gitData.setAuthentication(createAuthenticationData(gitType.getSshAuth()));
        }
        else
        {
            gitData.setAuthentication(new AuthenticationData());
        }
    }

    /**
     * Reads hg settings the same way as the git reader, without the path and rename handling.
     */
    private static void copyHgFieldsToRepData(HgRepositoryData hgData, RepositoryType repType)
    {
        final HgRepType hgType = repType.getHg();
        if (hgType.isSetBlocksize())
        {
            hgData.setBlockSize(hgType.getBlocksize().intValue());
        }
        // An empty command timeout is treated as not set.
        if (hgType.isSetCommandTimeout() && hgType.getCommandTimeout().length() > 0)
        {
            hgData.setCommandTimeout(hgType.getCommandTimeout());
        }

        // The password element takes priority over the ssh element. If neither is present, a
        // default AuthenticationData is stored.
        if (hgType.isSetPasswordAuth())
        {
            hgData.setAuthentication(createAuthenticationData(hgType.getPasswordAuth()));
        }
        else if (hgType.isSetSshAuth())
        {
            hgData.setAuthentication(createAuthenticationData(hgType.getSshAuth()));
        }
        else
        {
            hgData.setAuthentication(new AuthenticationData());
        }
    }

    /**
     * Builds a new perforce element with server and path always written. Every other attribute is
     * written only when the data value is non-null.
     */
    private static void copyP4FieldsToRepType(RepositoryType repType, P4RepositoryData p4Data)
    {
        final P4RepType p4Type = P4RepType.Factory.newInstance();
        p4Type.setServer(p4Data.getServer());
        p4Type.setPath(p4Data.getPath());

        // The auth element is created only when a username exists. The password is copied
        // alongside it as it stands, even when it is null.
        if (p4Data.getUsername() != null)
        {
            final UserPassAuthType authType = UserPassAuthType.Factory.newInstance();
            authType.setUsername(p4Data.getUsername());
            authType.setPassword(p4Data.getPassword());
            p4Type.setAuth(authType);
        }
        if (p4Data.getBlockSize() != null)
        {
            // Integer values are widened with BigInteger.valueOf for the schema's integer
            // attributes. The reader narrows them again with intValue or longValue.
            p4Type.setBlocksize(BigInteger.valueOf(p4Data.getBlockSize()));
        }
        if (p4Data.isCaseSensitive() != null)
        {
            p4Type.setCasesensitive(p4Data.isCaseSensitive());
        }
        if (p4Data.isDisableMutli() != null)
        {
            p4Type.setDisableMulti(p4Data.isDisableMutli());
        }
        if (p4Data.getCharset() != null)
        {
            // The charset is stored by its canonical name, which copyP4FieldsToRepData turns back
            // into a Charset with Charset.forName.
            p4Type.setCharset(p4Data.getCharset().name());
        }
        if (p4Data.getCommandTimeout() != null)
        {
            p4Type.setCommandTimeout(p4Data.getCommandTimeout());
        }
        if (p4Data.getConnectionsPerSecond() != null)
        {
            p4Type.setCps(p4Data.getConnectionsPerSecond());
        }
        if (p4Data.getFileLogLimit() != null)
        {
            p4Type.setFileloglimit(BigInteger.valueOf(p4Data.getFileLogLimit()));
        }
        if (p4Data.isInitialImport() != null)
        {
            p4Type.setInitialImport(p4Data.isInitialImport());
        }
        if (p4Data.getPort() != null)
        {
            p4Type.setPort(BigInteger.valueOf(p4Data.getPort()));
        }
        if (p4Data.isSkipLabels() != null)
        {
            p4Type.setSkipLabels(p4Data.isSkipLabels());
        }
        if (p4Data.getStartRevision() != null)
        {
            p4Type.setStartRev(BigInteger.valueOf(p4Data.getStartRevision()));
        }
        if (p4Data.isUnicode() != null)
        {
            p4Type.setUnicode(p4Data.isUnicode());
        }
        repType.setPerforce(p4Type);
    }

    /**
     * Reads the perforce settings back, copying only the attributes that are present. The server
     * and path were already passed to the constructor in toRepositoryData.
     */
    private static void copyP4FieldsToRepData(P4RepositoryData p4Data, RepositoryType repType)
    {
        final P4RepType p4Type = repType.getPerforce();
        if (p4Type.isSetAuth())
        {
            final UserPassAuthType authType = p4Type.getAuth();
            p4Data.setUsername(authType.getUsername());
            p4Data.setPassword(authType.getPassword());
        }
        if (p4Type.isSetBlocksize())
        {
            // BigInteger.intValue keeps only the low 32 bits, so a stored value beyond the int
            // range wraps instead of failing.
            p4Data.setBlockSize(p4Type.getBlocksize().intValue());
        }
        if (p4Type.isSetCasesensitive())
        {
            p4Data.setCaseSensitive(p4Type.getCasesensitive());
        }
        if (p4Type.isSetDisableMulti())
        {
            p4Data.setDisableMutli(p4Type.getDisableMulti());
        }
        if (p4Type.isSetCharset())
        {
            // Charset.forName throws IllegalCharsetNameException or UnsupportedCharsetException if
            // the stored name is malformed or not supported by the runtime.
            p4Data.setCharset(Charset.forName(p4Type.getCharset()));
        }
        // An empty command timeout is treated as absent.
        if (p4Type.isSetCommandTimeout() && p4Type.getCommandTimeout().length() > 0)
        {
            p4Data.setCommandTimeout(p4Type.getCommandTimeout());
        }
        if (p4Type.isSetCps())
        {
            p4Data.setConnectionsPerSecond(p4Type.getCps());
        }
        if (p4Type.isSetFileloglimit())
        {
            p4Data.setFileLogLimit(p4Type.getFileloglimit().intValue());
        }
        if (p4Type.isSetInitialImport())
        {
            p4Data.setInitialImport(p4Type.getInitialImport());
        }
        if (p4Type.isSetPort())
        {
            // The port is narrowed with intValue, so the low 32 bits of the stored value are kept.
            p4Data.setPort(p4Type.getPort().intValue());
        }
        if (p4Type.isSetSkipLabels())
        {
            p4Data.setSkipLabels(p4Type.getSkipLabels());
        }
        if (p4Type.isSetStartRev())
        {
            // The start revision is read as a long to match the long that copyP4FieldsToRepType
            // widens with BigInteger.valueOf.
            p4Data.setStartRevision(p4Type.getStartRev().longValue());
        }
        if (p4Type.isSetUnicode())
        {
            p4Data.setUnicode(p4Type.getUnicode());
        }
    }

    /**
     * Writes the directory always and the charset only when it is non-null, using the charset's
     * canonical name.
     */
    private static void copyCvsFieldsToRepType(RepositoryType repType, CvsRepositoryData cvsData)
    {
        final CvsRepType cvsType = CvsRepType.Factory.newInstance();
        cvsType.setDir(cvsData.getDirectory());
        if (cvsData.getCharset() != null)
        {
            cvsType.setCharset(cvsData.getCharset().name());
        }
        repType.setCvs(cvsType);
    }

    /**
     * Sets the directory again from the same dir value the constructor received. A charset is read
     * only when present, and an invalid name makes Charset.forName throw.
     */
    private static void copyCvsFieldsToRepData(CvsRepositoryData cvsData, RepositoryType repType)
    {
        final CvsRepType cvsType = repType.getCvs();
        cvsData.setDirectory(cvsType.getDir());
        if (cvsType.isSetCharset())
        {
            cvsData.setCharset(Charset.forName(cvsType.getCharset()));
        }
    }

    /**
     * Copies the fields shared by every repository type, except the name, which the constructor
     * already received. Description and storeDiff are copied only when present. Enabled and
     * managed are read unconditionally.
     */
    private static void copyCommonFieldsToRepData(RepositoryData repData, RepositoryType repType)
    {
        if (repType.isSetDescription())
        {
            repData.setDescription(repType.getDescription());
        }
        if (repType.isSetStoreDiff())
        {
            repData.setStoreDiff(repType.getStoreDiff());
        }
        repData.setEnabled(repType.getEnabled());
        repData.setManaged(repType.getManaged());
        // An absent parent is stored as an explicit null.
        repData.setParent(repType.isSetParent() ? repType.getParent() : null);
    }

    /**
     * Writes the shared fields onto the repository element. The name is always written, and
     * storeDiff is always written from isStoreDiff. The parent is not written here; among the type
     * copiers only copyGitFieldsToRepType writes it.
     */
    private static void copyCommonFieldsToRepType(RepositoryType repType, RepositoryData repData)
    {
        repType.setName(repData.getName());
        if (repData.getDescription() != null)
        {
            repType.setDescription(repData.getDescription());
        }
        repType.setStoreDiff(repData.isStoreDiff());
        // A null enabled value leaves the attribute unset in the XML.
        if (repData.getEnabled() != null)
        {
            repType.setEnabled(repData.getEnabled());
        }
        // Managed is written only when it is true, so a false value leaves the attribute absent
        // instead of writing false.
        if (repData.isManaged())
        {
            repType.setManaged(true);
        }
    }

    /**
     * Reads svn settings into the data object. The URL came through the constructor, and the path
     * is copied unconditionally. Every other value is copied only when its attribute is present.
     */
    private static void copySvnFieldsToRepData(SvnRepositoryData svnData, RepositoryType repType)
    {
        final SvnRepType svnType = repType.getSvn();
        svnData.setPath(svnType.getPath());
        if (svnType.isSetAuth())
        {
            final UserPassAuthType authType = svnType.getAuth();
            svnData.setUsername(authType.getUsername());
            svnData.setPassword(authType.getPassword());
        }
        if (svnType.isSetBlocksize())
        {
            svnData.setBlockSize(svnType.getBlocksize().intValue());
        }
        // An empty command timeout is treated as not set.
        if (svnType.isSetCommandTimeout() && svnType.getCommandTimeout().length() > 0)
        {
            svnData.setCommandTimeout(svnType.getCommandTimeout());
        }
        if (svnType.isSetCps())
        {
            svnData.setConnectionsPerSecond(svnType.getCps());
        }
        if (svnType.isSetCharset())
        {
            svnData.setCharset(Charset.forName(svnType.getCharset()));
        }
        if (svnType.isSetAccess())
        {
            svnData.setAccessCode(svnType.getAccess());
        }
        if (svnType.isSetStartRev())
        {
            svnData.setStartRevision(svnType.getStartRev().longValue());
        }
        if (svnType.isSetInitialImport())
        {
            // The stored string is mapped back to the enum through ImportMode.fromString. The
            // writer stores the enum's key, so the two must agree.
            svnData.setInitialImport(ImportMode.fromString(svnType.getInitialImport()));
        }
        if (svnType.isSetFollowBase())
        {
            svnData.setFollowBase(svnType.getFollowBase());
        }
        // The trunk, branch and tag lists are replaced only when a symbolic element exists. Each
        // list becomes empty if its array has no entries, while autoRules is copied only when
        // present.
        if (svnType.isSetSymbolic())
        {
            final SvnSymbolicType symbolicType = svnType.getSymbolic();
            if (symbolicType.isSetAutoRules())
            {
                svnData.setUsingInbuiltSymbolicRules(symbolicType.getAutoRules());
            }
            svnData.setTrunks(toSymbolicRuleData(symbolicType.getTrunkArray()));
            svnData.setBranches(toSymbolicRuleData(symbolicType.getBranchArray()));
            svnData.setTags(toSymbolicRuleData(symbolicType.getTagArray()));
        }
    }

    /**
     * Builds a new svn element. The URL and path are always written, and each optional setting is
     * written only when it is non-null.
     */
    private static void copySvnFieldsToRepType(RepositoryType repType, SvnRepositoryData svnData)
    {
        final SvnRepType svnType = SvnRepType.Factory.newInstance();
        svnType.setUrl(svnData.getUrl());
        svnType.setPath(svnData.getPath());
        // Auth is written only when a username is present, and the password is copied next to it
        // as it stands.
        if (svnData.getUsername() != null)
        {
            final UserPassAuthType authType = UserPassAuthType.Factory.newInstance();
            authType.setUsername(svnData.getUsername());
            authType.setPassword(svnData.getPassword());
            svnType.setAuth(authType);
        }
        if (svnData.getBlockSize() != null)
        {
            svnType.setBlocksize(BigInteger.valueOf(svnData.getBlockSize()));
        }
        if (svnData.getCommandTimeout() != null)
        {
            svnType.setCommandTimeout(svnData.getCommandTimeout());
        }
        if (svnData.getConnectionsPerSecond() != null)
        {
            svnType.setCps(svnData.getConnectionsPerSecond());
        }
        if (svnData.getCharset() != null)
        {
            svnType.setCharset(svnData.getCharset().name());
        }
        if (svnData.getAccessCode() != null)
        {
            svnType.setAccess(svnData.getAccessCode());
        }
        if (svnData.getStartRevision() != null)
        {
            svnType.setStartRev(BigInteger.valueOf(svnData.getStartRevision()));
        }
        if (svnData.getInitialImport() != null)
        {
            // The import mode is stored by its key, which copySvnFieldsToRepData reads back
            // through ImportMode.fromString.
            svnType.setInitialImport(svnData.getInitialImport().getKey());
        }
        if (svnData.isFollowBase() != null)
        {
            svnType.setFollowBase(svnData.isFollowBase());
        }
        // these settings are initialised to blank by default
        final SvnSymbolicType symbolicType = SvnSymbolicType.Factory.newInstance();
        if (svnData.isUsingInbuiltSymbolicRules() != null)
        {
            symbolicType.setAutoRules(svnData.isUsingInbuiltSymbolicRules());
        }
        // The rule arrays are always set, possibly empty, because toSymbolicRuleType turns a null
        // or empty collection into a zero-length array.
        symbolicType.setTrunkArray(toSymbolicRuleType(svnData.getTrunks()));
        symbolicType.setBranchArray(toSymbolicRuleType(svnData.getBranches()));
        symbolicType.setTagArray(toSymbolicRuleType(svnData.getTags()));
        svnType.setSymbolic(symbolicType);
        repType.setSvn(svnType);
    }

    /**
     * A non-empty array becomes a new mutable ArrayList in array order. An empty array gives
     * Collections.emptyList, which is immutable, so adding to that result throws
     * UnsupportedOperationException.
     */
    private static List<SvnRepositoryData.SymbolicRule> toSymbolicRuleData(SvnSymbolicRuleType[] ruleTypes)
    {
        if (ruleTypes.length > 0)
        {
            final List<SvnRepositoryData.SymbolicRule> rules = new ArrayList<SvnRepositoryData.SymbolicRule>();
            for (SvnSymbolicRuleType ruleType : ruleTypes)
            {
                rules.add(new SvnRepositoryData.SymbolicRule(ruleType.getRegex(), ruleType.getName(), ruleType.getLogical()));
            }
            return rules;
        }
        else
        {
            return Collections.emptyList();
        }
    }

    /**
     * A null or empty collection gives a zero-length array. Otherwise rules are placed at index i
     * in the collection's iteration order. For example, a list of three rules fills slots 0, 1 and
     * 2.
     */
    private static SvnSymbolicRuleType[] toSymbolicRuleType(Collection<SvnRepositoryData.SymbolicRule> rules)
    {
        if (rules != null && rules.size() > 0)
        {
            final SvnSymbolicRuleType[] ruleTypes = new SvnSymbolicRuleType[rules.size()];
            int i = 0;
            for (SvnRepositoryData.SymbolicRule rule : rules)
            {
                ruleTypes[i] = makeRule(rule.getRegex(), rule.getName(), rule.getLogicalPathPrefix());
                i += 1;
            }
            return ruleTypes;
        }
        else
        {
            return new SvnSymbolicRuleType[0];
        }
    }

    private static SvnSymbolicRuleType makeEmptyRule()
    {
        return SvnSymbolicRuleType.Factory.newInstance();
    }

    /**
     * Each call creates a new rule element through the factory and sets its regex, name and
     * logical path prefix from the arguments.
     */
    private static SvnSymbolicRuleType makeRule(String regex, String name, String logical)
    {
        SvnSymbolicRuleType trunk = makeEmptyRule();
        trunk.setRegex(regex);
        trunk.setName(name);
        trunk.setLogical(logical);
        return trunk;
    }

    /**
     * Only the pattern's source string is stored, via Pattern.pattern. Compile flags are lost, and
     * toSimpleLinker recompiles the string with no flags.
     */
    public static LinkerSimpleType toLinkerSimpleType(SimpleLinker simpleLinker)
    {
        LinkerSimpleType linkerType = LinkerSimpleType.Factory.newInstance();
        linkerType.setRegex(simpleLinker.getRegex().pattern());
        linkerType.setHref(simpleLinker.getHref());

        if (simpleLinker.getDescription() != null)
        {
            linkerType.setDescription(simpleLinker.getDescription());
        }

        return linkerType;
    }

    /**
     * Copies the syntax definition and writes the description only when it is non-null.
     */
    public static LinkerAdvancedType toLinkerAdvancedType(AdvancedLinker advancedLinker)
    {
        LinkerAdvancedType linkerType = LinkerAdvancedType.Factory.newInstance();
        linkerType.setSyntaxdef(advancedLinker.getSyntaxDef());

        if (advancedLinker.getDescription() != null)
        {
            linkerType.setDescription(advancedLinker.getDescription());
        }

        return linkerType;
    }

    public static SimpleLinker toSimpleLinker(LinkerSimpleType linkerType)
    {
        // The stored regex is compiled here, so an invalid expression in the config throws
        // PatternSyntaxException.
        final SimpleLinker simpleLinker = new SimpleLinker(Pattern.compile(linkerType.getRegex()), linkerType.getHref());
        if (linkerType.isSetDescription())
        {
            simpleLinker.setDescription(linkerType.getDescription());
        }

        return simpleLinker;
    }

    /**
     * Builds the linker from the syntax definition and copies the description only when the
     * attribute is present.
     */
    public static AdvancedLinker toAdvancedLinker(LinkerAdvancedType linkerType)
    {
        final AdvancedLinker advancedLinker = new AdvancedLinker(linkerType.getSyntaxdef());
        if (linkerType.isSetDescription())
        {
            advancedLinker.setDescription(linkerType.getDescription());
        }

        return advancedLinker;
    }

    /**
     * Maps the include element's tree and case-sensitivity flag straight into a CaseAwarePath.
     * toAllowIncludeType does the reverse.
     */
    public static CaseAwarePath toCaseAwarePath(AllowType.Include includeType)
    {
        return new CaseAwarePath(includeType.getTree(), includeType.getCasesensitive());
    }

    public static AllowType.Include toAllowIncludeType(CaseAwarePath caseAwarePath)
    {
        final AllowType.Include includeType = AllowType.Include.Factory.newInstance();
        includeType.setTree(caseAwarePath.getPath());
        includeType.setCasesensitive(caseAwarePath.isCaseSensitive());
        return includeType;
    }

    /**
     * Maps the exclude element's pattern and case flag into a glob. toAllowExcludeType writes the
     * same two values back.
     */
    public static CaseAwarePathGlob toPathGlob(AllowType.Exclude excludeType)
    {
        return new CaseAwarePathGlob(excludeType.getPattern(), excludeType.getCasesensitive());
    }

    public static AllowType.Exclude toAllowExcludeType(CaseAwarePathGlob pathGlob)
    {
        final AllowType.Exclude excludeType = AllowType.Exclude.Factory.newInstance();
        excludeType.setPattern(pathGlob.getGlob());
        excludeType.setCasesensitive(pathGlob.isCaseSensitive());
        return excludeType;
    }

    /**
     * The hidden-directory pattern is carried in the CaseAwarePath's path field, and toHideDirType
     * writes it back as the pattern.
     */
    public static CaseAwarePath toCaseAwarePath(HideDirType hideDirType)
    {
        return new CaseAwarePath(hideDirType.getPattern(), hideDirType.getCasesensitive());
    }

    public static HideDirType toHideDirType(CaseAwarePath caseAwarePath)
    {
        final HideDirType hideDirType = HideDirType.Factory.newInstance();
        hideDirType.setPattern(caseAwarePath.getPath());
        hideDirType.setCasesensitive(caseAwarePath.isCaseSensitive());
        return hideDirType;
    }

    /**
     * An exclude element with a tree attribute becomes an exclude that covers subdirectories.
     * Otherwise its dir value is used with the flag false. For example, tree="a/b" gives ("a/b",
     * true).
     */
    public static TarballSettings toTarballSettings(TarballType tarballType)
    {
        final List<TarballSettings.Exclude> excludes = new ArrayList<TarballSettings.Exclude>();
        for (final TarballType.Exclude excludeType : tarballType.getExcludeArray())
        {
            final boolean isTree = excludeType.isSetTree();
            excludes.add(new TarballSettings.Exclude(isTree ? excludeType.getTree() : excludeType.getDir(), isTree));
        }
        // The max file count is read without checking whether it is present and is converted with
        // longValue.
        return new TarballSettings(excludes, tarballType.getMaxFileCount().longValue(), tarballType.getEnabled());
    }

    /**
     * Builds a new tarball element and always writes the enabled flag.
     */
    public static TarballType toTarballType(TarballSettings tarballSettings)
    {
        final TarballType tarballType = TarballType.Factory.newInstance();
        tarballType.setEnabled(tarballSettings.isEnabled());
        // A limit of zero or less is not written, so the attribute stays absent.
        if (tarballSettings.getMaxFiles() > 0)
        {
            tarballType.setMaxFileCount(BigInteger.valueOf(tarballSettings.getMaxFiles()));
        }

        final List<TarballSettings.Exclude> excludes = tarballSettings.getExcludes();
        // The array is sized to the list, and excludes keep their list order.
        final TarballType.Exclude[] excludeArray = new TarballType.Exclude[excludes.size()];
        for (int i = 0; i < excludes.size(); i++)
        {
            excludeArray[i] = toTarballExcludeType(excludes.get(i));
        }
        tarballType.setExcludeArray(excludeArray);

        return tarballType;
    }

    /**
     * Mirrors toTarballSettings: the subdirectory flag selects tree, otherwise dir, so the flag
     * survives a round trip.
     */
    private static TarballType.Exclude toTarballExcludeType(final TarballSettings.Exclude exclude)
    {
        final TarballType.Exclude excludeType = TarballType.Exclude.Factory.newInstance();
        if (exclude.isExcludeSubDirs())
        {
            excludeType.setTree(exclude.getDirectoryPath());
        }
        else
        {
            excludeType.setDir(exclude.getDirectoryPath());
        }
        return excludeType;
    }

    /**
     * Scans the repository array of the shared application config for an exact, case-sensitive
     * name match. It returns the first matching index, or -1 when there is none. A null name
     * throws NullPointerException at name.equals.
     */
    public static int configIndex(String name)
    {
        final ConfigDocument.Config config = AppConfig.getsConfig().getConfig();
        final RepositoryType[] reps = config.getRepositoryArray();
        for ( int i = 0; i < reps.length; i++ )
        {
            if (name.equals(reps[i].getName()))
                return i;
        }
        return -1;
    }    

    /**
     * The syntax is WIKI only when it is set and its int value is 2. An unset or other value gives
     * PLAIN. The start date is converted from Calendar to Date, and is null when absent.
     */
    public static CommitMessageSyntaxSettings toCommitMessageSyntaxSettings(final CommitMessageSyntaxType commitMessageSyntaxType)
    {
        return new CommitMessageSyntaxSettings(
                commitMessageSyntaxType.isSetSyntax() && commitMessageSyntaxType.getSyntax().intValue() == 2 ?
                        CommitMessageSyntaxSettings.SyntaxType.WIKI : CommitMessageSyntaxSettings.SyntaxType.PLAIN,
                commitMessageSyntaxType.isSetWikiSyntaxStartDate() ? commitMessageSyntaxType.getWikiSyntaxStartDate().getTime() : null);
    }

    /**
     * Builds a new syntax element. PLAIN writes no start date. WIKI with a date writes it as a
     * Calendar in the time zone taken from the application config.
     */
    public static CommitMessageSyntaxType toCommitMessageSyntaxType(final CommitMessageSyntaxSettings commitMessageSyntaxSettings)
    {
        final CommitMessageSyntaxType syntaxType = CommitMessageSyntaxType.Factory.newInstance();
        final boolean plainSyntax = commitMessageSyntaxSettings.getSyntaxType() == CommitMessageSyntaxSettings.SyntaxType.PLAIN;
        syntaxType.setSyntax(plainSyntax ? CommitMessageSyntaxType.Syntax.PLAIN : CommitMessageSyntaxType.Syntax.WIKI);
        if (!plainSyntax)
        {
            if (commitMessageSyntaxSettings.getWikiSyntaxStartDate() != null)
            {
                final Calendar calendar = Calendar.getInstance(AppConfig.getsConfig().getTimezone());
                calendar.setTime(commitMessageSyntaxSettings.getWikiSyntaxStartDate());
                syntaxType.setWikiSyntaxStartDate(calendar);
            }
            else
            {
                if (syntaxType.isSetWikiSyntaxStartDate())
                {
                    syntaxType.unsetWikiSyntaxStartDate();
                }
            }
        }
        return syntaxType;
    }

    /**
     * Get the Polled Repo Updater element for a repository element.
     *
     * @param repoType the repo to get the updater from.
     * @param createIfRequired if this is true then an empty updater element will be created.
     *
     * @return the PolledUpdaterType for a supported repository type or null if not supported.
     */
    public static PolledUpdaterType getPolledRepoUpdater(RepositoryType repoType, boolean createIfRequired)
    {
        // Only svn, perforce, git and hg are checked, in that order. CVS and other types return
        // null, and getCvsRepoUpdater handles CVS. A new updater is added only when none exists,
        // so existing poll settings are kept.
        if (repoType.isSetSvn())
        {
            final SvnRepType svn = repoType.getSvn();
            if (!svn.isSetUpdater() && createIfRequired)
            {
                svn.addNewUpdater();
            }
            return svn.getUpdater();
        }
        else if (repoType.isSetPerforce())
        {
            final P4RepType p4 = repoType.getPerforce();
            if (!p4.isSetUpdater() && createIfRequired)
            {
                p4.addNewUpdater();
            }
            return p4.getUpdater();
        }
        else if (repoType.isSetGit())
        {
            final GitRepType git = repoType.getGit();
            if (!git.isSetUpdater() && createIfRequired)
            {
                git.addNewUpdater();
            }
            return git.getUpdater();
        }
        else if (repoType.isSetHg())
        {
            final HgRepType hg = repoType.getHg();
            if (!hg.isSetUpdater() && createIfRequired)
            {
                hg.addNewUpdater();
            }
            return hg.getUpdater();
        }
        return null;
    }

    /**
     * Returns the CVS updater element, adding an empty one first when it is absent and
     * createIfRequired is true. Any non-CVS repository returns null.
     */
    public static CvsUpdaterType getCvsRepoUpdater(RepositoryType repoType, boolean createIfRequired)
    {
        if (repoType.isSetCvs())
        {
            final CvsRepType cvs = repoType.getCvs();
            if (!cvs.isSetUpdater() && createIfRequired)
            {
                cvs.addNewUpdater();
            }
            return cvs.getUpdater();
        }
        return null;
    }

    /**
     * Removes the updater from whichever repository child element is set. Nothing changes when
     * that child has no updater or when the type has none of these children.
     */
    public static void unsetRepoUpdater(RepositoryType repoType)
    {
        if (repoType.isSetSvn())
        {
            final SvnRepType svnRepType = repoType.getSvn();
            if (svnRepType.isSetUpdater())
            {
                svnRepType.unsetUpdater();
            }
        }
        else if (repoType.isSetPerforce())
        {
            final P4RepType perforceRepType = repoType.getPerforce();
            if (perforceRepType.isSetUpdater())
            {
                perforceRepType.unsetUpdater();
            }
        }
        else if (repoType.isSetHg())
        {
            final HgRepType hgRepType = repoType.getHg();
            if (hgRepType.isSetUpdater())
            {
                hgRepType.unsetUpdater();
            }
        }
        else if (repoType.isSetGit())
        {
            final GitRepType gitRepType = repoType.getGit();
            if (gitRepType.isSetUpdater())
            {
                gitRepType.unsetUpdater();
            }
        }
        else if (repoType.isSetCvs())
        {
            final CvsRepType cvs = repoType.getCvs();
            if (cvs.isSetUpdater())
            {
                cvs.unsetUpdater();
            }
        }
    }

    /**
     * Writes the CVS update options into the given updater element in place. It creates the
     * history file child first if it is missing, so later calls reuse the same child.
     */
    public static void setCvsUpdaterType(final CvsUpdateOptions cvsUpdateOptions, final CvsUpdaterType cut)
    {
        CvsUpdaterType.Historyfile historyfile = cut.getHistoryfile();
        if (historyfile == null)
        {
            historyfile = cut.addNewHistoryfile();
        }
        // Strings.emptyToNull turns an empty history file or full scan period into null before it
        // is written.
        historyfile.setFile(Strings.emptyToNull(cvsUpdateOptions.getHistoryFile()));
        historyfile.setFullScanPeriod(Strings.emptyToNull(cvsUpdateOptions.getFullScanInterval()));
        // do not write an empty prefix to the config; unset it instead
        if (!Strings.isNullOrEmpty(cvsUpdateOptions.getStripPrefix()))
        {
            historyfile.setStripPrefix(cvsUpdateOptions.getStripPrefix());
        }
        else
        {
            if (historyfile.isSetStripPrefix())
            {
                historyfile.unsetStripPrefix();
            }
        }

        if (!Strings.isNullOrEmpty(cvsUpdateOptions.getPollInterval()))
        {
            cut.setPollPeriod(cvsUpdateOptions.getPollInterval());
        }
        else
        {
            if (cut.isSetPollPeriod())
            {
                cut.unsetPollPeriod();
            }
        }
    }

    /**
     * Copies the poll interval onto the given element and returns that same instance.
     */
    public static PolledUpdaterType setPolledUpdaterType(final PolledUpdateOptions polledUpdateOptions, final PolledUpdaterType put)
    {
        put.setPollPeriod(polledUpdateOptions.getPollInterval());
        return put;
    }

    /**
     * Wraps the element's poll period as it stands.
     */
    public static PolledUpdateOptions toPolledUpdateOptions(final PolledUpdaterType polled)
    {
        return new PolledUpdateOptions(polled.getPollPeriod());
    }

    /**
     * Expects the history file child to be present, because it is dereferenced without a check. A
     * missing poll period or strip prefix falls back to the matching value from
     * CvsUpdateOptions.DEFAULT. The full scan period and file are read as they stand.
     */
    public static CvsUpdateOptions toCvsUpdateOptions(final CvsUpdaterType cvs)
    {
        final String pollInterval = cvs.isSetPollPeriod() ? cvs.getPollPeriod() : CvsUpdateOptions.DEFAULT.getPollInterval();
        final String fullScanInterval = cvs.getHistoryfile().getFullScanPeriod();
        final String stripPrefix = cvs.getHistoryfile().isSetStripPrefix() ? cvs.getHistoryfile().getStripPrefix() : CvsUpdateOptions.DEFAULT.getStripPrefix();
        final String historyFile = cvs.getHistoryfile().getFile();
        return new CvsUpdateOptions(pollInterval, fullScanInterval, historyFile, stripPrefix);
    }

    /**
     * Creates new cvs and polled children on a fresh default updater, then fills each with the
     * matching options through the in-place setters.
     */
    public static DefaultUpdaterType toDefaultUpdaterType(final DefaultUpdateOptions updateSettings)
    {
        final DefaultUpdaterType defaultUpdater = DefaultUpdaterType.Factory.newInstance();
        setCvsUpdaterType(updateSettings.getCvsUpdateOptions(), defaultUpdater.addNewCvs());
        setPolledUpdaterType(updateSettings.getPolledUpdateOptions(), defaultUpdater.addNewPolled());
        return defaultUpdater;
    }

    /**
     * Reads both children back through the single-type converters. Both the cvs and polled
     * children must be present.
     */
    public static DefaultUpdateOptions toDefaultUpdateOptions(final DefaultUpdaterType updater)
    {
        return new DefaultUpdateOptions(toCvsUpdateOptions(updater.getCvs()), toPolledUpdateOptions(updater.getPolled()));
    }
}
