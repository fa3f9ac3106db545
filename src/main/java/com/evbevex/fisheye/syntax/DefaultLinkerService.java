/*
 * Spring component that builds a Linker by combining highlighters of the requested types. The
 * repository highlighter comes from the named repository's configuration, or from the application
 * default when no repository is named. Issue highlighters come from the LinkerFactory, and review
 * highlighters come from its crucible linker. Each public overload funnels into createLinker.
 */
package com.evbevex.fisheye.syntax;

import com.evbevex.crucible.revision.source.Source;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.rep.RepositoryHandle;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("linkerService")
public class DefaultLinkerService implements LinkerService {
    @Autowired
    private LinkerFactory linkerFactory;

    @Autowired
    private RepositoryManager repositoryManager;

    public Linker getLinker(Source source, String projectKey) {
        return getLinker(source, projectKey, Type.defaultLinkers());
    }

    public Linker getLinker(String repositoryName, String projectKey) {
        return getLinker(repositoryName, projectKey, Type.defaultLinkers());
    }

    public Linker getRepositoryLinker(String repositoryName) {
        return getLinker(repositoryName, null, Type.defaultLinkers());
    }

    public Linker getCrucibleLinker(String projectKey) {
        // Passes no repository, so the REPOSITORY type is not requested and an ISSUE highlighter
        // is added only if a project key is given.
        return getLinker((String) null, projectKey, Type.ISSUE, Type.REVIEW);
    }

    public Linker getDefaultLinker() {
        return getLinker((String) null, null, Type.defaultLinkers());
    }

    /**
     * A null source falls back to the name-based lookup with no repository; otherwise the source
     * supplies its own highlighter and name.
     */
    public Linker getLinker(Source source, String projectKey, Type... linkers) {
        if (source == null)
            return getLinker((String) null, projectKey, linkers);
        else
            return createLinker(source.getLinker(), source.getName(), projectKey, linkers);
    }

    /**
     * A named repository that the manager cannot find raises RepositoryNotFoundException instead
     * of falling back to the default.
     */
    public Linker getLinker(String repositoryName, String projectKey, Type... linkers) {
        Linker repositoryLinker;
        if (repositoryName != null) {
            RepositoryHandle rep = repositoryManager.getRepository(repositoryName);
            if (rep == null)
                throw new RepositoryNotFoundException(repositoryName, projectKey);
            else
                repositoryLinker = rep.getCfg().getLinker();
        } else
            repositoryLinker = AppConfig.getsConfig().getDefaultLinker();

        return createLinker(repositoryLinker, repositoryName, projectKey, linkers);
    }

    /**
     * Highlighters are added in the order the types are listed, and that order is kept in the
     * resulting Linker. ISSUE is skipped when both repository name and project key are null.
     */
    private Linker createLinker(Linker repositoryLinker, String repositoryName, String projectKey, Type... linkers) {
        Linker linker = new Linker();

        for (Type type : linkers) {
            switch (type) {
                case ISSUE:
                    if (repositoryName != null || projectKey != null) {
                        linker.addHighlighters(linkerFactory.getJiraLinker(repositoryName, projectKey));
                    }
                    break;
                case REPOSITORY:
                    linker.addHighlighters(repositoryLinker);
                    break;
                case REVIEW:
                    linker.addHighlighters(linkerFactory.getCrucibleLinker());
                    break;
            }
        }

        return linker;
    }
}
