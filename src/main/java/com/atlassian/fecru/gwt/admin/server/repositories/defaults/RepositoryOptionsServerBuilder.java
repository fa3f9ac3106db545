/*
 * Converts repository option settings between the server-side admin SPI data types and the shared
 * GWT client types, in both directions. Each static method takes one settings object or list and
 * builds new objects of the other side's type, copying field by field, and no method keeps state,
 * so they can be called in any order. Update options are dispatched on their runtime subclass,
 * recursing for the default options that wrap a CVS part and a polled part. Group permissions are
 * built from every group the application's user manager reports, with each one flagged by whether
 * it is in the required set.
 */
package com.atlassian.fecru.gwt.admin.server.repositories.defaults;

import com.atlassian.fecru.gwt.admin.shared.repositories.CommitMessageSyntaxSettings;
import com.atlassian.fecru.gwt.admin.shared.repositories.GroupPermission;
import com.atlassian.fecru.gwt.admin.shared.repositories.GroupPermissionsSettings;
import com.atlassian.fecru.gwt.admin.shared.repositories.HiddenDirsSettings;
import com.atlassian.fecru.gwt.admin.shared.repositories.TarballSettings;
import com.atlassian.fecru.gwt.admin.shared.repositories.UpdateOptions;
import com.atlassian.fisheye.spi.admin.data.AdvancedLinker;
import com.atlassian.fisheye.spi.admin.data.CaseAwarePath;
import com.atlassian.fisheye.spi.admin.data.CaseAwarePathGlob;
import com.atlassian.fisheye.spi.admin.data.CvsUpdateOptions;
import com.atlassian.fisheye.spi.admin.data.DefaultUpdateOptions;
import com.atlassian.fisheye.spi.admin.data.PolledUpdateOptions;
import com.atlassian.fisheye.spi.admin.data.SimpleLinker;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.GroupInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Holder of static conversions only; it has no fields, so nothing is shared between calls.
 */
public class RepositoryOptionsServerBuilder
{

    /**
     * A null input gives null so absent tarball settings pass through; otherwise the excludes list
     * must be non-null, because excludeToClientType iterates it directly.
     */
    public static TarballSettings toTarballSettingsClientType(com.atlassian.fisheye.spi.admin.data.TarballSettings tarballSettings)
    {
        if (tarballSettings == null)
        {
            return null;
        }
        return new TarballSettings(tarballSettings.isEnabled(), tarballSettings.getMaxFiles(), excludeToClientType(tarballSettings.getExcludes()));
    }

    /**
     * Copies each glob with its case-sensitivity flag into a new list in input order, so an empty
     * input gives an empty list; the result matches that of toCaseAwareGlobs.
     */
    public static List<com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePathGlob> globToClientType(List<com.atlassian.fisheye.spi.admin.data.CaseAwarePathGlob> allowExcludeGlobs)
    {
        List<com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePathGlob> includes = new LinkedList<com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePathGlob>();
        for (com.atlassian.fisheye.spi.admin.data.CaseAwarePathGlob include : allowExcludeGlobs)
        {
            includes.add(new com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePathGlob(include.getGlob(), include.isCaseSensitive()));
        }
        return includes;
    }

    /**
     * Builds the same list as toCaseAwarePaths: one new client path per input path, in input
     * order, keeping each case-sensitivity flag.
     */
    public static List<com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePath> pathToClientType(List<com.atlassian.fisheye.spi.admin.data.CaseAwarePath> allowIncludePaths)
    {
        List<com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePath> excludes = new LinkedList<com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePath>();
        for (com.atlassian.fisheye.spi.admin.data.CaseAwarePath exclude : allowIncludePaths)
        {
            excludes.add(new com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePath(exclude.getPath(), exclude.isCaseSensitive()));
        }
        return excludes;
    }

