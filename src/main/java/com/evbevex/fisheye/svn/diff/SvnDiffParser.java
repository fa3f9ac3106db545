/*
 * Parses Subversion diff text line by line and reports what it finds to an SvnDiffListener: file
 * headers, hunks with their added, removed and context lines, and property additions, deletions
 * and merges. Each kind of line is recognised by a regex from the DiffRegex resource bundle for
 * the parser's locale, and the compiled patterns are cached in a static map shared by all
 * instances. Call setContext and optionally setContextPath before process, because they supply the
 * revision, file and base path used in callbacks and error messages. process drives a
 * PushbackLineReader through processFileChange and processPropertyChange, which hand back a line
 * that starts the next block so the main loop sees it. Any failure leaves as an
 * SvnDiffParsingException.
 */
package com.evbevex.fisheye.svn.diff;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.io.ReaderLineReader;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.util.diff.SectionSpec;
import com.evbevex.fisheye.util.diff.UnifiedDiffSectionSpec;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SvnDiffParser {
 
    /**
     * Passed to UnifiedDiffSectionSpec in place of its usual delimiter, both to recognise and to
     * parse the hunk headers inside a property-change block.
     */
    public static final String PROP_SECTION_DELIMITER = "##";

    private final RepositoryStatus status;
    /**
     * reader, listener, revision, diffFile and contextPath are overwritten per call, so one
     * instance must not parse two diffs at once.
     */
    private PushbackLineReader reader;
    private SvnDiffListener listener;
    private long revision;
    private File diffFile;
    private Path contextPath;

    // pre-compiled patterns, keyed by locale
    private static final Map<String, Map<String,Pattern>> localePatterns = new HashMap<String, Map<String, Pattern>>();
    // resource properties
    private static final String INDEX_KEY = "index";
    private static final String PROPCHANGE_KEY = "propchange";
    private static final String NONDISPLAY_KEY = "nondisplay";
    private static final String FROM_KEY = "fromheader";
    private static final String TO_KEY = "toheader";

    private static final String PROPNAME_KEY = "name";
    private static final String PROP_ADD_KEY = "propAdd";
    private static final String PROP_DEL_KEY = "propDel";
    private static final String PROP_MERGINFO_KEY = "propMerge";

    /**
     * loadBundleMap compiles one pattern per key, so each of these keys must exist in every bundle
     * used or ResourceBundle.getString throws MissingResourceException.
     */
    private final static String[] KEYS = {INDEX_KEY, PROPCHANGE_KEY, NONDISPLAY_KEY, FROM_KEY, TO_KEY,
                                          PROPNAME_KEY, PROP_ADD_KEY, PROP_DEL_KEY, PROP_MERGINFO_KEY
    };
    private final Map<String, Pattern> patternMap;
    private static final Map<String,Pattern> defaultMap = new HashMap<String, Pattern>();
    
    private static final String REGEX_BUNDLE = "com.evbevex.fisheye.svn.diff.DiffRegex";

    // initial population with default
    static {
        // The base bundle is loaded once and also stored under the en_US key, so en_US parsers
        // never load a bundle.
        ResourceBundle defaultres = ResourceBundle.getBundle(REGEX_BUNDLE, new Locale(""));
        loadBundleMap(defaultres, defaultMap);
        localePatterns.put(Locale.US.toString(), defaultMap);
    }


    public SvnDiffParser(Locale locale, RepositoryStatus status) {
        this.status = status;

        String localeKey = locale.toString();
        synchronized (localePatterns) {
            if (!localePatterns.containsKey(localeKey)) {
                ResourceBundle res = ResourceBundle.getBundle(REGEX_BUNDLE, locale);
                Map<String,Pattern> pmap;
                // An empty language means getBundle found no localized bundle and returned the
                // base one. For example, a locale with no bundle of its own stores the shared
                // defaultMap under its key rather than a second copy of the same patterns.
                if (res.getLocale().getLanguage().length() == 0) {
                    // using default english, no point putting twice.
                    pmap = defaultMap;
                } else {
                    pmap = new HashMap<String,Pattern>();
                    loadBundleMap(res, pmap);
                }
                localePatterns.put(localeKey, pmap);
            }
            patternMap = localePatterns.get(localeKey);
        }
    }

    private static void loadBundleMap(ResourceBundle res, Map<String, Pattern> pmap) {
        for (String key : KEYS) {
            String regexData = res.getString(key);
            Pattern pattern = Pattern.compile(regexData);
            pmap.put(key, pattern);
        }
    }

    public void setContext(File diffFile, long revision) {
        this.revision = revision;
        this.diffFile = diffFile;
    }

    public void setContextPath(Path path) {
        this.contextPath = path;
    }

    /**
     * Tries the locale's pattern first and then the base pattern. This means untranslated output
     * still parses under a localized parser, and no pattern is ever checked twice when the locale
     * already uses defaultMap.
     */
    private Matcher matches(String line, String key) {
        Matcher matcher = matchPattern(patternMap, key, line);
        if (matcher == null && patternMap != defaultMap) {
            matcher = matchPattern(defaultMap, key, line);
        }
        return matcher;
    }

    /**
     * Uses find(), so an unanchored pattern may match anywhere in the line. A null result means
     * either no pattern exists for the key or no match was found. On success the returned matcher
     * is already positioned, so callers can read group() and end() directly.
     */
    private Matcher matchPattern(Map<String,Pattern> pMap, String key,  String line) {
        Matcher matcher = null;
        Pattern pattern = pMap.get(key);
        if (pattern != null) {
            matcher = pattern.matcher(line);
            if ( ! matcher.find()) {
                matcher = null;
            }
        }
        return matcher;
    }

    /**
     * An SvnDiffParsingException is rethrown unchanged so it is not wrapped twice. Any other
     * exception is logged with the revision pair (revision-1):revision and wrapped, keeping its
     * class and message.
     */
    private void reportException(Throwable e) throws SvnDiffParsingException {
        // todo proper reporting, with context
        if ( e instanceof SvnDiffParsingException) {
            throw (SvnDiffParsingException) e;
        }
        String msg = e.getClass().toString() + ":" + e.getMessage();
        Logs.APP_LOG.error("Error processing diff "+(revision - 1)+":"+revision+" in "+diffFile +" - "+msg);
        throw new SvnDiffParsingException(msg, e);
    }

    private void reportError(String msg) throws SvnDiffParsingException {
        // todo proper reporting, with context
        Logs.APP_LOG.error("Error processing diff "+(revision - 1)+":"+revision+" in "+diffFile +" - "+msg);
        throw new SvnDiffParsingException(msg);
    }

    public void process(ReaderLineReader in, SvnDiffListener listener) throws SvnDiffParsingException {
        // Every line read first asks the repository status whether to stop, so a stop request ends
        // parsing through an exception that the catch below turns into an SvnDiffParsingException.
        this.reader = new PushbackLineReader(in, new PushbackLineReader.OnReadCallback() {
            public void onRead() {
                status.throwOnStopRequested();
            }
        });
        this.listener = listener;
        try {
            String line;
            // Between blocks, only an index header, a property-change header or a blank line is
            // allowed; group 1 of each header is the path. Any other line aborts with the reader's
            // line count.
            while ((line = reader.readLine()) != null) {
                Matcher matcher = matches(line, INDEX_KEY);
                if (matcher != null) {
                    processFileChange(matcher.group(1));
                    continue;
                }

                matcher = matches(line, PROPCHANGE_KEY);
                if (matcher != null) {
                    processPropertyChange(matcher.group(1));
                    continue;
                }

                if (line.trim().length() == 0) {
                    continue;
                }

                reportError("Unexpected line in overall diff at "+reader.getLineCount());
            }
        } catch (Exception e) {
            reportException(e);
        }
    }

    /**
     * Reports the index mark, skips the underline line, and then handles headers and hunks until
     * the next top-level header or EOF. Both exits reach endFile, so every indexMark is paired
     * with exactly one endFile.
     */
    private void processFileChange(final String indexPath) throws IOException {
        final Path path = getPath(indexPath);
        listener.indexMark(path);
        reader.readLine();  // underlines

        String line;
        while ((line = reader.readLine()) != null) {
            Matcher matcher = matches(line, FROM_KEY);
            if (matcher != null) {
                // substring(4) drops the four-character prefix of a unified header, such as "---
                // ", and passes the rest as-is.
                listener.fromHeader(path, line.substring(4));
                continue;
            }
            matcher = matches(line, TO_KEY);
            if (matcher != null) {
                listener.toHeader(path, line.substring(4));
                continue;
            }
            matcher = matches(line, NONDISPLAY_KEY);
            if (matcher != null) {
                // A non-display marker is followed by one more line, which is discarded with it.
                reader.readLine();  // Cannot display
                continue;
            }
            if (UnifiedDiffSectionSpec.isValidSection(line)) {
                processSection(path, line);
                continue;
            }
            // Lines starting with a backslash, blank lines and any other unrecognised lines are
            // skipped. A new index or property-change header is pushed back so process() reads it
            // next.
            if (!line.startsWith("\\") && line.trim().length() != 0) {
                // abuse of use of the matches() method here but it works
                if (matches(line, INDEX_KEY) != null || matches(line, PROPCHANGE_KEY) != null) {
                    reader.pushBack(line);
                    break;
                }
            }
        }
        listener.endFile();
    }

    /**
     * Backslashes become slashes, and the path is resolved against contextPath when one is set;
     * for example "dir\sub\a.txt" becomes "dir/sub/a.txt". A result of "." maps to Path.ROOT.
     */
    private Path getPath(String indexLine) {
        Path path;
        if (contextPath == null) {
            path = new Path(indexLine.replace('\\', '/'));
        } else {
            path = new Path(contextPath, indexLine.replace('\\', '/'));
        }
        if (path.getPath().equals(".")) {
            path = Path.ROOT;
        }
        return path;
    }

    /**
     * The value starts with the trimmed text after the match on the first line and adds each later
     * line after a newline, stopping before the next block's first line, which is pushed back. For
     * example, remainder "a" followed by lines "b" and "" gives "a\nb\n", which trims to "a\nb".
     */
    private String readPropertyValue(String firstLine, Matcher matcher) throws IOException {
        String line;
        StringBuilder buffer = new StringBuilder(firstLine.substring(matcher.end()).trim());
        while ((line = reader.readLine()) != null) {
            if (isStartOfNextBlock(line)) {
                reader.pushBack(line);
                break;
            }
            buffer.append("\n");
            buffer.append(line);
        }
        return buffer.toString().trim(); // drop surrounding blank lines from the value
    }

    /**
     * An add, delete, index or property-change line always ends a value. A name line ends it only
     * when the line after it is another name, add, delete or merge line, so value text that merely
     * looks like a name line stays in the value. The peeked line is always pushed back.
     */
    private boolean isStartOfNextBlock(String line) throws IOException {
        if (matches(line, PROP_ADD_KEY) != null || matches(line, PROP_DEL_KEY) != null ||
                matches(line, INDEX_KEY) != null || matches(line, PROPCHANGE_KEY) != null) {
            return true;
        }
        if (matches(line, PROPNAME_KEY) != null) {
            String next = reader.readLine();
            if (next != null) {
                reader.pushBack(next);
                if (matches(next, PROPNAME_KEY) != null || matches(next, PROP_ADD_KEY) != null ||
                    matches(next, PROP_DEL_KEY) != null || matches(next, PROP_MERGINFO_KEY) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reports the property index mark and skips the underline line. Each later add, delete or
     * merge line is reported under the most recent name line's group 2, which is null if no name
     * line has appeared yet. Property hunks are consumed without output, and the first other line
     * not starting with a backslash, blank ones included, is pushed back to end the block.
     */
    private void processPropertyChange(final String propFilePath) throws IOException {
        final Path path = getPath(propFilePath);
        listener.propertyIndexMark(path);
        reader.readLine(); // underlines

        String line;
        String propName = null;

        while ((line = reader.readLine()) != null) {
            Matcher matcher;

            if ((matcher = matches(line, PROPNAME_KEY)) != null) {
                propName = matcher.group(2);
                continue;
            }

            if ((matcher = matches(line, PROP_ADD_KEY)) != null) {
                listener.updateProperty(path, propName, readPropertyValue(line, matcher));
                continue;
            }

            if ((matcher = matches(line, PROP_DEL_KEY)) != null) {
                listener.removeProperty(path, propName, readPropertyValue(line, matcher));
                continue;
            }

            if ((matcher = matches(line, PROP_MERGINFO_KEY)) != null) {
                listener.appendProperty(path, propName, readPropertyValue(line, matcher));
                continue;
            }

            if (UnifiedDiffSectionSpec.isValidSection(PROP_SECTION_DELIMITER, line)) {
                processPropertySection(propName, line);
                continue;
            }

            if (!line.startsWith("\\")) {
                reader.pushBack(line);
                break;
            }

            
        }
    }

    /**
     * Parses a "##" hunk only to move the reader past it: every callback discards its line, and
     * none is ever treated as terminal here.
     */
    private void processPropertySection(final String propName, String sectionLine) throws IOException {
        final SectionSpec spec = new UnifiedDiffSectionSpec(PROP_SECTION_DELIMITER, sectionLine);
        final SectionReader sectionReader = new SectionReader();
        sectionReader.process(reader, spec, new SectionCallback() {
            public void startSection(SectionSpec ctx) {
            }

            public void addLine(String line) {
            }

            public void removeLine(String line) {
            }

            public void contextLine(String line) {
            }

            public boolean isTerminalLine(String line) {
                return false;
            }

            public void endSection() {
            }
        });
    }

    /**
     * Passes each hunk line on to the listener, tagged with the file's path; the start callback
     * also carries the revision. A line that begins a new index or property-change block is
     * reported as terminal, so the hunk stops there.
     */
    private void processSection(final Path path, String sectionLine) throws IOException {
        final SectionSpec spec = new UnifiedDiffSectionSpec(sectionLine);
        final SectionReader sectionReader = new SectionReader();
        sectionReader.process(reader, spec, new SectionCallback() {
            public void startSection(SectionSpec ctx) {
                listener.section(path, ctx, revision);
            }

            public void addLine(String line) {
                listener.addLine(path, line);
            }

            public void removeLine(String line) {
                listener.removeLine(path, line);
            }

            public void contextLine(String line) {
                listener.contextLine(path, line);
            }

            public boolean isTerminalLine(String line) {
                // abuse of use of the matches() method here but it works
                return matches(line, INDEX_KEY) != null || matches(line, PROPCHANGE_KEY) != null;
            }

            public void endSection() {
                listener.endSection();
            }
        });

    }


}
