/*
 * Converts repository option settings between the server-side admin data types and the shared
 * client types, in both directions, using static methods only. The to...ClientType,
 * ...ToClientType and toCaseAware... methods read server objects and build new client objects, and
 * the ...ServerType methods and toGroups do the reverse. No state is shared and each call builds
 * new lists, so the methods can be called in any order. Only the tarball and commit-message client
 * conversions accept null and return null; the others iterate their input directly, so a null list
 * fails. The group conversion also reads every group known to the application's user manager.
 */
package com.atlassian.fecru.gwt.admin.server.repositories.defaults;

import com.atlassian.fecru.gwt.admin.shared.repositories.CommitMessageSyntaxSettings;
import com.atlassian.fecru.gwt.admin.shared.repositories.GroupPermission;
import com.atlassian.fecru.gwt.admin.shared.repositories.GroupPermissionsSettings;
import com.atlassian.fecru.gwt.admin.shared.repositories.HiddenDirsSettings;
import com.atlassian.fecru.gwt.admin.shared.repositories.TarballSettings;
import com.atlassian.fisheye.spi.admin.data.AdvancedLinker;
import com.atlassian.fisheye.spi.admin.data.CaseAwarePath;
import com.atlassian.fisheye.spi.admin.data.CaseAwarePathGlob;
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
 * Holds no fields; every member is a static conversion or the Access enum used by toGroups.
 */
public class RepositoryOptionsServerBuilder {
    /**
     * Tells toGroups which flag of a GroupPermission decides whether a group's name is collected.
     */
    public enum Access {
        READ, WRITE
    }

    /**
     * A null input gives null rather than a default object; otherwise the enabled flag and
     * max-file count are copied and the exclude list is converted element by element.
     */
    public static TarballSettings toTarballSettingsClientType(com.atlassian.fisheye.spi.admin.data.TarballSettings tarballSettings) {
        if (tarballSettings == null) {
            return null;
        }

        return new TarballSettings(
                tarballSettings.isEnabled(),
                tarballSettings.getMaxFiles(),
                excludeToClientType(tarballSettings.getExcludes())
        );
    }

    /**
     * Copies each glob pattern and its case-sensitivity flag into a new LinkedList in input order;
     * an empty input gives an empty list. The conversion is the same as in toCaseAwareGlobs.
     */
    public static List<com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePathGlob> globToClientType(List<CaseAwarePathGlob> allowExcludeGlobs) {
        List<com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePathGlob> includes = new LinkedList<com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePathGlob>();

        for (CaseAwarePathGlob include : allowExcludeGlobs) {
            includes.add(new com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePathGlob(
                    include.getGlob(),
                    include.isCaseSensitive()
            ));
        }

        return includes;
    }

    /**
     * Copies each path and its case-sensitivity flag into a new LinkedList in input order, the
     * same conversion as in toCaseAwarePaths.
     */
    public static List<com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePath> pathToClientType(List<CaseAwarePath> allowIncludePaths) {
        List<com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePath> excludes = new LinkedList<com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePath>();
        for (CaseAwarePath exclude : allowIncludePaths) {
            excludes.add(new com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePath(
                    exclude.getPath(),
                    exclude.isCaseSensitive()
            ));
        }

        return excludes;
    }

    private static List<TarballSettings.Exclude> excludeToClientType(List<com.atlassian.fisheye.spi.admin.data.TarballSettings.Exclude> excludeArray) {
        // The ArrayList is presized to the input length because exactly one client Exclude is
        // added per server Exclude.
        List<TarballSettings.Exclude> result = new ArrayList<TarballSettings.Exclude>(excludeArray.size());
        for (com.atlassian.fisheye.spi.admin.data.TarballSettings.Exclude exclude : excludeArray) {
            result.add(new TarballSettings.Exclude(
                    exclude.getDirectoryPath(),
                    exclude.isExcludeSubDirs()
            ));
        }
        return result;
    }

    /**
     * The hidden directories are copied as case-aware paths and wrapped in a single
     * HiddenDirsSettings holder.
     */
    public static HiddenDirsSettings toHiddenDirsClientType(List<CaseAwarePath> hiddenDirs) {
        List<com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePath> result = new LinkedList<com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePath>();
        for (CaseAwarePath hiddenDir : hiddenDirs) {
            result.add(new com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePath(hiddenDir.getPath(), hiddenDir.isCaseSensitive()));
        }
        return new HiddenDirsSettings(result);
    }

