/*
 * Draws one frame of the game from the shared state in this class and its collaborators.
 * `render()` takes one of two paths depending on `attackStarted`. The short path draws actors,
 * objects, the player and a `btxData` overlay around the player. The full path layers the
 * background, scenery spawns, tile map, platforms and bosses, map markers, actors, enemies,
 * effects, HUD, timers, letterbox bars and screen transitions, back to front. World positions are
 * passed with `-cameraX`/`-cameraY` offsets to map them into the 320×240 view. Drawing also
 * advances animations in `LevelLoader`, `Hud`, the actors and this object, so each call moves
 * those animations on by one frame.
 */
import javax.microedition.lcdui.Image;

/**
 * Holds the game state and draws each frame.
 */
public final class GameState {

    /**
     * Pixel size of one map cell; `render` divides camera coordinates by it to find visible tile
     * columns and rows, e.g. `cameraX` 100 gives column 6.
     */
    int tileSize = 16;
    private String[][] textTable;
    int menuIndex;
    int resultStage;
    int menuTop;
    int menuCount;
    public String title;
    public int sceneId;
    int frameCounter = 0;
    int tickCounter = 0;
    int cursorX;
    int cursorY;
    int selectIndex;
    int markedTarget;
    int pageIndex;
    int itemCount;
    int scrollOffset;
    int pageCount;
    short[] slotValues = new short[3];
    int[] valueTable;
    public Image mainImage;
    public Image subImage;
    public Image[] iconImages;
    /**
     * Three image banks: `[0]` holds map tiles indexed by `tileMap` ids, `[1]` holds background
     * and scenery images indexed by spawn type, `[2]` holds platform and boss images.
     */
    Image[][] tileImages = new Image[3][];
    Image[] effectImages;
    Image[] itemImages;
    Image[] extraFrameImages;
    Image effectSheet;
    Image objectSheet;
    Image largeSheet;
    private Image backImage;
    Image cutsceneImage;
    Image resultImage;
    Image resultImageAlt;
    private Image spareImage;
    /**
     * Source rectangles for `largeSheet`; `loadBox` resolves a tile number in `largeFrames` into
     * `clipX`/`clipY`/`boxW`/`boxH` through this table.
     */
    short[][] largeBoxes;
    private short[][] animTable2;
    /**
     * Each frame is a list of parts `{tile, dx, dy, transform code}`; the code is translated
     * through `transformModes` when drawn.
     */
    short[][][] largeFrames;
    /**
     * Source rectangles for boss parts, one table per boss, selected by `kind - 11`.
     */
    short[][][] bossBoxes;
    private short[][][] btxData;
    /**
     * Boss animation parts `[boss][pose][part]` = `{tile, dx, dy, facing code}`, with the same
     * layout as `btxData` rows.
     */
    short[][][][] bossFrames;
    public Image[] enemyImages;
    public Image[] markerImages;
    public Image[] miscImages;
    private Image[] uiImages;
    private Image[] hudImages;
    private Image[] fontImages;
    public Renderer renderer;
    /**
     * Shared counters and switches indexed by position; `render` reads 7, 14, 22, 23, 25, 29, 48,
     * 50 and 51 and writes 22. Index 14 selects a group of nine marker images, and index 22 is the
     * current letterbox thickness, from 0 to 4.
     */
    public int[] flags = new int[70];
    /**
     * Slots 0 to 3 are the widths, in steps of 20 px, of the right, top, left and bottom bars
     * drawn while `bordersClosing`.
     */
    public int[] counters = new int[5];
    short[][][] objectFrames;
    short[][] objectBoxes;
    short[][] effectBoxes;
    short[][][] effectFrames;

    /**
     * In `render`, the row is an effect type and each entry is an `effectFrames` index. A row
     * plays one entry per frame. Row 6 is also stepped through by `flags[48]` for the standalone
     * effect.
     */
    private byte[][] keyEntitiesPerLevel = {new byte[0], {13, 14, 15}, {0, 1, 2, 3}, {13, 14, 15}, {9, 10, 11, 12},
            {5, 6, 7, 8}, {13, 14, 15}};

    /**
     * Per effect type, a horizontal width; half of it shifts an actor effect left or right of the
     * actor's effect x, depending on facing.
     */
    private byte[] expPerEnemy = {14, 14, 40, 14, 60, 56, 14};

    /**
     * Output of `loadBox`: the source rectangle that the following `drawSpriteFrame` call cuts
     * from the sheet.
     */
    public int clipX;
    public int clipY;
    public int boxW;
    public int boxH;
    public int lastMark;

    private byte[][] levelSongByStage = {{2, 61}, {18, 62}, {34, 63}, {6, 64}, {10, 65}, {32, 66}, {11, 61},
            {33, 73}};

