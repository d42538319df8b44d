package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Debug
{

    public Debug()
    {
        options = new BitSet(12);
        hexDumper = new HexDumpEncoder();
        try
        {
            loadOptions();
        }
        catch(Exception exception)
        {
            System.out.println(strings[37] + exception.toString());
            options = new BitSet(12);
        }
    }

    public Debug(BitSet bitset)
    {
        options = new BitSet(12);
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
            new BitSet(12);
        }
    }

    public void out(int i, String s)
    {
        String s1 = Thread.currentThread().getName();
        if(i == 1 || i == 2)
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
            System.out.println(strings[23] + exception.toString());
            options = new BitSet(12);
        }
    }

    public void out(int i, byte abyte0[])
    {
        String s = Thread.currentThread().getName();
        if(i == 1 || i == 2)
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
            options = new BitSet(12);
        }
    }

    void dump(int i, byte abyte0[], String s)
    {
        out(i, abyte0);
    }

    public boolean on()
    {
        return options.get(1) || options.get(3) || options.get(4) || options.get(5) || options.get(6) || options.get(7) || options.get(8) || options.get(9) || options.get(10) || options.get(11);
    }

    public boolean on(int i)
    {
        return options.get(i) || options.get(1);
    }

    public void set(int i)
    {
        if(i == 2)
            options = new BitSet(12);
        else
            options.set(i);
    }

    public void unset(int i)
    {
        if(i == 2)
            return;
        if(i == 1)
            options = new BitSet(12);
        else
            options.clear(i);
    }

    public String toString()
    {
        String s = getClass().getName() + "";
        if(options.get(1))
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
            if(options.get(3))
                s = s + strings[29];
            if(options.get(4))
                s = s + strings[32];
            if(options.get(5))
                s = s + strings[24];
            if(options.get(6))
                s = s + strings[26];
            if(options.get(7))
                s = s + strings[27];
            if(options.get(8))
                s = s + strings[31];
            if(options.get(9))
                s = s + strings[25];
            if(options.get(10))
                s = s + strings[33];
            if(options.get(11))
                s = s + strings[30];
            s = s + "";
        }
        return s;
    }

    private void loadOptions()
    {
        if(debugProperty == null)
        {
            options.set(3);
            return;
        }
        StringTokenizer stringtokenizer = new StringTokenizer(debugProperty, strings[12]);
        do
        {
            if(!stringtokenizer.hasMoreTokens())
                break;
            String s = stringtokenizer.nextToken();
            if(s.equalsIgnoreCase(strings[10]))
            {
                options = new BitSet(12);
                return;
            }
            if(s.equalsIgnoreCase(strings[7]))
            {
                options.set(1);
                return;
            }
            if(s.equalsIgnoreCase(strings[3]) || s.equalsIgnoreCase(strings[21]))
                options.set(3);
            else
            if(s.equalsIgnoreCase(strings[13]) || s.equalsIgnoreCase(strings[14]))
                options.set(4);
            else
            if(s.equalsIgnoreCase(strings[15]))
                options.set(9);
            else
            if(s.equalsIgnoreCase(strings[11]))
                options.set(7);
            else
            if(s.equalsIgnoreCase(strings[20]) || s.equalsIgnoreCase(strings[1]))
                options.set(6);
            else
            if(s.equalsIgnoreCase(strings[0]) || s.equalsIgnoreCase(strings[16]))
                options.set(10);
            else
            if(s.equalsIgnoreCase(strings[18]) || s.equalsIgnoreCase(strings[17]) || s.equalsIgnoreCase(strings[2]) || s.equalsIgnoreCase(strings[5]))
                options.set(8);
            else
            if(s.equalsIgnoreCase(strings[8]) || s.equalsIgnoreCase(strings[19]) || s.equalsIgnoreCase(strings[22]) || s.equalsIgnoreCase(strings[4]))
                options.set(5);
            else
            if(s.equalsIgnoreCase(strings[6]))
                options.set(11);
            else
            if(s.equalsIgnoreCase(strings[9]))
            {
                System.out.println(debugFile);
                System.out.flush();
                System.exit(1);
            }
        } while(true);
        if(options.isEmpty())
            options.set(3);
    }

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

    private static char[] decodeChars(String s)
    {
        char ac[] = s.toCharArray();
        if(ac.length == 1)
            ac[0] = (char)(ac[0] ^ 36);
        return ac;
    }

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
    private final int categoryCount = 12;
    private BitSet options;
    private HexDumpEncoder hexDumper;

    private static String debugProperty;
    private static String debugFile;
    private static String strings[];
    private static String prefixes[];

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
            debugProperty = null;
        }
        debugFile = decodeString(decodeChars(""));
        // print the version banner when the debug property selects it
        if(decodeString(decodeChars("")).equalsIgnoreCase(debugProperty))
            System.out.println(decodeString(decodeChars("")) + implementationVersion(decodeString(decodeChars(""))));
    }

}
