package com.evbevex.fisheye.svn;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config1.SvnSymbolicRuleType;
import com.evbevex.fisheye.config1.SvnSymbolicType;
import com.evbevex.fisheye.rep.LogicalPathMatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Finds the trunk, branch and tag folders ("containers") of a Subversion repository from the
 * repository's symbolic rules. A rule's regex is matched at the start of a path (with or without
 * a leading '/'); the matched part is the container, its name and logical root come from the rule's
 * name and logical templates, where ${n} (or \n) stands for the regex's group n. The logical path
 * of a file is its container's logical root followed by its path inside the container, so the
 * same file on trunk, on a branch and in a tag shares one logical path.
 * Without symbolic settings, and with auto-rules on, the usual trunk, branches/NAME and tags/NAME
 * folders are found at any depth.
 */
public class SvnLogicalPathMatcher implements LogicalPathMatcher {

    private static final String TRUNK = "trunk";
    private static final String BRANCH = "branch";
    private static final String TAG = "tag";

    private static final Rule[] AUTO_RULES = {
        new Rule(TRUNK, Pattern.compile("^/?((?:.*?/)?)trunk(?=/|$)"), "trunk", "${1}"),
        new Rule(BRANCH, Pattern.compile("^/?((?:.*?/)?)branches/([^/]+)"), "${2}", "${1}"),
        new Rule(TAG, Pattern.compile("^/?((?:.*?/)?)tags/([^/]+)"), "${2}", "${1}"),
    };

    private final List<Rule> rules = new ArrayList<Rule>();

    /**
     * The usual layout, found at any depth.
     */
    public SvnLogicalPathMatcher() {
        addAutoRules();
    }

    /**
     * Trunk rules are tried first, then branch and then tag rules, each in the order given.
     */
    public SvnLogicalPathMatcher(SvnSymbolicType symbolic) throws ConfigException {
        if (symbolic == null) {
            addAutoRules();
            return;
        }
        addRules(TRUNK, symbolic.getTrunkArray());
        addRules(BRANCH, symbolic.getBranchArray());
        addRules(TAG, symbolic.getTagArray());
        if (symbolic.isSetAutoRules() && symbolic.getAutoRules()) {
            addAutoRules();
        }
    }

    private void addAutoRules() {
        for (Rule rule : AUTO_RULES) {
            rules.add(rule);
        }
    }

    private void addRules(String kind, SvnSymbolicRuleType[] ruleTypes) throws ConfigException {
        for (SvnSymbolicRuleType ruleType : ruleTypes) {
            String regex = ruleType.getRegex();
            try {
                rules.add(new Rule(kind, Pattern.compile(regex.startsWith("^") ? regex : "^" + regex), ruleType.getName(), ruleType.getLogical()));
            } catch (PatternSyntaxException e) {
                throw new ConfigException("Invalid " + kind + " regex '" + regex + "': " + e.getDescription());
            }
        }
    }

    /**
     * The container holding a path, null when no rule matches.
     */
    private Match match(Path path) {
        String p = path.getPath();
        for (Rule rule : rules) {
            Matcher matcher = rule.regex.matcher(p);
            if (!matcher.find()) {
                matcher = rule.regex.matcher("/" + p);
                if (!matcher.find()) {
                    continue;
                }
                // the leading '/' is not part of the path
                return new Match(rule, matcher, p, Math.max(0, matcher.end() - 1));
            }
            return new Match(rule, matcher, p, matcher.end());
        }
        return null;
    }

    /**
     * Paths outside any container are their own logical paths.
     */
    public Path getLogicalPath(Path physicalPath) {
        Match match = match(physicalPath);
        if (match == null) {
            return physicalPath;
        }
        return join(match.logical, match.tail);
    }

    /**
     * The path inside its container; the whole path outside any container.
     */
    public Path getLogicalTail(Path physicalPath) {
        Match match = match(physicalPath);
        return match == null ? physicalPath : new Path(match.tail);
    }

    /**
     * "trunk:", "branch:" or "tag:" followed by the container's physical path; "root:" outside any
     * container.
     */
    public String getContainerId(Path physicalPath) {
        Match match = match(physicalPath);
        return match == null ? "root:" : match.rule.kind + ":" + match.root;
    }