    /**
     * The result is pre-sized to the input size and keeps each directory path together with its
     * exclude-subdirectories flag, in input order.
     */
    private static List<TarballSettings.Exclude> excludeToClientType(final List<com.atlassian.fisheye.spi.admin.data.TarballSettings.Exclude> excludeArray)
    {
        final List<TarballSettings.Exclude> result = new ArrayList<TarballSettings.Exclude>(excludeArray.size());

        for (final com.atlassian.fisheye.spi.admin.data.TarballSettings.Exclude exclude : excludeArray)
        {
            result.add(new TarballSettings.Exclude(exclude.getDirectoryPath(), exclude.isExcludeSubDirs()));
        }

        return result;
    }

    /**
     * Converts each hidden directory like toCaseAwarePaths does, then wraps the list in a single
     * HiddenDirsSettings object.
     */
    public static HiddenDirsSettings toHiddenDirsClientType(List<com.atlassian.fisheye.spi.admin.data.CaseAwarePath> hiddenDirs)
    {
        List<com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePath> result = new LinkedList<com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePath>();
        for (com.atlassian.fisheye.spi.admin.data.CaseAwarePath hiddenDir : hiddenDirs)
        {
            result.add(new com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePath(hiddenDir.getPath(), hiddenDir.isCaseSensitive()));
        }
        return new HiddenDirsSettings(result);
    }

    /**
     * The regex reaches the client as its source text through Pattern.pattern(), which drops any
     * compile flags; toSimpleLinkersServerType recompiles that text with no flags, so only the
     * pattern text survives a round trip.
     */
    public static List<com.atlassian.fecru.gwt.admin.shared.repositories.SimpleLinker> toSimpleLinkersClientType(final List<com.atlassian.fisheye.spi.admin.data.SimpleLinker> simpleLinkers)
    {
        final ArrayList<com.atlassian.fecru.gwt.admin.shared.repositories.SimpleLinker> linkers = new ArrayList<com.atlassian.fecru.gwt.admin.shared.repositories.SimpleLinker>();
        for (final com.atlassian.fisheye.spi.admin.data.SimpleLinker linker : simpleLinkers)
        {
            linkers.add(new com.atlassian.fecru.gwt.admin.shared.repositories.SimpleLinker(linker.getDescription(), linker.getHref(), linker.getRegex().pattern()));
        }
        return linkers;
    }

    /**
     * Copies only the description and the syntax definition; the client type gets no other linker
     * state.
     */
    public static List<com.atlassian.fecru.gwt.admin.shared.repositories.AdvancedLinker> toAdvancedLinkersClientType(final List<com.atlassian.fisheye.spi.admin.data.AdvancedLinker> advancedLinkers)
    {
        final ArrayList<com.atlassian.fecru.gwt.admin.shared.repositories.AdvancedLinker> linkers = new ArrayList<com.atlassian.fecru.gwt.admin.shared.repositories.AdvancedLinker>();
        for (final com.atlassian.fisheye.spi.admin.data.AdvancedLinker linker : advancedLinkers)
        {
            linkers.add(new com.atlassian.fecru.gwt.admin.shared.repositories.AdvancedLinker(linker.getDescription(), linker.getSyntaxDef()));
        }
        return linkers;
    }

    /**
     * Every known group appears in the result, not only the required ones: for known groups {dev,
     * qa} and requiredGroups {qa, ops}, the result is [dev:false, qa:true], and ops is dropped
     * because the user manager does not list it. The list order follows the user manager's map
     * iteration order. Any DbException from the calls is passed on to the caller.
     */
    public static GroupPermissionsSettings toGroupsSecuritiesClientType(final Set<String> requiredGroups) throws DbException
    {
        final List<GroupPermission> groups = new LinkedList<GroupPermission>();
        for (final GroupInfo groupName : AppConfig.getsConfig().getUserManager().getGroupInfos().values())
        {
            // The flag set here is read back by toGroups as the allow-read permission, so
            // toGroups(this result) gives the required groups that the user manager knows.
            groups.add(new GroupPermission(groupName.getName(), requiredGroups.contains(groupName.getName())));
        }
        return new GroupPermissionsSettings(groups);
    }

