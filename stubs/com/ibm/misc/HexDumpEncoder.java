/*
 * Stand-in for com.ibm.misc.HexDumpEncoder, which can't be had here.
 * It writes the same kind of hex dump: an offset, 16 bytes in hex and their
 * printable characters on each line.
 */
package com.ibm.misc;

public class HexDumpEncoder
{
    public String encode(byte[] bytes)
    {
        String dump = encodeBuffer(bytes);
        return dump.endsWith("\n") ? dump.substring(0, dump.length() - 1) : dump;
    }

    public String encodeBuffer(byte[] bytes)
    {
        StringBuilder out = new StringBuilder();
        for (int line = 0; line < bytes.length; line += 16)
        {
            StringBuilder text = new StringBuilder();
            out.append(String.format("%04X: ", line));
            for (int i = line; i < line + 16; i++)
            {
                if (i < bytes.length)
                {
                    out.append(String.format("%02X ", bytes[i] & 0xff));
                    char ch = (char) (bytes[i] & 0xff);
                    text.append(ch >= 0x20 && ch < 0x7f ? ch : '.');
                }
                else
                    out.append("   ");
            }
            out.append(' ').append(text).append('\n');
        }
        return out.toString();
    }
}