    public int actionStep = 0;
    public boolean isPaused = false;
    public Actor player;
    String[] messageLines;
    int animFrame;
    /**
     * Indexed by `animFrame`; only the value 3 turns on the `sceneMaps` stepping at the start of
     * `render`.
     */
    int[] layerFlags = {1, 1, 1};
    int areaIndex;
    private int effectOriginX;
    private int effectOriginY;
    int ambientLight;
    int enemyCount;
    int playerWidth;
    int playerHeight;
    int timerMode;
    private int timeLimit;
    int elapsedTime;
    Actor[] actors;
    int cameraX;
    int cameraY;
    int markerX;
    int mapHeight;
    int mapWidth;
    int[][] mapObjects;
    /**
     * Tile ids at or above this count, indexed by `stageType - 1`, are not drawn; a count of 0
     * means no tile of that stage is drawn.
     */
    int[] tileCountByStage = {8, 14, 14, 19, 4, 9, 0};
    Platform[] platforms;
    /**
     * Read in `render` as the width of each `tileImages[1]` image when culling spawns
     * horizontally.
     */
    short[] angleTable;
    /**
     * Read in `render` as the height of each `tileImages[1]` image: spawn y is the bottom edge,
     * and the image is drawn at `y - height`.
     */
    short[] scaleTable;
    /**
     * Vertical offset added, per `tileImages[2]` index, to every boss part.
     */
    int[] frameOffsetsY;
    /**
     * Indexed `[column][row]`; negative ids are skipped when drawing.
     */
    short[][] tileMap;
    /**
     * Translates a small flip code from spawn, platform, map-object or enemy data into the
     * transform argument of `drawImageScaled`.
     */
    int[] flipModes = {0, 2, 1, 5, 3, 6};
    /**
     * Translates the transform code stored in frame-part data into the transform passed to
     * `drawSpriteFrame` or `drawImageScaled`.
     */
    public int[] transformModes = {0, 5, 3, 6, 2, 4, 1, 7};
    Enemy[] enemies;
    /**
     * Three defeat sequences of `{image offset, dx, dy, unused}`, stepped by `state - 101`.
     * Sequence `[1]` is used for enemy kind 0 and `[2]` for kind 6; `[0]` is not read here.
     */
    private int[][][] explosionFrames = {{{0, -7, -9, 0}, {1, -12, -11, 0}},
            {{0, -21, -18, 0}, {1, -26, -26, 0}, {2, -33, -27, 0}},
            {{0, -15, -19, 0}, {1, -16, -19, 0}, {2, -22, -26, 0}, {3, -22, -21, 0}}};
    /**
     * Burst steps `[step][part]` = `{image offset, dx, dy, transform code}`, drawn around the
     * player for enemy kind 2.
     */
    short[][][] burstFrames;
    public boolean fadeEnabled = false;
    public boolean bordersClosing = false;
    public boolean curtainActive = false;
    public boolean blocked = false;
    private boolean effectActive = false;
    public boolean tickerActive = false;
    public boolean timedMode = false;
    public boolean isBlocking = false;
    public boolean markersVisible = false;
    public boolean targetMarkerVisible = false;
    public boolean challengeMode = false;
    public boolean attackStarted = false;
    int curTile;
    /**
     * `render` treats 3 as the scripted-scene state handled through `musicPlayer`, and 13 as the
     * state in which boss platforms are drawn.
     */
    public int gameState = 1;
    public int drawMode = 0;
    int messageX;
    int messageY;
    public Hud hud;
    public ScriptPlayer musicPlayer;
    public LevelLoader levelLoader;
    int overlayMode;
    private String bannerText;
    /**
     * `[animFrame][player.state]` gives a sequence of values that `render` copies into `hurtTimer`
     * one per frame, using `deathTimer` as the position.
     */
    private int[][][] sceneMaps;
    private int hurtTimer;
    private int deathTimer;
    private int effectType;
    private int effectFrame;
    boolean markersEnabled;
    private int explosionStep;
    private int burstTile;
    /**
     * `render` reads exactly the first 15 entries, so the array must hold at least 15 when not
     * null.
     */
    Particle[] particles;
    Image[] particleImages;
    /**
     * Remaining time in units of 12 ticks, computed just before each `drawTimer` call.
     */
    private int displayTime;

