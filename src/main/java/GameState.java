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
import javax.microedition.lcdui.Graphics;

public final class GameState {
	/**
	 * Must stay declared above triggerRanges, because field initializers run in textual order;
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
	private int loadingHold;
	int introPending;
	int challengeStep;
	int stealPick;
	int frameIndex;
	public String title;
	public int currentLevel;
	/**
	 * Set every gameplay tick from feiData for the current attack state, and zero outside attack
	 * states.
	 */
	int launchPower = 0;
	int scrollY2 = 0;
	int lastIndex;
	int animPhase;
	int colCounter;
	int checkpoint;
	int hitCombo;
	int chargeHits;
	int hitThisTick;
	int summonerIndex;
	/**
	 * Buff multipliers indexed by weaponTiers[activeWeapon] - 1: level 1 gives 5, level 2 gives 8,
	 * level 3 gives 10. The result is then multiplied by bonusLevelD.
	 */
	private byte[] buffPercents = {5, 8, 10};
	/**
	 * Three short slots, advanced by updateCharge and cleared by LevelLoader.
	 */
	short[] buffTimers = new short[3];
	/**
	 * Entries are indices into npcs, and -1 stands for the player; an actor appears once for
	 * each time its index is listed.
	 */
	int[] drawOrder;
	public Image backgroundImage;
	public Image backgroundImage2;
	public Image[] fmImages;
	/**
	 * Three image banks: `[0]` holds map tiles indexed by `tileTypeMap` ids, `[1]` holds background
	 * and scenery images indexed by spawn type, `[2]` holds platform and boss images.
	 */
	Image[][] tileImages = new Image[3][];
	Image[] daojuImages;
	Image[] monsterImages;
	Image[] tiNumImages;
	Image[] npcImages;
	Image[] numberImages;
	Image[] portraitImages;
	Image[] weaponImages;
	Image[] jumpTxImages;
	Image[] qiuImages;
	Image[] lightTImages;
	Image txImage;
	Image background;
	Image baoImage;
	Image faImage;
	Image fa1Image;
	Image xingImage;
	Image huiImage;
	Image lightImage;
	private Image btxImage;
	Image teacherImage;
	Image tiaoSuccessImage;
	Image tiaoFailImage;
	Image bxueImage;
	Image guangImage;
	Image guang1Image;
	private Image wqtxImage;
	byte[] stealableItems = {0, 1, 6, 8, 10, 12, 14, 16};
	int[] stealCandidates = {-1, -1, -1, -1, -1, -1, -1, -1};
	int stealCandidateCount;
	/**
	 * Each row gives {left, top, right, bottom} offsets from the projectile's x and y. A row of
	 * length 1 marks a frame with no hitbox. Rows are chosen through slashFrames, whose values
	 * reach 7, so at least eight rows are needed.
	 */
	short[][] slashHitboxes;
	/**
	 * Source rectangles for `lightImage`; `loadBox` resolves a tile number in `lightData` into
	 * `clipX`/`clipY`/`boxW`/`boxH` through this table.
	 */
	short[][] lightClick;
	private short[][] btxClick;
	/**
	 * Clip rectangles on wqtxImage, looked up by the tile ids stored in wqtxData.
	 */
	private short[][] wqtxClick;
	/**
	 * Each frame is a list of parts `{tile, dx, dy, transform code}`; the code is translated
	 * through `partTransforms` when drawn.
	 */
	short[][][] lightData;
	/**
	 * Source rectangles for boss parts, one table per boss, selected by `kind - 11`.
	 */
	short[][][] bianMapClick;
	private short[][][] btxData;
	/**
	 * Indexed by moneyCount2; parts use the same four-field layout as actorFrames.
	 */
	private short[][][] wqtxData;
	private short[][][] duanzaoData;
	short[][] smallMapPos;
	short[][] areaMapPos;
	/**
	 * Boss animation parts `[boss][pose][part]` = `{tile, dx, dy, facing code}`, with the same
	 * layout as `btxData` rows.
	 */
	short[][][][] bianMapPos;
	/**
	 * For type 7, the projectile's frame counter indexes this table, and the value read selects
	 * the slashHitboxes row for that tick.
	 */
	private short[] slashFrames = {6, 7, 6, 7, 0, 1, 1, 2, 2, 3, 3, 4, 5};
	public Image[] qtImages;
	public Image[] smallMapImages;
	public Image[] addxueImages;
	/**
	 * Slot 0 is the player's sheet and actor sheets sit at actorType + 2.
	 */
	Image[] actorSheets = new Image[38];
	public Image[] jmImages;
	public Image[] barImages;
	public Image[] wzImages;
	public Image[] digitImages;
	private Image[] number2Images;
	private Image[] digitImages2;
	private Image[] number4Images;
	public Image[] wqNameImages;
	/**
	 * Sideways push per frame while dead. flags[4] stops at the last entry, so the push runs 14,
	 * 14, 12, 8, 4 and then stays at 0.
	 */
	private int[] deathPushes = {14, 14, 12, 8, 4, 0};
	short[][] talkSpeakers;
	short[][] ptalkSpeakers;
	public Surface renderer;
	public int tipScrollX;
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
	 * drawn while `bordersShown`.
	 */
	public int[] counters = new int[5];
	/**
	 * Its length sets the wrap range of the flags[1] cursor in state 4 and the other list states
	 * besides 12; state 16 replaces it with a two-entry array.
	 */
	private String[] menuLabels;
	/**
	 * Only used here to pick quality when a new game starts from menu entry 6.
	 */
	private Random random;
	/**
	 * In drawPlayer, jumpFxKind picks an arrow and jumpFxFrame picks its frame. With 1 it draws
	 * jumpTxImages[jumpFxFrame - 1] two pixels below posY, and with 2 it draws jumpTxImages[1 +
	 * jumpFxFrame] eight pixels above; for example, 2 and 1 draw index 2.
	 */
	int jumpFxKind;
	int jumpFxFrame;
	public short[][][] fmData;
	public short[][] fmClick;
	/**
	 * Two frame lists for the intro state: row 0 plays once, then row 1 loops its last four
	 * entries.
	 */
	public short[][] fmAction;
	/**
	 * Indexed [sheet][tile id] to give {x, y, width, height}. Sheet 0 is the player's and actors
	 * use actorType + 2; a sheet's length is how many ids its own image covers.
	 */
	short[][][] rwClick;
	short[][][] tBulletData;
	private short[][] guangClick;
	private short[][] guang1Click;
	private short[][] wqClick;
	short[][] faClick;
	short[][] fa1Click;
	short[][] yunClick;
	short[][] xingClick;
	short[][] faAttack;
	/**
	 * Rows use the same {left, top, right, bottom} offset layout as slashHitboxes. They are
	 * indexed by values from explosionFrameOrder, which reach 8, so nine rows are needed.
	 */
	short[][] txClick;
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
	private byte[] effectSpans = {14, 14, 40, 14, 60, 56, 14};
	public int killCount;
	public int fmSheetIndex;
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
	 * Each row's first value minus one becomes currentLevel when a state-3 stage ends; levelIndex picks
	 * the row, so it must stay within 0..7.
	 */
	private byte[][] levelTable = {{2, 61}, {18, 62}, {34, 63}, {6, 64}, {10, 65}, {32, 66}, {11, 61}, {33, 73}};
	/**
	 * Records which levelTable row sent the player to a special stage in checkTriggers.
	 */
	private int levelIndex;
	byte[] shakeOffsets = {3, -3, 2, -2, 1, -1};
	/**
	 * Holds the value of the pending input that tick dispatches on. Several values come in
	 * pairs treated the same way (50/-1, 56/-2, 52/-3, 54/-4, 53/-5), and handlers set it back to
	 * 0 after a state change so the next call does not act on it again.
	 */
	public int pendingKey = 0;
	/**
	 * The held-movement code compares this against the same values as pendingKey
	 * to decide which direction keeps moving; it is zeroed whenever stageNumber leaves 13.
	 */
	public int secondKey = 0;
	/**
	 * Records the input that started the latest jump or air action.
	 */
	private int jumpKey = 0;
	public boolean canvasShown = false;
	/**
	 * Together with anyKeyDown, enables the input dispatch in tick. It is also read while
	 * airborne: with jumpType 1 or 2 the held-direction move only applies when this is false.
	 */
	public boolean keyHeld = false;
	/**
	 * Enables held movement; it only takes effect in stageNumber 13 and is cleared, with secondKey,
	 * in any other state.
	 */
	public boolean secondKeyHeld = false;
	public boolean anyKeyDown = false;
	/**
	 * The controlled actor. Gameplay keys need state below 15 for most actions, state 5 or 24 and
	 * above blocks them entirely, and special attacks set state to 25 or more.
	 */
	public Actor player;
	/**
	 * Spent by special attacks (flat 20, or a level-based cost); input 35 refills it through item
	 * 1 only while it is below manaMax.
	 */
	int mana = 100;
	int manaMax = 100;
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
	int def;
	int critChance;
	int bossMaxHealth;
	int atkSkillBonus;
	int defSkillBonus;
	int critSkillBonus;
	int critDamageBonus;
	int damageSkillBonus;
	private int bonusRate;
	int atkBuffPercent;
	int goldCoins;
	int critBuffPercent;
	int statusEffect;
	int defBuffPercent;
	/**
	 * One row per activeWeapon value. updateWeaponStats reads only columns 1 to 6, which hold skill
	 * ids 1 to 12 or -1 for an empty slot.
	 */
	int[][] socketSkills = {{2, -1, -1, -1, -1, -1, -1}, {2, -1, -1, -1, -1, -1, -1}, {2, -1, -1, -1, -1, -1, -1}};
	int[][] socketItems = {{-1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1}};
	/**
	 * Value for each skill id, read at index id - 1, so id 4 adds 3 and id 12 adds 10.
	 */
	private byte[] skillValues = {1, 2, 1, 3, 5, 10, 5, 10, 5, 10, 5, 10};
	/**
	 * Indexed as [statRow][stat 0..2][grade]. Stat 0 is attack, 1 defence and 2 speed, and the
	 * grade comes from equipGrades.
	 */
	short[][][] statTables;
	/**
	 * One row per weapon type. Columns 3, 4 and 5 pick the attack, defence and speed grade used as
	 * the last index into statTables. The third row has one more column than the first two.
	 */
	short[][] equipGrades = {{0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}};
	int playerLevel;
	/**
	 * Row into statTables for the active weapon and its level. It is derived each tick and never
	 * read before that assignment here.
	 */
	int statRow;
	int baseAttack;
	int baseDefence;
	int baseCritChance;
	String[] hudLabels;
	int activeWeapon;
	int expPoints;
	/**
	 * Scratch hit rectangle, written just before each checkProjectileHit call. The "no hitbox"
	 * case stores left = right = 0 and top = bottom = 10000.
	 */
	private int hitLeft;
	private int hitRight;
	private int hitTop;
	private int hitBottom;
	/**
	 * Per-activeWeapon level, used as value minus one to pick a comboTable2 row and in the
	 * special-attack state and cost; values outside 1..3 would index past comboTable2's first three
	 * rows.
	 */
	int[] weaponTiers = {1, 1, 1};
	int[] weaponLevels = {1, 1, 1};
	int hitFacing;
	int maxWeaponUnlocked;
	/**
	 * checkProjectileHit passes this to takeDamage as it stands after computeDamage has returned.
	 */
	int damageTaken;
	private int damageReduction;
	private int jumpType;
	int prevX;
	/**
	 * Base of the 45 px vertical band that updatePrevBodySpan derives for the wall and enemy tests.
	 */
	int prevY;
	/**
	 * Holds prevY - 45, the top of that band in pixels, not a horizontal edge; bandBottom holds
	 * its bottom, prevY.
	 */
	private int bandTop;
	private int bandBottom;
	private int effectOriginX;
	private int effectOriginY;
	/**
	 * Result of the wall scan in movePlayer: 0 means no wall, 1 a wall at the right body edge, 2 a
	 * wall at the left body edge.
	 */
	private int wallSide;
	int dialogIndex;
	int lastPosY;
	/**
	 * Holds the transform code from setFacing, which every drawSpriteFrame call here passes as its
	 * transform argument.
	 */
	int facingTransform;
	private int jumpDrift;
	/**
	 * Reset to 21 on every tick in which canJump is false. The charge loop uses it as the
	 * starting budget when it decides how far flags[2] may climb.
	 */
	int jumpSpeed = 21;
	int direction = 1;
	int targetLevel;
	int entryPoint = -1;
	/**
	 * Copied into currentLevel after a save load, and set from currentLevel when a completed story step finds
	 * currentLevel + 1 among the thresholds.
	 */
	int returnLevel = 57;
	/**
	 * Frame widths in pixels per actor type; updateHitbox only reads entry 0 (24), which becomes
	 * the player width in playerWidth.
	 */
	short[] actorWidths = {24, 24, 10, 10, 10, 29, 21, 19, 32, 23, 23, 32, 47, 28, 24, 40, 60, 60, 24, 19, 19, 16, 45, 22, 15,
			18, 18, 26, 12};
	short[] actorHeights = {48, 48, 40, 40, 40, 54, 50, 57, 48, 40, 40, 60, 38, 80, 63, 68, 56, 56, 36, 56, 56, 52, 68, 56, 75,
			60, 44, 60, 68};
	int attackBoxFlag;
	int isAttackBoxFlag;
	// attack hitboxes per actor type and frame
	short[][][] attackFrames;
	// block hitboxes per actor type and frame
	short[][][] isAttackFrames;
	/**
	 * Per-frame forward push for attack states, indexed by state minus 15 and then by the player's
	 * lastFrame.
	 */
	private short[][] attackMoveData;
	short[][] tattackFrames;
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
	int atkBoxFlag;
	int aimDx;
	/**
	 * Set to 1 whenever a slot is claimed or found active, so moveProjectiles can skip the whole scan
	 * once every slot is free.
	 */
	int projectilesActive;
	int projectileHitsActors;
	/**
	 * Player attack box edges, read by isHitByPlayerAttack.
	 */
	int attackX1;
	/**
	 * Player attack box edges, read by isHitByPlayerAttack.
	 */
	int attackX2;
	/**
	 * Player attack box edges, read by isHitByPlayerAttack.
	 */
	int attackY1;
	private int isAttackX1;
	private int isAttackX2;
	private int isAttackY1;
	private int isAttackY2;
	/**
	 * Player attack box edges, read by isHitByPlayerAttack.
	 */
	int attackY2;
	int enemyAttackX1;
	int enemyAttackX2;
	int enemyAttackY1;
	int enemyAttackY2;
	/**
	 * cameraX and cameraY are the top-left of the 320x240 view used by offScreen and spawn type 7;
	 * currentActorWidth and playerWidth serve as horizontal extents when spawnProjectile mirrors positions.
	 */
	int playerWidth;
	int aimDy;
	int comboHits;
	/**
	 * Mirrors parts when the player does not face left: x = posX + playerWidth - (part width +
	 * part x offset).
	 */
	int maxCombo;
	// player body height
	int bodyHeight;
	// horizontal inset of the body from the right edge
	private int bodyInsetRight;
	/**
	 * Their difference shifts the player's posX when a diagonal input turns the player around on
	 * the ground.
	 */
	private int bodyInsetLeft;
	/**
	 * Set in updateDrops when a trigger fires: 2 for trigger type 42, 1 for a type 41 trigger
	 * whose parameter is a multiple of 100, and 0 otherwise.
	 * 1 draws npcImages[7] and 2 draws npcImages[6], both 8 pixels right of and 80 pixels above
	 * the player's position; any other value draws nothing.
	 */
	int phase;
	private int segmentGoal;
	int groundY;
	/**
	 * Checked before projectiles are stepped, and read by scene 4 to see whether a projectile is
	 * in flight.
	 */
	int segmentSpawnCount;
	/**
	 * Counts from an arena's start its kills (phase 0) or ticks (phase 1 and challenges), and the
	 * final stage's clock up to 3600; the on-screen clocks show it.
	 */
	int segmentCounter;
	/**
	 * Chosen when a type 41 trigger's parameter is a multiple of 100, at index parameter / 100 -
	 * 2. For example, 200 gives 300 and 400 gives 900, so only 200, 300 and 400 fall inside the
	 * table.
	 */
	private int[] segmentTimeGoals = {300, 600, 900};
	int[] attackRanges = {45, 45, 170, 60, 160, 160, 120, 60, 70, 70, 120, 100, 120, 150, 60, 60, 60, 120};
	int[][] rangedAttacks = {{0}, {0}, {1, 23, 0}, {0}, {1, 12, 1}, {1, 13, 2}, {1, 6, 4}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
			{0}, {0}, {0}, {0}};
	int[] triggerRanges = {0, 0, 0, 0, 0, 4 * tileSize, 4 * tileSize, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	int[] launchableTypes = {1, 1, 1, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0};
	int[] knockableTypes = {1, 1, 1, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0};
	int[] typeWalkSpeeds = {4, 3, 3, 3, 3, 4, 4, 6, 6, 2, 4, 6, 2, 4, 3, 3, 4, 3, 3};
	int[] actionLoops = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 0, 0};
	int[] actionSpeeds = {13, 13, 13, 13, 13, 20, 13, 4, 4, 18, 9, 13, 13, 13, 13, 13, 13, 13, 13};
	int[] pushableTypes = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0};
	int[] autoTurnTypes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0};
	int[] actionDelays = {5, 5, 5, 5, 5, 0, 0, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
	int[] knockbackSteps = {10, 8, 6, 6, 4};
	byte[] knockdownSteps = {8, 4, 4, 0};
	int[] actionAirborne = {0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
	byte[][] actionSounds = {{0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {1, 31}, {0}, {0}, {0}, {0}, {0}, {0}};
	short[][][] enemyAiTable;
	short[][][] enemyAttackAiTable;
	short[][][] enemyTables;
	int spawnX;
	/**
	 * Slots updated by updateEntities; a null array skips the whole pass, and a slot whose
	 * actorType is -1 counts as empty and is passed over.
	 */
	Actor[] actors;
	private int coinAmount;
	/**
	 * cameraX and cameraY are the top-left of the 320x240 view used by offScreen and spawn type 7;
	 * currentActorWidth and playerWidth serve as horizontal extents when spawnProjectile mirrors positions.
	 */
	int currentActorWidth;
	/**
	 * Shared scratch value. It first holds a random roll, then the id looked up from a table, and
	 * createDrop reads it. If no table threshold exceeds the roll, it keeps the roll itself.
	 */
	int dropId;
	int[] airHitFrames = {8, 9, 8, 7, 9, 0, 0, 6, 6, 4, 4, 7, 6};
	int[] knockdownFrameTrims = {1, 1, 1, 1, 1, 0, 0, 1, 1, 4, 4, 1, 3};
	int[] recoilOffsets = {0, 6, 4, 1};
	int[] heavyKnockdownSteps = {0, 16, 20, 8};
	short[][] counterWindows;
	/**
	 * Every actor's mode is set to 0 when a new story step starts.
	 */
	Actor[] npcs;
	/**
	 * cameraX and cameraY are the top-left of the 320x240 view used by offScreen and spawn type 7;
	 * currentActorWidth and playerWidth serve as horizontal extents when spawnProjectile mirrors positions.
	 */
	int cameraX;
	/**
	 * cameraX and cameraY are the top-left of the 320x240 view used by offScreen and spawn type 7;
	 * currentActorWidth and playerWidth serve as horizontal extents when spawnProjectile mirrors positions.
	 */
	int cameraY;
	int scrolledCameraX;
	/**
	 * Horizontal bounds used to clamp drop positions and to cull projectile types 6 and up. A
	 * trigger sets them to its own x and x + 320.
	 */
	int scrollMinX;
	private int bossAttackTimer;
	// right scroll boundary
	int scrollMaxX;
	/**
	 * Row count of tileTypeMap; hitsWall only checks a side tile when its row is below this.
	 */
	int mapRowCount;
	Actor[] companions;
	int currentActorHeight;
	/**
	 * Summon timer: counts up to 300 while the summoning boss (actors[summonerIndex]) is in mode 2,
	 * and type 16 resets it; a type 17 on the ground also counts 12 ticks on it before changing.
	 */
	int summonTimer;
	int spawnIndex;
	int idleTicks;
	int attackTicks;
	int summonerHealth;
	int mapColumnCount;
	/**
	 * Each slot is null or an int[12]: [0] item id, [1] x, [2] y, [3] a counter that starts at 1
	 * and removes the drop at 8, [4] age in ticks, [5] fall speed, [6] 0 while uncollected and a
	 * short countdown afterwards, [7] level or event parameter, [8] a nonzero value stops falling,
	 * [9] kind, and [11] a marker for ids that get a HUD pickup icon.
	 */
	int[][] dropSlots;
	private int dropItemId;
	private int dropProbeX;
	/**
	 * Indexed [tier][category][entry]. Each entry is {threshold, item id}, and the first entry
	 * whose threshold exceeds the roll supplies the id.
	 */
	private short[][][][] eListData;
	private short[][][][] bListData;
	private short[][][] boxListData;
	/**
	 * Rows are {threshold, category}, and the first row with roll < threshold wins. For example, a
	 * roll of 6 passes 5 but not 7, so it selects category 1.
	 */
	private byte[][] dropCategoryRolls = {{5, 0}, {7, 1}, {9, 2}, {10, 3}};
	/**
	 * Same layout as dropCategoryRolls, with lower thresholds. A roll of 6 here selects category 2.
	 */
	private byte[][] bonusCategoryRolls = {{4, 0}, {6, 1}, {8, 2}, {10, 3}};
	/**
	 * Each row is one item: column 0 is set to the row's own index by the constructor, and column
	 * 1 is the count, which addProgress caps at 99 for item 2.
	 */
	public int[][] itemCounts = new int[40][2];
	/**
	 * Ring of three messages; nextMessageSlot always wraps back to 0 after slot 2.
	 */
	String[] messageTexts = new String[3];
	/**
	 * A message is cleared after its timer reaches 33 updateDrops ticks. The timer is frozen while
	 * time is stopped.
	 */
	byte[] messageTimers = {0, 0, 0};
	int nextMessageSlot;
	public int[] stageTypes = {5, 4, 1, 6, 6, 6, 6, 6, 6, 6, 6, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 2, 3, 5, 5, 5, 5, 5, 5, 5,
			5, 4, 4, 4, 4, 4, 4, 4, 4, 4, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 6, 6, 7, 4, 2, 4, 6, 6, 5, 5, 5,
			4, 4, 1, 3, 4, 1, 5, 4, 1, 5, 4, 1};
	short[][] sceneEnemyTypes;
	int[] backgroundCounts = {10, 14, 16, 14, 10, 48, 1};
	/**
	 * Tile ids at or above this count, indexed by `stageType - 1`, are not drawn; a count of 0
	 * means no tile of that stage is drawn.
	 */
	int[] foregroundCounts = {8, 14, 14, 19, 4, 9, 0};
	short[] platformFrames = {0, 0, 0, 0, 1, 1, 1, 1, 2, 5, 5, 8, 9};
	/**
	 * Slots in state 1 are live and are stepped each tick. A posY of 10000 is the marker that
	 * retires one back to state 0.
	 */
	MovingPlatform[] movingPlatforms;
	short[] platformDirections = {1, 1, 1, 1, -1, -1, -1, -1, -1, 1, 1, -1, -1};
	/**
	 * Read in `render` as the width of each `tileImages[1]` image when culling spawns
	 * horizontally.
	 */
	short[] backgroundWidths;
	/**
	 * Read in `render` as the height of each `tileImages[1]` image: spawn y is the bottom edge,
	 * and the image is drawn at `y - height`.
	 */
	short[] backgroundHeights;
	int[] bianMapWidths;
	/**
	 * Vertical offset added, per `tileImages[2]` index, to every boss part.
	 */
	int[] bianMapHeights;
	/**
	 * Indexed [column][row]. A value of -1 is empty; any value of 0 or more stops a falling drop.
	 */
	short[][] tileTypeMap;
	// tiles with a value above this one are solid
	int solidTileLimit;
	/**
	 * Translates a small flip code from spawn, platform, map-object or enemy data into the
	 * transform argument of `drawImageTransformed`.
	 */
	int[] flipTransforms = {0, 2, 1, 5, 3, 6};
	/**
	 * Translates the transform code stored in frame-part data into the transform passed to
	 * `drawSpriteFrame` or `drawImageTransformed`.
	 */
	public int[] partTransforms = {0, 5, 3, 6, 2, 4, 1, 7};
	/**
	 * Fixed set of actor slots: active 0 marks a free slot, 1 one in use.
	 */
	Effect[] projectilePool;
	/**
	 * Step - 1 indexes this table for type 4, so the explosion lasts 21 steps. Sound 2 plays at
	 * step 13.
	 */
	private int[] explosionFrameOrder = {0, 1, 2, 3, 4, 3, 2, 3, 4, 3, 2, 3, 4, 5, 6, 7, 8, 3, 2, 1, 0};
	/**
	 * Three defeat sequences of `{image offset, dx, dy, unused}`, stepped by `state - 101`.
	 * Sequence `[1]` is used for enemy kind 0 and `[2]` for kind 6; `[0]` is not read here.
	 */
	private int[][][] explosionBursts = {{{0, -7, -9, 0}, {1, -12, -11, 0}},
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
	short[][][] burstFrames;
	public int difficulty = 1;
	public boolean cameraFollowsDown = false;
	public boolean answerYes = false;
	public boolean bordersShown = false;
	/**
	 * Set when the "save?" confirm box opens in free play (checkpoint 2); ForgeMenu.handleConfirm
	 * saves on yes, and input -7 clears it.
	 */
	boolean saveConfirm;
	public boolean hasMap = false;
	/**
	 * Hit pause: while set, the whole movement and actor update is skipped, and only the flags[23]
	 * countdown and the fade advance; the battle view flashes on flags[23] instead of drawing the
	 * background.
	 */
	public boolean blocked = false;
	public boolean playerAirborne = false;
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
	public boolean defeatPending = false;
	public boolean paused = false;
	public boolean onPlatform = false;
	/**
	 * Set when a special attack starts; while true, state 13 ignores movement and action inputs.
	 */
	public boolean isMoving = false;
	public boolean xSelected = false;
	/**
	 * An air action starts only when this is false and autoMove is true; starting one clears
	 * autoMove, so only one happens per ready period.
	 */
	public boolean canJump = false;
	public boolean autoMove = false;
	public boolean doubleJumped = false;
	/**
	 * In state 4 it switches the list to the slot-confirm path; in state 13 it limits input to
	 * continue and the -7 confirm-cancel chain.
	 */
	public boolean confirmOpen = false;
	/**
	 * The confirm flags are cleared by input -7 in state 13 in a fixed priority: confirmFirst,
	 * jumpBoost, saveConfirm, dialogOpen (the revive prompt), then soundOn or hitEnemyThisFrame.
	 */
	public boolean dialogOpen = false;
	public boolean soundOn = true;
	/**
	 * Latched true by the first stunActor call, so effectOriginX and effectOriginY keep the first
	 * stunned actor's position.
	 */
	private boolean attackLocked = false;
	/**
	 * A boss or challenge segment is running; phase picks how it ends (0 kills, 1 timer, 2 story).
	 */
	public boolean segmentActive = false;
	public boolean canRevive = false;
	/**
	 * No ground found under the feet; updateTileCollision sets it at the end of each call and the
	 * next call's ground scan clears it.
	 */
	public boolean noGroundFound = false;
	public boolean frozen = false;
	/**
	 * The player stands on an NPC (its vars[0] is in npcId); the talk key then opens its
	 * talk.
	 */
	public boolean onNpc = false;
	public boolean critBuffActive = false;
	public boolean screenShaking = false;
	/**
	 * Set when the story reports an unrecognised pendingNotice value. While it stays set, the gameplay
	 * part of states 3 and 13 is skipped and only the fade runs, until other code clears it.
	 */
	public boolean blockingMessage = false;
	public boolean attackLocked2 = false;
	public boolean hitEnemyThisFrame = false;
	public boolean isHurt = false;
	public boolean bossAlert = false;
	public boolean confirmFirst = false;
	public boolean autoMode = false;
	public boolean inChallenge = false;
	public boolean specialFlash = false;
	public boolean showHud = true;
	/**
	 * Defence charge buff (defBuffPercent) active; attackBuffActive is the attack one (atkBuffPercent) and critBuffActive
	 * the critical-hit one (critBuffPercent).
	 */
	public boolean defenseBuffActive = false;
	public boolean attackBuffActive = false;
	public boolean jumpBoost = false;
	/**
	 * When true, prompts that would open a message instead cancel the hud fade.
	 */
	public boolean messageOpen = false;
	/**
	 * Indexed [sheet][frame][part][field]. Field 0 is the tile id, 1 and 2 are the x and y offsets
	 * from the owner's position, and 3 is the orientation code given to setFacing.
	 */
	short[][][][] actorFrames;
	// 현재 타일
	int curTile;
	int stepLimit;
	/**
	 * groundComboStep indexes ground combo rows and airComboStep air combo rows of comboTable2; both are
	 * reset to 0 when a special attack starts.
	 */
	int groundComboStep = 0;
	int airComboStep = 0;
	int hitRegistered = 0;
	/**
	 * Rows 0 to 2 are ground combos and rows 3 to 5 air combos, chosen by weaponTiers value minus
	 * one (plus 3 in the air). Example: grounded, weaponTiers 2, groundComboStep 1 gives row 1, entry 2,
	 * so player state becomes 14 + 2 = 16.
	 */
	int[][] comboTable2 = {{1, 2, 4, 6}, {1, 2, 3, 4, 6}, {1, 2, 3, 4, 5, 6}, {1}, {1, 2}, {1, 2, 3}};
	short[][][] moveFrames;
	short[][][] actionEnds;
	int deathTimer;
	/**
	 * Row flags[21] - 1 lists item pieces as {qiuImages index, x offset, y offset}.
	 */
	private short[][][] effectData;
	/**
	 * Screen selector for tick. State 13 is the only one that takes gameplay keys and held
	 * movement, and state 11 is the map view; 777 and 888 return to resumeState.
	 */
	public int stageNumber = 1;
	public String[][] menuItems;
	public int menuIndex;
	/**
	 * 0 selects platform movement (jumps, attacks, updateIdleAnim); 1 turns the up/down inputs into
	 * direct moveY calls of 8.
	 */
	public int moveMode = 0;
	/**
	 * Set just before loadTalkMode from either npcId or a story row entry.
	 */
	public int helperIndex;
	/**
	 * Compared with story row entries 2 and 4 to decide when a step starts or completes.
	 */
	public int npcId;
	public StoryController story;
	/**
	 * The state that 777 and 888 go back to when dismissed.
	 */
	private int resumeState;
	/**
	 * Only written by loadStage, which copies a non-zero phase argument into it.
	 */
	public int selectedItem;
	/**
	 * 1 selects save slot 1 and asks for confirmation before starting; any other value selects
	 * slot 0 and, in state 4, skips list entry 1.
	 */
	int hasSave;
	private int musicState;
	int messageLift;
	int messageGrowth;
	byte pauseState;
	/**
	 * One-shot markers for the detours in checkTriggers. Each entry moves from 0 to 1 so that its
	 * detour fires once.
	 */
	byte[] keyStates;
	public ForgeMenu hud;
	public StageScript stageScript;
	int shopCursor;
	SmsSender2 sound;
	public LevelLoader loader;
	public GameStorage save;
	/**
	 * Style of the confirm box that GameScreen.drawConfirmBox draws (0, the small 是/否 box); reset to
	 * zero before the player or an actor is drawn.
	 */
	int confirmStyle;
	/**
	 * Sized to 8 in the constructor; index 0 is the milestone counter used by countKill and
	 * index 3 is the earnings total used by addSpending.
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
	int priceDivisor;
	int bonusLevelD;
	/**
	 * Follow-up after a talk closes: 1 opens the weapon upgrade, 2 shows the map hint, 4 the
	 * trader and 5 the gem merchant. The NPC paths set 4 and 5.
	 */
	int talkFollowUp;
	/**
	 * Upper bound applied by clampHp and clampMp to player.health, baseAtk, mana and manaMax.
	 */
	int maxScore;
	int bonusSelection;
	/**
	 * `[activeWeapon][player.state]` gives a sequence of values that `paintBattle` copies into
	 * `moneyCount2` one per frame, using `rebornTimer` as the position.
	 */
	private int[][][] sceneMaps;
	/**
	 * Scratch per-axis velocity change used while steering type 2 actors.
	 */
	private int aimTurnX;
	private int levelIndex2;
	private int aimTurnY;
	private int moneyCount2;
	private int rebornTimer;
	private int rebirthCount2;
	private int rebirthBonus2;
	boolean bossFightOn;
	private int entityType;
	private int impactStep;
	private int attackIndex;
	private String bgmName;
	/**
	 * Fifteen pooled sprites, active when active is 1. Stays null on stages without them, and the
	 * whole spawn block is then skipped.
	 */
	SwayMotion[] floatingTexts;
	Image[] floatingImages;
	int spawnTimer;
	/**
	 * Five spawn offsets each. columnX offsets a new sprite horizontally from the camera and rowY
	 * offsets it vertically, both chosen by random(5).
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
	 * Remaining time in units of 12 ticks, computed just before each `drawClock` call.
	 */
	private int remainingTime;
	/** The pair of loading tips shown in states 2 and 20. */
	private int labelIndex;
	public boolean exitMode;
	public byte exitPage;

	public GameState(Surface renderer) {
		int[] colors = {16711680, 16776960, 16776960, 16711680, 0};
		hasSave = 0;
		musicState = 0;
		pauseState = 0;
		keyStates = new byte[]{0, 0, 0, 0};
		confirmStyle = 0;
		statValues = new int[8];
		flagBytes = new byte[11];
		bonusLevelA = 1;
		bonusLevelB = 0;
		priceDivisor = 1;
		bonusLevelD = 1;
		talkFollowUp = 0;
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
		// Runs before GameStorage is built and before save.load(), so the item ids in column 0 are
		// already in place when saved data is read.
		for (int i = 0; i < itemCounts.length; i++) {
			itemCounts[i][0] = i;
		}
		this.save = new GameStorage(this);
		// the first record starts with the stored sound setting
		try {
			// The second argument makes RMS create the store when it does not exist. The store is
			// left open and kept in save.store instead of being closed here.
			save.store = RecordStore.openRecordStore("jian", true);
			if (save.store.getNumRecords() != 0) {
				// Record ids in RMS start at 1, so this reads the first record written. Only a
				// stored int of exactly 1 turns the setting on; any other value gives 0.
				ByteArrayInputStream byteStream = new ByteArrayInputStream(save.store.getRecord(1));
				DataInputStream dataStream;
				if ((dataStream = new DataInputStream(byteStream)).readInt() == 1) {
					save.state.hasSave = 1;
				} else {
					save.state.hasSave = 0;
				}
			} else {
				save.state.hasSave = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		backgroundImage = loader.loadImage("/sp");
		backgroundImage2 = loader.loadImage("/qq");
		if (jmImages == null) {
			// Fills 36 HUD frames from "/jm" and 4 loading-bar frames from "/load".
			jmImages = new Image[36];
			loader.loadImages(jmImages, "/jm");
			barImages = new Image[4];
			loader.loadImages(barImages, "/load");
		}
		hud = new ForgeMenu(this);
		stageScript = new StageScript(this);
		sound = new SmsSender2(this);
		// Runs only once all helpers exist. The player is created after it, so hp is set to 100 on
		// a fresh Actor regardless of what was loaded.
		this.save.loadSms();
		player = new Actor(this, 0);
		player.health = 100;
		// Called last, once the images, helpers and player are all in place.
		this.renderer.drawSplashScreen();
	}

	/**
	 * The index is the same one used in flagBytes. Row 0 of chengjuText gets hud.doneSuffix
	 * appended, and rows 1 and 2 are copied as they are. chengjuText must already be loaded with
	 * at least three rows that each reach index, or this throws before hud.showMessage(3) runs.
	 */
	public final void showAchievement(int index) {
		hudLabels = null;
		hudLabels = new String[3];
		for (int line = 0; line < 3; line++) {
			if (line == 0) {
				hudLabels[0] = new StringBuffer().append(chengjuText[0][index]).append(hud.doneSuffix).toString();
			} else {
				hudLabels[line] = chengjuText[line][index];
			}
		}
		hud.showMessage(3);
	}

	// counts up to three milestones (100, 1000, 10000), restarting the count after each one
	public final void countKill() {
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
				goldCoins += 1000;
				clampScore();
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

	public final void addSpending(int amount) {
		// Once the total reaches 100000 the guard fails, so the achievement fires at most once and
		// later earnings are ignored. For example, 95000 + 8000 = 103000 crosses the limit and
		// shows achievement 5. No progress is shown below the limit, unlike addProgress.
		if (statValues[3] < 100000) {
			statValues[3] += amount;
			if (statValues[3] >= 100000) {
				flagBytes[5] = 1;
				priceDivisor = 2;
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
		// Starts by assuming everything is collected, so an empty hud.challengeDone leaves the flag at
		// 1. The flag is recomputed on each call and can return to 0.
		flagBytes[10] = 1;
		for (int i = 0; i < hud.challengeDone.length; i++) {
			if (hud.challengeDone[i] == 0) {
				flagBytes[10] = 0;
				// Ends the loop at the first missing entry; this works as long as hud.challengeDone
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

/*
 * Holds the play state of one scene and draws the player and the other actors from it. Drawing
 * works through shared scratch fields. setFacing puts a sprite transform into facingTransform and
 * sets flipped when that transform swaps width and height. loadFrameBox or a loadBox variant then
 * copies one four-short rectangle (x, y, width, height) into clipX, clipY, boxW and boxH, and the
 * next drawSpriteFrame call reads them. Each sprite part therefore calls setFacing and a box
 * loader just before it is drawn. drawObjects walks npcs either in array order or through
 * drawOrder. onHide clears the input flags and parks stageNumber at 888.
 */

















    /**
     * ======================================================================
     *                  -= Utility & Drawing =-
     * ======================================================================
     */

    public final void onHide() {
        // Clears the held or latched input flags before the state switch.
        canvasShown = false;
        anyKeyDown = false;
        keyHeld = false;
        blockingMessage = false;
        // From state 13 the pause menu opens before the switch. The guard on the else branch stops
        // a repeated call from saving 888 into resumeState, which would lose the state to return to.
        if (stageNumber == 13) {
            hud.gotoPause();
            resumeState = stageNumber;
            stageNumber = 888;
        } else if (stageNumber != 888) {
            resumeState = stageNumber;
            stageNumber = 888;
        }
    }

    public final int random(int max) {
        // Masking the sign bit makes the value non-negative, so the result lies in 0..max-1. For
        // example, nextInt -7 becomes 2147483641, and % 10 gives 1. A max of 0 throws
        // ArithmeticException.
        return (random.nextInt() & 0x7fffffff) % max;
    }

    /**
     * Sets facingTransform to the sprite transform for a part's orientation;
     * for side 0, flipped marks the transforms that swap width and height.
     */
    public final void setFacing(int side, int dir) {
        // Side is the facing value. Side 0 uses the first table and resets flipped, setting it to
        // 1 for odd dir. A dir outside 0..7 leaves facingTransform unchanged, so it keeps the
        // previous part's transform.
        if (side == 0) {
            flipped = 0;
            if (dir == 0){
                facingTransform = 2;
                return;
            }else if(dir == 1){
                facingTransform = 4;
                flipped = 1;
                return;
            }else if(dir == 2){
                facingTransform = 1;
                return;
            }else if(dir == 3){
                facingTransform = 7;
                flipped = 1;
                return;
            }else if(dir == 4){
                facingTransform = 0;
                return;
            }else if(dir == 5){
                facingTransform = 5;
                flipped = 1;
                return;
            }else if(dir == 6){
                facingTransform = 3;
                return;
            }else if(dir == 7){
                facingTransform = 6;
                flipped = 1;
                return;
            }
        } else {
            // This table never touches flipped, so it keeps its last value. The facing-left draw
            // loops that reach this branch never read it.
            if (dir == 0){
                facingTransform = 0;
                return;
            }else if(dir == 1){
                facingTransform = 5;
                return;
            }else if(dir == 2){
                facingTransform = 3;
                return;
            }else if(dir == 3){
                facingTransform = 6;
                return;
            }else if(dir == 4){
                facingTransform = 2;
                return;
            }else if(dir == 5){
                facingTransform = 4;
                return;
            }else if(dir == 6){
                facingTransform = 1;
                return;
            }else if(dir == 7){
                facingTransform = 7;
                return;
            }
        }
    }


    /**
     * Here sheet is a sheet index into rwClick (0 for the player, actorType + 2 for actors),
     * not a facing. tileId is the tile id.
     */
    public final void loadFrameBox(int sheet, int tileId) {
        clipX = rwClick[sheet][tileId][0];
        clipY = rwClick[sheet][tileId][1];
        boxW = rwClick[sheet][tileId][2];
        boxH = rwClick[sheet][tileId][3];
    }

    /**
     * Same copy as loadFrameBox, but from a table of rectangles indexed by tile id only; selectHead
     * and selectWeapon do the same for their tables.
     */
    public final void selectBody(int tileId) {
        clipX = guangClick[tileId][0];
        clipY = guangClick[tileId][1];
        boxW = guangClick[tileId][2];
        boxH = guangClick[tileId][3];
    }
    public final void selectHead(int tileId) {
        clipX = feiData[tileId][0];
        clipY = feiData[tileId][1];
        boxW = feiData[tileId][2];
        boxH = feiData[tileId][3];
    }
    public final void selectWeapon(int tileId) {
        clipX = wqClick[tileId][0];
        clipY = wqClick[tileId][1];
        boxW = wqClick[tileId][2];
        boxH = wqClick[tileId][3];
    }


    /**
     * General form that the draw code uses with any rectangle table; the index must already be
     * relative to that table.
     */
    public final void loadBox(short[][] boxArray, int tileId) {
        clipX = boxArray[tileId][0];
        clipY = boxArray[tileId][1];
        boxW = boxArray[tileId][2];
        boxH = boxArray[tileId][3];
    }

    /**
     * ======================================================================
     *                  -= Drawing =-
     * ======================================================================
     */

    /**
     * Makes the player blink on even values of flags[10] while isMoving is set,
     * unless blocked or the player's state is 4.
     */
    private void updatePlayerBlink() {
        // lifeState acts as a visibility flag here, since drawPlayer draws only when it is 1 or
        // blockingMessage is set. Example: with isMoving set, flags[10] = 4, not blocked and state
        // 2, it becomes 0 and the player is hidden that frame.
        player.lifeState = 1;
        if (isMoving && (flags[10] % 2) == 0 && !blocked &&
                player.state != 4) {
            player.lifeState = 0;
        }
    }

    private void drawPlayer()
    {
        updateHitbox();
        // blockingMessage forces the player to be drawn even on a hidden blink frame.
        if (player.lifeState == 1 || blockingMessage) {
            drawOffsetY = 0;
            confirmStyle = 0;

            // Facing left draws the stored offsets as they are; the other branch mirrors each part
            // about playerWidth.
            if (player.facingDir == 1){
                for (int i = 0; i < actorFrames[0][player.currentFrame].length; i++) {
                    curTile = actorFrames[0][player.currentFrame][i][0];
                    setFacing(player.facingDir,actorFrames[0][player.currentFrame][i][3]);
                    // Tile ids 0..125 come from actorSheets[0] through rwClick[0]. Ids
                    // 126..205, 206..210 and above 210 go to the three Actor helpers, each given
                    // the part index and the first id of its range. A negative id fails the first
                    // test and lands in the second-sheet branch.
                    if (curTile >= 0 && curTile <= 125) {
                        loadFrameBox(0, curTile);
                        renderer.drawSpriteFrame(actorSheets[0], clipX, clipY, boxW, boxH, player.posX +
                             actorFrames[0][player.currentFrame][i][1], player.posY + actorFrames[0][player.currentFrame][i][2],0,
                                facingTransform, -cameraX, -cameraY);
                    } else if(curTile <= 205){
                        player.drawBody(i,  126);
                    } else if( curTile <= 210) {
                        player.drawHead(i, 206);
                    }else {
                        player.drawWeapon(i, 211);
                    }
                }
            } else {
                for (int i = 0; i < actorFrames[0][player.currentFrame].length; i++) {
                    curTile = actorFrames[0][player.currentFrame][i][0]; // id num of image part
                    setFacing(player.facingDir,actorFrames[0][player.currentFrame][i][3]);
                    if (curTile >= 0 && curTile <= 125) {
                        loadFrameBox(0, curTile); // sets clipX, clipY, boxW, boxH
                        // Mirrored x = posX + playerWidth - (boxW + offset); with width 24, part
                        // width 10 and offset 2 the part starts at posX + 12. When the transform
                        // swaps axes, the on-screen width is boxH, so that branch subtracts boxH.
                        if (flipped == 0){
                            renderer.drawSpriteFrame(actorSheets[0], clipX, clipY, boxW, boxH, player.posX
                                + playerWidth - (boxW + actorFrames[0][player.currentFrame][i][1]), //mirror
                                 player.posY + actorFrames[0][player.currentFrame][i][2],0, facingTransform, -cameraX, -cameraY);
                        } else {
                            renderer.drawSpriteFrame(actorSheets[0], clipX, clipY, boxW, boxH, player.posX
                                + playerWidth - (boxH + actorFrames[0][player.currentFrame][i][1]), //mirror
                                 player.posY + actorFrames[0][player.currentFrame][i][2],0, facingTransform, -cameraX, -cameraY);
                        }
                    } else if(curTile <= 205) {
                        player.drawBody(i,  126);
                    } else if( curTile <= 210) {
                        player.drawHead(i, 206);
                    }else {
                        player.drawWeapon(i, 211);
                    }
                }
            }

            // Item pieces are placed with raw offsets whatever the facing, and they are drawn over
            // the body parts.
            if (flags[21] > 0) {
                for (int i = 0; i < effectData[flags[21] - 1].length; i++) {
                    renderer.drawImage(qiuImages[effectData[flags[21] - 1][i][0]], player.posX +
                        effectData[flags[21] - 1][i][1], player.posY + effectData[flags[21] - 1][i][2],
                            0, -cameraX, -cameraY);
                }
            }

            if (jumpFxKind == 1) {
                renderer.drawImage(jumpTxImages[jumpFxFrame - 1], player.posX, player.posY + 2, 0,
                                        -cameraX, -cameraY);
            } else if (jumpFxKind == 2) {
                renderer.drawImage(jumpTxImages[1 + jumpFxFrame], player.posX, player.posY - 8, 0,
                                        -cameraX, -cameraY);
            }

            // The overlay is drawn only when weaponTiers[activeWeapon] is 3 and the player state is
            // below 4 or exactly 11. moneyCount2 picks the wqtxData frame, and parts are clipped
            // from wqtxImage through wqtxClick.
            if (weaponTiers[activeWeapon] == 3){
                if (player.state < 4 || player.state == 11) {
                    if (player.facingDir == 1){
                        for (int i = 0; i < wqtxData[moneyCount2].length; i++) {
                            curTile = wqtxData[moneyCount2][i][0]; // what sprite to use
                            setFacing(player.facingDir, wqtxData[moneyCount2][i][3]);
                            loadBox(wqtxClick, curTile); // set clip fields

                            renderer.drawSpriteFrame(wqtxImage, clipX, clipY, boxW, boxH, player.posX +
                                 wqtxData[moneyCount2][i][1], player.posY + wqtxData[moneyCount2][i][2],
                                    0, facingTransform, -cameraX, -cameraY);
                        }
                    }else {
                        for (int i = 0; i < wqtxData[moneyCount2].length; i++) {
                            curTile = wqtxData[moneyCount2][i][0]; // what sprite to use
                            setFacing(player.facingDir, wqtxData[moneyCount2][i][3]);
                            loadBox(wqtxClick, curTile); // set clip fields
                            // Same mirroring rule as the body parts, using boxH when the transform
                            // swaps axes.
                            if (flipped == 0) {
                                renderer.drawSpriteFrame(wqtxImage, clipX, clipY, boxW, boxH,
                                    player.posX + playerWidth - (boxW + wqtxData[moneyCount2][i][1]), //mirror
                                         player.posY + wqtxData[moneyCount2][i][2],0, facingTransform, -cameraX, -cameraY);
                            } else {
                                renderer.drawSpriteFrame(wqtxImage, clipX, clipY, boxW, boxH,
                                    player.posX + playerWidth - (boxH + wqtxData[moneyCount2][i][1]), //mirror
                                         player.posY + wqtxData[moneyCount2][i][2],0, facingTransform, -cameraX, -cameraY);
                            }
                        }
                    }
                }
            }

            // Drawn last, so the head icon sits above every other player layer.
            if (phase == 1) {
                renderer.drawImage(npcImages[7], player.posX + 8, player.posY-80, 0, -cameraX,-cameraY);
            } else if (phase == 2) {
                renderer.drawImage(npcImages[6], player.posX + 8, player.posY-80, 0, -cameraX,-cameraY);
            }
        }
    }

    /**
     * Draw all the actors in order
     */
    private void drawObjects()
    {
        // When npcs is null nothing is drawn, not even the player.
        if (npcs != null) {
            if (moveMode == 1) {
                for (int i = 0; i < drawOrder.length; i++) {
                    // The player is only drawn through a -1 entry in this mode; the default loop
                    // never calls drawPlayer.
                    if (drawOrder[i] == -1) {  // the player
                        drawPlayer();
                    } else {
                        npcs[drawOrder[i]].draw();
                    }
                }
            } else {
                // draw in order (default)
                for (int i = 0; i < npcs.length; i++) {
                    npcs[i].draw();
                }
            }
        }
    }

    /**
     * Draw an Actor object
     */
    private void drawActor(int i)
    {
        // show health & attack bars
        if (autoMode) {
            // The bars appear only in autoMode during state 13, for actorType 11 and up, except 16
            // and 18, and only while health is above zero. They use zero camera offsets, so they
            // stay fixed on screen.
            if (stageNumber == 13) {
                if (actors[i].actorType >= 11 && actors[i].actorType != 16 &&
                        actors[i].actorType != 18 && actors[i].health > 0) {
                    renderer.drawImage(bxueImage, 28, 80, 0, 0 ,0);
                    // Health fills up to 167 pixels in proportion to bossMaxHealth. For example,
                    // health 50 of 100 gives 50 * 167 / 100 = 83 after integer division. bossMaxHealth
                    // must not be zero.
                    renderer.fillRect(16717077, 42, 87,
                        actors[i].health * 167 / bossMaxHealth, 3);
                    // Type 14 shows only the health bar. For the others, guardPoints is scaled
                    // against 100 and drawn 8 pixels lower.
                    if (actors[i].actorType != 14) {
                        renderer.fillRect(65280, 42, 95,
                            actors[i].guardPoints * 167 / 100, 3);
                    }
                }
            }
        }

        // A currentFrame of -1 means the actor has nothing to show, and lifeState 0 hides it as it
        // does for the player.
        if (actors[i].lifeState == 1 && actors[i].currentFrame != -1) {
            confirmStyle = 0;
            drawOffsetY = 0;
            Actor actor = actors[i];
            (actor).spriteIndex = (actor).actorType + 2;  // actor sprite sets start at index 2
            if ((actor).facingDir == 1){
            // Every table and scratch field is read through the actor's game reference, so drawing
            // goes through whatever GameState that reference names.
            for (int j = 0; j < actor.game.actorFrames[actor.spriteIndex]
                [(actor).currentFrame].length; j++) {
                actor.game.setFacing(actor.facingDir, actor.game.actorFrames[actor.spriteIndex]
                    [(actor).currentFrame][j][3]);
                actor.game.curTile = actor.game.actorFrames[actor.spriteIndex]
                    [(actor).currentFrame][j][0];
                // Ids at or above this count belong to secondary tables and are indexed after it
                // is subtracted. For example, with a count of 20, id 23 reads entry 3.
                actor.game.stepLimit = actor.game.rwClick[actor.spriteIndex].length;

                if (actor.game.curTile < actor.game.stepLimit) // id within the actor's own sheet
                {
                    actor.game.loadFrameBox(actor.spriteIndex, actor.game.curTile); // sets clipX, clipY, boxW, boxH
                    actor.game.renderer.drawSpriteFrame(actor.game.actorSheets[actor.spriteIndex], actor.game.clipX, actor.game.clipY,
                        actor.game.boxW, actor.game.boxH, (actor).posX + actor.game.actorFrames[actor.spriteIndex][( actor).currentFrame][j][1],
                        (actor).posY + actor.game.actorFrames[(actor).spriteIndex][(actor).currentFrame][j][2],0,
                        actor.game.facingTransform, -actor.game.cameraX, -actor.game.cameraY);

                }
                else {
                    // Only sheet 8 (actorType 6) sends its extra ids to faClick on faImage.
                    // Sheets below 8 and sheets 9..12 draw nothing for ids past stepLimit.
                    if (actor.spriteIndex == 8) {
                        actor.game.loadBox( actor.game.faClick, actor.game.curTile - actor.game.stepLimit );
                        actor.game.renderer.drawSpriteFrame( actor.game.faImage, actor.game.clipX, actor.game.clipY, actor.game.boxW, actor.game.boxH,
                            (actor).posX + actor.game.actorFrames[(actor).spriteIndex][( actor).currentFrame][j][1],
                            (actor).posY + actor.game.actorFrames[(actor).spriteIndex][(actor).currentFrame][j][2],0,
                            actor.game.facingTransform, -actor.game.cameraX, -actor.game.cameraY);

                    } else if (actor.spriteIndex >= 13) {
                        if (actor.spriteIndex == 18) {
                            actor.game.loadBox( actor.game.lightClick, actor.game.curTile - actor.game.stepLimit);
                            actor.game.renderer.drawSpriteFrame( actor.game.lightImage, actor.game.clipX, actor.game.clipY, actor.game.boxW, actor.game.boxH,
                                (actor).posX + actor.game.actorFrames[(actor).spriteIndex][( actor).currentFrame][j][1],
                                (actor).posY + actor.game.actorFrames[(actor).spriteIndex][(actor).currentFrame][j][2],0,
                                actor.game.facingTransform, -actor.game.cameraX, -actor.game.cameraY);
                        } else if (actor.game.curTile < actor.game.stepLimit + 8){
                            actor.game.loadBox( actor.game.xingClick, actor.game.curTile - actor.game.stepLimit);
                            actor.game.renderer.drawSpriteFrame( actor.game.xingImage, actor.game.clipX, actor.game.clipY, actor.game.boxW, actor.game.boxH,
                                (actor).posX + actor.game.actorFrames[(actor).spriteIndex][( actor).currentFrame][j][1],
                                (actor).posY + actor.game.actorFrames[(actor).spriteIndex][(actor).currentFrame][j][2],0,
                                actor.game.facingTransform, -actor.game.cameraX, -actor.game.cameraY);

                        } else {
                            // Ids past stepLimit + 8 subtract 8 more. For example, with stepLimit
                            // 20, id 30 reads entry 2, from fa1Click on fa1Image for actorType 17
                            // and from yunClick on huiImage otherwise.
                            if ((actor).actorType == 17) {
                                actor.game.loadBox( actor.game.fa1Click, actor.game.curTile - actor.game.stepLimit - 8);
                                actor.game.renderer.drawSpriteFrame( actor.game.fa1Image, actor.game.clipX, actor.game.clipY, actor.game.boxW, actor.game.boxH,
                                (actor).posX + actor.game.actorFrames[(actor).spriteIndex][( actor).currentFrame][j][1],
                                (actor).posY + actor.game.actorFrames[(actor).spriteIndex][(actor).currentFrame][j][2],0,
                                actor.game.facingTransform, -actor.game.cameraX, -actor.game.cameraY);

                            } else {
                                actor.game.loadBox( actor.game.yunClick, actor.game.curTile - actor.game.stepLimit - 8);
                                actor.game.renderer.drawSpriteFrame( actor.game.huiImage, actor.game.clipX, actor.game.clipY, actor.game.boxW, actor.game.boxH,
                                    (actor).posX + actor.game.actorFrames[(actor).spriteIndex][( actor).currentFrame][j][1],
                                    (actor).posY  + actor.game.actorFrames[(actor).spriteIndex][(actor).currentFrame][j][2],0,
                                    actor.game.facingTransform, -actor.game.cameraX, -actor.game.cameraY);
                            }
                        }
                    } // end >=13
                }  // end >= actor.game.stepLimit
            } // end for j in frame
            } else {
                // Right-facing branch: parts are mirrored about actorWidths[spriteIndex] in the
                // same way playerWidth mirrors the player, and they use boxH when flipped is set.
                for (int j = 0; j < actor.game.actorFrames[actor.spriteIndex]
                    [( actor).currentFrame].length; j++) {
                    actor.game.setFacing(actor.facingDir, actor.game.actorFrames[actor.spriteIndex]
                        [( actor).currentFrame][j][3]);
                    actor.game.curTile = actor.game.actorFrames[actor.spriteIndex]
                        [(actor).currentFrame][j][0];
                    actor.game.stepLimit = actor.game.rwClick[actor.spriteIndex].length;
                    if (actor.game.curTile < actor.game.stepLimit) // id within the actor's own sheet
                    {
                        actor.game.loadFrameBox(actor.spriteIndex, actor.game.curTile); // sets clipX, clipY, boxW, boxH
                        if (actor.game.flipped == 0) {
                            actor.game.renderer.drawSpriteFrame(actor.game.actorSheets[actor.spriteIndex], actor.game.clipX, actor.game.clipY,
                                actor.game.boxW, actor.game.boxH, (actor).posX + actor.game.actorWidths[actor.spriteIndex] - (actor.game.boxW
                                + actor.game.actorFrames[actor.spriteIndex][( actor).currentFrame][j][1]), //mirror
                                (actor).posY + actor.game.actorFrames[(actor).spriteIndex][(actor).currentFrame][j][2],0,
                                actor.game.facingTransform, -actor.game.cameraX, -actor.game.cameraY);
                        } else {
                            actor.game.renderer.drawSpriteFrame(actor.game.actorSheets[actor.spriteIndex], actor.game.clipX, actor.game.clipY,
                                actor.game.boxW, actor.game.boxH, (actor).posX + actor.game.actorWidths[actor.spriteIndex] - (actor.game.boxH
                                + actor.game.actorFrames[actor.spriteIndex][( actor).currentFrame][j][1]), //mirror
                                ( actor).posY + actor.game.actorFrames[(actor).spriteIndex][(actor).currentFrame][j][2],0,
                                actor.game.facingTransform, -actor.game.cameraX, -actor.game.cameraY);
                        }
                    } else {
                        if (actor.spriteIndex == 8) {
                            actor.game.loadBox(actor.game.faClick, actor.game.curTile - actor.game.stepLimit);
                            if (actor.game.flipped == 0) {
                                actor.game.renderer.drawSpriteFrame(actor.game.faImage, actor.game.clipX, actor.game.clipY, actor.game.boxW, actor.game.boxH,
                                (actor).posX + actor.game.actorWidths[actor.spriteIndex] - (actor.game.boxW + actor.game.actorFrames[actor.spriteIndex][(actor).currentFrame][j][1]), //mirror
                                (actor).posY + actor.game.actorFrames[(actor).spriteIndex][( actor).currentFrame][j][2],0,
                                actor.game.facingTransform, -actor.game.cameraX, -actor.game.cameraY);
                            } else {
                                actor.game.renderer.drawSpriteFrame(actor.game.faImage, actor.game.clipX, actor.game.clipY, actor.game.boxW, actor.game.boxH,
                                (actor).posX + actor.game.actorWidths[actor.spriteIndex] - (actor.game.boxH + actor.game.actorFrames[actor.spriteIndex][( actor).currentFrame][j][1]), //mirror
                                (actor).posY + actor.game.actorFrames[(actor).spriteIndex][(actor).currentFrame][j][2],0,
                                actor.game.facingTransform, -actor.game.cameraX, -actor.game.cameraY);
                            }
                        } else if (actor.spriteIndex >= 13) {
                            // Sheet 18 parts are placed with raw offsets in this branch too, just
                            // as when facing left.
                            if (actor.spriteIndex == 18) {
                                actor.game.loadBox(actor.game.lightClick, actor.game.curTile - actor.game.stepLimit);
                                actor.game.renderer.drawSpriteFrame(actor.game.lightImage, actor.game.clipX, actor.game.clipY, actor.game.boxW, actor.game.boxH,
                                (actor).posX + actor.game.actorFrames[(actor).spriteIndex][(actor).currentFrame][j][1],
                                (actor).posY + actor.game.actorFrames[(actor).spriteIndex][( actor).currentFrame][j][2],0,
                                actor.game.facingTransform, -actor.game.cameraX, -actor.game.cameraY);
                            } else if (actor.game.curTile < actor.game.stepLimit + 8) {
                                // The xingClick parts are mirrored using boxW, with no branch on
                                // flipped.
                                actor.game.loadBox(actor.game.xingClick, actor.game.curTile - actor.game.stepLimit);
                                actor.game.renderer.drawSpriteFrame(actor.game.xingImage, actor.game.clipX, actor.game.clipY, actor.game.boxW, actor.game.boxH,
                                (actor).posX + actor.game.actorWidths[actor.spriteIndex] - (actor.game.boxW + actor.game.actorFrames[actor.spriteIndex][( actor).currentFrame][j][1]), //mirror
                                (actor).posY + actor.game.actorFrames[(actor).spriteIndex][ ( actor).currentFrame][j][2],0,
                                actor.game.facingTransform, -actor.game.cameraX, -actor.game.cameraY);
                            } else {
                                // The same split as the left-facing branch: fa1Click on fa1Image
                                // for actorType 17 and yunClick on huiImage otherwise, both 8 ids
                                // further along.
                                if ((actor).actorType == 17) {
                                    actor.game.loadBox(actor.game.fa1Click, actor.game.curTile - actor.game.stepLimit - 8);
                                    if (actor.game.flipped == 0) {
                                        actor.game.renderer.drawSpriteFrame(actor.game.fa1Image, actor.game.clipX, actor.game.clipY,
                                            actor.game.boxW, actor.game.boxH, (actor).posX + actor.game.actorWidths[actor.spriteIndex] -
                                            (actor.game.boxW + actor.game.actorFrames[actor.spriteIndex][( actor).currentFrame][j][1]), //mirror
                                            (actor).posY + actor.game.actorFrames[(actor).spriteIndex][(actor).currentFrame][j][2],0,
                                            actor.game.facingTransform, -actor.game.cameraX, -actor.game.cameraY);
                                    } else {
                                        actor.game.renderer.drawSpriteFrame(actor.game.fa1Image, actor.game.clipX, actor.game.clipY,
                                            actor.game.boxW, actor.game.boxH, (actor).posX + actor.game.actorWidths[actor.spriteIndex] -
                                            (actor.game.boxH + actor.game.actorFrames[actor.spriteIndex][( actor).currentFrame][j][1]), //mirror
                                            (actor).posY + actor.game.actorFrames[(actor).spriteIndex][(actor).currentFrame][j][2],0,
                                            actor.game.facingTransform, -actor.game.cameraX, -actor.game.cameraY);
                                    }
                                } else {
                                    actor.game.loadBox(actor.game.yunClick, actor.game.curTile - actor.game.stepLimit - 8);
                                    if (actor.game.flipped == 0) {
                                        actor.game.renderer.drawSpriteFrame(actor.game.huiImage, actor.game.clipX, actor.game.clipY,
                                            actor.game.boxW, actor.game.boxH, (actor).posX + actor.game.actorWidths[actor.spriteIndex] -
                                            (actor.game.boxW + actor.game.actorFrames[actor.spriteIndex][( actor).currentFrame][j][1]), //mirror
                                            ( actor).posY + actor.game.actorFrames[(actor).spriteIndex][(actor).currentFrame][j][2],0,
                                            actor.game.facingTransform, -actor.game.cameraX, -actor.game.cameraY);
                                    } else {
                                        actor.game.renderer.drawSpriteFrame(actor.game.huiImage, actor.game.clipX, actor.game.clipY,
                                            actor.game.boxW, actor.game.boxH, (actor).posX + actor.game.actorWidths[actor.spriteIndex] -
                                            (actor.game.boxH + actor.game.actorFrames[actor.spriteIndex][( actor).currentFrame][j][1]), //mirror
                                            (actor).posY + actor.game.actorFrames[(actor).spriteIndex][(actor).currentFrame][j][2],0,
                                            actor.game.facingTransform, -actor.game.cameraX, -actor.game.cameraY);
                                    }
                                }
                            }
                        } // end >=13
                    }  // end >= actor.game.stepLimit
                } // end for j in frame
            } // end facingDir
        } // end lifeState
    } // end drawActor


/*
 * Holds the per-frame play state and draws the visible world objects, effect overlays and the HUD
 * through the shared Surface renderer. Drawing methods read the camera position and subtract it
 * when they draw, so the camera must be updated before they run. Many fields hold values for other
 * code, such as flags, item counts, ammo and score; the HUD only reads them, except for its blink
 * counter. Sprite frames are drawn in two steps: loadBox is called with a box table and a tile
 * index, then drawSpriteFrame reads the shared clipX, clipY, boxW and boxH fields. The HUD text goes
 * into one shared string field, so whichever text builder ran last decides what drawHud shows.
 */






    private void drawDrops() {
        if (!this.blocked && !this.menuLocked) {
            for (int i = 0; i < this.dropSlots.length; ++i) {
                // Culls against a 320x240 view with a 32 px margin on the top and left, so an
                // object at x = cameraX - 32 is still drawn.
                if (null != this.dropSlots[i] && this.dropSlots[i][1] <= cameraX + 320 && this.dropSlots[i][1] + 32 >= cameraX && this.dropSlots[i][2] <= cameraY + 240 && this.dropSlots[i][2] + 32 >= cameraY) {
                    this.entityType = this.dropSlots[i][0];
                    if (this.entityType < 40) {
                        // Type 39 with [8] set rises 2 px unless flags[40] is 2.
                        if (this.entityType == 39 && this.dropSlots[i][8] == 1) {
                            if (this.flags[40] == 2) {
                                this.dropSlots[i][7] = 0;
                            } else {
                                this.dropSlots[i][7] = 2;
                            }
                        }

                        // Uses % 2 == 1, so negative odd values also skip drawing.
                        if (this.dropSlots[i][3] % 2 == 1) {
                            if (this.dropSlots[i][6] > 0) {
                                // A set state image draws only for type 39 with [6] of 1 or 2,
                                // which selects daojuImages 40 or 41.
                                if (this.entityType == 39 && this.dropSlots[i][6] < 3) {
                                    renderer.drawImage(daojuImages[this.entityType + this.dropSlots[i][6]], this.dropSlots[i][1] - 8, this.dropSlots[i][2] - 28 - this.dropSlots[i][7], 0, -cameraX, -cameraY);
                                }
                            } else {
                                if (dropSlots[i][0] == 39) {
                                    renderer.drawImage(daojuImages[entityType], this.dropSlots[i][1] - 8, this.dropSlots[i][2] - 28 - this.dropSlots[i][7], 0, -cameraX, -cameraY);
                                } else {
                                    renderer.drawImage(daojuImages[entityType], this.dropSlots[i][1], this.dropSlots[i][2] - 20, 0, -cameraX, -cameraY);
                                }
                                if (this.dropSlots[i][11] == 1) {
                                    // Draws each part of arm frame [10] from wqtxImage, offset by
                                    // the part's dx and dy and flipped from the player's facing.
                                    for (int part = 0; part < this.wqtxData[this.dropSlots[i][10]].length; ++part) {
                                        this.curTile = this.wqtxData[this.dropSlots[i][10]][part][0];
                                        this.setFacing(player.facingDir, this.wqtxData[this.dropSlots[i][10]][part][3]);
                                        this.loadBox(this.wqtxClick, this.curTile);
                                        this.renderer.drawSpriteFrame(this.wqtxImage, this.clipX, this.clipY, this.boxW, this.boxH, this.dropSlots[i][1] - 8 + this.wqtxData[this.dropSlots[i][10]][part][1], this.dropSlots[i][2] + this.wqtxData[this.dropSlots[i][10]][part][2], 0, this.facingTransform, -cameraX, -cameraY);
                                    }

                                    ++this.dropSlots[i][10];
                                    // Steps the arm animation once per drawn frame and wraps it
                                    // after frame 2, so wqtxData needs at least three entries.
                                    if (this.dropSlots[i][10] > 2) {
                                        this.dropSlots[i][10] = 0;
                                    }
                                }
                            }
                        }

                        // Runs whether or not [3] was odd: state 1 draws daojuImages[43], state 2
                        // draws daojuImages[44].
                        if (this.dropSlots[i][6] > 0) {
                            this.renderer.drawImage(daojuImages[43 + this.dropSlots[i][6] - 1], this.dropSlots[i][1] - 3, this.dropSlots[i][2] - 22, 0, -cameraX, -cameraY);
                        }
                    }
                }
            }

        }
    }

    private void drawImpact(int index) {
        // Accepts only modes 101 to 103, because row 6 has three entries; for example, mode 102
        // draws effectFrames[14].
        if (this.projectilePool[index].state >= 101 && this.projectilePool[index].state - 101 <= this.animSequences[6].length - 1) {
            for (int part = 0; part < this.effectFrames[this.animSequences[6][this.projectilePool[index].state - 101]].length; ++part) {
                this.loadBox(txClick, this.effectFrames[this.animSequences[6][this.projectilePool[index].state - 101]][part][0]);
                this.renderer.drawSpriteFrame(this.txImage, this.clipX, this.clipY, this.boxW, this.boxH, this.projectilePool[index].posX + 3 + this.effectFrames[this.animSequences[6][this.projectilePool[index].state - 101]][part][1], this.projectilePool[index].posY + 8 + this.effectFrames[this.animSequences[6][this.projectilePool[index].state - 101]][part][2], 0, 0, -cameraX, -cameraY);
            }
        }

    }




    private void drawHud() {
        this.renderer.drawImage(this.jmImages[3], 1, 0, 0, 0, 0);


        //HP
        renderer.fillRect(0xff0000, 59, 15, (player.health * 148 / baseAtk), 7);

        //AMMO
        renderer.fillRect(0x1961f3, 59, 27, (mana * 148 / manaMax), 7);


        renderer.drawImage(jmImages[4], 0, 211, 0, 0, 0); //대시보드

        //카운터가 도는 동안 깜빡임
        if (flags[38] > 0) {
            // Shows the icon for two frames, then hides it for two (values 1 and 4 show, 2 and 3
            // hide).
            if ((flags[38] % 4) < 2) {
                renderer.drawImage(jmImages[32], 275, 211, 0, 0, 0);
            }
            if (!menuLocked) {
                flags[38]++;
            }
            // Wraps to 1 and not to 0, so the counter stays positive and the blink never stops by
            // itself.
            if (flags[38] >= 199) {
                flags[38] = 1;
            }

        } else {
            renderer.drawImage(jmImages[31], 275, 211, 0, 0, 0);
        }

        if (maxWeaponUnlocked > 0) {
            renderer.drawImage(jmImages[33], 150, 211, 0, 0, 0);
        }

        //아이템 개수 두 자리
        if (itemCounts[0][1] / 10 != 0) {
            renderer.drawImage(digitImages[itemCounts[0][1] / 10], 225, 230, 0, 0, 0);
        }
        renderer.drawImage(digitImages[itemCounts[0][1] % 10], 232, 230, 0, 0, 0);

        if (itemCounts[1][1] / 10 != 0) {
            renderer.drawImage(digitImages[itemCounts[1][1] / 10], 256, 230, 0, 0, 0);
        }
        renderer.drawImage(digitImages[itemCounts[1][1] % 10], 263, 230, 0, 0, 0);


        //체력 숫자
        if (this.player.health >= 0) {
            if (this.player.health / 100 != 0) {
                renderer.drawImage(this.digitImages[this.player.health / 100], 209, 15, 0, 0, 0);
            }
            // Shows the middle digit once health reaches 10, so 105 draws 1, 0, 5 and 9 draws just
            // 9.
            if (this.player.health / 10 != 0 || this.player.health >= 100) {
                renderer.drawImage(this.digitImages[(this.player.health % 100 / 10)], 215, 15, 0, 0, 0);
            }
            renderer.drawImage(this.digitImages[this.player.health % 10], 221, 15, 0, 0, 0);
        }


        //탄약 숫자
        if (this.mana >= 0) {
            if (this.mana / 100 != 0) {
                renderer.drawImage(this.digitImages[this.mana / 100], 209, 27, 0, 0, 0);
            }
            if (this.mana / 10 != 0 || this.mana >= 100) {
                renderer.drawImage(this.digitImages[(this.mana % 100 / 10)], 215, 27, 0, 0, 0);
            }
            renderer.drawImage(this.digitImages[this.mana % 10], 221, 27, 0, 0, 0);
        }

        //스코어 숫자 5자리
        if (this.expPoints / 10000 != 0) {
            renderer.drawImage(this.digitImages2[this.expPoints / 10000], 194, 43, 0, 0, 0);
        }
        if (this.expPoints / 1000 != 0 || this.expPoints >= 10000) {
            renderer.drawImage(this.digitImages2[(this.expPoints % 10000 / 1000)], 201, 43, 0, 0, 0);
        }
        if (this.expPoints / 100 != 0 || this.expPoints >= 1000) {
            renderer.drawImage(this.digitImages2[this.expPoints % 1000 / 100], 208, 43, 0, 0, 0);
        }
        if (this.expPoints / 10 != 0 || this.expPoints >= 100) {
            renderer.drawImage(this.digitImages2[(this.expPoints % 100 / 10)], 215, 43, 0, 0, 0);
        }

        renderer.drawImage(digitImages2[this.expPoints % 10], 222, 43, 0, 0, 0);


        // activeWeapon picks two images, one from the first nine entries and its match nine entries
        // later.
        renderer.drawImage(wqNameImages[activeWeapon], 40, 37, 0, 0, 0);
        renderer.drawImage(wqNameImages[9 + activeWeapon], 74, 40, 0, 0, 0);

        //장비
        if (critBuffActive) {
            renderer.drawImage(number4Images[3], 2, 64, 0, 0, 0);
        }
        if (attackBuffActive) {
            renderer.drawImage(number4Images[4], 24, 64, 0, 0, 0);
        }
        if (defenseBuffActive) {
            renderer.drawImage(number4Images[5], 46, 64, 0, 0, 0);
        }

        // Both cases draw the text last built into bgmName, so one of the builders must have run
        // first or the string is null.
        if (!inChallenge) {
            if (segmentActive && phase == 2) {
                renderer.drawText(0xffffff, bgmName, 320, 150, 40);
            }
        } else {
            if (hud.challengeType == 1) {
                renderer.drawText(0xffffff, bgmName, 40, 239, 36);
            }
        }


    }


    //아이템 이름과 개수/10 텍스트 생성
    private void buildItemCountText() {
        bgmName = null;
        // The item index comes from column 7 of the current boss's story row plus 32; row value 2
        // with a count of 5 gives that item's name followed by "5/10".
        bgmName = hud.itemNames[32 + story.storyRows[segmentGoal][7]] + itemCounts[32 + story.storyRows[segmentGoal][7]][1] + "/10";
    }


    //진행/목표 텍스트 생성
    public final void refreshChallenge() {
        bgmName = null;
        // This replaces any item text, so 3 kills out of 10 shows "3/10".
        bgmName = killCount + "/" + hud.challengeTarget;
    }

/*
 * Draws one frame of the game from the shared state in this class and its collaborators.
 * `paintBattle()` takes one of two paths depending on `specialFlash`. The short path draws actors,
 * objects, the player and a `btxData` overlay around the player. The full path layers the
 * background, scenery spawns, tile map, platforms and bosses, map markers, actors, enemies,
 * effects, HUD, timers, letterbox bars and screen transitions, back to front. World positions are
 * passed with `-cameraX`/`-cameraY` offsets to map them into the 320×240 view. Drawing also
 * advances animations in `LevelLoader`, `ForgeMenu`, the actors and this object, so each call moves
 * those animations on by one frame.
 */

/**
 * Holds the game state and draws each frame.
 */







    /**
     * Draws everything for the current frame and advances the per-frame animations described
     * below. It must not run before the `renderer`, `hud`, `loader`, `dropSlots` and image
     * tables are set, because the full path dereferences them without null checks.
     */
    public final void paintBattle() {
        if (weaponTiers[activeWeapon] == 3) {
            // A changed player state restarts its sequence from the first entry.
            if (player.state != player.lastAction) {
                rebornTimer = 0;
            }

            // Only states 0 to 3 and 11 have sequences. When the position passes the end, states 2
            // and 11 loop back to entry 7 instead of 0, e.g. with length 10 they play 0..9, then
            // 7, 8, 9, 7, and so on.
            if (player.state < 4 || player.state == 11) {
                if (rebornTimer >= sceneMaps[activeWeapon][player.state].length) {
                    if (player.state != 2 && player.state != 11) {
                        rebornTimer = 0;
                    } else {
                        rebornTimer = 7;
                    }
                }

                // Reads the current entry, then moves the position on, so the next frame reads the
                // following one.
                moneyCount2 = sceneMaps[activeWeapon][player.state][rebornTimer];
                rebornTimer++;
            }
        }

        // Short path: no background, map, HUD or timers are drawn, only the layers below plus the
        // scene overlay.
        if (specialFlash) {
            // Odd `flags[29]` passes 0 to `fillScreen`, and even passes 16777215.
            if (flags[29] % 2 == 1) {
                renderer.fillScreen(0);
            } else {
                renderer.fillScreen(16777215);
            }

            // Actors are drawn first so that objects and the player appear over them.
            if (actors != null) {
                for (int i = 0; i <= actors.length - 1; i++) {
                    if (actors[i].actorType != -1) {
                        drawActor(i);
                    }
                }
            }

            drawObjects();
            // The player is skipped in draw mode 1 and while blocking.
            if (moveMode != 1 && !attackLocked2) {
                drawPlayer();
            }

            // Row `flags[29] - 1` of `btxData` lists parts `{tile, dx, dy, facing code}` placed
            // relative to the player, with x measured from `posX - 9`.
            if (flags[29] - 1 <= btxData.length - 1) {
                for (int i = 0; i < btxData[flags[29] - 1].length; i++) {
                    curTile = btxData[flags[29] - 1][i][0];
                    // The facing is set from the part's fourth value before its box is loaded and
                    // drawn.
                    setFacing(1, btxData[flags[29] - 1][i][3]);
                    loadBox(btxClick, curTile);
                    renderer.drawSpriteFrame(btxImage, clipX, clipY, boxW, boxH, player.posX - 9 + btxData[flags[29] - 1][i][1], player.posY + btxData[flags[29] - 1][i][2], 0, facingTransform, -cameraX, -cameraY);
                }
            }

            // In the scripted-scene state the scene layer is drawn on top of everything else.
            if (stageNumber == 3) {
                stageScript.draw();
            }

        } else {
            // Background and scenery are drawn only when not blocked; when blocked, the
            // `flags[23]` branch below replaces them.
            if (!blocked) {
                // Stage type 7 has no background image. Type 5 draws one image at the origin.
                // Every other type tiles 10 copies 32 px apart, covering the 320 px width.
                if (loader.stageType == 7) {
                    loader.game.renderer.fillScreen(0);
                } else if (loader.stageType == 5) {
                    loader.game.renderer.drawImage(loader.game.tileImages[1][0], 0, 0, 0, 0, 0);
                } else {
                    for (int i = 0; i < 10; i++) {
                        loader.game.renderer.drawImage(loader.game.tileImages[1][0], i * 32, 0, 0, 0, 0);
                    }
                }

                // `loader.game` and this object are the same object.

                // Each spawn row is `{image type, x, bottom y, flip code}`. It is copied into the
                // loader's scratch fields `spriteType`/`spriteX`/`spriteY`/`spriteFlip`,
                // which the code below reads and which keep the last row's values afterwards.
                if (loader.backSprites != null) {
                    for (int oi = 0; oi < loader.backSprites.length; oi++) {
                        loader.spriteType = loader.backSprites[oi][0];
                        loader.spriteX = loader.backSprites[oi][1];
                        loader.spriteY = loader.backSprites[oi][2];
                        loader.spriteFlip = loader.backSprites[oi][3];
                        // Skips negative types and images entirely outside the 320×240 view. For
                        // example, with `cameraX` 0, a spawn at x 330 is skipped, and one at x −20
                        // with width 20 is skipped because its right edge only touches the view.
                        if (loader.spriteType < 0 || loader.spriteX >= loader.game.cameraX + 320 || loader.spriteX + loader.game.backgroundWidths[loader.spriteType] <= loader.game.cameraX || loader.spriteY <= loader.game.cameraY || loader.spriteY - loader.game.backgroundHeights[loader.spriteType] >= loader.game.cameraY + 240) {
                            continue;
                        }

                        // A nonzero flip code goes through `flipTransforms` and the scaled draw; code 0
                        // uses the plain draw.
                        if (loader.spriteFlip != 0) {
                            loader.game.renderer.drawImageTransformed(loader.game.tileImages[1][loader.spriteType], loader.spriteX, loader.spriteY - loader.game.backgroundHeights[loader.spriteType], 0, loader.game.flipTransforms[loader.spriteFlip], -loader.game.cameraX, -loader.game.cameraY);
                        } else {
                            loader.game.renderer.drawImage(loader.game.tileImages[1][loader.spriteType], loader.spriteX, loader.spriteY - loader.game.backgroundHeights[loader.spriteType], 0, -loader.game.cameraX, -loader.game.cameraY);
                        }

                        // `spriteRow` is the row index, so the cycling below writes back into the
                        // same spawn row.
                        int spriteRow = oi;
                        // animated objects cycle through their frames
                        if (loader.stageType == 4) {
                            // On stage type 4, types 4 to 7 step 4→5→6→7→4, one per drawn frame.
                            // Because the type is stored back in the row, the next frame draws the
                            // next image. Off-screen rows are skipped by the `continue` above, so
                            // they do not advance.
                            if (loader.spriteType >= 4 && loader.spriteType <= 7) {
                                loader.backSprites[spriteRow][0]++;
                                if (loader.backSprites[spriteRow][0] > 7) {
                                    loader.backSprites[spriteRow][0] = 4;
                                }
                            }
                        } else if (loader.stageType == 6 && loader.spriteType >= 19 && loader.spriteType <= 22) {
                            loader.backSprites[spriteRow][0]++;
                            if (loader.backSprites[spriteRow][0] > 22) {
                                loader.backSprites[spriteRow][0] = 19;
                            }
                        }
                    }
                }

                // Item spawns use the same row layout and visibility test, but without animation
                // cycling.
                if (loader.midSprites != null) {
                    for (int ii = 0; ii < loader.midSprites.length; ii++) {
                        loader.spriteType = loader.midSprites[ii][0];
                        loader.spriteX = loader.midSprites[ii][1];
                        loader.spriteY = loader.midSprites[ii][2];
                        loader.spriteFlip = loader.midSprites[ii][3];
                        if (loader.spriteType >= 0 && loader.spriteX < loader.game.cameraX + 320 && loader.spriteX + loader.game.backgroundWidths[loader.spriteType] > loader.game.cameraX && loader.spriteY > loader.game.cameraY && loader.spriteY - loader.game.backgroundHeights[loader.spriteType] < loader.game.cameraY + 240) {
                            if (loader.spriteFlip != 0) {
                                loader.game.renderer.drawImageTransformed(loader.game.tileImages[1][loader.spriteType], loader.spriteX, loader.spriteY - loader.game.backgroundHeights[loader.spriteType], 0, loader.game.flipTransforms[loader.spriteFlip], -loader.game.cameraX, -loader.game.cameraY);
                            } else {
                                loader.game.renderer.drawImage(loader.game.tileImages[1][loader.spriteType], loader.spriteX, loader.spriteY - loader.game.backgroundHeights[loader.spriteType], 0, -loader.game.cameraX, -loader.game.cameraY);
                            }
                        }
                    }
                }

                // screen flash: mode 1 and 3 blink, mode 2 stays black
                if (loader.game.stageNumber == 3) {
                    // Modes 1 and 3 count `loader.transitionState` up each frame, alternating fills
                    // of 0 and 16777215. After 10 frames the timer resets: mode 1 turns into the
                    // steady mode 2, and mode 3 turns off (mode 0).
                    if (loader.flashMode != 1 && loader.flashMode != 3) {
                        if (loader.flashMode == 2) {
                            loader.game.renderer.fillRect(0, 0, 0, 320, 240);
                        }
                    } else {
                        loader.transitionState++;
                        if (loader.transitionState % 2 == 0) {
                            loader.game.renderer.fillRect(0, 0, 0, 320, 240);
                        } else {
                            loader.game.renderer.fillRect(16777215, 0, 0, 320, 240);
                        }
                        if (loader.transitionState >= 10) {
                            loader.transitionState = 0;
                            if (loader.flashMode == 1) {
                                loader.flashMode = 2;
                            } else {
                                loader.flashMode = 0;
                            }
                        }
                    }
                }
            } else if (flags[23] % 2 == 0) {
                renderer.fillScreen(0);
            } else {
                renderer.fillScreen(16711680);
            }

            if (null != loader.game.tileTypeMap) {
                // Columns run one cell beyond each screen edge, e.g. `cameraX` 100 covers columns
                // 5 to 26. Rows run from the bottom of the view upward, so a higher row is drawn
                // after, and over, the row below it.
                for (int col = loader.game.cameraX / loader.game.tileSize - 1; col < (loader.game.cameraX + 320) / loader.game.tileSize + 1; col++) {
                    for (int row = (loader.game.cameraY + 240) / loader.game.tileSize; row >= loader.game.cameraY / loader.game.tileSize; row--) {
                        // The extended column range and the bottom row can fall outside the map,
                        // so out-of-range cells are skipped here.
                        if (col >= 0 && col < loader.game.mapColumnCount && row >= 0 && row < loader.game.mapRowCount) {
                            loader.cellTile = loader.game.tileTypeMap[col][row];
                            // `foregroundCounts` is indexed by `stageType - 1`, which assumes
                            // `stageType` is at least 1 whenever a tile map is present.
                            if (loader.cellTile >= 0 && loader.cellTile < loader.game.foregroundCounts[loader.stageType - 1]) {
                                loader.tileShiftX = 0;
                                // A tile taller than 16 px is raised by the extra height so its
                                // bottom stays on the cell bottom; e.g. a 24 px tile is drawn 8 px
                                // higher.
                                loader.tileShiftY = loader.tileHeights[loader.cellTile] - 16;
                                // Ids inside the stage's `wideTileRange` (indexed by `stageType`)
                                // also shift left by their width beyond 16 px.
                                if (loader.cellTile >= loader.wideTileRange[loader.stageType][0] && loader.cellTile <= loader.wideTileRange[loader.stageType][1]) {
                                    loader.tileShiftX = loader.tileWidths[loader.cellTile] - 16;
                                }
                                loader.game.renderer.drawImage(loader.game.tileImages[0][loader.cellTile], col * loader.game.tileSize - loader.tileShiftX, row * loader.game.tileSize - loader.tileShiftY, 0, -loader.game.cameraX, -loader.game.cameraY);
                            }
                        }
                    }
                }
            }

            if (null != loader.game.movingPlatforms) {
                for (int i = 0; i < loader.game.movingPlatforms.length; i++) {
                    MovingPlatform platform = loader.game.movingPlatforms[i];
                    // A platform is drawn only with a valid image, a non-negative mode and
                    // `lifeState` equal to 1.
                    if (platform.currentFrame != -1 && platform.state >= 0 && platform.lifeState == 1) {
                        // Kinds below 11 are ordinary platforms; kinds 11 and up are boss bodies,
                        // drawn only in state 13.
                        if (platform.actorType < 11) {
                            if (platform.facingDir == 0) {
                                // Kind 8 is assembled vertically. A top cap at x+3 is drawn unless
                                // mode is 4. Then `frameCount` 8 px pieces start at y+9 (`seg <<
                                // 3` is `seg * 8`), and a base piece ends at the platform's bottom
                                // edge.
                                if (platform.actorType == 8) {
                                    if (platform.state != 4) {
                                        platform.game.renderer.drawImage(platform.game.tileImages[2][4], platform.posX + 3, platform.posY, 0, -platform.game.cameraX, -platform.game.cameraY);
                                    }
                                    for (int seg = 0; seg < platform.frameCount; seg++) {
                                        platform.game.renderer.drawImage(platform.game.tileImages[2][3], platform.posX + 6, platform.posY + 9 + (seg << 3), 0, -platform.game.cameraX, -platform.game.cameraY);
                                    }
                                    platform.game.renderer.drawImage(platform.game.tileImages[2][2], platform.posX, platform.posY + platform.height - 8, 0, -platform.game.cameraX, -platform.game.cameraY);
                                } else if (platform.actorType == 9) {
                                    if (platform.state != 4) {
                                        platform.game.renderer.drawImage(platform.game.tileImages[2][7], platform.posX, platform.posY + 3, 0, -platform.game.cameraX, -platform.game.cameraY);
                                        platform.game.renderer.drawImage(platform.game.tileImages[2][5], platform.posX + platform.width - 8, platform.posY, 0, -platform.game.cameraX, -platform.game.cameraY);
                                    } else {
                                        platform.game.renderer.drawImage(platform.game.tileImages[2][5], platform.posX, platform.posY, 0, -platform.game.cameraX, -platform.game.cameraY);
                                    }
                                    for (int seg = 0; seg < platform.frameCount; seg++) {
                                        platform.game.renderer.drawImage(platform.game.tileImages[2][6], platform.posX + 9 + (seg << 3), platform.posY + 6, 0, -platform.game.cameraX, -platform.game.cameraY);
                                    }
                                } else {
                                    platform.game.renderer.drawImage(platform.game.tileImages[2][platform.currentFrame], platform.posX, platform.posY, 0, -platform.game.cameraX, -platform.game.cameraY);
                                }
                            } else if (platform.actorType == 9) {
                                if (platform.state != 4) {
                                    platform.game.renderer.drawImageTransformed(platform.game.tileImages[2][5], platform.posX, platform.posY, 0, 2, -platform.game.cameraX, -platform.game.cameraY);
                                    platform.game.renderer.drawImageTransformed(platform.game.tileImages[2][7], platform.posX + platform.width - 9, platform.posY + 3, 0, 2, -platform.game.cameraX, -platform.game.cameraY);
                                } else {
                                    platform.game.renderer.drawImageTransformed(platform.game.tileImages[2][5], platform.posX, platform.posY, 0, 2, -platform.game.cameraX, -platform.game.cameraY);
                                }
                                for (int seg = 0; seg < platform.frameCount; seg++) {
                                    platform.game.renderer.drawImage(platform.game.tileImages[2][6], platform.posX + 8 + (seg << 3), platform.posY + 6, 0, -platform.game.cameraX, -platform.game.cameraY);
                                }
                            } else {
                                // Other flipped platforms are drawn as one image with the flip
                                // code's transform.
                                platform.game.renderer.drawImageTransformed(platform.game.tileImages[2][platform.currentFrame], platform.posX, platform.posY, 0, platform.game.flipTransforms[platform.facingDir], -platform.game.cameraX, -platform.game.cameraY);
                            }
                        } else if (platform.game.stageNumber == 13) {
                            // `frame / 2` holds each boss pose for two frames, e.g. frames 4 and 5
                            // both show pose 2.
                            for (int part = 0; part < platform.game.bianMapPos[platform.actorType - 11][platform.flip / 2].length; part++) {
                                platform.game.loadBox(platform.game.bianMapClick[platform.actorType - 11], platform.game.bianMapPos[platform.actorType - 11][platform.flip / 2][part][0]);
                                platform.game.setFacing(1, platform.game.bianMapPos[platform.actorType - 11][platform.flip / 2][part][3]);
                                platform.game.renderer.drawSpriteFrame(platform.game.tileImages[2][platform.currentFrame], platform.game.clipX, platform.game.clipY, platform.game.boxW, platform.game.boxH,
                                        platform.posX + platform.game.bianMapPos[platform.actorType - 11][platform.flip / 2][part][1],
                                        platform.posY + platform.game.bianMapHeights[platform.currentFrame] + platform.game.bianMapPos[platform.actorType - 11][platform.flip / 2][part][2], 0,
                                        platform.game.facingTransform, -platform.game.cameraX, -platform.game.cameraY);
                            }
                            // Kind 11 gets an extra image drawn at x+48, with 33 as the fourth
                            // argument.
                            if (platform.actorType == 11) {
                                platform.game.renderer.drawImage(platform.game.tileImages[2][10], platform.posX + 48, platform.posY, 33, -platform.game.cameraX, -platform.game.cameraY);
                            }
                            // The marked boss is kind `checkpoint + 10`, e.g. `checkpoint` 1
                            // marks kind 11. Its marker is centred above the body, and
                            // `frameCount` selects the group of nine marker images.
                            if (platform.game.checkpoint > 0 && platform.actorType == platform.game.checkpoint + 10) {
                                platform.game.renderer.drawImage(platform.game.wzImages[4 + platform.frameCount * 9], platform.posX + platform.width / 2 - 8, platform.posY - 16, 0, -platform.game.cameraX, -platform.game.cameraY);
                            }
                        }
                    }
                }
            }

            // The target marker is drawn one tile left of `attackTicks` at the fixed y of 12 tiles
            // (192 px), using the image group chosen by `flags[14]`.
            if (isHurt) {
                renderer.drawImage(wzImages[4 + flags[14] * 9], attackTicks - tileSize, 12 * tileSize, 36, -cameraX, -cameraY);
            }

            if (!blocked) {
                // Map object rows are `{type, x, y, …, flip code at [5]}`, treated as 32×32 boxes
                // for visibility. Null rows are skipped.
                for (int i = 0; i < dropSlots.length; i++) {
                    if (null != dropSlots[i] && dropSlots[i][1] <= cameraX + 320 && dropSlots[i][1] + 32 >= cameraX
                            && dropSlots[i][2] <= cameraY + 240 && dropSlots[i][2] + 32 >= cameraY) {
                        // Types 44 to 51 pick image `type - 44` within the group of nine chosen by
                        // `flags[14]`, e.g. type 46 with `flags[14]` 1 uses image 11.
                        if (dropSlots[i][0] >= 44 && dropSlots[i][0] <= 51) {
                            renderer.drawImage(wzImages[dropSlots[i][0] - 44 + flags[14] * 9], dropSlots[i][1], dropSlots[i][2] - 1, 36, -cameraX, -cameraY);
                        } else if (dropSlots[i][0] >= 52) {
                            if (currentLevel < 2) {
                                if (dropSlots[i][0] == 52) {
                                    renderer.drawImage(wzImages[8 + flags[14] * 9], dropSlots[i][1], dropSlots[i][2] - 1, 36, -cameraX, -cameraY);
                                } else {
                                    renderer.drawImageTransformed(wzImages[dropSlots[i][0] - 34], dropSlots[i][1], dropSlots[i][2], 36, flipTransforms[dropSlots[i][5]], -cameraX, -cameraY);
                                }
                            } else {
                                renderer.drawImageTransformed(wzImages[dropSlots[i][0] - 34], dropSlots[i][1], dropSlots[i][2], 36, flipTransforms[dropSlots[i][5]], -cameraX, -cameraY);
                            }
                        }
                    }
                }
            }

            // Type 43 objects show a marker 64 px above them, only while both `bossFightOn` and
            // `hitEnemyThisFrame` are set.
            if (bossFightOn) {
                for (int i = 0; i < dropSlots.length; i++) {
                    if (null != dropSlots[i] && dropSlots[i][1] <= cameraX + 320 && dropSlots[i][1] + 32 >= cameraX
                            && dropSlots[i][2] <= cameraY + 240 && dropSlots[i][2] + 32 >= cameraY && dropSlots[i][0] == 43
                            && hitEnemyThisFrame) {
                        renderer.drawImage(wzImages[4 + flags[14] * 9], dropSlots[i][1] + 8, dropSlots[i][2] - 64, 36, -cameraX, -cameraY);
                    }
                }
            }

            // While blocking, the player is drawn here, behind actors and objects, instead of
            // after them.
            if (attackLocked2) {
                drawPlayer();
            }

            if (actors != null) {
                for (int i = 0; i <= actors.length - 1; i++) {
                    if (actors[i].actorType != -1) {
                        drawActor(i);
                    }
                }
            }

            // In scene 11, `fillScreen(0)` is applied between the actors and the objects while the
            // first scene variable is between 1 and 11.
            if (stageNumber == 3 && stageScript.stageId == 11 && stageScript.counters[0] > 0 && stageScript.counters[0] < 12) {
                renderer.fillScreen(0);
            }

            drawObjects();
            if (moveMode != 1 && !attackLocked2) {
                drawPlayer();
            }

            // Foreground spawns share the row layout, but are positioned at their y with 36 as the
            // fourth argument rather than subtracting the height. Negative types are not filtered
            // out here.
            if (loader.frontSprites != null) {
                for (int i = 0; i < loader.frontSprites.length; i++) {
                    loader.spriteType = loader.frontSprites[i][0];
                    loader.spriteX = loader.frontSprites[i][1];
                    loader.spriteY = loader.frontSprites[i][2];
                    loader.spriteFlip = loader.frontSprites[i][3];
                    if (loader.spriteX <= loader.game.cameraX + 320 && loader.spriteX + loader.game.backgroundWidths[loader.spriteType] >= loader.game.cameraX
                            && loader.spriteY > loader.game.cameraY && loader.spriteY - loader.game.backgroundHeights[loader.spriteType] < loader.game.cameraY + 240) {
                        if (loader.spriteFlip != 0) {
                            loader.game.renderer.drawImageTransformed(loader.game.tileImages[1][loader.spriteType], loader.spriteX, loader.spriteY, 36, loader.game.flipTransforms[loader.spriteFlip], -loader.game.cameraX, -loader.game.cameraY);
                        } else {
                            loader.game.renderer.drawImage(loader.game.tileImages[1][loader.spriteType], loader.spriteX, loader.spriteY, 36, -loader.game.cameraX, -loader.game.cameraY);
                        }
                    }
                }
            }

            // Only one timer is shown. Challenge mode takes priority, then timed mode with
            // `phase` 1, then scene 24 with a fixed 3600-tick limit. For example, 3600 − 1200
            // elapsed gives a display value of 200.
            if (inChallenge) {
                remainingTime = (this.hud.challengeTimeLimit - segmentCounter) / 12;
                drawClock();
                // Result stages 1 and 2 show their image at the screen centre; other stages show
                // none.
                if (challengeStep == 1) {
                    renderer.drawImage(guangImage, 160, 120, 33, 0, 0);
                } else if (challengeStep == 2) {
                    renderer.drawImage(guang1Image, 160, 120, 33, 0, 0);
                }
            } else if (segmentActive) {
                if (phase == 1) {
                    remainingTime = (segmentGoal - segmentCounter) / 12;
                    drawClock();
                }
            } else if (currentLevel == 24) {
                remainingTime = (3600 - segmentCounter) / 12;
                drawClock();
            }

            if (floatingTexts != null) {
                // Particles are culled horizontally only, with a 40 px margin on the left. On
                // stage type 6 every particle uses scenery image 22 instead of its own image.
                for (int i = 0; i < 15; i++) {
                    if (floatingTexts[i].active == 1 && floatingTexts[i].x + 40 >= cameraX && floatingTexts[i].x <= cameraX + 320) {
                        if (loader.stageType == 6) {
                            renderer.drawImage(tileImages[1][22], floatingTexts[i].x, floatingTexts[i].y, 0, -cameraX, -cameraY);
                        } else {
                            renderer.drawImage(floatingImages[floatingTexts[i].spriteFrame], floatingTexts[i].x, floatingTexts[i].y, 0, -cameraX, -cameraY);
                        }
                    }
                }
            }

            if (projectilesActive != 0) {
                for (int i = 0; i < projectilePool.length; i++) {
                    if (projectilePool[i].lifeState == 1) {
                        // Kind 7 is a large enemy. Frames 6 and up are single images from
                        // `lightTImages`, and lower frames are assembled from `lightData`
                        // parts.
                        if (projectilePool[i].actorType == 7) {
                            if (projectilePool[i].posX - 30 <= cameraX + 320 && projectilePool[i].posX + 70 >= cameraX) {
                                if (projectilePool[i].flip >= 6) {
                                    renderer.drawImage(lightTImages[projectilePool[i].flip - 6], projectilePool[i].posX + 7, projectilePool[i].posY, 0, -cameraX, -cameraY);
                                } else {
                                    for (int part = 0; part < lightData[projectilePool[i].flip].length; part++) {
                                        curTile = lightData[projectilePool[i].flip][part][0];
                                        loadBox(lightClick, curTile);
                                        renderer.drawSpriteFrame(lightImage, clipX, clipY, boxW, boxH,
                                                projectilePool[i].posX + lightData[projectilePool[i].flip][part][1],
                                                projectilePool[i].posY + lightData[projectilePool[i].flip][part][2], 0,
                                                partTransforms[lightData[projectilePool[i].flip][part][3]], -cameraX, -cameraY);
                                    }
                                }
                            }
                        } else if (projectilePool[i].actorType == 6) {
                            if (projectilePool[i].posX - 20 <= cameraX + 320 && projectilePool[i].posX + 44 >= cameraX) {
                                if (projectilePool[i].state < 100) {
                                    renderer.drawImage(qiuImages[projectilePool[i].currentFrame], projectilePool[i].posX, projectilePool[i].posY, 0, -cameraX, -cameraY);
                                } else {
                                    impactStep = projectilePool[i].state - 101;
                                    if (projectilePool[i].state >= 101 && impactStep <= explosionBursts[2].length - 1) {
                                        renderer.drawImage(qiuImages[explosionBursts[2][impactStep][0] + 4],
                                                projectilePool[i].posX + projectilePool[i].width / 2 + explosionBursts[2][impactStep][1],
                                                projectilePool[i].posY + projectilePool[i].height / 2 + explosionBursts[2][impactStep][2], 0, -cameraX, -cameraY);
                                    }
                                }
                            }
                        } else if (projectilePool[i].actorType == 4) {
                            if (projectilePool[i].posX - 50 <= cameraX + 320 && projectilePool[i].posX + 50 >= cameraX
                                    && projectilePool[i].state < 100) {
                                for (int part = 0; part < tBulletData[projectilePool[i].currentFrame].length; part++) {
                                    curTile = tBulletData[projectilePool[i].currentFrame][part][0];
                                    loadBox(faAttack, curTile);
                                    renderer.drawSpriteFrame(huiImage, clipX, clipY, boxW, boxH,
                                            projectilePool[i].posX + tBulletData[projectilePool[i].currentFrame][part][1],
                                            projectilePool[i].posY + tBulletData[projectilePool[i].currentFrame][part][2], 0,
                                            partTransforms[tBulletData[projectilePool[i].currentFrame][part][3]], -cameraX, -cameraY);
                                }
                            }
                        } else if (projectilePool[i].hitLeft - 10 <= cameraX + 320 && projectilePool[i].hitRight + 10 >= cameraX) {
                            if (projectilePool[i].state < 100) {
                                renderer.drawImageTransformed(qtImages[projectilePool[i].currentFrame], projectilePool[i].posX, projectilePool[i].posY, 0,
                                        flipTransforms[projectilePool[i].flip], -cameraX, -cameraY);
                            } else {
                                switch (projectilePool[i].actorType) {
                                    // Kind 0 plays `explosionBursts[1]` with image offsets shifted
                                    // by 9. For example, state 102 is step 1, which draws
                                    // `qtImages[10]` at (−26, −26) from the enemy's centre.
                                    case 0:
                                        impactStep = projectilePool[i].state - 101;
                                        if (projectilePool[i].state >= 101 && impactStep <= explosionBursts[1].length - 1) {
                                            renderer.drawImage(qtImages[explosionBursts[1][impactStep][0] + 9],
                                                    projectilePool[i].posX + projectilePool[i].width / 2 + explosionBursts[1][impactStep][1],
                                                    projectilePool[i].posY + projectilePool[i].height / 2 + explosionBursts[1][impactStep][2], 0,
                                                    -cameraX, -cameraY);
                                        }
                                        break;
                                    case 1:
                                        drawImpact(i);
                                        break;
                                    // Kind 2's defeat burst is placed around the player's
                                    // position, not the enemy's, using images offset by 16.
                                    case 2:
                                        impactStep = projectilePool[i].state - 101;
                                        if (projectilePool[i].state >= 101 && impactStep <= burstFrames.length - 1) {
                                            for (int part = 0; part < burstFrames[impactStep].length; part++) {
                                                attackIndex = burstFrames[impactStep][part][0];
                                                renderer.drawImageTransformed(qtImages[attackIndex + 16],
                                                        player.posX + playerWidth / 2 + burstFrames[impactStep][part][1],
                                                        player.posY - bodyHeight / 2 + burstFrames[impactStep][part][2], 0,
                                                        partTransforms[burstFrames[impactStep][part][3]], -cameraX, -cameraY);
                                            }
                                        }
                                        break;
                                    case 5:
                                        drawImpact(i);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }

            // The standalone effect draws step `flags[48]` of row 6 at the effect origin plus (3,
            // 8), without mirroring. It is skipped once the step passes the end of the row.
            if (attackLocked && flags[48] <= animSequences[6].length - 1) {
                for (int i = 0; i < effectFrames[animSequences[6][flags[48]]].length; i++) {
                    loadBox(txClick, effectFrames[animSequences[6][flags[48]]][i][0]);
                    renderer.drawSpriteFrame(txImage, clipX, clipY, boxW, boxH,
                            effectOriginX + 3 + effectFrames[animSequences[6][flags[48]]][i][1],
                            effectOriginY + 8 + effectFrames[animSequences[6][flags[48]]][i][2], 0, 0, -cameraX, -cameraY);
                }
            }

            if (actors != null) {
                for (int i = 0; i <= actors.length - 1; i++) {
                    // Actor effect slots hold the x at 9, the y at 8, the current step at 10 (−1
                    // when idle) and the effect type at 11.
                    if (actors[i].vars[10] >= 0) {
                        rebirthCount2 = actors[i].vars[11];
                        rebirthBonus2 = actors[i].vars[10];
                        for (int part = 0; part < effectFrames[animSequences[rebirthCount2][rebirthBonus2]].length; part++) {
                            loadBox(txClick, effectFrames[animSequences[rebirthCount2][rebirthBonus2]][part][0]);
                            // Facing 1 places parts from half the type's width left of x.
                            // Otherwise parts are mirrored with transform 2 around half the width
                            // right of x. For example, type 0 (width 14) shifts by 7 px either
                            // way.
                            if (actors[i].facingDir == 1) {
                                renderer.drawSpriteFrame(txImage, clipX, clipY, boxW, boxH,
                                        actors[i].vars[9] - effectSpans[rebirthCount2] / 2
                                        + effectFrames[animSequences[rebirthCount2][rebirthBonus2]][part][1],
                                        actors[i].vars[8] + effectFrames[animSequences[rebirthCount2][rebirthBonus2]][part][2], 0, 0, -cameraX,
                                        -cameraY);
                            } else {
                                renderer.drawSpriteFrame(txImage, clipX, clipY, boxW, boxH,
                                        actors[i].vars[9] + effectSpans[rebirthCount2] / 2
                                        - (boxW + effectFrames[animSequences[rebirthCount2][rebirthBonus2]][part][1]),
                                        actors[i].vars[8] + effectFrames[animSequences[rebirthCount2][rebirthBonus2]][part][2], 0, 2, -cameraX,
                                        -cameraY);
                            }
                        }
                        // Advances one step per frame and returns to idle after the last one, e.g.
                        // a three-entry row plays steps 0, 1, 2, then becomes −1.
                        actors[i].vars[10]++;
                        if (actors[i].vars[10] > animSequences[rebirthCount2].length - 1) {
                            actors[i].vars[10] = -1;
                        }
                    }
                }
            }

            // The foreground layer is left out in the scripted-scene state.
            if (stageNumber != 3) {
                drawDrops();
            }

            if (hud.numberEffects != null) {
                for (int i = 0; i < hud.numberEffects.length; i++) {
                    if (null != hud.numberEffects[i]) {
                        hud.effectValue = hud.numberEffects[i][0];
                        // The digit count follows the value: 999 draws 3 digits, 1000 draws 4, and
                        // 10000 or more draws 5.
                        if (hud.effectValue < 1000) {
                            hud.drawNumber(hud.effectValue, 3, hud.numberEffects[i][1], hud.numberEffects[i][2], i);
                        } else if (hud.effectValue < 10000) {
                            hud.drawNumber(hud.effectValue, 4, hud.numberEffects[i][1], hud.numberEffects[i][2], i);
                        } else {
                            hud.drawNumber(hud.effectValue, 5, hud.numberEffects[i][1], hud.numberEffects[i][2], i);
                        }
                    }
                }
            }
            hud.drawFloatingNumbers();
            this.hud.drawNotices();

            // In state 13, `pendingMessage` is shown while `flags[7]` is positive, followed by the
            // boss status.
            if (stageNumber == 13) {
                if (flags[7] > 0) {
                    renderer.drawText(16777215, pendingMessage, 0, 100, 0);
                }
                drawHud();
            }

            // scrolling ticker text
            if (hud.tickerDone == 0 && hud.game.currentLevel == 12) {
                // The ticker enters from x 320 and moves 4 px left per frame. After 156 frames the
                // offset exceeds 620, so it resets, clears `screenShaking` and sets `hud.tickerDone`
                // to 1, which stops it until that state is set back to 0.
                hud.game.renderer.drawText(16777215, hud.shopHint, 320 - hud.tickerOffset, 72, 0);
                hud.tickerOffset += 4;
                if (hud.tickerOffset > 620) {
                    hud.tickerOffset = 0;
                    hud.game.screenShaking = false;
                    hud.tickerDone = 1;
                }
            }

            if (stageNumber == 3 && (stageScript.stageId == 0 || stageScript.stageId == 10) && stageScript.counters[0] >= 100) {
                renderer.fillScreen(0);
            }

            // letterbox bars slide in and out
            if (flags[51] == 1) {
                // The thickness moves one step per frame toward 4 while `flags[51]` is 1 and back
                // toward 0 otherwise. Each bar is 4 px per step, so both bars reach 16 px after
                // four frames.
                flags[22]++;
                if (flags[22] >= 4) {
                    flags[22] = 4;
                }
            } else if (flags[22] > 0) {
                flags[22]--;
            }
            if (flags[22] > 0) {
                renderer.fillRect(0, 0, 0, 320, 4 * flags[22]);
                renderer.fillRect(0, 0, 240 - (flags[22] << 2), 320, 4 * flags[22]);
            }

            // Controls are drawn always, except in the scripted-scene state, where they appear
            // only during scene 5.
            if (stageNumber == 3) {
                stageScript.draw();
                if (stageScript.stageId == 5) {
                    drawBonus();
                }
            } else {
                drawBonus();
            }

            // The message box and overlay are drawn every frame; the fade applies only when not
            // blocked.
            renderer.drawMessageBox(hudLabels, messageLift, messageGrowth);
            renderer.drawConfirmBox(confirmStyle);
            if (menuLocked && !blocked) {
                renderer.drawTalkPanel(0);
            }

            // Draws eight vertical strips starting every 40 px, each `flags[25] * 2` wide. For
            // example, `flags[25]` 20 makes them 40 px wide, covering the whole screen.
            if (flags[50] == 1 && (hasMap || stageNumber == 3 || inChallenge && challengeStep >= 4)) {
                for (int i = 0; i < 8; i++) {
                    renderer.fillRect(0, i * 40, 0, flags[25] << 1, 240);
                }
                // In scene 16, step 1 with variable 3 equal to 17 switches to layer 3. It blacks
                // out the top 103 px and bottom 28 px, shows `bxueImage` and a line of text at
                // the bottom. Any variable-3 value other than 16 instead centres a different line
                // on screen.
                if (stageNumber == 3 && stageScript.stageId == 16) {
                    if (stageScript.counters[0] == 1) {
                        if (stageScript.counters[3] == 17) {
                            renderer.drawScrollingText(3);
                            renderer.fillRect(0, 0, 0, 320, 103);
                            renderer.drawImage(bxueImage, 35, 0, 0, 0, 0);
                            renderer.fillRect(0, 0, 212, 320, 28);
                            renderer.drawText(16777215, "0\u952e\u8df3\u8fc7", 160, 216, 17);
                        } else if (stageScript.counters[3] != 16) {
                            renderer.drawText(12513006, "\u4e00\u591c\u8fc7\u540e", 160, 120, 33);
                        }
                    } else if (stageScript.counters[0] == 2 && stageScript.counters[3] == 16 && menuLocked) {
                        renderer.drawTalkPanel(0);
                    }
                }
            }

            // Each counter widens one border by 20 px per unit (the right bar by 30 px per unit);
            // e.g. `counters[1]` 3 gives a 60 px strip across the top from x 20.
            if (bordersShown) {
                renderer.fillRect(0, 320 - counters[0] * 20, 20, counters[0] * 30, 220);
                renderer.fillRect(0, 20, 0, 300, counters[1] * 20);
                renderer.fillRect(0, 0, 0, counters[2] * 20, 220);
                renderer.fillRect(0, 0, 240 - counters[3] * 20, 320, counters[3] * 20);
            }
        }
    }

/*
 * Holds the game's shared state and draws the screen for it, and turns key releases, movement,
 * item use and stage numbers into changes to that state. render() picks what to draw from the
 * integer stageNumber and passes the work to the Surface renderer and the ForgeMenu panels. Many
 * steps share the flags array as numbered slots: flags[0] moves the slider, flags[39] and
 * flags[52] count the forging frames, and flags[41] and flags[45] gate key handling. Entry points
 * such as changeState and checkTriggers only set fields, and the next render call shows the
 * change. currentLevel holds the stage index, so the stage number is always currentLevel + 1.
 */


  /**
   * Draws the time as MM:SS, 16 pixels apart, using image 10 as the separator. Example: 125
   * seconds gives digits 0 and 2, the separator, then 0 and 5. The minutes part only fits two
   * digits while remainingTime is below 6000.
   */
  private void drawClock()
  {
    renderer.drawImage( digitImages2[ remainingTime/60/10 ], 128, 60, 0, 0, 0 );
    renderer.drawImage( digitImages2[ remainingTime/60%10 ], 128 + 16, 60, 0, 0, 0 );
    renderer.drawImage( digitImages2[ 10 ], 128 + 32, 60, 0, 0, 0 );
    renderer.drawImage( digitImages2[ remainingTime%60/10 ], 128 + 48, 60, 0, 0, 0 );
    renderer.drawImage( digitImages2[ remainingTime%60%10 ], 128 + 64, 60, 0, 0, 0 );
  }

  /**
   * Draws hitCombo right-aligned with no leading zeros and puts image 10 above it. Each higher
   * digit is drawn only when it or a higher place is nonzero. Example: 305 skips the thousands,
   * then draws 3 at x 196, the 0 at 216 because the value is at least 100, and 5 at 236.
   */
  private void drawBonus()
  {
    if ( this.hitCombo > 0 ) {
      if ( this.hitCombo / 1000 != 0 ) {
        this.renderer.drawImage( this.number4Images[ this.hitCombo / 1000 ], 156, 80, 0, 0, 0 );
      }
      if ( ( this.hitCombo / 100 != 0 ) || (this.hitCombo >= 1000 ) ) {
        this.renderer.drawImage( this.number4Images[(this.hitCombo % 1000) / 100] , 156 + 40, 80, 0, 0, 0 );
      }
      if ( ( this.hitCombo / 10 != 0 ) || ( this.hitCombo >= 100 ) ) {
        this.renderer.drawImage( this.number4Images[ (this.hitCombo % 100) / 10], 156 + 60, 80, 0, 0, 0 );
      }
      this.renderer.drawImage( this.number4Images[(this.hitCombo % 10)], 156 + 80, 80, 0, 0, 0 );
      this.renderer.drawImage( this.number4Images[10], 436 - 180, 60, 0, 0, 0 );
    }
  }

  public final void render( Graphics g ) {
    // One switch on stageNumber. Cases that return skip the shared work after the switch, and cases
    // that break fall through to the end.
    switch ( stageNumber ) {
    case 1:
      renderer.drawSplashScreen();
      return;

    case 2:
    case 20:
    case 22:
      this.renderer.fillScreen( 0 );
      this.hud.loadingScreen.paint( g, 0, 0);
      if( this.stageNumber == 2 ) {
        // Slider knob that runs from x 72 to 240. State 2 splits the track into 15 steps and
        // states 20 and 22 into 12. Example: flags[0] = 5 in state 2 gives 72 + 5*168/15 = 128.
        renderer.drawImage( barImages[3], 72 + flags[0] * (240 - 72) / 15, 193, 0, 0, 0);
      }
      else {
        renderer.drawImage( barImages[3], 72 + flags[0] * (240 - 72) / 12, 193, 0, 0, 0);
      }
      // With cursor row 1 in state 2, the renderer is disposed after the knob is drawn.
      if ( (this.stageNumber == 2) && (this.loadingHold == 1) ) {
        renderer.drawIntroText();
        return;
      }
      break;

    case 3:
      paintBattle();
      // During the stage script, once counters[0] reaches 100 while stageId is 0, a dark band
      // with a hint to press 0 is drawn over the game.
      if( this.stageNumber == 3 &&
        this.stageScript.stageId == 0 &&
        this.stageScript.counters[0] == 100 )
      {
        this.renderer.drawScrollingText( 0 );
        this.renderer.fillRect( 0, 0, 212, 320, 28 );
        this.renderer.drawText( 0xffffff, "0键跳过", 160, 216, 17 );
        return;
      }
      break;

    case 4:
      renderer.drawMenuLayout();
      renderer.drawConfirmBox( confirmStyle );
      return;

    case 5:
    case 6:
    case 7:
    case 17:
    case 21:
    case 27:
    case 32:
    case 34:
    case 36:
    case 37:
    case 38:
    case 39:
    case 40:
    case 42:
    case 43:
    case 44:
      if( this.hud.screen != null ) {
        this.hud.screen.paint( g, 0, 0 );
        if( stageNumber == 38 || stageNumber == 27 || stageNumber == 14 || stageNumber == 37 ) {
          this.renderer.drawMessageBox( hudLabels, 0, 2 );
          if ( stageNumber != 14 ) {
            this.renderer.drawConfirmBox( confirmStyle );
          }
        }
        if ( stageNumber == 39 ) {
          // forging animation, played for two rounds of eight frames
          if ( this.hud.forgeAnimating == 1 ) {
            this.renderer.fillScreen( 0 );
            // Each row of duanzaoData for the current frame holds a tile id, x and y offsets from
            // (135, 145) and a facing value. The draw call reads the clip fields clipX, clipY,
            // boxW and boxH after the box loader runs.
            for ( int i = 0; i < this.duanzaoData[this.flags[39]].length; i++ ) {
              this.curTile = this.duanzaoData[this.flags[39]][i][0];
              setFacing( 1, this.duanzaoData[this.flags[39]][i][3]);
              // Tiles below 18 take their box from btxClick and draw from btxImage. Higher ids
              // draw the current banner frame instead.
              if ( this.curTile < 18 ) {
                this.loadBox( this.btxClick, this.curTile );
                this.renderer.drawSpriteFrame( this.btxImage, this.clipX, this.clipY, this.boxW, this.boxH, 135 + this.duanzaoData[this.flags[39]][i][1], 145 + this.duanzaoData[this.flags[39]][i][2], 0, this.facingTransform, 0, 0);
              }
              else {
                this.selectWeapon( 1 );
                this.renderer.drawSpriteFrame( this.weaponImages[this.activeWeapon], this.clipX, this.clipY, this.boxW, this.boxH, 135 + this.duanzaoData[this.flags[39]][i][1], 145 + this.duanzaoData[this.flags[39]][i][2], 0, this.facingTransform, 0, 0);
              }
            }
            // flags[39] steps through the eight frames. Each time it wraps, flags[52] counts one
            // round, and after two rounds hud.forgeAnimating returns to 0 and the animation stops.
            this.flags[39]++;
            if ( this.flags[39] > 7 ) {
              this.flags[39] = 0;
              this.flags[52]++;
              if ( this.flags[52] >= 2 ) {
                this.hud.forgeAnimating = 0;
              }
            }
          }
        }
        if ( stageNumber == 27 && this.menuLocked ) {
          this.renderer.drawTalkPanel( 0 );
        }
        if ( stageNumber == 6 ) {
          renderer.drawTextList( hud.helpLines );
          return;
        }
        if ( stageNumber == 7 ) {
          renderer.drawTextList( hud.aboutLines );
          return;
        }
      }
      break;

    case 9:
    case 10:
    case 14:
    case 18:
    case 19:
    case 28:
    case 29:
    case 30:
    case 31:
    case 33:
    case 41:
      if( this.hud.screen != null ) {
        this.hud.screen.paint( g, 0, 0 );
        // Every state in this group except 33 draws the message box and the confirm box, then
        // returns.
        if( stageNumber != 33 ) {
          this.renderer.drawMessageBox( hudLabels, 0, 2 );
          this.renderer.drawConfirmBox( confirmStyle );
          return;
        }
      }
      break;

    case 11:
      {
        hud.game.renderer.fillScreen( 0 );
        // mapMode 0 draws the small map, which scrolls by mapOffsetX and mapOffsetY. Any other
        // mode falls through to the world map below.
        if ( hud.mapMode == 0 ) {
          // small map
          for ( int i = 0; i < hud.game.smallMapPos.length; i++ ) {
            // Layout rows are image index, x, y and rotation code, drawn around a base of (500,
            // 240).
            hud.game.renderer.drawImageTransformed( hud.game.smallMapImages[hud.game.smallMapPos[i][0]], hud.game.smallMapPos[i][1] + 500, hud.game.smallMapPos[i][2] + 240,
                0, hud.game.partTransforms[hud.game.smallMapPos[i][3]], hud.mapOffsetX, hud.mapOffsetY );
          }
          for ( int i = 0; i < hud.game.smallMapPos.length; i++ ) {
            // Only rows with a fifth column carry a location id that the task marker and player
            // marker can match.
            if ( hud.game.smallMapPos[i].length >= 5 ) {
              if ( hud.game.story.currentIndex != -1 ) {
                // A task of type 3 that has a second target marks that target. Otherwise the first
                // target is marked.
                if ( hud.game.story.eventRows[1][hud.game.story.currentIndex] != -1
                    && hud.game.story.storyRows[hud.game.story.currentIndex][1] == 3 ) {
                  if ( hud.game.story.eventRows[1][hud.game.story.currentIndex] == hud.game.smallMapPos[i][4] ) {
                    hud.game.renderer.drawImage( hud.game.smallMapImages[15],
                        hud.game.smallMapPos[i][1] + 500 + hud.game.loader.smallMapSize[hud.game.smallMapPos[i][0]][0] / 2 - 22,
                        hud.game.smallMapPos[i][2] + (hud.targetMarkerBob / 2 << 1) + 240
                        + hud.game.loader.smallMapSize[hud.game.smallMapPos[i][0]][1] / 2 - 12, 0, hud.mapOffsetX, hud.mapOffsetY );
                  }
                }
                else if ( hud.game.story.eventRows[0][hud.game.story.currentIndex] == hud.game.smallMapPos[i][4] ) {
                  hud.game.renderer.drawImage( hud.game.smallMapImages[15],
                      hud.game.smallMapPos[i][1] + 500 + hud.game.loader.smallMapSize[hud.game.smallMapPos[i][0]][0] / 2 - 22,
                      hud.game.smallMapPos[i][2] + (hud.targetMarkerBob / 2 << 1) + 240
                      + hud.game.loader.smallMapSize[hud.game.smallMapPos[i][0]][1] / 2 - 12, 0, hud.mapOffsetX, hud.mapOffsetY );
                }
                hud.targetMarkerBob++;
                if ( hud.targetMarkerBob >= 4 ) {
                  hud.targetMarkerBob = 0;
                }
              }
              // The player marker goes on the location whose id equals the current stage number.
              if ( hud.game.currentLevel + 1 == hud.game.smallMapPos[i][4] ) {
                hud.game.renderer.drawImage( hud.game.smallMapImages[16],
                    hud.game.smallMapPos[i][1] + 500 + hud.game.loader.smallMapSize[hud.game.smallMapPos[i][0]][0] / 2 - 15,
                    hud.game.smallMapPos[i][2] + (hud.playerMarkerBob / 2 << 1) + 240
                    + hud.game.loader.smallMapSize[hud.game.smallMapPos[i][0]][1] / 2 - 13, 0, hud.mapOffsetX, hud.mapOffsetY );
                hud.playerMarkerBob++;
                if ( hud.playerMarkerBob >= 4 ) {
                  hud.playerMarkerBob = 0;
                }
              }
            }
          }
          hud.game.renderer.drawText( 0xffffff, "按0键进入大地图,2,4,6,8键移动", 160, 238, 33 );
          hud.game.renderer.drawImage( hud.game.smallMapImages[17], 87, 2, 0, 0, 0 );
          hud.game.renderer.drawImageTransformed( hud.game.smallMapImages[17], 160, 2, 0, 2, 0, 0 );
          hud.game.renderer.drawText( 0xffffff, hud.areaNames[hud.game.loader.smallMapIndex[hud.game.loader.stageType]], 160, 29, 33 );
          break;
        }
        // world map
        for ( int i = 0; i < hud.game.areaMapPos.length; i++ ) {
          hud.game.renderer.drawImageTransformed( hud.game.smallMapImages[hud.game.areaMapPos[i][0]], hud.game.areaMapPos[i][1] + 500, hud.game.areaMapPos[i][2] + 240, 0,
              hud.game.partTransforms[hud.game.areaMapPos[i][3]], 0, 0 );
        }
        for ( int i = 0; i < hud.game.areaMapPos.length; i++ ) {
          if ( hud.game.areaMapPos[i].length >= 5 ) {
            if ( hud.game.story.currentIndex != -1 ) {
              if ( hud.game.story.eventRows[1][hud.game.story.currentIndex] != -1 && hud.game.story.storyRows[hud.game.story.currentIndex][1] == 3 ) {
                // On the world map a target stage is turned into an area through stageTypes and
                // loader.smallMapIndex before it is compared with the row's id.
                if ( hud.game.loader.smallMapIndex[hud.game.stageTypes[hud.game.story.eventRows[1][hud.game.story.currentIndex] - 1]]
                    == hud.game.areaMapPos[i][4] ) {
                  hud.game.renderer.drawImage( hud.game.smallMapImages[19], hud.game.areaMapPos[i][1] + 500 + 67 + (hud.targetMarkerBob / 2 << 1),
                      hud.game.areaMapPos[i][2] + 240 + 12, 0, 0, 0 );
                }
              }
              else if ( hud.game.loader.smallMapIndex[hud.game.stageTypes[hud.game.story.eventRows[0][hud.game.story.currentIndex] - 1]]
                  == hud.game.areaMapPos[i][4] ) {
                hud.game.renderer.drawImage( hud.game.smallMapImages[19], hud.game.areaMapPos[i][1] + 500 + 67 + (hud.targetMarkerBob / 2 << 1),
                    hud.game.areaMapPos[i][2] + 240, 0, 0, 0 );
              }
              hud.targetMarkerBob++;
              if ( hud.targetMarkerBob >= 4 ) {
                hud.targetMarkerBob = 0;
              }
            }
            // The player marker goes on the area that holds the current area.
            if ( hud.game.loader.smallMapIndex[hud.game.loader.stageType] == hud.game.areaMapPos[i][4] ) {
              hud.game.renderer.drawImage( hud.game.smallMapImages[16], hud.game.areaMapPos[i][1] + 500 + 33 - 15,
                  hud.game.areaMapPos[i][2] + (hud.playerMarkerBob / 2 << 1) + 240 - 27, 0, 0, 0 );
              hud.playerMarkerBob++;
              if ( hud.playerMarkerBob >= 4 ) {
                hud.playerMarkerBob = 0;
              }
            }
          }
        }
        hud.game.renderer.drawText( 0xffffff, "0键返回游戏，右键回小地图",
            160, 238, 33 );
        return;
      }

    case 12:
      this.renderer.drawStageTitle();
      return;

    case 16:
      this.renderer.fillScreen( 0 );
      // The colour is set only when messageOpen is false, so the prompt labels change with the
      // current answer.
      if ( !this.messageOpen ) {
        this.renderer.drawScrollingText( 1 );
      }
      this.renderer.drawMessageBox( hudLabels, messageLift, messageGrowth );
      return;

    case 23:
      this.renderer.drawMusicPrompt();
      return;

    case 26:
      this.hud.statusScreen.paint( g, 0, 0 );
      this.renderer.drawMessageBox( hudLabels, 0, 2 );
      this.renderer.drawConfirmBox( confirmStyle );
      return;

    case 35:
      if ( this.hud.overlayScreen != null ) {
        this.hud.overlayScreen.paint( g, 0, 0 );
      }
      this.renderer.drawMessageBox( hudLabels, 0, 2 );
      this.renderer.drawConfirmBox( confirmStyle );
      return;

    case 45:
      this.renderer.drawLinkPage();
      return;

    case 777:
      this.renderer.drawPauseScreen();
      break;

    default:
      break;
    }
  }

  public final void onKeyReleased( int keyCode )
  {
    // Releases are handled only while canvasShown is true. Other releases are ignored.
    if ( canvasShown )
    {
      // map letter keys to their keypad codes
      if ( keyCode == 104 )
        keyCode = 54;
      else if ( keyCode == 102 )
        keyCode = 52;
      else if ( keyCode == 116 )
        keyCode = 50;
      else if ( keyCode == 98 )
        keyCode = 56;
      else if ( keyCode == 103 )
        keyCode = 53;
      else if ( keyCode == 121 )
        keyCode = 51;
      else if ( keyCode == 114 )
        keyCode = 49;
      else if ( keyCode == 109 )
        keyCode = 48;
      else if ( keyCode == 118 )
        keyCode = 55;
      else if ( keyCode == 110 )
        keyCode = 57;
      else if ( keyCode == 117 )
        keyCode = 42;
      else if ( keyCode == 106 )
        keyCode = 35;

      anyKeyDown = false;
      // The held-movement key was stored in secondKey. Releasing it stops the held movement
      // and clears the stored key.
      if ( keyCode == this.secondKey )
      {
        secondKeyHeld = false;
        this.secondKey = 0;
      }
      // Releasing the held action key unlocks attacks and resets the hold and streak counters, so
      // the next press starts a new streak.
      if ( keyCode == this.pendingKey )
      {
        this.keyHeld = false;
        this.hud.leftPresses = 0;
        this.hud.rightPresses = 0;
        this.pendingKey = 0;
      }
      // Releasing code 49, 50, 51 or -1 during a jump, but not in skill pose, sets
      // autoMove.
      if ( this.playerAirborne && !this.doubleJumped && ( keyCode == 50 || keyCode == -1 || keyCode == 49 || keyCode == 51) )
        this.autoMove = true;
    }
  }

  public final void handlePageKey()
  {
    // Codes 56, -2, 53 and -5 form one group and 50 and -1 another. Each group calls its own
    // renderer method only once flags[41] is at least 6, and both unlock attacks.
    if ( ( this.pendingKey == 56 || this.pendingKey == -2
          || this.pendingKey == 53 || this.pendingKey == -5 ))
    {
      if ( this.flags[41] >= 6 )
      {
        this.renderer.nextTextPage(0);
      }
      this.keyHeld = false;
    }
    else if ( this.pendingKey == 50 || this.pendingKey == -1 )
    {
      if ( this.flags[41] >= 6 )
      {
        this.renderer.previousTextPage(0);
      }
      this.keyHeld = false;
    }
  }

  // sends the player to a special stage the first time certain stages are reached
  public final void checkTriggers()
  {
    // While inChallenge is set, no detours happen.
    if ( !inChallenge )
    {
      // Each fixed stage number sends the player to its special stage only the first time, using a
      // keyStates entry. Stages 41 and 51 also save currentLevel in targetLevel.
      if ( currentLevel + 1 == 32 )
      {
        if ( keyStates[0] == 0 )
        {
          keyStates[0] = 1;
          currentLevel = 66;
        }
      }
      else if ( currentLevel + 1 == 41 )
      {
        if ( keyStates[1] == 0 )
        {
          keyStates[1] = 1;
          targetLevel = currentLevel;
          currentLevel = 69;
        }
      }
      else if ( currentLevel + 1 == 51 )
      {
        if ( keyStates[2] == 0 )
        {
          keyStates[2] = 1;
          targetLevel = currentLevel;
          currentLevel = 70;
        }
      }
      else if ( currentLevel + 1 == 25 )
      {
        if ( keyStates[3] == 0 )
        {
          keyStates[3] = 1;
          currentLevel = 71;
        }
      }
      // A match in levelTable sets currentLevel to the target minus one, because currentLevel is zero-based.
      // Setting i to 100 ends the loop after the first match. Example: stage 11 with
      // metricsArtCount 0 sets metricsArtCount to 1 and levelIndex to 6, and currentLevel becomes
      // 60.
      for ( int i = 0; i < this.levelTable.length; i++ )
      {
        if ( currentLevel + 1 == this.levelTable[i][0] )
        {
          // Stage 11 only matches while metricsArtCount is 0 and stage 33 only while it is 1, so
          // those two detours happen in that order, once each. Stage 32 also appears above: the
          // first visit goes to 66 there, and only a later visit reaches this table.
          if ( ( (currentLevel + 1 == 11) && (this.metricsArtCount == 0) ) || ((currentLevel + 1 == 33) && (this.metricsArtCount == 1) ) || ( (currentLevel + 1 != 11) && (currentLevel + 1 != 33) ) )
          {
            if ( currentLevel + 1 == 11 ) {
               this.metricsArtCount  = 1;
            }
            else if ( currentLevel + 1 == 33 ) {
              this.metricsArtCount = 2;
            }
            this.levelIndex = i;
            currentLevel = this.levelTable[i][1] - 1;
            i = 100;
          }
        }
      }
    }
  }

  public final void checkStageEnd()
  {
    // Code 48 is the '0' keypad code. Once flags[45] reaches 6 it sets flags[46] to 18 and clears
    // the action key, the attack lock and the bonus prompt.
    if ( this.flags[45] >= 6 && this.pendingKey == 48 )
    {
      this.flags[46] = 18;
      this.pendingKey = 0;
      this.keyHeld = false;
      this.blockingMessage = false;
    }
  }

  public final void cycleWeapon()
  {
    activeWeapon++;

    // The weapon wraps after maxWeaponUnlocked, so weapons run from 0 to maxWeaponUnlocked inclusive.
    if ( activeWeapon > maxWeaponUnlocked )
        activeWeapon = 0;

    updateWeaponStats();
  }

  private void moveRight()
  {
    // Turning shifts posX by bodyInsetLeft - bodyInsetRight and copies the new position into
    // prevX.
    if ( player.facingDir == 1 )
    {
      player.facingDir = 0;
      player.posX += this.bodyInsetLeft - this.bodyInsetRight;
      prevX = player.posX;
    }

    // During a jump that has a jumpType, the step of 8 pixels is reduced by jumpDrift.
    // Example: jumpDrift 3 gives a step of 5.
    if ( playerAirborne && this.jumpType != 0 )
    {
      player.moveX(8 - this.jumpDrift);
      return;
    }
    player.moveX(8);
  }

  private void moveLeft()
  {
    if ( player.facingDir == 0 )
    {
      player.facingDir = 1;
      player.posX -= this.bodyInsetRight - this.bodyInsetLeft;
      prevX = player.posX;
    }

    if ( playerAirborne && this.jumpType != 0 )
    {
      player.moveX(8 - this.jumpDrift);
      return;
    }
    player.moveX(8);
  }

  public final void updateIdleAnim()
  {
    // Skill pose uses state 24 + bonusLevelB and resets both tick counters. When jumping without
    // skill pose, the state is left as it is.
    if ( this.doubleJumped )
    {
      player.state = 24 + this.bonusLevelB;
      hitRegistered = 0;
      airComboStep = 0;
      return;
    }
    if ( !this.playerAirborne )
    {
      player.state = 6;
    }
  }

  public final void clampScore()
  {
    // Caps the score at six digits.
    if ( this.goldCoins > 999999 )
    {
      this.goldCoins = 999999;
    }
  }

  private void useItem(int itemSlot, int mode)
  {
    // Slot 0 restores a quarter of baseAtk as health, capped at baseAtk. Example: baseAtk 100 and
    // health 90 gives 115, which is cut to 100.
    if( itemSlot == 0 )
    {
      if ( this.itemCounts[0][1] > 0 )
      {
        this.itemCounts[0][1]--;
        player.health += this.baseAtk / 4;
        if ( player.health > baseAtk ) {
         player.health = baseAtk;
        }
        this.flags[21] = 1;
        addProgress( 4, 50, 6 );
        return;
      }
      // With none of the item left, mode 0 opens the shop instead. Other modes do nothing.
      if( mode == 0 )
      {
        openNpcMenu();
        return;
      }
    }
    else
    {
      if ( this.itemCounts[1][1] > 0 )
      {
        itemCounts[1][1]--;
        // The other slot restores half of manaMax as mana, capped at manaMax. Example: manaMax
        // 100 and mana 70 gives 120, which is cut to 100.
        mana += this.manaMax / 2;
        if ( mana > manaMax ) {
          mana = manaMax;
        }

        flags[21] = 1;
        addProgress( 5, 50, 7 );
        return;
      }
      if( mode == 0 )
      {
        openNpcMenu();
      }
    }
  }

  public final void changeState( int mode, int introPhase )
  {
    // Resets the slider to step 0. Mode 0 selects state 22 and any other mode state 20, and both
    // draw the 12-step slider in render().
    flags[0] = 0;
    if ( mode == 0 )
    {
      stageNumber = 22;
    }
    else
    {
      stageNumber = 20;
    }
    this.selectedItem = introPhase;
  }

/*
 * Drives the player side of a tile-based side-scroller: it loads stage resources step by step,
 * keeps the player's body, attack and block boxes in world coordinates, and pushes the player out
 * of solid tiles. loadStage runs one loading step per call, keyed by flags[0]. When the steps are
 * done it resets the flags and switches stageNumber to 4. updateHitbox fills the box fields from the
 * player's position and the frame tables loaded in step 5. movePlayer, land and the enemy
 * overlap tests then read those fields, so the boxes must be refreshed after every position or
 * frame change before any of them are used.
 */



    // === Methods ===

    private boolean overlapsPlatform(int platformIndex) {
        // Horizontal edges are tested strictly and vertical edges inclusively, so with
        // platform.hitLeft equal to player.hitRight there is no overlap, while with platform.hitTop
        // equal to player.hitBottom there is one.
        boolean overlaps;
        Effect platform = movingPlatforms[platformIndex];
        if (platform.hitLeft < player.hitRight
                && platform.hitRight > player.hitLeft
                && platform.hitTop <= player.hitBottom
                && platform.hitBottom >= player.hitTop) {
            overlaps = true;
        } else {
            overlaps = false;
        }
        if (overlaps) {
            return true;
        }
        return false;
    }

    /**
     * Shrinks the player's horizontal span by 1 px on each side before an inclusive test, so
     * touching edges do not count. Vertically it compares the band top bandTop (prevY - 45)
     * with the platform top, and the player top with the platform bottom. The first argument is
     * an index into movingPlatforms.
     */
    private boolean hitsPlatformFromBelow(int platformIndex, int attackDir) {
        if ((player.hitLeft + 1) <= movingPlatforms[platformIndex].hitRight
                && (player.hitRight - 1) >= movingPlatforms[platformIndex].hitLeft
                && bandTop >= movingPlatforms[platformIndex].hitTop
                && player.hitTop < movingPlatforms[platformIndex].hitBottom) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rebuilds the player's body box on every call. Once attackFrames is loaded, it also rebuilds
     * the attack box and the block box from the data of the current frame of the player's actor
     * type, mirroring x when the player does not face the stored direction.
     */
    private void updateHitbox() {
        int facing = player.facingDir;
        bodyInsetLeft = 6;
        bodyInsetRight = 4;
        playerWidth = actorWidths[0];

        // body box: frame inset by the body offsets, 47px tall above the feet
        player.hitLeft = player.posX + bodyInsetLeft;
        player.hitRight = player.posX + playerWidth - bodyInsetRight;
        player.hitTop = player.posY - 47;
        bodyHeight = 47;
        player.hitBottom = player.posY;

        // attackFrames and isAttackFrames are both created in loadStage step 5 with only type 0
        // filled, so before that step only the body box is updated, and a player actorType other
        // than 0 would index an empty slot.
        if (null != attackFrames) {
            if (player.facingDir == 1) {
                // frame data used as is
                if (attackFrames[player.actorType][player.currentFrame].length >= 4) {
                    attackX1 = player.posX + attackFrames[player.actorType][player.currentFrame][0];
                    attackX2 = player.posX + attackFrames[player.actorType][player.currentFrame][2];
                    attackY1 = player.posY + attackFrames[player.actorType][player.currentFrame][3];
                    attackY2 = player.posY + attackFrames[player.actorType][player.currentFrame][1];
                    attackBoxFlag = 4;
                } else {
                    attackBoxFlag = 1;
                }
                if (isAttackFrames[player.actorType][player.currentFrame].length >= 4) {
                    isAttackX1 = player.posX + isAttackFrames[player.actorType][player.currentFrame][0];
                    isAttackX2 = player.posX + isAttackFrames[player.actorType][player.currentFrame][2];
                    isAttackY1 = player.posY + isAttackFrames[player.actorType][player.currentFrame][3];
                    isAttackY2 = player.posY + isAttackFrames[player.actorType][player.currentFrame][1];
                    isAttackBoxFlag = 4;
                } else {
                    isAttackBoxFlag = 1;
                }
            } else {
                // x coordinates mirrored within the frame width
                if (attackFrames[player.actorType][player.currentFrame].length >= 4) {
                    // Mirrors inside the frame width, swapping the x indices so that x1 stays at
                    // or left of x2. Example: width 24 with stored x values 2 and 10 gives offsets
                    // 14 and 22 from posX.
                    attackX1 = player.posX + playerWidth - attackFrames[player.actorType][player.currentFrame][2];
                    attackX2 = player.posX + playerWidth - attackFrames[player.actorType][player.currentFrame][0];
                    attackY1 = player.posY + attackFrames[player.actorType][player.currentFrame][3];
                    attackY2 = player.posY + attackFrames[player.actorType][player.currentFrame][1];
                    attackBoxFlag = 4;
                } else {
                    attackBoxFlag = 1;
                }
                if (isAttackFrames[player.actorType][player.currentFrame].length >= 4) {
                    isAttackX1 = player.posX + playerWidth - isAttackFrames[player.actorType][player.currentFrame][2];
                    isAttackX2 = player.posX + playerWidth - isAttackFrames[player.actorType][player.currentFrame][0];
                    isAttackY1 = player.posY + isAttackFrames[player.actorType][player.currentFrame][3];
                    isAttackY2 = player.posY + isAttackFrames[player.actorType][player.currentFrame][1];
                    isAttackBoxFlag = 4;
                } else {
                    isAttackBoxFlag = 1;
                }
            }
        }
    }

    private void updatePrevBodySpan() {
        // Example: prevY 200 gives the band 155..200; movePlayer scans rows 155/16 = 9 through
        // 199/16 = 12.
        bandTop = prevY - 45;
        bandBottom = prevY;
    }

    private void land() {
        // Cleared on every call, before any state check.
        flags[2] = 0;

        // For player states 24 and 25 with guarding set, startScreenShake(2) is called and animation
        // frame 6 is started, before guarding is cleared below.
        if (player.state >= 24 && player.state <= 25) {
            if (this.doubleJumped) {
                startScreenShake(2);
                this.doubleJumped = false;
                player.frameIndex = 6;
                player.updateAnimation(0);
            }
        }

        // reset single action flags
        playerAirborne = false;
        jumpBoost = false;
        doubleJumped = false;

        // jumpKey is compared with both step counters, so each flag is released only when
        // its counter matches.
        if (pendingKey == jumpKey) {
            keyHeld = false;
        }

        if (secondKey == jumpKey) {
            secondKeyHeld = false;
            secondKey = 0;
        }

        // Any state below 15 other than 4 and 5 is forced to state 8 with a restarted animation
        // and camera offsets 2 and 0; states 4, 5 and those of 15 or more keep running.
        if (player.state != 5 && player.state != 4 && player.state < 15) {
            player.state = 8;
            player.updateAnimation(0);
            jumpFxKind = 2;
            jumpFxFrame = 0;
        }

        // The state or frame may have changed above, so the boxes are rebuilt to match the new
        // frame.
        updateHitbox();
    }

    /**
     * In stageNumber 13 it first clamps posX to [scrollMinX, scrollMaxX - playerWidth - 3], then,
     * with moveMode 0 and a loaded map, finds a solid tile at the body's right or left edge and
     * snaps posX so that the body sits just outside that tile.
     */
    public final void movePlayer() {
        // movement is blocked while paused is set, unless autoMode is on
        if ((!this.paused) || (this.autoMode)) {

            if (stageNumber == 13) {

                // ===== X BOUNDARY CLAMPING =====
                if (player.posX < scrollMinX) {
                    // Example: scrollMaxX 320 and width 24 cap posX at 293. The width is whatever
                    // playerWidth held after the last updateHitbox call.
                    player.posX = scrollMinX;
                } else if (player.posX + playerWidth + 3 > scrollMaxX) {
                    player.posX = scrollMaxX - playerWidth - 3;
                }

                // Both early returns happen after the clamp, so the horizontal limits always apply
                // in stageNumber 13.
                if (moveMode != 0) return;
                if (tileTypeMap == null) return;

                // The clamp may have moved posX, so the edges used by the scan are refreshed
                // first.
                updateHitbox();

                // ===== WALL COLLISION =====
                // Only check if feet are within map row range
                if (player.hitBottom / tileSize < 0 || player.hitBottom / tileSize >= mapRowCount) return;

                // Cleared on each call so a wall found earlier has no effect on this one.
                wallSide = 0;
                CollisionCheck: {
                    // Iterate rows from actor top to feet
                    for (int row = player.hitTop / tileSize; row <= (player.hitBottom - 1) / tileSize; row++) {
                        if (row < 0 || row >= mapRowCount) continue;

                        // RIGHT WALL: check tile at right edge column
                        if (tileTypeMap[player.hitRight / tileSize][row] > solidTileLimit) {
                            updatePrevBodySpan();
                            // confirm over the rows from bandTop to bandBottom in that column
                            for (int j = bandTop / tileSize; j <= (bandBottom - 1) / tileSize; j++) {
                                if (j >= 0 && j < mapRowCount && tileTypeMap[player.hitRight / tileSize][j] > solidTileLimit) {
                                    wallSide = 1; // right wall confirmed
                                    break CollisionCheck;
                                }
                            }
                        }

                        // LEFT WALL: check tile at left edge column
                        else if (tileTypeMap[player.hitLeft / tileSize][row] > solidTileLimit) {
                            updatePrevBodySpan();
                            for (int j = bandTop / tileSize; j <= (bandBottom - 1) / tileSize; j++) {
                                if (j >= 0 && j < mapRowCount && tileTypeMap[player.hitLeft / tileSize][j] > solidTileLimit) {
                                    wallSide = 2; // left wall confirmed
                                    break CollisionCheck;
                                }
                            }
                        }
                    }
                    // no collision → wallSide remains 0
                } // end CollisionCheck

                // ===== APPLY COLLISION RESPONSE =====
                // The body edge snaps to the tile boundary,
                // accounting for the body insets.
                if (wallSide == 1) { // right wall
                    // Example: right 130 lies in the tile that starts at 128, so posX = 128 - 24 -
                    // 1 + 4 = 107 and the new right edge is 127, one pixel short of the tile.
                    player.posX = (player.hitRight / tileSize * tileSize)
                            - playerWidth
                            - 1
                            + bodyInsetRight;
                    updateHitbox();
                } else if (wallSide == 2) { // left wall
                    // Example: left 40 lies in the tile 32..47, so posX = 32 + 16 - 6 = 42 and the
                    // new left edge is 48, the first pixel past that tile.
                    player.posX = (player.hitLeft / tileSize * tileSize)
                            + tileSize
                            - bodyInsetLeft;
                    updateHitbox();
                }

            }
        }
    }

    /**
     * With phase 0, each call performs the single loading step named by flags[0] and then advances
     * it, so nine calls walk steps 1 to 9. When the counter reaches 10, or immediately for a
     * non-zero phase, the finishing block runs. The link pages are loaded on every call.
     */
    public final void loadStage(int phase) {
        renderer.loadLinkPages();

        if (phase == 0) {

            if (flags[0] == 1) {
                // Step 1 only unloads the previous level.
                loader.unloadLevel();

            } else if (flags[0] == 2) {
                // ---- flag=2: load bian-map images ----
                if (stageNumber == 22) {
                    // Step 2 loads eleven images and records each one's size for later lookups.
                    tileImages[2] = new Image[11];
                    loader.loadImages(tileImages[2], "/bianMap");
                    bianMapWidths = new int[tileImages[2].length];
                    bianMapHeights = new int[tileImages[2].length];
                    int i = 0;
                    while (i < tileImages[2].length) {
                        bianMapWidths[i] = tileImages[2][i].getWidth();
                        bianMapHeights[i] = tileImages[2][i].getHeight();
                        i++;
                    }
                    // override slots 8 and 9 with fixed dimensions
                    bianMapWidths[8] = 96;
                    bianMapHeights[8] = 90;
                    bianMapWidths[9] = 70;
                    bianMapHeights[9] = 66;
                    effectData = new ShortArrayReader(getClass().getResourceAsStream("/sj.txt")).readShortArray3();
                }

            } else if (flags[0] == 3) {
                // ---- flag=3: load combat action data ----
                if (stageNumber == 22) {
                    // The null guards let this step run again without reloading data that is
                    // already present.
                    if (wzImages == null) {
                        wzImages = new Image[51];
                        loader.loadImages(wzImages, "/wz");
                    }
                    if (moveFrames == null) {
                        moveFrames = new ShortArrayReader(getClass().getResourceAsStream("/action.txt")).readShortArray3();
                        actionEnds = new ShortArrayReader(getClass().getResourceAsStream("/actionEnd.txt")).readShortArray3();
                        counterWindows = new ShortArrayReader(getClass().getResourceAsStream("/ac.txt")).readShortArray2(0);
                        attackMoveData = new ShortArrayReader(getClass().getResourceAsStream("/attackMove.txt")).readShortArray2(0);
                        tattackFrames = new ShortArrayReader(getClass().getResourceAsStream("/tattack.txt")).readShortArray2(0);
                        feiData = new ShortArrayReader(getClass().getResourceAsStream("/fei.txt")).readShortArray2(0);
                    }
                }

            } else if (flags[0] == 5) {
                if (stageNumber == 22) {
                    // The tables below are written through loader's game reference rather than
                    // through this object.

                    if (null == loader.game.actorFrames) {
                        // Each table has 38 actor-type slots, but this step only fills slot 0.
                        loader.game.actorFrames = new short[38][][][];
                    }
                    if (null == loader.game.rwClick) {
                        loader.game.rwClick = new short[38][][];
                        loader.game.rwClick[0] = new ShortArrayReader(loader.getClass().getResourceAsStream("/rwclick0.txt")).readShortArray2(0);
                    }
                    if (null == loader.game.txClick) {
                        loader.game.txClick = new ShortArrayReader(loader.getClass().getResourceAsStream("/txclick.txt")).readShortArray2(0);
                    }
                    if (null == loader.game.effectFrames) {
                        loader.game.effectFrames = new ShortArrayReader(loader.getClass().getResourceAsStream("/tx.txt")).readShortArray3();
                    }
                    if (null == loader.game.attackFrames) {
                        loader.game.attackFrames = new short[38][][];
                        loader.game.attackFrames[0] = new ShortArrayReader(loader.getClass().getResourceAsStream("/attack0.txt")).readShortArray2(0);
                    }
                    if (null == loader.game.isAttackFrames) {
                        loader.game.isAttackFrames = new short[38][][];
                        loader.game.isAttackFrames[0] = new ShortArrayReader(loader.getClass().getResourceAsStream("/isattack0.txt")).readShortArray2(0);
                    }
                    if (null == story.eventRows) {
                        story.eventRows = new ShortArrayReader(getClass().getResourceAsStream("/rwMission.txt")).readShortArray2(0);
                    }
                    // These six tables are re-read every time step 5 runs, unlike the guarded ones
                    // above.
                    statTables = new ShortArrayReader(getClass().getResourceAsStream("/wqShu.txt")).readShortArray3();
                    eListData = new ShortArrayReader(getClass().getResourceAsStream("/eList.txt")).readShortArray4();
                    bListData = new ShortArrayReader(getClass().getResourceAsStream("/bList.txt")).readShortArray4();
                    boxListData = new ShortArrayReader(getClass().getResourceAsStream("/boxList.txt")).readShortArray3();
                    btxClick = new ShortArrayReader(getClass().getResourceAsStream("/btxclick.txt")).readShortArray2(0);
                    btxData = new ShortArrayReader(getClass().getResourceAsStream("/btx.txt")).readShortArray3();
                }

            } else if (flags[0] == 6) {
                if (stageNumber == 22) {
                    if (guangClick == null) {
                        guangClick = new ShortArrayReader(getClass().getResourceAsStream("/guang.txt")).readShortArray2(0);
                        guang1Click = new ShortArrayReader(getClass().getResourceAsStream("/guang1.txt")).readShortArray2(0);
                    }
                    if (wqClick == null) {
                        wqClick = new ShortArrayReader(getClass().getResourceAsStream("/wq.txt")).readShortArray2(0);
                    }
                    if (enemyTables == null) {
                        enemyTables = new ShortArrayReader(getClass().getResourceAsStream("/enemyShu.txt")).readShortArray3();
                        // sceneEnemyTypes shares the third entry of enemyTables rather than
                        // holding its own copy.
                        sceneEnemyTypes = enemyTables[2];
                        enemyAiTable = new ShortArrayReader(getClass().getResourceAsStream("/eAi.txt")).readShortArray3();
                        enemyAttackAiTable = new ShortArrayReader(getClass().getResourceAsStream("/eAttack2Ai.txt")).readShortArray3();
                    }
                    if (bianMapClick == null) {
                        bianMapClick = new ShortArrayReader(getClass().getResourceAsStream("/bianMapClick.txt")).readShortArray3();
                    }
                    if (bianMapPos == null) {
                        bianMapPos = new ShortArrayReader(getClass().getResourceAsStream("/bianMapPos.txt")).readShortArray4();
                    }
                    if (chengjuText == null) {
                        chengjuText = ShortArrayReader.readStringTable("/t/chengju.txt");
                    }
                }

            } else if (flags[0] == 7) {
                // ---- flag=7: load glow images ----
                if (stageNumber == 22 && guangImage == null) {
                    guangImage  = loader.loadImage("/guang");
                    guang1Image = loader.loadImage("/guang1");
                    btxImage   = loader.loadImage("/btx");
                }

            } else if (flags[0] == 8) {
                if (stageNumber == 22) {
                    // The talk table is replaced on every pass through step 8.
                    textTable = null;
                    textTable = ShortArrayReader.readStringTable("/t/15talk.txt");
                    if (digitImages == null) {
                        digitImages = new Image[10];
                        loader.loadImages(digitImages, "/number1");
                        number2Images = new Image[10];
                        loader.loadImages(number2Images, "/number2");
                        digitImages2 = new Image[11];
                        loader.loadImages(digitImages2, "/number3");
                        number4Images = new Image[11];
                        loader.loadImages(number4Images, "/number4");
                    }
                    if (wqNameImages == null) {
                        wqNameImages = new Image[18];
                        loader.loadImages(wqNameImages, "/wqName");
                    }
                    // These four loads have no null guard, so they repeat on every pass through
                    // step 8.
                    wqtxImage = loader.loadImage("/wqtx");
                    wqtxClick = new ShortArrayReader(getClass().getResourceAsStream("/wqtxClick.txt")).readShortArray2(0);
                    wqtxData = new ShortArrayReader(getClass().getResourceAsStream("/wqtx.txt")).readShortArray3();
                    duanzaoData = new ShortArrayReader(getClass().getResourceAsStream("/duanzaoDH.txt")).readShortArray3();
                }

            } else if (flags[0] == 9) {
                // ---- flag=9: load fm images and data ----
                if (fmImages == null) {
                    // Unlike the other steps, step 9 does not depend on stageNumber 22; outside it,
                    // the menu music is loaded before the images load.
                    if (stageNumber != 22) renderer.loadMenuMusic();
                    fmImages = new Image[11];
                    loader.loadImages(fmImages, "/fm");
                    fmData = new ShortArrayReader(getClass().getResourceAsStream("/fm.txt")).readShortArray3();
                    fmClick = new ShortArrayReader(getClass().getResourceAsStream("/fmclick.txt")).readShortArray2(0);
                    fmAction = new ShortArrayReader(getClass().getResourceAsStream("/fmAction.txt")).readShortArray2(0);
                }
            }

            // Counter values with no branch, such as 0 or 4, simply advance, so a call with
            // flags[0] at 4 loads nothing.
            flags[0]++;
        }

        // Step 9 leaves the counter at 10, so loading finishes on that same call.
        if (flags[0] >= 10 || 0 != phase) {
            // all loading steps done, or a non-zero phase was requested
            if (0 != phase) {
                // A phase of 0 leaves selectedItem unchanged.
                selectedItem = phase;
            }
            flags[32] = 0;
            flags[0] = 0;
            flags[31] = 0;
            // flags[1] records whether hasSave is zero (0) or not (1).
            if (hasSave == 0) {
                flags[1] = 0;
            } else {
                flags[1] = 1;
            }
            stageNumber = 4;
            cameraX = 0;
            cameraY = 0;

            // main menu items
            menuLabels = null;
            // A new array of seven menu labels is built every time loading finishes.
            menuLabels = new String[]{
                    "start",
                    "load",
                    "QQ",
                    "music",
                    "help",
                    "about",
                    "exit"
            };
        }
    }


/*
 * Runs one player's platforming and combat state each frame: collision with tiles and objects,
 * jump motion, moving and timed objects, taking damage, drifting after death, the revive prompt,
 * timed charge buffs and skill totals. updateTileCollision ends by saving posY, posX and hitTop
 * into prevY, prevX and bandTop, and the next call compares against these to detect landings
 * and to undo moves. Vertical speed is jumpSpeed - flags[2] * 5, so a positive value rises and a
 * negative value falls. Damage goes through takeDamage and applyDamage; updateDeath then turns
 * zero health into state 5, and offerRevive offers a revive. The flags array is shared scratch
 * state with fixed slots: 2 is the jump step, 4 the death drift step, 12 the revive timer and 49
 * the object landing marker.
 */

/**
 * Fields are package-visible or public because objects reach back into them through actor.game, as
 * updateObjects shows.
 */

    /**
     * The order of the phases matters. Clamp to level bounds, push out of objects sideways,
     * resolve airborne contact with objects and then tiles, then check for lost footing. Each
     * phase reads the hitbox again after it moves the player.
     */
    private void updateTileCollision() {
        updateHitbox();
        if (!stageCleared) {
            // The right edge uses playerWidth + 3 as the body width: scrollMaxX 500 and
            // playerWidth 20 cap posX at 477.
            if (player.posX < scrollMinX)
                player.posX = scrollMinX;
            else if (player.posX + playerWidth + 3 > scrollMaxX)
                player.posX = scrollMaxX - playerWidth - 3;
        }

        if (tileTypeMap != null && !attackLocked2) {
            updateHitbox();
            // push the player sideways out of solid objects
            if (player.hitLeft / tileSize >= 0 && player.hitRight / tileSize < mapColumnCount && player.hitTop / tileSize >= 0
                    && player.hitBottom / tileSize < mapRowCount) {
                if (movingPlatforms != null) {
                    updateHitbox();
                    for (int i = 0; i < movingPlatforms.length; i++) {
                        // Only solidType 0 objects that are active (mode >= 0) block sideways.
                        if (movingPlatforms[i].solidType == 0 && movingPlatforms[i].state >= 0 && overlapsPlatform(i)) {
                            updatePrevBodySpan();
                            // bandTop still holds the previous frame's hitTop at this point, so
                            // the vertical test uses last frame's top.
                            if (player.hitLeft <= movingPlatforms[i].hitRight && player.hitRight >= movingPlatforms[i].hitLeft
                                    && bandBottom > movingPlatforms[i].hitTop && bandTop < movingPlatforms[i].hitBottom) {
                                // Facing 0 and straddling the object's posX, or facing 1 and
                                // straddling its left edge, pushes the player to the left side.
                                // Every other case pushes the player to the right.
                                if (player.facingDir == 0 && player.hitRight >= movingPlatforms[i].posX && player.hitLeft < movingPlatforms[i].posX
                                        || player.facingDir == 1 && player.hitRight >= movingPlatforms[i].hitLeft
                                        && player.hitLeft <= movingPlatforms[i].hitLeft) {
                                    player.posX = movingPlatforms[i].hitLeft - playerWidth - 1 + bodyInsetRight;
                                } else {
                                    player.posX = movingPlatforms[i].hitRight - bodyInsetLeft;
                                }
                                updateHitbox();
                            }
                        }
                    }
                }
            }

            // landing on or bumping into objects while in the air
            updateHitbox();
            flags[49] = 0;
            if (movingPlatforms != null && playerAirborne) {
                updateHitbox();
                for (int i = 0; i < movingPlatforms.length; i++) {
                    if (movingPlatforms[i].state >= 0 && movingPlatforms[i].solidType >= 0) {
                        // A negative speed means falling, and only then can the player land on an
                        // object's top. While rising, a solidType 0 object can only be bumped from
                        // below.
                        if (jumpSpeed - flags[2] * 5 < 0) {
                            if (overlapsPlatform(i)
                                    && (prevY < movingPlatforms[i].hitTop || movingPlatforms[i].actorType <= 1 && prevY - 4 <= movingPlatforms[i].hitTop)) {
                                prevY = player.posY;
                                player.posY = movingPlatforms[i].hitTop;
                                if (pendingKey == 49 || pendingKey == 51)
                                    keyHeld = false;
                                flags[49] = 2;
                                updateHitbox();
                                // Setting i past the end stops the loop at the first object landed
                                // on; land() runs once the loop is done.
                                i = 1000;
                            }
                        } else if (movingPlatforms[i].solidType == 0 && hitsPlatformFromBelow(i, 1)) {
                            // The x position and camera go back to last frame's values, then the
                            // overlap is tested again. If it still overlaps, the contact came from
                            // below.
                            player.posX = prevX;
                            cameraX = scrolledCameraX;
                            updateHitbox();
                            if (hitsPlatformFromBelow(i, 1)) {
                                flags[2] = jumpSpeed / 5 + 1;
                                // The feet are placed 46 px below the object's bottom, and the
                                // first falling step is set so the next updateJump moves down.
                                player.posY = movingPlatforms[i].hitBottom + 45 + 1;
                                prevY = player.posY;
                                boolean wasDoubleJump = doubleJumped;
                                player.state = 3;
                                player.updateAnimation(0);
                                updateHitbox();
                            }
                            i = movingPlatforms.length;
                        }
                    }
                }
                if (flags[49] == 2) {
                    land();
                    flags[49] = 0;
                }
            }

            // landing on or bumping into solid tiles while in the air
            if (playerAirborne) {
                if (jumpSpeed - flags[2] * 5 < 0) {
                    // Rows from last frame's feet to the current feet are all scanned, so a fast
                    // fall cannot skip a thin platform. With prevY 30 and posY 50, rows 1 to 3 are
                    // checked.
                    for (int row = prevY / tileSize; row <= player.posY / tileSize; row++) {
                        for (int col = player.hitLeft / tileSize; col <= player.hitRight / tileSize; col++) {
                            // A tile counts as a landing surface if it is non-negative, the tile
                            // above it is at or below solidTileLimit, and the feet started at or
                            // above the tile's top.
                            if (row - 1 >= 0 && row < mapRowCount && tileTypeMap[col][row] >= 0
                                    && tileTypeMap[col][row - 1] <= solidTileLimit && prevY <= row * tileSize) {
                                prevY = player.posY;
                                player.posY = row * tileSize;
                                if (pendingKey == 49 || pendingKey == 51)
                                    keyHeld = false;
                                land();
                                row = 1000;
                                col = 1000;
                            }
                        }
                    }
                } else {
                    // While rising, columns are inset by 1 px and scanned from last frame's top
                    // row up to the current one. Any tile above solidTileLimit first undoes the
                    // horizontal move.
                    for (int col = (player.hitLeft + 1) / tileSize; col <= (player.hitRight - 1) / tileSize; col++) {
                        for (int row = bandTop / tileSize; row >= player.hitTop / tileSize; row--) {
                            if (col >= 0 && col < mapColumnCount && row >= 0 && row < mapRowCount && tileTypeMap[col][row] > solidTileLimit) {
                                player.posX = prevX;
                                cameraX = scrolledCameraX;
                                updateHitbox();
                                row = 1000;
                                col = 1000;
                            }
                        }
                    }
                    // Runs again with the restored hitbox. A tile still hit means a ceiling: the
                    // feet go to 46 px below that tile's bottom and the fall begins.
                    for (int col = (player.hitLeft + 1) / tileSize; col <= (player.hitRight - 1) / tileSize; col++) {
                        for (int row = bandTop / tileSize; row >= player.hitTop / tileSize; row--) {
                            if (col >= 0 && col < mapColumnCount && row >= 0 && row < mapRowCount && tileTypeMap[col][row] > solidTileLimit) {
                                prevY = player.posY;
                                player.posY = row * tileSize + tileSize + 45 + 1;
                                flags[2] = jumpSpeed / 5 + 1;
                                player.state = 3;
                                player.updateAnimation(0);
                                col = 1000;
                                row = 1000;
                            }
                        }
                    }
                }
            }

            // start falling when nothing is below the player
            updateHitbox();
            if (player.hitLeft / tileSize >= 0 && player.hitRight / tileSize < mapColumnCount && player.hitTop >= 0) {
                if (movingPlatforms != null) {
                    for (int i = 0; i < movingPlatforms.length; i++) {
                        // Standing on an object needs posY to equal its top exactly, plus a
                        // horizontal overlap of at least 1 px.
                        if (movingPlatforms[i].solidType != -1 && movingPlatforms[i].state != -1 && !playerAirborne && player.posY == movingPlatforms[i].hitTop
                                && player.hitLeft + 1 <= movingPlatforms[i].hitRight && player.hitRight >= movingPlatforms[i].hitLeft) {
                            onPlatform = true;
                        }
                    }
                }
                // noGroundFound starts true from the reset at the end of the last call. Any
                // column with a non-negative tile under the feet, with the feet exactly on a tile
                // boundary, clears it.
                if (!playerAirborne) {
                    for (int col = player.hitLeft / tileSize; col <= player.hitRight / tileSize; col++) {
                        if (col >= 0 && col < mapColumnCount && tileTypeMap[col][player.hitBottom / tileSize] >= 0
                                && player.posY == player.hitBottom / tileSize * tileSize) {
                            noGroundFound = false;
                            col = 1000;
                        }
                    }
                    // States 26 to 28 never start a fall. A fall starts at the first falling step
                    // with the previous y restored, and states 4 and 5 keep their animation.
                    if (noGroundFound && !onPlatform && (player.state < 26 || player.state > 28)) {
                        playerAirborne = true;
                        jumpType = 0;
                        flags[2] = jumpSpeed / 5 + 1;
                        player.posY = prevY;
                        if (player.state != 4 && player.state != 5) {
                            player.state = 3;
                            player.updateAnimation(0);
                        }
                    }
                }
                // Reset to the defaults the next call expects: not standing on an object, and no
                // ground until proven otherwise.
                onPlatform = false;
                noGroundFound = true;
            }
        }

        // Saved for the next call, which uses them as last frame's feet, last frame's x to revert
        // to, and last frame's top.
        prevY = player.posY;
        prevX = player.posX;
        bandTop = player.hitTop;
    }

    /**
     * Applies one frame of airborne motion. jumpType 1 or 2 also drifts sideways by
     * jumpDrift each frame.
     */
    private void updateJump() {
        if (playerAirborne) {
            if (jumpType == 1 || jumpType == 2)
                player.moveX(jumpDrift);

            // While falling, state 21 slides down 5 px per frame. States 22 and 23 hold the first
            // falling step and do not move.
            if (player.state >= 21 && player.state <= 23 && jumpSpeed - flags[2] * 5 < 0) {
                if (player.state == 21) {
                    player.posY += 5;
                    return;
                }
                flags[2] = jumpSpeed / 5 + 1;
                return;
            }

            // With flags[2] = 2 the player rises 11 px; with flags[2] = 6 the player falls 9 px.
            // States 24 and 25 sink 6 px more each frame.
            player.posY -= jumpSpeed - flags[2] * 5;
            if (player.state == 24 || player.state == 25)
                player.posY += 6;
        }
    }

    /**
     * Only a grounded player gets a new jump with 8 px drift. The state changes to 2 in either
     * case, unless the player is dead (state 5).
     */
    public final void startJump(int newJumpType) {
        if (!playerAirborne) {
            jumpType = newJumpType;
            playerAirborne = true;
            jumpDrift = 8;
        }

        if (player.state != 5)
            player.state = 2;
    }

    /**
     * Allows one mid-air jump while doubleJumped is false, and sets state 11 unless the player is
     * dead.
     */
    public final void startDoubleJump(int newJumpType) {
        if (playerAirborne && !doubleJumped) {
            jumpType = newJumpType;
            doubleJumped = true;
            jumpDrift = 8;
        }

        if (player.state != 5)
            player.state = 11;
    }

    /**
     * Advances every object by its actorType, then rebuilds its geometry and decides whether it is
     * on screen.
     */
    private void updateObjects() {
        if (movingPlatforms == null)
            return;
        updateHitbox();
        for (int i = 0; i < movingPlatforms.length; i++) {
            MovingPlatform actor = movingPlatforms[i];
            switch (actor.actorType) {
                case 0:
                    actor.stepVertical();
                    actor.updateGeometry(0);
                    break;
                case 2:
                    actor.stepHorizontal();
                    actor.updateGeometry(0);
                    break;
                case 4:
                    if (actor.travelSteps != 0)
                        actor.stepVertical();
                    actor.updateGeometry(0);
                    actor.checkCollision();
                    break;
                case 6:
                    if (actor.travelSteps != 0)
                        actor.stepHorizontal();
                    actor.updateGeometry(0);
                    actor.checkCollision();
                    break;
                // Type 8 cycles through mode 1, which counts frameCount up to travelSteps, then a
                // 12-frame pause in mode 3, then mode 2, which counts back to 0, then a pause in
                // mode 4. Collision is skipped in mode 4.
                case 8:
                    if (actor.state == 1) {
                        actor.frameCount++;
                        if (actor.frameCount >= actor.travelSteps)
                            actor.state = 3;
                    } else if (actor.state == 2) {
                        if (actor.frameCount > 0)
                            actor.frameCount--;
                        else
                            actor.state = 4;
                    } else if (actor.state >= 3) {
                        actor.speedBoost++;
                        if (actor.speedBoost >= 12) {
                            actor.speedBoost = 0;
                            if (actor.state == 3)
                                actor.state = 2;
                            else
                                actor.state = 1;
                        }
                    }
                    actor.updateGeometry(5);
                    if (actor.state != 4)
                        actor.checkCollision();
                    break;
                // Same cycle as type 8, but with 16-frame pauses.
                case 9:
                    if (actor.state == 1) {
                        actor.frameCount++;
                        if (actor.frameCount >= actor.travelSteps)
                            actor.state = 3;
                    } else if (actor.state == 2) {
                        if (actor.frameCount > 0)
                            actor.frameCount--;
                        else
                            actor.state = 4;
                    } else if (actor.state >= 3) {
                        actor.speedBoost++;
                        if (actor.speedBoost >= 16) {
                            actor.speedBoost = 0;
                            if (actor.state == 3) {
                                actor.state = 2;
                            } else {
                                actor.state = 1;
                            }
                        }
                    }
                    actor.updateGeometry(4);
                    // Hurts the player for baseAtk / 10 (10 by default) when the player touches
                    // the 10 px strip on the object's facing edge from within its height, with
                    // last frame's feet below its top.
                    if (actor.state != 4 && !actor.game.isMoving
                            && ((actor.facingDir == 0 && actor.game.player.posX + actor.game.playerWidth >= actor.posX && actor.game.player.posX <= actor.posX + 10)
                                    || (actor.facingDir == 1 && actor.game.player.posX + actor.game.playerWidth >= actor.posX + actor.height - 10
                                            && actor.game.player.posX <= actor.posX + actor.height))
                            && (actor.game.player.posY >= actor.hitTop && actor.game.player.hitTop <= actor.hitBottom && actor.game.prevY > actor.hitTop)) {
                        actor.game.takeDamage(actor.game.baseAtk / 10);
                    }
                    break;
                // Other types loop flip through 0 to 7 and frameCount through 0 to 1.
                default:
                    actor.flip++;
                    if (actor.flip >= 8)
                        actor.flip = 0;
                    actor.frameCount++;
                    if (actor.frameCount >= 2)
                        actor.frameCount = 0;
                    // For types 11 and 12, only when the object is visible and the player is
                    // grounded and not frozen.
                    if (actor.lifeState == 1 && !actor.game.playerAirborne && !actor.game.confirmOpen) {
                        if ((actor.actorType == 11
                                && actor.game.player.hitRight >= actor.posX + 27
                                && actor.game.player.hitLeft <= actor.posX + actor.height - 27)
                                || (actor.actorType == 12
                                        && actor.game.player.hitRight >= actor.posX + 10
                                        && actor.game.player.hitLeft <= actor.posX + actor.height - 10)) {
                            // Inside the span, type 11 (inset 27 px) sets checkpoint 1 and type 12
                            // (inset 10 px) sets 2. Outside it, a type clears checkpoint unless
                            // the other type set it.
                            if (actor.actorType == 11)
                                actor.game.checkpoint = 1;
                            else
                                actor.game.checkpoint = 2;
                        } else if ((actor.actorType == 11 && actor.game.checkpoint != 2)
                                || (actor.actorType == 12 && actor.game.checkpoint != 1))
                            actor.game.checkpoint = 0;
                    }
                    break;
            }
            // Visibility uses a 320 by 240 view from the camera origin and is read by the type 11
            // and 12 branch on the next frame.
            actor.updateGeometry(0);
            // objects within the 320x240 view are marked as visible
            if (actor.posX + actor.height >= actor.game.cameraX && actor.posX <= actor.game.cameraX + 320
                    && actor.posY + actor.width >= actor.game.cameraY && actor.posY <= actor.game.cameraY + 240)
                actor.lifeState = 1;
            else
                actor.lifeState = 0;
        }
    }

    /**
     * Counts one call and wraps to 0 at limit. It returns true on the wrap, so limit 8 fires every
     * eighth call.
     */
    public static boolean advanceCounter(int[] counters, int index, int limit) {
        counters[index]++;
        if (counters[index] >= limit) {
            counters[index] = 0;
            return true;
        }
        return false;
    }

    /**
     * Like advanceCounter, with the limit fixed at 96 calls.
     */
    private static boolean advanceBuffTimer(short[] counters, int index, int limit) {
        counters[index]++;
        if (counters[index] >= 96) {
            counters[index] = 0;
            return true;
        }
        return false;
    }

    /**
     * Hits are ignored while busy, already dead, or in state 26 or above. In that case currentLevel
     * equal to 68 forces health to 0.
     */
    public final void takeDamage(int damage) {
        if (stageCleared || player.health <= 0 || player.state >= 26) {
            if (currentLevel == 68)
                player.health = 0;
            return;
        }
        applyDamage(damage);
    }

    private void applyDamage(int damage) {
        // The damage number appears near the head before health is reduced.
        hud.addNumberEffect(damage, player.posX + 8, player.hitTop - 20, 2);
        player.health -= damage;
        addEnergy(2);
        // A surviving grounded player below state 15 switches to the hurt state 4, unless already
        // in 14.
        if (player.health > 0) {
            if (player.state < 15 && !playerAirborne) {
                if (player.state == 6)
                    keyHeld = false;
                if (player.state != 14)
                    player.state = 4;
            }
            isMoving = true;
            player.updateAnimation(0);
        }
    }

    /**
     * On the first frame at zero health, enters state 5 and starts a fall if grounded, with
     * flags[2] = 2 (rising 11 px). It also resets the drift index and the revive timer.
     */
    public final void updateDeath() {
        if (player.health <= 0 && !dialogOpen && !defeatPending) {
            if (player.state != 5) {
                player.state = 5;
                if (!playerAirborne) {
                    playerAirborne = true;
                    flags[2] = 2;
                }
                flags[4] = 0;
            }
            // Asks about reviving unless currentLevel is 68 or a revive already set
            // hud.challengeFinished to 2.
            if (currentLevel != 68 && (!inChallenge || (inChallenge && hud.challengeFinished != 2)))
                dialogOpen = true;
            flags[12] = 0;
            pendingKey = 0;
        }
        // Each dead frame pushes the player away from the facing direction; prevX keeps the old
        // x so collision can undo the move.
        if (player.state == 5) {
            prevX = player.posX;
            if (player.facingDir == 1)
                player.posX -= deathPushes[flags[4]];
            else
                player.posX += deathPushes[flags[4]];
            flags[4]++;
            if (flags[4] >= deathPushes.length - 1)
                flags[4] = deathPushes.length - 1;
        }
    }

    private void offerRevive() {
        // Checked every eighth frame after animation frame 4. Holding a revive item
        // (itemCounts[2][1]) shows a prompt and leaves dialogOpen set; otherwise the purchase,
        // defeat or challengeFinished path runs and the prompt is dismissed.
        if (dialogOpen && player.frameIndex >= 4 && !confirmOpen && advanceCounter(flags, 12, 8)) {
            if (itemCounts[2][1] > 0) {
                hud.showConfirm("\u662f\u5426\u4f7f\u7528\u590d\u6d3b\u836f", 0, 0);
            } else {
                if (sound.purchased[0] == 1) {
                    sound.startPurchase(4);
                } else if (!inChallenge) {
                    defeatPending = true;
                } else {
                    hud.challengeFinished = 2;
                }
                dialogOpen = false;
            }
            pendingKey = 0;
            keyHeld = false;
        }
    }

    /**
     * Once chargeHits reaches 10 + 5 * level (20 at level 2), the slot activeWeapon gets its buff.
     * Example: level 3 with bonusLevelD 2 gives 10 * 2 = 20.
     */
    private void updateCharge() {
        if (chargeHits >= 10 + 5 * weaponTiers[activeWeapon]) {
            chargeHits = 0;
            if (activeWeapon == 0) {
                atkBuffPercent = buffPercents[weaponTiers[0] - 1] * bonusLevelD;
                attackBuffActive = true;
                addProgress(7, 100, 9);
            } else if (activeWeapon == 1) {
                defBuffPercent = buffPercents[weaponTiers[1] - 1] * bonusLevelD;
                defenseBuffActive = true;
                addProgress(7, 100, 9);
            } else {
                critBuffPercent = buffPercents[weaponTiers[2] - 1] * bonusLevelD;
                critBuffActive = true;
                addProgress(7, 100, 9);
            }

            buffTimers[activeWeapon] = 0;
        }

        // Each active buff expires after 96 calls on its timer. The damage value it feeds is
        // zeroed whenever its flag is off.
        if (critBuffActive) {
            if (advanceBuffTimer(buffTimers, 0, 96)) {
                critBuffActive = false;
                critBuffPercent = 0;
            }
        } else
            critBuffPercent = 0;

        if (defenseBuffActive) {
            if (advanceBuffTimer(buffTimers, 1, 96)) {
                defenseBuffActive = false;
                defBuffPercent = 0;
            }
        } else
            defBuffPercent = 0;

        if (attackBuffActive) {
            if (advanceBuffTimer(buffTimers, 2, 96)) {
                attackBuffActive = false;
            } else
                return;
        }

        // Reached only when attackBuffActive is off or just expired, so atkBuffPercent lasts as long as
        // that buff.
        atkBuffPercent = 0;

    }

    /**
     * Rebuilds the skill totals from row activeWeapon. The totals are zeroed first, so calling
     * twice gives the same result.
     */
    public final void updateWeaponStats() {
        atkSkillBonus = 0;
        defSkillBonus = 0;
        critSkillBonus = 0;
        critDamageBonus = 0;
        damageSkillBonus = 0;
        bonusRate = 0;
        for (int i = 1; i < 7; i++) {
            if (socketSkills[activeWeapon][i] != -1)
                switch (socketSkills[activeWeapon][i]) {
                    case 1:
                    case 2:
                        bonusRate += skillValues[socketSkills[activeWeapon][i] - 1];
                        break;

                    case 3:
                    case 4:
                        critSkillBonus += skillValues[socketSkills[activeWeapon][i] - 1];
                        break;

                    case 5:
                    case 6:
                        atkSkillBonus += skillValues[socketSkills[activeWeapon][i] - 1];
                        break;

                    case 7:
                    case 8:
                        defSkillBonus += skillValues[socketSkills[activeWeapon][i] - 1];
                        break;

                    case 9:
                    case 10:
                        damageSkillBonus += skillValues[socketSkills[activeWeapon][i] - 1];
                        break;

                    case 11:
                    case 12:
                        critDamageBonus += skillValues[socketSkills[activeWeapon][i] - 1];
                        break;

                    default:
                        break;
                }
        }
    }

    /**
     * The result goes into damageTaken, with the reduction percent in damageReduction. def 200 and armor
     * 10 give 30%, so 50 damage becomes 35, and every hit does at least 1.
     */
    public final void computeDamage(int damage, int armor) {
        // reduction percentage is clamped to 0..95
        damageReduction = def / 5 - armor;
        if (damageReduction < 0) {
            damageReduction = 0;
        }
        if (damageReduction > 95) {
            damageReduction = 95;
        }
        damageTaken = (damage * (100 - damageReduction)) / 100;
        int minimumDamage = 1;
        if (damageTaken <= 0) {
            damageTaken = minimumDamage;
        }
    }

    /**
     * Works only once: later calls leave screenShaking and flags[47] alone until the shake ends.
     */
    public final void startScreenShake(int unused) {
        if (!screenShaking) {
            screenShaking = true;
            flags[47] = 2;
        }
    }

    /**
     * Tests whether the box overlaps the target rectangle enemyAttackX1 to enemyAttackX2 by enemyAttackY2 to
     * enemyAttackY1, only when isAttackBoxFlag is 4. The right edge must be strictly past enemyAttackX1.
     */
    public final boolean isInHitBox() {
        if (isAttackBoxFlag != 4) {
            return false;
        }

        if (isAttackX1 <= enemyAttackX2 && isAttackX2 > enemyAttackX1 && isAttackY2 <= enemyAttackY1 && isAttackY1 >= enemyAttackY2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The same overlap test against passed values: isAttackX1 is compared with right, isAttackX2
     * with left, isAttackY2 with bottom and isAttackY1 with top.
     */
    private boolean isInBox(int left, int right, int top, int bottom) {
        if (!(isAttackBoxFlag == 4 && isAttackX1 <= right && isAttackX2 >= left && isAttackY2 <= bottom && isAttackY1 >= top)) {
            return false;
        } else {
            return true;
        }
    }


/**
 * Advances every actor in the actors array by one frame through the single private pass
 * updateEntities, which reads and writes almost all shared state through each actor's game
 * reference. For each occupied slot the pass updates an on-screen flag, ticks short hit-lock
 * timers and loads the type's width and height into game.currentActorWidth and game.currentActorHeight. It then
 * runs the movement logic chosen by the actor's stance and mode, tests the actor against other
 * attackers and the player's attack box, and applies the actor's contact damage to the player.
 * Death handling comes last, and pushOutOfWall closes every processed actor's frame.
 */

    // Per-frame pass over all actors: visibility, state logic, movement, hits against the player and death handling.
    private void updateEntities() {
        // With no actor array there is nothing to update, so updateHitbox is not called either.
        if (actors != null) {
            // Runs once per pass, before the loop, rather than once for each actor.
            updateHitbox();
            for (int i = 0; i < actors.length; i++) {
                if (actors[i].actorType != -1) {
                    // Actors in mode 11 take no part in the update; in a boss fight they are
                    // turned into empty slots instead (see the else branch at the end of the
                    // loop).
                    if (actors[i].mode != 11) {
                        // Mark the actor as on screen (1) or off screen (2), with a wider margin for leaving than entering
                        if (actors[i].actorType == 10) {
                            // lifeState acts as a visibility flag here: 0 means never seen (the
                            // actor is skipped below), 1 on screen, 2 seen and since left. Type 10
                            // uses a 32 pixel horizontal margin both ways, and the 320 by 240
                            // added to the camera position are the right and bottom of the view.
                            if (actors[i].lifeState != 1) {
                                // Entering needs the actor within 32 pixels of the view sideways,
                                // with posY between cameraY and cameraY + 240 + 64, since posY is
                                // the actor's bottom and the test allows 64 pixels of height above
                                // it.
                                if (((actors[i].posX + actors[i].game.currentActorWidth >= actors[i].game.cameraX - 32 && actors[i].posX <= actors[i].game.cameraX + 320 + 32) &&
                                        actors[i].posY >= actors[i].game.cameraY && actors[i].posY - 64 <= actors[i].game.cameraY + 240)) {
                                    actors[i].lifeState = 1;
                                }
                            } else if (actors[i].posX + actors[i].game.currentActorWidth < actors[i].game.cameraX - 32 || actors[i].posX > actors[i].game.cameraX + 320 + 32 || actors[i].posY - 64 > actors[i].game.cameraY + 240 || actors[i].posY < actors[i].game.cameraY) {
                                actors[i].lifeState = 2;
                            }
                        } else if (actors[i].lifeState != 1) {
                            // posX + 64 is the right edge assumed for these types in the entry test.
                            int rightEdge = actors[i].posX + 64;
                            // Example with cameraX 100: the actor becomes visible once posX + 64
                            // >= 52 and posX <= 468, so a 48 pixel margin applies on both sides.
                            if (rightEdge >= actors[i].game.cameraX - 48 && actors[i].posX <= actors[i].game.cameraX + 320 + 48 && actors[i].posY >= actors[i].game.cameraY && actors[i].posY - 64 <= actors[i].game.cameraY + 240) {
                                actors[i].lifeState = 1;
                            }
                        } else if (actors[i].posX + 64 < actors[i].game.cameraX - 48 || actors[i].posX > actors[i].game.cameraX + 320 + 64 || actors[i].posY - 64 > actors[i].game.cameraY + 240 || actors[i].posY < actors[i].game.cameraY) {
                            actors[i].lifeState = 2;
                        }

                        // vars[5] is a hit lock: while it is nonzero the hit tests further down
                        // (state 99 attackers and the player's attack box) skip this actor. Value 1
                        // is released by the player's state, value 2 by a counter.
                        if (actors[i].vars[5] > 0) {
                            if (actors[i].vars[5] == 1) {
                                // Player states below 15 release the lock at once; states 15 to 25
                                // keep it, and states from 26 upward release it only on certain
                                // frames.
                                if (actors[i].game.player.state < 15) {
                                    actors[i].vars[5] = 0;
                                } else if (actors[i].game.player.state >= 26) {
                                    boolean found = false;
                                    // Only states from 26 up index tattackFrames, at state - 26, so
                                    // tattackFrames needs a row for each such state; the lock drops if
                                    // player.lastFrame equals any entry of that row.
                                    for (int j = 0; j < actors[i].game.tattackFrames[actors[i].game.player.state - 26].length; j++) {
                                        if (actors[i].game.player.lastFrame == actors[i].game.tattackFrames[actors[i].game.player.state - 26][j]) {
                                            found = true;
                                        }
                                    }
                                    if (found) {
                                        actors[i].vars[5] = 0;
                                    }
                                }
                            } else if (actors[i].vars[5] == 2) {
                                // Lock value 2 ends when advanceCounter on slot 12 with limit 5
                                // returns true.
                                if (advanceCounter(actors[i].vars, 12, 5)) {
                                    actors[i].vars[5] = 0;
                                }
                            }
                        }
                        // vars[14] is a short timer: once set to 1 it becomes 2 on the next pass
                        // and 0 on the pass after, so it stays nonzero for two passes. While
                        // nonzero it blocks hits from type 3 attackers, and a value of 1 earns the
                        // kill bonus below.
                        if (actors[i].vars[14] > 0) {
                            actors[i].vars[14]++;
                            if (actors[i].vars[14] > 2) {
                                actors[i].vars[14] = 0;
                            }
                        }

                        // Only actors that have been on screen at least once are processed; those
                        // left at 0 get no movement, hit tests, death handling or pushOutOfWall.
                        if (actors[i].lifeState > 0) {
                            if (actors[i].currentFrame != -1) {
                                // The type's width and height are read at actorType + 2, so
                                // actorWidths and actorHeights need two more entries than the
                                // highest type. All later bounds tests for this actor use
                                // currentActorWidth as its horizontal extent and currentActorHeight as its height.
                                actors[i].game.currentActorWidth = actors[i].game.actorWidths[actors[i].actorType + 2];
                                actors[i].game.currentActorHeight = actors[i].game.actorHeights[actors[i].actorType + 2];
                                // Type 11 in state 7 uses a fixed width of 46 instead of the table
                                // value.
                                if (actors[i].actorType == 11 && actors[i].state == 7) {
                                    actors[i].game.currentActorWidth = 46;
                                }
                            }
                            // moveLocked decides whether the mode logic below runs. State 6 in
                            // mode 1 locks it and clears the attack cooldown vars[2]; state 6 in
                            // other modes leaves moveLocked as it was.
                            if (actors[i].state == 6) {
                                if (actors[i].mode == 1) {
                                    actors[i].moveLocked = 1;
                                    actors[i].vars[2] = 0;
                                }
                            } else if (actors[i].state == 4 || actors[i].state == 12) {
                                // States 4 and 12 advance their animation here, which is why the
                                // general updateAnimation call after the movement code skips them.
                                actors[i].updateAnimation(2);
                                // In states 4 and 12 only mode 0 and modes 8 and up may keep
                                // moving.
                                if (actors[i].mode == 0 || actors[i].mode >= 8) {
                                    actors[i].moveLocked = 0;
                                } else {
                                    actors[i].moveLocked = 1;
                                }
                            } else {
                                actors[i].moveLocked = 0;
                            }

                            // Knockback after being hit
                            if (actors[i].knockedBack && actors[i].health > 0) {
                                // The push goes away from the player's facing side: a player with
                                // facingDir 1 moves the actor toward larger x. knockbackSteps is
                                // indexed by knockTimer 0 to 4, so it needs at least five entries.
                                if (actors[i].game.player.facingDir == 1) {
                                    actors[i].posX += actors[i].game.knockbackSteps[actors[i].knockTimer];
                                } else {
                                    actors[i].posX -= actors[i].game.knockbackSteps[actors[i].knockTimer];
                                }
                                actors[i].clampPosition();
                                // After five pushed passes knockTimer wraps back to 0 and knockedBack
                                // is cleared, which ends the knockback.
                                actors[i].knockTimer++;
                                if (actors[i].knockTimer > 4) {
                                    actors[i].knockTimer = 0;
                                    actors[i].knockedBack = false;
                                }
                            }

                            // While paused, nothing below moves. The one exception is a dead actor
                            // of type 17 or above when currentLevel is 31.
                            if (!actors[i].game.menuLocked || ((actors[i].actorType >= 17 && actors[i].health <= 0) && actors[i].game.currentLevel == 31)) {
                                // stance 0 is the grounded state where mode logic runs; stances 1
                                // to 6 are the airborne arcs handled further down.
                                if (actors[i].stance == 0) {
                                    if (actors[i].moveLocked == 0) {
                                        if (actors[i].mode != 10) {
                                            // With autoMode on, types 11 and above are driven by
                                            // updateAi instead of the mode switch. Type 10
                                            // uses its own two-mode flight logic, and all other
                                            // types use the shared mode switch.
                                            if (actors[i].game.autoMode && actors[i].actorType >= 11) {
                                                actors[i].updateAi();
                                            } else if (actors[i].actorType == 10) {
                                                switch (actors[i].mode) {
                                                    case 1:
                                                        // Type 10 waits in mode 1 until its state returns to
                                                        // 0, then calls aimAt and starts flying in mode 2.
                                                        if (actors[i].state == 0) {
                                                            actors[i].mode = 2;
                                                            actors[i].aimAt(0, 4, 1);
                                                            break;
                                                        }
                                                        break;
                                                    case 2:
                                                        // In mode 2 vars[0] and vars[1] are the per-pass x
                                                        // and y steps.
                                                        actors[i].posX += actors[i].vars[0];
                                                        actors[i].posY += actors[i].vars[1];
                                                        // A step of zero counts the same as a rightward step
                                                        // here, giving facingDir 1.
                                                        if (actors[i].vars[0] >= 0) {
                                                            actors[i].facingDir = 1;
                                                        } else {
                                                            actors[i].facingDir = 0;
                                                        }
                                                        // Flight is kept to x in [0, scrollMaxX -
                                                        // currentActorWidth] and y in [40, mapRowCount * 16
                                                        // - 3 * tileSize]; with 15 rows and 16 pixel tiles
                                                        // the lowest allowed posY is 192.
                                                        if (actors[i].posX < 0) {
                                                            actors[i].posX = 0;
                                                        } else if (actors[i].posX + actors[i].game.currentActorWidth > actors[i].game.scrollMaxX) {
                                                            actors[i].posX = actors[i].game.scrollMaxX - actors[i].game.currentActorWidth;
                                                        }
                                                        if (actors[i].posY < 40) {
                                                            actors[i].posY = 40;
                                                        } else if (actors[i].posY > (actors[i].game.mapRowCount << 4) - (3 * actors[i].game.tileSize)) {
                                                            actors[i].posY = (actors[i].game.mapRowCount << 4) - (3 * actors[i].game.tileSize);
                                                        }
                                                        // aimAt is called again each time advanceCounter on
                                                        // slot 2 with limit 12 returns true, so the flight
                                                        // path is recalculated periodically.
                                                        if (advanceCounter(actors[i].vars, 2, 12)) {
                                                            actors[i].aimAt(0, 4, 1);
                                                            break;
                                                        }
                                                        break;
                                                }
                                            } else {
                                                // checkTurn runs before the mode switch on
                                                // every pass, so a turn it makes takes effect in the
                                                // same pass.
                                                actors[i].checkTurn();
                                                switch (actors[i].mode) {
                                                    case 0:
                                                        actors[i].updateIdle();
                                                        break;
                                                    case 1:
                                                        // Types whose actionLoops entry is 1 turn toward the
                                                        // target on every mode 1 pass.
                                                        if (actors[i].game.actionLoops[actors[i].actorType] == 1) {
                                                            actors[i].checkBehind();
                                                        }
                                                        // vars[2] == 0 means the attack is ready; while it
                                                        // counts up the range test is skipped.
                                                        if (actors[i].vars[2] == 0) {
                                                            // The reach attackRanges[type] extends the actor's
                                                            // box to the left when facingDir is 0 and past its
                                                            // right edge when facingDir is 1. A zero
                                                            // actionDelays entry skips the vertical test;
                                                            // otherwise player.posY must be above posY -
                                                            // currentActorHeight - 2 and no lower than posY + bodyHeight -
                                                            // actionDelays[type].
                                                            if (((actors[i].facingDir == 0 && actors[i].game.player.hitRight >= actors[i].posX - actors[i].game.attackRanges[actors[i].actorType] && actors[i].game.player.hitLeft <= actors[i].posX + actors[i].game.currentActorWidth) || (actors[i].facingDir == 1 && actors[i].game.player.hitRight >= actors[i].posX && actors[i].game.player.hitLeft <= actors[i].posX + actors[i].game.currentActorWidth + actors[i].game.attackRanges[actors[i].actorType])) && (actors[i].game.actionDelays[actors[i].actorType] == 0 || (actors[i].game.player.posY <= actors[i].posY + actors[i].game.bodyHeight - actors[i].game.actionDelays[actors[i].actorType] && actors[i].game.player.posY > actors[i].posY - actors[i].game.currentActorHeight - 2))) {
                                                                if (actors[i].screenOnlyAttack == 1) {
                                                                    // Actors with screenOnlyAttack 1 attack only while
                                                                    // currently on screen, and, except for type 6, only
                                                                    // while they overlap the span from scrollMinX to
                                                                    // scrollMaxX.
                                                                    if (actors[i].lifeState == 1 && (actors[i].actorType == 6 || actors[i].posX <= actors[i].game.scrollMaxX && actors[i].posX + actors[i].game.currentActorWidth >= actors[i].game.scrollMinX)) {
                                                                        actors[i].chooseAction();
                                                                    }
                                                                } else {
                                                                    actors[i].chooseAction();
                                                                }
                                                            } else if (actors[i].actorType == 8 && actors[i].vars[2] == 0) {
                                                                // Type 8 has a second, longer reach from column 3 of
                                                                // row 0 of its enemyAttackAiTable entry, tested only
                                                                // when the normal range missed; its vertical window
                                                                // uses a fixed 5 instead of actionDelays.
                                                                short reach = actors[i].game.enemyAttackAiTable[actors[i].actorType][0][3];
                                                                if ((actors[i].facingDir == 0 && actors[i].game.player.hitRight >= actors[i].posX - reach && actors[i].game.player.hitLeft <= actors[i].posX + actors[i].game.currentActorWidth || actors[i].facingDir == 1 && actors[i].game.player.hitRight >= actors[i].posX && actors[i].game.player.hitLeft <= actors[i].posX + actors[i].game.currentActorWidth + reach) && actors[i].game.player.posY <= actors[i].posY + actors[i].game.bodyHeight - 5 && actors[i].game.player.posY > actors[i].posY - actors[i].game.currentActorHeight - 2) {
                                                                    // Rows 1 to 3 of the table hold a roll threshold in
                                                                    // column 0 and a mode, a vars slot and a value for
                                                                    // that slot in columns 1 to 3. With thresholds 3 and
                                                                    // 7, rolls below 3 pick row 1, rolls 3 to 6 pick row
                                                                    // 2 and anything else picks row 3, whose column 0 is
                                                                    // never read.
                                                                    actors[i].game.rollValue = actors[i].game.random(10);
                                                                    if (actors[i].game.rollValue < actors[i].game.enemyAttackAiTable[actors[i].actorType][1][0]) {
                                                                        actors[i].mode = actors[i].game.enemyAttackAiTable[actors[i].actorType][1][1];
                                                                        actors[i].vars[actors[i].game.enemyAttackAiTable[actors[i].actorType][1][2]] = actors[i].game.enemyAttackAiTable[actors[i].actorType][1][3];
                                                                    } else if (actors[i].game.rollValue < actors[i].game.enemyAttackAiTable[actors[i].actorType][2][0]) {
                                                                        actors[i].mode = actors[i].game.enemyAttackAiTable[actors[i].actorType][2][1];
                                                                        actors[i].vars[actors[i].game.enemyAttackAiTable[actors[i].actorType][2][2]] = actors[i].game.enemyAttackAiTable[actors[i].actorType][2][3];
                                                                    } else {
                                                                        actors[i].mode = actors[i].game.enemyAttackAiTable[actors[i].actorType][3][1];
                                                                        actors[i].vars[actors[i].game.enemyAttackAiTable[actors[i].actorType][3][2]] = actors[i].game.enemyAttackAiTable[actors[i].actorType][3][3];
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        // The cooldown counts up once a roll has set vars[2]
                                                        // and wraps back to ready. Starting from 1, a normal
                                                        // actor becomes ready again after five passes (the
                                                        // count goes past 5), an actor with moveType 1 after
                                                        // ten, and type 8 after seven.
                                                        if (actors[i].vars[2] > 0) {
                                                            actors[i].vars[2] = actors[i].vars[2] + 1;
                                                            if (actors[i].actorType == 8) {
                                                                if (actors[i].vars[2] > 7) {
                                                                    actors[i].vars[2] = 0;
                                                                }
                                                            } else if (actors[i].moveType == 1) {
                                                                if (actors[i].vars[2] > 10) {
                                                                    actors[i].vars[2] = 0;
                                                                }
                                                            } else if (actors[i].vars[2] > 5) {
                                                                actors[i].vars[2] = 0;
                                                            }
                                                        }
                                                        // If the mode is still 1 after the attack checks,
                                                        // the actor moves at typeWalkSpeeds[type], sliding
                                                        // when moveType is 1 and walking otherwise.
                                                        if (actors[i].mode == 1) {
                                                            if (actors[i].moveType == 1) {
                                                                actors[i].slide(actors[i].game.typeWalkSpeeds[actors[i].actorType]);
                                                                break;
                                                            } else {
                                                                actors[i].walk(actors[i].game.typeWalkSpeeds[actors[i].actorType]);
                                                                break;
                                                            }
                                                        } else if (actors[i].mode == 3) {
                                                            actors[i].state = 15;
                                                            if (actors[i].actorType == 7) {
                                                                if (actors[i].facingDir == 0) {
                                                                    // The target lies two tiles past the player on the
                                                                    // dash side and at least 48 pixels from the start.
                                                                    // Example: player.posX 200 and tileSize 16 give 168;
                                                                    // from posX 190 that is only 22 pixels away, so the
                                                                    // target becomes 142.
                                                                    actors[i].vars[0] = actors[i].game.player.posX - (2 * actors[i].game.tileSize);
                                                                    if (actors[i].vars[0] - actors[i].posX > -48) {
                                                                        actors[i].vars[0] = actors[i].posX - 48;
                                                                        break;
                                                                    }
                                                                } else {
                                                                    // On the right side the target is measured from
                                                                    // player.posX + playerWidth, and it is pushed out to
                                                                    // at least posX + 48.
                                                                    actors[i].vars[0] = (actors[i].game.player.posX + actors[i].game.playerWidth) + (2 * actors[i].game.tileSize);
                                                                    if (actors[i].vars[0] - actors[i].posX < 48) {
                                                                        actors[i].vars[0] = actors[i].posX + 48;
                                                                        break;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        break;
                                                    case 3:
                                                        actors[i].state = 15;
                                                        // dashStartX keeps the x before this pass's step, so
                                                        // the wall scans below can check every tile column
                                                        // crossed.
                                                        actors[i].dashStartX = actors[i].posX;
                                                        if (actors[i].actorType == 7) {
                                                            // Type 7 starts moving at frame 17 with 20 pixels
                                                            // per pass. It ends the dash in mode 12 once its
                                                            // left edge reaches vars[0] (facing 0) or its left
                                                            // edge passes vars[0] + width (facing 1).
                                                            if (actors[i].lastFrame >= 17) {
                                                                if (actors[i].facingDir == 0) {
                                                                    actors[i].posX -= 20;
                                                                    if (actors[i].vars[0] - actors[i].posX >= 0) {
                                                                        actors[i].state = 0;
                                                                        actors[i].mode = 12;
                                                                    }
                                                                } else {
                                                                    actors[i].posX += 20;
                                                                    if (actors[i].posX - (actors[i].vars[0] + actors[i].game.currentActorWidth) >= 0) {
                                                                        actors[i].state = 0;
                                                                        actors[i].mode = 12;
                                                                    }
                                                                }
                                                            }
                                                        } else if (actors[i].lastFrame >= 12) {
                                                            if (actors[i].facingDir == 0) {
                                                                actors[i].posX -= 24;
                                                            } else {
                                                                actors[i].posX += 24;
                                                            }
                                                        }
                                                        // The world bounds are checked first. When they
                                                        // clamp the position, type 7 records the impact in
                                                        // wallHits and the tile scans are skipped.
                                                        if (actors[i].posX < 0) {
                                                            actors[i].posX = 0;
                                                            if (actors[i].actorType == 7) {
                                                                actors[i].wallHits = 1;
                                                                break;
                                                            }
                                                        } else if (actors[i].posX + actors[i].game.currentActorWidth > actors[i].game.scrollMaxX) {
                                                            actors[i].posX = actors[i].game.scrollMaxX - actors[i].game.currentActorWidth;
                                                            if (actors[i].actorType == 7) {
                                                                actors[i].wallHits = 1;
                                                                break;
                                                            }
                                                        } else if (actors[i].facingDir == 0) {
                                                            // Stop at the first wall tile passed while dashing left
                                                            for (int tx = actors[i].dashStartX / actors[i].game.tileSize; tx > actors[i].posX / actors[i].game.tileSize; tx--) {
                                                                // A column blocks if the tile at the feet row is -1
                                                                // or the tile just above the feet is above
                                                                // solidTileLimit. Example: from dashStartX 100 to posX
                                                                // 76 with 16 pixel tiles, columns 6 and 5 are
                                                                // checked, and a wall at 5 leaves the actor at 96.
                                                                if (actors[i].game.tileTypeMap[tx][actors[i].posY / actors[i].game.tileSize] == -1 || actors[i].game.tileTypeMap[tx][(actors[i].posY - 1) / actors[i].game.tileSize] > actors[i].game.solidTileLimit) {
                                                                    actors[i].posX = (tx * actors[i].game.tileSize) + actors[i].game.tileSize;
                                                                    if (actors[i].actorType == 7) {
                                                                        actors[i].wallHits = 1;
                                                                    }
                                                                    // Setting tx to -1 ends the loop, because the loop
                                                                    // only continues while tx is greater than posX /
                                                                    // tileSize, which is never negative here.
                                                                    tx = -1;
                                                                }
                                                            }
                                                        } else {
                                                            // Stop at the first wall tile passed while dashing right
                                                            for (int tx = (actors[i].dashStartX + actors[i].game.currentActorWidth) / actors[i].game.tileSize; tx < (actors[i].posX + actors[i].game.currentActorWidth) / actors[i].game.tileSize; tx++) {
                                                                // The right edge is scanned from the old right
                                                                // edge's column up to, but not including, the new
                                                                // one, using the same blocking rule as the leftward
                                                                // scan.
                                                                if (actors[i].game.tileTypeMap[tx][actors[i].posY / actors[i].game.tileSize] == -1 || actors[i].game.tileTypeMap[tx][(actors[i].posY - 1) / actors[i].game.tileSize] > actors[i].game.solidTileLimit) {
                                                                    // The actor is placed one pixel left of the blocking
                                                                    // column, with its right edge just short of the
                                                                    // tile.
                                                                    actors[i].posX = ((tx * actors[i].game.tileSize) - actors[i].game.currentActorWidth) - 1;
                                                                    if (actors[i].actorType == 7) {
                                                                        actors[i].wallHits = 1;
                                                                    }
                                                                    // 1000 exceeds any column index, which ends the
                                                                    // loop.
                                                                    tx = 1000;
                                                                }
                                                            }
                                                        }
                                                        break;
                                                    case 4:
                                                        // The first pass of mode 4 only switches to state
                                                        // 15. Later passes spawn the projectile from
                                                        // rangedAttacks on the listed frame, and only for
                                                        // types whose rangedAttacks column 0 is 1.
                                                        if (actors[i].state == 15) {
                                                            if (actors[i].game.rangedAttacks[actors[i].actorType][0] == 1) {
                                                                if (actors[i].lastFrame == actors[i].game.rangedAttacks[actors[i].actorType][1]) {
                                                                    actors[i].game.spawnProjectile(actors[i].facingDir, actors[i], actors[i].game.rangedAttacks[actors[i].actorType][2], actors[i].damage);
                                                                }
                                                                // Type 6 also spawns a type 4 actor on frame 24, but
                                                                // only when inChallenge is set.
                                                                if (actors[i].actorType == 6 && actors[i].lastFrame == 24 && actors[i].game.inChallenge) {
                                                                    actors[i].game.spawnProjectile(actors[i].facingDir, actors[i], 4, actors[i].damage);
                                                                    break;
                                                                }
                                                            }
                                                        } else {
                                                            actors[i].state = 15;
                                                            break;
                                                        }
                                                        break;
                                                    case 5:
                                                        if (actors[i].state != 16) {
                                                            actors[i].state = 16;
                                                            break;
                                                        }
                                                        break;
                                                    case 6:
                                                        // Type 8 in state 17 starts the stance 3 leap once
                                                        // its animation has moved past frame 0.
                                                        if (actors[i].actorType == 8 && actors[i].state == 17 && actors[i].stance == 0 && actors[i].lastFrame > 0) {
                                                            actors[i].stance = 3;
                                                        }
                                                        if (actors[i].state != 17) {
                                                            actors[i].state = 17;
                                                            break;
                                                        }
                                                        break;
                                                    case 12:
                                                        // Mode 12 waits for actionSpeeds[type] (counted in
                                                        // slot 4), then returns to mode 1 with its attack
                                                        // ready.
                                                        if (advanceCounter(actors[i].vars, 4, actors[i].game.actionSpeeds[actors[i].actorType])) {
                                                            actors[i].mode = 1;
                                                            actors[i].vars[2] = 0;
                                                            break;
                                                        }
                                                        break;
                                                    case 14:
                                                        // Mode 14, set when a stance 3 leap lands, waits a
                                                        // fixed 8 counts before returning to mode 1.
                                                        if (advanceCounter(actors[i].vars, 4, 8)) {
                                                            actors[i].mode = 1;
                                                            actors[i].vars[2] = 0;
                                                            break;
                                                        }
                                                        break;
                                                }
                                            }
                                        } else if (actors[i].actorType >= 17) {
                                            actors[i].updateAi();
                                        }
                                    } else if (actors[i].actorType == 11 && actors[i].mode == 1 && actors[i].cooldown > 0) {
                                        actors[i].cooldown++;
                                        if (actors[i].cooldown > 8) {
                                            actors[i].cooldown = 0;
                                        }
                                    }
                                } else if (actors[i].stance == 1) {
                                    if (actors[i].state == 5 || actors[i].state == 12) {
                                        // The arc rises by 6 - t * 5 in states 5 and 12 and by 6 -
                                        // t * 3 otherwise, where t is stanceTimer, so negative
                                        // values make the actor fall.
                                        actors[i].posY -= 6 - actors[i].stanceTimer * 5;
                                    } else {
                                        actors[i].posY -= 6 - actors[i].stanceTimer * 3;
                                    }
                                    // Once the actor is more than launchHeight pixels above groundY it
                                    // is held at that height.
                                    if (actors[i].groundY - actors[i].posY > actors[i].launchHeight) {
                                        actors[i].posY = actors[i].groundY - actors[i].launchHeight;
                                    }
                                    // The timer cap uses the * 3 formula in both cases and stops
                                    // at t = 6, so the fastest fall is 12 pixels per pass, or 24
                                    // in states 5 and 12.
                                    if (6 - actors[i].stanceTimer * 3 >= -10) {
                                        // At t = 2 the * 3 rise is exactly 0, and the actor holds
                                        // there for six passes counted in vars[13] before t moves
                                        // on.
                                        if (6 - actors[i].stanceTimer * 3 == 0) {
                                            actors[i].vars[13]++;
                                            if (actors[i].vars[13] >= 6) {
                                                actors[i].vars[13] = 0;
                                                actors[i].stanceTimer++;
                                            }
                                        } else {
                                            actors[i].stanceTimer++;
                                        }
                                    }
                                    // Landing needs four passes at groundY (vars[13] past 3)
                                    // before the actor returns to stance 0. A living actor goes
                                    // back to state 0; from mode 8, types below 11 resume mode 1
                                    // and others take state 14.
                                    if (actors[i].posY > actors[i].groundY) {
                                        actors[i].posY = actors[i].groundY;
                                        actors[i].vars[13]++;
                                        if (actors[i].vars[13] > 3) {
                                            actors[i].vars[13] = 0;
                                            actors[i].stance = 0;
                                            actors[i].stanceTimer = 0;
                                            if (actors[i].health > 0) {
                                                actors[i].state = 0;
                                                if (actors[i].mode == 8) {
                                                    if (actors[i].actorType < 11) {
                                                        actors[i].mode = 1;
                                                    } else {
                                                        actors[i].state = 14;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    if (actors[i].stance == 2) {
                                        // A nonzero keepFrame freezes the flight until it counts
                                        // up to 6 and resets.
                                        if (actors[i].keepFrame == 0) {
                                            // With launchType 0 the actor drifts 3 pixels per
                                            // pass. Otherwise, the speed is 24 at t = 0, then 20 -
                                            // 5t with a floor of 8: 15, 10, then 8 from t = 3 on.
                                            if (actors[i].launchType == 0) {
                                                if (actors[i].facingDir == 1) {
                                                    actors[i].posX -= 3;
                                                } else {
                                                    actors[i].posX += 3;
                                                }
                                            } else {
                                                if (actors[i].stanceTimer == 0) {
                                                    actors[i].game.knockSpeed = 24;
                                                } else {
                                                    actors[i].game.knockSpeed = 20 - actors[i].stanceTimer * 5;
                                                }
                                                if (actors[i].game.knockSpeed < 8) {
                                                    actors[i].game.knockSpeed = 8;
                                                }
                                                if (actors[i].facingDir == 1) {
                                                    actors[i].posX -= actors[i].game.knockSpeed;
                                                } else {
                                                    actors[i].posX += actors[i].game.knockSpeed;
                                                }
                                            }
                                            // groundY keeps the height before this pass's step;
                                            // the landing scan below searches from it down to the
                                            // new posY.
                                            actors[i].groundY = actors[i].posY;
                                            // The timer stops once 16 - 4t is no longer above -30,
                                            // which is at t = 12. A knocked-down fall of 5 - 5t
                                            // therefore ends at 55 pixels per pass, while the
                                            // other fall ends at 32.
                                            if (actors[i].launchType > 0) {
                                                actors[i].posY -= 5 - actors[i].stanceTimer * 5;
                                            } else {
                                                actors[i].posY -= 16 - (actors[i].stanceTimer << 2);
                                            }
                                            if (actors[i].posY < 15) {
                                                actors[i].posY = 15;
                                            }
                                            if (16 - (actors[i].stanceTimer << 2) > -30) {
                                                actors[i].stanceTimer++;
                                            }
                                        } else {
                                            actors[i].keepFrame++;
                                            if (actors[i].keepFrame >= 6) {
                                                actors[i].keepFrame = 0;
                                            }
                                        }
                                    } else if (actors[i].stance == 3) {
                                        // Stance 3 spawns a type 5 actor on frame 6 of state 17,
                                        // then follows a 20 - 5t arc whose timer stops at t = 10,
                                        // so the fastest fall is 30 pixels per pass.
                                        if (actors[i].state == 17 && actors[i].lastFrame == 6) {
                                            actors[i].game.spawnProjectile(actors[i].facingDir, actors[i], 5, actors[i].damage);
                                        }
                                        actors[i].groundY = actors[i].posY;
                                        actors[i].posY -= 20 - actors[i].stanceTimer * 5;
                                        if (actors[i].posY < 15) {
                                            actors[i].posY = 15;
                                        }
                                        if (20 - actors[i].stanceTimer * 5 > -30) {
                                            actors[i].stanceTimer++;
                                        }
                                    } else if (actors[i].stance == 4) {
                                        // Stance 4 moves 8 pixels per pass sideways and follows
                                        // the same 20 - 5t arc as stance 3, both starting at frame
                                        // 2.
                                        if (actors[i].lastFrame >= 2) {
                                            if (actors[i].facingDir == 1) {
                                                actors[i].posX += 8;
                                            } else {
                                                actors[i].posX -= 8;
                                            }
                                            actors[i].groundY = actors[i].posY;
                                            actors[i].posY -= 20 - actors[i].stanceTimer * 5;
                                            if (actors[i].posY < 15) {
                                                actors[i].posY = 15;
                                            }
                                            if (20 - actors[i].stanceTimer * 5 > -30) {
                                                actors[i].stanceTimer++;
                                            }
                                        }
                                    } else if (actors[i].stance == 5) {
                                        // Stance 5 rises 40, 35 and so on down to 5 per pass. Its
                                        // timer stops at t = 8, where the rise is 0, so the actor
                                        // then hovers at the top of the arc.
                                        if (actors[i].lastFrame >= 2 || actors[i].state == 8) {
                                            if (actors[i].state == 8) {
                                                if (40 - actors[i].stanceTimer * 5 > 0) {
                                                    if (actors[i].facingDir == 1) {
                                                        actors[i].posX += 4;
                                                    } else {
                                                        actors[i].posX -= 4;
                                                    }
                                                }
                                            } else if (actors[i].facingDir == 1) {
                                                actors[i].posX += 12;
                                            } else {
                                                actors[i].posX -= 12;
                                            }
                                            actors[i].groundY = actors[i].posY;
                                            actors[i].posY -= 40 - actors[i].stanceTimer * 5;
                                            // The top clamp at 15 is skipped in state 8, so in
                                            // that state posY can go below 0.
                                            if (actors[i].state != 8 && actors[i].posY < 15) {
                                                actors[i].posY = 15;
                                            }
                                            if (40 - actors[i].stanceTimer * 5 > 0) {
                                                actors[i].stanceTimer++;
                                            }
                                        }
                                    } else if (actors[i].stance == 6) {
                                        // Stance 6 dives down at 10 + 5t pixels per pass; t stops
                                        // at 6, which caps the speed at 40.
                                        actors[i].groundY = actors[i].posY;
                                        actors[i].posY += 10 + actors[i].stanceTimer * 5;
                                        if (actors[i].stanceTimer * 5 < 30) {
                                            actors[i].stanceTimer++;
                                        }
                                    }
                                    // Every airborne stance keeps x between scrollMinX and
                                    // scrollMaxX - currentActorWidth - 1.
                                    if (actors[i].posX < actors[i].game.scrollMinX) {
                                        actors[i].posX = actors[i].game.scrollMinX;
                                    } else if (actors[i].posX + actors[i].game.currentActorWidth + 1 > actors[i].game.scrollMaxX) {
                                        actors[i].posX = (actors[i].game.scrollMaxX - actors[i].game.currentActorWidth) - 1;
                                    }
                                    if (actors[i].stance == 5) {
                                        if (actors[i].state == 7) {
                                            // For stance 5 in state 7, the columns under the actor
                                            // are checked one row above the feet; the first
                                            // non-negative tile pushes the actor out on the side
                                            // it came from.
                                            for (int tx = actors[i].posX / actors[i].game.tileSize; tx <= (actors[i].posX + actors[i].game.currentActorWidth) / actors[i].game.tileSize; tx++) {
                                                if (actors[i].game.tileTypeMap[tx][(actors[i].posY - 1) / actors[i].game.tileSize] >= 0) {
                                                    if (actors[i].facingDir == 1) {
                                                        actors[i].posX = (tx * actors[i].game.tileSize) - actors[i].game.currentActorWidth;
                                                    } else {
                                                        actors[i].posX = (tx * actors[i].game.tileSize) + actors[i].game.tileSize;
                                                    }
                                                    // The wall ends the leap only when t is 7 (35 - 5t
                                                    // is 0); the actor then drops to stance 0 in state
                                                    // 9.
                                                    if (35 - (actors[i].stanceTimer * 5) == 0) {
                                                        actors[i].stanceTimer = 0;
                                                        if (actors[i].facingDir == 1) {
                                                            actors[i].posX = (tx * actors[i].game.tileSize) - 28;
                                                        }
                                                        actors[i].state = 9;
                                                        actors[i].stance = 0;
                                                    }
                                                    tx = 1000;
                                                }
                                            }
                                        } else if (actors[i].posY < 0 && advanceCounter(actors[i].vars, 4, 11)) {
                                            actors[i].stance = 6;
                                            actors[i].posY = 0;
                                            actors[i].posX = actors[i].game.player.posX;
                                            actors[i].facingDir = actors[i].game.player.facingDir;
                                            if (actors[i].facingDir == 0 && actors[i].posX < 3 * actors[i].game.tileSize) {
                                                actors[i].posX = 3 * actors[i].game.tileSize;
                                            } else if (actors[i].facingDir == 1 && actors[i].posX + 20 > ((actors[i].game.mapColumnCount * actors[i].game.tileSize) - (3 * actors[i].game.tileSize))) {
                                                actors[i].posX = ((actors[i].game.mapColumnCount * actors[i].game.tileSize) - (3 * actors[i].game.tileSize)) - 20;
                                            }
                                            actors[i].state = 3;
                                        }
                                    } else if (actors[i].stance == 6) {
                                        // During the dive the actor stays at least one tile inside
                                        // each side edge.
                                        if (actors[i].facingDir == 0) {
                                            if (actors[i].posX < actors[i].game.tileSize) {
                                                actors[i].posX = actors[i].game.tileSize;
                                            }
                                        } else if (actors[i].facingDir == 1 && actors[i].posX + actors[i].game.currentActorWidth + 1 > actors[i].game.scrollMaxX - actors[i].game.tileSize) {
                                            actors[i].posX = ((actors[i].game.scrollMaxX - actors[i].game.tileSize) - actors[i].game.currentActorWidth) - 1;
                                        }
                                        // The dive ends on the row two tiles above the bottom of
                                        // the map, with state 17 and stance 0.
                                        if (actors[i].posY >= (actors[i].game.mapRowCount * actors[i].game.tileSize) - (2 * actors[i].game.tileSize)) {
                                            actors[i].posY = (actors[i].game.mapRowCount * actors[i].game.tileSize) - (2 * actors[i].game.tileSize);
                                            actors[i].stanceTimer = 0;
                                            actors[i].state = 17;
                                            actors[i].stance = 0;
                                        }
                                    } else if (actors[i].stance >= 2 && actors[i].isRiseFinished()) {
                                        // Land on the first floor tile crossed while falling
                                        for (int row = actors[i].groundY / actors[i].game.tileSize; row <= actors[i].posY / actors[i].game.tileSize; row++) {
                                            for (int col = actors[i].posX / actors[i].game.tileSize; col <= (actors[i].posX + actors[i].game.currentActorWidth) / actors[i].game.tileSize; col++) {
                                                if (actors[i].game.tileTypeMap[col][row] >= 0 && row - 1 >= 0 && actors[i].game.tileTypeMap[col][row - 1] < 0 && actors[i].groundY <= row * actors[i].game.tileSize) {
                                                    actors[i].posY = row * actors[i].game.tileSize;
                                                    actors[i].stanceTimer = 0;
                                                    // A landed stance 3 leap waits in mode 14 with state
                                                    // 8, and a landed stance 4 takes state 17. Setting
                                                    // both indices to 1000 leaves both loops.
                                                    if (actors[i].stance == 3) {
                                                        actors[i].mode = 14;
                                                        actors[i].state = 8;
                                                    } else if (actors[i].stance == 4) {
                                                        actors[i].state = 17;
                                                    }
                                                    actors[i].stance = 0;
                                                    row = 1000;
                                                    col = 1000;
                                                }
                                            }
                                        }
                                    }
                                    if (actors[i].state == 12) {
                                        actors[i].updateKnockback();
                                    }
                                }
                            }
                            // States 4 and 12 were already animated at the top of the update, so
                            // calling updateAnimation here as well would advance them twice.
                            if (actors[i].state != 4 && actors[i].state != 12) {
                                actors[i].updateAnimation(2);
                            }
                            // Hit tests run only for actors on screen now, while the player is
                            // alive, and never for type 18; updateHitboxes runs first so the edges
                            // the tests read are current.
                            if (actors[i].lifeState == 1 && actors[i].game.player.health > 0 && actors[i].actorType != 18) {
                                actors[i].updateHitboxes();
                                if (actors[i].game.atkBoxFlag > 1 && actors[i].state != 5) {
                                    // Attacks from projectilePool count only while projectilesActive
                                    // is above 0 and projectileHitsActors is 1. State 99 attackers hit
                                    // with strength 3, or 4 when a type 10 hits a type 17, and only
                                    // while vars[5] is 0.
                                    if (actors[i].game.projectilesActive > 0 && actors[i].game.projectileHitsActors == 1) {
                                        for (int j = 0; j < actors[i].game.projectilePool.length; j++) {
                                            if (actors[i].game.projectilePool[j].lifeState == 1) {
                                                if (actors[i].vars[5] == 0 && actors[i].game.projectilePool[j].state == 99) {
                                                    // game.hitFacing is set to the attacker's facingDir
                                                    // just before each receiveHit call.
                                                    actors[i].game.hitFacing = actors[i].game.projectilePool[j].facingDir;
                                                    if (actors[i].game.projectilePool[j].actorType != 10 || actors[i].actorType != 17) {
                                                        actors[i].receiveHit(actors[i].game.projectilePool[j].hitLeft, actors[i].game.projectilePool[j].hitRight, actors[i].game.projectilePool[j].hitTop, actors[i].game.projectilePool[j].hitBottom, 3);
                                                    } else {
                                                        actors[i].receiveHit(actors[i].game.projectilePool[j].hitLeft, actors[i].game.projectilePool[j].hitRight, actors[i].game.projectilePool[j].hitTop, actors[i].game.projectilePool[j].hitBottom, 4);
                                                    }
                                                } else if (actors[i].game.projectilePool[j].actorType == 3 && actors[i].vars[14] == 0 && actors[i].game.projectilePool[j].state < 100) {
                                                    actors[i].game.hitFacing = actors[i].game.projectilePool[j].facingDir;
                                                    actors[i].receiveHit(actors[i].game.projectilePool[j].hitLeft, actors[i].game.projectilePool[j].hitRight, actors[i].game.projectilePool[j].hitTop, actors[i].game.projectilePool[j].hitBottom, 2);
                                                }
                                            }
                                        }
                                    }
                                    // The player's attack box is applied when attackBoxFlag is 4
                                    // and the hit lock vars[5] is clear.
                                    if (actors[i].vars[5] == 0 && actors[i].game.attackBoxFlag == 4) {
                                        if (actors[i].moveType == 2) {
                                            // With moveType 2, hitFacing starts as the player's
                                            // facing but is overridden by position: 0 if the
                                            // player is right of an actor facing 1, and 1 if the
                                            // player's right edge is left of the right edge of an
                                            // actor facing 0.
                                            actors[i].game.hitFacing = actors[i].game.player.facingDir;
                                            if (actors[i].facingDir == 1) {
                                                if (actors[i].game.player.posX > actors[i].posX) {
                                                    actors[i].game.hitFacing = 0;
                                                }
                                            } else if (actors[i].game.player.hitRight < actors[i].posX + actors[i].game.currentActorWidth) {
                                                actors[i].game.hitFacing = 1;
                                            }
                                        }
                                        // The attack box is passed as left, right, then attackY2
                                        // before attackY1, matching the order used for
                                        // projectilePool attackers.
                                        actors[i].receiveHit(actors[i].game.attackX1, actors[i].game.attackX2, actors[i].game.attackY2, actors[i].game.attackY1, 0);
                                        if (actors[i].actorType == 9 && actors[i].state == 6 && actors[i].game.hurtCount > 1) {
                                            // When type 9's vars[7] is -1 and the attack box
                                            // covers the region bounded by enemyAttackX2, enemyAttackX1,
                                            // enemyAttackY1 and enemyAttackY2, setHitEffect(0) runs.
                                            // vars[9] is then set to the midpoint of the attack
                                            // box edge and the region edge on the player's facing
                                            // side, so attackX2 120 and enemyAttackX1 100 give 110.
                                            if (actors[i].vars[7] == -1 && actors[i].game.attackX1 <= actors[i].game.enemyAttackX2 && actors[i].game.attackX2 > actors[i].game.enemyAttackX1 && actors[i].game.attackY2 <= actors[i].game.enemyAttackY1 && actors[i].game.attackY1 >= actors[i].game.enemyAttackY2) {
                                                actors[i].setHitEffect(0);
                                                if (actors[i].game.player.facingDir == 0) {
                                                    actors[i].vars[9] = (actors[i].game.attackX2 + actors[i].game.enemyAttackX1) / 2;
                                                } else {
                                                    actors[i].vars[9] = (actors[i].game.attackX1 + actors[i].game.enemyAttackX2) / 2;
                                                }
                                            }
                                        }
                                    }
                                }
                                actors[i].applyRecoil();
                                if (actors[i].health > 0) {
                                    // Contact reach extends the actor's box by 1.5 tiles (24
                                    // pixels with 16 pixel tiles) toward the side the player's
                                    // facing points to. The test only runs while the player is in
                                    // state 15 or above and isHurt is not set yet.
                                    if (actors[i].game.player.state >= 15 && !actors[i].game.isHurt) {
                                        if (actors[i].game.player.facingDir == 1) {
                                            if (actors[i].game.player.hitRight >= actors[i].posX - ((actors[i].game.tileSize * 3) / 2) && actors[i].game.player.hitLeft <= actors[i].posX + actors[i].game.currentActorWidth && actors[i].game.player.hitTop <= actors[i].posY && actors[i].game.player.hitBottom >= actors[i].posY - actors[i].game.currentActorHeight) {
                                                actors[i].game.isHurt = true;
                                            }
                                        } else if (actors[i].game.player.hitLeft <= actors[i].posX + actors[i].game.currentActorWidth + ((actors[i].game.tileSize * 3) / 2) && actors[i].game.player.hitRight >= actors[i].posX && actors[i].game.player.hitTop <= actors[i].posY && actors[i].game.player.hitBottom >= actors[i].posY - actors[i].game.currentActorHeight) {
                                            actors[i].game.isHurt = true;
                                        }
                                    }
                                    // Damage needs isInHitBox to be true while hurtCount is
                                    // above 1 and isMoving is off. computeDamage runs before
                                    // takeDamage.
                                    if (!actors[i].game.isMoving && actors[i].game.hurtCount > 1 && actors[i].game.isInHitBox()) {
                                        actors[i].game.computeDamage(actors[i].damage, actors[i].level);
                                        actors[i].game.takeDamage(actors[i].game.damageTaken);
                                        if (actors[i].actorType == 7) {
                                            // This enemy may steal money or one of the player's items
                                            if (actors[i].game.random(2) == 0) {
                                                if (actors[i].game.random(2) == 1) {
                                                    actors[i].loseMoney();
                                                } else {
                                                    // stealCandidates is reused as a scratch list of candidate
                                                    // item ids, with stealCandidateCount as its length, so stealCandidates
                                                    // must be at least as long as the number of
                                                    // candidates.
                                                    actors[i].game.stealCandidateCount = 0;
                                                    for (int j = 0; j < actors[i].game.stealCandidates.length; j++) {
                                                        actors[i].game.stealCandidates[j] = -1;
                                                    }
                                                    for (int j = 0; j < actors[i].game.itemCounts.length; j++) {
                                                        // A candidate is an item with id 16 or lower, a
                                                        // positive count and an id listed in stealableItems;
                                                        // k = 100 stops at the first match, so each item
                                                        // is listed only once.
                                                        if (actors[i].game.itemCounts[j][0] <= 16 && actors[i].game.itemCounts[j][1] > 0) {
                                                            for (int k = 0; k < actors[i].game.stealableItems.length; k++) {
                                                                if (actors[i].game.itemCounts[j][0] == actors[i].game.stealableItems[k]) {
                                                                    actors[i].game.stealCandidates[actors[i].game.stealCandidateCount] = actors[i].game.itemCounts[j][0];
                                                                    actors[i].game.stealCandidateCount++;
                                                                    k = 100;
                                                                }
                                                            }
                                                        }
                                                    }
                                                    // With no item to take, money is lost instead.
                                                    if (actors[i].game.stealCandidateCount == 0) {
                                                        actors[i].loseMoney();
                                                    } else {
                                                        actors[i].game.stealPick = actors[i].game.random(actors[i].game.stealCandidateCount);
                                                        // The picked id is used directly as the itemCounts
                                                        // row index, so an item's row must sit at the index
                                                        // equal to its id in column 0; the count drops by
                                                        // one.
                                                        actors[i].game.itemCounts[actors[i].game.stealCandidates[actors[i].game.stealPick]][1] = actors[i].game.itemCounts[actors[i].game.stealCandidates[actors[i].game.stealPick]][1] - 1;
                                                        actors[i].game.hud.showTip(new StringBuffer().append(actors[i].game.hud.itemNames[actors[i].game.stealCandidates[actors[i].game.stealPick]]).append("丢失").toString(), 1);
                                                    }
                                                }
                                            }
                                            // After a type 7 hit the player is put in state 5.
                                            // flags[2] is set to 2 only on the first such hit,
                                            // flags[4] is cleared, and the death and reset steps
                                            // run.
                                            actors[i].game.player.state = 5;
                                            if (!actors[i].game.playerAirborne) {
                                                actors[i].game.playerAirborne = true;
                                                actors[i].game.flags[2] = 2;
                                            }
                                            actors[i].game.flags[4] = 0;
                                            actors[i].game.player.updateAnimation(0);
                                            actors[i].game.updateDeath();
                                            actors[i].game.land();
                                        }
                                    }
                                }
                            }
                            // Death is handled once: mode 10, set below, keeps a dead actor out of
                            // this block on later passes, and mode 11 is excluded as well.
                            if (actors[i].health <= 0 && actors[i].mode != 10 && actors[i].mode != 11) {
                                if (actors[i].game.inChallenge) {
                                    actors[i].game.hud.updateKillChallenge();
                                    actors[i].game.hud.challengeKills++;
                                }
                                // Type 14 does not die: it stays in mode 18 and state 7 until its
                                // animation reaches frame 27, then becomes type 15 with full
                                // health (bossMaxHealth) in mode 0.
                                if (actors[i].actorType == 14) {
                                    actors[i].mode = 18;
                                    actors[i].state = 7;
                                    if (actors[i].currentFrame == 27) {
                                        actors[i].actorType = 15;
                                        actors[i].state = 0;
                                        actors[i].health = actors[i].game.bossMaxHealth;
                                        actors[i].mode = 0;
                                    }
                                } else if (actors[i].actorType != 13 || (actors[i].actorType == 13 && actors[i].mode == 8 && actors[i].rage <= 0)) {
                                    actors[i].game.hud.onEnemyKilled(actors[i].actorType);
                                    // Killing with player state 26 or above, or within one pass of
                                    // a type 3 hit (vars[14] equal to 1), calls addProgress(1,
                                    // 1000, 3); player state 24 calls addProgress(2, 100, 4).
                                    if (actors[i].game.player.state >= 26 || actors[i].vars[14] == 1) {
                                        actors[i].game.addProgress(1, 1000, 3);
                                    } else if (actors[i].game.player.state == 24) {
                                        actors[i].game.addProgress(2, 100, 4);
                                    }
                                    actors[i].game.countKill();
                                    // Types 11 and 12, and with autoMode every type from 10 up
                                    // except 16, score 30 per multiplier, or 60 when flagBytes[2]
                                    // is set. All others score 2, or 6. Example: multiplier 3 with
                                    // flagBytes[2] set on type 11 adds 180 to score and passes
                                    // -180 to hud.addFloatingNumber.
                                    if ((actors[i].game.autoMode && actors[i].actorType >= 10 && actors[i].actorType != 16) || actors[i].actorType == 12 || actors[i].actorType == 11) {
                                        if (actors[i].game.flagBytes[2] == 0) {
                                            actors[i].game.expPoints += 30 * actors[i].level;
                                            actors[i].game.hud.addFloatingNumber(-(30 * actors[i].level));
                                        } else {
                                            actors[i].game.expPoints += 60 * actors[i].level;
                                            actors[i].game.hud.addFloatingNumber(-(60 * actors[i].level));
                                        }
                                    } else if (actors[i].game.flagBytes[2] == 0) {
                                        actors[i].game.expPoints += 2 * actors[i].level;
                                        actors[i].game.hud.addFloatingNumber(-(2 * actors[i].level));
                                    } else {
                                        actors[i].game.expPoints += 6 * actors[i].level;
                                        actors[i].game.hud.addFloatingNumber(-(6 * actors[i].level));
                                    }
                                    actors[i].game.clampExperience();
                                    // The dead actor gets facingDir 0 when player.posX +
                                    // playerWidth is left of its right edge, and 1 otherwise.
                                    if (actors[i].game.player.posX + actors[i].game.playerWidth < actors[i].posX + actors[i].game.currentActorWidth) {
                                        actors[i].facingDir = 0;
                                    } else {
                                        actors[i].facingDir = 1;
                                    }
                                    actors[i].mode = 10;
                                    // In a boss fight in phase 0, each kill increases segmentCounter
                                    // by one.
                                    if (actors[i].game.segmentActive && actors[i].game.phase == 0) {
                                        actors[i].game.segmentCounter++;
                                    }
                                    // An actor already in stance 2 keeps its flight. Otherwise,
                                    // types whose knockableTypes entry is 1 start a stance 2 flight
                                    // in state 12 with launchType cleared.
                                    if (actors[i].stance != 2) {
                                        if (actors[i].game.knockableTypes[actors[i].actorType] == 1) {
                                            actors[i].state = 12;
                                            actors[i].launchType = 0;
                                            actors[i].stance = 2;
                                            actors[i].stanceTimer = 0;
                                        } else if (actors[i].actorType == 17) {
                                            actors[i].game.lastIndex = 0;
                                            // A dying type 17 also sets health to 0 for the actor
                                            // at index summonerIndex, unless that actor is in mode 2;
                                            // a negative summonerIndex skips this.
                                            if (actors[i].game.summonerIndex >= 0 && actors[i].game.actors[actors[i].game.summonerIndex].mode != 2) {
                                                actors[i].game.actors[actors[i].game.summonerIndex].health = 0;
                                            }
                                            // A type 17 above the row two tiles from the bottom
                                            // falls in state 14; at or below that row it takes
                                            // state 5.
                                            if (actors[i].posY < (actors[i].game.mapRowCount * actors[i].game.tileSize) - (2 * actors[i].game.tileSize)) {
                                                actors[i].state = 14;
                                                actors[i].stanceTimer = 0;
                                            } else {
                                                actors[i].state = 5;
                                            }
                                        } else {
                                            actors[i].state = 5;
                                        }
                                    }
                                    // When currentLevel is 67 nothing is dropped and no dialog or freeze
                                    // follows. Type 16 gets summonerHealth as its new health instead
                                    // of dropping an item.
                                    if (actors[i].game.currentLevel != 67) {
                                        if (actors[i].actorType != 16) {
                                            if (!actors[i].game.inChallenge) {
                                                actors[i].game.spawnDrops(actors[i].posX, actors[i].posY, actors[i].actorType, actors[i].level);
                                            }
                                        } else {
                                            actors[i].health = actors[i].game.summonerHealth;
                                        }
                                        if (actors[i].game.autoMode && actors[i].actorType >= 11 && actors[i].actorType != 16) {
                                            if ((actors[i].game.currentLevel != 24 || actors[i].actorType != 17 || actors[i].game.story.trackedBossType == 16) && !actors[i].game.inChallenge) {
                                                // Only the matching active boss is marked in
                                                // story.counters at index actorType - 6. Boss id 16
                                                // instead sets story.counters[10], and only for a type 17
                                                // killed while currentLevel is 24, the one such kill that
                                                // passes the test above.
                                                if (actors[i].game.story.pendingReset) {
                                                    if (actors[i].game.story.trackedBossType == 16) {
                                                        if (actors[i].game.currentLevel == 24 && actors[i].actorType == 17) {
                                                            actors[i].game.story.counters[10] = 1;
                                                        }
                                                    } else if (actors[i].game.story.trackedBossType == actors[i].actorType) {
                                                        actors[i].game.story.counters[actors[i].actorType - 6] = 1;
                                                    }
                                                }
                                                actors[i].game.paused = true;
                                                // The first loader.specialLevels entry equal to
                                                // currentLevel + 1 loads its talk script through
                                                // loadTalk, only once per entry as tracked by
                                                // specialLevelDone; j = 100 ends the search.
                                                for (int j = 0; j < actors[i].game.loader.specialLevels.length; j++) {
                                                    if (actors[i].game.currentLevel + 1 == actors[i].game.loader.specialLevels[j]) {
                                                        if (actors[i].game.loader.specialLevelDone[j] == 0) {
                                                            actors[i].game.loadTalk(9, actors[i].game.loader.specialLevelParam[j]);
                                                            actors[i].game.loader.specialLevelDone[j] = 1;
                                                        }
                                                        j = 100;
                                                    }
                                                }
                                            }
                                            // blocked and stageCleared are set for every big kill
                                            // here, including the cases that skip the dialog above.
                                            actors[i].game.blocked = true;
                                            actors[i].game.stageCleared = true;
                                            if (actors[i].game.projectilesActive > 0) {
                                                for (int j = 0; j < actors[i].game.projectilePool.length; j++) {
                                                    // Visible projectilePool entries other than type 3 have
                                                    // lifeState reset to 0, which drops them out of the
                                                    // lifeState == 1 hit tests above.
                                                    if (actors[i].game.projectilePool[j].lifeState == 1 && actors[i].game.projectilePool[j].actorType != 3) {
                                                        actors[i].game.projectilePool[j].lifeState = 0;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // The dead actor's animation is advanced once more in the pass
                                    // it dies.
                                    actors[i].updateAnimation(2);
                                }
                            }
                            // Every actor that has been seen ends its frame here, whatever stance,
                            // mode or health it has.
                            actors[i].pushOutOfWall();
                        }
                    } else if (actors[i].game.segmentActive) {
                        // In a boss fight a mode 11 actor is marked as an empty slot, so it is
                        // skipped from then on.
                        actors[i].actorType = -1;
                    }
                }
            }
        }
    }

/*
 * Runs a set of short-lived projectile and effect actors for a game. spawnProjectile claims a free slot
 * of projectilePool and places it beside a source or the player. It gives the slot a type, a facing,
 * damage and, for some types, a velocity in vars. moveProjectiles then moves every active slot each
 * frame according to its type and rebuilds its hit box, while helpers test that box against the
 * player's attack box, the player, the tile map and the 320x240 camera view. A stunned actor has
 * state 99, which raises projectileHitsActors and can reverse its motion, and state 100 marks a spent
 * slot that is skipped.
 */

















    // Integer square root rounded to the nearest whole number.
    private static int isqrt(int value) {
        // Linear search: the first index whose square reaches value decides the result. A value of
        // 0 or below skips the loop and yields 0.
        for (int index = 0; index < value; index++) {
            if (index * index == value) {
                return index;
            }
            if (index * index > value) {
                // Picks the nearer of index-1 and index, taking index on a tie; value 10 stops at
                // index 4, and 16-10=6 is more than 10-9=1, so 3 is returned.
                return (index * index - value > value - (index - 1) * (index - 1)) ? (index - 1) : index;
            }
        }
        return 0;
    }

    /**
     * Returns scale*dx/sqrt(divisor), rounded and with dx's sign, by taking the root of
     * scale*scale*dx*dx/divisor; with divisor dx*dx+dy*dy it gives the x part of a speed of length
     * scale. Example dx 30, dy 40, scale 13: 169*900/2500 = 60, whose rounded root is 8.
     */
    public final int velocityX(int dx, int divisor, int scale) {
        // A zero divisor, as when the target sits on the actor, is treated as 1 so the division
        // cannot fail.
        if (divisor == 0) {
            divisor = 1;
        }

        long scaledSquare = scale * scale * dx * dx / divisor;
        // The root is taken of a non-negative value and the sign restored from dx, since squaring
        // lost it.
        return dx >= 0 ? isqrt((int)scaledSquare) : -isqrt((int)scaledSquare);
    }

    /**
     * Same computation as velocityX, used for the y part; dy 40, divisor 2500 and scale 13
     * give 169*1600/2500 = 108, rounded root 10.
     */
    public final int velocityY(int dy, int divisor, int scale) {
        if (divisor == 0) {
            divisor = 1;
        }

        long scaledSquare = scale * scale * dy * dy / divisor;
        return dy >= 0 ? isqrt((int)scaledSquare) : -isqrt((int)scaledSquare);
    }

    // Points the actor's velocity (vars[0], vars[1]) towards the player.
    private void aimAtPlayer(int index) {
        // The target sits 10 pixels right of and 15 pixels above the player's position.
        aimDx = player.posX + 10 - projectilePool[index].posX;
        aimDy = player.posY - 15 - projectilePool[index].posY;
        distSq = aimDx * aimDx + aimDy * aimDy;
        // Guards the division when the actor is exactly on the target.
        int divisor = distSq == 0 ? 1 : distSq;
        // Same scheme as velocityX with a speed of sqrt(160), about 12.6; dx 30 and dy 40
        // give 1,440,000/2500/10 = 57 and an x speed of 8, while the y line gives 102 and a y
        // speed of 10.
        long scaledSquareX = aimDx * 16 * aimDx * 100 / divisor / 10;
        projectilePool[index].vars[0] = aimDx >= 0 ? isqrt((int)scaledSquareX) : -isqrt((int)scaledSquareX);
        long scaledSquareY = aimDy * 16 * aimDy * 100 / divisor / 10;
        projectilePool[index].vars[1] = aimDy >= 0 ? isqrt((int)scaledSquareY) : -isqrt((int)scaledSquareY);
    }

    /**
     * Claims the first slot with lifeState 0 and sets it up as a projectile of the given type; if
     * every slot is busy nothing is spawned. facingDir becomes the facing: 1 places the actor to
     * the right of source moving right, anything else mirrors it to the left using source.posX +
     * currentActorWidth - width - offset, with playerWidth in place of currentActorWidth for type 3. Setting
     * index to 100 exits the loop after this slot when projectilePool holds no more than 101
     * entries.
     */
    public final void spawnProjectile(int facingDir, Effect source, int type, int damage) {
        for (int index = 0; index < projectilePool.length; index++) {
            if (projectilePool[index].lifeState != 0) {
                continue;
            }

            // Tells moveProjectiles there is work on its next pass.
            projectilesActive = 1;
            projectilePool[index].lifeState = 1;
            // Old velocity data is dropped, so only types 2 and 6 and the default case, which
            // allocate vars below, carry any.
            if (projectilePool[index].vars != null) {
                projectilePool[index].vars = null;
            }
            projectilePool[index].state = 0;
            projectilePool[index].flip = 0;
            projectilePool[index].hitDamage = 0;

            Effect spawned = projectilePool[index];
            switch (type) {
                case 0:
                    if (facingDir == 1) {
                        spawned.posX = source.posX + 40;
                        spawned.flip = 0;
                    } else {
                        // Example: with currentActorWidth 60 the actor lands at source.posX - 22,
                        // its right edge 40 pixels inside source.posX + currentActorWidth.
                        spawned.posX = source.posX + currentActorWidth - 42 - 40;
                        spawned.flip = 1;
                    }
                    spawned.posY = source.posY - 24;
                    spawned.width = 42;
                    spawned.height = 17;
                    spawned.currentFrame = 0;
                    spawned.hitDamage = damage;
                    spawned.level = source.level;
                    break;

                case 1:
                    if (facingDir == 1) {
                        spawned.posX = source.posX + 20;
                        spawned.flip = 0;
                    } else {
                        spawned.posX = source.posX + currentActorWidth - 20 - 9;
                        spawned.flip = 0;
                    }
                    spawned.posY = source.posY - 35;
                    spawned.width = 12;
                    spawned.height = 12;
                    spawned.currentFrame = 3;
                    spawned.hitDamage = damage;
                    spawned.level = source.level;
                    break;

                case 2:
                    if (facingDir == 1) {
                        spawned.posX = source.posX + 20;
                        spawned.flip = 0;
                    } else {
                        spawned.posX = source.posX + currentActorWidth - 20 - 29;
                        spawned.flip = 0;
                    }
                    spawned.posY = source.posY - 36;
                    spawned.width = 29;
                    spawned.height = 29;
                    spawned.currentFrame = 12;
                    spawned.hitDamage = damage;
                    spawned.level = source.level;
                    spawned.vars = new int[5];
                    // Starts the homing shot with a speed toward the player; vars[2] to vars[4]
                    // start at 0 and moveProjectiles re-aims it every third frame.
                    aimAtPlayer(index);
                    break;

                case 3:
                    if (facingDir == 1) {
                        spawned.posX = source.posX + 40;
                        spawned.flip = 0;
                    } else {
                        spawned.posX = source.posX + playerWidth - 40 - 103;
                        spawned.flip = 1;
                    }
                    spawned.posY = source.posY - 82;
                    spawned.width = 103;
                    spawned.height = 82;
                    spawned.currentFrame = 23;
                    // No damage is set, so hitDamage keeps the 0 written above.
                    break;

                case 4:
                    // Placed relative to the player, not the source, offset right by half of
                    // playerWidth; moveProjectiles has no case for type 4, so it neither moves it nor
                    // refreshes its hit box.
                    spawned.posX = player.posX + playerWidth / 2;
                    spawned.posY = player.posY;
                    spawned.hitDamage = damage;
                    spawned.level = source.level;
                    spawned.currentFrame = 0;
                    spawned.width = 50;
                    spawned.height = 60;
                    break;

                case 5:
                    if (facingDir == 1) {
                        spawned.posX = source.posX + 34;
                        spawned.flip = 0;
                    } else {
                        spawned.posX = source.posX + currentActorWidth - 34 - 26;
                        spawned.flip = 1;
                    }
                    spawned.posY = source.posY - 15;
                    spawned.hitDamage = damage;
                    spawned.level = source.level;
                    spawned.currentFrame = 0;
                    spawned.currentFrame = 21;
                    spawned.width = 28;
                    spawned.height = 16;
                    break;

                case 6:
                    if (source.currentFrame == 24) {
                        if (facingDir == 1) {
                            spawned.posX = source.posX + 18;
                        } else {
                            spawned.posX = source.posX + currentActorWidth - 18 - 23;
                        }
                        spawned.posY = source.posY - 54;
                    } else {
                        if (facingDir == 1) {
                            spawned.posX = source.posX + 52;
                        } else {
                            spawned.posX = source.posX + currentActorWidth - 52 - 23;
                        }
                        spawned.posY = source.posY - 42;
                    }
                    spawned.flip = 0;
                    spawned.posY = source.posY - 54;
                    spawned.width = 23;
                    spawned.height = 22;
                    spawned.currentFrame = 0;
                    // vars holds horizontal speed 5, the current vertical speed, the initial
                    // vertical speed and the phase flag that moveProjectiles uses to swing the
                    // vertical speed between plus and minus the initial value.
                    spawned.vars = new int[4];
                    spawned.vars[0] = 5;
                    // The initial vertical speed gets a random sign, so the arc starts either
                    // upward or downward.
                    if (random(2) == 0) {
                        spawned.vars[1] = 3 + random(3);
                    } else {
                        spawned.vars[1] = -3 - random(3);
                    }
                    spawned.vars[2] = spawned.vars[1];
                    spawned.hitDamage = damage;
                    spawned.level = source.level;
                    break;

                case 7:
                    // Centred on the player, since half of the 62-pixel width is 31; with tileSize
                    // 16 the top is cameraY + 208. Like type 4 it is not moved by moveProjectiles.
                    spawned.posX = player.posX + playerWidth / 2 - 31;
                    spawned.posY = cameraY + 240 - (tileSize * 2);
                    spawned.flip = 6;
                    spawned.width = 62;
                    spawned.height = 288;
                    spawned.currentFrame = 0;
                    spawned.hitDamage = damage;
                    spawned.level = source.level;
                    break;

                case 8:
                    if (facingDir == 1) {
                        spawned.posX = source.posX + 15;
                        spawned.flip = 0;
                    } else {
                        spawned.posX = source.posX + currentActorWidth - 15 - 67;
                        spawned.flip = 1;
                    }
                    spawned.posY = source.posY - 67;
                    spawned.width = 67;
                    spawned.height = 70;
                    spawned.currentFrame = 24;
                    spawned.hitDamage = damage;
                    spawned.level = source.level;
                    break;

                default:
                    if (facingDir == 1) {
                        spawned.posX = source.posX + 21;
                        spawned.flip = 0;
                    } else {
                        spawned.posX = source.posX - 36;
                        spawned.flip = 0;
                    }
                    spawned.posY = source.posY - 22;
                    spawned.width = 36;
                    spawned.height = 24;
                    // Type 9 and every other unmatched type share this setup; only the frame
                    // differs.
                    if (type == 9) {
                        spawned.currentFrame = 27;
                    } else {
                        spawned.currentFrame = 29;
                    }
                    spawned.vars = new int[5];
                    // Aims from the actor's x + 16 toward a point 10 right of and 30 above the
                    // player at speed 13; moveProjectiles only negates this velocity when the actor
                    // is stunned.
                    aimDx = player.posX + 10 - (projectilePool[index].posX + 16);
                    aimDy = player.posY - 30 - projectilePool[index].posY;
                    distSq = aimDx * aimDx + aimDy * aimDy;
                    projectilePool[index].vars[0] = velocityX(aimDx, distSq, 13);
                    projectilePool[index].vars[1] = velocityY(aimDy, distSq, 13);
                    spawned.hitDamage = damage;
                    spawned.level = source.level;
                    break;
            }

            // facing drives nudgeActor, the hit box helpers, hitsWall and offScreen: 0 means left
            // and 1 means right.
            spawned.facingDir = facingDir;
            spawned.actorType = type;
            index = 100;
        }
    }

    /**
     * Moves by value pixels: direction 0 left, 1 right, 2 up; any other direction leaves the actor
     * in place.
     */
    private static void nudgeActor(Effect effect, int direction, int value) {
        switch (direction) {
            case 0:
                effect.posX -= value;
                break;
            case 1:
                effect.posX += value;
                break;
            case 2:
                effect.posY -= value;
                break;
        }
    }

    private static void offsetActor(Effect effect, int dx, int dy) {
        effect.posX += dx;
        effect.posY += dy;
    }

    /**
     * Advances every active slot by one frame according to its type, then rebuilds its hit box
     * from the new position. projectilesActive is cleared first and set again by any active slot, so
     * after a pass that finds none, the early return skips later passes until spawnProjectile sets it.
     * Slots with state 100 or more still count as active but are not moved, and state 99 raises
     * projectileHitsActors.
     */
    private void moveProjectiles() {
        if (projectilesActive == 0) {
            return;
        }

        projectilesActive = 0;
        for (int index = 0; index < projectilePool.length; index++) {
            if (projectilePool[index].lifeState != 1) {
                continue;
            }

            projectilesActive = 1;
            if (projectilePool[index].state >= 100) {
                continue;
            }
            if (projectilePool[index].state == 99) {
                projectileHitsActors = 1;
            }

            switch (projectilePool[index].actorType) {
                case 0:
                    nudgeActor(projectilePool[index], projectilePool[index].facingDir, 14);
                    setHitBoxByDirection(index, 24, 1, 1);
                    break;

                case 1:
                    nudgeActor(projectilePool[index], projectilePool[index].facingDir, 13);
                    setHitBox(index, 0, 0);
                    break;

                case 2:
                    // vars[2] counts 0 to 11, so the re-aim below runs on counts 0, 3, 6 and 9.
                    projectilePool[index].vars[2]++;
                    if (projectilePool[index].vars[2] >= 12) {
                        projectilePool[index].vars[2] = 0;
                    }
                    if (projectilePool[index].vars[2] % 3 == 0) {
                        projectilePool[index].vars[3] = projectilePool[index].vars[0];
                        projectilePool[index].vars[4] = projectilePool[index].vars[1];
                        aimAtPlayer(index);
                        aimTurnX = projectilePool[index].vars[0] - projectilePool[index].vars[3];
                        aimTurnY = projectilePool[index].vars[1] - projectilePool[index].vars[4];
                        // The turn rate is limited: each axis moves at most 1 toward the new aim,
                        // so an old speed (8,10) and a new aim (5,12) give (7,11).
                        if (aimTurnX > 0) {
                            projectilePool[index].vars[0] = projectilePool[index].vars[3] + 1;
                        } else if (aimTurnX < 0) {
                            projectilePool[index].vars[0] = projectilePool[index].vars[3] - 1;
                        }
                        if (aimTurnY > 0) {
                            projectilePool[index].vars[1] = projectilePool[index].vars[4] + 1;
                        } else if (aimTurnY < 0) {
                            projectilePool[index].vars[1] = projectilePool[index].vars[4] - 1;
                        }
                    }
                    offsetActor(projectilePool[index], projectilePool[index].vars[0], projectilePool[index].vars[1]);
                    setHitBox(index, 1, 1);
                    break;

                case 3:
                    // Type 3 raises projectileHitsActors on every frame it moves.
                    projectileHitsActors = 1;
                    if (projectilePool[index].facingDir == 0) {
                        projectilePool[index].posX -= 15;
                        // Both calls yield the same box, x+44 to x+width-2, because the helper
                        // swaps its insets by facing.
                        setHitBoxByDirection(index, 2, 44, 0);
                    } else {
                        projectilePool[index].posX += 15;
                        setHitBoxByDirection(index, 44, 2, 0);
                    }
                    break;

                case 5:
                    if (projectilePool[index].facingDir == 0) {
                        projectilePool[index].posX -= 15;
                    } else {
                        projectilePool[index].posX += 15;
                    }
                    if (projectilePool[index].state != 99) {
                        // Falls 5 pixels a frame until stunned.
                        projectilePool[index].posY += 5;
                    }
                    setHitBox(index, 1, 1);
                    break;

                case 6:
                    if (projectilePool[index].facingDir == 0) {
                        projectilePool[index].posX -= projectilePool[index].vars[0];
                    } else {
                        projectilePool[index].posX += projectilePool[index].vars[0];
                    }
                    // vars[1] is the upward speed; it changes by 2 each frame, and the phase flag
                    // vars[3] flips when it reaches the opposite of vars[2] and again when it
                    // returns, so the actor bobs. With vars[2] at 4 the speed runs 4, 2, 0, -2,
                    // -4, then -2, 0, 2, 4.
                    projectilePool[index].posY -= projectilePool[index].vars[1];
                    if (projectilePool[index].vars[3] == 0) {
                        if (projectilePool[index].vars[2] > 0) {
                            projectilePool[index].vars[1] -= 2;
                            if (projectilePool[index].vars[1] <= -projectilePool[index].vars[2]) {
                                projectilePool[index].vars[3] = 1;
                            }
                        } else {
                            projectilePool[index].vars[1] += 2;
                            if (projectilePool[index].vars[1] >= -projectilePool[index].vars[2]) {
                                projectilePool[index].vars[3] = 1;
                            }
                        }
                    } else if (projectilePool[index].vars[2] > 0) {
                        projectilePool[index].vars[1] += 2;
                        if (projectilePool[index].vars[1] >= projectilePool[index].vars[2]) {
                            projectilePool[index].vars[3] = 0;
                        }
                    } else {
                        projectilePool[index].vars[1] -= 2;
                        if (projectilePool[index].vars[1] <= projectilePool[index].vars[2]) {
                            projectilePool[index].vars[3] = 0;
                        }
                    }
                    setHitBox(index, 1, 1);
                    break;

                case 8:
                    nudgeActor(projectilePool[index], projectilePool[index].facingDir, 10);
                    setHitBox(index, 7, 11);
                    break;

                case 9:
                case 10:
                    // A stunned type 9 or 10 runs back along its own path.
                    if (projectilePool[index].state != 99) {
                        offsetActor(projectilePool[index], projectilePool[index].vars[0], projectilePool[index].vars[1]);
                    } else {
                        offsetActor(projectilePool[index], -projectilePool[index].vars[0], -projectilePool[index].vars[1]);
                    }
                    setHitBox(index, 5, 3);
                    break;
            }
        }
    }

    /**
     * Shrinks the sprite box by the same inset on both sides of each axis.
     */
    private void setHitBox(int index, int xInset, int yInset) {
        projectilePool[index].hitLeft = projectilePool[index].posX + xInset;
        projectilePool[index].hitRight = projectilePool[index].posX + projectilePool[index].width - xInset;
        projectilePool[index].hitTop = projectilePool[index].posY + yInset;
        projectilePool[index].hitBottom = projectilePool[index].posY + projectilePool[index].height - yInset;
    }

    /**
     * Facing 0 applies leftInset to the left edge and rightInset to the right, and facing 1 swaps
     * them, so type 0's (24, 1, 1) gives x+1 to x+width-24 moving left and x+24 to x+width-1
     * moving right. Other facings leave the box unchanged.
     */
    private void setHitBoxByDirection(int index, int rightInset, int leftInset, int verticalInset) {
        switch (projectilePool[index].facingDir) {
            case 0:
                projectilePool[index].hitLeft = projectilePool[index].posX + leftInset;
                projectilePool[index].hitRight = projectilePool[index].posX + projectilePool[index].width - rightInset;
                projectilePool[index].hitTop = projectilePool[index].posY + verticalInset;
                projectilePool[index].hitBottom = projectilePool[index].posY + projectilePool[index].height - verticalInset;
                break;

            case 1:
                projectilePool[index].hitLeft = projectilePool[index].posX + rightInset;
                projectilePool[index].hitRight = projectilePool[index].posX + projectilePool[index].width - leftInset;
                projectilePool[index].hitTop = projectilePool[index].posY + verticalInset;
                projectilePool[index].hitBottom = projectilePool[index].posY + projectilePool[index].height - verticalInset;
                break;
        }
    }

    /**
     * Tests the player's attack box against the actor's hit box, only while player.state is 15 to
     * 23 and attackBoxFlag is 4. For a left-moving actor the player's right edge must be at most
     * guard pixels past the actor's left edge and the attack must reach that edge; facing 1 mirrors
     * this, and other facings need plain overlap with the vertical bounds shrunk by guard.
     */
    private boolean isHitByPlayerAttack(Effect actor, int guard) {
        if (player.state < 15 || player.state > 23 || attackBoxFlag != 4) {
            return false;
        }

        switch (actor.facingDir) {
            case 0:
                return player.hitRight <= actor.hitLeft + guard && attackX2 >= actor.hitLeft && attackY2 <= actor.hitBottom && attackY1 >= actor.hitTop;
            case 1:
                return attackX1 <= actor.hitRight && player.hitLeft >= actor.hitRight - guard && attackY2 <= actor.hitBottom && attackY1 >= actor.hitTop;
            default:
                return attackX1 <= actor.hitRight && attackX2 >= actor.hitLeft && attackY2 <= actor.hitBottom - guard && attackY1 >= actor.hitTop + guard;
        }
    }

    /**
     * Marks the actor as stunned with state 99, which moveProjectiles turns into projectileHitsActors and,
     * for types 9 and 10, reversed motion. The first stun records its position. Type 10 keeps its
     * sprite; others switch to frame 22 and width 33 and reverse facing, with flip matching the
     * new direction, so facing-driven types head back the other way.
     */
    private void stunActor(Effect actor) {
        if (!attackLocked) {
            attackLocked = true;
            effectOriginX = actor.posX;
            effectOriginY = actor.posY;
        }

        actor.state = 99;
        if (actor.actorType == 10) {
            return;
        }

        actor.currentFrame = 22;
        actor.width = 33;
        if (actor.facingDir == 0) {
            actor.facingDir = 1;
            actor.flip = 0;
        } else if (actor.facingDir == 1) {
            actor.facingDir = 0;
            actor.flip = 1;
        }
    }

    /**
     * When isInBox accepts the actor's hit box, passes the actor's hitDamage and level to
     * computeDamage. Types 0, 2 and 6 are spent by setting state 100, which moveProjectiles skips; a
     * type 2 in autoMode sets statusEffect to 2, and a type 6 clears flags[28] and sets statusEffect to 1. Every
     * type except 6 also calls takeDamage with damageTaken.
     */
    private void onPlayerTouch(Effect actor) {
        if (isInBox(actor.hitLeft, actor.hitRight, actor.hitTop, actor.hitBottom)) {
            computeDamage(actor.hitDamage, actor.level);
            if (actor.actorType == 0 || actor.actorType == 2 || actor.actorType == 6) {
                actor.state = 100;
                if (actor.actorType == 2 && autoMode) {
                    statusEffect = 2;
                } else if (actor.actorType == 6) {
                    flags[28] = 0;
                    statusEffect = 1;
                }
            }
            if (actor.actorType != 6) {
                takeDamage(damageTaken);
            }
        }
    }

    /**
     * Checks one tile near the actor for a value above solidTileLimit. Facing 0 uses the left edge
     * and facing 1 the right, at row (y + offsetY)/tileSize, and only when that row is below
     * mapRowCount. Facing 2 uses the top-left corner, and facing 3 uses the bottom edge 4 pixels in.
     * Example: left 37, y+offsetY 50 and tileSize 16 read tileTypeMap[2][3].
     */
    private boolean hitsWall(Effect actor, int offsetY) {
        switch (actor.facingDir) {
            case 0:
                if ((actor.posY + offsetY) / tileSize < mapRowCount
                        && tileTypeMap[actor.hitLeft / tileSize][(actor.posY + offsetY) / tileSize] > solidTileLimit) {
                    return true;
                }
                break;
            case 1:
                if ((actor.posY + offsetY) / tileSize < mapRowCount
                        && tileTypeMap[actor.hitRight / tileSize][(actor.posY + offsetY) / tileSize] > solidTileLimit) {
                    return true;
                }
                break;
            case 2:
                if (tileTypeMap[actor.posX / tileSize][actor.posY / tileSize] > solidTileLimit) {
                    return true;
                }
                break;
            case 3:
                if (tileTypeMap[(actor.posX + 4) / tileSize][actor.hitBottom / tileSize] > solidTileLimit) {
                    return true;
                }
                break;
        }

        return false;
    }

    /**
     * Reports whether the actor has left the 320x240 view through the side it is moving toward;
     * margin only widens the left-side test, and other facings never count as off screen.
     */
    private boolean offScreen(Effect actor, int margin) {
        switch (actor.facingDir) {
            case 0:
                return actor.posX + margin < cameraX;
            case 1:
                return actor.posX > cameraX + 320;
            case 2:
                return actor.hitBottom < cameraY;
            case 3:
                return actor.posY > cameraY + 240;
            default:
                return false;
        }
    }

/*
 * Holds the play state of a scrolling level and advances its projectiles and item drops one tick
 * at a time. updateProjectile branches on projectile type. Most types animate, move, and are
 * parked at y = 10000 once they leave the camera view or the arena. The explosion, impact and
 * slash types instead build a hit rectangle from per-frame hitbox tables and pass it to
 * checkProjectileHit. spawnDrops rolls a category and then an item id into the shared dropId
 * field, and createDrop stores that id in a free slot of drops; updateDrops later makes each drop
 * fall, be collected, expire, or, for trigger types 41 and 42, start an arena event.
 */


    /**
     * A projectile is retired by moving it to y = 10000. A state of 100 or more marks a short
     * impact phase that counts up and then resets the state to 0. Types 4, 6 and 7 test damage
     * here through the hit rectangle; the others do not.
     */
    private void updateProjectile(Effect projectile) {
        switch (projectile.actorType) {
            case 0:
            case 1:
                if (projectile.state < 100) {
                    if (projectile.actorType == 0) {
                        projectile.currentFrame++;
                        if (projectile.currentFrame > 2) {
                            projectile.currentFrame = 0;
                        }
                    }
                    // When a type 1 projectile meets the player, it enters the impact phase and is
                    // pushed to at least 5 px beyond the player's right or left edge, depending on
                    // player.facingDir.
                    if (projectile.actorType == 1 && isHitByPlayerAttack(projectile, 1)) {
                        projectile.state = 100;
                        if (player.facingDir == 1) {
                            if (projectile.posX < player.hitRight + 5) {
                                projectile.posX = player.hitRight + 5;
                            }
                        } else if (projectile.posX > player.hitLeft - 5) {
                            projectile.posX = player.hitLeft - 5;
                        }
                    } else if (!canJump) {
                        onPlayerTouch(projectile);
                    }
                    // Parked when more than 40 px off screen. Tiles are tested only while both
                    // edge columns lie inside the map and y is positive.
                    if (offScreen(projectile, 40)) {
                        projectile.posY = 10000;
                    } else if (projectile.hitLeft / tileSize >= 0 && projectile.hitRight / tileSize < mapColumnCount && projectile.posY > 0
                            && hitsWall(projectile, 0)) {
                        if (projectile.state < 100) {
                            projectile.state = 100;
                        }
                        if (projectile.facingDir == 1) {
                            // Snaps the projectile against the tile it hit. For example, with
                            // tileSize 16 and right = 70, x becomes 64 - 18 + 3 = 49. For
                            // direction 0 with x = 37, x becomes 32 + 16 - 3 = 45.
                            projectile.posX = projectile.hitRight / tileSize * tileSize - 18 + 3;
                        } else if (projectile.facingDir == 0) {
                            projectile.posX = projectile.posX / tileSize * tileSize + tileSize - 3;
                        } else {
                            projectile.posY = projectile.posY / tileSize * tileSize + tileSize - 3;
                        }
                    }
                }
                // The impact phase shows states 101 to 103. On the tick that reaches 104, the
                // state resets to 0 and the projectile is parked.
                if (projectile.state >= 100) {
                    projectile.state++;
                    if (projectile.state > 103) {
                        projectile.state = 0;
                        projectile.posY = 10000;
                        return;
                    }
                }
                break;
            case 2:
                if (projectile.state < 100) {
                    // Type 2 loops its frames from 12 to 15.
                    projectile.currentFrame++;
                    if (projectile.currentFrame > 15) {
                        projectile.currentFrame = 12;
                    }
                    if (!canJump) {
                        onPlayerTouch(projectile);
                    }
                    int width = 29;
                    // Parked once the 29 px body is left of, right of, or above the 320 px wide
                    // view, or below the view's bottom minus 20 px.
                    if ((projectile.posX + 29 < this.cameraX ? 1
                            : projectile.posX > this.cameraX + 320 ? 1
                            : projectile.hitBottom < this.cameraY ? 1
                            : projectile.posY > this.cameraY + 240 - 20 ? 1 : 0) != 0) {
                        projectile.posY = 10000;
                    }
                }
                if (projectile.state >= 100) {
                    projectile.state++;
                    // Type 2's impact phase runs to state 106 before the projectile is parked.
                    if (projectile.state > 106) {
                        projectile.state = 0;
                        projectile.posY = 10000;
                        return;
                    }
                }
                break;
            case 3:
                // Type 3 is neither moved nor animated here, only culled. Direction 1 uses the
                // view's right edge; any other direction is culled once x + 103 lies left of
                // cameraX.
                if (projectile.facingDir == 1) {
                    if (projectile.posX > cameraX + 320) {
                        projectile.posY = 10000;
                        return;
                    }
                    break;
                }
                if (projectile.posX + 103 < cameraX) {
                    projectile.posY = 10000;
                    return;
                }
                break;
            case 4:
                if (projectile.state < 100) {
                    // flip counts ticks. When flip - 1 runs past explosionFrameOrder, the explosion
                    // is parked and its state set to 100.
                    projectile.flip++;
                    if (projectile.flip - 1 < explosionFrameOrder.length) {
                        projectile.currentFrame = explosionFrameOrder[projectile.flip - 1];
                        if (projectile.flip == 13) {
                            playSound(2);
                        }
                        if (txClick[projectile.currentFrame].length > 1) {
                            this.hitLeft = projectile.posX + this.txClick[projectile.currentFrame][0];
                            this.hitRight = projectile.posX + this.txClick[projectile.currentFrame][2];
                            this.hitTop = projectile.posY + this.txClick[projectile.currentFrame][1];
                            this.hitBottom = projectile.posY + this.txClick[projectile.currentFrame][3];
                        } else {
                            this.hitLeft = 0;
                            this.hitRight = 0;
                            this.hitTop = 10000;
                            this.hitBottom = 10000;
                        }
                        checkProjectileHit(projectile);
                        return;
                    }
                    projectile.posY = 10000;
                    projectile.state = 100;
                    return;
                }
                break;
            case 5:
                if (projectile.state < 100) {
                    // At state 99, type 5 neither moves nor tracks the player, but it is still
                    // checked against the screen and tiles.
                    if (projectile.state < 99) {
                        if (isHitByPlayerAttack(projectile, 4)) {
                            stunActor(projectile);
                        } else if (!canJump) {
                            onPlayerTouch(projectile);
                        }
                    }
                    // Unlike types 0 and 1, the tile test here uses margin 25, hitsWall parameter
                    // 12, and has no y > 0 guard.
                    if (offScreen(projectile, 25)) {
                        projectile.posY = 10000;
                    } else if (projectile.hitLeft / tileSize >= 0 && projectile.hitRight / tileSize < mapColumnCount
                            && hitsWall(projectile, 12)) {
                        if (projectile.state < 100) {
                            projectile.state = 100;
                        }
                        if (projectile.facingDir == 1) {
                            // The snap offsets differ from types 0 and 1, and no vertical snap is
                            // made. For example, right = 70 gives x = 64 - 24 = 40.
                            projectile.posX = projectile.hitRight / tileSize * tileSize - 24;
                        } else if (projectile.facingDir == 0) {
                            projectile.posX = projectile.posX / tileSize * tileSize + tileSize - 1;
                        }
                    }
                }
                if (projectile.state >= 100) {
                    projectile.state++;
                    if (projectile.state > 103) {
                        projectile.state = 0;
                        projectile.posY = 10000;
                        return;
                    }
                }
                break;
            case 6:
                if (projectile.state < 100) {
                    // Type 6 cycles frames 0 to 3 and touches the player even while canJump is set.
                    // It is culled only horizontally against the arena, and only for directions 0
                    // and 1.
                    projectile.currentFrame++;
                    if (projectile.currentFrame > 3) {
                        projectile.currentFrame = 0;
                    }
                    onPlayerTouch(projectile);
                    int width = 24;
                    int offScreen;
                    switch (projectile.facingDir) {
                        case 0:
                            if (projectile.posX + 24 < this.scrollMinX) {
                                offScreen = 1;
                                break;
                            }
                            offScreen = 0;
                            break;
                        case 1:
                            if (projectile.posX > this.scrollMaxX) {
                                offScreen = 1;
                                break;
                            }
                            offScreen = 0;
                            break;
                        default:
                            offScreen = 0;
                            break;
                    }
                    if (offScreen != 0) {
                        projectile.posY = 10000;
                    }
                }
                if (projectile.state >= 100) {
                    projectile.state++;
                    if (projectile.state > 104) {
                        projectile.state = 0;
                        projectile.posY = 10000;
                        return;
                    }
                    // Here state is 101 to 104, so moneyCount2 is 0 to 3. That range matches the
                    // four rows of hitBoxes.
                    moneyCount2 = projectile.state - 101;
                    if (this.hitBoxes[this.moneyCount2].length > 1) {
                        this.hitLeft = projectile.posX + projectile.width / 2 + this.hitBoxes[this.moneyCount2][0];
                        this.hitRight = projectile.posX + projectile.width / 2 + this.hitBoxes[this.moneyCount2][2];
                        this.hitTop = projectile.posY + projectile.height / 2 + this.hitBoxes[this.moneyCount2][1];
                        this.hitBottom = projectile.posY + projectile.height / 2 + this.hitBoxes[this.moneyCount2][3];
                    } else {
                        this.hitLeft = 0;
                        this.hitRight = 0;
                        this.hitTop = 10000;
                        this.hitBottom = 10000;
                    }
                    checkProjectileHit(projectile);
                    return;
                }
                break;
            case 7:
                {
                    // The step is read before frame is incremented, so the first call uses entry
                    // 0. On the 13th call, frame reaches 13 and the projectile is parked before a
                    // hit test, so the last entry is read but never tested.
                    projectile.flip = slashFrames[projectile.currentFrame];
                    projectile.currentFrame++;
                    if (projectile.currentFrame > slashFrames.length - 1) {
                        projectile.posY = 10000;
                        return;
                    }
                    if (slashHitboxes[projectile.flip].length > 1) {
                        this.hitLeft = projectile.posX + this.slashHitboxes[projectile.flip][0];
                        this.hitRight = projectile.posX + this.slashHitboxes[projectile.flip][2];
                        this.hitTop = projectile.posY + this.slashHitboxes[projectile.flip][1];
                        this.hitBottom = projectile.posY + this.slashHitboxes[projectile.flip][3];
                    } else {
                        this.hitLeft = 0;
                        this.hitRight = 0;
                        this.hitTop = 10000;
                        this.hitBottom = 10000;
                    }
                    checkProjectileHit(projectile);
                    return;
                }
            case 8:
                // Type 8 loops its frames from 24 to 26 and is parked once more than 67 px off
                // screen.
                projectile.currentFrame++;
                if (projectile.currentFrame > 26) {
                    projectile.currentFrame = 24;
                }
                if (!canJump) {
                    onPlayerTouch(projectile);
                }
                if (offScreen(projectile, 67)) {
                    projectile.posY = 10000;
                    return;
                }
                break;
            default:
                {
                    // Type 9 loops frames 27 to 28, and higher types loop 29 to 30. State 99 holds
                    // the projectile in place. Type 10 is stunned once isHitByPlayerAttack with
                    // guard 4 succeeds.
                    projectile.currentFrame++;
                    if (projectile.actorType == 9) {
                        if (projectile.currentFrame > 28) {
                            projectile.currentFrame = 27;
                        }
                    } else if (projectile.currentFrame > 30) {
                        projectile.currentFrame = 29;
                    }
                    if (projectile.state != 99) {
                        if (projectile.actorType == 10 && isHitByPlayerAttack(projectile, 4)) {
                            stunActor(projectile);
                        } else if (!canJump) {
                            onPlayerTouch(projectile);
                        }
                    }
                    int width = 38;
                    // The 38 px wide body is culled horizontally by the arena bounds and
                    // vertically by the camera view.
                    if ((projectile.posX + 38 < this.scrollMinX ? 1
                            : projectile.posX > this.scrollMaxX ? 1
                            : projectile.hitBottom < this.cameraY ? 1
                            : projectile.posY > this.cameraY + 240 - 20 ? 1 : 0) != 0) {
                        projectile.posY = 10000;
                    }
                    break;
                }
        }
    }

    private void checkProjectileHit(Effect projectile) {
        // Reads the rectangle that the calling update case has just written, so that case must set
        // it first.
        if (!canJump && isInBox(hitLeft, hitRight, hitTop, hitBottom)) {
            computeDamage(projectile.hitDamage, projectile.level);
            takeDamage(damageTaken);
        }
    }

    /**
     * Awards an item immediately, using the same two-roll scheme as spawnDrops but with the bonus
     * tables. Category 2 is halved into category 0. updateDrops calls this twice when a type 39
     * drop is collected.
     */
    private void grantRandomItem(int source) {
        dropId = random(10);
        for (int index = 0; index < bonusCategoryRolls.length; index++) {
            if (dropId < bonusCategoryRolls[index][0]) {
                rebirthCount2 = bonusCategoryRolls[index][1];
                if (rebirthCount2 == 2 && random(2) == 0) {
                    rebirthCount2 = 0;
                }
                // Setting the index to 100 ends the loop at the first matching row.
                index = 100;
            }
        }
        dropId = random(10);
        for (int index = 0; index < boxListData[rebirthCount2].length; index++) {
            if (dropId < boxListData[rebirthCount2][index][0]) {
                dropId = boxListData[rebirthCount2][index][1];
                index = 100;
            }
        }
        // Ids 3 to 5 raise stats rather than inventory: 3 adds 60 gold, 4 adds 5 to both baseAtk
        // and hp, and 5 adds 5 to both mp and manaMax. Each is then clamped.
        if (dropId >= 3 && dropId <= 5) {
            if (dropId == 3) {
                expPoints += 60;
                clampExperience();
                hud.addFloatingNumber(1);
                return;
            }
            if (dropId == 4) {
                baseAtk += 5;
                player.health += 5;
                hud.addFloatingNumber(0);
                clampHp();
                return;
            }
            manaMax += 5;
            mana += 5;
            hud.addFloatingNumber(2);
            clampMp();
            return;
        }
        if (dropId != 38) {
            itemCounts[dropId][1]++;
            if (itemCounts[dropId][1] > 99) {
                itemCounts[dropId][1] = 99;
            }
            // Odd ids from 7 to 17 map to pickup icons 8 to 13, so id 11 gives 8 + 4 / 2 = 10.
            // Even ids in that range are announced instead.
            if (dropId >= 7 && dropId <= 17) {
                if (dropId % 2 == 1) {
                    hud.addFloatingNumber(8 + (dropId - 7) / 2);
                    return;
                }
                addItemMessage(dropId);
                return;
            }
            if (dropId >= 22 && dropId <= 24) {
                hud.addFloatingNumber(14 + (dropId - 22));
                return;
            }
            if (dropId >= 29 && dropId <= 31) {
                hud.addFloatingNumber(17 + (dropId - 29));
                return;
            }
            addItemMessage(dropId);
            return;
        }
        awardCoins(1, 1);
    }

    /**
     * Works in three modes. After a boss is cleared, kinds 11 and up give up to five boss-table
     * drops spread across the screen. During an event of kind 2, at most one event item is
     * created. Otherwise up to two drops are created, or five for kinds 11 and 12. Each drop takes
     * one free slot.
     */
    public final void spawnDrops(int x, int y, int kind, int level) {
        if (autoMode && kind >= 11) {
            rebornTimer = 0;
            for (int slot = 0; slot < dropSlots.length; slot++) {
                if (null == dropSlots[slot]) {
                    int dropLevel = level;
                    dropId = this.random(10);
                    for (int index = 0; index < this.bonusCategoryRolls.length; index++) {
                        if (this.dropId < this.bonusCategoryRolls[index][0]) {
                            this.rebirthCount2 = this.bonusCategoryRolls[index][1];
                            // On stage index 9, category 2 becomes 3 unless random(20) returns 0.
                            if (this.currentLevel + 1 == 10 && this.rebirthCount2 == 2 && this.random(20) != 0) {
                                this.rebirthCount2 = 3;
                            }
                            index = 100;
                        }
                    }
                    this.dropId = this.random(10);
                    // Level 15 gives 14 / 14 = 1, so the higher boss tier starts at level 15. It
                    // is capped at 1 to stay inside the table's two tiers.
                    this.rebirthBonus2 = (dropLevel - 1) / 14;
                    if (this.rebirthBonus2 > 1) {
                        this.rebirthBonus2 = 1;
                    }
                    for (int index = 0; index < this.bListData[this.rebirthBonus2][this.rebirthCount2].length; index++) {
                        if (this.dropId < this.bListData[this.rebirthBonus2][this.rebirthCount2][index][0]) {
                            this.dropId = this.bListData[this.rebirthBonus2][this.rebirthCount2][index][1];
                            index = 100;
                        }
                    }
                    createDrop(slot, x, y, level, 1, kind);
                    rebornTimer++;
                    if (rebornTimer >= 5) {
                        slot = 1000;
                    }
                }
            }
            return;
        }
        // Only the first free slot is considered. Param 13 gives id 36 on random(2) == 0, param 19
        // gives id 32 on random(10) < 4, and param 24 gives id 34 on random(5) == 0. Any other
        // param creates nothing.
        if (segmentActive && phase == 2) {
            for (int slot = 0; slot < dropSlots.length; slot++) {
                if (null == dropSlots[slot]) {
                    if (segmentGoal == 13) {
                        if (random(2) != 0) {
                            slot = 100;
                            continue;
                        }
                        dropId = 36;
                        createDrop(slot, x, y, level, 0, kind);
                    } else if (segmentGoal == 19) {
                        if (random(10) >= 4) {
                            slot = 100;
                            continue;
                        }
                        dropId = 32;
                        createDrop(slot, x, y, level, 0, kind);
                    } else {
                        if (segmentGoal != 24) {
                            continue;
                        }
                        if (random(5) == 0) {
                            dropId = 34;
                            createDrop(slot, x, y, level, 0, kind);
                        }
                    }
                    slot = 100;
                }
            }
            return;
        }
        rebornTimer = 0;
        for (int slot = 0; slot < dropSlots.length; slot++) {
            if (null == dropSlots[slot]) {
                int dropLevel = level;
                dropId = this.random(10);
                for (int index = 0; index < this.dropCategoryRolls.length; index++) {
                    if (this.dropId < this.dropCategoryRolls[index][0]) {
                        this.rebirthCount2 = this.dropCategoryRolls[index][1];
                        // A category 3 roll is kept only when random(10) returns 0; otherwise it
                        // drops to category 0.
                        if (this.rebirthCount2 == 3) {
                            this.rebirthCount2 = 0;
                            if (this.random(10) == 0) {
                                this.rebirthCount2 = 3;
                            }
                        }
                        index = 100;
                    }
                }
                this.dropId = this.random(10);
                // Uses 15 rather than 14, so level 15 still gives tier 0 and level 16 gives tier
                // 1.
                this.rebirthBonus2 = (dropLevel - 1) / 15;
                if (this.rebirthBonus2 > 1) {
                    this.rebirthBonus2 = 1;
                }
                for (int index = 0; index < this.eListData[this.rebirthBonus2][this.rebirthCount2].length; index++) {
                    if (this.dropId < this.eListData[this.rebirthBonus2][this.rebirthCount2][index][0]) {
                        this.dropId = this.eListData[this.rebirthBonus2][this.rebirthCount2][index][1];
                        index = 100;
                    }
                }
                createDrop(slot, x, y, level, 0, kind);
                if (kind != 12 && kind != 11) {
                    rebornTimer++;
                    if (rebornTimer >= 2) {
                        slot = 1000;
                    }
                } else {
                    rebornTimer++;
                    if (rebornTimer >= 5) {
                        slot = 1000;
                    }
                }
            }
        }
    }

    /**
     * Layout 1 spaces drops by slot index: with tileSize 16, slot 2 lands at cameraX + 20 + 48 * 2
     * = cameraX + 116, with y = 60. Layout 0 offsets each drop from x by 12 px per drop already
     * made, plus jitter, then clamps it into the arena.
     */
    private void createDrop(int slot, int x, int y, int level, int layout, int kind) {
        dropSlots[slot] = new int[12];
        dropSlots[slot][0] = dropId;
        if (layout == 1) {
            // spread evenly across the screen
            dropSlots[slot][1] = 20 + (64 - tileSize) * slot + cameraX;
            dropSlots[slot][2] = 60;
        } else {
            // For example, x = 100, rebornTimer = 1 and random(6) = 3 give 100 + 12 + 3 - 8 = 107.
            // The clamp keeps the whole 16 px body inside the arena.
            dropSlots[slot][1] = x + rebornTimer * 12 + random(6) - 8;
            if (dropSlots[slot][1] < scrollMinX) {
                dropSlots[slot][1] = scrollMinX;
            } else if (dropSlots[slot][1] + 16 > scrollMaxX) {
                dropSlots[slot][1] = scrollMaxX - 16;
            }
            dropSlots[slot][2] = y;
        }
        dropSlots[slot][3] = 1;
        // Id 38 keeps the level and kind so that its later collection can use them.
        if (dropId == 38) {
            dropSlots[slot][7] = level;
            dropSlots[slot][9] = kind;
        }
        // The same ids that receive a hud.addFloatingNumber icon on collection: odd ids from 7 to
        // 17, 22 to 24, and 29 to 31.
        if (dropId >= 22 && dropId <= 24 || dropId >= 29 && dropId <= 31 || dropId >= 6 && dropId <= 17 && dropId % 2 == 1) {
            dropSlots[slot][11] = 1;
        }
    }

    public final void clampExperience() {
        if (expPoints > 99999) {
            expPoints = 99999;
        }
    }

    /**
     * hp is capped by maxScore, not by baseAtk.
     */
    public final void clampHp() {
        if (baseAtk > maxScore) {
            baseAtk = maxScore;
        }
        if (player.health > maxScore) {
            player.health = maxScore;
        }
    }

    public final void clampMp() {
        if (manaMax > maxScore) {
            manaMax = maxScore;
        }
        if (mana > maxScore) {
            mana = maxScore;
        }
    }

    /**
     * Skipped entirely when drops are disabled, or when time is stopped after a boss is cleared.
     * Ids up to 39 are items, and 41 and 42 are event triggers. Any other id is left untouched.
     */
    private void updateDrops() {
        if (!attackLocked2 && (!screenShaking || !autoMode)) {
            for (int slot = 0; slot < dropSlots.length; slot++) {
                if (null != dropSlots[slot]) {
                    dropItemId = dropSlots[slot][0];
                    if (dropItemId != 41 && dropItemId != 42) {
                        if (dropItemId <= 39) {
                            // The tile column below the drop is sampled 10 px right of its x.
                            dropProbeX = dropSlots[slot][1] + 10;
                            // fall until the drop lands on a solid tile
                            if (dropSlots[slot][8] == 0 && dropProbeX > 0 && dropProbeX / tileSize < mapColumnCount
                                    && tileTypeMap[dropProbeX / tileSize][dropSlots[slot][2] / tileSize] == -1) {
                                // Speed grows by 1 per tick up to 4, and y advances 5 px per unit.
                                // Every row between the old and new y is then swept, so a fast
                                // fall cannot skip a tile. For example, y = 100 at speed 4 moves
                                // to 120 and checks rows 6 and 7.
                                if (dropSlots[slot][5] < 4) {
                                    dropSlots[slot][5]++;
                                }
                                dropSlots[slot][2] += dropSlots[slot][5] * 5;
                                for (int row = (dropSlots[slot][2] - dropSlots[slot][5] * 5) / tileSize; row <= dropSlots[slot][2] / tileSize; row++) {
                                    if (row >= 0 && row < mapRowCount && tileTypeMap[dropProbeX / tileSize][row] >= 0) {
                                        dropSlots[slot][2] = row * tileSize;
                                        row = 1000;
                                    }
                                }
                            }
                            // Pickup box: the player must overlap a 22 px wide band reaching 20 px
                            // above the drop's y.
                            if (dropSlots[slot][6] == 0) {
                                if (player.hitLeft < dropSlots[slot][1] + 22 && player.hitRight > dropSlots[slot][1] && player.hitTop < dropSlots[slot][2]
                                        && player.hitBottom > dropSlots[slot][2] - 20) {
                                    if (dropItemId < 39) {
                                        if (dropItemId >= 3 && dropItemId <= 5) {
                                            if (dropItemId == 3) {
                                                expPoints += 60;
                                                clampExperience();
                                                hud.addFloatingNumber(1);
                                            } else if (dropItemId == 4) {
                                                baseAtk += 5;
                                                player.health += 5;
                                                hud.addFloatingNumber(0);
                                                clampHp();
                                            } else {
                                                manaMax += 5;
                                                mana += 5;
                                                hud.addFloatingNumber(2);
                                                clampMp();
                                            }
                                        } else if (dropItemId == 38) {
                                            awardCoins(slot, 0);
                                        } else {
                                            itemCounts[dropItemId][1]++;
                                            if (itemCounts[dropItemId][1] > 99) {
                                                itemCounts[dropItemId][1] = 99;
                                            }
                                            // During an event of kind 2, each inventory pickup
                                            // re-runs buildItemCountText.
                                            if (segmentActive && phase == 2) {
                                                buildItemCountText();
                                            }
                                            if (dropItemId >= 7 && dropItemId <= 17) {
                                                if (dropItemId % 2 == 1) {
                                                    hud.addFloatingNumber(8 + (dropItemId - 7) / 2);
                                                } else {
                                                    addItemMessage(dropItemId);
                                                }
                                            } else if (dropItemId >= 22 && dropItemId <= 24) {
                                                hud.addFloatingNumber(14 + (dropItemId - 22));
                                            } else if (dropItemId >= 29 && dropItemId <= 31) {
                                                hud.addFloatingNumber(17 + (dropItemId - 29));
                                            } else {
                                                addItemMessage(dropItemId);
                                            }
                                        }
                                        // After collection, column 6 becomes a countdown. The else
                                        // branch below removes the drop three ticks later.
                                        dropSlots[slot][6] = 1;
                                    } else {
                                        grantRandomItem(1);
                                        grantRandomItem(1);
                                        dropSlots[slot][6] = 1;
                                    }
                                }
                                // Drops age only while time runs. After 200 ticks, column 3 rises
                                // by 1 per tick from 1, so the drop is removed on its 207th tick.
                                if (dropItemId < 39 && !screenShaking) {
                                    dropSlots[slot][4]++;
                                    if (dropSlots[slot][4] > 200) {
                                        dropSlots[slot][3]++;
                                    }
                                    if (dropSlots[slot][3] >= 8) {
                                        dropSlots[slot] = null;
                                    }
                                }
                            } else if (null != dropSlots[slot]) {
                                dropSlots[slot][6]++;
                                if (dropSlots[slot][6] > 3) {
                                    dropSlots[slot] = null;
                                }
                            }
                        }
                    } else if (player.hitRight > dropSlots[slot][1] + 160 - 16 && player.hitLeft < dropSlots[slot][1] + 160 + 16 && dropSlots[slot][6] == 0) {
                        // the player reached an event trigger
                        dropSlots[slot][6] = 1;
                        segmentActive = true;
                        for (int index = 0; index < actors.length - 6; index++) {
                            // Actors already in lifeState 2, or more than 32 px outside the view,
                            // are set to lifeState -10.
                            if (actors[index].lifeState == 2 || actors[index].posX + 64 < cameraX - 32 || actors[index].posX > cameraX + 320 + 32) {
                                actors[index].lifeState = -10;
                            }
                        }
                        scrollMinX = dropSlots[slot][1];
                        scrollMaxX = dropSlots[slot][1] + 320;
                        groundY = dropSlots[slot][2];
                        flags[3] = 10;
                        segmentSpawnCount = 0;
                        segmentCounter = 0;
                        for (int index = actors.length - 6; index < actors.length; index++) {
                            actors[index].actorType = -1;
                        }
                        if (dropItemId == 42) {
                            phase = 2;
                            segmentGoal = dropSlots[slot][7];
                            // When the table entry's column 1 is not 2, the event is turned off
                            // again and story.startStep takes over, so no wave is spawned.
                            if (story.storyRows[segmentGoal][1] != 2) {
                                segmentActive = false;
                                story.startStep();
                            } else {
                                buildItemCountText();
                            }
                        } else if (dropSlots[slot][7] % 100 == 0) {
                            phase = 1;
                            segmentGoal = segmentTimeGoals[dropSlots[slot][7] / 100 - 2];
                        } else {
                            phase = 0;
                            segmentGoal = dropSlots[slot][7] % 100;
                        }
                        // A wave is spawned only if the event is still active after the checks
                        // above.
                        if (segmentActive) {
                            loadTalk(14, 8 + random(4));
                        }
                    }
                }
            }
            // Message timers run only while time is not stopped. Each message is cleared on its
            // 33rd tick.
            for (int index = 0; index < 3; index++) {
                if (null != messageTexts[index] && !screenShaking) {
                    messageTimers[index]++;
                    if (messageTimers[index] >= 33) {
                        messageTimers[index] = 0;
                        messageTexts[index] = null;
                    }
                }
            }
        }
    }

/*
 * Holds the running session's state and advances its per-frame stage logic. That logic covers
 * enemy spawning into the last six actor slots, ending boss and battle segments, a reward-and-exit
 * state machine, exits triggered by stage objects, scene transitions and assorted timers. The
 * methods talk to each other mostly through fixed indices of the shared flags array, through
 * currentLevel (the current scene index, which selects the spawn row in sceneEnemyTypes and the special cases
 * in advanceScene), through stageNumber and through the battle fields of the ForgeMenu hud. Because
 * of this, the order in which the update methods run each frame changes what they see.
 */


   /**
    * First ends an active boss segment according to phase, then, while inChallenge is set, walks
    * challengeStep through a small state machine: 0 waits for a battle result, 1 and 2 wait for a
    * counter, 3 grants the reward, 4 exits, 5 moves to the next forge material scene.
    */
   private void updateStage() {
      // Phase chooses the end condition: 0 by how many enemies have spawned, 1 by a timer or the
      // hud battle result, 2 by story progress.
      if(this.segmentActive) {
         if(this.phase == 0) {
            // spawnEnemy increments segmentSpawnCount only in phase 0, so spawning stops once segmentGoal
            // enemies have appeared.
            if(this.segmentSpawnCount < this.segmentGoal) {
               this.spawnEnemy();
            }

            if(this.segmentCounter >= this.segmentGoal) {
               this.segmentActive = false;

               // Actors parked with lifeState -10 during the segment are released to lifeState 2
               // once it ends; the six spawn slots are skipped.
               for(int idx = 0; idx < this.actors.length - 6; ++idx) {
                  if(this.actors[idx].lifeState == -10) {
                     this.actors[idx].lifeState = 2;
                  }
               }

               this.loader.resetScroll();
            }
         } else if(this.phase == 1) {
            if(this.inChallenge) {
               // The battle timer is held while challengeStep is 5 or confirmOpen is set.
               if(this.challengeStep != 5 && !this.confirmOpen) {
                  ++this.segmentCounter;
               }

               this.spawnEnemy();
               // When the timer reaches hud.challengeTimeLimit with no result yet,
               // hud.challengeType 0 counts as a win (result 1, challenge slot marked done) and
               // every other mode as a loss (result 2).
               if(this.segmentCounter >= this.hud.challengeTimeLimit && this.hud.challengeFinished == 0) {
                  if(this.hud.challengeType == 0) {
                     this.hud.challengeFinished = 1;
                     this.hud.challengeDone[this.hud.challengeIndex] = 1;
                     this.hud.recordChallenge();
                     this.checkAllCollected();
                     this.announceAllCollected();
                  } else {
                     this.hud.challengeFinished = 2;
                  }
               }

               ForgeMenu hud;
               // Mode 2 also wins early once hitCombo reaches challengeTarget; if the timer check
               // has already set a loss this frame, challengeFinished is no longer 0 and the win is not
               // applied.
               if((hud = this.hud).challengeType == 2 && hud.challengeFinished == 0 && hud.game.hitCombo >= hud.challengeTarget) {
                  hud.challengeFinished = 1;
                  hud.challengeDone[hud.challengeIndex] = 1;
                  hud.recordChallenge();
                  hud.game.checkAllCollected();
                  hud.game.announceAllCollected();
               }

               // Any result, win or loss, ends the segment; the state machine below then reacts to
               // it.
               if(this.hud.challengeFinished > 0) {
                  this.segmentActive = false;
               }
            } else if(!this.menuLocked) {
               ++this.segmentCounter;
               this.spawnEnemy();
               // Unlike phase 0, the timer is reset here so the next segment starts counting from
               // zero.
               if(!this.inChallenge && this.segmentCounter >= this.segmentGoal) {
                  this.segmentCounter = 0;
                  this.segmentActive = false;

                  for(int idx = 0; idx < this.actors.length - 6; ++idx) {
                     if(this.actors[idx].lifeState == -10) {
                        this.actors[idx].lifeState = 2;
                     }
                  }

                  this.loader.resetScroll();
               }
            }
         } else if(this.phase == 2) {
            this.spawnEnemy();
            // Phase 2 ends once column 1 of the story row for segmentGoal reaches 3; the talk script is
            // loaded before scrolling is reset.
            if(this.story.storyRows[this.segmentGoal][1] >= 3) {
               this.segmentActive = false;

               for(int idx = 0; idx < this.actors.length - 6; ++idx) {
                  if(this.actors[idx].lifeState == -10) {
                     this.actors[idx].lifeState = 2;
                  }
               }

               this.loadTalk(14, 4);
               this.loader.resetScroll();
            }
         }
      }

      if(this.inChallenge) {
         if(this.challengeStep == 0) {
            if(this.hud.challengeFinished == 1) {
               // While screenShaking, challengeStep stays 0 but stageCleared is still set, so the
               // win is picked up again on a later frame; outside autoMode every actor is switched
               // to mode 1000 and animation 2.
               if(!this.screenShaking) {
                  this.challengeStep = 1;
                  if(!this.autoMode) {
                     for(int idx = 0; idx < this.actors.length; ++idx) {
                        this.actors[idx].mode = 1000;
                        this.actors[idx].state = 0;
                        this.actors[idx].updateAnimation(2);
                     }
                  }
               }

               this.stageCleared = true;
               return;
            }

            if(this.hud.challengeFinished == 2) {
               this.challengeStep = 2;
               this.stageCleared = true;
               return;
            }
         } else if(this.challengeStep <= 2) {
            // challengeStep 1 (win) and 2 (loss) both wait on flags[34] with limit 24; a win goes
            // on to the reward step, a loss returns to hud.previousLevel with health set to
            // baseAtk / 10 (100 gives 10).
            if(advanceCounter(this.flags, 34, 24)) {
               if(this.challengeStep == 1) {
                  this.challengeStep = 3;
                  return;
               }

               this.currentLevel = this.hud.previousLevel;
               this.stageNumber = 2;
               this.player.health = this.baseAtk / 10;
               this.scrollY2 = 2;
               this.inChallenge = false;
               this.flags[0] = 0;
               return;
            }
         } else {
            if(this.challengeStep == 3) {
               // Type 0 adds coins, type 1 adds a fixed item, types 2 and up pick a random item
               // from hud.itemGroups row type - 2.
               if(this.hud.rewardType == 0) {
                  this.goldCoins += this.hud.rewardCount;
                  this.clampScore();
                  this.hud.showTip(new StringBuffer().append("\u5956\u52b1\u91d1\u5e01").append(this.hud.rewardCount).toString(), 1);
               } else if(this.hud.rewardType == 1) {
                  this.itemCounts[this.hud.rewardItem][1] += this.hud.rewardCount;
                  // Item counts are capped at 99, so a reward of 5 on a count of 97 leaves 99.
                  if(this.itemCounts[this.hud.rewardItem][1] >= 99) {
                     this.itemCounts[this.hud.rewardItem][1] = 99;
                  }

                  this.hud.showTip(new StringBuffer().append("\u5956\u52b1").append(this.hud.itemNames[this.hud.rewardItem]).append("x").append(this.hud.rewardCount).toString(), 1);
               } else if(this.hud.rewardType >= 2) {
                  // Types 2 and 3 draw from six entries of their row, higher types from three; for
                  // example type 3 reads row 1 at random(6).
                  if(this.hud.rewardType < 4) {
                     this.hud.rewardItem = this.hud.itemGroups[this.hud.rewardType - 2][this.random(6)];
                  } else {
                     this.hud.rewardItem = this.hud.itemGroups[this.hud.rewardType - 2][this.random(3)];
                  }

                  this.itemCounts[this.hud.rewardItem][1] += this.hud.rewardCount;
                  if(this.itemCounts[this.hud.rewardItem][1] >= 99) {
                     this.itemCounts[this.hud.rewardItem][1] = 99;
                  }

                  this.hud.showTip(new StringBuffer().append("\u5956\u52b1").append(this.hud.itemNames[this.hud.rewardItem]).append("x").append(this.hud.rewardCount).toString(), 1);
               }

               // The reward is granted only once, because the step moves straight on to
               // challengeStep 4.
               this.challengeStep = 4;
               return;
            }

            if(this.challengeStep == 4) {
               // From flags[34] = 20 onward this sets the same fade flags that advanceScene uses,
               // so the exit fades before the scene change.
               if(this.flags[34] >= 20) {
                  this.flags[50] = 1;
                  this.flags[25]++;
               }

               // Returning to hud.previousLevel needs a longer count of 40; flags[0] and
               // inChallenge are cleared so this state machine stops running.
               if(advanceCounter(this.flags, 34, 40)) {
                  this.currentLevel = this.hud.previousLevel;
                  this.stageNumber = 2;
                  this.scrollY2 = 2;
                  this.flags[0] = 0;
                  this.inChallenge = false;
                  return;
               }
            } else if(this.challengeStep == 5 && !this.screenShaking) {
               if(this.flags[34] >= 20) {
                  this.flags[50] = 1;
                  this.flags[25]++;
               }

               if(advanceCounter(this.flags, 34, 40)) {
                  this.challengeStep = 0;
                  // The next level is one less than the checkpoint level, and checkpointIndex moves
                  // on so the following call reads the next entry.
                  this.currentLevel = this.hud.checkpointLevels[this.hud.checkpointIndex] - 1;
                  this.stageNumber = 2;
                  this.hud.checkpointIndex++;
               }
            }
         }
      }

   }

   /**
    * Runs only outside autoMode and only when advanceCounter on flags[3] with limit 24 returns
    * true; it fills the first of the last six slots whose actorType is -1, which marks it free.
    */
   private void spawnEnemy() {
      if(!this.autoMode && advanceCounter(this.flags, 3, 24)) {
         for(int idx = this.actors.length - 6; idx < this.actors.length; ++idx) {
            if(this.actors[idx].actorType == -1) {
               if(this.phase == 0) {
                  ++this.segmentSpawnCount;
               }

               // The following lines read actors[idx] right away, so spawnObject must store the
               // new actor in that slot; its type is drawn at random from the sceneEnemyTypes row of
               // the current scene.
               this.actors[idx] = null;
               this.loader.spawnObject(idx, 0, 0, this.sceneEnemyTypes[this.currentLevel][this.random(this.sceneEnemyTypes[this.currentLevel].length)]);
               this.actors[idx].facingDir = this.random(2);
               if(this.actors[idx].facingDir == 1) {
                  // Facing 1 spawns left of scrollMinX by the actor's width plus 8 pixels; with
                  // scrollMinX 0 and width 24 this gives posX -32. vars[0] keeps the edge the
                  // actor entered from.
                  this.actors[idx].posX = this.scrollMinX - this.actorWidths[this.actors[idx].actorType] - 8;
                  this.actors[idx].vars[0] = this.scrollMinX;
               } else {
                  this.actors[idx].posX = this.scrollMaxX + 8;
                  this.actors[idx].vars[0] = this.scrollMaxX;
               }

               // Actors with moveType 1 spawn five tiles above ground, 80 pixels with the default
               // tileSize of 16.
               if(this.actors[idx].moveType != 1) {
                  this.actors[idx].posY = this.groundY;
               } else {
                  this.actors[idx].posY = this.groundY - 5 * this.tileSize;
               }

               this.actors[idx].lifeState = 1;
               // only one free slot is filled per call
               idx = 100;
            }
         }
      }

   }

   /**
    * Adds a notice for the item name to the three-slot message ring, overwriting the oldest once
    * it is full.
    */
   private void addItemMessage(int index) {
      this.messageTexts[this.nextMessageSlot] = new StringBuffer().append("\u83b7\u5f97").append(this.hud.itemNames[index]).toString();
      ++this.nextMessageSlot;
      if(this.nextMessageSlot >= 3) {
         this.nextMessageSlot = 0;
      }

   }

   /**
    * Kind 0 takes the amount from column 7 of the object row and multiplies it by 4 in autoMode or
    * when column 9 is 12; any other kind uses random(25). coinAmount serves as the scratch amount.
    */
   private void awardCoins(int index, int kind) {
      if(kind == 0) {
         if(!this.autoMode && this.dropSlots[index][9] != 12) {
            this.coinAmount = this.dropSlots[index][7];
         } else {
            this.coinAmount = 4 * this.dropSlots[index][7];
         }
      } else {
         this.coinAmount = this.random(25);
      }

      // Integer halving before the bonus: an amount of 25 with bonusRate 2 adds 12 * 2, giving 49.
      this.coinAmount += this.coinAmount / 2 * this.bonusRate;
      this.goldCoins += this.coinAmount;
      this.clampScore();
      String message = new StringBuffer().append("\u91d1\u5e01").append(this.coinAmount).toString();
      this.messageTexts[this.nextMessageSlot] = message;
      ++this.nextMessageSlot;
      if(this.nextMessageSlot >= 3) {
         this.nextMessageSlot = 0;
      }

   }

   private void updateExits() {
      if(!this.paused && !this.blocked) {
         // Scene 67 has no object checks; in stageNumber 13 it moves to state 3 once every actor is
         // either free (type -1) or in mode 11.
         if(this.currentLevel == 67) {
            if(this.stageNumber == 13) {

               boolean clear;
               label114: {
                  for(int idx = 0; idx < this.actors.length; ++idx) {
                     if(this.actors[idx].actorType != -1 && this.actors[idx].mode != 11) {
                        clear = false;
                        break label114;
                     }
                  }

                  clear = true;
               }

               if(clear) {
                  this.stageNumber = 3;
                  this.stageCleared = true;
                  this.flags[51] = 1;
               }
            }
         } else if(this.dropSlots != null) {
            for(int idx = 0; idx < this.dropSlots.length; ++idx) {
               if(null != this.dropSlots[idx]) {
                  // Type 43 zones are 32 pixels wide and extend 48 pixels above column 2; while
                  // the player is inside, column 7 is read as three digits, so 234 gives
                  // targetLevel 1, entryPoint 3 and direction 4.
                  if(this.dropSlots[idx][0] == 43) {
                     if(this.player.hitLeft >= this.dropSlots[idx][1] && this.player.hitRight <= this.dropSlots[idx][1] + 32 && this.player.posY <= this.dropSlots[idx][2] && this.player.posY >= this.dropSlots[idx][2] - 48) {
                        if(!this.hitEnemyThisFrame) {
                           this.bossAlert = true;
                           this.targetLevel = this.dropSlots[idx][7] / 100 - 1;
                           this.entryPoint = this.dropSlots[idx][7] % 100 / 10;
                           this.direction = this.dropSlots[idx][7] % 10;
                        }
                     } else {
                        this.bossAlert = false;
                     }
                  } else if(this.dropSlots[idx][0] == 40 && (this.dropSlots[idx][5] == 0 && this.player.facingDir == 1 || this.dropSlots[idx][5] == 1 && this.player.facingDir == 0) && this.player.posX + this.playerWidth >= this.dropSlots[idx][1] && this.player.posX + this.playerWidth <= this.dropSlots[idx][1] + 48 && (this.moveMode == 1 || this.player.posY <= this.dropSlots[idx][2] && this.player.posY >= this.dropSlots[idx][2] - 16)) {
                     // A target not yet unlocked (hud.levelUnlocked at column 7 / 10 - 1) blocks the
                     // exit outside scene 1; the notice is shown only while flags[36] is 0, and
                     // updateTimers counts it back down.
                     if(this.currentLevel != 1 && this.hud.levelUnlocked[this.dropSlots[idx][7] / 10 - 1] == 0) {
                        if(this.story.storyRows[3][1] >= 4 && this.sound.purchased[0] == 0) {
                           this.sound.startPurchase(0);
                        } else if(!this.messageOpen && this.flags[36] == 0) {
                           this.flags[36] = 1;
                           this.hud.showTip("\u524d\u65b9\u5173\u5361\u672a\u5f00\u542f", 1);
                        }
                     } else if(this.story.storyRows[3][1] >= 4 && this.sound.purchased[0] == 0) {
                        this.sound.startPurchase(0);
                     } else {
                        this.paused = true;
                        this.stageCleared = true;
                        // Column 7 holds two digits here: 35 gives targetLevel 2 and entryPoint 5;
                        // direction follows the player's facing only when the next scene is below
                        // 60.
                        this.targetLevel = this.dropSlots[idx][7] / 10 - 1;
                        this.entryPoint = this.dropSlots[idx][7] % 10;
                        if(this.currentLevel + 1 < 60) {
                           if(this.player.facingDir == 1) {
                              this.direction = 1;
                           } else {
                              this.direction = 0;
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      // Once an exit is open, the player walks 4 pixels per frame until fully past scrollMaxX or
      // left of 0, then advanceScene is called each frame; autoMode instead waits 60 frames on
      // flags[33].
      if(this.paused && !this.menuLocked && !this.screenShaking) {
         if(!this.autoMode) {
            this.flags[51] = 1;
            this.player.moveX(4);
            if(this.player.facingDir == 1 && this.player.posX > this.scrollMaxX || this.player.facingDir == 0 && this.player.posX + this.playerWidth < 0) {
               this.advanceScene(0);

            }
         } else {
            this.flags[33]++;
            if(this.flags[33] >= 60) {
               this.advanceScene(0);
               if(this.stageNumber != 3 && this.currentLevel + 1 < 60) {
                  // The hud.levelLinks row for the next scene overrides the target; rows with a third
                  // column choose column 1 when direction is 1 and column 2 otherwise.
                  for(int idx = 0; idx < this.hud.levelLinks.length; ++idx) {
                     if(this.currentLevel + 1 == this.hud.levelLinks[idx][0]) {
                        if(this.hud.levelLinks[idx].length == 2) {
                           this.targetLevel = this.hud.levelLinks[idx][1] / 10 - 1;
                           this.entryPoint = this.hud.levelLinks[idx][1] % 10;
                        } else if(this.direction == 1) {
                           this.targetLevel = this.hud.levelLinks[idx][1] / 10 - 1;
                           this.entryPoint = this.hud.levelLinks[idx][1] % 10;
                        } else {
                           this.targetLevel = this.hud.levelLinks[idx][2] / 10 - 1;
                           this.entryPoint = this.hud.levelLinks[idx][2] % 10;
                        }
                     }
                  }
               }
            }
         }
      }

   }

   /**
    * Each call advances the fade counter flags[25]; only when flags[25] * 2 reaches 40, on the
    * 20th call, are the flags reset and the next scene chosen. Scenes 24, 66, 71, 67 and 68 have
    * fixed outcomes, and all others go to targetLevel.
    */
   private void advanceScene(int index) {
      this.flags[50] = 1;
      this.flags[25]++;
      if((this.flags[25] << 1) >= 40) {
         this.flags[50] = 0;
         this.flags[25] = 0;
         this.flags[51] = 0;
         this.flags[22] = 0;
         this.flags[0] = 0;
         if(this.currentLevel == 24) {
            this.loader.unloadLevel();
            this.stageNumber = 16;
            this.renderer.setTextY(0);
            return;
         }

         if(this.currentLevel == 66) {
            this.currentLevel = 65;
            this.levelIndex = 5;
            this.stageNumber = 2;
            return;
         }

         if(this.currentLevel == 71) {
            this.currentLevel = 24;
            this.stageNumber = 2;
            return;
         }

         if(this.currentLevel == 67) {
            this.currentLevel = 0;
            this.stageNumber = 2;
            this.loadingHold = 1;
            this.flags[42] = 0;
            return;
         }

         if(this.currentLevel == 68) {
            this.weaponTiers[0] = 1;
            this.weaponLevels[0] = 1;
            this.equipGrades[0][3] = 0;
            this.equipGrades[0][4] = 0;
            this.equipGrades[0][5] = 0;
            this.currentLevel = 59;
            this.stageNumber = 2;
            if(this.expPoints < 300) {
               this.expPoints = 300;
            }

            this.player.health = this.baseAtk;
            this.mana = this.manaMax;
            this.loadingHold = 1;
            this.flags[42] = 1;
            this.introPending = 1;
            this.player.health = this.stageScript.savedHeroHealth;
            return;
         }

         // checkTriggers runs after currentLevel has changed and before stageNumber switches to 2.
         this.currentLevel = this.targetLevel;
         this.checkTriggers();
         this.stageNumber = 2;
      }

   }

   /**
    * Switches to stageNumber 33 and loads the buy/sell layout into the hud.
    */
   public final void openNpcMenu() {
      this.stageNumber = 33;
      this.hud.loadLayout("buysell.uid");
   }

   /**
    * Counts values[index] up and back to 0 at limit; with limit 4 it cycles 0, 1, 2, 3, 0.
    */
   private static void incrementWrapped(int[] values, int index, int limit) {
      values[index]++;
      if(values[index] >= limit) {
         values[index] = 0;
      }

   }

   private void updateTimers() {
      // flags[20] cycles every frame, while flags[21] only cycles once something has made it
      // non-zero.
      incrementWrapped(this.flags, 20, 4);
      if(this.flags[21] > 0) {
         incrementWrapped(this.flags, 21, 5);
      }

      // Once started, flags[15] and flags[16] run up to 41 and then clear, so each lasts 40
      // frames.
      if(this.flags[15] > 0) {
         this.flags[15]++;
         if(this.flags[15] > 40) {
            this.flags[15] = 0;
         }
      }

      if(this.flags[16] > 0) {
         this.flags[16]++;
         if(this.flags[16] > 40) {
            this.flags[16] = 0;
         }
      }

      if(this.flags[7] > 0) {
         this.flags[7]++;
         if(this.flags[7] > 20) {
            this.flags[7] = 0;
         }
      }

      // The locked-exit notice cooldown from updateExits, held while messageOpen is set.
      if(this.flags[36] > 0 && !this.messageOpen) {
         this.flags[36]++;
         if(this.flags[36] > 36) {
            this.flags[36] = 0;
         }
      }

      // While statusEffect is non-zero, flags[13] times the effect out; when statusEffect is 1, baseAtk / 50
      // damage (2 for 100) lands whenever flags[28] is 0, that is every 12 frames.
      if(this.statusEffect > 0) {
         if(advanceCounter(this.flags, 13, 48)) {
            this.statusEffect = 0;
         }

         if(this.statusEffect == 1) {
            if(this.flags[28] == 0) {
               // Player states below 26 take damage through takeDamage; in higher states
               // applyDamage is used, and only while health is above zero.
               if(this.player.state < 26) {
                  this.takeDamage(this.baseAtk / 50);
               } else if(this.player.health > 0) {
                  this.applyDamage(this.baseAtk / 50);
               }
            }

            incrementWrapped(this.flags, 28, 12);
         }
      }

      incrementWrapped(this.flags, 14, 2);
      incrementWrapped(this.flags, 40, 3);
      if(this.jumpFxKind > 0) {
         ++this.jumpFxFrame;
         // jumpFxFrame counts frames for the jumpFxKind effect: kind 1 clears on the third frame and
         // kind 2 on the fourth.
         if(this.jumpFxKind == 1 && this.jumpFxFrame > 2 || this.jumpFxKind == 2 && this.jumpFxFrame > 3) {
            this.jumpFxFrame = 0;
            this.jumpFxKind = 0;
         }
      }

   }

   /**
    * Caps at manaMax; a negative amount is added without a lower bound.
    */
   public final void addEnergy(int amount) {
      this.mana += amount;
      if(this.mana > this.manaMax) {
         this.mana = this.manaMax;
      }

   }

   private void updatePlayerAction() {
      // In state 6 energy regenerates by 1, or by 2 when flagBytes[7] is 1, each time the
      // flags[35] counter with limit 5 returns true, never above manaMax.
      if(this.player.state == 6) {
         if(advanceCounter(this.flags, 35, 5)) {
            if(this.flagBytes[7] == 1) {
               this.mana += 2;
            } else {
               ++this.mana;
            }

            if(this.mana > this.manaMax) {
               this.mana = this.manaMax;
            }
         }
      } else {
         // States 26 to 28 move the player 4 pixels up and 4 pixels forward per frame, but never
         // more than 80 pixels above cameraY.
         if(this.player.state >= 26 && this.player.state <= 28) {
            this.player.posY -= 4;
            if(this.player.posY - 80 < this.cameraY) {
               this.player.posY = this.cameraY + 80;
            }

            if(this.player.facingDir == 1) {
               this.player.posX += 4;
            } else {
               this.player.posX -= 4;
            }
         } else if(this.player.state >= 29 && this.player.state <= 31) {
            // States 29 to 31 fire their attack on one specific animation frame each: 5, 18 and
            // 33.
            if(this.player.state == 29) {
               if(this.player.lastFrame == 5) {
                  this.spawnProjectile(this.player.facingDir, this.player, 3, 0);
               }
            } else if(this.player.state == 30) {
               if(this.player.lastFrame == 18) {
                  this.spawnProjectile(this.player.facingDir, this.player, 3, 0);
               }
            } else if(this.player.lastFrame == 33) {
               this.spawnProjectile(this.player.facingDir, this.player, 3, 0);
            }
         }
      }

   }

   /**
    * In moveMode 2 and when confirmOpen is false, confirmFirst is set while the player's left
    * edge is within two tiles of scrollMaxX (32 pixels with tileSize 16) and cleared otherwise.
    */
   private void updateEdgeFlag() {
      if(this.moveMode == 2 && !this.confirmOpen) {
         if(this.player.hitLeft >= this.scrollMaxX - 2 * this.tileSize) {
            if(!this.confirmFirst) {
               this.confirmFirst = true;
            }
         } else {
            this.confirmFirst = false;
         }

      }
   }

/*
 * Holds the whole mutable play session in one object: player stats and weapon grades, shared tick
 * counters, actor, enemy and projectile arrays, camera values, and the state machine that drives
 * them. updateGame runs one tick. It dispatches on stageNumber, and most states only advance the
 * HUD fade. States 3 and 13 run the full gameplay tick. That tick recomputes weapon stats, moves
 * floating sprites, steps the tutorial or cut-scene script for the current stageId, then advances
 * timers, the player, the camera, actors, projectiles and the board in a fixed order. Many small
 * countdowns share the flags and counters arrays by index, so one slot must never serve two
 * unrelated timers. Every tick ends by pushing flags to the renderer.
 */

/**
 * Most fields are package-private and are read and written directly by the script, HUD, board and
 * story objects through their game reference. Much of this class's state is owned jointly with
 * those collaborators rather than hidden behind methods.
 */

    /**
     * Advances the session by exactly one tick and dispatches on stageNumber. Several branches
     * change stageNumber or hand control to the script mid-tick, so the later branches of the same
     * call still see the old state where noted. The final renderer.setGameFlags always runs, whatever
     * branch was taken.
     */
    private void updateGame() {
        switch (this.stageNumber) {
            case 1:
                // The increment happens before the test, so the intro holds for 21 calls, as
                // flags[0] climbs 1 through 21, before switching to state 23.
                ++this.flags[0];
                if (this.flags[0] > 20) {
                    this.flags[0] = 0;
                    this.canvasShown = true;
                    this.stageNumber = 23;
                }
                break;
            case 2:
                // Only cursor 0 does anything, reloading the level. Other cursor values fall
                // through with no effect in this state.
                switch (this.loadingHold) {
                    case 0:
                        this.loader.loadLevel();
                }
                break;
            case 3:
            case 13:
                // The stage timer only counts in stage 24 during free play with no text box or
                // dialog, and it stops at 3600 rather than wrapping.
                if (this.currentLevel == 24 && this.stageNumber == 13 && !this.menuLocked && !this.paused) {
                    ++this.segmentCounter;
                    if (this.segmentCounter >= 3600) {
                        this.segmentCounter = 3600;
                    }
                }

                // After a scripted attack start, the rest of the tick is skipped until flags[29]
                // passes 5. Scene 1 seeds it with 1, so the counter reads 2, 3, 4, 5, 6, giving
                // five skipped ticks before control returns.
                if (this.specialFlash) {
                    ++this.flags[29];
                    if (this.flags[29] > 5) {
                        this.specialFlash = false;
                        this.stageCleared = false;
                        this.flags[29] = 0;
                    }
                    break;
                }

                // recompute the stats of the current weapon from its level tables
                this.statRow = this.activeWeapon * 3 + this.weaponTiers[this.activeWeapon] - 1;
                // Example: weapon type 1 at level 2 gives statRow 4. With equipGrades[1][3] equal
                // to 0, baseAttack is statTables[4][0][0].
                this.baseAttack = this.statTables[this.statRow][0][this.equipGrades[this.activeWeapon][3]];
                this.baseDefence = this.statTables[this.statRow][1][this.equipGrades[this.activeWeapon][4]];
                this.baseCritChance = this.statTables[this.statRow][2][this.equipGrades[this.activeWeapon][5]];
                // Each bonus is applied as its own integer division of the base. With base 100,
                // atkBuffPercent 20 and atkSkillBonus 10, the result is 130. With base 7, a 10
                // percent bonus adds 0.
                this.critChance = this.baseCritChance + this.baseCritChance * this.critBuffPercent / 100 + this.baseCritChance * this.critSkillBonus / 100;
                this.def = this.baseDefence + this.baseDefence * this.defBuffPercent / 100 + this.baseDefence * this.defSkillBonus / 100;
                this.atk = this.baseAttack + this.baseAttack * this.atkBuffPercent / 100 + this.baseAttack * this.atkSkillBonus / 100;
                this.flags[27] = 0;
                this.hitThisTick = 0;
                if (!this.defeatPending) {
                    if (!this.blockingMessage) {
                        // (maxHp << 2) / 10 is 40 percent of maxHp, so 40 when maxHp is 100. Only
                        // in free play (state 13), with a living player and inventory item 2 at
                        // exactly 1, is useItem(0, 1) triggered on that tick.
                        if (this.sound.purchased[2] == 1 && this.stageNumber == 13 && this.player.health > 0 && this.player.health < (this.baseAtk << 2) / 10) {
                            this.useItem(0, 1);
                        }

                        if (this.floatingTexts != null) {
                            // Stage type 6 uses a different motion: sprites are spawned near the
                            // bottom or the left of the view and call retreat each tick, while
                            // other stages drop them from the top.
                            if (this.loader.stageType == 6) {
                                // Every 8th tick at most one sprite is spawned. Setting i to 100
                                // ends the search after the first free slot is filled.
                                ++this.spawnTimer;
                                if (this.spawnTimer >= 8) {
                                    this.spawnTimer = 0;

                                    for (int i = 0; i < 15; ++i) {
                                        if (this.floatingTexts[i].active == 0) {
                                            // When random(3) returns 0, the sprite is
                                            // configured with configureNarrow from cameraY + 320
                                            // and a slightly randomised cameraX - 60. Otherwise
                                            // configureWide uses one of the five rowY offsets plus
                                            // jitter.
                                            if (this.random(3) == 0) {
                                                this.floatingTexts[i].configureNarrow(this.cameraY + 320, this.cameraX - 60 + this.random(40));
                                            } else {
                                                this.floatingTexts[i].configureWide(this.cameraY + this.rowY[this.random(5)] + this.random(20), this.cameraX);
                                            }

                                            i = 100;
                                        }
                                    }
                                }

                                for (int i = 0; i < 15; ++i) {
                                    if (this.floatingTexts[i].active == 1) {
                                        this.floatingTexts[i].retreat();
                                        // A sprite is retired once it is fully past the top edge
                                        // or more than its 32-pixel size behind cameraX, which
                                        // frees the slot for the next spawn.
                                        if (this.floatingTexts[i].y + 32 < 0 || this.floatingTexts[i].x + 32 < this.cameraX) {
                                            this.floatingTexts[i].active = 0;
                                        }
                                    }
                                }
                            } else {
                                ++this.spawnTimer;
                                // On other stages spawning waits 28 ticks. spawnTimer is zero on
                                // entry to the loop, so the first free slot always gets a random
                                // column along the top.
                                if (this.spawnTimer >= 28) {
                                    this.spawnTimer = 0;

                                    for (int i = 0; i < 15; ++i) {
                                        if (this.floatingTexts[i].active == 0) {
                                            if (this.spawnTimer == 0) {
                                                this.floatingTexts[i].configure(this.cameraX + this.columnX[this.random(5)] + this.random(20), 0);
                                                // When the board camera differs from this camera,
                                                // spawnTimer is set to 1 and the loop continues. The
                                                // next free slot then takes the edge branch below,
                                                // so a scrolling view gets a second sprite per wave.
                                                if (this.loader.lastCameraX != this.cameraX) {
                                                    this.spawnTimer = 1;
                                                }
                                            } else {
                                                // The edge sprite appears just beyond the side the
                                                // player faces: cameraX + 254 when facingDir is 1,
                                                // and cameraX - 20 otherwise.
                                                if (this.player.facingDir == 1) {
                                                    this.floatingTexts[i].configure(this.cameraX + 240 + 14, 0);
                                                } else {
                                                    this.floatingTexts[i].configure(this.cameraX - 20, 0);
                                                }

                                                this.spawnTimer = 0;
                                            }

                                            // When random(3) returns 0, phase 2 is set on the
                                            // sprite just configured.
                                            if (this.random(3) == 0) {
                                                this.floatingTexts[i].phase = 2;
                                            }

                                            // Ends the search once spawnTimer is back at 0. That
                                            // means after one sprite when the view is still, or
                                            // after the edge sprite when it is scrolling.
                                            if (this.spawnTimer == 0) {
                                                i = 100;
                                            }
                                        }
                                    }
                                }

                                for (int i = 0; i < 15; ++i) {
                                    if (this.floatingTexts[i].active == 1) {
                                        this.floatingTexts[i].advance();
                                        this.floatingTexts[i].tickFrame();
                                        // Falling sprites are dropped once their y passes cameraY
                                        // + 240.
                                        if (this.floatingTexts[i].y > this.cameraY + 240) {
                                            this.floatingTexts[i].active = 0;
                                        }
                                    }
                                }
                            }
                        }

                        // Scripted scenes only run in state 3. Each case reads and writes the
                        // script's counters: counters[0] is the phase, counters[1] is the phase
                        // tick counter, and counters[2] and counters[3] hold actor or NPC indexes
                        // for some scenes.
                        if (this.stageNumber == 3) {
                            switch (stageScript.stageId) {
                                case 0:
                                    // Scene 0 rewrites every living actor's mode to 1000 on every
                                    // tick it runs, until phase 3 switches them to mode 1. The dead
                                    // keep their death modes, so each death is handled once.
                                    for (int i = 0; i < stageScript.game.actors.length; ++i) {
                                        if (stageScript.game.actors[i].health > 0) {
                                            stageScript.game.actors[i].mode = 1000;
                                        }
                                    }

                                    switch (stageScript.counters[0]) {
                                        case 0:
                                            stageScript.advanceWhen(1, 11, 11, 10);
                                            break;
                                        case 1:
                                            if (!stageScript.game.menuLocked) {
                                                // The first NPC walks right 4 pixels per tick while
                                                // no text box is open. Once past x 336 it is parked
                                                // at 10000, and the scene moves to phase 2.
                                                stageScript.game.npcs[0].facingDir = 1;
                                                stageScript.game.npcs[0].posX += 4;
                                                stageScript.game.npcs[0].state = 1;
                                                if (stageScript.game.npcs[0].posX > 336) {
                                                    stageScript.game.npcs[0].posX = 10000;
                                                    stageScript.counters[0] = 2;
                                                }
                                            }
                                            break;
                                        case 2:
                                            // Waits 11 ticks, then holds counters[1] at 11 so that
                                            // from then on every non-type-10 actor steps each
                                            // tick. The scene advances once an actor of type 2
                                            // reaches x 320 or less.
                                            stageScript.counters[1]++;
                                            if (stageScript.counters[1] >= 11) {
                                                stageScript.counters[1] = 11;

                                                for (int i = 0; i < stageScript.game.actors.length; ++i) {
                                                    if (stageScript.game.actors[i].actorType != 10) {
                                                        stageScript.game.actors[i].moveBy(3);
                                                        if (stageScript.game.actors[i].actorType == 2 && stageScript.game.actors[i].posX <= 320) {
                                                            stageScript.advanceWhen(3, 0, 11, 11);
                                                        }
                                                    }
                                                }
                                            }
                                            break;
                                        case 3:
                                            if (!stageScript.game.menuLocked) {
                                                stageScript.counters[0] = 4;
                                                // Closing the text box ends the cut-scene: the game
                                                // returns to state 13 with stageCleared cleared, and
                                                // every actor is reset to mode 1 and state 0.
                                                stageScript.game.stageNumber = 13;
                                                stageScript.game.stageCleared = false;
                                                stageScript.game.flags[51] = 0;
                                                stageScript.game.flags[22] = 4;

                                                for (int i = 0; i < stageScript.game.actors.length; ++i) {
                                                    stageScript.game.actors[i].mode = 1;
                                                    stageScript.game.actors[i].state = 0;
                                                }
                                            }
                                            break;
                                        case 4:
                                            stageScript.advanceWhen(5, 12, 11, 12);
                                            break;
                                        case 5:
                                            if (!stageScript.game.menuLocked) {
                                                stageScript.game.player.facingDir = 1;
                                                stageScript.game.player.moveX(6);
                                                // The player walks right 6 pixels per tick.
                                                // startPhase(6, 70) fires once the player is more
                                                // than 32 pixels past scrollMaxX.
                                                if (stageScript.game.player.posX > stageScript.game.scrollMaxX + 32) {
                                                    stageScript.startPhase(6, 70);
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 1:
                                    switch (stageScript.counters[0]) {
                                        case 0:
                                            // With metricsArtCount 0, the idle animation plays with
                                            // attacks locked until advanceCounter over slot 1 with
                                            // limit 12 succeeds. The scene then unlocks and moves
                                            // on.
                                            if (stageScript.game.metricsArtCount == 0) {
                                                stageScript.game.updateIdleAnim();
                                                stageScript.game.keyHeld = true;
                                                if (advanceCounter(stageScript.counters, 1, 12)) {
                                                    stageScript.counters[0] = 1;
                                                    stageScript.game.keyHeld = false;
                                                    stageScript.game.player.state = 0;
                                                }
                                                break;
                                            }
                                            // Otherwise the weapon is switched from tick 12,
                                            // written again every tick up to 23, and at tick 24
                                            // the counter is zeroed by hand before phase 1.
                                            stageScript.counters[1]++;
                                            if (stageScript.counters[1] >= 12) {
                                                if (stageScript.game.metricsArtCount == 1) {
                                                    stageScript.game.activeWeapon = 1;
                                                } else {
                                                    stageScript.game.activeWeapon = 2;
                                                }
                                            }

                                            if (stageScript.counters[1] >= 24) {
                                                stageScript.counters[1] = 0;
                                                stageScript.counters[0] = 1;
                                                stageScript.game.keyHeld = false;
                                                stageScript.game.player.state = 0;
                                            }
                                            break;
                                        case 1:
                                            if (advanceCounter(stageScript.counters, 1, 12)) {
                                                // State is 25 + activeWeapon * 3 + level, so weapon 1
                                                // at level 2 gives state 30. Setting specialFlash
                                                // with flags[29] at 1 triggers the five-tick skip at
                                                // the top of this case.
                                                stageScript.game.player.state = 25 + stageScript.game.activeWeapon * 3 + stageScript.game.weaponTiers[stageScript.game.activeWeapon];
                                                stageScript.game.flags[29] = 1;
                                                stageScript.game.specialFlash = true;
                                                stageScript.counters[0] = 2;
                                            }
                                            break;
                                        case 2:
                                            // Waits until the player has left attack states (state
                                            // below 15), then restarts the demonstration from tile
                                            // (2, 18) with weapon 0. Scene 1 therefore loops until
                                            // the script changes stageId.
                                            if (stageScript.game.player.state < 15 && advanceCounter(stageScript.counters, 1, 12)) {
                                                stageScript.counters[0] = 0;
                                                stageScript.game.player.posY = 18 * stageScript.game.tileSize;
                                                stageScript.game.player.posX = 2 * stageScript.game.tileSize;
                                                stageScript.game.activeWeapon = 0;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 2:
                                    // Only actor 0 is pinned to mode 1000 here. The scene cycles
                                    // jump, attack and idle, then resets the player to tile column
                                    // 5 and restores actor 0 to 1000 hp.
                                    stageScript.game.actors[0].mode = 1000;
                                    switch (stageScript.counters[0]) {
                                        case 0:
                                            if (advanceCounter(stageScript.counters, 1, 12)) {
                                                stageScript.game.startJump(0);
                                                stageScript.counters[0] = 1;
                                            }
                                            break;
                                        case 1:
                                            if (advanceCounter(stageScript.counters, 1, 5)) {
                                                stageScript.game.startDoubleJump(0);
                                                // The attack starts with jumpSpeed 21 and flags[2] at
                                                // 0, the same starting point the charge build-up
                                                // uses.
                                                stageScript.game.jumpSpeed = 21;
                                                stageScript.game.flags[2] = 0;
                                                stageScript.counters[0] = 2;
                                            }
                                            break;
                                        case 2:
                                            if (advanceCounter(stageScript.counters, 1, 4)) {
                                                stageScript.game.updateIdleAnim();
                                                stageScript.counters[0] = 3;
                                            }
                                            break;
                                        case 3:
                                            if (stageScript.game.player.state < 15 && advanceCounter(stageScript.counters, 1, 3)) {
                                                stageScript.counters[0] = 0;
                                                stageScript.game.player.posY = 18 * stageScript.game.tileSize;
                                                stageScript.game.player.posX = 5 * stageScript.game.tileSize;
                                                stageScript.game.actors[0].health = 1000;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 3:
                                    switch (stageScript.counters[0]) {
                                        case 0:
                                            stageScript.counters[1]++;
                                            // The jump is only triggered after at least 10 ticks
                                            // and once movingPlatforms[0] is in state 3.
                                            // counters[1] is zeroed by hand because this branch
                                            // does not use advanceCounter.
                                            if (stageScript.counters[1] >= 10 && stageScript.game.movingPlatforms[0].state == 3) {
                                                stageScript.game.startJump(2);
                                                stageScript.counters[1] = 0;
                                                stageScript.counters[0] = 1;
                                            }
                                            break;
                                        case 1:
                                            // The demonstration repeats only when the player is
                                            // not charging and stands back on row 18 (288 pixels
                                            // at tile size 16). The player is then moved to tile
                                            // column 8.
                                            if (!stageScript.game.playerAirborne && stageScript.game.player.posY == 18 * stageScript.game.tileSize && advanceCounter(stageScript.counters, 1, 5)) {
                                                stageScript.counters[0] = 0;
                                                stageScript.game.player.posX = 8 * stageScript.game.tileSize;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 4:
                                    stageScript.game.actors[0].mode = 1000;
                                    switch (stageScript.counters[0]) {
                                        case 0:
                                            if (advanceCounter(stageScript.counters, 1, 12)) {
                                                // Actor 0 is put into state 17. Phase 1 waits until
                                                // that state is running with stance 0 and has passed
                                                // frame 0, then sets stance 3.
                                                stageScript.game.actors[0].state = 17;
                                                stageScript.counters[0] = 1;
                                            }
                                            break;
                                        case 1:
                                            if (stageScript.game.actors[0].state == 17 && stageScript.game.actors[0].stance == 0
                                                    && stageScript.game.actors[0].lastFrame > 0) {
                                                stageScript.game.actors[0].stance = 3;
                                                stageScript.counters[0] = 2;
                                            }
                                            break;
                                        case 2:
                                            // Once a projectile exists and projectilePool[0] is
                                            // within 80 pixels to the right of the player's
                                            // hitRight, the player is put into state 15.
                                            if (stageScript.game.projectilesActive > 0 && stageScript.game.projectilePool[0].posX <= stageScript.game.player.hitRight + 80) {
                                                stageScript.game.player.state = 15;
                                                stageScript.counters[0] = 3;
                                            }
                                            break;
                                        case 3:
                                            // When no projectile is left active, the loop restarts
                                            // and actor 0's hp is refilled to 10000.
                                            if (stageScript.game.projectilesActive <= 0) {
                                                stageScript.counters[0] = 0;
                                                stageScript.game.actors[0].health = 10000;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 5:
                                    stageScript.game.actors[0].mode = 1000;
                                    switch (stageScript.counters[0]) {
                                        case 0:
                                            stageScript.counters[1]++;
                                            // After 12 ticks counters[1] stays clamped at 12. From
                                            // then on each tick in which the player is not
                                            // attacking starts the next combo step, and
                                            // counters[2] counts these so that three are
                                            // performed.
                                            if (stageScript.counters[1] >= 12) {
                                                stageScript.counters[1] = 12;
                                                if (stageScript.game.player.state < 15) {
                                                    // Example: at weapon level 1 and groundComboStep 0,
                                                    // comboTable2[0][0] is 1, so the state becomes 15.
                                                    // Clearing flags[6] restarts the idle count that
                                                    // would otherwise reset groundComboStep.
                                                    stageScript.game.player.state = 14
                                                            + stageScript.game.comboTable2[stageScript.game.weaponTiers[stageScript.game.activeWeapon] - 1][stageScript.game.groundComboStep];
                                                    stageScript.game.hitRegistered = 0;
                                                    stageScript.game.flags[6] = 0;
                                                    stageScript.counters[2]++;
                                                    if (stageScript.counters[2] >= 3) {
                                                        stageScript.counters[2] = 0;
                                                        stageScript.counters[1] = 0;
                                                        stageScript.counters[0] = 1;
                                                    }
                                                }
                                            }
                                            break;
                                        case 1:
                                            if (stageScript.game.player.state < 15) {
                                                // After the three combo steps, a fixed attack state
                                                // 26 is played and the combo index restarts at 0.
                                                stageScript.game.player.state = 26;
                                                stageScript.game.groundComboStep = 0;
                                                stageScript.counters[0] = 2;
                                            }
                                            break;
                                        case 2:
                                            // Actor 0's guardPoints is held at 0 every tick until
                                            // the actor reaches state 14.
                                            stageScript.game.actors[0].guardPoints = 0;
                                            if (stageScript.game.actors[0].state == 14) {
                                                stageScript.game.actors[0].state = 14;
                                                stageScript.counters[0] = 3;
                                            }
                                            break;
                                        case 3:
                                            if (advanceCounter(stageScript.counters, 1, 24)) {
                                                // After 24 ticks, actor 0 is restored: state 0,
                                                // guardPoints 15, hp 30000, and position taken from
                                                // its vars[0]. The player goes back to tile column 2
                                                // for the next loop.
                                                stageScript.game.actors[0].state = 0;
                                                stageScript.game.actors[0].guardPoints = 15;
                                                stageScript.game.actors[0].bossPhaseDone = false;
                                                stageScript.game.actors[0].health = 30000;
                                                stageScript.game.actors[0].posX = stageScript.game.actors[0].vars[0];
                                                stageScript.game.player.posX = 2 * stageScript.game.tileSize;
                                                stageScript.counters[0] = 0;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 6:
                                    stageScript.game.actors[0].mode = 1000;
                                    switch (stageScript.counters[0]) {
                                        case 0:
                                            if (advanceCounter(stageScript.counters, 1, 12)) {
                                                stageScript.counters[0] = 1;
                                            }
                                            break;
                                        case 1:
                                            // The first tick in this phase only puts actor 0 into
                                            // state 16. Later ticks wait for frame 64 or beyond
                                            // plus eight counted ticks before spawning a type-10
                                            // actor that carries actor 0's direction and damage.
                                            if (stageScript.game.actors[0].state == 16) {
                                                if (stageScript.game.actors[0].currentFrame >= 64 && advanceCounter(stageScript.counters, 1, 8)) {
                                                    stageScript.game.spawnProjectile(stageScript.game.actors[0].facingDir, stageScript.game.actors[0], 10, stageScript.game.actors[0].damage);
                                                    stageScript.counters[0] = 2;
                                                }
                                                break;
                                            }
                                            stageScript.game.actors[0].state = 16;
                                            break;
                                        case 2:
                                            if (advanceCounter(stageScript.counters, 1, 4)) {
                                                stageScript.game.player.state = 15;
                                                stageScript.counters[0] = 3;
                                            }
                                            break;
                                        case 3:
                                            // A 25-tick pause, then actor 0 returns to state 0
                                            // with 20000 hp, and the scene loops.
                                            if (advanceCounter(stageScript.counters, 1, 25)) {
                                                stageScript.counters[0] = 0;
                                                stageScript.game.actors[0].state = 0;
                                                stageScript.game.actors[0].health = 20000;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 7:
                                    stageScript.game.actors[0].mode = 1000;
                                    // Actor 0 is pinned to mode 1000 and actor 1 to mode 2000 on
                                    // every tick of this scene.
                                    stageScript.game.actors[1].mode = 2000;
                                    switch (stageScript.counters[0]) {
                                        case 0:
                                            stageScript.game.player.moveX(6);
                                            // The player walks in at 6 pixels per tick until
                                            // reaching tile column 6, 96 pixels at the default
                                            // tile size.
                                            if (stageScript.game.player.posX >= 6 * stageScript.game.tileSize) {
                                                stageScript.counters[0] = 1;
                                                stageScript.game.player.state = 0;
                                            }
                                            break;
                                        case 1:
                                            stageScript.advanceWhen(2, 12, 11, 6);
                                            break;
                                        case 2:
                                            if (!stageScript.game.menuLocked) {
                                                // Once the text box closes, actor 0 is placed on
                                                // tile row 9 and set to state 7.
                                                stageScript.game.actors[0].posY = 9 * stageScript.game.tileSize;
                                                stageScript.game.actors[0].state = 7;
                                                stageScript.counters[0] = 3;
                                            }
                                            break;
                                        case 3:
                                            stageScript.advanceWhen(4, 24, 11, 7);
                                            break;
                                        case 4:
                                            stageScript.advanceSetState(5, 0, 1, 9);
                                            break;
                                        case 5:
                                            stageScript.advanceWhen(6, 12, 11, 8);
                                            break;
                                        case 6:
                                            stageScript.advanceSetState(7, 12, 1, 8);
                                            break;
                                        case 7:
                                            stageScript.advanceWhen(8, 24, 11, 9);
                                            break;
                                        case 8:
                                            stageScript.advanceSetState(9, 0, 0, 5);
                                            break;
                                        case 9:
                                            // The last phase waits 15 ticks and then calls
                                            // startPhase(10, 40).
                                            if (advanceCounter(stageScript.counters, 1, 15)) {
                                                stageScript.startPhase(10, 40);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 9:
                                    for (int i = 0; i < stageScript.game.actors.length; ++i) {
                                        stageScript.game.actors[i].mode = 1000;
                                    }

                                    switch (stageScript.counters[0]) {
                                        case 0:
                                            stageScript.game.player.facingDir = 1;
                                            stageScript.game.player.moveX(6);
                                            // The player walks right until x 160 and then stops in
                                            // state 0.
                                            if (stageScript.game.player.posX >= 160) {
                                                stageScript.game.player.state = 0;
                                                stageScript.counters[0] = 1;
                                            }
                                            break;
                                        case 1:
                                            // counters[1] / 7 % 2 flips every seven ticks: ticks 0
                                            // to 6 face direction 1, and ticks 7 to 13 face
                                            // direction 0.
                                            if (stageScript.counters[1] / 7 % 2 == 0) {
                                                stageScript.game.player.facingDir = 1;
                                            } else if (stageScript.counters[1] / 7 % 2 == 1) {
                                                stageScript.game.player.facingDir = 0;
                                            }

                                            stageScript.advanceWhen(2, 22, 12, 0);
                                            break;
                                        case 2:
                                            if (!stageScript.game.menuLocked && advanceCounter(stageScript.counters, 1, 10)) {
                                                // The actor indexed by counters[2] is placed at tile
                                                // (8, 10) and set to state 7, after the text box has
                                                // closed and ten ticks have been counted.
                                                stageScript.game.actors[stageScript.counters[2]].posX = 8 * stageScript.game.tileSize;
                                                stageScript.game.actors[stageScript.counters[2]].posY = 10 * stageScript.game.tileSize;
                                                stageScript.game.actors[stageScript.counters[2]].state = 7;
                                                stageScript.counters[0] = 3;
                                            }
                                            break;
                                        case 3:
                                            // When that actor returns to state 0, the actor
                                            // indexed by counters[3] is put just off the left edge
                                            // at -48, facing direction 1, ready to walk in.
                                            if (stageScript.game.actors[stageScript.counters[2]].state == 0) {
                                                stageScript.game.player.facingDir = 1;
                                                stageScript.game.actors[stageScript.counters[3]].posX = -48;
                                                stageScript.game.actors[stageScript.counters[3]].facingDir = 1;
                                                stageScript.advanceWhen(4, 4, 12, 1);
                                            }
                                            break;
                                        case 4:
                                            if (!stageScript.game.menuLocked) {
                                                // That actor walks 3 pixels per tick while no text
                                                // box is open, and stops in state 0 at tile column
                                                // 3.
                                                stageScript.game.actors[stageScript.counters[3]].moveBy(3);
                                                if (stageScript.game.actors[stageScript.counters[3]].posX >= 3 * stageScript.game.tileSize) {
                                                    stageScript.advanceWhen(5, 0, 12, 2);
                                                    stageScript.game.actors[stageScript.counters[3]].state = 0;
                                                }
                                            }
                                            break;
                                        case 5:
                                            if (!stageScript.game.menuLocked) {
                                                stageScript.game.actors[stageScript.counters[3]].state = 15;
                                                stageScript.counters[0] = 6;
                                            }
                                            break;
                                        case 6:
                                            stageScript.game.player.facingDir = 0;
                                            // Advancing depends on the player already being in
                                            // state 5, which other code must set. The facing is
                                            // forced to direction 0 every tick meanwhile.
                                            if (stageScript.game.player.state == 5) {
                                                stageScript.advanceWhen(7, 16, 12, 3);
                                                stageScript.game.player.state = 5;
                                            }
                                            break;
                                        case 7:
                                            if (!stageScript.game.menuLocked) {
                                                stageScript.startPhase(8, 50);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 10:
                                    switch (stageScript.counters[0]) {
                                        case 0:
                                            // While flags[25] is counting down, the rest of the
                                            // phase is skipped. flags[50] is cleared on the tick
                                            // the count reaches 0.
                                            if (stageScript.game.flags[25] > 0) {
                                                stageScript.game.flags[25]--;
                                                if (stageScript.game.flags[25] <= 0) {
                                                    stageScript.game.flags[50] = 0;
                                                }
                                                break;
                                            }
                                            stageScript.advanceWhen(1, 11, 12, 5);
                                            break;
                                        case 1:
                                            if (!stageScript.game.menuLocked) {
                                                // The NPC indexed by counters[2] walks left 4 pixels
                                                // per tick. It is marked with lifeState -1 once it
                                                // is more than 32 pixels off the left edge.
                                                stageScript.game.npcs[stageScript.counters[2]].facingDir = 0;
                                                stageScript.game.npcs[stageScript.counters[2]].posX -= 4;
                                                stageScript.game.npcs[stageScript.counters[2]].state = 1;
                                                if (stageScript.game.npcs[stageScript.counters[2]].posX < -32) {
                                                    stageScript.game.npcs[stageScript.counters[2]].lifeState = -1;
                                                    stageScript.counters[0] = 2;
                                                }
                                            }
                                            break;
                                        case 2:
                                            stageScript.game.player.facingDir = 0;
                                            // The board scrolls on every tick of this phase. The
                                            // player moves 6 pixels per tick until within two
                                            // tiles of the NPC indexed by counters[3], then stops
                                            // with hp refilled to baseAtk.
                                            stageScript.game.loader.updateScrollX();
                                            if (stageScript.game.player.posX <= stageScript.game.npcs[stageScript.counters[3]].posX + 2 * stageScript.game.tileSize) {
                                                stageScript.game.player.state = 0;
                                                stageScript.game.player.health = stageScript.game.baseAtk;
                                                stageScript.advanceWhen(3, 4, 12, 6);
                                                break;
                                            }
                                            stageScript.game.player.moveX(6);
                                            break;
                                        case 3:
                                            if (!stageScript.game.menuLocked) {
                                                stageScript.counters[1]++;
                                                // Once the text box closes, there is a short delay
                                                // while counters[1] passes 5, then that NPC leaves
                                                // left the same way, and counters[1] is zeroed.
                                                if (stageScript.counters[1] > 5) {
                                                    stageScript.game.npcs[stageScript.counters[3]].facingDir = 0;
                                                    stageScript.game.npcs[stageScript.counters[3]].posX -= 4;
                                                    stageScript.game.npcs[stageScript.counters[3]].state = 1;
                                                    if (stageScript.game.npcs[stageScript.counters[3]].posX <= -32) {
                                                        stageScript.game.npcs[stageScript.counters[3]].lifeState = -1;
                                                        stageScript.counters[0] = 4;
                                                        stageScript.counters[1] = 0;
                                                    }
                                                }
                                            }
                                            break;
                                        case 4:
                                            stageScript.game.stageNumber = 13;
                                            stageScript.game.stageCleared = false;
                                            stageScript.game.flags[51] = 0;
                                            stageScript.game.flags[22] = 4;
                                            // Phase 5 has no case, so after this single tick the
                                            // scene does nothing more while state stays 13.
                                            stageScript.counters[0] = 5;
                                            stageScript.game.loadTalk(14, 5);
                                            break;
                                        case 100:
                                            // Entry point for this scene: phase 101 sets flags[50]
                                            // and a 20-tick flags[25] countdown, which phase 0
                                            // consumes before its own work.
                                            stageScript.advanceWhen(101, 8, 12, 4);
                                            break;
                                        case 101:
                                            if (!stageScript.game.menuLocked) {
                                                stageScript.game.flags[50] = 1;
                                                stageScript.game.flags[25] = 20;
                                                stageScript.counters[0] = 0;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 11:
                                    switch (stageScript.counters[0]) {
                                        case 0:
                                            stageScript.game.flags[22] = 0;
                                            stageScript.game.flags[50] = 1;
                                            stageScript.game.flags[25]++;
                                            // flags[25] << 1 exceeds 40 once flags[25] reaches 21,
                                            // so this phase lasts 21 ticks before the player is
                                            // placed at -48 facing direction 1.
                                            if (stageScript.game.flags[25] << 1 > 40) {
                                                stageScript.counters[0] = 1;
                                                stageScript.game.player.posX = -48;
                                                stageScript.game.player.facingDir = 1;
                                            }
                                            break;
                                        case 1:
                                            stageScript.game.flags[50] = 0;
                                            stageScript.game.flags[25] = 0;
                                            stageScript.counters[1]++;
                                            // After a five-tick pause, the player walks in 6
                                            // pixels per tick to x 128. Targets are then prepared
                                            // before the first dialogue step.
                                            if (stageScript.counters[1] >= 5) {
                                                stageScript.game.player.moveX(6);
                                                if (stageScript.game.player.posX >= 128) {
                                                    stageScript.game.player.state = 0;
                                                    stageScript.counters[0] = 2;
                                                    stageScript.spawnTarget(24);
                                                    stageScript.advanceWhen(2, 9, 12, 7);
                                                }
                                            }
                                            break;
                                        case 2:
                                            // Phases 2 to 9 alternate between moveTarget and
                                            // holdTarget, each with the next phase number and a
                                            // scene-specific argument.
                                            stageScript.moveTarget(3, 8);
                                            break;
                                        case 3:
                                            stageScript.holdTarget(4, 22);
                                            break;
                                        case 4:
                                            stageScript.moveTarget(5, 9);
                                            break;
                                        case 5:
                                            stageScript.holdTarget(6, 21);
                                            break;
                                        case 6:
                                            stageScript.moveTarget(7, 10);
                                            break;
                                        case 7:
                                            stageScript.holdTarget(8, 19);
                                            break;
                                        case 8:
                                            stageScript.moveTarget(9, 11);
                                            break;
                                        case 9:
                                            stageScript.holdTarget(10, 19);
                                            break;
                                        case 10:
                                            stageScript.game.npcs[0].lifeState = -1;
                                            stageScript.advanceWhen(11, 4, 12, 12);
                                            break;
                                        case 11:
                                            if (!stageScript.game.menuLocked) {
                                                stageScript.game.player.moveX(6);
                                                // The player walks right until more than 352 pixels
                                                // past cameraX, which is 320 plus 32. The scene then
                                                // relocates the player to scrollMaxX - 32 and starts
                                                // a 20-tick countdown in flags[25].
                                                if (stageScript.game.player.posX > stageScript.game.cameraX + 320 + 32) {
                                                    stageScript.counters[0] = 12;
                                                    stageScript.game.flags[50] = 1;
                                                    stageScript.game.flags[25] = 20;
                                                    stageScript.game.player.posX = stageScript.game.scrollMaxX - 32;
                                                    stageScript.game.player.state = 0;
                                                }
                                            }
                                            break;
                                        case 12:
                                            stageScript.game.flags[25]--;
                                            // When the countdown ends, control returns to free
                                            // play with hp and mana refilled. The story step is
                                            // completed, its index set to -1, an event raised and
                                            // the game saved to slot 1, all within the same tick.
                                            if (stageScript.game.flags[25] <= 0) {
                                                stageScript.game.stageNumber = 13;
                                                stageScript.game.player.health = stageScript.game.baseAtk;
                                                stageScript.game.mana = stageScript.game.manaMax;
                                                stageScript.game.stageCleared = false;
                                                stageScript.game.flags[50] = 0;
                                                stageScript.game.flags[22] = 0;
                                                stageScript.game.flags[51] = 0;
                                                stageScript.game.story.completeStep();
                                                stageScript.game.story.currentIndex = -1;
                                                stageScript.game.loadTalk(14, 0);
                                                stageScript.game.save.saveGame(1);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 12:
                                    stageScript.updateIntro();
                                    break;
                                case 13:
                                    stageScript.updateOutro();
                                    break;
                                case 14:
                                    stageScript.updateFinale();
                                    break;
                                case 15:
                                    // Player movement is cleared on every tick of this scene, and
                                    // in phase 0 every NPC is forced to state 0.
                                    stageScript.game.onNpc = false;
                                    switch (stageScript.counters[0]) {
                                        case 0:
                                            for (int i = 0; i < stageScript.game.npcs.length; ++i) {
                                                stageScript.game.npcs[i].state = 0;
                                            }

                                            if (advanceCounter(stageScript.counters, 1, 6)) {
                                                stageScript.game.loader.flashMode = 1;
                                                stageScript.game.loader.transitionState = 0;
                                                stageScript.counters[0] = 1;
                                            }
                                            break;
                                        case 1:
                                            if (advanceCounter(stageScript.counters, 1, 20)) {
                                                // The actor array is replaced by a single empty
                                                // slot. The mode write on the next line relies on
                                                // spawnObject filling slot 0, because a new array
                                                // holds null.
                                                stageScript.game.actors = new Actor[1];
                                                // The object is spawned 120 pixels right of cameraX
                                                // on tile row 7.
                                                stageScript.game.loader.spawnObject(0, stageScript.game.cameraX + 120, 7 * stageScript.game.tileSize, 10);
                                                stageScript.game.actors[0].mode = 1000;
                                                stageScript.counters[0] = 2;
                                            }
                                            break;
                                        case 2:
                                            stageScript.advanceWhen(3, 23, 13, 0);
                                            break;
                                        case 3:
                                            if (!stageScript.game.menuLocked && advanceCounter(stageScript.counters, 1, 6)) {
                                                stageScript.game.actors[0].state = 5;
                                                stageScript.counters[0] = 4;
                                            }
                                            break;
                                        case 4:
                                            if (advanceCounter(stageScript.counters, 1, 20)) {
                                                // The second transition uses flashMode 3, where
                                                // the first used 1. Both reset transitionState to 0
                                                // so the board restarts its transition.
                                                stageScript.game.loader.flashMode = 3;
                                                stageScript.game.loader.transitionState = 0;
                                                stageScript.counters[0] = 5;
                                            }
                                            break;
                                        case 5:
                                            stageScript.advanceWhen(6, 20, 13, 1);
                                            break;
                                        case 6:
                                            if (!stageScript.game.menuLocked) {
                                                stageScript.counters[0] = 7;
                                                // Closing the last text box hands back free play:
                                                // state 13, stageCleared cleared, and flags[51]
                                                // cleared.
                                                stageScript.game.stageNumber = 13;
                                                stageScript.game.stageCleared = false;
                                                stageScript.game.flags[51] = 0;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 16:
                                    stageScript.updateEvents();
                                    break;
                                case 20:
                                    stageScript.updateTimeline();
                                    break;
                                default:
                                    break;
                            }
                        }

                        // Everything from here to the hit-pause branch is the normal per-tick
                        // simulation. Its order matters: timers run first, then player motion,
                        // collision, jump, movement and objects, then the camera, actors,
                        // projectiles, stage, entities, charge, particles, HUD, story and board.
                        if (!this.blocked) {
                            ++this.currentActorWidth;
                            // currentActorWidth counts up from its starting value and then stays at 8.
                            if (this.currentActorWidth > 8) {
                                this.currentActorWidth = 8;
                            }

                            this.updateTimers();
                            // With skill 1 enabled, a living player gains 1 hp each time
                            // advanceCounter succeeds on flags[37] with limit 12. The result is
                            // then capped at baseAtk.
                            if (this.flagBytes[1] == 1 && this.player.health > 0 && advanceCounter(this.flags, 37, 12)) {
                                ++this.player.health;
                                if (this.player.health > this.baseAtk) {
                                    this.player.health = this.baseAtk;
                                }
                            }

                            if (hud.numberEffects != null) {
                                // Each HUD slot entry is aged by one tick with its field 2 lowered
                                // by 7. It is dropped once field 3 reaches 6, so an entry created
                                // at 0 lasts six ticks and falls 42 in total.
                                for (int i = 0; i < hud.numberEffects.length; ++i) {
                                    if (null != hud.numberEffects[i]) {
                                        hud.numberEffects[i][3]++;
                                        hud.numberEffects[i][2] -= 7;
                                        if (hud.numberEffects[i][3] >= 6) {
                                            hud.numberEffects[i] = null;
                                        }
                                    }
                                }
                            }

                            if (this.attackLocked) {
                                // flags[48] walks through the indexes of animSequences[6], 0 to 2.
                                // When it passes the last one it is reset and the bonus animation
                                // stops.
                                ++this.flags[48];
                                if (this.flags[48] > this.animSequences[6].length - 1) {
                                    this.flags[48] = 0;
                                    this.attackLocked = false;
                                }
                            }

                            // Both combo indexes rely on advanceCounter over flags[6] with limit
                            // 5, and only while the player is out of attack states. Scripted combo
                            // steps clear flags[6] to delay this reset.
                            if (this.groundComboStep > 0 && this.player.state < 15 && advanceCounter(this.flags, 6, 5)) {
                                this.groundComboStep = 0;
                            }

                            if (this.airComboStep > 0 && this.player.state < 15 && advanceCounter(this.flags, 6, 5)) {
                                this.airComboStep = 0;
                            }

                            if (!this.canJump) {
                                // Releasing charge restores the full jumpSpeed budget of 21 every
                                // tick.
                                this.jumpSpeed = 21;
                            }

                            // isMoving is cleared once advanceCounter succeeds on flags[10] with
                            // limit 12.
                            if (this.isMoving && advanceCounter(this.flags, 10, 12)) {
                                this.isMoving = false;
                            }

                            this.hud.updateDialog();
                            // Story notices wait for their condition. Values 1, 2 and 4 wait for
                            // free play and value 3 waits until inChallenge is false. Each clears
                            // pendingNotice only once shown, so a blocked notice is retried on later
                            // ticks.
                            if (!this.menuLocked && this.story.pendingNotice > 0) {
                                if (this.story.pendingNotice == 1) {
                                    if (this.stageNumber == 13) {
                                        this.hud.showTip("开启新关卡", 1);
                                        this.story.pendingNotice = 0;
                                    }
                                } else if (this.story.pendingNotice == 3) {
                                    if (!this.inChallenge) {
                                        this.hud.showTip("开启新挑战", 1);
                                        this.story.pendingNotice = 0;
                                    }
                                } else if (this.story.pendingNotice == 4) {
                                    if (this.stageNumber == 13) {
                                        this.hud.showTip("新传送点开启", 1);
                                        this.story.pendingNotice = 0;
                                    }
                                } else if (this.stageNumber == 13) {
                                    // Any other non-zero pendingNotice shows this notice in free play
                                    // (only play's 0 closes it) and sets blockingMessage, which
                                    // suspends the gameplay block from the next tick.
                                    this.hud.showTip("获得新武器", 1);
                                    this.blockingMessage = true;
                                    this.story.pendingNotice = 0;
                                }
                            }

                            // The save notice waits until no text box, prompt answer, freeze or
                            // non-free-play state is active, and is shown once.
                            if (this.jumpBoost && !this.menuLocked && !this.messageOpen && !this.confirmOpen && this.stageNumber == 13) {
                                this.hud.showTip("任务完成已存档", 1);
                                this.jumpBoost = false;
                            }

                            this.updateDeath();
                            this.player.updateAnimation(0);
                            this.updatePlayerAction();
                            this.updateEdgeFlag();
                            // attack states push the player along the facing direction
                            if (this.player.state >= 15 && this.player.state <= 23) {
                                if (this.player.facingDir == 1) {
                                    if (!this.screenShaking) {
                                        if (!this.playerAirborne || this.jumpType == 0) {
                                            this.player.posX += this.attackMoveData[this.player.state - 15][this.player.lastFrame];
                                        }
                                    } else if (this.player.state < 21) {
                                        this.player.posX--;
                                    }
                                } else if (!this.screenShaking) {
                                    if (!this.playerAirborne || this.jumpType == 0) {
                                        this.player.posX -= this.attackMoveData[this.player.state - 15][this.player.lastFrame];
                                    }
                                } else if (this.player.state < 21) {
                                    this.player.posX++;
                                }
                            } else if (this.player.state >= 32) {
                                if (this.player.facingDir == 1) {
                                    this.player.posX += this.attackMoveData[this.player.state - 15][this.player.lastFrame];
                                } else {
                                    this.player.posX -= this.attackMoveData[this.player.state - 15][this.player.lastFrame];
                                }
                            }

                            this.updateTileCollision();
                            this.updateJump();
                            this.updateWeaponStats();
                            this.movePlayer();
                            this.updateObjects();
                            // The camera follows only outside moveMode 1 and when no dialog is
                            // open, unless autoMode is on. In moveMode 1 the player is instead
                            // clamped vertically.
                            if (this.moveMode != 1 && (!this.paused || this.autoMode)) {
                                this.updateDrops();
                            } else if (this.moveMode == 1) {
                                // The clamp keeps posY within five tiles above the map bottom.
                                // With 20 rows of 16 pixels that is 240 to 320.
                                if (this.player.posY <= this.mapRowCount * this.tileSize - 5 * this.tileSize) {
                                    this.player.posY = this.mapRowCount * this.tileSize - 5 * this.tileSize;
                                } else if (this.player.posY >= this.mapRowCount * this.tileSize) {
                                    this.player.posY = this.mapRowCount * this.tileSize;
                                }
                            }

                            // flags[2] climbs while jumpSpeed - 5 * flags[2] is above -20. With
                            // jumpSpeed 21 it stops at 9, because 21 - 45 = -24, while at 8 the
                            // value 21 - 40 = -19 still allows one more step.
                            if (this.playerAirborne && this.jumpSpeed - this.flags[2] * 5 > -20) {
                                ++this.flags[2];
                            }

                            this.moveProjectiles();
                            // Projectiles are only stepped while projectilesActive is non-zero. A
                            // projectile whose posY became 10000 during its step is freed in the
                            // same tick.
                            if (this.projectilesActive != 0) {
                                for (int i = 0; i < this.projectilePool.length; ++i) {
                                    if (this.projectilePool[i].lifeState == 1) {
                                        this.updateProjectile(this.projectilePool[i]);
                                        if (this.projectilePool[i].posY == 10000) {
                                            this.projectilePool[i].lifeState = 0;
                                        }
                                    }
                                }
                            }

                            if (this.player.state >= 15) {
                                // Example: a row of {6, 3} gives launchPower = 0 for frames 0 to 2
                                // and 6 from frame 3 on. A row of {6, -1} gives 6 from the first
                                // frame.
                                if (this.feiData[this.player.state - 15][1] == -1) {
                                    this.launchPower = this.feiData[this.player.state - 15][0];
                                } else if (this.player.lastFrame >= this.feiData[this.player.state - 15][1]) {
                                    this.launchPower = this.feiData[this.player.state - 15][0];
                                } else {
                                    this.launchPower = 0;
                                }
                            } else {
                                this.launchPower = 0;
                            }

                            this.updateStage();
                            if (!this.confirmOpen) {
                                this.updateEntities();
                            }

                            // hitThisTick is zeroed near the start of this case, so this checks that
                            // nothing raised it this tick. After advanceCounter succeeds on
                            // flags[5] with limit 16, hitCombo and chargeHits are cleared.
                            if (this.hitThisTick == 0 && advanceCounter(this.flags, 5, 16)) {
                                this.hitCombo = 0;
                                this.chargeHits = 0;
                            }

                            if (this.stageNumber == 13) {
                                this.updateCharge();
                            }

                            this.updateNpcs();
                            // Cleared after actors, entities and particles have run, so the next
                            // tick starts counting hits from zero.
                            this.projectileHitsActors = 0;
                            this.hud.updateMessage();
                            this.story.update();
                            this.updateExits();
                            // In free play the board runs its full update and the recovery item is
                            // used. In scripted state 3 only the scroll animation advances.
                            if (this.stageNumber == 13) {
                                this.loader.updateCamera();
                                this.offerRevive();
                            } else {
                                this.loader.stepScreenShake();
                            }
                        } else if (this.blocked) {
                            // A hit pause lasts until advanceCounter succeeds on flags[23] with
                            // limit 10. stageCleared is released only outside scripted state 3, so a
                            // cut-scene keeps control.
                            if (advanceCounter(this.flags, 23, 10)) {
                                this.blocked = false;
                                if (this.stageNumber != 3) {
                                    this.stageCleared = false;
                                }
                            }

                            this.hud.updateMessage();
                        }
                    } else {
                        this.hud.updateMessage();
                    }
                } else {
                    this.hud.updateMessage();
                    if (!this.messageOpen) {
                        // During defeat, counters[0] to 3 are bumped in turn, chosen by
                        // counters[4] % 4, so slot 4 itself is never bumped here. A restart
                        // happens after 16 counted ticks unless a prompt answer is pending.
                        this.counters[this.counters[4] % 4]++;
                        if (advanceCounter(this.counters, 4, 16)) {
                            this.defeatPending = false;
                            // From stage index 2 on, the defeat sends the game to another screen.
                            // Earlier stages just refill hp and mana in place.
                            if (this.currentLevel >= 2) {
                                this.changeState(1, 1);
                            } else {
                                this.player.health = this.baseAtk;
                                this.mana = this.manaMax;
                            }

                            this.flags[0] = 0;
                            // Free play moves to state 2, which on the next tick reloads the level
                            // when loadingHold is 0.
                            if (this.stageNumber == 13) {
                                this.stageNumber = 2;
                            }
                        }
                    }
                }

                // Runs in both states 3 and 13, whichever branch above was taken, including
                // defeat, hit pause and the bonus prompt.
                this.updatePlayerBlink();
                break;
            case 4:
                if (this.selectedItem == 0) {
                    ++this.flags[32];
                    // Phase 0 plays fmAction[0] up to its length minus 21, then resets the index
                    // and switches to phase 1.
                    if (this.flags[32] >= this.fmAction[0].length - 21) {
                        this.flags[32] = 0;
                        this.selectedItem = 1;
                    }
                } else {
                    ++this.flags[32];
                    // Phase 1 loops over the last four entries of fmAction[1]. With a length of
                    // 30, the index cycles 26, 27, 28, 29 and back to 26.
                    if (this.flags[32] >= this.fmAction[1].length) {
                        this.flags[32] = this.fmAction[1].length - 4;
                    }
                }
                this.hud.updateMessage();
                break;
            case 9:
            case 10:
            case 14:
            case 18:
            case 19:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 37:
            case 38:
            case 41:
                this.hud.updateMessage();
                // Among these fade-only states, only state 27 also runs the HUD exit animation.
                if (this.stageNumber == 27) {
                    this.hud.updateDialog();
                }
                break;
            case 16:
                // The exit animation pauses while a prompt answer is pending. The fade keeps
                // running either way.
                if (!this.messageOpen) {
                    this.hud.updateDialog();
                }

                this.hud.updateMessage();
                break;
            case 20:
            case 22:
                // Both states hand over to loadStage(0) on every tick spent in them.
                this.loadStage(0);
                break;
            case 26:
                this.hud.updateMessage();
                break;
            case 35:
                this.hud.updateMessage();
                break;
            default:
                break;
        }

        // Runs after every branch, so the renderer always receives the flags as they stand at the
        // end of the tick.
        this.renderer.setGameFlags(this.flags);
    }

/*
 * Holds shared game state: dialogue data read from resources, flags, actor arrays and a per-frame
 * update for the npcs list. loadTalkMode and loadTalk pause play and swap in string
 * tables and short arrays read through ShortArrayReader. updateNpcs reaches this same state
 * through each actor's game field: it moves patrolling actors in stageNumber 13, claims onNpc
 * while the player stands on one, and in moveMode 1 orders drawOrder by vertical position.
 */



    /**
     * Index 0 loads the fixed player-talk files into menuItems and ptalkSpeakers and leaves
     * talkSpeakers null. Any other index builds both paths from npcId and leaves
     * ptalkSpeakers null. For example, npcId 4 reads "/t/4talk.txt" and
     * "/headname/4talktx.txt".
     */
    public final void loadTalkMode(int index) {
        menuLocked = true;
        menuIndex = index;
        flags[42] = helperIndex;
        menuItems = null;
        talkSpeakers = null;
        ptalkSpeakers = null;
        if (index == 0) {
            menuItems = ShortArrayReader.readStringTable("/t/ptalk.txt");
            ptalkSpeakers = new ShortArrayReader(getClass().getResourceAsStream("/headname/ptalktx.txt")).readShortArray2(0);
            return;
        }
        menuItems = ShortArrayReader.readStringTable(new StringBuffer().append("/t/").append(npcId).append("talk.txt").toString());
        talkSpeakers = new ShortArrayReader(getClass().getResourceAsStream(new StringBuffer().append("/headname/").append(npcId).append("talktx.txt").toString())).readShortArray2(0);
    }

    /**
     * Works like the nonzero branch of loadTalkMode, but takes the file number from talkId, always
     * sets menuIndex to 1 and leaves ptalkSpeakers unchanged.
     */
    public final void loadTalk(int talkId, int value) {
        menuLocked = true;
        menuIndex = 1;
        flags[42] = value;
        menuItems = null;
        menuItems = ShortArrayReader.readStringTable(new StringBuffer().append("/t/").append(talkId).append("talk.txt").toString());
        talkSpeakers = null;
        talkSpeakers = new ShortArrayReader(getClass().getResourceAsStream(new StringBuffer().append("/headname/").append(talkId).append("talktx.txt").toString())).readShortArray2(0);
    }

    private void updateNpcs() {
        if (npcs != null) {
            for (int i = 0; i < npcs.length; i++) {
                Actor actor;
                // Only entries with lifeState above zero are moved or animated.
                if ((actor = npcs[i]).lifeState > 0) {
                    if (!actor.game.menuLocked && actor.game.stageNumber == 13) {
                        // The player is on the actor when its box overlaps the actor's width and
                        // its posY lies within 32 pixels above the actor's posY. The first actor
                        // to match stores its vars[0] in npcId, and stanceTimer 2 holds it
                        // still.
                        if (actor.game.player.hitLeft < actor.posX + actor.game.actorWidths[actor.actorType + 2] && actor.game.player.hitRight > actor.posX && actor.game.player.posY >= actor.posY - 32 && actor.game.player.hitBottom <= actor.posY) {
                            if (!actor.game.onNpc) {
                                actor.game.npcId = actor.vars[0];
                                actor.game.onNpc = true;
                                actor.stanceTimer = 2;
                            }
                        } else if (actor.game.npcId == actor.vars[0] && actor.game.onNpc) {
                            actor.game.onNpc = false;
                            actor.stanceTimer = 1;
                        }

                        // Only vars[0] values 1 to 3, 7, or 5 while currentLevel is not 59 patrol; other
                        // actors only animate.
                        if (actor.vars[0] > 0 && actor.vars[0] <= 3 || actor.vars[0] == 5 && actor.game.currentLevel != 59 || actor.vars[0] == 7) {
                            // stanceTimer 1 walks 2 pixels per frame and bounces between 0 and
                            // scrollMaxX minus the actor's width.
                            if (actor.stanceTimer == 1) {
                                if (actor.facingDir == 1) {
                                    actor.posX += 2;
                                    if (actor.posX > actor.game.scrollMaxX - actor.game.actorWidths[actor.actorType + 2]) {
                                        actor.posX = actor.game.scrollMaxX - actor.game.actorWidths[actor.actorType + 2];
                                        actor.facingDir = 0;
                                        actor.pickEvadeSide();
                                    }
                                } else {
                                    actor.posX -= 2;
                                    if (actor.posX < 0) {
                                        actor.posX = 0;
                                        actor.facingDir = 1;
                                        actor.pickEvadeSide();
                                    }
                                }
                                // For vars[4] 1 the actor rises but stays at most four tiles above
                                // the map bottom; for vars[4] 2 it sinks to one tile above it.
                                // With 10 rows of 16 pixels, posY stays between 96 and 144.
                                if (actor.vars[4] == 1) {
                                    actor.posY--;
                                    if (actor.posY < actor.game.mapRowCount * actor.game.tileSize - 4 * actor.game.tileSize) {
                                        actor.posY = actor.game.mapRowCount * actor.game.tileSize - 4 * actor.game.tileSize;
                                    }
                                } else if (actor.vars[4] == 2) {
                                    actor.posY++;
                                    if (actor.posY > actor.game.mapRowCount * actor.game.tileSize - actor.game.tileSize) {
                                        actor.posY = actor.game.mapRowCount * actor.game.tileSize - actor.game.tileSize;
                                    }
                                }
                                actor.state = 1;
                                // Turns back after walking vars[3] tiles from groundY (vars[3] 3
                                // means 48 pixels), then waits with stanceTimer 0 and vertical
                                // drift cleared.
                                if (actor.facingDir == 1 && actor.posX - actor.groundY >= actor.vars[3] * actor.game.tileSize || actor.facingDir == 0 && actor.groundY - actor.posX >= actor.vars[3] * actor.game.tileSize) {
                                    actor.turnAround();
                                    actor.stanceTimer = 0;
                                    actor.vars[4] = 0;
                                    actor.pickEvadeSide();
                                }
                            } else if (actor.stanceTimer == 0 || actor.stanceTimer == 2) {
                                actor.state = 0;
                                // Walking resumes once advanceCounter, given vars, slot 2 and
                                // vars[4], returns true. stanceTimer 2 only ends when the player
                                // steps off.
                                if (actor.stanceTimer == 0 && GameState.advanceCounter(actor.vars, 2, actor.vars[4])) {
                                    actor.stanceTimer = 1;
                                }
                            }
                        }
                    }

                    // In stageNumber 3, idle actors go back to frame 0, except on stage 15 or when
                    // vars[0] is 2.
                    if (actor.game.stageNumber == 3 && actor.state == 0 && actor.game.stageScript.stageId != 15 && actor.vars[0] != 2) {
                        actor.frameIndex = 0;
                    }

                    actor.updateAnimation(2);
                }
            }

            // The three private ints act as scratch space for the sort. After the sort, drawOrder
            // runs from smallest to largest posY.
            if (moveMode == 1) {
                // Sort the draw order by vertical position; -1 stands for the player
                for (int i = 0; i < this.drawOrder.length; i++) {
                    if (this.drawOrder[i] == -1) {
                        this.moneyCount2 = this.player.posY;
                    } else {
                        this.moneyCount2 = this.npcs[this.drawOrder[i]].posY;
                    }

                    for (int other = i + 1; other < this.drawOrder.length; other++) {
                        if (this.drawOrder[other] == -1) {
                            this.attackIndex = this.player.posY;
                        } else {
                            this.attackIndex = this.npcs[this.drawOrder[other]].posY;
                        }

                        if (this.moneyCount2 > this.attackIndex) {
                            this.remainingTime = this.drawOrder[i];
                            this.drawOrder[i] = this.drawOrder[other];
                            this.drawOrder[other] = this.remainingTime;
                            // Tracking the swapped-in value keeps the comparison on the entry now
                            // at position i, so each position ends up holding the smallest posY of
                            // those that remain.
                            this.moneyCount2 = this.attackIndex;
                        }
                    }
                }
            }
        }
    }

/*
 * Holds the game's shared state as plain fields and turns each pending input into state changes,
 * then refreshes whatever form the current screen shows. tick is the single entry point and
 * works in three stages. First, when keyHeld or anyKeyDown marks an input, it switches on
 * stageNumber and handles pendingKey, calling into the hud, renderer, save manager, story controller
 * and player. Second, in stageNumber 13 it keeps moving the player while secondKey holds a
 * direction. Third, it calls updateGame and activates the form for the current state. Almost every
 * handler clears keyHeld so the same input is acted on only once.
 */

/**
 * Other objects reach this class through package and public fields, so most fields here are read
 * and written from outside as well as by tick.
 */

    /**
     * Must be called with an input flagged through keyHeld or anyKeyDown for the switch to run;
     * the held-movement, updateGame and form refresh stages run on every call. The paths it takes
     * dereference hud, renderer, player, save, story and stageScript, so these must already be
     * set.
     */
    public final void tick() {
        // After the switch, hud.processInput runs for every state except 13 and 11, and anyKeyDown is
        // cleared, so an input reaches at most one handler here plus the hud.
        if (keyHeld || anyKeyDown) {
            GameState self = this;
            switch (stageNumber) {
                case 2:
                    // In state 2 the only direct effect is that input 48 moves loadingHold from 1
                    // back to 0.
                    if (this.loadingHold == 1 && this.pendingKey == 48) {
                        this.loadingHold = 0;
                    }
                    break;
                case 3:
                    // While menuLocked, state 3 hands the input to handlePageKey but still runs the
                    // stage checks below.
                    if (this.menuLocked) {
                        this.handlePageKey();
                    }
                    // Stage 16 with counters[3] at 17 and counters[0] at 1 is handled on its own:
                    // input 48 advances counters[0] to 2, and the break skips the general
                    // stage-end check either way.
                    if (this.stageScript.stageId == 16 && this.stageScript.counters[3] == 17 && this.stageScript.counters[0] == 1) {
                        if (this.pendingKey == 48) {
                            this.keyHeld = false;
                            this.stageScript.counters[0] = 2;
                        }
                        break;
                    }
                    // Ends the stage on input 48 when stageId is 1..6 or 20, or when stageId is 0
                    // and counters[0] has reached 100. Example: stageId 3 with levelIndex 1 sets
                    // currentLevel to 18 - 1 = 17 and returns to state 2.
                    if ((this.stageScript.stageId != 0 && this.stageScript.stageId < 7 || this.stageScript.stageId == 20
                            || this.stageScript.stageId == 0 && this.stageScript.counters[0] == 100) && this.pendingKey == 48) {
                        this.keyHeld = false;
                        if (this.stageScript.stageId != 0) {
                            if (this.stageScript.stageId >= 7 && this.stageScript.stageId != 20) {
                                break;
                            }
                            // This must run before currentLevel is overwritten below, since currentLevel of 64
                            // is what selects restoring activeWeapon and weaponTiers[0] from the
                            // values saved in stageScript.
                            if (this.currentLevel == 64) {
                                this.activeWeapon = this.stageScript.savedActiveWeapon;
                                this.weaponTiers[0] = this.stageScript.savedWeaponTier;
                            }
                            // Stage 20 always leaves with activeWeapon 2, overriding any value
                            // restored above.
                            if (this.stageScript.stageId == 20) {
                                this.activeWeapon = 2;
                            }
                            this.currentLevel = this.levelTable[this.levelIndex][0] - 1;
                            this.stageScript.stageId = 0;
                            this.flags[0] = 0;
                            this.stageNumber = 2;
                            break;
                        }
                        // With stageId 0 the counter is reset to 0 and the state stays at 3.
                        this.stageScript.counters[0] = 0;
                    }
                    break;
                // One shared handler for the list and info screens; each part below checks
                // stageNumber itself, and the case always ends by clearing anyKeyDown and
                // keyHeld.
                case 4:
                case 6:
                case 7:
                case 12:
                case 16:
                case 23:
                    {
                        if (this.stageNumber != 4 || this.stageNumber == 4) {
                            // Moves the flags[1] cursor in state 12 and in state 4 when confirmOpen
                            // is false: 54/-4 steps forward, 52/-3 back, wrapping at both ends.
                            // State 4 uses menuLabels.length as the range, state 12 a fixed 0..75.
                            if (this.stageNumber == 12 || this.stageNumber == 4 && !this.confirmOpen) {
                                if (this.stageNumber == 4) {
                                    if (this.pendingKey != 54 && this.pendingKey != -4) {
                                        if (this.pendingKey == 52 || this.pendingKey == -3) {
                                            // With hasSave 0 entry 1 is skipped: stepping back
                                            // from 2 reaches 1 and is moved to 0, stepping forward
                                            // from 0 reaches 1 and is moved to 2. With 7 hint
                                            // texts, stepping back from 0 wraps to 6.
                                            this.flags[1]--;
                                            if (this.flags[1] == 1 && this.hasSave == 0) {
                                                this.flags[1] = 0;
                                            }
                                            if (this.flags[1] < 0) {
                                                this.flags[1] = this.menuLabels.length - 1;
                                            }
                                        }
                                    } else {
                                        this.flags[1]++;
                                        if (this.flags[1] == 1 && this.hasSave == 0) {
                                            this.flags[1] = 2;
                                        }
                                        if (this.flags[1] > this.menuLabels.length - 1) {
                                            this.flags[1] = 0;
                                        }
                                    }
                                } else if (this.pendingKey != 54 && this.pendingKey != -4) {
                                    if (this.pendingKey == 52 || this.pendingKey == -3) {
                                        this.flags[1]--;
                                        if (this.flags[1] < 0) {
                                            if (this.stageNumber == 12) {
                                                this.flags[1] = 75;
                                            } else {
                                                this.flags[1] = this.menuLabels.length - 1;
                                            }
                                        }
                                    }
                                } else {
                                    this.flags[1]++;
                                    if (this.flags[1] > 75 && this.stageNumber == 12
                                            || this.stageNumber != 12 && this.flags[1] > this.menuLabels.length - 1) {
                                        this.flags[1] = 0;
                                    }
                                }
                            }
                            // In state 23 both -6 and -7 call changeState(0, 0); -7 also sets the
                            // renderer's volume to 0 afterwards.
                            if (this.stageNumber == 23) {
                                if (this.pendingKey != -6) {
                                    if (this.pendingKey == -7) {}
                                    if (this.pendingKey != -7) {
                                        if (this.pendingKey == -6) {}
                                    } else {
                                        this.changeState(0, 0);
                                        this.renderer.setVolume(0);
                                    }
                                } else {
                                    this.changeState(0, 0);
                                }
                            }
                        }
                        // States 6 and 7 share input handling: 56/-2 loads key hints (6) or about
                        // lines (7) into the renderer, and 50/-1 calls renderer.scrollListUp().
                        if (this.stageNumber == 6 || this.stageNumber == 7) {
                            if (this.pendingKey != 56 && this.pendingKey != -2) {
                                if (this.pendingKey == 50 || this.pendingKey == -1) {
                                    this.renderer.scrollListUp();
                                }
                            } else if (this.stageNumber == 6) {
                                this.renderer.scrollListDown(this.hud.helpLines);
                            } else {
                                this.renderer.scrollListDown(this.hud.aboutLines);
                            }
                        }
                        // With confirmOpen in state 4 past the flags[45] threshold, -6, -5 or 53
                        // picks the save slot by hasSave, sets currentLevel to 67 and goes to
                        // state 2 with the menu reset; -7 only clears the hud's pending prompt.
                        if (this.confirmOpen && this.stageNumber == 4 && this.flags[45] >= 3) {
                            if (this.pendingKey != -6 && (this.flags[45] < 3 || this.pendingKey != -5 && this.pendingKey != 53)) {
                                if (this.pendingKey != -7) {
                                    if (this.pendingKey == -6) {}
                                } else {
                                    this.hud.closeConfirm();
                                    this.pendingKey = 0;
                                }
                            } else {
                                if (this.hasSave == 1) {
                                    this.save.reset(1);
                                } else {
                                    this.save.reset(0);
                                }
                                this.currentLevel = 67;
                                this.stageNumber = 2;
                                this.hud.closeConfirm();
                                this.pendingKey = 0;
                                this.keyHeld = false;
                                this.entryPoint = 0;
                            }
                        }
                        // Values -6, 53 and -5 confirm the selected entry; -7 in state 4 jumps
                        // straight to state 45. The state-16 and state-12 branches further down
                        // are reached only on a confirm value when state 4 with a positive
                        // selectedItem did not take it.
                        if (this.pendingKey != -6 && this.pendingKey != 53 && this.pendingKey != -5) {
                            if (this.pendingKey != -7) {
                                if (this.pendingKey == -6) {}
                            } else if (this.stageNumber == 4) {
                                this.stageNumber = 45;
                                this.pendingKey = 0;
                            }
                        } else if (this.stageNumber == 4 && this.selectedItem > 0) {
                            // Entry 0 starts a game. With hasSave 1 it only shows a confirmation
                            // message and changes no state; otherwise it selects slot 0, sets
                            // currentLevel to 67 and returns to state 2.
                            if (this.flags[1] == 0) {
                                if (!this.confirmOpen) {
                                    if (this.hasSave == 1) {
                                        this.hud.showConfirm("\u5373\u5c06\u5220\u9664\u8fdb\u5ea6\uff1f", 0, 0);
                                    } else {
                                        if (this.hasSave == 1) {
                                            this.save.reset(1);
                                        } else {
                                            this.save.reset(0);
                                        }
                                        this.currentLevel = 67;
                                        this.stageNumber = 2;
                                        this.keyHeld = false;
                                        this.pendingKey = 0;
                                        this.entryPoint = 0;
                                    }
                                }
                            } else if (this.flags[1] == 1) {
                                // Any exception stops reading at that point: fields already read
                                // keep their new values, later ones keep their old values, and the
                                // stack trace is printed. The refresh and the switch to state 2
                                // below still run.
                                try {
                                    // The store is created if it does not exist. An empty store
                                    // skips all reads but is still closed, and the game still
                                    // moves to state 2 with currentLevel taken from the current
                                    // returnLevel.
                                    save.store = RecordStore.openRecordStore("jian", true);
                                    if (save.store.getNumRecords() != 0) {
                                        ByteArrayInputStream bytes = new ByteArrayInputStream(save.store.getRecord(1));
                                        // Only record 1 is read, and its first int is read and
                                        // dropped before the item counts.
                                        DataInputStream dataIn;
                                        (dataIn = new DataInputStream(bytes)).readInt();
                                        for (int idx = 0; idx < save.state.itemCounts.length; idx++) {
                                            save.state.itemCounts[idx][1] = dataIn.readInt();
                                        }
                                        save.state.goldCoins = dataIn.readInt();
                                        save.state.expPoints = dataIn.readInt();
                                        save.state.story.currentIndex = dataIn.readInt();
                                        save.state.story.nextIndex = dataIn.readInt();
                                        for (int idx = 0; idx < save.state.story.storyRows.length; idx++) {
                                            save.state.story.storyRows[idx][1] = dataIn.readShort();
                                        }
                                        save.state.story.startIndex = dataIn.readInt();
                                        save.state.pauseState = dataIn.readByte();
                                        save.state.player.health = dataIn.readInt();
                                        save.state.mana = dataIn.readInt();
                                        save.state.manaMax = dataIn.readInt();
                                        save.state.baseAtk = dataIn.readInt();
                                        for (int idx = 0; idx < 3; idx++) {
                                            save.state.weaponTiers[idx] = dataIn.readInt();
                                        }
                                        for (int idx = 0; idx < 3; idx++) {
                                            save.state.weaponLevels[idx] = dataIn.readInt();
                                        }
                                        for (int idx = 0; idx < 3; idx++) {
                                            for (int sub = 0; sub < 6; sub++) {
                                                save.state.equipGrades[idx][sub] = dataIn.readShort();
                                            }
                                        }
                                        for (int idx = 0; idx < 3; idx++) {
                                            for (int sub = 0; sub < 7; sub++) {
                                                save.state.socketSkills[idx][sub] = dataIn.readInt();
                                            }
                                        }
                                        // keyStates, challengeDone, statValues, specialLevelDone and
                                        // challengeBest/teleportOpen read as many values as the
                                        // arrays currently hold, so those arrays must already be
                                        // allocated at their saved sizes.
                                        for (int idx = 0; idx < save.state.keyStates.length; idx++) {
                                            save.state.keyStates[idx] = dataIn.readByte();
                                        }
                                        save.state.returnLevel = dataIn.readInt();
                                        save.state.direction = dataIn.readInt();
                                        save.state.maxWeaponUnlocked = dataIn.readInt();
                                        save.state.story.pendingReset = dataIn.readBoolean();
                                        save.state.story.trackedBossType = dataIn.readInt();
                                        for (int idx = 0; idx < save.state.hud.challengeDone.length; idx++) {
                                            save.state.hud.challengeDone[idx] = dataIn.readByte();
                                        }
                                        for (int idx = 0; idx < save.state.statValues.length; idx++) {
                                            save.state.statValues[idx] = dataIn.readInt();
                                        }
                                        for (int idx = 0; idx < 3; idx++) {
                                            save.state.flagBytes[idx] = dataIn.readByte();
                                        }
                                        for (int idx = 0; idx < save.state.loader.specialLevelDone.length; idx++) {
                                            save.state.loader.specialLevelDone[idx] = dataIn.readByte();
                                        }
                                        save.state.activeWeapon = dataIn.readInt();
                                        GameState game;
                                        // Unlocks are derived from the loaded stats, not stored.
                                        // Example: statValues[1] of 1200 sets flagBytes[3] and
                                        // makes bonusLevelA 2, which halves the later
                                        // special-attack cost.
                                        if ((game = save.state).statValues[1] >= 1000) {
                                            game.flagBytes[3] = 1;
                                            game.bonusLevelA = 2;
                                        }
                                        if (game.statValues[2] >= 100) {
                                            game.flagBytes[4] = 1;
                                            game.bonusLevelB = 1;
                                        }
                                        if (game.statValues[3] >= 100000) {
                                            game.flagBytes[5] = 1;
                                            game.priceDivisor = 2;
                                        }
                                        if (game.statValues[4] >= 50) {
                                            game.flagBytes[6] = 1;
                                        }
                                        if (game.statValues[5] >= 50) {
                                            game.flagBytes[7] = 1;
                                        }
                                        if (game.statValues[6] >= 800) {
                                            game.flagBytes[8] = 1;
                                        }
                                        if (game.statValues[7] >= 100) {
                                            game.flagBytes[9] = 1;
                                            game.bonusLevelD = 2;
                                        }
                                        // updateTimers runs in the middle of the load, after the
                                        // unlock bytes are set and before challengeBest,
                                        // teleportOpen, metricsArtCount and socketItems are read.
                                        game.updateTimers();
                                        for (int idx = 0; idx < save.state.hud.challengeBest.length; idx++) {
                                            save.state.hud.challengeBest[idx] = dataIn.readInt();
                                        }
                                        for (int idx = 0; idx < save.state.hud.teleportOpen.length; idx++) {
                                            save.state.hud.teleportOpen[idx] = dataIn.readInt();
                                        }
                                        save.state.metricsArtCount = dataIn.readInt();
                                        for (int idx = 0; idx < 3; idx++) {
                                            for (int sub = 0; sub < 6; sub++) {
                                                save.state.socketItems[idx][sub] = dataIn.readInt();
                                            }
                                        }
                                        dataIn.close();
                                        bytes.close();
                                    }
                                    save.store.closeRecordStore();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                // Runs whether the load succeeded, found nothing or failed: item
                                // counts are refreshed and the game resumes at returnLevel in state 2
                                // with scrollY2 set to 1.
                                this.hud.updateUnlockedLevels();
                                this.currentLevel = this.returnLevel;
                                this.stageNumber = 2;
                                this.scrollY2 = 1;
                            } else if (this.flags[1] == 2) {
                                // Entries 2 to 6 each switch screens: 2 only resets renderer
                                // alignment, 3 to 5 load a layout and enter states 5, 6 and 7.
                                this.renderer.openGameCenter(0);
                            } else if (this.flags[1] == 3) {
                                // The state and layout change before the selection is read, so
                                // hud.volume is whatever the renderer reports after sound.uid is
                                // loaded.
                                this.stageNumber = 5;
                                this.hud.loadLayout("sound.uid");
                                this.hud.volume = this.renderer.getVolume();
                            } else if (this.flags[1] == 4) {
                                this.stageNumber = 6;
                                this.hud.loadLayout("help.uid");
                            } else if (this.flags[1] == 5) {
                                this.stageNumber = 7;
                                this.hud.loadLayout("about.uid");
                            } else if (this.flags[1] == 6) {
                                // Entry 6 (exit) goes to state 45 with exitMode set. exitPage is
                                // Math.abs of nextInt() % 3, which is always 0, 1 or 2 because the
                                // remainder ranges from -2 to 2.
                                this.stageNumber = 45;
                                this.pendingKey = 0;
                                this.exitPage = (byte) Math.abs(this.random.nextInt() % 3);
                                this.exitMode = true;
                            }
                        } else if (this.stageNumber == 16) {
                            if (this.flags[0] >= 2) {
                                this.flags[0]++;
                                if (this.flags[0] == 3) {
                                    this.menuLabels = null;
                                    this.menuLabels = new String[]{"\u793a\u4f8b\u5de5\u4f5c\u5ba4", "\u8363\u8a89\u51fa\u54c1"};
                                }
                                if (this.flags[0] == 4) {
                                    this.flags[0] = 0;
                                    this.changeState(1, 1);
                                }
                            } else if (this.flags[0] == 1) {
                                this.flags[0] = 2;
                            }
                            this.keyHeld = false;
                        } else if (this.stageNumber == 12) {
                            this.stageNumber = 2;
                            this.pendingKey = 0;
                        }
                        // Dismisses the bonus prompt in state 16 on input 48 once flags[45]
                        // reaches 6, setting flags[46] to 18.
                        if (this.stageNumber == 16 && this.blockingMessage && this.flags[45] >= 6 && this.pendingKey == 48) {
                            this.flags[46] = 18;
                            this.pendingKey = 0;
                            this.keyHeld = false;
                            this.blockingMessage = false;
                        }
                        // Cleared on every path through this case, so a held input is not
                        // processed again on the next call.
                        this.anyKeyDown = false;
                        this.keyHeld = false;
                        break;
                    }
                // Map view. In step 0 the directions scroll the map by 20 pixels and 48 moves to
                // step 1. In step 1, 48 enters gameplay state 13 and -7 returns to step 0.
                case 11:
                    {
                        int key = this.pendingKey;
                        // Vertical scrolling applies only when the map is taller than 240 and
                        // keeps mapOffsetY in 0..height-240. Example: height 400 allows 0..160, so
                        // 160 + 20 clamps back to 160.
                        if (hud.mapMode == 0) {
                            if (key != 56 && key != -2) {
                                if ((key == 50 || key == -1) && hud.game.loader.smallMapBounds[hud.mapArea][1] > 240) {
                                    hud.mapOffsetY += 20;
                                    if (hud.mapOffsetY + 240 > hud.game.loader.smallMapBounds[hud.mapArea][1]) {
                                        hud.mapOffsetY = hud.game.loader.smallMapBounds[hud.mapArea][1] - 240;
                                    }
                                }
                            } else if (hud.game.loader.smallMapBounds[hud.mapArea][1] > 240) {
                                hud.mapOffsetY -= 20;
                                if (hud.mapOffsetY < 0) {
                                    hud.mapOffsetY = 0;
                                }
                            }
                            // Horizontal offsets stay in -(width-320)..0. Example: width 800 gives
                            // a minimum of -480; 52/-3 moves toward 0 and 54/-4 toward the
                            // minimum.
                            if (key != 52 && key != -3) {
                                if (key == 54 || key == -4) {
                                    hud.mapOffsetX -= 20;
                                    if (hud.mapOffsetX < -(hud.game.loader.smallMapBounds[hud.mapArea][0] - 320)) {
                                        hud.mapOffsetX = -(hud.game.loader.smallMapBounds[hud.mapArea][0] - 320);
                                    }
                                }
                            } else {
                                hud.mapOffsetX += 20;
                                if (hud.mapOffsetX > 0) {
                                    hud.mapOffsetX = 0;
                                }
                            }
                            // Only 48 leaves step 0, and only here is keyHeld cleared, so a
                            // scroll input stays flagged for the hud handling that follows the
                            // switch.
                            if (key == 48) {
                                hud.mapMode = 1;
                                hud.game.keyHeld = false;
                            }
                            break;
                        }
                        if (key == 48) {
                            hud.game.stageNumber = 13;
                            hud.game.keyHeld = false;
                            hud.mapMode = 0;
                            break;
                        }
                        if (key == -7) {
                            hud.mapMode = 0;
                            hud.game.keyHeld = false;
                        }
                        break;
                    }
                // Gameplay input, checked in priority order: bonus prompt, -6 continue, -7 cancel
                // or score form, menuLocked, confirmOpen, then the action keys. Inputs 35 and 42 are
                // checked after the whole chain, whichever branch ran.
                case 13:
                    if (this.blockingMessage) {
                        this.checkStageEnd();
                    } else if (this.pendingKey == -6) {
                        if (!this.defeatPending) {
                            this.hud.closeMessage();
                            if (this.confirmOpen && (!this.confirmOpen || this.flags[45] < 3)) {
                                if (this.confirmOpen && this.flags[45] >= 3) {}
                            } else {
                                this.hud.handleConfirm();
                            }
                        }
                    } else if (this.pendingKey == -7) {
                        if (!this.defeatPending) {
                            this.hud.closeMessage();
                            if (this.confirmOpen && (!this.confirmOpen || this.flags[45] < 3)) {
                                if (this.confirmOpen && this.flags[45] >= 3) {}
                            } else {
                                ForgeMenu hud;
                                // Opening the score form or clearing a prompt is possible only
                                // when currentLevel is not 67, 0 or 1; in those cases a notice is shown
                                // instead.
                                if ((hud = this.hud).game.currentLevel != 67 && hud.game.currentLevel != 0 && hud.game.currentLevel != 1) {
                                    if (hud.game.stageNumber == 13 && !hud.game.defeatPending) {
                                        if (!hud.game.confirmOpen) {
                                            // Opening the score form resets flags 38, 41, 43 and
                                            // 44 and unpauses, and enters state 26, which the
                                            // refresh stage fills and activates.
                                            hud.game.flags[38] = 0;
                                            hud.game.stageNumber = 26;
                                            hud.statusScreen.selectedIndex = 0;
                                            hud.loadQuestText();
                                            hud.game.flags[41] = 0;
                                            hud.game.flags[43] = 0;
                                            hud.game.flags[44] = 0;
                                            hud.game.menuLocked = false;
                                        } else if (hud.game.confirmFirst) {
                                            hud.closeConfirm();
                                            hud.game.confirmFirst = false;
                                        } else if (hud.game.jumpBoost) {
                                            hud.game.jumpBoost = false;
                                            hud.game.sound.count = 0;
                                            hud.closeConfirm();
                                        } else if (hud.game.saveConfirm) {
                                            hud.closeConfirm();
                                            hud.game.saveConfirm = false;
                                        } else if (hud.game.dialogOpen) {
                                            // For a pending save confirmation, a player with
                                            // inChallenge false becomes defeated; otherwise
                                            // hud.challengeFinished is set to 2.
                                            if (!hud.game.inChallenge) {
                                                hud.game.defeatPending = true;
                                            } else {
                                                hud.game.hud.challengeFinished = 2;
                                            }
                                            hud.closeConfirm();
                                            hud.game.dialogOpen = false;
                                            if (!hud.game.inChallenge) {
                                                hud.game.defeatPending = true;
                                            } else {
                                                hud.game.hud.challengeFinished = 2;
                                            }
                                        } else {
                                            if (hud.game.soundOn) {
                                                hud.game.soundOn = false;
                                            } else if (hud.game.hitEnemyThisFrame) {
                                                hud.game.hitEnemyThisFrame = false;
                                            }
                                            hud.closeConfirm();
                                        }
                                        hud.game.keyHeld = false;
                                        hud.game.pendingKey = 0;
                                    }
                                } else {
                                    hud.showTip("\u529f\u80fd\u672a\u5f00\u542f\uff01", 1);
                                }
                            }
                        }
                    } else if (this.menuLocked) {
                        // While menuLocked, a pending yes answer only cancels the fade and clears
                        // pendingKey; any other input goes to handlePageKey.
                        if (this.messageOpen) {
                            this.hud.closeMessage();
                            this.pendingKey = 0;
                        } else {
                            this.handlePageKey();
                        }
                    } else if (this.confirmOpen) {
                        // While confirmOpen, only 53/-5 past the flags[45] threshold continues, and
                        // not while a save confirmation is pending.
                        if (this.flags[45] >= 3 && (this.pendingKey == 53 || this.pendingKey == -5) && !this.dialogOpen) {
                            this.hud.handleConfirm();
                        }
                    } else if (!this.stageCleared && !this.attackLocked2 && this.player.state != 5 && this.player.state < 24) {
                        if (this.pendingKey != 52 && this.pendingKey != -3) {
                            if (this.pendingKey != 54 && this.pendingKey != -4) {
                                if (this.pendingKey != 50 && this.pendingKey != -1) {
                                    if (this.pendingKey != 53 && this.pendingKey != -5) {
                                        if (this.pendingKey != 56 && this.pendingKey != -2) {
                                            // 49 and 51 are diagonal actions: 49 normally faces
                                            // right and uses direction 1, 51 faces left and uses
                                            // direction 2, mirrored when statusEffect is 2. On the ground
                                            // a turn shifts posX by the body offsets and syncs
                                            // prevX before startJump.
                                            if (this.pendingKey == 49) {
                                                if (this.moveMode == 0) {
                                                    if (this.statusEffect != 2) {
                                                        if (!this.playerAirborne) {
                                                            if (this.player.facingDir == 1) {
                                                                this.player.posX += this.bodyInsetLeft - this.bodyInsetRight;
                                                                this.prevX = this.player.posX;
                                                            }
                                                            this.player.facingDir = 0;
                                                            this.startJump(1);
                                                            this.jumpKey = this.pendingKey;
                                                        } else if (!this.canJump && this.autoMove) {
                                                            this.player.facingDir = 0;
                                                            this.startDoubleJump(1);
                                                            this.jumpFxKind = 1;
                                                            this.jumpFxFrame = 0;
                                                            this.jumpKey = this.pendingKey;
                                                            this.autoMove = false;
                                                            this.jumpSpeed = 21;
                                                            this.flags[2] = 0;
                                                        }
                                                    } else if (!this.playerAirborne) {
                                                        if (this.player.facingDir == 0) {
                                                            this.player.posX -= this.bodyInsetRight - this.bodyInsetLeft;
                                                            this.prevX = this.player.posX;
                                                        }
                                                        this.player.facingDir = 1;
                                                        this.startJump(2);
                                                        this.jumpKey = this.pendingKey;
                                                    } else if (!this.canJump && this.autoMove) {
                                                        this.player.facingDir = 1;
                                                        this.startDoubleJump(2);
                                                        this.jumpFxKind = 1;
                                                        this.jumpFxFrame = 0;
                                                        this.jumpKey = this.pendingKey;
                                                        this.autoMove = false;
                                                        this.jumpSpeed = 21;
                                                        this.flags[2] = 0;
                                                    }
                                                }
                                                this.keyHeld = false;
                                            } else if (this.pendingKey == 51) {
                                                if (this.moveMode == 0) {
                                                    if (this.statusEffect != 2) {
                                                        if (!this.playerAirborne) {
                                                            if (this.player.facingDir == 0) {
                                                                this.player.posX -= this.bodyInsetRight - this.bodyInsetLeft;
                                                                this.prevX = this.player.posX;
                                                            }
                                                            this.player.facingDir = 1;
                                                            this.startJump(2);
                                                            this.jumpKey = this.pendingKey;
                                                        } else if (!this.canJump && this.autoMove) {
                                                            this.player.facingDir = 1;
                                                            this.startDoubleJump(2);
                                                            this.jumpFxKind = 1;
                                                            this.jumpFxFrame = 0;
                                                            this.jumpKey = this.pendingKey;
                                                            this.autoMove = false;
                                                            this.jumpSpeed = 21;
                                                            this.flags[2] = 0;
                                                        }
                                                    } else if (!this.playerAirborne) {
                                                        if (this.player.facingDir == 1) {
                                                            this.player.posX += this.bodyInsetLeft - this.bodyInsetRight;
                                                            this.prevX = this.player.posX;
                                                        }
                                                        this.player.facingDir = 0;
                                                        this.startJump(1);
                                                        this.jumpKey = this.pendingKey;
                                                    } else if (!this.canJump && this.autoMove) {
                                                        this.player.facingDir = 0;
                                                        this.startDoubleJump(1);
                                                        this.jumpFxKind = 1;
                                                        this.jumpFxFrame = 0;
                                                        this.jumpKey = this.pendingKey;
                                                        this.autoMove = false;
                                                        this.jumpSpeed = 21;
                                                        this.flags[2] = 0;
                                                    }
                                                }
                                                this.keyHeld = false;
                                            } else if (this.pendingKey == 57) {
                                                // Special attack: only in moveMode 0, below state
                                                // 15, and either grounded or with activeWeapon 0.
                                                // Starting one sets state to 25 + activeWeapon * 3 +
                                                // weaponTiers[activeWeapon]; for activeWeapon 1 and layer 2
                                                // that is 30. It also marks the player busy and
                                                // grounded.
                                                if (this.moveMode == 0 && this.player.state < 15 && (this.activeWeapon == 0 || !this.playerAirborne)) {
                                                    // Before currentLevel reaches 2 the cost is a flat 20.
                                                    // With too little mana, item 1 is used if stock[2]
                                                    // allows, but the attack does not start on the same
                                                    // input.
                                                    if (this.currentLevel < 2) {
                                                        if (this.mana >= 20) {
                                                            this.playerAirborne = false;
                                                            this.player.state = 25 + this.activeWeapon * 3 + this.weaponTiers[this.activeWeapon];
                                                            if (this.flagBytes[10] == 0) {
                                                                this.mana -= 20;
                                                            }
                                                            this.groundComboStep = 0;
                                                            this.airComboStep = 0;
                                                            this.keyHeld = false;
                                                            this.specialFlash = true;
                                                            this.stageCleared = true;
                                                            this.player.updateAnimation(0);
                                                        } else if (self.sound.purchased[2] == 0) {
                                                            this.hud.showTip("\u80fd\u91cf\u4e0d\u8db3", 1);
                                                        } else {
                                                            this.useItem(1, 0);
                                                        }
                                                    } else if (this.flagBytes[10] != 1
                                                            && this.mana < (20 + 20 * (this.weaponTiers[this.activeWeapon] - 1)) / this.bonusLevelA) {
                                                        if (self.sound.purchased[2] == 0) {
                                                            this.hud.showTip("\u80fd\u91cf\u4e0d\u8db3", 1);
                                                        } else {
                                                            this.useItem(1, 0);
                                                            if (this.flagBytes[10] == 1
                                                                    || this.mana >= (20 + 20 * (this.weaponTiers[this.activeWeapon] - 1)) / this.bonusLevelA) {
                                                                this.playerAirborne = false;
                                                                this.player.state = 25 + this.activeWeapon * 3 + this.weaponTiers[this.activeWeapon];
                                                                if (this.flagBytes[10] == 0) {
                                                                    this.mana -= (20 + 20 * (this.weaponTiers[this.activeWeapon] - 1)) / this.bonusLevelA;
                                                                }
                                                                this.groundComboStep = 0;
                                                                this.airComboStep = 0;
                                                                this.keyHeld = false;
                                                                this.specialFlash = true;
                                                                this.stageCleared = true;
                                                                this.player.updateAnimation(0);
                                                            }
                                                        }
                                                    } else {
                                                        this.playerAirborne = false;
                                                        this.player.state = 25 + this.activeWeapon * 3 + this.weaponTiers[this.activeWeapon];
                                                        if (this.flagBytes[10] == 0) {
                                                            this.mana -= (20 + 20 * (this.weaponTiers[this.activeWeapon] - 1)) / this.bonusLevelA;
                                                        }
                                                        this.groundComboStep = 0;
                                                        this.airComboStep = 0;
                                                        this.keyHeld = false;
                                                        this.specialFlash = true;
                                                        this.stageCleared = true;
                                                        this.player.updateAnimation(0);
                                                    }
                                                }
                                            } else if (this.pendingKey == 55) {
                                                // 55 cycles the weapon only below state 15 and
                                                // outside currentLevel values 0, 1 and 67.
                                                if (this.player.state < 15 && this.currentLevel != 0 && this.currentLevel != 1 && this.currentLevel != 67) {
                                                    this.cycleWeapon();
                                                }
                                                this.keyHeld = false;
                                            } else if (this.pendingKey == 48) {
                                                if (this.currentLevel >= 2 && this.currentLevel != 67) {
                                                    if (!this.inChallenge) {
                                                        this.stageNumber = 11;
                                                        ForgeMenu hud;
                                                        (hud = this.hud).mapArea = hud.game.loader.smallMapIndex[hud.game.loader.stageType];
                                                        hud.mapOffsetX = 0;
                                                        hud.mapOffsetY = 0;
                                                        // Centers on every smallMapPos entry with at least
                                                        // five values whose entry 4 equals currentLevel + 1; if
                                                        // several match, the last one wins.
                                                        for (int idx = 0; idx < hud.game.smallMapPos.length; idx++) {
                                                            if (hud.game.smallMapPos[idx].length >= 5
                                                                    && hud.game.currentLevel + 1 == hud.game.smallMapPos[idx][4]) {
                                                                // X offset is 140 - (x + 500), clamped to
                                                                // -(width-320)..0. Example: x 100 gives -460, which
                                                                // a map width of 700 clamps to -380.
                                                                hud.mapOffsetX = 140 - (hud.game.smallMapPos[idx][1] + 500);
                                                                if (hud.mapOffsetX > 0) {
                                                                    hud.mapOffsetX = 0;
                                                                } else if (hud.mapOffsetX < -(hud.game.loader.smallMapBounds[hud.mapArea][0] - 320)) {
                                                                    hud.mapOffsetX = -(hud.game.loader.smallMapBounds[hud.mapArea][0] - 320);
                                                                }
                                                                // Y offset is 100 - (y + 240), clamped to
                                                                // 0..height-240, and only for maps taller than 240;
                                                                // shorter maps stay at 0.
                                                                if (hud.game.loader.smallMapBounds[hud.mapArea][1] > 240) {
                                                                    hud.mapOffsetY = 100 - (hud.game.smallMapPos[idx][2] + 240);
                                                                    if (hud.mapOffsetY < 0) {
                                                                        hud.mapOffsetY = 0;
                                                                    } else if (hud.mapOffsetY + 240 > hud.game.loader.smallMapBounds[hud.mapArea][1]) {
                                                                        hud.mapOffsetY = hud.game.loader.smallMapBounds[hud.mapArea][1] - 240;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        this.keyHeld = false;
                                                    }
                                                } else {
                                                    this.hud.showTip("\u672a\u5f00\u542f", 1);
                                                }
                                            }
                                        } else if (this.moveMode == 0) {
                                            if (this.player.state < 15) {
                                                this.updateIdleAnim();
                                            }
                                        } else if (this.moveMode == 1) {
                                            this.player.moveY(8, 1);
                                        }
                                    } else if (this.bossAlert) {
                                        if (this.messageOpen) {
                                            this.hud.closeMessage();
                                            this.keyHeld = false;
                                        } else {
                                            this.bossAlert = false;
                                            this.hud.showConfirm("\u662f\u5426\u524d\u5f80", 0, 0);
                                            this.keyHeld = false;
                                            this.hitEnemyThisFrame = true;
                                        }
                                    } else if (this.onNpc) {
                                        this.keyHeld = false;
                                        this.onNpc = false;
                                        StoryController controller;
                                        // The step completes only when its status is 3 and
                                        // npcId equals its entry 4. Completing step 1 adds
                                        // 400 to score.
                                        if ((controller = this.story).currentIndex >= 0 && controller.currentIndex < controller.storyRows.length
                                                && controller.storyRows[controller.currentIndex][1] == 3) {
                                            controller.pendingNotice = 0;
                                            if (controller.game.npcId == controller.storyRows[controller.currentIndex][4]) {
                                                controller.completeStep();
                                                if (controller.currentIndex == 1) {
                                                    controller.game.expPoints += 400;
                                                }
                                                // A completion talk loads in mode 1; steps 6 and 11
                                                // also set showHud and talkFollowUp.
                                                if (controller.storyRows[controller.currentIndex][5] != -1) {
                                                    controller.game.helperIndex = controller.storyRows[controller.currentIndex][5];
                                                    controller.game.loadTalkMode(1);
                                                    if (controller.currentIndex == 6) {
                                                        controller.game.showHud = true;
                                                    } else if (controller.currentIndex == 11) {
                                                        controller.game.talkFollowUp = 4;
                                                    }
                                                }
                                                controller.currentIndex = -1;
                                                // A next step whose start value (entry 2) is -1
                                                // starts right away instead of waiting for a
                                                // matching npcId.
                                                if (controller.nextIndex < controller.storyRows.length && controller.storyRows[controller.nextIndex][2] == -1) {
                                                    controller.storyRows[controller.nextIndex][1] = 2;
                                                    controller.startStep();
                                                }
                                                // Sets returnLevel to currentLevel when currentLevel + 1 is one of
                                                // the thresholds, before the game is saved to slot
                                                // 1.
                                                for (int idx = 0; idx < controller.thresholds.length; idx++) {
                                                    if (controller.game.currentLevel + 1 == controller.thresholds[idx]) {
                                                        controller.game.returnLevel = controller.game.currentLevel;
                                                    }
                                                }
                                                controller.game.save.saveGame(1);
                                            }
                                        }
                                        // Starts the next step when not menuLocked, its status is 1
                                        // and npcId equals its entry 2; it becomes current
                                        // and its status becomes 2.
                                        StoryController controllerNext;
                                        if (!this.menuLocked && (controllerNext = this.story).nextIndex < controllerNext.storyRows.length
                                                && controllerNext.game.npcId == controllerNext.storyRows[controllerNext.nextIndex][2] && controllerNext.storyRows[controllerNext.nextIndex][1] == 1) {
                                            controllerNext.startIndex = controllerNext.nextIndex;
                                            controllerNext.storyRows[controllerNext.nextIndex][1] = 2;
                                            // Every actor's mode is reset before the new step's
                                            // talk and rewards are applied.
                                            for (int idx = 0; idx < controllerNext.game.npcs.length; idx++) {
                                                controllerNext.game.npcs[idx].mode = 0;
                                            }
                                            controllerNext.currentIndex = controllerNext.nextIndex;
                                            if (controllerNext.storyRows[controllerNext.nextIndex][3] != -1) {
                                                controllerNext.game.helperIndex = controllerNext.storyRows[controllerNext.nextIndex][3];
                                                controllerNext.game.loadTalkMode(2);
                                                if (controllerNext.startIndex == 2) {
                                                    controllerNext.game.talkFollowUp = 5;
                                                }
                                            }
                                            // Rewards are applied and item counts refreshed;
                                            // pendingNotice becomes 1 when the new current step
                                            // appears in column 1 of hud.levelRequirements.
                                            controllerNext.applyRewards();
                                            controllerNext.game.hud.updateUnlockedLevels();
                                            for (int idx = 0; idx < controllerNext.game.hud.levelRequirements.length; idx++) {
                                                if (controllerNext.currentIndex == controllerNext.game.hud.levelRequirements[idx][1]) {
                                                    controllerNext.pendingNotice = 1;
                                                }
                                            }
                                        }
                                        // Runs after the story checks and overwrites helperIndex
                                        // with npcId, so mode 0 talk is the last one loaded
                                        // on this input.
                                        if (!this.menuLocked) {
                                            this.helperIndex = this.npcId;
                                            this.loadTalkMode(0);
                                        }
                                    } else if (this.checkpoint > 0) {
                                        if (this.checkpoint == 2) {
                                            if (this.messageOpen) {
                                                this.hud.closeMessage();
                                                this.keyHeld = false;
                                            } else {
                                                this.hud.showConfirm("\u662f\u5426\u5b58\u6863", 0, 0);
                                                this.saveConfirm = true;
                                            }
                                        } else {
                                            this.stageNumber = 18;
                                            this.hud.loadLayout("delive1.uid");
                                        }
                                        this.keyHeld = false;
                                        this.pendingKey = 0;
                                    } else if (this.moveMode == 0) {
                                        if (this.player.state != 4 && this.player.state < 15) {
                                            if (!this.playerAirborne) {
                                                // Ground combos use rows 0 to 2 and add 14, so
                                                // values 1 to 6 give states 15 to 20.
                                                this.player.state = 14 + this.comboTable2[this.weaponTiers[this.activeWeapon] - 1][this.groundComboStep];
                                                this.hitRegistered = 0;
                                                this.flags[6] = 0;
                                            } else {
                                                // Air combos use rows 3 to 5 and add 20; groundComboStep
                                                // is reset so the next ground combo starts from its
                                                // first column.
                                                this.player.state = 20 + this.comboTable2[this.weaponTiers[this.activeWeapon] - 1 + 3][this.airComboStep];
                                                this.hitRegistered = 0;
                                                this.flags[6] = 0;
                                                this.groundComboStep = 0;
                                            }
                                        }
                                    } else if (this.confirmFirst) {
                                        this.keyHeld = false;
                                        this.hud.showConfirm("\u662f\u5426\u7761\u89c9", 0, 0);
                                    }
                                } else if (this.moveMode == 0) {
                                    if (!this.playerAirborne) {
                                        this.jumpKey = this.pendingKey;
                                        this.startJump(0);
                                    } else if (!this.canJump && this.autoMove) {
                                        this.jumpKey = this.pendingKey;
                                        this.startDoubleJump(0);
                                        this.jumpFxKind = 1;
                                        this.jumpFxFrame = 0;
                                        this.autoMove = false;
                                        this.jumpSpeed = 21;
                                        this.flags[2] = 0;
                                    }
                                    this.keyHeld = false;
                                } else if (this.moveMode == 1) {
                                    this.player.moveY(8, 0);
                                }
                            } else if (this.statusEffect != 2) {
                                this.moveLeft();
                            } else {
                                this.moveRight();
                            }
                        } else if (this.statusEffect != 2) {
                            this.moveRight();
                        } else {
                            this.moveLeft();
                        }
                    }
                    // 35 uses item 1 only while mana is below manaMax; the input is cleared
                    // either way.
                    if (this.pendingKey == 35) {
                        if (this.mana < this.manaMax) {
                            this.useItem(1, 0);
                        }
                        this.keyHeld = false;
                        break;
                    }
                    // 42 uses item 0 only for a living player below baseAtk health.
                    if (this.pendingKey == 42) {
                        if (this.player.health > 0 && this.player.health < this.baseAtk) {
                            this.useItem(0, 0);
                        }
                        this.keyHeld = false;
                    }
                    break;
                // 777 returns to resumeState on -7 or 53, and 888 on -5 or 53; other inputs leave the
                // state as it is.
                case 777:
                    if (this.pendingKey != -7 && this.pendingKey != 53) {
                        break;
                    }
                    this.stageNumber = this.resumeState;
                    this.keyHeld = false;
                    this.pendingKey = 0;
                    break;
                case 888:
                    {
                        if (this.pendingKey != -5 && this.pendingKey != 53) {
                            break;
                        }
                        this.stageNumber = this.resumeState;
                        this.pendingKey = 0;
                        break;
                    }
                default:
                    break;
            }
            // States 13 and 11 are fully handled above; all others also pass the input to the hud.
            if (stageNumber != 13 && stageNumber != 11) {
                this.hud.processInput();
            }
            anyKeyDown = false;
        }
        // Leaving gameplay drops any held direction so movement does not resume when state 13 is
        // entered again.
        if (stageNumber != 13 && secondKeyHeld) {
            secondKey = 0;
            secondKeyHeld = false;
        }
        // Held movement runs only in state 13 when the player is free (not blocking, busy, paused,
        // in state 5 or at state 15 or above). A held direction moves only when pendingKey is not
        // a fresh press of the same value, so a fresh press is not moved twice in one call.
        if (secondKeyHeld && stageNumber == 13) {
            if (stageNumber == 13 && !this.attackLocked2 && this.player.state < 15 && !this.stageCleared && this.player.state != 5 && !this.menuLocked) {
                // A held 52/-3 sets facingDir to 0 before moving and a held 54/-4 sets it to 1,
                // so moveX(8) always runs with the facing set first.
                if (this.secondKey != 52 && this.secondKey != -3 || this.pendingKey == 52 || this.pendingKey == -3) {
                    if (this.secondKey != 54 && this.secondKey != -4 || this.pendingKey == 54 || this.pendingKey == -4) {
                        if (this.moveMode == 1) {
                            // In moveMode 1, held 50/-1 moves by 8 with direction 0 and held 56/-2
                            // with direction 1, unless pendingKey is a fresh press of the same
                            // value.
                            if (this.secondKey != 50 && this.secondKey != -1 || this.pendingKey == 50 || this.pendingKey == -1) {
                                if ((this.secondKey == 56 || this.secondKey == -2) && this.pendingKey != 56 && this.pendingKey != -2) {
                                    this.player.moveY(8, 1);
                                }
                            } else {
                                this.player.moveY(8, 0);
                            }
                        }
                    } else {
                        if (this.player.facingDir == 0) {
                            this.player.facingDir = 1;
                        }
                        // Grounded moves use the full 8. In the air, jumpType 0 also moves 8,
                        // and types 1 and 2 move 8 - jumpDrift only while keyHeld is
                        // false. Example: jumpDrift 3 gives 5. Any other type does not move.
                        if (!this.playerAirborne) {
                            this.player.moveX(8);
                        } else if (this.jumpType == 0 || (this.jumpType == 1 || this.jumpType == 2) && !this.keyHeld) {
                            if (this.jumpType == 0) {
                                this.player.moveX(8);
                            } else {
                                this.player.moveX(8 - this.jumpDrift);
                            }
                        }
                    }
                } else {
                    if (this.player.facingDir == 1) {
                        this.player.facingDir = 0;
                    }
                    if (!this.playerAirborne) {
                        this.player.moveX(8);
                    } else if (this.jumpType == 0 || (this.jumpType == 1 || this.jumpType == 2) && !this.keyHeld) {
                        if (this.jumpType == 0) {
                            this.player.moveX(8);
                        } else {
                            this.player.moveX(8 - this.jumpDrift);
                        }
                    }
                }
            }
        }
        // Runs on every call, after input and held movement and before the form refresh, so the
        // view reflects this call's changes.
        updateGame();
        if (stageNumber != 13) {
            // State 26 writes the input text and best score into the score form before activating
            // it, and returns without the other refreshes.
            if (stageNumber == 26) {
                ForgeMenu hud;
                if ((hud = this.hud).game.stageNumber == 26) {
                    hud.statusScreen.findChild("textbox0").setCaption(hud.questText);
                    hud.statusScreen.findChild("label31").setCaption(Integer.toString(hud.game.goldCoins));
                    hud.statusScreen.count = 6;
                }
                this.hud.statusScreen.activate();
                return;
            }
            // States 2 and 20 show a pair of textTable rows; a new pair is drawn from random(7)
            // only while flags[0] is 0. Example: labelIndex 3 shows rows 6 and 7. State 22 blanks
            // both labels.
            if (stageNumber == 2 || stageNumber == 20 || stageNumber == 22) {
                if (stageNumber != 22) {
                    if (flags[0] == 0) {
                        labelIndex = random(7);
                    }
                    this.hud.loadingScreen.findChild("label5").setCaption(textTable[labelIndex << 1][0]);
                    this.hud.loadingScreen.findChild("label11").setCaption(textTable[(labelIndex << 1) + 1][0]);
                } else {
                    this.hud.loadingScreen.findChild("label5").setCaption("");
                    this.hud.loadingScreen.findChild("label11").setCaption("");
                }
                this.hud.loadingScreen.activate();
                return;
            }
            // With menuId 6 on page 0, four labels show wqNameImages at spriteIndex - 1,
            // spriteIndex, +8 and +9, so spriteIndex must be at least 1 and spriteIndex + 9 must
            // be within the array.
            if (stageNumber == 35) {
                if (hud.overlayScreen != null) {
                    if (hud.game.sound.smsType == 6 && hud.game.sound.state == 0) {
                        hud.overlayScreen.findChild("label20").setNormalImage(hud.game.wqNameImages[hud.evolveWeapon]);
                        hud.overlayScreen.findChild("label32").setNormalImage(hud.game.wqNameImages[hud.evolveWeapon - 1]);
                        hud.overlayScreen.findChild("label21").setNormalImage(hud.game.wqNameImages[hud.evolveWeapon + 9]);
                        hud.overlayScreen.findChild("label31").setNormalImage(hud.game.wqNameImages[hud.evolveWeapon + 8]);
                    }
                    hud.overlayScreen.activate();
                }
                return;
            }
            // Other states refresh their panel only when an active form exists, then activate it;
            // a state without a matching update still gets activated unchanged.
            if (null != this.hud.screen) {
                if (stageNumber == 27) {
                    this.hud.updateUpgradePanel();
                } else if (stageNumber == 36) {
                    this.hud.updateWeaponPanel();
                } else if (stageNumber == 34) {
                    this.hud.updateItemPanel();
                } else if (stageNumber == 40) {
                    this.hud.updateAchievementPanel();
                } else if (stageNumber == 18) {
                    this.hud.markClosedTeleports();
                } else if (stageNumber != 38 && stageNumber != 37 && stageNumber != 39) {
                    if (stageNumber >= 28 && stageNumber <= 31) {
                        this.hud.updateShopPanel();
                    } else if (stageNumber != 9 && stageNumber != 10) {
                        if (stageNumber == 19) {
                            this.hud.updateChallengePanel();
                        } else if (stageNumber == 5) {
                            this.hud.updateSoundPanel();
                        } else if (stageNumber == 42 || stageNumber == 43) {
                            this.hud.updateEvolvePanel();
                        }
                    } else {
                        this.hud.updateGemPanel();
                    }
                } else {
                    this.hud.updateForgePanel();
                }
                this.hud.screen.activate();
            }
        }
    }

    /**
     * Builds pendingMessage as chengjuText[0][achievement], then progress as decimal, then
     * chengjuText[3][achievement]. Example: achievement 2 and progress 5 give row 0 entry 2 + "5" +
     * row 3 entry 2.
     */
    private void showAchievementProgress(int achievement, int progress) {
        // flags[7] of 1 blocks rebuilding, so later calls keep the first message until other code
        // sets the flag back to 0.
        if (flags[7] == 0) {
            pendingMessage = null;
            pendingMessage = new StringBuffer().append(chengjuText[0][achievement]).append(progress).append(chengjuText[3][achievement]).toString();
            flags[7] = 1;
        }
    }

	/**
	 * Box of the current actor's frame that the player's attack must overlap (Actor.receiveHit),
	 * built by Actor.updateHitboxes from isAttackFrames; atkY1 is the lower edge. atkBoxFlag is its
	 * count: 4 when valid, 1 when the frame has no box.
	 */
	int atkX1;
	int atkX2;
	int atkY1;
	int atkY2;
	/**
	 * Count for the current actor's attack box (enemyAttackX1, enemyAttackX2, enemyAttackY1, enemyAttackY2), built by
	 * Actor.updateHitboxes from attackFrames: 4 when valid, 1 when the frame has no box.
	 */
	int hurtCount;
	/**
	 * Scratch for one hit in Actor.receiveHit: damage after defence, then after weapon level,
	 * block, crit and spread; critical is 1 when the hit is a crit.
	 */
	int rawDamage;
	int lastDamage;
	int critical;
	/**
	 * Roll out of 10 shared by the actor AI picks.
	 */
	int rollValue;
	/**
	 * Second special shot slot of a type 17 volley.
	 */
	int secondPick;
	/**
	 * Row used for the gap checks of Actor.clampPosition.
	 */
	int probeY;
	/**
	 * Follow-up state read from actionEnds when an animation ends.
	 */
	int nextState;
	/**
	 * Amount taken by Actor.loseMoney, shown in its message.
	 */
	int lostMoney;
	/**
	 * Hits landed on a boss in arena mode; every 20 (10 on level 10) cost it 10 guardPoints.
	 */
	int arenaHitStreak;
	/**
	 * Cleared when a player attack animation ends.
	 */
	boolean attackFlag;

	/**
	 * Sound effect id (2 is the hit sound). The game's only player is GameScreen's looping MIDI
	 * music, and the tree holds no effect sounds, so there is nothing to play.
	 */
	public final void playSound(int id) {
	}

	/**
	 * Adds experience and caps it at 99999, as the forge and item code do.
	 */
	public final void addExperience(int amount) {
		expPoints += amount;
		clampExperience();
	}

	/**
	 * Portraits of speakers 0 to 5 drawn beside the dialog box; LevelLoader fills them from
	 * "/head.bin", and layouts reach them as "head" images.
	 */
	Image[] headImages;
	/**
	 * The "/num" images LevelLoader loads: pickup icons for the floating numbers, with 20 the plate
	 * behind a number and 21 its 9x14 digit strip.
	 */
	Image[] numImages;
	/**
	 * Drawn behind a number of two or more digits in number style 1; nothing in the tree loads it.
	 */
	Image comboImage;
	/**
	 * Set when story step 3 completes (StoryController.completeStep); the closing talk then
	 * plays scene 15.
	 */
	boolean pendingStory;
	/**
	 * Zeroed whenever a confirm box opens.
	 */
	int confirmTimer;
	/**
	 * Cleared when the escort prompt opens.
	 */
	boolean escortHint;
	/**
	 * True while the sound or help screen was opened from the pause menu, so back returns there.
	 */
	boolean fromPause;
	/**
	 * Set when the revive prompt is accepted with a potion or gold.
	 */
	boolean revived;
	/**
	 * Set to 20 * selectedItem - 3 * selectedItem when a challenge starts.
	 */
	int challengeTimer;
	/**
	 * In a continuous challenge, a kill of anything but the target starts a delay of 5 when none
	 * is running; 0 means no delay.
	 */
	int spawnDelay;

	/**
	 * Freed by LevelLoader.unloadLevel together with the other per-level images; nothing in the
	 * tree loads it.
	 */
	Image[] extraMapImages;

	/**
	 * Called by LevelLoader.loadLevel once it has placed the player for the new level and reset
	 * its state. Rebuilds the player's boxes at the new position and starts the last-frame
	 * history there (the x part is set by the loader), so the first collision pass of the level
	 * does not compare against where the player stood in the previous one.
	 */
	final void initPlayer() {
		updateHitbox();
		prevY = player.posY;
		bandTop = player.hitTop;
	}

	/**
	 * Kind of the open confirm box, set by ForgeMenu.showConfirm; 100 is the quantity box, which
	 * GameScreen.drawConfirmBox draws with quantity and up/down arrows.
	 */
	int confirmType;
	/**
	 * Amount shown and changed in the quantity confirm box (type 100).
	 */
	int quantity;
	/**
	 * Kind of the open message, set by ForgeMenu.showMessage (1, 2 or 4 for a blocking one);
	 * GameScreen.drawMessageBox sizes the box by it and lays out three or more lines to the left.
	 */
	int messageType;
	/**
	 * 0 scrolls the win text in state 16, any other value the lose text. Nothing in the tree sets
	 * it.
	 */
	int endingType;
	/**
	 * Cleared when the type 1 SMS purchase (max HP and MP) succeeds; nothing reads it.
	 */
	boolean waitingSms;

	/**
	 * Set by setFacing for side 0: 1 when the transform swaps width and height, so the mirrored
	 * draws subtract boxH instead of boxW.
	 */
	int flipped;
	/**
	 * Reset to zero before the player or an actor is drawn; no code here reads it afterwards.
	 */
	int drawOffsetY;

	/**
	 * Sideways speed of a knocked-down actor in its stance 2 flight, worked out again on every
	 * pass of updateEntities: 24 at first, then 20 - 5t, never below 8.
	 */
	int knockSpeed;
}
