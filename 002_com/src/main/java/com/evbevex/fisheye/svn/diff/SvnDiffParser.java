/*
 * Parses Subversion diff text line by line and reports what it finds to an SvnDiffListener.
 * process drives the top-level loop: an index line hands control to processFileChange, which
 * reports from/to headers and passes each hunk header to processSection, while a property-change
 * line goes to processPropertyChange, which gathers multi-line values through readPropertyValue.
 * Lines are recognised with regular expressions loaded per locale from a resource bundle and
 * cached in a static map shared by all instances, with the default patterns tried when a locale
 * pattern does not match. A push-back stack lets a handler return a line that belongs to the next
 * block. The revision and file set by setContext appear in section events and error logs, and a
 * path set by setContextPath prefixes every reported path.
 */
package com.evbevex.fisheye.svn.diff;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.io.ReaderLineReader;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.diff.SectionSpec;
import com.evbevex.fisheye.util.diff.UnifiedDiffSectionSpec;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SvnDiffParser {

    /**
     * Set on each process call; readLine uses it only when readAhead is empty, but the separator
     * and non-display lines are read from it directly and never come from readAhead.
     */
    private ReaderLineReader reader;
    private SvnDiffListener listener;
    /**
     * Used as a stack: pushBack adds to the front and readLine pops from the front, so the last
     * line pushed is read first. When isStartOfNextBlock pushes a peeked line and
     * readPropertyValue then pushes the current line, they come back out in their original order.
     */
    private LinkedList<String> readAhead = new LinkedList<String>();
    /**
     * Reported as the range "revision-1:revision" in error logs, for example 41:42 for revision
     * 42, and passed to listener.section.
     */
    private long revision;
    private File diffFile;
    private Path contextPath;

    /**
     * Keyed by Locale.toString() and shared by every parser; the constructor synchronizes on this
     * map so each locale's bundle is loaded and compiled at most once.
     */
    private static final Map<String, Map<String, Pattern>> localePatterns = new HashMap<String, Map<String, Pattern>>();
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
     * loadBundleMap looks up every key here, so the bundle for each locale must define all nine,
     * and each value must be a valid regular expression or compiling it throws.
     */
    private static final String[] KEYS = new String[]
    {  INDEX_KEY, PROPCHANGE_KEY, NONDISPLAY_KEY, FROM_KEY, TO_KEY, PROPNAME_KEY, PROP_ADD_KEY, PROP_DEL_KEY, PROP_MERGINFO_KEY };

    /**
     * May be the same object as defaultMap, which matches relies on to skip a second lookup.
     */
    private final Map<String, Pattern> patternMap;
    private static final Map<String, Pattern> defaultMap = new HashMap<String, Pattern>();
    private static final String REGEX_BUNDLE = "com.evbevex.fisheye.svn.diff.DiffRegex";

    static {
        // The empty locale loads the base bundle; its map is also registered under the US key, so
        // US parsers reuse it without loading another bundle.
        ResourceBundle defaultBundle = ResourceBundle.getBundle(REGEX_BUNDLE, new Locale(""));
        loadBundleMap(defaultBundle, defaultMap);
        localePatterns.put(Locale.US.toString(), defaultMap);
    }

    public SvnDiffParser(Locale locale) {
        String localeKey = locale.toString();
        synchronized (localePatterns) {
            if (!localePatterns.containsKey(localeKey)) {
                ResourceBundle bundle = ResourceBundle.getBundle(REGEX_BUNDLE, locale);
                Map<String, Pattern> patterns;
                // When no bundle exists for the requested locale, getBundle falls back to the base
                // bundle, whose locale has an empty language; the already compiled defaultMap is
                // reused instead of being compiled again.
                if (bundle.getLocale().getLanguage().length() == 0) {
                    patterns = defaultMap;
                } else {
                    patterns = new HashMap<String, Pattern>();
                    loadBundleMap(bundle, patterns);
                }
                // Whatever map was chosen is cached under the requested key, so later parsers for
                // the same locale skip the bundle lookup.
                localePatterns.put(localeKey, patterns);
            }
            patternMap = localePatterns.get(localeKey);
        }
    }

    private static void loadBundleMap(ResourceBundle bundle, Map<String, Pattern> patterns) {
        for (String key : KEYS) {
            String patternString = bundle.getString(key);
            Pattern pattern = Pattern.compile(patternString);
            patterns.put(key, pattern);
        }
    }
    
    public void setContext(File diffFile, long revision) {
        this.revision = revision;
        this.diffFile = diffFile;
    }

    public void setContextPath(Path path) {
        contextPath = path;
    }

    /**
     * Returns a matcher on which find has already succeeded, so callers can read group and end
     * directly; null means neither the locale map nor the default map matched. Because find is
     * used, a pattern matches anywhere in the line unless it is anchored.
     */
    private Matcher matches(String text, String patternKey) {
        Matcher matcher = matchPattern(patternMap, patternKey, text);
        if (matcher == null && patternMap != defaultMap)
            matcher = matchPattern(defaultMap, patternKey, text);
        return matcher;
    }

    private Matcher matchPattern(Map<String, Pattern> patternMap, String patternKey, String text) {
        Matcher matcher = null;
        Pattern pattern = patternMap.get(patternKey);
        if (pattern != null) {
            matcher = pattern.matcher(text);
            if (!matcher.find()) {
                matcher = null;
            }
        }
        return matcher;
    }

    /**
     * Lines given back by pushBack are returned before any new line is read; null means the input
     * is exhausted.
     */
    private String readLine() throws IOException {
        String result;
        if (!readAhead.isEmpty()) {
            result = readAhead.pop();
        } else {
            result = reader.readLine(1000);
        }
        return result;
    }

    private void pushBack(String data) {
        readAhead.push(data);
    }

    /**
     * An SvnDiffParsingException is rethrown unchanged, since reportError has already logged it;
     * any other throwable is logged with its class and message and wrapped.
     */
    private void reportException(Throwable e) throws SvnDiffParsingException {
        if (e instanceof SvnDiffParsingException) {
            throw (SvnDiffParsingException) e;
        }

        String message = e.getClass().toString() + ":" + e.getMessage();
        Logs.APP_LOG.error("Error processing diff " + (revision - 1) + ":" + revision + " in " + diffFile + " - " + message);
        throw new SvnDiffParsingException(message, e);
    }

    private void reportError(String message) throws SvnDiffParsingException {
        Logs.APP_LOG.error("Error processing diff " + (revision - 1) + ":" + revision + " in " + diffFile + " - " + message);
        throw new SvnDiffParsingException(message);
    }


    /**
     * Every top-level line must be an index line, a property-change line or blank; anything else
     * raises "Unexpected line in overall diff". The finally block empties readAhead so lines left
     * over after a failure do not leak into the next call.
     */
    public void process(ReaderLineReader reader, SvnDiffListener listener) throws SvnDiffParsingException {
        this.reader = reader;
        this.listener = listener;

        String line;
        try {
            while ((line = readLine()) != null) {
                Matcher indexMatcher = matches(line, INDEX_KEY);
                if (indexMatcher != null) {
                    // The index pattern's first group must capture the changed path.
                    processFileChange(indexMatcher.group(1));
                    continue;
                }

                Matcher propChangeMatcher = matches(line, PROPCHANGE_KEY);
                if (propChangeMatcher != null) {
                    processPropertyChange(propChangeMatcher.group(1));
                    continue;
                }

                if (line.trim().length() == 0)
                    continue;

                reportError("Unexpected line in overall diff");
            }
        } catch (Exception e) {
            reportException(e);
        } finally {
            readAhead.clear();
        }

    }

    /**
     * Reports indexMark, then reads until the next index or property-change line, which is pushed
     * back for process, or until end of input, and finally reports endFile. Lines that match no
     * case are skipped.
     */
    private void processFileChange(String indexPath) throws IOException {
        Path path = getPath(indexPath);
        listener.indexMark(path);

        String line;

        // Start change mark
        reader.readLine();

        while ((line = readLine()) != null) {
            // header/section data
            if (matches(line, FROM_KEY) != null) { // from header
                // Reports the header text after its first four characters, so the from and to
                // patterns must describe lines with a four-character prefix.
                listener.fromHeader(path, line.substring(4));
            } else if (matches(line, TO_KEY) != null) { // to header
                listener.toHeader(path, line.substring(4));
            } else if (matches(line, NONDISPLAY_KEY) != null) {
                // Reads the filename line straight from the reader so it is never treated as a
                // header or section.
                reader.readLine(); // read the next line since it is a filename
            } else if (UnifiedDiffSectionSpec.isValidSection(line)) { // section
                processSection(path, line);
            } else if (line.trim().length() == 0) {
                // otherwise it is just whitespace.
            } else if (matches(line, INDEX_KEY) != null || matches(line, PROPCHANGE_KEY) != null){
                // start of the next entry
                pushBack(line);
                break;
            } else {
                // line to ignore
            }
        }

        listener.endFile();
    }

    /**
     * Backslashes become forward slashes before the Path is built, so "trunk\src\A.java" becomes
     * "trunk/src/A.java", which is resolved under contextPath when one is set.
     */
    private Path getPath(String indexLine) {
        Path path;
        if (contextPath == null) {
            // normalise Windows path separators
            path = new Path(indexLine.replace('\\', '/'));
        } else {
            path = new Path(contextPath, indexLine.replace('\\', '/'));
        }
        return path;
    }

    private String readPropertyValue(String startLine, Matcher matcher) throws IOException {
        // The value starts with the trimmed text after the matched marker; each following line is
        // appended after a newline until a new block starts. For example "+ foo" followed by "bar"
        // gives "foo\nbar", and the result is trimmed again.
        StringBuilder buffer = new StringBuilder(startLine.substring(matcher.end()).trim());
        String line;
        while ((line = readLine()) != null) {
            if (isStartOfNextBlock(line)) {
                pushBack(line);
                break;
            }
            buffer.append("\n");
            buffer.append(line);
        }

        return buffer.toString().trim();
    }

    /**
     * A property-name line could also be part of a value, so it counts as a new block only when
     * the line after it is another property header; that line is peeked and always pushed back.
     */
    private boolean isStartOfNextBlock(String line) throws IOException {
        if (matches(line, PROP_ADD_KEY) != null) {
            return true;
        } else if (matches(line, PROP_DEL_KEY) != null) {
            return true;
        } else if (matches(line, INDEX_KEY) != null) {
            return true;
        } else if (matches(line, PROPCHANGE_KEY) != null) {
            return true;
        } else if (matches(line, PROPNAME_KEY) != null) {
            String nextLine = readLine();
            if (nextLine != null) {
                pushBack(nextLine);
                // a property header follows, so this line starts a new property block
                if (matches(nextLine, PROPNAME_KEY) != null ||
                        matches(nextLine, PROP_ADD_KEY) != null ||
                        matches(nextLine, PROP_DEL_KEY) != null ||
                        matches(nextLine, PROP_MERGINFO_KEY) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The name from the last name line is used for each value that follows; a value before any
     * name line is reported with a null name. The first unrecognised line, blank ones included, is
     * pushed back and ends the block.
     */
    private void processPropertyChange(String propertyPath) throws IOException {
        Path path = getPath(propertyPath);
        listener.propertyIndexMark(path);

        // Start change mark
        reader.readLine();

        String propertyName = null;
        String line;
        while ((line = readLine()) != null) {
            Matcher matcher;
            if ((matcher = matches(line, PROPNAME_KEY)) != null) { // property short name
                propertyName = matcher.group(2);
            } else if ((matcher = matches(line, PROP_ADD_KEY)) != null) { // property change
                listener.updateProperty(path, propertyName, readPropertyValue(line, matcher));
            } else if ((matcher = matches(line, PROP_DEL_KEY)) != null) { // property removal
                listener.removeProperty(path, propertyName, readPropertyValue(line, matcher));
            } else if ((matcher = matches(line, PROP_MERGINFO_KEY)) != null) { // merged property value
                listener.appendProperty(path, propertyName, readPropertyValue(line, matcher));
            } else {
                pushBack(line);
                break;
            }
        }
    }

    /**
     * Counts lines per side: an added line counts for "to", a removed line for "from", and a
     * context line for both. A line with none of these prefixes ends the section only once both
     * counts reach the spec's counts or either exceeds its count; before that it is dropped. For
     * example, if the spec gives from 3 and to 4, two context lines, one removed and two added
     * make 3 and 4, so the next index line is pushed back and ends the section.
     */
    private void processSection(Path path, String sectionLine) throws IOException {
        SectionSpec spec = new UnifiedDiffSectionSpec(sectionLine);
        listener.section(path, spec, revision);

        int toCount = 0, fromCount = 0;
        String line;
        while ((line = readLine()) != null) {
            if (line.startsWith("+")) { // added to lines
                listener.addLine(path, line.substring(1));
                toCount++;

            } else if (line.startsWith("-")) { // removed from lines
                listener.removeLine(path, line.substring(1));
                fromCount++;

            } else if (line.startsWith(" ")) { // context lines
                listener.contextLine(path, line.substring(1));
                toCount++; fromCount++;

            } else if (line.startsWith("\\")) {
                // Lines starting with a backslash, such as "\ No newline at end of file", are not
                // counted.
                ; // ignore comment lines
            } else if ((fromCount == spec.getFromCount() && toCount == spec.getToCount()) ||
                    (fromCount > spec.getFromCount()) ||
                    (toCount > spec.getToCount())) {
                pushBack(line);
                break;
            }
        }

        listener.endSection();
    }


}
