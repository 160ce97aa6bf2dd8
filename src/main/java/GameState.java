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
	/**
	 * Rows are used in pairs by the main-form refresh: row 2k feeds one label and row 2k+1 the
	 * other, always from column 0.
	 */
	private String[][] textTable;
	/**
	 * Only state 2 reads this: input 48 with the cursor at 1 sets it back to 0.
	 */
	private int menuCursor;
	/**
	 * Together with scrollY and scrollSpeed, not read in this method; scrollX2 below is the value
	 * this method derives each tick.
	 */
	int gameMode;
	int hudState;
	int scrollX;
	int frameIndex;
	public String title;
	public int score2;
	/**
	 * Set every gameplay tick from feiData for the current attack state, and zero outside attack
	 * states.
	 */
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
	/**
	 * Buff multipliers indexed by chargeLevel - 1: level 1 gives 5, level 2 gives 8, level 3 gives
	 * 10. The result is then multiplied by bonusLevelD.
	 */
	private byte[] attackMultipliers = {5, 8, 10};
	/**
	 * Three short slots, not touched by updateState.
	 */
	short[] chargeCounters = new short[3];
	/**
	 * Entries are indices into actors3, and -1 stands for the player; an actor appears once for
	 * each time its index is listed.
	 */
	int[] drawOrder;
	public Image backgroundImage;
	public Image backgroundImage2;
	public Image[] fmImages;
	/**
	 * Three image banks: `[0]` holds map tiles indexed by `tileMap` ids, `[1]` holds background
	 * and scenery images indexed by spawn type, `[2]` holds platform and boss images.
	 */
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
	/**
	 * Source rectangles for `largeSheet`; `loadBox` resolves a tile number in `largeFrames` into
	 * `clipX`/`clipY`/`boxW`/`boxH` through this table.
	 */
	short[][] spawnTable2;
	private short[][] animTable2;
	/**
	 * Clip rectangles on overlayImage, looked up by the tile ids stored in enemyFrames.
	 */
	private short[][] frameOffsets;
	/**
	 * Each frame is a list of parts `{tile, dx, dy, transform code}`; the code is translated
	 * through `transformModes` when drawn.
	 */
	short[][][] bodyFrames;
	/**
	 * Source rectangles for boss parts, one table per boss, selected by `kind - 11`.
	 */
	short[][][] bianMapClick;
	private short[][][] btxData;
	/**
	 * Indexed by hurtTimer; parts use the same four-field layout as actorFrames.
	 */
	private short[][][] enemyFrames;
	private short[][][] duanzaoData;
	/**
	 * Each row gives {left, top, right, bottom} offsets from the projectile's x and y. A row of
	 * length 1 marks a frame with no hitbox. Rows are chosen through slashFrames, whose values
	 * reach 7, so at least eight rows are needed.
	 */
	short[][] enemyLayout;
	short[][] itemLayout;
	/**
	 * Boss animation parts `[boss][pose][part]` = `{tile, dx, dy, facing code}`, with the same
	 * layout as `btxData` rows.
	 */
	short[][][][] animFrames;
	/**
	 * For type 7, the projectile's frame counter indexes this table, and the value read selects
	 * the slashHitboxes row for that tick.
	 */
	private short[] moveDelays = {6, 7, 6, 7, 0, 1, 1, 2, 2, 3, 3, 4, 5};
	public Image[] enemyImages;
	public Image[] monsterImages2;
	public Image[] npcSprites;
	/**
	 * Slot 0 is the player's sheet and actor sheets sit at actorType + 2.
	 */
	Image[] skillSprites = new Image[38];
	public Image[] hudImages3;
	public Image[] barImages;
	public Image[] effectSprites;
	public Image[] digitImages;
	private Image[] armImages;
	private Image[] digitImages2;
	private Image[] fontSprites;
	public Image[] bossSprites;
	/**
	 * Sideways push per frame while dead. flags[4] stops at the last entry, so the push runs 14,
	 * 14, 12, 8, 4 and then stays at 0.
	 */
	private int[] jumpOffsets = {14, 14, 12, 8, 4, 0};
	short[][] frontTiles;
	short[][] backTiles;
	public Surface renderer;
	public int frameCounter;
	/**
	 * Shared pool of tick counters and switches addressed by fixed index. This method uses these
	 * slots: 0 intro and restart timing, 2 charge build-up, 5 bonus reset, 6 combo reset, 10
	 * auto-move, 22 and 51 cleared on scene exits, 23 hit pause, 25 and 50 a timed pair set by
	 * scenes 10 and 11, 27 cleared each tick, 29 attack-start delay, 32 intro frame index, 37
	 * regeneration, and 48 bonus animation. The whole array goes to the renderer at the end of
	 * every tick.
	 */
	public int[] flags = new int[70];
	/**
	 * Slots 0 to 3 are the widths, in steps of 20 px, of the right, top, left and bottom bars
	 * drawn while `bordersClosing`.
	 */
	public int[] counters = new int[5];
	/**
	 * Its length sets the wrap range of the flags[1] cursor in state 4 and the other list states
	 * besides 12; state 16 replaces it with a two-entry array.
	 */
	private String[] hintTexts;
	/**
	 * Only used here to pick quality when a new game starts from menu entry 6.
	 */
	private Random random;
	/**
	 * In drawPlayer, cameraX2 picks an arrow and cameraY2 picks its frame. With 1 it draws
	 * arrowImages2[cameraY2 - 1] two pixels below posY, and with 2 it draws arrowImages2[1 +
	 * cameraY2] eight pixels above; for example, 2 and 1 draw index 2.
	 */
	int cameraX2;
	int cameraY2;
	public short[][][] fmData;
	public short[][] collisionMap;
	/**
	 * Two frame lists for the intro state: row 0 plays once, then row 1 loops its last four
	 * entries.
	 */
	public short[][] pathTiles;
	/**
	 * Indexed [sheet][tile id] to give {x, y, width, height}. Sheet 0 is the player's and actors
	 * use actorType + 2; a sheet's length is how many ids its own image covers.
	 */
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
	/**
	 * Rows use the same {left, top, right, bottom} offset layout as slashHitboxes. They are
	 * indexed by values from explosionFrames, which reach 8, so nine rows are needed.
	 */
	short[][] edgeTiles;
	short[][][] effectFrames;
	/**
	 * In `render`, the row is an effect type and each entry is an `effectFrames` index. A row
	 * plays one entry per frame. Row 6 is also stepped through by `flags[48]` for the standalone
	 * effect.
	 */
	private byte[][] animSequences = {new byte[0], {13, 14, 15}, {0, 1, 2, 3}, {13, 14, 15}, {9, 10, 11, 12}, {5, 6, 7, 8},
			{13, 14, 15}};
	/**
	 * Per effect type, a horizontal width; half of it shifts an actor effect left or right of the
	 * actor's effect x, depending on facing.
	 */
	private byte[] expNeeded = {14, 14, 40, 14, 60, 56, 14};
	public int killCount;
	public int bossKills;
	/**
	 * Scratch rectangle written by the loaders and read by the draw call that comes right
	 * after; each later loader call overwrites it.
	 */
	public int clipX;
	public int clipY;
	public int boxW;
	public int boxH;
	public int lastMark;
	/**
	 * Each row's first value minus one becomes score2 when a state-3 stage ends; levelIndex picks
	 * the row, so it must stay within 0..7.
	 */
	private byte[][] levelTable = {{2, 61}, {18, 62}, {34, 63}, {6, 64}, {10, 65}, {32, 66}, {11, 61}, {33, 73}};
	/**
	 * Records which levelTable row sent the player to a special stage in checkTriggers.
	 */
	private int levelIndex;
	byte[] knockbacks = {3, -3, 2, -2, 1, -1};
	/**
	 * Holds the value of the pending input that updateState dispatches on. Several values come in
	 * pairs treated the same way (50/-1, 56/-2, 52/-3, 54/-4, 53/-5), and handlers set it back to
	 * 0 after a state change so the next call does not act on it again.
	 */
	public int mode = 0;
	/**
	 * Despite the name, the held-movement code compares this against the same values as actionStep
	 * to decide which direction keeps moving; it is zeroed whenever gameState leaves 13.
	 */
	public int actionStep = 0;
	/**
	 * Records the input that started the latest jump or air action.
	 */
	private int lastKeyPressed = 0;
	public boolean isPaused = false;
	/**
	 * Together with downHeld, enables the input dispatch in updateState. It is also read while
	 * airborne: with actionType 1 or 2 the held-direction move only applies when this is false.
	 */
	public boolean menuOpen = false;
	/**
	 * Enables held movement; it only takes effect in gameState 13 and is cleared, with deathCount,
	 * in any other state.
	 */
	public boolean dialogShown = false;
	public boolean gameOverShown = false;
	/**
	 * The controlled actor. Gameplay keys need state below 15 for most actions, state 5 or 24 and
	 * above blocks them entirely, and special attacks set state to 25 or more.
	 */
	public Actor player;
	/**
	 * Spent by special attacks (flat 20, or a level-based cost); input 35 refills it through item
	 * 1 only while it is below gaugeMax.
	 */
	int ammo = 100;
	int gaugeMax = 100;
	/**
	 * Used as a ceiling in the input-42 check: item 0 is used only when health is above 0 and
	 * below this value.
	 */
	int baseAtk = 100;
	/**
	 * Effective attack, defence and speed, rebuilt every gameplay tick from the base values and
	 * the percent fields, so a direct write to them lasts only until the next tick.
	 */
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
	/**
	 * One row per animFrame value. recalcSkills reads only columns 1 to 6, which hold skill ids 1
	 * to 12 or -1 for an empty slot.
	 */
	int[][] attackTable = {{2, -1, -1, -1, -1, -1, -1}, {2, -1, -1, -1, -1, -1, -1}, {2, -1, -1, -1, -1, -1, -1}};
	int[][] defenseTable = {{-1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1}};
	/**
	 * Value for each skill id, read at index id - 1, so id 4 adds 3 and id 12 adds 10.
	 */
	private byte[] skillCosts = {1, 2, 1, 3, 5, 10, 5, 10, 5, 10, 5, 10};
	/**
	 * Indexed as [statRow][stat 0..2][grade]. Stat 0 is attack, 1 defence and 2 speed, and the
	 * grade comes from equipGrades.
	 */
	short[][][] pathGrid;
	/**
	 * One row per weapon type. Columns 3, 4 and 5 pick the attack, defence and speed grade used as
	 * the last index into statTables. The third row has one more column than the first two.
	 */
	short[][] pathDirs = {{0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}};
	int playerLevel;
	/**
	 * Row into statTables for the active weapon and its level. It is derived each tick and never
	 * read before that assignment here.
	 */
	int experience;
	int stageIndex;
	int lives;
	int money;
	String[] hudLabels;
	int messageTimer;
	int lootCount;
	/**
	 * Scratch hit rectangle, written just before each checkProjectileHit call. The "no hitbox"
	 * case stores left = right = 0 and top = bottom = 10000.
	 */
	private int hitLeft;
	private int hitRight;
	private int hitTop;
	private int hitBottom;
	/**
	 * Per-animFrame level, used as value minus one to pick a comboTable row and in the
	 * special-attack state and cost; values outside 1..3 would index past comboTable's first three
	 * rows.
	 */
	int[] layerFlags = {1, 1, 1};
	int[] costs = {1, 1, 1};
	int bossPhase;
	int rewardTier;
	int cameraFade;
	private int animStep;
	private int actionType;
	int bgOffset;
	/**
	 * Base of the 45 px vertical band that updateAttackRange derives for the wall and enemy tests.
	 */
	int enemyCount;
	/**
	 * Holds prevY - 45, the top of that band in pixels, not a horizontal edge; attackRight holds
	 * its bottom, prevY.
	 */
	private int attackLeft;
	private int attackRight;
	private int effectOriginX;
	private int effectOriginY;
	/**
	 * Result of the wall scan in movePlayer: 0 means no wall, 1 a wall at the right body edge, 2 a
	 * wall at the left body edge.
	 */
	private int moveMode;
	int dialogIndex;
	int lastPosY;
	/**
	 * Holds the transform code from setFacing, which every drawSpriteFrame call here passes as its
	 * transform argument.
	 */
	int ambientLight;
	private int actionDuration;
	/**
	 * Reset to 21 on every tick in which chargeHeld is false. The charge loop uses it as the
	 * starting budget when it decides how far flags[2] may climb.
	 */
	int cooldown = 21;
	int direction = 1;
	/**
	 * checkProjectileHit passes this to showDamage as it stands after damagePlayer has returned.
	 */
	int linesPerPage;
	int menuSelect = -1;
	/**
	 * Copied into score2 after a save load, and set from score2 when a completed story step finds
	 * score2 + 1 among the thresholds.
	 */
	int panelY = 57;
	/**
	 * Frame widths in pixels per actor type; updateHitbox only reads entry 0 (24), which becomes
	 * the player width in killStreak.
	 */
	short[] actorWidths = {24, 24, 10, 10, 10, 29, 21, 19, 32, 23, 23, 32, 47, 28, 24, 40, 60, 60, 24, 19, 19, 16, 45, 22, 15,
			18, 18, 26, 12};
	short[] actorHeights = {48, 48, 40, 40, 40, 54, 50, 57, 48, 40, 40, 60, 38, 80, 63, 68, 56, 56, 36, 56, 56, 52, 68, 56, 75,
			60, 44, 60, 68};
	/**
	 * Set in updateDrops when a trigger fires: 2 for trigger type 42, 1 for a type 41 trigger
	 * whose parameter is a multiple of 100, and 0 otherwise.
	 */
	int deltaX;
	/**
	 * Scratch aim values shared by aimAtPlayer and the default spawn case; every aim overwrites
	 * them.
	 */
	int deltaY;
	// attack hitboxes per actor type and frame
	short[][][] attackFrames;
	// block hitboxes per actor type and frame
	short[][][] isAttackFrames;
	/**
	 * Per-frame forward push for attack states, indexed by state minus 15 and then by the player's
	 * lastFrame.
	 */
	private short[][] attackMoveData;
	short[][] hudTiles;
	/**
	 * Per attack state (state minus 15), a pair {scroll value, first frame}. A first frame of -1
	 * means the value applies from the start.
	 */
	private short[][] feiData;
	/**
	 * Scratch aim values shared by aimAtPlayer and the default spawn case; every aim overwrites
	 * them.
	 */
	int distSq;
	int lightLevel;
	int weatherType;
	/**
	 * Set to 1 whenever a slot is claimed or found active, so updateActors can skip the whole scan
	 * once every slot is free.
	 */
	int hitEnemyCount;
	int mapIndex;
	/**
	 * Player attack box edges, read by collidesWithPlayer.
	 */
	int attackX1;
	/**
	 * Player attack box edges, read by collidesWithPlayer.
	 */
	int attackX2;
	/**
	 * Player attack box edges, read by collidesWithPlayer.
	 */
	int attackY1;
	/**
	 * Scratch per-axis velocity change used while steering type 2 actors.
	 */
	private int rebirthCount;
	private int rebirthBonus;
	private int moneyCount;
	private int actionRow;
	/**
	 * Player attack box edges, read by collidesWithPlayer.
	 */
	int attackY2;
	int buffAtk;
	int buffDef;
	int buffSpeed;
	int debuffTime;
	/**
	 * cameraX and cameraY are the top-left of the 320x240 view used by offScreen and spawn type 7;
	 * enemyAlive and killStreak serve as horizontal extents when spawnActor mirrors positions.
	 */
	int killStreak;
	int comboTimer;
	int comboHits;
	/**
	 * Mirrors parts when the player does not face left: x = posX + playerWidth - (part width +
	 * part x offset).
	 */
	int maxCombo;
	// player body height
	int hitStreak;
	private int lastRoll;
	/**
	 * Their difference shifts the player's posX when a diagonal input turns the player around on
	 * the ground.
	 */
	private int bodyOffsetTop;
	/**
	 * 1 draws hudImages[7] and 2 draws hudImages[6], both 8 pixels right of and 80 pixels above
	 * the player's position; any other value draws nothing.
	 */
	int phase;
	// horizontal inset of the body from the right edge
	private int bossId;
	int groundY;
	/**
	 * Checked before projectiles are stepped, and read by scene 4 to see whether a projectile is
	 * in flight.
	 */
	int lockCount;
	/**
	 * Zeroed near the end of every gameplay tick, so it only counts events between that reset and
	 * the next.
	 */
	int cameraTimer;
	/**
	 * Chosen when a type 41 trigger's parameter is a multiple of 100, at index parameter / 100 -
	 * 2. For example, 200 gives 300 and 400 gives 900, so only 200, 300 and 400 fall inside the
	 * table.
	 */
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
	/**
	 * Slots updated by updateEntities; a null array skips the whole pass, and a slot whose
	 * actorType is -1 counts as empty and is passed over.
	 */
	Actor[] actors;
	private int bgmId;
	/**
	 * cameraX and cameraY are the top-left of the 320x240 view used by offScreen and spawn type 7;
	 * enemyAlive and killStreak serve as horizontal extents when spawnActor mirrors positions.
	 */
	int spawnY;
	int[] enemyHealth = {8, 9, 8, 7, 9, 0, 0, 6, 6, 4, 4, 7, 6};
	int[] enemyDamage = {1, 1, 1, 1, 1, 0, 0, 1, 1, 4, 4, 1, 3};
	int[] animOrder = {0, 6, 4, 1};
	int[] animOffsets = {0, 16, 20, 8};
	short[][] acData;
	/**
	 * Every actor's mode is set to 0 when a new story step starts.
	 */
	Actor[] npcs;
	/**
	 * cameraX and cameraY are the top-left of the 320x240 view used by offScreen and spawn type 7;
	 * enemyAlive and killStreak serve as horizontal extents when spawnActor mirrors positions.
	 */
	int cameraX;
	/**
	 * cameraX and cameraY are the top-left of the 320x240 view used by offScreen and spawn type 7;
	 * enemyAlive and killStreak serve as horizontal extents when spawnActor mirrors positions.
	 */
	int cameraY;
	int bulletDamage;
	/**
	 * Horizontal bounds used to clamp drop positions and to cull projectile types 6 and up. A
	 * trigger sets them to its own x and x + 320.
	 */
	int aimY;
	private int bossAttackTimer;
	// right scroll boundary
	int levelComplete;
	/**
	 * Row count of tileMap; hitsWall only checks a side tile when its row is below this.
	 */
	int enemyAlive;
	Actor[] companions;
	int enemyCap;
	int spawnCooldown;
	int spawnIndex;
	int idleTicks;
	int attackTicks;
	int stepIndexC;
	int npcPhase;
	/**
	 * Each slot is null or an int[12]: [0] item id, [1] x, [2] y, [3] a counter that starts at 1
	 * and removes the drop at 8, [4] age in ticks, [5] fall speed, [6] 0 while uncollected and a
	 * short countdown afterwards, [7] level or event parameter, [8] a nonzero value stops falling,
	 * [9] kind, and [11] a marker for ids that get a HUD pickup icon.
	 */
	int[][] comboTable;
	private int boxLeft;
	private int boxRight;
	/**
	 * Indexed [tier][category][entry]. Each entry is {threshold, item id}, and the first entry
	 * whose threshold exceeds the roll supplies the id.
	 */
	private short[][][][] cutsceneA;
	private short[][][][] bListData;
	private short[][][] actionTable;
	/**
	 * Rows are {threshold, category}, and the first row with roll < threshold wins. For example, a
	 * roll of 6 passes 5 but not 7, so it selects category 1.
	 */
	private byte[][] weaponUpgrades = {{5, 0}, {7, 1}, {9, 2}, {10, 3}};
	/**
	 * Same layout as dropCategories, with lower thresholds. A roll of 6 here selects category 2.
	 */
	private byte[][] armorUpgrades = {{4, 0}, {6, 1}, {8, 2}, {10, 3}};
	/**
	 * Each row is one item: column 0 is set to the row's own index by the constructor, and column
	 * 1 is the count, which addProgress caps at 99 for item 2.
	 */
	public int[][] itemCounts = new int[40][2];
	/**
	 * Ring of three messages; messageIndex always wraps back to 0 after slot 2.
	 */
	String[] slotNames = new String[3];
	/**
	 * A message is cleared after its timer reaches 33 updateDrops ticks. The timer is frozen while
	 * time is stopped.
	 */
	byte[] slotFlags = {0, 0, 0};
	int selectedSlot;
	public int[] itemTypes = {5, 4, 1, 6, 6, 6, 6, 6, 6, 6, 6, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 2, 3, 5, 5, 5, 5, 5, 5, 5,
			5, 4, 4, 4, 4, 4, 4, 4, 4, 4, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 6, 6, 7, 4, 2, 4, 6, 6, 5, 5, 5,
			4, 4, 1, 3, 4, 1, 5, 4, 1, 5, 4, 1};
	short[][] tileMap;
	int[] effectWidths = {10, 14, 16, 14, 10, 48, 1};
	/**
	 * Tile ids at or above this count, indexed by `stageType - 1`, are not drawn; a count of 0
	 * means no tile of that stage is drawn.
	 */
	int[] effectHeights = {8, 14, 14, 19, 4, 9, 0};
	short[] projectileTypes = {0, 0, 0, 0, 1, 1, 1, 1, 2, 5, 5, 8, 9};
	/**
	 * Slots in state 1 are live and are stepped each tick. A posY of 10000 is the marker that
	 * retires one back to state 0.
	 */
	Actor2[] projectiles;
	short[] projectileDirs = {1, 1, 1, 1, -1, -1, -1, -1, -1, 1, 1, -1, -1};
	/**
	 * Read in `render` as the width of each `tileImages[1]` image when culling spawns
	 * horizontally.
	 */
	short[] pathDelta;
	/**
	 * Read in `render` as the height of each `tileImages[1]` image: spawn y is the bottom edge,
	 * and the image is drawn at `y - height`.
	 */
	short[] angleTable;
	int[] flipModes;
	/**
	 * Vertical offset added, per `tileImages[2]` index, to every boss part.
	 */
	int[] dirMap;
	/**
	 * Indexed [column][row]. A value of -1 is empty; any value of 0 or more stops a falling drop.
	 */
	short[][] portalTable;
	// tiles with a value above this one are solid
	int dataCount;
	/**
	 * Translates a small flip code from spawn, platform, map-object or enemy data into the
	 * transform argument of `drawImageScaled`.
	 */
	int[] animOrder1 = {0, 2, 1, 5, 3, 6};
	/**
	 * Translates the transform code stored in frame-part data into the transform passed to
	 * `drawSpriteFrame` or `drawImageScaled`.
	 */
	public int[] animOrder2 = {0, 5, 3, 6, 2, 4, 1, 7};
	/**
	 * Fixed set of actor slots: active 0 marks a free slot, 1 one in use.
	 */
	Effect[] enemies;
	/**
	 * Step - 1 indexes this table for type 4, so the explosion lasts 21 steps. Sound 2 plays at
	 * step 13.
	 */
	private int[] bounceSequence = {0, 1, 2, 3, 4, 3, 2, 3, 4, 3, 2, 3, 4, 5, 6, 7, 8, 3, 2, 1, 0};
	/**
	 * Three defeat sequences of `{image offset, dx, dy, unused}`, stepped by `state - 101`.
	 * Sequence `[1]` is used for enemy kind 0 and `[2]` for kind 6; `[0]` is not read here.
	 */
	private int[][][] weaponOffsets = {{{0, -7, -9, 0}, {1, -12, -11, 0}},
			{{0, -21, -18, 0}, {1, -26, -26, 0}, {2, -33, -27, 0}},
			{{0, -15, -19, 0}, {1, -16, -19, 0}, {2, -22, -26, 0}, {3, -22, -21, 0}}};
	/**
	 * Offsets are measured from the projectile's centre, not its x and y. Impact states 101 to 104
	 * map to rows 0 to 3, and row 3 has no hitbox.
	 */
	private short[][] hitBoxes = {{-12, -14, 12, 11}, {-13, -12, 12, 13}, {-16, -15, 16, 16}, {0}};
	/**
	 * Burst steps `[step][part]` = `{image offset, dx, dy, transform code}`, drawn around the
	 * player for enemy kind 2.
	 */
	short[][][] shadowFrames;
	public int difficulty = 1;
	public boolean isEditing = false;
	public boolean answerYes = false;
	public boolean confirmSave = false;
	public boolean hasMap = false;
	/**
	 * While set, drop ageing and message timers pause. Together with bossCleared, it skips
	 * updateDrops entirely.
	 */
	public boolean blocked = false;
	public boolean bossDefeated = false;
	public boolean menuLocked = false;
	/**
	 * Cleared when a scene hands control back, when the attack-start delay ends, and when a hit
	 * pause ends outside state 3.
	 */
	public boolean stageCleared = false;
	/**
	 * While set, the gameplay tick is replaced by the defeat countdown in the else branch at the
	 * bottom of states 3 and 13.
	 */
	public boolean hasBonusPrompt = false;
	public boolean paused = false;
	public boolean canFire = false;
	/**
	 * Set when a special attack starts; while true, state 13 ignores movement and action inputs.
	 */
	public boolean isMoving = false;
	public boolean xSelected = false;
	/**
	 * An air action starts only when this is false and airActionReady is true; starting one clears
	 * airActionReady, so only one happens per ready period.
	 */
	public boolean canJump = false;
	public boolean autoMove = false;
	public boolean isBusy = false;
	/**
	 * In state 4 it switches the list to the slot-confirm path; in state 13 it limits input to
	 * continue and the -7 confirm-cancel chain.
	 */
	public boolean isDefeated = false;
	/**
	 * The confirm flags are cleared by input -7 in state 13 in a fixed priority: confirmSleep,
	 * confirmRest, confirmArchive, confirmSave, then confirmFirst or aimed.
	 */
	public boolean dialogOpen = false;
	public boolean soundOn = true;
	/**
	 * Latched true by the first stunActor call, so effectOriginX and effectOriginY keep the first
	 * stunned actor's position.
	 */
	private boolean attackLocked = false;
	public boolean aimed = false;
	public boolean canRevive = false;
	public boolean resolveCollision = false;
	public boolean frozen = false;
	public boolean isDead = false;
	public boolean hasItemA = false;
	public boolean hasItemB = false;
	/**
	 * Set when the story reports an unrecognised stateFlag value. While it stays set, the gameplay
	 * part of states 3 and 13 is skipped and only the fade runs, until other code clears it.
	 */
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
	/**
	 * When true, prompts that would open a message instead cancel the hud fade.
	 */
	public boolean damageBoost = false;
	/**
	 * Indexed [sheet][frame][part][field]. Field 0 is the tile id, 1 and 2 are the x and y offsets
	 * from the owner's position, and 3 is the orientation code given to setFacing.
	 */
	short[][][][] actorFrames;
	// 현재 타일
	int curTile;
	int stepLimit;
	/**
	 * idleTicks indexes ground combo rows and attackTicks air combo rows of comboTable; both are
	 * reset to 0 when a special attack starts.
	 */
	int comboHits2 = 0;
	int extraScore = 0;
	int bossKillScore = 0;
	/**
	 * Rows 0 to 2 are ground combos and rows 3 to 5 air combos, chosen by layerFlags value minus
	 * one (plus 3 in the air). Example: grounded, layerFlags 2, idleTicks 1 gives row 1, entry 2,
	 * so player state becomes 14 + 2 = 16.
	 */
	int[][] comboTable2 = {{1, 2, 4, 6}, {1, 2, 3, 4, 6}, {1, 2, 3, 4, 5, 6}, {1}, {1, 2}, {1, 2, 3}};
	short[][][] moveFrames;
	short[][][] hurtFrames;
	int deathTimer;
	/**
	 * Row flags[21] - 1 lists item pieces as {itemImages index, x offset, y offset}.
	 */
	private short[][][] effectData;
	/**
	 * Screen selector for updateState. State 13 is the only one that takes gameplay keys and held
	 * movement, and state 11 is the map view; 777 and 888 return to hudState.
	 */
	public int stageNumber = 1;
	public String[][] menuItems;
	public int menuIndex;
	/**
	 * 0 selects platform movement (jumps, attacks, handleDownKey); 1 turns the up/down inputs into
	 * direct moveY calls of 8.
	 */
	public int menuOffset = 0;
	/**
	 * Set just before loadTalkMode from either menuHeight or a story row entry.
	 */
	public int helperIndex;
	/**
	 * Compared with story row entries 2 and 4 to decide when a step starts or completes.
	 */
	public int previousIndex;
	public StoryController story;
	/**
	 * The state that 777 and 888 go back to when dismissed.
	 */
	private int scrollOffset;
	/**
	 * Only written by loadStage, which copies a non-zero phase argument into it.
	 */
	public int selectedItem;
	int soundSetting;
	private int musicState;
	int musicTrack;
	/**
	 * 1 selects save slot 1 and asks for confirmation before starting; any other value selects
	 * slot 0 and, in state 4, skips list entry 1.
	 */
	int musicDelay;
	byte pauseState;
	/**
	 * One-shot markers for the detours in checkTriggers. Each entry moves from 0 to 1 so that its
	 * detour fires once.
	 */
	byte[] keyStates;
	public ForgeMenu hud;
	public StageScript shop;
	int shopCursor;
	SmsSender2 sound;
	public LevelLoader loader;
	public GameStorage save;
	/**
	 * Reset to zero before the player or an actor is drawn; no code here reads them afterwards.
	 */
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
	/**
	 * Upper bound applied by clampHp and clampMp to hp, maxHp, mp and maxMp.
	 */
	int bonusSelection;
	/**
	 * `[animFrame][player.state]` gives a sequence of values that `render` copies into `hurtTimer`
	 * one per frame, using `deathTimer` as the position.
	 */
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
	/**
	 * Fifteen pooled sprites, active when active is 1. Stays null on stages without them, and the
	 * whole spawn block is then skipped.
	 */
	SwayMotion[] floatingTexts;
	Image[] floatingImages;
	int objectCount;
	/**
	 * Five spawn offsets each. columnX offsets a new sprite horizontally from the camera and rowY
	 * offsets it vertically, both chosen by randomInt(5).
	 */
	private int[] columnX;
	private int[] rowY;
	/**
	 * Elapsed time that drawClock shows as minutes and seconds.
	 */
	private int cameraCol;
	int metricsFrameCount;
	int metricsDash;
	int metricsMaxHitStreak;
	/**
	 * Chooses how tutorial scene 1 starts. A value of 0 plays the idle animation, 1 selects weapon
	 * 1, and any other value selects weapon 2.
	 */
	int metricsArtCount;
	private int activeStep1;
	private int animStep1;
	private int levelDamage2;
	private int jumpBoostTimer;
	private int respawnTimer;
	public int helperState;
	/**
	 * Remaining time in units of 12 ticks, computed just before each `drawTimer` call.
	 */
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
		loader = new LevelLoader(this);
		// Runs before SaveManager is built and before save.load(), so the item ids in column 0 are
		// already in place when saved data is read.
		for (int i = 0; i < itemCounts.length; i++) {
			itemCounts[i][0] = i;
		}
		this.save = new GameStorage(this);
		// This local shadows the field but refers to the same SaveManager object.
		GameStorage save = this.save;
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
		hud = new ForgeMenu(this);
		shop = new StageScript(this);
		sound = new SmsSender2(this);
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
