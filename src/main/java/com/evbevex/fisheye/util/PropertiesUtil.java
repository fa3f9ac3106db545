package com.evbevex.fisheye.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

/**
 * Reads and writes java.util.Properties as text (configuration values hold properties text) and as
 * files.
 */
public final class PropertiesUtil
{
    private PropertiesUtil()
    {
    }

    /**
     * Adds the properties in the text (properties file syntax) to props; null adds nothing.
     */
    public static void loadFromString(Properties props, String text)
    {
        if (text == null)
        {
            return;
        }
        try
        {
            props.load(new StringReader(text));
        }
        catch (IOException e)
        {
            // a StringReader does not fail
            throw new IllegalStateException(e);
        }
    }

    public static Properties loadFromString(String text)
    {
        Properties props = new Properties();
        loadFromString(props, text);
        return props;
    }

    /**
     * @return the properties in properties file syntax (with the date comment Properties.store writes)
     */
    public static String saveToString(Properties props)
    {
        StringWriter out = new StringWriter();
        try
        {
            props.store(out, null);
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        return out.toString();
    }

    /**
     * @return the properties in properties file syntax without any comment line
     */
    public static String saveToStringSansComments(Properties props)
    {
        BufferedReader lines = new BufferedReader(new StringReader(saveToString(props)));
        StringBuilder sb = new StringBuilder();
        try
        {
            String line;
            while ((line = lines.readLine()) != null)
            {
                if (!line.startsWith("#"))
                {
                    sb.append(line).append('\n');
                }
            }
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    /**
     * @return the properties in the file; empty when the file does not exist
     */
    public static Properties loadFromFile(File file) throws IOException
    {
        Properties props = new Properties();
        if (file.exists())
        {
            InputStream in = new FileInputStream(file);
            try
            {
                props.load(in);
            }
            finally
            {
                in.close();
            }
        }
        return props;
    }

    public static void writeToFile(Properties props, File file) throws IOException
    {
        OutputStream out = new FileOutputStream(file);
        try
        {
            props.store(out, null);
        }
        finally
        {
            out.close();
        }
    }
}
