/*
 * Stores built-in groups and their memberships with Hibernate, always through the current session
 * from the provider. Lookups use criteria or HQL queries. Membership changes edit the group's
 * mapped user collection, which Hibernate writes out when the session flushes. Several methods
 * resolve the group by name first, so an unknown name gives null from getGroupByName and a
 * NullPointerException in the add, remove and list-users methods.
 */
package com.atlassian.fecru.user;

import com.evbevex.crucible.hibernate.CurrentSessionProvider;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Hibernate DAO implementation for BuiltInGroups
 */
@Repository
public class HibernateBuiltinGroupDAO implements BuiltinGroupDAO {

    private CurrentSessionProvider currentSessionProvider;

    @Autowired
    public void setCurrentSessionProvider(CurrentSessionProvider currentSessionProvider) {
        this.currentSessionProvider = currentSessionProvider;
    }

    private Session session() {
        return currentSessionProvider.currentSession();
    }

    @Override
    public boolean groupExists(String groupName) {
        // Counts the matching rows instead of loading the group.
        Number count = (Number) session()
                .createCriteria(BuiltinGroup.class)
                .add(Restrictions.eq("name", groupName))
                .setProjection(Projections.rowCount())
                .uniqueResult();
        return count.intValue() > 0;
    }

    @Override
    public BuiltinGroup addGroup(BuiltinGroup builtinGroup) {
        session().save(builtinGroup);
        return builtinGroup;
    }

    @Override
    public boolean deleteGroup(BuiltinGroup builtinGroup) {
        session().delete(builtinGroup);
        // Always reports true; a failure inside delete surfaces as an exception instead.
        return true;
    }

    @Override
    public void addUserToGroup(String groupName, User user) {
        BuiltinGroup builtinGroup = getGroupByName(groupName);
        builtinGroup.getUsers().add(user);
    }

    @Override
    public void removeUserFromGroup(String groupName, User user) {
        getGroupByName(groupName).getUsers().remove(user);
    }

    @Override
    public void removeUserFromAllGroups(User user) {
        // Finds the groups through the query by user id, then removes the user from each loaded
        // collection.
        List<BuiltinGroup> groupsForUser = listGroupsForUser(user);
        for (BuiltinGroup builtinGroup : groupsForUser) {
            builtinGroup.getUsers().remove(user);
        }
    }

    @Override
    public boolean isUserInGroup(String groupName, User user) {
        // Matches the member by username, whereas listGroupsForUser matches by id.
        Number count = (Number) session()
                .createQuery("select count(*) from BuiltinGroup g join g.users u where u.username = :username and g.name = :groupName")
                .setParameter("username", user.getUsername())
                .setParameter("groupName", groupName)
                .uniqueResult();
        return count.intValue() > 0;
    }

    @Override
    public List<BuiltinGroup> listGroups() {
        // Sorted by name with case ignored.
        return session()
                .createCriteria(BuiltinGroup.class)
                .addOrder(Order.asc("name").ignoreCase())
                .list();
    }

    @Override
    public List<String> listGroupNames() {
        return groupNames(listGroups());
    }

    @Override
    public List<BuiltinGroup> listGroupsForUser(User user) {
        // Marked cacheable, so repeat calls for the same user id can be served from Hibernate's
        // query cache when that cache is enabled.
        return session()
                .createQuery("select g from BuiltinGroup g join g.users u where u.id = :userId order by lower(g.name)")
                .setParameter("userId", user.getId())
                .setCacheable(true)
                .list();
    }

    @Override
    public List<String> listGroupNamesForUser(User user) {
        return groupNames(listGroupsForUser(user));
    }

    @Override
    public List<User> listUsersForGroup(String groupName) {
        // Copies the mapped collection, so changes to the returned list do not alter membership.
        // The order is the collection's own, unlike the sorted username query below.
        return Lists.newArrayList(getGroupByName(groupName).getUsers());
    }

    @Override
    public List<String> listUsernamesForGroup(String groupName) {
        return session()
                .createQuery("select u.username from BuiltinGroup g join g.users u where g.name = :groupName order by lower(u.username)")
                .setParameter("groupName", groupName)
                .list();
    }

    @Override
    public BuiltinGroup getGroupByName(String groupName) {
        // Returns null when no group has the name; more than one match makes uniqueResult throw.
        return (BuiltinGroup) session()
                .createCriteria(BuiltinGroup.class)
                .add(Restrictions.eq("name", groupName))
                .uniqueResult();
    }


    private static List<String> groupNames(List<BuiltinGroup> builtinGroups) {
        // Lists.transform gives a lazy view over the groups and maps each name on access rather
        // than building a new list.
        return Lists.transform(builtinGroups, new Function<BuiltinGroup, String>() {
            @Override
            public String apply(BuiltinGroup builtinGroup) {
                return builtinGroup.getName();
            }
        });
    }

}
