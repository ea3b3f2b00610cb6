public class Utf8Decoder
{
    public Utf8Decoder()
    {
    }

    public static String decode(byte abyte0[])
        throws Exception
    {
        return decodeRange(abyte0, 0, abyte0.length);
    }

    /**
     * Decodes j bytes starting at offset i, handling sequences of up to three bytes.
     */
    public static String decodeRange(byte abyte0[], int i, int j)
        throws Exception
    {
        // j is enough capacity, since each byte yields at most one char.
        StringBuffer stringbuffer = new StringBuffer(j);
        int k = 0;
        byte byte0 = 0;
        int l = 0;
        int i1 = 0;
        while(k < j) 
        {
            i1 = abyte0[i + k] & 0xff;
            k++;
            if((i1 & 0x80) == 0)
            {
                stringbuffer.append((char)i1);
                continue;
            }
            // byte0 is the sequence length and l holds the payload bits of the lead byte.
            byte0 = -1;
            l = 0;
            if((i1 & 0xe0) == 192)
            {
                byte0 = 2;
                l = i1 & 0x1f;
            } else
            if((i1 & 0xf0) == 224)
            {
                byte0 = 3;
                l = i1 & 0xf;
            } else
            if((i1 & 0xf8) == 240)
            {
                byte0 = 4;
                l = i1 & 0x7;
            } else
            if((i1 & 0xfc) == 248)
            {
                byte0 = 5;
                l = i1 & 0x3;
            } else
            if((i1 & 0xfe) == 252)
            {
                byte0 = 6;
                l = i1 & 0x1;
            }
            // Four- to six-byte forms are rejected because one char holds only 16 bits.
            if(byte0 > 3)
                throw new Exception("Non UCS-2 characters are not supported.");
            if(byte0 == -1)
                throw new Exception("Invalid start byte for UTF-8 sequence.");
            // The remaining byte0 − 1 continuation bytes must fit within j.
            if(k + byte0 - 1 > j)
                throw new Exception("Not enough data.");
            for(int j1 = 0; j1 < byte0 - 1; j1++)
            {
                i1 = abyte0[i + k] & 0xff;
                k++;
                // A continuation byte must match 10xxxxxx. This error is unchecked, unlike the
                // others.
                if((i1 & 0xc0) != 128)
                    throw new RuntimeException("Invalid byte in UTF-8 sequence.");
                // For example, E2 82 AC gives 2, then 2<<6|2 = 130, then 130<<6|44 = 0x20AC.
                l = l << 6 | i1 & 0x3f;
            }

            stringbuffer.append((char)l);
        }
        return stringbuffer.toString();
    }
}
