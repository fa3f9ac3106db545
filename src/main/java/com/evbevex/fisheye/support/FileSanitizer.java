package com.evbevex.fisheye.support;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.io.IOHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes copies of files with secrets removed, for support archives. The patterns for a file are
 * looked up by its name; in every line, what each pattern's first group captures is replaced by
 * asterisks. The copies live in the temporary directory until cleanUpTempFiles.
 */
public class FileSanitizer
{
    static final String MASK = "********";

    private final Map<String, ? extends List<Pattern>> patterns;
    private final List<File> tempFiles = new ArrayList<File>();

    /**
     * @param patterns the patterns for each file name
     */
    public FileSanitizer(Map<String, ? extends List<Pattern>> patterns)
    {
        this.patterns = patterns;
    }

    /**
     * @return a sanitised copy of the file (UTF-8 text)
     */
    public File sanitize(File file) throws IOException
    {
        List<Pattern> filePatterns = patterns.get(file.getName());
        if (filePatterns == null)
        {
            filePatterns = Collections.emptyList();
        }
        File copy = File.createTempFile("sanitized_", "_" + file.getName(), AppConfig.getTempDir());
        tempFiles.add(copy);
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        Writer out = null;
        try
        {
            out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(copy), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null)
            {
                out.write(sanitizeLine(line, filePatterns));
                out.write('\n');
            }
        }
        finally
        {
            IOHelper.close(in, out);
        }
        return copy;
    }

    static String sanitizeLine(String line, List<Pattern> patterns)
    {
        for (Pattern p : patterns)
        {
            Matcher m = p.matcher(line);
            StringBuilder sb = new StringBuilder();
            int last = 0;
            while (m.find())
            {
                if (m.groupCount() >= 1 && m.group(1) != null)
                {
                    sb.append(line, last, m.start(1)).append(MASK);
                    last = m.end(1);
                }
            }
            sb.append(line.substring(last));
            line = sb.toString();
        }
        return line;
    }

    /**
     * Deletes the copies made so far.
     */
    public void cleanUpTempFiles()
    {
        for (File f : tempFiles)
        {
            IOHelper.deleteFile(f);
        }
        tempFiles.clear();
    }
}
