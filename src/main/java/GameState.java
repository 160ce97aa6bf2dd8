/*
 * Holds almost all of the game's mutable data: loaded images, fixed tuning tables, player stats,
 * flags and achievement progress. The constructor builds the helper objects (story, loader, save,
 * HUD, shop, sound), passing each this instance, and reads the sound setting from the record
 * store. It then loads the startup images, calls save.load(), creates the player and tells the
 * renderer the game is ready. The achievement methods share two arrays: statValues holds the
 * running counters and flagBytes holds one-shot flags. When a counter reaches its target, the
 * matching flag is set, a bonus level or item may be raised, and showAchievement puts the text on
 * the HUD.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameState {
	/**
	 * Must stay declared above actionOffsets, because field initializers run in textual order;
	 * with 16 here, the two 4 * tileSize entries become 64.
	 */
	int tileSize = 16;
	private String[][] textTable;
	private int menuCursor;
	int gameMode;
	int hudState;
	int scrollX;
	int frameIndex;
	public String title;
	public int score2;
	int scrollX2 = 0;
	int scrollY2 = 0;
	int lastIndex;
	int animPhase;
	int colCounter;
	int checkpoint;
	int bonusPoints;
	int attackTimer;
	int animCount;
	int activeCount;
	private byte[] attackMultipliers = {5, 8, 10};
	short[] chargeCounters = new short[3];
	int[] drawOrder;
	public Image backgroundImage;
	public Image backgroundImage2;
	public Image[] fmImages;
	Image[][] tileImages = new Image[3][];
	Image[] bgImages;
	Image[] monsterImages;
	Image[] arrowImages;
	Image[] hudImages;
	Image[] bgImages2;
	Image[] bossImages;
	Image[] bannerImages;
	Image[] arrowImages2;
	Image[] itemImages;
	Image[] hudImages2;
	Image btnUp;
	Image background;
	Image btnLeft;
	Image btnRight;
	Image btnFire;
	Image btnPause;
	Image btnOk;
	Image btnCancel;
	private Image backImage;
	Image arrowImage;
	Image choiceImage1;
	Image choiceImage2;
	Image panelImage;
	Image guangImage;
	Image guang1Image;
	private Image clampLives;
	byte[] levelOffsets = {0, 1, 6, 8, 10, 12, 14, 16};
	int[] idTable = {-1, -1, -1, -1, -1, -1, -1, -1};
	int tileCount;
	short[][] mapCells;
	short[][] spawnTable2;
	private short[][] animTable2;
	private short[][] frameOffsets;
	short[][][] bodyFrames;
	short[][][] bianMapClick;
	private short[][][] btxData;
	private short[][][] enemyFrames;
	private short[][][] duanzaoData;
	short[][] enemyLayout;
	short[][] itemLayout;
	short[][][][] animFrames;
	private short[] moveDelays = {6, 7, 6, 7, 0, 1, 1, 2, 2, 3, 3, 4, 5};
	public Image[] enemyImages;
	public Image[] monsterImages2;
	public Image[] npcSprites;
	Image[] skillSprites = new Image[38];
	public Image[] hudImages3;
	public Image[] barImages;
	public Image[] effectSprites;
	public Image[] digitImages;
	private Image[] armImages;
	private Image[] digitImages2;
	private Image[] fontSprites;
	public Image[] bossSprites;
	private int[] jumpOffsets = {14, 14, 12, 8, 4, 0};
	short[][] frontTiles;
	short[][] backTiles;
	public Surface renderer;
	public int frameCounter;
	public int[] flags = new int[70];
	public int[] counters = new int[5];
	private String[] hintTexts;
	private Random random;
	int cameraX2;
	int cameraY2;
	public short[][][] fmData;
	public short[][] collisionMap;
	public short[][] pathTiles;
	short[][][] bianMapData;
	short[][][] layerB;
	private short[][] boxesA;
	private short[][] bgTiles;
	private short[][] boxesC;
	short[][] skillTable;
	short[][] leftTiles;
	short[][] rightTiles;
	short[][] bottomTiles;
	short[][] cornerTiles;
	short[][] edgeTiles;
	short[][][] effectFrames;
	private byte[][] animSequences = {new byte[0], {13, 14, 15}, {0, 1, 2, 3}, {13, 14, 15}, {9, 10, 11, 12}, {5, 6, 7, 8},
			{13, 14, 15}};
	private byte[] expNeeded = {14, 14, 40, 14, 60, 56, 14};
	public int killCount;
	public int bossKills;
	public int clipX;
	public int clipY;
	public int boxW;
	public int boxH;
	public int lastMark;
	private byte[][] levelTable = {{2, 61}, {18, 62}, {34, 63}, {6, 64}, {10, 65}, {32, 66}, {11, 61}, {33, 73}};
	private int levelIndex;
	byte[] knockbacks = {3, -3, 2, -2, 1, -1};
	public int mode = 0;
	public int actionStep = 0;
	private int lastKeyPressed = 0;
	public boolean isPaused = false;
	public boolean menuOpen = false;
	public boolean dialogShown = false;
	public boolean gameOverShown = false;
	public Actor player;
	int ammo = 100;
	int gaugeMax = 100;
	int baseAtk = 100;
	int atk;
	int score;
	int hpBonus;
	int frameNo;
	int mapOffset;
	int goldBonus;
	int chargeDamageB;
	int chargeDamageA;
	int attackRange;
	private int bonusRate;
	int ammo2;
	int bestScore;
	int gravity;
	int comboCount;
	int maxHealth;
	int[][] attackTable = {{2, -1, -1, -1, -1, -1, -1}, {2, -1, -1, -1, -1, -1, -1}, {2, -1, -1, -1, -1, -1, -1}};
	int[][] defenseTable = {{-1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1}};
	private byte[] skillCosts = {1, 2, 1, 3, 5, 10, 5, 10, 5, 10, 5, 10};
	short[][][] pathGrid;
	short[][] pathDirs = {{0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}};
	int playerLevel;
	int experience;
	int stageIndex;
	int lives;
	int money;
	String[] hudLabels;
	int messageTimer;
	int lootCount;
	private int hitLeft;
	private int hitRight;
	private int hitTop;
	private int hitBottom;
	int[] layerFlags = {1, 1, 1};
	int[] costs = {1, 1, 1};
	int bossPhase;
	int rewardTier;
	int cameraFade;
	private int animStep;
	private int actionType;
	int bgOffset;
	int enemyCount;
	private int attackLeft;
	private int attackRight;
	private int effectOriginX;
	private int effectOriginY;
	private int moveMode;
	int dialogIndex;
	int lastPosY;
	int ambientLight;
	private int actionDuration;
	int cooldown = 21;
	int direction = 1;
	int linesPerPage;
	int menuSelect = -1;
	int panelY = 57;
	short[] actorWidths = {24, 24, 10, 10, 10, 29, 21, 19, 32, 23, 23, 32, 47, 28, 24, 40, 60, 60, 24, 19, 19, 16, 45, 22, 15,
			18, 18, 26, 12};
	short[] actorHeights = {48, 48, 40, 40, 40, 54, 50, 57, 48, 40, 40, 60, 38, 80, 63, 68, 56, 56, 36, 56, 56, 52, 68, 56, 75,
			60, 44, 60, 68};
	int deltaX;
	int deltaY;
	short[][][] attackFrames;
	short[][][] isAttackFrames;
	private short[][] attackMoveData;
	short[][] hudTiles;
	private short[][] feiData;
	int distSq;
	int lightLevel;
	int weatherType;
	int hitEnemyCount;
	int mapIndex;
	int attackX1;
	int attackX2;
	int attackY1;
	private int rebirthCount;
	private int rebirthBonus;
	private int moneyCount;
	private int actionRow;
	int attackY2;
	int buffAtk;
	int buffDef;
	int buffSpeed;
	int debuffTime;
	int killStreak;
	int comboTimer;
	int comboHits;
	int maxCombo;
	int hitStreak;
	private int lastRoll;
	private int bodyOffsetTop;
	int phase;
	private int bossId;
	int groundY;
	int lockCount;
	int cameraTimer;
	private int[] bossTriggers = {300, 600, 900};
	int[] actionDurations = {45, 45, 170, 60, 160, 160, 120, 60, 70, 70, 120, 100, 120, 150, 60, 60, 60, 120};
	int[][] actionParams = {{0}, {0}, {1, 23, 0}, {0}, {1, 12, 1}, {1, 13, 2}, {1, 6, 4}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
			{0}, {0}, {0}, {0}};
	int[] actionOffsets = {0, 0, 0, 0, 0, 4 * tileSize, 4 * tileSize, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	int[] actionInterruptible = {1, 1, 1, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0};
	int[] actionCancelable = {1, 1, 1, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0};
	int[] actionFrameCounts = {4, 3, 3, 3, 3, 4, 4, 6, 6, 2, 4, 6, 2, 4, 3, 3, 4, 3, 3};
	int[] actionLoops = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 0, 0};
	int[] actionSpeeds = {13, 13, 13, 13, 13, 20, 13, 4, 4, 18, 9, 13, 13, 13, 13, 13, 13, 13, 13};
	int[] actionGravity = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0};
	int[] actionInvincible = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0};
	int[] actionDelays = {5, 5, 5, 5, 5, 0, 0, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
	int[] speedLevels = {10, 8, 6, 6, 4};
	byte[] bounceHeights = {8, 4, 4, 0};
	int[] actionAirborne = {0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
	byte[][] actionSounds = {{0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {1, 31}, {0}, {0}, {0}, {0}, {0}, {0}};
	short[][][] actionData;
	short[][][] actionEndData;
	short[][][] extraFrames;
	int spawnX;
	int spawnY;
	int[] enemyHealth = {8, 9, 8, 7, 9, 0, 0, 6, 6, 4, 4, 7, 6};
	int[] enemyDamage = {1, 1, 1, 1, 1, 0, 0, 1, 1, 4, 4, 1, 3};
	int[] animOrder = {0, 6, 4, 1};
	int[] animOffsets = {0, 16, 20, 8};
	short[][] acData;
	Actor[] actors;
	int cameraX;
	int cameraY;
	int bulletDamage;
	int aimY;
	private int bossAttackTimer;
	int levelComplete;
	int enemyAlive;
	Actor[] companions;
	int enemyCap;
	int spawnCooldown;
	int spawnIndex;
	int idleTicks;
	int attackTicks;
	int stepIndexC;
	int npcPhase;
	int[][] comboTable;
	private int boxLeft;
	private int boxRight;
	private short[][][][] cutsceneA;
	private short[][][][] bListData;
	private short[][][] actionTable;
	private byte[][] weaponUpgrades = {{5, 0}, {7, 1}, {9, 2}, {10, 3}};
	private byte[][] armorUpgrades = {{4, 0}, {6, 1}, {8, 2}, {10, 3}};
	/**
	 * Each row is one item: column 0 is set to the row's own index by the constructor, and column
	 * 1 is the count, which addProgress caps at 99 for item 2.
	 */
	public int[][] itemCounts = new int[40][2];
	String[] slotNames = new String[3];
	byte[] slotFlags = {0, 0, 0};
	int selectedSlot;
	public int[] itemTypes = {5, 4, 1, 6, 6, 6, 6, 6, 6, 6, 6, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 2, 3, 5, 5, 5, 5, 5, 5, 5,
			5, 4, 4, 4, 4, 4, 4, 4, 4, 4, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 6, 6, 7, 4, 2, 4, 6, 6, 5, 5, 5,
			4, 4, 1, 3, 4, 1, 5, 4, 1, 5, 4, 1};
	short[][] tileMap;
	int[] effectWidths = {10, 14, 16, 14, 10, 48, 1};
	int[] effectHeights = {8, 14, 14, 19, 4, 9, 0};
	short[] projectileTypes = {0, 0, 0, 0, 1, 1, 1, 1, 2, 5, 5, 8, 9};
	Projectile[] projectiles;
	short[] projectileDirs = {1, 1, 1, 1, -1, -1, -1, -1, -1, 1, 1, -1, -1};
	short[] pathDelta;
	short[] angleTable;
	int[] flipModes;
	int[] dirMap;
	short[][] portalTable;
	int dataCount;
	int[] animOrder1 = {0, 2, 1, 5, 3, 6};
	public int[] animOrder2 = {0, 5, 3, 6, 2, 4, 1, 7};
	Enemy[] enemies;
	private int[] bounceSequence = {0, 1, 2, 3, 4, 3, 2, 3, 4, 3, 2, 3, 4, 5, 6, 7, 8, 3, 2, 1, 0};
	private int[][][] weaponOffsets = {{{0, -7, -9, 0}, {1, -12, -11, 0}},
			{{0, -21, -18, 0}, {1, -26, -26, 0}, {2, -33, -27, 0}},
			{{0, -15, -19, 0}, {1, -16, -19, 0}, {2, -22, -26, 0}, {3, -22, -21, 0}}};
	private short[][] hitBoxes = {{-12, -14, 12, 11}, {-13, -12, 12, 13}, {-16, -15, 16, 16}, {0}};
	short[][][] shadowFrames;
	public int difficulty = 1;
	public boolean isEditing = false;
	public boolean answerYes = false;
	public boolean confirmSave = false;
	public boolean hasMap = false;
	public boolean blocked = false;
	public boolean bossDefeated = false;
	public boolean menuLocked = false;
	public boolean stageCleared = false;
	public boolean hasBonusPrompt = false;
	public boolean paused = false;
	public boolean canFire = false;
	public boolean isMoving = false;
	public boolean xSelected = false;
	public boolean canJump = false;
	public boolean autoMove = false;
	public boolean isBusy = false;
	public boolean isDefeated = false;
	public boolean dialogOpen = false;
	public boolean soundOn = true;
	private boolean attackLocked = false;
	public boolean aimed = false;
	public boolean canRevive = false;
	public boolean resolveCollision = false;
	public boolean frozen = false;
	public boolean isDead = false;
	public boolean hasItemA = false;
	public boolean hasItemB = false;
	public boolean hasItemC = false;
	public boolean attackLocked2 = false;
	public boolean hitEnemyThisFrame = false;
	public boolean isHurt = false;
	public boolean confirmFirst = false;
	public boolean autoMode = false;
	public boolean isAttacking = false;
	public boolean inBoss = false;
	public boolean showHud = true;
	public boolean isBlocking = false;
	public boolean speedBoost = false;
	public boolean jumpBoost = false;
	public boolean damageBoost = false;
	short[][][][] actorFrames;
	int curTile;
	int stepLimit;
	int comboHits2 = 0;
	int extraScore = 0;
	int bossKillScore = 0;
	int[][] comboTable2 = {{1, 2, 4, 6}, {1, 2, 3, 4, 6}, {1, 2, 3, 4, 5, 6}, {1}, {1, 2}, {1, 2, 3}};
	short[][][] moveFrames;
	short[][][] hurtFrames;
	int deathTimer;
	private short[][][] effectData;
	public int stageNumber = 1;
	public String[][] menuItems;
	public int menuIndex;
	public int menuOffset = 0;
	public int helperIndex;
	public int previousIndex;
	public StoryController story;
	private int scrollOffset;
	public int selectedItem;
	int soundSetting;
	private int musicState;
	int musicTrack;
	int musicDelay;
	byte pauseState;
	byte[] keyStates;
	public Hud hud;
	public Shop shop;
	int shopCursor;
	SoundManager sound;
	public ResourceLoader loader;
	public SaveManager save;
	int achievementIndex;
	/**
	 * Sized to 8 in the constructor; index 0 is the milestone counter used by incrementCounter and
	 * index 3 is the earnings total used by addEarnings.
	 */
	int[] statValues;
	/**
	 * Sized to 11 in the constructor; each entry is a 0/1 flag indexed like the achievement texts,
	 * and index 10 is recomputed by checkAllCollected.
	 */
	byte[] flagBytes;
	private String pendingMessage;
	String[][] chengjuText;
	/**
	 * Starting values set by the constructor; achievements later raise A to 2, B to 1, C to 2 and
	 * D to 2, while E is never changed by the code shown.
	 */
	int bonusLevelA;
	int bonusLevelB;
	int bonusLevelC;
	int bonusLevelD;
	int bonusLevelE;
	int maxScore;
	int bonusSelection;
	private int[][][] sceneMaps;
	private int rebirthTimer;
	private int levelIndex2;
	private int levelDelta;
	private int moneyCount2;
	private int rebornTimer;
	private int rebirthCount2;
	private int rebirthBonus2;
	boolean bossFightOn;
	private int entityType;
	private int fadeOut;
	private int attackIndex;
	private String bgmName;
	Effect[] floatingTexts;
	Image[] floatingImages;
	int objectCount;
	private int[] columnX;
	private int[] rowY;
	private int cameraCol;
	int metricsFrameCount;
	int metricsDash;
	int metricsMaxHitStreak;
	int metricsArtCount;
	private int activeStep1;
	private int animStep1;
	private int levelDamage2;
	private int jumpBoostTimer;
	private int respawnTimer;
	public int helperState;
	private int sortTemp;
	public boolean isTutorial;
	public byte musicFlag;

	public GameState(Surface renderer) {
		int[] colors = {16711680, 16776960, 16776960, 16711680, 0};
		soundSetting = 0;
		musicState = 0;
		pauseState = 0;
		keyStates = new byte[]{0, 0, 0, 0};
		achievementIndex = 0;
		statValues = new int[8];
		flagBytes = new byte[11];
		bonusLevelA = 1;
		bonusLevelB = 0;
		bonusLevelC = 1;
		bonusLevelD = 1;
		bonusLevelE = 0;
		maxScore = 999;
		// Three outer groups of twelve rows each; in every group rows 4 to 10 are empty and rows 2
		// and 11 hold the same sequence.
		sceneMaps = new int[][][]{{{0, 1, 2}, {3, 4, 5}, {27, 28, 29, 27, 28, 29, 27, 6, 7, 8}, {6, 7, 8}, new int[0],
				new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
				{27, 28, 29, 27, 28, 29, 27, 6, 7, 8}},
				{{18, 18, 19, 19, 20, 20}, {21, 21, 22, 22, 23, 23},
				{30, 30, 31, 31, 32, 32, 30, 24, 24, 25, 25, 26, 26}, {24, 24, 25, 25, 26, 26}, new int[0], new int[0],
				new int[0], new int[0], new int[0], new int[0], new int[0],
				{30, 30, 31, 31, 32, 32, 30, 24, 24, 25, 25, 26, 26}},
				{{9, 9, 10, 11, 11}, {12, 12, 13, 14, 14}, {33, 33, 34, 35, 35, 33, 33, 15, 15, 16, 17, 17},
				{15, 15, 16, 17, 17}, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
				new int[0], {33, 33, 34, 35, 35, 33, 33, 15, 15, 16, 17, 17}}};
		// Five positions 40 apart on each axis, from 40 to 200 for columns and from 80 to 240 for
		// rows.
		columnX = new int[]{40, 80, 120, 160, 200};
		rowY = new int[]{80, 120, 160, 200, 240};
		this.renderer = renderer;
		random = new Random();
		// The loader is created here, before the loadImage calls further down that go through it.
		story = new StoryController(this);
		loader = new ResourceLoader(this);
		// Runs before SaveManager is built and before save.load(), so the item ids in column 0 are
		// already in place when saved data is read.
		for (int i = 0; i < itemCounts.length; i++) {
			itemCounts[i][0] = i;
		}
		this.save = new SaveManager(this);
		// This local shadows the field but refers to the same SaveManager object.
		SaveManager save = this.save;
		// the first record starts with the stored sound setting
		try {
			// The second argument makes RMS create the store when it does not exist. The store is
			// left open and kept in save.recordStore instead of being closed here.
			save.recordStore = RecordStore.openRecordStore("jian", true);
			if (save.recordStore.getNumRecords() != 0) {
				// Record ids in RMS start at 1, so this reads the first record written. Only a
				// stored int of exactly 1 turns the setting on; any other value gives 0.
				ByteArrayInputStream byteStream = new ByteArrayInputStream(save.recordStore.getRecord(1));
				DataInputStream dataStream;
				if ((dataStream = new DataInputStream(byteStream)).readInt() == 1) {
					save.game.soundSetting = 1;
				} else {
					save.game.soundSetting = 0;
				}
			} else {
				save.game.soundSetting = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		backgroundImage = loader.loadImage("/sp");
		backgroundImage2 = loader.loadImage("/qq");
		if (hudImages3 == null) {
			// Fills 36 HUD frames from "/jm" and 4 loading-bar frames from "/load".
			hudImages3 = new Image[36];
			loader.loadImages(hudImages3, "/jm");
			barImages = new Image[4];
			loader.loadImages(barImages, "/load");
		}
		hud = new Hud(this);
		shop = new Shop(this);
		sound = new SoundManager(this);
		// Runs only once all helpers exist. The player is created after it, so hp is set to 100 on
		// a fresh Actor regardless of what was loaded.
		this.save.load();
		player = new Actor(this, 0);
		player.hp = 100;
		// Called last, once the images, helpers and player are all in place.
		this.renderer.onGameReady();
	}

	/**
	 * The index is the same one used in flagBytes. Row 0 of chengjuText gets hud.nameSuffix
	 * appended, and rows 1 and 2 are copied as they are. chengjuText must already be loaded with
	 * at least three rows that each reach index, or this throws before hud.open(3) runs.
	 */
	public final void showAchievement(int index) {
		hudLabels = null;
		hudLabels = new String[3];
		for (int line = 0; line < 3; line++) {
			if (line == 0) {
				hudLabels[0] = new StringBuffer().append(chengjuText[0][index]).append(hud.nameSuffix).toString();
			} else {
				hudLabels[line] = chengjuText[line][index];
			}
		}
		hud.open(3);
	}

	// counts up to three milestones (100, 1000, 10000), restarting the count after each one
	public final void incrementCounter() {
		// The guard stops all counting once the third milestone is earned. Reaching all three
		// takes 100 + 1000 + 10000 = 11100 calls, because the counter restarts after each
		// milestone.
		if (statValues[0] < 10000 && flagBytes[2] == 0) {
			statValues[0]++;
			// Only the first milestone adds money. For example, with the counter at 99 and flag 0
			// clear, the call raises the count to 100, resets it to 0, sets flag 0 and adds 1000
			// before showing achievement 0.
			if (flagBytes[0] == 0 && statValues[0] >= 100) {
				statValues[0] = 0;
				flagBytes[0] = 1;
				money += 1000;
				refreshStatus();
				showAchievement(0);
				return;
			}
			// Flag 0 is already set by the time this can be reached, because the counter restarts
			// at 0 after the first milestone and cannot reach 1000 before reaching 100.
			if (flagBytes[1] == 0 && statValues[0] >= 1000) {
				statValues[0] = 0;
				flagBytes[1] = 1;
				showAchievement(1);
				return;
			}
			if (flagBytes[2] == 0 && statValues[0] >= 10000) {
				statValues[0] = 0;
				flagBytes[2] = 1;
				showAchievement(2);
				return;
			}
			// If no milestone was crossed, progress is reported for the first milestone still
			// unearned; the return statements make sure only one report is made per call.
			if (flagBytes[0] == 0) {
				showAchievementProgress(0, statValues[0]);
				return;
			}
			if (flagBytes[1] == 0) {
				showAchievementProgress(1, statValues[0]);
				return;
			}
			if (flagBytes[2] == 0) {
				showAchievementProgress(2, statValues[0]);
			}
		}
	}

	public final void addEarnings(int amount) {
		// Once the total reaches 100000 the guard fails, so the achievement fires at most once and
		// later earnings are ignored. For example, 95000 + 8000 = 103000 crosses the limit and
		// shows achievement 5. No progress is shown below the limit, unlike addProgress.
		if (statValues[3] < 100000) {
			statValues[3] += amount;
			if (statValues[3] >= 100000) {
				flagBytes[5] = 1;
				bonusLevelC = 2;
				showAchievement(5);
			}
		}
	}

	/**
	 * A generic one-step counter: counterIndex selects the slot in statValues, and flagIndex
	 * selects both the flag and the achievement text. A target of 0 or less makes the first test
	 * fail, so nothing happens. For example, with the counter at 4 and target 5, the call raises
	 * it to 5, sets the flag and shows that achievement.
	 */
	public final void addProgress(int counterIndex, int target, int flagIndex) {
		if (statValues[counterIndex] < target) {
			statValues[counterIndex]++;
			if (statValues[counterIndex] >= target) {
				flagBytes[flagIndex] = 1;
				// Some flags carry a reward: flag 3 raises bonusLevelA, flag 4 raises bonusLevelB,
				// flag 9 raises bonusLevelD, and flag 6 grants one more of item 2.
				if (flagIndex == 3) {
					bonusLevelA = 2;
				} else if (flagIndex == 4) {
					bonusLevelB = 1;
				} else if (flagIndex == 9) {
					bonusLevelD = 2;
				} else if (flagIndex == 6) {
					itemCounts[2][1]++;
					// The item count is capped at 99, so the reward is lost when the player
					// already holds 99.
					if (itemCounts[2][1] > 99) {
						itemCounts[2][1] = 99;
					}
				}
				showAchievement(flagIndex);
				return;
			}
			// Reached on every call that stays below the target; after the target is met the first
			// test fails and the method does nothing.
			showAchievementProgress(flagIndex, statValues[counterIndex]);
		}
	}

	public final void checkAllCollected() {
		// Starts by assuming everything is collected, so an empty hud.collected leaves the flag at
		// 1. The flag is recomputed on each call and can return to 0.
		flagBytes[10] = 1;
		for (int i = 0; i < hud.collected.length; i++) {
			if (hud.collected[i] == 0) {
				flagBytes[10] = 0;
				// Ends the loop at the first missing entry; this works as long as hud.collected
				// has no more than 101 entries.
				i = 100;
			}
		}
	}

	/**
	 * Only reads the flag, so checkAllCollected must run first for the announcement to reflect the
	 * current collection.
	 */
	public final void announceAllCollected() {
		if (flagBytes[10] == 1) {
			showAchievement(10);
		}
	}
}
