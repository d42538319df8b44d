package com.ibm.security.krb5;

import java.util.Arrays;

/**
 * A Kerberos principal: its name type, name components and realm.
 */
public class PrincipalName {
	private final int nameType;
	private final String[] nameStrings;
	private final Realm realm;

	public PrincipalName(int nameType, String[] nameStrings, Realm realm) {
		this.nameType = nameType;
		this.nameStrings = nameStrings.clone();
		this.realm = realm;
	}

	public int getNameType() {
		return nameType;
	}

	public String[] getNameStrings() {
		return nameStrings.clone();
	}

	public Realm getRealm() {
		return realm;
	}

	public String getRealmString() {
		return realm == null ? null : realm.toString();
	}

	/**
	 * @return true when the other principal has the same name components and realm
	 */
	public boolean match(PrincipalName other) {
		return other != null && Arrays.equals(nameStrings, other.nameStrings)
				&& String.valueOf(getRealmString()).equals(String.valueOf(other.getRealmString()));
	}

	/**
	 * @return the name as name/name@REALM
	 */
	@Override
	public String toString() {
		String name = String.join("/", nameStrings);
		return realm == null ? name : name + "@" + realm;
	}
}