    /**
     * A null input gives null.
     */
    public static CommitMessageSyntaxSettings toCommitMessageSyntaxSettingsClientType(com.atlassian.fisheye.spi.admin.data.CommitMessageSyntaxSettings settings)
    {
        if (settings == null)
        {
            return null;
        }
        // Only PLAIN maps to PLAIN; any other server syntax type becomes WIKI. The wiki start date
        // is copied unchanged.
        return new CommitMessageSyntaxSettings(
                (settings.getSyntaxType() == com.atlassian.fisheye.spi.admin.data.CommitMessageSyntaxSettings.SyntaxType.PLAIN ?
                        CommitMessageSyntaxSettings.SyntaxType.PLAIN : CommitMessageSyntaxSettings.SyntaxType.WIKI),
                settings.getWikiSyntaxStartDate()
        );
    }


    /**
     * Copies each path and its case flag into a new list in input order; an empty input gives an
     * empty list.
     */
    public static List<com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePath> toCaseAwarePaths(List<com.atlassian.fisheye.spi.admin.data.CaseAwarePath> paths)
    {
        List<com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePath> result = new LinkedList<com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePath>();
        for (com.atlassian.fisheye.spi.admin.data.CaseAwarePath path : paths)
        {
            result.add(new com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePath(path.getPath(), path.isCaseSensitive()));
        }
        return result;
    }

    /**
     * Copies each glob and its case flag into a new list in input order; an empty input gives an
     * empty list.
     */
    public static List<com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePathGlob> toCaseAwareGlobs(List<com.atlassian.fisheye.spi.admin.data.CaseAwarePathGlob> globs)
    {
        List<com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePathGlob> result = new LinkedList<com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePathGlob>();
        for (com.atlassian.fisheye.spi.admin.data.CaseAwarePathGlob glob : globs)
        {
            result.add(new com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePathGlob(glob.getGlob(), glob.isCaseSensitive()));
        }
        return result;
    }

    /**
     * Each regex is compiled here, so invalid pattern text throws PatternSyntaxException and no
     * list is returned at all, even if earlier linkers were valid.
     */
    public static List<SimpleLinker> toSimpleLinkersServerType(List<com.atlassian.fecru.gwt.admin.shared.repositories.SimpleLinker> simpleLinkers)
    {
        final List<SimpleLinker> result = new ArrayList<SimpleLinker>(simpleLinkers.size());
        for (final com.atlassian.fecru.gwt.admin.shared.repositories.SimpleLinker simpleLinker : simpleLinkers)
        {
            final SimpleLinker linker = new SimpleLinker(Pattern.compile(simpleLinker.getRegex()), simpleLinker.getHref());
            // The constructor takes only the pattern and href, so the description has to be set
            // separately.
            linker.setDescription(simpleLinker.getDescription());
            result.add(linker);
        }
        return result;
    }

    /**
     * The description is set after construction because the constructor accepts only the syntax
     * definition.
     */
    public static List<AdvancedLinker> toAdvancedLinkersServerType(final List<com.atlassian.fecru.gwt.admin.shared.repositories.AdvancedLinker> advancedLinkers)
    {
        final List<AdvancedLinker> result = new ArrayList<AdvancedLinker>(advancedLinkers.size());
        for (final com.atlassian.fecru.gwt.admin.shared.repositories.AdvancedLinker advancedLinker : advancedLinkers)
        {
            final AdvancedLinker linker = new AdvancedLinker(advancedLinker.getSyntaxDef());
            linker.setDescription(advancedLinker.getDescription());
            result.add(linker);
        }
        return result;
    }

