/*
 * Builds records with a DataOutputStream in an in-memory buffer and feeds them to the game's
 * readers for Decal, MapData, Item and Phase. Each test then checks the fields read, and for Decal
 * and MapData also the bytes their writers produce. Two further checks cover map walkability by
 * cell and GameScreen.sortShorts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * The record readers and writers against bytes built here in their documented layouts.
 */
public class RecordsTest {
    /**
     * JUnit makes a new instance for each test, so every test starts writing into an empty buffer.
     */
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    /**
     * Reads back everything written so far.
     */
    private DataInputStream written() {
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    /**
     * The prefix is a 2-byte count and each char goes out as one byte, so "Hello" becomes 00 05
     * followed by five bytes.
     */
    private void text(String s) throws IOException {
        out.writeShort(s.length());
        out.writeBytes(s);
    }

    /** An effect block: hidden objects, item taken, items given, replaced pairs, revealed maps, three rises. */
    private void effects(int taken) throws IOException {
        // Each count comes before its entries: one hidden object 7 as a short, the taken item, two
        // given items 3 and 4, one pair turning 8 into 9, one map 2, and then the rises 1, 2 and
        // 3.
        out.write(new byte[] {1, 0, 7});
        out.writeByte(taken);
        out.write(new byte[] {2, 3, 4});
        out.write(new byte[] {1, 0, 8, 1, 0, 9});
        out.write(new byte[] {1, 2});
        out.writeShort(1);
        out.writeShort(2);
        out.writeShort(3);
    }

    @Test
    public void decalWithoutBlocksReadsOnlyItsPlacement() throws IOException {
        // The nine bytes give kind 4, row 1, column 2, layer 5, flipX, group 0 and visible, then
        // no action block and no extra block. The id 6 comes from the argument, not the bytes.
        out.write(new byte[] {4, 1, 2, 5, 1, 0, 1, 0, 0});
        Decal decal = Decal.readDecal(written(), 6);
        assertEquals(6, decal.id);
        assertEquals(4, decal.kindId);
        assertEquals(1, decal.row);
        assertEquals(2, decal.column);
        assertEquals(5, decal.layer);
        assertTrue(decal.flipX);
        assertEquals(0, decal.group);
        assertTrue(decal.visible);
        assertFalse(decal.hasAction);
        assertFalse(decal.hasExtra);
        assertNull(decal.text);
        assertNull(decal.extraText);
    }

    @Test
    public void decalWithBothBlocksReadsEffectsAndTheirPhaseEnds() throws IOException {
        // Kind 0 at row 3, column 1, with the action flag set, so the action block follows: phase
        // end, uses -1, text and effects.
        out.write(new byte[] {0, 3, 1, 2, 0, 1, 1, 1});
        out.writeBoolean(true);
        out.writeByte(-1);
        text("Hello");
        effects(5);
        // The extra block adds required item 2, no phase end and one use before its own text and
        // effects.
        out.writeBoolean(true);
        out.writeByte(2);
        out.writeBoolean(false);
        out.writeByte(1);
        text("Thanks");
        effects(-1);
        Decal decal = Decal.readDecal(written(), 0);
        assertTrue(decal.endsPhase);
        assertEquals(-1, decal.uses);
        assertEquals("Hello", decal.text);
        assertArrayEquals(new short[] {7}, decal.hiddenDecals);
        assertEquals(5, decal.takenItem);
        assertArrayEquals(new byte[] {3, 4}, decal.givenItems);
        assertArrayEquals(new short[] {8}, decal.turnedDecals);
        assertArrayEquals(new short[] {9}, decal.turnedInto);
        assertArrayEquals(new byte[] {2}, decal.revealedMaps);
        // The three rises 1, 2 and 3 sum to 6. In the extra block the score rise is the third
        // value, 3.
        assertEquals(6, decal.firstBarGain + decal.secondBarGain + decal.scoreGain);
        assertTrue(decal.hasExtra);
        assertEquals(2, decal.requiredItem);
        assertFalse(decal.extraEndsPhase);
        assertEquals(1, decal.extraUses);
        assertEquals("Thanks", decal.extraText);
        assertEquals(-1, decal.extraTakenItem);
        assertEquals(3, decal.extraScoreGain);
    }

    @Test
    public void decalStateRoundTripsThroughItsRecord() throws IOException {
        out.write(new byte[] {9, 1, 2, 3, 0, 1, 1, 0, 0});
        Decal decal = Decal.readDecal(written(), 3);
        decal.visible = false;
        decal.uses = 2;
        decal.hasExtra = true;
        decal.extraUses = -1;
        // The state record is 8 bytes, and readFlags fills a fresh Decal from it. uses and
        // extraUses survive even though the action flag is off.
        byte[] record = decal.toBytes();
        assertEquals(8, record.length);
        Decal read = new Decal();
        Decal.readFlags(new DataInputStream(new ByteArrayInputStream(record)), read);
        assertEquals(9, read.kindId);
        assertEquals(1, read.row);
        assertEquals(2, read.column);
        assertFalse(read.visible);
        assertFalse(read.hasAction);
        assertEquals(2, read.uses);
        assertTrue(read.hasExtra);
        assertEquals(-1, read.extraUses);
    }

    private MapData map() throws IOException {
        // The map id, 2, comes from the argument to MapData.read.
        text("Camp");
        out.write(new byte[] {3, 0, 1});
        text("");
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0x405060);
        out.write(new byte[] {2, 3, 0, 2, 3});
        out.write(new byte[] {0, 1, 2});
        out.write(new byte[] {1, 1, 1});
        out.writeByte(2);
        out.writeShort(4);
        out.writeShort(1);
        return MapData.read(written(), 2);
    }

