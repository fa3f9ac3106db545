/*
 * Command-line client for the remote backup command. The constructor builds the usage text from
 * the registered backup items and fills the include set with the optional items that are on by
 * default. processArgs then reads the argument list into the option fields, and sendCommand writes
 * those fields out as a request. processArgs must run before sendCommand, because sendCommand only
 * reads the state that processArgs leaves behind.
 */
package com.evbevex.fisheye.ctl;

import com.atlassian.crucible.migration.AbstractBackupManager;
import com.atlassian.crucible.migration.BackupItem;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.JspUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Backup extends BaseRemoteCommand {
    private static final String name = "backup";
    private final String USAGE;

    private String filename = null;
    /**
     * Names of the optional items to back up. It starts with every non-mandatory item marked
     * default; --name adds an entry and --no-name removes one.
     */
    private final Set<String> includes = new HashSet<String>();
    private boolean quiet = false;
    private boolean anonymise = false;
    /**
     * Stays null unless -c is given, and only then does sendCommand send a compression line.
     */
    private Integer compressionLevel = null;

    public Backup() {
        StringBuilder buf = new StringBuilder()
                .append("Usage: backup [OPTIONS]\n\n")
                .append("Creates a backup of this ").append(new JspUtils().getAppName()).append(" instance.\n")
                .append("\n")
                .append("OPTIONS:\n")
                .append("   -q, --quiet         suppress output\n")
                .append("   -f, --file FILE     write the backup to FILE\n")
                .append("   -c, --compression   ZIP compression level [0-9] (default is 6)\n")
                .append("   -a, --anonymise     anonymise the SQL database (replace all text with 'x')\n")
                .append("   -h, --help          display this help and exit\n");

        for (Map.Entry<String, BackupItem> item : AbstractBackupManager.items.entrySet()) {
            if (!item.getValue().isMandatory()) {
                // Items included by default are listed as --no-name, the others as --name. The key
                // is left-justified in a fixed-width column so the descriptions line up.
                buf.append(String.format(item.getValue().isDefault() ? "   --no-%-14s exclude %s (included when omitted)\n" : "   --%-18s include %s (excluded when omitted)\n",
                        item.getKey(), item.getValue().getDescription()));
                // Mandatory items never enter this set, and no option exists to add or remove
                // them.
                if (item.getValue().isDefault()) includes.add(item.getKey());
            }
        }
        USAGE = buf.toString();
    }

    public static void main(String[] args) {
        Backup main = new Backup();
        System.exit(main.mainImpl(args));
    }

    protected boolean processArgs() {
        boolean exit = false;
        try {
            // Each argument is removed as it is read. Parsing stops at the first unusable one, so
            // the usage text is printed once.
            while (!exit && args.size() > 0) {
                String key = args.remove(0);

                if ("-q".equals(key) || "--quiet".equals(key)) {
                    quiet = true;
                } else if ("-a".equals(key) || "--anonymise".equals(key) || "--anonymize".equals(key)) {
                    anonymise = true;
                } else if ("-f".equals(key) || "--file".equals(key)) {
                    filename = args.remove(0);
                } else if ("-c".equals(key) || "--compression".equals(key)) {
                    // Only levels 0 to 9 are accepted. "-c 10" sets exit, and "-c x" makes
                    // parseInt throw NumberFormatException, which the catch below treats the same
                    // way.
                    compressionLevel = Integer.parseInt(args.remove(0));
                    exit = compressionLevel < 0 || compressionLevel > 9;
                } else if ("-h".equals(key) || "--help".equals(key)) {
                    System.err.println(USAGE);
                    // Help ends the JVM here with status 0 instead of returning to the caller.
                    System.exit(0);
                } else if (key.startsWith("--no-")) {
                    String name = key.substring("--no-".length());
                    BackupItem item = AbstractBackupManager.items.get(name);
                    if (item == null || item.isMandatory() || !item.isDefault()) {
                        exit = true;
                    } else {
                        includes.remove(name);
                    }
                } else if (key.startsWith("--")) {
                    String name = key.substring("--".length());
                    BackupItem item = AbstractBackupManager.items.get(name);
                    // Only known optional items that are not included by default can be added.
                    // Anything else, such as a mistyped long option, is a usage error.
                    if (item == null || item.isMandatory() || item.isDefault()) {
                        exit = true;
                    } else {
                        includes.add(name);
                    }
                } else {
                    exit = true;
                }
            }
        } catch (java.lang.RuntimeException re) {
            exit = true;
        }

        if (exit) {
            System.err.println(USAGE);
            return false;
        }

        return true;
    }

    protected void sendCommand(OutputStream out) throws IOException {
        // Sends the command name, then one "key: value" line per option, each ending in CRLF and
        // encoded in the platform default charset. The include list comes from a HashSet, so its
        // order is not fixed.
        out.write(String.format("%s\r\n", name).getBytes());
        out.write(String.format("%s: %s\r\n", "anonymise", Boolean.toString(anonymise)).getBytes());
        out.write(String.format("%s: %s\r\n", "quiet", Boolean.toString(quiet)).getBytes());
        out.write(String.format("%s: %s\r\n", "include", StringUtil.join(includes, ",")).getBytes());
        // file and compression are sent only when they were given, so otherwise the receiver sees
        // no line for them.
        if (filename != null) out.write(String.format("%s: %s\r\n", "file", filename).getBytes());
        if (compressionLevel != null) out.write(String.format("%s: %d\r\n", "compression", compressionLevel).getBytes());
    }
}
