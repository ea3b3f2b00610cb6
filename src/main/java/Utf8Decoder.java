/**
 * Converts UTF-8 bytes to a String, one char per sequence. Bytes below 0x80 pass through, and two-
 * and three-byte sequences join the lead byte's payload bits with six bits from each continuation
 * byte; E2 82 AC gives 0x20AC. Lead bytes of four- to six-byte sequences throw "Non UCS-2", other
 * non-lead bytes throw "Invalid start byte", and a sequence cut off by length throws "Not enough
 * data". A continuation byte outside 10xxxxxx throws a RuntimeException. decode covers the whole
 * array, while decodeRange reads length bytes from offset.
 */
public class Utf8Decoder
{
    public Utf8Decoder()
    {
    }

    public static String decode(byte bytes[])
        throws Exception
    {
        return decodeRange(bytes, 0, bytes.length);
    }

    /**
     * Decodes length bytes starting at offset, handling sequences of up to three bytes.
     */
    public static String decodeRange(byte bytes[], int offset, int length)
        throws Exception
    {
        // length is enough capacity, since each byte yields at most one char.
        StringBuffer text = new StringBuffer(length);
        int pos = 0;
        byte sequenceLength = 0;
        int value = 0;
        int b = 0;
        while(pos < length) 
        {
            b = bytes[offset + pos] & 0xff;
            pos++;
            if((b & 0x80) == 0)
            {
                text.append((char)b);
                continue;
            }
            // value holds the payload bits of the lead byte.
            sequenceLength = -1;
            value = 0;
            if((b & 0xe0) == 192)
            {
                sequenceLength = 2;
                value = b & 0x1f;
            } else
            if((b & 0xf0) == 224)
            {
                sequenceLength = 3;
                value = b & 0xf;
            } else
            if((b & 0xf8) == 240)
            {
                sequenceLength = 4;
                value = b & 0x7;
            } else
            if((b & 0xfc) == 248)
            {
                sequenceLength = 5;
                value = b & 0x3;
            } else
            if((b & 0xfe) == 252)
            {
                sequenceLength = 6;
                value = b & 0x1;
            }
            if(sequenceLength > 3)
                throw new Exception("Non UCS-2 characters are not supported.");
            if(sequenceLength == -1)
                throw new Exception("Invalid start byte for UTF-8 sequence.");
            // The remaining sequenceLength − 1 continuation bytes must fit within length.
            if(pos + sequenceLength - 1 > length)
                throw new Exception("Not enough data.");
            for(int i = 0; i < sequenceLength - 1; i++)
            {
                b = bytes[offset + pos] & 0xff;
                pos++;
                if((b & 0xc0) != 128)
                    throw new RuntimeException("Invalid byte in UTF-8 sequence.");
                value = value << 6 | b & 0x3f;
            }

            text.append((char)value);
        }
        return text.toString();
    }
}
