/*
 * Builds Linker objects that turn matching text into link regions, mostly by generating syntaxdef
 * text and parsing it with SyntaxDefinition.parse. Entity-link linkers are built on demand by
 * buildJiraLinker for each repository and project key pair and held in a cache. The whole cache is
 * cleared when an event arrives from the applinks event package, since the constructor registers
 * this instance with the EventPublisher. A single crucible linker is built lazily under a lock and
 * can be reset. The static helpers build linkers and syntax definitions from linker-defs
 * configuration, the global default linker and url.def.
 */
package com.evbevex.fisheye.syntax;

import com.atlassian.applinks.api.EntityLink;
import com.atlassian.applinks.api.EntityLinkService;
import com.atlassian.applinks.api.application.jira.JiraProjectEntityType;
import com.atlassian.crucible.fisheye.CrucibleProjectHighlighter;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fisheye.web.NavBuilder;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config.SyntaxDefinitions;
import com.evbevex.fisheye.config1.LinkerSimpleType;
import com.evbevex.fisheye.config1.LinkerType;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.util.StringUtil;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.collect.Iterables;

import java.io.Reader;
import java.io.StringReader;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Creates linkers
 */
@Component("linkerFactory")
public class LinkerFactory {
    /**
     * These values are written into each generated region's "type" property, and
     * getPopupLinkSpanClass maps them back to span classes.
     */
    public static final String JIRA_LINK = "jiralink";
    public static final String CRU_LINK = "crulink";

    private EntityLinkService entityLinkService;
    private ProjectManager projectManager;
    private RepositoryManager repositoryManager;
    private CrucibleProjectHighlighter crucibleProjectHighlighter;

    /**
     * No size or expiry limit is set, so entries live until clearJiraLinkerCache. A missing key is
     * built by buildJiraLinker on first get, and Guava does not cache a failed load, so the next
     * get tries again.
     */
    private final Cache<LinkerKey,Linker> jiraLinkerCache = CacheBuilder.newBuilder().build(new CacheLoader<LinkerKey, Linker>() {
        @Override
        public Linker load(LinkerKey key) throws Exception {
            return buildJiraLinker(key);
        }
    });

    /**
     * Guards crucibleLinker, where null means the linker is rebuilt on the next getCrucibleLinker
     * call.
     */
    private final Object crucibleLinkerLock = new Object();
    private Linker crucibleLinker;

    /**
     * The key for the Jira linker cache.
     */
    private static class LinkerKey
    {
        private String projectKey;
        private String repoName;

        private LinkerKey(String repoName, String projectKey)
        {
            this.projectKey = projectKey;
            this.repoName = repoName;
        }

        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            LinkerKey linkerKey = (LinkerKey) o;

            if (projectKey != null ? !projectKey.equals(linkerKey.projectKey) : linkerKey.projectKey != null)
                return false;
            if (repoName != null ? !repoName.equals(linkerKey.repoName) : linkerKey.repoName != null) return false;

            return true;
        }