    /**
     * Unlike toTarballSettingsClientType, this has no null check, so tarballs and its excludes
     * list must be non-null.
     */
    public static com.atlassian.fisheye.spi.admin.data.TarballSettings toTarballSettingsServerType(TarballSettings tarballs)
    {
        final com.atlassian.fisheye.spi.admin.data.TarballSettings result = new com.atlassian.fisheye.spi.admin.data.TarballSettings();
        result.setEnabled(tarballs.isEnabled());
        result.setMaxFiles(tarballs.getMaxFiles());

        // Pre-sized to the client excludes and filled in the same order, keeping each path with
        // its subdirectory flag.
        final List<com.atlassian.fisheye.spi.admin.data.TarballSettings.Exclude> excludes =
                new ArrayList<com.atlassian.fisheye.spi.admin.data.TarballSettings.Exclude>(tarballs.getExcludes().size());
        for (final TarballSettings.Exclude exclude : tarballs.getExcludes())
        {
            excludes.add(new com.atlassian.fisheye.spi.admin.data.TarballSettings.Exclude(exclude.getDirectoryPath(), exclude.isExcludeSubDirs()));
        }
        result.setExcludes(excludes);
        return result;
    }

    /**
     * Keeps the names of groups marked allow-read. Because the result is a HashSet, order is lost
     * and duplicate names collapse: [dev:true, qa:false, dev:true] gives {dev}.
     */
    public static Set<String> toGroups(final GroupPermissionsSettings groupPermissions)
    {
        final Set<String> groups = new HashSet<String>();
        for (final GroupPermission permission : groupPermissions.getGroups())
        {
            if (permission.isAllowRead())
            {
                groups.add(permission.getName());
            }
        }
        return groups;
    }

    /**
     * Builds a pre-sized server list with each path and its case flag, in input order.
     */
    public static List<CaseAwarePath> toCaseAwarePathsServerType(List<com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePath> paths)
    {
        final List<CaseAwarePath> result = new ArrayList<CaseAwarePath>(paths.size());
        for (final com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePath path : paths)
        {
            result.add(new CaseAwarePath(path.getPath(), path.isCaseSensitive()));
        }
        return result;
    }

    /**
     * Builds a pre-sized server list with each glob and its case flag, in input order.
     */
    public static List<CaseAwarePathGlob> toCaseAwarePathGlobsServerType(List<com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePathGlob> pathGlobs)
    {
        final List<CaseAwarePathGlob> result = new ArrayList<CaseAwarePathGlob>(pathGlobs.size());
        for (final com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePathGlob pathGlob : pathGlobs)
        {
            result.add(new CaseAwarePathGlob(pathGlob.getGlob(), pathGlob.isCaseSensitive()));
        }
        return result;
    }

    /**
     * There is no null check, so the argument must be non-null. As in the client direction, only
     * PLAIN stays PLAIN and any other type becomes WIKI. The client start date fills the server's
     * wiki start date.
     */
    public static com.atlassian.fisheye.spi.admin.data.CommitMessageSyntaxSettings toCommitMessageSyntaxServerType(
            final CommitMessageSyntaxSettings commitMessageSyntaxSettings)
    {
        return new com.atlassian.fisheye.spi.admin.data.CommitMessageSyntaxSettings(
                commitMessageSyntaxSettings.getSyntaxType() == CommitMessageSyntaxSettings.SyntaxType.PLAIN ?
                        com.atlassian.fisheye.spi.admin.data.CommitMessageSyntaxSettings.SyntaxType.PLAIN :
                        com.atlassian.fisheye.spi.admin.data.CommitMessageSyntaxSettings.SyntaxType.WIKI,
                commitMessageSyntaxSettings.getStartDate()
        );
    }

