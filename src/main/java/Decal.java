/*
 * Loads map decals on demand into a static cache indexed by decal id. Each decal combines a fixed
 * description from the /decal.dat resource with an 8-byte saved state from record 1 of record
 * store "d", and that state can be written back. findDecal loads through loadDecals when the cache
 * misses, while getDecal only looks in the cache. loadDecals builds each entry with readDecal and
 * then overwrites its changeable fields with readFlags. saveDecals writes those same fields,
 * produced by toBytes, into the slot at id times RECORD_SIZE, and clearCache empties the cache so
 * later lookups read both sources again.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Decal {
    /**
     * Length of one decal's saved state: toBytes writes eight one-byte values (kindId, row,
     * column, visible, hasAction, uses, hasExtra, extraUses), and readFlags reads them back in the
     * same order.
     */
    private static int RECORD_SIZE = 8;
    /**
     * Indexed by decal id, where a null slot means not loaded. It starts with 20 slots, and
     * loadDecals grows it to id + 1 when a larger id arrives.
     */
    private static Decal[] cache = new Decal[20];
    public short id;
    public byte kindId;
    public byte row;
    public byte column;
    /**
     * layer, flipX and group come only from the resource and are not part of the saved state, so
     * toBytes never persists them.
     */
    public byte layer;
    public byte group;
    public boolean visible;
    public boolean hasAction;
    public boolean endsPhase;
    public byte uses;
    public String text;
    public short[] hiddenDecals;
    public byte takenItem;
    public byte[] givenItems;
    public short[] turnedDecals;
    public short[] turnedInto;
    public byte[] revealedMaps;
    public short firstBarGain;
    public short secondBarGain;
    public short scoreGain;
    public boolean hasExtra;
    /**
     * Read from the resource as a single byte, although it is held as an int.
     */
    public int requiredItem;
    public boolean extraEndsPhase;
    public byte extraUses;
    public String extraText;
    public short[] extraHiddenDecals;
    public byte extraTakenItem;
    public byte[] extraGivenItems;
    public short[] extraTurnedDecals;
    public short[] extraTurnedInto;
    public byte[] extraRevealedMaps;
    public short extraFirstBarGain;
    public short extraSecondBarGain;
    public short extraScoreGain;
    public boolean flipX;

    // Reads static decal data from the resource and per-decal state from record store "d"
    public static final void loadDecals(short[] ids) {
        // Any IOException or RecordStoreException stops loading without a report; decals cached
        // before the failure stay cached.
        try {
            // Any class object serves to locate the resource. /decal.dat starts with the entry
            // count and one int size per entry, followed by the entries back to back.
            InputStream dataStream = GameScreen.keyCodes.getClass().getResourceAsStream("/decal.dat");
            DataInputStream dataIn = new DataInputStream(dataStream);
            short totalCount = dataIn.readShort();
            int[] sizes = new int[totalCount];

            int i;
            for (i = 0; i < sizes.length; ++i) {
                sizes[i] = dataIn.readInt();
            }

            // Record 1 of "d" holds RECORD_SIZE bytes per decal in id order. If the store has no
            // record 1, getRecord throws and nothing is loaded.
            RecordStore rs = RecordStore.openRecordStore("d", true);
            byte[] recordBuffer = rs.getRecord(1);
            ByteArrayInputStream recordByteStream = new ByteArrayInputStream(recordBuffer);
            DataInputStream recordIn = new DataInputStream(recordByteStream);
            rs.closeRecordStore();
            // skipIndex is the id of the next unread entry in both streams. Both streams only move
            // forward, so ids must come in ascending order for each read to land on its own entry.
            // Example: ids {3, 5} skip entries 0 to 2, read 3, skip 4, then read 5.
            int skipIndex = 0;

            for (i = 0; i < ids.length; ++i) {
                short id = ids[i];
                // Negative, out-of-range and already cached ids are passed over without advancing
                // skipIndex; the next id that is loaded skips past them in both streams.
                if (id >= 0 && id < totalCount && (id >= cache.length || cache[id] == null)) {
                    for (; skipIndex < id; ++skipIndex) {
                        dataIn.readFully(new byte[sizes[skipIndex]]);
                        recordIn.skip(RECORD_SIZE);
                    }

                    // Marks the entry read just below as consumed, keeping skipIndex in step with
                    // both streams.
                    ++skipIndex;
                    byte[] entryData = new byte[sizes[id]];
                    dataIn.readFully(entryData);
                    ByteArrayInputStream entryStream = new ByteArrayInputStream(entryData);
                    DataInputStream entryIn = new DataInputStream(entryStream);
                    Decal decal = readDecal(entryIn, id);
                    entryIn.close();
                    entryStream.close();
                    // The saved state replaces the resource values for the eight fields that
                    // toBytes writes.
                    readFlags(recordIn, decal);
                    if (decal != null) {
                        // Example: with 20 slots, id 25 makes a 26-slot array and copies the old
                        // entries into it.
                        if (id >= cache.length) {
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
     * Returns only what is already cached. Unlike findDecal it never reads the resource, so an id
     * that has not been loaded gives null.
     */
    public static final Decal getDecal(short id) {
        if (id >= 0 && id < cache.length) {
            return id < cache.length && cache[id] != null ? cache[id] : null;
        } else {
            return null;
        }
    }

    /**
     * Checks the cache first, then runs loadDecals for this one id. Gives null when the id is
     * negative, is not in the resource, or loading failed.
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
     * Rewrites record 1 in place: each cached decal's eight bytes go to offset RECORD_SIZE * id,
     * so id 3 fills bytes 24 to 31. Decals that are not cached keep their saved bytes. The record
     * must already be long enough for the highest cached id.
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
     * Keeps the array's current length and drops only the entries.
     */
    public static final void clearCache() {
        for (int i = 0; i < cache.length; ++i) {
            cache[i] = null;
        }

    }

    /**
     * Must read in the same order that toBytes writes. It consumes exactly RECORD_SIZE bytes, so
     * the caller's stream stays aligned on the next decal's slot.
     */
    public static final void readFlags(DataInputStream in, Decal decal) throws IOException {
        decal.kindId = in.readByte();
        decal.row = in.readByte();
        decal.column = in.readByte();
        decal.visible = in.readBoolean();
        decal.hasAction = in.readBoolean();
        decal.uses = in.readByte();
        decal.hasExtra = in.readBoolean();
        decal.extraUses = in.readByte();
    }

    /**
     * The hasAction flag decides whether the action block is present, and hasExtra does the same
     * for the extra block. Every list length is a signed byte count.
     */
    public static final Decal readDecal(DataInputStream in, int id) throws IOException {
        Decal decal = new Decal();
        decal.id = (short) id;
        decal.kindId = in.readByte();
        decal.row = in.readByte();
        decal.column = in.readByte();
        decal.layer = in.readByte();
        decal.flipX = in.readBoolean();
        decal.group = in.readByte();
        decal.visible = in.readBoolean();
        decal.hasAction = in.readBoolean();
        if (decal.hasAction) {
            decal.endsPhase = in.readBoolean();
            decal.uses = in.readByte();
            // The text is a short byte length followed by the bytes, decoded with the platform
            // default charset.
            short strLen = in.readShort();
            byte[] nameBytes = new byte[strLen];
            in.readFully(nameBytes);
            decal.text = new String(nameBytes);
            byte count = in.readByte();
            decal.hiddenDecals = new short[count];

            int i;
            for (i = 0; i < count; ++i) {
                decal.hiddenDecals[i] = in.readShort();
            }

            decal.takenItem = in.readByte();
            count = in.readByte();
            decal.givenItems = new byte[count];

            for (i = 0; i < count; ++i) {
                decal.givenItems[i] = in.readByte();
            }

            count = in.readByte();
            decal.turnedDecals = new short[count];

            for (i = 0; i < count; ++i) {
                decal.turnedDecals[i] = in.readShort();
            }

            count = in.readByte();
            decal.turnedInto = new short[count];

            for (i = 0; i < count; ++i) {
                decal.turnedInto[i] = in.readShort();
            }

            count = in.readByte();
            decal.revealedMaps = new byte[count];

            for (i = 0; i < count; ++i) {
                decal.revealedMaps[i] = in.readByte();
            }

            decal.firstBarGain = in.readShort();
            decal.secondBarGain = in.readShort();
            decal.scoreGain = in.readShort();
        }

        // hasExtra is read even when there is no action block, so the extra block's flag always
        // follows the fixed fields or the action block.
        decal.hasExtra = in.readBoolean();
        if (decal.hasExtra) {
            decal.requiredItem = in.readByte();
            decal.extraEndsPhase = in.readBoolean();
            decal.extraUses = in.readByte();
            short strLen = in.readShort();
            byte[] nameBytes = new byte[strLen];
            in.readFully(nameBytes);
            decal.extraText = new String(nameBytes);
            byte count = in.readByte();
            decal.extraHiddenDecals = new short[count];

            int i;
            for (i = 0; i < count; ++i) {
                decal.extraHiddenDecals[i] = in.readShort();
            }

            decal.extraTakenItem = in.readByte();
            count = in.readByte();
            decal.extraGivenItems = new byte[count];

            for (i = 0; i < count; ++i) {
                decal.extraGivenItems[i] = in.readByte();
            }

            count = in.readByte();
            decal.extraTurnedDecals = new short[count];

            for (i = 0; i < count; ++i) {
                decal.extraTurnedDecals[i] = in.readShort();
            }

            count = in.readByte();
            decal.extraTurnedInto = new short[count];

            for (i = 0; i < count; ++i) {
                decal.extraTurnedInto[i] = in.readShort();
            }

            count = in.readByte();
            decal.extraRevealedMaps = new byte[count];

            for (i = 0; i < count; ++i) {
                decal.extraRevealedMaps[i] = in.readByte();
            }

            decal.extraFirstBarGain = in.readShort();
            decal.extraSecondBarGain = in.readShort();
            decal.extraScoreGain = in.readShort();
        }

        return decal;
    }

    /**
     * Produces the RECORD_SIZE-byte saved state that saveDecals stores and readFlags reads back;
     * no other fields are persisted.
     */
    public final byte[] toBytes() throws IOException {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteOut);
        out.writeByte(this.kindId);
        out.writeByte(this.row);
        out.writeByte(this.column);
        out.writeBoolean(this.visible);
        out.writeBoolean(this.hasAction);
        out.writeByte(this.uses);
        out.writeBoolean(this.hasExtra);
        out.writeByte(this.extraUses);
        out.close();
        byteOut.close();
        return byteOut.toByteArray();
    }
}
