/*
 * Holds the play state of a scrolling level and advances its projectiles and item drops one tick
 * at a time. updateProjectile branches on projectile type. Most types animate, move, and are
 * parked at y = 10000 once they leave the camera view or the arena. The explosion, impact and
 * slash types instead build a hit rectangle from per-frame hitbox tables and pass it to
 * checkProjectileHit. spawnDrops rolls a category and then an item id into the shared dropId
 * field, and createDrop stores that id in a free slot of drops; updateDrops later makes each drop
 * fall, be collected, expire, or, for trigger types 41 and 42, start an arena event.
 */
import javax.microedition.lcdui.Image;

public final class GameState {
    /**
     * Pixel coordinates become tile indices by integer division by this value, and multiplying
     * back snaps a position to a tile edge.
     */
    int tileSize = 16;
    private String[][] texts;
    int mode;
    int subMode;
    int timer;
    public String title;
    public int stage;
    int offsetX = 0;
    int offsetY = 0;
    int cursor;
    int selection;
    int menuIndex;
    int menuOffset;
    int tick;
    int delay;
    int flashTimer;
    int blinkTimer;
    Image[][] spriteSets = new Image[3][];
    private Image backgroundImage;
    private Image overlayImage;
    /**
     * Each row gives {left, top, right, bottom} offsets from the projectile's x and y. A row of
     * length 1 marks a frame with no hitbox. Rows are chosen through slashFrames, whose values
     * reach 7, so at least eight rows are needed.
     */
    short[][] slashHitboxes;
    /**
     * For type 7, the projectile's frame counter indexes this table, and the value read selects
     * the slashHitboxes row for that tick.
     */
    private short[] slashFrames = {6, 7, 6, 7, 0, 1, 1, 2, 2, 3, 3, 4, 5};
    public Image[] icons;
    /**
     * Entry 3 is set to 10 whenever an arena event starts in updateDrops.
     */
    public int[] flags = new int[70];
    /**
     * Rows use the same {left, top, right, bottom} offset layout as slashHitboxes. They are
     * indexed by values from explosionFrames, which reach 8, so nine rows are needed.
     */
    short[][] explosionHitboxes;
    public int sceneId;
    public Actor player;
    int maxMp = 100;
    int mp = 100;
    int maxHp = 100;
    int lives;
    int gold;
    /**
     * Scratch hit rectangle, written just before each checkProjectileHit call. The "no hitbox"
     * case stores left = right = 0 and top = bottom = 10000.
     */
    private int hitLeft;
    private int hitRight;
    private int hitTop;
    private int hitBottom;
    /**
     * checkProjectileHit passes this to showDamage as it stands after damagePlayer has returned.
     */
    int damageAmount;
    /**
     * Set in updateDrops when a trigger fires: 2 for trigger type 42, 1 for a type 41 trigger
     * whose parameter is a multiple of 100, and 0 otherwise.
     */
    int eventKind;
    private int eventParam;
    int eventY;
    int eventCounter;
    int eventTimer;
    /**
     * Chosen when a type 41 trigger's parameter is a multiple of 100, at index parameter / 100 -
     * 2. For example, 200 gives 300 and 400 gives 900, so only 200, 300 and 400 fall inside the
     * table.
     */
    private int[] eventValues = {300, 600, 900};
    /**
     * The last six slots are reserved: a starting event sets their type to -1. Only the slots
     * before them can be culled.
     */
    Actor[] actors;
    /**
     * Shared scratch value. It first holds a random roll, then the id looked up from a table, and
     * createDrop reads it. If no table threshold exceeds the roll, it keeps the roll itself.
     */
    int dropId;
    int cameraX;
    int cameraY;
    /**
     * Horizontal bounds used to clamp drop positions and to cull projectile types 6 and up. A
     * trigger sets them to its own x and x + 320.
     */
    int arenaLeft;
    int arenaRight;
    int mapRows;
    int mapColumns;
    /**
     * Each slot is null or an int[12]: [0] item id, [1] x, [2] y, [3] a counter that starts at 1
     * and removes the drop at 8, [4] age in ticks, [5] fall speed, [6] 0 while uncollected and a
     * short countdown afterwards, [7] level or event parameter, [8] a nonzero value stops falling,
     * [9] kind, and [11] a marker for ids that get a HUD pickup icon.
     */
    int[][] drops;
    private int dropType;
    private int dropCenterX;
    /**
     * Indexed [tier][category][entry]. Each entry is {threshold, item id}, and the first entry
     * whose threshold exceeds the roll supplies the id.
     */
    private short[][][][] dropTables;
    private short[][][][] bossDropTables;
    private short[][][] bonusDropTables;
    /**
     * Rows are {threshold, category}, and the first row with roll < threshold wins. For example, a
     * roll of 6 passes 5 but not 7, so it selects category 1.
     */
    private byte[][] dropCategories = {{5, 0}, {7, 1}, {9, 2}, {10, 3}};
    /**
     * Same layout as dropCategories, with lower thresholds. A roll of 6 here selects category 2.
     */
    private byte[][] bonusDropCategories = {{4, 0}, {6, 1}, {8, 2}, {10, 3}};
    /**
     * Rows are indexed directly by item id, so every collectable id must be below 40. Column 1 is
     * the count, held at 99 at most.
     */
    public int[][] inventory = new int[40][2];
    String[] messages = new String[3];
    /**
     * A message is cleared after its timer reaches 33 updateDrops ticks. The timer is frozen while
     * time is stopped.
     */
    byte[] messageTimers = {0, 0, 0};
    /**
     * Indexed [column][row]. A value of -1 is empty; any value of 0 or more stops a falling drop.
     */
    short[][] tiles;
    /**
     * Step - 1 indexes this table for type 4, so the explosion lasts 21 steps. Sound 2 plays at
     * step 13.
     */
    private int[] explosionFrames = {0, 1, 2, 3, 4, 3, 2, 3, 4, 3, 2, 3, 4, 5, 6, 7, 8, 3, 2, 1, 0};
    /**
     * Offsets are measured from the projectile's centre, not its x and y. Impact states 101 to 104
     * map to rows 0 to 3, and row 3 has no hitbox.
     */
    private short[][] impactHitboxes = {{-12, -14, 12, 11}, {-13, -12, 12, 13}, {-16, -15, 16, 16}, {0}};
    /**
     * While set, drop ageing and message timers pause. Together with bossCleared, it skips
     * updateDrops entirely.
     */
    public boolean timeStopped = false;
    /**
     * While set, most projectile types do not move and checkProjectileHit deals no damage.
     */
    public boolean eventPaused = false;
    public boolean bossCleared = false;
    public boolean dropsDisabled = false;
    public boolean eventActive = false;
    public EventTable eventTable;
    public Hud hud;
    public EventScript eventScript;
    /**
     * Upper bound applied by clampHp and clampMp to hp, maxHp, mp and maxMp.
     */
    int statCap;
    private int impactFrame;
    private int dropCount;
    private int dropCategory;
    private int dropTier;

