/*
 * Plays the first level through Phone's helpers, with test methods run in name order so each one
 * starts from whatever the previous one left. start boots the game in English, starts a new game,
 * waits for the world map (level 0) and walks into door 1. Each test then moves the player with
 * Phone.place, presses or holds keys on the host's event thread, and polls the player's animation
 * sequence and position until the expected state shows, failing after Phone.waitFor's 30 seconds.
 * Lives, energy, pick-ups and the save carry over between tests: l_ to n_ spend lives down to game
 * over, and o_ continues from the save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The first level, played job by job: the player is put next to each part of it, then keys do the rest. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    /**
     * The screen Phone.start returns, shared by every test; pressOnce, n_ and p_ read or drive it
     * directly.
     */
    static GameScreen game;

    /**
     * The order matters: FIRE takes the language the language menu highlights, main menu action 0
     * starts a new game, playing(0) waits for the world map, and enter(1) walks to door 1 and
     * presses 5.
     */
    @BeforeClass
    public static void start() {
        game = Phone.start("en");
        Phone.press(Phone.FIRE);
        Phone.choose(0);
        Phone.playing(0);
        Phone.enter(1);
    }

    /**
     * Reads GameScreen.playerSprite on every call instead of keeping it, so the tests always see
     * the actor the game holds at that moment.
     */
    static Actor player() {
        return Phone.player();
    }

    /**
     * The player's current sequence stands in for its state; the waitFor labels name the numbers
     * used: 0 standing, 4 crouched, 5 crawling, 7 or 8 jumping, 9 helicopter, 11 falling, 33
     * dying, 38 exiting.
     */
    static int seq() {
        return player().motion.lastSequenceIndex;
    }

    /**
     * Key 2 is held only until a jump sequence starts, so it is up again before the tests that
     * press 2 a second time in the air to start the helicopter.
     */
    static void jump() {
        Phone.down('2');
        Phone.waitFor("a jump", () -> seq() == 7 || seq() == 8);
        Phone.up('2');
    }

    /**
     * Used after place and after each landing, so the next key press finds the player in sequence
     * 0.
     */
    static void landed() {
        Phone.waitFor("the player standing", () -> seq() == 0);
    }

    /** Presses the key between two frames, at the first where the condition holds. */
    static void pressOnce(String what, BooleanSupplier condition, int key) {
        // A one-element array, because the lambda cannot assign a local; the check and the press
        // run in one serially block, so no frame can pass between seeing the condition and
        // pressing. The key stays down: the caller must call Phone.up.
        boolean[] pressed = { false };
        Phone.waitFor(what, () -> {
            Phone.serially(() -> {
                if (condition.getAsBoolean()) {
                    game.keyPressed(key);
                    pressed[0] = true;
                }
            });
            return pressed[0];
        });
    }

    /** Jumps straight up at x and presses the key as soon as the player falls. */
    static void pressInTheFall(int x, int key) {
        // y 136 is the floor that every landing in these tests is checked against.
        Phone.place(player(), x, 136);
        landed();
        jump();
        pressOnce("the fall", () -> seq() == 11, key);
    }

    @Test
    public void a_walkCrouchCrawlJumpAndLand() {
        // hold presses 6 for 10 * 62 + 40 = 660 ms, so the check asks for more than 10 pixels of
        // walking.
        Phone.place(player(), 1130, 136);
        Phone.hold('6', 10);
        assertTrue("walked right", Phone.x(player()) > 1140);
        Phone.down('8');
        Phone.waitFor("crouched", () -> seq() == 4);
        Phone.up('8');
        Phone.waitFor("stood up", () -> seq() == 0);
        // Taken after standing up, so the crawl's distance is measured from where sequence 5
        // starts.
        int x = Phone.x(player());
        Phone.down('9');
        Phone.waitFor("crawling", () -> seq() == 5);
        Phone.frames(6);
        Phone.up('9');
        assertTrue("crawled right", Phone.x(player()) > x);
        Phone.waitFor("stood up", () -> seq() == 0);
        // y grows downwards, so the smallest y seen during the jump is its top; top < 116 means
        // the player rose more than 20 pixels above the floor at 136.
        int[] top = { 136 };
        jump();
        Phone.waitFor("landed", () -> {
            top[0] = Math.min(top[0], Phone.y(player()));
            return seq() == 0 && Phone.y(player()) == 136;
        });
        assertTrue("jumped " + (136 - top[0]), top[0] < 116);
        int before = Phone.x(player());
        // 3 jumps diagonally to the right; the landing must be more than 16 pixels right of the
        // take-off.
        Phone.press('3');
        Phone.waitFor("landed", () -> seq() == 0 && Phone.y(player()) == 136);
        assertTrue("jumped to the right", Phone.x(player()) > before + 16);
    }

    /** The ramp's surface: up from the floor over tiles 57 and 58, down over 59 and 60. */
    static int ramp(int x) {
        // For example x 456 gives 135, x 471 gives 120 and x 472 gives 120, x 487 gives 135, and
        // anything before 456 or from 488 on is the floor at 136.
        return x < 456 || x >= 488 ? 136 : x < 472 ? 135 - (x - 456) : 120 + (x - 472);
    }

    @Test
    public void ab_theRampIsWalkedUpAndDownWithTheFeetOnItsSurface() {
        // The player starts left of the ramp, walks right past x 496, then left below 448, both
        // outside the ramp's span of 456 to 487.
        Phone.place(player(), 440, 136);
        for (int key : new int[] { '6', '4' }) {
            Phone.holdUntil(key, "the other side of the ramp", () -> {
                int[] at = new int[2];
                // x and y are read in one serially block so both come from the same frame; the
                // surface check runs on every poll, not only at the end.
                Phone.serially(() -> {
                    at[0] = Phone.x(player());
                    at[1] = Phone.y(player());
                });
                assertEquals("the feet at x " + at[0], ramp(at[0]), at[1]);
                return key == '6' ? at[0] > 496 : at[0] < 448;
            });
        }
    }

    @Test
    public void b_fallOffAnEdgeAndTheHelicopterFallsSlowly() {
        // y 112 is the top of the step that c_ climbs; holding 6 walks off its edge until the fall
        // sequence 11 starts.
        Phone.place(player(), 404, 112);
        landed();
        Phone.holdUntil('6', "a fall", () -> seq() == 11);
        int[] fastest = { 0 };
        Phone.waitFor("the floor", () -> {
            // velY is positive downwards; the largest value seen is the free fall's top speed.
            fastest[0] = Math.max(fastest[0], player().velY);
            return Phone.y(player()) == 136 && seq() == 0;
        });
        // Pressing 2 again once the jump has topped out (sequence 8 or 11) starts the helicopter,
        // sequence 9; the fall ends in sequence 0 or 12.
        Phone.place(player(), 1160, 136);
        jump();
        Phone.waitFor("the top of the jump", () -> seq() == 8 || seq() == 11);
        Phone.down('2');
        Phone.waitFor("the helicopter", () -> seq() == 9);
        Phone.up('2');
        int[] slowest = { 0 };
        Phone.waitFor("the floor", () -> {
            slowest[0] = Math.max(slowest[0], player().velY);
            return seq() == 0 || seq() == 12;
        });
        // The glide's fastest descent must be under half of the free fall's.
        assertTrue("falls at " + fastest[0] + ", glides at " + slowest[0], slowest[0] < fastest[0] / 2);

        // A fall steered with 4 must land left of 1156, one with 6 right of 1164, more than 4
        // pixels from the take-off at 1160.
        for (int key : new int[] { '4', '6' }) {
            pressInTheFall(1160, key);
            int[] x = { -1 };
            Phone.waitFor("the landing", () -> {
                // x[0] stays -1 while the player is still in the fall sequence, so the loop ends
                // at the first poll after it, with the x of that same frame.
                Phone.serially(() -> x[0] = seq() == 11 ? -1 : Phone.x(player()));
                return x[0] != -1;
            });
            // pressOnce leaves the key down, so it is released here after landing.
            Phone.up(key);
            assertTrue("a fall steered with " + (char) key + " lands at " + x[0],
                    key == '4' ? x[0] < 1156 : x[0] > 1164);
            landed();
        }
        // speed[0] is read only while in the helicopter sequence; 0 means not there yet, so the
        // wait also needs a nonzero speedX.
        for (int key : new int[] { '1', '3' }) {
            pressInTheFall(1160, key);
            int[] speed = { 0 };
            Phone.waitFor("the helicopter under way", () -> {
                Phone.serially(() -> speed[0] = seq() == 9 ? player().speedX : 0);
                return speed[0] != 0;
            });
            Phone.up(key);
            // Both diagonal keys expect the same speedX of -768; the direction is bit 0 of flags,
            // which 3 sets and 1 clears.
            assertEquals("the diagonal key " + (char) key + " kicks it off at full speed", -768, speed[0]);
            assertEquals("and turns it its way", key == '3' ? 1 : 0, player().flags & 1);
            Phone.waitFor("the floor", () -> seq() == 0 || seq() == 12);
        }
    }

    @Test
    public void c_grabTheLedgeAndClimbUp() {
        // Walking right from 372 for 16 frames must stop between 373 and 379, against the step's
        // side, rather than climb it.
        Phone.place(player(), 372, 136);
        Phone.hold('6', 16);
        assertTrue("the step is a wall", Phone.x(player()) > 372 && Phone.x(player()) < 380);
        jump();
        Phone.waitFor("the ledge", () -> seq() == 29);
        // From the ledge sequence 29, 2 climbs; the player ends standing at y 112, the step's top.
        Phone.press('2');
        Phone.waitFor("on the step", () -> seq() == 0 && Phone.y(player()) == 112);
    }

    @Test
    public void d_climbTheWall() {
        // A jump at 452 catches the wall in sequence 17; holding 2 climbs (sequence 18) and
        // letting go holds on (17) again.
        Phone.place(player(), 452, 136);
        landed();
        jump();
        Phone.waitFor("on the wall", () -> seq() == 17);
        int y = Phone.y(player());
        Phone.holdUntil('2', "climbing", () -> seq() == 18 && Phone.y(player()) < y - 8);
        Phone.waitFor("holding on", () -> seq() == 17);
        // Climbing continues until above y 88; 3 then jumps off, and the landing must be right of
        // 460.
        Phone.holdUntil('2', "the top of the wall", () -> seq() == 17 && Phone.y(player()) < 88);
        Phone.press('3');
        landed();
        assertTrue("jumped off to the right", Phone.x(player()) > 460);
    }

    @Test
    public void e_hangFromTheBarAndMoveAlongIt() {
        // A jump at 500 reaches the bar, hanging in sequence 30 at y 124; 6 moves along it in
        // sequence 31, and 8 drops back to the floor.
        Phone.place(player(), 500, 136);
        landed();
        jump();
        Phone.waitFor("hanging", () -> seq() == 30);
        assertEquals(124, Phone.y(player()));
        int x = Phone.x(player());
        Phone.holdUntil('6', "moving along", () -> seq() == 31 && Phone.x(player()) > x + 8);
        Phone.waitFor("hanging still", () -> seq() == 30);
        Phone.press('8');
        landed();
        assertEquals(136, Phone.y(player()));
    }

    /**
     * A clear bit 8 of flags is read as the actor being in play; other tests wait for the same bit
     * to be set to see an enemy, the cage or the thrower gone.
     */
    static boolean out(Actor fist) {
        return (fist.flags & 8) == 0;
    }

    @Test
    public void f_theFistFliesSlowsTurnsAndComesBackAndTwoCanBeOut() {
        // speedX rises from a negative value as the fist slows, so reaching 0 or more is taken as
        // the turn; far keeps the fist's farthest x until then.
        Phone.place(player(), 1140, 136);
        Phone.faceRight();
        Actor fist = Phone.punch();
        assertEquals(1, fist.motion.lastSequenceIndex);
        int[] far = { 0 };
        Phone.waitFor("the fist turning", () -> {
            far[0] = Math.max(far[0], Phone.x(fist));
            return fist.speedX >= 0;
        });
        assertTrue("flew " + (far[0] - 1140), far[0] > 1160);
        Phone.waitFor("the fist back", () -> !out(fist));
        // Once back, the fist must have been more than 8 pixels nearer than its farthest point.
        assertTrue(Phone.x(fist) < far[0] - 8);
        landed();
        // Two throws in a row must give two different fists, both out at once.
        Actor first = Phone.punch();
        landed();
        Actor second = Phone.punch();
        assertTrue(first != second && out(first) && out(second));
        Phone.down('8');
        Phone.waitFor("crouched", () -> seq() == 4);
        Phone.up('8');
        // 5 is pressed in the very frame of standing up (sequence 6) while both fists are out; for
        // 4 frames after, neither 15 nor 16 (the charge that punch waits for) may start.
        pressOnce("standing up", () -> seq() == 6 && out(first) && out(second), '5');
        Phone.frames(4);
        assertTrue("no charge with no fist free, in sequence " + seq(), seq() != 15 && seq() != 16);
        // pressOnce left 5 down.
        Phone.up('5');
        Phone.waitFor("both fists back", () -> !out(first) && !out(second));
    }

    @Test
    public void g_pickUpsCountAndTheSavePointIsTaken() {
        // Walking from 40 past 100 takes two lums and a life, and the lum panel must show.
        Phone.place(player(), 40, 136);
        Phone.faceRight();
        int lums = GameScreen.lumCount;
        int lives = GameScreen.lives;
        Phone.holdUntil('6', "the pick-ups", () -> Phone.x(player()) > 100);
        assertEquals(lums + 2, GameScreen.lumCount);
        assertEquals(lives + 1, GameScreen.lives);
        assertTrue("the lum panel shows", GameScreen.panelState[2] != 0);
        // Crossing 184 to 212 costs one energy; walking 110 to past 176 restores it to 5, makes
        // the save point (type 24) the last sprite, and sets state[7] to -1.
        Phone.place(player(), 184, 136);
        Phone.holdUntil('6', "past the hurting tiles", () -> Phone.x(player()) > 212);
        assertEquals(4, GameScreen.energy);
        Phone.place(player(), 110, 136);
        Phone.holdUntil('6', "the energy, the save point and the fly power", () -> Phone.x(player()) > 176);
        assertEquals(5, GameScreen.energy);
        assertEquals(Phone.find(24), GameScreen.lastSprite);
        assertEquals("the fly power", -1, player().state[7]);
        landed();
        // With that power the helicopter climbs more than 16 pixels, where in b_ it only slowed
        // the fall.
        jump();
        Phone.waitFor("the top of the jump", () -> seq() == 8 || seq() == 11);
        Phone.down('2');
        Phone.waitFor("flying", () -> seq() == 9);
        int y = Phone.y(player());
        Phone.waitFor("flying up", () -> Phone.y(player()) < y - 16);
        Phone.up('2');
        landed();
    }

    @Test
    public void h_theCageTakesTwoHitsThenBreaks() {
        // The first hit sends the cage to sequence 2 and back to 0 and counts 1 in state[0]
        // without breaking it; the second sets bit 8 and raises cageCount.
        Actor cage = Phone.find(12);
        Phone.place(player(), 264, 136);
        Phone.faceRight();
        Actor fist = Phone.punch();
        Phone.waitFor("the first hit", () -> cage.motion.lastSequenceIndex == 2);
        Phone.waitFor("the fist back", () -> !out(fist) && cage.motion.lastSequenceIndex == 0);
        assertEquals(1, cage.state[0]);
        assertEquals(0, GameScreen.cageCount);
        landed();
        Phone.punch();
        Phone.waitFor("the cage broken", () -> (cage.flags & 8) != 0);
        assertEquals(1, GameScreen.cageCount);
        assertTrue("the cage panel shows", GameScreen.panelState[1] != 0);
    }

    @Test
    public void i_enemiesHurtAndTakeTheirHits() {
        // Walking into the enemy costs exactly one energy and starts the blink in state[1]; 6 more
        // frames of contact must cost nothing more.
        Phone.place(player(), 680, 136);
        Phone.faceRight();
        int energy = GameScreen.energy;
        Phone.holdUntil('6', "touching the enemy", () -> GameScreen.energy < energy);
        assertEquals(energy - 1, GameScreen.energy);
        assertTrue("blinking", player().state[1] > 0);
        Phone.frames(6);
        assertEquals("safe for a moment", energy - 1, GameScreen.energy);

        Actor one = Phone.find(17);
        Phone.place(player(), 752, 136);
        Phone.faceRight();
        Phone.punch();
        Phone.waitFor("the enemy gone", () -> (one.flags & 8) != 0);

        Actor homing = Phone.find(18);
        // far is the enemy's distance from 804 before the player gets there; it must close by more
        // than 8 pixels while in sequence 1.
        int far = Math.abs(Phone.x(homing) - 804);
        Phone.place(player(), 804, 136);
        Phone.waitFor("the enemy homing in", () -> homing.motion.lastSequenceIndex == 1
                && Math.abs(Phone.x(homing) - Phone.x(player())) < far - 8);

        Actor riser = Phone.find(19);
        // At 890 the enemy of type 19 rises to sequence 3; a punch knocks it to 4, and it then
        // returns to 0.
        Phone.place(player(), 890, 136);
        Phone.faceRight();
        Phone.waitFor("the enemy risen", () -> riser.motion.lastSequenceIndex == 3);
        Phone.punch();
        Phone.waitFor("the enemy knocked back", () -> riser.motion.lastSequenceIndex == 4);
        Phone.waitFor("the enemy waiting again", () -> riser.motion.lastSequenceIndex == 0);

        // The thrower (type 22) throws an actor of type 25 towards the player at 1000; the first
        // hit puts it in sequence 5 with state[1] at 1.
        Actor thrower = Phone.find(22);
        Actor thrown = Phone.find(25);
        int goals = GameScreen.goalCount;
        Phone.place(player(), 1000, 136);
        Phone.faceRight();
        Phone.waitFor("a throw", () -> out(thrown) && Phone.x(thrown) < 1030);
        landed();
        Phone.punch();
        Phone.waitFor("the first hit", () -> thrower.motion.lastSequenceIndex == 5);
        assertEquals(1, thrower.state[1]);
        // spriteQueue[0] and [1] hold the two fists, as in Phone.finish; the 50 frames wait out
        // the thrower's reaction before the second punch, which removes it and lowers goalCount by
        // one.
        Phone.waitFor("the fists back", () -> !out(GameScreen.spriteQueue[0]) && !out(GameScreen.spriteQueue[1]));
        Phone.frames(50);
        landed();
        Phone.punch();
        Phone.waitFor("the thrower gone", () -> (thrower.flags & 8) != 0);
        assertEquals(goals - 1, GameScreen.goalCount);
    }

    @Test
    public void j_thePlatformCarriesThePlayerBetweenItsMarkers() {
        // y 90 puts the player above the platform so it falls onto it; contact then points at the
        // platform.
        Actor platform = Phone.find(10);
        Phone.place(player(), Phone.x(platform), 90);
        Phone.waitFor("on the platform", () -> player().contact == platform);
        Phone.waitFor("the platform running", () -> platform.motion.lastSequenceIndex == 4);
        int x = Phone.x(player());
        // Being carried lowers x by more than 16 pixels, so the platform runs left in sequence 4.
        Phone.waitFor("carried along", () -> Phone.x(player()) < x - 16);
        Phone.waitFor("waiting at the marker", () -> platform.motion.lastSequenceIndex == 10);
        // Positions shift by 3 to tile units of 8 pixels; the tile under the waiting platform must
        // be of type 20, the marker.
        assertEquals(20, GameMidlet.engine.tileType(Phone.x(platform) >> 3, Phone.y(platform) >> 3));
        Phone.waitFor("running back", () -> platform.motion.lastSequenceIndex == 6);
        // Walking off the platform starts the fall, and the player lands on the floor at 136.
        Phone.holdUntil('4', "walked off", () -> seq() == 11);
        landed();
        assertEquals(136, Phone.y(player()));
    }

    @Test
    public void k_aFistOnTheRingSwingsThePlayerAndAJumpLetsGo() {
        // A fist thrown at the ring from 316 starts the swing, sequence 27, with the player at the
        // ring's x; 2 lets go.
        Actor ring = Phone.find(9);
        Phone.place(player(), 316, 136);
        Phone.faceRight();
        Phone.punch();
        Phone.waitFor("swinging", () -> seq() == 27);
        assertEquals(Phone.x(ring), Phone.x(player()));
        Phone.press('2');
        Phone.waitFor("let go", () -> seq() != 27);
        landed();
    }

    /** Walks right until the player dies, then waits for the level to start again. */
    static void die(String how, int x) {
        // Death is sequence 33; the wait also needs the restart's standing sequence with one life
        // fewer, and playing(1) waits until keys are taken again.
        int lives = GameScreen.lives;
        Phone.place(player(), x, 136);
        Phone.holdUntil('6', how, () -> seq() == 33);
        Phone.waitFor("the level again", () -> GameScreen.lives == lives - 1 && seq() == 0);
        Phone.playing(1);
    }

    @Test
    public void l_deathCostsALifeAndRestartsAtTheSavePoint() {
        int lives = GameScreen.lives;
        // After the pit the player restarts at the save point taken in g_, with energy refilled to
        // 5.
        die("the pit", 222);
        assertEquals(lives - 1, GameScreen.lives);
        assertEquals(5, GameScreen.energy);
        assertEquals("at the save point", Phone.x(Phone.find(24)), Phone.x(player()));

        // x 198 is on the hurting tiles crossed in g_; standing there drains energy to 0 and kills
        // the player, costing a second life.
        Phone.place(player(), 198, 136);
        Phone.waitFor("no energy left", () -> seq() == 33);
        assertEquals(0, GameScreen.energy);
        Phone.waitFor("the level again", () -> GameScreen.lives == lives - 2 && seq() == 0);
    }

    @Test
    public void m_energyAndLivesHaveTheirBounds() {
        // Lives are set on the event thread, between frames; the walk from 80 past 128 takes a
        // life and energy, yet lives stay at 99 and energy at 5.
        Phone.playing(1);
        Phone.place(player(), 80, 136);
        Phone.faceRight();
        Phone.serially(() -> GameScreen.lives = 99);
        Phone.holdUntil('6', "the life and the energy", () -> Phone.x(player()) > 128);
        assertEquals(99, GameScreen.lives);
        assertEquals(5, GameScreen.energy);
        // One life left, so n_'s first death leaves none.
        Phone.serially(() -> GameScreen.lives = 1);
    }

    @Test
    public void n_withNoLifeLeftTheGameIsOverAndThreeLivesAreSaved() throws Exception {
        // With no lives the death still restarts the level; the next one sets phase 4, and after
        // 20 frames 5 leads to the main menu.
        die("the pit", 222);
        assertEquals(0, GameScreen.lives);
        Phone.place(player(), 222, 136);
        Phone.holdUntil('6', "the pit", () -> seq() == 33);
        Phone.waitFor("game over", () -> game.phase == 4);
        Phone.frames(20);
        Phone.press('5');
        Phone.waitFor("the main menu", () -> game.phase == 3 && GameScreen.currentLevel == -1 && game.screen == 0);
        // The progress record's last byte holds the lives, so the save keeps 3 for the next game.
        byte[] record = Phone.progress();
        assertEquals(3, record[record.length - 1]);
    }

    @Test
    public void o_theGoalEndsTheLevelOnceEveryOtherGoalIsDone() {
        // Main menu action 1 continues from the save: 3 lives and 2 goals, one of them the
        // thrower.
        Phone.choose(1);
        Phone.playing(1);
        assertEquals(3, GameScreen.lives);
        assertEquals(2, GameScreen.goalCount);
        Actor goal = Phone.find(7);
        Phone.place(player(), 1090, 136);
        Phone.faceRight();
        // Walking into the goal while the thrower remains must leave goalCount at 2 and never
        // start the exit sequence 38.
        Phone.hold('6', 8);
        assertEquals("the thrower is still a goal", 2, GameScreen.goalCount);
        assertTrue(seq() != 38);
        Phone.place(player(), 50, 136);
        // One lum is taken before finishing, so the level's slot records it.
        Phone.holdUntil('6', "a lum", () -> GameScreen.lumCount == 1);
        Phone.finish();
        Phone.playing(0);
        assertEquals(2, GameScreen.unlockedLevel);
        Phone.place(player(), Phone.x(Phone.door(1)), 120);
        Phone.waitFor("the door's panel", () -> player().contact == Phone.door(1));
        // The slot's bytes read as 1 lum of 18 and 0 cages of 2.
        org.junit.Assert.assertArrayEquals("lums of lums, cages of cages", new byte[] { 1, 18, 0, 2 },
                GameScreen.saveSlots[1]);
    }

    @Test
    public void p_finishingLevel8ShowsTheEnding() {
        // The map code unlocks every door (see MapTest e_), so door 8 can be entered; finishing it
        // starts the ending, phase 6, where the player turns on a black screen.
        Phone.type("#2542222#");
        Phone.enter(8);
        Phone.finish();
        Phone.waitFor("the ending", () -> game.phase == 6);
        int facing = player().flags & 1;
        Phone.waitFor("the player turning", () -> (player().flags & 1) != facing);
        assertEquals("on black", 0, Phone.pixel(2, 2));
        Phone.press('5');
        Phone.waitFor("the main menu", () -> game.phase == 3 && GameScreen.currentLevel == -1 && game.screen == 0);
    }
}
