package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads the JGSS debug property.
 */
class b implements PrivilegedAction
{
    public Object run()
    {
        return System.getProperty("com.ibm.security.jgss.debug");
    }
}
