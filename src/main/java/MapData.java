/*
 * Loads location records from a packed resource, merges in saved progress from a record store, and
 * caches the results by index. loadLocations reads the size table, skips forward to each wanted
 * record, parses it with read and then overwrites its visited flag and decal ids through
 * loadState; getMap and preloadAll both load through it. saveAll writes each cached map's progress
 * back using toBytes. computeCollisions builds a per-cell decal table that isWalkable consults.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MapData
{
    private static MapData[] cache = new MapData[5];
    public byte id;
    public String label;
    public byte kind;
    public byte firstPhase;
    public byte lastPhase;
    public int color;
    public int boardRow;
    public int boardColumn;
    public boolean visited;
    public byte[][] grid;
    public short[][] cells;
    public short[] decalIds;

    public static final void preloadAll()
    {
        try
        {
            InputStream rawIn = GameScreen.keyCodes.getClass().getResourceAsStream("/location.dat");
            DataInputStream in = new DataInputStream(rawIn);
            // Only the record count is needed here; loadLocations reopens the stream itself.
            int count = in.readShort();
            rawIn.close();
            int[] indices = new int[count];
            for (int i = 0; i < count; i++) indices[i] = i;
            loadLocations(indices);
        }
        catch (IOException e)
        {
        }
    }

    public static final void loadLocations(int[] indices)
    {
        try
        {
            InputStream rawIn = GameScreen.keyCodes.getClass().getResourceAsStream("/location.dat");
            DataInputStream in = new DataInputStream(rawIn);
            int[] sizes = new int[in.readShort()];
            for (int r = 0; r < sizes.length; r++) sizes[r] = in.readInt();
            RecordStore rs = RecordStore.openRecordStore("l", true);
            // seek counts the records already consumed from the stream, which only moves forward;
            // skipped records are read and discarded, so indices need to be ascending for each
            // read to land on the right record.
            int seek = 0;
            for (int h = 0; h < indices.length; h++)
            {
                int index = indices[h];
                if (index < 0 || index >= sizes.length) continue;
                // Cached maps are skipped without advancing seek, so the next load still reads
                // past their records.
                if (index < cache.length && cache[index] != null) continue;
                for (; seek < index; seek++) in.readFully(new byte[sizes[seek]]);
                seek++;
                byte[] record = new byte[sizes[index]];
                in.readFully(record);
                ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
                DataInputStream recordIn = new DataInputStream(byteIn);
                MapData map = read(recordIn, index);
                recordIn.close();
                byteIn.close();
                // Saved progress overrides the visited flag and decal ids read from the file.
                loadState(rs, map);
                if (map != null)
                {
                    if (index >= cache.length)
                    {
                        MapData[] grownCache = new MapData[index + 1];
                        for (int r = 0; r < cache.length; r++) grownCache[r] = cache[r];
                        cache = grownCache;
                    }
                    cache[index] = map;
                }
            }
            rs.closeRecordStore();
            rawIn.close();
        }
        catch (RecordStoreException e)
        {
        }
        catch (IOException e)
        {
        }
    }

    public static final MapData getMap(int i)
    {
        if (i < 0) return null;
        if (i < cache.length && cache[i] != null) return cache[i];
        int[] index = new int[1];
        index[0] = i;
        loadLocations(index);
        // Loading swallows its errors, so a failed or out-of-range load leaves the slot empty and
        // null is returned.
        if (i < cache.length) return cache[i];
        return null;
    }

    /**
     * Writes each cached map's visited flag and decal ids. setRecord requires that record to exist
     * already.
     */
    public static final void saveAll() throws RecordStoreException, IOException
    {
        RecordStore rs = RecordStore.openRecordStore("l", true);
        for (int i = 0; i < cache.length; i++)
        {
            if (cache[i] == null) continue;
            byte[] b = cache[i].toBytes();
            // Record ids are the map id plus one, the same numbering loadState reads.
            rs.setRecord(cache[i].id + 1, b, 0, b.length);
        }
        rs.closeRecordStore();
    }

    public static final void clearCache()
    {
        for (int i = 0; i < cache.length; i++) cache[i] = null;
    }

    public static final void loadState(RecordStore rs, MapData map) throws RecordStoreException, IOException
    {
        // Record map.id + 1 holds this map's progress; for map 0 that is record 1.
        byte[] data = rs.getRecord(map.id + 1);
        ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(byteIn);
        map.visited = in.readBoolean();
        int count = in.readByte();
        map.decalIds = new short[count];
        for (int i = 0; i < map.decalIds.length; i++) map.decalIds[i] = in.readShort();
        in.close();
        byteIn.close();
    }

    public static final MapData read(DataInputStream in, int index) throws IOException
    {
        MapData map = new MapData();
        map.id = (byte)index;
        byte[] raw = new byte[in.readShort()];
        in.readFully(raw);
        map.label = new String(raw);
        map.kind = in.readByte();
        map.firstPhase = in.readByte();
        map.lastPhase = in.readByte();
        // These bytes and the two ints that follow are read only to move past them; their values
        // are not kept.
        raw = new byte[in.readShort()];
        in.readFully(raw);
        in.readInt();
        in.readInt();
        map.color = in.readInt();
        map.boardRow = in.readByte();
        map.boardColumn = in.readByte();
        map.visited = in.readBoolean();
        // The row count is read before the column count because Java evaluates dimension
        // expressions left to right; each row is then filled with that many bytes.
        byte[][] bitmap = new byte[in.readByte()][in.readByte()];
        for (int r = 0; r < bitmap.length; r++) in.readFully(bitmap[r]);
        map.grid = bitmap;
        int count = in.readByte();
        map.decalIds = new short[count];
        for (int r = 0; r < count; r++) map.decalIds[r] = in.readShort();
        return map;
    }

    /**
     * The layout must match loadState: visited flag, a one-byte decal count, then one short per
     * decal.
     */
    public final byte[] toBytes() throws IOException
    {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteOut);
        out.writeBoolean(visited);
        out.writeByte(decalIds.length);
        for (int i = 0; i < decalIds.length; i++) out.writeShort(decalIds[i]);
        out.close();
        byteOut.close();
        // toByteArray still works after close, because closing a ByteArrayOutputStream has no
        // effect.
        return byteOut.toByteArray();
    }

    public final int getRows()
    {
        return grid.length;
    }

    public final int getColumns()
    {
        // Assumes a non-empty grid with rows of equal length, because only row 0 is measured.
        return grid[0].length;
    }

    public final void computeCollisions()
    {
        // Every cell starts at -1, meaning no decal; isWalkable treats any value of 0 or more as
        // occupied.
        cells = new short[getRows()][getColumns()];
        for (int row = 0; row < getRows(); row++)
        {
            for (int col = 0; col < getColumns(); col++) cells[row][col] = -1;
        }
        // Sorts decalIds in place, so later saves store them in sorted order.
        GameScreen.sortShorts(decalIds);
        Decal.loadDecals(decalIds);
        for (int i = 0; i < decalIds.length; i++)
        {
            Decal decal = Decal.findDecal(decalIds[i]);
            if (decal == null || !decal.visible) continue;
            // A visible decal's id goes at its row and column. A later decal on the same cell
            // overwrites it.
            cells[decal.row][decal.column] = decal.id;
        }
    }

    public final boolean isBlocked(int row, int col)
    {
        if (grid[row][col] == 2) return true;
        return false;
    }

    public final boolean isWalkable(int row, int col)
    {
        // Cell value 0 is never walkable and value 2 always is, even with a decal on it; any other
        // value is walkable only when no visible decal sits there. computeCollisions must run
        // first, because cells is read here.
        if (grid[row][col] == 0) return false;
        if (grid[row][col] == 2) return true;
        if (cells[row][col] >= 0) return false;
        return true;
    }
}
