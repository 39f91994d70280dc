import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The animation stepping every actor rests on, through an animation that Actor.loadSprite builds. */
public class AnimationTest {
    /** Animation 20 with motion: two frames of 3 and 2 ticks; sequence 0 walks, sequence 1 moves both ways. */
    static final byte[] DATA = { (byte) (20 | 0x80), 1, 2, 2,
            0, 0, 8, 8,
            1, 3, -4, -8, 4, 0, 0, -4, -8,
            1, 2, -2, -6, 2, 0, 0, -2, -6,
            2, 0, 1, 0x41, -2,
            1, 1, 0x32, 3, -1 };

    @Test
    public void stepsLastTheirDurationSequencesLoopAndMotionReachesTheActor() {
        // Slot 5 holds the animation that Actor.loadSprite(5, 0) reads; every other slot stays
        // null.
        GameScreen.resources = new byte[69][];
        GameScreen.resources[5] = DATA;
        Actor.loadSprite(5, 0);
        Actor actor = new Actor(new byte[] { 0, 20, 16, 0, 32, 0 });
        assertEquals(-64, actor.speedX);
        assertTrue("the animation chose a motion mode", (actor.flags & 16) != 0);
        assertEquals(-4, actor.bounds[0]);
        assertEquals(-8, actor.bounds[1]);

        int[] frames = new int[8];
        for (int tick = 0; tick < frames.length; tick++) {
            actor.move();
            frames[tick] = actor.motion.currentFrame;
        }
        // Frame 0 holds for 3 ticks from its start, frame 1 for 2, then the sequence loops.
        org.junit.Assert.assertArrayEquals(new int[] { 0, 0, 1, 1, 0, 0, 0, 1 }, frames);
        assertEquals(-2, actor.bounds[0]);
        // 4096 - 448 = 3648: eight moves but only seven steps of -64, because the first move sets
        // the velocity without applying it.
        assertEquals("the velocity applies from the next move on", (16 << 8) - 7 * 64, actor.posX);

        // Only the requested sequence changes here; lastSequenceIndex, the restarted frameStep and
        // sequence 1's velocity follow on the next move.
        actor.motion.sequenceIndex = 1;
        actor.move();
        assertEquals("a new sequence restarts the channel", 1, actor.motion.lastSequenceIndex);
        assertEquals(0, actor.motion.frameStep);
        assertEquals(1, actor.motion.currentFrame);
        assertEquals(96, actor.speedX);
        assertEquals(-32, actor.speedY);
    }
}
