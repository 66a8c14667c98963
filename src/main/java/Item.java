/*
 * Loads item records by index from a packed resource and keeps each one in a static cache that
 * grows as needed. get reads a table of record sizes, reads records in sequence up to the wanted
 * one, and parses it with read. clearCache empties the cache, so items are read again on the next
 * request.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Item
{
    private static Item[] cache = new Item[20];
    public String name;
    public byte type;
    public String description;

    public static final Item get(int i)
    {
        if (i < 0) return null;
        if (i < cache.length && cache[i] != null) return cache[i];
        try
        {
            InputStream rawIn = GameScreen.keyCodes.getClass().getResourceAsStream("/inventory.dat");
            DataInputStream in = new DataInputStream(rawIn);
            int count = in.readShort();
            if (i >= count)
            {
                rawIn.close();
                return null;
            }
            int[] sizes = new int[count];
            for (int r = 0; r < sizes.length; r++) sizes[r] = in.readInt();
            byte[] record = null;
            // Records are read one after another and only the last is kept, so reaching index i
            // reads every record from 0 through i.
            for (int r = 0; r <= i; r++)
            {
                record = new byte[sizes[r]];
                in.readFully(record);
            }
            rawIn.close();
            ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
            DataInputStream recordIn = new DataInputStream(byteIn);
            Item item = read(recordIn, i);
            recordIn.close();
            byteIn.close();
            if (item != null)
            {
                if (i >= cache.length)
                {
                    // For index 25 with a 20-slot cache, the cache grows to 26 slots and keeps its
                    // existing entries.
                    Item[] grownCache = new Item[i + 1];
                    for (int r = 0; r < cache.length; r++) grownCache[r] = cache[r];
                    cache = grownCache;
                }
                cache[i] = item;
            }
            return item;
        }
        catch (IOException e)
        {
            return null;
        }
    }

    public static final void clearCache()
    {
        for (int r = 0; r < cache.length; r++) cache[r] = null;
    }

    public static final Item read(DataInputStream in, int index) throws IOException
    {
        Item item = new Item();
        // Each string is a short length followed by that many bytes, decoded with the platform's
        // default charset.
        byte[] raw = new byte[in.readShort()];
        in.readFully(raw);
        item.name = new String(raw);
        item.type = in.readByte();
        raw = new byte[in.readShort()];
        in.readFully(raw);
        item.description = new String(raw);
        return item;
    }
}
