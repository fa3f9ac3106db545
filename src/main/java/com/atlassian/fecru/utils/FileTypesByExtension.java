/*
 * Maps a file extension to one of four coarse categories (image, archive, code, text). Each enum
 * constant holds a lowercase set of its extensions, and getFileType tries the constants in
 * declaration order, so the lookup ignores case and returns null when no category lists the
 * extension.
 */
package com.atlassian.fecru.utils;

import com.atlassian.guava.base.Function;
import com.atlassian.guava.collect.FluentIterable;
import com.atlassian.guava.collect.ImmutableSet;

import java.util.Arrays;
import java.util.Locale;

public class FileTypesByExtension
{
    public enum Type
    {
        IMAGE ("png", "jpg", "jpeg", "ico", "bmp", "tiff", "tif", "raw", "xcf", "psd", "gif", "svg"),
        ARCHIVE ("tar", "gz", "tgz", "7z", "bz2", "pkzip", "rar", "zip", "jar", "war", "phar", "ear"),
        CODE (
            "jsp", "java", "jspf", "as", "asp", "cfc", "cfm", "cfml", "pod", "sql", "tpl", "rb", "perl", "php",
            "tag", "tld", "c", "h", "cpp", "hpp", "cs", "py", "rb", "js", "xwork", "html", "htm", "css", "dtd", "xsl", "cxx", "cc", "scala", "scm",
            "sh", "cl", "cmake", "xml", "go", "gyp", "rb", "gemspec", "podspec", "thor", "irb", "haml", "pl",
            "php3", "php4", "php5", "php6", "scala", "gradle", "xhtml", "rss", "atom", "plist", "scss", "less", "sass", "hbs", "json",
            "ts", "coffee", "hx", "vbs", "vb", "protobuf", "thrift", "lua", "fs", "ml", "lisp", "clj", "mk", "cmake", "hs", "erl", "r", "m", "mm"
        ),
        TEXT ("txt", "properties", "mf", "text", "md", "ini");
        
        private ImmutableSet<String> extensions;

        /**
         * Lowercases every listed extension with the US locale and collects them into a set, so a
         * name listed twice in one constant, such as "rb" under CODE, is stored once.
         */
        private Type(String... extensions)
        {
            this.extensions = FluentIterable
                    .from(Arrays.asList(extensions))
                    .transform(new Function<String,String>() {
                        @Override
                        public String apply(String input) {
                            return input.toLowerCase(Locale.US);
                        }
                    })
                    .toSet();
        }

        private boolean matches(String input)
        {
            // The input is lowercased the same way as the stored names, so "PNG" and "png" both
            // match IMAGE.
            return extensions.contains(input.toLowerCase(Locale.US));
        }        
    }
        
    /**
     * Tries IMAGE, ARCHIVE, CODE and TEXT in that order and returns the first match. Null input
     * and unknown extensions such as "xyz" both give null.
     */
    public Type getFileType(String extension)
    {
        if (null == extension)
        {
            return null;
        }

        for (Type type : Type.values())
        {
            if (type.matches(extension))
            {
                return type;
            }
        }

        return null;
    }
}
