/*
 * Drives the player side of a tile-based side-scroller: it loads stage resources step by step,
 * keeps the player's body, attack and block boxes in world coordinates, and pushes the player out
 * of solid tiles. loadStage runs one loading step per call, keyed by flags[0]. When the steps are
 * done it resets the flags and switches gameState to 4. updateHitbox fills the box fields from the
 * player's position and the frame tables loaded in step 5. movePlayer, resetState and the enemy
 * overlap tests then read those fields, so the boxes must be refreshed after every position or
 * frame change before any of them are used.
 */
import javax.microedition.lcdui.Image;

public final class GameState {


    // === Methods ===

    private boolean collidesWithEnemy(int enemyIndex) {
        // Horizontal edges are tested strictly and vertical edges inclusively, so with enemy.left
        // equal to self.right there is no overlap, while with enemy.top equal to self.bottom there
        // is one.
        boolean overlaps;
        Effect enemy = projectiles[enemyIndex];
        Effect self = player;
        if (enemy.left < self.right
                && enemy.right > self.left
                && enemy.top <= self.bottom
                && enemy.bottom >= self.top) {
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
     * touching edges do not count. Vertically it compares the band top attackLeft (prevY - 45)
     * with the enemy top, and the player top with the enemy bottom. The first argument is used as
     * an index into enemies.
     */
    private boolean isHitByEnemy(int enemyType, int attackDir) {
        if ((player.left + 1) <= projectiles[enemyType].right
                && (player.right - 1) >= projectiles[enemyType].left
                && attackLeft >= projectiles[enemyType].top
                && player.top < projectiles[enemyType].bottom) {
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
        int facing = player.facingLeft;
        bodyOffsetTop = 6;
        bossId = 4;
        killStreak = actorWidths[0];

        // body box: frame inset by the body offsets, 47px tall above the feet
        player.left = player.posX + bodyOffsetTop;
        player.right = player.posX + killStreak - bossId;
        player.top = player.posY - 47;
        hitStreak = 47;
        player.bottom = player.posY;

        // attackFrames and isAttackFrames are both created in loadStage step 5 with only type 0
        // filled, so before that step only the body box is updated, and a player actorType other
        // than 0 would index an empty slot.
        if (null != attackFrames) {
            if (player.facingLeft == 1) {
                // frame data used as is
                if (attackFrames[player.actorType][player.currentFrame].length >= 4) {
                    attackX1 = player.posX + attackFrames[player.actorType][player.currentFrame][0];
                    attackX2 = player.posX + attackFrames[player.actorType][player.currentFrame][2];
                    attackY1 = player.posY + attackFrames[player.actorType][player.currentFrame][3];
                    attackY2 = player.posY + attackFrames[player.actorType][player.currentFrame][1];
                    deltaX = 4;
                } else {
                    deltaX = 1;
                }
                if (isAttackFrames[player.actorType][player.currentFrame].length >= 4) {
                    rebirthCount = player.posX + isAttackFrames[player.actorType][player.currentFrame][0];
                    rebirthBonus = player.posX + isAttackFrames[player.actorType][player.currentFrame][2];
                    moneyCount = player.posY + isAttackFrames[player.actorType][player.currentFrame][3];
                    actionRow = player.posY + isAttackFrames[player.actorType][player.currentFrame][1];
                    deltaY = 4;
                } else {
                    deltaY = 1;
                }
            } else {
                // x coordinates mirrored within the frame width
                if (attackFrames[player.actorType][player.currentFrame].length >= 4) {
                    // Mirrors inside the frame width, swapping the x indices so that x1 stays at
                    // or left of x2. Example: width 24 with stored x values 2 and 10 gives offsets
                    // 14 and 22 from posX.
                    attackX1 = player.posX + killStreak - attackFrames[player.actorType][player.currentFrame][2];
                    attackX2 = player.posX + killStreak - attackFrames[player.actorType][player.currentFrame][0];
                    attackY1 = player.posY + attackFrames[player.actorType][player.currentFrame][3];
                    attackY2 = player.posY + attackFrames[player.actorType][player.currentFrame][1];
                    deltaX = 4;
                } else {
                    deltaX = 1;
                }
                if (isAttackFrames[player.actorType][player.currentFrame].length >= 4) {
                    rebirthCount = player.posX + killStreak - isAttackFrames[player.actorType][player.currentFrame][2];
                    rebirthBonus = player.posX + killStreak - isAttackFrames[player.actorType][player.currentFrame][0];
                    moneyCount = player.posY + isAttackFrames[player.actorType][player.currentFrame][3];
                    actionRow = player.posY + isAttackFrames[player.actorType][player.currentFrame][1];
                    deltaY = 4;
                } else {
                    deltaY = 1;
                }
            }
        }
    }

    private void updateAttackRange() {
        // Example: prevY 200 gives the band 155..200; movePlayer scans rows 155/16 = 9 through
        // 199/16 = 12.
        attackLeft = enemyCount - 45;
        attackRight = enemyCount;
    }

    private void resetState() {
        // Cleared on every call, before any state check.
        flags[2] = 0;

        // For player states 24 and 25 with guarding set, activateShield(2) is called and animation
        // frame 6 is started, before guarding is cleared below.
        if (player.state >= 24 && player.state <= 25) {
            if (this.isBusy) {
                activateShield(2);
                this.isBusy = false;
                player.frameIndex = 6;
                player.updateAnimation(0);
            }
        }

        // reset single action flags
        stageCleared = false;
        jumpBoost = false;
        isBusy = false;

        // lastKeyPressed is compared with both step counters, so each flag is released only when
        // its counter matches.
        if (mode == lastKeyPressed) {
            menuOpen = false;
        }

        if (actionStep == lastKeyPressed) {
            dialogShown = false;
            actionStep = 0;
        }

        // Any state below 15 other than 4 and 5 is forced to state 8 with a restarted animation
        // and camera offsets 2 and 0; states 4, 5 and those of 15 or more keep running.
        if (player.state != 5 && player.state != 4 && player.state < 15) {
            player.state = 8;
            player.updateAnimation(0);
            cameraX2 = 2;
            cameraY2 = 0;
        }

        // The state or frame may have changed above, so the boxes are rebuilt to match the new
        // frame.
        updateHitbox();
    }

    /**
     * In gameState 13 it first clamps posX to [minX, maxX - width - 3], then, with drawMode 0 and
     * a loaded map, finds a solid tile at the body's right or left edge and snaps posX so that the
     * body sits just outside that tile.
     */
    public final void movePlayer() {
        // movement is blocked while dialogOpen is set, unless autoMode is on
        if ((!this.paused) || (this.xSelected)) {

            if (stageNumber == 13) {

                // ===== X BOUNDARY CLAMPING =====
                if (player.posX < aimY) {
                    // Example: maxX 320 and width 24 cap posX at 293. The width is whatever
                    // killStreak held after the last updateHitbox call.
                    player.posX = aimY;
                } else if (player.posX + killStreak + 3 > levelComplete) {
                    player.posX = levelComplete - killStreak - 3;
                }

                // Both early returns happen after the clamp, so the horizontal limits always apply
                // in gameState 13.
                if (menuOffset != 0) return;
                if (portalTable == null) return;

                // The clamp may have moved posX, so the edges used by the scan are refreshed
                // first.
                updateHitbox();

                // ===== WALL COLLISION =====
                // Only check if feet are within map row range
                if (player.bottom / tileSize < 0 || player.bottom / tileSize >= enemyAlive) return;

                // Cleared on each call so a wall found earlier has no effect on this one.
                moveMode = 0;
                CollisionCheck: {
                    // Iterate rows from actor top to feet
                    for (int row = player.top / tileSize; row <= (player.bottom - 1) / tileSize; row++) {
                        if (row < 0 || row >= enemyAlive) continue;

                        // RIGHT WALL: check tile at right edge column
                        if (portalTable[player.right / tileSize][row] > dataCount) {
                            updateAttackRange();
                            // confirm over the rows from attackLeft to attackRight in that column
                            for (int j = attackLeft / tileSize; j <= (attackRight - 1) / tileSize; j++) {
                                if (j >= 0 && j < enemyAlive && portalTable[player.right / tileSize][j] > dataCount) {
                                    moveMode = 1; // right wall confirmed
                                    break CollisionCheck;
                                }
                            }
                        }

                        // LEFT WALL: check tile at left edge column
                        else if (portalTable[player.left / tileSize][row] > dataCount) {
                            updateAttackRange();
                            for (int j = attackLeft / tileSize; j <= (attackRight - 1) / tileSize; j++) {
                                if (j >= 0 && j < enemyAlive && portalTable[player.left / tileSize][j] > dataCount) {
                                    moveMode = 2; // left wall confirmed
                                    break CollisionCheck;
                                }
                            }
                        }
                    }
                    // no collision → moveMode remains 0
                } // end CollisionCheck

                // ===== APPLY COLLISION RESPONSE =====
                // The body edge snaps to the tile boundary,
                // accounting for the body insets.
                if (moveMode == 1) { // right wall
                    // Example: right 130 lies in the tile that starts at 128, so posX = 128 - 24 -
                    // 1 + 4 = 107 and the new right edge is 127, one pixel short of the tile.
                    player.posX = (player.right / tileSize * tileSize)
                            - killStreak
                            - 1
                            + bossId;
                    updateHitbox();
                } else if (moveMode == 2) { // left wall
                    // Example: left 40 lies in the tile 32..47, so posX = 32 + 16 - 6 = 42 and the
                    // new left edge is 48, the first pixel past that tile.
                    player.posX = (player.left / tileSize * tileSize)
                            + tileSize
                            - bodyOffsetTop;
                    updateHitbox();
                }

            }
        }
    }

    /**
     * With phase 0, each call performs the single loading step named by flags[0] and then advances
     * it, so nine calls walk steps 1 to 9. When the counter reaches 10, or immediately for a
     * non-zero phase, the finishing block runs. The renderer is hidden on every call.
     */
    public final void loadStage(int phase) {
        renderer.hide();

        if (phase == 0) {

            if (flags[0] == 1) {
                // Step 1 only unloads the previous level.
                loader.unloadLevel();

            } else if (flags[0] == 2) {
                // ---- flag=2: load bian-map images ----
                if (stageNumber == 22) {
                    // Step 2 loads eleven images and records each one's size for later lookups.
                    tileImages[2] = new Image[11];
                    loader.loadImageArray(tileImages[2], "/bianMap");
                    flipModes = new int[tileImages[2].length];
                    dirMap = new int[tileImages[2].length];
                    int i = 0;
                    while (i < tileImages[2].length) {
                        flipModes[i] = tileImages[2][i].getWidth();
                        dirMap[i] = tileImages[2][i].getHeight();
                        i++;
                    }
                    // override slots 8 and 9 with fixed dimensions
                    flipModes[8] = 96;
                    dirMap[8] = 90;
                    flipModes[9] = 70;
                    dirMap[9] = 66;
                    effectData = new ShortArrayReader(getClass().getResourceAsStream("/sj.txt")).readShortArray3();
                }

            } else if (flags[0] == 3) {
                // ---- flag=3: load combat action data ----
                if (stageNumber == 22) {
                    // The null guards let this step run again without reloading data that is
                    // already present.
                    if (effectSprites == null) {
                        effectSprites = new Image[51];
                        loader.loadImageArray(effectSprites, "/wz");
                    }
                    if (moveFrames == null) {
                        moveFrames = new ShortArrayReader(getClass().getResourceAsStream("/action.txt")).readShortArray3();
                        hurtFrames = new ShortArrayReader(getClass().getResourceAsStream("/actionEnd.txt")).readShortArray3();
                        acData = new ShortArrayReader(getClass().getResourceAsStream("/ac.txt")).readShortArray2(0);
                        attackMoveData = new ShortArrayReader(getClass().getResourceAsStream("/attackMove.txt")).readShortArray2(0);
                        hudTiles = new ShortArrayReader(getClass().getResourceAsStream("/tattack.txt")).readShortArray2(0);
                        feiData = new ShortArrayReader(getClass().getResourceAsStream("/fei.txt")).readShortArray2(0);
                    }
                }

            } else if (flags[0] == 5) {
                if (stageNumber == 22) {
                    // This local shadows the field, and the tables below are written through its
                    // game reference rather than through this object.
                    LevelLoader levelLoader = this.loader;

                    if (null == levelLoader.game.actorFrames) {
                        // Each table has 38 actor-type slots, but this step only fills slot 0.
                        levelLoader.game.actorFrames = new short[38][][][];
                    }
                    if (null == levelLoader.game.bianMapData) {
                        levelLoader.game.bianMapData = new short[38][][];
                        levelLoader.game.bianMapData[0] = new ShortArrayReader(levelLoader.getClass().getResourceAsStream("/rwclick0.txt")).readShortArray2(0);
                    }
                    if (null == levelLoader.game.edgeTiles) {
                        levelLoader.game.edgeTiles = new ShortArrayReader(levelLoader.getClass().getResourceAsStream("/txclick.txt")).readShortArray2(0);
                    }
                    if (null == levelLoader.game.effectFrames) {
                        levelLoader.game.effectFrames = new ShortArrayReader(levelLoader.getClass().getResourceAsStream("/tx.txt")).readShortArray3();
                    }
                    if (null == levelLoader.game.attackFrames) {
                        levelLoader.game.attackFrames = new short[38][][];
                        levelLoader.game.attackFrames[0] = new ShortArrayReader(levelLoader.getClass().getResourceAsStream("/attack0.txt")).readShortArray2(0);
                    }
                    if (null == levelLoader.game.isAttackFrames) {
                        levelLoader.game.isAttackFrames = new short[38][][];
                        levelLoader.game.isAttackFrames[0] = new ShortArrayReader(levelLoader.getClass().getResourceAsStream("/isattack0.txt")).readShortArray2(0);
                    }
                    if (null == story.eventRows) {
                        story.eventRows = new ShortArrayReader(getClass().getResourceAsStream("/rwMission.txt")).readShortArray2(0);
                    }
                    // These six tables are re-read every time step 5 runs, unlike the guarded ones
                    // above.
                    pathGrid = new ShortArrayReader(getClass().getResourceAsStream("/wqShu.txt")).readShortArray3();
                    cutsceneA = new ShortArrayReader(getClass().getResourceAsStream("/eList.txt")).readShortArray4();
                    bListData = new ShortArrayReader(getClass().getResourceAsStream("/bList.txt")).readShortArray4();
                    actionTable = new ShortArrayReader(getClass().getResourceAsStream("/boxList.txt")).readShortArray3();
                    animTable2 = new ShortArrayReader(getClass().getResourceAsStream("/btxclick.txt")).readShortArray2(0);
                    btxData = new ShortArrayReader(getClass().getResourceAsStream("/btx.txt")).readShortArray3();
                }

            } else if (flags[0] == 6) {
                if (stageNumber == 22) {
                    if (boxesA == null) {
                        boxesA = new ShortArrayReader(getClass().getResourceAsStream("/guang.txt")).readShortArray2(0);
                        bgTiles = new ShortArrayReader(getClass().getResourceAsStream("/guang1.txt")).readShortArray2(0);
                    }
                    if (boxesC == null) {
                        boxesC = new ShortArrayReader(getClass().getResourceAsStream("/wq.txt")).readShortArray2(0);
                    }
                    if (extraFrames == null) {
                        extraFrames = new ShortArrayReader(getClass().getResourceAsStream("/enemyShu.txt")).readShortArray3();
                        // animTable shares the third entry of enemyData rather than holding its
                        // own copy.
                        tileMap = extraFrames[2];
                        actionData = new ShortArrayReader(getClass().getResourceAsStream("/eAi.txt")).readShortArray3();
                        actionEndData = new ShortArrayReader(getClass().getResourceAsStream("/eAttack2Ai.txt")).readShortArray3();
                    }
                    if (bianMapClick == null) {
                        bianMapClick = new ShortArrayReader(getClass().getResourceAsStream("/bianMapClick.txt")).readShortArray3();
                    }
                    if (animFrames == null) {
                        animFrames = new ShortArrayReader(getClass().getResourceAsStream("/bianMapPos.txt")).readShortArray4();
                    }
                    if (chengjuText == null) {
                        chengjuText = ShortArrayReader.readStringTable("/t/chengju.txt");
                    }
                }

            } else if (flags[0] == 7) {
                // ---- flag=7: load glow images ----
                if (stageNumber == 22 && guangImage == null) {
                    guangImage  = loader.loadImageByName("/guang");
                    guang1Image = loader.loadImageByName("/guang1");
                    backImage   = loader.loadImageByName("/btx");
                }

            } else if (flags[0] == 8) {
                if (stageNumber == 22) {
                    // The talk table is replaced on every pass through step 8.
                    textTable = null;
                    textTable = ShortArrayReader.readStringTable("/t/15talk.txt");
                    if (digitImages == null) {
                        digitImages = new Image[10];
                        loader.loadImageArray(digitImages, "/number1");
                        armImages = new Image[10];
                        loader.loadImageArray(armImages, "/number2");
                        digitImages2 = new Image[11];
                        loader.loadImageArray(digitImages2, "/number3");
                        fontSprites = new Image[11];
                        loader.loadImageArray(fontSprites, "/number4");
                    }
                    if (bossSprites == null) {
                        bossSprites = new Image[18];
                        loader.loadImageArray(bossSprites, "/wqName");
                    }
                    // These four loads have no null guard, so they repeat on every pass through
                    // step 8.
                    clampLives = loader.loadImageByName("/wqtx");
                    frameOffsets = new ShortArrayReader(getClass().getResourceAsStream("/wqtxClick.txt")).readShortArray2(0);
                    enemyFrames = new ShortArrayReader(getClass().getResourceAsStream("/wqtx.txt")).readShortArray3();
                    duanzaoData = new ShortArrayReader(getClass().getResourceAsStream("/duanzaoDH.txt")).readShortArray3();
                }

            } else if (flags[0] == 9) {
                // ---- flag=9: load fm images and data ----
                if (fmImages == null) {
                    // Unlike the other steps, step 9 does not depend on gameState 22; outside it,
                    // rendering is resumed before the images load.
                    if (stageNumber != 22) renderer.resume();
                    fmImages = new Image[11];
                    loader.loadImageArray(fmImages, "/fm");
                    fmData = new ShortArrayReader(getClass().getResourceAsStream("/fm.txt")).readShortArray3();
                    collisionMap = new ShortArrayReader(getClass().getResourceAsStream("/fmclick.txt")).readShortArray2(0);
                    pathTiles = new ShortArrayReader(getClass().getResourceAsStream("/fmAction.txt")).readShortArray2(0);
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
                // A phase of 0 leaves frameRate unchanged.
                selectedItem = phase;
            }
            flags[32] = 0;
            flags[0] = 0;
            flags[31] = 0;
            // flags[1] records whether gameMode is zero (0) or not (1).
            if (musicDelay == 0) {
                flags[1] = 0;
            } else {
                flags[1] = 1;
            }
            stageNumber = 4;
            cameraX = 0;
            cameraY = 0;

            // main menu items
            hintTexts = null;
            // A new array of seven menu labels is built every time loading finishes.
            hintTexts = new String[]{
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

}