    @Test
    public void mapReadsItsRecordAndWritesItsProgress() throws IOException {
        MapData map = map();
        assertEquals(2, map.id);
        assertEquals("Camp", map.label);
        assertEquals(3, map.kind);
        assertEquals(0, map.firstPhase);
        assertEquals(1, map.lastPhase);
        assertEquals(0x405060, map.color);
        assertEquals(2, map.boardRow);
        assertEquals(3, map.boardColumn);
        assertFalse(map.visited);
        assertEquals(2, map.getRows());
        assertEquals(3, map.getColumns());
        map.visited = true;
        // The progress record starts with the visited flag set just before. It goes on with 2, 4
        // and 1, the values that close the map record.
        assertArrayEquals(new byte[] {1, 2, 0, 4, 0, 1}, map.toBytes());
    }

    @Test
    public void mapCellsAreWalkableByValueAndObject() throws IOException {
        MapData map = map();
        // The two -1 cells at (0,0) and (0,1) differ in walkability, so the check uses more than
        // the cell value. Of these cells, only the 0 at (0,2) counts as blocked.
        map.cells = new short[][] {{-1, -1, 0}, {3, -1, -1}};
        assertFalse(map.isWalkable(0, 0));
        assertTrue(map.isWalkable(0, 1));
        assertTrue(map.isWalkable(0, 2));
        assertFalse(map.isWalkable(1, 0));
        assertTrue(map.isBlocked(0, 2));
        assertFalse(map.isBlocked(0, 1));
        assertFalse(map.isBlocked(0, 0));
    }

    @Test
    public void itemAndPhaseReadTheirRecords() throws IOException {
        text("Rope");
        out.writeByte(4);
        text("Long and strong.");
        Item item = Item.read(written(), 0);
        assertEquals("Rope", item.name);
        assertEquals(4, item.type);
        assertEquals("Long and strong.", item.description);

        // reset empties the buffer, and out keeps writing into it.
        bytes.reset();
        // Phase.read skips this first string. The count 2 precedes level ids 2 and 1, and then two
        // labels follow.
        text("skipped");
        text("Spring");
        out.write(new byte[] {2, 1, 2});
        text("Closing");
        text("Next");
        Phase phase = Phase.read(written(), 1);
        assertEquals(1, phase.id);
        assertEquals("Spring", phase.name);
        assertArrayEquals(new byte[] {2, 1}, phase.levelIds);
        assertArrayEquals(new String[] {"Closing", "Next"}, phase.labels);
    }

    @Test
    public void sortShortsOrdersInPlace() {
        short[] values = {5, -1, 3, 3, 0};
        // Ascending order in place, keeping the duplicate 3. An empty array is accepted as well.
        GameScreen.sortShorts(values);
        assertArrayEquals(new short[] {-1, 0, 3, 3, 5}, values);
        GameScreen.sortShorts(new short[0]);
    }
}
