/*
 * Looks up the text for a key through PropertyResource, formats it with any arguments and throws
 * it as an IOException, IllegalArgumentException, UnsupportedOperationException or GSSException.
 * Each overload without arguments passes null, so the looked-up text is used unformatted.
 */
package com.ibm.security.jgss.i18n;

import java.io.IOException;
import java.text.MessageFormat;

import org.ietf.jgss.GSSException;

/**
 * Throws exceptions whose text is the message that {@link PropertyResource}
 * finds for a key, formatted with the given arguments.
 */
public final class I18NException
{
    /**
     * The class has only static methods, so it is never instantiated.
     */
    private I18NException()
    {
    }

    public static String getMessage(String key, Object[] args)
    {
        String text = PropertyResource.getGeneralInstance().getString(key);
        // Null args leave braces and apostrophes in the text as they are, while any args make
        // MessageFormat fill {0}, {1} and so on.
        return args == null ? text : MessageFormat.format(text, args);
    }

    public static void throwIOException(String key) throws IOException
    {
        throwIOException(key, null);
    }

    public static void throwIOException(String key, Object[] args) throws IOException
    {
        throw new IOException(getMessage(key, args));
    }

    public static void throwIllegalArgumentException(String key)
    {
        throwIllegalArgumentException(key, null);
    }

    public static void throwIllegalArgumentException(String key, Object[] args)
    {
        throw new IllegalArgumentException(getMessage(key, args));
    }

    public static void throwUnsupportedOperationException(String key)
    {
        throw new UnsupportedOperationException(getMessage(key, null));
    }

    public static void throwGSSException(int major, int minor, String key) throws GSSException
    {
        throwGSSException(major, minor, key, null);
    }

    public static void throwGSSException(int major, int minor, String key, Object[] args) throws GSSException
    {
        // The major and minor codes pass through to the GSSException unchanged.
        throw new GSSException(major, minor, getMessage(key, args));
    }
}
