/*
 * Builds a support zip archive: it creates the target file, then queues whichever parts the flags
 * select for a Zipper. The parts are a sanitized copy of the root config, the instance's plugin
 * config directory, the log files, and freshly written thread dumps. Zipper then streams
 * everything into the file. The FileSanitizer's cleanup runs in the outer finally, whether the zip
 * succeeds or not. The overload without a file argument builds a timestamped name under the
 * instance's var/tmp/support directory and delegates to the full method.
 */
package com.evbevex.fisheye.support;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.Zipper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.io.filefilter.RegexFileFilter;

public class FishEyeSupportUtility {
    /**
     * One formatter is shared by all callers, so every use must go through toFileNameString, which
     * locks on it.
     */
    private static final DateFormat filenameTSformat;

    static {
        filenameTSformat = new SimpleDateFormat("yyyyMMddHHmmssS");
    }

    /**
     * Regex lists for FileSanitizer, keyed by the file name "config.xml". Each pattern captures,
     * in group 1, the value between fixed delimiters: the two password forms, initial-secret, the
     * application.password line, and the public and private key elements.
     */
    public static final Map<String, ? extends List<Pattern>> PATTERNS =
            ImmutableMap.of("config.xml", ImmutableList.of(Pattern.compile("password%3D(.+?)%0A"),
                    Pattern.compile("password=\"(.+?)\""), Pattern.compile("initial-secret=\"(.+?)\""),
                    Pattern.compile("application.password=(.+?)$"), Pattern.compile("<publicKey>(.*?)</publicKey>"),
                    Pattern.compile("<privateKey>(.*?)</privateKey>")));

    public void createSupportZip(File supportZip, boolean includeLogs, boolean includeConfig,
            boolean includePlugins, boolean includeThreadDumps)
            throws IOException, ConfigException {
        // Created before the try so that the outer finally can always reach it for cleanup.
        FileSanitizer sanitizer = new FileSanitizer(PATTERNS);

        try {
            // The parent directories and the empty target file are created first, so the file
            // exists before any content is gathered.
            IOHelper.mkdirs(supportZip.getParentFile());
            IOHelper.createNewFile(supportZip);

            RootConfig rootConfig = AppConfig.getsConfig();

            Zipper zipper = new Zipper();
            // The archive gets the sanitized copy under the name config.xml, never the live config
            // file.
            if (includeConfig) {
                // ugly, but we have to make a copy of the config and remove the password for security first
                File cleanConfigFile = sanitizer.sanitize(rootConfig.getConfigFile());

                zipper.add(new Path("config.xml"), cleanConfigFile);
            }

            File plugins = new File(AppConfig.getInstanceDir(), "var/plugins/config");

            // Both conditions must hold; the whole directory is added under the same relative path
            // it has in the instance directory.
            if (plugins.exists() && includePlugins) {
                zipper.add(new Path("var/plugins/config"), plugins);
            }

            if (includeLogs) {
                File logs = AppConfig.getLogDir();
                // The live fisheye.log and its rolled copies (fisheye.log.1, fisheye.log.2024-01-31).
                File[] logFiles = logs.listFiles((java.io.FileFilter) new RegexFileFilter("^fisheye.*\\.log.*"));
                for (File logFile : logFiles) {
                    // Each log keeps its own file name under var/log/ in the archive.
                    zipper.add(new Path("var/log/" + logFile.getName()), logFile);
                }

                File fisheyeOut = new File(logs.getAbsolutePath(), "fisheye.out");
                if (fisheyeOut.exists()) {
                    zipper.add(new Path("var/log/fisheye.out"), fisheyeOut);
                }
            }

            if (includeThreadDumps) {
                // The dump is written first so the listing below picks it up; the listing matches
                // every threaddump_ file in the log directory, including any left there earlier.
                ThreadDumpHelper.dumpThreadsToLogDir();

                File[] tds = AppConfig.getLogDir().listFiles((java.io.FileFilter) new RegexFileFilter("^threaddump_.*"));
                for (File td : tds) {
                    zipper.add(new Path("var/log/" + td.getName()), td);
                }
            }

            // Stays null until the stream is opened, so the finally hands over whatever was
            // actually opened.
            OutputStream out = null;
            try {
                out = new BufferedOutputStream(new FileOutputStream(supportZip));
                zipper.zip(out);
            }
            finally {
                IOHelper.close(out);
            }

            Logs.APP_LOG.info("Saved Support Zip to: " + supportZip.getAbsolutePath());
        }
        finally {
            // Runs even when config sanitizing, file creation or zipping throws.
            sanitizer.cleanUpTempFiles();
        }
    }
    
    /**
     * Does all the same stuff - just automatically generates
     * the file name and returns the created file instead of taking it as an argument.
     *
     * @param includeLogs whether to include the log files.
     * @return the created support zip.
     */
    public File createSupportZip(boolean includeLogs, boolean includeConfig, boolean includePlugins, boolean includeThreadDump) throws IOException, ConfigException {
        // The name is "fisheye_support_" plus the toFileNameString timestamp, plus ".zip"; the
        // full method creates the missing directories.
        File supportDir = new File(AppConfig.getInstanceDir(), "var/tmp/support");
        String filename = "fisheye_support_" + toFileNameString(new Date());
        File supportZipFile = new File(supportDir, filename + ".zip");

        createSupportZip(supportZipFile, includeLogs, includeConfig, includePlugins, includeThreadDump);
        return supportZipFile;
    }

    /**
     * Synchronized method to handle the issues with SimpleDateFormat not being thread safe.
     *
     * @param date date to format.
     * @return the formatted date string.
     */
    public static String toFileNameString(Date date) {
        // SimpleDateFormat keeps mutable state during format, so concurrent calls must be
        // serialized on the shared instance.
        synchronized (filenameTSformat) {
            return filenameTSformat.format(date);
        }
    }
}
