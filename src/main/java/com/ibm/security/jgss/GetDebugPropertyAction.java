/*
 * A PrivilegedAction whose run returns the com.ibm.security.jgss.debug system property, or null
 * when unset.
 */
package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads the JGSS debug property.
 */
class GetDebugPropertyAction implements PrivilegedAction<String>
{
    public String run()
    {
        return System.getProperty("com.ibm.security.jgss.debug");
    }
}
