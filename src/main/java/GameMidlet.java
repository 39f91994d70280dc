/*
 * Creates the GameScreen engine and publishes it and the midlet in static fields. On each start it
 * resumes the engine and turns the locale's first two letters into a language index: 1 German, 2
 * Spanish, 3 French, 4 Italian, 0 otherwise.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    public GameMidlet() {
        instance = this;
        engine = new GameScreen();

        Display.getDisplay(this);
        version = getAppProperty("MIDlet-Version");
        supportEmail = "support@vendor.example";
    }

    public final void startApp() {
        if (engine != null) {
            // The platform may call startApp again after a pause, so the locale is re-read each
            // time.
            engine.resume();

            locale = System.getProperty("microedition.locale");
            // The locale property may be missing or too short on some devices
            if (locale == null || locale.length() < 2) {
                languageIndex = 0;
                return;
            }
            // For example "fr-FR" becomes "fr" and selects 3.
            locale = locale.substring(0, 2);

            if (locale.equals("de")) {
                languageIndex = 1;
            } else if (locale.equals("es")) {
                languageIndex = 2;
            } else if (locale.equals("fr")) {
                languageIndex = 3;
            } else if (locale.equals("it")) {
                languageIndex = 4;
            } else {
                languageIndex = 0;
            }
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean isUnconditional) {
        if (Display.getDisplay(this) != null) {
            Display.getDisplay(this).setCurrent(null);
        }

        // notifyDestroyed tells the platform the midlet has entered the destroyed state.
        notifyDestroyed();
    }

    public static GameMidlet instance;
    public static GameScreen engine;
    public static volatile boolean suspended = true;
    public static String version;
    public static String supportEmail;
    public String locale;
    public static int languageIndex;
}
