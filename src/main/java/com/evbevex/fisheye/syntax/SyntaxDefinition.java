/*
 * Reads the syntax definition language into a tree of contexts and rules. parse loads the whole
 * Reader into memory, then the nested Parser walks it once by position, building each context's
 * rules and nested contexts; context references are resolved only after the tree is complete. Each
 * problem goes into the caller's error list with the line it was found on, and any new entry makes
 * parse return null. The Parser's position and line counter are the only state its methods share;
 * word, expect and value skip spaces and comments first, so their callers need not.
 */
package com.evbevex.fisheye.syntax;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A named set of rules that finds regions in text (syntax highlighting, links), read from the
 * syntax definition language:
 *
 * <pre>
 * syntaxdef NAME {
 *   /REGEX/FLAGS : ACTION          a rule; FLAGS may be i (ignore case)
 *   "STRING" : ACTION              a rule matching the string as is
 *   context NAME { RULES }         a context that actions can enter
 * }
 * ACTION is one ITEM, or { ITEM ... }, where ITEM is one of
 *   region { KEY=VALUE; ... }      a region over the match (over the text up to the end of an
 *                                  entered context)
 *   region ${N} { KEY=VALUE; ... } a region over group N of the match
 *   context NAME                   enter the context after the match
 *   exit                           leave the current context after the match
 *   predicate "CLASS"              the match counts only if this MatchPredicate accepts it
 * </pre>
 *
 * VALUEs are words or "quoted strings" (\" and \\ escape), and may refer to groups as ${N}; inside a
 * /REGEX/, \/ stands for /. Comments run from # to the end of the line.
 */
public class SyntaxDefinition extends ContextDefinition
{
    /** Finds nothing. */
    public static final SyntaxDefinition PASS_THRU = new SyntaxDefinition("passthru");

    public SyntaxDefinition(String name)
    {
        super(name);
    }

    /**
     * @param errors receives a message for each problem found
     * @return the definition, or null when the text has errors
     */
    public static SyntaxDefinition parse(Reader in, List<String> errors)
    {
        // The whole text is read first because the parser needs random access to it, for example
        // to peek at a word and step back.
        StringBuilder text = new StringBuilder();
        try
        {
            char[] buffer = new char[4096];
            int n;
            while ((n = in.read(buffer)) != -1)
            {
                text.append(buffer, 0, n);
            }
        }
        catch (IOException e)
        {
            errors.add("Error reading syntax definition: " + e.getMessage());
            return null;
        }
        // Only errors added from here on count, so the caller may pass a list that already holds
        // messages.
        int before = errors.size();
        Parser parser = new Parser(text, errors);
        SyntaxDefinition sd = parser.parseDefinition();
        if (sd == null || errors.size() > before)
        {
            return null;
        }
        // Context names in actions are looked up only now, when every context of the tree has been
        // added; an unknown name surfaces as the IllegalStateException that
        // MatchAction.resolveRefs throws and becomes an error message.
        try
        {
            sd.resolveRefs();
        }
        catch (IllegalStateException e)
        {
            errors.add(e.getMessage());
            return null;
        }
        return sd;
    }

    /**
     * A recursive descent parser over a simple tokenizer.
     */
    private static final class Parser
    {
        /**
         * Besides letters and digits, these characters may occur in a word, so names such as
         * my-ctx.v2 are single words.
         */
        private static final String WORD_CHARS = "_-.$";

        private final CharSequence text;
        private final List<String> errors;
        /**
         * Index of the next unread character of text.
         */
        private int pos;
        /**
         * Line of pos, counted from 1 and advanced by each newline that skipSpace or delimited
         * passes; it is used only in error messages.
         */
        private int line = 1;

        Parser(CharSequence text, List<String> errors)
        {
            this.text = text;
            this.errors = errors;
        }

        SyntaxDefinition parseDefinition()
        {
            // word returns null when the text starts with no word character, so a missing or
            // different first word fails here.
            if (!"syntaxdef".equals(word()))
            {
                return error("expected 'syntaxdef'");
            }
            String name = word();
            if (name == null)
            {
                return error("expected a name after 'syntaxdef'");
            }
            SyntaxDefinition sd = new SyntaxDefinition(name);
            // parseBody consumes the closing brace, so afterwards only spaces and comments may
            // remain.
            if (!expect('{') || !parseBody(sd))
            {
                return null;
            }
            skipSpace();
            if (pos < text.length())
            {
                return error("unexpected text after the definition");
            }
            return sd;
        }

        /**
         * Reads rules and contexts up to the closing brace.
         */
        private boolean parseBody(ContextDefinition context)
        {
            // Rules are collected and added only when the closing brace is reached, so they are
            // added after this body's nested contexts.
            List<MatchRule> rules = new ArrayList<MatchRule>();
            while (true)
            {
                skipSpace();
                // Reaching the end inside a body means a brace was never closed; the message
                // carries the last line.
                if (pos >= text.length())
                {
                    error("missing '}'");
                    return false;
                }
                char c = text.charAt(pos);
                if (c == '}')
                {
                    pos++;
                    break;
                }
                // Rules start with / or a quote; anything else must be the word context.
                if (c == '/' || c == '"')
                {
                    MatchRule rule = parseRule();
                    if (rule == null)
                    {
                        return false;
                    }
                    rules.add(rule);
                }
                else if ("context".equals(peekWord()))
                {
                    // Consumes the word context that peekWord only looked at.
                    word();
                    String name = word();
                    if (name == null)
                    {
                        error("expected a context name");
                        return false;
                    }
                    // A nested context is parsed recursively and added to its enclosing context
                    // only once its own body parsed without error.
                    ContextDefinition child = new ContextDefinition(name);
                    if (!expect('{') || !parseBody(child))
                    {
                        return false;
                    }
                    context.addContextDef(name, child);
                }
                else
                {
                    error("expected a rule or a context");
                    return false;
                }
            }
            addRules(context, rules);
            return true;
        }

        /**
         * Several pattern rules are combined, so each position is searched once for all of them.
         */
        private static void addRules(ContextDefinition context, List<MatchRule> rules)
        {
            // With no rules nothing is added, and a single rule is added as it is.
            if (rules.size() > 1)
            {
                context.addMatchRule(new MultiMatchRule(rules));
            }
            else
            {
                for (MatchRule rule : rules)
                {
                    context.addMatchRule(rule);
                }
            }
        }

        private MatchRule parseRule()
        {
            MatchRule rule;
            if (text.charAt(pos) == '/')
            {
                String regex = delimited('/');
                if (regex == null)
                {
                    return null;
                }
                // The flags must follow the closing slash directly: /abc/i adds CASE_INSENSITIVE
                // and UNICODE_CASE to MULTILINE, while /abc/x is an error.
                int flags = Pattern.MULTILINE;
                while (pos < text.length() && Character.isLetter(text.charAt(pos)))
                {
                    char f = text.charAt(pos++);
                    if (f == 'i')
                    {
                        flags |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
                    }
                    else
                    {
                        return error("unknown regular expression flag '" + f + "'");
                    }
                }
                try
                {
                    // A bad pattern becomes a message with the pattern's own description instead
                    // of an exception.
                    rule = new RegexpMatchRule(Pattern.compile(regex, flags));
                }
                catch (PatternSyntaxException e)
                {
                    return error("invalid regular expression: " + e.getDescription());
                }
            }
            else
            {
                String s = delimited('"');
                if (s == null)
                {
                    return null;
                }
                rule = new StringMatchRule(s);
            }
            // Every rule needs a colon and then either one item or a braced list of items, which
            // may be empty.
            if (!expect(':'))
            {
                return null;
            }
            MatchAction action = new MatchAction();
            skipSpace();
            if (pos < text.length() && text.charAt(pos) == '{')
            {
                pos++;
                while (true)
                {
                    skipSpace();
                    if (pos < text.length() && text.charAt(pos) == '}')
                    {
                        pos++;
                        break;
                    }
                    // At the end of the text word returns null, so an unclosed item list fails in
                    // parseActionItem with its expected-keyword message.
                    if (!parseActionItem(rule, action))
                    {
                        return null;
                    }
                }
            }
            else if (!parseActionItem(rule, action))
            {
                return null;
            }
            // The action is set even when the braced list was empty.
            rule.setAction(action);
            return rule;
        }

        private boolean parseActionItem(MatchRule rule, MatchAction action)
        {
            String keyword = word();
            if ("region".equals(keyword))
            {
                RegionGenerator generator = new RegionGenerator();
                skipSpace();
                // ${N} right after region picks the group: region ${2} { style=x; } spans group 2,
                // and without it the region spans the whole match. Text like ${x}, or ${ with no
                // closing brace, fails the digit check.
                if (text.toString().startsWith("${", pos))
                {
                    int close = text.toString().indexOf('}', pos);
                    String group = close < 0 ? "" : text.subSequence(pos + 2, close).toString();
                    if (!group.matches("\\d+"))
                    {
                        error("expected ${N} after 'region'");
                        return false;
                    }
                    generator.setMatchRef(group);
                    pos = close + 1;
                }
                if (!expect('{'))
                {
                    return false;
                }
                while (true)
                {
                    skipSpace();
                    if (pos < text.length() && text.charAt(pos) == '}')
                    {
                        pos++;
                        break;
                    }
                    // Properties are KEY=VALUE pairs, each ended by a semicolon, until the closing
                    // brace.
                    String key = word();
                    if (key == null || !expect('='))
                    {
                        error("expected KEY=VALUE;");
                        return false;
                    }
                    String value = value();
                    if (value == null || !expect(';'))
                    {
                        return false;
                    }
                    generator.setProperty(key, value);
                }
                action.addRegionGenerator(generator);
            }
            else if ("context".equals(keyword))
            {
                String name = word();
                if (name == null)
                {
                    error("expected a context name");
                    return false;
                }
                action.setContext(new ContextReference(name));
            }
            else if ("exit".equals(keyword))
            {
                action.setExit(true);
            }
            else if ("predicate".equals(keyword))
            {
                skipSpace();
                // The class name must be quoted; it is loaded and instantiated now, so a bad name
                // is reported while parsing rather than while scanning.
                String className = pos < text.length() && text.charAt(pos) == '"' ? delimited('"') : null;
                if (className == null)
                {
                    error("expected a quoted class name after 'predicate'");
                    return false;
                }
                try
                {
                    rule.setPredicate(className);
                }
                catch (ClassNotFoundException e)
                {
                    error("predicate class not found: " + className);
                    return false;
                }
                catch (IllegalArgumentException e)
                {
                    error(e.getMessage());
                    return false;
                }
            }
            else
            {
                error("expected 'region', 'context', 'exit' or 'predicate'");
                return false;
            }
            // A trailing semicolon after an item is optional, so both exit and exit; are accepted.
            skipSpace();
            if (pos < text.length() && text.charAt(pos) == ';')
            {
                pos++;
            }
            return true;
        }

        /**
         * Quoted values allow any text: href="/browse/${1}" needs quotes because / is not a word
         * character, while style=kw-${1} is one word.
         */
        private String value()
        {
            skipSpace();
            if (pos < text.length() && text.charAt(pos) == '"')
            {
                return delimited('"');
            }
            String w = word();
            if (w == null)
            {
                error("expected a value");
            }
            return w;
        }

        /**
         * Reads a /regex/ (keeping escapes, except \/ becomes /) or a "string" (unescaping \" and \\).
         */
        private String delimited(char quote)
        {
            // Remembers the line the literal starts on, so a missing closing delimiter is reported
            // there rather than at the end of the text.
            int startLine = line;
            pos++;
            StringBuilder sb = new StringBuilder();
            while (pos < text.length())
            {
                char c = text.charAt(pos++);
                if (c == '\n')
                {
                    line++;
                }
                if (c == quote)
                {
                    // For a regex, // is refused; an empty string literal is allowed and yields a
                    // StringMatchRule that never matches.
                    if (quote == '/' && sb.length() == 0)
                    {
                        error("empty regular expression");
                        return null;
                    }
                    return sb.toString();
                }
                // In /a\/b/ the \/ becomes /, giving a/b, while \d stays \d for the pattern; in a
                // string, \" and \\ become " and \, and other pairs are kept whole.
                if (c == '\\' && pos < text.length())
                {
                    char next = text.charAt(pos++);
                    if (next == quote || (quote == '"' && next == '\\'))
                    {
                        sb.append(next);
                    }
                    else
                    {
                        sb.append(c).append(next);
                    }
                    continue;
                }
                sb.append(c);
            }
            line = startLine;
            error("missing closing " + quote);
            return null;
        }

        private String peekWord()
        {
            // word may pass newlines, so both the position and the line counter are restored.
            int savedPos = pos;
            int savedLine = line;
            String w = word();
            pos = savedPos;
            line = savedLine;
            return w;
        }

        private String word()
        {
            skipSpace();
            int start = pos;
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || WORD_CHARS.indexOf(text.charAt(pos)) >= 0))
            {
                // A ${...} is taken whole up to its closing brace, so ${12} stays part of the word
                // although braces are not word characters; with no closing brace the word stops
                // before the $.
                if (text.charAt(pos) == '$' && pos + 1 < text.length() && text.charAt(pos + 1) == '{')
                {
                    int close = text.toString().indexOf('}', pos);
                    if (close < 0)
                    {
                        break;
                    }
                    pos = close + 1;
                    continue;
                }
                pos++;
            }
            // Null, not an empty string, when no word character is at the position.
            return pos > start ? text.subSequence(start, pos).toString() : null;
        }

        private boolean expect(char c)
        {
            skipSpace();
            if (pos < text.length() && text.charAt(pos) == c)
            {
                pos++;
                return true;
            }
            // Spaces and comments before the character are skipped; when it is missing, nothing is
            // consumed.
            error("expected '" + c + "'");
            return false;
        }

        private void skipSpace()
        {
            while (pos < text.length())
            {
                char c = text.charAt(pos);
                // A comment runs up to but not including its newline, which the whitespace branch
                // then counts as a line break.
                if (c == '#')
                {
                    while (pos < text.length() && text.charAt(pos) != '\n')
                    {
                        pos++;
                    }
                }
                else if (Character.isWhitespace(c))
                {
                    if (c == '\n')
                    {
                        line++;
                    }
                    pos++;
                }
                else
                {
                    return;
                }
            }
        }

        /**
         * Generic so that any method returning a reference can record a message and fail in one
         * statement, as in return error(...).
         */
        private <T> T error(String message)
        {
            errors.add("line " + line + ": " + message);
            return null;
        }
    }
}
