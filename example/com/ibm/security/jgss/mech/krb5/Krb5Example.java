/*
 * Command-line demo that opens a credentials cache, lists every credential and picks the first one
 * whose server is not krbtgt. It then uses that credential's ticket and session key to build a
 * framed AP-REQ and to send the first argument through a wrap token and back. The wrapping side
 * passes mode 1 and true, and the receiving side is built from the wrapped bytes with mode 2 and
 * false before its payload is read. A missing argument exits with status 2; a missing cache, no
 * service credential or any GSSException exits with status 1 through fail.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.ccache.CCacheCredential;
import com.ibm.security.krb5.internal.ccache.FileCredentialsCache;

import java.nio.charset.StandardCharsets;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Example: lists a credentials cache, builds the framed AP-REQ for its first
 * service credential, then wraps a message with that credential's session
 * key and unwraps it as the peer would.
 *
 * Usage: Krb5Example message [cache path]   (without a path: the default cache)
 */
public class Krb5Example
{
    public static void main(String[] args) throws Exception
    {
        // The message is required; the cache path is optional.
        if (args.length < 1)
        {
            System.err.println("Usage: Krb5Example message [cache path]");
            System.exit(2);
        }
        // With a second argument that file is opened, otherwise the default cache; a null result
        // means neither was found.
        FileCredentialsCache cache = args.length > 1 ? FileCredentialsCache.openCache(null, args[1])
                : FileCredentialsCache.openDefaultCache();
        // fail calls System.exit, so the code below never runs with a null cache.
        if (cache == null)
            fail("No credentials cache found");
        System.out.println("Default principal: " + cache.getPrincipal());

        CCacheCredential service = null;
        CCacheCredential[] credentials = cache.getCredentials();
        // A null credential array skips the loop, leaves service null and ends in the check below.
        for (int i = 0; credentials != null && i < credentials.length; i++)
        {
            CCacheCredential c = credentials[i];
            System.out.println("  " + c.getServer() + "  key type " + c.getKey().getEType() + "  expires "
                    + c.getEndTime().toDate());
            // Ticket-granting tickets are skipped, and only the first other credential is kept,
            // though all of them are printed.
            if (service == null && !c.getServer().getNameStrings()[0].equals("krbtgt"))
                service = c;
        }
        if (service == null)
            fail("No service credential in the cache");

        try
        {
            Credentials creds = new Credentials(service.getTicket(), service.getClient(), service.getServer(),
                    service.getKey());
            // mutual authentication, confidentiality and integrity (RFC 4121 4.1.1.1)
            Krb5ContextToken apReq = new Krb5ContextToken(1, new APOptions(), creds, 0, null, 2 | 16 | 32, null, null);
            // encode() gives the AP-REQ and wrapToken adds the framing, so the printed size
            // includes the framing.
            byte[] token = apReq.wrapToken(apReq.encode());
            System.out.println("AP-REQ for " + service.getServer() + ": " + token.length + " bytes");

            // The text is encoded as UTF-8 here and decoded the same way when printed, so it
            // survives the round trip unchanged.
            byte[] message = args[0].getBytes(StandardCharsets.UTF_8);
            EncryptionKey key = service.getKey();
            byte[] payload;
            // Encryption types 17 and 18 take the RFC 4121 wrap token; any other key goes through
            // WrapToken3.create.
            if (key.getEType() == 17 || key.getEType() == 18)
            {
                byte[] wrapped = new Krb5WrapToken3(1, message, 0, message.length, new MessageProp(0, true), 1, true,
                        key, null).encode();
                System.out.println("Wrapped: " + wrapped.length + " bytes");
                // The received token is built from the wrapped bytes, and copy() turns it into the
                // unwrapped token whose payload is printed.
                payload = ((Krb5WrapToken3) new Krb5WrapToken3(2, wrapped, 0, wrapped.length,
                        new MessageProp(0, false), 0, false, key, null).copy()).getPayload();
            }
            else
            {
                byte[] wrapped = WrapToken3.create(1, message, 0, message.length, new MessageProp(0, true), 1, true,
                        key).encode();
                System.out.println("Wrapped: " + wrapped.length + " bytes");
                payload = ((WrapToken3) WrapToken3.create(2, wrapped, 0, wrapped.length, new MessageProp(0, false),
                        0, false, key).copy()).getPayload();
            }
            System.out.println("Unwrapped by the peer: " + new String(payload, StandardCharsets.UTF_8));
        }
        catch (GSSException e)
        {
            // service cannot be null here, because the check above would already have exited.
            fail("The credential of " + service.getServer() + " can't be used: " + e);
        }
    }

    private static void fail(String why)
    {
        System.err.println(why);
        System.exit(1);
    }
}