    /**
     * The type checks run in this order, and the first match wins. A null or unrecognised subclass
     * falls through every check and returns null.
     */
    public static UpdateOptions toUpdateOptionsClientType(com.atlassian.fisheye.spi.admin.data.UpdateOptions updateOptions)
    {
        if (updateOptions instanceof CvsUpdateOptions)
        {
            CvsUpdateOptions cvs = (CvsUpdateOptions) updateOptions;
            // The two sides order their constructor arguments differently: the client takes
            // history file, full-scan interval, strip prefix, poll interval, while the server
            // constructor in toUpdateOptionsServerType takes poll interval, full-scan interval,
            // history file, strip prefix.
            return new com.atlassian.fecru.gwt.admin.shared.repositories.CvsUpdateOptions(cvs.getHistoryFile(), cvs.getFullScanInterval(), cvs.getStripPrefix(), cvs.getPollInterval());
        }
        else if (updateOptions instanceof PolledUpdateOptions)
        {
            PolledUpdateOptions polled = (PolledUpdateOptions) updateOptions;
            return new com.atlassian.fecru.gwt.admin.shared.repositories.PolledUpdateOptions(polled.getPollInterval());
        }
        else if (updateOptions instanceof DefaultUpdateOptions)
        {
            DefaultUpdateOptions defaultUpdateOptions = (DefaultUpdateOptions) updateOptions;
            // Each wrapped part is converted by recursion. A null part comes back as null, and
            // casting null succeeds, so the default options then hold a null part instead of
            // failing.
            return new com.atlassian.fecru.gwt.admin.shared.repositories.DefaultUpdateOptions(
                    (com.atlassian.fecru.gwt.admin.shared.repositories.CvsUpdateOptions) toUpdateOptionsClientType(defaultUpdateOptions.getCvsUpdateOptions()),
                    (com.atlassian.fecru.gwt.admin.shared.repositories.PolledUpdateOptions) toUpdateOptionsClientType(defaultUpdateOptions.getPolledUpdateOptions()));
        }
        // Reached for null input or for any subclass not tested above.
        return null;
    }

    /**
     * Mirrors toUpdateOptionsClientType with the same order of checks. A null or unrecognised
     * subclass returns null.
     */
    public static com.atlassian.fisheye.spi.admin.data.UpdateOptions toUpdateOptionsServerType(UpdateOptions updateOptions)
    {
        if (updateOptions instanceof com.atlassian.fecru.gwt.admin.shared.repositories.CvsUpdateOptions)
        {
            com.atlassian.fecru.gwt.admin.shared.repositories.CvsUpdateOptions options = (com.atlassian.fecru.gwt.admin.shared.repositories.CvsUpdateOptions) updateOptions;
            // The arguments are reordered to fit the server constructor's order (poll interval,
            // full-scan interval, history file, strip prefix).
            return new CvsUpdateOptions(options.getPollInterval(), options.getFullScanInterval(), options.getHistoryFile(), options.getStripPrefix());
        }
        else if (updateOptions instanceof com.atlassian.fecru.gwt.admin.shared.repositories.PolledUpdateOptions)
        {
            com.atlassian.fecru.gwt.admin.shared.repositories.PolledUpdateOptions options = (com.atlassian.fecru.gwt.admin.shared.repositories.PolledUpdateOptions) updateOptions;
            return new PolledUpdateOptions(options.getPollInterval());
        }
        else if (updateOptions instanceof com.atlassian.fecru.gwt.admin.shared.repositories.DefaultUpdateOptions)
        {
            com.atlassian.fecru.gwt.admin.shared.repositories.DefaultUpdateOptions options = (com.atlassian.fecru.gwt.admin.shared.repositories.DefaultUpdateOptions) updateOptions;
            // Both parts go through this same method, so a null part stays null inside the new
            // default options.
            return new DefaultUpdateOptions(
                    (CvsUpdateOptions) toUpdateOptionsServerType(options.getCvsUpdateOptions()),
                    (PolledUpdateOptions) toUpdateOptionsServerType(options.getPolledUpdateOptions())
            );
        }
        // Reached for null input or for any client subclass not tested above.
        return null;
    }

}
