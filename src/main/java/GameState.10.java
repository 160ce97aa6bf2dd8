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
     * A projectile is retired by moving it to y = 10000. A state of 100 or more marks a short
     * impact phase that counts up and then resets the state to 0. Types 4, 6 and 7 test damage
     * here through the hit rectangle; the others do not.
     */
    private void updateProjectile(Effect projectile) {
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
                    if (projectile.type == 1 && collidesWithPlayer(projectile, 1)) {
                        projectile.state = 100;
                        if (player.direction == 1) {
                            if (projectile.x < player.right + 5) {
                                projectile.x = player.right + 5;
                            }
                        } else if (projectile.x > player.left - 5) {
                            projectile.x = player.left - 5;
                        }
                    } else if (!canJump) {
                        moveProjectile(projectile);
                    }
                    // Parked when more than 40 px off screen. Tiles are tested only while both
                    // edge columns lie inside the map and y is positive.
                    if (offScreen(projectile, 40)) {
                        projectile.y = 10000;
                    } else if (projectile.left / tileSize >= 0 && projectile.right / tileSize < npcPhase && projectile.y > 0
                            && hitsWall(projectile, 0)) {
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
                    if (!canJump) {
                        moveProjectile(projectile);
                    }
                    int width = 29;
                    Effect target = projectile;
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
                    if (projectile.step - 1 < bounceSequence.length) {
                        projectile.frame = bounceSequence[projectile.step - 1];
                        if (projectile.step == 13) {
                            playSound(2);
                        }
                        Effect target = projectile;
                        GameState game = this;
                        if (edgeTiles[target.frame].length > 1) {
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
                        if (collidesWithPlayer(projectile, 4)) {
                            aimAtPlayer(projectile);
                        } else if (!canJump) {
                            moveProjectile(projectile);
                        }
                    }
                    // Unlike types 0 and 1, the tile test here uses margin 25, hitsTiles parameter
                    // 12, and has no y > 0 guard.
                    if (offScreen(projectile, 25)) {
                        projectile.y = 10000;
                    } else if (projectile.left / tileSize >= 0 && projectile.right / tileSize < npcPhase
                            && hitsWall(projectile, 12)) {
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
                    Effect target = projectile;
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
                    Effect target = projectile;
                    GameState game = this;
                    // Here state is 101 to 104, so impactFrame is 0 to 3. That range matches the
                    // four rows of impactHitboxes.
                    moneyCount2 = target.state - 101;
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
                    projectile.step = moveDelays[projectile.frame];
                    projectile.frame++;
                    if (projectile.frame > moveDelays.length - 1) {
                        projectile.y = 10000;
                        return;
                    }
                    Effect target = projectile;
                    GameState game = this;
                    if (enemyLayout[target.step].length > 1) {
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
                if (!canJump) {
                    moveProjectile(projectile);
                }
                if (offScreen(projectile, 67)) {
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
                        if (projectile.type == 10 && collidesWithPlayer(projectile, 4)) {
                            aimAtPlayer(projectile);
                        } else if (!canJump) {
                            moveProjectile(projectile);
                        }
                    }
                    int width = 38;
                    Effect target = projectile;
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

    private void checkProjectileHit(Effect projectile) {
        // Reads the rectangle that the calling update case has just written, so that case must set
        // it first.
        if (!canJump && isInBox(hitLeft, hitRight, hitTop, hitBottom)) {
            damagePlayer(projectile.damage, projectile.damageType);
            showDamage(linesPerPage);
        }
    }

    /**
     * Awards an item immediately, using the same two-roll scheme as spawnDrops but with the bonus
     * tables. Category 2 is halved into category 0. updateDrops calls this twice when a type 39
     * drop is collected.
     */
    private void grantRandomItem(int source) {
        spawnY = random(10);
        for (int index = 0; index < armorUpgrades.length; index++) {
            if (spawnY < armorUpgrades[index][0]) {
                rebirthCount2 = armorUpgrades[index][1];
                if (rebirthCount2 == 2 && random(2) == 0) {
                    rebirthCount2 = 0;
                }
                // Setting the index to 100 ends the loop at the first matching row.
                index = 100;
            }
        }
        spawnY = random(10);
        for (int index = 0; index < actionTable[rebirthCount2].length; index++) {
            if (spawnY < actionTable[rebirthCount2][index][0]) {
                spawnY = actionTable[rebirthCount2][index][1];
                index = 100;
            }
        }
        // Ids 3 to 5 raise stats rather than inventory: 3 adds 60 gold, 4 adds 5 to both maxHp and
        // hp, and 5 adds 5 to both mp and maxMp. Each is then clamped.
        if (spawnY >= 3 && spawnY <= 5) {
            if (spawnY == 3) {
                lootCount += 60;
                refreshCoins();
                hud.showPickup(1);
                return;
            }
            if (spawnY == 4) {
                baseAtk += 5;
                player.hp += 5;
                hud.showPickup(0);
                refreshHp();
                return;
            }
            gaugeMax += 5;
            ammo += 5;
            hud.showPickup(2);
            refreshMp();
            return;
        }
        if (spawnY != 38) {
            itemCounts[spawnY][1]++;
            if (itemCounts[spawnY][1] > 99) {
                itemCounts[spawnY][1] = 99;
            }
            // Odd ids from 7 to 17 map to pickup icons 8 to 13, so id 11 gives 8 + 4 / 2 = 10.
            // Even ids in that range are announced instead.
            if (spawnY >= 7 && spawnY <= 17) {
                if (spawnY % 2 == 1) {
                    hud.showPickup(8 + (spawnY - 7) / 2);
                    return;
                }
                addItemMessage(spawnY);
                return;
            }
            if (spawnY >= 22 && spawnY <= 24) {
                hud.showPickup(14 + (spawnY - 22));
                return;
            }
            if (spawnY >= 29 && spawnY <= 31) {
                hud.showPickup(17 + (spawnY - 29));
                return;
            }
            addItemMessage(spawnY);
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
        if (isDefeated && kind >= 11) {
            rebornTimer = 0;
            for (int slot = 0; slot < comboTable.length; slot++) {
                if (null == comboTable[slot]) {
                    int dropLevel = level;
                    GameState game = this;
                    spawnY = game.random(10);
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
        if (confirmFirst && deltaX == 2) {
            for (int slot = 0; slot < comboTable.length; slot++) {
                if (null == comboTable[slot]) {
                    if (actionRow == 13) {
                        if (random(2) != 0) {
                            slot = 100;
                            continue;
                        }
                        spawnY = 36;
                        createDrop(slot, x, y, level, 0, kind);
                    } else if (actionRow == 19) {
                        if (random(10) >= 4) {
                            slot = 100;
                            continue;
                        }
                        spawnY = 32;
                        createDrop(slot, x, y, level, 0, kind);
                    } else {
                        if (actionRow != 24) {
                            continue;
                        }
                        if (random(5) == 0) {
                            spawnY = 34;
                            createDrop(slot, x, y, level, 0, kind);
                        }
                    }
                    slot = 100;
                }
            }
            return;
        }
        rebornTimer = 0;
        for (int slot = 0; slot < comboTable.length; slot++) {
            if (null == comboTable[slot]) {
                int dropLevel = level;
                GameState game = this;
                spawnY = game.random(10);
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
        comboTable[slot] = new int[12];
        comboTable[slot][0] = spawnY;
        if (layout == 1) {
            // spread evenly across the screen
            comboTable[slot][1] = 20 + (64 - tileSize) * slot + cameraX;
            comboTable[slot][2] = 60;
        } else {
            // For example, x = 100, dropCount = 1 and random(6) = 3 give 100 + 12 + 3 - 8 = 107.
            // The clamp keeps the whole 16 px body inside the arena.
            comboTable[slot][1] = x + rebornTimer * 12 + random(6) - 8;
            if (comboTable[slot][1] < aimY) {
                comboTable[slot][1] = aimY;
            } else if (comboTable[slot][1] + 16 > levelComplete) {
                comboTable[slot][1] = levelComplete - 16;
            }
            comboTable[slot][2] = y;
        }
        comboTable[slot][3] = 1;
        // Id 38 keeps the level and kind so that its later collection can use them.
        if (spawnY == 38) {
            comboTable[slot][7] = level;
            comboTable[slot][9] = kind;
        }
        // The same ids that receive a hud.showPickup icon on collection: odd ids from 7 to 17, 22
        // to 24, and 29 to 31.
        if (spawnY >= 22 && spawnY <= 24 || spawnY >= 29 && spawnY <= 31 || spawnY >= 6 && spawnY <= 17 && spawnY % 2 == 1) {
            comboTable[slot][11] = 1;
        }
    }

    public final void refreshCoins() {
        if (lootCount > 99999) {
            lootCount = 99999;
        }
    }

    /**
     * hp is capped by statCap, not by maxHp.
     */
    public final void refreshHp() {
        if (baseAtk > bonusSelection) {
            baseAtk = bonusSelection;
        }
        if (player.hp > bonusSelection) {
            player.hp = bonusSelection;
        }
    }

    public final void refreshMp() {
        if (gaugeMax > bonusSelection) {
            gaugeMax = bonusSelection;
        }
        if (ammo > bonusSelection) {
            ammo = bonusSelection;
        }
    }

    /**
     * Skipped entirely when drops are disabled, or when time is stopped after a boss is cleared.
     * Ids up to 39 are items, and 41 and 42 are event triggers. Any other id is left untouched.
     */
    private void updateDrops() {
        if (!attackLocked2 && (!blocked || !isDefeated)) {
            for (int slot = 0; slot < comboTable.length; slot++) {
                if (null != comboTable[slot]) {
                    boxLeft = comboTable[slot][0];
                    if (boxLeft != 41 && boxLeft != 42) {
                        if (boxLeft <= 39) {
                            // The tile column below the drop is sampled 10 px right of its x.
                            boxRight = comboTable[slot][1] + 10;
                            // fall until the drop lands on a solid tile
                            if (comboTable[slot][8] == 0 && boxRight > 0 && boxRight / tileSize < npcPhase
                                    && portalTable[boxRight / tileSize][comboTable[slot][2] / tileSize] == -1) {
                                // Speed grows by 1 per tick up to 4, and y advances 5 px per unit.
                                // Every row between the old and new y is then swept, so a fast
                                // fall cannot skip a tile. For example, y = 100 at speed 4 moves
                                // to 120 and checks rows 6 and 7.
                                if (comboTable[slot][5] < 4) {
                                    comboTable[slot][5]++;
                                }
                                comboTable[slot][2] += comboTable[slot][5] * 5;
                                for (int row = (comboTable[slot][2] - comboTable[slot][5] * 5) / tileSize; row <= comboTable[slot][2] / tileSize; row++) {
                                    if (row >= 0 && row < enemyAlive && portalTable[boxRight / tileSize][row] >= 0) {
                                        comboTable[slot][2] = row * tileSize;
                                        row = 1000;
                                    }
                                }
                            }
                            // Pickup box: the player must overlap a 22 px wide band reaching 20 px
                            // above the drop's y.
                            if (comboTable[slot][6] == 0) {
                                if (player.left < comboTable[slot][1] + 22 && player.right > comboTable[slot][1] && player.top < comboTable[slot][2]
                                        && player.bottom > comboTable[slot][2] - 20) {
                                    if (boxLeft < 39) {
                                        if (boxLeft >= 3 && boxLeft <= 5) {
                                            if (boxLeft == 3) {
                                                lootCount += 60;
                                                refreshCoins();
                                                hud.showPickup(1);
                                            } else if (boxLeft == 4) {
                                                baseAtk += 5;
                                                player.hp += 5;
                                                hud.showPickup(0);
                                                refreshHp();
                                            } else {
                                                gaugeMax += 5;
                                                ammo += 5;
                                                hud.showPickup(2);
                                                refreshMp();
                                            }
                                        } else if (boxLeft == 38) {
                                            collectSpecialDrop(slot, 0);
                                        } else {
                                            itemCounts[boxLeft][1]++;
                                            if (itemCounts[boxLeft][1] > 99) {
                                                itemCounts[boxLeft][1] = 99;
                                            }
                                            // During an event of kind 2, each inventory pickup
                                            // re-runs checkEventItems.
                                            if (confirmFirst && deltaX == 2) {
                                                checkEventItems();
                                            }
                                            if (boxLeft >= 7 && boxLeft <= 17) {
                                                if (boxLeft % 2 == 1) {
                                                    hud.showPickup(8 + (boxLeft - 7) / 2);
                                                } else {
                                                    addItemMessage(boxLeft);
                                                }
                                            } else if (boxLeft >= 22 && boxLeft <= 24) {
                                                hud.showPickup(14 + (boxLeft - 22));
                                            } else if (boxLeft >= 29 && boxLeft <= 31) {
                                                hud.showPickup(17 + (boxLeft - 29));
                                            } else {
                                                addItemMessage(boxLeft);
                                            }
                                        }
                                        // After collection, column 6 becomes a countdown. The else
                                        // branch below removes the drop three ticks later.
                                        comboTable[slot][6] = 1;
                                    } else {
                                        grantRandomItem(1);
                                        grantRandomItem(1);
                                        comboTable[slot][6] = 1;
                                    }
                                }
                                // Drops age only while time runs. After 200 ticks, column 3 rises
                                // by 1 per tick from 1, so the drop is removed on its 207th tick.
                                if (boxLeft < 39 && !blocked) {
                                    comboTable[slot][4]++;
                                    if (comboTable[slot][4] > 200) {
                                        comboTable[slot][3]++;
                                    }
                                    if (comboTable[slot][3] >= 8) {
                                        comboTable[slot] = null;
                                    }
                                }
                            } else if (null != comboTable[slot]) {
                                comboTable[slot][6]++;
                                if (comboTable[slot][6] > 3) {
                                    comboTable[slot] = null;
                                }
                            }
                        }
                    } else if (player.right > comboTable[slot][1] + 160 - 16 && player.left < comboTable[slot][1] + 160 + 16 && comboTable[slot][6] == 0) {
                        // the player reached an event trigger
                        comboTable[slot][6] = 1;
                        confirmFirst = true;
                        for (int index = 0; index < actors.length - 6; index++) {
                            // Actors already in state 2, or more than 32 px outside the view, are
                            // set to state -10.
                            if (actors[index].state == 2 || actors[index].x + 64 < cameraX - 32 || actors[index].x > cameraX + 320 + 32) {
                                actors[index].state = -10;
                            }
                        }
                        aimY = comboTable[slot][1];
                        levelComplete = comboTable[slot][1] + 320;
                        attackY2 = comboTable[slot][2];
                        flags[3] = 10;
                        lockCount = 0;
                        cameraTimer = 0;
                        for (int index = actors.length - 6; index < actors.length; index++) {
                            actors[index].type = -1;
                        }
                        if (boxLeft == 42) {
                            deltaX = 2;
                            actionRow = comboTable[slot][7];
                            // When the table entry's column 1 is not 2, the event is turned off
                            // again and eventScript takes over, so no wave is spawned.
                            if (story.states[actionRow][1] != 2) {
                                confirmFirst = false;
                                shop.start();
                            } else {
                                checkEventItems();
                            }
                        } else if (comboTable[slot][7] % 100 == 0) {
                            deltaX = 1;
                            actionRow = bossTriggers[comboTable[slot][7] / 100 - 2];
                        } else {
                            deltaX = 0;
                            actionRow = comboTable[slot][7] % 100;
                        }
                        // A wave is spawned only if the event is still active after the checks
                        // above.
                        if (confirmFirst) {
                            spawnWave(14, 8 + random(4));
                        }
                    }
                }
            }
            // Message timers run only while time is not stopped. Each message is cleared on its
            // 33rd tick.
            for (int index = 0; index < 3; index++) {
                if (null != slotNames[index] && !blocked) {
                    slotFlags[index]++;
                    if (slotFlags[index] >= 33) {
                        slotFlags[index] = 0;
                        slotNames[index] = null;
                    }
                }
            }
        }
    }
}
