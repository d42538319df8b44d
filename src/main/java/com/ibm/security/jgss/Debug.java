/*
 * Filters and prints diagnostic messages by category, using a BitSet of enabled categories whose
 * bit indexes are the OPTS_ constants. The static initializer builds the message and prefix tables
 * and reads the debug property through a privileged action. Each constructor then parses that
 * property into the bit set, unless the caller supplies a BitSet. The out methods write a text
 * line or a hex dump to standard output only when the category's bit or the OPTS_ALL bit is set,
 * and set and unset change the bits at run time. A failure while printing resets the options to an
 * empty set, which turns output off.
 */
package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Debug
{

    /**
     * Options come from the debug property; if parsing throws, a message goes to standard output
     * and every category is cleared.
     */
    public Debug()
    {
        options = new BitSet(categoryCount);
        hexDumper = new HexDumpEncoder();
        try
        {
            loadOptions();
        }
        catch(Exception exception)
        {
            System.out.println(strings[37] + exception.toString());
            options = new BitSet(categoryCount);
        }
    }

    /**
     * A non-null BitSet is used as is, so later changes the caller makes to it affect this
     * instance; null falls back to parsing the debug property, as the no-argument constructor
     * does.
     */
    public Debug(BitSet bitset)
    {
        options = new BitSet(categoryCount);
        hexDumper = new HexDumpEncoder();
        try
        {
            if(bitset != null)
                options = bitset;
            else
                loadOptions();
        }
        catch(Exception exception)
        {
            System.out.println(strings[38] + exception.toString());
            new BitSet(categoryCount);
        }
    }

    /**
     * Prints one line: the category's prefix, the current thread name unless the message already
     * contains it, then the text. For example, thread "main" with message "main: start" prints the
     * prefix, an empty field, then the message.
     */
    public void out(int i, String s)
    {
        String s1 = Thread.currentThread().getName();
        // OPTS_ALL and OPTS_OFF are switches rather than message categories, so messages tagged
        // with them are never printed.
        if(i == OPTS_ALL || i == OPTS_OFF)
            return;
        try
        {
            if(!on(i))
                return;
            System.out.println(prefixes[i] + " " + (s.indexOf(s1) >= 0 ? "" : s1) + " " + s);
            System.out.flush();
        }
        catch(Exception exception)
        {
            // Any exception here, such as an index outside prefixes, disables all later output by
            // replacing options with an empty set.
            System.out.println(strings[23] + exception.toString());
            options = new BitSet(categoryCount);
        }
    }

    /**
     * Hex-dump variant: the whole array is encoded by HexDumpEncoder after the prefix and thread
     * name; a null array prints the prefix with a fixed table message instead.
     */
    public void out(int i, byte abyte0[])
    {
        String s = Thread.currentThread().getName();
        if(i == OPTS_ALL || i == OPTS_OFF)
            return;
        try
        {
            if(!on(i))
                return;
            if(abyte0 != null)
            {
                String s1 = hexDumper.encodeBuffer(abyte0);
                System.out.println(prefixes[i] + " " + s + " " + s1);
                System.out.flush();
            } else
            {
                System.out.println(prefixes[i] + strings[36]);
                System.out.flush();
            }
        }
        catch(Throwable _ex)
        {
            // Errors are dropped without a message here, unlike the String variant, but they still
            // turn debugging off.
            options = new BitSet(categoryCount);
        }
    }

    /**
     * The third argument is not used; this only forwards the bytes to out.
     */
    void dump(int i, byte abyte0[], String s)
    {
        out(i, abyte0);
    }

    /**
     * True when any bit from OPTS_ALL through OPTS_CAT_QOP is set; the OPTS_OFF bit and bit 0 are
     * not checked.
     */
    public boolean on()
    {
        return options.get(OPTS_ALL) || options.get(OPTS_CAT_APPLICATION) || options.get(OPTS_CAT_CONTEXT) || options.get(OPTS_CAT_CREDENTIAL) || options.get(OPTS_CAT_MARSHAL) || options.get(OPTS_CAT_MIC) || options.get(OPTS_CAT_PROVIDER) || options.get(OPTS_CAT_WRAP) || options.get(OPTS_CAT_UNMARSHAL) || options.get(OPTS_CAT_QOP);
    }

    /**
     * A category counts as on when its own bit or OPTS_ALL is set, so enabling OPTS_ALL overrides
     * the individual bits.
     */
    public boolean on(int i)
    {
        return options.get(i) || options.get(OPTS_ALL);
    }

    /**
     * set(OPTS_OFF) clears every bit, OPTS_ALL included, rather than setting bit 2; any other
     * index sets that bit, and indexes above 11 simply grow the BitSet.
     */
    public void set(int i)
    {
        if(i == OPTS_OFF)
            options = new BitSet(categoryCount);
        else
            options.set(i);
    }

    /**
     * unset(OPTS_OFF) does nothing, while unset(OPTS_ALL) clears every bit, not only the OPTS_ALL
     * bit.
     */
    public void unset(int i)
    {
        if(i == OPTS_OFF)
            return;
        if(i == OPTS_ALL)
            options = new BitSet(categoryCount);
        else
            options.clear(i);
    }

    /**
     * Builds the class name followed by either a localized text looked up through PropertyResource
     * (all on, or none on) or one table entry per enabled category, appended in the fixed order
     * application, context, credential, marshal, MIC, provider, wrap, unmarshal, QOP.
     */
    public String toString()
    {
        String s = getClass().getName() + "";
        // OPTS_ALL is tested first, so individual bits are not listed when everything is on.
        if(options.get(OPTS_ALL))
        {
            PropertyResource propertyresource = PropertyResource.getGeneralInstance();
            s = s + propertyresource.getString(strings[34]) + "";
        } else
        if(!on())
        {
            PropertyResource propertyresource1 = PropertyResource.getGeneralInstance();
            s = s + propertyresource1.getString(strings[28]) + "";
        } else
        {
            if(options.get(OPTS_CAT_APPLICATION))
                s = s + strings[29];
            if(options.get(OPTS_CAT_CONTEXT))
                s = s + strings[32];
            if(options.get(OPTS_CAT_CREDENTIAL))
                s = s + strings[24];
            if(options.get(OPTS_CAT_MARSHAL))
                s = s + strings[26];
            if(options.get(OPTS_CAT_MIC))
                s = s + strings[27];
            if(options.get(OPTS_CAT_PROVIDER))
                s = s + strings[31];
            if(options.get(OPTS_CAT_WRAP))
                s = s + strings[25];
            if(options.get(OPTS_CAT_UNMARSHAL))
                s = s + strings[33];
            if(options.get(OPTS_CAT_QOP))
                s = s + strings[30];
            s = s + "";
        }
        return s;
    }

    /**
     * Splits the debug property on the delimiters in strings[12] and matches each token
     * case-insensitively against the table. With no property, only the application category is
     * enabled.
     */
    private void loadOptions()
    {
        if(debugProperty == null)
        {
            options.set(OPTS_CAT_APPLICATION);
            return;
        }
        StringTokenizer stringtokenizer = new StringTokenizer(debugProperty, strings[12]);
        do
        {
            if(!stringtokenizer.hasMoreTokens())
                break;
            String s = stringtokenizer.nextToken();
            // A token equal to strings[10] empties the set and stops parsing, so later tokens are
            // ignored; a token equal to strings[7] sets OPTS_ALL and stops, keeping bits set by
            // earlier tokens.
            if(s.equalsIgnoreCase(strings[10]))
            {
                options = new BitSet(categoryCount);
                return;
            }
            if(s.equalsIgnoreCase(strings[7]))
            {
                options.set(OPTS_ALL);
                return;
            }
            // Several categories accept more than one token spelling; tokens that match nothing
            // are skipped.
            if(s.equalsIgnoreCase(strings[3]) || s.equalsIgnoreCase(strings[21]))
                options.set(OPTS_CAT_APPLICATION);
            else
            if(s.equalsIgnoreCase(strings[13]) || s.equalsIgnoreCase(strings[14]))
                options.set(OPTS_CAT_CONTEXT);
            else
            if(s.equalsIgnoreCase(strings[15]))
                options.set(OPTS_CAT_WRAP);
            else
            if(s.equalsIgnoreCase(strings[11]))
                options.set(OPTS_CAT_MIC);
            else
            if(s.equalsIgnoreCase(strings[20]) || s.equalsIgnoreCase(strings[1]))
                options.set(OPTS_CAT_MARSHAL);
            else
            if(s.equalsIgnoreCase(strings[0]) || s.equalsIgnoreCase(strings[16]))
                options.set(OPTS_CAT_UNMARSHAL);
            else
            if(s.equalsIgnoreCase(strings[18]) || s.equalsIgnoreCase(strings[17]) || s.equalsIgnoreCase(strings[2]) || s.equalsIgnoreCase(strings[5]))
                options.set(OPTS_CAT_PROVIDER);
            else
            if(s.equalsIgnoreCase(strings[8]) || s.equalsIgnoreCase(strings[19]) || s.equalsIgnoreCase(strings[22]) || s.equalsIgnoreCase(strings[4]))
                options.set(OPTS_CAT_CREDENTIAL);
            else
            if(s.equalsIgnoreCase(strings[6]))
                options.set(OPTS_CAT_QOP);
            else
            if(s.equalsIgnoreCase(strings[9]))
            {
                // The strings[9] token prints debugFile and ends the JVM with status 1 while a
                // Debug is being constructed.
                System.out.println(debugFile);
                System.out.flush();
                System.exit(1);
            }
        } while(true);
        // A property that enabled nothing, for example one holding only unknown tokens, falls back
        // to the application category, the same as a missing property.
        if(options.isEmpty())
            options.set(OPTS_CAT_APPLICATION);
    }

    /**
     * Reads the implementation version from the manifest of the named class's package, or returns
     * strings[35] when the class cannot load or the version is null (the null throws inside the
     * try). indexOf("") is 0, so substring(1) drops the first character: "x1.0" becomes "1.0".
     */
    private static String implementationVersion(String s)
    {
        String s1 = strings[35];
        try
        {
            String s2 = Class.forName(s).getPackage().getImplementationVersion();
            s1 = s2.substring(s2.indexOf("") + 1);
        }
        catch(Exception _ex) { }
        return s1;
    }

    // XOR-decodes an obfuscated string literal with a repeating five-value key
    private static String decodeString(char ac[])
    {
        // The array passed in is changed in place, and the result is interned so equal decoded
        // strings share one instance.
        for(int i = 0; i <= ac.length - 1; i++)
        {
            int j;
            switch(i % 5)
            {
            case 0: // '\0'
                j = 120;
                break;
            case 1: // '\001'
                j = 63;
                break;
            case 2: // '\002'
                j = 83;
                break;
            case 3: // '\003'
                j = 104;
                break;
            default:
                j = 36;
                break;
            }
            ac[i] = (char)(ac[i] ^ j);
        }
        return (new String(ac)).intern();
    }

    /**
     * A one-character input gets an extra XOR with 36 before decodeString runs; longer inputs pass
     * through unchanged.
     */
    private static char[] decodeChars(String s)
    {
        char ac[] = s.toCharArray();
        if(ac.length == 1)
            ac[0] = (char)(ac[0] ^ 36);
        return ac;
    }

    /**
     * Bit indexes into options; 3 to 11 are message categories and also index prefixes.
     */
    public static final int OPTS_ALL = 1;
    public static final int OPTS_OFF = 2;
    public static final int OPTS_CAT_APPLICATION = 3;
    public static final int OPTS_CAT_CONTEXT = 4;
    public static final int OPTS_CAT_CREDENTIAL = 5;
    public static final int OPTS_CAT_MARSHAL = 6;
    public static final int OPTS_CAT_MIC = 7;
    public static final int OPTS_CAT_PROVIDER = 8;
    public static final int OPTS_CAT_WRAP = 9;
    public static final int OPTS_CAT_UNMARSHAL = 10;
    public static final int OPTS_CAT_QOP = 11;
    /**
     * Initial size hint for every BitSet, one past the highest index 11.
     */
    private final int categoryCount = 12;
    private BitSet options;
    private HexDumpEncoder hexDumper;

    /**
     * Read once per class load, so every Debug instance parses the same value.
     */
    private static String debugProperty;
    private static String debugFile;
    private static String strings[];
    private static String prefixes[];

    /**
     * Runs once per class load: builds strings with 39 entries and prefixes with 12, one per bit
     * index, then reads the debug property inside AccessController.doPrivileged so the read runs
     * with this class's permissions rather than its callers'.
     */
    static 
    {
        strings = (new String[] {
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), 
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), 
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), 
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))
        });
        prefixes = (new String[] {
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), 
            decodeString(decodeChars("")), decodeString(decodeChars(""))
        });
        try
        {
            debugProperty = AccessController.doPrivileged(new GetDebugPropertyAction());
        }
        catch(Exception exception)
        {
            System.err.println(decodeString(decodeChars("")) + exception.toString());
            // After a failed read, each constructor falls back to the application category alone.
            debugProperty = null;
        }
        debugFile = decodeString(decodeChars(""));
        // print the version banner when the debug property selects it
        if(decodeString(decodeChars("")).equalsIgnoreCase(debugProperty))
            System.out.println(decodeString(decodeChars("")) + implementationVersion(decodeString(decodeChars(""))));
    }

}
