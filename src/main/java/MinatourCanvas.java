/*
 * Runs a tile-map dungeon game with battles on a 128×128 Nokia full-screen canvas. A background
 * thread repeats a frame of at least 150 ms. Key bits gathered by keyPressed and keyReleased are
 * filtered, and updateState acts on them for the current screen number. renderScreen then draws
 * with the Graphics object that the latest paint call stored, and repaint and serviceRepaints
 * follow. On the map, input only proposes a cell in tileX/tileY. drawMap then has updateCamera and
 * triggerTileEvent block it, consume a pickup, scroll the view, start a battle, change stage or
 * commit it. Battles are timed by three CountdownTimers, and progress is kept in the record store
 * named Minatour.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The screen number chooses behaviour in both updateState and renderScreen: 0 map, 1 battle, 2
 * shop, 3 experience shop, 4 level picker, 5 monster list, 6 gold upgrades, 7 item shop, 9 title,
 * 10 help, 11 screen 11's text, 14, 16 and 17 dialogs, 15 and 18 scrolling text, 30 splash. The
 * image loaders drop most sheets the new screen does not draw and load the ones it does.
 */
public final class MinatourCanvas extends FullCanvas implements Runnable {
	/**
	 * This is the candidate hero cell in view coordinates. updateState moves it one step away from
	 * the committed MapConfig.heroViewX/Y, and the tile event handling either commits it or leaves
	 * it. It is copied back from the committed cell at the start of every map frame.
	 */
	int tileY;
	int tileX;
	/**
	 * This is the map cell shown at the top-left of the view. A view cell (x, y) has map index (y
	 * + viewY) * mapWidth + viewX + x, as tileAt and clearHeroTile compute it.
	 */
	int viewX;
	int viewY;
	PlayerStats stats;
	MapConfig map;
	Monster monster;
	DataLoader data;
	CountdownTimer playerEffect;
	CountdownTimer enemyEffect;
	CountdownTimer magicEffect;
	Viewport viewport;
	/**
	 * There is one row per map cell in row-major order. Column 0 is the tile id: 0 for empty,
	 * negative for a monster of type -id. Columns 1 and 2 are pixel offsets added when the tile is
	 * drawn inside its 24-pixel cell.
	 */
	byte tiles[][];
	/**
	 * Each of the 20 stages has a snapshot of its cells whose ids isSpecialTile accepts. A
	 * snapshot holds up to 60 pairs of an encoded cell index and a tile id, and an id of 0 marks
	 * an unused pair.
	 */
	byte savedTiles[][][] = new byte[20][60][2];
	/**
	 * This holds the view offset as the last step left it. hasMoved compares it with viewX/viewY
	 * to tell a scroll from a hero step, and the difference sets moveDirection.
	 */
	int prevViewX;
	int prevViewY;
	/**
	 * The walk cycles hold sprite ids that index spriteFrames. Each next() call advances a cycle,
	 * so a cycle read twice in one frame skips a frame.
	 */
	CyclicArrayIterator walkFrontAnim;
	CyclicArrayIterator walkLeftAnim;
	CyclicArrayIterator walkBackAnim;
	/**
	 * Monster types 1 to 11 each cycle through their own sprite ids. nextMonsterFrame picks the
	 * cycle by type, and advanceMonsterFrames steps every one of them once per unpaused map frame.
	 */
	CyclicArrayIterator monsterAnim1;
	CyclicArrayIterator monsterAnim2;
	CyclicArrayIterator monsterAnim3;
	CyclicArrayIterator monsterAnim4;
	CyclicArrayIterator monsterAnim5;
	CyclicArrayIterator monsterAnim6;
	CyclicArrayIterator monsterAnim7;
	CyclicArrayIterator monsterAnim8;
	CyclicArrayIterator monsterAnim9;
	CyclicArrayIterator monsterAnim10;
	CyclicArrayIterator monsterAnim11;
	/**
	 * Both cycles run 0, 1, 2, 1. drawMap uses them as the vertical offset of tiles 54 and 57, so
	 * those cells bob by up to 2 pixels.
	 */
	CyclicArrayIterator tileAnimA;
	CyclicArrayIterator tileAnimB;
	CyclicArrayIterator iceAnim;
	/**
	 * The effect cycles yield row numbers into effectFrames. The fire cycle repeats row 3, and
	 * drawBattle draws that first frame at two different heights.
	 */
	CyclicArrayIterator fireAnim;
	CyclicArrayIterator lightningAnim;
	CyclicArrayIterator heroRushAnim;
	/**
	 * This cycle alternates -2 and 1 as a horizontal shake. The hero's hit animation ends on a
	 * frame that yields 1.
	 */
	CyclicArrayIterator recoilAnim;
	/**
	 * Its values are subtracted from the x of the three vs slices drawn in drawBattle, shifting
	 * which part of the sheet each slice shows.
	 */
	CyclicArrayIterator shakeAnim;
	CyclicArrayIterator winAnim;
	CyclicArrayIterator defeatAnim;
	CyclicArrayIterator sideAnim;
	/**
	 * The canvas starts on screen 30, the splash sequence.
	 */
	int screen = 30;
	int encounterId;
	/**
	 * These flags are rebuilt every frame on screen 1 from the filtered input. left is key 1,
	 * right is key 3, and fire is key 2 or up. handleBattleInput turns them into a charge, a dodge
	 * and a spell.
	 */
	private boolean leftHeld;
	private boolean rightHeld;
	private boolean fireHeld;
	/**
	 * lastKey holds the raw key bits of the previous battle frame. isNewKeyPress compares keyCode
	 * with it, so a key held down triggers a battle action only once.
	 */
	int lastKey;
	/**
	 * chargeReady is set by a press inside the hero timer's window. The next hero strike then
	 * doubles attack, or kills outright under ice magic, and clears it.
	 */
	boolean chargeReady;
	/**
	 * dodgeReady is set by a press inside the enemy timer's window. The next enemy strike is then
	 * avoided, and the flag is cleared.
	 */
	boolean dodgeReady;
	/**
	 * magicType is the spell shown on the monster side: 0 none, 1 ice, 2 fire, 3 lightning. Fire
	 * and lightning reset it when their animation reaches its last row. Ice resets it after more
	 * than three hero strikes.
	 */
	int magicType;
	/**
	 * pendingMagic is the spell whose damage is still to land when the magic timer fires. Fire
	 * takes a quarter of the monster's HP and lightning takes half; ice deals nothing at that
	 * point.
	 */
	int pendingMagic;
	RandomSource rng;
	/**
	 * Each row pairs a tile id with an event code. updateCamera finds the row for the cell being
	 * stepped on, and triggerTileEvent acts on its code.
	 */
	byte monsterTable[][];
	int menuIndex;
	int shopIndex;
	/**
	 * Facing is 1 down, 2 left, 3 up or 4 right, as the direction cases in updateState set it.
	 * moveDirection uses the same codes.
	 */
	int facing = 1;
	Image numberBlack;
	Image numberWhite;
	Image mainSprites;
	/**
	 * Bit n stands for key bit n from keyToBit. pressedKeys collects the presses since the last
	 * frame, and heldKeys the keys still down.
	 */
	int pressedKeys;
	int heldKeys;
	int keyCode;
	Image[] tileImages;
	short[][] spriteFrames;
	/**
	 * spriteIndex is the hero's current sprite id into spriteFrames. drawMap reads its source
	 * offset and applies 1-pixel adjustments to ids 47 to 52.
	 */
	int spriteIndex = 67;
	long frameStart;
	long frameTime;
	boolean exiting;
	/**
	 * These count the frames left in the two slide animations: slideY for the hero moving inside
	 * the view, slideX for the map scrolling. Each is set to 3 and decremented at the start of
	 * every unpaused drawMap after updateCamera. The pixel shift of 8 × count is therefore 16,
	 * then 8, then 0.
	 */
	int slideY;
	int slideX;
	/**
	 * moveDirection is the direction of the last scroll, in the facing codes. It picks which way
	 * drawMap offsets the tiles while slideX runs.
	 */
	int moveDirection;
	Image titleLogo;
	Image manImage;
	Image vsImage;
	Image actionImage;
	Image effectsImage;
	Image heroPortrait;
	byte[][] uiRects1;
	byte[][] uiRects2;
	byte[][] menuRects;
	Image m1Image;
	Image m3Image;
	Image m2Image;
	Image bossImage;
	Image bossImage2;
	/**
	 * A stage is marked here when enterLevel leaves it. The mark decides whether that stage's
	 * saved tiles are restored on return, and which stage numbers the level picker lists.
	 */
	boolean levelCleared[] = new boolean[20];
	int repeatCount;
	short[][] effectFrames;
	boolean iceShowing;
	boolean heroEntering;
	boolean enemyDodging;
	boolean enemyHitting;
	int dodgeFrames;
	int introFrames;
	int effectFrame;
	/**
	 * For each stage this picks the monster sheet that loadMainImages loads: 1 for m1, 2 for m2, 3
	 * for m3. Stage 20 loads the boss sheets instead.
	 */
	short[] monsterKinds = { 1, 3, 1, 1, 1, 2, 3, 2, 2, 3, 2, 2, 3, 3, 3, 3, 3,
			3, 3, 1 };
	/**
	 * When set, the next drawMonsterList rebuilds monsterList from the current map and then clears
	 * it.
	 */
	boolean needMonsterList;
	short[] monsterList;
	int pageCount;
	int pageIndex;
	int hitCount;
	/**
	 * Entry n - 1 holds the current sprite id of monster type n, so every map tile of that type
	 * shows the same frame.
	 */
	short[] monsterFrames = new short[11];
	boolean cursorBlink;
	String message;
	boolean victory;
	boolean victoryDone;
	/**
	 * pageMax is the number of title menu entries: 5 when a save exists, because a continue entry
	 * is added, and 4 when none does.
	 */
	short pageMax = 4;
	boolean hasSave;
	int dialogPage = 0;
	/**
	 * In inputMode 1 this is true while no key is down, so the next press passes at once and
	 * resets the repeat counter.
	 */
	boolean keyRepeatArmed = true;
	/**
	 * textY is the top y of the scrolling text on screens 15 and 18. It starts at 130, just below
	 * the 128-pixel screen, and drops 1 pixel per frame.
	 */
	int textY = 130;
	/**
	 * There is one row per page of the intro dialog. Column 0 puts the box at the top (1) or at y
	 * 90 (2). Column 1 is how many characters of the scene text that page shows.
	 */
	byte[][] dialogLines = { { 1, 19 }, { 1, 6 }, { 1, 19 }, { 1, 18 },
			{ 1, 9 }, { 2, 18 }, { 2, 17 }, { 1, 18 }, { 1, 18 }, { 1, 10 },
			{ 2, 18 }, { 2, 8 }, { 1, 8 }, { 2, 19 }, { 2, 17 }, { 2, 5 },
			{ 1, 7 }, { 2, 18 }, { 2, 18 }, { 2, 16 }, { 1, 7 } };
	/**
	 * dialogOffset is where the current page's text starts in message: the sum of column 1 over
	 * the earlier pages.
	 */
	int dialogOffset;
	byte[][] infoRects;
	/**
	 * While messagePending is set, drawTopBar shows message in a box and counts messageTimer up
	 * each frame. The box closes after the count passes 10.
	 */
	boolean messagePending;
	int messageTimer;
	boolean redrawPending;
	/**
	 * justArrived is set after arriving on a map. The first step check then does not animate the
	 * view jump made by centerViewport as a scroll.
	 */
	boolean justArrived = true;
	boolean gameOver;
	int savedMenuIndex;
	boolean menuOpen;
	boolean inspectMode;
	/**
	 * saveProgress counts the save steps in drawTopBar. Values 1 and 2 only let the message show,
	 * and the next frame performs the write.
	 */
	byte saveProgress;
	boolean paused;
	/**
	 * This gives the facing on arrival at each stage. Column 0 applies when coming from a lower
	 * stage number and column 1 when coming from a higher one.
	 */
	byte directionTable[][] = { { 1, 1 }, { 3, 1 }, { 3, 3 }, { 4, 2 },
			{ 1, 3 }, { 3, 4 }, { 3, 3 }, { 3, 1 }, { 1, 2 }, { 4, 2 },
			{ 4, 1 }, { 4, 2 }, { 4, 2 }, { 4, 2 }, { 4, 4 }, { 1, 1 },
			{ 4, 4 }, { 3, 1 }, { 4, 4 }, { 3, 3 } };
	private Image splashImage;
	private Image splashImage2;
	private int splashStep;
	private Graphics graphics;
	/**
	 * keyPending is set by every keyPressed and consumed by filterKeyRepeat in inputMode 2. That
	 * mode therefore passes one frame of input per press.
	 */
	boolean keyPending;
	/**
	 * inputMode 1 lets a held key repeat after a short delay; the map and the intro dialog use it.
	 * inputMode 2 passes one action per press; the menus use it.
	 */
	int inputMode = 2;
	Thread gameThread;
	/**
	 * firstFrame makes drawDialogPage drop all key bits once. The press that started the dialog
	 * then does not also turn its first page.
	 */
	boolean firstFrame = true;

	/**
	 * Starts on splash screen 30. The start cell is copied before centerViewport because it reads
	 * and shifts MapConfig.heroViewX/Y.
	 */
	public MinatourCanvas() {
		this.stats = new PlayerStats();
		this.data = new DataLoader();
		this.map = new MapConfig();
		this.tiles = this.data.getMap(1);
		MapConfig.heroViewX = MapConfig.entryX;
		MapConfig.heroViewY = MapConfig.entryY;
		this.viewport = new Viewport();
		this.centerViewport();
		this.tileX = MapConfig.heroViewX;
		this.tileY = MapConfig.heroViewY;
		this.prevViewX = 0;
		this.prevViewY = 0;
		// The ids here index spriteFrames. Each walk cycle alternates its first id with two
		// others.
		this.walkFrontAnim = new CyclicArrayIterator(new int[] { 0x2c, 0x2f,
				0x2c, 0x32 });
		this.walkLeftAnim = new CyclicArrayIterator(new int[] { 0x2e, 0x31,
				0x2e, 0x34 });
		this.walkBackAnim = new CyclicArrayIterator(new int[] { 0x2d, 0x30,
				0x2d, 0x33 });
		this.monsterAnim1 = new CyclicArrayIterator(new int[] { 0x35, 0x38 });
		this.monsterAnim2 = new CyclicArrayIterator(new int[] { 0x36, 0x36 });
		this.monsterAnim3 = new CyclicArrayIterator(new int[] { 0x37, 0x3a });
		this.monsterAnim4 = new CyclicArrayIterator(new int[] { 0x39, 0x39 });
		this.monsterAnim5 = new CyclicArrayIterator(new int[] { 0x3b, 0x3e });
		this.monsterAnim6 = new CyclicArrayIterator(new int[] { 0x3c, 0x3f });
		this.monsterAnim7 = new CyclicArrayIterator(new int[] { 0x3d, 0x40 });
		this.monsterAnim8 = new CyclicArrayIterator(new int[] { 0x41, 0x44 });
		this.monsterAnim9 = new CyclicArrayIterator(new int[] { 0x42, 0x45 });
		this.monsterAnim10 = new CyclicArrayIterator(new int[] { 0x43, 0x46 });
		this.monsterAnim11 = new CyclicArrayIterator(new int[] { 0x47, 0x48,
				0x49 });
		this.defeatAnim = new CyclicArrayIterator(new int[] { 1, 2, 3, 4 });
		this.iceAnim = new CyclicArrayIterator(new int[] { 0, 1, 2 });
		this.fireAnim = new CyclicArrayIterator(new int[] { 3, 3, 4, 5, 6 });
		this.lightningAnim = new CyclicArrayIterator(new int[] { 7, 8, 9, 10 });
		this.heroRushAnim = new CyclicArrayIterator(new int[] { 0, 1 });
		this.recoilAnim = new CyclicArrayIterator(new int[] { -2, 1 });
		this.shakeAnim = new CyclicArrayIterator(new int[] { 19, 29, 39 });
		this.winAnim = new CyclicArrayIterator(new int[] { -2, 10, 26, 41,
				61 });
		this.tileAnimA = new CyclicArrayIterator(new int[] { 0, 1, 2, 1 });
		this.tileAnimB = new CyclicArrayIterator(new int[] { 0, 1, 2, 1 });
		this.sideAnim = new CyclicArrayIterator(new int[] { 0, 3, 6 });
		this.rng = new RandomSource();
		// This table must hold at least one row. updateCamera uses its last row when no row
		// matches the tile.
		this.monsterTable = this.data.loadAwards();
		this.spriteFrames = this.data.loadPicInfoArray();
		// These are the three battle timers: hero strike, enemy strike and magic. triggerTileEvent
		// and drawBattle restart them with values from rng.
		this.playerEffect = new CountdownTimer(15, false, 1);
		this.enemyEffect = new CountdownTimer(5, false, 1);
		this.magicEffect = new CountdownTimer(15, false, 2);
		this.menuIndex = 1;
		// message first holds the prelude text that screen 15 scrolls after the splash.
		this.message = this.data.loadPrelude();
		this.loadTitleImages();
		this.infoRects = this.data.loadMsgBoxArray();
		this.menuRects = this.data.loadMainArray();
		// hasSave decides whether the title menu shows the continue entry.
		this.hasSave = hasSaveRecord();
	}

	/**
	 * resetGame starts a new game. It frees the map and battle sheets, marks every stage
	 * unvisited, loads stage 1 with the hero at its entry and the view re-centred, and replaces
	 * the stats. savedTiles is left as it is, but an unvisited stage is never restored by
	 * enterLevel.
	 */
	private void resetGame() {
		this.loadTitleImages();
		for (int i = 0; i < this.levelCleared.length; ++i) {
			this.levelCleared[i] = false;
		}
		this.map.setStage(1);
		this.tiles = this.data.getMap(1);
		MapConfig.heroViewX = MapConfig.entryX;
		MapConfig.heroViewY = MapConfig.entryY;
		this.viewX = 0;
		this.viewY = 0;
		this.facing = 1;
		// viewX/viewY must be zero before centerViewport, which only moves the view forward from
		// where it stands.
		this.centerViewport();
		this.tileX = MapConfig.heroViewX;
		this.tileY = MapConfig.heroViewY;
		this.prevViewX = 0;
		this.prevViewY = 0;
		this.menuIndex = 1;
		this.inspectMode = false;
		this.justArrived = true;
		this.stats = null;
		this.stats = new PlayerStats();
	}

	/**
	 * start begins the frame loop. Later calls do nothing while gameThread is set.
	 */
	public final void start() {
		if (this.gameThread == null) {
			this.gameThread = new Thread(this);
			this.gameThread.start();
		}
	}

