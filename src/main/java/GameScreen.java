import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas implements Runnable, PlayerListener {
	public static Image[] images;
	public static byte[][] resources;
	private static byte[] imageBuffer;
	private static int imageBufferPos;
	private static byte[][] resourceFlags;
	private static byte[][] resourceCounts;
	private static final String[] RES_FILES = { "ei9", "qfx", "0pu" };
	int repaintCount = 0;
	public static int creditsIndex = 0;
	public String[] credits = { "", "", "", "===============", "Info and Support", "www.examplesoft.example",
			"%supportemail%", ".com", "", "Copyright", "Examplesoft 2004", "", "Version %gameversion%", "Rayman 3",
			"Sony Ericsson K300", "", "Original Team", "Examplesoft Studio", "", "Producer", "A. Archer", "",
			"Executive Producer", "B. Baker", "", "Game Design", "C. Carver", "", "Graphic Artist", "D. Draper",
			"E. Ellis", "F. Fisher", "", "Programming", "G. Glover", "H. Hunter", "I. Ingram", "", "Sound",
			"J. Joiner", "", "QA Manager", "K. Keller", "", "QA Lead", "L. Lane", "", "Quality Assurance",
			"M. Mason", "", "", "Port Team", "", "Producer", "A. Archer", "", "Executive Producer", "N. Norton",
			"", "Programming", "O. Osborne", "", "QA Manager", "P. Porter", "", "QA Lead", "Q. Quarry",
			"", "Quality Assurance", "R. Reed", "", "", "===============", "", "", "" };
	public static int controlsStartEn = 0;
	public String[] controlsEn = { "Controls:", "", "4/6 : move", "2 : vertical jump", "1/3 or 2", " with 4/6 :",
			"diagonal jump", "Press twice on", "the jump keys", "to launch the", "helicopter and", "glide through",
			"the air", "8 : duck", "7/9 or 8 with", "4/6 : crawl", "5 :", "launch the fist", "_0", "Collect them",
			"to access", "the bonus level", "_1", "Energy", "_2", "Saving point", "", "_3", "Extra life", "", "_6",
			"After taking it", "keep 1/2/3", "pressed down", "after a jump", "to fly", "", "_4", "", "Break them to",
			"set the toons free", "", "", "_5", "", "Launch the fist", "toward it to swing", "Jump to come off", "",
			"Press 5 in front", "of a sign to", "enter/exit a level", "", "", "", "Pick up all", "the lums and",
			"cages to access", "the bonus level" };
	public static int controlsStartFr = 0;
	public String[] controlsFr = { "Contrôles :", "", "4/6 : se déplacer", "2 : saut vertical", "1/3 ou", " 2 avec 4/6 :",
			"saut en diagonale", "Appuyez deux fois", "sur les touches de", "saut pour lancer", "l'hélicoptère et",
			"planer dans les", "airs.", "8 : se baisser", "7/9 ou 8 avec", "4/6 : ramper", "5 : lancer",
			"le poing", "_0", "Collectionnez-les", "pour accéder", "au niveau bonus", "_1", "Énergie", "_2", "Point de",
			"sauvegarde", "_3", "Vie", "supplémentaire", "_6", "Après l'avoir pris", "tenir 1/2/3", "enfoncé après un",
			"saut pour voler", "", "", "_4", "", "Brisez-les pour", "libérer les toons", "", "", "_5", "",
			"Lancez le poing", "pour se balancer.", "Sautez pour vous", "décrocher.", "5 devant un", "panneau pour",
			"entrer/sortir", "d'un niveau", "", "", "Récupérer tous", "les lums et cages", "pour accéder",
			"au niveau bonus" };
	public static int controlsStartEs = 0;
	public String[] controlsEs = { "Controles:", "4/6 : mover", "2 : salto vertical", "1/3 o", "2 con 4/6 apretar:",
			"salto diagonal", "Pulsa 2 veces", "en el botón de", "salto para", "activar el", "helicóptero y",
			"deslizarte por", "el aire.", "8 : agacharte", "7/9 o", "8 con 4/6", "apretar: gatear", "5 :",
			"disparar el puño", "_0", "Recógelos para", "acceder", " a un nuevo nivel", "", "", "_1", "Energía", "",
			"_2", "Salvar puntuar", "", "_3", "Vida extra", "", "", "", "_6", "Después", "de recogerlos", "guardar 1/2/3",
			"soltar despues de", "saltar para volar", "", "_4", "", "Romperlas para", "liberar a los", "toons", "", "_5",
			"", "Dispara el puño", "hacia ahí para", "balancearte.", "Saltar para", "soltarte.", "", "", "", "", "",
			"5 antes de", "superar", "entrar/salir", "un nivel", "", "", "Recoger todos", "los lums y las",
			"jaulas para", "acceder a un", "nuevo nivel" };
	public static int controlsStartDe = 0;
	public String[] controlsDe = { "Steuerung:", "4/6: sich bewegen", "2: Hochsprung", "1/3 oder 2 mit", "4/6 gedrückt:",
			"diagonaler Sprung", "Zum Starten des", "Helikopters und", "zum Gleitflug", "zweimal die", "Sprungtasten",
			"drücken.", "8: sich ducken", "7/9 oder 8 mit", "4/6 gedrückt:", "kriechen", "5: die", "Faust erheben", "",
			"_0", "Sammeln Sie sie", "zum Zugang zur ", "Bonus-Stufe", "", "", "_1", "Energie", "", "_2",
			"Sicherheitspunkt", "", "_3", "Zusätzliches", "Leben", "", "", "_6", "Nach Festnahme", "1/2/3 nach einem",
			"Sprung zum Flug", "eingedrückt", "halten", "", "_4", "", "Zur Befreiung", "der Toons ", "einschlagen", "",
			"_5", "", "Ihm gegenüber die", "Faust erheben, um", "sich", "hochzuschwingen.", "Zum Abheben",
			"hochspringen.", "", "", "", "", "5 vor einem", "Feld zum", "Zutritt/Verlassen", "einer Stufe", "",
			"Alle Lums und", "Käfige wieder", "einsammeln, um", "zur Bonus-Stufe", "übergehen." };
	public static int controlsStartIt = 0;
	public String[] controlsIt = { "Comandi :", "4/6 : spostarsi", "2 :",
			"salto verticale", "1/3 o 2 con 4/6 ", "premuti :", "salto diagonale", "Premete due volte",
			"i tasti di salto",
			"per lanciare", "l'elicottero e", "librarsi nell'aria", "",
			"8 : abbassarsi", "7/9 o 8 con 4/6 ", "premuti: striscia",
			"5 : sferrare", "il pugno", "", "_0", "Collezionateli",
			"per accedere",
			"al livello bonus", "", "_1", "Energia", "", "_2", "Punto di",
			"salvataggio",
			"", "_3", "Vita", "supplementare", "", "", "", "_6", "Dopo averlo preso", "tenere premuto ",
			"1/2/3 dopo un", "salto per volare", "", "_4", "", "Rompeteli per", "liberare i toons", "",
			"", "_5", "", "Sferrate il pugno", "verso di lui per",
			"bilanciarsi.", "Saltate per", "sganciarvi.", "", "", "", "", "", "5 davanti ad un",
			"cartello per", "entrare/uscire",
			"da un livello", "", "", "Recuperare tutti",
			"i lums e le gabbie",
			"per accedere", "al livello bonus" };
	static boolean soundEnabled;
	Image backBuffer = null;
	Graphics backGraphics = null;
	boolean actionPending = false;
	Player[] players = new Player[22];
	boolean playerStarted;
	static Actor playerSprite;
	static Actor[] spriteQueue = new Actor[2];
	static int spriteQueueIndex = 0;
	static int cageTotal;
	static int cageCount;
	static int lumTotal;
	static int lumCount;
	static Actor lastSprite = null;
	static byte[][] saveSlots = null;
	static int goalCount;
	short tileWidth;
	short tileHeight;
	byte gridCols;
	byte gridRows;
	byte[] gridList;
	byte[][] gridLists;
	Actor[] sprites;
	int foreground;
	static int runState;
	static boolean paused;
	static int pendingCommand;
	static int pendingArg;
	static byte currentLevel;
	static byte unlockedLevel;
	static byte levelCount;
	static byte lives;
	static byte energy;
	byte introStep;
	private int loadedLevel;
	int loadStep = 0;
	private static final int MAX_MENU_ITEMS = 8;
	String[] menuLabels = new String[MAX_MENU_ITEMS];
	short[] menuActions = new short[MAX_MENU_ITEMS];
	AnimationData digitSheet;
	AnimationPlayer[] hudIcons;
	int screen;
	int selection;
	int menuCount;
	byte helpLineCount;
	boolean clearNeeded;
	int phase;
	long phaseStartTime;
	int frameCounter;
	byte bobDirection = 1;
	int cheatIndex = 1;
	boolean cheatUnlocked = false;
	private char exitRequest;
	short levelHeight;
	short levelWidth;
	public int cameraX;
	public int cameraY;
	public int tileColumns;
	public int viewOffsetX;
	public int viewOffsetY;
	int cacheX;
	int cacheY;
	int cacheRight;
	int cacheBottom;
	Image offscreen = null;
	Graphics offscreenGraphics = null;
	Font font;
	public int tileSet;
	int mapIndex;
	boolean cameraFollow;
	static byte[] panelState = new byte[3];
	static byte[] panelTimer = new byte[3];
	boolean hudRequested;
	public short keysDown;
	public short keysPressed;
	public short keysReleased;
	int inputTimeout;
	int debugLevel = 0;
	Runtime runtime = Runtime.getRuntime();
	boolean firstFrame = true;
	int savedKeys = 0;
	int resumeStep = 0;
	byte paintDelay = 0;
	static boolean backgrounded = false;
	static long lastFrameTime;
	long lastKeyTime;
	static boolean transitioning = false;
	boolean confirmYes = false;
	Actor cameraTarget;
	int transitionStep = 0;
	int counter = 0;
	boolean firstPaint = true;
	boolean showLoading = false;
	long animTick = 0L;
	int pendingKeys;
	boolean helpOverlay = false;
	long lastAudioTime;
	private static Player currentMusic = null;

	// Looks up a value in a block-compressed map layer.
	public static final int tileAt(int mapIndex, int tileX, int tileY, int layer) {
		return resources[mapIndex][7
				+ (resources[mapIndex][7 + ((resources[mapIndex][6] & 255) << 1)
						+ (resources[mapIndex][7 + ((resources[mapIndex][6] & 255) << 1)
								+ (resources[mapIndex][2] & 255) * (resources[mapIndex][3] & 255)
								+ tileX / (resources[mapIndex][0] & 255)
								+ tileY / (resources[mapIndex][1] & 255) * (resources[mapIndex][4] & 255)] & 255)
								* (resources[mapIndex][3] & 255)
						+ tileX % (resources[mapIndex][0] & 255)
						+ tileY % (resources[mapIndex][1] & 255) * (resources[mapIndex][0] & 255)] & 255)
				+ layer * (resources[mapIndex][6] & 255)] & 255;
	}

	public static final void initResources() {
		images = new Image[19];
		resources = new byte[69][];

		resourceFlags = new byte[3][];
		resourceCounts = new byte[3][4];
		resourceCounts[0][0] = 0;
		resourceCounts[0][1] = 48;
		resourceFlags[0] = new byte[48];
		resourceCounts[1][0] = 19;
		resourceCounts[1][1] = 0;
		resourceFlags[1] = new byte[19];
		resourceCounts[2][0] = 0;
		resourceCounts[2][1] = 21;
		resourceFlags[2] = new byte[21];
	}

	public static final void loadResource(int index) {
		int entry = index & 255;
		int file = (index & 15360) >> 10;
		if ((resourceFlags[file][entry] & 1) == 0) {
			resourceFlags[file][entry] = (byte) (resourceFlags[file][entry] | 1);
			if ((resourceFlags[file][entry] & 2) == 0) {
				resourceCounts[file][3]++;
				return;
			}
			resourceCounts[file][2]--;
		}
	}

	public static final void releaseResource(int index) {
		int entry = index & 255;
		int file = (index & 15360) >> 10;
		if ((resourceFlags[file][entry] & 1) > 0) {
			resourceFlags[file][entry] = (byte) (resourceFlags[file][entry] & -2);
			if ((resourceFlags[file][entry] & 2) > 0) {
				resourceCounts[file][2]++;
				return;
			}
			resourceCounts[file][3]--;
		}
	}

	private static final void writeInt(int value) {
		imageBuffer[imageBufferPos++] = (byte) (value >> 24);
		imageBuffer[imageBufferPos++] = (byte) (value >> 16);
		imageBuffer[imageBufferPos++] = (byte) (value >> 8);
		imageBuffer[imageBufferPos++] = (byte) value;
	}

	// Frees released resources, then loads the requested ones from the packed
	// resource files; images are rebuilt into PNG streams before decoding.
	public final void reloadResources() {
		int imageSlot = 0;
		int dataSlot = 0;
		for (int file = 0; file < 3; file++) {
			if (resourceCounts[file][2] > 0) {
				for (int entry = 0; entry < resourceFlags[file].length; entry++) {
					if ((resourceFlags[file][entry] & 3) == 2) {
						if (entry < resourceCounts[file][0]) {
							images[imageSlot] = null;
						} else {
							resources[dataSlot] = null;
						}
						resourceFlags[file][entry] = (byte) (resourceFlags[file][entry] & -3);
					}
					if (entry < resourceCounts[file][0]) {
						imageSlot++;
					} else {
						dataSlot++;
					}
				}
				resourceCounts[file][2] = 0;
			} else {
				imageSlot += resourceCounts[file][0];
				dataSlot += resourceCounts[file][1];
			}
		}

		System.gc();

		imageSlot = 0;
		dataSlot = 0;

		for (int file = 0; file < 3; file++) {
			if (resourceCounts[file][3] > 0) {
				try {
					DataInputStream input = new DataInputStream(getClass().getResourceAsStream(RES_FILES[file]));
					int readPos;
					int filePos = readPos = resourceFlags[file].length * 4;
					int headerPos = 0;
					byte[] header = new byte[readPos];
					input.readFully(header);
					for (int entry = 0; entry < resourceFlags[file].length; entry++) {
						int size = ((header[headerPos++] & 255) << 8) + (header[headerPos++] & 255);
						short extraSize = (short) (((header[headerPos++] & 255) << 8) + (header[headerPos++] & 255));
						if ((resourceFlags[file][entry] & 3) == 1) {
							if (filePos > readPos) {
								input.skipBytes(filePos - readPos);
								readPos = filePos;
							}
							if (entry < resourceCounts[file][0]) {
								byte[] packed = new byte[size];
								imageBuffer = new byte[size + extraSize];
								input.readFully(packed, 0, size);
								imageBufferPos = 0;
								int pos = 0;

								// PNG signature and IHDR chunk
								writeInt(-1991225785);
								writeInt(218765834);
								writeInt(13);
								writeInt(1229472850);
								int imageHeader = (packed[pos++] & 255) << 24 | (packed[pos++] & 255) << 16
										| (packed[pos++] & 255) << 8 | packed[pos++] & 255;
								writeInt(imageHeader & 1023);
								writeInt(imageHeader >> 10 & 1023);
								imageBuffer[imageBufferPos++] = (byte) (1 << (imageHeader >> 20 & 3));
								int colorType = imageHeader >> 22 & 3;
								imageBuffer[imageBufferPos++] = (byte) (colorType == 0 ? 0 : 3);
								imageBufferPos += 3;
								writeInt((packed[pos++] & 255) << 24 | (packed[pos++] & 255) << 16
										| (packed[pos++] & 255) << 8 | packed[pos++] & 255);
								if (colorType == 2) {
									// PLTE chunk from 12-bit packed colours
									int paletteSize;
									if ((paletteSize = (packed[pos++] & 255) * 3) == 0)
										paletteSize = 768;
									writeInt(paletteSize);
									writeInt(1347179589);
									for (; paletteSize > 0; paletteSize -= 3) {
										int color = ((packed[pos++] & 255) << 8) + (packed[pos++] & 255);
										imageBuffer[imageBufferPos++] = (byte) ((color >> 8) * 255 / 15);
										imageBuffer[imageBufferPos++] = (byte) ((color >> 4 & 15) * 255 / 15);
										imageBuffer[imageBufferPos++] = (byte) ((color & 15) * 255 / 15);
									}
									writeInt((packed[pos++] & 255) << 24 | (packed[pos++] & 255) << 16
											| (packed[pos++] & 255) << 8 | packed[pos++] & 255);
								}
								if ((imageHeader & 16777216) > 0) {
									// tRNS chunk making the first palette entry transparent
									writeInt(1);
									writeInt(1951551059);
									imageBufferPos++;
									writeInt(1088870502);
								}
								int chunk;
								do {
									if ((chunk = size - pos - 4) > 8192 && (imageHeader & 33554432) > 0)
										chunk = 8192;
									writeInt(chunk);
									writeInt(1229209940);
									System.arraycopy(packed, pos, imageBuffer, imageBufferPos, chunk);
									imageBufferPos += chunk;
									pos += chunk;
									writeInt((packed[pos++] & 255) << 24 | (packed[pos++] & 255) << 16
											| (packed[pos++] & 255) << 8 | packed[pos++] & 255);
								} while (chunk == 8192);
								// IEND chunk
								writeInt(0);
								writeInt(1229278788);
								writeInt(-1371381630);

								images[imageSlot] = Image.createImage(imageBuffer, 0, imageBufferPos);
								imageBuffer = null;
							} else if (extraSize == 0) {
								resources[dataSlot] = new byte[size];
								input.readFully(resources[dataSlot], 0, size);
							}
							resourceFlags[file][entry] |= 6;
							readPos += size;
							System.gc();
						}
						filePos += size;
						if (entry < resourceCounts[file][0])
							imageSlot++;
						else
							dataSlot++;
					}
					input.close();
				} catch (Exception e) {
				}
				resourceCounts[file][3] = 0;
				System.gc();
			} else {
				imageSlot += resourceCounts[file][0];
				dataSlot += resourceCounts[file][1];
			}
		}
	}

	final void drawSpriteFrame(int x, int y, int width, int height, int image, int imageX, int imageY, int flags) {
		if (this.cameraFollow) {
			x -= this.cameraX;
			y -= this.cameraY;
		}

		this.backGraphics.setClip(x, y, width, height);

		if ((flags & 16384) == 0) {
			this.backGraphics.drawImage(GameScreen.images[image], x - imageX, y - imageY, 20);
			return;
		}
		this.backGraphics.drawImage(GameScreen.images[image], x - (GameScreen.images[image].getWidth() - imageX - width), y - imageY, 20);
	}

	public GameScreen() {
		setFullScreenMode(true);
		initResources();
		initGame();
		backBuffer = Image.createImage(128, 128);
		backGraphics = backBuffer.getGraphics();
		loadedLevel = -2;
		cameraFollow = false;
		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		initAudioState();
		Display.getDisplay(GameMidlet.instance).setCurrent(this);
		new Thread(this).start();
	}

	protected final void paint(Graphics g) {
		if (GameMidlet.suspended) {
			return;
		}
		if (paintDelay > 0) {
			paintDelay--;
			return;
		}
		paintDelay = 0;
		if (firstFrame) {
			g.setColor(11974314);
			g.fillRect(0, 0, 128, 128);
			firstFrame = false;
			return;
		}
		if (currentLevel >= 0 && paused && !transitioning && phase == 3 && backgrounded) {
			paused = true;
			backgrounded = false;
			setScreen(1);
			savedKeys = pendingKeys;
			pendingKeys = 0;
		}
		if (currentLevel == 0 && !paused && !playerStarted && phase != 6) {
			playSoundLooped(36, true, -1);
		}
		frameCounter++;
		if (inputTimeout > 0) {
			handleInput();
		}
		if (updatePhase() != 0) {
			exitRequest = '\u0001';
			System.gc();
		}
		if (!GameMidlet.suspended) {
			g.setClip(0, 0, 128, 128);
			g.drawImage(backBuffer, 0, 0, 20);
		}
		if (helpOverlay) {
			if (images[18] != null) {
				g.setClip(0, 0, 128, 128);
				g.drawImage(images[18], 64, 64, 3);
			}
			drawMenuTitle(g);
		}
		repaintCount++;
		if (repaintCount == 5000) {
			System.gc();
			repaintCount = 0;
		}
	}

	public final void resume() {
		if (GameMidlet.suspended) {
			GameMidlet.suspended = false;
			Display.getDisplay(GameMidlet.instance).setCurrent(this);
		}
		repaint();
	}

	public final void hideNotify() {
		// A setCurrent of the canvas already shown sends its hide after its show: it is still shown.
		if (isShown())
			return;
		backgrounded = true;
		paused = true;
		GameMidlet.suspended = true;

		lastAudioTime = System.currentTimeMillis();
		for (int i = 0; i < 22; i++) {
			if (players[i] != null) {
				try {
					players[i].stop();
					players[i].deallocate();
				} catch (Exception e) {
					unloadSounds();
					if (currentLevel != -1) {
						loadSoundBank(1);
					} else {
						loadSoundBank(0);
					}
				}
			}
		}
	}

	public final void showNotify() {
		backgrounded = true;
		paused = true;
		GameMidlet.suspended = false;
		if (pendingKeys != 0)
			savedKeys = pendingKeys;
		pendingKeys = 0;
		keysPressed = (keysDown = (keysReleased = 0));

		paintDelay = 0;
	}

	public final void run() {
		while (exitRequest != '\001') {
			Thread.yield();
			lastFrameTime = System.currentTimeMillis();

			if (!GameMidlet.suspended) {
				repaint();
				serviceRepaints();
			}

			waitMillis(62L);

			System.gc();

			Thread.yield();
		}

		closePlayers();
		GameMidlet.instance.destroyApp(true);
	}

	public final synchronized void closePlayers() {
		for (int i = 0; i < 22; i++)
			if (players[i] != null) {
				players[i].close();
				players[i] = null;
			}
	}

	static final void waitMillis(long ms) {
		while (System.currentTimeMillis() - lastFrameTime < ms) {
			Thread.yield();
		}
	}

	static final short readShort(byte[] data, int offset) {
		return (short) ((data[offset] & 255) | ((data[offset + 1] & 255) << 8));
	}

	final Actor loadSprite(byte[] data) {
		Actor actor;
		switch ((actor = new Actor(data)).type) {
		case 0:
			playerSprite = actor;
			break;
		case 1:
			spriteQueue[spriteQueueIndex] = actor;
			spriteQueueIndex++;
			if (spriteQueueIndex == 2)
				spriteQueueIndex = 0;
			break;
		case 2:
			lumTotal++;
			break;
		case 12:
			cageTotal++;
			break;
		case 22:
			if (!(actor.state[5] == 0 || actor.state[5] == 22)) {
				for (int i = 1; i < 4; i++) {
					applyAnimation(actor.state[5], i);
					reloadResources();
				}

				byte[] contactData = new byte[11];
				contactData[1] = (byte) actor.state[5];
				contactData[2] = data[2];
				contactData[3] = data[3];
				contactData[4] = data[4];
				contactData[5] = data[5];
				actor.contact = new Actor(contactData);
				actor.flags = (short) (actor.flags | 32);
				actor.spawnFlags = (short) (actor.spawnFlags | 32);
			}
			break;
		default:
			break;
		}
		return actor;
	}

	final void loadLevel(int level) {
		cageTotal = 0;
		lumTotal = 0;
		goalCount = 0;
		energy = 5;
		loadLevelData(resources[level], 0);
		buildGrid();
		loadProgress(currentLevel);
	}

	final void buildGrid() {
		this.tileWidth = 128;
		this.tileHeight = 128;
		this.gridCols = (byte) ((this.levelWidth << 3) / this.tileWidth + 1);
		this.gridRows = (byte) ((this.levelHeight << 3) / this.tileHeight + 1);
		this.gridList = new byte[4];
		byte[] cellCounts = new byte[this.gridCols * this.gridRows];

		for (int i = 0; i < cellCounts.length; i++)
			cellCounts[i] = 0;

		for (byte i = 0; i < this.foreground; i++)
			cellCounts[gridIndex((int) (this.sprites[i].posX >> 8), (int) (this.sprites[i].posY >> 8))]++;

		this.gridLists = new byte[this.gridCols * this.gridRows][];

		for (int cell = 0; cell < this.gridLists.length; cell++) {
			this.gridLists[cell] = new byte[cellCounts[cell]];
			cellCounts[cell] = 0;
		}

		for (byte i = 0; i < this.foreground; i++) {
			int cell = gridIndex((int) (this.sprites[i].posX >> 8), (int) (this.sprites[i].posY >> 8));
			this.gridLists[cell][cellCounts[cell]++] = i;
		}
	}

	final int gridIndex(int x, int y) {
		int column = x / this.tileWidth;
		int row = y / this.tileHeight;
		return row * this.gridCols + column;
	}

	final void buildCells(int x, int y) {
		this.gridList[0] = (byte) gridIndex(x, y);
		this.gridList[1] = (byte) (this.gridList[0] + 1);
		this.gridList[2] = (byte) (this.gridList[0] + this.gridCols);
		this.gridList[3] = (byte) (this.gridList[2] + 1);
	}

	final void drawVisible(int x, int y, int width, int height) {
		buildCells(x, y);

		for (int i = 0; i < this.gridList.length; i++) {
			byte cell = this.gridList[i];
			if (this.gridLists[cell] != null) {
				for (int k = this.gridLists[cell].length - 1; k >= 0; k--) {
					Actor actor;

					if (((actor = this.sprites[this.gridLists[cell][k]]).flags & 64) != 0)
						actor = actor.contact;
					if (actor != null && (actor.flags & 8) == 0) {
						if (!GameScreen.paused) {
							actor.move();
							actor.update();
						}
						if (isVisible(actor))
							actor.syncView();
					}
				}
			}
		}

		for (int j = this.foreground; j < this.sprites.length; j++) {
			Actor actor;
			if (((actor = this.sprites[j]).flags & 64) != 0)
				actor = actor.contact;
			if (actor != null && (actor.flags & 8) == 0) {
				if (!GameScreen.paused) {
					actor.move();
					actor.update();
				}
				if (isVisible(actor))
					actor.syncView();
			}
		}
	}

	final void loadLevelData(byte[] data, int offset) {
		loadResource(256);
		reloadResources();

		lastSprite = null;
		playerSprite = null;
		spriteQueue[0] = null;
		spriteQueue[1] = null;
		if (this.sprites != null) {
			for (int i = 0; i < this.sprites.length; i++)
				this.sprites[i] = null;
		}
		this.sprites = null;

		int count = data[offset++] & 255;
		this.sprites = new Actor[count];
		byte[][] spriteData = new byte[count][];
		int extraPos = offset + count * 7;
		// Sprite headers are stored column-wise: one byte per field for all sprites.
		for (int i = 0; i < count; i++) {
			int extraLength = data[offset] & 255;
			spriteData[i] = new byte[6 + extraLength];
			spriteData[i][0] = data[offset + count * 1];
			spriteData[i][1] = data[offset + count * 2];
			spriteData[i][2] = data[offset + count * 3];
			spriteData[i][3] = data[offset + count * 4];
			spriteData[i][4] = data[offset + count * 5];
			spriteData[i][5] = data[offset + count * 6];
			for (int j = 0; j < extraLength; j++) {
				spriteData[i][6 + j] = data[extraPos++];
			}
			offset++;
		}

		for (int id = 0; id < 28; id++) {
			applyAnimation(id, 0);
		}

		for (int mode = 1; mode < 4; mode++) {
			for (int i = 0; i < count; i++)
				applyAnimation(spriteData[i][1], mode);
			applyAnimation(26, mode);

			reloadResources();
		}

		for (int id = 0; id < 28; id++) {
			if (Actor.spriteTable[id] != null && (Actor.spriteTable[id].flags & 2) == 0)
				Actor.spriteTable[id] = null;
		}

		System.gc();

		int front = 0;
		int back = count - 1;
		for (int i = 0; i < count; i++) {
			Actor actor = loadSprite(spriteData[i]);
			switch (spriteData[i][1]) {
			case 0:
			case 1:
			case 10:
			case 11:
			case 25:
				this.sprites[back--] = actor;
				break;
			default:
				this.sprites[front++] = actor;
				break;
			}

			spriteData[i] = null;
		}

		this.foreground = back + 1;

		for (int i = 0; i < this.sprites.length; i++) {
			switch (this.sprites[i].type) {
			case 22: {
				int target = this.sprites[i].state[0];
				for (int k = 0; k < this.sprites.length; k++) {
					if (this.sprites[k].type == 25 && --target < 0) {
						this.sprites[i].state[0] = k;
						this.sprites[i].initialState[0] = k;
						break;
					}
				}
				break;
			}
			default:
				break;
			}
		}

		releaseResource(256);
	}

	final void applyAnimation(int id, int mode) {
		byte[] data = GameScreen.resources[0];

		int base = 11 * id;

		int imageResource = readInt(data, base + 0);
		byte imageSlot = data[base + 4];
		int dataResource = readInt(data, base + 5);
		byte dataSlot = data[base + 9];
		if (imageResource == -1 || dataResource == -1 || imageSlot == -1 || dataSlot == -1) {
			return;
		}
		switch (mode) {
		case 0:
			releaseResource(imageResource);
			releaseResource(dataResource);

			if (Actor.spriteTable[id] != null) {
				Actor.spriteTable[id].flags = (byte) (Actor.spriteTable[id].flags & -3);
			}
			break;
		case 1:
			loadResource(imageResource);
			break;
		case 2:
			loadResource(dataResource);
			break;
		case 3:
			releaseResource(dataResource);
			Actor.loadSprite(dataSlot, imageSlot);
			break;
		default:
			break;
		}
	}

	final boolean startGame() {
		runState = 0;
		setDefaults();
		return true;
	}

	final void setDefaults() {
		currentLevel = -1;
		unlockedLevel = 1;
		lives = 3;
		energy = 5;
	}

	final int readInt(byte[] data, int offset) {
		int i = (data[offset++] & 255);
		i = i << 8;
		i |= data[offset++] & 255;
		i = i << 8;
		i |= data[offset++] & 255;
		i = i << 8;
		i |= data[offset] & 255;

		return i;
	}

	final boolean changeLevel(int level, int step) {
		GameScreen.transitioning = true;

		if (step == 0) {
			stopMusic();
			if (this.loadedLevel == -1 && GameScreen.images[18] != null) {
				backGraphics.setClip(0, 0, 128, 128);
				backGraphics.drawImage(GameScreen.images[18], 64, 64, 3);
			} else if (clearNeeded) {
				drawScrollingMap(backGraphics, 128, 128);
				clearNeeded = false;
			}
			switch (GameMidlet.languageIndex) {
			case 0:
				if (this.loadedLevel == -1 && GameScreen.images[18] != null)
					drawOutlinedTextSmall(backGraphics, new String(GameScreen.resources[45], 96,
							GameScreen.resources[45][95] & 255) + " ...",
							128 - textWidth(new String(GameScreen.resources[45], 96,
									GameScreen.resources[45][95] & 255)) >> 1,
							101, 0);
				else
					drawOutlinedTextSmall(backGraphics, new String(GameScreen.resources[45], 96,
							GameScreen.resources[45][95] & 255) + " ...",
							128 - textWidth(new String(GameScreen.resources[45], 96,
									GameScreen.resources[45][95] & 255)) >> 1,
							54, 0);
				break;
			case 1:
				if (this.loadedLevel == -1 && GameScreen.images[18] != null)
					drawOutlinedTextSmall(backGraphics, new String(GameScreen.resources[45], 769,
							GameScreen.resources[45][768] & 255) + " ...",
							128 - textWidth(new String(GameScreen.resources[45], 769,
									GameScreen.resources[45][768] & 255)) >> 1,
							101, 0);
				else
					drawOutlinedTextSmall(backGraphics, new String(GameScreen.resources[45], 769,
							GameScreen.resources[45][768] & 255) + " ...",
							128 - textWidth(new String(GameScreen.resources[45], 769,
									GameScreen.resources[45][768] & 255)) >> 1,
							54, 0);
				break;
			case 2:
				if (this.loadedLevel == -1 && GameScreen.images[18] != null)
					drawOutlinedTextSmall(backGraphics, new String(GameScreen.resources[45], 542,
							GameScreen.resources[45][541] & 255) + " ...",
							128 - textWidth(new String(GameScreen.resources[45], 542,
									GameScreen.resources[45][541] & 255)) >> 1,
							101, 0);
				else
					drawOutlinedTextSmall(backGraphics, new String(GameScreen.resources[45], 542,
							GameScreen.resources[45][541] & 255) + " ...",
							128 - textWidth(new String(GameScreen.resources[45], 542,
									GameScreen.resources[45][541] & 255)) >> 1,
							54, 0);
				break;
			case 3:
				if (this.loadedLevel == -1 && GameScreen.images[18] != null)
					drawOutlinedTextSmall(backGraphics, new String(GameScreen.resources[45], 313,
							GameScreen.resources[45][312] & 255) + " ...",
							128 - textWidth(new String(GameScreen.resources[45], 313,
									GameScreen.resources[45][312] & 255)) >> 1,
							101, 0);
				else
					drawOutlinedTextSmall(backGraphics, new String(GameScreen.resources[45], 313,
							GameScreen.resources[45][312] & 255) + " ...",
							128 - textWidth(new String(GameScreen.resources[45], 313,
									GameScreen.resources[45][312] & 255)) >> 1,
							54, 0);
				break;
			case 4:
				if (this.loadedLevel == -1 && GameScreen.images[18] != null)
					drawOutlinedTextSmall(backGraphics, new String(GameScreen.resources[45], 990,
							GameScreen.resources[45][989] & 255) + " ...",
							128 - textWidth(new String(GameScreen.resources[45], 990,
									GameScreen.resources[45][989] & 255)) >> 1,
							101, 0);
				else
					drawOutlinedTextSmall(backGraphics, new String(GameScreen.resources[45], 990,
							GameScreen.resources[45][989] & 255) + " ...",
							128 - textWidth(new String(GameScreen.resources[45], 990,
									GameScreen.resources[45][989] & 255)) >> 1,
							54, 0);
				break;
			default:
				break;
			}

			loadResource(2323);

			reloadResources();

			return false;
		}
		if (step == 1 && level != this.loadedLevel) {
			cameraFollow = false;

			byte[] levelTable;
			levelCount = (byte) ((levelTable = resources[67]).length / 15 - 1);
			int row = 0;
			for (int j = 0; j < levelTable.length / 15; j++) {
				releaseResource(readInt(levelTable, row + 0));
				releaseResource(readInt(levelTable, row + 5));
				releaseResource(readInt(levelTable, row + 10));
				row += 15;
			}

			if (level == -1 || this.loadedLevel == -1)
				unloadSounds();
			reloadResources();
			row = 15 * level;
			if (level != -1) {
				stopMusic();
				unloadLevelAssets(true);

				loadResource(readInt(levelTable, row + 0));
				loadResource(readInt(levelTable, row + 5));
				loadResource(readInt(levelTable, row + 10));
				showHudPanels();

				reloadResources();

				loadSoundBank(1);

				setLevel(levelTable[row + 14], levelTable[row + 4]);

				allocCache(true, 128, 128);

				loadLevel(levelTable[row + 9]);
				releaseResource(readInt(levelTable, row + 5));
				if ((level != 0) && (level != 1))
					releaseResource(303);
				else {
					loadResource(303);
				}
			} else {
				loadSoundBank(0);
				Actor.loadSprite(7, 6);

				digitSheet = Actor.spriteTable[26];
				if (GameScreen.images[18] == null)
					loadMenuAssets();
				setScreen(0);
			}
			releaseResource(2323);

			reloadResources();

			this.loadedLevel = level;
		}
		if (level >= 0 && sprites != null) {
			for (int i = 0; i < sprites.length; i++) {
				sprites[i].reset();
				if (sprites[i].contact != null)
					sprites[i].contact.reset();
				if (sprites[i].type == 25)
					sprites[i].flags = (short) (sprites[i].flags | 8);
			}
			this.cameraTarget = playerSprite;

			setCamera((int) ((playerSprite.posX >> 8) - 40L), (int) ((playerSprite.posY >> 8) - 80L),
					this.cameraTarget);
			resetCache();
		}

		pendingKeys = 0;

		lastKeyTime = System.currentTimeMillis();

		GameScreen.transitioning = false;

		return true;
	}

	final void drawMenuTitle(Graphics g) {
		g.setClip(0, 0, 128, 128);
		switch (GameMidlet.languageIndex) {
		case 0:
			drawOutlinedText(g, new String(GameScreen.resources[45], 137, GameScreen.resources[45][136] & 255), 66, 54,
					0, 17);
			if (confirmYes)
				drawOutlinedText(g, new String(GameScreen.resources[45], 148, GameScreen.resources[45][147] & 255), 40,
						76, 16724991, 17);
			else
				drawOutlinedText(g, new String(GameScreen.resources[45], 148, GameScreen.resources[45][147] & 255), 40,
						76, 0, 17);
			if (!confirmYes)
				drawOutlinedText(g, new String(GameScreen.resources[45], 152, GameScreen.resources[45][151] & 255), 92,
						76, 16724991, 17);
			else
				drawOutlinedText(g, new String(GameScreen.resources[45], 152, GameScreen.resources[45][151] & 255), 92,
						76, 0, 17);
			break;
		case 1:
			drawOutlinedText(g, new String(GameScreen.resources[45], 813, GameScreen.resources[45][812] & 255), 66, 54,
					0, 17);
			if (confirmYes)
				drawOutlinedText(g, new String(GameScreen.resources[45], 823, GameScreen.resources[45][822] & 255), 40,
						76, 16724991, 17);
			else
				drawOutlinedText(g, new String(GameScreen.resources[45], 823, GameScreen.resources[45][822] & 255), 40,
						76, 0, 17);
			if (!confirmYes)
				drawOutlinedText(g, new String(GameScreen.resources[45], 826, GameScreen.resources[45][825] & 255), 92,
						76, 16724991, 17);
			else
				drawOutlinedText(g, new String(GameScreen.resources[45], 826, GameScreen.resources[45][825] & 255), 92,
						76, 0, 17);
			break;
		case 2:
			drawOutlinedText(g, new String(GameScreen.resources[45], 593, GameScreen.resources[45][592] & 255), 66, 54,
					0, 17);
			if (confirmYes)
				drawOutlinedText(g, new String(GameScreen.resources[45], 601, GameScreen.resources[45][600] & 255), 40,
						76, 16724991, 17);
			else
				drawOutlinedText(g, new String(GameScreen.resources[45], 601, GameScreen.resources[45][600] & 255), 40,
						76, 0, 17);
			if (!confirmYes)
				drawOutlinedText(g, new String(GameScreen.resources[45], 604, GameScreen.resources[45][603] & 255), 92,
						76, 16724991, 17);
			else
				drawOutlinedText(g, new String(GameScreen.resources[45], 604, GameScreen.resources[45][603] & 255), 92,
						76, 0, 17);
			break;
		case 3:
			drawOutlinedText(g, new String(GameScreen.resources[45], 369, GameScreen.resources[45][368] & 255), 66, 54,
					0, 17);
			if (confirmYes)
				drawOutlinedText(g, new String(GameScreen.resources[45], 379, GameScreen.resources[45][378] & 255), 40,
						76, 16724991, 17);
			else
				drawOutlinedText(g, new String(GameScreen.resources[45], 379, GameScreen.resources[45][378] & 255), 40,
						76, 0, 17);

			if (!confirmYes)
				drawOutlinedText(g, new String(GameScreen.resources[45], 383, GameScreen.resources[45][382] & 255), 92,
						76, 16724991, 17);
			else
				drawOutlinedText(g, new String(GameScreen.resources[45], 383, GameScreen.resources[45][382] & 255), 92,
						76, 0, 17);
			break;
		case 4:
			drawOutlinedText(g, new String(GameScreen.resources[45], 1050, GameScreen.resources[45][1049] & 255), 66,
					54, 0, 17);
			if (confirmYes)
				drawOutlinedText(g, new String(GameScreen.resources[45], 1064, GameScreen.resources[45][1063] & 255), 40,
						76, 16724991, 17);
			else
				drawOutlinedText(g, new String(GameScreen.resources[45], 1064, GameScreen.resources[45][1063] & 255), 40,
						76, 0, 17);
			if (!confirmYes)
				drawOutlinedText(g, new String(GameScreen.resources[45], 1067, GameScreen.resources[45][1066] & 255), 92,
						76, 16724991, 17);
			else
				drawOutlinedText(g, new String(GameScreen.resources[45], 1067, GameScreen.resources[45][1066] & 255), 92,
						76, 0, 17);
			break;
		default:
			break;
		}
		g.setColor(248, 228, 6);
		g.fillTriangle(120, 123, 126, 123, 123, 126);
		g.setColor(117, 26, 16);
		g.drawLine(119, 122, 126, 122);
		g.drawLine(119, 123, 123, 127);
		g.drawLine(119, 124, 123, 128);
		g.drawLine(123, 127, 127, 123);
		g.drawLine(122, 127, 126, 123);
		g.drawLine(124, 127, 128, 123);
	}

	final void drawLevel() {
		if (currentLevel >= 0)
			drawScrollingMap(backGraphics, 128, 128);
		if (this.cameraFollow)
			drawVisible(this.cameraX, this.cameraY, 128, 128);
		drawHudBars();
		drawInfoPanel();
		if (!paused && currentLevel >= 0) {
			boolean flag = this.cameraFollow;
			this.cameraFollow = false;
			Actor.drawFrame(Actor.spriteTable[26], 23, 128 - Actor.spriteTable[26].partTable[23][2],
					128 - Actor.spriteTable[26].partTable[23][3] - bobOffset(), 0, backGraphics);
			this.cameraFollow = flag;
		}
	}

	final void runGameLoop() {
		try {
			updateCamera();

			if (!GameScreen.paused && currentLevel >= 0) {
				drawLevel();
			} else {
				if (currentLevel >= 0 && backGraphics != null)
					drawScrollingMap(backGraphics, 128, 128);

				drawCurrentScreen();
			}
			switch (pendingCommand) {
			case 1:
				showHudPanels();
				if (lives > 0) {
					lives = (byte) (lives - 1);
					energy = 5;
					runState = 0;
				} else {
					runState = 2;
					try {
						Thread.sleep(200L);
					} catch (Exception e) {
					}
				}

				drawLevel();
				break;
			case 2:
				if (pendingArg != currentLevel) {
					showHudPanels();
					byte previousLevel = currentLevel;

					currentLevel = (byte) pendingArg;

					saveProgress(previousLevel);

					runState = 3;
				}
				break;
			case 3:
				runState = 0;
				readSave(true);
				break;
			case 4:
				runState = 4;
				break;
			case 5:
				debugLevel = currentLevel;
				currentLevel = -1;
				runState = 0;
				break;
			default:
				break;
			}

			pendingCommand = 0;
		} catch (Exception e) {
		}
	}

	final void enterLevel() {
		paused = false;
		if (changeLevel(currentLevel, loadStep)) {
			if (currentLevel == 0) {
				stopMusic();
				playSoundLooped(35, true, -1);
			} else {
				playSoundDefault(27, true);
			}
			runState = 1;
			loadStep = 0;
		} else {
			loadStep++;
		}
		actionPending = false;
	}

	final int stepState() {
		switch (runState) {
		case 0:
			enterLevel();
			break;
		default:
			runGameLoop();
			break;
		}

		return runState;
	}

	static final void setCommand(int command, int arg) {
		pendingCommand = command;
		pendingArg = arg;
	}

	final boolean hasSave() {
		boolean found = false;

		try {
			String[] names;
			if ((names = RecordStore.listRecordStores()) != null) {
				for (int i = 0; i < names.length; i++) {
					if (names[i].compareTo("RaymanSave") == 0)
						found = true;
				}
			}
		} catch (Exception e) {
		}
		return found;
	}

	final void createSave() {
		try {
			RecordStore store = RecordStore.openRecordStore("RaymanSave", true);
			for (; store.getNumRecords() < levelCount + 2; store.addRecord(null, 0, 0))
				;
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	final void deleteSave() {
		saveSlots = null;
		try {
			RecordStore.deleteRecordStore("RaymanSave");
		} catch (Exception e) {
		}
	}

	final void saveProgress(int level) {
		saveLevelRecord(level);
		if (saveSlots == null)
			readSave(false);
		if (0 < level && level <= levelCount) {
			lumCount = (saveSlots[0][0] = (byte) (saveSlots[0][0] + (saveSlots[level][0] = (byte) lumCount)));
			lumTotal = (saveSlots[0][1] = (byte) (saveSlots[0][1] + (saveSlots[level][1] = (byte) lumTotal)));
			cageCount = (saveSlots[0][2] = (byte) (saveSlots[0][2] + (saveSlots[level][2] = (byte) cageCount)));
			cageTotal = (saveSlots[0][3] = (byte) (saveSlots[0][3] + (saveSlots[level][3] = (byte) cageTotal)));
		} else {
			if (level == 0) {
				if (saveSlots[currentLevel][1] == -1 || saveSlots[currentLevel][3] == -1) {
					saveSlots[currentLevel][1] = 0;
					saveSlots[currentLevel][3] = 0;
				}
				saveSlots[0][0] = (byte) (saveSlots[0][0] - (lumCount = saveSlots[currentLevel][0]));
				saveSlots[0][1] = (byte) (saveSlots[0][1] - (lumTotal = saveSlots[currentLevel][1]));
				saveSlots[0][2] = (byte) (saveSlots[0][2] - (cageCount = saveSlots[currentLevel][2]));
				saveSlots[0][3] = (byte) (saveSlots[0][3] - (cageTotal = saveSlots[currentLevel][3]));
			}
		}
		writeSave();
	}

	final void writeSave() {
		try {
			RecordStore store = RecordStore.openRecordStore("RaymanSave", false);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			for (int i = 0; i < saveSlots.length; i++) {
				dos.writeByte(saveSlots[i][0]);
				dos.writeByte(saveSlots[i][1]);
				dos.writeByte(saveSlots[i][2]);
				dos.writeByte(saveSlots[i][3]);
			}

			dos.writeByte(currentLevel);
			dos.writeByte(unlockedLevel);
			dos.writeByte(lives);
			byte[] record = baos.toByteArray();
			store.setRecord(levelCount + 1, record, 0, record.length);

			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	final void readSave(boolean restore) {
		int i = 0;
		try {
			saveSlots = new byte[levelCount + 1][4];
			saveSlots[0][3] = (saveSlots[0][2] = (saveSlots[0][1] = (saveSlots[0][0] = 0)));
			for (i = 1; i < saveSlots.length; i++) {
				saveSlots[i][0] = (saveSlots[i][2] = 0);
				saveSlots[i][1] = (saveSlots[i][3] = (byte) -1);
			}
			RecordStore store = RecordStore.openRecordStore("RaymanSave", false);
			saveSlots = new byte[levelCount + 1][4];
			byte[] record;
			if ((record = store.getRecord(levelCount + 1)) != null) {
				ByteArrayInputStream bais = new ByteArrayInputStream(record);
				DataInputStream dis = new DataInputStream(bais);
				for (i = 0; i < saveSlots.length; i++) {
					saveSlots[i][0] = dis.readByte();
					saveSlots[i][1] = dis.readByte();
					saveSlots[i][2] = dis.readByte();
					saveSlots[i][3] = dis.readByte();
				}

				if (restore) {
					currentLevel = dis.readByte();
					unlockedLevel = dis.readByte();
					lives = dis.readByte();
					lumCount = saveSlots[currentLevel][0];
					lumTotal = saveSlots[currentLevel][1];
					cageCount = saveSlots[currentLevel][2];
					cageTotal = saveSlots[currentLevel][3];
				}
			} else {
				saveSlots[0][3] = (saveSlots[0][2] = (saveSlots[0][1] = (saveSlots[0][0] = 0)));
				for (i = 1; i < saveSlots.length; i++) {
					saveSlots[i][0] = (saveSlots[i][2] = 0);
					saveSlots[i][1] = (saveSlots[i][3] = (byte) -1);
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	final void saveLevelRecord(int level) {
		int i = 0;
		try {
			RecordStore store = RecordStore.openRecordStore("RaymanSave", false);
			i = store.getNumRecords();
			for (; i < levelCount + 2; i = store.addRecord(null, 0, 0))
				;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			if (0 < level && level <= levelCount) {
				// One bit per sprite: set when the sprite has been collected or destroyed.
				for (i = 0; i < sprites.length;) {
					byte bits = 0;
					int bit = 1;
					do {
						if ((sprites[i].flags & 8) != 0)
							bits = (byte) (bits | bit);
						i++;
					} while (i < sprites.length && (bit <<= 1) < 256);
					dos.writeByte(bits);
				}

				byte[] record = baos.toByteArray();
				store.setRecord(level, record, 0, record.length);
			} else {
				if (level == 0) {
					dos.writeLong(playerSprite.spawnX);
					dos.writeLong(playerSprite.spawnY);
					byte[] record = baos.toByteArray();
					store.setRecord(levelCount + 2, record, 0, record.length);
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	final void loadProgress(int level) {
		try {
			RecordStore store = RecordStore.openRecordStore("RaymanSave", false);
			byte[] record;
			if (0 < level && level <= levelCount) {
				if ((record = store.getRecord(level)) != null) {
					ByteArrayInputStream bais = new ByteArrayInputStream(record);
					DataInputStream dis = new DataInputStream(bais);
					int i = 0;
					while (i < sprites.length) {
						byte bits = dis.readByte();
						int mask = 1;
						do {
							if ((bits & mask) != 0)
								sprites[i].flags = (short) (sprites[i].flags | 8);
							i++;
						} while (i < sprites.length && (mask <<= 1) < 256);
					}
				}
			} else {
				if (level == 0 && (record = store.getRecord(levelCount + 2)) != null) {
					ByteArrayInputStream bais = new ByteArrayInputStream(record);
					DataInputStream dis = new DataInputStream(bais);
					playerSprite.spawnX = dis.readLong();
					playerSprite.spawnY = dis.readLong();
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
		lumCount = saveSlots[level][0];
		cageCount = saveSlots[level][2];
		if (level == 0) {
			lumTotal = saveSlots[0][1];
			cageTotal = saveSlots[0][3];
		} else {
			saveSlots = null;
		}
	}

	final void updateCamera() {
		if (paused)
			return;

		Actor actor;
		if ((actor = this.cameraTarget) != null && playerSprite != null) {
			int x = (int) ((actor.posX >> 8) + -(128 * (playerSprite.facingRight ? 1 : 2)) / 3);
			int y = (int) ((actor.posY >> 8) + -85L);
			switch (playerSprite.motion.lastSequenceIndex) {
			case 3:
			case 4:
			case 5:
				y = (int) (actor.posY >> 8) + actor.bounds[1] - 32;
				break;
			case 7:
			case 8:
				y = actor.state[16] - 85;
				break;
			case 9:
			case 34:
			case 35:
			case 36:
				if (playerSprite.state[7] == -1) {
					if (actor.velY <= 0)
						y = (int) ((actor.posY >> 8) + -85L - 8L);
					else if (actor.velY > 0) {
						y = (int) ((actor.posY >> 8) + -85L + 8L);
					}
					x = (int) ((actor.posX >> 8) - 64L);
					if (actor.facingRight)
						x += 8;
					else
						x -= 8;
				} else {
					if (playerSprite.posY > playerSprite.state[16] << 8) {
						y = (int) (actor.posY >> 8) + actor.bounds[1];
					} else if (actor.turnState == 0) {
						y = actor.state[16] - 85;
					} else if (actor.turnState == 1) {
						y = actor.state[16] + actor.bounds[1] - 8;
					} else if (actor.turnState == -1)
						y = actor.state[16] - 128;
				}
				break;
			case 10:
			case 11:
				if (playerSprite.posY > playerSprite.state[16] << 8)
					y = (int) (actor.posY >> 8) + actor.bounds[1];
				else
					y = actor.state[16] - 85;
				break;
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
				y = (int) ((actor.posY >> 8) + -85L);
				break;
			case 27:
				x = actor.state[13] + (actor.bounds[0] + actor.bounds[2] >> 1)
						+ -(128 * (playerSprite.facingRight ? 1 : 2)) / 3;

				y = actor.state[14] + (actor.bounds[1] + actor.bounds[3] >> 1) - 85;
				break;
			default:
				break;
			}
			int dx = x - this.cameraX >> 1;
			int dy = y - this.cameraY;
			if (playerSprite.motion.lastSequenceIndex != 11)
				dy >>= 1;
			if (playerSprite.motion.lastSequenceIndex == 9)
				dy >>= 1;
			if (dx < -8)
				dx = -8;
			else if (dx > 8)
				dx = 8;
			if (dy < -8)
				dy = -8;
			else if (dy > 8)
				dy = 8;

			setCamera(this.cameraX + dx, this.cameraY + dy, playerSprite);
			return;
		}
		if (this.cameraFollow) {
			setCamera(0, 0, null);
		}
	}

	final void setCamera(int x, int y, Actor target) {
		int newX = x;
		int newY = y;
		newX = Math.min(newX, (this.levelWidth << 3) - 128 - 1);
		newY = Math.min(newY, (this.levelHeight << 3) - 128 - 1);
		if (target != null && target.motion.lastSequenceIndex != 27) {
			int targetX = (int) (target.posX >> 8);
			int targetY = (int) (target.posY >> 8);
			if (newX > targetX + target.bounds[0])
				newX = targetX + target.bounds[0];
			else if (newX + 128 < targetX + target.bounds[2])
				newX = targetX + target.bounds[2] - 128;
			if (newY + 128 < targetY + target.bounds[3])
				newY = targetY + target.bounds[3] - 128;
			newX = Math.min(newX, (this.levelWidth << 3) - 128 - 1);
			newY = Math.min(newY, (this.levelHeight << 3) - 128 - 1);
		}
		if (newX < 0)
			newX = 0;
		if (newY < 0)
			newY = 0;
		this.cameraX = newX;
		this.cameraY = newY;
	}

	final boolean isVisible(Actor a) {
		return a.overlapsRect(this.cameraX, this.cameraY, 128, 128);
	}

	// Reduces the held keys to a single game action bitmask.
	final void handleInput() {
		if (!GameMidlet.suspended && !GameScreen.transitioning) {
			if (resumeStep == 1) {
				resumeStep += 1;
			} else if (resumeStep == 2) {
				pendingKeys = savedKeys;
				keyReleased(-13);
				keyReleased(-7);
				keyReleased(-11);
				savedKeys = 0;
				resumeStep += 1;
			} else if (resumeStep == 3) {
				pendingKeys = 0;
				resumeStep = 0;
			}

			int priorityKeys = pendingKeys;
			for (int i = 524288; i != 0; i >>= 1) {
				if ((i & priorityKeys) != 0) {
					priorityKeys = i;
					break;
				}
			}
			switch (priorityKeys) {
			case 1:
				priorityKeys = 1;
				break;
			case 2:
				priorityKeys = 2;
				break;
			case 4:
				if ((pendingKeys & 18) != 0)
					priorityKeys = 2;
				else if ((pendingKeys & 40) != 0)
					priorityKeys = 8;
				else
					priorityKeys = 4;
				break;
			case 8:
				priorityKeys = 8;
				break;
			case 16:
				if ((pendingKeys & 6) != 0)
					priorityKeys = 2;
				else if ((pendingKeys & 192) != 0)
					priorityKeys = 128;
				else
					priorityKeys = 16;
				break;
			case 32:
				if ((pendingKeys & 12) != 0)
					priorityKeys = 8;
				else if ((pendingKeys & 384) != 0)
					priorityKeys = 512;
				else
					priorityKeys = 64;
				break;
			case 64:
				priorityKeys = 128;
				break;
			case 128:
				if ((pendingKeys & 80) != 0)
					priorityKeys = 128;
				else if ((pendingKeys & 288) != 0)
					priorityKeys = 512;
				else
					priorityKeys = 256;
				break;
			case 256:
				priorityKeys = 512;
				break;
			case 512:
				priorityKeys = 32;
				break;
			case 1024:
				priorityKeys = 1024;
				break;
			case 2048:
				priorityKeys = 2048;
				break;
			case 131072:
				priorityKeys = 4096;
				break;
			case 262144:
				priorityKeys = 57344;
				break;
			case 33554432:
				priorityKeys = 32768;
				break;
			default:
				priorityKeys = 0;
				break;
			}
			this.keysPressed = (short) (~this.keysDown & priorityKeys);
			this.keysReleased = (short) (this.keysDown & ~priorityKeys);
			this.keysDown = (short) priorityKeys;
			this.inputTimeout -= 1;
			if (currentLevel >= 0 && (this.keysPressed & 57344) != 0 && !paused && phase == 3) {
				if (players[12] != null && players[12].getState() == Player.STARTED) {
					try {
						players[12].stop();
					} catch (Exception ex) {
					}
				}
				paused = true;
				backgrounded = true;
				this.keysPressed = 0;
				if (currentLevel != 0) {
					stopMusic();
				}
			}
		}
	}

	final boolean initGame() {
		phaseStartTime = System.currentTimeMillis();
		phase = 0;
		startGame();
		return true;
	}

	final int updatePhase() {
		backGraphics.setFont(font);
		switch (phase) {
		case 0:
			loadResource(1041);
			loadResource(301);
			reloadResources();
			soundEnabled = false;
			phase = 1;
			break;
		case 1: {
			backGraphics.setColor(0);
			backGraphics.fillRect(0, 0, 128, 128);
			backGraphics.drawImage(images[17], 64, 64, 3);
			long now = System.currentTimeMillis();
			if (keysPressed == 0 && now - phaseStartTime <= 2000L) {
				break;
			}
			phase = 2;
			break;
		}
		case 2:
			if (introStep == 0) {
				loadMenuAssets();
				backGraphics.setClip(0, 0, 128, 128);
				backGraphics.setColor(0);
				backGraphics.fillRect(0, 0, 128, 128);
				backGraphics.drawImage(images[18], 64, 64, 3);
				switch (GameMidlet.languageIndex) {
				case 0:
					drawOutlinedTextSmall(backGraphics, new String(resources[45], 96, resources[45][95] & 255) + " ...",
							128 - textWidth(new String(resources[45], 96, resources[45][95] & 255)) >> 1, 101, 0);
					break;
				case 1:
					drawOutlinedTextSmall(backGraphics, new String(resources[45], 769, resources[45][768] & 255) + " ...",
							128 - textWidth(new String(resources[45], 769, resources[45][768] & 255)) >> 1, 101, 0);
					break;
				case 2:
					drawOutlinedTextSmall(backGraphics, new String(resources[45], 542, resources[45][541] & 255) + " ...",
							128 - textWidth(new String(resources[45], 542, resources[45][541] & 255)) >> 1, 101, 0);
					break;
				case 3:
					drawOutlinedTextSmall(backGraphics, new String(resources[45], 313, resources[45][312] & 255) + " ...",
							128 - textWidth(new String(resources[45], 313, resources[45][312] & 255)) >> 1, 101, 0);
					break;
				case 4:
					drawOutlinedTextSmall(backGraphics, new String(resources[45], 990, resources[45][989] & 255) + " ...",
							128 - textWidth(new String(resources[45], 990, resources[45][989] & 255)) >> 1, 101, 0);
					break;
				default:
					break;
				}
				introStep++;
				break;
			}
			if (introStep == 1) {
				backGraphics.drawImage(images[18], 64, 64, 3);
				switch (GameMidlet.languageIndex) {
				case 0:
					drawOutlinedTextSmall(backGraphics, new String(resources[45], 96, resources[45][95] & 255) + " ...",
							128 - textWidth(new String(resources[45], 96, resources[45][95] & 255)) >> 1, 101, 0);
					break;
				case 1:
					drawOutlinedTextSmall(backGraphics, new String(resources[45], 769, resources[45][768] & 255) + " ...",
							128 - textWidth(new String(resources[45], 769, resources[45][768] & 255)) >> 1, 101, 0);
					break;
				case 2:
					drawOutlinedTextSmall(backGraphics, new String(resources[45], 542, resources[45][541] & 255) + " ...",
							128 - textWidth(new String(resources[45], 542, resources[45][541] & 255)) >> 1, 101, 0);
					break;
				case 3:
					drawOutlinedTextSmall(backGraphics, new String(resources[45], 313, resources[45][312] & 255) + " ...",
							128 - textWidth(new String(resources[45], 313, resources[45][312] & 255)) >> 1, 101, 0);
					break;
				case 4:
					drawOutlinedTextSmall(backGraphics, new String(resources[45], 990, resources[45][989] & 255) + " ...",
							128 - textWidth(new String(resources[45], 990, resources[45][989] & 255)) >> 1, 101, 0);
					break;
				default:
					break;
				}
				loadResource(2323);
				reloadResources();
				changeLevel(-1, 1);
				if (players[13] != null && players[13].getState() != Player.STARTED) {
					startMusic(36, true, -1);
				}
				introStep++;
				break;
			}
			phase = 10;
			break;
		case 3: {
			int state;
			if ((state = stepState()) == 2) {
				phase = 4;
				try {
					Thread.sleep(200L);
				} catch (Exception e1) {
				}
				playSoundLooped(33, true, -1);
				break;
			}
			if (state == 3) {
				if (loadedLevel != 8) {
					phaseStartTime = System.currentTimeMillis();
					phase = 5;
				} else {
					phase = 6;
					playerSprite.motion.sequenceIndex = 38;
					cameraFollow = false;
					playerSprite.posX = 16384L;
					playerSprite.posY = 18944L;
					playerSprite.flags &= ~8;
					transitionStep = 1;
				}
				try {
					Thread.sleep(200L);
				} catch (Exception e1) {
				}
				if (loadedLevel > 0 && playerSprite.motion.lastSequenceIndex != 37) {
					playSoundLooped(34, true, 1);
				}
				break;
			}
			if (state == 4) {
				return 1;
			}
			break;
		}
		case 4: {
			stepState();
			if (keysPressed != 0) {
				readSave(false);
				lives = 3;
				writeSave();
				runState = 0;
				phase = 3;
				stopMusic();
				setDefaults();
				counter = 0;
				break;
			}
			switch (GameMidlet.languageIndex) {
			case 0:
				drawOutlinedTextSmall(backGraphics, new String(resources[45], 115, resources[45][114] & 255),
						128 - textWidth(new String(resources[45], 115, resources[45][114] & 255)) >> 1, 54, 0);
				break;
			case 1:
				drawOutlinedTextSmall(backGraphics, new String(resources[45], 790, resources[45][789] & 255),
						128 - textWidth(new String(resources[45], 790, resources[45][789] & 255)) >> 1, 54, 0);
				break;
			case 2:
				drawOutlinedTextSmall(backGraphics, new String(resources[45], 566, resources[45][565] & 255),
						128 - textWidth(new String(resources[45], 566, resources[45][565] & 255)) >> 1, 54, 0);
				break;
			case 3:
				drawOutlinedTextSmall(backGraphics, new String(resources[45], 340, resources[45][339] & 255),
						128 - textWidth(new String(resources[45], 340, resources[45][339] & 255)) >> 1, 54, 0);
				break;
			case 4:
				drawOutlinedTextSmall(backGraphics, new String(resources[45], 1019, resources[45][1018] & 255),
						128 - textWidth(new String(resources[45], 1019, resources[45][1018] & 255)) >> 1, 54, 0);
				break;
			default:
				break;
			}
			if (counter <= 20) {
				playSoundLooped(33, true, -1);
				counter++;
			}
			break;
		}
		case 5:
			if (loadedLevel > 0 && playerSprite.motion.lastSequenceIndex != 37) {
				stepState();
				long now = System.currentTimeMillis();
				if (keysPressed == 0 && now - phaseStartTime <= 3500L) {
					switch (GameMidlet.languageIndex) {
					case 0:
						drawOutlinedTextSmall(backGraphics, new String(resources[45], 104, resources[45][103] & 255),
								128 - textWidth(new String(resources[45], 104, resources[45][103] & 255)) >> 1, 54, 0);
						break;
					case 1:
						drawOutlinedTextSmall(backGraphics, new String(resources[45], 778, resources[45][777] & 255),
								128 - textWidth(new String(resources[45], 778, resources[45][777] & 255)) >> 1, 54, 0);
						break;
					case 2:
						drawOutlinedTextSmall(backGraphics, new String(resources[45], 551, resources[45][550] & 255),
								128 - textWidth(new String(resources[45], 551, resources[45][550] & 255)) >> 1, 54, 0);
						break;
					case 3:
						drawOutlinedTextSmall(backGraphics, new String(resources[45], 324, resources[45][323] & 255),
								128 - textWidth(new String(resources[45], 324, resources[45][323] & 255)) >> 1, 54, 0);
						break;
					case 4:
						drawOutlinedTextSmall(backGraphics, new String(resources[45], 1002, resources[45][1001] & 255),
								128 - textWidth(new String(resources[45], 1002, resources[45][1001] & 255)) >> 1, 54, 0);
						break;
					default:
						break;
					}
					break;
				}
				runState = 0;
				phase = 3;
				stopMusic();
				break;
			}
			runState = 0;
			phase = 3;
			break;
		case 6:
			backGraphics.setClip(0, 0, 128, 128);
			backGraphics.setColor(0);
			backGraphics.fillRect(0, 0, 128, 128);
			if (keysPressed != 0) {
				showLoading = true;
				cameraFollow = true;
				runState = 0;
				phase = 3;
				setDefaults();
				stopMusic();
				transitionStep = 0;
				break;
			}
			if (playerSprite.isFrameDone()) {
				if ((playerSprite.flags & 1) == 0) {
					playerSprite.flags = (short) (byte) (1 | playerSprite.flags & ~5);
				} else {
					playerSprite.flags = (short) (byte) (0 | playerSprite.flags & ~5);
				}
			}
			playerSprite.move();
			playerSprite.syncView();
			switch (GameMidlet.languageIndex) {
			case 0:
				drawOutlinedTextSmall(backGraphics, new String(resources[45], 125, resources[45][124] & 255),
						128 - textWidth(new String(resources[45], 125, resources[45][124] & 255)) >> 1, 74, 0);
				drawOutlinedTextSmall(backGraphics, new String(resources[45], 167, resources[45][166] & 255),
						128 - textWidth(new String(resources[45], 167, resources[45][166] & 255)) >> 1, 89, 0);
				drawOutlinedTextSmall(backGraphics, new String(resources[45], 168, resources[45][167] & 255),
						128 - textWidth(new String(resources[45], 168, resources[45][167] & 255)) >> 1, 94, 0);
				drawOutlinedTextSmall(backGraphics, new String(resources[45], 182, resources[45][181] & 255),
						128 - textWidth(new String(resources[45], 182, resources[45][181] & 255)) >> 1, 109, 0);
				break;
			case 1:
				drawOutlinedTextSmall(backGraphics, new String(resources[45], 805, resources[45][804] & 255),
						128 - textWidth(new String(resources[45], 805, resources[45][804] & 255)) >> 1, 74, 0);
				drawOutlinedTextSmall(backGraphics, new String(resources[45], 843, resources[45][842] & 255),
						128 - textWidth(new String(resources[45], 843, resources[45][842] & 255)) >> 1, 89, 0);
				drawOutlinedTextSmall(backGraphics, new String(resources[45], 844, resources[45][843] & 255),
						128 - textWidth(new String(resources[45], 844, resources[45][843] & 255)) >> 1, 94, 0);
				drawOutlinedTextSmall(backGraphics, new String(resources[45], 851, resources[45][850] & 255),
						128 - textWidth(new String(resources[45], 851, resources[45][850] & 255)) >> 1, 109, 0);
				break;
			case 2:
				drawOutlinedTextSmall(backGraphics, new String(resources[45], 576, resources[45][575] & 255),
						128 - textWidth(new String(resources[45], 576, resources[45][575] & 255)) >> 1, 74, 0);
				drawOutlinedTextSmall(backGraphics, new String(resources[45], 621, resources[45][620] & 255),
						128 - textWidth(new String(resources[45], 621, resources[45][620] & 255)) >> 1, 89, 0);
				drawOutlinedTextSmall(backGraphics, new String(resources[45], 622, resources[45][621] & 255),
						128 - textWidth(new String(resources[45], 622, resources[45][621] & 255)) >> 1, 94, 0);
				drawOutlinedTextSmall(backGraphics, new String(resources[45], 638, resources[45][637] & 255),
						128 - textWidth(new String(resources[45], 638, resources[45][637] & 255)) >> 1, 109, 0);
				break;
			case 3:
				drawOutlinedTextSmall(backGraphics, new String(resources[45], 356, resources[45][355] & 255),
						128 - textWidth(new String(resources[45], 356, resources[45][355] & 255)) >> 1, 74, 0);
				drawOutlinedTextSmall(backGraphics, new String(resources[45], 396, resources[45][395] & 255),
						128 - textWidth(new String(resources[45], 396, resources[45][395] & 255)) >> 1, 89, 0);
				drawOutlinedTextSmall(backGraphics, new String(resources[45], 397, resources[45][396] & 255),
						128 - textWidth(new String(resources[45], 397, resources[45][396] & 255)) >> 1, 94, 0);
				drawOutlinedTextSmall(backGraphics, new String(resources[45], 413, resources[45][412] & 255),
						128 - textWidth(new String(resources[45], 413, resources[45][412] & 255)) >> 1, 109, 0);
				break;
			case 4:
				drawOutlinedTextSmall(backGraphics, new String(resources[45], 1037, resources[45][1036] & 255),
						128 - textWidth(new String(resources[45], 1037, resources[45][1036] & 255)) >> 1, 74, 0);
				drawOutlinedTextSmall(backGraphics, new String(resources[45], 1082, resources[45][1081] & 255),
						128 - textWidth(new String(resources[45], 1082, resources[45][1081] & 255)) >> 1, 89, 0);
				drawOutlinedTextSmall(backGraphics, new String(resources[45], 1083, resources[45][1082] & 255),
						128 - textWidth(new String(resources[45], 1083, resources[45][1082] & 255)) >> 1, 94, 0);
				drawOutlinedTextSmall(backGraphics, new String(resources[45], 1098, resources[45][1097] & 255),
						128 - textWidth(new String(resources[45], 1098, resources[45][1097] & 255)) >> 1, 109, 0);
				break;
			default:
				break;
			}
			break;
		case 10: {
			backGraphics.setClip(0, 0, 128, 128);
			backGraphics.setColor(0);
			backGraphics.fillRect(0, 0, 128, 128);
			backGraphics.drawImage(images[18], 64, 64, 3);
			Actor.drawFrame(Actor.spriteTable[26], 23, 128 - Actor.spriteTable[26].partTable[23][2],
					128 - Actor.spriteTable[26].partTable[23][3] - bobOffset(), 0, backGraphics);
			buildMenu();
			runState = 1;
			phase = 3;
			loadStep = 0;
			stopMusic();
			introStep++;
			pendingKeys = 0;
			selection = GameMidlet.languageIndex;
			menuCount = 0;
			addMenuItem(new String(resources[45], 1151, resources[45][1150] & 255), 0);
			addMenuItem(new String(resources[45], 1159, resources[45][1158] & 255), 1);
			addMenuItem(new String(resources[45], 1166, resources[45][1165] & 255), 2);
			addMenuItem(new String(resources[45], 1174, resources[45][1173] & 255), 3);
			addMenuItem(new String(resources[45], 1181, resources[45][1180] & 255), 4);
			screen = 6;
			if (firstPaint) {
				backGraphics.drawImage(images[18], 64, 64, 3);
				try {
					Thread.sleep(800L);
				} catch (Exception e1) {
				}
				firstPaint = false;
			}
			loadResource(2324);
			reloadResources();
			break;
		}
		default:
			break;
		}
		return 0;
	}

	final int textWidth(String s) {
		return font.stringWidth(s);
	}

	final void drawOutlinedText(Graphics g, String s, int x, int y, int color, int anchor) {
		g.setClip(0, 0, 128, 128);
		g.setColor(7542800);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.drawString(s, x - 1, y - 1, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x + 1, y - 1, anchor);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x - 1, y + 1, anchor);
		g.drawString(s, x + 1, y + 1, anchor);
		if (color != 0) {
			g.setColor(color);
		} else {
			g.setColor(16310537);
		}
		g.drawString(s, x, y, anchor);
	}

	final void drawOutlinedTextSmall(Graphics g, String s, int x, int y, int color) {
		g.setClip(0, 0, 128, 128);
		g.setColor(7542800);
		g.drawString(s, x + 1, y, 20);
		g.drawString(s, x, y + 1, 20);
		if (color != 0) {
			g.setColor(color);
		} else {
			g.setColor(16310537);
		}
		g.drawString(s, x, y, 20);
		if (showLoading && screen == 0 && hasSave()) {
			try {
				Thread.sleep(800L);
			} catch (Exception e1) {
			}
			showLoading = false;
		}
	}

	// Offset 0..3 that bounces back and forth for the menu cursor animation.
	final byte bobOffset() {
		byte offset;
		if (bobDirection > 0) {
			if ((offset = (byte) (frameCounter & 3)) == 3) {
				bobDirection *= -1;
			}
		} else if ((offset = (byte) (3 - (frameCounter & 3))) == 0) {
			bobDirection *= -1;
		}
		return offset;
	}

	final void drawMenuItem(String text, int y, int index) {
		if (digitSheet == null) {
			return;
		}
		if (Actor.spriteTable == null) {
			return;
		}
		if (Actor.spriteTable[26] == null) {
			return;
		}
		if (index == selection) {
			byte bob = bobOffset();
			int width = textWidth(text);
			int x = (128 - width) / 2;
			drawOutlinedTextSmall(backGraphics, text, x, y - 1, 0);
			Actor.drawFrame(digitSheet, 13, x - Actor.spriteTable[26].partTable[13][2] - 4 - bob, y + 2, 0,
					backGraphics);
			Actor.drawFrame(digitSheet, 14, x + width + 4 + bob, y + 2, 0, backGraphics);
			this.cameraFollow = false;
		} else {
			int x = (128 - textWidth(text)) / 2;
			drawOutlinedTextSmall(backGraphics, text, x, y - 1, 0);
		}
		boolean follow = this.cameraFollow;
		this.cameraFollow = false;
		Actor.drawFrame(Actor.spriteTable[26], 23, 128 - Actor.spriteTable[26].partTable[23][2],
				128 - Actor.spriteTable[26].partTable[23][3], 0, backGraphics);
		this.cameraFollow = follow;
	}

	final void drawMenu() {
		if (resources == null) {
			return;
		}
		if (menuLabels == null) {
			return;
		}
		String title = "";
		int color = 0;
		boolean drawTitle = true;
		switch (screen) {
		case 3:
			if (players[13] != null && players[13].getState() != Player.STARTED) {
				startMusic(36, true, -1);
			}
			switch (GameMidlet.languageIndex) {
			case 0:
				title = new String(resources[45], 19, resources[45][18] & 255);
				break;
			case 1:
				title = new String(resources[45], 676, resources[45][675] & 255);
				break;
			case 2:
				title = new String(resources[45], 457, resources[45][456] & 255);
				break;
			case 3:
				title = new String(resources[45], 220, resources[45][219] & 255);
				break;
			case 4:
				title = new String(resources[45], 887, resources[45][886] & 255);
				break;
			default:
				break;
			}
			break;
		case 4:
			if (players[13] != null && players[13].getState() != Player.STARTED) {
				startMusic(36, true, -1);
			}
			color = 16777215;
			switch (GameMidlet.languageIndex) {
			case 0:
				title = new String(resources[45], 30, resources[45][29] & 255);
				break;
			case 1:
				title = new String(resources[45], 691, resources[45][690] & 255);
				break;
			case 2:
				title = new String(resources[45], 472, resources[45][471] & 255);
				break;
			case 3:
				title = new String(resources[45], 233, resources[45][232] & 255);
				break;
			case 4:
				title = new String(resources[45], 901, resources[45][900] & 255);
				break;
			default:
				break;
			}
			break;
		case 7:
			drawMenuTitle(backGraphics);
			drawTitle = false;
			break;
		default: {
			int top;
			if (screen == 6) {
				top = 128 - menuCount * 16 + 18 >> 1;
			} else if (screen == 0) {
				top = 128 - menuCount * 16 - 6 >> 1;
			} else {
				top = 128 - menuCount * 16 >> 1;
			}
			if (top < 0) {
				top = 0;
			}
			for (int i = 0; i < menuCount; i++) {
				drawMenuItem(menuLabels[i], top + i * 16 + 3, i);
			}
			drawTitle = false;
			break;
		}
		}
		if (drawTitle) {
			backGraphics.setClip(0, 0, 128, 128);
			backGraphics.setColor(5376483);
			backGraphics.fillRect(0, 0, 128, 128);
			drawOutlinedTextSmall(backGraphics, title, 128 - textWidth(title) >> 1, 0, color);
			drawScrollingText();
		}
	}

	final void addMenuItem(String label, int action) {
		menuActions[menuCount] = (short) action;
		menuLabels[menuCount] = label;
		menuCount++;
	}

	final void buildMenu() {
		menuCount = 0;
		switch (screen) {
		case 0:
			switch (GameMidlet.languageIndex) {
			case 0:
				if (hasSave()) {
					addMenuItem(new String(resources[45], 10, resources[45][9] & 255), 1);
				}
				addMenuItem(new String(resources[45], 1, resources[45][0] & 255), 0);
				if (soundEnabled) {
					addMenuItem(new String(resources[45], 60, resources[45][59] & 255), 2);
				} else {
					addMenuItem(new String(resources[45], 50, resources[45][49] & 255), 2);
				}
				addMenuItem(new String(resources[45], 19, resources[45][18] & 255), 3);
				addMenuItem(new String(resources[45], 25, resources[45][24] & 255), 4);
				addMenuItem(new String(resources[45], 1113, resources[45][1112] & 255), 5);
				addMenuItem(new String(resources[45], 79, resources[45][78] & 255), 6);
				break;
			case 1:
				if (hasSave()) {
					addMenuItem(new String(resources[45], 665, resources[45][664] & 255), 1);
				}
				addMenuItem(new String(resources[45], 653, resources[45][652] & 255), 0);
				if (soundEnabled) {
					addMenuItem(new String(resources[45], 730, resources[45][729] & 255), 2);
				} else {
					addMenuItem(new String(resources[45], 720, resources[45][719] & 255), 2);
				}
				addMenuItem(new String(resources[45], 676, resources[45][675] & 255), 3);
				addMenuItem(new String(resources[45], 685, resources[45][684] & 255), 4);
				addMenuItem(new String(resources[45], 1122, resources[45][1121] & 255), 5);
				addMenuItem(new String(resources[45], 749, resources[45][748] & 255), 6);
				break;
			case 2:
				if (hasSave()) {
					addMenuItem(new String(resources[45], 447, resources[45][446] & 255), 1);
				}
				addMenuItem(new String(resources[45], 435, resources[45][434] & 255), 0);
				if (soundEnabled) {
					addMenuItem(new String(resources[45], 505, resources[45][504] & 255), 2);
				} else {
					addMenuItem(new String(resources[45], 496, resources[45][495] & 255), 2);
				}
				addMenuItem(new String(resources[45], 457, resources[45][456] & 255), 3);
				addMenuItem(new String(resources[45], 466, resources[45][465] & 255), 4);
				addMenuItem(new String(resources[45], 1130, resources[45][1129] & 255), 5);
				addMenuItem(new String(resources[45], 524, resources[45][523] & 255), 6);
				break;
			case 3:
				if (hasSave()) {
					addMenuItem(new String(resources[45], 210, resources[45][209] & 255), 1);
				}
				addMenuItem(new String(resources[45], 194, resources[45][193] & 255), 0);
				if (soundEnabled) {
					addMenuItem(new String(resources[45], 267, resources[45][266] & 255), 2);
				} else {
					addMenuItem(new String(resources[45], 257, resources[45][256] & 255), 2);
				}
				addMenuItem(new String(resources[45], 220, resources[45][219] & 255), 3);
				addMenuItem(new String(resources[45], 228, resources[45][227] & 255), 4);
				addMenuItem(new String(resources[45], 1137, resources[45][1136] & 255), 5);
				addMenuItem(new String(resources[45], 292, resources[45][291] & 255), 6);
				break;
			case 4:
				if (hasSave()) {
					addMenuItem(new String(resources[45], 876, resources[45][875] & 255), 1);
				}
				addMenuItem(new String(resources[45], 862, resources[45][861] & 255), 0);
				if (soundEnabled) {
					addMenuItem(new String(resources[45], 939, resources[45][938] & 255), 2);
				} else {
					addMenuItem(new String(resources[45], 928, resources[45][927] & 255), 2);
				}
				addMenuItem(new String(resources[45], 887, resources[45][886] & 255), 3);
				addMenuItem(new String(resources[45], 895, resources[45][894] & 255), 4);
				addMenuItem(new String(resources[45], 1144, resources[45][1143] & 255), 5);
				addMenuItem(new String(resources[45], 966, resources[45][965] & 255), 6);
				break;
			default:
				break;
			}
			if (!soundEnabled) {
				for (int i = 0; i < 22; i++) {
					if (players[i] != null && players[i].getState() == Player.STARTED) {
						try {
							players[i].stop();
						} catch (Exception e1) {
						}
					}
				}
				return;
			}
			if (players[13] != null && players[13].getState() != Player.STARTED) {
				startMusic(36, true, -1);
				return;
			}
			break;
		case 1:
			switch (GameMidlet.languageIndex) {
			case 0:
				addMenuItem(new String(resources[45], 35, resources[45][34] & 255), 0);
				addMenuItem(new String(resources[45], 42, resources[45][41] & 255), 1);
				if (soundEnabled) {
					addMenuItem(new String(resources[45], 60, resources[45][59] & 255), 2);
				} else {
					addMenuItem(new String(resources[45], 50, resources[45][49] & 255), 2);
				}
				addMenuItem(new String(resources[45], 69, resources[45][68] & 255), 3);
				addMenuItem(new String(resources[45], 79, resources[45][78] & 255), 4);
				return;
			case 1:
				addMenuItem(new String(resources[45], 697, resources[45][696] & 255), 0);
				addMenuItem(new String(resources[45], 704, resources[45][703] & 255), 1);
				if (soundEnabled) {
					addMenuItem(new String(resources[45], 730, resources[45][729] & 255), 2);
				} else {
					addMenuItem(new String(resources[45], 720, resources[45][719] & 255), 2);
				}
				addMenuItem(new String(resources[45], 738, resources[45][737] & 255), 3);
				addMenuItem(new String(resources[45], 749, resources[45][748] & 255), 4);
				return;
			case 2:
				addMenuItem(new String(resources[45], 478, resources[45][477] & 255), 0);
				addMenuItem(new String(resources[45], 486, resources[45][485] & 255), 1);
				if (soundEnabled) {
					addMenuItem(new String(resources[45], 505, resources[45][504] & 255), 2);
				} else {
					addMenuItem(new String(resources[45], 496, resources[45][495] & 255), 2);
				}
				addMenuItem(new String(resources[45], 514, resources[45][513] & 255), 3);
				addMenuItem(new String(resources[45], 524, resources[45][523] & 255), 4);
				return;
			case 3:
				addMenuItem(new String(resources[45], 238, resources[45][237] & 255), 0);
				addMenuItem(new String(resources[45], 245, resources[45][244] & 255), 1);
				if (soundEnabled) {
					addMenuItem(new String(resources[45], 267, resources[45][266] & 255), 2);
				} else {
					addMenuItem(new String(resources[45], 257, resources[45][256] & 255), 2);
				}
				addMenuItem(new String(resources[45], 277, resources[45][276] & 255), 3);
				addMenuItem(new String(resources[45], 292, resources[45][291] & 255), 4);
				return;
			case 4:
				addMenuItem(new String(resources[45], 907, resources[45][906] & 255), 0);
				addMenuItem(new String(resources[45], 915, resources[45][914] & 255), 1);
				if (soundEnabled) {
					addMenuItem(new String(resources[45], 939, resources[45][938] & 255), 2);
				} else {
					addMenuItem(new String(resources[45], 928, resources[45][927] & 255), 2);
				}
				addMenuItem(new String(resources[45], 950, resources[45][949] & 255), 3);
				addMenuItem(new String(resources[45], 966, resources[45][965] & 255), 4);
				return;
			default:
				return;
			}
		case 6:
			selection = GameMidlet.languageIndex;
			addMenuItem(new String(resources[45], 1151, resources[45][1150] & 255), 0);
			addMenuItem(new String(resources[45], 1159, resources[45][1158] & 255), 1);
			addMenuItem(new String(resources[45], 1166, resources[45][1165] & 255), 2);
			addMenuItem(new String(resources[45], 1174, resources[45][1173] & 255), 3);
			addMenuItem(new String(resources[45], 1181, resources[45][1180] & 255), 4);
			return;
		default:
			break;
		}
	}

	final void loadMenuAssets() {
		releaseResource(1041);
		loadResource(292);
		loadResource(1042);
		loadResource(1030);
		loadResource(263);
		if (debugLevel == 1) {
			System.gc();
			System.out.println("Before load res: " + Long.toString(runtime.totalMemory() - runtime.freeMemory()));
		}
		reloadResources();
		if (debugLevel == 1) {
			System.out.println("After load res: " + Long.toString(runtime.totalMemory() - runtime.freeMemory()));
			if (images[18] == null) {
				System.out.println("Splash image not loaded!!");
			} else {
				System.out.println("Splash image loaded");
			}
		}
		Actor.loadSprite(7, 6);
	}

	final void unloadLevelAssets(boolean all) {
		if (hudIcons != null) {
			for (int i = 0; i < hudIcons.length; i++) {
				hudIcons[i] = null;
			}
			hudIcons = null;
		}
		releaseResource(1036);
		releaseResource(1034);
		releaseResource(1028);
		releaseResource(278);
		releaseResource(277);
		releaseResource(273);
		releaseResource(257);
		releaseResource(268);
		releaseResource(260);
		releaseResource(302);
		releaseResource(303);
		if (all) {
			releaseResource(292);
			releaseResource(1042);
			releaseResource(1030);
			releaseResource(263);
		}
		reloadResources();
	}

	final void loadCreditsAssets() {
		unloadLevelAssets(false);
		loadResource(302);
		reloadResources();
	}

	final void loadHelpAssets() {
		unloadLevelAssets(false);
		loadResource(303);
		loadResource(1036);
		loadResource(1028);
		loadResource(278);
		loadResource(277);
		loadResource(273);
		loadResource(264);
		loadResource(257);
		loadResource(260);
		loadResource(275);
		reloadResources();
		Actor.loadSprite(17, 12);
		Actor.loadSprite(22, 12);
		Actor.loadSprite(21, 12);
		Actor.loadSprite(8, 12);
		Actor.loadSprite(1, 12);
		Actor.loadSprite(19, 12);
		Actor.loadSprite(4, 4);
		Actor.loadSprite(1, 12);
		hudIcons = new AnimationPlayer[7];
		for (int i = 0; i < hudIcons.length; i++) {
			hudIcons[i] = new AnimationPlayer();
		}
		hudIcons[0].setAnimation(2, 0);
		hudIcons[1].setAnimation(5, 0);
		hudIcons[2].setAnimation(24, 0);
		hudIcons[3].setAnimation(3, 0);
		hudIcons[6].setAnimation(4, 0);
		hudIcons[4].setAnimation(12, 0);
		hudIcons[5].setAnimation(9, 0);
		hudIcons[6].setAnimation(4, 0);
		helpLineCount = 0;
		switch (GameMidlet.languageIndex) {
		case 0:
			for (int line = controlsStartEn; line < controlsEn.length; line++) {
				helpLineCount++;
			}
			return;
		case 1:
			for (int line = controlsStartDe; line < controlsDe.length; line++) {
				helpLineCount++;
			}
			return;
		case 2:
			for (int line = controlsStartEs; line < controlsEs.length; line++) {
				helpLineCount++;
			}
			return;
		case 3:
			for (int line = controlsStartFr; line < controlsFr.length; line++) {
				helpLineCount++;
			}
			return;
		case 4:
			for (int line = controlsStartIt; line < controlsIt.length; line++) {
				helpLineCount++;
			}
			break;
		default:
			break;
		}
	}

	final void setScreen(int s) {
		if (1 == s && pendingKeys != 0) {
			savedKeys = pendingKeys;
		}
		screen = s;
		selection = 0;
		buildMenu();
	}

	final void handleMenuKeys() {
		if (introStep < 3) {
			return;
		}
		if ((pendingKeys & 0x14) != 0) {
			if (screen != 3) {
				playSound(32, true, 1);
			}
			if (screen == 4) {
				selection--;
				return;
			}
			if (screen == 7) {
				confirmYes = true;
				return;
			}
			if (--selection < 0) {
				selection = menuCount - 1;
				return;
			}
		} else if ((pendingKeys & 0xa0) != 0) {
			if (screen != 3) {
				stopMusic();
				try {
					players[13].stop();
				} catch (Exception e1) {
				}
				playSound(32, true, 1);
				stopMusic();
				try {
					players[13].stop();
				} catch (Exception e1) {
				}
			}
			if (screen == 4) {
				selection++;
				return;
			}
			if (screen == 7) {
				confirmYes = false;
				return;
			}
			if (++selection >= menuCount) {
				selection = 0;
				return;
			}
		} else if ((pendingKeys & 0x40200) != 0) {
			if (screen == 0) {
				switch (menuActions[selection]) {
				case 0:
					actionPending = false;
					if (hasSave()) {
						deleteSave();
					}
					createSave();
					setCommand(2, 0);
					setDefaults();
					break;
				case 1:
					actionPending = false;
					setCommand(3, 0);
					break;
				case 2:
					soundEnabled = !soundEnabled;
					buildMenu();
					break;
				case 3:
					frameCounter = 0;
					loadCreditsAssets();
					setScreen(3);
					if (players[13] != null && players[13].getState() != Player.STARTED) {
						startMusic(36, true, -1);
					}
					break;
				case 4:
					loadHelpAssets();
					setScreen(4);
					if (players[13] != null && players[13].getState() != Player.STARTED) {
						startMusic(36, true, -1);
					}
					break;
				case 5:
					setScreen(6);
					break;
				default:
					break;
				}
			} else if (screen == 6) {
				switch (menuActions[selection]) {
				case 0:
					GameMidlet.languageIndex = 0;
					setScreen(0);
					break;
				case 1:
					GameMidlet.languageIndex = 1;
					setScreen(0);
					break;
				case 2:
					GameMidlet.languageIndex = 2;
					setScreen(0);
					break;
				case 3:
					GameMidlet.languageIndex = 3;
					setScreen(0);
					break;
				case 4:
					GameMidlet.languageIndex = 4;
					setScreen(0);
					break;
				default:
					break;
				}
			} else if (screen == 1) {
				switch (menuActions[selection]) {
				case 0:
					if (playerSprite.motion.lastSequenceIndex == 25) {
						playerSprite.motion.sequenceIndex = 17;
					}
					if (playerSprite.motion.lastSequenceIndex == 16) {
						playerSprite.motion.sequenceIndex = 0;
					}
					if (playerSprite.motion.lastSequenceIndex == 35) {
						playerSprite.motion.sequenceIndex = 9;
					}
					cameraFollow = true;
					paused = false;
					if (currentLevel == 0) {
						stopMusic();
						playSoundLooped(35, true, -1);
					}
					resumeStep = 1;
					break;
				case 1:
					actionPending = false;
					lastSprite = null;
					loadedLevel = -1;
					setCommand(3, 0);
					break;
				case 2:
					soundEnabled = !soundEnabled;
					if (!soundEnabled) {
						for (int i1 = 0; i1 < 22; i1++) {
							if (players[i1] != null) {
								try {
									players[i1].stop();
								} catch (Exception e1) {
									unloadSounds();
									if (currentLevel != -1) {
										loadSoundBank(1);
									} else {
										loadSoundBank(0);
									}
								}
							}
						}
					}
					buildMenu();
					break;
				case 3:
					showLoading = true;
					setCommand(5, 0);
					break;
				case 4:
					screen = 7;
					break;
				default:
					break;
				}
				switch (menuActions[selection]) {
				case 0:
				case 1:
				case 3:
					clearNeeded = true;
					break;
				default:
					break;
				}
			} else if (screen == 4) {
				setScreen(0);
			} else if (screen == 3) {
				setScreen(0);
			} else if (screen == 7) {
				if (confirmYes) {
					setCommand(4, 0);
				} else {
					screen = 1;
				}
			}
			if (menuActions[selection] != 0) {
				playSoundDefault(32, true);
			}
			pendingKeys = 0;
		}
	}

	final void drawCurrentScreen() {
		if (backGraphics != null && images != null) {
			backGraphics.setClip(0, 0, 128, 128);
			if (screen != 1) {
				if (images[18] != null) {
					backGraphics.setColor(0);
					backGraphics.fillRect(0, 0, 128, 128);
					backGraphics.drawImage(images[18], 64, 64, 3);
				}
				if (hudIcons != null) {
					for (int i = 0; i < hudIcons.length; i++) {
						if (hudIcons[i] != null) {
							hudIcons[i].update(false);
						}
					}
				}
			}
			if (debugLevel == 1) {
				debugLevel = 0;
			}
			drawMenu();
		}
	}

	// Draws the scrolling credits or the current help page.
	final void drawScrollingText() {
		String[] lines = new String[7];
		drawPanel(0, 16, 128, 100, false);
		backGraphics.setClip(0, 18, 128, 96);
		backGraphics.setColor(3342489);
		if (screen == 3) {
			int skip = frameCounter / 16 % 80;
			int line = creditsIndex;
			for (int i = 0; i < skip; i++) {
				line++;
				if (line >= credits.length) {
					break;
				}
			}
			if (line >= credits.length) {
				return;
			}
			for (int i = 0; i < 7 && line < credits.length; line++, i++) {
				lines[i] = credits[line];
				if (lines[i].equals("Version %gameversion%")) {
					lines[i] = "Version " + GameMidlet.version;
				}
				if (lines[i].equals("%supportemail%")) {
					lines[i] = GameMidlet.supportEmail;
				}
			}
			for (int i = 0; i < 7; i++) {
				int scroll = -(frameCounter % 16);
				if (lines[i] != null) {
					backGraphics.drawString(lines[i], 128 - font.stringWidth(lines[i]) >> 1, 18 + scroll + i * 16, 20);
					lines[i] = null;
				}
			}
			Actor.drawFrame(Actor.spriteTable[26], 23, 128 - Actor.spriteTable[26].partTable[23][2],
					128 - Actor.spriteTable[26].partTable[23][3] - bobOffset(), 0, backGraphics);
			return;
		}
		if (screen == 4) {
			boolean lastPage = false;
			switch (GameMidlet.languageIndex) {
			case 0: {
				if (selection < 0) {
					selection = 0;
				} else if (selection >= (helpLineCount - 1) / 6) {
					selection = (helpLineCount - 1) / 6;
					lastPage = true;
				}
				int skip = selection * 6;
				int line = controlsStartEn;
				for (int i = 0; i < skip; i++) {
					line++;
					if (line >= controlsEn.length) {
						break;
					}
				}
				if (line == controlsEn.length) {
					return;
				}
				for (int i = 0; i < 6; i++) {
					if (line == controlsEn.length) {
						lastPage = true;
						break;
					}
					lines[i] = controlsEn[line];
					line++;
				}
				break;
			}
			case 1: {
				if (selection < 0) {
					selection = 0;
				} else if (selection >= (helpLineCount - 1) / 6) {
					selection = (helpLineCount - 1) / 6;
					lastPage = true;
				}
				int skip = selection * 6;
				int line = controlsStartDe;
				for (int i = 0; i < skip; i++) {
					line++;
					if (line >= controlsDe.length) {
						break;
					}
				}
				if (line == controlsDe.length) {
					return;
				}
				for (int i = 0; i < 6; i++) {
					if (line == controlsDe.length) {
						lastPage = true;
						break;
					}
					lines[i] = controlsDe[line];
					line++;
				}
				break;
			}
			case 2: {
				if (selection < 0) {
					selection = 0;
				} else if (selection >= (helpLineCount - 1) / 6) {
					selection = (helpLineCount - 1) / 6;
					lastPage = true;
				}
				int skip = selection * 6;
				int line = controlsStartEs;
				for (int i = 0; i < skip; i++) {
					line++;
					if (line >= controlsEs.length) {
						break;
					}
				}
				if (line == controlsEs.length) {
					return;
				}
				for (int i = 0; i < 6; i++) {
					if (line == controlsEs.length) {
						lastPage = true;
						break;
					}
					lines[i] = controlsEs[line];
					line++;
				}
				break;
			}
			case 3: {
				if (selection < 0) {
					selection = 0;
				} else if (selection >= (helpLineCount - 1) / 6) {
					selection = (helpLineCount - 1) / 6;
					lastPage = true;
				}
				int skip = selection * 6;
				int line = controlsStartFr;
				for (int i = 0; i < skip; i++) {
					line++;
					if (line >= controlsFr.length) {
						break;
					}
				}
				if (line == controlsFr.length) {
					return;
				}
				for (int i = 0; i < 6; i++) {
					if (line == controlsFr.length) {
						lastPage = true;
						break;
					}
					lines[i] = controlsFr[line];
					line++;
				}
				break;
			}
			case 4: {
				if (selection < 0) {
					selection = 0;
				} else if (selection >= (helpLineCount - 1) / 6) {
					selection = (helpLineCount - 1) / 6;
					lastPage = true;
				}
				int skip = selection * 6;
				int line = controlsStartIt;
				for (int i = 0; i < skip; i++) {
					line++;
					if (line >= controlsIt.length) {
						break;
					}
				}
				if (line == controlsIt.length) {
					return;
				}
				for (int i = 0; i < 6; i++) {
					if (line == controlsIt.length) {
						lastPage = true;
						break;
					}
					lines[i] = controlsIt[line];
					line++;
				}
				break;
			}
			default:
				break;
			}
			for (int i = 0; i < 6; i++) {
				if (lines[i] != null) {
					// "_N" lines stand for the help icon number N.
					if (lines[i].length() == 2 && lines[i].charAt(0) == '_') {
						int icon = 0;
						switch (lines[i].charAt(1)) {
						case '0':
							icon = 0;
							break;
						case '1':
							icon = 1;
							break;
						case '2':
							icon = 2;
							break;
						case '3':
							icon = 3;
							break;
						case '4':
							icon = 4;
							break;
						case '5':
							icon = 5;
							break;
						case '6':
							icon = 6;
							break;
						default:
							break;
						}
						hudIcons[icon].drawFrame(64, 18 + (i + 1) * 16 + 2, 0);
						backGraphics.setClip(0, 18, 128, 96);
					} else {
						backGraphics.drawString(lines[i], 128 - font.stringWidth(lines[i]) >> 1, 18 + i * 16, 20);
					}
					lines[i] = null;
				}
			}
			if (selection != 0) {
				Actor.drawFrame(digitSheet, 14, 0, 0, 0, backGraphics);
			}
			if (!lastPage) {
				Actor.drawFrame(digitSheet, 13, 128 - Actor.spriteTable[26].partTable[13][2], 0, 0, backGraphics);
			}
			Actor.drawFrame(Actor.spriteTable[26], 23, 128 - Actor.spriteTable[26].partTable[23][2],
					128 - Actor.spriteTable[26].partTable[23][3] - bobOffset(), 0, backGraphics);
			return;
		}
	}

	final void drawPanel(int x, int y, int width, int height, boolean highlighted) {
		if (highlighted) {
			backGraphics.setColor(5376483);
		} else {
			backGraphics.setColor(0);
		}
		backGraphics.fillRoundRect(x, y, width, height, 8, 8);
		backGraphics.setColor(16777215);
		backGraphics.fillRoundRect(x + 1, y + 1, width - 2, height - 2, 8, 8);
	}

	public static final void requestHud() {
		if (playerSprite.contact != null && playerSprite.contact.type == 6
				&& (playerSprite.contact.motion.lastSequenceIndex == 2
						|| playerSprite.contact.motion.lastSequenceIndex == 3)) {
			return;
		}
		showHudPanels();
		GameMidlet.engine.hudRequested = true;
	}

	public static final void showHudPanels() {
		showHudPanel(0);
		showHudPanel(2);
		showHudPanel(1);
	}

	public static final void showHudPanel(int panel) {
		switch (panelState[panel]) {
		case 1:
			return;
		case 2:
			panelTimer[panel] = 0;
			return;
		case 3:
			panelState[panel] = 1;
			return;
		default:
			panelTimer[panel] = 0;
			panelState[panel] = 1;
			return;
		}
	}

	// Draws a number with the HUD digit frames; returns the x after (or before, when right aligned) it.
	final int drawNumber(int value, int x, int y, boolean rightAligned) {
		int pos = x;
		if (!rightAligned) {
			boolean started = false;
			int divisor = 1000;
			while (true) {
				int digit;
				if ((digit = value / divisor) != 0 || started || divisor == 1) {
					started = true;
					Actor.drawFrame(digitSheet, 0 + digit, pos, y, 0, backGraphics);
					pos += Actor.spriteTable[26].partTable[0 + digit][2];
					value -= digit * divisor;
				}
				if (divisor == 1) {
					return pos;
				}
				divisor /= 10;
			}
		}
		do {
			int digit = value % 10;
			pos -= Actor.spriteTable[26].partTable[0 + digit][2];
			Actor.drawFrame(digitSheet, 0 + digit, pos, y, 0, backGraphics);
		} while ((value /= 10) != 0);
		return pos;
	}

	final void drawHudBars() {
		boolean follow = this.cameraFollow;
		for (byte panel = 0; panel < 3; panel++) {
			if (hudRequested && panelState[panel] != 1) {
				panelState[panel] = 2;
			}
			if (panelState[panel] != 0) {
				int offset = 0;
				panelTimer[panel]++;
				switch (panelState[panel]) {
				case 1:
					offset = -((10 - panelTimer[panel]) * Actor.spriteTable[26].partTable[15][3]) / 10;
					if (panelTimer[panel] > 10) {
						panelTimer[panel] = 0;
						panelState[panel]++;
					}
					break;
				case 2:
					if (panelTimer[panel] > 30) {
						panelTimer[panel] = 0;
						panelState[panel]++;
					}
					break;
				case 3:
					offset = -(panelTimer[panel] * Actor.spriteTable[26].partTable[15][3]) / 10;
					if (panelTimer[panel] > 10) {
						panelTimer[panel] = 0;
						panelState[panel]++;
					}
					break;
				default:
					break;
				}
				panelState[panel] = (byte) (panelState[panel] % 4);
				this.cameraFollow = false;
				switch (panel) {
				case 0: {
					int y = 1 + offset;
					Actor.drawFrame(digitSheet, 15, 1, y, 0, backGraphics);
					int x = 1 + (Actor.spriteTable[26].partTable[15][2] + 1);
					Actor.drawFrame(digitSheet, 17 + energy, x, y, 0, backGraphics);
					int livesY = y + (Actor.spriteTable[26].partTable[17][3] + 1 + Actor.spriteTable[26].partTable[0][3]
							- Actor.spriteTable[26].partTable[11][3]);
					Actor.drawFrame(digitSheet, 11, x, livesY, 0, backGraphics);
					int numberX = x + (Actor.spriteTable[26].partTable[11][2] + 1);
					int numberY = livesY + (Actor.spriteTable[26].partTable[11][3] - Actor.spriteTable[26].partTable[0][3]);
					drawNumber(lives, numberX, numberY, false);
					break;
				}
				case 1: {
					int y = 1 + offset;
					switch (panelState[2]) {
					case 1:
						y += panelTimer[2] * Actor.spriteTable[26].partTable[16][3] / 10;
						break;
					case 2:
						y += Actor.spriteTable[26].partTable[16][3];
						break;
					case 3:
						y += (10 - panelTimer[2]) * Actor.spriteTable[26].partTable[16][3] / 10;
						break;
					default:
						break;
					}
					int x = 127 - Actor.spriteTable[26].partTable[12][2];
					Actor.drawFrame(digitSheet, 12, x, y, 0, backGraphics);
					x--;
					int slashX = drawNumber(cageTotal, x, y, true) - Actor.spriteTable[26].partTable[10][2];
					Actor.drawFrame(digitSheet, 10, slashX, y, 0, backGraphics);
					drawNumber(cageCount, slashX, y, true);
					break;
				}
				case 2: {
					int x = 127 - Actor.spriteTable[26].partTable[16][2];
					int y = 1 + offset;
					Actor.drawFrame(digitSheet, 16, x, y, 0, backGraphics);
					x--;
					int slashX = drawNumber(lumTotal & 255, x, y, true) - Actor.spriteTable[26].partTable[10][2];
					Actor.drawFrame(digitSheet, 10, slashX, y, 0, backGraphics);
					drawNumber(lumCount & 255, slashX, 1 + offset, true);
					break;
				}
				default:
					break;
				}
			}
		}
		this.cameraFollow = follow;
	}

	// Draws the level info box at a level entrance or the scrolling help of a sign.
	final void drawInfoPanel() {
		int[][] helpRanges = { { 49, 3 }, { 3, 4 }, { 7, 6 }, { 45, 3 }, { 31, 5 }, { 55, 4 } };
		switch (GameMidlet.languageIndex) {
		case 0:
			helpRanges = new int[][] { { 49, 3 }, { 3, 4 }, { 7, 6 }, { 45, 3 }, { 31, 5 }, { 55, 4 } };
			break;
		case 1:
			helpRanges = new int[][] { { 61, 4 }, { 2, 4 }, { 6, 6 }, { 51, 6 }, { 38, 4 }, { 68, 5 } };
			break;
		case 2:
			helpRanges = new int[][] { { 61, 4 }, { 2, 4 }, { 6, 7 }, { 51, 5 }, { 37, 5 }, { 67, 5 } };
			break;
		case 3:
			helpRanges = new int[][] { { 49, 4 }, { 3, 4 }, { 7, 6 }, { 45, 4 }, { 31, 4 }, { 55, 4 } };
			break;
		case 4:
			helpRanges = new int[][] { { 61, 4 }, { 2, 5 }, { 7, 5 }, { 51, 5 }, { 38, 4 }, { 67, 4 } };
			break;
		default:
			break;
		}
		animTick += 1L;
		boolean follow = this.cameraFollow;
		this.cameraFollow = false;
		if (playerSprite.contact != null && playerSprite.contact.type == 6) {
			if (playerSprite.contact.motion.lastSequenceIndex == 2 && playerSprite.motion.lastSequenceIndex != 37
					&& playerSprite.motion.lastSequenceIndex != 9) {
				int level = playerSprite.contact.state[0];
				String title = "";
				switch (GameMidlet.languageIndex) {
				case 0:
					title = new String(resources[45], 84, resources[45][83] & 255) + level;
					break;
				case 1:
					title = new String(resources[45], 757, resources[45][756] & 255) + level;
					break;
				case 2:
					title = new String(resources[45], 530, resources[45][529] & 255) + level;
					break;
				case 3:
					title = new String(resources[45], 300, resources[45][299] & 255) + level;
					break;
				case 4:
					title = new String(resources[45], 978, resources[45][977] & 255) + level;
					break;
				default:
					break;
				}
				String lumText = "";
				if (saveSlots[level][1] != -1) {
					lumText = " " + saveSlots[level][0] + "/" + saveSlots[level][1];
				} else {
					switch (GameMidlet.languageIndex) {
					case 0:
						lumText = new String(resources[45], 91, resources[45][90] & 255);
						break;
					case 1:
						lumText = new String(resources[45], 764, resources[45][763] & 255);
						break;
					case 2:
						lumText = new String(resources[45], 537, resources[45][536] & 255);
						break;
					case 3:
						lumText = new String(resources[45], 308, resources[45][307] & 255);
						break;
					case 4:
						lumText = new String(resources[45], 985, resources[45][984] & 255);
						break;
					default:
						break;
					}
				}
				String cageText = "";
				if (saveSlots[level][3] != -1) {
					cageText = " " + saveSlots[level][2] + "/" + saveSlots[level][3];
				} else {
					switch (GameMidlet.languageIndex) {
					case 0:
						cageText = new String(resources[45], 91, resources[45][90] & 255);
						break;
					case 1:
						cageText = new String(resources[45], 764, resources[45][763] & 255);
						break;
					case 2:
						cageText = new String(resources[45], 537, resources[45][536] & 255);
						break;
					case 3:
						cageText = new String(resources[45], 308, resources[45][307] & 255);
						break;
					case 4:
						cageText = new String(resources[45], 985, resources[45][984] & 255);
						break;
					default:
						break;
					}
				}
				int height = 18 + Actor.spriteTable[26].partTable[12][3] + 2 - 0;
				backGraphics.setClip(0, 0, 129, height + 1);
				drawPanel(0, 0, 128, height, true);
				height -= 4;
				backGraphics.setColor(3342489);
				backGraphics.setClip(2, 2, 124, height);
				if (level == unlockedLevel) {
					String newText = "";
					switch (GameMidlet.languageIndex) {
					case 0:
						newText = new String(resources[45], 155, resources[45][154] & 255);
						break;
					case 1:
						newText = new String(resources[45], 831, resources[45][830] & 255);
						break;
					case 2:
						newText = new String(resources[45], 607, resources[45][606] & 255);
						break;
					case 3:
						newText = new String(resources[45], 387, resources[45][386] & 255);
						break;
					case 4:
						newText = new String(resources[45], 1070, resources[45][1069] & 255);
						break;
					default:
						break;
					}
					if (animTick / 20 % 2L == 0L) {
						backGraphics.drawString(title, 64, 2, 17);
					} else {
						backGraphics.drawString(newText, 64, 2, 17);
					}
				} else {
					backGraphics.drawString(title, 64, 2, 17);
				}
				int lumIconY = 2 + height - Actor.spriteTable[26].partTable[16][3];
				Actor.drawFrame(digitSheet, 16, 2, lumIconY, 0, backGraphics);
				int lumTextX = 2 + Actor.spriteTable[26].partTable[16][2];
				int lumTextY = 2 + height;
				backGraphics.setClip(2, 2, 124, height);
				backGraphics.drawString(lumText, lumTextX, lumTextY, 36);
				int cageIconY = 2 + height - Actor.spriteTable[26].partTable[12][3];
				Actor.drawFrame(digitSheet, 12, 64, cageIconY, 0, backGraphics);
				int cageTextX = 64 + Actor.spriteTable[26].partTable[12][2];
				int cageTextY = 2 + height;
				backGraphics.setClip(2, 2, 124, height);
				backGraphics.drawString(cageText, cageTextX, cageTextY, 36);
			} else if (playerSprite.contact.motion.lastSequenceIndex == 3) {
				int sign = playerSprite.contact.state[0];
				String[] lines = { "" };
				int line = helpRanges[sign][0];
				int lineCount = helpRanges[sign][1];
				switch (GameMidlet.languageIndex) {
				case 0: {
					if (frameCounter >= (lineCount + 3 - 1) * 16) {
						frameCounter = 0;
					}
					int first = lineCount <= 2 ? 0 : frameCounter / 16 - 2;
					for (int i = 0; i < first; i++) {
						line++;
					}
					lines = new String[3];
					for (int i = 0; i < 3; i++) {
						if (0 <= first + i && first + i < lineCount && line != -1) {
							lines[i] = controlsEn[line];
							line++;
						} else {
							lines[i] = "";
						}
					}
					break;
				}
				case 1: {
					if (frameCounter >= (lineCount + 3 - 1) * 16) {
						frameCounter = 0;
					}
					int first = lineCount <= 2 ? 0 : frameCounter / 16 - 2;
					for (int i = 0; i < first; i++) {
						line++;
					}
					lines = new String[3];
					for (int i = 0; i < 3; i++) {
						if (0 <= first + i && first + i < lineCount && line != -1) {
							lines[i] = controlsDe[line];
							line++;
						} else {
							lines[i] = "";
						}
					}
					break;
				}
				case 2: {
					if (frameCounter >= (lineCount + 3 - 1) * 16) {
						frameCounter = 0;
					}
					int first = lineCount <= 2 ? 0 : frameCounter / 16 - 2;
					for (int i = 0; i < first; i++) {
						line++;
					}
					lines = new String[3];
					for (int i = 0; i < 3; i++) {
						if (0 <= first + i && first + i < lineCount && line != -1) {
							lines[i] = controlsEs[line];
							line++;
						} else {
							lines[i] = "";
						}
					}
					break;
				}
				case 3: {
					if (frameCounter >= (lineCount + 3 - 1) * 16) {
						frameCounter = 0;
					}
					int first = lineCount <= 2 ? 0 : frameCounter / 16 - 2;
					for (int i = 0; i < first; i++) {
						line++;
					}
					lines = new String[3];
					for (int i = 0; i < 3; i++) {
						if (0 <= first + i && first + i < lineCount && line != -1) {
							lines[i] = controlsFr[line];
							line++;
						} else {
							lines[i] = "";
						}
					}
					break;
				}
				case 4: {
					if (frameCounter >= (lineCount + 3 - 1) * 16) {
						frameCounter = 0;
					}
					int first = lineCount <= 2 ? 0 : frameCounter / 16 - 2;
					for (int i = 0; i < first; i++) {
						line++;
					}
					lines = new String[3];
					for (int i = 0; i < 3; i++) {
						if (0 <= first + i && first + i < lineCount && line != -1) {
							lines[i] = controlsIt[line];
							line++;
						} else {
							lines[i] = "";
						}
					}
					break;
				}
				default:
					break;
				}
				backGraphics.setClip(0, 0, 128, 32);
				drawPanel(0, 0, 128, 32, true);
				int y = 0 + (lineCount <= 2 ? 2 : -(frameCounter % 16));
				backGraphics.setColor(3342489);
				for (int i = 0; i < 3; i++) {
					backGraphics.drawString(lines[i], 64, y, 17);
					y += 16;
				}
			}
		}
		this.cameraFollow = follow;
	}

	protected final void keyPressed(int key) {
		if (System.currentTimeMillis() - lastKeyTime >= 1000L && !transitioning) {
			if (helpOverlay && key != -7 && key != KEY_NUM5 && key != -5 && key != KEY_NUM4 && key != KEY_NUM6 && key != -3
					&& key != -4) {
				return;
			}
			if (helpOverlay && (key == -7 || key == KEY_NUM5 || key == -5)) {
				if (!confirmYes) {
					helpOverlay = false;
					return;
				}
				setCommand(4, 0);
			}
			if (screen == 0 && currentLevel < 0 && menuActions[selection] == 6) {
				if (key != -7 && key != KEY_NUM5 && key != -5) {
					if ((key == KEY_NUM4 || key == KEY_NUM6 || key == -3 || key == -4) && helpOverlay) {
						if (key != KEY_NUM4 && key != -3) {
							confirmYes = false;
							return;
						}
						confirmYes = true;
						return;
					}
					helpOverlay = false;
				} else {
					helpOverlay = true;
				}
			}
			if (key == -6 && phase == 6) {
				backGraphics.setClip(0, 0, 128, 128);
				backGraphics.setColor(0);
				backGraphics.fillRect(0, 0, 128, 128);
				cameraFollow = true;
				runState = 0;
				phase = 3;
				setDefaults();
				stopMusic();
				transitionStep = 0;
			}
			switch (key) {
			case -13:
				pendingKeys |= 0x10000;
				pendingKeys |= 0x40000;
				break;
			case -11:
				pendingKeys |= 0x2000000;
				break;
			case -7:
				pendingKeys |= 0x2040000;
				break;
			case -6:
				pendingKeys |= 0x20000;
				break;
			case -5:
				pendingKeys |= 0x200;
				break;
			case -4:
				pendingKeys |= 0x20;
				break;
			case -3:
				pendingKeys |= 0x10;
				break;
			case -2:
				pendingKeys |= 0x80;
				break;
			case -1:
				pendingKeys |= 4;
				break;
			case KEY_POUND:
				pendingKeys |= 0x800;
				break;
			case KEY_STAR:
				pendingKeys |= 0x400;
				break;
			case KEY_NUM0:
				pendingKeys |= 1;
				break;
			case KEY_NUM1:
				pendingKeys |= 2;
				break;
			case KEY_NUM2:
				pendingKeys |= 4;
				break;
			case KEY_NUM3:
				pendingKeys |= 8;
				break;
			case KEY_NUM4:
				pendingKeys |= 0x10;
				break;
			case KEY_NUM5:
				pendingKeys |= 0x200;
				break;
			case KEY_NUM6:
				pendingKeys |= 0x20;
				break;
			case KEY_NUM7:
				pendingKeys |= 0x40;
				break;
			case KEY_NUM8:
				pendingKeys |= 0x80;
				break;
			case KEY_NUM9:
				pendingKeys |= 0x100;
				break;
			default:
				break;
			}
			if (paused || currentLevel < 0) {
				handleMenuKeys();
			}
			// Typing this key sequence on the world map unlocks all levels.
			if (!cheatUnlocked && currentLevel == 0) {
				String code = "#2542222#";
				String expected;
				if ((expected = String.valueOf(code.charAt(cheatIndex - 1))).equals("0")) {
					expected = getKeyName(KEY_NUM0);
				} else if (expected.equals("1")) {
					expected = getKeyName(KEY_NUM1);
				} else if (expected.equals("2")) {
					expected = getKeyName(KEY_NUM2);
				} else if (expected.equals("3")) {
					expected = getKeyName(KEY_NUM3);
				} else if (expected.equals("4")) {
					expected = getKeyName(KEY_NUM4);
				} else if (expected.equals("5")) {
					expected = getKeyName(KEY_NUM5);
				} else if (expected.equals("6")) {
					expected = getKeyName(KEY_NUM6);
				} else if (expected.equals("7")) {
					expected = getKeyName(KEY_NUM7);
				} else if (expected.equals("8")) {
					expected = getKeyName(KEY_NUM8);
				} else if (expected.equals("9")) {
					expected = getKeyName(KEY_NUM9);
				}
				if (expected.equals("*")) {
					expected = getKeyName(KEY_STAR);
				} else if (expected.equals("#")) {
					expected = getKeyName(KEY_POUND);
				}
				if (cheatIndex > code.length()) {
					return;
				}
				if (cheatIndex < code.length()) {
					if (getKeyName(key).equals(expected)) {
						cheatIndex++;
					} else {
						cheatIndex = 1;
					}
				} else if (cheatIndex == code.length()) {
					if (getKeyName(key).equals(expected)) {
						cheatUnlocked = true;
						cheatIndex = 1;
					} else {
						cheatIndex = 1;
					}
				}
			}
			if (cheatUnlocked) {
				unlockedLevel = 8;
			}
			inputTimeout = 2;
			hudRequested = false;
		}
	}

	protected final void keyReleased(int key) {
		switch (key) {
		case -13:
			pendingKeys &= ~0x10000;
			pendingKeys &= ~0x40000;
			break;
		case -11:
			pendingKeys &= ~0x2000000;
			break;
		case -7:
			pendingKeys &= ~0x2040000;
			break;
		case -6:
			pendingKeys &= ~0x20000;
			break;
		case -5:
		case KEY_NUM5:
			pendingKeys &= ~0x200;
			break;
		case -4:
		case KEY_NUM6:
			pendingKeys &= ~0x20;
			break;
		case -3:
		case KEY_NUM4:
			pendingKeys &= ~0x10;
			break;
		case -2:
		case KEY_NUM8:
			pendingKeys &= ~0x80;
			break;
		case -1:
		case KEY_NUM2:
			pendingKeys &= ~4;
			break;
		case KEY_POUND:
			pendingKeys &= ~0x800;
			break;
		case KEY_STAR:
			pendingKeys &= ~0x400;
			break;
		case KEY_NUM0:
			pendingKeys &= ~1;
			break;
		case KEY_NUM1:
			pendingKeys &= ~2;
			break;
		case KEY_NUM3:
			pendingKeys &= ~8;
			break;
		case KEY_NUM7:
			pendingKeys &= ~0x40;
			break;
		case KEY_NUM9:
			pendingKeys &= ~0x100;
			break;
		default:
			break;
		}
		inputTimeout = 2;
	}

	private final void initAudioState() {
		this.playerStarted = false;
	}

	public final void playerUpdate(Player player, String event, Object eventData) {

		if (event == "started") {
			this.playerStarted = true;
			return;
		}

		if (event == "stopped" || event == "endOfMedia") {
			this.playerStarted = false;
		}

		if (event == "closed" || event == "stopped" || event == "endOfMedia" || event == "deviceUnavailable") {
			this.playerStarted = false;
			this.lastAudioTime = System.currentTimeMillis();
			if (transitionStep == 1) {
				playSound(31, true, 1);
				transitionStep = 0;
			}
			this.lastAudioTime = System.currentTimeMillis();

			return;
		}

		if (event == "error") {
			this.playerStarted = false;
			unloadSounds();
			if (currentLevel != -1)
				loadSoundBank(1);
			else
				loadSoundBank(0);
		}
	}

	public final void loadSoundBank(int bank) {
		switch (bank) {
		case 0:
			loadResource(287);
			loadResource(288);
			loadResource(292);
			break;
		case 1:
			loadResource(287);
			loadResource(288);
			loadResource(292);
			loadResource(279);
			loadResource(280);
			loadResource(281);
			loadResource(282);
			loadResource(283);
			loadResource(284);
			loadResource(285);
			loadResource(286);
			loadResource(289);
			loadResource(290);
			loadResource(291);
			loadResource(293);
			loadResource(294);
			loadResource(295);
			loadResource(296);
			loadResource(297);
			loadResource(298);
			loadResource(299);
			loadResource(300);
			break;
		default:
			break;
		}

		reloadResources();

		for (int k = 0; k < 22; k++) {
			if (this.players[k] == null && resources[23 + k] != null) {
				try {
					ByteArrayInputStream bais = new ByteArrayInputStream(resources[23 + k]);
					this.players[k] = Manager.createPlayer(bais, "audio/midi");
					this.players[k].addPlayerListener(this);
					bais.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public final void unloadSounds() {
		for (int i = 0; i < 22; i++) {
			if (this.players[i] != null) {
				this.players[i].close();
				this.players[i] = null;
			}
		}
		GameScreen.releaseResource(287);
		GameScreen.releaseResource(288);
		GameScreen.releaseResource(292);
		GameScreen.releaseResource(279);
		GameScreen.releaseResource(280);
		GameScreen.releaseResource(281);
		GameScreen.releaseResource(282);
		GameScreen.releaseResource(283);
		GameScreen.releaseResource(284);
		GameScreen.releaseResource(285);
		GameScreen.releaseResource(286);
		GameScreen.releaseResource(289);
		GameScreen.releaseResource(290);
		GameScreen.releaseResource(291);
		GameScreen.releaseResource(293);
		GameScreen.releaseResource(294);
		GameScreen.releaseResource(295);
		GameScreen.releaseResource(296);
		GameScreen.releaseResource(297);
		GameScreen.releaseResource(298);
		GameScreen.releaseResource(299);
		GameScreen.releaseResource(300);
		reloadResources();
	}

	public final void playSound(int fx, boolean flag, int loopCount) {

		if (currentLevel == 0 && fx != 32 && fx != 33 || fx == -1) {
			return;
		}

		if (GameScreen.soundEnabled) {
			try {
				int slot = fx - 23;
				if (GameScreen.currentMusic != null && GameScreen.currentMusic.getState() == Player.STARTED) {
					GameScreen.currentMusic.stop();
				}
				stopMusic();
				GameScreen.currentMusic = players[slot];
				GameScreen.currentMusic.setLoopCount(loopCount);
				GameScreen.currentMusic.start();
			} catch (Exception e) {
			}
		}
	}

	public final void playSoundOnce(int fx, boolean flag) {
		try {
			playSound(fx, flag, 1);
		} catch (Exception ex) {
		}
	}

	public final void playSoundLooped(int fx, boolean flag, int loopCount) {
		if (fx == 36 || fx == 35 || fx == 33 || fx == 31 || fx == 27 || fx == 34) {
			startMusic(fx, flag, loopCount);
		} else
			playSound(fx, flag, loopCount);
	}

	public final void playSoundDefault(int fx, boolean flag) {
		if (fx == 36 || fx == 35 || fx == 33 || fx == 31 || fx == 27 || fx == 34) {
			playSoundSimple(fx, flag);
		} else
			playSoundOnce(fx, flag);
	}

	public final void playSoundSimple(int fx, boolean flag) {
		startMusic(fx, flag, 1);
	}

	public final void startMusic(int fx, boolean flag, int loopCount) {
		if (GameScreen.soundEnabled && fx != -1) {
			if (this.playerStarted) {
				return;
			}
			if (System.currentTimeMillis() - this.lastAudioTime < 10L) {
				return;
			}
			for (int k = 0; k < 22; k++) {
				if (this.players[k] != null && this.players[k].getState() == Player.STARTED) {
					return;
				}
			}
			stopMusic();

			if (resources[fx] != null) {
				int k = fx - 23;

				if (this.players[k] == null)
					try {
						ByteArrayInputStream bais = new ByteArrayInputStream(resources[fx]);
						this.players[k] = Manager.createPlayer(bais, "audio/midi");
						this.players[k].addPlayerListener(this);
						bais.close();
					} catch (Exception e) {
					}
				try {
					this.players[k].realize();
				} catch (Exception ex) {
					unloadSounds();
					if (currentLevel != -1)
						loadSoundBank(1);
					else
						loadSoundBank(0);
				}
				try {
					this.players[k].setLoopCount(loopCount);
					this.players[k].prefetch();
					this.players[k].start();
				} catch (Exception ex) {
					unloadSounds();
					if (currentLevel != -1)
						loadSoundBank(1);
					else {
						loadSoundBank(0);
					}
				}
			}
		}
	}

	public final void stopMusic() {

		if (currentLevel <= 0 && !GameScreen.transitioning) {
			return;
		}

		for (int fx = 0; fx < 22; fx++) {
			if (this.players[fx] != null) {
				try {
					this.players[fx].stop();
					this.players[fx].deallocate();
				} catch (Exception ex) {
					unloadSounds();
					if (currentLevel != -1)
						loadSoundBank(1);
					else
						loadSoundBank(0);
				}
			}
		}
	}

	public final void setLevel(int tileSet, int map) {
		this.viewOffsetX = 0;
		this.viewOffsetY = 0;
		this.mapIndex = map;
		this.tileSet = tileSet;

		this.levelWidth = (short) ((resources[this.mapIndex][4] & 255) * (resources[this.mapIndex][0] & 255));
		this.levelHeight = (short) ((resources[this.mapIndex][5] & 255) * (resources[this.mapIndex][1] & 255));
		this.tileColumns = (images[this.tileSet].getWidth() >> 3);

		this.cameraFollow = true;
		resetCache();
	}

	final byte tileType(int x, int y) {
		if (y >= -6 && x >= 0 && x < this.levelWidth) {
			if (y < 0)
				return 0;
			if (y >= this.levelHeight)
				return 1;
			return (byte) tileAt(mapIndex, x, y, 1);
		}
		return 1;
	}

	final int tileFrame(byte type, int frame) {
		if (type == 2)
			return resources[68][48 + frame] << 4;
		int i = (type - 4) % 6;
		return resources[68][8 * i + frame] << 4;
	}

	public final void resetCache() {
		this.cacheX = -1;
		this.cacheY = -1;
	}

	public final void allocCache(boolean allocate, int width, int height) {
		if (allocate) {
			if (this.offscreen == null) {
				this.offscreen = Image
						.createImage((width & 7) != 0 ? (width & 0xFFFFFFF8) + 8 : width + 8,
								(height & 7) != 0 ? (height & 0xFFFFFFF8) + 8 : height + 8);
				this.offscreenGraphics = this.offscreen.getGraphics();
				return;
			}
		} else {
			this.offscreenGraphics = null;
			this.offscreen = null;
		}
	}

	protected final void drawTiles(int left, int top, int right, int bottom, int cacheWidth, int cacheHeight) {
		int destY = top % cacheHeight;
		for (int y = top; y <= bottom; y += 8) {
			int destX = left % cacheWidth;
			for (int x = left; x <= right; x += 8) {
				int type = tileAt(this.mapIndex, x >> 3, y >> 3, 0);
				type &= 255;
				this.offscreenGraphics.setClip(destX, destY, 8, 8);

				this.offscreenGraphics.drawImage(GameScreen.images[this.tileSet],
						destX - (type % this.tileColumns << 3),
						destY - (type / this.tileColumns << 3), 20);
				destX += 8;
				if (destX >= cacheWidth)
					destX = 0;
			}

			destY += 8;
			if (destY >= cacheHeight) {
				destY = 0;
			}
		}
	}

	protected final void drawCachedTile(Graphics g, int srcX, int srcY, int width, int height, int x, int y) {
		g.setClip(x + this.viewOffsetX, y + this.viewOffsetY, width, height);

		g.drawImage(this.offscreen, x + this.viewOffsetX - srcX, y + this.viewOffsetY - srcY, 20);
	}

	protected final void drawScrollingMap(Graphics g, int width, int height) {
		int left = this.cameraX;
		int top = this.cameraY;
		int cacheWidth = this.offscreen.getWidth();
		int cacheHeight = this.offscreen.getHeight();
		int alignedLeft = left & 0xFFFFFFF8;
		int alignedTop = top & 0xFFFFFFF8;
		int alignedRight = left + cacheWidth - 8 & 0xFFFFFFF8;
		int alignedBottom = top + cacheHeight - 8 & 0xFFFFFFF8;
		if (this.cacheX < 0) {
			drawTiles(alignedLeft, alignedTop, alignedRight, alignedBottom, cacheWidth, cacheHeight);
			this.cacheX = alignedLeft;
			this.cacheY = alignedTop;
			this.cacheRight = alignedRight;
			this.cacheBottom = alignedBottom;
		} else {
			if (this.cacheX != alignedLeft) {
				int fromX = 0;
				int toX = 0;
				if (this.cacheX < alignedLeft) {
					fromX = this.cacheRight + 8;
					toX = alignedRight;
				} else {
					fromX = alignedLeft;
					toX = this.cacheX - 8;
				}
				drawTiles(fromX, alignedTop, toX, alignedBottom, cacheWidth, cacheHeight);
				this.cacheX = alignedLeft;
				this.cacheRight = alignedRight;
			}

			if (this.cacheY != alignedTop) {
				int fromY = 0;
				int toY = 0;
				if (this.cacheY < alignedTop) {
					fromY = this.cacheBottom + 8;
					toY = alignedBottom;
				} else {
					fromY = alignedTop;
					toY = this.cacheY - 8;
				}
				drawTiles(alignedLeft, fromY, alignedRight, toY, cacheWidth, cacheHeight);
				this.cacheY = alignedTop;
				this.cacheBottom = alignedBottom;
			}
		}
		int srcX = left % cacheWidth;
		int srcY = top % cacheHeight;
		int endX = (left + width) % cacheWidth;
		int endY = (top + height) % cacheHeight;
		if (endX > srcX)
			if (endY > srcY) {
				drawCachedTile(g, srcX, srcY, width, height, 0, 0);
			} else {
				drawCachedTile(g, srcX, srcY, width, height - endY, 0, 0);
				drawCachedTile(g, srcX, 0, width, endY, 0, height - endY);
			}
		else if (endY > srcY) {
			drawCachedTile(g, srcX, srcY, width - endX, height, 0, 0);
			drawCachedTile(g, 0, srcY, endX, height, width - endX, 0);
		} else {
			drawCachedTile(g, srcX, srcY, width - endX, height - endY, 0, 0);
			drawCachedTile(g, srcX, 0, width - endX, endY, 0, height - endY);
			drawCachedTile(g, 0, srcY, endX, height - endY, width - endX, 0);
			drawCachedTile(g, 0, 0, endX, endY, width - endX, height - endY);
		}
	}
}
