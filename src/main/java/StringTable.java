import java.io.IOException;
import java.io.InputStream;

/**
 * Holds one table of zero-terminated strings made of 16-bit little-endian units.
 */
class StringTable
{
    String strings[];

    void skipBytes(InputStream inputstream, int i)
        throws IOException
    {
        // skip may skip fewer bytes than asked, so the loop repeats until all are skipped.
        for(int j = i; j > 0;)
            j = (int)(j - inputstream.skip(j));

    }

    int readUnsignedShort(InputStream inputstream)
        throws IOException
    {
        // Maps a read of -1 to 255 instead of failing.
        int i = (inputstream.read() + 256) % 256;
        int j = (inputstream.read() + 256) % 256;
        return i + j * 256;
    }

    void load(String s, int i)
    {
        try
        {
            InputStream inputstream = getClass().getResourceAsStream(s);
            readUnsignedShort(inputstream);
            int j = readUnsignedShort(inputstream);
            strings = new String[j];
            // jump to the offset entry of table i, then to the start of that table
            skipBytes(inputstream, i * 2);
            int k = readUnsignedShort(inputstream) * 2;
            skipBytes(inputstream, k - 4 - i * 2 - 2);
            // Table i begins with j shorts, which are skipped.
            for(int l = 0; l < j; l++)
                readUnsignedShort(inputstream);

            for(int i1 = 0; i1 < j; i1++)
            {
                strings[i1] = "";
                char c;
                do
                {
                    c = (char)readUnsignedShort(inputstream);
                    if(c != 0)
                        strings[i1] = new StringBuffer().append(strings[i1]).append(c).toString();
                } while(c != 0);
            }

            inputstream.close();
        }
        catch(IOException ioexception) { }
    }

    StringTable()
    {
    }
}
