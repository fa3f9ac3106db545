/*
 * Parses the options of a backup command line into flags, an optional file name, an optional
 * compression level and a set of backup item names, then writes them as a short text request. The
 * constructor must run first: it builds the usage text from the registered backup items and seeds
 * the include set with every optional item marked as default. Parsing then trims that set with
 * --no-NAME or extends it with --NAME. The request is the command name on its own line followed by
 * 'key: value' lines, each ending in CRLF.
 */
package com.evbevex.fisheye.ctl;

import com.atlassian.crucible.migration.AbstractBackupManager;
import com.atlassian.crucible.migration.BackupItem;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.JspUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Backup extends BaseRemoteCommand
{
    private static final String name = "backup";
    private final String USAGE;

    private String filename = null;
    /**
     * Holds the optional items to back up and is sent comma-joined; mandatory items never enter
     * it.
     */
    private final Set<String> includes = new HashSet<String>();
    private boolean quiet = false;
    private boolean anonymise = false;
    /**
     * Stays null unless -c is given, and while null no compression line is sent.
     */
    private Integer compressionLevel = null;

    public Backup()
    {
        // build the usage dynamically, as we want to print all allowed inclusions.
        StringBuilder buf = new StringBuilder(
                           "Usage: backup [OPTIONS]\n" +
                           "\n" +
                           "Creates a backup of this " + new JspUtils().getAppName() + " instance.\n" +
                           "\n" +
                           "OPTIONS:\n" +
                           "   -q, --quiet         suppress output\n" +
                           "   -f, --file FILE     write the backup to FILE\n" +
                           "   -c, --compression   ZIP compression level [0-9] (default is 6)\n" +
                           "   -a, --anonymise     anonymise the SQL database (replace all text with 'x')\n" +
                           "   -h, --help          display this help and exit\n");
        // Default items are offered as --no-NAME and start included, while other optional items
        // are offered as --NAME. The widths 14 and 17 both pad the option to 19 columns ("--no-"
        // is 5 plus 14, "--" is 2 plus 17), so the descriptions line up.
        for (Map.Entry<String, BackupItem> item : AbstractBackupManager.items.entrySet())
        {
            if (!item.getValue().isMandatory())
            {
                buf.append(String.format(
                        item.getValue().isDefault() ?
                        "   --no-%-14s exclude %s (included when omitted)\n" :
                        "   --%-17s include %s (excluded when omitted)\n",
                        item.getKey(), item.getValue().getDescription()));
                if (item.getValue().isDefault())
                {
                    includes.add(item.getKey());
                }
            }
        }
        USAGE = buf.toString();
    }

    public static void main(String[] args)
    {
        // Arrays.asList is fixed-size, so the arguments are copied into a LinkedList from which
        // the instance override step can remove entries.
        final List<String> argsCopy = new LinkedList<String>(Arrays.asList(args));

        if (!overrideFishEyeInst(argsCopy, System.err))
        {
            System.exit(1);
        }

        final Backup main = new Backup();
        System.exit(main.mainImpl(argsCopy.toArray(new String[argsCopy.size()])));
    }

    protected boolean processArgs()
    {
        boolean exit = false;
        String key = null;
        try
        {
            // Stops at the first rejected option and leaves it in key for the error path.
            while (!exit && args.size() > 0)
            {
                key = args.remove(0);

                if ("-q".equals(key) || "--quiet".equals(key))
                {
                    quiet = true;
                }
                else if ("-a".equals(key) || "--anonymise".equals(key) || "--anonymize".equals(key))
                {
                    anonymise = true;
                }
                else if ("-f".equals(key) || "--file".equals(key))
                {
                    // A value option at the end of the list makes remove(0) throw
                    // IndexOutOfBoundsException, which the catch below turns into a usage error.
                    filename = args.remove(0);
                }
                else if ("-c".equals(key) || "--compression".equals(key))
                {
                    // A non-number throws NumberFormatException, and a number outside 0 to 9, such
                    // as 10, sets exit and ends the loop.
                    compressionLevel = Integer.parseInt(args.remove(0));
                    exit = compressionLevel < 0 || compressionLevel > 9;
                }
                else if ("-h".equals(key) || "--help".equals(key))
                {
                    System.err.println(USAGE);
                    // Help ends the process with status 0 without sending anything.
                    System.exit(0);
                }
                else if (key.startsWith("--no-"))
                {
                    String name = key.substring("--no-".length());
                    BackupItem item = AbstractBackupManager.items.get(name);
                    // Only optional items that are included by default can be excluded; an unknown
                    // name or a non-default item is an error.
                    if (item == null || item.isMandatory() || !item.isDefault())
                    {
                        exit = true;
                    }
                    else
                    {
                        includes.remove(name);
                    }
                }
                else if (key.startsWith("--"))
                {
                    String name = key.substring("--".length());
                    BackupItem item = AbstractBackupManager.items.get(name);
                    // Reached only for keys without the --no- prefix. Naming a default item here
                    // is rejected because it is already included.
                    if (item == null || item.isMandatory() || item.isDefault())
                    {
                        exit = true;
                    }
                    else
                    {
                        includes.add(name);
                    }
                }
                else
                {
                    exit = true;
                }
            }
        }
        catch (RuntimeException re)
        {
            exit = true;
        }

        if (exit)
        {
            if (key != null)
            {
                args.add(key);
            }
            System.err.println(USAGE);
            return false;
        }
        // success
        return true;
    }

    protected void sendCommand(OutputStream out) throws IOException
    {
        // The name here is the static "backup" constant, and getBytes encodes with the platform
        // default charset.
        out.write(String.format("%s\r\n", name).getBytes());
        out.write(String.format("%s: %s\r\n", "anonymise", Boolean.toString(anonymise)).getBytes());
        out.write(String.format("%s: %s\r\n", "quiet", Boolean.toString(quiet)).getBytes());
        // HashSet has no fixed order, so the item names may appear in any order.
        out.write(String.format("%s: %s\r\n", "include", StringUtil.join(includes, ",")).getBytes());
        // The file and compression lines are written only when the matching option was given.
        if (filename != null)
            out.write(String.format("%s: %s\r\n", "file", filename).getBytes());
        if (compressionLevel != null)
            out.write(String.format("%s: %d\r\n", "compression", compressionLevel).getBytes());
    }

}
