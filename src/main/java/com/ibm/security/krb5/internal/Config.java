/*
 * Reads the Kerberos configuration file once, on first use, and keeps only the default realm from
 * its [libdefaults] section.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The Kerberos configuration: the krb5.conf file that the
 * java.security.krb5.conf property names, else /etc/krb5.conf.
 */
public class Config {
	/**
	 * Set by the first successful getInstance; a failed read leaves it null, so the next call
	 * reads the file again.
	 */
	private static Config instance;

	private String defaultRealm;

	private Config() throws KrbException {
		String file = System.getProperty("java.security.krb5.conf", "/etc/krb5.conf");
		String section = "";
		try {
			for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
				line = line.trim();
				// Example: after the line [libdefaults], the line "default_realm = EXAMPLE.COM"
				// yields EXAMPLE.COM. Any later default_realm line is ignored, and a section name
				// must match exactly once the line is trimmed.
				if (line.startsWith("["))
					section = line;
				else if (section.equals("[libdefaults]") && line.startsWith("default_realm")
						&& line.indexOf('=') > 0 && defaultRealm == null)
					defaultRealm = line.substring(line.indexOf('=') + 1).trim();
			}
		} catch (IOException e) {
			throw new KrbException("Can't read Kerberos configuration " + file + ": " + e);
		}
	}

	public static synchronized Config getInstance() throws KrbException {
		if (instance == null)
			instance = new Config();
		return instance;
	}

	/**
	 * @return the default_realm of [libdefaults], or null when there is none
	 */
	public String getDefaultRealm() {
		return defaultRealm;
	}
}
