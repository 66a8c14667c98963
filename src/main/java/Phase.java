/*
 * Loads one phase description from the /phase.dat resource by index. load reads the entry count
 * and the per-entry sizes, then reads entries in order up to the requested one. It hands those
 * bytes to read, which parses a name, two level ids and a list of labels.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Phase {
    public byte id;
    public String name;
    public byte[] levelIds;
    public String[] labels;

    public static final Phase load(int id) {
        if (id < 0) {
            return null;
        } else {
            try {
                InputStream dataStream = GameScreen.keyCodes.getClass().getResourceAsStream("/phase.dat");
                DataInputStream dataIn = new DataInputStream(dataStream);
                short count = dataIn.readShort();
                // An id at or past the count gives null, as does a negative id or any read
                // failure.
                if (id >= count) {
                    dataStream.close();
                    return null;
                }

                int[] sizes = new int[count];

                int i;
                for (i = 0; i < sizes.length; ++i) {
                    sizes[i] = dataIn.readInt();
                }

                byte[] lastBytes = null;

                // Entries have no index, so reaching entry id means reading every earlier entry.
                // For id 2, entries 0, 1 and 2 are read and only the last is kept.
                for (i = 0; i <= id; ++i) {
                    lastBytes = new byte[sizes[i]];
                    dataIn.readFully(lastBytes);
                }

                dataStream.close();
                ByteArrayInputStream byteStream = new ByteArrayInputStream(lastBytes);
                DataInputStream in = new DataInputStream(byteStream);
                Phase result = read(in, id);
                in.close();
                byteStream.close();
                return result;
            } catch (IOException e) {
                return null;
            }
        }
    }

    /**
     * Layout: two short-length-prefixed strings, the first skipped over; two level ids; a label
     * count byte; then each label with a short length prefix.
     */
    public static final Phase read(DataInputStream in, int id) throws IOException {
        Phase phase = new Phase();
        phase.id = (byte) id;
        short strLen = in.readShort();
        byte[] nameBytes = new byte[strLen];
        in.readFully(nameBytes);
        strLen = in.readShort();
        nameBytes = new byte[strLen];
        in.readFully(nameBytes);
        phase.name = new String(nameBytes);
        // There are always exactly two level ids, with no count stored in the data.
        phase.levelIds = new byte[2];

        int i;
        for (i = 0; i < phase.levelIds.length; ++i) {
            phase.levelIds[i] = in.readByte();
        }

        byte count = in.readByte();
        phase.labels = new String[count];

        for (i = 0; i < count; ++i) {
            strLen = in.readShort();
            nameBytes = new byte[strLen];
            in.readFully(nameBytes);
            phase.labels[i] = new String(nameBytes);
        }

        return phase;
    }
}
