import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in the host, headless, with the MIDlet's classes in this class loader and
 * the record stores in memory, and presses its keys as a user would: each press is held for more
 * than a frame, since the game reads its keys once a frame.
 */
final class Phone {
    static final int FIRE = -5;
    static final int RIGHT_SOFT = -7;

    static GameScreen game;

    static GameScreen start(String locale) {
        // Set before the host starts, so the MIDlet reads this locale.
        System.setProperty("microedition.locale", locale);
        final String jad = Phone.class.getResource("/game.jad").getPath();
        // The system class loader makes GameMidlet and GameScreen here the very classes the MIDlet
        // runs, so their statics can be read and set directly. The host runs on its own thread so
        // this one can go on to wait.
        new Thread(() -> Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory",
                "GameMidlet", "--propertiesjad", jad })).start();
        waitFor("the language menu", () -> GameMidlet.engine != null && GameMidlet.engine.introStep >= 3);
        game = GameMidlet.engine;
        return game;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Each wait gives up after 30 seconds, with the game's state in the message.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                GameScreen g = GameMidlet.engine;
                throw new AssertionError("timed out waiting for " + what + (g == null ? "" : ": phase " + g.phase
                        + ", intro " + g.introStep + ", screen " + g.screen + ", level " + GameScreen.currentLevel
                        + (player() == null ? "" : ", player at " + x(player()) + "," + y(player()) + " in sequence "
                                + player().motion.lastSequenceIndex)));
            }
            sleep(20);
        }
    }

    /** Waits until the game takes keys again: it drops them for a second after a screen is loaded. */
    static void ready() {
        // 1100 ms leaves 100 ms over the second for which the game drops keys.
        waitFor("keys to be taken", () -> !GameScreen.transitioning && game.runState != 0
                && System.currentTimeMillis() - game.lastKeyTime > 1100);
    }

    static void press(int key) {
        hold(key, 2);
    }

    static void hold(int key, int frames) {
        ready();
        down(key);
        // 62 ms per frame plus 40 to spare; a press of 2 frames is held for 164 ms.
        sleep(frames * 62 + 40);
        up(key);
        // The game gets time to read the release before any next press.
        sleep(140);
    }

    /** Holds the key until the condition holds, then lets it go. */
    static void holdUntil(int key, String what, BooleanSupplier condition) {
        ready();
        down(key);
        try {
            waitFor(what, condition);
        } finally {
            up(key);
        }
        sleep(140);
    }

    /** Key events reach the canvas on the host's event thread, as the phone's own keys do. */
    static void down(int key) {
        serially(() -> game.keyPressed(key));
    }

    static void up(int key) {
        serially(() -> game.keyReleased(key));
    }

    /** Runs the change on the host's event thread, between two of the game's frames. */
    static void serially(Runnable change) {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs the change on the host's event thread. The latch is polled through
        // waitFor, so a stalled thread times out instead of hanging.
        Display.getDisplay(GameMidlet.instance).callSerially(() -> {
            try {
                change.run();
            } finally {
                done.countDown();
            }
        });
        waitFor("the host's event thread", () -> done.getCount() == 0);
    }

    /** Puts an actor at a place, standing still; the camera follows the player there. */
    static void place(Actor a, int x, int y) {
        serially(() -> {
            // Positions keep 8 fraction bits: x 40 is 10240.
            a.posX = (long) x << 8;
            a.posY = (long) y << 8;
            // All motion is cleared so the actor stands still where it is put.
            a.velX = 0;
            a.velY = 0;
            a.speedX = 0;
            if (a == GameScreen.playerSprite) {
                // The camera is put at x - 40, y - 85 from the player; the cache is reset for the
                // new view.
                game.setCamera(x - 40, y - 85, a);
                game.resetCache();
            }
        });
        // Three frames for the game to take in the new place.
        frames(3);
    }

    static Actor door(int level) {
        for (Actor door : game.sprites) {
            // Sequence 3 marks a sign, which also has type 6.
            if (door.type == 6 && door.state[0] == level && door.motion.lastSequenceIndex != 3) {
                return door;
            }
        }
        throw new AssertionError("no door " + level);
    }

    /** On the world map, goes to the door of the level and enters it with 5. */
    static void enter(int level) {
        Actor door = door(level);
        place(player(), x(door), y(door));
        waitFor("the open door", () -> player().contact == door && door.motion.lastSequenceIndex == 2);
        press('5');
        playing(level);
    }

    /** Turns the player to face right, standing. */
    static void faceRight() {
        if ((player().flags & 1) == 0) {
            hold('6', 1);
        }
        waitFor("the player standing", () -> player().motion.lastSequenceIndex == 0);
    }

    /** Throws a fist with 5 and returns it. */
    static Actor punch() {
        down('5');
        waitFor("charging", () -> player().motion.lastSequenceIndex == 16);
        up('5');
        waitFor("the throw", () -> player().motion.lastSequenceIndex == 13);
        // Actor.lastActorIndex is the slot of the fist just thrown.
        return GameScreen.spriteQueue[Actor.lastActorIndex];
    }

    /** Punches the thrower, the level's other goal, until it leaves, then walks into the goal. */
    static void finish() {
        Actor thrower = find(22);
        place(player(), 1000, 136);
        while ((thrower.flags & 8) == 0) {
            faceRight();
            punch();
            // Bit 8 is set on both fists only once both are back.
            waitFor("the fists back", () -> (GameScreen.spriteQueue[0].flags & GameScreen.spriteQueue[1].flags
                    & 8) != 0);
        }
        holdUntil('6', "the exit sequence", () -> player().motion.lastSequenceIndex == 38);
    }

    /** The save's progress record: the level slots, then the current level, the unlocked level and the lives. */
    static byte[] progress() throws Exception {
        RecordStore store = RecordStore.openRecordStore("RaymanSave", false);
        try {
            // The progress record is record levelCount + 1.
            return store.getRecord(GameScreen.levelCount + 1);
        } finally {
            store.closeRecordStore();
        }
    }

    static Actor find(int type) {
        for (Actor a : game.sprites) {
            if (a.type == type) {
                return a;
            }
        }
        throw new AssertionError("no actor of type " + type);
    }

    static void type(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
        }
    }

    static void frames(int n) {
        sleep(n * 62L);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of being lost.
            throw new AssertionError(e);
        }
    }

    /** The 128x128 back buffer that the game draws each frame into. */
    static int[] screen() {
        int[] rgb = new int[128 * 128];
        // Read on the event thread so no frame is half drawn.
        serially(() -> game.backBuffer.getRGB(rgb, 0, 128, 0, 0, 128, 128));
        return rgb;
    }

    static int pixel(int x, int y) {
        // The alpha byte is dropped, leaving the RGB.
        return screen()[y * 128 + x] & 0xFFFFFF;
    }

    static Actor player() {
        return GameScreen.playerSprite;
    }

    static int x(Actor a) {
        // Drops the 8 fraction bits: 10240 gives 40.
        return (int) (a.posX >> 8);
    }

    static int y(Actor a) {
        return (int) (a.posY >> 8);
    }

    /** From the main menu, picks the item whose action is given. */
    static void choose(int action) {
        waitFor("menu item " + action, () -> indexOf(action) >= 0);
        // Pressing 8 moves the selection down until it reaches the item; the wait above makes sure
        // the item exists.
        while (game.menuActions[game.selection] != action) {
            press('8');
        }
        press(FIRE);
    }

    static int indexOf(int action) {
        for (int i = 0; i < game.menuCount; i++) {
            if (game.menuActions[i] == action) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Waits for play on the given level: loaded, running and taking keys. The state is read on the
     * host's event thread, between frames: within a frame the level is set before it is loaded.
     */
    static void playing(int level) {
        // A holder, so the lambda on the event thread can hand its result back.
        boolean[] on = new boolean[1];
        waitFor("level " + level, () -> {
            serially(() -> on[0] = GameScreen.currentLevel == level && game.phase == 3 && game.runState == 1
                    && !GameScreen.paused && GameScreen.playerSprite != null);
            return on[0];
        });
        ready();
    }
}
