import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Decal built from static data in "/decal.dat" plus an 8-byte state record in store "d". Loaded
 * decals are cached by id.
 */
public final class Decal {
    /**
     * Must equal the bytes written by toBytes and read by readFlags: five bytes and three
     * booleans.
     */
    private static int RECORD_SIZE = 8;
    /**
     * Starts with 20 slots and grows to id + 1 when a higher id is loaded.
     */
    private static Decal[] cache = new Decal[20];
    public short id;
    public byte kindId;
    public byte paletteId;
    public byte frameIndex;
    public byte layer;
    public byte group;
    public boolean visible;
    public boolean collidable;
    public boolean endsPhase;
    public byte speed;
    public String name;
    public short[] frameList;
    public byte anchor;
    public byte[] offsets;
    public short[] xs;
    public short[] ys;
    public byte[] tags;
    public short boxX;
    public short boxY;
    public short boxSize;
    public boolean hasExtra;
    public int requiredItem;
    public boolean extraEndsPhase;
    public byte extraLevel;
    public String extraName;
    public short[] extraFrames;
    public byte extraAnchor;
    public byte[] extraOffsets;
    public short[] extraXs;
    public short[] extraYs;
    public byte[] extraTags;
    public short extraX;
    public short extraY;
    public short extraSize;
    public boolean flipX;

    // Reads static decal data from the resource and per-decal state from record store "d"
    public static final void loadDecals(short[] ids) {
        try {
            InputStream dataStream = GameScreen.keyCodes.getClass().getResourceAsStream("/decal.dat");
            DataInputStream dataIn = new DataInputStream(dataStream);
            // Header: a short entry count, then one int size per entry. The entries follow back to
            // back.
            short totalCount = dataIn.readShort();
            int[] sizes = new int[totalCount];

            int i;
            for (i = 0; i < sizes.length; ++i) {
                sizes[i] = dataIn.readInt();
            }

            RecordStore rs = RecordStore.openRecordStore("d", true);
            // Record 1 holds RECORD_SIZE bytes per decal, at offset 8 * id. For example, id 5
            // starts at byte 40.
            byte[] recordBuffer = rs.getRecord(1);
            ByteArrayInputStream recordByteStream = new ByteArrayInputStream(recordBuffer);
            DataInputStream recordIn = new DataInputStream(recordByteStream);
            rs.closeRecordStore();
            int skipIndex = 0;

            // Both streams only move forward, so ids must come in ascending order for each entry
            // to be read at its own offset. A repeated id is skipped because it is already cached.
            for (i = 0; i < ids.length; ++i) {
                short id = ids[i];
                // Negative, out-of-range and already cached ids are passed over.
                if (id >= 0 && id < totalCount && (id >= cache.length || cache[id] == null)) {
                    for (; skipIndex < id; ++skipIndex) {
                        dataIn.readFully(new byte[sizes[skipIndex]]);
                        recordIn.skip(RECORD_SIZE);
                    }

                    // The entry at id is read in full below, so the position moves past it.
                    ++skipIndex;
                    byte[] entryData = new byte[sizes[id]];
                    dataIn.readFully(entryData);
                    ByteArrayInputStream entryStream = new ByteArrayInputStream(entryData);
                    DataInputStream entryIn = new DataInputStream(entryStream);
                    Decal decal = readDecal(entryIn, id);
                    entryIn.close();
                    entryStream.close();
                    // The stored state overwrites the same fields read from decal.dat, so saved
                    // values win.
                    readFlags(recordIn, decal);
                    if (decal != null) {
                        if (id >= cache.length) {
                            // For example, id 25 with 20 slots gives a 26-slot array, and earlier
                            // entries are copied across.
                            Decal[] newDecals = new Decal[id + 1];

                            int j;
                            for (j = 0; j < cache.length; ++j) {
                                newDecals[j] = cache[j];
                            }

                            cache = newDecals;
                        }

                        cache[id] = decal;
                    }
                }
            }

            recordIn.close();
            recordByteStream.close();
            dataStream.close();
        } catch (RecordStoreException e) {
        } catch (IOException e) {
        }

    }

    /**
     * Looks only in the cache and never loads.
     */
    public static final Decal getDecal(short id) {
        if (id >= 0 && id < cache.length) {
            return id < cache.length && cache[id] != null ? cache[id] : null;
        } else {
            return null;
        }
    }

    /**
     * Loads the decal on a cache miss. Still null when the id is past the resource's count or
     * loading failed.
     */
    public static final Decal findDecal(short id) {
        if (id < 0) {
            return null;
        } else if (id < cache.length && cache[id] != null) {
            return cache[id];
        } else {
            short[] query = new short[]{id};
            loadDecals(query);
            return id < cache.length ? cache[id] : null;
        }
    }

