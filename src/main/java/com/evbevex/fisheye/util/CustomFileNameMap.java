package com.evbevex.fisheye.util;

import com.evbevex.fisheye.logging.Logs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.FileNameMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Maps file names to content types by extension: a built-in table, extended or overridden by
 * "mime.types" files (lines of "type ext1 ext2 ...", "#" comments) in the application home and then
 * the instance directory. Also tells whether a file name denotes binary content.
 */
public class CustomFileNameMap implements FileNameMap
{
    public static final String MIME_TYPES_FILE = "mime.types";
    private static final String TEXT_PLAIN = "text/plain";

    private static final String[][] BUILT_IN = {
            {"text/plain", "txt", "text", "log", "properties", "ini", "cfg", "conf", "md", "csv", "java", "c", "h", "cpp",
                    "hpp", "cc", "cs", "py", "rb", "pl", "pm", "php", "sql", "sh", "bat", "cmd", "scala", "groovy", "go",
                    "rs", "kt", "m", "vm", "jsp", "ftl", "patch", "diff", "gradle", "yml", "yaml"},
            {"text/html", "html", "htm"},
            {"text/css", "css"},
            {"text/xml", "xml", "xsd", "xsl", "xslt", "wsdl", "pom"},
            {"text/javascript", "js"},
            {"application/json", "json"},
            {"image/svg+xml", "svg"},
            {"image/gif", "gif"},
            {"image/jpeg", "jpg", "jpeg"},
            {"image/png", "png"},
            {"image/bmp", "bmp"},
            {"image/x-icon", "ico"},
            {"image/tiff", "tif", "tiff"},
            {"application/pdf", "pdf"},
            {"application/zip", "zip", "jar", "war", "ear"},
            {"application/x-gzip", "gz", "tgz"},
            {"application/x-bzip2", "bz2"},
            {"application/x-tar", "tar"},
            {"application/java-vm", "class"},
            {"application/octet-stream", "bin", "exe", "dll", "so", "dylib", "o", "a", "lib", "obj", "dat"},
            {"application/msword", "doc", "docx"},
            {"application/vnd.ms-excel", "xls", "xlsx"},
            {"application/vnd.ms-powerpoint", "ppt", "pptx"},
            {"audio/mpeg", "mp3"},
            {"video/mpeg", "mpg", "mpeg"},
    };

    private final boolean fileWithoutExtensionIsText;
    private final Map<String, String> typesByExtension = new HashMap<String, String>();

    /**
     * @param fileWithoutExtensionIsText whether a name without an extension is plain text (else its
     *        type is unknown)
     */
    public CustomFileNameMap(boolean fileWithoutExtensionIsText)
    {
        this.fileWithoutExtensionIsText = fileWithoutExtensionIsText;
        for (String[] row : BUILT_IN)
        {
            for (int i = 1; i < row.length; i++)
            {
                typesByExtension.put(row[i], row[0]);
            }
        }
    }

    /**
     * Reads the mime.types files of the application home and then the instance directory, where
     * present; unreadable files are logged and skipped.
     */
    public void loadConfig(File appHome, File instanceDir)
    {
        for (File dir : new File[] {appHome, instanceDir})
        {
            File file = dir == null ? null : new File(dir, MIME_TYPES_FILE);
            if (file != null && file.isFile())
            {
                try
                {
                    load(file);
                }
                catch (IOException e)
                {
                    Logs.APP_LOG.warn("Could not read " + file + ": " + e.getMessage());
                }
            }
        }
    }

    private void load(File file) throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                int hash = line.indexOf('#');
                if (hash >= 0)
                {
                    line = line.substring(0, hash);
                }
                String[] words = line.trim().split("\\s+");
                for (int i = 1; i < words.length; i++)
                {
                    typesByExtension.put(words[i].toLowerCase(Locale.US), words[0]);
                }
            }
        }
        finally
        {
            reader.close();
        }
    }

    /**
     * @param fileName a lower-case file name (or path)
     * @return the content type, or null when unknown
     */
    public String getContentTypeFor(String fileName)
    {
        String name = fileName.substring(fileName.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if (dot < 0)
        {
            return fileWithoutExtensionIsText ? TEXT_PLAIN : null;
        }
        return typesByExtension.get(name.substring(dot + 1));
    }

    /**
     * @param fileName a lower-case file name
     * @return whether the name's content type is known and is not text
     */
    public boolean isBinaryType(String fileName)
    {
        return isBinaryType(fileName, false);
    }

    /**
     * @param ignoreCase whether the name may have upper-case letters
     */
    public boolean isBinaryType(String fileName, boolean ignoreCase)
    {
        String type = getContentTypeFor(ignoreCase ? fileName.toLowerCase(Locale.US) : fileName);
        return type != null && !isTextType(type);
    }

    private static boolean isTextType(String type)
    {
        return type.startsWith("text/") || type.endsWith("+xml") || type.endsWith("/xml") || type.endsWith("/json")
                || type.endsWith("/javascript") || type.equals("image/x-xbitmap") || type.equals("image/x-xpixmap");
    }
}
