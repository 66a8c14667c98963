/*
 * Plays the title screens in one MIDlet run, with the jobs in name order so each continues from
 * the last. It covers the splash, menu browsing with wrap and disabled entries, settings, credits
 * and sound with their stores. It ends with Exit and a fresh start that reads the stored settings
 * back. start does not wait for the title, so job01 still sees the splash.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 1, 2, 13, 14, 15 and 17, played from the title in one run of the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    private static int menuIndex() throws Exception {
        return (Integer) Emulator.game("menuIndex");
    }

    @Test
    public void job01StartShowsTheSplashThenTheTitle() throws Exception {
        // The splash still shows after 1.5 s. waitFor then allows up to 6 s more for the title.
        assertEquals("stateSplash", Emulator.state());
        Thread.sleep(1500);
        assertEquals("stateSplash", Emulator.state());
        Emulator.waitFor("stateTitle");
    }

    @Test
    public void job02TitleMenuBrowsesAndIgnoresDisabledEntries() throws Exception {
        assertEquals(0, menuIndex());
        // Browsing wraps: LEFT from 0 gives 6, and two RIGHTs go from 6 to 0 to 1.
        Emulator.press(Emulator.LEFT);
        assertEquals(6, menuIndex());
        Emulator.press(Emulator.RIGHT, Emulator.RIGHT);
        assertEquals(1, menuIndex());
        assertFalse(((boolean[]) Emulator.game("menuEnabled"))[1]);
        // FIRE on the disabled Continue, and then on entry 2, leaves the title with no status text
        // and no pending action.
        Emulator.press(Emulator.FIRE, Emulator.RIGHT, Emulator.FIRE);
        assertEquals("stateTitle", Emulator.state());
        assertEquals("", Emulator.game("statusText"));
        assertEquals(-1, Emulator.game("pendingAction"));
    }

    @Test
    public void job13SettingsRebindsARoleAndStoresIt() throws Exception {
        Emulator.select(4);
        Emulator.press(Emulator.FIRE);
        assertEquals("stateSettings", Emulator.state());
        // DOWN picks the second role, FIRE starts rebinding and '0' becomes its key. Store k holds
        // the codes as ints, first '1' and then '0'.
        Emulator.press(Emulator.DOWN, Emulator.FIRE, '0');
        assertEquals('0', ((int[]) Emulator.gameClass("GameScreen", "keyCodes"))[1]);
        DataInputStream stored = new DataInputStream(new ByteArrayInputStream(Emulator.record("k")));
        assertEquals('1', stored.readInt());
        assertEquals('0', stored.readInt());
        Emulator.press(Emulator.POUND);
        assertEquals("stateTitle", Emulator.state());
    }

    @Test
    public void job14CreditsScrollAndAnyKeyReturns() throws Exception {
        Emulator.select(5);
        Emulator.press(Emulator.FIRE);
        assertEquals("stateCredits", Emulator.state());
        // After 300 ms of scrolling, creditIndex has passed 0. Any key, here '7', returns to the
        // title.
        Thread.sleep(300);
        assertTrue((Integer) Emulator.game("creditIndex") > 0);
        Emulator.press('7');
        assertEquals("stateTitle", Emulator.state());
    }

    @Test
    public void job15SoundTogglesAndIsStored() throws Exception {
        Emulator.select(3);
        Emulator.press(Emulator.FIRE);
        // Each FIRE on Sound switches both the entry's text id between 24 and 23 and store s
        // between 0 and 1. Three presses leave it at 24 and 0.
        assertEquals(24, ((int[]) Emulator.game("menuItemIds"))[3]);
        assertArrayEquals(new byte[] {0}, Emulator.record("s"));
        Emulator.press(Emulator.FIRE);
        assertEquals(23, ((int[]) Emulator.game("menuItemIds"))[3]);
        assertArrayEquals(new byte[] {1}, Emulator.record("s"));
        Emulator.press(Emulator.FIRE);
        assertArrayEquals(new byte[] {0}, Emulator.record("s"));
    }

    @Test
    public void job17ExitQuitsAndTheNextStartReadsTheStores() throws Exception {
        // After Exit, the bridge holds another MIDlet object. The restart keeps the stores, so the
        // rebound key and the sound setting both come back.
        Object idol = Emulator.midlet();
        Emulator.select(6);
        Emulator.press(Emulator.FIRE);
        assertNotSame(idol, Emulator.midlet());

        Emulator.start();
        Emulator.waitFor("stateTitle");
        assertEquals('0', ((int[]) Emulator.gameClass("GameScreen", "keyCodes"))[1]);
        assertEquals(24, ((int[]) Emulator.game("menuItemIds"))[3]);
    }
}
