/*
 * Plays a new game from the main menu through the world map, the first level, the pause menu and
 * Continue, with test methods run in name order so each starts where the previous one stopped. The
 * save lives in the in-memory record store, which the tests also open directly: the progress
 * record sits at levelCount + 1 and holds the totals, the unlocked level and the lives. Doors are
 * map actors of type 6 found by their level in state[0]; sequence 1 is read as shut and 2 as open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game: the world map, a first level, the pause menu and Continue, in the order they are played. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    static GameScreen game;

    @BeforeClass
    public static void start() {
        game = Phone.start("en");
        Phone.press(Phone.FIRE);
    }

    /**
     * Doors and the sign share type 6; the sign is the one in sequence 3, which Phone.door skips.
     */
    static Actor sign() {
        for (Actor a : game.sprites) {
            if (a.type == 6 && a.motion.lastSequenceIndex == 3) {
                return a;
            }
        }
        throw new AssertionError("no sign");
    }

    /** Walks the player to stand over the actor. */
    static void walkTo(Actor target) {
        // Walks towards the target and stops within 4 pixels; the 4 extra frames let contact and
        // the panel settle.
        int key = Phone.x(target) > Phone.x(Phone.player()) ? '6' : '4';
        Phone.holdUntil(key, "the player at " + Phone.x(target),
                () -> Math.abs(Phone.x(Phone.player()) - Phone.x(target)) < 4);
        Phone.frames(4);
    }

    @Test
    public void a_newGameMakesTheSaveAndOpensTheMapWithThreeLives() throws Exception {
        Phone.choose(0);
        Phone.playing(0);
        assertTrue(game.hasSave());
        RecordStore store = RecordStore.openRecordStore("RaymanSave", false);
        // With levelCount 9 the store holds 11 records; the progress record used elsewhere is
        // number 10.
        assertEquals(GameScreen.levelCount + 2, store.getNumRecords());
        store.closeRecordStore();
        assertEquals(3, GameScreen.lives);
        assertEquals(1, GameScreen.unlockedLevel);
        assertEquals(9, GameScreen.levelCount);
    }

    @Test
    public void b_mapWalksAndTheSignScrollsItsHelp() {
        int x = Phone.x(Phone.player());
        Phone.hold('6', 6);
        assertTrue(Phone.x(Phone.player()) > x);
        walkTo(sign());
        assertEquals(sign(), Phone.player().contact);
        // The help scrolls, so frames must go on; pixel (0, 16) must show the panel's colour.
        int frame = game.frameCounter;
        Phone.frames(8);
        assertTrue(game.frameCounter > frame);
        assertEquals("the help panel is drawn over the map", 0x5209E3, Phone.pixel(0, 16));
    }

    @Test
    public void c_anOpenDoorShowsItsPanelAndALockedOneDoesNot() {
        Actor door = Phone.door(1);
        walkTo(door);
        // Door 1 is open with level 1 in state[0], its slot not played yet (-1), while door 2
        // stays shut.
        assertEquals(2, door.motion.lastSequenceIndex);
        assertEquals(door, Phone.player().contact);
        assertEquals(1, door.state[0]);
        assertEquals(-1, GameScreen.saveSlots[1][1]);
        assertEquals("the level panel is drawn over the map", 0x5209E3, Phone.pixel(0, 8));
        assertEquals(1, Phone.door(2).motion.lastSequenceIndex);
    }

    @Test
    public void d_fireAtAnOpenDoorEntersTheLevelAndTheGoalFinishesIt() throws Exception {
        // 5 at the open door enters level 1; finishing it returns to the map, unlocks level 2, and
        // saves it in the record's second-to-last byte.
        Phone.press('5');
        Phone.playing(1);
        Phone.finish();
        Phone.waitFor("the map", () -> GameScreen.currentLevel == 0);
        assertEquals(2, GameScreen.unlockedLevel);
        byte[] record = Phone.progress();
        assertEquals("the save holds the unlocked level", 2, record[record.length - 2]);
        Phone.playing(0);
        assertEquals(2, Phone.door(2).motion.lastSequenceIndex);
        assertEquals("back at the door last entered", Phone.x(Phone.door(1)), Phone.x(Phone.player()));
    }

    @Test
    public void e_theMapsCodeUnlocksEveryDoor() {
        // The code sets unlockedLevel to 8; door 3 opens within 12 frames.
        Phone.type("#2542222#");
        assertEquals(8, GameScreen.unlockedLevel);
        Phone.frames(12);
        assertEquals(2, Phone.door(3).motion.lastSequenceIndex);
    }

    @Test
    public void f_pauseResumesTogglesSoundAndRestartsFromTheSave() {
        // The right soft key pauses (screen 1); pause action 2 toggles sound, 0 resumes, and 1
        // restarts from the save, back at door 1 despite the walk.
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(GameScreen.paused);
        assertEquals(1, game.screen);
        boolean sound = GameScreen.soundEnabled;
        Phone.choose(2);
        assertEquals(!sound, GameScreen.soundEnabled);
        Phone.choose(0);
        Phone.playing(0);
        Phone.hold('6', 8);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(1);
        Phone.playing(0);
        assertEquals("restarted at the saved place", Phone.x(Phone.door(1)), Phone.x(Phone.player()));
    }

    @Test
    public void g_pauseExitAsksAndNoReturnsToThePauseMenu() {
        // Pause action 4 asks first (screen 7); 6 then FIRE answers No, back to the paused screen.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(4);
        assertEquals(7, game.screen);
        Phone.press('6');
        Phone.press(Phone.FIRE);
        assertEquals(1, game.screen);
        assertTrue(GameScreen.paused);
    }

    @Test
    public void h_quitThenContinueResumesFromTheSave() {
        // Quitting with action 3 leaves a save, so the main menu now offers Continue (action 1).
        Phone.choose(3);
        Phone.waitFor("the main menu", () -> GameScreen.currentLevel == -1 && game.screen == 0);
        assertTrue(Phone.indexOf(1) >= 0);
        // What Continue must bring back comes from the save, not from what is left in memory.
        GameScreen.lives = 1;
        GameScreen.unlockedLevel = 1;
        Phone.choose(1);
        Phone.playing(0);
        assertEquals(3, GameScreen.lives);
        assertEquals("as saved when level 1 was finished", 2, GameScreen.unlockedLevel);
        assertEquals(Phone.x(Phone.door(1)), Phone.x(Phone.player()));
        assertFalse(GameScreen.paused);
    }

    /** Writes the collection totals into the save's progress record, then restarts from the save. */
    static void restartWithTotals(int lums, int cages) throws Exception {
        // Only bytes 0 and 2, the lum and cage totals, are changed; restarting from the pause menu
        // reloads the map from the save, and 12 frames let the doors update.
        RecordStore store = RecordStore.openRecordStore("RaymanSave", false);
        byte[] record = store.getRecord(GameScreen.levelCount + 1);
        record[0] = (byte) lums;
        record[2] = (byte) cages;
        store.setRecord(GameScreen.levelCount + 1, record, 0, record.length);
        store.closeRecordStore();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(1);
        Phone.playing(0);
        Phone.frames(12);
    }

    @Test
    public void i_theBonusDoorOpensOnlyOnceTheSavedTotalsReach140LumsAnd12Cages() throws Exception {
        // 139 lums or 11 cages keep door 9 shut; 144 and 16 open it, and enter(9) fails unless it
        // opens and level 9 plays.
        restartWithTotals(139, 16);
        assertEquals("shut below 140 lums", 1, Phone.door(9).motion.lastSequenceIndex);
        restartWithTotals(144, 11);
        assertEquals("shut below 12 cages", 1, Phone.door(9).motion.lastSequenceIndex);
        restartWithTotals(144, 16);
        Phone.enter(9);
    }
}