        public int hashCode()
        {
            int result = (projectKey != null ? projectKey.hashCode() : 0);
            result = 31 * result + (repoName != null ? repoName.hashCode() : 0);
            return result;
        }
    }

    @Autowired
    public LinkerFactory(EntityLinkService entityLinkService, ProjectManager projectManager, RepositoryManager repositoryManager, CrucibleProjectHighlighter crucibleProjectHighlighter, EventPublisher eventPublisher)
    {
        this.entityLinkService = entityLinkService;
        this.projectManager = projectManager;
        this.repositoryManager = repositoryManager;
        this.crucibleProjectHighlighter = crucibleProjectHighlighter;
        // Registration is what lets notifyEvent receive events and clear the cache.
        eventPublisher.register(this);
    }

    /**
     * A checked failure while building, delivered as an ExecutionException, is logged and returns
     * Linker.NO_OP; that result is not stored.
     */
    public Linker getJiraLinker(String repName, String cruProjectKey) {
        try
        {
            return jiraLinkerCache.get(new LinkerKey(repName, cruProjectKey));
        }
        catch (ExecutionException e)
        {
            Logs.APP_LOG.error("Got exception building linkers", e);
            return Linker.NO_OP;
        }
    }

    /**
     * Merges the entity links of the repository and of the project into one set, so a link that
     * appears on both is kept once. A missing repository or project only logs a warning and adds
     * nothing. With both keys null the set stays empty and the result is an empty Linker.
     */
    private Linker buildJiraLinker(LinkerKey linkerKey)
    {
        Set<EntityLink> linkedProjects = new HashSet<EntityLink>();
        if (linkerKey.repoName != null)
        {
            RepositoryHandle handle = repositoryManager.getRepository(linkerKey.repoName);
            if (handle == null)
            {
                Logs.APP_LOG.warn("Failed to get Repository handle for repository " + linkerKey.repoName);
            }
            else
            {
                final Iterable<EntityLink> entityLinks = entityLinkService.getEntityLinks(handle, JiraProjectEntityType.class);
                Iterables.addAll(linkedProjects, entityLinks);
            }
        }
        if (linkerKey.projectKey != null)
        {
            Project project = projectManager.getProjectByKey(linkerKey.projectKey);
            if (project == null)
            {
                Logs.APP_LOG.warn("Failed to get Project for project key " + linkerKey.projectKey);
            }
            else
            {
                final Iterable<EntityLink> jiraLinks = entityLinkService.getEntityLinks(project, JiraProjectEntityType.class);
                Iterables.addAll(linkedProjects, jiraLinks);
            }
        }
        return generateJiraSyntaxDef(linkedProjects);
    }

    /**
     * Returns null for regions of any other type.
     */
    public static String getPopupLinkSpanClass(Region r)
    {
        if (JIRA_LINK.equals(r.getPropertyValue("type")))
            return "jira-hover-trigger";
        if (CRU_LINK.equals(r.getPropertyValue("type")))
            return "crulinkspan";
        return null;
    }


    /**
     * Builds a new linker from the given linker-defs configuration, followed by the configured default linker.
     * @param repLinker the linker-defs configuration, may be null
     * @return the linker
     */
    public Linker createRepositoryLinker(LinkerType repLinker) {
        // The repository's own definitions are added before the configured default linker's
        // highlighters, and a null repLinker adds only the defaults.
        Linker linker = new Linker();

        if (repLinker != null) {
            linker.addHighlighter(LinkerFactory.createSyntaxDefForLinkerDef(repLinker));
        }

        com.evbevex.fisheye.config.RootConfig conf = AppConfig.getsConfig();
        linker.addHighlighters(conf.getDefaultLinker());
        return linker;
    }

    /**
     * Get a cached linker, holding the Crucible project highlighter when Crucible is enabled and not in test mode
     * @return the crucible linker, never null
     */
    public Linker getCrucibleLinker()
    {
        // Built once and then reused. Outside crucible mode, or in test mode, the cached linker
        // has no highlighters until clearCrucibleLinkerCache forces a rebuild.
        synchronized(crucibleLinkerLock) {
            if (crucibleLinker == null) {
                crucibleLinker = new Linker();
                if (AppConfig.isCrucible() && !AppConfig.isTestMode()) {
                    crucibleLinker.addHighlighter(crucibleProjectHighlighter);
                }
            }
            return crucibleLinker;
        }
    }

    /**
     * Creates a default Repository linker from the given linker-defs, followed by the url.def syntax definition
     * if one is available.
     *
     * @param defaults the repositories defaults
     * @param syntaxDefinitions the system wide syntax definitions
     * @return a new linker based on the repository configuration
     */
    public static Linker createDefaultRepositoryLinker(LinkerType defaults, SyntaxDefinitions syntaxDefinitions)
    {
        // defaults is dereferenced when its arrays are read, so it must not be null;
        // syntaxDefinitions may be null.
        Linker defaultLinker = new Linker();
        SyntaxDefinition repDefaultsLinker = LinkerFactory.createSyntaxDefForLinkerDef(defaults);
        defaultLinker.addHighlighter(repDefaultsLinker);

        if (syntaxDefinitions != null)
        {
            SyntaxDefinition url = syntaxDefinitions.getByFileName("url.def");
            if (url != null)
            {
                defaultLinker.addHighlighter(url);
            }
        }
        return defaultLinker;
    }

    /** clears the crucible linker cache */
    public void clearCrucibleLinkerCache()
    {
        synchronized(crucibleLinkerLock) {
            this.crucibleLinker = null;
        }
    }

    @EventListener
    public void notifyEvent(Object event)
    {
        // Matching is done on the package-name prefix, so events from subpackages also clear the
        // whole cache; all other events are ignored.
        if (event.getClass().getPackage().getName().startsWith("com.atlassian.applinks.api.event"))
        {
            clearJiraLinkerCache();
        }
    }

    /** Clears the Jira linker cache */
    public void clearJiraLinkerCache()
    {
        jiraLinkerCache.invalidateAll();
    }

    /**
     * Appends the given rule as a bugid comment formatter rule.
     */
    public static void appendCommentFormatterRules(StringBuilder buf, String re, String href) {
        appendCommentFormatterRules(buf, re, href, "bugid", "");
    }

    /**
     * Slashes in the regex are escaped because the rule is delimited by slashes, and quotes in the
     * href are escaped because it sits in a quoted string. For example, re "BUG-(\d+)" with href
     * "/b?id=${1}" and type "bugid" yields /BUG-(\d+)/ : { region {, then href="/b?id=${1}";
     * type=bugid; bugid="${1}"; and finally }}. Whatever the rule, the type property is always
     * bound to group 1.
     */
    public static void appendCommentFormatterRules(StringBuilder buf, String re, String href, String type, String subMatchRef) {
        re = StringUtil.replace(re, "/", "\\/");
        href = StringUtil.replace(href, "\"", "\\\"");
        buf.append("/").append(re).append("/ : { region ").append(subMatchRef + "{\n");
        buf.append("href=\"").append(href).append("\";\n");
        buf.append("type=").append(type).append(";\n");
        buf.append(type).append("=\"${1}\";\n");
        buf.append("}}\n");
    }

    /**
     * Each key is escaped with Pattern.quote and the keys are joined as alternatives. The issue
     * key must follow either the start of the text or a character that is neither a word character
     * nor a hyphen. For keys ["AB"], "see ab-12" matches with group 1 "ab-12" because matching
     * ignores case, while "XAB-12" and "-AB-12" do not match. Both the region and the href use
     * group 1.
     */
    private static void appendCommentJiraFormatterRules(StringBuilder buf, String url, String[] projectKeys) {
        StringBuilder regexp = new StringBuilder();
        regexp.append("(?i)(?:[^-\\w]|^)((");
        String sep = "";
        for (String key : projectKeys) {
            regexp.append(sep).append(Pattern.quote(key));
            sep = "|";
        }
        regexp.append(")-\\d{1,9})");

        appendCommentFormatterRules(buf, regexp.toString(), url + "/browse/${1}", JIRA_LINK, "${1}");
    }

    /**
     * Each simple entry becomes one rule, and each advanced entry's syntaxdef text is copied in
     * verbatim. An empty configuration, or any parse error, returns PASS_THRU; the errors are
     * logged as warnings and the full input at debug level.
     */
    private static SyntaxDefinition createSyntaxDefForLinkerDef(LinkerType linkerDef) {
        StringBuilder buf = new StringBuilder("syntaxdef commentparser {\n");

        boolean foundSomething = false;

        for (int i = 0; i < linkerDef.sizeOfSimpleArray(); i++) {
            LinkerSimpleType child = linkerDef.getSimpleArray(i);
            foundSomething = true;
            String re = child.getRegex();
            String href = child.getHref();
            appendCommentFormatterRules(buf, re, href);
        }
        for (int i = 0; i < linkerDef.sizeOfAdvancedArray(); i++) {
            String child = linkerDef.getAdvancedArray(i).getSyntaxdef();
            foundSomething = true;
            buf.append(child).append("\n");
        }
        buf.append("}\n");
        if (!foundSomething) {
            return SyntaxDefinition.PASS_THRU;
        }
        Reader in = new StringReader(buf.toString());
        List<String> errors = new LinkedList<String>();
        SyntaxDefinition sd = SyntaxDefinition.parse(in, errors);
        if (errors.isEmpty()) {
            return sd;
        }
        Logs.APP_LOG.warn("errors parsing comment formatter");
        Logs.APP_LOG.debug("errors parsing comment formatter, input was:\n" + buf);
        for (String error : errors) {
            Logs.APP_LOG.warn(error);
        }

        return SyntaxDefinition.PASS_THRU;
    }

    /**
     * Adds one rule per entity link, built from that link's display URL and project key; an empty
     * collection returns a linker with no highlighters. A parse error throws a RuntimeException
     * instead of falling back to a pass-through definition.
     */
    public static Linker generateJiraSyntaxDef(Collection<EntityLink> jiraProjects) {
        Linker linker = new Linker();

        if (jiraProjects.isEmpty()) {
            return linker;
        }

        StringBuilder sb = new StringBuilder("syntaxdef JiraProjectKeySyntaxDef {\n");
        for (EntityLink linkedJiraProject : jiraProjects)
        {
            appendCommentJiraFormatterRules(sb,
                linkedJiraProject.getApplicationLink().getDisplayUrl().toASCIIString(),
                new String[] {linkedJiraProject.getKey()});
        }
        sb.append("}\n");

        Reader in = new StringReader(sb.toString());
        List<String> errors = new LinkedList<String>();
        SyntaxDefinition sd = SyntaxDefinition.parse(in, errors);

        if (!errors.isEmpty()) {
            Logs.APP_LOG.error("errors parsing mapped generated JIRA linker syntaxdef:\n" + sb);
            for (String error : errors) {
                Logs.APP_LOG.warn(error);
            }
            throw new RuntimeException("Error parsing mapped generated JIRA linker syntaxdef - see Error log for details");
        }
        linker.addHighlighter(sd);

        return linker;
    }

    /**
     * Matches keys of 1 to 50 letters or underscores, case-insensitively, and links each match
     * through the site URL's jira-issue action instead of through configured entity links. Like
     * generateJiraSyntaxDef, it throws on a parse error.
     */
    public static SyntaxDefinition generateAllJiraIssueSyntaxDef() {
        StringBuilder sb = new StringBuilder("syntaxdef JiraProjectKeySyntaxDef {\n");

        LinkerFactory.appendCommentFormatterRules(sb, "(?i)(?:[^-\\w]|^)(([A-Z_]{1,50})-\\d{1,9})",
                NavBuilder.getSiteUrl() + "/action/jira-issue.do?key=${1}",
                LinkerFactory.JIRA_LINK, "${1}");
        sb.append("}\n");

        Reader in = new StringReader(sb.toString());
        List<String> errors = new LinkedList<String>();
        SyntaxDefinition sd = SyntaxDefinition.parse(in, errors);

        if (!errors.isEmpty()) {
            Logs.APP_LOG.error("errors parsing generated JIRA proxy linker syntaxdef:\n" + sb);
            for (String error : errors) {
                Logs.APP_LOG.warn(error);
            }
            throw new RuntimeException("Error parsing generated JIRA proxy linker syntaxdef - see Error log for details");
        }

        return sd;
    }
}
