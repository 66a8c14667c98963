import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Readable source of the game's resources. The build runs it with the JDK's single-file launcher
 * before resources are packed: java tools/Resources.java OUTPUT_FOLDER. Each file is written with
 * DataOutputStream in the layout its reader in src/main/java documents.
 */
public final class Resources {
    private static File folder;

    public static void main(String[] args) throws IOException {
        folder = new File(args[0]);
        folder.mkdirs();
        writeTexts();
        writeImages();
        writeMusic();
        writeAdventure();
    }

    // Texts (ImageSet.loadStrings)

    /**
     * GameScreen reads texts by index; the comment beside each says where it is used.
     */
    private static final String[] TEXTS = {
        "Talk", // 0 action on a person
        "Look", // 1 action on a thing
        "Use item", // 2
        "Cancel", // 3
        "Valley", // 4 the board's title
        "Items", // 5
        "Status", // 6 turn menu entry and the status box's title
        "Main menu", // 7
        "Score", // 8
        "Nothing happens.", // 9 reply to a wrong item
        "New game", // 10
        "Continue", // 11
        "Save", // 12
        "Settings", // 13
        "Credits", // 14
        "Exit", // 15
        "Creating game...", // 16
        "Loading...", // 17
        "Load failed", // 18
        "Game saved", // 19
        "Save failed", // 20
        "Well done! The idol is home and the valley thrives: you did everything there was to do.", // 21
        "The idol is home, but some of the valley's troubles were left unsolved.", // 22
        "Sound on", // 23
        "Sound off", // 24
        "Up-left", // 25 key roles in GameScreen.keyCodes order
        "Up",
        "Up-right",
        "Left",
        "Right",
        "Down-left",
        "Down",
        "Down-right",
        "Select",
        "Action",
        "Menu", // 35
        "Idol\n\nA small isometric adventure for MIDP 2.0 phones.\n\nCode and story: the Idol developers.\n\n"
            + "Images: blank placeholders, one plain colour each.\n\nMusic: three short MIDI tunes.", // 36
        "You have no items.", // 37
        "Start a new game? The saved game will be lost.", // 38
        "Please wait...", // 39
        "Keys 1 to 9 move the cursor. Press 5 on a floor cell to walk there. Walk up to someone or "
            + "something and press 5 on it to talk, look or use an item. Press # for the menu. Walk "
            + "onto the start cell to go back to the valley.", // 40
    };

    private static void writeTexts() throws IOException {
        DataOutputStream out = open("v.l");
        out.writeShort(1);
        out.writeShort(TEXTS.length);
        for (int i = 0; i < TEXTS.length; ++i) {
            out.writeShort(i);
        }
        out.writeShort(TEXTS.length);
        for (int i = 0; i < TEXTS.length; ++i) {
            out.writeUTF(TEXTS[i]);
        }
        out.close();
    }

