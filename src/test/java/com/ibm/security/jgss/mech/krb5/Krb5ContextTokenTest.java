/*
 * Checks Krb5ContextToken against the JDK's own Kerberos GSS acceptor and against hand-built
 * messages, using a test krb5.conf, an MIT credentials cache and a service keytab under MIT.
 * initialToken() builds a framed AP-REQ from a cached credential. accept() runs it through
 * GSSManager inside a Subject that holds the keytab, and can hand back the AP-REP. The parsing
 * tests feed framed tokens, real or assembled with framed(), concat(), der() and krbCred(), to
 * received() and parseFields(). assertMajor() checks the major code of each refusal. configure()
 * points java.security.krb5.conf at the test file before any test runs.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.ccache.CCacheCredential;
import com.ibm.security.krb5.internal.ccache.FileCredentialsCache;

import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.TokenHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;
import org.apache.kerby.kerberos.kerb.KrbErrorCode;
import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;
import org.apache.kerby.kerberos.kerb.type.KerberosTime;
import org.apache.kerby.kerberos.kerb.type.ap.ApReq;
import org.apache.kerby.kerberos.kerb.type.ap.Authenticator;
import org.apache.kerby.kerberos.kerb.type.base.EncryptedData;
import org.apache.kerby.kerberos.kerb.type.base.KrbError;
import org.apache.kerby.kerberos.kerb.type.base.PrincipalName;
import org.junit.BeforeClass;
import org.junit.Test;

public class Krb5ContextTokenTest {
    static final String MIT = "src/test/resources/mit/";
    /**
     * 2 | 16 | 32 = 50; the acceptor's mutual, confidentiality and integrity states are later
     * checked against these bits.
     */
    static final int FLAGS = 2 | 16 | 32; // mutual, confidentiality, integrity (RFC 4121 4.1.1.1)

    @BeforeClass
    public static void configure() {
        System.setProperty("java.security.krb5.conf", MIT + "krb5.conf");
    }

    // The credential of one service in the MIT cache: HTTP (AES256), des3 or rc4 session keys.
    static CCacheCredential credential(String service) {
        // Opens the cache with a null first argument and takes the first credential whose server
        // name starts with the given component, e.g. "HTTP" for HTTP/localhost; a service not in
        // the cache fails the test.
        for (CCacheCredential c : FileCredentialsCache.openCache(null, MIT + "krb5cc").getCredentials())
            if (c.getServer().getNameStrings()[0].equals(service))
                return c;
        throw new AssertionError(service);
    }

    static byte[] initialToken(CCacheCredential c, ChannelBindings bindings) throws Exception {
        // Rebuilds Credentials from the cached ticket, client, server and session key.
        Credentials credentials = new Credentials(c.getTicket(), c.getClient(), c.getServer(), c.getKey());
        // Type 1 makes an outgoing token; wrapToken() frames the encoded AP-REQ so it can go
        // straight to acceptSecContext.
        Krb5ContextToken token = new Krb5ContextToken(1, new APOptions(), credentials, 7, bindings, FLAGS, null, null);
        return token.wrapToken(token.encode());
    }

    // Accepts the token with the JDK's own Kerberos acceptor and the service's keytab;
    // reply[0] gets the acceptor's answer (a framed AP-REP).
    static GSSContext accept(String service, byte[] token, ChannelBinding binding) throws Exception {
        // A one-slot array takes the reply when the caller does not need it.
        return accept(service, token, binding, new byte[1][]);
    }

    static GSSContext accept(String service, byte[] token, ChannelBinding binding, byte[][] reply) throws Exception {
        KerberosPrincipal principal = new KerberosPrincipal(service + "/localhost@TEST.REALM");
        Subject subject = new Subject();
        subject.getPrincipals().add(principal);
        // The JDK acceptor finds the service key in the Subject's private credentials when run
        // under Subject.doAs.
        subject.getPrivateCredentials().add(KeyTab.getInstance(principal, new File(MIT + "service.keytab")));
        return Subject.doAs(subject, (PrivilegedExceptionAction<GSSContext>) () -> {
            GSSManager manager = GSSManager.getInstance();
            Oid krb5 = new Oid("1.2.840.113554.1.2.2");
            // GSSName_KRB5 is declared below, but it is set when the class initializes, before any
            // test reaches this call.
            GSSCredential acceptor = manager.createCredential(manager.createName(principal.getName(),
                    GSSName_KRB5), GSSCredential.INDEFINITE_LIFETIME, krb5, GSSCredential.ACCEPT_ONLY);
            GSSContext context = manager.createContext(acceptor);
            // The test expects the acceptor to establish only when a binding set here matches the
            // one given to the initiator.
            if (binding != null)
                context.setChannelBinding(binding);
            reply[0] = context.acceptSecContext(token, 0, token.length);
            return context;
        });
    }

    static final Oid GSSName_KRB5 = oid("1.2.840.113554.1.2.2.1");

    /**
     * Turns Oid's checked GSSException into an AssertionError so the constant can be built in a
     * static initializer.
     */
    static Oid oid(String s) {
        try {
            return new Oid(s);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void assertEstablished(GSSContext context) throws Exception {
        assertTrue(context.isEstablished());
        assertEquals("user@TEST.REALM", context.getSrcName().toString());
        // All three states must be on, matching bits 2, 32 and 16 of FLAGS.
        assertTrue(context.getMutualAuthState() && context.getConfState() && context.getIntegState());
    }

    @Test
    public void theJdkAcceptsTheApReq() throws Exception {
        byte[] token = initialToken(credential("HTTP"), null);
        assertEstablished(accept("HTTP", token, null));
        // The authenticator's checksum is of type 0x8003 (RFC 4121 4.1.1), as MIT's acceptor requires.
        ApReq apReq = new ApReq();
        // body() strips the GSS framing and the two-byte token id, leaving the DER AP-REQ.
        apReq.decode(body(token));
        EncryptedData authenticator = apReq.getEncryptedAuthenticator();
        // Key usage 11 is the AP-REQ authenticator usage of RFC 4120, so the plaintext is the DER
        // Authenticator.
        byte[] plain = EncryptionHandler.getEncHandler(authenticator.getEType()).decrypt(authenticator.getCipher(),
                credential("HTTP").getKey().getBytes(), 11);
        Authenticator decoded = new Authenticator();
        decoded.decode(plain);
        // After the outer tag and length, the bytes read a0 05 then INTEGER of 3 bytes 00 80 03,
        // that is cksumtype 0x8003 in field [0].
        assertArrayEquals(new byte[] { (byte) 0xa0, 5, 2, 3, 0, (byte) 0x80, 3 },
                Arrays.copyOfRange(decoded.getCksum().encode(), 2, 9));

        // The same addresses and application data go to the initiator and the acceptor, so the
        // bindings hash in the checksum matches.
        ChannelBinding binding = new ChannelBinding(InetAddress.getByName("127.0.0.1"),
                InetAddress.getByName("127.0.0.2"), "app".getBytes());
        assertEstablished(accept("HTTP", initialToken(credential("HTTP"), new ChannelBindings(binding)), binding));
        // The des3 and rc4 session keys from the same cache cover the other encryption types.
        assertEstablished(accept("des3", initialToken(credential("des3"), null), null));
        assertEstablished(accept("rc4", initialToken(credential("rc4"), null), null));
    }

    static Krb5ContextToken received(byte[] framed) throws Exception {
        // Strips the framing, then parses the inner bytes as a received token (type 2); copy()
        // returns the parsed token.
        byte[] inner = Krb5Token.unwrapToken(framed, 0, framed.length);
        return (Krb5ContextToken) new Krb5ContextToken(2, inner, 0, inner.length).copy();
    }

    static byte[] body(byte[] framed) throws Exception {
        byte[] inner = Krb5Token.unwrapToken(new ByteArrayInputStream(framed));
        // Drops the two-byte token id, e.g. 01 00 for an AP-REQ, 02 00 for an AP-REP and 03 00 for
        // a KRB-ERROR.
        return Arrays.copyOfRange(inner, 2, inner.length);
    }

    @Test
    public void parsesReceivedTokensByTheirId() throws Exception {
        byte[] apReq = initialToken(credential("HTTP"), null);
        byte[][] apRep = new byte[1][];
        // Because FLAGS asks for mutual authentication, the acceptor answers with an AP-REP, which
        // lands in apRep[0].
        accept("HTTP", apReq, null, apRep);
        KrbError error = new KrbError();
        // A KRB_AP_ERR_SKEW error is built with Kerby, then framed with token id 03 00.
        error.setErrorCode(KrbErrorCode.KRB_AP_ERR_SKEW);
        error.setStime(KerberosTime.now());
        error.setSname(new PrincipalName("HTTP/localhost"));
        error.setRealm("TEST.REALM");
        byte[] errorBody = error.encode();
        byte[] krbError = framed(new byte[] { 3, 0 }, errorBody);

        Krb5ContextToken request = received(apReq);
        assertEquals(Krb5ContextToken.TYPE_REQUEST, request.getMessageType());
        // Each parsed message must re-encode to exactly the body bytes that were received.
        assertArrayEquals(body(apReq), request.getApReq().asn1Encode());
        Krb5ContextToken reply = received(apRep[0]);
        assertEquals(Krb5ContextToken.TYPE_REPLY, reply.getMessageType());
        assertArrayEquals(body(apRep[0]), reply.getApRep().asn1Encode());
        assertArrayEquals(errorBody, received(krbError).getKrbError().asn1Encode());
    }

    @Test
    public void refusesOtherMechanismsAndUnknownTokenIds() throws Exception {
        // The header is well formed but carries the SPNEGO OID 1.3.6.1.5.5.2 instead of the
        // Kerberos one.
        byte[] spnego = new TokenHeader(new Oid("1.3.6.1.5.5.2"), new byte[] { 1, 0, 0x30, 0 }).asn1Encode();
        assertMajor(GSSException.DEFECTIVE_TOKEN, () -> Krb5Token.unwrapToken(spnego, 0, spnego.length));
        assertMajor(GSSException.DEFECTIVE_TOKEN, () -> Krb5Token.unwrapToken(new ByteArrayInputStream(spnego)));
        // A lone 0x60 tag has no length, and in the next token the content after length 3 does not
        // start with an OID tag; both are defective.
        assertMajor(GSSException.DEFECTIVE_TOKEN, () -> Krb5Token.unwrapToken(new byte[] { 0x60 }, 0, 1));
        assertMajor(GSSException.DEFECTIVE_TOKEN, () -> Krb5Token.unwrapToken(new byte[] { 0x60, 3, 1, 2, 3 }, 0, 5));
        // Token id 04 00 is none of AP-REQ, AP-REP or KRB-ERROR.
        assertMajor(GSSException.DEFECTIVE_TOKEN, () -> received(framed(new byte[] { 4, 0 }, new byte[] { 0x30, 0 })));
    }

    // The checksum fields: length 16, bindings hash, flags, option 1, credential length, KRB-CRED.
    @Test
    public void parsesTheChecksumFields() throws Exception {
        Krb5ContextToken request = received(initialToken(credential("HTTP"), null));
        byte[] hash = new byte[16];
        Arrays.fill(hash, (byte) 0x5a);
        byte[] cred = krbCred(credential("HTTP").getTicket().asn1Encode());
        // Byte counts: 4 for the length, 16 for the hash, 4 for the flags, so the flags end at 24;
        // the option ends at 26 and the credential length at 28, after which the KRB-CRED starts.
        byte[] fields = concat(Krb5Token.intToBytes(16), hash, Krb5Token.intToBytes(FLAGS), new byte[] { 1, 0 },
                Krb5Token.intToBytes(cred.length, 2), cred);

        request.parseFields(fields);
        assertEquals(FLAGS, request.getContextFlags());
        assertArrayEquals(hash, request.getChecksum());
        assertArrayEquals(cred, request.getDelegatedCred().asn1Encode());
        // Cut right after the flags, with no delegation, the fields still parse.
        request.parseFields(Arrays.copyOf(fields, 24));
        assertEquals(FLAGS, request.getContextFlags());

        // Twenty bytes cut into the flags, and 26 stop after the option with no credential length;
        // both are defective.
        assertMajor(GSSException.DEFECTIVE_TOKEN, () -> request.parseFields(Arrays.copyOf(fields, 20)));
        assertMajor(GSSException.DEFECTIVE_TOKEN, () -> request.parseFields(Arrays.copyOf(fields, 26)));
        byte[] badHash = fields.clone();
        // Setting byte 0 to 20 moves the announced hash length away from the required 16.
        badHash[0] = 20;
        assertMajor(GSSException.DEFECTIVE_TOKEN, () -> request.parseFields(badHash));
        // One byte short truncates the KRB-CRED.
        assertMajor(GSSException.DEFECTIVE_TOKEN, () -> request.parseFields(Arrays.copyOf(fields, fields.length - 1)));
    }

    interface Call {
        void run() throws Exception;
    }

    /**
     * Fails unless call throws a GSSException with this major code; any other exception propagates
     * and fails the test.
     */
    static void assertMajor(int major, Call call) throws Exception {
        try {
            call.run();
        } catch (GSSException e) {
            assertEquals(e.toString(), major, e.getMajor());
            return;
        }
        throw new AssertionError("no GSSException");
    }

    static byte[] framed(byte[] tokenId, byte[] body) throws Exception {
        // Puts tokenId and body behind a GSS header carrying the Kerberos mechanism OID.
        return new TokenHeader(GSSManagerImpl.MECH_TYPE_KRB5, concat(tokenId, body)).asn1Encode();
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
            out.write(part, 0, part.length);
        return out.toByteArray();
    }

    static byte[] der(int tag, byte[]... content) {
        byte[] body = concat(content);
        // Below 128 the length fits in one byte; otherwise 0x82 and two length bytes follow, e.g.
        // a 300-byte body gets 0x82 0x01 0x2C.
        byte[] head = body.length < 128 ? new byte[] { (byte) tag, (byte) body.length }
                : new byte[] { (byte) tag, (byte) 0x82, (byte) (body.length >> 8), (byte) body.length };
        return concat(head, body);
    }

    // KRB-CRED ::= [APPLICATION 22] SEQUENCE { pvno [0] 5, msg-type [1] 22, tickets [2], enc-part [3] }
    static byte[] krbCred(byte[] ticket) {
        // enc-part is EncryptedData with etype [0] 0 and cipher [2] OCTET STRING 01 02 03, so it
        // can be parsed and re-encoded but not decrypted.
        byte[] encPart = der(0x30, der(0xa0, new byte[] { 2, 1, 0 }), der(0xa2, der(0x04, new byte[] { 1, 2, 3 })));
        // 0x76 is [APPLICATION 22] constructed (0x60 | 22); the ticket goes inside a SEQUENCE OF
        // under [2].
        return der(0x76, der(0x30, der(0xa0, new byte[] { 2, 1, 5 }), der(0xa1, new byte[] { 2, 1, 22 }),
                der(0xa2, der(0x30, ticket)), der(0xa3, encPart)));
    }
}
