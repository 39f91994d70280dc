/*
 * Walks the start screens and menus with the phone's locale set to French, test methods running in
 * name order on the one shared game. The language menu opens on the locale's language; the main
 * menu's actions are picked through Phone.choose, and its items lead to sound, credits, help,
 * language and exit. The exit test comes last, because answering Yes ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start and the menus, in the order a player meets them; the exit comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static GameScreen game;

    @BeforeClass
    public static void start() {
        game = Phone.start("fr-FR");
    }

    @Test
    public void a_startShowsTheLanguageMenuWithThePhonesLanguage() {
        // Screen 6 is the language menu, with 5 languages and the locale's at 3; the background's
        // blue at (2, 2) is 40 + 10 * 18 = 220.
        assertEquals(6, game.screen);
        assertEquals(5, game.menuCount);
        assertEquals(3, game.selection);
        assertEquals("the menu background is drawn", 40 + 10 * 18, Phone.pixel(2, 2) & 0xFF);
    }

    @Test
    public void ab_theCanvasMadeCurrentAgainGoesOnDrawingAndTakingKeys() {
        // After setCurrent the canvas must still take keys: 8 moves to 4, and 2 moves back to 3
        // for b_.
        Phone.serially(() -> Display.getDisplay(GameMidlet.instance).setCurrent(game));
        Phone.frames(4);
        int frame = game.frameCounter;
        Phone.press('8');
        assertEquals(4, game.selection);
        assertTrue("new frames", game.frameCounter > frame);
        Phone.press('2');
    }

    @Test
    public void b_theChosenLanguageLeadsToTheMainMenu() {
        // Two presses of 2 move from 3 to language 1, and FIRE opens the main menu, screen 0.
        Phone.press('2');
        Phone.press('2');
        Phone.press(Phone.FIRE);
        assertEquals(1, GameMidlet.languageIndex);
        assertEquals(0, game.screen);
    }

    @Test
    public void c_mainMenuHasNoContinueWithoutASaveAndTogglesSound() {
        // With no save, action 1 is missing; FIRE on the sound item toggles again, as the
        // selection stays on it.
        assertEquals(-1, Phone.indexOf(1));
        short[] actions = new short[game.menuCount];
        System.arraycopy(game.menuActions, 0, actions, 0, game.menuCount);
        org.junit.Assert.assertArrayEquals(new short[] { 0, 2, 3, 4, 5, 6 }, actions);
        boolean sound = GameScreen.soundEnabled;
        Phone.choose(2);
        assertEquals(!sound, GameScreen.soundEnabled);
        Phone.press(Phone.FIRE);
        assertEquals(sound, GameScreen.soundEnabled);
    }

    @Test
    public void d_creditsScrollWithTheSuitesVersionAndFireReturns() {
        // The credits, screen 3, show the version read from the JAD, and more than 10 frames must
        // pass in 20 frames' time.
        Phone.choose(3);
        assertEquals(3, game.screen);
        assertEquals("1.0.0", GameMidlet.version);
        int start = game.frameCounter;
        Phone.frames(20);
        assertTrue("the credits scroll", game.frameCounter > start + 10);
        Phone.press(Phone.FIRE);
        assertEquals(0, game.screen);
    }

    @Test
    public void e_helpTurnsItsPagesWithItsIconsAndFireReturns() {
        // Help needs its seven icons loaded; 6 turns two pages forward, 4 one back.
        Phone.choose(4);
        assertEquals(4, game.screen);
        for (int i = 0; i < 7; i++) {
            assertNotNull(game.hudIcons[i]);
            assertTrue(game.hudIcons[i].currentFrame >= 0);
        }
        Phone.press('6');
        Phone.press('6');
        assertEquals(2, game.selection);
        Phone.press('4');
        assertEquals(1, game.selection);
        Phone.press(Phone.FIRE);
        assertEquals(0, game.screen);
    }

    @Test
    public void f_languageItemOpensTheLanguageMenu() {
        // The language menu opens on the current language, 1; 8 picks 2.
        Phone.choose(5);
        assertEquals(6, game.screen);
        assertEquals(1, game.selection);
        Phone.press('8');
        Phone.press(Phone.FIRE);
        assertEquals(2, GameMidlet.languageIndex);
        assertEquals(0, game.screen);
    }

    @Test
    public void g_exitAsksAndNoKeepsTheGame() {
        // Action 6 asks through helpOverlay; 6 then FIRE answers No, keeping the display.
        Phone.choose(6);
        assertTrue(game.helpOverlay);
        Phone.press('6');
        Phone.press(Phone.FIRE);
        assertFalse(game.helpOverlay);
        assertNotNull(Display.getDisplay(GameMidlet.instance).getCurrent());
    }

    @Test
    public void h_exitYesEndsTheMidlet() {
        // The selection is still on exit, so FIRE asks again; 4 picks Yes, and the key is never
        // released as the MIDlet ends, which the host shows by dropping its context.
        Phone.press(Phone.FIRE);
        assertTrue(game.helpOverlay);
        Phone.press('4');
        assertTrue(game.confirmYes);
        Phone.ready();
        Phone.down(Phone.FIRE);
        Phone.waitFor("the host to let the MIDlet go", () -> MIDletBridge.getMIDletContext(GameMidlet.instance) == null);
    }
}
