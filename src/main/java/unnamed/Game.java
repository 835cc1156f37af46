package unnamed;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The MIDlet's canvas and frame loop. Every other class reaches the shared state through these
 * statics: screen size, keys, random numbers, the singletons and the sprite and colour ids.
 */
public final class Game extends Canvas implements Runnable {
	/** Milliseconds per frame. */
	static final int FRAME_MILLIS = 50;
	static final int MODE_MENU = 0;
	static final int MODE_LOADING = 1;
	static final int MODE_BATTLE = 2;
	static final int MODE_MINI = 3;
	/** Waiting for the other phone of an online match. */
	static final int MODE_WAIT = 4;

	static int width;
	static int height;
	static final Random rng = new Random();

	static boolean upKey;
	static boolean downKey;
	static boolean leftKey;
	static boolean rightKey;
	static boolean fireKey;
	/** The pause soft key, while held. */
	static boolean menuKey;
	static boolean jumpKey;
	static boolean backJumpKey;
	static boolean switchKey;
	static boolean paused;
	/** Swaps the two soft keys: the pause key is then the left one. */
	static boolean keysSwapped;
	private static boolean hidden;
	/**
	 * Bit 1 << game action for each key pressed since the last frame; PAUSE_KEY for the pause soft
	 * key, OPTION_KEY for the other one.
	 */
	private static int pressedBits;
	private static int frameBits;
	static final int PAUSE_KEY = 10;
	static final int OPTION_KEY = 11;

	static Game instance;
	static Battle battle;
	static GameView view;
	static Units units;
	static Hero weapons;
	static Camera camera;
	static Particles particles;
	static Text text;
	static Menu menu;
	static Mission mission;
	static Builder builder;
	static Link link;
	static BaseCanvas[] miniGames;
	static BaseCanvas miniGame;
	/** Set once the mini-game's isReady has answered true; it is polled once a frame till then. */
	static boolean miniGameReady;
	static int mode = MODE_MENU;
	private static int teamsToLoad;
	volatile boolean running;
	/** The last frame of the paused mode, drawn under the pause menu. */
	private Image frozen;

	// Font ids are the colours the numbers and strings are drawn in.
	static int numberFont = 0xFFFFFF;
	static int smallFont = 0xFFFF00;
	static int timerFont = 0xFFFFFF;
	static int hintFont = 0xFFFFFF;
	static int textColor = 0xFFFFFF;
	static int font = 0xFFFFFF;
	static int digitFont = 0xFFFF00;
	static int sideColor0 = 0xFF4040;
	static int sideColor1 = 0x40FF40;
	static int sideColor2 = 0xFFFF40;
	static int sideColor3 = 0x40FFFF;

	// Only their lengths are read: one unit look, no sound.
	static int[] unitVariants = new int[1];
	static int[] hurtSounds = new int[1];
	static int[] hurtVoices = new int[1];

	/** Sprite sheets: file, frame width and frame height. A sprite id is the index here. */
	static final Object[][] ART = {
		{"object", new int[] {16, 16}}, {"unit_idle", new int[] {24, 24}}, {"unit_jump", new int[] {24, 24}},
		{"unit_backjump", new int[] {24, 24}}, {"unit_knock", new int[] {24, 24}}, {"unit_dying", new int[] {24, 24}},
		{"unit_celebrate", new int[] {24, 24}}, {"unit_teleport", new int[] {24, 24}}, {"unit_rope", new int[] {24, 24}},
		{"unit_jetpack", new int[] {24, 24}}, {"unit_punch", new int[] {24, 24}}, {"unit_drill", new int[] {24, 24}},
		{"unit_aim", new int[] {24, 24}}, {"grave", new int[] {16, 16}}, {"arrow", new int[] {16, 16}},
		{"bubble", new int[] {16, 16}}, {"emote", new int[] {16, 16}}, {"crosshair", new int[] {32, 32}},
		{"done", new int[] {16, 16}}, {"mine", new int[] {8, 8}}, {"mine_blink", new int[] {8, 8}},
		{"crate", new int[] {16, 16}}, {"parachute_crate", new int[] {16, 32}}, {"health_crate", new int[] {16, 16}},
		{"barrel", new int[] {16, 16}}, {"target", new int[] {16, 32}}, {"bonus_crate", new int[] {16, 16}},
		{"base", new int[] {32, 32}}, {"flag", new int[] {16, 32}}, {"bomb", new int[] {8, 8}},
		{"grenade", new int[] {8, 8}}, {"rocket", new int[] {8, 8}}, {"airstrike", new int[] {8, 8}},
		{"shot", new int[] {16, 8}}, {"cluster", new int[] {8, 8}}, {"cluster_part", new int[] {8, 8}},
		{"explosion", new int[] {64, 64}}, {"shadow", new int[] {16, 8}}, {"missile", new int[] {16, 16}},
		{"player", new int[] {16, 24}}, {"turret", new int[] {16, 16}}, {"enemy", new int[] {32, 16}},
		{"crash", new int[] {32, 32}}, {"fly", new int[] {16, 16}}, {"land", new int[] {16, 16}},
		{"pad", new int[] {32, 32}}, {"ship", new int[] {16, 16}}, {"launcher", new int[] {16, 16}},
		{"cursor", new int[] {16, 16}}, {"tank", new int[] {24, 24}}, {"icons", new int[] {28, 28}}};

