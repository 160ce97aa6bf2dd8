/*
 * Loads a level from a packed map file, with its images and frame tables, over many calls, and
 * moves the camera after the player each frame. loadLevel dispatches on game.flags[0]. Step 1
 * frees the previous level through unloadLevel, parses /map<n>.map and resets player and level
 * state. Every other value goes to loadResources, which loads one asset group per step. Each call
 * then raises flags[0] by one while game.stageNumber is 2, until step 15 enters a stage script and
 * sets flags[0] to 0. updateCamera works within the scroll limits that loadLevel sets, and
 * spawnObject builds enemies whose stats calcStat takes from game.enemyTables.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Holds little data of its own. Nearly every result is written into the shared GameState, and most
 * fields below are either per-level values set while parsing or scratch values reused between
 * calls.
 */
public final class LevelLoader {
    GameState game;
    /**
     * Open only while loadLevel parses a map. It is set back to null once the DataInputStream
     * wrapping it is closed.
     */
    private InputStream mapStream;
    int spriteType;
    int spriteX;
    int spriteY;
    int spriteFlip;
    /**
     * Copied from game.stageTypes for the current level at the start of step 1. It picks the tile
     * image files in step 4, the sprite type offsets for map sections 1 and 2, solidTileLimit, the
     * small map set in step 12 and whether sway objects are made. Step 12 indexes smallMapIndex
     * with it, so it must stay between 0 and 7 there.
     */
    int stageType;
    /**
     * Largest cameraY, equal to map height in pixels minus the 240-pixel view height. For example,
     * 15 rows with tileSize 32 give 480 - 240 = 240. updateCamera stops following the player
     * downward once cameraY reaches it.
     */
    private int maxScrollY;
    /**
     * Horizontal point on the player that updateScrollX steers toward. It is recomputed from posX
     * and facingDir on every call.
     */
    private int focusX;
    private int cameraMargin;
    /**
     * Scratch value added to sprite type bytes of map sections 1 and 2. It is recomputed for each
     * record from stageType.
     */
    private int typeOffset;
    /**
     * Package-visible so other classes can compare the old scroll with the new one. loadLevel
     * resets it to 0 with the rest of the level state.
     */
    int lastCameraX;
    /**
     * Step 1 resets it to 0 and sets it to 2 when a stage type 2 map has a section-0 record of
     * sprite type 0. Step 4 then replaces tileImages[1][0] with the "/add" image.
     */
    private int addTileFlag;
    /**
     * Scratch resource slot for each enemy type in the scene. Steps 2, 3 and 6 use 2 plus the
     * type. Step 10 uses the raw type.
     */
    private int resourceId;
    /**
     * Reset to 0 by loadLevel after every map parse.
     */
    int flashMode;
    int transitionState;
    /**
     * Heights of tileImages[0] images, filled in step 5. tileWidths below is filled in the same
     * loop, so both arrays have one entry per foreground image.
     */
    short[] tileHeights;
    short[] tileWidths;
    /**
     * Each row is {sprite type, x, y, extra} from map section 0. Type -1 marks a row whose record
     * was replaced by the "/add" tile. midSprites and frontSprites use the same layout for
     * sections 1 and 2, after a per-stage offset is added to the type.
     */
    short[][] backSprites;
    short[][] midSprites;
    short[][] frontSprites;
    byte[][] wideTileRange = new byte[][]{new byte[0], {(byte)11, (byte)15}, {(byte)10, (byte)13}, {(byte)10, (byte)13}, {(byte)4, (byte)5}, {(byte)100, (byte)100}, {(byte)100, (byte)100}};
    /**
     * One-based level numbers that turn on autoMode. specialLevelDone and specialLevelParam share
     * this index. On a listed level outside challenge mode, loadTalk(8, param) runs while the
     * matching done entry is 0.
     */
    byte[] specialLevels = new byte[]{(byte)10, (byte)20, (byte)25, (byte)32, (byte)41, (byte)51};
    byte[] specialLevelDone = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0};
    byte[] specialLevelParam = new byte[]{(byte)0, (byte)1, (byte)2, (byte)3, (byte)4, (byte)5};
    /**
     * Maps stageType 0 to 7 to a row of smallMapTiles and smallMapOffsets. It also picks the
     * smallmapPos file numbered row+1. For example, stageType 3 gives row 1 and smallmapPos2.txt.
     */
    byte[] smallMapIndex = new byte[]{(byte)0, (byte)0, (byte)1, (byte)1, (byte)2, (byte)3, (byte)4, (byte)4};
    /**
     * Width and height of each small map image in slots 0 to 8, stored with a byte cast when step
     * 12 loads them.
     */
    byte[][] smallMapSize = new byte[9][2];
    /**
     * smallMapImages slots to fill for each small map row. Each row has the same length as its
     * smallMapOffsets row (8, 9, 8, 8 and 9 entries), and slots 7 to 13 appear in every row.
     */
    private byte[][] smallMapTiles = new byte[][]{new byte[]{(byte)4, (byte)7, (byte)8, (byte)9, (byte)10, (byte)11, (byte)12, (byte)13}, new byte[]{(byte)1, (byte)6, (byte)7, (byte)8, (byte)9, (byte)10, (byte)11, (byte)12, (byte)13}, new byte[]{(byte)2, (byte)7, (byte)8, (byte)9, (byte)10, (byte)11, (byte)12, (byte)13}, new byte[]{(byte)0, (byte)7, (byte)8, (byte)9, (byte)10, (byte)11, (byte)12, (byte)13}, new byte[]{(byte)3, (byte)5, (byte)7, (byte)8, (byte)9, (byte)10, (byte)11, (byte)12, (byte)13}};
    /**
     * Byte offsets into /smallMap.bin, paired element by element with smallMapTiles. Slots 7 to 13
     * use the same offsets in every row, so those images are shared by all small map sets.
     */
    private short[][] smallMapOffsets = new short[][]{new short[]{(short)2469, (short)4125, (short)4662, (short)5034, (short)5356, (short)5675, (short)5980, (short)6304}, new short[]{(short)725, (short)3532, (short)4125, (short)4662, (short)5034, (short)5356, (short)5675, (short)5980, (short)6304}, new short[]{(short)1293, (short)4125, (short)4662, (short)5034, (short)5356, (short)5675, (short)5980, (short)6304}, new short[]{(short)0, (short)4125, (short)4662, (short)5034, (short)5356, (short)5675, (short)5980, (short)6304}, new short[]{(short)1921, (short)3068, (short)4125, (short)4662, (short)5034, (short)5356, (short)5675, (short)5980, (short)6304}};
    /**
     * Offsets into /smallMap.bin for smallMapImages slots 14 to 20, read on every level that loads
     * a small map. Element i goes to slot 14 + i.
     */
    private short[] smallMapExtraOffsets = new short[]{(short)6605, (short)6849, (short)7355, (short)7912, (short)9082, (short)9313, (short)9709};
    int[][] smallMapBounds = new int[][]{{450, 240}, {525, 370}, {900, 100}, {890, 100}, {800, 200}};
    /**
     * One-based level numbers whose battle actors are gated by story conditions. triggerTypes,
     * triggerConditions and triggerModes share this index.
     */
    private byte[] triggerLevels = new byte[]{(byte)4, (byte)9, (byte)11, (byte)15, (byte)19, (byte)31, (byte)50, (byte)58, (byte)59};
    /**
     * Battle actor types (the record type byte) that are gated on each triggerLevels entry.
     * triggerConditions[levelIdx][typeIdx] and triggerModes[levelIdx][typeIdx] describe the gate
     * for that type.
     */
    private byte[][] triggerTypes = new byte[][]{{(byte)3}, {(byte)2, (byte)6}, {(byte)5}, {(byte)2}, {(byte)3}, {(byte)3}, {(byte)2}, {(byte)2, (byte)3, (byte)6}, {(byte)0, (byte)5}};
    /**
     * Each condition is {story step index, comparison type for compareStoryState, value}. The
     * number of conditions per entry must cover what its triggerModes entry reads: mode -1 reads
     * one, modes 0 and 1 read two, mode 2 reads three.
     */
    private byte[][][][] triggerConditions = new byte[][][][]{new byte[][][]{new byte[][]{new byte[]{(byte)1, (byte)2, (byte)4}}}, new byte[][][]{new byte[][]{new byte[]{(byte)1, (byte)3, (byte)2}, new byte[]{(byte)2, (byte)2, (byte)4}}, new byte[][]{new byte[]{(byte)1, (byte)3, (byte)2}, new byte[]{(byte)2, (byte)2, (byte)4}}}, new byte[][][]{new byte[][]{new byte[]{(byte)3, (byte)3, (byte)2}, new byte[]{(byte)4, (byte)2, (byte)4}}}, new byte[][][]{new byte[][]{new byte[]{(byte)9, (byte)3, (byte)2}, new byte[]{(byte)10, (byte)2, (byte)4}}}, new byte[][][]{new byte[][]{new byte[]{(byte)15, (byte)3, (byte)2}, new byte[]{(byte)16, (byte)2, (byte)4}}}, new byte[][][]{new byte[][]{new byte[]{(byte)23, (byte)3, (byte)2}, new byte[]{(byte)24, (byte)2, (byte)4}}}, new byte[][][]{new byte[][]{new byte[]{(byte)27, (byte)3, (byte)2}, new byte[]{(byte)28, (byte)2, (byte)4}}}, new byte[][][]{new byte[][]{new byte[]{(byte)4, (byte)0, (byte)4}, new byte[]{(byte)7, (byte)2, (byte)4}, new byte[]{(byte)0, (byte)2, (byte)4}}, new byte[][]{new byte[]{(byte)2, (byte)3, (byte)2}, new byte[]{(byte)9, (byte)2, (byte)4}}, new byte[][]{new byte[]{(byte)0, (byte)2, (byte)4}, new byte[]{(byte)2, (byte)3, (byte)4}}}, new byte[][][]{new byte[][]{new byte[]{(byte)5, (byte)2, (byte)4}}, new byte[][]{new byte[]{(byte)7, (byte)2, (byte)4}, new byte[]{(byte)5, (byte)0, (byte)4}, new byte[]{(byte)8, (byte)0, (byte)4}}}};
    /**
     * How the conditions for one gated type combine. -1 uses condition 0 alone, 0 needs conditions
     * 0 and 1, 1 needs either of them, and 2 needs (0 and 1) or 2. Any other mode never makes the
     * actor visible. For example, level 59 type 5 uses mode 2 with three conditions.
     */
    private byte[][] triggerModes = new byte[][]{new byte[]{(byte)-1}, {(byte)0, (byte)0}, {(byte)0}, {(byte)0}, {(byte)0}, {(byte)0}, {(byte)0}, {(byte)2, (byte)0, (byte)1}, {(byte)-1, (byte)2}};
    /**
     * Byte offsets into /head.bin for portraitImages slots 0 to 3, used when a level image id is
     * 19 to 22.
     */
    private short[] headOffsets = new short[]{(short)0, (short)3999, (short)9446, (short)12715};
    /**
     * Offsets into b2.bin for tileImages[1] slots 8 to 15 on stage type 3.
     */
    private int[] b2Offsets = new int[]{20232, 20575, 21163, 21849, 23259, 25762, 28858, 32436};
    /**
     * Scratch holder for the value calcStat returns.
     */
    private int result;
    int tileShiftX;
    int tileShiftY;
    int cellTile;
    /**
     * chunkSize and imageIndex carry the state of one loadImages call. Both are reset to 0 at the
     * end and in the catch, so the next file starts filling from slot 0.
     */
    private int chunkSize;
    private int imageIndex;
    private int tileIndex;

    /**
     * Keeps only the game reference. Per-level values such as stageType get set when loadLevel
     * runs step 1.
     */
    public LevelLoader(GameState game) {
        this.game = game;
    }

    /**
     * Reads the value in column 1 of story row stepIdx and compares it with value. Type 0 means
     * equal, 1 means greater, 2 means less and 3 means greater or equal. Any other type gives
     * false. For example, the condition {1, 2, 4} holds while storyRows[1][1] is below 4.
     */
    private boolean compareStoryState(int stepIdx, int type, int value) {
        if (type == 0) {
            if (this.game.story.storyRows[stepIdx][1] == value) {
                return true;
            }
        } else if (type == 1) {
            if (this.game.story.storyRows[stepIdx][1] > value) {
                return true;
            }
        } else if (type == 2) {
            if (this.game.story.storyRows[stepIdx][1] < value) {
                return true;
            }
        } else if (type == 3 && this.game.story.storyRows[stepIdx][1] >= value) {
            return true;
        }
        return false;
    }

    /**
     * Builds a new Actor in an existing actors slot, so the slot must be below actors.length. The
     * level comes from the current level's enemy table, challenge mode can override it, and
     * health, damage and defense then follow from calcStat. loadLevel calls it once per map
     * section 5 record, with the record index as the slot.
     */
    public final void spawnObject(int slot, int x, int y, int type) {
        this.game.actors[slot] = new Actor(this.game, type);
        this.game.actors[slot].posX = x;
        this.game.actors[slot].posY = y;
        // vars[0] keeps the spawn x, except for type 14, which stores 0.
        this.game.actors[slot].vars[0] = x;
        if (type == 14) {
            this.game.actors[slot].vars[0] = 0;
        }
        this.game.actors[slot].mode = 1;
        // enemyTables[2][level] lists types and enemyTables[3][level] their levels at the same
        // index. Setting idx to 100 ends the loop at the first match. A type that is not listed
        // keeps the level the new Actor was made with.
        for (int idx = 0; idx < this.game.enemyTables[3][this.game.currentLevel].length; idx++) {
            if (type == this.game.enemyTables[2][this.game.currentLevel][idx]) {
                this.game.actors[slot].level = this.game.enemyTables[3][this.game.currentLevel][idx];
                idx = 100;
            }
        }
        // Challenge mode replaces the table level for challenge indexes 2, 5, 8, 9, 10 and 11.
        // Other indexes keep the table level.
        if (this.game.inChallenge) {
            if (this.game.hud.challengeIndex == 2) {
                this.game.actors[slot].level = 20;
            } else if (this.game.hud.challengeIndex == 5) {
                this.game.actors[slot].level = 30;
            } else if (this.game.hud.challengeIndex == 8) {
                this.game.actors[slot].level = 40;
            } else if (this.game.hud.challengeIndex == 9) {
                this.game.actors[slot].level = 45;
            } else if (this.game.hud.challengeIndex == 10) {
                this.game.actors[slot].level = 35;
            } else if (this.game.hud.challengeIndex == 11) {
                this.game.actors[slot].level = 40;
            }
        }
        // Stats must be worked out after the level is final, because calcStat scales each base
        // value by it.
        this.game.actors[slot].health = calcStat(0, this.game.actors[slot].level, type);
        this.game.actors[slot].damage = calcStat(1, this.game.actors[slot].level, type);
        this.game.actors[slot].defense = calcStat(2, this.game.actors[slot].level, type);
        // Level index 67 (level 68 one-based) overrides damage and defense with 1 after the normal
        // calculation. Health keeps its calculated value.
        if (this.game.currentLevel == 67) {
            this.game.actors[slot].damage = 1;
            this.game.actors[slot].defense = 1;
        }
        // vars 7 and 10 start at -1. loadLevel gives the six spare actors the same values.
        this.game.actors[slot].vars[7] = -1;
        this.game.actors[slot].vars[10] = -1;
        // Types 5, 6, 10, 13 and 17 get moveType 1, and types 1 and 9 get moveType 2. Other
        // types keep the default.
        if (type != 5 && type != 6 && type != 13 && type != 10 && type != 17) {
            if (type == 1 || type == 9) {
                this.game.actors[slot].moveType = 2;
            }
        } else {
            this.game.actors[slot].moveType = 1;
            if (type == 17) {
                this.game.actors[slot].auxState = y;
            }
        }
        // Type 10 starts in state 7. Type 16 starts in mode 2 and state 9 and becomes the
        // summoner. Its slot goes to summonerIndex, which loadLevel resets to -1 before parsing,
        // and summonTimer starts at 300.
        if (type == 10) {
            this.game.actors[slot].state = 7;
        } else if (type == 16) {
            this.game.actors[slot].mode = 2;
            this.game.actors[slot].state = 9;
            this.game.summonerIndex = slot;
            this.game.summonTimer = 300;
        }
        if (type == 2 || type >= 4 && type <= 6 || type == 8) {
            this.game.actors[slot].screenOnlyAttack = 1;
        }
    }

    /**
     * enemyTables[1][0][type] picks a column of enemyTables[0]. Rows 0 to 2 of that table hold
     * base health, damage and defense, and rows 3 to 5 hold their growth. Health grows by
     * level*(level-1) times its growth, while damage and defense grow by (level-1) times theirs.
     * For example, base health 100, growth 5 and level 3 give 100 + 3*2*5 = 130. On level index 10
     * the base health is halved with integer division.
     */
    private int calcStat(int statType, int level, int type) {
        if (statType == 0) {
            if (this.game.currentLevel == 10) {
                this.result = this.game.enemyTables[0][0][this.game.enemyTables[1][0][type]] / 2 + level * (level - 1) * this.game.enemyTables[0][3][this.game.enemyTables[1][0][type]];
            } else {
                this.result = this.game.enemyTables[0][0][this.game.enemyTables[1][0][type]] + level * (level - 1) * this.game.enemyTables[0][3][this.game.enemyTables[1][0][type]];
            }
        } else if (statType == 1) {
            this.result = this.game.enemyTables[0][1][this.game.enemyTables[1][0][type]] + (level - 1) * this.game.enemyTables[0][4][this.game.enemyTables[1][0][type]];
        } else if (statType == 2) {
            this.result = this.game.enemyTables[0][2][this.game.enemyTables[1][0][type]] + (level - 1) * this.game.enemyTables[0][5][this.game.enemyTables[1][0][type]];
        }
        return this.result;
    }

    /**
     * Sets the horizontal scroll range to the whole map width in pixels. For example, 60 columns
     * with tileSize 32 give 0 to 1920. loadLevel calls it before placing the player, and the
     * checkpoint camera clamps read scrollMaxX.
     */
    public final void resetScroll() {
        this.game.scrollMinX = 0;
        this.game.scrollMaxX = this.game.mapColumnCount * this.game.tileSize;
    }

    /**
     * Moves cameraX 9 pixels per call toward a target and snaps to it when a step would pass it.
     * Facing 1 puts focusX 80 pixels from the left edge of the 320-pixel view, and facing 0 puts
     * it 240 pixels from the left. For example, facing 1 with focusX 500 gives target 420, and a
     * camera at 400 goes to 409, then 418, then 420.
     */
    public final void updateScrollX() {
        if (this.game.player.facingDir == 1) {
            // The focus is 4 pixels inside the player's left edge when facing 1 and 4 pixels
            // inside the right edge otherwise.
            this.focusX = this.game.player.posX + 4;
        } else {
            this.focusX = (this.game.player.posX + this.game.playerWidth) - 4;
        }
        if (this.game.player.facingDir == 1) {
            if (this.game.cameraX < this.focusX - 80) {
                this.game.cameraX += 9;
                if (this.game.cameraX >= this.focusX - 80) {
                    this.game.cameraX = this.focusX - 80;
                }
            } else if (this.game.cameraX > this.focusX - 80) {
                this.game.cameraX -= 9;
                if (this.game.cameraX <= this.focusX - 80) {
                    this.game.cameraX = this.focusX - 80;
                }
            }
        } else if (this.game.cameraX > this.focusX - 240) {
            this.game.cameraX -= 9;
            if (this.game.cameraX <= this.focusX - 240) {
                this.game.cameraX = this.focusX - 240;
            }
        } else if (this.game.cameraX < this.focusX - 240) {
            this.game.cameraX += 9;
            if (this.game.cameraX >= this.focusX - 240) {
                this.game.cameraX = this.focusX - 240;
            }
        }
        // Only one branch of this chain runs. The first two keep the view inside scrollMinX and
        // scrollMaxX. The last two jump straight to the map end when the focus is within 80 pixels
        // of the edge the player faces.
        if (this.game.cameraX < this.game.scrollMinX) {
            this.game.cameraX = this.game.scrollMinX;
        } else if (this.game.cameraX > this.game.scrollMaxX - 320) {
            this.game.cameraX = this.game.scrollMaxX - 320;
        } else if (this.game.player.facingDir == 1 && this.focusX < this.game.scrollMinX + 80) {
            this.game.cameraX = this.game.scrollMinX;
        } else if (this.game.player.facingDir == 0 && this.focusX > this.game.scrollMaxX - 80) {
            this.game.cameraX = this.game.scrollMaxX - 320;
        }
        // Final guard in case scrollMaxX - 320 is negative on maps narrower than the view.
        if (this.game.cameraX < 0) {
            this.game.cameraX = 0;
        }
    }

    public final void updateCamera() {
        // lastCameraX keeps the scroll from before this frame's update.
        this.lastCameraX = this.game.cameraX;
        // While menuLocked is set, neither axis moves and the screen shake does not advance.
        // scrolledCameraX is still copied below.
        if (!this.game.menuLocked) {
            updateScrollX();
        }
        this.game.scrolledCameraX = this.game.cameraX;
        if (!this.game.menuLocked) {
            this.cameraMargin = 8;
            // The player's follow line is 128 pixels below the camera top, that is 120 plus the
            // margin. A player above it pulls cameraY up at once. Downward following starts only
            // when the player is below it, the camera is not yet at maxScrollY, and the player is
            // either on the ground or has a negative jumpSpeed - flags[2]*5.
            if (this.game.player.posY < this.game.cameraY + 120 + this.cameraMargin && !this.game.cameraFollowsDown) {
                this.game.cameraY = this.game.player.posY - 120 - this.cameraMargin;
            } else if (this.game.player.posY > this.game.cameraY + 120 + this.cameraMargin && this.maxScrollY != this.game.cameraY && ((this.game.playerAirborne && this.game.jumpSpeed - (this.game.flags[2] * 5) < 0) || !this.game.playerAirborne)) {
                this.game.cameraFollowsDown = true;
            }
            // A non-negative adjusted jump speed in the air always ends downward following, even
            // if it started this frame.
            if (this.game.playerAirborne && this.game.jumpSpeed - (this.game.flags[2] * 5) >= 0 && this.game.cameraFollowsDown) {
                this.game.cameraFollowsDown = false;
            }
            // While following, the camera keeps the player on the follow line. Following ends on
            // landing or when cameraY passes maxScrollY, and in that case cameraY is clamped to
            // maxScrollY.
            if (this.game.cameraFollowsDown) {
                this.game.cameraY = this.game.player.posY - 120 - this.cameraMargin;
                if (!this.game.playerAirborne) {
                    this.game.cameraFollowsDown = false;
                }
                if (this.game.cameraY > this.maxScrollY) {
                    this.game.cameraY = this.maxScrollY;
                    this.game.cameraFollowsDown = false;
                }
            }
            // Keeps the player at least 45 pixels below the top of the view. For example, posY 100
            // with cameraY 80 moves cameraY to 55.
            if (this.game.player.posY - 45 < this.game.cameraY) {
                this.game.cameraY = this.game.player.posY - 45;
            }
            // The shake runs after the clamp to 0, so its offsets are added to the clamped value.
            if (this.game.cameraY < 0) {
                this.game.cameraY = 0;
            }
            stepScreenShake();
        }
    }

    /**
     * flags[47] indexes shakeOffsets and advances once per call, adding one offset to cameraY.
     * After the last entry the index goes back to 0 and shaking stops. loadLevel clears flags[47]
     * along with the other flags.
     */
    public final void stepScreenShake() {
        if (this.game.screenShaking) {
            this.game.cameraY += this.game.shakeOffsets[this.game.flags[47]];
            this.game.flags[47]++;
            if (this.game.flags[47] >= this.game.shakeOffsets.length) {
                this.game.flags[47] = 0;
                this.game.screenShaking = false;
            }
        }
    }

    /**
     * Puts the player 128 pixels below the camera top, within 0 and the map height minus 240. For
     * example, posY 300 gives cameraY 172. loadLevel uses it after placing the player at an
     * entrance.
     */
    private void centerScrollY() {
        this.game.cameraY = this.game.player.posY - 120 - 8;
        if (this.game.cameraY < 0) {
            this.game.cameraY = 0;
        } else if (this.game.cameraY > (this.game.mapRowCount * this.game.tileSize) - 240) {
            this.game.cameraY = (this.game.mapRowCount * this.game.tileSize) - 240;
        }
    }

    // Reads one length-prefixed image stored at the given offset of a packed resource.
    private Image loadImageAt(String path, long offset) {
        // The offset counts from the start of the file. The size is 4 big-endian bytes, for
        // example 00 00 01 2C for 300 bytes of image data. Any exception is printed and gives
        // null, so callers receive null instead of an exception.
        try {
            InputStream resourceAsStream;
            (resourceAsStream = getClass().getResourceAsStream(path)).skip(offset);
            long size = ((long) resourceAsStream.read()) & 0xff;
            size = (size << 8) | (((long) resourceAsStream.read()) & 0xff);
            size = (size << 8) | (((long) resourceAsStream.read()) & 0xff);
            size = (size << 8) | (((long) resourceAsStream.read()) & 0xff);
            byte[] data = new byte[((int) size)];
            resourceAsStream.read(data, 0, data.length);
            resourceAsStream.close();

            Image image = Image.createImage(data, 0, data.length);
            // Requests a collection and yields after each image, so the temporary byte array can
            // be reclaimed before the next load.
            System.gc();
            Thread.yield();
            return image;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Reads consecutive length-prefixed images until a zero length is met.
    public final void loadImages(Image[] images, String name) {
        // The name "/f7" loads nothing, and the array keeps whatever it held.
        if (name.equals("/f7")) {
            return;
        }
        // Reads name + ".bin" as a chain of 4-byte big-endian sizes, each followed by one image,
        // and fills images from slot 0 upward. A zero size ends the chain. At end of stream each
        // read gives -1, which masks to 255 and makes chunkSize -1, so the loop stops there too.
        // More images than slots throws, and the catch keeps the slots already filled.
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream(new StringBuffer().append(name).append(".bin").toString());
            this.chunkSize = (resourceAsStream.read() & 255) << 24;
            this.chunkSize |= (resourceAsStream.read() & 255) << 16;
            this.chunkSize |= (resourceAsStream.read() & 255) << 8;
            this.chunkSize |= resourceAsStream.read() & 255;
            while (this.chunkSize > 0) {
                byte[] data = new byte[this.chunkSize];
                resourceAsStream.read(data, 0, data.length);
                images[this.imageIndex] = Image.createImage(data, 0, data.length);
                this.imageIndex++;
                this.chunkSize = (resourceAsStream.read() & 255) << 24;
                this.chunkSize |= (resourceAsStream.read() & 255) << 16;
                this.chunkSize |= (resourceAsStream.read() & 255) << 8;
                this.chunkSize |= resourceAsStream.read() & 255;
            }
            resourceAsStream.close();
            // Resetting imageIndex is what lets each call start at slot 0. The catch below does
            // the same.
            this.imageIndex = 0;
            this.chunkSize = 0;
        } catch (Exception e) {
            this.imageIndex = 0;
            this.chunkSize = 0;
            e.printStackTrace();
        }
    }

    /**
     * "/sp" and "/qq" are read as plain resource images named name + ".xml". Every other name
     * gives the first length-prefixed image in name + ".bin". loadImageAt handles its own
     * failures, so the catch here prints the name with a fixed message mainly for the ".xml" path.
     */
    public final Image loadImage(String name) {
        try {
            if (name.equals("/sp") || name.equals("/qq")) {
                return Image.createImage(new StringBuffer().append(name).append(".xml").toString());
            }
            return loadImageAt(new StringBuffer().append(name).append(".bin").toString(), 0);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append(name).append("  装载错误！").toString());
            return null;
        }
    }

    /**
     * Handles one load step per flags[0] value, for 2 to 13 and 15. Values with no branch load
     * nothing. Most branches load only into null fields, so assets that unloadLevel keeps are not
     * read twice, while per-level ones that it nulls are loaded again for each level.
     */
    private void loadResources() {
        // Step 2 loads frame tables. actorFrames[0] comes from rw0.txt once. The scene's enemy
        // types use slot 2 plus their type, so enemy type 0 uses rw2.txt.
        if (this.game.flags[0] == 2) {
            if (null == this.game.actorFrames[0]) {
                this.game.actorFrames[0] = new ShortArrayReader(getClass().getResourceAsStream("/rw0.txt")).readShortArray3();
            }
            if (this.game.sceneEnemyTypes[this.game.currentLevel].length > 0) {
                for (int i = 0; i < this.game.sceneEnemyTypes[this.game.currentLevel].length; i++) {
                    this.resourceId = 2 + this.game.sceneEnemyTypes[this.game.currentLevel][i];
                    // Slot 20 copies slot 19, so slot 19 needs to be loaded earlier in this loop
                    // or still be present from an earlier load.
                    if (this.resourceId == 20) {
                        this.game.actorFrames[20] = this.game.actorFrames[19];
                    } else {
                        this.game.actorFrames[this.resourceId] = new ShortArrayReader(getClass().getResourceAsStream(new StringBuffer().append("/rw").append(this.resourceId).append(".txt").toString())).readShortArray3();
                    }
                }
            }
            if (null == this.game.tBulletData) {
                this.game.tBulletData = new ShortArrayReader(getClass().getResourceAsStream("/tBullet.txt")).readShortArray3();
            }
            if (null == this.game.yunClick) {
                this.game.yunClick = new ShortArrayReader(getClass().getResourceAsStream("/yun.txt")).readShortArray2(0);
            }
            if (null == this.game.xingClick) {
                this.game.xingClick = new ShortArrayReader(getClass().getResourceAsStream("/xing.txt")).readShortArray2(0);
            }
            // slashHitboxes is read together with lightClick and depends on lightClick's null
            // check.
            if (null == this.game.lightClick) {
                this.game.lightClick = new ShortArrayReader(getClass().getResourceAsStream("/lightclick.txt")).readShortArray2(0);
                this.game.slashHitboxes = new ShortArrayReader(getClass().getResourceAsStream("/lightattack.txt")).readShortArray2(0);
            }
            if (null == this.game.lightData) {
                this.game.lightData = new ShortArrayReader(getClass().getResourceAsStream("/light.txt")).readShortArray3();
            }
        } else if (this.game.flags[0] == 3) {
            if (this.game.sceneEnemyTypes[this.game.currentLevel].length > 0) {
                for (int i = 0; i < this.game.sceneEnemyTypes[this.game.currentLevel].length; i++) {
                    this.resourceId = 2 + this.game.sceneEnemyTypes[this.game.currentLevel][i];
                    // Resources 5/6, 9/10, 16/17 and 19/20 share data, and so do 2, 3 and 4. The
                    // later slot takes the loaded one. When the earlier slot is empty, rwClick
                    // 6 and 10 are read from the rwclick5 and rwclick9 files.
                    if (this.resourceId == 6) {
                        if (null == this.game.rwClick[5]) {
                            this.game.rwClick[6] = new ShortArrayReader(getClass().getResourceAsStream("/rwclick5.txt")).readShortArray2(0);
                        } else {
                            this.game.rwClick[6] = this.game.rwClick[5];
                        }
                    } else if (this.resourceId == 10) {
                        if (null == this.game.rwClick[9]) {
                            this.game.rwClick[10] = new ShortArrayReader(getClass().getResourceAsStream("/rwclick9.txt")).readShortArray2(0);
                        } else {
                            this.game.rwClick[10] = this.game.rwClick[9];
                        }
                    } else if (this.resourceId == 17) {
                        this.game.rwClick[17] = this.game.rwClick[16];
                    } else if (this.resourceId == 20) {
                        this.game.rwClick[20] = this.game.rwClick[19];
                    } else if (this.resourceId == 3 || this.resourceId == 4) {
                        if (null == this.game.rwClick[2]) {
                            this.game.rwClick[2] = new ShortArrayReader(getClass().getResourceAsStream("/rwclick2.txt")).readShortArray2(0);
                        }
                        this.game.rwClick[3] = this.game.rwClick[2];
                        this.game.rwClick[4] = this.game.rwClick[2];
                    } else {
                        this.game.rwClick[this.resourceId] = new ShortArrayReader(getClass().getResourceAsStream(new StringBuffer().append("/rwclick").append(this.resourceId).append(".txt").toString())).readShortArray2(0);
                        // Resource 8 also loads the fa tables and resource 19 loads fa1click.
                        // unloadLevel nulls these, so they are read again on every level that has
                        // those enemies.
                        if (this.resourceId == 8) {
                            this.game.faClick = new ShortArrayReader(getClass().getResourceAsStream("/faclick.txt")).readShortArray2(0);
                            this.game.burstFrames = new ShortArrayReader(getClass().getResourceAsStream("/fa.txt")).readShortArray3();
                            this.game.faAttack = new ShortArrayReader(getClass().getResourceAsStream("/faattack.txt")).readShortArray2(0);
                        } else if (this.resourceId == 19) {
                            this.game.fa1Click = new ShortArrayReader(getClass().getResourceAsStream("/fa1click.txt")).readShortArray2(0);
                        }
                    }
                    // Attack tables exist only for slots below 21, that is enemy types below 19.
                    // Slot 20 copies slot 19 like the frame tables.
                    if (this.resourceId < 21) {
                        if (this.resourceId == 20) {
                            this.game.attackFrames[20] = this.game.attackFrames[19];
                            this.game.isAttackFrames[20] = this.game.isAttackFrames[19];
                        } else {
                            this.game.attackFrames[this.resourceId] = new ShortArrayReader(getClass().getResourceAsStream(new StringBuffer().append("/attack").append(this.resourceId).append(".txt").toString())).readShortArray2(0);
                            this.game.isAttackFrames[this.resourceId] = new ShortArrayReader(getClass().getResourceAsStream(new StringBuffer().append("/isattack").append(this.resourceId).append(".txt").toString())).readShortArray2(0);
                        }
                    }
                }
            }
            // actorSheets[0] and txImage load once. unloadLevel clears actorSheets only from slot
            // 2, so these stay across levels.
            if (null == this.game.actorSheets[0]) {
                this.game.actorSheets[0] = loadImage("/hero");
            }
            if (null == this.game.txImage) {
                this.game.txImage = loadImage("/tx");
            }
        } else if (this.game.flags[0] == 4) {
            if (null == this.game.tileImages) {
                this.game.tileImages = new Image[3][];
            }
            if (null == this.game.tileImages[0]) {
                // Stage type 3 uses /b3 backgrounds but reads slots 8 to 15 from b2.bin at
                // b2Offsets, and reuses the stage 2 foregrounds.
                if (this.stageType == 3) {
                    this.game.tileImages[1] = new Image[this.game.backgroundCounts[this.stageType - 1]];
                    loadImages(this.game.tileImages[1], "/b3");
                    // These loads overwrite slots 8 to 15 after /b3 has filled them. Slot i uses
                    // b2Offsets[i - 8].
                    for (int i = 8; i < 16; i++) {
                        this.game.tileImages[1][i] = loadImageAt("b2.bin", this.b2Offsets[i - 8]);
                    }
                    this.game.tileImages[0] = new Image[this.game.foregroundCounts[1]];
                    loadImages(this.game.tileImages[0], "/f2");
                } else {
                    this.game.tileImages[1] = new Image[this.game.backgroundCounts[this.stageType - 1]];
                    loadImages(this.game.tileImages[1], new StringBuffer().append("/b").append(this.stageType).toString());
                    this.game.tileImages[0] = new Image[this.game.foregroundCounts[this.stageType - 1]];
                    loadImages(this.game.tileImages[0], new StringBuffer().append("/f").append(this.stageType).toString());
                }
                // addTileFlag is set during section 0 parsing in step 1, which always runs before
                // this step.
                if (this.stageType == 2 && this.addTileFlag == 2) {
                    this.game.tileImages[1][0] = null;
                    this.game.tileImages[1][0] = loadImage("/add");
                }
            }
        } else if (this.game.flags[0] == 5) {
            this.game.backgroundWidths = null;
            this.game.backgroundHeights = null;
            this.tileHeights = null;
            this.game.backgroundWidths = new short[this.game.tileImages[1].length];
            this.game.backgroundHeights = new short[this.game.tileImages[1].length];
            this.tileHeights = new short[this.game.tileImages[0].length];
            this.tileWidths = new short[this.game.tileImages[0].length];
            for (int i = 0; i < this.game.backgroundWidths.length; i++) {
                this.game.backgroundWidths[i] = (short) this.game.tileImages[1][i].getWidth();
                this.game.backgroundHeights[i] = (short) this.game.tileImages[1][i].getHeight();
            }
            for (int i = 0; i < this.tileHeights.length; i++) {
                this.tileHeights[i] = (short) this.game.tileImages[0][i].getHeight();
                this.tileWidths[i] = (short) this.game.tileImages[0][i].getWidth();
            }
        } else if (this.game.flags[0] == 6) {
            if (this.game.sceneEnemyTypes[this.game.currentLevel].length > 0) {
                for (int i = 0; i < this.game.sceneEnemyTypes[this.game.currentLevel].length; i++) {
                    this.resourceId = 2 + this.game.sceneEnemyTypes[this.game.currentLevel][i];
                    if (this.resourceId == 6) {
                        if (null == this.game.actorSheets[5]) {
                            this.game.actorSheets[6] = loadImage("/5");
                        } else {
                            this.game.actorSheets[6] = this.game.actorSheets[5];
                        }
                    } else if (this.resourceId == 10) {
                        if (null == this.game.actorSheets[9]) {
                            this.game.actorSheets[10] = loadImage("/9");
                        } else {
                            this.game.actorSheets[10] = this.game.actorSheets[9];
                        }
                    } else if (this.resourceId == 17) {
                        this.game.actorSheets[17] = this.game.actorSheets[16];
                    } else if (this.resourceId == 20) {
                        this.game.actorSheets[20] = this.game.actorSheets[19];
                    } else if (this.resourceId == 3 || this.resourceId == 4) {
                        if (null == this.game.actorSheets[2]) {
                            this.game.actorSheets[2] = loadImage("/2");
                        }
                        this.game.actorSheets[3] = this.game.actorSheets[2];
                        this.game.actorSheets[4] = this.game.actorSheets[2];
                    } else {
                        this.game.actorSheets[this.resourceId] = loadImage(new StringBuffer().append("/").append(this.resourceId).toString());
                        // The extra images for resources 8, 19 and 15 load only when null.
                        // unloadLevel nulls faImage, fa1Image and huiImage, so each level with
                        // those enemies reads them again.
                        if (this.resourceId == 8) {
                            if (null == this.game.faImage) {
                                this.game.faImage = loadImage("/fa");
                            }
                        } else if (this.resourceId == 19) {
                            if (null == this.game.fa1Image) {
                                this.game.fa1Image = loadImage("/fa1");
                            }
                        } else if (this.resourceId == 15 && null == this.game.huiImage) {
                            this.game.huiImage = loadImage("/hui");
                        }
                    }
                }
            }
        } else if (this.game.flags[0] == 7) {
            if (null == this.game.qtImages) {
                this.game.qtImages = new Image[31];
                loadImages(this.game.qtImages, "/qt");
            }
            if (null == this.game.numImages) {
                this.game.numImages = new Image[23];
                loadImages(this.game.numImages, "/num");
            }
            if (null == this.game.tiNumImages) {
                this.game.tiNumImages = new Image[23];
                loadImages(this.game.tiNumImages, "/tiNum");
            }
            // Type 15's balls; the potion effect (flags[21]) draws them in every stage.
            if (null == this.game.qiuImages) {
                this.game.qiuImages = new Image[10];
                loadImages(this.game.qiuImages, "/qiu");
            }
        } else if (this.game.flags[0] == 8) {
            if (null == this.game.daojuImages) {
                this.game.daojuImages = new Image[46];
                loadImages(this.game.daojuImages, "/daoju");
            }
            if (null == this.game.npcImages) {
                this.game.npcImages = new Image[8];
                loadImages(this.game.npcImages, "/npc");
            }
            if (null == this.game.lightImage && (this.game.autoMode || this.game.currentLevel == 69)) {
                this.game.lightImage = loadImage("/light");
                this.game.lightTImages = new Image[2];
                loadImages(this.game.lightTImages, "/lightT");
            }
        } else if (this.game.flags[0] == 9) {
            if (null == this.game.numberImages) {
                this.game.numberImages = new Image[3];
                this.game.numberImages[0] = loadImage("/num1");
                this.game.numberImages[2] = loadImage("/num0");
            }
            if (null == this.game.addxueImages) {
                this.game.addxueImages = new Image[5];
                loadImages(this.game.addxueImages, "/addxue");
            }
            if (null == this.game.xingImage) {
                this.game.xingImage = loadImage("/xing");
            }
            // Level 60 reads "/xl" into background on each entry with no null check. unloadLevel
            // clears it.
            if (this.game.currentLevel + 1 == 60) {
                this.game.background = loadImage("/xl");
            }
            if (null == this.game.floatingImages) {
                this.game.floatingImages = new Image[8];
                loadImages(this.game.floatingImages, "/flower");
            }
        } else if (this.game.flags[0] == 10) {
            // Step 10 loads weapon images. loadLevel sets weaponTiers for levels 61 and 68 during
            // step 1, before this step reads them. For example, tiers {1, 2, 3} load wq0, wq4 and
            // wq8.
            if (null == this.game.weaponImages) {
                this.game.weaponImages = new Image[3];
                // The weapon image index comes from weaponTiers. Slot 0 uses tier-1, slot 1 uses
                // 2+tier and slot 2 uses 5+tier, so the three ranges do not overlap.
                this.game.weaponImages[0] = loadImage(new StringBuffer().append("/wq").append(this.game.weaponTiers[0] - 1).toString());
                this.game.weaponImages[1] = loadImage(new StringBuffer().append("/wq").append(2 + this.game.weaponTiers[1]).toString());
                this.game.weaponImages[2] = loadImage(new StringBuffer().append("/wq").append(5 + this.game.weaponTiers[2]).toString());
            }
            // portraitImages slot 5 is read from one fixed offset for every level, and the loop
            // adds the portraits of the scene's enemy types.
            if (null == this.game.portraitImages) {
                this.game.portraitImages = new Image[6];
                this.game.portraitImages[5] = loadImageAt("/head.bin", 19994);
                for (int i = 0; i < this.game.sceneEnemyTypes[this.game.currentLevel].length; i++) {
                    this.resourceId = this.game.sceneEnemyTypes[this.game.currentLevel][i];
                    // Ids 19 to 22 choose portraitImages 0 to 3 through headOffsets. Ids 17 and 18
                    // share one image in slot 0.
                    if (this.resourceId < 19 || this.resourceId > 22) {
                        if (this.resourceId == 17 || this.resourceId == 18) {
                            this.game.portraitImages[0] = loadImageAt("/head.bin", 16498);
                        }
                    } else {
                        this.game.portraitImages[this.resourceId - 19] = loadImageAt("/head.bin", (long) this.headOffsets[this.resourceId - 19]);
                    }
                }
                // Level 11 falls back to offset 0 when no enemy filled slot 0. That is the same
                // offset headOffsets gives id 19.
                if (this.game.currentLevel + 1 == 11 && null == this.game.portraitImages[0]) {
                    this.game.portraitImages[0] = loadImageAt("/head.bin", 0);
                }
            }
            // The hud's status screen loads on first use and is not cleared by unloadLevel.
            ForgeMenu forgeMenu = this.game.hud;
            if (forgeMenu.statusScreen == null) {
                forgeMenu.statusScreen = forgeMenu.ui.loadScreen("/ui/status.uid");
            }
        } else if (this.game.flags[0] == 11) {
            if (null == this.game.baoImage) {
                this.game.baoImage = loadImage("/bao");
            }
            if (null == this.game.teacherImage) {
                this.game.teacherImage = loadImage("/teacher");
            }
            if (this.game.inChallenge) {
                this.game.tiaoSuccessImage = loadImage("/tiaoSuccess");
                this.game.tiaoFailImage = loadImage("/tiaoFail");
            }
            if (null == this.game.jumpTxImages) {
                this.game.jumpTxImages = new Image[5];
                loadImages(this.game.jumpTxImages, "/jumpTx");
            }
            this.game.renderer.loadStageMusic();
        } else if (this.game.flags[0] == 12) {
            // Step 12 runs for levels up to 60. unloadLevel clears smallMapImages, so it loads on
            // each such level. For example, stageType 4 gives row 2: slot 2 comes from offset
            // 1293, slots 7 to 13 from the shared offsets, sizes are stored for slots 2, 7 and 8,
            // and the positions come from smallmapPos3.txt.
            if (this.game.currentLevel + 1 <= 60 && null == this.game.smallMapImages) {
                this.game.smallMapImages = new Image[21];
                for (int i = 0; i < this.smallMapTiles[this.smallMapIndex[this.stageType]].length; i++) {
                    this.tileIndex = this.smallMapTiles[this.smallMapIndex[this.stageType]][i];
                    this.game.smallMapImages[this.tileIndex] = loadImageAt("/smallMap.bin", (long) this.smallMapOffsets[this.smallMapIndex[this.stageType]][i]);
                    if (this.tileIndex < 9) {
                        this.smallMapSize[this.tileIndex][0] = (byte) this.game.smallMapImages[this.tileIndex].getWidth();
                        this.smallMapSize[this.tileIndex][1] = (byte) this.game.smallMapImages[this.tileIndex].getHeight();
                    }
                }
                for (int i = 14; i < 21; i++) {
                    this.game.smallMapImages[i] = loadImageAt("/smallMap.bin", (long) this.smallMapExtraOffsets[i - 14]);
                }
                this.game.smallMapPos = new ShortArrayReader(getClass().getResourceAsStream(new StringBuffer().append("/smallmapPos").append(this.smallMapIndex[this.stageType] + 1).append(".txt").toString())).readShortArray2(0);
                // areaMapPos loads once and unloadLevel does not clear it.
                if (null == this.game.areaMapPos) {
                    this.game.areaMapPos = new ShortArrayReader(getClass().getResourceAsStream("/smallmapPos6.txt")).readShortArray2(0);
                }
            }
        } else if (this.game.flags[0] == 13) {
            if (this.game.autoMode && null == this.game.bxueImage) {
                this.game.bxueImage = loadImage("/bxue");
            }
        } else if (this.game.flags[0] == 15) {
            this.game.stageNumber = 13;
            if (this.game.currentLevel + 1 == 73) {
                this.game.stageScript.enterStage(20);
            } else if (this.game.currentLevel == 59) {
                if (this.game.introPending == 1) {
                    this.game.introPending = 0;
                    this.game.stageScript.enterStage(10);
                }
            } else if (this.game.currentLevel + 1 == 68) {
                this.game.stageScript.enterStage(0);
            } else if (this.game.currentLevel + 1 >= 70 && this.game.currentLevel + 1 <= 72) {
                // For levels 70 to 72 the stage id is level - 57, giving 12 to 14. For levels 61
                // to 69 it is level - 59, giving 1 to 9.
                this.game.stageScript.enterStage(this.game.currentLevel - 57);
            } else if (this.game.currentLevel + 1 >= 61 && this.game.currentLevel + 1 < 70) {
                this.game.stageScript.enterStage(this.game.currentLevel - 59);
            }
            // Setting flags[0] to 0 ends the load sequence.
            this.game.flags[0] = 0;
        }
    }

    /**
     * Called repeatedly, once per load step. Step 1 parses the map and resets level state, each
     * other value loads one asset group through loadResources, and the counter then advances as
     * described below.
     */
    public final void loadLevel() {
        if (this.game.flags[0] == 1) {
            // Frees the previous level before parsing. This also clears autoMode before it is
            // worked out again below.
            unloadLevel();
            LevelLoader loader;
            int j, k;
            short value;
            loader = this;
            // helperState starts at 0 and the talk setup near the end of step 1 may set it again.
            loader.game.helperState = 0;
            // autoMode is true for levels listed in specialLevels. Setting j to 100 ends the scan
            // at the first match.
            for (j = 0; j < loader.specialLevels.length; j++) {
                if (loader.game.currentLevel + 1 == loader.specialLevels[j]) {
                    loader.game.autoMode = true;
                    j = 100;
                }
            }
            loader.stageType = loader.game.stageTypes[loader.game.currentLevel];
            loader.game.summonTimer = 0;
            // Any read failure prints the stack trace and skips the rest of the parse. The level
            // setup after the catch still runs with whatever was read.
            try {
                loader.game.summonerIndex = -1;
                loader.addTileFlag = 0;
                short[] record = new short[5];
                // The file name uses the one-based level, so index 0 reads /map1.map. The header
                // holds width and height in pixels, which are divided into tile counts (for
                // example, 1920 / 32 gives 60 columns), then a section count and 4 bytes that are
                // skipped.
                loader.mapStream = loader.getClass().getResourceAsStream(new StringBuffer().append("/map").append(loader.game.currentLevel + 1).append(".map").toString());
                DataInputStream dataInputStream = new DataInputStream(loader.mapStream);
                loader.game.mapColumnCount = dataInputStream.readShort() / loader.game.tileSize;
                loader.game.mapRowCount = dataInputStream.readShort() / loader.game.tileSize;
                byte sectionCount = (byte) dataInputStream.readShort();
                dataInputStream.readInt();
                // tileTypeMap is indexed [column][row], and -1 marks a cell with no type.
                loader.game.tileTypeMap = new short[loader.game.mapColumnCount][loader.game.mapRowCount];
                for (j = 0; j < loader.game.mapColumnCount; j++) {
                    for (k = 0; k < loader.game.mapRowCount; k++) {
                        loader.game.tileTypeMap[j][k] = (short) -1;
                    }
                }
                // Sections: 0-2 spawn lists, 3 tile types, 4 movers, 5 actors, 6 objects, 7 battle actors.
                for (j = 0; j < sectionCount; j++) {
                    short count = dataInputStream.readShort();
                    // Arrays are made only for non-empty sections. actors gets 6 spare slots,
                    // dropSlots 20 spare slots, and drawOrder one extra slot for the -1 end
                    // marker. A section with count 0 or no section at all leaves its array null,
                    // except as handled just below.
                    if (count != 0) {
                        if (j == 0) {
                            loader.backSprites = new short[count][4];
                        } else if (j == 1) {
                            loader.midSprites = new short[count][4];
                        } else if (j == 2) {
                            loader.frontSprites = new short[count][4];
                        } else if (j == 4) {
                            loader.game.movingPlatforms = new MovingPlatform[count];
                        } else if (j == 5) {
                            loader.game.actors = new Actor[count + 6];
                        } else if (j == 6) {
                            loader.game.dropSlots = new int[count + 20][];
                        } else if (j == 7) {
                            loader.game.npcs = new Actor[count];
                            loader.game.drawOrder = null;
                            loader.game.drawOrder = new int[count + 1];
                            loader.game.drawOrder[count] = -1;
                        }
                    } else if (j == 5) {
                        if (loader.game.currentLevel + 1 >= 75) {
                            loader.game.actors = new Actor[count + 6];
                        }
                    } else if (j == 6) {
                        loader.game.dropSlots = new int[20][];
                    }
                    for (k = 0; k < count; k++) {
                        // Record: an optional prefix, then x, y and a type byte. A first short of
                        // -7 to -1 stores value+7, giving 0 to 6, in record[3]. It can be
                        // followed by a negative short whose magnitude goes to record[4]. A first
                        // short below -7 goes straight to record[4]. A non-negative first short is x.
                        value = dataInputStream.readShort();
                        record[3] = 0;
                        record[4] = 0;
                        // For example, the shorts -3, -205 and 400 give record[3] = 4, record[4] =
                        // 205 and x = 400, followed by the y short and the type byte.
                        if (value >= 0) {
                            record[0] = value;
                        } else if (value >= -7) {
                            record[3] = (short) (value + 7);
                            value = dataInputStream.readShort();
                            if (value < 0) {
                                record[4] = (short) Math.abs(value);
                                record[0] = dataInputStream.readShort();
                            } else {
                                record[0] = value;
                            }
                        } else {
                            record[4] = (short) Math.abs(value);
                            record[0] = dataInputStream.readShort();
                        }
                        record[1] = dataInputStream.readShort();
                        record[2] = (short) dataInputStream.readByte();
                        if (j <= 2) {
                            if (j == 0) {
                                // On stage type 2, sprite type 0 becomes a -1 marker row with its
                                // other fields left at 0. It also asks step 4 for the "/add" tile.
                                if (loader.stageType == 2 && record[2] == 0) {
                                    loader.backSprites[k][0] = (short) -1;
                                    loader.addTileFlag = 2;
                                } else {
                                    loader.backSprites[k][0] = record[2];
                                    loader.backSprites[k][1] = record[0];
                                    loader.backSprites[k][2] = record[1];
                                    loader.backSprites[k][3] = record[3];
                                }
                            } else if (j == 1) {
                                // Sprite type bytes of sections 1 and 2 are local to their stage.
                                // The offset moves them into the global type range, and stage types
                                // with no case use 0.
                                loader.typeOffset = 0;
                                if (loader.stageType == 1) {
                                    loader.typeOffset = 3;
                                } else if (loader.stageType == 2) {
                                    loader.typeOffset = 4;
                                } else if (loader.stageType == 3) {
                                    loader.typeOffset = 2;
                                } else if (loader.stageType == 4) {
                                    loader.typeOffset = 8;
                                } else if (loader.stageType == 5) {
                                    loader.typeOffset = 6;
                                } else if (loader.stageType == 6) {
                                    loader.typeOffset = 23;
                                }
                                loader.midSprites[k][0] = (short) (record[2] + loader.typeOffset);
                                loader.midSprites[k][1] = record[0];
                                loader.midSprites[k][2] = record[1];
                                loader.midSprites[k][3] = record[3];
                            } else if (j == 2) {
                                // Section 2 uses its own offsets, and stage type 6 gets none here.
                                // For example, on stage type 4 a type byte of 3 becomes 11 in
                                // section 1 and 15 in section 2.
                                loader.typeOffset = 0;
                                if (loader.stageType == 1) {
                                    loader.typeOffset = 8;
                                } else if (loader.stageType == 2) {
                                    loader.typeOffset = 9;
                                } else if (loader.stageType == 3) {
                                    loader.typeOffset = 11;
                                } else if (loader.stageType == 4) {
                                    loader.typeOffset = 12;
                                } else if (loader.stageType == 5) {
                                    loader.typeOffset = 8;
                                }
                                loader.frontSprites[k][0] = (short) (record[2] + loader.typeOffset);
                                loader.frontSprites[k][1] = record[0];
                                loader.frontSprites[k][2] = record[1];
                                loader.frontSprites[k][3] = record[3];
                            }
                        } else if (j == 3) {
                            // The type goes in the row above the record's y: for example, y 96
                            // with tileSize 32 gives row 2. Rows outside the map are dropped, and
                            // x is not range-checked.
                            if (record[1] / loader.game.tileSize - 1 < loader.game.mapRowCount && record[1] / loader.game.tileSize - 1 >= 0) {
                                loader.game.tileTypeMap[record[0] / loader.game.tileSize][record[1] / loader.game.tileSize - 1] = record[2];
                            }
                        } else if (j == 4) {
                            // record[2] is the mover kind. Odd kinds 1, 3, 5 and 7 fold their
                            // actorType down by one, and kinds 4 to 7 get direction kind - 4. For
                            // example, kind 5 gives actorType 4 and direction 1. Kinds 11 and
                            // above keep actorType equal to the kind, which the checkpoint search
                            // below relies on.
                            loader.game.movingPlatforms[k] = new MovingPlatform(loader.game);
                            loader.game.movingPlatforms[k].actorType = record[2];
                            loader.game.movingPlatforms[k].direction = record[2];
                            loader.game.movingPlatforms[k].posX = record[0];
                            loader.game.movingPlatforms[k].currentFrame = loader.game.platformFrames[record[2]];
                            if (record[2] == 1) {
                                loader.game.movingPlatforms[k].actorType = 0;
                            } else if (record[2] == 3) {
                                loader.game.movingPlatforms[k].actorType = 2;
                            } else if (record[2] == 5) {
                                loader.game.movingPlatforms[k].actorType = 4;
                            } else if (record[2] == 7) {
                                loader.game.movingPlatforms[k].actorType = 6;
                            }
                            if (record[2] >= 4 && record[2] <= 7) {
                                loader.game.movingPlatforms[k].direction = record[2] - 4;
                            }
                            // posY is the record y minus the frame height, so the record gives the
                            // mover's bottom edge.
                            loader.game.movingPlatforms[k].posY = (short) (record[1] - loader.game.bianMapHeights[loader.game.movingPlatforms[k].currentFrame]);
                            loader.game.movingPlatforms[k].facingDir = record[3];
                            // Only the last two decimal digits of record[4] are used. For example,
                            // 1250 gives 50 steps.
                            loader.game.movingPlatforms[k].travelSteps = (short) (record[4] % 100);
                            // Kinds 0, 1, 4 and 5 anchor on posY, and 2, 3, 6 and 7 on posX. Kind
                            // 8 anchors on the record y. Kind 9 first aligns its right edge with
                            // the tile's right edge. With a non-zero extra, kinds 8 and 9 start in
                            // state 2 with frameCount set to travelSteps and facingDir 0. Kind 10
                            // always ends with facingDir 1.
                            if (record[2] <= 1 || record[2] == 4 || record[2] == 5) {
                                loader.game.movingPlatforms[k].anchorPos = loader.game.movingPlatforms[k].posY;
                            } else if (record[2] == 2 || record[2] == 3 || record[2] == 6 || record[2] == 7) {
                                loader.game.movingPlatforms[k].anchorPos = loader.game.movingPlatforms[k].posX;
                            } else if (record[2] == 8) {
                                loader.game.movingPlatforms[k].anchorPos = record[1];
                                if (loader.game.movingPlatforms[k].facingDir != 0) {
                                    loader.game.movingPlatforms[k].facingDir = 0;
                                    loader.game.movingPlatforms[k].state = 2;
                                    loader.game.movingPlatforms[k].frameCount = loader.game.movingPlatforms[k].travelSteps;
                                }
                            } else if (record[2] == 9) {
                                loader.game.movingPlatforms[k].posX = record[0] + loader.game.tileSize - loader.game.bianMapWidths[loader.game.movingPlatforms[k].currentFrame];
                                if (loader.game.movingPlatforms[k].facingDir != 0) {
                                    loader.game.movingPlatforms[k].facingDir = 0;
                                    loader.game.movingPlatforms[k].state = 2;
                                    loader.game.movingPlatforms[k].frameCount = loader.game.movingPlatforms[k].travelSteps;
                                }
                                loader.game.movingPlatforms[k].anchorPos = loader.game.movingPlatforms[k].posX;
                            } else if (record[2] == 10) {
                                loader.game.movingPlatforms[k].actorType = 9;
                                if (loader.game.movingPlatforms[k].facingDir != 0) {
                                    loader.game.movingPlatforms[k].state = 2;
                                    loader.game.movingPlatforms[k].frameCount = loader.game.movingPlatforms[k].travelSteps;
                                }
                                loader.game.movingPlatforms[k].facingDir = 1;
                                loader.game.movingPlatforms[k].anchorPos = loader.game.movingPlatforms[k].posX;
                            }
                            // A mover that no branch set to state 2 starts in state 1.
                            if (loader.game.movingPlatforms[k].state == 0) {
                                loader.game.movingPlatforms[k].state = 1;
                            }
                            // Kinds 11 and above deal 1 hit damage, and each kind takes its
                            // solidType from platformDirections.
                            if (record[2] >= 11) {
                                loader.game.movingPlatforms[k].hitDamage = 1;
                            }
                            loader.game.movingPlatforms[k].solidType = loader.game.platformDirections[record[2]];
                        } else if (j == 5) {
                            // Section 5 records become actors in slots equal to their record
                            // index, leaving the 6 spare slots at the end free.
                            loader.spawnObject(k, record[0], record[1], record[2]);
                            if (loader.game.currentLevel >= 60 || loader.game.autoMode) {
                                // Sets lifeState only on actor 0, not on the actor just spawned.
                                loader.game.actors[0].lifeState = 1;
                            }
                            // If several actors match, the last one read sets summonerHealth or
                            // bossMaxHealth.
                            if (record[2] == 16) {
                                loader.game.summonerHealth = loader.game.actors[k].health;
                            } else if (loader.game.autoMode && record[2] >= 11) {
                                loader.game.bossMaxHealth = loader.game.actors[k].health;
                            }
                            // Repeats the screenOnlyAttack rule from spawnObject.
                            if (record[2] == 2 || (record[2] >= 4 && record[2] <= 6) || record[2] == 8) {
                                loader.game.actors[k].screenOnlyAttack = 1;
                            }
                            // moveMode still holds the previous level's value here, because it is
                            // reset to 0 only after parsing.
                            if (loader.game.moveMode == 0 && !loader.game.autoMode && loader.game.currentLevel + 1 < 60) {
                                loader.game.actors[k].facingDir = 1;
                            }
                        } else if (j == 6) {
                            // Object row layout: [0] type, [1] x, [2] y, [3] and [8] set to 1, [5]
                            // the first extra value, [7] the second extra value, and all other
                            // entries 0. The entrance search reads [7] by decimal digit. For
                            // example, 23 matches entryPoint 3 for a type 40 object and entryPoint
                            // 2 for a type 43 object.
                            loader.game.dropSlots[k] = new int[12];
                            loader.game.dropSlots[k][0] = record[2];
                            loader.game.dropSlots[k][1] = record[0];
                            loader.game.dropSlots[k][2] = record[1];
                            loader.game.dropSlots[k][3] = 1;
                            loader.game.dropSlots[k][5] = record[3];
                            loader.game.dropSlots[k][7] = record[4];
                            loader.game.dropSlots[k][8] = 1;
                            if (loader.game.dropSlots[k][0] == 43) {
                                loader.game.bossFightOn = true;
                            }
                        } else if (j == 7) {
                            // drawOrder lists each battle actor index and ends with -1.
                            loader.game.drawOrder[k] = k;
                            // The actor type is the record type plus 19. vars[0] keeps the record
                            // type, groundY takes the record x, and every battle actor starts
                            // visible before the gates below.
                            loader.game.npcs[k] = new Actor(loader.game, record[2] + 19);
                            loader.game.npcs[k].posX = record[0];
                            loader.game.npcs[k].posY = record[1];
                            loader.game.npcs[k].vars[0] = record[2];
                            loader.game.npcs[k].groundY = record[0];
                            loader.game.npcs[k].lifeState = 1;
                            // On level index 59, type 5 shows only while storyRows[7][1] is at
                            // least 4 and storyRows[8][1] is below 4. Other types are hidden
                            // unless introPending is non-zero.
                            if (loader.game.currentLevel == 59) {
                                if (record[2] == 5) {
                                    loader.game.npcs[k].lifeState = 0;
                                    if (loader.game.story.storyRows[7][1] >= 4 && loader.game.story.storyRows[8][1] < 4) {
                                        loader.game.npcs[k].lifeState = 1;
                                    }
                                } else if (loader.game.introPending == 0) {
                                    loader.game.npcs[k].lifeState = 0;
                                }
                            } else {
                                // On listed levels a gated type starts hidden and shows only when
                                // its conditions match. For example, on level 4 type 3 shows while
                                // storyRows[1][1] is below 4.
                                for (int levelIdx = 0; levelIdx < loader.triggerLevels.length; levelIdx++) {
                                    if (loader.game.currentLevel + 1 == loader.triggerLevels[levelIdx]) {
                                        for (int typeIdx = 0; typeIdx < loader.triggerTypes[levelIdx].length; typeIdx++) {
                                            if (record[2] == loader.triggerTypes[levelIdx][typeIdx]) {
                                                loader.game.npcs[k].lifeState = 0;
                                                int matched;
                                                if (loader.triggerModes[levelIdx][typeIdx] == -1) {
                                                    if (loader.compareStoryState(loader.triggerConditions[levelIdx][typeIdx][0][0], loader.triggerConditions[levelIdx][typeIdx][0][1], loader.triggerConditions[levelIdx][typeIdx][0][2])) {
                                                        matched = 1;
                                                    } else {
                                                        matched = 0;
                                                    }
                                                } else if (loader.triggerModes[levelIdx][typeIdx] == 0) {
                                                    if (loader.compareStoryState(loader.triggerConditions[levelIdx][typeIdx][0][0], loader.triggerConditions[levelIdx][typeIdx][0][1], loader.triggerConditions[levelIdx][typeIdx][0][2]) && loader.compareStoryState(loader.triggerConditions[levelIdx][typeIdx][1][0], loader.triggerConditions[levelIdx][typeIdx][1][1], loader.triggerConditions[levelIdx][typeIdx][1][2])) {
                                                        matched = 1;
                                                    } else {
                                                        matched = 0;
                                                    }
                                                } else if (loader.triggerModes[levelIdx][typeIdx] == 1) {
                                                    if (loader.compareStoryState(loader.triggerConditions[levelIdx][typeIdx][0][0], loader.triggerConditions[levelIdx][typeIdx][0][1], loader.triggerConditions[levelIdx][typeIdx][0][2]) || loader.compareStoryState(loader.triggerConditions[levelIdx][typeIdx][1][0], loader.triggerConditions[levelIdx][typeIdx][1][1], loader.triggerConditions[levelIdx][typeIdx][1][2])) {
                                                        matched = 1;
                                                    } else {
                                                        matched = 0;
                                                    }
                                                } else if (loader.triggerModes[levelIdx][typeIdx] == 2) {
                                                    if ((loader.compareStoryState(loader.triggerConditions[levelIdx][typeIdx][0][0], loader.triggerConditions[levelIdx][typeIdx][0][1], loader.triggerConditions[levelIdx][typeIdx][0][2]) && loader.compareStoryState(loader.triggerConditions[levelIdx][typeIdx][1][0], loader.triggerConditions[levelIdx][typeIdx][1][1], loader.triggerConditions[levelIdx][typeIdx][1][2])) || loader.compareStoryState(loader.triggerConditions[levelIdx][typeIdx][2][0], loader.triggerConditions[levelIdx][typeIdx][2][1], loader.triggerConditions[levelIdx][typeIdx][2][2])) {
                                                        matched = 1;
                                                    } else {
                                                        matched = 0;
                                                    }
                                                } else {
                                                    matched = 0;
                                                }
                                                if (matched != 0) {
                                                    loader.game.npcs[k].lifeState = 1;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            loader.game.npcs[k].vars[4] = 11 + loader.game.random(15);
                            // Indexes 57 and 58 are levels 58 and 59, which also get moveMode 1
                            // below.
                            if (loader.game.currentLevel == 58 || loader.game.currentLevel == 57) {
                                loader.game.npcs[k].vars[3] = 3 + loader.game.random(3);
                                if ((record[2] > 0 && record[2] <= 3) || record[2] == 5 || record[2] == 7) {
                                    loader.game.npcs[k].stanceTimer = 1;
                                }
                            } else {
                                loader.game.npcs[k].vars[3] = 4;
                            }
                            // Extra value 0 faces the actor right.
                            if (record[3] == 0) {
                                loader.game.npcs[k].facingDir = 1;
                            } else {
                                loader.game.npcs[k].facingDir = 0;
                            }
                        }
                    }
                }
                dataInputStream.close();
                loader.mapStream = null;
                // The last 6 actor slots become spare actors of type -1. This is skipped when no
                // actors array was made.
                if (null != loader.game.actors) {
                    for (j = 0; j < 6; j++) {
                        loader.game.actors[loader.game.actors.length - 6 + j] = new Actor(loader.game, -1);
                        loader.game.actors[loader.game.actors.length - 6 + j].vars[7] = -1;
                        loader.game.actors[loader.game.actors.length - 6 + j].vars[10] = -1;
                        loader.game.actors[loader.game.actors.length - 6 + j].mode = 1;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The camera starts at the bottom of the map. For example, 15 rows of 32 pixels give
            // cameraY and maxScrollY 240.
            loader.game.hud.updateUnlockedLevels();
            loader.flashMode = 0;
            loader.game.cameraY = (loader.game.mapRowCount * loader.game.tileSize) - 240;
            loader.maxScrollY = (loader.game.mapRowCount * loader.game.tileSize) - 240;
            loader.game.cameraX = 0;
            loader.game.scrolledCameraX = 0;
            loader.game.moveMode = 0;
            // Level 68, and level 61 before storyRows[0][1] reaches 4, force fixed weapon values.
            // These are set in step 1, before step 10 loads weapon images from weaponTiers.
            if (loader.game.currentLevel + 1 == 68) {
                loader.game.activeWeapon = 2;
                loader.game.weaponTiers[2] = 3;
                loader.game.weaponLevels[2] = 10;
                loader.game.equipGrades[2][3] = 3;
                loader.game.equipGrades[2][4] = 3;
                loader.game.equipGrades[2][5] = 3;
            } else if (loader.game.currentLevel + 1 == 61 && loader.game.story.storyRows[0][1] < 4) {
                loader.game.activeWeapon = 0;
                loader.game.weaponTiers[0] = 3;
                loader.game.weaponLevels[0] = 10;
                loader.game.equipGrades[0][3] = 3;
                loader.game.equipGrades[0][4] = 3;
                loader.game.equipGrades[0][5] = 3;
                loader.game.weaponTiers[2] = 1;
                loader.game.weaponLevels[2] = 1;
                loader.game.equipGrades[2][3] = 0;
                loader.game.equipGrades[2][4] = 0;
                loader.game.equipGrades[2][5] = 0;
            }
            // moveMode is 1 on levels 58 and 59, 2 on level 60 and 0 elsewhere. The talk setup
            // below reads it.
            if (loader.game.currentLevel + 1 == 58 || loader.game.currentLevel + 1 == 59) {
                loader.game.moveMode = 1;
            } else if (loader.game.currentLevel + 1 == 60) {
                loader.game.moveMode = 2;
            }
            // The scroll range must be set before the entrance code clamps the camera against
            // scrollMaxX.
            loader.resetScroll();
            // Every flag except flags[0] is cleared, because flags[0] holds the load step. This
            // also resets the shake index in flags[47].
            for (j = 0; j < loader.game.flags.length; j++) {
                if (j != 0) {
                    loader.game.flags[j] = 0;
                }
            }
            for (j = 0; j < loader.game.buffTimers.length; j++) {
                loader.game.buffTimers[j] = 0;
            }
            // Default spawn is x 16, four tiles above the bottom of the map. The entrance code
            // below may replace it.
            loader.game.player.posX = 16;
            loader.game.player.posY = (loader.game.mapRowCount * loader.game.tileSize) - (loader.game.tileSize << 2);
            loader.game.player.state = 0;
            loader.game.player.facingDir = 1;
            loader.game.player.currentFrame = 0;
            loader.game.player.stanceTimer = 0;
            loader.game.player.knockTimer = 0;
            loader.game.player.keepFrame = 0;
            loader.game.player.lifeState = 1;
            // Pending phase 1 places the player at a kind 12 mover and pending phase 2 at a kind
            // 11 mover. Otherwise, on non-boss levels below 61, the player is placed at the object
            // matching entryPoint.
            if (loader.game.checkpoint == 1) {
                loader.game.checkpoint = 0;
                if (null != loader.game.movingPlatforms) {
                    for (j = 0; j < loader.game.movingPlatforms.length; j++) {
                        if (loader.game.movingPlatforms[j].actorType == 12) {
                            loader.game.player.posX = loader.game.movingPlatforms[j].posX + 30;
                            if (loader.game.moveMode == 0) {
                                loader.game.player.facingDir = 0;
                                loader.game.cameraX = (loader.game.player.posX + loader.game.playerWidth) - 4 - 240;
                                if (loader.game.cameraX < loader.game.scrollMinX) {
                                    loader.game.cameraX = loader.game.scrollMinX;
                                } else if (loader.game.cameraX + 320 > loader.game.scrollMaxX) {
                                    loader.game.cameraX = loader.game.scrollMaxX - 320;
                                }
                            } else {
                                loader.game.cameraX = (loader.game.player.posX + 4) - 80;
                            }
                            loader.game.player.posY = loader.game.movingPlatforms[j].posY + 66;
                        }
                    }
                }
            } else if (loader.game.checkpoint == 2) {
                loader.game.checkpoint = 0;
                if (null != loader.game.movingPlatforms) {
                    for (j = 0; j < loader.game.movingPlatforms.length; j++) {
                        if (loader.game.movingPlatforms[j].actorType == 11) {
                            loader.game.player.posX = loader.game.movingPlatforms[j].posX + 40;
                            loader.game.cameraX = (loader.game.player.posX + 4) - 80;
                            loader.game.player.posY = loader.game.movingPlatforms[j].posY + 90;
                        }
                    }
                }
            } else if (!loader.game.autoMode && loader.game.currentLevel + 1 < 61) {
                // Null entries, such as the 20 spare drop slots, are skipped. Only objects of type
                // 40 and 43 are checked against entryPoint.
                for (j = 0; j < loader.game.dropSlots.length; j++) {
                    if (null != loader.game.dropSlots[j]) {
                        if (loader.game.dropSlots[j][0] == 40) {
                            if (loader.game.dropSlots[j][7] % 10 == loader.game.entryPoint) {
                                // Extra value 0 puts the player 32 pixels left of the object. Any
                                // other value puts the player 64 pixels right of it, the 48 plus
                                // 16.
                                if (loader.game.dropSlots[j][5] == 0) {
                                    loader.game.player.posX = loader.game.dropSlots[j][1] - 32;
                                    loader.game.player.facingDir = 0;
                                    // A left-hand entrance faces the player left and shows the
                                    // right end of the map.
                                    loader.game.cameraX = loader.game.scrollMaxX - 320;
                                } else {
                                    loader.game.player.posX = (loader.game.dropSlots[j][1] + 48) + 16;
                                }
                                loader.game.player.posY = loader.game.dropSlots[j][2];
                                loader.centerScrollY();
                            }
                        } else if (loader.game.dropSlots[j][0] == 43 && (loader.game.dropSlots[j][7] % 100) / 10 == loader.game.entryPoint) {
                            loader.game.player.posX = loader.game.dropSlots[j][1] + 16;
                            if (loader.game.moveMode == 0) {
                                loader.game.player.facingDir = 0;
                                loader.game.cameraX = (loader.game.player.posX + loader.game.playerWidth) - 4 - 240;
                            } else {
                                loader.game.cameraX = (loader.game.player.posX + 4) - 80;
                            }
                            loader.game.player.posY = loader.game.dropSlots[j][2];
                            loader.centerScrollY();
                            // On level 19, entering through a type 43 object starts talk 16/1
                            // while storyRows[10][1] is 4 and storyRows[11][1] is below 4.
                            if (loader.game.currentLevel + 1 == 19 && loader.game.story.storyRows[10][1] == 4 && loader.game.story.storyRows[11][1] < 4) {
                                loader.game.loadTalk(16, 1);
                            }
                        }
                    }
                }
            }
            // Stage type 1 gives 7, types 2 and 3 give 5, types 4 and 5 give 3, and any other
            // value, 0 included, gives -1.
            if (loader.stageType == 1) {
                loader.game.solidTileLimit = 7;
            } else if (loader.stageType <= 3) {
                loader.game.solidTileLimit = 5;
            } else if (loader.stageType <= 5) {
                loader.game.solidTileLimit = 3;
            } else {
                loader.game.solidTileLimit = -1;
            }
            for (j = 0; j < loader.game.messageTimers.length; j++) {
                loader.game.messageTimers[j] = 0;
                loader.game.messageTexts[j] = null;
            }
            loader.game.nextMessageSlot = 0;
            loader.game.prevX = loader.game.player.posX;
            loader.game.atkBuffPercent = 0;
            loader.game.defBuffPercent = 0;
            loader.game.critBuffPercent = 0;
            loader.game.hitCombo = 0;
            loader.lastCameraX = 0;
            loader.game.lastMark = -2;
            loader.game.hud.floatingNumbers = null;
            loader.game.hud.floatingNumbers = new int[5][6];
            loader.game.hud.floatingIndex = 0;
            loader.game.segmentCounter = 0;
            loader.game.currentActorWidth = 0;
            // flags[9] is set only after the clear above, so the 11 survives.
            loader.game.flags[9] = 11;
            // unloadLevel nulls the pool, so each level starts with 20 new effects.
            if (null == loader.game.projectilePool) {
                loader.game.projectilePool = new Effect[20];
                for (j = 0; j < 20; j++) {
                    loader.game.projectilePool[j] = new Effect();
                }
            }
            loader.game.aimDy = 0;
            loader.game.metricsFrameCount = 0;
            loader.game.killCount = 0;
            loader.game.chargeHits = 0;
            loader.game.metricsDash = 0;
            loader.game.metricsMaxHitStreak = 0;
            for (j = 0; j < 3; j++) {
                loader.game.counters[j] = 0;
            }
            // Challenge mode sets flags[3] to 12 and keeps deathTimer. Otherwise deathTimer goes
            // back to 0.
            if (loader.game.inChallenge) {
                loader.game.flags[3] = 12;
            } else {
                loader.game.deathTimer = 0;
            }
            // initPlayer runs after the spawn position and player state are set.
            loader.game.initPlayer();
            loader.game.lastPosY = 0;
            loader.game.hitThisTick = 0;
            // A pending notice of 3 is kept across the level change, and any other value is
            // cleared.
            if (loader.game.story.pendingNotice != 3) {
                loader.game.story.pendingNotice = 0;
            }
            // In autoMode outside challenge mode, a listed level starts its talk unless its done
            // flag is set. Otherwise the chain picks at most one story talk, in order, from the
            // level and story rows, and some talks also set helperState.
            if (loader.game.autoMode && !loader.game.inChallenge) {
                for (j = 0; j < loader.specialLevels.length; j++) {
                    if (loader.game.currentLevel + 1 == loader.specialLevels[j]) {
                        if (loader.specialLevelDone[j] == 0) {
                            loader.game.loadTalk(8, loader.specialLevelParam[j]);
                        }
                        j = 100;
                    }
                }
            } else {
                if (loader.game.currentLevel == 0) {
                    loader.game.loadTalk(13, 2);
                } else if (loader.game.currentLevel == 1) {
                    loader.game.loadTalk(13, 5);
                } else if (loader.game.currentLevel + 1 == 59 && loader.game.story.storyRows[0][1] < 2) {
                    loader.game.loadTalk(13, 3);
                    loader.game.helperState = 1;
                } else if (loader.game.currentLevel + 1 == 11 && loader.game.story.storyRows[3][1] < 4) {
                    loader.game.loadTalk(13, 4);
                } else if (loader.game.currentLevel + 1 == 12 && loader.game.story.storyRows[9][1] < 4) {
                    // Level 12's helper talk needs moveMode 0, which was set for this level above.
                    if (loader.game.moveMode == 0) {
                        loader.game.helperState = 2;
                        loader.game.loadTalk(16, 0);
                    }
                } else if (loader.game.currentLevel + 1 == 58 && loader.game.story.storyRows[11][1] == 3) {
                    loader.game.helperState = 5;
                    loader.game.loadTalk(16, 4);
                } else if (loader.game.currentLevel + 1 == 58 && loader.game.story.storyRows[17][1] == 3) {
                    loader.game.loadTalk(16, 5);
                } else if (loader.game.currentLevel + 1 == 5 && loader.game.story.storyRows[3][1] < 4) {
                    loader.game.loadTalk(16, 6);
                }
            }
            loader.game.floatingTexts = null;
            // Stage types 1, 2, 5 and 6 get 15 new SwayMotion objects and a spawnTimer of 50.
            // Other stage types leave floatingTexts null.
            if (loader.stageType == 1 || loader.stageType == 5 || loader.stageType == 2 || loader.stageType == 6) {
                loader.game.floatingTexts = new SwayMotion[15];
                for (j = 0; j < 15; j++) {
                    loader.game.floatingTexts[j] = new SwayMotion();
                }
                loader.game.spawnTimer = 50;
            }
            // A teleport point opens the first time its level is entered and sets pendingNotice 4.
            // Points already open are left unchanged.
            for (j = 0; j < loader.game.hud.teleportOpen.length; j++) {
                if (loader.game.hud.teleportOpen[j] == 0) {
                    if (loader.game.currentLevel + 1 == loader.game.hud.teleportLevels[j]) {
                        loader.game.hud.teleportOpen[j] = 1;
                        loader.game.story.pendingNotice = 4;
                    }
                }
            }
        } else {
            loadResources();
        }
        // The stage counter advances only while stageNumber is 2. Stage 15 sets stageNumber to 13,
        // which stops it.
        if (this.game.stageNumber == 2) {
            this.game.flags[0] = this.game.flags[0] + 1;
        }
    }

    /**
     * Drops the per-level images, tables and arrays and clears per-level state flags before the
     * next map is parsed. Assets loaded only when null and not cleared here, such as qtImages,
     * daojuImages, actorSheets[0] and areaMapPos, stay loaded across levels.
     */
    public final void unloadLevel() {
        // Only the inner tile arrays are cleared. The outer array is kept, and step 4 refills it.
        if (this.game.tileImages != null) {
            this.game.tileImages[0] = null;
            this.game.tileImages[1] = null;
        }
        this.game.background = null;
        this.game.huiImage = null;
        this.game.lightTImages = null;
        this.game.lightImage = null;
        this.game.qiuImages = null;
        this.game.faImage = null;
        this.game.fa1Image = null;
        this.game.portraitImages = null;
        this.game.extraMapImages = null;
        this.game.smallMapImages = null;
        this.game.smallMapPos = null;
        this.game.hud.numberEffects = null;
        this.game.fa1Click = null;
        this.game.faClick = null;
        this.game.burstFrames = null;
        this.game.faAttack = null;
        this.game.actors = null;
        this.game.npcs = null;
        this.game.dropSlots = null;
        this.game.tileTypeMap = null;
        this.game.projectilePool = null;
        this.game.menuItems = null;
        this.game.talkSpeakers = null;
        this.game.ptalkSpeakers = null;
        this.backSprites = null;
        this.midSprites = null;
        this.frontSprites = null;
        this.game.weaponImages = null;
        this.game.tiaoSuccessImage = null;
        this.game.tiaoFailImage = null;
        this.game.bxueImage = null;
        if (null != this.game.actorFrames) {
            // Slots 0 and 1 of these per-resource arrays are kept. This assumes rwClick and
            // actorSheets are at least as long as actorFrames.
            for (int i = 2; i < this.game.actorFrames.length; i++) {
                this.game.actorFrames[i] = null;
                this.game.rwClick[i] = null;
                if (i < this.game.attackFrames.length) {
                    this.game.attackFrames[i] = null;
                    this.game.isAttackFrames[i] = null;
                }
                this.game.actorSheets[i] = null;
            }
        }
        this.game.movingPlatforms = null;
        this.game.playerAirborne = false;
        this.game.answerYes = false;
        this.game.menuLocked = false;
        this.game.bordersShown = false;
        this.game.hasMap = false;
        this.game.blocked = false;
        this.game.defeatPending = false;
        this.game.showHud = false;
        this.game.cameraFollowsDown = false;
        this.game.paused = false;
        this.game.autoMode = false;
        this.game.onPlatform = false;
        this.game.isMoving = false;
        this.game.xSelected = false;
        this.game.canJump = false;
        this.game.autoMove = false;
        this.game.doubleJumped = false;
        this.game.screenShaking = false;
        this.game.confirmOpen = false;
        this.game.soundOn = false;
        this.game.segmentActive = false;
        this.game.canRevive = false;
        this.game.noGroundFound = false;
        this.game.frozen = false;
        // onNpc survives level changes in hard mode.
        if (!this.game.inChallenge) {
            this.game.onNpc = false;
        }
        this.game.critBuffActive = false;
        this.game.bossFightOn = false;
        this.game.blockingMessage = false;
        this.game.attackLocked2 = false;
        this.game.hitEnemyThisFrame = false;
        this.game.dialogOpen = false;
        this.game.keyHeld = false;
        this.game.isHurt = false;
        this.game.stageCleared = false;
        this.game.confirmFirst = false;
        this.game.specialFlash = false;
        this.game.defenseBuffActive = false;
        this.game.attackBuffActive = false;
        this.game.jumpBoost = false;
        this.game.messageOpen = false;
        this.game.shopCursor = 0;
        // After the references are dropped, a collection is requested and the thread yields, so
        // the next level's loads can reuse that memory.
        System.gc();
        Thread.yield();
    }
}