    /**
     * The container's folder; the repository root outside any container.
     */
    public Path getPhysicalRoot(Path physicalPath) {
        Match match = match(physicalPath);
        return match == null ? Path.ROOT : new Path(match.root);
    }

    public boolean isTag(Path physicalPath) {
        return getTag(physicalPath) != null;
    }

    /**
     * The path is a tag's folder itself.
     */
    public boolean isTagRoot(Path physicalPath) {
        Match match = match(physicalPath);
        return match != null && TAG.equals(match.rule.kind) && match.tail.length() == 0;
    }

    public String getTag(Path physicalPath) {
        return getName(physicalPath, TAG);
    }

    /**
     * The tag folder holding the path, null when the path is not in a tag.
     */
    public Path getTagRoot(Path physicalPath) {
        Match match = match(physicalPath);
        return match != null && TAG.equals(match.rule.kind) ? new Path(match.root) : null;
    }

    public boolean isBranch(Path physicalPath) {
        return getBranch(physicalPath) != null;
    }

    public String getBranch(Path physicalPath) {
        return getName(physicalPath, BRANCH);
    }

    public String getTrunk(Path physicalPath) {
        return getName(physicalPath, TRUNK);
    }

    /**
     * The name of the branch or trunk holding the path, null in a tag; outside any container the
     * path is trunk-like and on "trunk".
     */
    public String getEffectiveBranch(Path physicalPath) {
        Match match = match(physicalPath);
        return match == null ? TRUNK : TAG.equals(match.rule.kind) ? null : match.name;
    }

    private String getName(Path physicalPath, String kind) {
        Match match = match(physicalPath);
        return match != null && kind.equals(match.rule.kind) ? match.name : null;
    }

    private static Path join(String root, String tail) {
        if (root.length() == 0) {
            return tail.length() == 0 ? Path.ROOT : new Path(tail);
        }
        return new Path(tail.length() == 0 ? root : root + "/" + tail);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SvnLogicalPathMatcher && rules.equals(((SvnLogicalPathMatcher) o).rules);
    }

    @Override
    public int hashCode() {
        return rules.hashCode();
    }

    private static final class Rule {
        final String kind;
        final Pattern regex;
        final String name;
        final String logical;

        Rule(String kind, Pattern regex, String name, String logical) {
            this.kind = kind;
            this.regex = regex;
            this.name = name;
            this.logical = logical;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Rule)) {
                return false;
            }
            Rule r = (Rule) o;
            return kind.equals(r.kind) && regex.pattern().equals(r.regex.pattern()) && name.equals(r.name) && logical.equals(r.logical);
        }

        @Override
        public int hashCode() {
            return regex.pattern().hashCode();
        }
    }

    private static final class Match {
        final Rule rule;
        final String root;
        final String tail;
        final String name;
        final String logical;

        Match(Rule rule, Matcher matcher, String path, int end) {
            this.rule = rule;
            this.root = trimSlashes(path.substring(0, Math.min(end, path.length())));
            this.tail = trimSlashes(path.substring(Math.min(end, path.length())));
            this.name = expand(rule.name, matcher);
            this.logical = trimSlashes(expand(rule.logical, matcher));
        }

        private static String expand(String template, Matcher matcher) {
            StringBuilder sb = new StringBuilder();
            int i = 0;
            while (i < template.length()) {
                char c = template.charAt(i);
                int group = -1;
                int next = i + 1;
                if (c == '$' && i + 1 < template.length() && template.charAt(i + 1) == '{') {
                    int close = template.indexOf('}', i);
                    if (close != -1) {
                        group = parseGroup(template.substring(i + 2, close));
                        next = close + 1;
                    }
                } else if (c == '\\' && i + 1 < template.length() && Character.isDigit(template.charAt(i + 1))) {
                    group = template.charAt(i + 1) - '0';
                    next = i + 2;
                }
                if (group >= 0 && group <= matcher.groupCount()) {
                    String value = matcher.group(group);
                    sb.append(value == null ? "" : value);
                    i = next;
                } else {
                    sb.append(c);
                    i++;
                }
            }
            return sb.toString();
        }

        private static int parseGroup(String s) {
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        private static String trimSlashes(String s) {
            int start = 0;
            int end = s.length();
            while (start < end && s.charAt(start) == '/') {
                start++;
            }
            while (end > start && s.charAt(end - 1) == '/') {
                end--;
            }
            return s.substring(start, end);
        }
    }
}