    /**
     * Writes each cached decal's state at RECORD_SIZE * id within record 1, then stores the whole
     * record back. The record must already reach every cached id.
     */
    public static final void saveDecals() throws RecordStoreException, IOException {
        RecordStore rs = RecordStore.openRecordStore("d", true);
        byte[] recordData = rs.getRecord(1);

        for (int i = 0; i < cache.length; ++i) {
            if (cache[i] != null) {
                byte[] entryBytes = cache[i].toBytes();
                int offset = RECORD_SIZE * cache[i].id;

                for (int j = 0; j < entryBytes.length; ++j) {
                    recordData[offset + j] = entryBytes[j];
                }
            }
        }

        rs.setRecord(1, recordData, 0, recordData.length);
        rs.closeRecordStore();
    }

    /**
     * Empties the slots but keeps the array's current size.
     */
    public static final void clearCache() {
        for (int i = 0; i < cache.length; ++i) {
            cache[i] = null;
        }

    }

    /**
     * Field order must match toBytes.
     */
    public static final void readFlags(DataInputStream in, Decal decal) throws IOException {
        decal.kindId = in.readByte();
        decal.paletteId = in.readByte();
        decal.frameIndex = in.readByte();
        decal.visible = in.readBoolean();
        decal.collidable = in.readBoolean();
        decal.speed = in.readByte();
        decal.hasExtra = in.readBoolean();
        decal.extraLevel = in.readByte();
    }

    /**
     * The collidable flag decides whether the name, frame and box block is present, and hasExtra
     * does the same for the extra block. Every list length is a signed byte count.
     */
    public static final Decal readDecal(DataInputStream in, int id) throws IOException {
        Decal decal = new Decal();
        decal.id = (short) id;
        decal.kindId = in.readByte();
        decal.paletteId = in.readByte();
        decal.frameIndex = in.readByte();
        decal.layer = in.readByte();
        decal.flipX = in.readBoolean();
        decal.group = in.readByte();
        decal.visible = in.readBoolean();
        decal.collidable = in.readBoolean();
        if (decal.collidable) {
            decal.endsPhase = in.readBoolean();
            decal.speed = in.readByte();
            short strLen = in.readShort();
            byte[] nameBytes = new byte[strLen];
            in.readFully(nameBytes);
            decal.name = new String(nameBytes);
            byte count = in.readByte();
            decal.frameList = new short[count];

            int i;
            for (i = 0; i < count; ++i) {
                decal.frameList[i] = in.readShort();
            }

            decal.anchor = in.readByte();
            count = in.readByte();
            decal.offsets = new byte[count];

            for (i = 0; i < count; ++i) {
                decal.offsets[i] = in.readByte();
            }

            count = in.readByte();
            decal.xs = new short[count];

            for (i = 0; i < count; ++i) {
                decal.xs[i] = in.readShort();
            }

            count = in.readByte();
            decal.ys = new short[count];

            for (i = 0; i < count; ++i) {
                decal.ys[i] = in.readShort();
            }

            count = in.readByte();
            decal.tags = new byte[count];

            for (i = 0; i < count; ++i) {
                decal.tags[i] = in.readByte();
            }

            decal.boxX = in.readShort();
            decal.boxY = in.readShort();
            decal.boxSize = in.readShort();
        }

        decal.hasExtra = in.readBoolean();
        if (decal.hasExtra) {
            decal.requiredItem = in.readByte();
            decal.extraEndsPhase = in.readBoolean();
            decal.extraLevel = in.readByte();
            short strLen = in.readShort();
            byte[] nameBytes = new byte[strLen];
            in.readFully(nameBytes);
            decal.extraName = new String(nameBytes);
            byte count = in.readByte();
            decal.extraFrames = new short[count];

            int i;
            for (i = 0; i < count; ++i) {
                decal.extraFrames[i] = in.readShort();
            }

            decal.extraAnchor = in.readByte();
            count = in.readByte();
            decal.extraOffsets = new byte[count];

            for (i = 0; i < count; ++i) {
                decal.extraOffsets[i] = in.readByte();
            }

            count = in.readByte();
            decal.extraXs = new short[count];

            for (i = 0; i < count; ++i) {
                decal.extraXs[i] = in.readShort();
            }

            count = in.readByte();
            decal.extraYs = new short[count];

            for (i = 0; i < count; ++i) {
                decal.extraYs[i] = in.readShort();
            }

            count = in.readByte();
            decal.extraTags = new byte[count];

            for (i = 0; i < count; ++i) {
                decal.extraTags[i] = in.readByte();
            }

            decal.extraX = in.readShort();
            decal.extraY = in.readShort();
            decal.extraSize = in.readShort();
        }

        return decal;
    }

    /**
     * Produces exactly RECORD_SIZE bytes in the order readFlags expects.
     */
    public final byte[] toBytes() throws IOException {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteOut);
        out.writeByte(this.kindId);
        out.writeByte(this.paletteId);
        out.writeByte(this.frameIndex);
        out.writeBoolean(this.visible);
        out.writeBoolean(this.collidable);
        out.writeByte(this.speed);
        out.writeBoolean(this.hasExtra);
        out.writeByte(this.extraLevel);
        out.close();
        byteOut.close();
        return byteOut.toByteArray();
    }
}
