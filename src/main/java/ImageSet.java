/*
 * Declares a base for screens that update, paint and handle keys, and gives them a way to load a
 * packed image set and decode it in time-limited slices. load reads the whole stream into a shared
 * header and footer, three tables of image parts and a triple of part indices per frame.
 * decodeImages then rebuilds each frame's image bytes in the given order, resuming from a cursor
 * on each call, until isFinished reports completion and drops the buffers. loadStrings separately
 * picks one profile's strings from a resource.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ImageSet
{
    protected Image[] images;
    private int frameCount;
    private short[] frameOrder;
    private byte[][] tilesA;
    private byte[][] tilesB;
    private byte[][] tilesC;
    private byte[] header;
    private byte[] footer;
    private int cursor;
    private int[] loadOrder;

    public abstract void update(long delta);
    public abstract void runPendingAction();
    public abstract void paint(Graphics g);
    public abstract void keyPressed(int keyGame, int keyCode);
    public abstract void keyReleased(int keyGame, int keyCode);
    public abstract void keyRepeated(int keyGame, int keyCode);

    /**
     * Stream layout, read strictly in this order: a frame count, three part indices per frame, an
     * 8-byte header, a count of fixed 25-byte parts, a count of length-prefixed parts twice over,
     * then a 12-byte footer. The stream is closed here, and images is allocated last and stays
     * empty until decodeImages fills it.
     */
    protected final void load(DataInputStream in, int[] loadOrder) throws IOException
    {
        images = null;
        header = new byte[8];
        footer = new byte[12];
        int keyCount = in.readShort();
        frameCount = keyCount;
        keyCount *= 3;
        frameOrder = new short[keyCount];
        for (int r = 0; r < keyCount; r++) frameOrder[r] = in.readShort();
        in.readFully(header);
        keyCount = in.readShort();
        tilesA = new byte[keyCount][25];
        for (int r = 0; r < keyCount; r++) in.readFully(tilesA[r]);
        keyCount = in.readShort();
        tilesB = new byte[keyCount][];
        for (int r = 0; r < keyCount; r++)
        {
            tilesB[r] = new byte[in.readInt()];
            in.readFully(tilesB[r]);
        }
        keyCount = in.readShort();
        tilesC = new byte[keyCount][];
        for (int r = 0; r < keyCount; r++)
        {
            tilesC[r] = new byte[in.readInt()];
            in.readFully(tilesC[r]);
        }
        in.readFully(footer);
        in.close();
        this.loadOrder = loadOrder;
        cursor = 0;
        images = new Image[frameCount];
    }

    protected final void decodeImages(long deadline)
    {
        if (isFinished()) return;

        int[] order = this.loadOrder;
        int count = order.length;
        // When the deadline passes, the loop stops with cursor on the next undecoded frame, so a
        // later call continues from there; if the deadline has already passed, nothing is decoded.
        while (cursor < count && System.currentTimeMillis() < deadline)
        {
            int i = order[cursor];
            byte[] a = tilesA[frameOrder[i * 3]];
            byte[] b = tilesB[frameOrder[(i * 3) + 1]];
            byte[] c = tilesC[frameOrder[(i * 3) + 2]];
            // Each image file is rebuilt from the shared header, its three parts and the shared footer.
            byte[] data = new byte[8 + a.length + b.length + c.length + 12];
            int index = 0;
            System.arraycopy(header, 0, data, 0, 8);
            // For a frame whose parts are 25, 100 and 40 bytes, the buffer is 185 bytes: part a at
            // offset 8, b at 33, c at 133 and the footer at 173.
            System.arraycopy(a, 0, data, index = 8, a.length);
            System.arraycopy(b, 0, data, index += a.length, b.length);
            System.arraycopy(c, 0, data, index += b.length, c.length);
            System.arraycopy(footer, 0, data, index += c.length, 12);
            images[i] = Image.createImage(data, 0, data.length);
            cursor++;
        }
    }

    protected final boolean isFinished()
    {
        // Clearing loadOrder also marks the set as finished, so later calls return true at once;
        // before any load it is null as well, so isFinished is true then too.
        if (loadOrder != null && cursor >= loadOrder.length)
        {
            loadOrder = null;
            frameOrder = null;
            tilesA = null;
            tilesB = null;
            tilesC = null;
            header = null;
            footer = null;
        }
        if (loadOrder == null) return true;
        return false;
    }

    public final String[] loadStrings(int profile) throws IOException
    {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/v.l"));
        int[] order = null;
        String[] strings = null;
        int profileCount = in.readShort();
        for (int p = 0; p < profileCount; p++)
        {
            int count = in.readShort();
            if (p == profile)
            {
                order = new int[count];
                strings = new String[count];
            }
            for (int r = 0; r < count; r++)
            {
                int index = in.readShort();
                if (p == profile) order[r] = index;
            }
        }
        // Strings are matched in one forward pass, so the chosen profile's indices must be
        // ascending; reading stops once every slot is filled.
        int i = 0;
        int count = in.readShort();
        int limit = strings.length;
        for (int r = 0; r < count && i < limit; r++)
        {
            String string = in.readUTF();
            if (r == order[i]) strings[i++] = string;
        }
        in.close();
        return strings;
    }
}
