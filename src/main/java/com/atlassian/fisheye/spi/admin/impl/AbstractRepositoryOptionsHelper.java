/*
 * Maps a repository's admin options between the admin SPI data objects (linkers, security flags,
 * required groups, watches, changeset discussions, allow paths, hidden directories, tarball,
 * properties, commit message syntax) and the config1 XML elements that hold them. Getters fetch
 * the element with attach false, convert what it holds and return new objects. Setters convert the
 * whole input and then replace the element's contents, so lists are written as a whole and never
 * merged. Subclasses decide where the elements live and what attach does; within this class, true
 * is passed only on the way to a write.
 */
package com.atlassian.fisheye.spi.admin.impl;

import com.atlassian.fisheye.spi.admin.data.AdvancedLinker;
import com.atlassian.fisheye.spi.admin.data.CaseAwarePath;
import com.atlassian.fisheye.spi.admin.data.CaseAwarePathGlob;
import com.atlassian.fisheye.spi.admin.data.CommitMessageSyntaxSettings;
import com.atlassian.fisheye.spi.admin.data.SimpleLinker;
import com.atlassian.fisheye.spi.admin.data.TarballSettings;
import com.evbevex.fisheye.config1.AllowType;
import com.evbevex.fisheye.config1.ChangesetDiscussionsSettingsType;
import com.evbevex.fisheye.config1.CommitMessageSyntaxType;
import com.evbevex.fisheye.config1.GroupListType;
import com.evbevex.fisheye.config1.GroupType;
import com.evbevex.fisheye.config1.HideDirType;
import com.evbevex.fisheye.config1.LinkerAdvancedType;
import com.evbevex.fisheye.config1.LinkerSimpleType;
import com.evbevex.fisheye.config1.LinkerType;
import com.evbevex.fisheye.config1.PropertiesType;
import com.evbevex.fisheye.config1.PropertyType;
import com.evbevex.fisheye.config1.RepSecurityType;
import com.evbevex.fisheye.config1.TarballType;
import com.evbevex.fisheye.config1.WatchType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractRepositoryOptionsHelper {
    /**
     * Setters pass true and write into what comes back, so for them it must be the element held in
     * the config; getters pass false and only read it.
     */
    protected abstract LinkerType getLinkerType(boolean attach);

    public List<SimpleLinker> getSimpleLinkers() {
        List<SimpleLinker> result = new ArrayList<SimpleLinker>();
        // The list keeps the order of the element's simple linkers; an element with none gives an
        // empty list.
        for (LinkerSimpleType type : getLinkerType(false).getSimpleArray()) {
            result.add(AdminSpiUtil.toSimpleLinker(type));
        }
        return result;
    }

    public void setSimpleLinkers(List<SimpleLinker> linkers) {
        // Every linker is converted before the element is fetched, so if a conversion throws, the
        // stored simple linkers stay as they were.
        LinkerSimpleType[] types = new LinkerSimpleType[linkers.size()];
        for (int i = 0; i < linkers.size(); i++) {
            types[i] = AdminSpiUtil.toLinkerSimpleType(linkers.get(i));
        }
        LinkerType linkerType = getLinkerType(true);
        // Replaces the whole simple array, so an empty list leaves no simple linkers; the advanced
        // linkers are not touched.
        linkerType.setSimpleArray(types);
    }

    public List<AdvancedLinker> getAdvancedLinkers() {
        List<AdvancedLinker> result = new ArrayList<AdvancedLinker>();
        for (LinkerAdvancedType type : getLinkerType(false).getAdvancedArray()) {
            result.add(AdminSpiUtil.toAdvancedLinker(type));
        }
        return result;
    }

    public void setAdvancedLinkers(List<AdvancedLinker> linkers) {
        LinkerAdvancedType[] types = new LinkerAdvancedType[linkers.size()];
        for (int i = 0; i < linkers.size(); i++) {
            types[i] = AdminSpiUtil.toLinkerAdvancedType(linkers.get(i));
        }
        LinkerType linkerType = getLinkerType(true);
        linkerType.setAdvancedArray(types);
    }

    /**
     * Setting the linker lists only changes the config element; this is the step that makes them
     * take effect.
     */
    public abstract void updateLinkers();

    /**
     * Getters pass false; setters pass true so the flag they set lands in the stored config.
     */
    protected abstract RepSecurityType getRepSecurityType(boolean attach);

    public boolean isAllowAnon() {
        return getRepSecurityType(false).getAllowAnon();
    }

    public boolean isAllowAnonWrite() {
        return getRepSecurityType(false).getAllowAnonWrite();
    }

    public boolean isAllowLoggedUsers() {
        return getRepSecurityType(false).getAllowLoggedIn();
    }

    public boolean isAllowLoggedUsersWrite() {
        return getRepSecurityType(false).getAllowLoggedInWrite();
    }

    /**
     * Each security setter changes one flag and leaves the other three as stored.
     */
    public void setAllowAnon(boolean allow) {
        getRepSecurityType(true).setAllowAnon(allow);
    }

    public void setAllowAnonWrite(boolean allow) {
        getRepSecurityType(true).setAllowAnonWrite(allow);
    }

    public void setAllowLoggedUsers(boolean allow) {
        getRepSecurityType(true).setAllowLoggedIn(allow);
    }

    public void setAllowLoggedUsersWrite(boolean allow) {
        getRepSecurityType(true).setAllowLoggedInWrite(allow);
    }

    protected abstract GroupListType getGroupsListType(boolean attach);

    protected abstract GroupListType getGroupsWriteListType(boolean attach);

    public Set<String> getRequiredGroups() {
        return extractGroupNames(getGroupsListType(false));
    }

    public Set<String> getRequiredWriteGroups() {
        return extractGroupNames(getGroupsWriteListType(false));
    }

    /**
     * Collects the names into a HashSet, so duplicate names in the config collapse to one and the
     * stored order is lost.
     */
    private Set<String> extractGroupNames(GroupListType list) {
        Set<String> groups = new HashSet<String>();
        // A missing list reads as no groups: the result is an empty set, not null.
        if (list != null) {
            for (GroupType groupType : list.getGroupArray()) {
                groups.add(groupType.getName());
            }
        }
        return groups;
    }

    /**
     * Replaces the whole required-group list with one group element per name; an empty set leaves
     * the list empty.
     */
    public void setRequiredGroups(Set<String> groups) {
        getGroupsListType(true).setGroupArray(extractGroupTypes(groups));
    }

    public void setRequiredWriteGroups(Set<String> groups) {
        getGroupsWriteListType(true).setGroupArray(extractGroupTypes(groups));
    }

    /**
     * Builds new group elements, one per name, in the set's iteration order; each holds only its
     * name.
     */
    private GroupType[] extractGroupTypes(Set<String> groups) {
        List<GroupType> groupTypes = new ArrayList<GroupType>(groups.size());
        for (String group : groups) {
            GroupType groupType = GroupType.Factory.newInstance();
            groupType.setName(group);
            groupTypes.add(groupType);
        }
        return groupTypes.toArray(new GroupType[groupTypes.size()]);
    }

    /**
     * Watches and changeset discussions each hold one enabled flag, read with attach false and
     * written with attach true.
     */
    protected abstract WatchType getWatchType(boolean attach);

    public boolean isWatchesEnabled() {
        return getWatchType(false).getEnabled();
    }

    public void setWatchesEnabled(boolean enable) {
        getWatchType(true).setEnabled(enable);
    }

    protected abstract ChangesetDiscussionsSettingsType getChangesetDiscussionsType(boolean attach);

    public boolean isChangesetDiscussionsEnabled() {
        return getChangesetDiscussionsType(false).getEnabled();
    }

    public void setChangesetDiscussionEnabled(boolean enable) {
        getChangesetDiscussionsType(true).setEnabled(enable);
    }

    protected abstract AllowType getAllowType(boolean attach);

    /**
     * Include paths come back in their stored order; exclude globs below are read the same way.
     */
    public List<CaseAwarePath> getAllowIncludePaths() {
        List<CaseAwarePath> result = new ArrayList<CaseAwarePath>();
        for (AllowType.Include includeType : getAllowType(false).getIncludeArray()) {
            result.add(AdminSpiUtil.toCaseAwarePath(includeType));
        }
        return result;
    }

    /**
     * Converts every path first and then replaces all include entries; the exclude entries are
     * untouched, and setAllowExcludeGlobs does the reverse.
     */
    public void setAllowIncludePaths(List<CaseAwarePath> includePaths) {
        AllowType.Include[] types = new AllowType.Include[includePaths.size()];
        for (int i = 0; i < includePaths.size(); i++) {
            types[i] = AdminSpiUtil.toAllowIncludeType(includePaths.get(i));
        }
        getAllowType(true).setIncludeArray(types);
    }

    public List<CaseAwarePathGlob> getAllowExcludeGlobs() {
        List<CaseAwarePathGlob> result = new ArrayList<CaseAwarePathGlob>();
        for (AllowType.Exclude excludeType : getAllowType(false).getExcludeArray()) {
            result.add(AdminSpiUtil.toPathGlob(excludeType));
        }
        return result;
    }

    public void setAllowExcludeGlobs(List<CaseAwarePathGlob> excludeGlobs) {
        AllowType.Exclude[] types = new AllowType.Exclude[excludeGlobs.size()];
        for (int i = 0; i < excludeGlobs.size(); i++) {
            types[i] = AdminSpiUtil.toAllowExcludeType(excludeGlobs.get(i));
        }
        getAllowType(true).setExcludeArray(types);
    }

    /**
     * Hidden directories take no attach flag: the subclass gives the array directly and takes a
     * whole new one back.
     */
    protected abstract HideDirType[] getHideDirTypeArray();

    protected abstract void setHideDirTypeArray(HideDirType[] types);

    public List<CaseAwarePath> getHiddenDirectories() {
        List<CaseAwarePath> result = new ArrayList<CaseAwarePath>();
        for (HideDirType hideDirType : getHideDirTypeArray()) {
            result.add(AdminSpiUtil.toCaseAwarePath(hideDirType));
        }
        return result;
    }

    public void setHiddenDirectories(List<CaseAwarePath> dirs) {
        HideDirType[] types = new HideDirType[dirs.size()];
        for (int i = 0; i < dirs.size(); i++) {
            types[i] = AdminSpiUtil.toHideDirType(dirs.get(i));
        }
        // Hands over the full array, so the stored hidden directories become exactly the given
        // list.
        setHideDirTypeArray(types);
    }

    protected abstract TarballType getTarballType(boolean attach);

    protected abstract void setTarballType(TarballType tarballType);

    /**
     * The tarball settings are converted as one object, read with attach false.
     */
    public TarballSettings getTarballSettings() {
        return AdminSpiUtil.toTarballSettings(getTarballType(false));
    }

    /**
     * Builds a new tarball element and hands it to the subclass to store, instead of editing the
     * existing one in place.
     */
    public void setTarballSettings(TarballSettings tarballSettings) {
        setTarballType(AdminSpiUtil.toTarballType(tarballSettings));
    }

    protected abstract PropertiesType getPropertiesType(boolean attach);

    /**
     * If two stored properties share a name, the later one in the array wins, since each put
     * overwrites the earlier value.
     */
    public Map<String, String> getProperties() {
        Map<String, String> result = new HashMap<String, String>();
        for (PropertyType property : getPropertiesType(false).getPropertyArray()) {
            result.put(property.getName(), property.getValue());
        }
        return result;
    }

    /**
     * Builds one property element per map entry, in the map's iteration order.
     */
    public void setProperties(Map<String, String> properties) {
        List<PropertyType> props = new ArrayList<PropertyType>(properties.size());
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            PropertyType prop = PropertyType.Factory.newInstance();
            prop.setName(entry.getKey());
            prop.setValue(entry.getValue());
            props.add(prop);
        }
        // Fetches the element with attach true only after all entries are built, then replaces
        // every stored property, so names absent from the map are removed.
        getPropertiesType(true).setPropertyArray(props.toArray(new PropertyType[props.size()]));
    }

    /**
     * Public, unlike the other element accessors; the settings are read through it with attach
     * false.
     */
    public abstract CommitMessageSyntaxType getCommitMessageSyntaxType(boolean attach);

    public CommitMessageSyntaxSettings getCommitMessageSyntaxSettings() {
        return AdminSpiUtil.toCommitMessageSyntaxSettings(getCommitMessageSyntaxType(false));
    }

    /**
     * Like the tarball, the commit message syntax is written as a newly built element passed to
     * setCommitMessageSyntaxType, not edited in place.
     */
    public void setCommitMessageSyntaxSettings(CommitMessageSyntaxSettings commitMessageSyntaxSettings) {
        setCommitMessageSyntaxType(AdminSpiUtil.toCommitMessageSyntaxType(commitMessageSyntaxSettings));
    }

    protected abstract void setCommitMessageSyntaxType(CommitMessageSyntaxType commitMessageSyntaxType);
}
