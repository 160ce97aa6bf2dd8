/*
 * Runs one player's platforming and combat state each frame: collision with tiles and objects,
 * jump motion, moving and timed objects, taking damage, drifting after death, the revive prompt,
 * timed charge buffs and skill totals. updateTileCollision ends by saving posY, posX and hitTop
 * into prevY, bgOffset and attackLeft, and the next call compares against these to detect landings
 * and to undo moves. Vertical speed is cooldown - flags[2] * 5, so a positive value rises and a
 * negative value falls. Damage goes through takeDamage and applyDamage; updateDeath then turns
 * zero health into state 5, and useRecoveryItem offers a revive. The flags array is shared scratch
 * state with fixed slots: 2 is the jump step, 4 the death drift step, 12 the revive timer and 49
 * the object landing marker.
 */
import javax.microedition.lcdui.Image;

/**
 * Fields are package-visible or public because objects reach back into them through actor.game, as
 * updateObjects shows.
 */
public final class GameState {

    /**
     * The order of the phases matters. Clamp to level bounds, push out of objects sideways,
     * resolve airborne contact with objects and then tiles, then check for lost footing. Each
     * phase reads the hitbox again after it moves the player.
     */
    private void updateTileCollision() {
        updateHitbox();
        if (!stageCleared) {
            // The right edge uses killStreak + 3 as the body width: maxX 500 and killStreak 20 cap
            // posX at 477.
            if (player.posX < aimY)
                player.posX = aimY;
            else if (player.posX + killStreak + 3 > levelComplete)
                player.posX = levelComplete - killStreak - 3;
        }

        if (portalTable != null && !attackLocked2) {
            updateHitbox();
            // push the player sideways out of solid objects
            if (player.hitLeft / tileSize >= 0 && player.hitRight / tileSize < npcPhase && player.hitTop / tileSize >= 0
                    && player.hitBottom / tileSize < enemyAlive) {
                if (projectiles != null) {
                    updateHitbox();
                    for (int i = 0; i < projectiles.length; i++) {
                        // Only solidType 0 objects that are active (mode >= 0) block sideways.
                        if (projectiles[i].solidType == 0 && projectiles[i].mode >= 0 && collidesWithEnemy(i)) {
                            updateBodyBounds();
                            // attackLeft still holds the previous frame's hitTop at this point, so
                            // the vertical test uses last frame's top.
                            if (player.hitLeft <= projectiles[i].hitRight && player.hitRight >= projectiles[i].hitLeft
                                    && attackRight > projectiles[i].hitTop && attackLeft < projectiles[i].hitBottom) {
                                // Facing 0 and straddling the object's posX, or facing 1 and
                                // straddling its left edge, pushes the player to the left side.
                                // Every other case pushes the player to the right.
                                if (player.side == 0 && player.hitRight >= projectiles[i].posX && player.hitLeft < projectiles[i].posX
                                        || player.side == 1 && player.hitRight >= projectiles[i].hitLeft
                                        && player.hitLeft <= projectiles[i].hitLeft) {
                                    player.posX = projectiles[i].hitLeft - killStreak - 1 + bossId;
                                } else {
                                    player.posX = projectiles[i].hitRight - bodyOffsetTop;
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
            if (projectiles != null && bossDefeated) {
                updateHitbox();
                for (int i = 0; i < projectiles.length; i++) {
                    if (projectiles[i].mode >= 0 && projectiles[i].solidType >= 0) {
                        // A negative speed means falling, and only then can the player land on an
                        // object's top. While rising, a solidType 0 object can only be bumped from
                        // below.
                        if (cooldown - flags[2] * 5 < 0) {
                            if (collidesWithEnemy(i)
                                    && (enemyCount < projectiles[i].hitTop || projectiles[i].actorType <= 1 && enemyCount - 4 <= projectiles[i].hitTop)) {
                                enemyCount = player.posY;
                                player.posY = projectiles[i].hitTop;
                                if (mode == 49 || mode == 51)
                                    menuOpen = false;
                                flags[49] = 2;
                                updateHitbox();
                                // Setting i past the end stops the loop at the first object landed
                                // on; land() runs once the loop is done.
                                i = 1000;
                            }
                        } else if (projectiles[i].solidType == 0 && isHitByEnemy(i, 1)) {
                            // The x position and camera go back to last frame's values, then the
                            // overlap is tested again. If it still overlaps, the contact came from
                            // below.
                            player.posX = bgOffset;
                            cameraX = bulletDamage;
                            updateHitbox();
                            if (isHitByEnemy(i, 1)) {
                                flags[2] = cooldown / 5 + 1;
                                // The feet are placed 46 px below the object's bottom, and the
                                // first falling step is set so the next updateJump moves down.
                                player.posY = projectiles[i].hitBottom + 45 + 1;
                                enemyCount = player.posY;
                                boolean wasDoubleJump = isBusy;
                                player.state = 3;
                                player.updateAnimation(0);
                                updateHitbox();
                            }
                            i = projectiles.length;
                        }
                    }
                }
                if (flags[49] == 2) {
                    land();
                    flags[49] = 0;
                }
            }

            // landing on or bumping into solid tiles while in the air
            if (bossDefeated) {
                if (cooldown - flags[2] * 5 < 0) {
                    // Rows from last frame's feet to the current feet are all scanned, so a fast
                    // fall cannot skip a thin platform. With prevY 30 and posY 50, rows 1 to 3 are
                    // checked.
                    for (int row = enemyCount / tileSize; row <= player.posY / tileSize; row++) {
                        for (int col = player.hitLeft / tileSize; col <= player.hitRight / tileSize; col++) {
                            // A tile counts as a landing surface if it is non-negative, the tile
                            // above it is at or below solidThreshold, and the feet started at or
                            // above the tile's top.
                            if (row - 1 >= 0 && row < enemyAlive && portalTable[col][row] >= 0
                                    && portalTable[col][row - 1] <= dataCount && enemyCount <= row * tileSize) {
                                enemyCount = player.posY;
                                player.posY = row * tileSize;
                                if (mode == 49 || mode == 51)
                                    menuOpen = false;
                                land();
                                row = 1000;
                                col = 1000;
                            }
                        }
                    }
                } else {
                    // While rising, columns are inset by 1 px and scanned from last frame's top
                    // row up to the current one. Any tile above solidThreshold first undoes the
                    // horizontal move.
                    for (int col = (player.hitLeft + 1) / tileSize; col <= (player.hitRight - 1) / tileSize; col++) {
                        for (int row = attackLeft / tileSize; row >= player.hitTop / tileSize; row--) {
                            if (col >= 0 && col < npcPhase && row >= 0 && row < enemyAlive && portalTable[col][row] > dataCount) {
                                player.posX = bgOffset;
                                cameraX = bulletDamage;
                                updateHitbox();
                                row = 1000;
                                col = 1000;
                            }
                        }
                    }
                    // Runs again with the restored hitbox. A tile still hit means a ceiling: the
                    // feet go to 46 px below that tile's bottom and the fall begins.
                    for (int col = (player.hitLeft + 1) / tileSize; col <= (player.hitRight - 1) / tileSize; col++) {
                        for (int row = attackLeft / tileSize; row >= player.hitTop / tileSize; row--) {
                            if (col >= 0 && col < npcPhase && row >= 0 && row < enemyAlive && portalTable[col][row] > dataCount) {
                                enemyCount = player.posY;
                                player.posY = row * tileSize + tileSize + 45 + 1;
                                flags[2] = cooldown / 5 + 1;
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
            if (player.hitLeft / tileSize >= 0 && player.hitRight / tileSize < npcPhase && player.hitTop >= 0) {
                if (projectiles != null) {
                    for (int i = 0; i < projectiles.length; i++) {
                        // Standing on an object needs posY to equal its top exactly, plus a
                        // horizontal overlap of at least 1 px.
                        if (projectiles[i].solidType != -1 && projectiles[i].mode != -1 && !bossDefeated && player.posY == projectiles[i].hitTop
                                && player.hitLeft + 1 <= projectiles[i].hitRight && player.hitRight >= projectiles[i].hitLeft) {
                            xSelected = true;
                        }
                    }
                }
                // noGroundFound starts true from the reset at the end of the last call. Any column
                // with a non-negative tile under the feet, with the feet exactly on a tile
                // boundary, clears it.
                if (!bossDefeated) {
                    for (int col = player.hitLeft / tileSize; col <= player.hitRight / tileSize; col++) {
                        if (col >= 0 && col < npcPhase && portalTable[col][player.hitBottom / tileSize] >= 0
                                && player.posY == player.hitBottom / tileSize * tileSize) {
                            autoMove = false;
                            col = 1000;
                        }
                    }
                    // States 26 to 28 never start a fall. A fall starts at the first falling step
                    // with the previous y restored, and states 4 and 5 keep their animation.
                    if (autoMove && !xSelected && (player.state < 26 || player.state > 28)) {
                        bossDefeated = true;
                        actionType = 0;
                        flags[2] = cooldown / 5 + 1;
                        player.posY = enemyCount;
                        if (player.state != 4 && player.state != 5) {
                            player.state = 3;
                            player.updateAnimation(0);
                        }
                    }
                }
                // Reset to the defaults the next call expects: not standing on an object, and no
                // ground until proven otherwise.
                xSelected = false;
                autoMove = true;
            }
        }

        // Saved for the next call, which uses them as last frame's feet, last frame's x to revert
        // to, and last frame's top.
        enemyCount = player.posY;
        bgOffset = player.posX;
        attackLeft = player.hitTop;
    }

    /**
     * Applies one frame of airborne motion. actionType 1 or 2 also drifts sideways by
     * actionDuration each frame.
     */
    private void updateJump() {
        if (bossDefeated) {
            if (actionType == 1 || actionType == 2)
                player.moveX(actionDuration);

            // While falling, state 21 slides down 5 px per frame. States 22 and 23 hold the first
            // falling step and do not move.
            if (player.state >= 21 && player.state <= 23 && cooldown - flags[2] * 5 < 0) {
                if (player.state == 21) {
                    player.posY += 5;
                    return;
                }
                flags[2] = cooldown / 5 + 1;
                return;
            }

            // With flags[2] = 2 the player rises 11 px; with flags[2] = 6 the player falls 9 px.
            // States 24 and 25 sink 6 px more each frame.
            player.posY -= cooldown - flags[2] * 5;
            if (player.state == 24 || player.state == 25)
                player.posY += 6;
        }
    }

    /**
     * Only a grounded player gets a new jump with 8 px drift. The state changes to 2 in either
     * case, unless the player is dead (state 5).
     */
    public final void startJump(int paramInt) {
        if (!bossDefeated) {
            actionType = paramInt;
            bossDefeated = true;
            actionDuration = 8;
        }

        if (player.state != 5)
            player.state = 2;
    }

    /**
     * Allows one mid-air jump while doubleJump is false, and sets state 11 unless the player is
     * dead.
     */
    public final void startAttack(int i) {
        if (bossDefeated && !isBusy) {
            actionType = i;
            isBusy = true;
            actionDuration = 8;
        }

        if (player.state != 5)
            player.state = 11;
    }

    /**
     * Advances every object by its actorType, then rebuilds its geometry and decides whether it is
     * on screen.
     */
    private void updateObjects() {
        if (projectiles == null)
            return;
        updateHitbox();
        for (int i = 0; i < projectiles.length; i++) {
            Actor2 actor = projectiles[i];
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
                    if (actor.stepSize != 0)
                        actor.stepVertical();
                    actor.updateGeometry(0);
                    actor.checkCollision();
                    break;
                case 6:
                    if (actor.stepSize != 0)
                        actor.stepHorizontal();
                    actor.updateGeometry(0);
                    actor.checkCollision();
                    break;
                // Type 8 cycles through mode 1, which counts frameCount up to stepSize, then a
                // 12-frame pause in mode 3, then mode 2, which counts back to 0, then a pause in
                // mode 4. Collision is skipped in mode 4.
                case 8:
                    if (actor.mode == 1) {
                        actor.frameCount++;
                        if (actor.frameCount >= actor.stepSize)
                            actor.mode = 3;
                    } else if (actor.mode == 2) {
                        if (actor.frameCount > 0)
                            actor.frameCount--;
                        else
                            actor.mode = 4;
                    } else if (actor.mode >= 3) {
                        actor.speedBoost++;
                        if (actor.speedBoost >= 12) {
                            actor.speedBoost = 0;
                            if (actor.mode == 3)
                                actor.mode = 2;
                            else
                                actor.mode = 1;
                        }
                    }
                    actor.updateGeometry(5);
                    if (actor.mode != 4)
                        actor.checkCollision();
                    break;
                // Same cycle as type 8, but with 16-frame pauses.
                case 9:
                    if (actor.mode == 1) {
                        actor.frameCount++;
                        if (actor.frameCount >= actor.stepSize)
                            actor.mode = 3;
                    } else if (actor.mode == 2) {
                        if (actor.frameCount > 0)
                            actor.frameCount--;
                        else
                            actor.mode = 4;
                    } else if (actor.mode >= 3) {
                        actor.speedBoost++;
                        if (actor.speedBoost >= 16) {
                            actor.speedBoost = 0;
                            if (actor.mode == 3) {
                                actor.mode = 2;
                            } else {
                                actor.mode = 1;
                            }
                        }
                    }
                    actor.updateGeometry(4);
                    // Hurts the player for baseAtk / 10 (10 by default) when the player touches
                    // the 10 px strip on the object's facing edge from within its height, with
                    // last frame's feet below its top.
                    if (actor.mode != 4 && !actor.game.autoMove
                            && ((actor.side == 0 && actor.game.player.posX + actor.game.killStreak >= actor.posX && actor.game.player.posX <= actor.posX + 10)
                                    || (actor.side == 1 && actor.game.player.posX + actor.game.killStreak >= actor.posX + actor.height - 10
                                            && actor.game.player.posX <= actor.posX + actor.height))
                            && (actor.game.player.posY >= actor.hitTop && actor.game.player.hitTop <= actor.hitBottom && actor.game.prevY > actor.hitTop)) {
                        actor.game.takeDamage(actor.game.baseAtk / 10);
                    }
                    break;
                // Other types loop animIndex through 0 to 7 and frameCount through 0 to 1.
                default:
                    actor.animIndex++;
                    if (actor.animIndex >= 8)
                        actor.animIndex = 0;
                    actor.frameCount++;
                    if (actor.frameCount >= 2)
                        actor.frameCount = 0;
                    // For types 11 and 12, only when the object is visible and the player is
                    // grounded and not frozen.
                    if (actor.onScreen == 1 && !actor.game.inAir && !actor.game.frozen) {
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
                actor.onScreen = 1;
            else
                actor.onScreen = 0;
        }
    }

    /**
     * Counts one call and wraps to 0 at limit. It returns true on the wrap, so limit 8 fires every
     * eighth call.
     */
    public static boolean rollChance(int[] counters, int index, int limit) {
        counters[index]++;
        if (counters[index] >= limit) {
            counters[index] = 0;
            return true;
        }
        return false;
    }

    /**
     * Like advanceFrameCounter, with the limit fixed at 96 calls.
     */
    private static boolean advanceBuffTimer(short[] counters, int i, int j) {
        counters[i]++;
        if (counters[i] >= 96) {
            counters[i] = 0;
            return true;
        }
        return false;
    }

    /**
     * Hits are ignored while busy, already dead, or in state 26 or above. In that case score2
     * equal to 68 forces health to 0.
     */
    public final void takeDamage(int damage) {
        if (stageCleared || player.health <= 0 || player.state >= 26) {
            if (score2 == 68)
                player.health = 0;
            return;
        }
        applyDamage(damage);
    }

    private void applyDamage(int damage) {
        // The damage number appears near the head before health is reduced.
        hud.initSlots(damage, player.posX + 8, player.hitTop - 20, 2);
        player.health -= damage;
        addEnergy(2);
        // A surviving grounded player below state 15 switches to the hurt state 4, unless already
        // in 14.
        if (player.health > 0) {
            if (player.state < 15 && !bossDefeated) {
                if (player.state == 6)
                    menuOpen = false;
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
        if (player.health <= 0 && !dialogOpen && !hasBonusPrompt) {
            if (player.state != 5) {
                player.state = 5;
                if (!bossDefeated) {
                    bossDefeated = true;
                    flags[2] = 2;
                }
                flags[4] = 0;
            }
            // Asks about reviving unless score2 is 68 or a revive already set hud.battleKills to
            // 2.
            if (score2 != 68 && (!isAttacking || (isAttacking && hud.battleKills != 2)))
                dialogOpen = true;
            flags[12] = 0;
            mode = 0;
        }
        // Each dead frame pushes the player away from the facing direction; bgOffset keeps the old
        // x so collision can undo the move.
        if (player.state == 5) {
            bgOffset = player.posX;
            if (player.side == 1)
                player.posX -= jumpOffsets[flags[4]];
            else
                player.posX += jumpOffsets[flags[4]];
            flags[4]++;
            if (flags[4] >= jumpOffsets.length - 1)
                flags[4] = jumpOffsets.length - 1;
        }
    }

    private void useRecoveryItem() {
        // Checked every eighth frame after animation frame 4. Holding a revive item
        // (itemCounts[2][1]) shows a prompt and leaves confirmSave set; otherwise the purchase,
        // defeat or battleKills path runs and the prompt is dismissed.
        if (dialogOpen && player.frameIndex >= 4 && !isDefeated && rollChance(flags, 12, 8)) {
            if (itemCounts[2][1] > 0) {
                hud.showMessage("\u662f\u5426\u4f7f\u7528\u590d\u6d3b\u836f", 0, 0);
            } else {
                if (sound.purchased[0] == 1) {
                    sound.startPurchase(4);
                } else if (!isAttacking) {
                    hasBonusPrompt = true;
                } else {
                    hud.battleKills = 2;
                }
                dialogOpen = false;
            }
            mode = 0;
            menuOpen = false;
        }
    }

    /**
     * Once attackTimer reaches 10 + 5 * level (20 at level 2), the slot animFrame gets its buff.
     * Example: level 3 with bonusLevelD 2 gives 10 * 2 = 20.
     */
    private void updateCharge() {
        if (attackTimer >= 10 + 5 * layerFlags[messageTimer]) {
            attackTimer = 0;
            if (messageTimer == 0) {
                comboCount = attackMultipliers[layerFlags[0] - 1] * bonusLevelD;
                jumpBoost = true;
                playEffect(7, 100, 9);
            } else if (messageTimer == 1) {
                maxHealth = attackMultipliers[layerFlags[1] - 1] * bonusLevelD;
                damageBoost = true;
                playEffect(7, 100, 9);
            } else {
                gravity = attackMultipliers[layerFlags[2] - 1] * bonusLevelD;
                inBoss = true;
                playEffect(7, 100, 9);
            }

            chargeCounters[messageTimer] = 0;
        }

        // Each active buff expires after 96 calls on its timer. The damage value it feeds is
        // zeroed whenever its flag is off.
        if (inBoss) {
            if (advanceBuffTimer(chargeCounters, 0, 96)) {
                inBoss = false;
                gravity = 0;
            }
        } else
            gravity = 0;

        if (damageBoost) {
            if (advanceBuffTimer(chargeCounters, 1, 96)) {
                damageBoost = false;
                maxHealth = 0;
            }
        } else
            maxHealth = 0;

        if (jumpBoost) {
            if (advanceBuffTimer(chargeCounters, 2, 96)) {
                jumpBoost = false;
            } else
                return;
        }

        // Reached only when hasItemB is off or just expired, so chargeDamageA lasts as long as
        // that buff.
        comboCount = 0;

    }

    /**
     * Rebuilds the skill totals from row animFrame. The totals are zeroed first, so calling twice
     * gives the same result.
     */
    public final void updateWeaponStats() {
        mapOffset = 0;
        goldBonus = 0;
        chargeDamageB = 0;
        chargeDamageA = 0;
        attackRange = 0;
        bonusRate = 0;
        for (int i = 1; i < 7; i++) {
            if (attackTable[messageTimer][i] != -1)
                switch (attackTable[messageTimer][i]) {
                    case 1:
                    case 2:
                        bonusRate += skillCosts[attackTable[messageTimer][i] - 1];
                        break;

                    case 3:
                    case 4:
                        chargeDamageB += skillCosts[attackTable[messageTimer][i] - 1];
                        break;

                    case 5:
                    case 6:
                        mapOffset += skillCosts[attackTable[messageTimer][i] - 1];
                        break;

                    case 7:
                    case 8:
                        goldBonus += skillCosts[attackTable[messageTimer][i] - 1];
                        break;

                    case 9:
                    case 10:
                        attackRange += skillCosts[attackTable[messageTimer][i] - 1];
                        break;

                    case 11:
                    case 12:
                        chargeDamageA += skillCosts[attackTable[messageTimer][i] - 1];
                        break;

                    default:
                        break;
                }
        }
    }

    /**
     * The result goes into cameraFade, with the reduction percent in animStep. def 200 and armor
     * 10 give 30%, so 50 damage becomes 35, and every hit does at least 1.
     */
    public final void computeDamage(int damage, int armor) {
        // reduction percentage is clamped to 0..95
        animStep = score / 5 - armor;
        if (animStep < 0) {
            animStep = 0;
        }
        if (animStep > 95) {
            animStep = 95;
        }
        cameraFade = (damage * (100 - animStep)) / 100;
        int minimumDamage = 1;
        if (cameraFade <= 0) {
            cameraFade = minimumDamage;
        }
    }

    /**
     * Works only once: later calls leave hasMap and flags[47] alone until something clears hasMap.
     */
    public final void activateShield(int unused) {
        if (!hasItemB) {
            hasItemB = true;
            flags[47] = 2;
        }
    }

    /**
     * Tests whether the box overlaps the target rectangle buffAtk to targetRight by debuffTime to
     * targetBottom, only when hitCountB is 4. The right edge must be strictly past buffAtk.
     */
    public final boolean isInHitBox() {
        if (deltaY != 4) {
            return false;
        }

        if (rebirthCount <= buffDef && rebirthBonus > buffAtk && actionRow <= buffSpeed && moneyCount >= debuffTime) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The same overlap test against passed values: boxLeft is compared with y, boxRight with x,
     * boxTop with height and boxBottom with width.
     */
    private boolean isInBox(int x, int y, int width, int height) {
        if (!(deltaY == 4 && rebirthCount <= y && rebirthBonus >= x && actionRow <= height && moneyCount >= width)) {
            return false;
        } else {
            return true;
        }
    }

}