	/**
	 * keyToBit maps device key codes to bit numbers. The arrows (-1 to -4) share bits with keys 2,
	 * 4, 6 and 8, and -6 and -7 get bits 13 and 14. The masks tested elsewhere are therefore 4 up,
	 * 16 left, 64 right, 256 down, 32 for key 5, and 8192 and 16384 for -6 and -7. Any other key
	 * gets bit 0, mask 1, which no screen handles.
	 */
	private static int keyToBit(final int key) {
		// key code mapping to internal bit
		int bit = 0;
		switch (key) {
			case -1:
			case KEY_NUM2:
				bit = 2;
				break;
			case -3:
			case KEY_NUM4:
				bit = 4;
				break;
			case 20:
			case KEY_NUM5:
				bit = 5;
				break;
			case -4:
			case KEY_NUM6:
				bit = 6;
				break;
			case -2:
			case KEY_NUM8:
				bit = 8;
				break;
			case KEY_NUM1:
				bit = 1;
				break;
			case KEY_NUM3:
				bit = 3;
				break;
			case KEY_NUM7:
				bit = 7;
				break;
			case KEY_NUM9:
				bit = 9;
				break;
			case KEY_NUM0:
				bit = 10;
				break;
			case KEY_STAR:
				bit = 11;
				break;
			case KEY_POUND:
				bit = 12;
				break;
			case -6:
				bit = 13;
				break;
			case -7:
				bit = 14;
				break;
		}
		return bit;
	}

	/**
	 * takePressedKeys hands over this frame's bits and seeds the next frame with the keys still
	 * held. A tap that ends between frames is still seen once, and a held key is seen every frame.
	 */
	private int takePressedKeys() {
		final int keys = this.pressedKeys;
		this.pressedKeys = this.heldKeys;
		return keys;
	}

	protected final void keyPressed(final int key) {
		this.pressedKeys |= 1 << keyToBit(key);
		this.heldKeys |= 1 << keyToBit(key);
		// keyPending lets inputMode 2 pass a single frame of input for this press.
		this.keyPending = true;
	}

	protected final void keyReleased(final int key) {
		// Only the held bit is cleared. A press already recorded in pressedKeys is still reported
		// on the next frame.
		this.heldKeys &= ~(1 << keyToBit(key));
	}

	/**
	 * No new step starts while either slide is still counting down, so each step finishes its
	 * animation first.
	 */
	private boolean canMove() {
		if (this.slideY > 0 || this.slideX > 0) {
			return false;
		}
		return true;
	}

	/**
	 * In mode 1 the first frame of a press passes and arms the repeat counter. The next two held
	 * frames are dropped (repeatCount 0 and 1), and then every frame passes, one step per 150 ms.
	 * Title screen 9 never repeats. In mode 2 the bits pass only on the first frame after a
	 * keyPressed.
	 */
	private int filterKeyRepeat(int input) {
		if (this.inputMode == 1) {
			if (input == 0) {
				this.keyRepeatArmed = true;
			} else if (this.keyRepeatArmed) {
				this.repeatCount = 0;
				this.keyRepeatArmed = false;
			} else if (this.screen == 9) {
				input = 0;
			} else {
				if (this.repeatCount <= 1) {
					input = 0;
				}
				++this.repeatCount;
			}
		} else if (this.inputMode == 2) {
			if (this.keyPending) {
				this.keyPending = false;
			} else {
				input = 0;
			}
		}
		return input;
	}

	/**
	 * updateState reads the key bits once per frame and acts on them for the current screen. The
	 * cases match exact masks, so two keys pressed together produce no action.
	 */
	private void updateState() {
		final int key = this.takePressedKeys();
		this.keyCode = key;
		int input = this.filterKeyRepeat(key);
		switch (this.screen) {
			case 0:
				// While paused, only the two extra keys reach the map logic: one resumes, the
				// other returns to the title.
				if (this.paused && input != 8192 && input != 16384) {
					return;
				}
				// The candidate is re-synced to the committed cell before the direction keys move
				// it one cell. A step the tile events refused therefore never builds up.
				this.tileX = MapConfig.heroViewX;
				this.tileY = MapConfig.heroViewY;
				switch (input) {
					// Key 5 on the map only closes the minimap.
					case 32: {
						if (this.inspectMode) {
							this.inspectMode = false;
							break;
						}
						break;
					}
					case 16: {
						if (this.tileX >= 1 && this.canMove()) {
							--this.tileX;
							this.facing = 2;
							break;
						}
						break;
					}
					case 64: {
						if (this.tileX < MapConfig.mapWidth - 1 && this.canMove()) {
							++this.tileX;
							this.facing = 4;
							break;
						}
						break;
					}
					case 4: {
						if (this.tileY >= 1 && this.canMove()) {
							--this.tileY;
							this.facing = 3;
							break;
						}
						break;
					}
					case 256: {
						if (this.tileY < MapConfig.mapHeight - 1 && this.canMove()) {
							++this.tileY;
							this.facing = 1;
							break;
						}
						break;
					}
					case 8192: {
						if (this.paused) {
							this.paused = false;
							break;
						}
						this.paused = true;
						break;
					}
					// When paused this quits to a fresh title screen; otherwise it toggles the
					// minimap drawn by drawMinimap.
					case 16384: {
						if (this.paused) {
							this.paused = false;
							this.screen = 9;
							this.resetGame();
							break;
						}
						if (this.inspectMode) {
							this.inspectMode = false;
							break;
						}
						this.inspectMode = true;
						break;
					}
					// '1' opens the level picker if hasWings; '3' opens the monster list if
					// hasMonsterBook.
					case 2: {
						if (this.stats.hasWings) {
							this.menuIndex = 1;
							this.screen = 4;
							this.inputMode = 2;
							break;
						}
						break;
					}
					case 8: {
						if (this.stats.hasMonsterBook) {
							this.loadMonsterListImages();
							this.pageIndex = 1;
							this.needMonsterList = true;
							this.screen = 5;
							break;
						}
						break;
					}
				}
				break;
			case 1: {
				this.leftHeld = false;
				this.rightHeld = false;
				this.fireHeld = false;
				switch (input) {
					case 2: {
						this.leftHeld = true;
						break;
					}
					case 8: {
						this.rightHeld = true;
						break;
					}
					case 4: {
						this.fireHeld = true;
						break;
					}
				}
				break;
			}
			// The shop has four entries, and shopIndex is clamped to 1–4 rather than wrapping.
			case 2: {
				switch (input) {
					case 4: {
						this.shopIndex = Math.max(this.shopIndex - 1, 1);
						break;
					}
					case 256: {
						this.shopIndex = Math.min(this.shopIndex + 1, 4);
						break;
					}
					case 16384: {
						this.screen = 0;
						this.loadMainImages();
						this.inputMode = 1;
						break;
					}
					case 32: {
						switch (this.shopIndex) {
							case 1: {
								this.menuIndex = 1;
								this.screen = 6;
								break;
							}
							case 2: {
								this.menuIndex = 1;
								this.screen = 7;
								break;
							}
							case 3: {
								// Saving is deferred. The map screen shows the message while
								// drawTopBar advances saveProgress, and the record store is
								// written a couple of frames later.
								this.saveProgress = 1;
								this.screen = 0;
								this.messagePending = true;
								this.message = "\u5b58\u50a8\u4e2d";
								this.loadMainImages();
								this.inputMode = 1;
								break;
							}
							case 4: {
								this.screen = 0;
								this.loadMainImages();
								this.inputMode = 1;
								break;
							}
						}
						break;
					}
				}
				break;
			}
			// Each entry checks and then spends experience before raising the stat; an
			// unaffordable choice does nothing. Entry 5 returns to the map.
			case 3: {
				switch (input) {
					case 4: {
						this.menuIndex = Math.max(this.menuIndex - 1, 1);
						break;
					}
					case 256: {
						this.menuIndex = Math.min(this.menuIndex + 1, 5);
						break;
					}
					case 32: {
						switch (this.menuIndex) {
							case 1: {
								if (this.stats.exp >= 50) {
									this.stats.spendExp(50);
									this.stats.addAttack(15);
									break;
								}
								break;
							}
							case 2: {
								if (this.stats.exp >= 50) {
									this.stats.spendExp(50);
									this.stats.addDefense(15);
									break;
								}
								break;
							}
							case 3: {
								if (this.stats.exp >= 50) {
									this.stats.spendExp(50);
									this.stats.addHp(800);
									break;
								}
								break;
							}
							case 4: {
								if (this.stats.exp >= 250) {
									this.stats.spendExp(250);
									this.stats.levelUp(1);
									break;
								}
								break;
							}
							case 5: {
								this.screen = 0;
								this.loadMainImages();
								this.inputMode = 1;
								break;
							}
						}
						break;
					}
				}
				break;
			}
			// The picker holds entries 1–20. Left and right jump 5 with wrap-around: 18 + 5 = 23
			// becomes 3, and 2 − 5 = −3 becomes 17.
			case 4: {
				switch (input) {
					case 64: {
						final int next = this.menuIndex + 5;
						this.menuIndex = (next > 20) ? next - 20 : next;
						break;
					}
					case 16: {
						final int next = this.menuIndex - 5;
						this.menuIndex = (next < 1) ? next + 20 : next;
						break;
					}
					case 32: {
						// The map sheets are freed first, so loadMainImages reloads them,
						// including the ground sheet that depends on the stage number.
						this.releaseBattleImages();
						this.enterLevel(this.map.getStage(), this.menuIndex);
						this.screen = 0;
						this.loadMainImages();
						this.justArrived = true;
						this.tileX = MapConfig.heroViewX;
						this.tileY = MapConfig.heroViewY;
						this.inputMode = 1;
						break;
					}
					case 4: {
						this.menuIndex = Math.max(this.menuIndex - 1, 1);
						break;
					}
					case 256: {
						this.menuIndex = Math.min(this.menuIndex + 1, 20);
						break;
					}
					case 16384: {
						this.screen = 0;
						this.inputMode = 1;
						break;
					}
				}
				break;
			}
			// Any direction advances one page and wraps to page 1 after pageCount. Key 5 or key 3
			// closes the list and drops it.
			case 5: {
				switch (input) {
					case 32:
					case 8: {
						this.exitMenu();
						this.screen = 0;
						break;
					}
					case 256:
					case 64:
					case 16:
					case 4: {
						final int next = this.pageIndex + 1;
						this.pageIndex = (next > this.pageCount) ? 1 : next;
						break;
					}
				}
				break;
			}
			// This mirrors the experience shop but spends gold. Entry 5 goes back to shop screen
			// 2.
			case 6: {
				switch (input) {
					case 32: {
						switch (this.menuIndex) {
							case 1: {
								if (this.stats.gold >= 50) {
									this.stats.spendGold(50);
									this.stats.addAttack(15);
									break;
								}
								break;
							}
							case 2: {
								if (this.stats.gold >= 50) {
									this.stats.spendGold(50);
									this.stats.addDefense(15);
									break;
								}
								break;
							}
							case 3: {
								if (this.stats.gold >= 50) {
									this.stats.spendGold(50);
									this.stats.addHp(800);
									break;
								}
								break;
							}
							case 4: {
								if (this.stats.gold >= 250) {
									this.stats.spendGold(250);
									this.stats.levelUp(1);
									break;
								}
								break;
							}
							case 5: {
								this.screen = 2;
								break;
							}
						}
						break;
					}
					case 4: {
						this.menuIndex = Math.max(this.menuIndex - 1, 1);
						break;
					}
					case 256: {
						this.menuIndex = Math.min(this.menuIndex + 1, 5);
						break;
					}
				}
				break;
			}
			// Keys cost 10 gold, torches 50 and bombs 100. Entry 4 goes back to shop screen 2.
			case 7: {
				switch (input) {
					case 4: {
						this.menuIndex = Math.max(this.menuIndex - 1, 1);
						break;
					}
					case 256: {
						this.menuIndex = Math.min(this.menuIndex + 1, 4);
						break;
					}
					case 32: {
						switch (this.menuIndex) {
							case 1: {
								if (this.stats.gold >= 10) {
									this.stats.spendGold(10);
									this.stats.addKey();
									break;
								}
								break;
							}
							case 2: {
								if (this.stats.gold >= 50) {
									this.stats.spendGold(50);
									this.stats.addTorch();
									break;
								}
								break;
							}
							case 3: {
								if (this.stats.gold >= 100) {
									this.stats.spendGold(100);
									this.stats.addBomb();
									break;
								}
								break;
							}
							case 4: {
								this.screen = 2;
								break;
							}
						}
						break;
					}
				}
				break;
			}
			case 9: {
				// Until the first extra key opens the menu, only that key is handled on the title
				// screen.
				if (this.menuOpen || input == 8192) {
					if (this.hasSave) {
						this.pageMax = 5;
					} else {
						this.pageMax = 4;
					}
					switch (input) {
						case 4: {
							final int next = this.menuIndex - 1;
							this.menuIndex = (next < 1) ? this.pageMax : next;
							break;
						}
						case 256: {
							final int next = this.menuIndex + 1;
							this.menuIndex = (next > this.pageMax) ? 1 : next;
							break;
						}
						case 32: {
							// The same menuIndex means different entries with and without a save.
							// With one: 2 continue, 3 help screen 10, 4 screen 11, 5 exit.
							// Without: 2 help, 3 screen 11, 4 exit.
							switch (this.menuIndex) {
								case 1: {
									this.startDialog();
									this.inputMode = 1;
									this.firstFrame = true;
									break;
								}
								case 2: {
									if (this.hasSave) {
										this.continueGame();
										this.inputMode = 1;
										break;
									}
									this.screen = 10;
									// savedMenuIndex keeps the cursor so the help and screen 11
									// pages return to the entry that opened them.
									this.savedMenuIndex = this.menuIndex;
									this.pageIndex = 1;
									this.inputMode = 2;
									break;
								}
								case 3: {
									if (this.hasSave) {
										this.screen = 10;
										this.savedMenuIndex = this.menuIndex;
										this.pageIndex = 1;
										this.inputMode = 2;
										break;
									}
									this.screen = 11;
									this.savedMenuIndex = this.menuIndex;
									break;
								}
								case 4: {
									if (this.hasSave) {
										this.screen = 11;
										this.savedMenuIndex = this.menuIndex;
										break;
									}
									// exiting ends the run loop after the current frame, before
									// the MIDlet is destroyed.
									this.exiting = true;
									MinatourMain.instance.destroyApp(true);
									break;
								}
								case 5: {
									this.exiting = true;
									MinatourMain.instance.destroyApp(true);
									break;
								}
							}
							break;
						}
						case 8192: {
							if (this.menuOpen) {
								this.menuOpen = false;
								break;
							}
							this.menuOpen = true;
							this.menuIndex = 1;
							break;
						}
					}
				}
				break;
			}
			// Key 5 pages through the boss dialog. The third press opens the battle that
			// triggerTileEvent has already set up.
			case 16: {
				if (input == 32) {
					++this.dialogPage;
					if (this.dialogPage > 2) {
						this.dialogPage = 0;
						this.screen = 1;
						return;
					}
				}
				break;
			}
			case 10: {
				switch (input) {
					case 16:
					case 4: {
						this.pageIndex = Math.max(this.pageIndex - 1, 1);
						break;
					}
					case 64:
					case 256: {
						this.pageIndex = Math.min(this.pageIndex + 1, this.pageCount);
						break;
					}
					case 16384: {
						this.menuIndex = this.savedMenuIndex;
						this.screen = 9;
						break;
					}
				}
				break;
			}
			case 11: {
				if (input == 16384) {
					this.menuIndex = this.savedMenuIndex;
					this.screen = 9;
					return;
				}
				break;
			}
			case 17: {
				if (input == 32) {
					++this.dialogPage;
					if (this.dialogPage > 2) {
						this.dialogPage = 0;
						this.screen = 17;
						return;
					}
				}
				break;
			}
			// Each press moves to the next page and adds the length of the page just left to
			// dialogOffset. After page 20, the 21st and last row of dialogLines, the map begins.
			case 14: {
				if (input == 32) {
					++this.dialogPage;
					this.dialogOffset += this.dialogLines[this.dialogPage - 1][1];
					if (this.dialogPage > 20) {
						this.dialogPage = 0;
						this.screen = 0;
						this.dialogOffset = 0;
						this.message = null;
						this.loadMainImages();
						return;
					}
				}
				break;
			}
			case 15: {
				// The prelude scrolls 1 pixel per frame. From 130 it needs 336 frames to pass
				// −205, about 50 seconds at 150 ms, and key 5 skips it.
				--this.textY;
				if (this.textY < -205 || input == 32) {
					this.screen = 9;
					this.textY = 130;
					this.message = null;
					return;
				}
				break;
			}
			case 18: {
				// The ending scrolls further, to −280, before the title images are reloaded.
				--this.textY;
				if (this.textY < -280 || input == 32) {
					this.screen = 9;
					this.textY = 130;
					this.message = null;
					this.loadTitleImages();
					break;
				}
				break;
			}
		}
	}

	/**
	 * Clearing monsterList makes the next visit to the list build a fresh one.
	 */
	private void exitMenu() {
		this.monsterList = null;
		this.screen = 0;
		this.loadMainImages();
	}

	/**
	 * This frees the map sheets while keeping the tileImages array, so loadMainImages takes its
	 * per-slot reload branch. The array must already exist.
	 */
	private void releaseBattleImages() {
		this.tileImages[0] = null;
		this.tileImages[1] = null;
		this.tileImages[2] = null;
		this.numberBlack = null;
		this.numberWhite = null;
		this.mainSprites = null;
		this.m1Image = null;
		this.m3Image = null;
		this.m2Image = null;
	}

	/**
	 * startDialog drops the title images before the map sheets load and puts the first scene's
	 * text in message for the dialog pages.
	 */
	private void startDialog() {
		this.screen = 14;
		this.manImage = null;
		this.titleLogo = null;
		this.message = this.data.loadScene1();
		this.loadMainImages();
	}

	private void continueGame() {
		this.screen = 0;
		this.manImage = null;
		this.titleLogo = null;
		// The save is loaded before the images, so the ground and monster sheets chosen by stage
		// match the saved stage.
		this.loadSave();
		this.loadMainImages();
		this.loadMainImages();
	}

	public final void paint(final Graphics g) {
		this.graphics = g;
	}