    /**
     * Draws everything for the current frame and advances the per-frame animations described
     * below. It must not run before the `Renderer`, `Hud`, `levelLoader`, `mapObjects` and image
     * tables are set, because the full path dereferences them without null checks.
     */
    public final void render() {
        if (layerFlags[animFrame] == 3) {
            // A changed player state restarts its sequence from the first entry.
            if (player.state != player.lastAction) {
                deathTimer = 0;
            }

            // Only states 0 to 3 and 11 have sequences. When the position passes the end, states 2
            // and 11 loop back to entry 7 instead of 0, e.g. with length 10 they play 0..9, then
            // 7, 8, 9, 7, and so on.
            if (player.state < 4 || player.state == 11) {
                if (deathTimer >= sceneMaps[animFrame][player.state].length) {
                    if (player.state != 2 && player.state != 11) {
                        deathTimer = 0;
                    } else {
                        deathTimer = 7;
                    }
                }

                // Reads the current entry, then moves the position on, so the next frame reads the
                // following one.
                hurtTimer = sceneMaps[animFrame][player.state][deathTimer];
                deathTimer++;
            }
        }

        // Short path: no background, map, HUD or timers are drawn, only the layers below plus the
        // scene overlay.
        if (attackStarted) {
            // Odd `flags[29]` passes 0 to `setFlag`, and even passes 16777215.
            if (flags[29] % 2 == 1) {
                renderer.setFlag(0);
            } else {
                renderer.setFlag(16777215);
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
            if (drawMode != 1 && !isBlocking) {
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
                    loadBox(animTable2, curTile);
                    renderer.drawSpriteFrame(backImage, clipX, clipY, boxW, boxH, player.posX - 9 + btxData[flags[29] - 1][i][1], player.posY + btxData[flags[29] - 1][i][2], 0, ambientLight, -cameraX, -cameraY);
                }
            }

            // In the scripted-scene state the scene layer is drawn on top of everything else.
            if (gameState == 3) {
                musicPlayer.render();
            }

        } else {
            // Background and scenery are drawn only when not blocked; when blocked, the
            // `flags[23]` branch below replaces them.
            if (!blocked) {
                // Stage type 7 has no background image. Type 5 draws one image at the origin.
                // Every other type tiles 10 copies 32 px apart, covering the 320 px width.
                if (levelLoader.stageType == 7) {
                    levelLoader.game.renderer.setFlag(0);
                } else if (levelLoader.stageType == 5) {
                    levelLoader.game.renderer.drawImage(levelLoader.game.tileImages[1][0], 0, 0, 0, 0, 0);
                } else {
                    for (int i = 0; i < 10; i++) {
                        levelLoader.game.renderer.drawImage(levelLoader.game.tileImages[1][0], i * 32, 0, 0, 0, 0);
                    }
                }

                // `level`, `loader` and `levelLoader` all refer to the same object.
                LevelLoader level = levelLoader;

                // Each spawn row is `{image type, x, bottom y, flip code}`. It is copied into the
                // loader's scratch fields `pendingCount`/`levelIndex`/`spawnIndex`/`tileIndex`,
                // which the code below reads and which keep the last row's values afterwards.
                if (level.objectSpawns != null) {
                    for (int oi = 0; oi < level.objectSpawns.length; oi++) {
                        level.pendingCount = level.objectSpawns[oi][0];
                        level.levelIndex = level.objectSpawns[oi][1];
                        level.spawnIndex = level.objectSpawns[oi][2];
                        level.tileIndex = level.objectSpawns[oi][3];
                        // Skips negative types and images entirely outside the 320×240 view. For
                        // example, with `cameraX` 0, a spawn at x 330 is skipped, and one at x −20
                        // with width 20 is skipped because its right edge only touches the view.
                        if (level.pendingCount < 0 || level.levelIndex >= level.game.cameraX + 320 || level.levelIndex + level.game.angleTable[level.pendingCount] <= level.game.cameraX || level.spawnIndex <= level.game.cameraY || level.spawnIndex - level.game.scaleTable[level.pendingCount] >= level.game.cameraY + 240) {
                            continue;
                        }

                        // A nonzero flip code goes through `flipModes` and the scaled draw; code 0
                        // uses the plain draw.
                        if (level.tileIndex != 0) {
                            level.game.renderer.drawImageScaled(level.game.tileImages[1][level.pendingCount], level.levelIndex, level.spawnIndex - level.game.scaleTable[level.pendingCount], 0, level.game.flipModes[level.tileIndex], -level.game.cameraX, -level.game.cameraY);
                        } else {
                            level.game.renderer.drawImage(level.game.tileImages[1][level.pendingCount], level.levelIndex, level.spawnIndex - level.game.scaleTable[level.pendingCount], 0, -level.game.cameraX, -level.game.cameraY);
                        }

                        // `frame` is the row index, so the cycling below writes back into the same
                        // spawn row.
                        int frame = oi;
                        LevelLoader loader = level;
                        // animated objects cycle through their frames
                        if (level.stageType == 4) {
                            // On stage type 4, types 4 to 7 step 4→5→6→7→4, one per drawn frame.
                            // Because the type is stored back in the row, the next frame draws the
                            // next image. Off-screen rows are skipped by the `continue` above, so
                            // they do not advance.
                            if (loader.pendingCount >= 4 && loader.pendingCount <= 7) {
                                loader.objectSpawns[frame][0]++;
                                if (loader.objectSpawns[frame][0] > 7) {
                                    loader.objectSpawns[frame][0] = 4;
                                }
                            }
                        } else if (loader.stageType == 6 && loader.pendingCount >= 19 && loader.pendingCount <= 22) {
                            loader.objectSpawns[frame][0]++;
                            if (loader.objectSpawns[frame][0] > 22) {
                                loader.objectSpawns[frame][0] = 19;
                            }
                        }
                    }
                }

                // Item spawns use the same row layout and visibility test, but without animation
                // cycling.
                if (level.itemSpawns != null) {
                    for (int ii = 0; ii < level.itemSpawns.length; ii++) {
                        level.pendingCount = level.itemSpawns[ii][0];
                        level.levelIndex = level.itemSpawns[ii][1];
                        level.spawnIndex = level.itemSpawns[ii][2];
                        level.tileIndex = level.itemSpawns[ii][3];
                        if (level.pendingCount >= 0 && level.levelIndex < level.game.cameraX + 320 && level.levelIndex + level.game.angleTable[level.pendingCount] > level.game.cameraX && level.spawnIndex > level.game.cameraY && level.spawnIndex - level.game.scaleTable[level.pendingCount] < level.game.cameraY + 240) {
                            if (level.tileIndex != 0) {
                                level.game.renderer.drawImageScaled(level.game.tileImages[1][level.pendingCount], level.levelIndex, level.spawnIndex - level.game.scaleTable[level.pendingCount], 0, level.game.flipModes[level.tileIndex], -level.game.cameraX, -level.game.cameraY);
                            } else {
                                level.game.renderer.drawImage(level.game.tileImages[1][level.pendingCount], level.levelIndex, level.spawnIndex - level.game.scaleTable[level.pendingCount], 0, -level.game.cameraX, -level.game.cameraY);
                            }
                        }
                    }
                }

                // screen flash: mode 1 and 3 blink, mode 2 stays black
                if (level.game.gameState == 3) {
                    // Modes 1 and 3 count `flashTimer` up each frame, alternating fills of 0 and
                    // 16777215. After 10 frames the timer resets: mode 1 turns into the steady
                    // mode 2, and mode 3 turns off (mode 0).
                    if (level.flashMode != 1 && level.flashMode != 3) {
                        if (level.flashMode == 2) {
                            level.game.renderer.fillRect(0, 0, 0, 320, 240);
                        }
                    } else {
                        level.flashTimer++;
                        if (level.flashTimer % 2 == 0) {
                            level.game.renderer.fillRect(0, 0, 0, 320, 240);
                        } else {
                            level.game.renderer.fillRect(16777215, 0, 0, 320, 240);
                        }
                        if (level.flashTimer >= 10) {
                            level.flashTimer = 0;
                            if (level.flashMode == 1) {
                                level.flashMode = 2;
                            } else {
                                level.flashMode = 0;
                            }
                        }
                    }
                }
            } else if (flags[23] % 2 == 0) {
                renderer.setFlag(0);
            } else {
                renderer.setFlag(16711680);
            }

            if (null != levelLoader.game.tileMap) {
                // Columns run one cell beyond each screen edge, e.g. `cameraX` 100 covers columns
                // 5 to 26. Rows run from the bottom of the view upward, so a higher row is drawn
                // after, and over, the row below it.
                for (int col = levelLoader.game.cameraX / levelLoader.game.tileSize - 1; col < (levelLoader.game.cameraX + 320) / levelLoader.game.tileSize + 1; col++) {
                    for (int row = (levelLoader.game.cameraY + 240) / levelLoader.game.tileSize; row >= levelLoader.game.cameraY / levelLoader.game.tileSize; row--) {
                        // The extended column range and the bottom row can fall outside the map,
                        // so out-of-range cells are skipped here.
                        if (col >= 0 && col < levelLoader.game.mapWidth && row >= 0 && row < levelLoader.game.mapHeight) {
                            levelLoader.tileId = levelLoader.game.tileMap[col][row];
                            // `tileCountByStage` is indexed by `stageType - 1`, which assumes
                            // `stageType` is at least 1 whenever a tile map is present.
                            if (levelLoader.tileId >= 0 && levelLoader.tileId < levelLoader.game.tileCountByStage[levelLoader.stageType - 1]) {
                                levelLoader.tileOffsetX = 0;
                                // A tile taller than 16 px is raised by the extra height so its
                                // bottom stays on the cell bottom; e.g. a 24 px tile is drawn 8 px
                                // higher.
                                levelLoader.tileOffsetY = levelLoader.tileHeights[levelLoader.tileId] - 16;
                                // Ids inside the stage's `wideTileRange` (indexed by `stageType`)
                                // also shift left by their width beyond 16 px.
                                if (levelLoader.tileId >= levelLoader.wideTileRange[levelLoader.stageType][0] && levelLoader.tileId <= levelLoader.wideTileRange[levelLoader.stageType][1]) {
                                    levelLoader.tileOffsetX = levelLoader.tileWidths[levelLoader.tileId] - 16;
                                }
                                levelLoader.game.renderer.drawImage(levelLoader.game.tileImages[0][levelLoader.tileId], col * levelLoader.game.tileSize - levelLoader.tileOffsetX, row * levelLoader.game.tileSize - levelLoader.tileOffsetY, 0, -levelLoader.game.cameraX, -levelLoader.game.cameraY);
                            }
                        }
                    }
                }
            }

            if (null != levelLoader.game.platforms) {
                for (int i = 0; i < levelLoader.game.platforms.length; i++) {
                    Platform platform = levelLoader.game.platforms[i];
                    // A platform is drawn only with a valid image, a non-negative mode and `shown`
                    // equal to 1.
                    if (platform.imageIndex != -1 && platform.mode >= 0 && platform.shown == 1) {
                        // Kinds below 11 are ordinary platforms; kinds 11 and up are boss bodies,
                        // drawn only in state 13.
                        if (platform.kind < 11) {
                            if (platform.flip == 0) {
                                // Kind 8 is assembled vertically. A top cap at x+3 is drawn unless
                                // mode is 4. Then `segmentCount` 8 px pieces start at y+9 (`seg <<
                                // 3` is `seg * 8`), and a base piece ends at the platform's bottom
                                // edge.
                                if (platform.kind == 8) {
                                    if (platform.mode != 4) {
                                        platform.game.renderer.drawImage(platform.game.tileImages[2][4], platform.x + 3, platform.y, 0, -platform.game.cameraX, -platform.game.cameraY);
                                    }
                                    for (int seg = 0; seg < platform.segmentCount; seg++) {
                                        platform.game.renderer.drawImage(platform.game.tileImages[2][3], platform.x + 6, platform.y + 9 + (seg << 3), 0, -platform.game.cameraX, -platform.game.cameraY);
                                    }
                                    platform.game.renderer.drawImage(platform.game.tileImages[2][2], platform.x, platform.y + platform.height - 8, 0, -platform.game.cameraX, -platform.game.cameraY);
                                } else if (platform.kind == 9) {
                                    if (platform.mode != 4) {
                                        platform.game.renderer.drawImage(platform.game.tileImages[2][7], platform.x, platform.y + 3, 0, -platform.game.cameraX, -platform.game.cameraY);
                                        platform.game.renderer.drawImage(platform.game.tileImages[2][5], platform.x + platform.width - 8, platform.y, 0, -platform.game.cameraX, -platform.game.cameraY);
                                    } else {
                                        platform.game.renderer.drawImage(platform.game.tileImages[2][5], platform.x, platform.y, 0, -platform.game.cameraX, -platform.game.cameraY);
                                    }
                                    for (int seg = 0; seg < platform.segmentCount; seg++) {
                                        platform.game.renderer.drawImage(platform.game.tileImages[2][6], platform.x + 9 + (seg << 3), platform.y + 6, 0, -platform.game.cameraX, -platform.game.cameraY);
                                    }
                                } else {
                                    platform.game.renderer.drawImage(platform.game.tileImages[2][platform.imageIndex], platform.x, platform.y, 0, -platform.game.cameraX, -platform.game.cameraY);
                                }
                            } else if (platform.kind == 9) {
                                if (platform.mode != 4) {
                                    platform.game.renderer.drawImageScaled(platform.game.tileImages[2][5], platform.x, platform.y, 0, 2, -platform.game.cameraX, -platform.game.cameraY);
                                    platform.game.renderer.drawImageScaled(platform.game.tileImages[2][7], platform.x + platform.width - 9, platform.y + 3, 0, 2, -platform.game.cameraX, -platform.game.cameraY);
                                } else {
                                    platform.game.renderer.drawImageScaled(platform.game.tileImages[2][5], platform.x, platform.y, 0, 2, -platform.game.cameraX, -platform.game.cameraY);
                                }
                                for (int seg = 0; seg < platform.segmentCount; seg++) {
                                    platform.game.renderer.drawImage(platform.game.tileImages[2][6], platform.x + 8 + (seg << 3), platform.y + 6, 0, -platform.game.cameraX, -platform.game.cameraY);
                                }
                            } else {
                                // Other flipped platforms are drawn as one image with the flip
                                // code's transform.
                                platform.game.renderer.drawImageScaled(platform.game.tileImages[2][platform.imageIndex], platform.x, platform.y, 0, platform.game.flipModes[platform.flip], -platform.game.cameraX, -platform.game.cameraY);
                            }
                        } else if (platform.game.gameState == 13) {
                            // `frame / 2` holds each boss pose for two frames, e.g. frames 4 and 5
                            // both show pose 2.
                            for (int part = 0; part < platform.game.bossFrames[platform.kind - 11][platform.frame / 2].length; part++) {
                                platform.game.loadBox(platform.game.bossBoxes[platform.kind - 11], platform.game.bossFrames[platform.kind - 11][platform.frame / 2][part][0]);
                                platform.game.setFacing(1, platform.game.bossFrames[platform.kind - 11][platform.frame / 2][part][3]);
                                platform.game.renderer.drawSpriteFrame(platform.game.tileImages[2][platform.imageIndex], platform.game.clipX, platform.game.clipY, platform.game.boxW, platform.game.boxH,
                                        platform.x + platform.game.bossFrames[platform.kind - 11][platform.frame / 2][part][1],
                                        platform.y + platform.game.frameOffsetsY[platform.imageIndex] + platform.game.bossFrames[platform.kind - 11][platform.frame / 2][part][2], 0,
                                        platform.game.ambientLight, -platform.game.cameraX, -platform.game.cameraY);
                            }
                            // Kind 11 gets an extra image drawn at x+48, with 33 as the fourth
                            // argument.
                            if (platform.kind == 11) {
                                platform.game.renderer.drawImage(platform.game.tileImages[2][10], platform.x + 48, platform.y, 33, -platform.game.cameraX, -platform.game.cameraY);
                            }
                            // The marked boss is kind `markedTarget + 10`, e.g. `markedTarget` 1
                            // marks kind 11. Its marker is centred above the body, and
                            // `segmentCount` selects the group of nine marker images.
                            if (platform.game.markedTarget > 0 && platform.kind == platform.game.markedTarget + 10) {
                                platform.game.renderer.drawImage(platform.game.markerImages[4 + platform.segmentCount * 9], platform.x + platform.width / 2 - 8, platform.y - 16, 0, -platform.game.cameraX, -platform.game.cameraY);
                            }
                        }
                    }
                }
            }

            // The target marker is drawn one tile left of `markerX` at the fixed y of 12 tiles
            // (192 px), using the image group chosen by `flags[14]`.
            if (targetMarkerVisible) {
                renderer.drawImage(markerImages[4 + flags[14] * 9], markerX - tileSize, 12 * tileSize, 36, -cameraX, -cameraY);
            }

            if (!blocked) {
                // Map object rows are `{type, x, y, …, flip code at [5]}`, treated as 32×32 boxes
                // for visibility. Null rows are skipped.
                for (int i = 0; i < mapObjects.length; i++) {
                    if (null != mapObjects[i] && mapObjects[i][1] <= cameraX + 320 && mapObjects[i][1] + 32 >= cameraX
                            && mapObjects[i][2] <= cameraY + 240 && mapObjects[i][2] + 32 >= cameraY) {
                        // Types 44 to 51 pick image `type - 44` within the group of nine chosen by
                        // `flags[14]`, e.g. type 46 with `flags[14]` 1 uses image 11.
                        if (mapObjects[i][0] >= 44 && mapObjects[i][0] <= 51) {
                            renderer.drawImage(markerImages[mapObjects[i][0] - 44 + flags[14] * 9], mapObjects[i][1], mapObjects[i][2] - 1, 36, -cameraX, -cameraY);
                        } else if (mapObjects[i][0] >= 52) {
                            if (sceneId < 2) {
                                if (mapObjects[i][0] == 52) {
                                    renderer.drawImage(markerImages[8 + flags[14] * 9], mapObjects[i][1], mapObjects[i][2] - 1, 36, -cameraX, -cameraY);
                                } else {
                                    renderer.drawImageScaled(markerImages[mapObjects[i][0] - 34], mapObjects[i][1], mapObjects[i][2], 36, flipModes[mapObjects[i][5]], -cameraX, -cameraY);
                                }
                            } else {
                                renderer.drawImageScaled(markerImages[mapObjects[i][0] - 34], mapObjects[i][1], mapObjects[i][2], 36, flipModes[mapObjects[i][5]], -cameraX, -cameraY);
                            }
                        }
                    }
                }
            }

            // Type 43 objects show a marker 64 px above them, only while both `markersEnabled` and
            // `markersVisible` are set.
            if (markersEnabled) {
                for (int i = 0; i < mapObjects.length; i++) {
                    if (null != mapObjects[i] && mapObjects[i][1] <= cameraX + 320 && mapObjects[i][1] + 32 >= cameraX
                            && mapObjects[i][2] <= cameraY + 240 && mapObjects[i][2] + 32 >= cameraY && mapObjects[i][0] == 43
                            && markersVisible) {
                        renderer.drawImage(markerImages[4 + flags[14] * 9], mapObjects[i][1] + 8, mapObjects[i][2] - 64, 36, -cameraX, -cameraY);
                    }
                }
            }

            // While blocking, the player is drawn here, behind actors and objects, instead of
            // after them.
            if (isBlocking) {
                drawPlayer();
            }

            if (actors != null) {
                for (int i = 0; i <= actors.length - 1; i++) {
                    if (actors[i].actorType != -1) {
                        drawActor(i);
                    }
                }
            }

            // In scene 11, `setFlag(0)` is applied between the actors and the objects while the
            // first scene variable is between 1 and 11.
            if (gameState == 3 && musicPlayer.scene == 11 && musicPlayer.sceneVars[0] > 0 && musicPlayer.sceneVars[0] < 12) {
                renderer.setFlag(0);
            }

            drawObjects();
            if (drawMode != 1 && !isBlocking) {
                drawPlayer();
            }

            // Foreground spawns share the row layout, but are positioned at their y with 36 as the
            // fourth argument rather than subtracting the height. Negative types are not filtered
            // out here.
            if (levelLoader.foregroundSpawns != null) {
                for (int i = 0; i < levelLoader.foregroundSpawns.length; i++) {
                    levelLoader.pendingCount = levelLoader.foregroundSpawns[i][0];
                    levelLoader.levelIndex = levelLoader.foregroundSpawns[i][1];
                    levelLoader.spawnIndex = levelLoader.foregroundSpawns[i][2];
                    levelLoader.tileIndex = levelLoader.foregroundSpawns[i][3];
                    if (levelLoader.levelIndex <= levelLoader.game.cameraX + 320 && levelLoader.levelIndex + levelLoader.game.angleTable[levelLoader.pendingCount] >= levelLoader.game.cameraX
                            && levelLoader.spawnIndex > levelLoader.game.cameraY && levelLoader.spawnIndex - levelLoader.game.scaleTable[levelLoader.pendingCount] < levelLoader.game.cameraY + 240) {
                        if (levelLoader.tileIndex != 0) {
                            levelLoader.game.renderer.drawImageScaled(levelLoader.game.tileImages[1][levelLoader.pendingCount], levelLoader.levelIndex, levelLoader.spawnIndex, 36, levelLoader.game.flipModes[levelLoader.tileIndex], -levelLoader.game.cameraX, -levelLoader.game.cameraY);
                        } else {
                            levelLoader.game.renderer.drawImage(levelLoader.game.tileImages[1][levelLoader.pendingCount], levelLoader.levelIndex, levelLoader.spawnIndex, 36, -levelLoader.game.cameraX, -levelLoader.game.cameraY);
                        }
                    }
                }
            }

            // Only one timer is shown. Challenge mode takes priority, then timed mode with
            // `timerMode` 1, then scene 24 with a fixed 3600-tick limit. For example, 3600 − 1200
            // elapsed gives a display value of 200.
            if (challengeMode) {
                displayTime = (this.hud.challengeTime - elapsedTime) / 12;
                drawTimer();
                // Result stages 1 and 2 show their image at the screen centre; other stages show
                // none.
                if (resultStage == 1) {
                    renderer.drawImage(resultImage, 160, 120, 33, 0, 0);
                } else if (resultStage == 2) {
                    renderer.drawImage(resultImageAlt, 160, 120, 33, 0, 0);
                }
            } else if (timedMode) {
                if (timerMode == 1) {
                    displayTime = (timeLimit - elapsedTime) / 12;
                    drawTimer();
                }
            } else if (sceneId == 24) {
                displayTime = (3600 - elapsedTime) / 12;
                drawTimer();
            }

            if (particles != null) {
                // Particles are culled horizontally only, with a 40 px margin on the left. On
                // stage type 6 every particle uses scenery image 22 instead of its own image.
                for (int i = 0; i < 15; i++) {
                    if (particles[i].active == 1 && particles[i].x + 40 >= cameraX && particles[i].x <= cameraX + 320) {
                        if (levelLoader.stageType == 6) {
                            renderer.drawImage(tileImages[1][22], particles[i].x, particles[i].y, 0, -cameraX, -cameraY);
                        } else {
                            renderer.drawImage(particleImages[particles[i].imageIndex], particles[i].x, particles[i].y, 0, -cameraX, -cameraY);
                        }
                    }
                }
            }

            if (enemyCount != 0) {
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i].active == 1) {
                        // Kind 7 is a large enemy. Frames 6 and up are single images from
                        // `extraFrameImages`, and lower frames are assembled from `largeFrames`
                        // parts.
                        if (enemies[i].kind == 7) {
                            if (enemies[i].x - 30 <= cameraX + 320 && enemies[i].x + 70 >= cameraX) {
                                if (enemies[i].frame >= 6) {
                                    renderer.drawImage(extraFrameImages[enemies[i].frame - 6], enemies[i].x + 7, enemies[i].y, 0, -cameraX, -cameraY);
                                } else {
                                    for (int part = 0; part < largeFrames[enemies[i].frame].length; part++) {
                                        curTile = largeFrames[enemies[i].frame][part][0];
                                        loadBox(largeBoxes, curTile);
                                        renderer.drawSpriteFrame(largeSheet, clipX, clipY, boxW, boxH,
                                                enemies[i].x + largeFrames[enemies[i].frame][part][1],
                                                enemies[i].y + largeFrames[enemies[i].frame][part][2], 0,
                                                transformModes[largeFrames[enemies[i].frame][part][3]], -cameraX, -cameraY);
                                    }
                                }
                            }
                        } else if (enemies[i].kind == 6) {
                            if (enemies[i].x - 20 <= cameraX + 320 && enemies[i].x + 44 >= cameraX) {
                                if (enemies[i].state < 100) {
                                    renderer.drawImage(itemImages[enemies[i].imageIndex], enemies[i].x, enemies[i].y, 0, -cameraX, -cameraY);
                                } else {
                                    explosionStep = enemies[i].state - 101;
                                    if (enemies[i].state >= 101 && explosionStep <= explosionFrames[2].length - 1) {
                                        renderer.drawImage(itemImages[explosionFrames[2][explosionStep][0] + 4],
                                                enemies[i].x + enemies[i].width / 2 + explosionFrames[2][explosionStep][1],
                                                enemies[i].y + enemies[i].height / 2 + explosionFrames[2][explosionStep][2], 0, -cameraX, -cameraY);
                                    }
                                }
                            }
                        } else if (enemies[i].kind == 4) {
                            if (enemies[i].x - 50 <= cameraX + 320 && enemies[i].x + 50 >= cameraX
                                    && enemies[i].state < 100) {
                                for (int part = 0; part < objectFrames[enemies[i].imageIndex].length; part++) {
                                    curTile = objectFrames[enemies[i].imageIndex][part][0];
                                    loadBox(objectBoxes, curTile);
                                    renderer.drawSpriteFrame(objectSheet, clipX, clipY, boxW, boxH,
                                            enemies[i].x + objectFrames[enemies[i].imageIndex][part][1],
                                            enemies[i].y + objectFrames[enemies[i].imageIndex][part][2], 0,
                                            transformModes[objectFrames[enemies[i].imageIndex][part][3]], -cameraX, -cameraY);
                                }
                            }
                        } else if (enemies[i].boundLeft - 10 <= cameraX + 320 && enemies[i].boundRight + 10 >= cameraX) {
                            if (enemies[i].state < 100) {
                                renderer.drawImageScaled(enemyImages[enemies[i].imageIndex], enemies[i].x, enemies[i].y, 0,
                                        flipModes[enemies[i].frame], -cameraX, -cameraY);
                            } else {
                                switch (enemies[i].kind) {
                                    // Kind 0 plays `explosionFrames[1]` with image offsets shifted
                                    // by 9. For example, state 102 is step 1, which draws
                                    // `enemyImages[10]` at (−26, −26) from the enemy's centre.
                                    case 0:
                                        explosionStep = enemies[i].state - 101;
                                        if (enemies[i].state >= 101 && explosionStep <= explosionFrames[1].length - 1) {
                                            renderer.drawImage(enemyImages[explosionFrames[1][explosionStep][0] + 9],
                                                    enemies[i].x + enemies[i].width / 2 + explosionFrames[1][explosionStep][1],
                                                    enemies[i].y + enemies[i].height / 2 + explosionFrames[1][explosionStep][2], 0,
                                                    -cameraX, -cameraY);
                                        }
                                        break;
                                    case 1:
                                        drawEnemyDefeat(i);
                                        break;
                                    // Kind 2's defeat burst is placed around the player's
                                    // position, not the enemy's, using images offset by 16.
                                    case 2:
                                        explosionStep = enemies[i].state - 101;
                                        if (enemies[i].state >= 101 && explosionStep <= burstFrames.length - 1) {
                                            for (int part = 0; part < burstFrames[explosionStep].length; part++) {
                                                burstTile = burstFrames[explosionStep][part][0];
                                                renderer.drawImageScaled(enemyImages[burstTile + 16],
                                                        player.posX + playerWidth / 2 + burstFrames[explosionStep][part][1],
                                                        player.posY - playerHeight / 2 + burstFrames[explosionStep][part][2], 0,
                                                        transformModes[burstFrames[explosionStep][part][3]], -cameraX, -cameraY);
                                            }
                                        }
                                        break;
                                    case 5:
                                        drawEnemyDefeat(i);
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
            if (effectActive && flags[48] <= keyEntitiesPerLevel[6].length - 1) {
                for (int i = 0; i < effectFrames[keyEntitiesPerLevel[6][flags[48]]].length; i++) {
                    loadBox(effectBoxes, effectFrames[keyEntitiesPerLevel[6][flags[48]]][i][0]);
                    renderer.drawSpriteFrame(effectSheet, clipX, clipY, boxW, boxH,
                            effectOriginX + 3 + effectFrames[keyEntitiesPerLevel[6][flags[48]]][i][1],
                            effectOriginY + 8 + effectFrames[keyEntitiesPerLevel[6][flags[48]]][i][2], 0, 0, -cameraX, -cameraY);
                }
            }

            if (actors != null) {
                for (int i = 0; i <= actors.length - 1; i++) {
                    // Actor effect slots hold the x at 9, the y at 8, the current step at 10 (−1
                    // when idle) and the effect type at 11.
                    if (actors[i].effectSlots[10] >= 0) {
                        effectType = actors[i].effectSlots[11];
                        effectFrame = actors[i].effectSlots[10];
                        for (int part = 0; part < effectFrames[keyEntitiesPerLevel[effectType][effectFrame]].length; part++) {
                            loadBox(effectBoxes, effectFrames[keyEntitiesPerLevel[effectType][effectFrame]][part][0]);
                            // Facing 1 places parts from half the type's width left of x.
                            // Otherwise parts are mirrored with transform 2 around half the width
                            // right of x. For example, type 0 (width 14) shifts by 7 px either
                            // way.
                            if (actors[i].facing == 1) {
                                renderer.drawSpriteFrame(effectSheet, clipX, clipY, boxW, boxH,
                                        actors[i].effectSlots[9] - expPerEnemy[effectType] / 2
                                        + effectFrames[keyEntitiesPerLevel[effectType][effectFrame]][part][1],
                                        actors[i].effectSlots[8] + effectFrames[keyEntitiesPerLevel[effectType][effectFrame]][part][2], 0, 0, -cameraX,
                                        -cameraY);
                            } else {
                                renderer.drawSpriteFrame(effectSheet, clipX, clipY, boxW, boxH,
                                        actors[i].effectSlots[9] + expPerEnemy[effectType] / 2
                                        - (boxW + effectFrames[keyEntitiesPerLevel[effectType][effectFrame]][part][1]),
                                        actors[i].effectSlots[8] + effectFrames[keyEntitiesPerLevel[effectType][effectFrame]][part][2], 0, 2, -cameraX,
                                        -cameraY);
                            }
                        }
                        // Advances one step per frame and returns to idle after the last one, e.g.
                        // a three-entry row plays steps 0, 1, 2, then becomes −1.
                        actors[i].effectSlots[10]++;
                        if (actors[i].effectSlots[10] > keyEntitiesPerLevel[effectType].length - 1) {
                            actors[i].effectSlots[10] = -1;
                        }
                    }
                }
            }

            // The foreground layer is left out in the scripted-scene state.
            if (gameState != 3) {
                drawForeground();
            }

            if (hud.numberPopups != null) {
                for (int i = 0; i < hud.numberPopups.length; i++) {
                    if (null != hud.numberPopups[i]) {
                        hud.popupValue = hud.numberPopups[i][0];
                        // The digit count follows the value: 999 draws 3 digits, 1000 draws 4, and
                        // 10000 or more draws 5.
                        if (hud.popupValue < 1000) {
                            hud.drawNumber(hud.popupValue, 3, hud.numberPopups[i][1], hud.numberPopups[i][2], i);
                        } else if (hud.popupValue < 10000) {
                            hud.drawNumber(hud.popupValue, 4, hud.numberPopups[i][1], hud.numberPopups[i][2], i);
                        } else {
                            hud.drawNumber(hud.popupValue, 5, hud.numberPopups[i][1], hud.numberPopups[i][2], i);
                        }
                    }
                }
            }
            hud.drawStatus();
            this.hud.drawExtras();

            // In state 13, `bannerText` is shown while `flags[7]` is positive, followed by the
            // boss status.
            if (gameState == 13) {
                if (flags[7] > 0) {
                    renderer.drawString(16777215, bannerText, 0, 100, 0);
                }
                drawBossStatus();
            }

            // scrolling ticker text
            if (hud.tickerState == 0 && hud.game.sceneId == 12) {
                // The ticker enters from x 320 and moves 4 px left per frame. After 156 frames the
                // offset exceeds 620, so it resets, clears `tickerActive` and sets `tickerState`
                // to 1, which stops it until that state is set back to 0.
                hud.game.renderer.drawString(16777215, hud.tickerText, 320 - hud.tickerOffset, 72, 0);
                hud.tickerOffset += 4;
                if (hud.tickerOffset > 620) {
                    hud.tickerOffset = 0;
                    hud.game.tickerActive = false;
                    hud.tickerState = 1;
                }
            }

            if (gameState == 3 && (musicPlayer.scene == 0 || musicPlayer.scene == 10) && musicPlayer.sceneVars[0] >= 100) {
                renderer.setFlag(0);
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
            if (gameState == 3) {
                musicPlayer.render();
                if (musicPlayer.scene == 5) {
                    drawControls();
                }
            } else {
                drawControls();
            }

            // The message box and overlay are drawn every frame; the fade applies only when not
            // blocked.
            renderer.drawMessage(messageLines, messageX, messageY);
            renderer.drawOverlay(overlayMode);
            if (fadeEnabled && !blocked) {
                renderer.fade(0);
            }

            // Draws eight vertical strips starting every 40 px, each `flags[25] * 2` wide. For
            // example, `flags[25]` 20 makes them 40 px wide, covering the whole screen.
            if (flags[50] == 1 && (curtainActive || gameState == 3 || challengeMode && resultStage >= 4)) {
                for (int i = 0; i < 8; i++) {
                    renderer.fillRect(0, i * 40, 0, flags[25] << 1, 240);
                }
                // In scene 16, step 1 with variable 3 equal to 17 switches to layer 3. It blacks
                // out the top 103 px and bottom 28 px, shows `cutsceneImage` and a line of text at
                // the bottom. Any variable-3 value other than 16 instead centres a different line
                // on screen.
                if (gameState == 3 && musicPlayer.scene == 16) {
                    if (musicPlayer.sceneVars[0] == 1) {
                        if (musicPlayer.sceneVars[3] == 17) {
                            renderer.setLayer(3);
                            renderer.fillRect(0, 0, 0, 320, 103);
                            renderer.drawImage(cutsceneImage, 35, 0, 0, 0, 0);
                            renderer.fillRect(0, 0, 212, 320, 28);
                            renderer.drawString(16777215, "0\u952e\u8df3\u8fc7", 160, 216, 17);
                        } else if (musicPlayer.sceneVars[3] != 16) {
                            renderer.drawString(12513006, "\u4e00\u591c\u8fc7\u540e", 160, 120, 33);
                        }
                    } else if (musicPlayer.sceneVars[0] == 2 && musicPlayer.sceneVars[3] == 16 && fadeEnabled) {
                        renderer.fade(0);
                    }
                }
            }

            // Each counter widens one border by 20 px per unit (the right bar by 30 px per unit);
            // e.g. `counters[1]` 3 gives a 60 px strip across the top from x 20.
            if (bordersClosing) {
                renderer.fillRect(0, 320 - counters[0] * 20, 20, counters[0] * 30, 220);
                renderer.fillRect(0, 20, 0, 300, counters[1] * 20);
                renderer.fillRect(0, 0, 0, counters[2] * 20, 220);
                renderer.fillRect(0, 0, 240 - counters[3] * 20, 320, counters[3] * 20);
            }
        }
    }
}