    public static List<com.atlassian.fecru.gwt.admin.shared.repositories.SimpleLinker> toSimpleLinkersClientType(List<SimpleLinker> simpleLinkers) {
        ArrayList<com.atlassian.fecru.gwt.admin.shared.repositories.SimpleLinker> linkers = new ArrayList<com.atlassian.fecru.gwt.admin.shared.repositories.SimpleLinker>();
        for (SimpleLinker linker : simpleLinkers) {
            // The server linker holds its regex as a compiled Pattern, so pattern() yields its
            // source text for the client; toSimpleLinkersServerType compiles that text again.
            linkers.add(new com.atlassian.fecru.gwt.admin.shared.repositories.SimpleLinker(linker.getDescription(), linker.getHref(), linker.getRegex().pattern()));
        }
        return linkers;
    }

    public static List<com.atlassian.fecru.gwt.admin.shared.repositories.AdvancedLinker> toAdvancedLinkersClientType(List<AdvancedLinker> advancedLinkers) {
        ArrayList<com.atlassian.fecru.gwt.admin.shared.repositories.AdvancedLinker> linkers = new ArrayList<com.atlassian.fecru.gwt.admin.shared.repositories.AdvancedLinker>();
        for (AdvancedLinker linker : advancedLinkers) {
            linkers.add(new com.atlassian.fecru.gwt.admin.shared.repositories.AdvancedLinker(linker.getDescription(), linker.getSyntaxDef()));
        }
        return linkers;
    }

    /**
     * Builds one GroupPermission for each group the user manager reports, not for each name in the
     * sets, so names that match no known group are dropped. Example: known groups dev and qa,
     * requiredGroups {dev}, requiredWriteGroups null gives dev(read true, write false), qa(read
     * false, write false) and enableWrites false. The DbException is declared for the group
     * lookup.
     */
    public static GroupPermissionsSettings toGroupsSecuritiesClientType(Set<String> requiredGroups, Set<String> requiredWriteGroups) throws DbException {
        List<GroupPermission> groups = new LinkedList<GroupPermission>();

        // A null write set means writes are switched off; the short-circuit in allowWrite then
        // keeps contains from being called on null.
        boolean enableWrites = requiredWriteGroups != null;

        for (GroupInfo groupName : AppConfig.getsConfig().getUserManager().getGroupInfos().values()) {
            groups.add(new GroupPermission(groupName.getName(),
                    /* allowRead => */ requiredGroups.contains(groupName.getName()),
                    /* allowWrite => */ enableWrites && requiredWriteGroups.contains(groupName.getName()))
            );
        }

        return new GroupPermissionsSettings(groups, enableWrites);
    }

    /**
     * Null gives null; PLAIN maps to PLAIN and every other server syntax type maps to WIKI,
     * together with the wiki start date.
     */
    public static CommitMessageSyntaxSettings toCommitMessageSyntaxSettingsClientType(com.atlassian.fisheye.spi.admin.data.CommitMessageSyntaxSettings settings) {
        if (settings == null) {
            return null;
        }

        return new CommitMessageSyntaxSettings(
                settings.getSyntaxType() == com.atlassian.fisheye.spi.admin.data.CommitMessageSyntaxSettings.SyntaxType.PLAIN ? CommitMessageSyntaxSettings.SyntaxType.PLAIN : CommitMessageSyntaxSettings.SyntaxType.WIKI,
                settings.getWikiSyntaxStartDate()
        );
    }

    public static List<com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePath> toCaseAwarePaths(List<CaseAwarePath> paths) {
        List<com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePath> result = new LinkedList<com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePath>();
        for (CaseAwarePath path : paths) {
            result.add(new com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePath(path.getPath(), path.isCaseSensitive()));
        }
        return result;
    }

    public static List<com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePathGlob> toCaseAwareGlobs(List<CaseAwarePathGlob> globs) {
        List<com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePathGlob> result = new LinkedList<com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePathGlob>();
        for (CaseAwarePathGlob glob : globs) {
            result.add(new com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePathGlob(glob.getGlob(), glob.isCaseSensitive()));
        }
        return result;
    }

    /**
     * Each regex string is compiled with Pattern.compile, which throws PatternSyntaxException on
     * invalid text and ends the whole conversion.
     */
    public static List<SimpleLinker> toSimpleLinkersServerType(List<com.atlassian.fecru.gwt.admin.shared.repositories.SimpleLinker> simpleLinkers) {
        List<SimpleLinker> result = new ArrayList<SimpleLinker>(simpleLinkers.size());
        for (com.atlassian.fecru.gwt.admin.shared.repositories.SimpleLinker simpleLinker : simpleLinkers) {
            SimpleLinker linker = new SimpleLinker(Pattern.compile(simpleLinker.getRegex()), simpleLinker.getHref());
            // The constructor takes only the pattern and href, so the description has to be set
            // afterwards.
            linker.setDescription(simpleLinker.getDescription());
            result.add(linker);
        }
        return result;
    }

