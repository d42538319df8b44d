/*
 * A process-wide debug switchboard for Kerberos code: a static BitSet holds the enabled
 * categories, and instances print labelled messages, hex dumps and exceptions for one category at
 * a time. The static initializers build the message table, then the label table, read a
 * configuration string through a privileged action, and turn its tokens into bits before any
 * instance is used. Every output method checks the shared bits through on(type). Any failure while
 * printing replaces the BitSet with an empty one, which silences every category from then on.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug {
	/* KRB5 debugging configurations */
	public static final int ALL = 1;

	public static final int OFF = 2;

	public static final int CCACHE = 3;

	public static final int AS = 4;

	public static final int CONFIG = 5;

	public static final int EXCEPTION = 6;

	public static final int CRYPTO = 7;

	public static final int KTAB = 8;

	public static final int KDC = 9;

	public static final int RCACHE = 10;

	public static final int TGS = 11;

	public static final int TOOL = 12;

	public static final int UTIL = 13;

	public static final int LAST = UTIL;

	/**
	 * One past LAST so that index LAST fits; index 0 is never used as a category.
	 */
	private static final int SIZE = LAST + 1;

	/**
	 * Shared by all instances and threads; set, unset and the error handlers swap in a new BitSet
	 * rather than clearing this one.
	 */
	private static BitSet enabled = new BitSet(SIZE);

	private static String debugConfig;

	private static String exitMessage;

	/**
	 * Built only by updateDescription, so it stays null if the static configuration step throws.
	 */
	private static String description;

	// Labels for KRB5 debugging
	private static final String[] labels;

	private HexDumpEncoder hexEncoder = new HexDumpEncoder();

	/**
	 * Never null after construction, because a null id becomes an empty prefix.
	 */
	private String prefix;

	public Krb5Debug() {
		this(null);
	}

	public Krb5Debug(String id) {
		if (id != null) {
			prefix = id;
		} else {
			prefix = "";
		}
	}

	/**
	 * Output is the label, the prefix, the thread name and the message joined by spaces. The
	 * thread name is left out when the prefix already contains it: with prefix "worker-main" on
	 * thread "main", only the prefix appears.
	 */
	public void out(int type, String s) {
		String threadName = Thread.currentThread().getName();
		if ((type == ALL) || (type == OFF))
			return; // Debug not enabled for ALL or OFF
		// A type above LAST with ALL enabled passes on() but overruns labels, and a negative type
		// makes BitSet.get throw; both land in the catch below and switch off all debugging.
		try {
			if (on(type)) {
				String outStr;
				if (prefix != null)
					outStr = labels[type]
							+ prefix
							+ " "
							+ (prefix.indexOf(threadName) >= 0 ? "" : threadName)
							+ " " + s;
				else
					outStr = labels[type] + " "
							+ (prefix.indexOf(threadName) >= 0 ? "" : threadName)
							+ " " + s;

				System.out.println(outStr);
				System.out.flush();
			}
		} catch (Exception e) {
			System.out.println(strings[38] + e.toString());
			enabled = new BitSet(SIZE);
			updateDescription();
		}
	}

	/**
	 * Same line layout as the String overload, with the hex dump of the bytes in place of the
	 * message.
	 */
	public void out(int type, byte[] data) {
		String threadName = Thread.currentThread().getName();
		if ((type == ALL) || (type == OFF))
			return; // Debug not enabled for ALL or OFF
		try {
			if (on(type)) {
				String dumpStr;
				if (data != null) {
					String bufStr = hexEncoder.encodeBuffer(data);
					if (prefix != null) {
						dumpStr = labels[type]
								+ prefix
								+ " "
								+ (prefix.indexOf(threadName) >= 0 ? ""
										: threadName) + " " + bufStr;
					} else {
						dumpStr = labels[type]
								+ " "
								+ (prefix.indexOf(threadName) >= 0 ? ""
										: threadName) + " " + bufStr;
					}
				} else {
					// A null array prints the label and prefix followed by the message at
					// strings[15] instead of a dump.
					if (prefix != null)
						dumpStr = labels[type] + prefix + strings[15];
					else
						dumpStr = labels[type] + strings[14];
				}
				System.out.println(dumpStr);
				System.out.flush();
			}
		} catch (Throwable e) {
			// Catches Throwable and resets silently, with no message printed.
			enabled = new BitSet(SIZE);
			updateDescription();
		}
	}

	void debugOutBytes(int type, byte[] data, String tag) {
		out(type, data);
	}

	/**
	 * Gets value of debug switch.
	 */
	public static boolean on() {
		// True if ALL or any single category is set; the OFF bit is not counted, so a BitSet
		// holding only OFF reads as off.
		return (enabled.get(ALL) || enabled.get(KDC) || enabled.get(CCACHE)
				|| enabled.get(CONFIG) || enabled.get(EXCEPTION)
				|| enabled.get(CRYPTO) || enabled.get(AS) || enabled.get(TGS)
				|| enabled.get(KTAB) || enabled.get(RCACHE) || enabled
				.get(UTIL) || enabled.get(TOOL));
	}

	/**
	 * Returns a bool on whether to output debug output specified by type.
	 */
	public static boolean on(int type) {
		return enabled.get(type) || enabled.get(ALL);
	}

	/**
	 * Setting OFF discards every bit; out-of-range values are ignored. The description is not
	 * rebuilt here.
	 */
	public synchronized void set(int type) {
		if (type == OFF) {
			enabled = new BitSet(SIZE);
		} else if (isValidCategory(type)) {
			enabled.set(type);
		}
	}

	private boolean isValidCategory(int category) {
		return (category >= ALL && category <= LAST);
	}

	/**
	 * Unsetting OFF does nothing, and unsetting ALL clears every category, not just the ALL bit.
	 */
	public void unset(int type) {
		if (type == OFF) {
			return;
		} else if (type == ALL) {
			enabled = new BitSet(SIZE);
		} else if (isValidCategory(type)) {
			enabled.clear(type);
		}
	}

	@Override
	public String toString() {
		return description;
	}

	/**
	 * Starts from strings[10] and appends one fragment per enabled category in the fixed order
	 * below. If the result ends in a space, that space becomes a closing bracket.
	 */
	private static synchronized void updateDescription() {
		String initial = strings[10];
		if (enabled.get(ALL)) {
			description = initial + strings[13];
		} else if (!on()) {
			description = initial + strings[8];
		} else {
			StringBuffer s = new StringBuffer(initial);
			if (enabled.get(KDC))
				s.append(strings[3]);
			if (enabled.get(CONFIG))
				s.append(strings[7]);
			if (enabled.get(EXCEPTION))
				s.append(strings[5]);
			if (enabled.get(CCACHE))
				s.append(strings[2]);
			if (enabled.get(AS))
				s.append(strings[4]);
			if (enabled.get(TGS))
				s.append(strings[11]);
			if (enabled.get(CRYPTO))
				s.append(strings[9]);
			if (enabled.get(KTAB))
				s.append(strings[1]);
			if (enabled.get(RCACHE))
				s.append(strings[0]);
			if (enabled.get(UTIL))
				s.append(strings[6]);
			if (enabled.get(TOOL))
				s.append(strings[12]);
			int len = s.length();
			if (s.charAt(len - 1) == ' ')
				s.setCharAt(len - 1, ']');
			else
				s.append("");
			description = s.toString();
		}
	}

	/**
	 * EXCEPTION-type calls print even when no bit is set, and ALL or OFF are not filtered out here
	 * as they are in the other out methods.
	 */
	public void out(int type, Exception e) {
		if (e == null)
			return;
		try {
			if ((type == EXCEPTION) || on(type)) {
				System.out.println(e.toString());
				System.out.flush();
			}
		} catch (Exception e1) {
			System.out.println(strings[16] + e1.toString());
			enabled = new BitSet(SIZE);
			updateDescription();
		}
	}

	/**
	 * The label line goes to standard output, while printStackTrace writes the trace to standard
	 * error.
	 */
	public void exception(int type, Exception e) {
		if (e == null)
			return;
		try {
			if ((type == EXCEPTION) || on(type)) {
				String outStr;
				if (prefix != null)
					outStr = labels[type] + prefix;
				else
					outStr = labels[type];
				System.out.println(outStr);
				e.printStackTrace();
				System.out.flush();
			}
		} catch (Exception ex) {
			System.out.println(strings[17] + ex.toString());
			enabled = new BitSet(SIZE);
			updateDescription();
		}
	}

	/***************** static methods ************************/

	private static void loadConfig() {
		// With no configuration only the OFF bit is set, which on() ignores, so nothing prints.
		if (debugConfig == null) {
			enabled.set(OFF);
			return;
		}

		// Tokens are split on the delimiters in strings[19] and compared without regard to case;
		// unmatched tokens are ignored.
		StringTokenizer t = new StringTokenizer(debugConfig, strings[19]);
		while (t.hasMoreTokens()) {
			String token = t.nextToken();
			// The first two checks end parsing at once, so tokens after them have no effect.
			if (token.equalsIgnoreCase(strings[20])) {
				enabled = new BitSet(SIZE);
				break;
			} else if (token.equalsIgnoreCase(strings[23])) {
				enabled.set(ALL);
				break;
			} else if (token.equalsIgnoreCase(strings[21])) {
				enabled.set(KDC);
			} else if (token.equalsIgnoreCase(strings[27])) {
				enabled.set(CCACHE);
			} else if (token.equalsIgnoreCase(strings[31])) {
				enabled.set(AS);
			} else if (token.equalsIgnoreCase(strings[37])) {
				enabled.set(TGS);
			} else if (token.equalsIgnoreCase(strings[35])) {
				enabled.set(CRYPTO);
			} else if (token.equalsIgnoreCase(strings[22])
					|| token.equalsIgnoreCase(strings[25])) {
				enabled.set(CONFIG);
			} else if (token.equalsIgnoreCase(strings[32])) {
				enabled.set(KTAB);
			} else if (token.equalsIgnoreCase(strings[24])
					|| token.equalsIgnoreCase(strings[36])) {
				enabled.set(EXCEPTION);
			} else if (token.equalsIgnoreCase(strings[28])) {
				enabled.set(RCACHE);
			} else if (token.equalsIgnoreCase(strings[34])) {
				enabled.set(UTIL);
			} else if (token.equalsIgnoreCase(strings[26])
					|| token.equalsIgnoreCase(strings[33])) {
				enabled.set(TOOL);
			} else if (token.equalsIgnoreCase(strings[18])
					|| token.equalsIgnoreCase(strings[30])
					|| token.equalsIgnoreCase("")
					|| token.equalsIgnoreCase(strings[29])) {
				// Matching one of these tokens prints exitMessage and ends the whole JVM with
				// status 0 while the class is still initializing.
				System.out.println(exitMessage);
				System.out.flush();
				System.exit(0);
			}
		}
		// A configuration whose tokens enabled nothing falls back to KDC.
		if (enabled.isEmpty())
			enabled.set(KDC); // default is KDC
	}

	/**
	 * Arrays of two or more chars, and empty ones, come back unchanged; a single char is XORed
	 * with 70.
	 */
	private static char[] decryptChars(String string) {
		char[] thisBuffer = string.toCharArray();
		if (thisBuffer.length >= 2) {
			// do nothing
		} else if (thisBuffer.length == 0) {

		} else {
			thisBuffer[0] = (char) (thisBuffer[0] ^ 70);

		}
		return thisBuffer;
	}

	/**
	 * Each char is XORed with a key picked by its position modulo 5, so the key repeats every five
	 * chars; the array is changed in place.
	 */
	private static String decryptString(char[] b) {
		for (int j = 0; j < b.length; j++) {
			b[j] = (char) (b[j] ^ (j % 5 == 0 ? 67 : (j % 5 == 1 ? 77
					: (j % 5) == 2 ? 98 : (j % 5 == 3 ? 23 : 70))));

		}
		// Interning means equal decoded texts share one String instance.
		return new String(b).intern();
	}

	private final static String[] strings;
	static {
		// This block has to run before the next one, because loadConfig and updateDescription read
		// strings; Java runs static initializers in the order they appear.
		String[] tmp;

		tmp = new String[39];
		tmp[1] = decryptString(decryptChars("")); // 1
		tmp[2] = decryptString(decryptChars("")); // 2
		tmp[3] = decryptString(decryptChars("")); // 3
		tmp[4] = decryptString(decryptChars("")); // 4
		tmp[5] = decryptString(decryptChars("")); // 5
		tmp[6] = decryptString(decryptChars("")); // 6
		tmp[7] = decryptString(decryptChars("")); // 7
		tmp[8] = decryptString(decryptChars("")); // 8
		tmp[9] = decryptString(decryptChars("")); // 9
		tmp[10] = decryptString(decryptChars("")); // 10
		tmp[11] = decryptString(decryptChars("")); // 11
		tmp[12] = decryptString(decryptChars("")); // 12
		tmp[13] = decryptString(decryptChars("")); // 13
		tmp[14] = decryptString(decryptChars("")); // 14
		tmp[15] = decryptString(decryptChars("")); // 15
		tmp[0] = decryptString(decryptChars("")); // 0
		tmp[16] = decryptString(decryptChars("")); // 16
		tmp[17] = decryptString(decryptChars("")); // 17
		tmp[18] = decryptString(decryptChars("")); // 18
		tmp[19] = decryptString(decryptChars("")); // 19
		tmp[20] = decryptString(decryptChars("")); // 20
		tmp[21] = decryptString(decryptChars("")); // 21
		tmp[22] = decryptString(decryptChars("")); // 22
		tmp[23] = decryptString(decryptChars("")); // 23
		tmp[24] = decryptString(decryptChars("")); // 24
		tmp[25] = decryptString(decryptChars("")); // 25
		tmp[26] = decryptString(decryptChars("")); // 26
		tmp[27] = decryptString(decryptChars("")); // 27
		tmp[28] = decryptString(decryptChars("")); // 28
		tmp[29] = decryptString(decryptChars("")); // 29
		tmp[30] = decryptString(decryptChars("")); // 30
		tmp[31] = decryptString(decryptChars("")); // 31
		tmp[32] = decryptString(decryptChars("")); // 32
		tmp[33] = decryptString(decryptChars("")); // 33
		tmp[34] = decryptString(decryptChars("")); // 34
		tmp[35] = decryptString(decryptChars("")); // 35
		tmp[36] = decryptString(decryptChars("")); // 36
		tmp[37] = decryptString(decryptChars("")); // 37
		tmp[38] = decryptString(decryptChars("")); // 38
		strings = tmp;
	};

	static {
		// Sized LAST + 1 so labels[type] is valid for every category from ALL to UTIL.
		String[] tmp;

		tmp = new String[LAST + 1];
		tmp[0] = decryptString(decryptChars(""));
		tmp[1] = decryptString(decryptChars(""));
		tmp[2] = decryptString(decryptChars(""));
		tmp[3] = decryptString(decryptChars(""));
		tmp[4] = decryptString(decryptChars(""));
		tmp[5] = decryptString(decryptChars(""));
		tmp[6] = decryptString(decryptChars(""));
		tmp[7] = decryptString(decryptChars(""));
		tmp[8] = decryptString(decryptChars(""));
		tmp[9] = decryptString(decryptChars(""));
		tmp[10] = decryptString(decryptChars(""));
		tmp[11] = decryptString(decryptChars(""));
		tmp[12] = decryptString(decryptChars(""));
		tmp[13] = decryptString(decryptChars(""));

		/* KRB5 debugging labels */
		labels = tmp;

		exitMessage = decryptString(decryptChars(""));
		// If reading or parsing fails, the catch enables KDC only, and description is left unset.
		try {
			// Read the debug configuration
			debugConfig = AccessController
					.doPrivileged(new GetDebugConfigAction());
			loadConfig();
			updateDescription();
		} catch (Exception e) {
			System.err.println(decryptString(decryptChars("")) + e.toString());
			enabled.set(KDC);
			debugConfig = null;
		}
	}
}
