/*
 * Builds one map per -ztag record and hands each finished map to the processor's processGroup. Tag
 * lines add or overwrite an entry, other non-blank lines append to the last tag's value, and flush
 * ends the record. complete must be called after processOutput, so that the last record, which
 * nothing else ends, is passed on.
 */
package com.evbevex.fisheye.perforce.client;

import com.atlassian.utils.process.Watchdog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Splits -ztag output into records for a P4ZTagProcessor. Lines read "... name value"; a line not
 * starting with "... " continues the previous value (multi-line descriptions). A record ends at a
 * blank line or, when a key tag is given, where a line with that tag starts the next record.
 */
class P4ZTagExtractor extends P4OutputProcessor {

    private static final String TAG_PREFIX = "... ";

    private final String keyTag;
    private final P4ZTagProcessor processor;
    /**
     * The record being built; flush swaps in a new map and does not clear this one, because the
     * finished map has gone to the processor.
     */
    private Map<String, String> group = new HashMap<String, String>();
    /**
     * The tag that continuation lines extend; it is null at the start and after each flush, so a
     * non-tag line before any tag is dropped.
     */
    private String lastTag;

    P4ZTagExtractor(String keyTag, P4ZTagProcessor processor) {
        this.keyTag = keyTag;
        this.processor = processor;
    }

    @Override
    public String getFormatOption() {
        return processor.getFormatOption();
    }

    @Override
    public void processOutput(Watchdog watchdog, InputStream is, String encoding) throws IOException, P4ClientException {
        BufferedReader reader = new BufferedReader(encoding == null ? new InputStreamReader(is) : new InputStreamReader(is, encoding));
        String line;
        while ((line = reader.readLine()) != null) {
            if (watchdog != null) {
                watchdog.resetWatchdog();
            }
            if (line.startsWith(TAG_PREFIX)) {
                String rest = line.substring(TAG_PREFIX.length());
                int space = rest.indexOf(' ');
                String tag = space == -1 ? rest : rest.substring(0, space);
                // A tag line with no space, such as "... tag", gets an empty value.
                String value = space == -1 ? "" : rest.substring(space + 1);
                // A second key tag starts a new record. With keyTag "change", the lines "...
                // change 12" and later "... change 13" flush the record of 12 before 13 is put.
                // The first key line of a record flushes nothing.
                if (keyTag != null && keyTag.equals(tag) && group.containsKey(keyTag)) {
                    flush();
                }
                // A tag seen twice in one record keeps only its last value.
                group.put(tag, value);
                lastTag = tag;
            } else if (line.length() == 0) {
                // With a key tag, blank lines are ignored, so records split only at the key tag
                // and at complete.
                if (keyTag == null) {
                    flush();
                }
            } else if (lastTag != null) {
                group.put(lastTag, group.get(lastTag) + "\n" + line);
            }
        }
    }

    @Override
    public void complete() throws P4ClientException {
        flush();
    }

    /**
     * Does nothing for an empty record, so repeated blank lines, or complete after a blank line,
     * make no empty groups.
     */
    private void flush() throws P4ClientException {
        if (!group.isEmpty()) {
            Map<String, String> done = group;
            group = new HashMap<String, String>();
            lastTag = null;
            processor.processGroup(done);
        }
    }
}