	static int graveFrame = 13;
	static int arrowSprite = 14;
	static int bubbleSprite = 15;
	static int emoteSprite = 16;
	static int crosshairSprite = 17;
	static int doneIcon = 18;
	static int mineSprite = 19;
	static int mineBlinkSprite = 20;
	static int crateSprite = 21;
	static int parachuteCrateSprite = 22;
	static int healthCrateSprite = 23;
	static int barrelSprite = 24;
	static int targetSprite = 25;
	static int bonusCrateSprite = 26;
	static int baseSprite = 27;
	static int flagSprite = 28;
	static int bombSprite = 29;
	static int grenadeSprite = 30;
	static int rocketSprite = 31;
	static int airstrikeSprite = 32;
	static int shotSprite = 33;
	static int clusterSprite = 34;
	static int clusterPartSprite = 35;
	static int explosionSprite = 36;
	static int shadowSprites = 37;
	static int shotSprites = 33;
	static int missileSprite = 38;
	static int[] missileSprites = {38};
	static int blastSprites = 36;
	static int playerSprites = 39;
	static int[] turretSprites = {40, 40, 40};
	static int[] enemySprites = {41};
	static int[] crashSprites = {42};
	static int[] flySprites = {43};
	static int[] landSprites = {44};
	static int padSprite = 45;
	static int shipSprite = 46;
	static int[] barrelSprites = {47};
	static int cursorSprite = 48;
	static int[] tankSprites = {49};
	static int iconSprite = 50;
	static int[] idleFrames = {1, 1, 1, 1};
	static int[] jumpFrames = {2, 2, 2, 2};
	static int[] backJumpFrames = {3, 3, 3, 3};
	static int[] knockFrames = {4, 4, 4, 4};
	static int[] dyingFrames = {5, 5, 5, 5};
	static int[] celebrateFrames = {6, 6, 6, 6};
	static int[] teleportFrames = {7, 7, 7, 7};
	static int[] ropeFrames = {8, 8, 8, 8};
	static int[] jetpackFrames = {9, 9, 9, 9};
	static int[] punchFrames = {10, 10, 10, 10};
	static int[] drillFrames = {11, 11, 11, 11};
	static int[] weapon1Frames = {12, 12, 12, 12};
	static int[] weapon2Frames = weapon1Frames;
	static int[] weapon3Frames = weapon1Frames;
	static int[] weapon7Frames = weapon1Frames;
	static int[] weapon8Frames = weapon1Frames;
	static int[] weapon21Frames = weapon1Frames;
	static int[] weapon22Frames = weapon1Frames;

	public Game() {
		setFullScreenMode(true);
		width = getWidth();
		height = getHeight();
		instance = this;
	}

	/** Builds the trig tables, the singletons, sprites and strings. */
	void load() throws IOException {
		GameView.buildTrigTables();
		camera = new Camera();
		camera.sprites = new Sprite[ART.length];
		for (int i = 0; i < ART.length; i++) {
			int[] size = (int[]) ART[i][1];
			camera.sprites[i] = new Sprite(loadImage("/" + ART[i][0] + ".png"), size[0], size[1]);
		}
		particles = new Particles();
		text = new Text("/strings.txt");
		menu = new Menu();
		mission = new Mission();
		builder = new Builder();
		weapons = new Hero();
		units = new Units();
		battle = new Battle();
		view = new GameView();
		view.waterImage = loadImage("/water.png");
		// Registers the particle types, which the mini-games use too.
		view.prepareRound();
		miniGames = new BaseCanvas[] {new CannonGame(), new LandscapeScene(), new BattleScreen()};
	}

	static Image loadImage(String name) throws IOException {
		return Image.createImage(name);
	}

	/** 0..n-1, and 0 for n <= 0. */
	static int random(int n) {
		return n <= 0 ? 0 : rng.nextInt(n);
	}

	/** True once after the canvas was hidden. */
	static boolean menuRequested() {
		boolean was = hidden;
		hidden = false;
		return was;
	}

	/** The result view takes its menu while the pause soft key is held. */
	static boolean menuActive() {
		return menuKey;
	}

	/** True in the frame after fire or the labelled soft key was pressed. */
	static boolean isConfirmed() {
		return pressed(FIRE) || pressed(PAUSE_KEY);
	}

	/** True in the frame after the key of a game action (or PAUSE_KEY) was pressed. */
	static boolean pressed(int action) {
		return (frameBits & 1 << action) != 0;
	}

	static boolean turnExpired() {
		return battle.remainingSeconds() < 0;
	}