    public static List<AdvancedLinker> toAdvancedLinkersServerType(List<com.atlassian.fecru.gwt.admin.shared.repositories.AdvancedLinker> advancedLinkers) {
        List<AdvancedLinker> result = new ArrayList<AdvancedLinker>(advancedLinkers.size());
        for (com.atlassian.fecru.gwt.admin.shared.repositories.AdvancedLinker advancedLinker : advancedLinkers) {
            // As with simple linkers, the description is not a constructor argument and is set
            // after construction.
            AdvancedLinker linker = new AdvancedLinker(advancedLinker.getSyntaxDef());
            linker.setDescription(advancedLinker.getDescription());
            result.add(linker);
        }
        return result;
    }

    /**
     * Unlike toTarballSettingsClientType this expects a non-null argument, since its fields and
     * exclude list are read directly.
     */
    public static com.atlassian.fisheye.spi.admin.data.TarballSettings toTarballSettingsServerType(TarballSettings tarballs) {
        com.atlassian.fisheye.spi.admin.data.TarballSettings result = new com.atlassian.fisheye.spi.admin.data.TarballSettings();
        result.setEnabled(tarballs.isEnabled());
        result.setMaxFiles(tarballs.getMaxFiles());

        List<com.atlassian.fisheye.spi.admin.data.TarballSettings.Exclude> excludes = new ArrayList<com.atlassian.fisheye.spi.admin.data.TarballSettings.Exclude>(tarballs.getExcludes().size());
        for (TarballSettings.Exclude exclude : tarballs.getExcludes()) {
            excludes.add(new com.atlassian.fisheye.spi.admin.data.TarballSettings.Exclude(exclude.getDirectoryPath(), exclude.isExcludeSubDirs()));
        }
        result.setExcludes(excludes);
        return result;
    }

    /**
     * Reverses the group part of toGroupsSecuritiesClientType by collecting the names whose flag
     * for the requested access is set. Example: dev(read, write) and qa(read only) give {dev, qa}
     * for READ and {dev} for WRITE. The HashSet drops duplicate names and keeps no order.
     */
    public static Set<String> toGroups(GroupPermissionsSettings groupPermissions, Access access) {
        Set<String> groups = new HashSet<String>();

        for (final GroupPermission permission : groupPermissions.getGroups()) {
            if ((access == Access.READ && permission.isAllowRead()) ||
                    (access == Access.WRITE && permission.isAllowWrite())) {
                groups.add(permission.getName());
            }
        }
        return groups;
    }

    /**
     * The result list is presized to the input and filled with one server CaseAwarePath per client
     * path, in input order.
     */
    public static List<CaseAwarePath> toCaseAwarePathsServerType(List<com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePath> paths) {
        List<CaseAwarePath> result = new ArrayList<CaseAwarePath>(paths.size());
        for (com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePath path : paths) {
            result.add(new CaseAwarePath(path.getPath(), path.isCaseSensitive()));
        }
        return result;
    }

    public static List<CaseAwarePathGlob> toCaseAwarePathGlobsServerType(List<com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePathGlob> pathGlobs) {
        List<CaseAwarePathGlob> result = new ArrayList<CaseAwarePathGlob>(pathGlobs.size());
        for (com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePathGlob pathGlob : pathGlobs) {
            result.add(new CaseAwarePathGlob(pathGlob.getGlob(), pathGlob.isCaseSensitive()));
        }
        return result;
    }

    /**
     * Mirrors toCommitMessageSyntaxSettingsClientType: PLAIN stays PLAIN and any other client type
     * becomes WIKI. There is no null check, so the argument must be non-null.
     */
    public static com.atlassian.fisheye.spi.admin.data.CommitMessageSyntaxSettings toCommitMessageSyntaxServerType(CommitMessageSyntaxSettings commitMessageSyntaxSettings) {
        return new com.atlassian.fisheye.spi.admin.data.CommitMessageSyntaxSettings(
                commitMessageSyntaxSettings.getSyntaxType() == CommitMessageSyntaxSettings.SyntaxType.PLAIN ? com.atlassian.fisheye.spi.admin.data.CommitMessageSyntaxSettings.SyntaxType.PLAIN : com.atlassian.fisheye.spi.admin.data.CommitMessageSyntaxSettings.SyntaxType.WIKI,
                commitMessageSyntaxSettings.getStartDate()
        );
    }
}
