package com.evbevex.fisheye.perforce.client;

import java.util.Map;

/**
 * Takes the records of a p4 command run with -ztag ("... name value" lines), one record at a time.
 */
public abstract class P4ZTagProcessor implements P4Processor {

    public static final String ZTAG_OPTION = "-ztag";

    public String getFormatOption() {
        return ZTAG_OPTION;
    }

    /**
     * One record: its field names and values.
     */
    public abstract void processGroup(Map<String, String> props) throws P4ClientException;
}
