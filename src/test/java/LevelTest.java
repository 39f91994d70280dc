import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The first level, played job by job: the player is put next to each part of it, then keys do the rest. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    static GameScreen game;

    @BeforeClass
    public static void start() {
        game = Phone.start("en");
        Phone.press(Phone.FIRE);
        Phone.choose(0);
        Phone.playing(0);
        Phone.enter(1);
    }

    static Actor player() {
        return Phone.player();
    }

    static int seq() {
        return player().motion.lastSequenceIndex;
    }

    @Test
    public void a_walkCrouchCrawlJumpAndLand() {
        Phone.place(player(), 40, 136);
        Phone.hold('6', 10);
        assertTrue("walked right", Phone.x(player()) > 50);
        Phone.down('8');
        Phone.waitFor("crouched", () -> seq() == 4);
        Phone.up('8');
        Phone.waitFor("stood up", () -> seq() == 0);
        int x = Phone.x(player());
        Phone.down('9');
        Phone.waitFor("crawling", () -> seq() == 5);
        Phone.frames(6);
        Phone.up('9');
        assertTrue("crawled right", Phone.x(player()) > x);
        Phone.waitFor("stood up", () -> seq() == 0);
        int[] top = { 136 };
        Phone.down('2');
        Phone.waitFor("in the air", () -> seq() == 7 || seq() == 8);
        Phone.up('2');
        Phone.waitFor("landed", () -> {
            top[0] = Math.min(top[0], Phone.y(player()));
            return seq() == 0 && Phone.y(player()) == 136;
        });
        assertTrue("jumped " + (136 - top[0]), top[0] < 116);
    }

    static void jump() {
        Phone.down('2');
        Phone.waitFor("a jump", () -> seq() == 7 || seq() == 8);
        Phone.up('2');
    }

    static void landed() {
        Phone.waitFor("the player standing", () -> seq() == 0);
    }

    @Test
    public void b_fallOffAnEdgeAndTheHelicopterFallsSlowly() {
        Phone.place(player(), 404, 112);
        landed();
        Phone.holdUntil('6', "a fall", () -> seq() == 11);
        int[] fastest = { 0 };
        Phone.waitFor("the floor", () -> {
            fastest[0] = Math.max(fastest[0], player().velY);
            return Phone.y(player()) == 136 && seq() == 0;
        });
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
        assertTrue("falls at " + fastest[0] + ", glides at " + slowest[0], slowest[0] < fastest[0] / 2);
    }

    @Test
    public void c_grabTheLedgeAndClimbUp() {
        Phone.place(player(), 372, 136);
        Phone.hold('6', 16);
        assertTrue("the step is a wall", Phone.x(player()) > 372 && Phone.x(player()) < 380);
        jump();
        Phone.waitFor("the ledge", () -> seq() == 29);
        Phone.press('2');
        Phone.waitFor("on the step", () -> seq() == 0 && Phone.y(player()) == 112);
    }

    @Test
    public void d_climbTheWall() {
        Phone.place(player(), 452, 136);
        landed();
        jump();
        Phone.waitFor("on the wall", () -> seq() == 17);
        int y = Phone.y(player());
        Phone.holdUntil('2', "climbing", () -> seq() == 18 && Phone.y(player()) < y - 8);
        Phone.waitFor("holding on", () -> seq() == 17);
        Phone.holdUntil('2', "the top of the wall", () -> seq() == 17 && Phone.y(player()) < 88);
        Phone.press('3');
        landed();
        assertTrue("jumped off to the right", Phone.x(player()) > 460);
    }

    @Test
    public void e_hangFromTheBarAndMoveAlongIt() {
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
}