    /**
     * A projectile is retired by moving it to y = 10000. A state of 100 or more marks a short
     * impact phase that counts up and then resets the state to 0. Types 4, 6 and 7 test damage
     * here through the hit rectangle; the others do not.
     */
    private void updateProjectile(Projectile projectile) {
        switch (projectile.type) {
            case 0:
            case 1:
                if (projectile.state < 100) {
                    if (projectile.type == 0) {
                        projectile.frame++;
                        if (projectile.frame > 2) {
                            projectile.frame = 0;
                        }
                    }
                    // When a type 1 projectile meets the player, it enters the impact phase and is
                    // pushed to at least 5 px beyond the player's right or left edge, depending on
                    // player.direction.
                    if (projectile.type == 1 && hitsPlayer(projectile, 1)) {
                        projectile.state = 100;
                        if (player.direction == 1) {
                            if (projectile.x < player.right + 5) {
                                projectile.x = player.right + 5;
                            }
                        } else if (projectile.x > player.left - 5) {
                            projectile.x = player.left - 5;
                        }
                    } else if (!eventPaused) {
                        moveProjectile(projectile);
                    }
                    // Parked when more than 40 px off screen. Tiles are tested only while both
                    // edge columns lie inside the map and y is positive.
                    if (isOffScreen(projectile, 40)) {
                        projectile.y = 10000;
                    } else if (projectile.left / tileSize >= 0 && projectile.right / tileSize < mapColumns && projectile.y > 0
                            && hitsTiles(projectile, 0)) {
                        if (projectile.state < 100) {
                            projectile.state = 100;
                        }
                        if (projectile.direction == 1) {
                            // Snaps the projectile against the tile it hit. For example, with
                            // tileSize 16 and right = 70, x becomes 64 - 18 + 3 = 49. For
                            // direction 0 with x = 37, x becomes 32 + 16 - 3 = 45.
                            projectile.x = projectile.right / tileSize * tileSize - 18 + 3;
                        } else if (projectile.direction == 0) {
                            projectile.x = projectile.x / tileSize * tileSize + tileSize - 3;
                        } else {
                            projectile.y = projectile.y / tileSize * tileSize + tileSize - 3;
                        }
                    }
                }
                // The impact phase shows states 101 to 103. On the tick that reaches 104, the
                // state resets to 0 and the projectile is parked.
                if (projectile.state >= 100) {
                    projectile.state++;
                    if (projectile.state > 103) {
                        projectile.state = 0;
                        projectile.y = 10000;
                        return;
                    }
                }
                break;
            case 2:
                if (projectile.state < 100) {
                    // Type 2 loops its frames from 12 to 15.
                    projectile.frame++;
                    if (projectile.frame > 15) {
                        projectile.frame = 12;
                    }
                    if (!eventPaused) {
                        moveProjectile(projectile);
                    }
                    int width = 29;
                    Projectile target = projectile;
                    GameState game = this;
                    // Parked once the 29 px body is left of, right of, or above the 320 px wide
                    // view, or below the view's bottom minus 20 px.
                    if ((target.x + 29 < game.cameraX ? 1
                            : target.x > game.cameraX + 320 ? 1
                            : target.bottom < game.cameraY ? 1
                            : target.y > game.cameraY + 240 - 20 ? 1 : 0) != 0) {
                        projectile.y = 10000;
                    }
                }
                if (projectile.state >= 100) {
                    projectile.state++;
                    // Type 2's impact phase runs to state 106 before the projectile is parked.
                    if (projectile.state > 106) {
                        projectile.state = 0;
                        projectile.y = 10000;
                        return;
                    }
                }
                break;
            case 3:
                // Type 3 is neither moved nor animated here, only culled. Direction 1 uses the
                // view's right edge; any other direction is culled once x + 103 lies left of
                // cameraX.
                if (projectile.direction == 1) {
                    if (projectile.x > cameraX + 320) {
                        projectile.y = 10000;
                        return;
                    }
                    break;
                }
                if (projectile.x + 103 < cameraX) {
                    projectile.y = 10000;
                    return;
                }
                break;
            case 4:
                if (projectile.state < 100) {
                    // Step counts ticks. When step - 1 runs past explosionFrames, the explosion is
                    // parked and its state set to 100.
                    projectile.step++;
                    if (projectile.step - 1 < explosionFrames.length) {
                        projectile.frame = explosionFrames[projectile.step - 1];
                        if (projectile.step == 13) {
                            playSound(2);
                        }
                        Projectile target = projectile;
                        GameState game = this;
                        if (explosionHitboxes[target.frame].length > 1) {
                            game.hitLeft = target.x + game.explosionHitboxes[target.frame][0];
                            game.hitRight = target.x + game.explosionHitboxes[target.frame][2];
                            game.hitTop = target.y + game.explosionHitboxes[target.frame][1];
                            game.hitBottom = target.y + game.explosionHitboxes[target.frame][3];
                        } else {
                            game.hitLeft = 0;
                            game.hitRight = 0;
                            game.hitTop = 10000;
                            game.hitBottom = 10000;
                        }
                        checkProjectileHit(projectile);
                        return;
                    }
                    projectile.y = 10000;
                    projectile.state = 100;
                    return;
                }
                break;
            case 5:
                if (projectile.state < 100) {
                    // At state 99, type 5 neither moves nor tracks the player, but it is still
                    // checked against the screen and tiles.
                    if (projectile.state < 99) {
                        if (hitsPlayer(projectile, 4)) {
                            trackPlayer(projectile);
                        } else if (!eventPaused) {
                            moveProjectile(projectile);
                        }
                    }
                    // Unlike types 0 and 1, the tile test here uses margin 25, hitsTiles parameter
                    // 12, and has no y > 0 guard.
                    if (isOffScreen(projectile, 25)) {
                        projectile.y = 10000;
                    } else if (projectile.left / tileSize >= 0 && projectile.right / tileSize < mapColumns
                            && hitsTiles(projectile, 12)) {
                        if (projectile.state < 100) {
                            projectile.state = 100;
                        }
                        if (projectile.direction == 1) {
                            // The snap offsets differ from types 0 and 1, and no vertical snap is
                            // made. For example, right = 70 gives x = 64 - 24 = 40.
                            projectile.x = projectile.right / tileSize * tileSize - 24;
                        } else if (projectile.direction == 0) {
                            projectile.x = projectile.x / tileSize * tileSize + tileSize - 1;
                        }
                    }
                }
                if (projectile.state >= 100) {
                    projectile.state++;
                    if (projectile.state > 103) {
                        projectile.state = 0;
                        projectile.y = 10000;
                        return;
                    }
                }
                break;
            case 6:
                if (projectile.state < 100) {
                    // Type 6 cycles frames 0 to 3 and moves even while eventPaused is set. It is
                    // culled only horizontally against the arena, and only for directions 0 and 1.
                    projectile.frame++;
                    if (projectile.frame > 3) {
                        projectile.frame = 0;
                    }
                    moveProjectile(projectile);
                    int width = 24;
                    Projectile target = projectile;
                    GameState game = this;
                    int offScreen;
                    switch (target.direction) {
                        case 0:
                            if (target.x + 24 < game.arenaLeft) {
                                offScreen = 1;
                                break;
                            }
                            offScreen = 0;
                            break;
                        case 1:
                            if (target.x > game.arenaRight) {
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
                        projectile.y = 10000;
                    }
                }
                if (projectile.state >= 100) {
                    projectile.state++;
                    if (projectile.state > 104) {
                        projectile.state = 0;
                        projectile.y = 10000;
                        return;
                    }
                    Projectile target = projectile;
                    GameState game = this;
                    // Here state is 101 to 104, so impactFrame is 0 to 3. That range matches the
                    // four rows of impactHitboxes.
                    impactFrame = target.state - 101;
                    if (game.impactHitboxes[game.impactFrame].length > 1) {
                        game.hitLeft = target.x + target.width / 2 + game.impactHitboxes[game.impactFrame][0];
                        game.hitRight = target.x + target.width / 2 + game.impactHitboxes[game.impactFrame][2];
                        game.hitTop = target.y + target.height / 2 + game.impactHitboxes[game.impactFrame][1];
                        game.hitBottom = target.y + target.height / 2 + game.impactHitboxes[game.impactFrame][3];
                    } else {
                        game.hitLeft = 0;
                        game.hitRight = 0;
                        game.hitTop = 10000;
                        game.hitBottom = 10000;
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
                    projectile.step = slashFrames[projectile.frame];
                    projectile.frame++;
                    if (projectile.frame > slashFrames.length - 1) {
                        projectile.y = 10000;
                        return;
                    }
                    Projectile target = projectile;
                    GameState game = this;
                    if (slashHitboxes[target.step].length > 1) {
                        game.hitLeft = target.x + game.slashHitboxes[target.step][0];
                        game.hitRight = target.x + game.slashHitboxes[target.step][2];
                        game.hitTop = target.y + game.slashHitboxes[target.step][1];
                        game.hitBottom = target.y + game.slashHitboxes[target.step][3];
                    } else {
                        game.hitLeft = 0;
                        game.hitRight = 0;
                        game.hitTop = 10000;
                        game.hitBottom = 10000;
                    }
                    checkProjectileHit(projectile);
                    return;
                }
            case 8:
                // Type 8 loops its frames from 24 to 26 and is parked once more than 67 px off
                // screen.
                projectile.frame++;
                if (projectile.frame > 26) {
                    projectile.frame = 24;
                }
                if (!eventPaused) {
                    moveProjectile(projectile);
                }
                if (isOffScreen(projectile, 67)) {
                    projectile.y = 10000;
                    return;
                }
                break;
            default:
                {
                    // Type 9 loops frames 27 to 28, and higher types loop 29 to 30. State 99 holds
                    // the projectile in place. Type 10 tracks the player once hitsPlayer with mode
                    // 4 succeeds.
                    projectile.frame++;
                    if (projectile.type == 9) {
                        if (projectile.frame > 28) {
                            projectile.frame = 27;
                        }
                    } else if (projectile.frame > 30) {
                        projectile.frame = 29;
                    }
                    if (projectile.state != 99) {
                        if (projectile.type == 10 && hitsPlayer(projectile, 4)) {
                            trackPlayer(projectile);
                        } else if (!eventPaused) {
                            moveProjectile(projectile);
                        }
                    }
                    int width = 38;
                    Projectile target = projectile;
                    GameState game = this;
                    // The 38 px wide body is culled horizontally by the arena bounds and
                    // vertically by the camera view.
                    if ((target.x + 38 < game.arenaLeft ? 1
                            : target.x > game.arenaRight ? 1
                            : target.bottom < game.cameraY ? 1
                            : target.y > game.cameraY + 240 - 20 ? 1 : 0) != 0) {
                        projectile.y = 10000;
                    }
                    break;
                }
        }
    }

    private void checkProjectileHit(Projectile projectile) {
        // Reads the rectangle that the calling update case has just written, so that case must set
        // it first.
        if (!eventPaused && overlapsPlayer(hitLeft, hitRight, hitTop, hitBottom)) {
            damagePlayer(projectile.damage, projectile.damageType);
            showDamage(damageAmount);
        }
    }

    /**
     * Awards an item immediately, using the same two-roll scheme as spawnDrops but with the bonus
     * tables. Category 2 is halved into category 0. updateDrops calls this twice when a type 39
     * drop is collected.
     */
    private void grantRandomItem(int source) {
        dropId = random(10);
        for (int index = 0; index < bonusDropCategories.length; index++) {
            if (dropId < bonusDropCategories[index][0]) {
                dropCategory = bonusDropCategories[index][1];
                if (dropCategory == 2 && random(2) == 0) {
                    dropCategory = 0;
                }
                // Setting the index to 100 ends the loop at the first matching row.
                index = 100;
            }
        }
        dropId = random(10);
        for (int index = 0; index < bonusDropTables[dropCategory].length; index++) {
            if (dropId < bonusDropTables[dropCategory][index][0]) {
                dropId = bonusDropTables[dropCategory][index][1];
                index = 100;
            }
        }
        // Ids 3 to 5 raise stats rather than inventory: 3 adds 60 gold, 4 adds 5 to both maxHp and
        // hp, and 5 adds 5 to both mp and maxMp. Each is then clamped.
        if (dropId >= 3 && dropId <= 5) {
            if (dropId == 3) {
                gold += 60;
                clampGold();
                hud.showPickup(1);
                return;
            }
            if (dropId == 4) {
                maxHp += 5;
                player.hp += 5;
                hud.showPickup(0);
                clampHp();
                return;
            }
            mp += 5;
            maxMp += 5;
            hud.showPickup(2);
            clampMp();
            return;
        }
        if (dropId != 38) {
            inventory[dropId][1]++;
            if (inventory[dropId][1] > 99) {
                inventory[dropId][1] = 99;
            }
            // Odd ids from 7 to 17 map to pickup icons 8 to 13, so id 11 gives 8 + 4 / 2 = 10.
            // Even ids in that range are announced instead.
            if (dropId >= 7 && dropId <= 17) {
                if (dropId % 2 == 1) {
                    hud.showPickup(8 + (dropId - 7) / 2);
                    return;
                }
                announceItem(dropId);
                return;
            }
            if (dropId >= 22 && dropId <= 24) {
                hud.showPickup(14 + (dropId - 22));
                return;
            }
            if (dropId >= 29 && dropId <= 31) {
                hud.showPickup(17 + (dropId - 29));
                return;
            }
            announceItem(dropId);
            return;
        }
        collectSpecialDrop(1, 1);
    }

    /**
     * Works in three modes. After a boss is cleared, kinds 11 and up give up to five boss-table
     * drops spread across the screen. During an event of kind 2, at most one event item is
     * created. Otherwise up to two drops are created, or five for kinds 11 and 12. Each drop takes
     * one free slot.
     */
    public final void spawnDrops(int x, int y, int kind, int level) {
        if (bossCleared && kind >= 11) {
            dropCount = 0;
            for (int slot = 0; slot < drops.length; slot++) {
                if (null == drops[slot]) {
                    int dropLevel = level;
                    GameState game = this;
                    dropId = game.random(10);
                    for (int index = 0; index < game.bonusDropCategories.length; index++) {
                        if (game.dropId < game.bonusDropCategories[index][0]) {
                            game.dropCategory = game.bonusDropCategories[index][1];
                            // On stage index 9, category 2 becomes 3 unless random(20) returns 0.
                            if (game.stage + 1 == 10 && game.dropCategory == 2 && game.random(20) != 0) {
                                game.dropCategory = 3;
                            }
                            index = 100;
                        }
                    }
                    game.dropId = game.random(10);
                    // Level 15 gives 14 / 14 = 1, so the higher boss tier starts at level 15. It
                    // is capped at 1 to stay inside the table's two tiers.
                    game.dropTier = (dropLevel - 1) / 14;
                    if (game.dropTier > 1) {
                        game.dropTier = 1;
                    }
                    for (int index = 0; index < game.bossDropTables[game.dropTier][game.dropCategory].length; index++) {
                        if (game.dropId < game.bossDropTables[game.dropTier][game.dropCategory][index][0]) {
                            game.dropId = game.bossDropTables[game.dropTier][game.dropCategory][index][1];
                            index = 100;
                        }
                    }
                    createDrop(slot, x, y, level, 1, kind);
                    dropCount++;
                    if (dropCount >= 5) {
                        slot = 1000;
                    }
                }
            }
            return;
        }
        // Only the first free slot is considered. Param 13 gives id 36 on random(2) == 0, param 19
        // gives id 32 on random(10) < 4, and param 24 gives id 34 on random(5) == 0. Any other
        // param creates nothing.
        if (eventActive && eventKind == 2) {
            for (int slot = 0; slot < drops.length; slot++) {
                if (null == drops[slot]) {
                    if (eventParam == 13) {
                        if (random(2) != 0) {
                            slot = 100;
                            continue;
                        }
                        dropId = 36;
                        createDrop(slot, x, y, level, 0, kind);
                    } else if (eventParam == 19) {
                        if (random(10) >= 4) {
                            slot = 100;
                            continue;
                        }
                        dropId = 32;
                        createDrop(slot, x, y, level, 0, kind);
                    } else {
                        if (eventParam != 24) {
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
        dropCount = 0;
        for (int slot = 0; slot < drops.length; slot++) {
            if (null == drops[slot]) {
                int dropLevel = level;
                GameState game = this;
                dropId = game.random(10);
                for (int index = 0; index < game.dropCategories.length; index++) {
                    if (game.dropId < game.dropCategories[index][0]) {
                        game.dropCategory = game.dropCategories[index][1];
                        // A category 3 roll is kept only when random(10) returns 0; otherwise it
                        // drops to category 0.
                        if (game.dropCategory == 3) {
                            game.dropCategory = 0;
                            if (game.random(10) == 0) {
                                game.dropCategory = 3;
                            }
                        }
                        index = 100;
                    }
                }
                game.dropId = game.random(10);
                // Uses 15 rather than 14, so level 15 still gives tier 0 and level 16 gives tier
                // 1.
                game.dropTier = (dropLevel - 1) / 15;
                if (game.dropTier > 1) {
                    game.dropTier = 1;
                }
                for (int index = 0; index < game.dropTables[game.dropTier][game.dropCategory].length; index++) {
                    if (game.dropId < game.dropTables[game.dropTier][game.dropCategory][index][0]) {
                        game.dropId = game.dropTables[game.dropTier][game.dropCategory][index][1];
                        index = 100;
                    }
                }
                createDrop(slot, x, y, level, 0, kind);
                if (kind != 12 && kind != 11) {
                    dropCount++;
                    if (dropCount >= 2) {
                        slot = 1000;
                    }
                } else {
                    dropCount++;
                    if (dropCount >= 5) {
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
        drops[slot] = new int[12];
        drops[slot][0] = dropId;
        if (layout == 1) {
            // spread evenly across the screen
            drops[slot][1] = 20 + (64 - tileSize) * slot + cameraX;
            drops[slot][2] = 60;
        } else {
            // For example, x = 100, dropCount = 1 and random(6) = 3 give 100 + 12 + 3 - 8 = 107.
            // The clamp keeps the whole 16 px body inside the arena.
            drops[slot][1] = x + dropCount * 12 + random(6) - 8;
            if (drops[slot][1] < arenaLeft) {
                drops[slot][1] = arenaLeft;
            } else if (drops[slot][1] + 16 > arenaRight) {
                drops[slot][1] = arenaRight - 16;
            }
            drops[slot][2] = y;
        }
        drops[slot][3] = 1;
        // Id 38 keeps the level and kind so that its later collection can use them.
        if (dropId == 38) {
            drops[slot][7] = level;
            drops[slot][9] = kind;
        }
        // The same ids that receive a hud.showPickup icon on collection: odd ids from 7 to 17, 22
        // to 24, and 29 to 31.
        if (dropId >= 22 && dropId <= 24 || dropId >= 29 && dropId <= 31 || dropId >= 6 && dropId <= 17 && dropId % 2 == 1) {
            drops[slot][11] = 1;
        }
    }

    public final void clampGold() {
        if (gold > 99999) {
            gold = 99999;
        }
    }

    /**
     * hp is capped by statCap, not by maxHp.
     */
    public final void clampHp() {
        if (maxHp > statCap) {
            maxHp = statCap;
        }
        if (player.hp > statCap) {
            player.hp = statCap;
        }
    }

    public final void clampMp() {
        if (mp > statCap) {
            mp = statCap;
        }
        if (maxMp > statCap) {
            maxMp = statCap;
        }
    }

    /**
     * Skipped entirely when drops are disabled, or when time is stopped after a boss is cleared.
     * Ids up to 39 are items, and 41 and 42 are event triggers. Any other id is left untouched.
     */
    private void updateDrops() {
        if (!dropsDisabled && (!timeStopped || !bossCleared)) {
            for (int slot = 0; slot < drops.length; slot++) {
                if (null != drops[slot]) {
                    dropType = drops[slot][0];
                    if (dropType != 41 && dropType != 42) {
                        if (dropType <= 39) {
                            // The tile column below the drop is sampled 10 px right of its x.
                            dropCenterX = drops[slot][1] + 10;
                            // fall until the drop lands on a solid tile
                            if (drops[slot][8] == 0 && dropCenterX > 0 && dropCenterX / tileSize < mapColumns
                                    && tiles[dropCenterX / tileSize][drops[slot][2] / tileSize] == -1) {
                                // Speed grows by 1 per tick up to 4, and y advances 5 px per unit.
                                // Every row between the old and new y is then swept, so a fast
                                // fall cannot skip a tile. For example, y = 100 at speed 4 moves
                                // to 120 and checks rows 6 and 7.
                                if (drops[slot][5] < 4) {
                                    drops[slot][5]++;
                                }
                                drops[slot][2] += drops[slot][5] * 5;
                                for (int row = (drops[slot][2] - drops[slot][5] * 5) / tileSize; row <= drops[slot][2] / tileSize; row++) {
                                    if (row >= 0 && row < mapRows && tiles[dropCenterX / tileSize][row] >= 0) {
                                        drops[slot][2] = row * tileSize;
                                        row = 1000;
                                    }
                                }
                            }
                            // Pickup box: the player must overlap a 22 px wide band reaching 20 px
                            // above the drop's y.
                            if (drops[slot][6] == 0) {
                                if (player.left < drops[slot][1] + 22 && player.right > drops[slot][1] && player.top < drops[slot][2]
                                        && player.bottom > drops[slot][2] - 20) {
                                    if (dropType < 39) {
                                        if (dropType >= 3 && dropType <= 5) {
                                            if (dropType == 3) {
                                                gold += 60;
                                                clampGold();
                                                hud.showPickup(1);
                                            } else if (dropType == 4) {
                                                maxHp += 5;
                                                player.hp += 5;
                                                hud.showPickup(0);
                                                clampHp();
                                            } else {
                                                mp += 5;
                                                maxMp += 5;
                                                hud.showPickup(2);
                                                clampMp();
                                            }
                                        } else if (dropType == 38) {
                                            collectSpecialDrop(slot, 0);
                                        } else {
                                            inventory[dropType][1]++;
                                            if (inventory[dropType][1] > 99) {
                                                inventory[dropType][1] = 99;
                                            }
                                            // During an event of kind 2, each inventory pickup
                                            // re-runs checkEventItems.
                                            if (eventActive && eventKind == 2) {
                                                checkEventItems();
                                            }
                                            if (dropType >= 7 && dropType <= 17) {
                                                if (dropType % 2 == 1) {
                                                    hud.showPickup(8 + (dropType - 7) / 2);
                                                } else {
                                                    announceItem(dropType);
                                                }
                                            } else if (dropType >= 22 && dropType <= 24) {
                                                hud.showPickup(14 + (dropType - 22));
                                            } else if (dropType >= 29 && dropType <= 31) {
                                                hud.showPickup(17 + (dropType - 29));
                                            } else {
                                                announceItem(dropType);
                                            }
                                        }
                                        // After collection, column 6 becomes a countdown. The else
                                        // branch below removes the drop three ticks later.
                                        drops[slot][6] = 1;
                                    } else {
                                        grantRandomItem(1);
                                        grantRandomItem(1);
                                        drops[slot][6] = 1;
                                    }
                                }
                                // Drops age only while time runs. After 200 ticks, column 3 rises
                                // by 1 per tick from 1, so the drop is removed on its 207th tick.
                                if (dropType < 39 && !timeStopped) {
                                    drops[slot][4]++;
                                    if (drops[slot][4] > 200) {
                                        drops[slot][3]++;
                                    }
                                    if (drops[slot][3] >= 8) {
                                        drops[slot] = null;
                                    }
                                }
                            } else if (null != drops[slot]) {
                                drops[slot][6]++;
                                if (drops[slot][6] > 3) {
                                    drops[slot] = null;
                                }
                            }
                        }
                    } else if (player.right > drops[slot][1] + 160 - 16 && player.left < drops[slot][1] + 160 + 16 && drops[slot][6] == 0) {
                        // the player reached an event trigger
                        drops[slot][6] = 1;
                        eventActive = true;
                        for (int index = 0; index < actors.length - 6; index++) {
                            // Actors already in state 2, or more than 32 px outside the view, are
                            // set to state -10.
                            if (actors[index].state == 2 || actors[index].x + 64 < cameraX - 32 || actors[index].x > cameraX + 320 + 32) {
                                actors[index].state = -10;
                            }
                        }
                        arenaLeft = drops[slot][1];
                        arenaRight = drops[slot][1] + 320;
                        eventY = drops[slot][2];
                        flags[3] = 10;
                        eventCounter = 0;
                        eventTimer = 0;
                        for (int index = actors.length - 6; index < actors.length; index++) {
                            actors[index].type = -1;
                        }
                        if (dropType == 42) {
                            eventKind = 2;
                            eventParam = drops[slot][7];
                            // When the table entry's column 1 is not 2, the event is turned off
                            // again and eventScript takes over, so no wave is spawned.
                            if (eventTable.states[eventParam][1] != 2) {
                                eventActive = false;
                                eventScript.start();
                            } else {
                                checkEventItems();
                            }
                        } else if (drops[slot][7] % 100 == 0) {
                            eventKind = 1;
                            eventParam = eventValues[drops[slot][7] / 100 - 2];
                        } else {
                            eventKind = 0;
                            eventParam = drops[slot][7] % 100;
                        }
                        // A wave is spawned only if the event is still active after the checks
                        // above.
                        if (eventActive) {
                            spawnWave(14, 8 + random(4));
                        }
                    }
                }
            }
            // Message timers run only while time is not stopped. Each message is cleared on its
            // 33rd tick.
            for (int index = 0; index < 3; index++) {
                if (null != messages[index] && !timeStopped) {
                    messageTimers[index]++;
                    if (messageTimers[index] >= 33) {
                        messageTimers[index] = 0;
                        messages[index] = null;
                    }
                }
            }
        }
    }
}
