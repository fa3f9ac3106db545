/*
 * Declares access to permission schemes, addressed by int id or by name, and to the principals
 * associated with a scheme in five kinds. Users, groups and review roles use
 * NamedPrincipalAssociationData, while the LoggedUsers and AnonymousUsers calls use
 * PrincipalAssociationData. Each kind has a search that takes a criteria object and a PageRequest
 * and returns a Page, plus add and delete calls that return a boolean. Whole schemes are created
 * from data, copied under a new name, renamed or deleted, each addressed by name.
 */
package com.atlassian.crucible.spi.services;

import com.atlassian.crucible.spi.data.NamedPrincipalAssociationData;
import com.atlassian.crucible.spi.data.PermissionSchemeData;
import com.atlassian.crucible.spi.data.PrincipalAssociationData;
import com.atlassian.fecru.page.Page;
import com.atlassian.fecru.page.PageRequest;

/**
 * Permission schemes and their principal associations.
 */
public interface PermissionSchemeService {
    /**
     * getName takes a primitive int, while getId returns a boxed Integer for the reverse lookup
     * from name to id.
     */
    String getName(int id);

    Integer getId(String name);

    /**
     * The criteria's filterPredicate keeps schemes whose name contains its text, ignoring case; a
     * null text keeps every scheme, so new PermissionSchemeSearchCriteria(null) lists them all
     * page by page.
     */
    Page<PermissionSchemeData> searchPermissionSchemes(PermissionSchemeSearchCriteria permissionSchemeSearchCriteria,
            PageRequest pageRequest);

    PermissionSchemeData findByName(String name);

    /**
     * NamedPrincipalAssociationSearchCriteria matches on the association's name, ignoring case,
     * and also on an equal action when its action is not null; the same criteria type serves the
     * group and role searches below.
     */
    Page<NamedPrincipalAssociationData> searchUsersPrincipalAssociation(String permissionSchemeName,
            NamedPrincipalAssociationSearchCriteria namedPrincipalAssociationSearchCriteria, PageRequest pageRequest);

    boolean addPermissionSchemeUser(String permissionSchemeName,
            NamedPrincipalAssociationData principalAssociationData);

    boolean deletePermissionSchemeUser(String permissionSchemeName,
            NamedPrincipalAssociationData namedPrincipalAssociationData);

    Page<NamedPrincipalAssociationData> searchGroupsPrincipalAssociation(String permissionSchemeName,
            NamedPrincipalAssociationSearchCriteria namedPrincipalAssociationSearchCriteria, PageRequest pageRequest);

    boolean addPermissionSchemeGroup(String permissionSchemeName,
            NamedPrincipalAssociationData principalAssociationData);

    boolean deletePermissionSchemeGroup(String permissionSchemeName,
            NamedPrincipalAssociationData principalAssociationData);

    Page<NamedPrincipalAssociationData> searchRolesPrincipalAssociation(String permissionSchemeName,
            NamedPrincipalAssociationSearchCriteria namedPrincipalAssociationSearchCriteria, PageRequest pageRequest);

    boolean addPermissionSchemeReviewRole(String permissionSchemeName,
            NamedPrincipalAssociationData principalAssociationData);

    boolean deletePermissionSchemeRole(String permissionSchemeName,
            NamedPrincipalAssociationData principalAssociationData);

    /**
     * PrincipalAssociationSearchCriteria filters on action alone, since its predicate reads only
     * getAction; a null action keeps every association.
     */
    Page<PrincipalAssociationData> searchLoggedUsersPrincipalAssociation(String permissionSchemeName,
            PrincipalAssociationSearchCriteria principalAssociationSearchCriteria, PageRequest pageRequest);

    boolean addPermissionSchemeLoggedUsers(String permissionSchemeName,
            PrincipalAssociationData principalAssociationData);

    boolean deletePermissionSchemeLoggedUsers(String permissionSchemeName,
            PrincipalAssociationData principalAssociationData);

    Page<PrincipalAssociationData> searchAnonymousUsersPrincipalAssociation(String permissionSchemeName,
            PrincipalAssociationSearchCriteria principalAssociationSearchCriteria, PageRequest pageRequest);

    boolean addPermissionSchemeAnonymousUsers(String permissionSchemeName,
            PrincipalAssociationData principalAssociationData);

    boolean deletePermissionSchemeAnonymousUsersLoggedUsers(String permissionSchemeName,
            PrincipalAssociationData principalAssociationData);

    void create(PermissionSchemeData permissionSchemeData);

    /**
     * The name of the scheme to copy comes first and the new scheme's name second.
     */
    void createFrom(String copyFromPermissionSchemeName, String newPermissionSchemeName);

    void rename(String oldName, String newName);

    void delete(String name);
}
