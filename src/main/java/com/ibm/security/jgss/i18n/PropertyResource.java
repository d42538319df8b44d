package com.ibm.security.jgss.i18n;

/**
 * Finds the message text for a key. No message texts ship with the library,
 * so every key is its own text.
 */
public final class PropertyResource
{
    private static final PropertyResource general = new PropertyResource();

    private PropertyResource()
    {
    }

    public static PropertyResource getGeneralInstance()
    {
        return general;
    }

    public String getString(String key)
    {
        return key;
    }
}
