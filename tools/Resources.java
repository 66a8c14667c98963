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
        "The idol is home again and the valley thrives. You did everything there was to do.", // 21
        "The idol is home again, but some of the valley's troubles were left unsolved.", // 22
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

    private static DataOutputStream open(String name) throws IOException {
        return new DataOutputStream(new FileOutputStream(new File(folder, name)));
    }
}
