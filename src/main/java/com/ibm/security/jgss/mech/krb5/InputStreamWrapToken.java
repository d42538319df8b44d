/*
 * Unwraps a GSS wrap token read from an input stream rather than from a byte array. The
 * constructor hands its settings to WrapToken's no-data constructor and keeps the stream. unwrap
 * then reads the untagged token body from the stream through unwrapToken and passes it to the
 * inherited parseToken, which returns a new token holding the decrypted data.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Implementation of unwrap method with streaming capabilities
 *
 */
class InputStreamWrapToken extends WrapToken
{
    private InputStream inputStream;

    protected InputStreamWrapToken(int mode,                   // Token
                         InputStream is,
    // MessageProp
                         MessageProp msgProp,
                         int initSeqnum,
                         boolean initiator,
    // Base
                         EncryptionKey initSessionKey,
                         WrapAlgorithm algorithm) throws GSSException
    {
        super(mode, msgProp, initSeqnum, initiator, initSessionKey, algorithm);
        // A null stream is rejected at construction, so unwrap never reads from a null stream; the
        // error text comes from entry 1 of this class's own string table.
        if(is != null)
        {
            inputStream = is;
        }
        else
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                                      table(1));
        }
    }

    @Override
    Krb5Token unwrap() throws GSSException
    {
        // Only a mode 2 token may unwrap; any other mode fails with the mode value as the message
        // argument.
        if (mode != 2)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                                  table(0), new Integer[] {new Integer(mode)});
        }
        // Stripping the framing from the stream is left to unwrapToken, while parsing and
        // decryption reuse WrapToken.parseToken, so stream and array input yield the same kind of
        // result token.
        byte[] untaggedEncToken = unwrapToken(inputStream);
        return (parseToken(untaggedEncToken));
    }

    private static final String[] stringTable2;
    /**
     * Fills the two-entry table that table() reads; entries are stored in encoded form and decoded
     * on each lookup.
     */
    static
    {
        String[] tmp = new String[2];
        tmp[0] ="";
        tmp[1] ="";
        stringTable2 = tmp;
    }

    // Decodes an entry of the string table
    private String table(int key2)
    {
        // Each char is XORed with one of five constants chosen by its index modulo 5, so index 7
        // uses the third constant; the result is interned so repeated lookups share one String
        // instance.
        String s = stringTable2[key2];
        char[] c = s.toCharArray();
        for (int i = 0; i < c.length; i++)
        {
            switch (i % 5)
            {
                case 0:
                    c[i] = (char)(c[i] ^ 0x1d);
                    break;
                case 1:
                    c[i] = (char)(c[i] ^ 0x34);
                    break;
                case 2:
                    c[i] = (char)(c[i] ^ 0x49);
                    break;
                case 3:
                    c[i] = (char)(c[i] ^ 0x2f);
                    break;
                default:
                    c[i] = (char)(c[i] ^ 0x47);
            }
        }
        return new String(c).intern();
    }
}
