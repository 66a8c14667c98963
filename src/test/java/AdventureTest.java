/*
 * Plays one game from the title to its end through Emulator, pressing keys and reading the game's
 * fields by reflection. The jobs run in name order and each continues from the screen and save the
 * previous one left. Helpers build on each other: walkTo moves the board cursor and fires, act
 * opens an object's action menu, use picks from the item picker, and hint reads a hint box and
 * scrolls it shut. calm and hint wait for pending actions and wipes, so the next key lands on a
 * settled screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 3 to 12: one game played from the title with keys, from a new game to its end.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdventureTest {
    /**
     * Runs once before the jobs. Only the first Emulator.start in a process clears the stores, so
     * the later restarts in job06 and job10 keep them.
     */
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.waitFor("stateTitle");
    }

    /**
     * Reflection hands the int field back boxed, and the cast unboxes it.
     */
    private static int number(String field) throws Exception {
        return (Integer) Emulator.game(field);
    }

    private static Object save(String field) throws Exception {
        return Emulator.get(Emulator.game("save"), field);
    }

    /**
     * A field of the level held in the save, such as its label or its cell grid.
     */
    private static Object level(String field) throws Exception {
        return Emulator.get(save("level"), field);
    }

    /**
     * Emulator.select stops after seven presses, so the entry is fired even if it was never
     * reached.
     */
    private static void select(int index) throws Exception {
        Emulator.select(index);
        Emulator.press(Emulator.FIRE);
    }

    /** Back to the title through the turn menu's Main menu. */
    private static void title() throws Exception {
        // POUND opens the turn menu. DOWN is pressed until entry 2 is selected, at most three
        // times, so a menu that never gets there cannot hang the run.
        Emulator.press(Emulator.POUND);
        for (int i = 0; i < 3 && number("menuSel") != 2; ++i) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("stateTitle");
    }

    /** Continues the game from the title, as a player would after a break. */
    private static void resume(String state) throws Exception {
        // Continue is title entry 1. The state waited for is where the game stood, either the
        // board or a level.
        title();
        select(1);
        Emulator.waitFor(state);
    }

    private static short cell(int row, int col) throws Exception {
        return ((short[][]) level("cells"))[row][col];
    }

    private static void cursorTo(int row, int col) throws Exception {
        // Each round presses one key: '1' while the cursor's row is greater than the target's, '9'
        // while it is smaller, then '3' or '7' for the column. Moving from row 3 to row 4 starts
        // with '9'. The cap of 20 ends the loop if keys stop moving the cursor, and nothing is
        // asserted here.
        for (int i = 0; i < 20 && (number("cursorRow") != row || number("cursorCol") != col); ++i) {
            int rows = number("cursorRow") - row;
            Emulator.press(rows > 0 ? '1' : rows < 0 ? '9' : number("cursorCol") > col ? '3' : '7');
        }
    }

    /** Fires on the cell and returns the cells the character stood on while walking. */
    private static List<String> walkTo(int row, int col) throws Exception {
        cursorTo(row, col);
        List<String> cells = new ArrayList<String>();
        Emulator.press(Emulator.FIRE);
        // The loop runs at least once, so a press that starts no walk still returns the cell the
        // character stands on. Samples are taken every 20 ms, and a cell is kept only when it
        // differs from the last one, so walking from (3,3) to (1,3) yields "3,3", "2,3", "1,3".
        do {
            String cell = save("playerRow") + "," + save("playerColumn");
            if (cells.isEmpty() || !cells.get(cells.size() - 1).equals(cell)) {
                cells.add(cell);
            }
            Thread.sleep(20);
        } while ("stateWalk".equals(Emulator.state()));
        return cells;
    }

    /** Walks up to the object and picks an entry of its action menu. */
    private static void act(int row, int col, int entry) throws Exception {
        walkTo(row, col);
        // Firing on an object walks up to it and opens its action menu. Entry 0 is the action used
        // in job06, and entry 1 opens the item picker that use needs.
        assertEquals("stateActionMenu", Emulator.state());
        for (int i = 0; i < 3 && number("menuSel") != entry; ++i) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
    }

    private static void use(int row, int col, int item) throws Exception {
        act(row, col, 1);
        assertEquals("stateUseItem", Emulator.state());
        // Selects the item by its index in the picker, pressing RIGHT at most four times.
        for (int i = 0; i < 4 && number("optionIndex") != item; ++i) {
            Emulator.press(Emulator.RIGHT);
        }
        Emulator.press(Emulator.FIRE);
    }

    /** Waits for the next frame's pending action and any wipe it starts. */
    private static void calm() throws Exception {
        // The sleep lets the frame after the last key run its pending action. The loop then polls
        // transitionDir for up to 4 s (200 × 20 ms) until any wipe has ended.
        Thread.sleep(100);
        for (int i = 0; i < 200 && number("transitionDir") != 0; ++i) {
            Thread.sleep(20);
        }
    }

    /** The hint box's text; keys scroll it until it closes or a wipe begins. */
    private static String hint() throws Exception {
        calm();
        // The text is read before any key is pressed, so it is the box's current page. FIRE then
        // scrolls, at most 20 times, until the state changes or a wipe starts.
        String state = Emulator.state();
        String text = String.join("", (String[]) Emulator.game("hintLines"));
        for (int i = 0; i < 20 && state.equals(Emulator.state()) && number("transitionDir") == 0; ++i) {
            Emulator.press(Emulator.FIRE);
        }
        calm();
        return text;
    }

    /**
     * Null once the last item has been given away, as job07 checks.
     */
    private static byte[] items() throws Exception {
        return (byte[]) save("items");
    }

    /**
     * An entry of the board's tile grid, null where a location is hidden or has left the board.
     */
    private static Object tile(int row, int col) throws Exception {
        return ((Object[][]) Emulator.game("tiles"))[row][col];
    }

    @Test
    public void job03NewGameCopiesTheDataAndAsksBeforeReplacingASave() throws Exception {
        // Title entry 0 starts a new game. Once the board shows, records a, l and d all exist.
        select(0);
        Emulator.waitFor("stateBoard");
        assertNotNull(Emulator.record("a"));
        assertNotNull(Emulator.record("l"));
        assertNotNull(Emulator.record("d"));
        title();
        // With a save present, New game asks first. POUND declines, and the two FIREs choose New
        // game again and confirm it.
        Emulator.press(Emulator.LEFT, Emulator.FIRE);
        assertEquals("stateConfirmNewGame", Emulator.state());
        Emulator.press(Emulator.POUND);
        assertEquals("stateTitle", Emulator.state());
        Emulator.press(Emulator.FIRE, Emulator.FIRE);
        Emulator.waitFor("stateBoard");
        assertEquals(0, save("score"));
    }

    @Test
    public void job04BoardShowsVisitedLocationsAndEntersActiveOnes() throws Exception {
        // The board cursor starts on the village at (3,2). The temple at (4,3) has a label, but
        // FIRE on it keeps the board.
        resume("stateBoard");
        assertEquals(3, number("cursorRow"));
        assertEquals(2, number("cursorCol"));
        assertNull("the cave is hidden", tile(2, 0));
        cursorTo(4, 3);
        assertEquals("Temple", Emulator.get(tile(4, 3), "label"));
        Emulator.press(Emulator.FIRE);
        Thread.sleep(100);
        assertEquals("stateBoard", Emulator.state());
        cursorTo(3, 2);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("stateMove");
        assertEquals("Village", level("label"));
    }

    @Test
    public void job05LevelGuideWalkingScrollingAndTheWayBack() throws Exception {
        title();
        select(0);
        // This FIRE confirms replacing the save kept by job03, so the village's guide plays again.
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("stateBoard");
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("stateGuide");
        assertTrue(hint().startsWith("Keys 1 to 9"));
        assertEquals("stateMove", Emulator.state());

        assertEquals(java.util.Arrays.asList("3,3", "2,3", "1,3"), walkTo(1, 3));
        assertEquals("stateMove", Emulator.state());
        // No walk starts toward (6,2): the character stays at (1,3) and the game stays in
        // stateMove.
        assertEquals(java.util.Arrays.asList("1,3"), walkTo(6, 2));
        int cameraY = number("cameraY");
        // Holding UP for 200 ms scrolls the view, which lowers cameraY.
        Emulator.hold(Emulator.UP, 200);
        assertTrue(number("cameraY") < cameraY);

        // Walking onto (3,3) leaves the level. The save written on the way back raises the record
        // store's version.
        int saves = Emulator.version("a");
        walkTo(3, 3);
        Emulator.waitFor("stateBoard");
        Thread.sleep(100);
        assertTrue(Emulator.version("a") > saves);
    }

    @Test
    public void job06TalkAndLookApplyTheirEffects() throws Exception {
        resume("stateBoard");
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("stateMove");
        act(4, 5, 0);
        hint();
        act(6, 4, 0);
        hint();
        act(4, 1, 0);
        hint();
        assertArrayEquals("the beggar takes no bread that is not held", new byte[] {1}, items());
        // Exit (entry 6) and a fresh start make Continue read the stored save from job05's way
        // back, so the talks above are not carried over.
        title();
        select(6);
        start();
        select(1);
        Emulator.waitFor("stateBoard");
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("stateMove");

        // The elder gives two items and raises the first bar and the score. A second walk to him
        // opens no menu.
        act(1, 1, 0);
        assertTrue(hint().startsWith("Elder:"));
        assertArrayEquals(new byte[] {0, 3}, items());
        assertEquals(2, save("firstBar"));
        assertEquals(1, save("score"));
        walkTo(1, 1);
        assertEquals("the elder's one use is spent", "stateMove", Emulator.state());

        // The signpost gives the same text each time it is asked.
        for (int i = 0; i < 2; ++i) {
            act(1, 5, 0);
            assertTrue(hint().startsWith("The signpost"));
        }
        // The beggar now takes one of the elder's items, raises the second bar and becomes cell
        // value 3.
        act(4, 1, 0);
        assertTrue(hint().startsWith("Beggar:"));
        assertArrayEquals(new byte[] {0}, items());
        assertEquals(2, save("secondBar"));
        assertEquals("the beggar turned into his sleeping self", 3, cell(4, 1));
        act(4, 5, 0);
        hint();
        act(6, 4, 0);
        hint();
        assertArrayEquals(new byte[] {0, 1}, items());
        assertEquals(4, save("score"));

        // Leaving the village reveals the cave at (2,0) on the board.
        walkTo(3, 3);
        Emulator.waitFor("stateBoard");
        assertEquals("Cave", Emulator.get(tile(2, 0), "label"));
        cursorTo(2, 0);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("stateMove");
        act(1, 1, 0);
        assertTrue(hint().startsWith("Hermit:"));
        // The hermit's menu still opens after his talk is spent, with its first entry disabled.
        // DOWN and FIRE then leave the game in stateMove.
        walkTo(1, 1);
        assertFalse("the hermit's talk is spent", ((boolean[]) Emulator.game("menuFlags"))[0]);
        Emulator.press(Emulator.DOWN, Emulator.FIRE);
        assertEquals("stateMove", Emulator.state());
    }

    @Test
    public void job07ItemsRightWrongAndNone() throws Exception {
        resume("stateMove");

        // Item 0 on the dark cell (3,4) does nothing, and the cell keeps its value 8.
        use(3, 4, 0);
        assertEquals("Nothing happens.", hint());
        assertEquals(8, cell(3, 4));
        act(3, 4, 1);
        // RIGHT and '2' scroll the picker by one before the other item is used. The dark cell then
        // becomes -1, the item is spent and the first bar reaches 3.
        Emulator.press(Emulator.RIGHT, '2');
        assertEquals(1, number("optionScroll"));
        Emulator.press(Emulator.FIRE);
        assertTrue(hint().startsWith("The lamp's flame"));
        assertEquals(-1, cell(3, 4));
        assertArrayEquals(new byte[] {0}, items());
        assertEquals(3, save("firstBar"));

        // Giving the last item to the hermit leaves items null, the second bar at 3 and the score
        // at 6.
        use(1, 1, 0);
        hint();
        assertNull(items());
        assertEquals(3, save("secondBar"));
        assertEquals(6, save("score"));
        // With no items, the Use entry only shows a hint.
        act(5, 4, 1);
        assertEquals("You have no items.", hint());
    }

    @Test
    public void job08TurnMenuItemsStatusAndMainMenu() throws Exception {
        resume("stateMove");
        // In the turn menu, entry 0 is disabled and the selection starts at 1, Status. The first
        // FIRE after the status leaves it, and DOWN and FIRE reach Main menu, where Save (entry 2)
        // is now enabled.
        Emulator.press(Emulator.POUND);
        assertEquals("stateTurnMenu", Emulator.state());
        assertFalse(((boolean[]) Emulator.game("menuFlags"))[0]);
        assertEquals(1, number("menuSel"));
        Emulator.press(Emulator.FIRE);
        assertEquals("stateStatus", Emulator.state());
        assertTrue(String.join("", (String[]) Emulator.game("messageLines")).startsWith("Chapter 1: The lost idol"));
        Emulator.press(Emulator.FIRE, Emulator.DOWN, Emulator.FIRE);
        assertEquals("stateTitle", Emulator.state());
        assertTrue(((boolean[]) Emulator.game("menuEnabled"))[2]);
    }

    @Test
    public void job09SaveWritesTheGame() throws Exception {
        // Runs from the title that job08 left. Entry 2 saves.
        select(2);
        assertEquals("Game saved", Emulator.game("statusText"));
        byte[] saved = Emulator.record("a");
        assertEquals("the cave", 1, saved[1]);
        assertEquals(6, saved[15]);
    }

    @Test
    public void job10ContinueFromMemoryAndFromTheStores() throws Exception {
        // Continue from memory goes straight back into the cave level.
        select(1);
        Emulator.waitFor("stateMove");
        assertEquals("Cave", level("label"));
        title();
        select(6);

        start();
        byte[] saved = Emulator.record("a");
        // A one-byte record replaces the save, so loading fails and Continue is disabled. The
        // saved bytes are then written back, and the game restarts so that it reads them.
        Emulator.store("a", new byte[] {0});
        select(1);
        assertEquals("Load failed", Emulator.game("statusText"));
        assertFalse(((boolean[]) Emulator.game("menuEnabled"))[1]);
        Emulator.store("a", saved);
        select(6);

        start();
        select(1);
        Emulator.waitFor("stateMove");
        assertEquals("Cave", level("label"));
        assertEquals("the darkness stays gone", -1, cell(3, 4));
        assertEquals(6, save("score"));
    }

    @Test
    public void job11ChapterEndLeadsIntoTheNextPhase() throws Exception {
        resume("stateMove");
        // The action on (5,4) ends the phase: level intro, pause, then phase 1 begins in the
        // temple holding one item.
        act(5, 4, 0);
        hint();
        Emulator.waitFor("stateLevelIntro");
        calm();
        assertEquals("Cave", level("label"));
        assertTrue(hint().startsWith("With the idol"));
        Emulator.waitFor("stateLevelPause");
        calm();
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("stateNextLevel");
        assertTrue(hint().startsWith("Chapter 2"));
        Emulator.waitFor("stateMove");
        calm();
        assertEquals(1, ((Number) Emulator.get(save("phase"), "id")).intValue());
        assertEquals("Temple", level("label"));
        assertArrayEquals(new byte[] {2}, items());

        // FIRE returns to the board, from which the cave is gone.
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("stateBoard");
        assertNull("the cave left the board", tile(2, 0));
    }

    @Test
    public void job12GameEndShowsTheFinalMessageAndDeletesTheSave() throws Exception {
        resume("stateBoard");
        cursorTo(4, 3);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("stateMove");
        // In the temple, the talk and the item on (1,3) end the last phase. The game then passes
        // through intro, pause, ending, picture and final message.
        act(1, 1, 0);
        hint();
        use(1, 3, 0);
        hint();
        Emulator.waitFor("stateLevelIntro");
        calm();
        assertEquals("Village", level("label"));
        hint();
        Emulator.waitFor("stateLevelPause");
        calm();
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("stateEnding");
        assertTrue(hint().startsWith("The idol stands"));
        Emulator.waitFor("stateEndingPicture");
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("stateFinalMessage");
        // The final score must equal targetScore. The last FIRE deletes record a and disables
        // Continue.
        assertEquals(save("targetScore"), save("score"));
        assertTrue(String.join("", (String[]) Emulator.game("messageLines")).startsWith("Well done!"));
        Emulator.press(Emulator.FIRE);
        assertEquals("stateTitle", Emulator.state());
        assertNull(Emulator.record("a"));
        assertFalse(((boolean[]) Emulator.game("menuEnabled"))[1]);
    }
}
