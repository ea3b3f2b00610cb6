/*
 * Reads one string table from a resource that holds several. The layout is two header shorts (the
 * second is the string count), an offset table, then per table count shorts followed by
 * zero-terminated 16-bit little-endian characters. If an IOException occurs, strings keeps what
 * was read so far.
 */
import java.io.IOException;
import java.io.InputStream;

class StringTable
{
    String strings[];

    void skipBytes(InputStream in, int count)
        throws IOException
    {
        // The loop repeats because skip may skip fewer bytes than asked.
        for(int left = count; left > 0;)
            left = (int)(left - in.skip(left));

    }

    int readUnsignedShort(InputStream in)
        throws IOException
    {
        // Adding 256 and taking mod 256 keeps bytes 0..255 unchanged and maps −1 (end of stream)
        // to 255.
        int low = (in.read() + 256) % 256;
        int high = (in.read() + 256) % 256;
        return low + high * 256;
    }

    void load(String path, int table)
    {
        try
        {
            InputStream in = getClass().getResourceAsStream(path);
            readUnsignedShort(in);
            int count = readUnsignedShort(in);
            strings = new String[count];
            // jump to the offset entry of the table, then to the start of that table
            skipBytes(in, table * 2);
            // The offset is stored in shorts, so it is doubled to get bytes. For table 2 with
            // start 40, the position is 4+4+2 = 10, and skipping 30 reaches byte 40.
            int start = readUnsignedShort(in) * 2;
            skipBytes(in, start - 4 - table * 2 - 2);
            // The table begins with count shorts, which are skipped.
            for(int i = 0; i < count; i++)
                readUnsignedShort(in);

            for(int i = 0; i < count; i++)
            {
                strings[i] = "";
                char c;
                do
                {
                    c = (char)readUnsignedShort(in);
                    if(c != 0)
                        strings[i] = strings[i] + c;
                } while(c != 0);
            }

            in.close();
        }
        catch(IOException e) { }
    }

    StringTable()
    {
    }
}
