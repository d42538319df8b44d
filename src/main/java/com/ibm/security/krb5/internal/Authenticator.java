/*
 * Fills an Apache Kerby authenticator from this library's principal, checksum, time and key types,
 * ready for asn1Encode to turn into DER bytes. The version, client, checksum and times are always
 * set. The subkey, sequence number and authorization data are set only when they are non-null, so
 * a null leaves that field out of the encoding.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;

import java.util.Arrays;

import org.apache.kerby.kerberos.kerb.type.ad.AuthorizationType;
import org.apache.kerby.kerberos.kerb.type.base.CheckSum;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;
import org.apache.kerby.kerberos.kerb.type.base.NameType;

/**
 * The authenticator of an AP-REQ (RFC 4120 section 5.5.1), encoded by Apache Kerby.
 */
public class Authenticator {
	private final org.apache.kerby.kerberos.kerb.type.ap.Authenticator authenticator =
			new org.apache.kerby.kerberos.kerb.type.ap.Authenticator();

	public Authenticator(PrincipalName cname, Checksum cksum, int cusec, KerberosTime ctime,
			EncryptionKey subKey, Integer seqNumber, AuthorizationData authorizationData) {
		// The authenticator-vno of RFC 4120 is always 5.
		authenticator.setAuthenticatorVno(5);
		// crealm is taken from cname's realm, and a principal without a realm yields null here.
		authenticator.setCrealm(cname.getRealmString());
		authenticator.setCname(new org.apache.kerby.kerberos.kerb.type.base.PrincipalName(
				Arrays.asList(cname.getNameStrings()), NameType.fromValue(cname.getNameType())));
		// Kerby's CheckSumType lacks types such as the GSS checksum 0x8003: set the number itself.
		authenticator.setCksum(new CheckSum() {
			{
				setFieldAsInt(CheckSumField.CKSUM_TYPE, cksum.getType());
				setChecksum(cksum.getBytes());
			}
		});
		authenticator.setCusec(cusec);
		// ctime keeps the millisecond value it is given, while cusec comes from its own argument
		// and is not derived from ctime.
		authenticator.setCtime(new org.apache.kerby.kerberos.kerb.type.KerberosTime(ctime.getTime()));
		if (subKey != null)
			authenticator.setSubKey(new org.apache.kerby.kerberos.kerb.type.base.EncryptionKey(
					EncryptionType.fromValue(subKey.getEType()), subKey.getBytes()));
		if (seqNumber != null)
			authenticator.setSeqNumber(seqNumber);
		if (authorizationData != null) {
			org.apache.kerby.kerberos.kerb.type.ad.AuthorizationData data =
					new org.apache.kerby.kerberos.kerb.type.ad.AuthorizationData();
			// Entries are copied in their order, with each type number mapped through Kerby's
			// AuthorizationType.
			for (AuthorizationDataEntry entry : authorizationData.getEntries())
				data.add(new org.apache.kerby.kerberos.kerb.type.ad.AuthorizationDataEntry(
						AuthorizationType.fromValue(entry.getType()), entry.getData()));
			authenticator.setAuthorizationData(data);
		}
	}

	public byte[] asn1Encode() throws Asn1Exception {
		return KrbMessages.encode(authenticator);
	}
}
