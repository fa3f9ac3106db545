package com.evbevex.fisheye.util;

/**
 * The update server's answer could not be understood.
 */
public class ProductUpdateParseException extends Exception
{
    public ProductUpdateParseException(String message)
    {
        super(message);
    }

    public ProductUpdateParseException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
