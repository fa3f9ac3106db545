package com.evbevex.fisheye.syntax;

/**
 * The text being scanned for regions and the scan position in it. Scans are limited in time; once
 * the limit is passed the scan is marked as overflowed.
 */
public class InputState
{
    /** How long one scan may take. */
    private static final long MAX_MILLIS = 10000;

    private final CharSequence chars;
    private final String name;
    private final long startTime = System.currentTimeMillis();
    private int offset;
    private boolean parserOverflowOccured;

    public InputState(CharSequence chars)
    {
        this(chars, null);
    }

    /**
     * @param name what the text is (e.g. a file name), for messages
     */
    public InputState(CharSequence chars, String name)
    {
        this.chars = chars;
        this.name = name;
    }

    public CharSequence getFullChars()
    {
        return chars;
    }

    public String getName()
    {
        return name;
    }

    public int length()
    {
        return chars.length();
    }

    public int getOffset()
    {
        return offset;
    }

    public void resetOffset(int offset)
    {
        this.offset = offset;
    }

    /**
     * Moves on by one character.
     */
    public void consume()
    {
        offset++;
    }

    /**
     * Moves on by the given number of characters.
     */
    public void consume(int count)
    {
        offset += count;
    }

    public boolean hasMoreChars()
    {
        return offset < chars.length();
    }

    /**
     * @return the text of the region
     */
    public CharSequence getSubSequence(Region region)
    {
        return chars.subSequence(region.getStart(), region.getEnd());
    }

    /**
     * @return whether the scan has run out of time (which marks it as overflowed)
     */
    public boolean isOverTime()
    {
        if (System.currentTimeMillis() - startTime > MAX_MILLIS)
        {
            parserOverflowOccured = true;
        }
        return parserOverflowOccured;
    }

    /**
     * @return whether the scan was cut short
     */
    public boolean getParserOverflowOccured()
    {
        return parserOverflowOccured;
    }
}
