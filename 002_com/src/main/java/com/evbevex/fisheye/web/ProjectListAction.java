/*
 * Serves a paged list of the projects the current principal may view. execute runs every project
 * through the view-permission check and sizes the pager from the filtered count. It then sorts the
 * whole list with the chosen comparator and slices out the current page. The sort setters are
 * filled from request parameters before execute runs, and getNextSorts tells the view which
 * direction each column header should request next.
 */
package com.evbevex.fisheye.web;

import com.atlassian.fecru.user.EffectiveUserProvider;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.managers.GroupManager;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.tags.ReviewUtil;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.StringComparator;
import com.evbevex.fisheye.web.paging.PagingCalculator;
import com.google.common.base.Predicate;
import com.opensymphony.webwork.interceptor.ServletRequestAware;
import com.opensymphony.xwork.ActionSupport;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

public class ProjectListAction extends ActionSupport implements ServletRequestAware {
    private static final String ASC = "asc";
    private static final String DESC = "desc";

    private HttpServletRequest request;

    private List<Project> projects;
    private PagingCalculator pagingData;
    private SortType sortType = SortType.PROJECT_KEY;
    private boolean descending;

    @Resource
    private UserManager userManager;
    @Resource
    private ProjectManager projectManager;
    @Resource
    private EffectiveUserProvider userProvider;

    public String execute() throws Exception {
        final Principal principal = userProvider.getEffectivePrincipal();
        // Adapts the user manager to the GroupManager interface, so the permission check can look
        // up the principal's groups by user name.
        final GroupManager groupManager = new GroupManager() {
            public List<String> getPrincipalGroups(Principal p) throws DbException {
                return userManager.getGroupsForUser(p.getUserName());
            }
        };
        List<Project> allProjects = projectManager.getProjects(new Predicate<Project>() {
            public boolean apply(Project project) {
                return ReviewUtil.principalCanDoProjectAction(principal, groupManager, UserActionManager.ACTION_VIEW, project);
            }
        });

        // The full filtered list is sorted before slicing, so each page follows the global order.
        // The page is a subList view of that sorted list.
        pagingData = PagingCalculator.getPagingCalculator(request, allProjects.size());
        Collections.sort(allProjects, sortType.getComparator(descending));
        projects = allProjects.subList(pagingData.getCurrentPageStart(), pagingData.getCurrentPageEnd());

        return SUCCESS;
    }

    public void setServletRequest(HttpServletRequest request) {
        this.request = request;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public List<Project> getProjects() {
        return projects;
    }

    public PagingCalculator getPagingCalculator() {
        return pagingData;
    }

    public String getSortType() {
        return sortType.name().toLowerCase(Locale.US);
    }

    /**
     * Matches enum names regardless of case, so 'repository' selects REPOSITORY. An unknown or
     * null value is logged at debug level and the previous sort stays, which is PROJECT_KEY by
     * default.
     */
    public void setSort(String sortType) {
        try {
            this.sortType = SortType.valueOf(sortType.toUpperCase(Locale.US));
        } catch (Exception e) {
            Logs.DEBUG_LOG.debug("Unknown sortType for projectListAction", e);
        }
    }

    /**
     * Only the exact string 'desc' selects descending; null or any other value means ascending.
     */
    public void setD(String direction) {
        this.descending = DESC.equals(direction);
    }

    public boolean isDescending() {
        return descending;
    }

    /**
     * Keys are the upper-case enum names, while getSortType returns lower case. The active column
     * gets the opposite of its current direction and every other column starts at 'asc'. For
     * example, PROJECT_KEY ascending gives PROJECT_KEY=desc and REPOSITORY=asc.
     */
    public Map<String, String> getNextSorts() {
        final Map<String, String> nextSortsMap = new HashMap<String, String>(SortType.values().length);
        for (SortType sortType : SortType.values()) {
            nextSortsMap.put(sortType.name(), this.sortType.equals(sortType) ? descending ? ASC : DESC : ASC);
        }
        return nextSortsMap;
    }

    public static enum SortType {
        PROJECT_KEY(new Comparator<Project>() {
            public int compare(Project o1, Project o2) {
                return keyComparison(o1, o2);
            }
        }),
        /**
         * Orders by default repository name using StringComparator(true). Ties fall back to the
         * project key, so projects that share a repository keep a fixed order.
         */
        REPOSITORY(new Comparator<Project>() {
            private Comparator<String> comparator = new StringComparator(true);

            public int compare(Project o1, Project o2) {
                int ret = comparator.compare(o1.getDefaultRepositoryName(), o2.getDefaultRepositoryName());
                return (ret == 0) ? keyComparison(o1, o2) : ret;
            }
        });

        private Comparator<Project> natural;
        private Comparator<Project> reverse;

        /**
         * Each constant holds its natural comparator and a reverse one that negates the natural
         * result.
         */
        private SortType(final Comparator<Project> natural) {
            this.natural = natural;

            this.reverse = new Comparator<Project>() {
                public int compare(Project o1, Project o2) {
                    return -natural.compare(o1, o2);
                }
            };
        }

        public Comparator<Project> getComparator(boolean reverse) {
            return reverse ? this.reverse : natural;
        }

        /**
         * Uses the natural ordering of the project keys; both sort types rely on it, one directly
         * and the other as a tie-breaker.
         */
        private static int keyComparison(Project o1, Project o2) {
            return o1.getProjKey().compareTo(o2.getProjKey());
        }
    }
}
