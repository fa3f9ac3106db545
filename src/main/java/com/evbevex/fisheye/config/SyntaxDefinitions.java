/*
 * Maps file names to syntax definitions and runs the chosen definition over file text to build a
 * RegionList. The constructor reads a filename.map from each configured directory, where each line
 * pairs a quoted glob with a definition file name. That name is resolved through getByFileName,
 * which parses the definition file from the first directory holding a parsable copy and caches it.
 * getRegionsForFile then picks the definition whose glob matches, falling back to PASS_THRU, and
 * wraps the regions, the definition and the overflow flag in a ParseResult.
 */
package com.evbevex.fisheye.config;

import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.syntax.InputState;
import com.evbevex.fisheye.syntax.RegionList;
import com.evbevex.fisheye.syntax.SyntaxDefinition;
import com.evbevex.fisheye.util.AntGlob;
import com.evbevex.fisheye.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SyntaxDefinitions {

    /**
     * Result of one getRegionsForFile call: the regions produced, the definition used, and whether
     * the parser reported overflow for that input; every field is final and set once.
     */
    public static class ParseResult {

        private final RegionList regions;
        private final SyntaxDefinition syntaxDefinition;
        private final boolean parserOverflowOccured;

        public ParseResult(RegionList regions, SyntaxDefinition syntaxDefinition, boolean parserOverflowOccured) {
            this.regions = regions;
            this.syntaxDefinition = syntaxDefinition;
            this.parserOverflowOccured = parserOverflowOccured;
        }

        public RegionList getRegions() {
            return regions;
        }

        public SyntaxDefinition getSyntaxDefinition() {
            return syntaxDefinition;
        }

        public boolean isParserOverflowOccured() {
            return parserOverflowOccured;
        }
    }

    /** Quoted filename glob, syntax definition name and optional quoted description */
    private static final Pattern MAP_FILE_PATTERN = Pattern.compile("\"((?:\"|[^\"])*)\"\\s+(\\S+)(?:\\s+\"((?:\"|[^\"])*)?\")?");
    private static final String SYNTAX_DEF_MAP_FILE = "filename.map";

    /**
     * Cache of parsed definitions keyed by definition file name; only successful parses are stored
     * here.
     */
    private final Map<String, SyntaxDefinition> fileSyntaxDefMap = new HashMap<String, SyntaxDefinition>();
    private final Map<AntGlob, SyntaxDefinition> globSyntaxDefMap = new HashMap<AntGlob, SyntaxDefinition>();
    private final Map<String, String> syntaxTypes = new HashMap<String, String>();

    private final List<File> syntaxDefDirs;

    public SyntaxDefinitions(List<File> syntaxDefDirs) {
        this.syntaxDefDirs = syntaxDefDirs;
        loadFileMappings();
    }

    private void loadFileMappings() {
        // Directories are read in list order, and a glob already mapped is not replaced, so an
        // earlier directory's mapping wins over an equal glob found later.
        for (File dir : syntaxDefDirs) {
            File syntaxDefMapFile = new File(dir, SYNTAX_DEF_MAP_FILE);
            if (syntaxDefMapFile.isFile()) {
                loadFileMappings(syntaxDefMapFile);
            }
        }
    }

    private void loadFileMappings(File syntaxDefMapFile) {
        LineNumberReader in = null;
        try {
            in = new LineNumberReader(new BufferedReader(new FileReader(syntaxDefMapFile)));
            String line = in.readLine();
            while (line != null) {
                // parse the line into glob, syntax definition name and description
                if (!parseMappingLine(line)) {
                    // getLineNumber is 1-based after readLine, so an error on the third line is
                    // reported as ":3".
                    Logs.APP_LOG.warn("Error parsing " + syntaxDefMapFile + ":" + in.getLineNumber() + ": skipped.");
                }
                line = in.readLine();
            }
            in.close();
        } catch (FileNotFoundException e) {
            Logs.APP_LOG.warn("File not found: " + e.getMessage());
            Logs.APP_LOG.warn("No syntax mappings loaded");
        } catch (IOException e) {
            Logs.APP_LOG.warn("Error reading file: " + syntaxDefMapFile);
        } finally {
            IOHelper.close(in);
        }
    }

    protected boolean parseMappingLine(String line) {
        line = line.trim();
        // Blank lines and '#' comment lines count as parsed, so they produce no warning.
        if (line.length() == 0 || line.startsWith("#")) {
            return true;
        }
        Matcher m = MAP_FILE_PATTERN.matcher(line);
        // three groups: glob, syntax definition name, optional description
        if (m.matches()) {
            AntGlob glob = new AntGlob(m.group(1));
            String defName = m.group(2);
            SyntaxDefinition sd = getByFileName(defName);
            // A line naming a definition that cannot be found or parsed still returns true, so it
            // is dropped without a per-line warning.
            if (sd != null) {
                if (!globSyntaxDefMap.containsKey(glob)) {
                    globSyntaxDefMap.put(glob, sd);
                }
                String description = null;
                if (m.groupCount() == 3) {
                    description = m.group(3);
                }
                String match = m.group(1);
                // Takes the text after the glob's last dot, so "*.java" gives "java"; a glob with
                // no dot yields the whole glob, because lastIndexOf returns -1 and substring
                // starts at 0.
                String extension = match.substring(match.lastIndexOf(".") + 1);

                if (!StringUtil.nullOrEmpty(description)) {
                    // A repeated description overwrites the extension stored by an earlier line.
                    syntaxTypes.put(description, extension);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    public SyntaxDefinition getSyntaxDefinitionForFile(String filename) {
        // Returns the first matching glob in the HashMap's iteration order, not in the order of
        // lines in the mapping file.
        Iterator<AntGlob> it = globSyntaxDefMap.keySet().iterator();
        while (it.hasNext()) {
            AntGlob type = it.next();
            if (type.matches(filename)) {
                return globSyntaxDefMap.get(type);
            }
        }
        // Unmatched files get PASS_THRU, and the map holds no null values, so this method never
        // returns null.
        return SyntaxDefinition.PASS_THRU;
    }

    public ParseResult getRegionsForFile(String filename, CharSequence input) {
        SyntaxDefinition sd = getSyntaxDefinitionForFile(filename);
        Logs.APP_LOG.debug("mapped " + filename + " to " + sd.getName());
        RegionList regions = new RegionList();
        InputState inputstate = new InputState(input, filename);
        sd.generateRegions(inputstate, regions);
        // The overflow flag is read only after generateRegions has run over the input state.
        return new ParseResult(regions, sd, inputstate.getParserOverflowOccured());
    }

    public Map<String, String> getSyntaxTypes() {
        // Returns the internal map itself, so changes made by a caller are seen by this object.
        return syntaxTypes;
    }

    /**
     * Returns the syntax definition for the specified name. This might have
     * been loaded previously and cached, or it might be read from file. Returns
     * null if the requested name does not exist for any of the defined
     * syntaxDefDirs.
     */
    public SyntaxDefinition getByFileName(String fileName) {
        // A name that failed before is not cached, so each later call searches the directories and
        // re-reads the files.
        SyntaxDefinition sd = fileSyntaxDefMap.get(fileName);
        if (sd == null) {
            for (File dir : syntaxDefDirs) {
                File syntaxDefFile = new File(dir, fileName);
                if (syntaxDefFile.isFile()) {
                    // If the copy in this directory fails to parse, the loop moves on to the next
                    // directory.
                    sd = loadSyntaxDef(fileName, syntaxDefFile);
                    if (sd != null) {
                        Logs.APP_LOG.debug("Loaded syntax definition '" + fileName + "'");
                        fileSyntaxDefMap.put(fileName, sd);
                        return sd;
                    }
                }
            }
        }
        return sd;
    }

    private SyntaxDefinition loadSyntaxDef(String defName, File syntaxDefFile) {
        SyntaxDefinition sd = null;
        List<String> errors = new LinkedList<String>();
        Reader in = null;
        try {
            in = new FileReader(syntaxDefFile);
            // SyntaxDefinition.parse signals failure by returning null and adding messages to
            // errors, which are logged one per line.
            sd = SyntaxDefinition.parse(in, errors);
            if (sd == null) {
                Logs.APP_LOG.warn("Failed to parse '" + defName + "':");
                for (String error : errors) {
                    Logs.APP_LOG.warn(defName + ":" + error);
                }
            }
        } catch (IOException e) {
            Logs.APP_LOG.warn("Error reading syntax definition '" + defName + "': " + e.getMessage());
        } finally {
            IOHelper.close(in);
        }
        // Null on a parse failure or a read error; getByFileName treats both alike.
        return sd;
    }


}
