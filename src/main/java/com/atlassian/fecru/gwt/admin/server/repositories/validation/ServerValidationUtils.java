/*
 * Static helpers for the checks that use server-side libraries: glob and regex compilation,
 * linker-rule parsing and charset lookup. Each takes the message set to add to and returns that
 * same set, so calls can be chained or their result inspected. Syntax failures become errors on
 * the given field rather than exceptions. validateSimpleLinker builds the rule text for a regex
 * and href and hands it to validateLinkerRules.
 */
package com.atlassian.fecru.gwt.admin.server.repositories.validation;

import com.atlassian.fecru.gwt.admin.shared.validation.ValidationMessages;
import com.evbevex.fisheye.syntax.LinkerFactory;
import com.evbevex.fisheye.syntax.SyntaxDefinition;
import com.evbevex.fisheye.util.AntGlob;

import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The checks only the server can make: patterns compiled, linker rules parsed, charsets known.
 * Each adds its messages under the given field and returns the messages given.
 */
public class ServerValidationUtils {
    /**
     * Private constructor, so only the static methods are used.
     */
    private ServerValidationUtils() {
    }

    public static ValidationMessages validateGlob(String glob, String field, String emptyMessage, ValidationMessages messages) {
        // A blank glob gets the caller's own message and returns before compiling.
        if (glob == null || glob.trim().length() == 0) {
            return messages.addError(field, emptyMessage);
        }
        try {
            // The glob object is built only to see whether it compiles, then discarded. A
            // PatternSyntaxException becomes an error carrying its description.
            new AntGlob(glob);
        } catch (PatternSyntaxException e) {
            messages.addError(field, "Invalid pattern: " + e.getDescription());
        }
        return messages;
    }

    /**
     * Pattern.compile throws NullPointerException on null, so callers must pass a non-null regex.
     * The shown callers test for null first.
     */
    public static ValidationMessages validateRegex(String regex, String field, ValidationMessages messages) {
        try {
            Pattern.compile(regex);
        } catch (PatternSyntaxException e) {
            messages.addError(field, "Invalid regular expression: " + e.getDescription());
        }
        return messages;
    }

    /**
     * Parses the linker rules the way the linker factory does, and adds each parse error.
     */
    public static ValidationMessages validateLinkerRules(String rules, String field, ValidationMessages messages) {
        // The parser collects errors into this list instead of throwing.
        List<String> errors = new LinkedList<String>();
        // The caller's rules are wrapped as the body of a "syntaxdef commentparser" block. The
        // added newlines put the braces on their own lines, apart from the first and last rule.
        SyntaxDefinition.parse(new StringReader("syntaxdef commentparser {\n" + rules + "\n}\n"), errors);
        for (String error : errors) {
            messages.addError(field, error);
        }
        return messages;
    }

    public static ValidationMessages validateSimpleLinker(String regex, String href, String field, ValidationMessages messages) {
        StringBuilder rules = new StringBuilder();
        // LinkerFactory writes the rule text for this regex and href into the builder. Parsing
        // that text checks the same rules the simple linker turns into.
        LinkerFactory.appendCommentFormatterRules(rules, regex, href);
        return validateLinkerRules(rules.toString(), field, messages);
    }

    /**
     * A null or blank charset name passes unchecked.
     */
    public static ValidationMessages validateCharset(String charsetName, String field, ValidationMessages messages) {
        if (charsetName != null && charsetName.trim().length() > 0) {
            try {
                // Charset.isSupported throws IllegalCharsetNameException, a subclass of
                // IllegalArgumentException, for a malformed name. A well-formed unknown name gets
                // "Unsupported", while a name such as "a b" with a space gets "Invalid".
                if (!Charset.isSupported(charsetName)) {
                    messages.addError(field, "Unsupported charset: " + charsetName);
                }
            } catch (IllegalArgumentException e) {
                messages.addError(field, "Invalid charset name: " + charsetName);
            }
        }
        return messages;
    }
}
