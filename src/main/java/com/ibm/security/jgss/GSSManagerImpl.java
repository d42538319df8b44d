package com.ibm.security.jgss;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The provider's GSS manager: here, the mechanism it names.
 */
public class GSSManagerImpl
{
    /** The Kerberos V5 mechanism, 1.2.840.113554.1.2.2 (RFC 1964). */
    public static final Oid MECH_TYPE_KRB5;

    static
    {
        try
        {
            MECH_TYPE_KRB5 = new Oid("1.2.840.113554.1.2.2");
        }
        catch (GSSException e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }
}
