package com.ibm.security.jgss.mech.krb5;

/**
 * The parts of a received wrap token: its header, encrypted sequence
 * number, checksum and data.
 */
class ParsedToken2
{
    private final int signAlgorithm;
    private final int sealAlgorithm;
    private final byte[] header;
    private final byte[] sequence;
    private final byte[] checksum;
    private final byte[] data;

    ParsedToken2(int signAlgorithm, int sealAlgorithm, byte[] header, byte[] sequence, byte[] checksum, byte[] data)
    {
        this.signAlgorithm = signAlgorithm;
        this.sealAlgorithm = sealAlgorithm;
        this.header = header;
        this.sequence = sequence;
        this.checksum = checksum;
        this.data = data;
    }

    /**
     * @return the sign algorithm of the header
     */
    int getGenId()
    {
        return signAlgorithm;
    }

    /**
     * @return the seal field of the header (0xffff when the data is not sealed)
     */
    int getSealAlgorithm()
    {
        return sealAlgorithm;
    }

    byte[] getHeader()
    {
        return header;
    }

    byte[] getEncryptedSequenceNumber()
    {
        return sequence;
    }

    /**
     * @return the encrypted checksum; its first 8 bytes are the IV of the sequence number
     */
    byte[] getEncryptedData()
    {
        return checksum;
    }

    /**
     * @return the data the checksum covers, as received: what the cipher decrypts when it is sealed
     */
    byte[] getDecryptedData()
    {
        return data;
    }
}
