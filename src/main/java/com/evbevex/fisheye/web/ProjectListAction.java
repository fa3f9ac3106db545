/*
 * Web action that lists the projects visible to the effective user, one page at a time, sorted by
 * project key or by default repository name. The framework injects the request and the sort and
 * direction parameters through the setters; execute then sorts the full visible list and keeps
 * only the slice for the current page. getNextSorts tells the view which direction each column
 * header should request next.
 */
package com.evbevex.fisheye.web;

import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.managers.SecureProjectManager;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.StringComparator;
import com.evbevex.fisheye.web.paging.PagingCalculator;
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
    /**
     * With no valid sort parameter, projects are ordered by key, ascending.
     */
    private SortType sortType = SortType.PROJECT_KEY;
    private boolean descending;

    @Resource
    private SecureProjectManager secureProjectManager;
    
    @Resource
    private EffectiveUserProvider userProvider;
    
    @RequireSecurityToken(false)
    public String execute() throws Exception {
        Principal principal = userProvider.getEffectivePrincipal();
        List<Project> allProjects = secureProjectManager.getVisibleProjects(principal);

        // The calculator is built from the full count, so its page bounds index into the whole
        // sorted list.
        pagingData = PagingCalculator.getPagingCalculator(request, allProjects.size());
        Collections.sort(allProjects, sortType.getComparator(descending));
        // subList gives a view of the already sorted list, so the page keeps that order.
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

    public void setSort(String sortType) {
        try {
            // Matching on the enum name ignores case, e.g. "repository" selects REPOSITORY; an
            // unknown or null value is only logged and the previous sort type stays.
            this.sortType = SortType.valueOf(sortType.toUpperCase(Locale.US));
        } catch (Exception e) {
            Logs.APP_LOG.debug("Unknown sortType for projectListAction", e);
        }
    }

    public void setD(String direction) {
        // Only the exact lower-case "desc" sorts descending; any other value, including null or
        // "DESC", gives ascending.
        descending = DESC.equals(direction);
    }

    public boolean isDescending() {
        return descending;
    }

    public Map<String, String> getNextSorts() {
        HashMap<String, String> nextSortsMap = new HashMap<String, String>(SortType.values().length);
        for (SortType sortType : SortType.values()) {
            // The active column flips its direction and every other column starts ascending; e.g.
            // when sorted by PROJECT_KEY ascending, PROJECT_KEY maps to desc and REPOSITORY to
            // asc.
            nextSortsMap.put(sortType.name(), this.sortType.equals(sortType) ? (descending ? ASC : DESC) : ASC);
        }
        return nextSortsMap;
    }

    public enum SortType {
        PROJECT_KEY(new Comparator<Project>() {
            public int compare(Project o1, Project o2) {
                return keyComparison(o1, o2);
            }
        }),

        REPOSITORY(new Comparator<Project>() {
            private Comparator<String> comparator = new StringComparator(true);

            public int compare(Project o1, Project o2) {
                int ret = comparator.compare(o1.getDefaultRepositoryName(), o2.getDefaultRepositoryName());
                // Projects with equal repository names fall back to key order.
                return ret == 0 ? keyComparison(o1, o2): ret;
            }
        });

        private Comparator<Project> natural;
        private Comparator<Project> reverse;

        SortType(Comparator<Project> natural) {
            this.natural = natural;
            // Each constant builds its reverse comparator once by negating the natural one, so
            // both directions break ties the same way.
            this.reverse = new Comparator<Project>() {
                public int compare(Project o1, Project o2) {
                    return -natural.compare(o1, o2);
                }
            };
        }

        public Comparator<Project> getComparator(boolean reverse) {
            return reverse ? this.reverse : natural;
        }

        private static int keyComparison(Project o1, Project o2) {
            return o1.getProjKey().compareTo(o2.getProjKey());
        }
    }
}
