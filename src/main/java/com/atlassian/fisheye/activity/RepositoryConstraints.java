/*
 * Records, per repository, whether an activity search takes the whole repository, excludes it, or
 * is limited to certain committers and paths, plus a separate set of user names. Each repository's
 * RepositoryConstraint is created on first mention. After that it changes only through this
 * class's add, include and exclude methods, because its mutators are private. The committer, path
 * and user getters return immutable copies. getConstraints and getReps return live views of the
 * map.
 */
package com.atlassian.fisheye.activity;

import com.evbevex.fisheye.Path;
import com.google.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * <p>All constraints for every repository</p>
 *
 */
public class RepositoryConstraints {

    private final Map<String, RepositoryConstraint> constraints = new HashMap<String,RepositoryConstraint>();
    private final Set<String> users = new HashSet<String>();

    public RepositoryConstraints(){}

    public void addCommitter(String repName, String committer) {
        getOrCreateConstraint(repName).addCommitter(committer);
    }

    public void addUser(String userName) {
        users.add(userName);
    }

    public Set<String> getUsers() {
        return ImmutableSet.copyOf(users);
    }

    public void includeRepository(String repName) {
        getOrCreateConstraint(repName).includeWholeRepository();
    }

    public void excludeRepository(String repName) {
        getOrCreateConstraint(repName).excludeWholeRepository();
    }

    public void addPath(String repName, String path) {
        getOrCreateConstraint(repName).addPath(new Path(path));
    }

    public boolean isIncludeWholeRepository(String repName) {
        RepositoryConstraint constraint = constraints.get(repName);
        return constraint != null && constraint.isIncludeWholeRepository();
    }

    /**
     * Any repository mention, even an exclude-only one, makes this non-empty.
     */
    public boolean isEmpty() {
        return constraints.isEmpty() && users.isEmpty();
    }

    public Iterable<RepositoryConstraint> getConstraints() {
        return constraints.values();
    }

    public Set<String> getReps() {
        return constraints.keySet();
    }

    public RepositoryConstraint getConstraintsForRep(String rep) {
        return constraints.get(rep);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    private RepositoryConstraint getOrCreateConstraint(String repName) {
        RepositoryConstraint constraint = constraints.get(repName);
        if(constraint == null) {
            constraint = new RepositoryConstraint(repName);
            constraints.put(repName, constraint);
        }
        return constraint;
    }

    public static class RepositoryConstraint {
        private String rep;
        private boolean includeWholeRep = false;
        /**
         * A new constraint starts as excluded, but getOrCreateConstraint is only called by methods
         * that call a mutator on the result right away, so this default is always replaced at
         * once.
         */
        private boolean excludeWholeRep = true;
        private final Set<String> committers = new HashSet<String>();
        private final Set<Path> paths = new HashSet<Path>();

        private RepositoryConstraint(String rep) {
            this.rep = rep;
        }

        /**
         * A committer puts the repository into restricted mode by clearing both whole-repository
         * flags; a later include or exclude drops the committers again.
         */
        private RepositoryConstraint addCommitter(String committer) {
            committers.add(committer);
            this.includeWholeRep = false;
            this.excludeWholeRep = false;
            return this;
        }

        /**
         * Keeps the path set minimal. A new path under an existing one is ignored, and existing
         * paths under the new one are removed before it is added. For example, if isAncestor
         * counts /a as an ancestor of /a/b and /a/c, adding /a to {/a/b, /a/c} leaves {/a}, and
         * adding /a/d after that changes nothing.
         */
        private RepositoryConstraint addPath(Path newPath) {
            Iterator<Path> i = paths.iterator();
            while(i.hasNext()) {
                Path current = i.next();
                if(current.isAncestor(newPath)) {
                    // the current path covers this new one
                    return this;
                } else if(newPath.isAncestor(current)) {
                    // the new path covers this path, so this one whould be replaced by the new one
                    i.remove();
                }
            }
            paths.add(newPath);
            this.includeWholeRep = false;
            this.excludeWholeRep = false;
            return this;
        }

        /**
         * Include and exclude both wipe the committers and paths, so the last whole-repository
         * call wins over earlier restrictions.
         */
        private RepositoryConstraint includeWholeRepository() {
            this.includeWholeRep = true;
            this.excludeWholeRep = false;
            this.committers.clear();
            this.paths.clear();
            return this;
        }

        private RepositoryConstraint excludeWholeRepository() {
            this.includeWholeRep = false;
            this.excludeWholeRep = true;
            this.committers.clear();
            this.paths.clear();
            return this;
        }

        public String getRepository() {
            return rep;
        }

        public boolean isIncludeWholeRepository() {
            return includeWholeRep;
        }

        public boolean isExcludeWholeRepository() {
            return excludeWholeRep;
        }

        public Set<String> getCommitters() {
            return ImmutableSet.copyOf(committers);
        }

        public Set<Path> getPaths() {
            return ImmutableSet.copyOf(paths);
        }

        @Override
        public String toString() {
            return ToStringBuilder.reflectionToString(this);
        }
    }
}
