/*
 * Holds the progress of a stage and converts it to and from bytes. The constructor parses the
 * layout described on it, loading the phase through Phase.load and the map through MapData.getMap.
 * toBytes writes the same layout back, so the two must change together. The item list grows and
 * shrinks by copying into a new array of the new length.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class StageState {
    public Phase phase;
    public MapData level;
    public int playerRow;
    public int playerColumn;
    public int firstBar;
    public int secondBar;
    public int score;
    public int targetScore;
    public int bufferRows;
    public int bufferColumns;
    /**
     * Null when no items are held; toBytes then writes a count of 0.
     */
    public byte[] items;

    /**
     * Layout: phase id, level map id (-1 for none), player row and column as bytes; the two bars,
     * score and target score as ints; the level buffer's rows and columns as bytes; an item count
     * byte, then one short per item.
     */
    public StageState(byte[] data) throws IOException {
        ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(byteIn);
        this.phase = Phase.load(in.readByte());
        this.level = MapData.getMap(in.readByte());
        if (this.level != null) {
            // Collisions are computed as soon as the level is loaded.
            this.level.computeCollisions();
        }

        this.playerRow = in.readByte();
        this.playerColumn = in.readByte();
        this.firstBar = in.readInt();
        this.secondBar = in.readInt();
        this.score = in.readInt();
        this.targetScore = in.readInt();
        this.bufferRows = in.readByte();
        this.bufferColumns = in.readByte();
        byte itemCount = in.readByte();

        for (int i = 0; i < itemCount; ++i) {
            // Items are stored as shorts but held as bytes, since addItem casts each value to a
            // byte.
            this.addItem(in.readShort());
        }

        in.close();
        byteIn.close();
    }

    public final byte[] toBytes() throws IOException {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteOut);
        out.writeByte(phase.id);
        if (level == null) {
            // -1 marks that there is no level.
            out.writeByte(-1);
        } else {
            out.writeByte(level.id);
        }

        out.writeByte(playerRow);
        out.writeByte(playerColumn);
        out.writeInt(firstBar);
        out.writeInt(secondBar);
        out.writeInt(score);
        out.writeInt(targetScore);
        out.writeByte(bufferRows);
        out.writeByte(bufferColumns);
        if (items == null) {
            out.writeByte(0);
        } else {
            out.writeByte(items.length);

            for (int i = 0; i < items.length; ++i) {
                out.writeShort(items[i]);
            }
        }

        out.close();
        byteOut.close();
        return byteOut.toByteArray();
    }

    public final void addItem(int itemId) {
        int count = 0;
        if (items != null) {
            count = items.length;
        }

        // Example: with items {4, 7}, adding 9 builds {4, 7, 9}.
        byte[] newArray = new byte[count + 1];

        for (int i = 0; i < count; ++i) {
            newArray[i] = items[i];
        }

        newArray[count] = (byte) itemId;
        items = newArray;
    }

    // Removes the first occurrence of itemId; an id that is not held leaves the list as it is
    public final void removeItem(int itemId) {
        int count = 0;
        if (items != null) {
            count = items.length;
        }

        int at = 0;
        while (at < count && items[at] != itemId) {
            ++at;
        }
        if (at == count) {
            return;
        }

        int newCount = count - 1;
        // Removing the only item leaves items null rather than an empty array.
        if (newCount <= 0) {
            items = null;
        } else {
            byte[] newArray = new byte[newCount];
            int ii = 0;
            // Only the first match is dropped, and a later duplicate is copied. Example: removing
            // 2 from {2, 5, 2} gives {5, 2}.
            boolean removed = false;

            for (int i = 0; i < count; ++i) {
                if (items[i] == itemId && !removed) {
                    removed = true;
                } else {
                    newArray[ii++] = items[i];
                }
            }

            items = newArray;
        }
    }
}