	/** Starts a match, on the map already chosen or a random one: the level loader runs first. */
	static void startBattle(int teams, boolean chosenMap) {
		// A new view for the match keeps the water strip and the particle types, registered once.
		GameView last = view;
		battle = new Battle();
		view = new GameView();
		view.waterImage = last.waterImage;
		view.particlesCreated = last.particlesCreated;
		units = new Units();
		weapons = new Hero();
		if (!chosenMap) {
			mission.settings = new int[Mission.SETTINGS];
			GameView.mapLayout = random(8);
		}
		battle.init(teams, 4, 0, 0, 0, 0);
		Battle.turnPhase = 0;
		Hero.resetAmmo();
		view.loadStep = 0;
		view.quickLoad = false;
		teamsToLoad = teams;
		paused = false;
		mode = MODE_LOADING;
	}

	/** The rest of a match's start, once the map is built. */
	static void beginBattle() {
		view.prepareRound();
		for (int side = 0; side < teamsToLoad; side++) {
			battle.updateSide(side, side != 0 && !view.online);
		}
		view.initDust();
		battle.startTimer(60);
		view.setTilt(random(200) - 100);
		view.cameraMode = 1;
		battle.curSide = teamsToLoad - 1;
		battle.nextTurn();
		mode = MODE_BATTLE;
	}

	static void startMiniGame(int index, boolean altMode) {
		miniGame = miniGames[index];
		miniGameReady = false;
		paused = false;
		miniGame.start(altMode);
		mode = MODE_MINI;
	}

	static void showMainMenu() {
		paused = false;
		mode = MODE_MENU;
		if (link != null) {
			link.close();
			link = null;
		}
	}

	/** One frame: the current mode's update. */
	void tick() {
		frameBits = pressedBits;
		pressedBits = 0;
		switch (mode) {
		case MODE_MENU:
			menu.updateMain();
			break;
		case MODE_LOADING:
			if (view.loadNextStep()) {
				beginBattle();
			}
			break;
		case MODE_BATTLE:
			if (view.online) {
				link.update();
			}
			if (view.online && link.waiting()) {
				break;
			}
			if (paused) {
				menu.updatePause();
			} else {
				weapons.updateMenu();
				view.update();
			}
			break;
		case MODE_WAIT:
			if (link.layout >= 0) {
				mission.startLinked();
			} else if (pressed(PAUSE_KEY) || link.closed) {
				showMainMenu();
			}
			break;
		case MODE_MINI:
			if (paused) {
				menu.updatePause();
			} else {
				if (!miniGameReady) {
					miniGameReady = miniGame.isReady();
				}
				if (miniGameReady) {
					miniGame.update();
				}
			}
			break;
		default:
			break;
		}
	}

	/** The paint: the current mode, frozen as it was under the pause menu. */
	public void paint(Graphics g) {
		if (!paused) {
			frozen = null;
			paintMode(g);
			return;
		}
		if (frozen == null) {
			frozen = Image.createImage(width, height);
			paintMode(frozen.getGraphics());
		}
		g.drawImage(frozen, 0, 0, Graphics.TOP | Graphics.LEFT);
		menu.paintPause(g);
	}

	private void paintMode(Graphics g) {
		Camera.buffer = g;
		g.setClip(0, 0, width, height);
		switch (mode) {
		case MODE_MENU:
			menu.paintMain(g);
			break;
		case MODE_LOADING:
			menu.paintLoading(g, view.loadStep, 20);
			break;
		case MODE_WAIT:
			menu.paintLoading(g, 0, 20);
			text.draw(g, 30, width >> 1, (height >> 1) + 16, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);
			break;
		case MODE_BATTLE:
			view.paint(g);
			break;
		case MODE_MINI:
			if (!miniGameReady) {
				menu.paintLoading(g, view.loadStep, 20);
				break;
			}
			miniGame.paint(g);
			break;
		default:
			break;
		}
	}

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			try {
				tick();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			repaint();
			serviceRepaints();
			long rest = FRAME_MILLIS - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 5 ? rest : 5);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	protected void hideNotify() {
		hidden = true;
	}

	protected void keyPressed(int keyCode) {
		setKey(keyCode, true);
	}

	protected void keyReleased(int keyCode) {
		setKey(keyCode, false);
	}

	void setKey(int keyCode, boolean down) {
		boolean pauseKey = keyCode == (keysSwapped ? -6 : -7);
		if (pauseKey) {
			menuKey = down;
		} else if (down && (keyCode == -6 || keyCode == -7)) {
			pressedBits |= 1 << OPTION_KEY;
		}
		switch (keyCode) {
		case KEY_NUM1:
		case KEY_POUND:
			jumpKey = down;
			break;
		case KEY_NUM3:
		case KEY_STAR:
			backJumpKey = down;
			break;
		case KEY_NUM0:
			switchKey = down;
			break;
		default:
			int action = keyCode == -6 || keyCode == -7 ? 0 : getActionSafe(keyCode);
			switch (action) {
			case UP:
				upKey = down;
				break;
			case DOWN:
				downKey = down;
				break;
			case LEFT:
				leftKey = down;
				break;
			case RIGHT:
				rightKey = down;
				break;
			case FIRE:
				fireKey = down;
				break;
			default:
				break;
			}
			if (down) {
				pressedBits |= 1 << action;
			}
			break;
		}
		if (down && pauseKey) {
			pressedBits |= 1 << PAUSE_KEY;
		}
	}

	private int getActionSafe(int keyCode) {
		try {
			return getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}
}