	/**
	 * Each frame updates, renders and pushes the picture to the screen. A rendering exception is
	 * caught, so one bad frame does not stop the thread. The sleep pads the frame to 150 ms, and
	 * longer frames get no pause.
	 */
	public final void run() {
		while (!this.exiting) {
			this.frameStart = System.currentTimeMillis();
			this.updateState();
			try {
				this.renderScreen();
			} catch (Exception e) {
				System.out.println("paint error.");
			}
			this.repaint();
			this.serviceRepaints();
			this.frameTime = System.currentTimeMillis() - this.frameStart;
			if (this.frameTime < 150L) {
				try {
					Thread.sleep(150L - this.frameTime);
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Each call is one splash frame. Images load on steps 0, 6 and 12, each is shown for six
	 * frames, and step 17 hands over to the scrolling prelude on screen 15.
	 */
	private void drawSplash() {
		try {
			if (this.splashStep == 0) {
				this.splashImage = Image.createImage("/logo1.png");
			} else if (this.splashStep == 6) {
				this.splashImage = null;
				this.splashImage = Image.createImage("/logo2.png");
				this.splashImage2 = Image.createImage("/netease_1.png");
			} else if (this.splashStep == 12) {
				this.splashImage = null;
				this.splashImage2 = null;
				this.splashImage = Image.createImage("/logo3.png");
			}
		} catch (Exception e) {
			System.out.println("paint logo error.");
		}
		if (this.splashStep < 6) {
			this.drawCentered(this.splashImage);
		} else if (this.splashStep < 12) {
			this.graphics.drawImage(this.splashImage, 0, 0, 20);
			this.drawCentered(this.splashImage2);
		} else if (this.splashStep < 18) {
			this.drawCentered(this.splashImage);
		}
		if (this.splashStep == 17) {
			this.splashImage = null;
			this.splashImage2 = null;
			this.screen = 15;
		}
		++this.splashStep;
	}

	/**
	 * drawCentered centres the image on the 128-pixel screen, with anchor 20 meaning top-left.
	 */
	private void drawCentered(final Image image) {
		this.graphics.drawImage(image, (128 - image.getWidth()) / 2,
				(128 - image.getHeight()) / 2, 20);
	}

	/**
	 * Nothing is drawn until the first paint has supplied graphics. Every frame starts from a
	 * white 128×128 fill.
	 */
	private void renderScreen() {
		if (this.graphics != null) {
			this.graphics.setColor(16777215);
			this.graphics.fillRect(0, 0, 128, 128);
			switch (this.screen) {
				case 0: {
					this.drawMap();
					this.drawTopBar();
					if (this.inspectMode) {
						this.drawMinimap();
					}
					if (this.paused) {
						this.drawContinueMenu();
						return;
					}
					break;
				}
				case 1: {
					this.drawHeroScene();
					this.drawBattleView(this.encounterId);
					return;
				}
				case 2: {
					this.drawShop();
					return;
				}
				case 3: {
					this.drawStatShop();
					return;
				}
				case 4: {
					this.drawMonsterBook();
					return;
				}
				case 5: {
					this.drawMonsterList();
					return;
				}
				case 6: {
					this.drawUpgradeMenu();
					return;
				}
				case 7: {
					this.drawItemShop();
					return;
				}
				case 9: {
					this.drawMenuBackground();
					if (this.menuOpen) {
						this.drawMainMenu();
						return;
					}
					break;
				}
				case 10: {
					this.drawHelp();
					return;
				}
				case 11: {
					this.drawCredits();
					return;
				}
				case 17: {
					this.drawDialogPage(3);
					return;
				}
				case 16: {
					this.drawDialogPage(2);
					return;
				}
				case 14: {
					this.drawDialogPage(1);
					return;
				}
				case 15: {
					this.drawEndingText();
					return;
				}
				case 18: {
					this.drawStoryText();
					return;
				}
				case 30: {
					this.drawSplash();
					break;
				}
			}
		}
	}

	/**
	 * The two labels sit over the softkey corners while the map is paused.
	 */
	private void drawContinueMenu() {
		final Font font = Font.getFont(32, 0, 8);
		this.graphics.setFont(font);
		this.graphics.setClip(0, 0, 128, 128);
		this.graphics.setColor(6575167);
		this.graphics.fillRect(0, 112, 30, 15);
		this.graphics.fillRect(98, 112, 30, 15);
		this.graphics.setColor(16777215);
		this.graphics.drawString("\u7ee7\u7eed", 2, 114, 20);
		this.graphics.drawString("\u9000\u51fa", 102, 114, 20);
	}

	/**
	 * drawMap runs the map's step logic through updateCamera, then draws it in three passes: the
	 * ground under every visible cell, the tile and monster sprites, and the hero. Each pass is
	 * offset by the running slide, and the edge masks come last.
	 */
	private void drawMap() {
		int tile = 0;
		int tileSpriteSet = 0;
		int oyOffset = 0;
		int tileAnimAFrame = 0;
		int tileAnimBFrame = 0;
		// Animation, the step check and the slide countdown run only while unpaused. A paused map
		// is still drawn, but frozen.
		if (!this.paused) {
			this.updateCamera();
			this.advanceMonsterFrames();
			tileAnimAFrame = this.tileAnimA.next();
			tileAnimBFrame = this.tileAnimB.next();
			if (this.slideX > 0) {
				--this.slideX;
			}
			if (this.slideY > 0) {
				--this.slideY;
			}
		}
		// pw and ph locate the hero's current frame in his sheet. Drawing the sheet at px − pw
		// inside a 24×25 clip shows just that frame.
		final short pw = this.spriteFrames[this.spriteIndex][0];
		final short ph = this.spriteFrames[this.spriteIndex][1];
		int playerTileX = MapConfig.heroViewX;
		int playerTileY = MapConfig.heroViewY;
		if (this.spriteIndex == 48) {
			oyOffset = -1;
		} else if (this.spriteIndex == 51) {
			oyOffset = 1;
		}
		// Sprite ids 47 to 52 make tileSpriteSet −1, which draws the hero 1 pixel lower. Ids 48
		// and 51 also shift him sideways when facing up.
		if (this.spriteIndex == 47 || this.spriteIndex == 48
				|| this.spriteIndex == 49 || this.spriteIndex == 50
				|| this.spriteIndex == 51 || this.spriteIndex == 52) {
			tileSpriteSet = -1;
		}
		final int startCol = this.viewX;
		final int startRow = this.viewY;
		final int visibleCols = MapConfig.mapWidth;
		final int visibleRows = MapConfig.mapHeight;
		// The scroll shift is 8 × slideX: 16, 8, then 0 pixels over the three frames after a
		// scroll.
		final int shift = 8 * this.slideX;
		for (int ci = 0; ci < visibleCols * visibleRows; ++ci) {
			final int i = ci % visibleCols;
			final int j = ci / visibleCols;
			// Cells from one column and row before the view start, up to five after it, are drawn.
			// The extra leading cells show while the tiles are shifted by a scroll.
			if (i >= ((startCol == 0) ? 0 : (startCol - 1))
					&& j >= ((startRow == 0) ? 0 : (startRow - 1))) {
				final int x = i - startCol;
				final int y = j - startRow;
				if (y < 6 && x < 6) {
					final int vx = x * 24;
					final int vy = y * 24;
					// The offset runs opposite to the scroll, and the tiles slide back to rest as
					// the shift shrinks. For moveDirection 1 the tiles start 16 pixels low and
					// rise into place.
					switch (this.moveDirection) {
						case 1: {
							this.graphics.setClip(vx, vy + shift, 24, 24);
							// Every cell shows the same ground piece, 48 pixels down the sheet,
							// clipped to 24×24.
							this.graphics.drawImage(this.tileImages[0], vx, vy
									+ shift - 48, 20);
							break;
						}
						case 2: {
							this.graphics.setClip(vx - shift, vy, 24, 24);
							this.graphics.drawImage(this.tileImages[0], vx
									- shift, vy - 48, 20);
							break;
						}
						case 3: {
							this.graphics.setClip(vx, vy - shift, 24, 24);
							this.graphics.drawImage(this.tileImages[0], vx, vy
									- shift - 48, 20);
							break;
						}
						case 4: {
							this.graphics.setClip(vx + shift, vy, 24, 24);
							this.graphics.drawImage(this.tileImages[0], vx
									+ shift, vy - 48, 20);
							break;
						}
						default: {
							this.graphics.setClip(vx, vy, 24, 24);
							this.graphics
									.drawImage(this.tileImages[0], vx, vy - 48,
											20);
							break;
						}
					}
				}
			}
		}
		for (int ci = 0; ci < visibleCols * visibleRows; ++ci) {
			final int i = ci % visibleCols;
			final int j = ci / visibleCols;
			if (i >= ((startCol == 0) ? 0 : (startCol - 1))
					&& j >= ((startRow == 0) ? 0 : (startRow - 1))) {
				final int x = i - startCol;
				final int y = j - startRow;
				// Only cells with a non-zero id get a sprite; empty cells keep just the ground.
				if (y < 6 && x < 6 && this.tiles[ci][0] != 0) {
					tile = this.tiles[ci][0];
					int ox = this.tiles[ci][1];
					int oy = this.tiles[ci][2];
					final int vx = x * 24;
					final int vy = y * 24;
					// Tile -n shows the current frame of monster type n, kept in monsterFrames[n -
					// 1]; for example -3 shows frame 55 or 58.
					if (tile < 0) {
						tile = this.monsterFrames[-tile - 1];
					}
					if (tile == 54) {
						oy = tileAnimAFrame;
					}
					if (tile == 57) {
						oy = tileAnimBFrame;
					}
					Image spriteImage;
					// Sprite ids choose their sheet: 53–58 m1Image, 59–64 m2Image, 65–70 m3Image,
					// 71–73 bossImage, and the rest by spriteSheet.
					if (tile >= 53 && tile <= 58) {
						spriteImage = this.m1Image;
					} else if (tile >= 65 && tile <= 70) {
						spriteImage = this.m3Image;
					} else if (tile >= 59 && tile <= 64) {
						spriteImage = this.m2Image;
					} else if (tile >= 71 && tile <= 73) {
						spriteImage = this.bossImage;
					} else {
						spriteImage = this.tileImages[spriteSheet(tile)];
					}
					switch (this.moveDirection) {
						case 1: {
							// A spriteFrames row is source x, source y, width and height. The clip
							// has the frame's size at the target, and the whole sheet is drawn
							// shifted back by the source position.
							this.graphics.setClip(vx + ox, vy + shift + oy,
									this.spriteFrames[tile][2],
									this.spriteFrames[tile][3]);
							this.graphics.drawImage(spriteImage, vx + ox
									- this.spriteFrames[tile][0], vy + shift
									+ oy - this.spriteFrames[tile][1], 20);
							break;
						}
						case 2: {
							this.graphics.setClip(vx - shift + ox, vy + oy,
									this.spriteFrames[tile][2],
									this.spriteFrames[tile][3]);
							this.graphics.drawImage(spriteImage, vx - shift
									+ ox - this.spriteFrames[tile][0], vy + oy
									- this.spriteFrames[tile][1], 20);
							break;
						}
						case 3: {
							this.graphics.setClip(vx + ox, vy - shift + oy,
									this.spriteFrames[tile][2],
									this.spriteFrames[tile][3]);
							this.graphics.drawImage(spriteImage, vx + ox
									- this.spriteFrames[tile][0], vy - shift
									+ oy - this.spriteFrames[tile][1], 20);
							break;
						}
						case 4: {
							this.graphics.setClip(vx + shift + ox, vy + oy,
									this.spriteFrames[tile][2],
									this.spriteFrames[tile][3]);
							this.graphics.drawImage(spriteImage, vx + shift
									+ ox - this.spriteFrames[tile][0], vy + oy
									- this.spriteFrames[tile][1], 20);
							break;
						}
						default: {
							this.graphics.setClip(vx + ox, vy + oy,
									this.spriteFrames[tile][2],
									this.spriteFrames[tile][3]);
							this.graphics.drawImage(spriteImage, vx + ox
									- this.spriteFrames[tile][0], vy + oy
									- this.spriteFrames[tile][1], 20);
							break;
						}
					}
				}
			}
		}
		// The hero is placed by heroViewX/heroViewY, his cell within the view, not within the map.
		// Rows step 25 px here.
		final int px = playerTileX * 24;
		final int py = playerTileY * 25;
		final int playerShift = 8 * this.slideY;
		// The hero slide offset follows facing. For facing 1 (down) he starts 16 pixels above his
		// cell and moves down.
		switch (this.facing) {
			case 1: {
				this.graphics.setClip(px, py - playerShift - tileSpriteSet - 4,
						24, 25);
				this.graphics.drawImage(this.tileImages[2], px - pw, py - ph
						- 4 - playerShift - tileSpriteSet, 20);
				break;
			}
			case 2: {
				this.graphics.setClip(px + playerShift, py - tileSpriteSet - 4, 24,
						25);
				this.graphics.drawImage(this.tileImages[2], px - pw
						+ playerShift, py - ph - 4 - tileSpriteSet, 20);
				break;
			}
			case 3: {
				this.graphics.setClip(px - oyOffset, py + playerShift - tileSpriteSet
						- 4, 24, 25);
				this.graphics.drawImage(this.tileImages[2], px - pw - oyOffset,
						py - ph - 4 + playerShift - tileSpriteSet, 20);
				break;
			}
			case 4: {
				this.graphics.setClip(px - playerShift, py - tileSpriteSet - 4, 24,
						25);
				// Facing right draws with DirectGraphics FLIP_HORIZONTAL (8192).
				final DirectGraphics dg = DirectUtils
						.getDirectGraphics(this.graphics);
				dg.drawImage(this.tileImages[2], px - pw - playerShift, py - ph
						- 4 - tileSpriteSet, 20, 8192);
				break;
			}
		}
		// The edge masks are painted after the sprites, so they also cover sprites that overflow
		// past the map edge.
		this.drawMapEdges(this.slideX, startCol, startRow, this.facing,
				visibleCols, visibleRows);
		// The battle sheets load only after this frame's map is drawn. loadVsImages frees
		// tileImages[0] and [1], which the passes above still needed.
		if (this.redrawPending) {
			this.loadVsImages();
			this.redrawPending = false;
		}
	}

	/**
	 * drawMapEdges paints black strips over the screen area past the map's right and bottom edges
	 * once the view reaches them. Some strips are skipped or moved for certain pairs of slide
	 * progress and facing.
	 */
	private void drawMapEdges(final int progress, final int startCol,
			final int startRow, final int facing, final int visibleCols,
			final int visibleRows) {
		if (startCol + 5 >= visibleCols) {
			this.graphics.setClip(0, 0, 128, 128);
			this.graphics.setColor(0);
			if (progress <= 0 || facing != 4) {
				this.graphics.fillRect(115, 0, 15, 130);
			}
		}
		if (startRow + 4 >= visibleRows) {
			this.graphics.setClip(0, 0, 128, 128);
			this.graphics.setColor(0);
			if (progress == 1) {
				this.graphics.fillRect(0, 104, 130, 18);
			}
			if (progress < 1 || facing != 1) {
				this.graphics.fillRect(0, 96, 130, 18);
			}
		}
		if (startRow + 5 >= visibleRows) {
			this.graphics.setClip(0, 0, 128, 128);
			this.graphics.setColor(0);
			if (progress == 2 && facing == 3) {
				this.graphics.fillRect(0, 104, 130, 18);
			}
		}
	}

	/**
	 * updateCamera looks up the event for the candidate cell and hands it to triggerTileEvent.
	 * When no row of monsterTable matches, the loop ends with i equal to the table length, so row
	 * i − 1 is the last row, which serves as the default. On a match i has already been
	 * incremented past the matching row, so i − 1 is that row.
	 */
	private void updateCamera() {
		boolean matched = false;
		int i = 0;
		// A candidate that would fall off the map is pulled back to the committed cell before the
		// lookup.
		if (this.viewX + this.tileX >= MapConfig.mapWidth
				|| this.viewY + this.tileY >= MapConfig.mapHeight) {
			this.tileX = MapConfig.heroViewX;
			this.tileY = MapConfig.heroViewY;
		}
		final int tile = this.tileAt(this.tileX, this.tileY);
		while (i < this.monsterTable.length && !matched) {
			if (this.monsterTable[i][0] == tile) {
				matched = true;
			}
			++i;
		}
		this.triggerTileEvent(this.monsterTable[i - 1][1], i - 1);
	}

	/**
	 * triggerTileEvent acts on the event code of the candidate cell. The move is committed only in
	 * the default branch. Pickups, opened doors and shops act without the hero changing cell, and
	 * the candidate is re-synced next frame.
	 */
	private void triggerTileEvent(final int tile, final int index) {
		switch (tile) {
			case 20:
				this.updateHeroFrame();
				this.encounterId = this.monsterTable[index][0];
				this.monster = this.data.getMonster(this.encounterId);
				// A fight starts only if canKill predicts the hero survives. Otherwise nothing
				// happens, and the monster blocks the step.
				if (this.canKill(this.monster.attack, this.monster.defense,
						this.monster.hp)) {
					this.screen = 1;
					this.redrawPending = true;
					this.heroEntering = false;
					this.iceShowing = false;
					this.enemyDodging = false;
					this.enemyHitting = false;
					this.chargeReady = false;
					this.dodgeReady = false;
					this.magicType = 0;
					this.pendingMagic = 0;
					this.hitCount = 0;
					this.introFrames = 10;
					this.message = "\u5f00\u59cb\u6218\u6597";
					this.victory = false;
					this.victoryDone = false;
					// Each timer is stopped and then started again, so the hero and enemy gauges
					// begin afresh. The magic gauge stays off until drawBattle's random start.
					this.playerEffect.setRunning(false, 14);
					this.enemyEffect.setRunning(false, 12);
					this.magicEffect.setRunning(false, 14);
					this.playerEffect.setRunning(true, 14);
					this.enemyEffect.setRunning(true, 12);
					this.magicEffect.setRunning(false, 14);
					// The encounter with id −11 first shows the boss dialog on screen 16, which
					// then opens this battle.
					if (this.encounterId == -11) {
						this.screen = 16;
						break;
					}
					break;
				}
				break;
			// Pickups empty the candidate cell and add to the stats without moving the hero. The
			// next step enters the now-empty cell.
			case 1:
				this.clearHeroTile();
				this.stats.addKey();
				break;
			case 3:
				this.clearHeroTile();
				this.stats.addBomb();
				break;
			case 2:
				this.clearHeroTile();
				this.stats.addTorch();
				break;
			case 4:
				this.clearHeroTile();
				this.stats.addAttack(10);
				break;
			case 5:
				this.clearHeroTile();
				this.stats.addDefense(3);
				break;
			case 6:
				this.clearHeroTile();
				this.stats.addHp(200);
				break;
			// Event 28 goes to the next lower stage number and event 27 to the next higher one.
			// enterLevel places the hero and loadMainImages reloads the sheets for that stage.
			case 28:
				this.releaseBattleImages();
				this.enterLevel(this.map.getStage(), this.map.getStage() - 1);
				this.updateHeroFrame();
				this.loadMainImages();
				this.justArrived = true;
				break;
			case 25:
				// Events 23, 24 and 25 need a key, a torch or a bomb. One is spent and the cell
				// opens; with none left the step is blocked.
				if (this.stats.bombs > 0) {
					this.clearHeroTile();
					this.stats.useBomb();
					break;
				}
				this.updateHeroFrame();
				break;
			// Event 21 blocks the step, and only the hero's walk frame advances.
			case 21:
				this.updateHeroFrame();
				break;
			case 36:
				this.updateHeroFrame();
				// The candidate is reset, so the hero is still on his own cell when the shop
				// closes. redrawPending loads the shop's vs sheet after this map frame.
				this.tileX = MapConfig.heroViewX;
				this.tileY = MapConfig.heroViewY;
				this.redrawPending = true;
				this.screen = 3;
				this.menuIndex = 1;
				this.inputMode = 2;
				break;
			case 29:
				this.updateHeroFrame();
				this.tileX = MapConfig.heroViewX;
				this.tileY = MapConfig.heroViewY;
				this.redrawPending = true;
				this.screen = 2;
				this.shopIndex = 1;
				this.inputMode = 2;
				break;
			case 23:
				if (this.stats.keys > 0) {
					this.clearHeroTile();
					this.stats.useKey();
					break;
				}
				this.updateHeroFrame();
				break;
			case 24:
				if (this.stats.torches > 0) {
					this.clearHeroTile();
					this.stats.useTorch();
					break;
				}
				this.updateHeroFrame();
				break;
			// What a chest gives depends on the stage number. On stage 2 the view row picks
			// between two items: viewY below 3 gives one, any other the other.
			case 9:
				this.clearHeroTile();
				switch (this.map.getStage()) {
					case 10: {
						this.stats.hasThunderCannon = true;
						this.message = "\u83b7\u5f97\u96f7\u5149\u70ae";
						this.messagePending = true;
						break;
					}
					case 3: {
						this.stats.hasSwordHilt = true;
						this.message = "\u83b7\u5f97\u5149\u4e4b\u5251\u5251\u67c4";
						this.messagePending = true;
						break;
					}
					case 7: {
						this.stats.hasWings = true;
						this.message = "\u83b7\u5f97\u5929\u4f7f\u4e4b\u7ffc   \u6570\u5b57\u952e 1 \u4f7f\u7528";
						this.messagePending = true;
						break;
					}
					case 20: {
						this.stats.levelUp(1);
						this.message = "\u63d0\u5347\u7b49\u7ea7 1 \u7ea7";
						this.messagePending = true;
						break;
					}
					case 19: {
						this.stats.hasSwordBlade = true;
						this.message = "\u83b7\u5f97\u5149\u4e4b\u5251\u5251\u5203";
						this.messagePending = true;
						break;
					}
					case 16: {
						this.stats.hasIceSoul = true;
						this.message = "\u83b7\u5f97\u51b0\u4e4b\u9b42";
						this.messagePending = true;
						break;
					}
					case 2: {
						if (this.viewY < 3) {
							this.stats.hasMonsterBook = true;
							this.message = "\u83b7\u5f97\u602a\u7269\u56fe\u9274   \u6570\u5b57\u952e 3 \u4f7f\u7528";
							this.messagePending = true;
							break;
						}
						this.stats.hasFireRing = true;
						this.message = "\u83b7\u5f97\u706b\u9f99\u6212    \u65bd\u653e\u706b\u7130\u9b54\u6cd5";
						this.messagePending = true;
						break;
					}
				}
				break;
			case 27:
				this.releaseBattleImages();
				this.enterLevel(this.map.getStage(), this.map.getStage() + 1);
				this.updateHeroFrame();
				this.loadMainImages();
				this.justArrived = true;
				break;
			default:
				// When the candidate differs from the committed cell, updateViewport may scroll
				// the view instead of moving the hero.
				if (this.tileX != MapConfig.heroViewX
						|| this.tileY != MapConfig.heroViewY) {
					this.updateViewport();
				}
				// A scroll keeps the hero on the same view cell while the map slides under him. A
				// step with no scroll moves the hero instead.
				if (this.hasMoved()) {
					this.updateHeroFrame();
					// A slide already running is not restarted, and the first check after arriving
					// gets no slide.
					if (this.slideX == 0 && !this.justArrived) {
						this.slideX = 3;
					}
					if (this.justArrived) {
						this.justArrived = false;
					}
					// The direction follows which offset changed. A smaller viewX gives 2 and a
					// larger one 4; the row checks come after and win if both changed.
					if (this.prevViewX > this.viewX) {
						this.moveDirection = 2;
					}
					if (this.prevViewX < this.viewX) {
						this.moveDirection = 4;
					}
					if (this.prevViewY > this.viewY) {
						this.moveDirection = 3;
					}
					if (this.prevViewY < this.viewY) {
						this.moveDirection = 1;
					}
					this.prevViewX = this.viewX;
					this.prevViewY = this.viewY;
					break;
				}
				// This is reached only without a scroll, so the step is committed to the hero's
				// view cell.
				if (!this.hasMoved()) {
					this.applyMove();
					break;
				}
				this.updateHeroFrame();
				break;
		}
	}

	/**
	 * updateHeroFrame advances the walk cycle for the current facing. Facings 1 and 4 share the
	 * front cycle, and drawMap flips facing 4 horizontally.
	 */
	private void updateHeroFrame() {
		int frame = 0;
		switch (this.facing) {
			case 1:
			case 4: {
				frame = this.walkFrontAnim.next();
				break;
			}
			case 2: {
				frame = this.walkLeftAnim.next();
				break;
			}
			case 3: {
				frame = this.walkBackAnim.next();
				break;
			}
		}
		this.spriteIndex = frame;
	}

	/**
	 * applyMove commits the candidate as the hero's view cell. A slide starts only if the cell
	 * changed and no slide is already running.
	 */
	private void applyMove() {
		if (MapConfig.heroViewY != this.tileY
				|| MapConfig.heroViewX != this.tileX) {
			if (this.slideY == 0) {
				this.slideY = 3;
			}
		}
		MapConfig.heroViewY = this.tileY;
		MapConfig.heroViewX = this.tileX;
		this.updateHeroFrame();
	}

	/**
	 * clearHeroTile empties the candidate cell. That is the cell the hero tried to enter: a
	 * pickup, an opened door, or a monster just beaten.
	 */
	private void clearHeroTile() {
		try {
			this.updateHeroFrame();
			this.tiles[(this.tileY + this.viewY) * MapConfig.mapWidth
					+ this.tileX + this.viewX][0] = 0;
		} catch (Exception e) {
			System.out.println("Replace tile error.");
		}
	}

	/**
	 * hasMoved is true when the view offset changed since the last step. triggerTileEvent then
	 * treats the step as a scroll.
	 */
	private boolean hasMoved() {
		if (this.prevViewX == this.viewX && this.prevViewY == this.viewY) {
			return false;
		}
		return true;
	}

	/**
	 * enterLevel moves the hero from stage from to stage to. The leaving stage's changes are
	 * snapshotted before its tiles are replaced, and the fresh map is patched from an earlier
	 * snapshot only if that stage was visited.
	 */
	private void enterLevel(final int from, final int to) {
		// Both key masks are cleared, so a direction still held does not walk on the new map.
		this.pressedKeys = 0;
		this.heldKeys = 0;
		this.levelCleared[from - 1] = true;
		this.saveLevelTiles(from);
		this.map.setStage(to);
		this.tiles = this.data.getMap(to);
		if (this.isLevelCleared(to)) {
			this.restoreLevelTiles(to);
		}
		// Heading to a lower stage number arrives at returnX/Y with table column 1; otherwise at
		// entryX/Y with column 0.
		if (from > to) {
			this.facing = this.directionTable[this.map.getStage() - 1][1];
			MapConfig.heroViewX = MapConfig.returnX;
			MapConfig.heroViewY = MapConfig.returnY;
		} else {
			this.facing = this.directionTable[this.map.getStage() - 1][0];
			MapConfig.heroViewX = MapConfig.entryX;
			MapConfig.heroViewY = MapConfig.entryY;
		}
		// The view is zeroed before centring, because centerViewport only advances it.
		this.viewX = 0;
		this.viewY = 0;
		this.centerViewport();
	}

	/**
	 * isLevelCleared takes a stage number from 1 to 20.
	 */
	private boolean isLevelCleared(final int level) {
		return this.levelCleared[level - 1];
	}

	/**
	 * isSpecialTile picks the ids that saveLevelTiles records and restoreLevelTiles wipes from a
	 * freshly loaded map. These are all monsters plus the listed ids.
	 */
	private static boolean isSpecialTile(final int tile) {
		if (tile < 0 || tile == 15 || tile == 25 || tile == 26 || tile == 27
				|| tile == 28 || tile == 31 || tile == 32 || tile == 37
				|| tile == 38 || tile == 42) {
			return true;
		}
		return false;
	}

	// Tile indices above 100 are stored as negative bytes.
	private void saveLevelTiles(final int level) {
		// For example, cell 130 is stored as −30 and restored as 30 + 100 = 130. Cells up to 100
		// keep their own index.
		int count = 0;
		int i = 0;
		int cols = 0;
		while (i < this.tiles.length) {
			if (isSpecialTile(this.tiles[i][0])) {
				final int tile;
				if (i > 100) {
					tile = -(i - 100);
				} else {
					tile = i;
				}
				this.savedTiles[level - 1][count][0] = (byte) tile;
				this.savedTiles[level - 1][count][1] = this.tiles[i][0];
				++count;
			}
			++i;
		}
		// The slots after the last entry are zeroed, so a shorter snapshot does not keep stale
		// pairs from an earlier visit.
		for (i = count; i < this.savedTiles[cols].length; ++i) {
			this.savedTiles[level - 1][i][0] = 0;
			this.savedTiles[level - 1][i][1] = 0;
		}
	}

	/**
	 * restoreLevelTiles first wipes every special tile from the fresh map, then puts back only the
	 * saved ones. Cells emptied during play stay empty on return.
	 */
	private void restoreLevelTiles(final int level) {
		for (int i = 0; i < this.tiles.length; ++i) {
			if (isSpecialTile(this.tiles[i][0])) {
				this.tiles[i][0] = 0;
			}
		}
		for (int i = 0; i < this.savedTiles[0].length; ++i) {
			if (this.savedTiles[level - 1][i][1] != 0) {
				int index;
				if (this.savedTiles[level - 1][i][0] < 0) {
					index = -this.savedTiles[level - 1][i][0] + 100;
				} else {
					index = this.savedTiles[level - 1][i][0];
				}
				this.tiles[index][0] = this.savedTiles[level - 1][i][1];
			}
		}
	}

	/**
	 * nextMonsterFrame returns the next sprite id of monster type 1 to 11 and advances that cycle.
	 * Any other type returns 0 and advances nothing.
	 */
	private int nextMonsterFrame(final int monsterType) {
		int index = 0;
		switch (monsterType) {
			case 1: {
				index = this.monsterAnim1.next();
				break;
			}
			case 2: {
				index = this.monsterAnim2.next();
				break;
			}
			case 3: {
				index = this.monsterAnim3.next();
				break;
			}
			case 4: {
				index = this.monsterAnim4.next();
				break;
			}
			case 5: {
				index = this.monsterAnim5.next();
				break;
			}
			case 6: {
				index = this.monsterAnim6.next();
				break;
			}
			case 7: {
				index = this.monsterAnim7.next();
				break;
			}
			case 8: {
				index = this.monsterAnim8.next();
				break;
			}
			case 9: {
				index = this.monsterAnim9.next();
				break;
			}
			case 10: {
				index = this.monsterAnim10.next();
				break;
			}
			case 11: {
				index = this.monsterAnim11.next();
				break;
			}
		}
		return index;
	}

	/**
	 * advanceMonsterFrames fills monsterFrames so every monster on the map moves in step this
	 * frame.
	 */
	private void advanceMonsterFrames() {
		for (int i = 0; i < 11; ++i) {
			this.monsterFrames[i] = (short) this.nextMonsterFrame(i + 1);
		}
	}

	/**
	 * spriteSheet picks the sheet: ids 1 to 24 use sheet 0, 25 to 43 sheet 1, and 44 to 52 the
	 * hero sheet 2. Any other id falls back to sheet 0.
	 */
	private static int spriteSheet(final int tileIndex) {
		if (tileIndex >= 1 && tileIndex <= 24) {
			return 0;
		}
		if (tileIndex >= 25 && tileIndex <= 43) {
			return 1;
		}
		if (tileIndex >= 44 && tileIndex <= 52) {
			return 2;
		}
		return 0;
	}

	/**
	 * updateViewport scrolls the view one cell when the candidate reaches the edge column or row
	 * while moving toward it, and the map extends further that way. A map no larger than the view
	 * stays at offset 0. Rows use the same edgeOffset as columns.
	 */
	private void updateViewport() {
		final int edgeOffset = Viewport.ceilDivClamped(
				this.viewport.getVisibleColumns(), 2, MapConfig.mapWidth);
		if (MapConfig.mapWidth <= this.viewport.getVisibleColumns()) {
			this.viewX = 0;
		} else if (this.tileX < MapConfig.heroViewX) {
			if (this.tileX == edgeOffset - 2 && this.viewX > 0) {
				--this.viewX;
			}
		} else if (this.tileX > MapConfig.heroViewX) {
			if (this.tileX == edgeOffset
					&& this.viewX + this.viewport.getVisibleColumns() < MapConfig.mapWidth) {
				++this.viewX;
			}
		}
		if (MapConfig.mapHeight <= this.viewport.getVisibleRows()) {
			this.viewY = 0;
			return;
		}
		if (this.tileY < MapConfig.heroViewY) {
			if (this.tileY == edgeOffset - 2 && this.viewY > 0) {
				--this.viewY;
			}
			return;
		}
		if (this.tileY > MapConfig.heroViewY
				&& this.tileY == edgeOffset
				&& this.viewY + this.viewport.getVisibleRows() < MapConfig.mapHeight) {
			++this.viewY;
		}
	}

	/**
	 * centerViewport shifts the view right, then down, one cell at a time, moving the hero's view
	 * cell back by one each time. It stops when the hero is left of edgeOffset or the view reaches
	 * the map's far edge. An even visible count moves edgeOffset one cell further.
	 */
	private void centerViewport() {
		boolean done = false;
		int edgeOffset = Viewport.ceilDivClamped(
				this.viewport.getVisibleColumns(), 2, MapConfig.mapWidth);
		if (this.viewport.getVisibleColumns() % 2 == 0) {
			++edgeOffset;
		}
		while (!done) {
			if (MapConfig.heroViewX >= edgeOffset) {
				if (this.viewX + this.viewport.getVisibleColumns() < MapConfig.mapWidth) {
					++this.viewX;
					--MapConfig.heroViewX;
					continue;
				}
				done = true;
			} else {
				done = true;
			}
		}
		edgeOffset = Viewport.ceilDivClamped(this.viewport.getVisibleRows(), 2,
				MapConfig.mapHeight);
		if (this.viewport.getVisibleRows() % 2 == 0) {
			++edgeOffset;
		}
		done = false;
		while (!done) {
			if (MapConfig.heroViewY >= edgeOffset) {
				if (this.viewY + this.viewport.getVisibleRows() < MapConfig.mapHeight) {
					++this.viewY;
					--MapConfig.heroViewY;
					continue;
				}
				done = true;
			} else {
				done = true;
			}
		}
	}

	/**
	 * tileAt returns the id at a view cell. The caller must keep x and y inside the map.
	 */
	private int tileAt(final int x, final int y) {
		return this.tiles[(y + this.viewY) * MapConfig.mapWidth + this.viewX + x][0];
	}

	/**
	 * drawBattleView passes straight through to drawBattle.
	 */
	private void drawBattleView(final int encounterId) {
		this.drawBattle(encounterId);
	}

	/**
	 * Each timer's action fires once its remaining count drops below 5.
	 */
	private void drawBattle(final int encounterId) {
		// Ice magic stops the enemy timer, so the monster cannot strike until ice ends and the
		// timer restarts.
		if (this.magicType == 1) {
			this.message = "\u51b0\u51bb\u653b\u51fb";
			if (this.enemyEffect.running) {
				this.enemyEffect.setRunning(false, this.rng.nextBelow(7));
				this.enemyEffect.finished = false;
			}
		}
		// With attack 20 against defence 5, a normal hit does 15 and a charged hit 35. A charged hit
		// during ice magic takes all HP.
		if (this.playerEffect.running && this.playerEffect.remaining < 5) {
			if (this.chargeReady) {
				if (this.magicType == 1) {
					this.monster.takeDamage(this.monster.hp);
					this.message = "\u5fc5\u6740";
				} else {
					this.monster.takeDamage(this.stats.attack * 2
							- this.monster.defense);
					this.message = "\u52a0\u500d\u653b\u51fb";
				}
			} else {
				this.monster.takeDamage(this.stats.attack - this.monster.defense);
				this.message = "\u666e\u901a\u653b\u51fb";
			}
			this.chargeReady = false;
			this.heroEntering = true;
			this.iceShowing = true;
			if (this.magicType == 1) {
				++this.hitCount;
				this.playerEffect.setRunning(false, this.rng.nextBelow(7));
				this.playerEffect.setRunning(true, this.rng.nextBelow(7));
				this.playerEffect.finished = false;
			} else {
				this.playerEffect.setRunning(false, this.rng.nextBelow(7));
				this.playerEffect.setRunning(true, this.rng.nextBelow(7));
				this.playerEffect.finished = false;
			}
		}
		// An enemy strike costs attack − defence HP; a dodge avoids it. No strikes land after
		// victory.
		if (this.enemyEffect.running && this.enemyEffect.remaining < 5
				&& !this.victory) {
			if (this.dodgeReady) {
				this.enemyDodging = true;
				this.message = "\u95ea\u8eb2";
			} else if (this.monster.attack > this.stats.defense) {
				final int damage = this.monster.attack - this.stats.defense;
				this.stats.loseHp((damage > 0) ? damage : 0);
				this.message = "\u906d\u53d7\u653b\u51fb";
			}
			this.dodgeReady = false;
			this.enemyHitting = true;
			this.enemyEffect.setRunning(false, this.rng.nextBelow(7));
			this.enemyEffect.setRunning(true, this.rng.nextBelow(7));
			this.enemyEffect.finished = false;
		}
		if (this.magicEffect.running && this.magicEffect.remaining < 5) {
			if (this.pendingMagic == 2) {
				// Spell damage uses integer division: with 90 HP, fire removes 22 and lightning
				// 45.
				this.monster.takeDamage(this.monster.hp / 4);
				this.pendingMagic = 0;
				this.message = "\u706b\u7130\u653b\u51fb";
			} else if (this.pendingMagic == 3) {
				this.monster.takeDamage(this.monster.hp / 2);
				this.pendingMagic = 0;
				this.message = "\u95ea\u7535\u653b\u51fb";
			} else {
				this.pendingMagic = 0;
			}
			this.magicEffect.setRunning(false, this.rng.nextBelow(7));
			this.magicEffect.finished = false;
		}
		// Three 10-pixel slices of the vs sheet are drawn side by side, each shifted by the next
		// shakeAnim value.
		this.graphics.setClip(35, 52, 10, 16);
		this.graphics.drawImage(this.vsImage, 35 - this.shakeAnim.next(), 52,
				20);
		this.graphics.setClip(43, 52, 10, 16);
		this.graphics.drawImage(this.vsImage, 43 - this.shakeAnim.next(), 52,
				20);
		this.graphics.setClip(51, 52, 10, 16);
		this.graphics.drawImage(this.vsImage, 51 - this.shakeAnim.next(), 52,
				20);
		// Four reads per frame from a three-value cycle rotate the slices. Frame one uses 19, 29,
		// 39, frame two 29, 39, 19.
		this.shakeAnim.next();
		// tick gives each running timer's current x. The icons come from actionImage columns 0
		// (hero), 23 (enemy) and 46 (magic), each labelled with its number.
		if (this.enemyEffect.running) {
			final int px = this.enemyEffect.tick();
			this.graphics.setClip(px, CountdownTimer.iconY, 22, 24);
			this.graphics.drawImage(this.actionImage,
					px - 23, CountdownTimer.iconY, 20);
			this.drawNumber(2, px + 9, 50, false);
		}
		if (this.playerEffect.running) {
			final int px = this.playerEffect.tick();
			this.graphics.setClip(px, CountdownTimer.iconY, 22, 24);
			this.graphics.drawImage(this.actionImage,
					px, CountdownTimer.iconY, 20);
			this.drawNumber(1, px + 9, 50, false);
		}
		if (this.magicEffect.running) {
			final int px = this.magicEffect.tick();
			this.graphics.setClip(px, CountdownTimer.iconY, 22, 24);
			this.graphics.drawImage(this.actionImage,
					px - 23 * 2, CountdownTimer.iconY, 20);
			this.drawNumber(3, px + 9, 50, false);
		}
		// Each frame there is a 1 in 7 roll to start the magic gauge. It needs the gauge off, no
		// enemy hit animation, no victory, and at least one spell owned.
		if (!this.enemyHitting && this.rng.nextBelow(7) == 1
				&& !this.magicEffect.running && !this.victory
				&& (this.stats.hasIceSoul || this.stats.hasFireRing || this.stats.hasThunderCannon)) {
			this.magicEffect.setRunning(true, this.rng.nextBelow(7));
		}
		this.drawNumber(this.stats.attack, 60, 28, false);
		this.drawNumber(this.stats.defense, 107, 28, false);
		this.drawNumber(this.stats.hp, 52, 7, false);
		// The hero panel shows one state per frame in priority order: the rush after a strike, the
		// dodge or recoil, the casting pose for four frames after a spell is chosen, and otherwise
		// the walking figure.
		if (this.heroEntering) {
			this.graphics.setClip(5, 12, 24, 25);
			this.graphics.drawImage(this.heroPortrait, 5, 12
					- this.heroRushAnim.next() * 25, 20);
			if (this.heroRushAnim.isWrapped()) {
				this.heroEntering = false;
			}
		} else if (this.enemyHitting) {
			if (this.enemyDodging) {
				this.graphics.setClip(5, 12, 24, 25);
				this.graphics.drawImage(this.heroPortrait, 5, -38, 20);
				++this.dodgeFrames;
				if (this.dodgeFrames >= 2) {
					this.enemyDodging = false;
					this.dodgeFrames = 0;
				}
			} else {
				final int shakeOffset = this.recoilAnim.next();
				this.graphics.setClip(5 - shakeOffset, 12, 24, 25);
				this.graphics.drawImage(this.tileImages[2], 5 - shakeOffset,
						12, 20);
				// Against the boss, the recoil keeps running, and enemyHitting is cleared by the
				// boss animation further down.
				if (shakeOffset == 1 && encounterId != -11) {
					this.enemyHitting = false;
				}
			}
		} else if (this.introFrames < 4) {
			this.graphics.setClip(5, 12, 24, 25);
			this.graphics.drawImage(this.heroPortrait, 5, -63, 20);
			++this.introFrames;
		} else {
			this.spriteIndex = this.walkFrontAnim.next();
			int shiftY = 0;
			if (this.spriteIndex == 47 || this.spriteIndex == 50) {
				shiftY = -1;
			}
			this.graphics.setClip(5, 12 - shiftY, 24, 25);
			this.graphics.drawImage(this.tileImages[2], 5
					- this.spriteFrames[this.spriteIndex][0], 12
					- this.spriteFrames[this.spriteIndex][1] - shiftY, 20);
		}
		this.drawNumber(this.monster.attack, 30, 94, false);
		this.drawNumber(this.monster.defense, 76, 94, false);
		this.drawNumber(this.monster.hp, 26, 79, false);
		// The monster panel shows victory first, then the hit flash, then the boss hit animation,
		// then the spell animation, and otherwise the idle monster.
		if (this.victory) {
			this.message = "\u83b7\u5f97     \u91d1\u94b1     \u7ecf\u9a8c";
			this.drawNumber(this.monster.gold, 45, 116, true);
			this.drawNumber(this.monster.exp, 86, 116, true);
			this.drawMonsterIcon(encounterId, this.winAnim.next(), 1);
			if (this.winAnim.isWrapped()) {
				this.victoryDone = true;
			}
		} else if (this.iceShowing) {
			this.drawMonsterIcon(encounterId, this.recoilAnim.next(), 0);
			this.drawEffectFrame(this.iceAnim.next(), this.sideAnim.next());
			if (this.magicType == 1) {
				this.graphics.setClip(0, 0, 128, 128);
				this.graphics.drawString("ice", 95, 79, 20);
			}
			if (this.iceAnim.isWrapped()) {
				this.iceShowing = false;
			}
		} else if (this.enemyHitting && encounterId == -11) {
			this.drawBossSprite(this.defeatAnim.next());
			if (this.defeatAnim.isWrapped()) {
				this.enemyHitting = false;
			}
		} else if (this.magicType > 0) {
			this.nextMonsterFrame(-encounterId);
			this.drawMonsterSprite(encounterId, false);
			if (this.magicType == 1) {
				this.graphics.setClip(0, 0, 128, 128);
				this.graphics.drawString("ice", 95, 79, 20);
				if (this.hitCount > 3) {
					this.magicType = 0;
					this.hitCount = 0;
					this.enemyEffect.setRunning(true, this.rng.nextBelow(7));
				}
			} else if (this.magicType == 2) {
				// Fire plays rows 3, 3, 4, 5, 6. Row 3 is drawn at y 40 and then at y 48 through
				// the effectFrame toggle, and magicType resets once row 6 is drawn.
				final int frame = this.fireAnim.next();
				if (frame == 3) {
					if (this.effectFrame == 0) {
						this.graphics
								.setClip(98, 40,
										this.effectFrames[frame][2],
										this.effectFrames[frame][3]);
						this.graphics
								.drawImage(
										this.effectsImage,
										98 - this.effectFrames[frame][0],
										40 - this.effectFrames[frame][1], 20);
						++this.effectFrame;
					} else if (this.effectFrame == 1) {
						this.graphics
								.setClip(98, 48,
										this.effectFrames[frame][2],
										this.effectFrames[frame][3]);
						this.graphics
								.drawImage(
										this.effectsImage,
										98 - this.effectFrames[frame][0],
										48 - this.effectFrames[frame][1], 20);
						this.effectFrame = 0;
					}
				} else if (frame == 4) {
					this.graphics.setClip(88, 81, this.effectFrames[frame][2],
							this.effectFrames[frame][3]);
					this.graphics.drawImage(this.effectsImage,
							88 - this.effectFrames[frame][0],
							81 - this.effectFrames[frame][1], 20);
				} else if (frame == 5) {
					this.graphics.setClip(88, 88, this.effectFrames[frame][2],
							this.effectFrames[frame][3]);
					this.graphics.drawImage(this.effectsImage,
							88 - this.effectFrames[frame][0],
							88 - this.effectFrames[frame][1], 20);
				} else {
					this.graphics.setClip(84, 93, this.effectFrames[frame][2],
							this.effectFrames[frame][3]);
					this.graphics.drawImage(this.effectsImage,
							84 - this.effectFrames[frame][0],
							93 - this.effectFrames[frame][1], 20);
				}
				if (frame == 6) {
					this.magicType = 0;
				}
			} else if (this.magicType == 3) {
				// Lightning plays rows 7 to 10, moving left across the monster, and ends once row
				// 10 is drawn.
				final int frame = this.lightningAnim.next();
				if (frame == 7) {
					this.graphics
							.setClip(100, 59, this.effectFrames[frame][2],
									this.effectFrames[frame][3]);
					this.graphics
							.drawImage(this.effectsImage,
									100 - this.effectFrames[frame][0],
									59 - this.effectFrames[frame][1], 20);
				} else if (frame == 8) {
					this.graphics
							.setClip(95, 48, this.effectFrames[frame][2],
									this.effectFrames[frame][3]);
					this.graphics
							.drawImage(this.effectsImage,
									95 - this.effectFrames[frame][0],
									48 - this.effectFrames[frame][1], 20);
				} else if (frame == 9) {
					this.graphics
							.setClip(87, 48, this.effectFrames[frame][2],
									this.effectFrames[frame][3]);
					this.graphics
							.drawImage(this.effectsImage,
									87 - this.effectFrames[frame][0],
									48 - this.effectFrames[frame][1], 20);
				} else {
					this.graphics
							.setClip(79, 48, this.effectFrames[frame][2],
									this.effectFrames[frame][3]);
					this.graphics
							.drawImage(this.effectsImage,
									79 - this.effectFrames[frame][0],
									48 - this.effectFrames[frame][1], 20);
				}
				if (frame == 10) {
					this.magicType = 0;
				}
			}
		} else {
			this.drawMonsterSprite(encounterId, true);
		}
		final Font font = Font.getFont(32, 0, 8);
		this.graphics.setFont(font);
		this.graphics.setColor(16777215);
		this.graphics.setClip(0, 0, 128, 128);
		// The message line is drawn last so it sits over the panels. Input is handled after
		// drawing, on this frame's timer positions.
		this.graphics.drawString(this.message, 12, 110, 20);
		this.handleBattleInput(encounterId);
	}

	/**
	 * drawBossSprite clips one of four frames of the second boss sheet, from widest to narrowest;
	 * any frame other than 1, 2 or 3 gets the last one.
	 */
	private void drawBossSprite(final int frame) {
		if (frame == 1) {
			this.graphics.setClip(75, 79, 46, 24);
			this.graphics.drawImage(this.bossImage2, 75, 79, 20);
		} else if (frame == 2) {
			this.graphics.setClip(80, 80, 41, 24);
			this.graphics.drawImage(this.bossImage2, 31, 80, 20);
		} else if (frame == 3) {
			this.graphics.setClip(84, 79, 37, 24);
			this.graphics.drawImage(this.bossImage2, -6, 79, 20);
		} else {
			this.graphics.setClip(92, 79, 29, 24);
			this.graphics.drawImage(this.bossImage2, -35, 79, 20);
		}
	}

	/**
	 * drawEffectFrame draws effectFrames row frame at (95, 81) plus offset, so the ice frames step
	 * diagonally as sideAnim yields 0, 3 and 6.
	 */
	private void drawEffectFrame(final int frame, final int offset) {
		this.graphics.setClip(95 + offset, 81 + offset,
				this.effectFrames[frame][2], this.effectFrames[frame][3]);
		this.graphics.drawImage(this.effectsImage,
				95 + offset - this.effectFrames[frame][0],
				81 + offset - this.effectFrames[frame][1], 20);
	}

	/**
	 * drawMonsterIcon draws the monster offset by frame: mode 0 shifts it left, used for the hit
	 * recoil; mode 1 moves it vertically, used on victory; any other mode does both.
	 */
	private void drawMonsterIcon(final int encounterId, final int frame,
			final int mode) {
		int ox = 0;
		int oy = 0;
		if (mode == 0) {
			ox = frame;
		} else if (mode == 1) {
			oy = frame;
		} else {
			ox = frame;
			oy = frame;
		}
		if (encounterId == -11) {
			final int monsterId = this.nextMonsterFrame(-encounterId);
			this.graphics.setClip(95 - ox, 79 + oy, 23, 25);
			this.graphics.drawImage(this.bossImage, 95 - ox
					- this.spriteFrames[monsterId][0], 79 + oy
					- this.spriteFrames[monsterId][1], 20);
			return;
		}
		final int monsterId = this.nextMonsterFrame(-encounterId);
		this.graphics.setClip(95 - ox, 79 + oy, 24, 24);
		this.graphics.drawImage(this.getMonsterImage(monsterId), 95 - ox
				- this.spriteFrames[monsterId][0], 79 + oy
				- this.spriteFrames[monsterId][1], 20);
	}

	/**
	 * drawMonsterSprite draws the monster at rest. For the boss, animate false reads the cycle
	 * twice, skipping a frame.
	 */
	private void drawMonsterSprite(final int encounterId,
			final boolean animate) {
		if (encounterId == -11) {
			if (!animate) {
				this.nextMonsterFrame(-encounterId);
			}
			final int monsterId = this.nextMonsterFrame(-encounterId);
			this.graphics.setClip(95, 79, 23, 25);
			this.graphics.drawImage(this.bossImage, 95
					- this.spriteFrames[monsterId][0], 79
					- this.spriteFrames[monsterId][1], 20);
			return;
		}
		final int monsterId = this.nextMonsterFrame(-encounterId);
		this.graphics.setClip(95, 79, 24, 24);
		this.graphics.drawImage(this.getMonsterImage(monsterId), 95
				- this.spriteFrames[monsterId][0], 79
				- this.spriteFrames[monsterId][1], 20);
	}

	/**
	 * Ids 53 to 58 use the m1 sheet and 65 to 70 the m3 sheet. Every other id, bosses included,
	 * gets the m2 sheet.
	 */
	private Image getMonsterImage(final int monsterId) {
		if (monsterId >= 53 && monsterId <= 58) {
			return this.m1Image;
		}
		if (monsterId >= 65 && monsterId <= 70) {
			this.nextMonsterFrame(-monsterId);
			return this.m3Image;
		}
		return this.m2Image;
	}

	/**
	 * handleBattleInput turns key presses inside the timer windows into a charge, a dodge or a
	 * spell, then checks for victory and death. finished stops a second trigger until drawBattle
	 * restarts that timer.
	 */
	private void handleBattleInput(final int encounterId) {
		if (isInButton(this.playerEffect.remaining) && this.leftHeld
				&& !this.playerEffect.finished && this.isNewKeyPress()) {
			this.chargeReady = true;
			this.playerEffect.finished = true;
		}
		if (isInButton(this.enemyEffect.remaining) && this.rightHeld
				&& !this.enemyEffect.finished && this.isNewKeyPress()) {
			this.dodgeReady = true;
			this.enemyEffect.finished = true;
		}
		if (this.magicEffect.running
				&& isInButton(this.magicEffect.remaining) && this.fireHeld
				&& !this.magicEffect.finished && this.isNewKeyPress()) {
			// The start spell is rolled from the monster's remaining HP; hp 7 gives 7 % 3 + 1 = 2.
			// The magic gauge only starts when hasIceSoul, hasFireRing or hasThunderCannon is set,
			// so the search below always finds an owned spell and ends.
			this.magicType = this.monster.hp % 3 + 1;
			boolean check = true;
			// Pick the first spell the hero owns, starting from the rolled one.
			while (check) {
				if (this.magicType == 1) {
					if (this.stats.hasIceSoul) {
						check = false;
					} else {
						this.magicType = 2;
					}
				} else if (this.magicType == 2) {
					if (this.stats.hasFireRing) {
						check = false;
					} else {
						this.magicType = 3;
					}
				} else if (this.stats.hasThunderCannon) {
					check = false;
				} else {
					this.magicType = 1;
				}
			}
			this.pendingMagic = this.magicType;
			this.introFrames = 0;
			this.magicEffect.finished = true;
		}
		// lastKey is updated after all three checks, so one new press can count for every window
		// it falls in during this frame.
		this.lastKey = this.keyCode;
		// The monster's gold and exp go to the hero, for the shops on screens 6 and 3 to
		// spend.
		if (this.monster.hp <= 0 && !this.victory) {
			this.victory = true;
			this.stats.addGold(this.monster.gold);
			this.stats.addExp(this.monster.exp);
			this.message = "\u80dc\u5229!";
			this.heroEntering = false;
			this.iceShowing = false;
			this.enemyHitting = false;
		}
		// After the victory animation the hero returns to the map and the beaten monster's cell is
		// emptied. Beating the boss instead starts the ending text and resets the game.
		if (this.victoryDone) {
			if (encounterId == -11) {
				this.screen = 18;
				this.message = this.data.loadDropScene();
				this.resetGame();
			} else {
				this.screen = 0;
				this.loadMainImages();
				this.clearHeroTile();
			}
		}
		// HP at 0 or below ends the game. drawTopBar resets it once the message expires.
		if (this.stats.hp <= 0) {
			this.messagePending = true;
			this.message = "\u82f1\u96c4\u6b7b\u4ea1\uff0c\u6e38\u620f\u7ed3\u675f";
			this.screen = 0;
			this.gameOver = true;
			this.loadMainImages();
		}
	}

	/**
	 * The window is open at both ends: buttonX itself and buttonX + buttonWidth do not count.
	 */
	private static boolean isInButton(final int remaining) {
		if (remaining > CountdownTimer.buttonX
				&& remaining < CountdownTimer.buttonX
						+ CountdownTimer.buttonWidth) {
			return true;
		}
		return false;
	}

	/**
	 * isNewKeyPress is true only when the key bits changed since the last battle frame and are not
	 * zero. Holding key 1 across frames triggers once, and releasing every key never triggers.
	 */
	private boolean isNewKeyPress() {
		if (this.keyCode != this.lastKey) {
			if (this.keyCode != 0) {
				return true;
			}
		} else {
			return false;
		}
		return false;
	}

	/**
	 * drawGauge draws three glyphs leftwards from x, taken 15 pixels into the digit strips. No
	 * digit uses that row, since 0 to 9 use offsets 65 down to 20.
	 */
	private void drawGauge(final int x, final int y) {
		int dx = 0;
		for (int i = 0; i < 3; ++i) {
			dx = x - i * 5;
			this.graphics.setClip(dx, y, 4, 5);
			this.graphics.drawImage(this.numberBlack, dx, y - 15, 20);
			this.graphics.setClip(dx, y - 1, 4, 5);
			this.graphics.drawImage(this.numberWhite, dx, y - 1 - 15, 20);
		}
	}

	/**
	 * Digits sit stacked 5 pixels apart in the number strips, digit d at (13 − d) × 5: 7 is 30
	 * pixels into the strip. The black glyph is drawn, then the white one 1 pixel higher on top of
	 * it. Right alignment puts the last digit at x and moves left.
	 */
	private void drawNumber(final int value, final int x, final int y,
			final boolean rightAlign) {
		final String text = new Integer(value).toString();
		if (rightAlign) {
			final int len = text.length();
			for (int i = 0; i < len; ++i) {
				final int digit = text.charAt(len - i - 1) - 48;
				final int xx = x - i * 5;
				this.graphics.setClip(xx, y, 4, 5);
				this.graphics.drawImage(this.numberBlack, xx, y - (13 - digit)
						* 5, 20);
				this.graphics.setClip(xx, y - 1, 4, 5);
				this.graphics.drawImage(this.numberWhite, xx, y - 1
						- (13 - digit) * 5, 20);
			}
		} else {
			for (int i = 0; i < text.length(); ++i) {
				final int digit = text.charAt(i) - 48;
				final int xx = x + i * 5;
				this.graphics.setClip(xx, y, 4, 5);
				this.graphics.drawImage(this.numberBlack, xx, y - (13 - digit)
						* 5, 20);
				this.graphics.setClip(xx, y - 1, 4, 5);
				this.graphics.drawImage(this.numberWhite, xx, y - 1
						- (13 - digit) * 5, 20);
			}
		}
	}

	/**
	 * The title art is drawn over a black fill. Anchor 0 counts as top-left, and the man image
	 * sits 37 pixels above centre.
	 */
	private void drawMenuBackground() {
		this.graphics.setColor(0);
		this.graphics.fillRect(0, 0, 128, 128);
		this.graphics.drawImage(this.manImage, (this.getWidth() - this.manImage
				.getWidth()) / 2, (this.getHeight() - this.manImage
				.getHeight())
				/ 2 - 37, 0);
		this.graphics.drawImage(this.titleLogo,
				(this.getWidth() - this.titleLogo.getWidth()) / 2,
				(this.getHeight() - this.titleLogo.getHeight()) / 2, 0);
		final Font font = Font.getFont(32, 0, 8);
		this.graphics.setFont(font);
		this.graphics.setColor(16777215);
		this.graphics.drawString("\u83dc\u5355", 3, 113, 20);
	}

	/**
	 * loadTitleImages drops every battle and map sheet and its frame tables, then loads the title
	 * art only if it is not already loaded. A failed load is printed and leaves the image null.
	 */
	private void loadTitleImages() {
		this.vsImage = null;
		this.actionImage = null;
		this.effectsImage = null;
		this.heroPortrait = null;
		this.bossImage2 = null;
		this.m1Image = null;
		this.m3Image = null;
		this.m2Image = null;
		this.bossImage = null;
		this.numberBlack = null;
		this.numberWhite = null;
		if (this.tileImages != null) {
			this.tileImages[0] = null;
			this.tileImages[1] = null;
			this.tileImages[2] = null;
		}
		this.mainSprites = null;
		this.effectFrames = (short[][]) null;
		this.uiRects1 = (byte[][]) null;
		this.uiRects2 = (byte[][]) null;
		if (this.manImage == null) {
			try {
				this.manImage = Image.createImage("/man_16c.png");
				this.titleLogo = Image.createImage("/logo128_32c.png");
			} catch (Exception e) {
				System.out.println("Loading error.");
			}
		}
	}

	/**
	 * loadMainImages frees the battle sheets. On first use it creates tileImages and loads all map
	 * sheets; later it reloads only the slots that are null. Stages 1 to 10 use one ground sheet
	 * and the rest another, and only the monster sheet named by monsterKinds is loaded.
	 */
	private void loadMainImages() {
		this.vsImage = null;
		this.actionImage = null;
		this.effectsImage = null;
		this.heroPortrait = null;
		this.bossImage2 = null;
		this.m1Image = null;
		this.m3Image = null;
		this.m2Image = null;
		this.bossImage = null;
		this.effectFrames = (short[][]) null;
		this.uiRects1 = (byte[][]) null;
		this.uiRects2 = (byte[][]) null;
		if (this.tileImages == null) {
			this.tileImages = new Image[3];
			try {
				if (this.map.getStage() >= 1 && this.map.getStage() <= 10) {
					this.tileImages[0] = Image.createImage("/dizhuans402.png");
				} else {
					this.tileImages[0] = Image.createImage("/dizhuans401.png");
				}
				this.tileImages[1] = Image.createImage("/daojus40.png");
				this.tileImages[2] = Image.createImage("/zhujiao1s40.png");
				this.numberBlack = Image.createImage("/numberblack.png");
				this.numberWhite = Image.createImage("/numberwhite.png");
				this.mainSprites = Image.createImage("/main40.png");
			} catch (Exception e2) {
				System.out.print("Can not load main images.");
			}
		} else {
			try {
				if (this.tileImages[0] == null) {
					if (this.map.getStage() >= 1 && this.map.getStage() <= 10) {
						this.tileImages[0] = Image
								.createImage("/dizhuans402.png");
					} else {
						this.tileImages[0] = Image
								.createImage("/dizhuans401.png");
					}
				}
				if (this.tileImages[1] == null) {
					this.tileImages[1] = Image.createImage("/daojus40.png");
				}
				if (this.tileImages[2] == null) {
					this.tileImages[2] = Image.createImage("/zhujiao1s40.png");
				}
				if (this.numberBlack == null) {
					this.numberBlack = Image.createImage("/numberblack.png");
				}
				if (this.numberWhite == null) {
					this.numberWhite = Image.createImage("/numberwhite.png");
				}
				if (this.mainSprites == null) {
					this.mainSprites = Image.createImage("/main40.png");
				}
				if (this.map.getStage() == 20) {
					if (this.bossImage == null) {
						this.bossImage = Image.createImage("/boss_1.png");
						this.bossImage2 = Image.createImage("/boss_2.png");
					}
				} else if (this.monsterKinds[this.map.getStage() - 1] == 1) {
					if (this.m1Image == null) {
						this.m1Image = Image.createImage("/m1_s40.png");
					}
				} else if (this.monsterKinds[this.map.getStage() - 1] == 2) {
					if (this.m2Image == null) {
						this.m2Image = Image.createImage("/m2_s40.png");
					}
				} else if (this.monsterKinds[this.map.getStage() - 1] == 3
						&& this.m3Image == null) {
					this.m3Image = Image.createImage("/m3_s40.png");
				}
			} catch (Exception e3) {
				System.out.print("Can not load main images.");
			}
		}
	}

	/**
	 * loadVsImages frees the ground and item sheets to make room, keeping the hero sheet and the
	 * digit strips, then loads the battle sheets and frame tables if absent. The whole set loads
	 * together, keyed on vsImage alone.
	 */
	private void loadVsImages() {
		this.tileImages[0] = null;
		this.tileImages[1] = null;
		if (this.vsImage == null) {
			try {
				this.vsImage = Image.createImage("/vs40.png");
				this.actionImage = Image.createImage("/action40.png");
				this.effectsImage = Image.createImage("/effects40-.png");
				this.heroPortrait = Image.createImage("/zhujiao3s40.png");
			} catch (Exception e) {
				System.out.print("Can not load vs images.");
			}
		}
		if (this.uiRects1 == null) {
			this.uiRects1 = this.data.loadVsArray();
			this.uiRects2 = this.data.loadVsArray2();
		}
		if (this.effectFrames == null) {
			this.effectFrames = this.data.loadEffectArray();
		}
	}

	/**
	 * loadMonsterListImages frees all three map sheets and loads every monster sheet plus vsImage
	 * for the icons of the monster list.
	 */
	private void loadMonsterListImages() {
		this.tileImages[0] = null;
		this.tileImages[1] = null;
		this.tileImages[2] = null;
		try {
			if (this.m1Image == null) {
				this.m1Image = Image.createImage("/m1_s40.png");
			}
			if (this.m3Image == null) {
				this.m3Image = Image.createImage("/m3_s40.png");
			}
			if (this.m2Image == null) {
				this.m2Image = Image.createImage("/m2_s40.png");
			}
			if (this.bossImage == null) {
				this.bossImage = Image.createImage("/boss_1.png");
			}
			if (this.vsImage == null) {
				this.vsImage = Image.createImage("/vs40.png");
			}
		} catch (Exception e) {
			System.out.print("Can not load monster list images.");
		}
	}

	/**
	 * drawMonsterList lists the distinct monster ids on the current map, three per page. Each
	 * column shows the sprite and then HP, attack, defence, experience and gold. The bottom row is
	 * the HP the hero would lose, or the gauge glyphs when he cannot hurt the monster.
	 */
	private void drawMonsterList() {
		this.graphics.setClip(0, 0, 128, 128);
		this.graphics.setColor(8943966);
		this.graphics.fillRect(0, 0, 128, 128);
		this.graphics.setColor(0);
		final Font font = Font.getFont(32, 0, 8);
		this.graphics.setFont(font);
		boolean found = false;
		// Monster ids are negative, so the zeros of the new array mark empty slots during the
		// duplicate search.
		if (this.needMonsterList) {
			this.monsterList = new short[7];
			int count = 0;
			int i = 0;
			while (i < this.tiles.length) {
				if (this.tiles[i][0] < 0) {
					for (int j = 0; j < this.monsterList.length && !found; ++j) {
						if (this.monsterList[j] == this.tiles[i][0]) {
							found = true;
						}
					}
					if (!found) {
						this.monsterList[count] = this.tiles[i][0];
						++count;
					}
					found = false;
				}
				++i;
			}
			this.needMonsterList = false;
		}
		this.graphics.setClip(3, 30, 9, 8);
		this.graphics.drawImage(this.mainSprites, 3, 16, 20);
		this.graphics.setClip(3, 45, 18, 12);
		this.graphics.drawImage(this.vsImage, -31, 29, 20);
		this.graphics.setClip(3, 60, 18, 12);
		this.graphics.drawImage(this.vsImage, -13, 44, 20);
		this.graphics.setClip(3, 77, 11, 5);
		this.graphics.drawImage(this.mainSprites, -19, 59, 20);
		this.graphics.setClip(3, 91, 11, 7);
		this.graphics.drawImage(this.mainSprites, -19, 83, 20);
		this.graphics.setClip(3, 105, 15, 11);
		this.graphics.drawImage(this.vsImage, 3, 89, 20);
		int totalPages = 0;
		int monsterType = 0;
		for (int i = 0; i < this.monsterList.length; ++i) {
			if (this.monsterList[i] < 0) {
				++totalPages;
			}
		}
		// totalPages holds the number of monsters found. One to three give 1 page, four to six
		// give 2, and seven give 3.
		if (totalPages >= 0 && totalPages <= 3) {
			this.pageCount = 1;
		} else if (totalPages >= 4 && totalPages <= 6) {
			this.pageCount = 2;
		} else {
			this.pageCount = 3;
		}
		int endIndex;
		// endIndex stops the page at the array end. Page 3 covers indices 6 to 8 but ends at 7.
		if ((this.pageIndex - 1) * 3 + 3 > this.monsterList.length) {
			endIndex = this.monsterList.length;
		} else {
			endIndex = (this.pageIndex - 1) * 3 + 3;
		}
		for (int index = (this.pageIndex - 1) * 3; index < endIndex; ++index) {
			if (this.monsterList[index] < 0) {
				final short monsterId = this.monsterList[index];
				final Monster monster = this.data.getMonster(monsterId);
				monsterType = this.nextMonsterFrame(-monsterId);
				// Columns sit 37 pixels apart, starting at x 27.
				final int px = 27 + index % 3 * 37;
				if (monsterType >= 53 && monsterType <= 58) {
					this.graphics.setClip(px, 2, this.spriteFrames[monsterType][2],
							this.spriteFrames[monsterType][3]);
					this.graphics.drawImage(this.m1Image, px
							- this.spriteFrames[monsterType][0], 2
							- this.spriteFrames[monsterType][1], 20);
				} else if (monsterType >= 65 && monsterType <= 70) {
					this.graphics.setClip(px, 2, this.spriteFrames[monsterType][2],
							this.spriteFrames[monsterType][3]);
					this.graphics.drawImage(this.m3Image, px
							- this.spriteFrames[monsterType][0], 2
							- this.spriteFrames[monsterType][1], 20);
				} else if (monsterType >= 59 && monsterType <= 64) {
					this.graphics.setClip(px, 2, this.spriteFrames[monsterType][2],
							this.spriteFrames[monsterType][3]);
					this.graphics.drawImage(this.m2Image, px
							- this.spriteFrames[monsterType][0], 2
							- this.spriteFrames[monsterType][1], 20);
				} else {
					this.graphics.setClip(px, 2, 23, 23);
					this.graphics.drawImage(this.bossImage, px
							- this.spriteFrames[monsterType][0], 2
							- this.spriteFrames[monsterType][1], 20);
				}
				this.drawNumber(monster.hp, px + 18, 33, true);
				this.drawNumber(monster.attack, px + 18, 48, true);
				this.drawNumber(monster.defense, px + 18, 63, true);
				this.drawNumber(monster.exp, px + 18, 78, true);
				this.drawNumber(monster.gold, px + 18, 93, true);
				final int kills = this.damageTurns(monster.attack,
						monster.defense, monster.hp);
				if (kills < 0) {
					this.drawGauge(px + 18, 108);
				} else {
					this.drawNumber(kills, px + 18, 108, true);
				}
			}
		}
	}

	/**
	 * Predicts the HP the hero loses in a whole fight. The monster strikes one time fewer than
	 * the hero needs hits. Example: hero attack 20 against defence 5 and HP 40 needs 3 hits;
	 * monster attack 30 against hero defence 10 costs 20 × 2 = 40. Returns -1 when the hero cannot
	 * hurt the monster.
	 */
	private int damageTurns(final int monsterAtt, final int monsterDef,
			final int monsterHP) {
		final int heroDef = this.stats.defense;
		final int turns = this.hitsToKill(monsterDef, monsterHP);
		int damagePerTurn = monsterAtt - heroDef;
		if (damagePerTurn < 0) {
			damagePerTurn = 0;
		}
		if (turns > 0) {
			return damagePerTurn * (turns - 1);
		}
		return -1;
	}

	/**
	 * Ceiling of HP over net damage: 40 / 15 = 2, and 2 × 15 < 40 bumps it to 3. Returns -1 when
	 * the hero's attack does not exceed the monster's defence.
	 */
	private int hitsToKill(final int monsterDef, final int monsterHP) {
		final int heroAtt = this.stats.attack;
		if (heroAtt > monsterDef) {
			int hits = monsterHP / (heroAtt - monsterDef);
			if (hits * (heroAtt - monsterDef) < monsterHP) {
				++hits;
			}
			return hits;
		}
		return -1;
	}

	/**
	 * A fight only starts when the predicted loss is below the current HP, so the hero ends with
	 * at least 1. An unbeatable monster just blocks the step.
	 */
	private boolean canKill(final int monsterAtt, final int monsterDef,
			final int monsterHP) {
		final int damage = this.damageTurns(monsterAtt, monsterDef, monsterHP);
		if (damage < this.stats.hp && damage >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * drawTopBar draws the status panel: the panel at the bottom with the stage, item, HP, gold
	 * and experience counts. It also runs the pending message, the deferred save, the combined
	 * sword award and the game-over reset.
	 */
	private void drawTopBar() {
		this.graphics.setClip(0, 112, 130, 130);
		this.graphics.setColor(6575167);
		this.graphics.fillRect(0, 112, 130, 130);
		// A menuRects row is transform, clip x, clip y, width, height, draw x and draw y.
		// Transform 0 draws plainly, 1 flips horizontally, and any other value flips vertically.
		for (int i = 0; i < this.menuRects.length; ++i) {
			this.graphics.setClip(this.menuRects[i][1], this.menuRects[i][2],
					this.menuRects[i][3], this.menuRects[i][4]);
			if (this.menuRects[i][0] == 0) {
				this.graphics.drawImage(this.mainSprites,
						this.menuRects[i][5], this.menuRects[i][6], 20);
			} else {
				int transform;
				if (this.menuRects[i][0] == 1) {
					transform = 8192;
				} else {
					transform = 16384;
				}
				DirectUtils.getDirectGraphics(this.graphics).drawImage(
						this.mainSprites, this.menuRects[i][5],
						this.menuRects[i][6], 20, transform);
			}
		}
		this.drawNumber(this.map.getStage(), 18, 7, false);
		this.drawNumber(this.stats.keys, 122, 3, true);
		this.drawNumber(this.stats.torches, 122, 19, true);
		this.drawNumber(this.stats.bombs, 122, 11, true);
		this.drawNumber(this.stats.hp, 14, 118, false);
		this.drawNumber(this.stats.exp, 100, 118, false);
		this.drawNumber(this.stats.gold, 59, 118, false);
		if (this.messagePending) {
			this.drawDialog(0, 40, this.message);
			++this.messageTimer;
			// A save runs on the third frame after it is requested, once the message has been
			// shown. The timer is then set to 6, so the result stays up for five more frames.
			if (this.saveProgress > 0) {
				if (this.saveProgress > 2) {
					this.saveLevelTiles(this.map.getStage());
					if (this.saveGame()) {
						this.hasSave = true;
						this.message = "\u5b58\u50a8\u5b8c\u6bd5";
					} else {
						this.message = "\u5b58\u50a8\u5931\u8d25";
					}
					this.saveProgress = 0;
					this.messageTimer = 6;
				} else {
					++this.saveProgress;
				}
			}
			if (this.messageTimer > 10) {
				this.messageTimer = 0;
				this.messagePending = false;
				// When a message expires and both sword halves are owned, the combined sword is
				// granted once with its own message.
				if (!this.stats.hasSwordOfLight && this.stats.hasSwordHilt
						&& this.stats.hasSwordBlade) {
					this.message = "\u83b7\u5f97\u5149\u4e4b\u5251";
					this.stats.hasSwordOfLight = true;
					this.messagePending = true;
				}
				// Game over waits until the death message has shown for its 11 frames before the
				// reset and the title screen.
				if (this.gameOver) {
					this.gameOver = false;
					this.resetGame();
					this.screen = 9;
				}
			}
		}
	}

	/**
	 * drawHeroScene draws the battle backdrop: two light bands, pieces of the main sprite sheet
	 * from uiRects1, and pieces of the vs sheet from uiRects2. In uiRects2 any non-zero transform
	 * flips horizontally.
	 */
	private void drawHeroScene() {
		this.graphics.setClip(0, 0, 128, 128);
		this.graphics.setColor(6575167);
		this.graphics.fillRect(0, 0, 128, 128);
		this.graphics.setColor(8943966);
		this.graphics.fillRect(0, 50, 130, 20);
		this.graphics.fillRect(0, 105, 130, 20);
		for (int i = 0; i < this.uiRects1.length; ++i) {
			this.graphics.setClip(this.uiRects1[i][1], this.uiRects1[i][2],
					this.uiRects1[i][3], this.uiRects1[i][4]);
			if (this.uiRects1[i][0] == 0) {
				this.graphics.drawImage(this.mainSprites,
						this.uiRects1[i][5], this.uiRects1[i][6], 20);
			} else {
				int transform;
				if (this.uiRects1[i][0] == 1) {
					transform = 8192;
				} else {
					transform = 16384;
				}
				DirectUtils.getDirectGraphics(this.graphics).drawImage(
						this.mainSprites, this.uiRects1[i][5],
						this.uiRects1[i][6], 20, transform);
			}
		}
		for (int i = 0; i < this.uiRects2.length; ++i) {
			this.graphics.setClip(this.uiRects2[i][1], this.uiRects2[i][2],
					this.uiRects2[i][3], this.uiRects2[i][4]);
			if (this.uiRects2[i][0] == 0) {
				this.graphics.drawImage(this.vsImage, this.uiRects2[i][5],
						this.uiRects2[i][6], 20);
			} else {
				DirectUtils.getDirectGraphics(this.graphics).drawImage(
						this.vsImage, this.uiRects2[i][5], this.uiRects2[i][6],
						20, 8192);
			}
		}
	}

	/**
	 * clearScreen blacks out the screen and leaves white, proportional, plain, small text ready
	 * for the menu screens.
	 */
	private void clearScreen() {
		this.graphics.setClip(0, 0, 128, 128);
		this.graphics.setColor(0);
		this.graphics.fillRect(0, 0, 128, 128);
		this.graphics.setColor(16777215);
		final Font font = Font.getFont(32, 0, 8);
		this.graphics.setFont(font);
	}

	private void drawShop() {
		final String[] items = { "\u5347\u7ea7", "\u9053\u5177", "\u5b58\u50a8",
				"\u8fd4\u56de" };
		this.clearScreen();
		this.graphics.drawString("\u5546\u5e97", 52, 10, 20);
		// drawMenuList takes a zero-based selection, hence shopIndex − 1.
		this.drawMenuList(27, 23, 4, this.shopIndex - 1, items, 0);
	}

	/**
	 * drawUpgradeMenu shows the gold upgrades with a header of HP, level, gold, attack and
	 * defence. Each value sits beside an icon clipped from the main or vs sheet.
	 */
	private void drawUpgradeMenu() {
		final String[] items = { "\u8d2d\u4e70\u653b\u51fb 15 \u70b9  $50",
				"\u8d2d\u4e70\u9632\u5fa1 15 \u70b9  $50",
				"\u8d2d\u4e70 HP 800 \u70b9  $50",
				"\u8d2d\u4e70\u7b49\u7ea7  1  \u7ea7  $250", "\u8fd4\u56de" };
		this.clearScreen();
		this.drawMenuList(3, 35, 5, this.menuIndex - 1, items, 118);
		this.graphics.setClip(5, 4, 9, 8);
		this.graphics.drawImage(this.mainSprites, 5, -10, 20);
		this.drawNumber(this.stats.hp, 19, 6, false);
		this.graphics.setClip(60, 5, 7, 5);
		this.graphics.drawImage(this.mainSprites, 26, -13, 20);
		this.drawNumber(this.stats.level, 70, 6, false);
		this.graphics.setClip(80, 4, 11, 7);
		this.graphics.drawImage(this.mainSprites, 58, -4, 20);
		this.drawNumber(this.stats.gold, 94, 6, false);
		this.graphics.setClip(5, 16, 18, 12);
		this.graphics.drawImage(this.vsImage, -29, 0, 20);
		this.drawNumber(this.stats.attack, 23, 23, false);
		this.graphics.setClip(60, 16, 18, 12);
		this.graphics.drawImage(this.vsImage, 44, 0, 20);
		this.drawNumber(this.stats.defense, 78, 23, false);
	}

	/**
	 * drawItemShop shows the item shop with HP, level and gold, plus the current key, torch and
	 * bomb counts.
	 */
	private void drawItemShop() {
		final String[] items = { "\u8d2d\u4e70\u94a5\u5319 1 \u4e2a  $10",
				"\u8d2d\u4e70\u706b\u628a 1 \u4e2a  $50",
				"\u8d2d\u4e70\u70b8\u5f39 1 \u4e2a  $100", "\u8fd4\u56de" };
		this.clearScreen();
		this.drawMenuList(3, 35, 4, this.menuIndex - 1, items, 118);
		this.graphics.setClip(5, 4, 9, 8);
		this.graphics.drawImage(this.mainSprites, 5, -10, 20);
		this.drawNumber(this.stats.hp, 19, 6, false);
		this.graphics.setClip(60, 5, 7, 5);
		this.graphics.drawImage(this.mainSprites, 26, -13, 20);
		this.drawNumber(this.stats.level, 70, 6, false);
		this.graphics.setClip(80, 4, 11, 7);
		this.graphics.drawImage(this.mainSprites, 58, -4, 20);
		this.drawNumber(this.stats.gold, 94, 6, false);
		this.graphics.setClip(5, 18, 8, 4);
		this.graphics.drawImage(this.mainSprites, -6, 10, 20);
		this.drawNumber(this.stats.keys, 17, 20, false);
		this.graphics.setClip(35, 18, 5, 5);
		this.graphics.drawImage(this.mainSprites, 30, 10, 20);
		this.drawNumber(this.stats.torches, 43, 20, false);
		this.graphics.setClip(65, 18, 5, 5);
		this.graphics.drawImage(this.mainSprites, 65, 10, 20);
		this.drawNumber(this.stats.bombs, 73, 20, false);
	}

	/**
	 * drawStatShop mirrors drawUpgradeMenu but shows experience in place of gold, since those
	 * purchases spend experience.
	 */
	private void drawStatShop() {
		final String[] items = { "\u589e\u52a0 15 \u653b\u51fb  EXP 50",
				"\u589e\u52a0 15 \u9632\u5fa1  EXP 50",
				"\u589e\u52a0  800 HP  EXP 50",
				"\u589e\u52a0  1  \u7b49\u7ea7  EXP 250", "\u8fd4\u56de" };
		this.clearScreen();
		this.drawMenuList(3, 35, 5, this.menuIndex - 1, items, 119);
		this.graphics.setClip(5, 4, 9, 8);
		this.graphics.drawImage(this.mainSprites, 5, -10, 20);
		this.drawNumber(this.stats.hp, 19, 6, false);
		this.graphics.setClip(60, 5, 7, 5);
		this.graphics.drawImage(this.mainSprites, 26, -13, 20);
		this.drawNumber(this.stats.level, 70, 6, false);
		this.graphics.setClip(80, 5, 11, 5);
		this.graphics.drawImage(this.mainSprites, 58, -13, 20);
		this.drawNumber(this.stats.exp, 94, 6, false);
		this.graphics.setClip(5, 16, 18, 12);
		this.graphics.drawImage(this.vsImage, -29, 0, 20);
		this.drawNumber(this.stats.attack, 23, 23, false);
		this.graphics.setClip(60, 16, 18, 12);
		this.graphics.drawImage(this.vsImage, 44, 0, 20);
		this.drawNumber(this.stats.defense, 78, 23, false);
	}

	/**
	 * drawMonsterBook lists the numbers of visited stages in columns of five, 25 pixels apart.
	 * menuIndex is clamped to the number listed and mapped to the same grid to place the cursor
	 * box.
	 */
	private void drawMonsterBook() {
		this.graphics.setClip(0, 0, 128, 128);
		this.graphics.setColor(8943966);
		this.graphics.fillRect(0, 0, 128, 128);
		this.graphics.setColor(0);
		int dx = 0;
		int dy = 0;
		int count = 0;
		for (int i = 1; i < 21; ++i) {
			if (this.isLevelCleared(i)) {
				this.drawNumber(i, 20 + dx, 10 + dy, true);
				dy += 25;
				if (dy > 100) {
					dx += 25;
					dy = 0;
				}
				++count;
			}
		}
		this.graphics.setClip(0, 0, 128, 128);
		if (this.menuIndex > count) {
			this.menuIndex = count;
		}
		dy = 25 * ((this.menuIndex - 1) % 5);
		dx = 25 * ((this.menuIndex - 1) / 5);
		this.graphics.drawRect(11 + dx, 6 + dy, 18, 10);
	}

	/**
	 * drawMinimap draws every map cell as a 6-pixel square and overlays a blinking square on the
	 * hero's map cell. An 11-wide map is 66 pixels, so offset 31 centres it: (128 − 66) / 2. Other
	 * maps use 19, which centres a width of 15.
	 */
	private void drawMinimap() {
		final int width = MapConfig.mapWidth;
		final int height = MapConfig.mapHeight;
		int ox;
		int oy;
		if (width == 11) {
			ox = 31;
			oy = 31;
		} else {
			ox = 19;
			oy = 19;
		}
		this.graphics.setClip(0, 0, 128, 128);
		// The returned DirectGraphics is not used; only setColor and fillRect draw here.
		DirectUtils.getDirectGraphics(this.graphics);
		for (int i = 0; i < width * height; ++i) {
			final int x = i % width;
			final int y = i / width;
			final byte tile = this.tiles[i][0];
			int color;
			final int px = x * 6;
			final int py = y * 6;
			if (tile >= 1 && tile <= 24) {
				if (tile == 8 || tile == 16) {
					color = 16776960;
				} else if (tile == 17 || tile == 22 || tile == 0) {
					color = -791884596;
				} else if (tile == 15) {
					color = -805244928;
				} else {
					color = -799713963;
				}
			} else if (tile >= 25 && tile <= 43) {
				switch (tile) {
					case 37:
					case 38: {
						color = -805244928;
						break;
					}
					case 34:
					case 35:
					case 36: {
						color = -788529408;
						break;
					}
					default: {
						color = -795868944;
						break;
					}
				}
			} else if (tile < 0) {
				color = -789544960;
			} else {
				color = -791884596;
			}
			this.graphics.setColor(color);
			this.graphics.fillRect(px + ox, py + oy, 6, 6);
		}
		// The hero square swaps colour every frame, so it blinks at the frame rate.
		if (this.cursorBlink) {
			this.graphics.setColor(65535);
			this.cursorBlink = false;
		} else {
			this.graphics.setColor(16777215);
			this.cursorBlink = true;
		}
		this.graphics.fillRect((MapConfig.heroViewX + this.viewX) * 6 + ox,
				(MapConfig.heroViewY + this.viewY) * 6 + oy, 6, 6);
	}

	/**
	 * drawDialog draws a 130×35 panel with a frame from infoRects and the text on one or two
	 * lines. Text longer than 10 characters is split after 9: 14 characters become lines of 9 and
	 * 5.
	 */
	private void drawDialog(final int x, final int y, final String text) {
		int px = 0;
		int py = 0;
		int t = 0;
		this.graphics.setClip(0, 0, 128, 128);
		this.graphics.setColor(8943966);
		this.graphics.fillRect(x, y, 130, 35);
		for (int i = 0; i < this.infoRects.length; ++i) {
			px = x + this.infoRects[i][1];
			py = y + this.infoRects[i][2];
			this.graphics.setClip(px, py, this.infoRects[i][3],
					this.infoRects[i][4]);
			if (this.infoRects[i][0] == 0) {
				this.graphics.drawImage(this.mainSprites, px
						- this.infoRects[i][5], py - this.infoRects[i][6], 20);
			} else {
				if (this.infoRects[i][0] == 1) {
					t = 8192;
				} else {
					t = 16384;
				}
				DirectUtils.getDirectGraphics(this.graphics).drawImage(
						this.mainSprites, px - this.infoRects[i][5],
						py - this.infoRects[i][6], 20, t);
			}
		}
		final Font font = Font.getFont(32, 0, 8);
		this.graphics.setFont(font);
		this.graphics.setColor(16777215);
		this.graphics.setClip(0, 0, 128, 128);
		if (text.length() > 10) {
			final String firstLine = text.substring(0, 9);
			final String secondLine = text.substring(9);
			this.graphics.drawString(firstLine, x + 7, y + 5, 20);
			this.graphics.drawString(secondLine, x + 7, y + 19, 20);
		} else {
			this.graphics.drawString(text, x + 7, y + 5, 20);
		}
	}

	/**
	 * drawMainMenu's item lists match pageMax, so menuIndex picks the same entry that updateState
	 * acts on.
	 */
	private void drawMainMenu() {
		final Font font = Font.getFont(32, 0, 8);
		this.graphics.setFont(font);
		if (this.hasSave) {
			final String[] items = { "\u65b0\u6e38\u620f", "\u7ee7\u7eed",
					"\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa" };
			this.drawMenuList(27, 20, 5, this.menuIndex - 1, items, 0);
		} else {
			final String[] items = { "\u65b0\u6e38\u620f", "\u5e2e\u52a9",
					"\u5173\u4e8e", "\u9000\u51fa" };
			this.drawMenuList(27, 20, 4, this.menuIndex - 1, items, 0);
		}
	}

	// Draws a column of framed menu entries; the selected one gets a lighter fill.
	private void drawMenuList(final int x, int y, final int count,
			final int selected, final String[] items, final int width) {
		// A width of 0 means the default 70-pixel boxes.
		int boxWidth = 70;
		if (width != 0) {
			boxWidth = width;
		}
		this.graphics.setClip(0, 0, 128, 128);
		final DirectGraphics dg = DirectUtils.getDirectGraphics(this.graphics);
		for (int i = 0; i < count; ++i) {
			final int borderColor = -254487340;
			// Rows are 18 pixels apart. Only the first row draws a top border, and each row's
			// bottom border serves as the top of the next.
			fillTranslucentRect(dg, x, y + 2, 2, 16, borderColor);
			if (i == 0) {
				fillTranslucentRect(dg, x, y, boxWidth + 2, 2, borderColor);
			}
			fillTranslucentRect(dg, x + boxWidth, y + 2, 2, 16, borderColor);
			fillTranslucentRect(dg, x, y + 18, boxWidth + 2, 2, borderColor);
			int fillColor;
			if (i == selected) {
				fillColor = -259491490;
			} else {
				fillColor = -261860289;
			}
			fillTranslucentRect(dg, x + 2, y + 2, boxWidth - 2, 16, fillColor);
			int textX;
			// Labels of up to 5 characters are centred at 10 pixels per character: 2 characters in
			// a 70-pixel box start at 25. Longer labels start 4 pixels in.
			if (items[i].length() > 5) {
				textX = 4;
			} else {
				textX = (boxWidth - 10 * items[i].length()) / 2;
			}
			this.graphics.setColor(16777215);
			this.graphics.drawString(items[i], x + textX, y + 4, 20);
			y += 18;
		}
	}

	/**
	 * fillTranslucentRect fills a rectangle through DirectGraphics.fillPolygon. That call takes an
	 * ARGB colour, so the alpha byte blends the box over what is drawn beneath.
	 */
	private static void fillTranslucentRect(final DirectGraphics dg,
			final int x, final int y, final int w, final int h,
			final int argb) {
		final int[] xs = new int[4];
		final int[] ys = new int[4];
		xs[0] = x;
		xs[1] = x + w;
		xs[2] = x + w;
		xs[3] = x;
		ys[0] = y;
		ys[1] = y;
		ys[2] = y + h;
		ys[3] = y + h;
		dg.fillPolygon(xs, 0, ys, 0, 4, argb);
	}

	private void drawHelp() {
		this.graphics.setClip(0, 0, 128, 128);
		this.graphics.setColor(8943966);
		this.graphics.fillRect(0, 0, 128, 128);
		this.graphics.setColor(0);
		final Font font = Font.getFont(32, 0, 8);
		this.graphics.setFont(font);
		// Setting pageCount to 8 here is what lets screen 10 clamp pageIndex to the help pages.
		this.pageCount = 8;
		if (this.pageIndex == 1) {
			this.graphics.drawString("\u6e38\u620f\u7b80\u4ecb", 44, 1, 20);
			int y = 15;
			final String[] lines = { "\u4f17\u795e\u6bbf\u4e4b\u738b\u5b50\u5f52\u6765\u662f\u4e00",
					"\u6b3eRPG\u5192\u9669\u6e38\u620f\uff0c\u60a8\u5fc5",
					"\u987b\u8fd0\u7528\u624b\u4e2d\u6709\u9650\u7684\u9053\u5177",
					"\u6df1\u5165\u8ff7\u5bab\u5e95\u5c42\uff0c\u6d88\u706d\u76d8",
					"\u8e1e\u5728\u514b\u91cc\u7279\u5c9b\u8ff7\u5bab\u4e2d\u7684",
					"\u5927\u9b54\u738b\u7c73\u8bfa\u9676\u65af\u3002" };
			for (int i = 0; i < lines.length; ++i) {
				this.graphics.drawString(lines[i], 4, y, 20);
				y += 15;
			}
			return;
		}
		if (this.pageIndex == 2) {
			this.graphics.drawString("\u64cd\u4f5c\u8bf4\u660e", 44, 1, 20);
			int y = 15;
			final String[] lines = { "\u65b9\u5411\u952e\u63a7\u5236\u89d2\u8272\u79fb\u52a8", "5\u53f7\u952e\u786e\u5b9a",
					"\u5de6\u8f6f\u952e\u5f00\u542f\u83dc\u5355" };
			for (int i = 0; i < lines.length; ++i) {
				this.graphics.drawString(lines[i], 4, y, 20);
				y += 15;
			}
			return;
		}
		if (this.pageIndex == 3) {
			this.graphics.drawString("\u6e38\u620f\u6307\u5357", 44, 1, 20);
			int y = 15;
			final String[] lines = { "\u672c\u6e38\u620f\u4e2d\u60a8\u8981\u5c3d\u91cf\u6536\u96c6",
					"\u5b9d\u7269\uff0c\u5229\u7528\u94a5\u5319\u3001\u706b\u628a",
					"\u3001\u70b8\u5f39\u6253\u5f00\u901a\u5f80\u4e0b\u5c42\u7684",
					"\u901a\u8def\u4e0d\u65ad\u524d\u8fdb\uff0c\u540c\u65f6\u6d88",
					"\u706d\u62e6\u8def\u602a\u7269\uff0c\u6700\u7ec8\u51fb\u8d25",
					"\u5e95\u5c42\u7684\u8ff7\u5bab\u5927\u9b54\u738b\u7c73\u8bfa",
					"\u9676\u65af\u3002\u83b7\u5f97\u602a\u7269\u56fe\u9274\u9053",
					"" };
			for (int i = 0; i < lines.length; ++i) {
				this.graphics.drawString(lines[i], 4, y, 20);
				y += 15;
			}
			return;
		}
		if (this.pageIndex == 4) {
			int y = 4;
			final String[] lines = { "\u5177\u540e\u75283\u53f7\u952e\u5bdf\u770b\u602a\u7269",
					"\u5c5e\u6027\uff0c\u5148\u4e0e\u90a3\u4e9b\u8f83\u5f31\u7684",
					"\u602a\u7269\u4f5c\u6218\uff0c\u5f85\u4e3b\u89d2\u5728\u5546",
					"\u5e97\u4e2d\u63d0\u5347\u7b49\u7ea7\u4e4b\u540e\u518d\u9010",
					"\u6b65\u6311\u6218\u5f3a\u5927\u7684\u602a\u7269\uff0c\u8fd9",
					"\u6837\u624d\u80fd\u8fdb\u66f4\u6df1\u7684\u8ff7\u5bab\u3002",
					"\u5728\u8ff7\u5bab\u7b2c\u4e03\u5c42\u5b9d\u7bb1\u4e2d\u85cf",
					"\u7740\u5929\u4f7f\u4e4b\u7ffc\u9053\u5177\uff0c\u75281" };
			for (int i = 0; i < lines.length; ++i) {
				this.graphics.drawString(lines[i], 4, y, 20);
				y += 15;
			}
			return;
		}
		if (this.pageIndex == 5) {
			int y = 4;
			final String[] lines = { "\u53f7\u952e\u5f00\u542f\u98de\u884c\u9009\u5355\uff0c\u8fc5",
					"\u901f\u5728\u5df2\u7ecf\u53bb\u8fc7\u7684\u5730\u56fe\u4e4b",
					"\u95f4\u5feb\u901f\u79fb\u52a8\uff0c\u7528\u8fd9\u4e2a\u65b9",
					"\u6cd5\u80fd\u591f\u8282\u7701\u79fb\u52a8\u65f6\u95f4\u3002",
					"\u6e38\u620f\u4e2d\u7684\u6218\u6597\u91c7\u7528\u534a\u81ea",
					"\u52a8\u6a21\u5f0f\uff0c\u5f53\u5f69\u8272\u6309\u94ae\u4ece",
					"\u53f3\u65b9\u79fb\u52a8\u5230\u5de6\u4fa7\u753b\u6709\u65b9",
					"\u6846\u6807\u5fd7\u7684\u533a\u57df\u65f6\u53ca\u65f6\u6309" };
			for (int i = 0; i < lines.length; ++i) {
				this.graphics.drawString(lines[i], 4, y, 20);
				y += 15;
			}
			return;
		}
		if (this.pageIndex == 6) {
			int y = 4;
			final String[] lines = { "\u4e0b\u4efb\u610f\u952e\u91ca\u653e\u7279\u6b8a\u653b\u51fb\uff0c",
					"\u6e38\u620f\u4e2d\u5305\u62ec\u4ee5\u4e0b\u4e09\u7c7b\u7279",
					"\u6b8a\u653b\u51fb\u548c\u4e00\u79cd\u7ec4\u5408\u6280\uff1a", "1.\u4f1a\u5fc3\u4e00\u51fb",
					"2.\u8eb2\u95ea",
					"3.\u6cd5\u672f\u653b\u51fb\uff1a\u96f7\u7535\uff0c\u706b",
					"                       \u7130\uff0c\u51b0\u51bb",
					"4.\u7ec4\u5408\u6280\uff1a\u51b0\u51bb\u6cd5\u672f" };
			for (int i = 0; i < lines.length; ++i) {
				this.graphics.drawString(lines[i], 4, y, 20);
				y += 15;
			}
			return;
		}
		if (this.pageIndex == 7) {
			int y = 4;
			final String[] lines = { "\u653b\u51fb+\u4f1a\u5fc3\u4e00\u51fb",
					"\u6e38\u620f\u4e2d\u6700\u5f3a\u5927\u7684\u602a\u7269\u4e5f",
					"\u4e0d\u80fd\u62b5\u6321\u7ec4\u5408\u6280\u7684\u5f3a\u5927",
					"\u5a01\u529b\u3002", "", "", "", "\u793a\u4f8b\u5de5\u4f5c\u5ba4\u795d\u60a8\u6e38\u620f\u6109\u5feb\uff01" };
			for (int i = 0; i < lines.length; ++i) {
				this.graphics.drawString(lines[i], 4, y, 20);
				y += 15;
			}
			return;
		}
		if (this.pageIndex == 8) {
			int y = 4;
			final String[] lines = { "\u793a\u4f8b\u5de5\u4f5c\u5ba4", "", "\u8be6\u7ec6\u4fe1\u606f\u8bf7\u8bbf\u95ee\uff1a",
					"www.studio.example", "", "support@", "studio.example" };
			for (int i = 0; i < lines.length; ++i) {
				if (i == 5) {
					y -= 10;
				}
				this.graphics.drawString(lines[i], 4, y, 20);
				y += 15;
			}
		}
	}

	/**
	 * drawCredits draws a fixed text page, with an extra 5-pixel gap after the first line and the
	 * last line pulled up by 5.
	 */
	private void drawCredits() {
		this.graphics.setClip(0, 0, 128, 128);
		this.graphics.setColor(8943966);
		this.graphics.fillRect(0, 0, 128, 128);
		this.graphics.setColor(0);
		final Font font = Font.getFont(32, 0, 8);
		this.graphics.setFont(font);
		int y = 4;
		final String[] lines = { "\u6837\u677f\u6e38\u620f\u76d2", "\u66f4\u591a\u7cbe\u5f69\u8bf7\u8bbf\u95ee\uff1a",
				"http://games.publisher.example", "\u5ba2\u670d\u7535\u8bdd\uff1a",
				"000-00000000", "\u5ba2\u670dE-mail\uff1a", "help@service.",
				"publisher.example" };
		for (int i = 0; i < lines.length; ++i) {
			if (i == 1) {
				y += 5;
			}
			if (i == 7) {
				y -= 5;
			}
			this.graphics.drawString(lines[i], 4, y, 20);
			y += 15;
		}
	}

	/**
	 * drawDialogPage draws a dialog page with the hero at the left. Chapter 1 cuts its text from
	 * message using dialogOffset and dialogLines, with an item sprite at the right. Chapter 2
	 * shows one of two fixed lines beside the boss. Chapter 3 shows only the hero.
	 */
	private void drawDialogPage(final int chapter) {
		if (this.firstFrame) {
			this.pressedKeys = 0;
			this.heldKeys = 0;
			this.firstFrame = false;
		}
		this.graphics.setClip(0, 0, 128, 128);
		this.graphics.setColor(0);
		this.graphics.fillRect(0, 0, 128, 128);
		if (chapter == 1) {
			if (this.dialogLines[this.dialogPage][0] == 1) {
				this.drawDialog(
						0,
						0,
						this.message.substring(this.dialogOffset,
								this.dialogOffset
										+ this.dialogLines[this.dialogPage][1]));
			} else {
				this.drawDialog(
						0,
						90,
						this.message.substring(this.dialogOffset,
								this.dialogOffset
										+ this.dialogLines[this.dialogPage][1]));
			}
			this.graphics.setClip(100, 64, 18, 25);
			this.graphics.drawImage(this.tileImages[1], 100, 41, 20);
		} else if (chapter == 2) {
			if (this.dialogPage == 0) {
				this.drawDialog(0, 0, "\u5996\u602a\uff0c\u4f60\u7684\u6b7b\u671f\u5230\u4e86\uff01");
			} else {
				this.drawDialog(0, 90, "\u54de\uff0c\u5927\u9910\uff0c\u8089\uff0c\u4e0d\u9c9c\u3002");
			}
			this.graphics.setClip(100, 64, 23, 23);
			this.graphics.drawImage(this.bossImage, 100, 64, 20);
		}
		this.graphics.setClip(5, 37, 24, 25);
		this.graphics.drawImage(this.tileImages[2], 5, 37, 20);
	}

	/**
	 * drawEndingText draws the first 111 characters of message as 13 lines of 9, the last line
	 * being 3 characters: 108 to 111. The first line is indented 26 pixels. Lines move with textY
	 * 17 pixels apart, and only those inside the screen are drawn.
	 */
	private void drawEndingText() {
		this.graphics.setClip(0, 0, 128, 128);
		this.graphics.setColor(0);
		this.graphics.fillRect(0, 0, 128, 128);
		this.graphics.setColor(16777215);
		final Font font = Font.getFont(32, 0, 8);
		this.graphics.setFont(font);
		int xOffset = 0;
		int yPos = this.textY;
		for (int i = 0; i < 111; i += 9) {
			if (i == 0) {
				xOffset = 26;
			} else {
				xOffset = 10;
			}
			if (yPos > -10 && yPos < 128) {
				this.graphics.drawString(this.message.substring(i, i + 9 > 111 ? 111
						: i + 9), xOffset, yPos, 20);
			}
			yPos += 17;
		}
	}

	/**
	 * drawStoryText draws the first 130 characters of message as 15 lines of 9, the last being
	 * characters 126 to 130. All lines are drawn at textY plus 17 per line, and clipping hides the
	 * off-screen ones.
	 */
	private void drawStoryText() {
		this.graphics.setClip(0, 0, 128, 128);
		this.graphics.setColor(0);
		this.graphics.fillRect(0, 0, 128, 128);
		this.graphics.setColor(16777215);
		final Font font = Font.getFont(32, 0, 8);
		this.graphics.setFont(font);
		int yPos = this.textY;
		for (int i = 0; i < 130; i += 9) {
			final String line = this.message.substring(i, i + 9 > 130 ? 130
					: i + 9);
			this.graphics.drawString(line, 10, yPos, 20);
			yPos += 17;
		}
	}

	/**
	 * hasSaveRecord opens the store with create set to true, so a first run creates an empty store
	 * and reports no save. Any error also counts as no save.
	 */
	private static boolean hasSaveRecord() {
		int records = 0;
		try {
			final RecordStore store = RecordStore.openRecordStore("Minatour",
					true);
			records = store.getNumRecords();
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (records > 0) {
			return true;
		}
		return false;
	}

	// Records: 1 saved tiles, 2 cleared levels, 3 hero stats, 4 stage and position.
	private boolean saveGame() {
		// saveGame writes four records: all stage snapshots (20 × 60 × 2 = 2400 bytes), a byte per
		// stage visit flag, the 49 bytes of stats, and 12 bytes for the stage and hero cell. It
		// returns false if any step throws.
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("Minatour",
					true);
			final int records = store.getNumRecords();
			byte[] buffer;
			int index;
			// An empty store gets four placeholder records first. Record ids start at 1, so
			// setRecord can then address ids 1 to 4.
			if (records <= 0) {
				buffer = new byte[2];
				buffer[0] = 1;
				buffer[1] = 2;
				for (int i = 0; i < 4; ++i) {
					store.addRecord(buffer, 0, buffer.length);
				}
			}
			index = 0;
			final int rows = this.savedTiles[0].length;
			final int cols = this.savedTiles[0][0].length;
			buffer = new byte[rows * cols * this.savedTiles.length];
			for (int p = 0; p < this.savedTiles.length; ++p) {
				for (int i = 0; i < rows; ++i) {
					for (int j = 0; j < cols; ++j) {
						buffer[index] = this.savedTiles[p][i][j];
						++index;
					}
				}
			}
			store.setRecord(1, buffer, 0, buffer.length);
			final byte[] levelStates = new byte[this.savedTiles.length];
			for (int i = 0; i < this.levelCleared.length; ++i) {
				levelStates[i] = boolToByte(this.levelCleared[i]);
			}
			store.setRecord(2, levelStates, 0, levelStates.length);
			final byte[] statBytes = new byte[49];
			// Ints are stored little-endian: hp 1000 = 0x3E8 gives E8 03 00 00.
			int v = this.stats.hp;
			statBytes[0] = (byte) v;
			statBytes[1] = (byte) (v >> 8);
			statBytes[2] = (byte) (v >> 16);
			statBytes[3] = (byte) (v >> 24);
			v = this.stats.attack;
			statBytes[4] = (byte) v;
			statBytes[5] = (byte) (v >> 8);
			statBytes[6] = (byte) (v >> 16);
			statBytes[7] = (byte) (v >> 24);
			v = this.stats.defense;
			statBytes[8] = (byte) v;
			statBytes[9] = (byte) (v >> 8);
			statBytes[10] = (byte) (v >> 16);
			statBytes[11] = (byte) (v >> 24);
			v = this.stats.level;
			statBytes[12] = (byte) v;
			statBytes[13] = (byte) (v >> 8);
			statBytes[14] = (byte) (v >> 16);
			statBytes[15] = (byte) (v >> 24);
			v = this.stats.gold;
			statBytes[16] = (byte) v;
			statBytes[17] = (byte) (v >> 8);
			statBytes[18] = (byte) (v >> 16);
			statBytes[19] = (byte) (v >> 24);
			v = this.stats.exp;
			statBytes[20] = (byte) v;
			statBytes[21] = (byte) (v >> 8);
			statBytes[22] = (byte) (v >> 16);
			statBytes[23] = (byte) (v >> 24);
			v = this.stats.keys;
			statBytes[24] = (byte) v;
			statBytes[25] = (byte) (v >> 8);
			statBytes[26] = (byte) (v >> 16);
			statBytes[27] = (byte) (v >> 24);
			v = this.stats.torches;
			statBytes[28] = (byte) v;
			statBytes[29] = (byte) (v >> 8);
			statBytes[30] = (byte) (v >> 16);
			statBytes[31] = (byte) (v >> 24);
			v = this.stats.bombs;
			statBytes[32] = (byte) v;
			statBytes[33] = (byte) (v >> 8);
			statBytes[34] = (byte) (v >> 16);
			statBytes[35] = (byte) (v >> 24);
			v = this.stats.bonus;
			statBytes[36] = (byte) v;
			statBytes[37] = (byte) (v >> 8);
			statBytes[38] = (byte) (v >> 16);
			statBytes[39] = (byte) (v >> 24);
			statBytes[40] = boolToByte(this.stats.hasMonsterBook);
			statBytes[41] = boolToByte(this.stats.hasWings);
			statBytes[42] = boolToByte(this.stats.hasSwordHilt);
			statBytes[43] = boolToByte(this.stats.hasSwordBlade);
			statBytes[44] = boolToByte(this.stats.hasSwordOfLight);
			statBytes[45] = boolToByte(this.stats.hasStable);
			statBytes[46] = boolToByte(this.stats.hasIceSoul);
			statBytes[47] = boolToByte(this.stats.hasFireRing);
			statBytes[48] = boolToByte(this.stats.hasThunderCannon);
			store.setRecord(3, statBytes, 0, statBytes.length);
			final byte[] posBytes = new byte[12];
			v = this.map.getStage();
			posBytes[0] = (byte) v;
			posBytes[1] = (byte) (v >> 8);
			posBytes[2] = (byte) (v >> 16);
			posBytes[3] = (byte) (v >> 24);
			v = this.tileX = MapConfig.heroViewX;
			posBytes[4] = (byte) v;
			posBytes[5] = (byte) (v >> 8);
			posBytes[6] = (byte) (v >> 16);
			posBytes[7] = (byte) (v >> 24);
			v = this.tileY = MapConfig.heroViewY;
			posBytes[8] = (byte) v;
			posBytes[9] = (byte) (v >> 8);
			posBytes[10] = (byte) (v >> 16);
			posBytes[11] = (byte) (v >> 24);
			store.setRecord(4, posBytes, 0, posBytes.length);
			store.closeRecordStore();
			// The store is nulled after a successful close, so the finally block does not close it
			// again.
			store = null;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			closeStore(store);
		}
	}

	/** Closes a store that a failed read or write left open. */
	private static void closeStore(final RecordStore store) {
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * boolToByte writes 1 for true and −1 for false, never 0.
	 */
	private static byte boolToByte(final boolean value) {
		if (value) {
			return 1;
		}
		return -1;
	}

	/**
	 * byteToBool reads any non-negative byte as true, so only negative bytes give false.
	 */
	private static boolean byteToBool(final byte value) {
		if (value < 0) {
			return false;
		}
		return true;
	}

	/**
	 * loadSave restores the snapshots, visit flags, stats and stage from the four records. It then
	 * loads that stage's map, places the hero at its entry cell and re-centres the view. The saved
	 * hero cell in record 4 is not read back.
	 */
	private void loadSave() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("Minatour",
					true);
			byte[] record = store.getRecord(1);
			int i = 0;
			final int rows = this.savedTiles[0].length;
			final int cols = this.savedTiles[0][0].length;
			for (int p = 0; p < this.savedTiles.length; ++p) {
				for (int j = 0; j < rows; ++j) {
					for (int k = 0; k < cols; ++k) {
						this.savedTiles[p][j][k] = record[i];
						++i;
					}
				}
			}
			record = store.getRecord(2);
			for (i = 0; i < this.levelCleared.length; ++i) {
				this.levelCleared[i] = byteToBool(record[i]);
			}
			record = store.getRecord(3);
			int v = record[0];
			// Take stored bytes −24, 3, 0, 0. Masking gives 232, 3, 0 and 0, and the shifts give 3
			// × 256 + 232 = 1000.
			v = (((record[3] & 0xFF) << 8 | (record[2] & 0xFF)) << 8 | (record[1] & 0xFF)) << 8 | (v & 0xFF);
			this.stats.hp = v;
			v = record[4];
			v = (((record[7] & 0xFF) << 8 | (record[6] & 0xFF)) << 8 | (record[5] & 0xFF)) << 8 | (v & 0xFF);
			this.stats.attack = v;
			v = record[8];
			v = (((record[11] & 0xFF) << 8 | (record[10] & 0xFF)) << 8 | (record[9] & 0xFF)) << 8 | (v & 0xFF);
			this.stats.defense = v;
			v = record[12];
			v = (((record[15] & 0xFF) << 8 | (record[14] & 0xFF)) << 8 | (record[13] & 0xFF)) << 8 | (v & 0xFF);
			this.stats.level = v;
			v = record[16];
			v = (((record[19] & 0xFF) << 8 | (record[18] & 0xFF)) << 8 | (record[17] & 0xFF)) << 8 | (v & 0xFF);
			this.stats.gold = v;
			v = record[20];
			v = (((record[23] & 0xFF) << 8 | (record[22] & 0xFF)) << 8 | (record[21] & 0xFF)) << 8 | (v & 0xFF);
			this.stats.exp = v;
			v = record[24];
			v = (((record[27] & 0xFF) << 8 | (record[26] & 0xFF)) << 8 | (record[25] & 0xFF)) << 8 | (v & 0xFF);
			this.stats.keys = v;
			v = record[28];
			v = (((record[31] & 0xFF) << 8 | (record[30] & 0xFF)) << 8 | (record[29] & 0xFF)) << 8 | (v & 0xFF);
			this.stats.torches = v;
			v = record[32];
			v = (((record[35] & 0xFF) << 8 | (record[34] & 0xFF)) << 8 | (record[33] & 0xFF)) << 8 | (v & 0xFF);
			this.stats.bombs = v;
			v = record[36];
			v = (((record[39] & 0xFF) << 8 | (record[38] & 0xFF)) << 8 | (record[37] & 0xFF)) << 8 | (v & 0xFF);
			this.stats.bonus = v;
			this.stats.hasMonsterBook = byteToBool(record[40]);
			this.stats.hasWings = byteToBool(record[41]);
			this.stats.hasSwordHilt = byteToBool(record[42]);
			this.stats.hasSwordBlade = byteToBool(record[43]);
			this.stats.hasSwordOfLight = byteToBool(record[44]);
			this.stats.hasStable = byteToBool(record[45]);
			this.stats.hasIceSoul = byteToBool(record[46]);
			this.stats.hasFireRing = byteToBool(record[47]);
			this.stats.hasThunderCannon = byteToBool(record[48]);
			record = store.getRecord(4);
			v = record[0];
			v = (((record[3] & 0xFF) << 8 | (record[2] & 0xFF)) << 8 | (record[1] & 0xFF)) << 8 | (v & 0xFF);
			this.map.setStage(v);
			store.closeRecordStore();
			store = null;
			this.tiles = this.data.getMap(this.map.getStage());
			MapConfig.heroViewX = MapConfig.entryX;
			MapConfig.heroViewY = MapConfig.entryY;
			this.viewX = 0;
			this.viewY = 0;
			this.prevViewX = 0;
			this.prevViewY = 0;
			this.menuIndex = 1;
			// The current stage is restored without checking levelCleared. A save always snapshots
			// the current stage first, so its pair list matches the map.
			this.restoreLevelTiles(this.map.getStage());
			this.centerViewport();
			this.tileX = MapConfig.heroViewX;
			this.tileY = MapConfig.heroViewY;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeStore(store);
		}
	}
}