    // Images (ImageSet.load and decodeImages)

    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};

    /**
     * Blank placeholders: each role's frames as {first, last, width, height, colour}.
     */
    private static final int[][] ROLES = {
        {0, 0, 64, 32, 0xc03030}, // splash logo
        {1, 1, 128, 160, 0xdde4f0}, // title background
        {2, 2, 128, 160, 0x203040}, // status and final message background
        {3, 3, 128, 64, 0x6a4a8a}, // pause picture
        {4, 4, 128, 64, 0x8a6a2a}, // closing picture
        {5, 5, 32, 16, 0x9aa0a8}, // cursor
        {6, 6, 32, 16, 0xf0d040}, // cursor on an active tile or object
        {7, 7, 10, 10, 0xe04040}, // first bar's icon
        {8, 8, 10, 10, 0x40a0e0}, // second bar's icon
        {9, 9, 10, 10, 0x40d040}, // full bar cell
        {10, 10, 10, 10, 0x305030}, // empty bar cell
        {11, 11, 6, 6, 0xffffff}, // marker over active objects
        {12, 12, 6, 6, 0xff8000}, // marker, second blink frame
        {13, 13, 12, 8, 0x80e080}, // left soft key
        {14, 14, 12, 8, 0xe08080}, // right soft key (back)
        {15, 15, 12, 8, 0x8080e0}, // right soft key on the board and levels
        {16, 16, 6, 8, 0xffff80}, // selection arrow
        {17, 17, 6, 6, 0xffc0c0}, // more-text arrow
        {18, 25, 12, 24, 0xf0a060}, // walking character
        {26, 63, 12, 24, 0xd060d0}, // people by layer
        {64, 64, 12, 24, 0xf0a060}, // standing character
        {65, 82, 16, 16, 0x60c0c0}, // things by layer
        {83, 99, 10, 10, 0xffe070}, // location icons
        {100, 119, 12, 12, 0x70e0ff}, // item icons
        {120, 157, 12, 24, 0xd060d0}, // people, flipped
        {158, 158, 12, 24, 0xf0a060}, // character, flipped
        {159, 176, 16, 16, 0x60c0c0}, // things, flipped
        {177, 187, 32, 16, 0x8a7a5a}, // level floor tiles
        {188, 188, 32, 16, 0x3a7a4a}, // board tile
    };

    private static void writeImages() throws IOException {
        List<byte[]> partsA = new ArrayList<>();
        List<byte[]> partsB = new ArrayList<>();
        List<byte[]> partsC = new ArrayList<>();
        short[] order = new short[189 * 3];
        for (int[] role : ROLES) {
            byte[] header = chunk("IHDR", new byte[] {0, 0, (byte) (role[2] >> 8), (byte) role[2], 0, 0,
                    (byte) (role[3] >> 8), (byte) role[3], 8, 3, 0, 0, 0});
            byte[] palette = chunk("PLTE", new byte[] {(byte) (role[4] >> 16), (byte) (role[4] >> 8), (byte) role[4]});
            // Each row is a filter byte and one palette index per pixel, all zero.
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
            deflater.write(new byte[(role[2] + 1) * role[3]]);
            deflater.close();
            byte[] data = chunk("IDAT", pixels.toByteArray());
            for (int i = role[0]; i <= role[1]; ++i) {
                order[i * 3] = share(partsA, header);
                order[i * 3 + 1] = share(partsB, palette);
                order[i * 3 + 2] = share(partsC, data);
            }
        }
        DataOutputStream out = open("v.i");
        out.writeShort(189);
        for (short part : order) {
            out.writeShort(part);
        }
        out.write(PNG_SIGNATURE);
        out.writeShort(partsA.size());
        for (byte[] part : partsA) {
            out.write(part);
        }
        for (List<byte[]> parts : List.of(partsB, partsC)) {
            out.writeShort(parts.size());
            for (byte[] part : parts) {
                out.writeInt(part.length);
                out.write(part);
            }
        }
        out.write(chunk("IEND", new byte[0]));
        out.close();
    }

    /**
     * Frames that look alike point at one copy of a part.
     */
    private static short share(List<byte[]> parts, byte[] part) {
        for (int i = 0; i < parts.size(); ++i) {
            if (java.util.Arrays.equals(parts.get(i), part)) {
                return (short) i;
            }
        }
        parts.add(part);
        return (short) (parts.size() - 1);
    }

    private static byte[] chunk(String type, byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        out.writeInt((int) crc.getValue());
        return bytes.toByteArray();
    }

    // Music (GameCanvas constructor)

    /**
     * Track 0 plays on the title and pause screen, 1 at a phase end, 2 on menu actions.
     */
    private static final int[][] TUNES = {
        {60, 64, 67, 72, 67, 64, 60},
        {72, 67, 64, 60},
        {76},
    };

    private static void writeMusic() throws IOException {
        byte[][] tracks = new byte[TUNES.length][];
        for (int t = 0; t < TUNES.length; ++t) {
            // A minimal standard MIDI file: one track, 96 ticks a quarter note, a note each beat.
            ByteArrayOutputStream events = new ByteArrayOutputStream();
            events.write(new byte[] {0, (byte) 0xc0, 0});
            for (int note : TUNES[t]) {
                events.write(new byte[] {0, (byte) 0x90, (byte) note, 100, 0x60, (byte) 0x80, (byte) note, 64});
            }
            events.write(new byte[] {0, (byte) 0xff, 0x2f, 0});
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(file);
            out.writeBytes("MThd");
            out.writeInt(6);
            out.writeShort(0);
            out.writeShort(1);
            out.writeShort(96);
            out.writeBytes("MTrk");
            out.writeInt(events.size());
            events.writeTo(out);
            tracks[t] = file.toByteArray();
        }
        DataOutputStream out = open("v.a");
        out.writeByte(tracks.length);
        for (byte[] track : tracks) {
            out.writeInt(track.length);
        }
        for (byte[] track : tracks) {
            out.write(track);
        }
        out.close();
    }

    // The adventure (GameScreen.loadAllData, MapData, Decal, Item, Phase, StageState)

    private static final int ROPE = 0;
    private static final int LAMP = 1;
    private static final int IDOL = 2;
    private static final int BREAD = 3;
    private static final int VILLAGE = 0;
    private static final int CAVE = 1;
    private static final int TEMPLE = 2;
    private static final int PERSON = 0;
    private static final int THING = 1;

    /**
     * What Talk/Look (the action block) or using the required item (the extra block) does:
     * hides objects, takes and gives items, turns objects into hidden ones (pairs), reveals
     * locations, raises the two bars and the score. Uses: 1 once, -1 every time.
     */
    private record Effect(String text, boolean endsPhase, int uses, int[] hidden, int taken, int[] given,
            int[] turned, int[] into, int[] revealed, int bar1, int bar2, int score) {
        Effect(String text, int uses) {
            this(text, false, uses, new int[0], -1, new int[0], new int[0], new int[0], new int[0], 0, 0, 0);
        }

        void write(DataOutputStream out, int requiredItem) throws IOException {
            if (requiredItem >= 0) {
                out.writeByte(requiredItem);
                out.writeBoolean(endsPhase);
                out.writeByte(uses);
            } else {
                out.writeBoolean(endsPhase);
                out.writeByte(uses);
            }
            Resources.text(out, text);
            shorts(out, hidden);
            out.writeByte(taken);
            out.writeByte(given.length);
            for (int item : given) {
                out.writeByte(item);
            }
            shorts(out, turned);
            shorts(out, into);
            out.writeByte(revealed.length);
            for (int map : revealed) {
                out.writeByte(map);
            }
            out.writeShort(bar1);
            out.writeShort(bar2);
            out.writeShort(score);
        }
    }

    private static int[] of(int... values) {
        return values;
    }

    /** Objects by id; with a required item, the second effect is that item's. */
    private static final Object[][] DECALS = {
        {"Elder", PERSON, 0, 1, 1, 0, new Effect("Elder: Thieves took our idol to the cave in the hills. Take this rope "
            + "and some bread, and bring the idol home!", false, 1, of(), -1, of(ROPE, BREAD), of(), of(), of(CAVE), 1, 0, 1)},
        {"Signpost", THING, 1, 1, 5, 0, new Effect("The signpost reads: west, the cave in the hills; south-east, the "
            + "temple.", -1)},
        {"Beggar", PERSON, 1, 4, 1, 1, new Effect("Beggar: Bread! Thank you, friend. Now I can sleep without hunger.",
            false, 1, of(), BREAD, of(), of(2), of(3), of(), 0, 1, 1)},
        {"Sleeping beggar", PERSON, 2, 4, 1, 0, null},
        {"Ox", THING, 2, 4, 5, 0, new Effect("You pat the ox. It ambles south and drags the fallen tree off the path.",
            false, 1, of(5), -1, of(), of(), of(), of(), 0, 0, 1)},
        {"Fallen tree", THING, 3, 5, 3, 0, null},
        {"Well", THING, 4, 6, 4, 0, new Effect("At the bottom of the well lies an old oil lamp. You fish it out.",
            false, 1, of(), -1, of(LAMP), of(), of(), of(), 0, 0, 1)},
        {"Hermit", PERSON, 3, 1, 1, 0, new Effect("Hermit: I fell down here years ago. If only I had a rope to climb "
            + "out.", 1), ROPE, new Effect("You throw the rope up to a ledge. The hermit climbs out, waving "
            + "goodbye.", false, 1, of(7), ROPE, of(), of(), of(), of(), 0, 1, 1)},
        {"Darkness", THING, 5, 3, 4, 0, null, LAMP, new Effect("The lamp's flame chases the darkness away, then "
            + "gutters out.", false, 1, of(8), LAMP, of(), of(), of(), of(), 1, 0, 1)},
        {"Shrine", THING, 6, 5, 4, 0, new Effect("On the shrine stands the idol. You lift it carefully and the cave "
            + "begins to tremble.", true, 1, of(), -1, of(IDOL), of(), of(), of(), 0, 0, 1)},
        {"Priest", PERSON, 4, 1, 1, 1, new Effect("Priest: You found the idol! Place it on the altar, and the valley "
            + "will be whole again.", false, 1, of(), -1, of(), of(), of(), of(), 1, 0, 1)},
        {"Altar", THING, 7, 1, 3, 0, null, IDOL, new Effect("You set the idol on the altar. Light fills the "
            + "temple.", true, 1, of(), IDOL, of(), of(), of(), of(), 1, 1, 1)},
    };

    /** Locations: label, kind, first and last phase, colour, board row and column, visited, grid, objects. */
    private static final Object[][] LOCATIONS = {
        {"Village", 0, 0, 1, 0x2a4a2a, 3, 2, true, new String[] {
            "0000000",
            "0111110",
            "0111110",
            "0112110",
            "0111110",
            "0001000",
            "0011100"}, of(0, 1, 2, 3, 4, 5, 6)},
        {"Cave", 1, 0, 0, 0x202020, 2, 0, false, new String[] {
            "000000",
            "011100",
            "012100",
            "011110",
            "000010",
            "000010"}, of(7, 8, 9)},
        {"Temple", 2, 1, 1, 0x3a2a4a, 4, 3, true, new String[] {
            "00000",
            "01110",
            "01210",
            "01110",
            "00000"}, of(10, 11)},
    };

    private static final String[][] ITEMS = {
        {"Rope", "A long coil of hemp rope from the elder's barn. Strong enough to hold a grown man, or so the "
            + "elder says."},
        {"Lamp", "An old oil lamp from the bottom of the well. There is just enough oil left in it for one good "
            + "flame."},
        {"Idol", "The village idol, carved from green stone. It feels warm in your hands, as if it were glad to be "
            + "found."},
        {"Bread", "A round loaf of bread, still warm from the elder's oven. Someone hungry would be glad of it."},
    };

    /** Phases: name, closing level, next phase's level, closing text, next phase's text. */
    private static final Object[][] PHASES = {
        {"Chapter 1: The lost idol", CAVE, TEMPLE, "With the idol in your arms you run for the light. Behind you "
            + "the cave's mouth falls in for good.", "Chapter 2: The idol must go back to the temple, where the "
            + "priest is waiting."},
        {"Chapter 2: The temple", VILLAGE, VILLAGE, "Back in the village, everyone gathers to hear your story.",
            "The idol stands on its altar again, and the valley is at peace."},
    };

    private static void writeAdventure() throws IOException {
        List<byte[]> records = new ArrayList<>();
        int target = 0;
        List<Integer> hidden = new ArrayList<>();
        for (Object[] decal : DECALS) {
            for (int index = 6; index < decal.length; index += 2) {
                for (int into : decal[index] == null ? new int[0] : ((Effect) decal[index]).into()) {
                    hidden.add(into);
                }
            }
        }
        for (int id = 0; id < DECALS.length; ++id) {
            Object[] decal = DECALS[id];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Kind, row, column, layer, flipped, group, visible: a turned-into object starts hidden.
            out.write(new byte[] {0, (byte) (int) decal[3], (byte) (int) decal[4], (byte) (int) decal[2],
                (byte) (int) decal[5], (byte) (int) decal[1], (byte) (hidden.contains(id) ? 0 : 1)});
            for (int block = 0; block < 2; ++block) {
                Effect effect = block + 6 < decal.length ? (Effect) decal[block * 2 + 6] : null;
                out.writeBoolean(effect != null);
                if (effect != null) {
                    effect.write(out, block == 0 ? -1 : (int) decal[7]);
                    target += effect.score();
                }
            }
            records.add(bytes.toByteArray());
        }
        writeRecords("decal.dat", records);

        records.clear();
        for (Object[] location : LOCATIONS) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            text(out, (String) location[0]);
            out.write(new byte[] {(byte) (int) location[1], (byte) (int) location[2], (byte) (int) location[3]});
            text(out, "");
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt((int) location[4]);
            out.write(new byte[] {(byte) (int) location[5], (byte) (int) location[6]});
            out.writeBoolean((boolean) location[7]);
            String[] grid = (String[]) location[8];
            out.writeByte(grid.length);
            out.writeByte(grid[0].length());
            for (String row : grid) {
                for (char cell : row.toCharArray()) {
                    out.writeByte(cell - '0');
                }
            }
            shorts(out, (int[]) location[9]);
            records.add(bytes.toByteArray());
        }
        writeRecords("location.dat", records);

        records.clear();
        for (int type = 0; type < ITEMS.length; ++type) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            text(out, ITEMS[type][0]);
            out.writeByte(type);
            text(out, ITEMS[type][1]);
            records.add(bytes.toByteArray());
        }
        writeRecords("inventory.dat", records);

        records.clear();
        for (Object[] phase : PHASES) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            text(out, "");
            text(out, (String) phase[0]);
            out.write(new byte[] {(byte) (int) phase[1], (byte) (int) phase[2], 2});
            text(out, (String) phase[3]);
            text(out, (String) phase[4]);
            records.add(bytes.toByteArray());
        }
        writeRecords("phase.dat", records);

        // The avatar: phase 0, on the board (map -1, no position), both bars low, no score yet and a
        // target reached only by doing everything, a level buffer for 7 by 7 cells, no items.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {0, -1, -1, -1});
        out.writeInt(1);
        out.writeInt(1);
        out.writeInt(0);
        out.writeInt(target);
        out.write(new byte[] {7, 7, 0});
        writeRecords("avatar.dat", List.of(bytes.toByteArray()));
    }

    private static void text(DataOutputStream out, String text) throws IOException {
        out.writeShort(text.length());
        out.writeBytes(text);
    }

    private static void shorts(DataOutputStream out, int[] values) throws IOException {
        out.writeByte(values.length);
        for (int value : values) {
            out.writeShort(value);
        }
    }

    /** A short record count, an int size per record, then the records. */
    private static void writeRecords(String name, List<byte[]> records) throws IOException {
        DataOutputStream out = open(name);
        out.writeShort(records.size());
        for (byte[] record : records) {
            out.writeInt(record.length);
        }
        for (byte[] record : records) {
            out.write(record);
        }
        out.close();
    }

    private static DataOutputStream open(String name) throws IOException {
        return new DataOutputStream(new FileOutputStream(new File(folder, name)));
    }
}
