/*
 * Holds the whole mutable play session in one object: player stats and weapon grades, shared tick
 * counters, actor, enemy and projectile arrays, camera values, and the state machine that drives
 * them. updateState runs one tick. It dispatches on gameState, and most states only advance the
 * HUD fade. States 3 and 13 run the full gameplay tick. That tick recomputes weapon stats, moves
 * floating sprites, steps the tutorial or cut-scene script for the current stageId, then advances
 * timers, the player, the camera, actors, projectiles and the board in a fixed order. Many small
 * countdowns share the flags and counters arrays by index, so one slot must never serve two
 * unrelated timers. Every tick ends by pushing flags to the renderer.
 */
import javax.microedition.lcdui.Image;

/**
 * Most fields are package-private and are read and written directly by the script, HUD, board and
 * story objects through their game reference. Much of this class's state is owned jointly with
 * those collaborators rather than hidden behind methods.
 */
public final class GameState {

    /**
     * Advances the session by exactly one tick and dispatches on gameState. Several branches
     * change gameState or hand control to the script mid-tick, so the later branches of the same
     * call still see the old state where noted. The final renderer.setValues always runs, whatever
     * branch was taken.
     */
    private void updateView() {
        switch (this.stageNumber) {
            case 1:
                // The increment happens before the test, so the intro holds for 21 calls, as
                // flags[0] climbs 1 through 21, before switching to state 23.
                ++this.flags[0];
                if (this.flags[0] > 20) {
                    this.flags[0] = 0;
                    this.isPaused = true;
                    this.stageNumber = 23;
                }
                break;
            case 2:
                // Only cursor 0 does anything, reloading the level. Other cursor values fall
                // through with no effect in this state.
                switch (this.menuCursor) {
                    case 0:
                        this.loader.loadLevel();
                }
                break;
            case 3:
            case 13:
                // The stage timer only counts in stage 24 during free play with no text box or
                // dialog, and it stops at 3600 rather than wrapping.
                if (this.score2 == 24 && this.stageNumber == 13 && !this.menuLocked && !this.paused) {
                    ++this.spawnX;
                    if (this.spawnX >= 3600) {
                        this.spawnX = 3600;
                    }
                }

                // After a scripted attack start, the rest of the tick is skipped until flags[29]
                // passes 5. Scene 1 seeds it with 1, so the counter reads 2, 3, 4, 5, 6, giving
                // five skipped ticks before control returns.
                if (this.inBoss) {
                    ++this.flags[29];
                    if (this.flags[29] > 5) {
                        this.inBoss = false;
                        this.stageCleared = false;
                        this.flags[29] = 0;
                    }
                    break;
                }

                // recompute the stats of the current weapon from its level tables
                this.experience = this.messageTimer * 3 + this.layerFlags[this.messageTimer] - 1;
                // Example: weapon type 1 at level 2 gives statRow 4. With equipGrades[1][3] equal
                // to 0, baseAttack is statTables[4][0][0].
                this.stageIndex = this.pathGrid[this.experience][0][this.pathDirs[this.messageTimer][3]];
                this.lives = this.pathGrid[this.experience][1][this.pathDirs[this.messageTimer][4]];
                this.money = this.pathGrid[this.experience][2][this.pathDirs[this.messageTimer][5]];
                // Each bonus is applied as its own integer division of the base. With base 100,
                // speedPercent 20 and speedBuffPercent 10, the result is 130. With base 7, a 10
                // percent bonus adds 0.
                this.hpBonus = this.money + this.money * this.gravity / 100 + this.money * this.chargeDamageB / 100;
                this.score = this.lives + this.lives * this.bestScore / 100 + this.lives * this.goldBonus / 100;
                this.atk = this.stageIndex + this.stageIndex * this.ammo2 / 100 + this.stageIndex * this.mapOffset / 100;
                this.flags[27] = 0;
                this.animCount = 0;
                if (!this.hasBonusPrompt) {
                    if (!this.hasItemC) {
                        // (maxHp << 2) / 10 is 40 percent of maxHp, so 40 when maxHp is 100. Only
                        // in free play (state 13), with a living player and inventory item 2 at
                        // exactly 1, is useItem(0, 1) triggered on that tick.
                        if (this.sound.items[2] == 1 && this.stageNumber == 13 && this.player.hp > 0 && this.player.hp < (this.baseAtk << 2) / 10) {
                            this.useItem(0, 1);
                        }

                        if (this.floatingTexts != null) {
                            // Stage type 6 uses a different motion: sprites are spawned near the
                            // bottom or the left of the view and call retreat each tick, while
                            // other stages drop them from the top.
                            if (this.loader.stageType == 6) {
                                // Every 8th tick at most one sprite is spawned. Setting i to 100
                                // ends the search after the first free slot is filled.
                                ++this.objectCount;
                                if (this.objectCount >= 8) {
                                    this.objectCount = 0;

                                    for (int i = 0; i < 15; ++i) {
                                        if (this.floatingTexts[i].active == 0) {
                                            // When randomInt(3) returns 0, the sprite is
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
                                ++this.objectCount;
                                // On other stages spawning waits 28 ticks. spawnTimer is zero on
                                // entry to the loop, so the first free slot always gets a random
                                // column along the top.
                                if (this.objectCount >= 28) {
                                    this.objectCount = 0;

                                    for (int i = 0; i < 15; ++i) {
                                        if (this.floatingTexts[i].active == 0) {
                                            if (this.objectCount == 0) {
                                                this.floatingTexts[i].configure(this.cameraX + this.columnX[this.random(5)] + this.random(20), 0);
                                                // When the board camera differs from this camera,
                                                // spawnTimer is set to 1 and the loop continues. The
                                                // next free slot then takes the edge branch below,
                                                // so a scrolling view gets a second sprite per wave.
                                                if (this.loader.cameraX != this.cameraX) {
                                                    this.objectCount = 1;
                                                }
                                            } else {
                                                // The edge sprite appears just beyond the side the
                                                // player faces: cameraX + 254 when direction is 1,
                                                // and cameraX - 20 otherwise.
                                                if (this.player.direction == 1) {
                                                    this.floatingTexts[i].configure(this.cameraX + 240 + 14, 0);
                                                } else {
                                                    this.floatingTexts[i].configure(this.cameraX - 20, 0);
                                                }

                                                this.objectCount = 0;
                                            }

                                            // When randomInt(3) returns 0, phase 2 is set on the
                                            // sprite just configured.
                                            if (this.random(3) == 0) {
                                                this.floatingTexts[i].phase = 2;
                                            }

                                            // Ends the search once spawnTimer is back at 0. That
                                            // means after one sprite when the view is still, or
                                            // after the edge sprite when it is scrolling.
                                            if (this.objectCount == 0) {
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
                            StageScript script = this.shop;
                            switch (script.stageId) {
                                case 0:
                                    // Scene 0 rewrites every actor's mode to 1000 on every tick it
                                    // runs, until phase 3 switches them to mode 1.
                                    for (int i = 0; i < script.game.actors.length; ++i) {
                                        script.game.actors[i].mode = 1000;
                                    }

                                    switch (script.counters[0]) {
                                        case 0:
                                            script.advanceWhen(1, 11, 11, 10);
                                            break;
                                        case 1:
                                            if (!script.game.textBoxShown) {
                                                // The first NPC walks right 4 pixels per tick while
                                                // no text box is open. Once past x 336 it is parked
                                                // at 10000, and the scene moves to phase 2.
                                                script.game.npcs[0].direction = 1;
                                                script.game.npcs[0].posX += 4;
                                                script.game.npcs[0].state = 1;
                                                if (script.game.npcs[0].posX > 336) {
                                                    script.game.npcs[0].posX = 10000;
                                                    script.counters[0] = 2;
                                                }
                                            }
                                            break;
                                        case 2:
                                            // Waits 11 ticks, then holds counters[1] at 11 so that
                                            // from then on every non-type-10 actor steps each
                                            // tick. The scene advances once an actor of type 2
                                            // reaches x 320 or less.
                                            script.counters[1]++;
                                            if (script.counters[1] >= 11) {
                                                script.counters[1] = 11;

                                                for (int i = 0; i < script.game.actors.length; ++i) {
                                                    if (script.game.actors[i].actorType != 10) {
                                                        script.game.actors[i].moveBy(3);
                                                        if (script.game.actors[i].actorType == 2 && script.game.actors[i].posX <= 320) {
                                                            script.advanceWhen(3, 0, 11, 11);
                                                        }
                                                    }
                                                }
                                            }
                                            break;
                                        case 3:
                                            if (!script.game.textBoxShown) {
                                                script.counters[0] = 4;
                                                // Closing the text box ends the cut-scene: the game
                                                // returns to state 13 with isBusy cleared, and every
                                                // actor is reset to mode 1 and state 0.
                                                script.game.gameState = 13;
                                                script.game.isBusy = false;
                                                script.game.flags[51] = 0;
                                                script.game.flags[22] = 4;

                                                for (int i = 0; i < script.game.actors.length; ++i) {
                                                    script.game.actors[i].mode = 1;
                                                    script.game.actors[i].state = 0;
                                                }
                                            }
                                            break;
                                        case 4:
                                            script.advanceWhen(5, 12, 11, 12);
                                            break;
                                        case 5:
                                            if (!script.game.textBoxShown) {
                                                script.game.player.direction = 1;
                                                script.game.player.moveX(6);
                                                // The player walks right 6 pixels per tick.
                                                // startPhase(6, 70) fires once the player is more
                                                // than 32 pixels past maxX.
                                                if (script.game.player.posX > script.game.maxX + 32) {
                                                    script.startPhase(6, 70);
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 1:
                                    switch (script.counters[0]) {
                                        case 0:
                                            // With startWeapon 0, the idle animation plays with
                                            // attacks locked until advanceCounter over slot 1 with
                                            // limit 12 succeeds. The scene then unlocks and moves
                                            // on.
                                            if (script.game.startWeapon == 0) {
                                                script.game.updateIdleAnim();
                                                script.game.attackLocked = true;
                                                if (rollChance(script.counters, 1, 12)) {
                                                    script.counters[0] = 1;
                                                    script.game.attackLocked = false;
                                                    script.game.player.state = 0;
                                                }
                                                break;
                                            }
                                            // Otherwise the weapon is switched from tick 12,
                                            // written again every tick up to 23, and at tick 24
                                            // the counter is zeroed by hand before phase 1.
                                            script.counters[1]++;
                                            if (script.counters[1] >= 12) {
                                                if (script.game.startWeapon == 1) {
                                                    script.game.weaponType = 1;
                                                } else {
                                                    script.game.weaponType = 2;
                                                }
                                            }

                                            if (script.counters[1] >= 24) {
                                                script.counters[1] = 0;
                                                script.counters[0] = 1;
                                                script.game.attackLocked = false;
                                                script.game.player.state = 0;
                                            }
                                            break;
                                        case 1:
                                            if (rollChance(script.counters, 1, 12)) {
                                                // State is 25 + weaponType * 3 + level, so weapon 1
                                                // at level 2 gives state 30. Setting attackStarted
                                                // with flags[29] at 1 triggers the five-tick skip at
                                                // the top of this case.
                                                script.game.player.state = 25 + script.game.weaponType * 3 + script.game.weaponLevels[script.game.weaponType];
                                                script.game.flags[29] = 1;
                                                script.game.attackStarted = true;
                                                script.counters[0] = 2;
                                            }
                                            break;
                                        case 2:
                                            // Waits until the player has left attack states (state
                                            // below 15), then restarts the demonstration from tile
                                            // (2, 18) with weapon 0. Scene 1 therefore loops until
                                            // the script changes stageId.
                                            if (script.game.player.state < 15 && rollChance(script.counters, 1, 12)) {
                                                script.counters[0] = 0;
                                                script.game.player.posY = 18 * script.game.tileSize;
                                                script.game.player.posX = 2 * script.game.tileSize;
                                                script.game.weaponType = 0;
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
                                    script.game.actors[0].mode = 1000;
                                    switch (script.counters[0]) {
                                        case 0:
                                            if (rollChance(script.counters, 1, 12)) {
                                                script.game.startJump(0);
                                                script.counters[0] = 1;
                                            }
                                            break;
                                        case 1:
                                            if (rollChance(script.counters, 1, 5)) {
                                                script.game.startAttack(0);
                                                // The attack starts with cooldown 21 and flags[2] at
                                                // 0, the same starting point the charge build-up
                                                // uses.
                                                script.game.cooldown = 21;
                                                script.game.flags[2] = 0;
                                                script.counters[0] = 2;
                                            }
                                            break;
                                        case 2:
                                            if (rollChance(script.counters, 1, 4)) {
                                                script.game.updateIdleAnim();
                                                script.counters[0] = 3;
                                            }
                                            break;
                                        case 3:
                                            if (script.game.player.state < 15 && rollChance(script.counters, 1, 3)) {
                                                script.counters[0] = 0;
                                                script.game.player.posY = 18 * script.game.tileSize;
                                                script.game.player.posX = 5 * script.game.tileSize;
                                                script.game.actors[0].hp = 1000;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 3:
                                    switch (script.counters[0]) {
                                        case 0:
                                            script.counters[1]++;
                                            // The jump is only triggered after at least 10 ticks
                                            // and once enemies[0] is in mode 3. counters[1] is
                                            // zeroed by hand because this branch does not use
                                            // advanceCounter.
                                            if (script.counters[1] >= 10 && script.game.enemies[0].mode == 3) {
                                                script.game.startJump(2);
                                                script.counters[1] = 0;
                                                script.counters[0] = 1;
                                            }
                                            break;
                                        case 1:
                                            // The demonstration repeats only when the player is
                                            // not charging and stands back on row 18 (288 pixels
                                            // at tile size 16). The player is then moved to tile
                                            // column 8.
                                            if (!script.game.charging && script.game.player.posY == 18 * script.game.tileSize && rollChance(script.counters, 1, 5)) {
                                                script.counters[0] = 0;
                                                script.game.player.posX = 8 * script.game.tileSize;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 4:
                                    script.game.actors[0].mode = 1000;
                                    switch (script.counters[0]) {
                                        case 0:
                                            if (rollChance(script.counters, 1, 12)) {
                                                // Actor 0 is put into state 17. Phase 1 waits until
                                                // that state is running with stance 0 and has passed
                                                // frame 0, then sets stance 3.
                                                script.game.actors[0].state = 17;
                                                script.counters[0] = 1;
                                            }
                                            break;
                                        case 1:
                                            if (script.game.actors[0].state == 17 && script.game.actors[0].stance == 0
                                                    && script.game.actors[0].lastFrame > 0) {
                                                script.game.actors[0].stance = 3;
                                                script.counters[0] = 2;
                                            }
                                            break;
                                        case 2:
                                            // Once a projectile exists and projectiles[0] is
                                            // within 80 pixels to the right of the player's
                                            // anchorX, the player is put into state 15.
                                            if (script.game.actorsActive > 0 && script.game.projectiles[0].posX <= script.game.player.anchorX + 80) {
                                                script.game.player.state = 15;
                                                script.counters[0] = 3;
                                            }
                                            break;
                                        case 3:
                                            // When no projectile is left active, the loop restarts
                                            // and actor 0's hp is refilled to 10000.
                                            if (script.game.actorsActive <= 0) {
                                                script.counters[0] = 0;
                                                script.game.actors[0].hp = 10000;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 5:
                                    script.game.actors[0].mode = 1000;
                                    switch (script.counters[0]) {
                                        case 0:
                                            script.counters[1]++;
                                            // After 12 ticks counters[1] stays clamped at 12. From
                                            // then on each tick in which the player is not
                                            // attacking starts the next combo step, and
                                            // counters[2] counts these so that three are
                                            // performed.
                                            if (script.counters[1] >= 12) {
                                                script.counters[1] = 12;
                                                if (script.game.player.state < 15) {
                                                    // Example: at weapon level 1 and comboIndex 0,
                                                    // comboTable[0][0] is 1, so the state becomes 15.
                                                    // Clearing flags[6] restarts the idle count that
                                                    // would otherwise reset comboIndex.
                                                    script.game.player.state = 14
                                                            + script.game.comboTable[script.game.weaponLevels[script.game.weaponType] - 1][script.game.comboIndex];
                                                    script.game.comboDelay = 0;
                                                    script.game.flags[6] = 0;
                                                    script.counters[2]++;
                                                    if (script.counters[2] >= 3) {
                                                        script.counters[2] = 0;
                                                        script.counters[1] = 0;
                                                        script.counters[0] = 1;
                                                    }
                                                }
                                            }
                                            break;
                                        case 1:
                                            if (script.game.player.state < 15) {
                                                // After the three combo steps, a fixed attack state
                                                // 26 is played and the combo index restarts at 0.
                                                script.game.player.state = 26;
                                                script.game.comboIndex = 0;
                                                script.counters[0] = 2;
                                            }
                                            break;
                                        case 2:
                                            // Actor 0's guardTimer is held at 0 every tick until
                                            // the actor reaches state 14.
                                            script.game.actors[0].guardTimer = 0;
                                            if (script.game.actors[0].state == 14) {
                                                script.game.actors[0].state = 14;
                                                script.counters[0] = 3;
                                            }
                                            break;
                                        case 3:
                                            if (rollChance(script.counters, 1, 24)) {
                                                // After 24 ticks, actor 0 is restored: state 0,
                                                // guardTimer 15, hp 30000, and position taken from
                                                // its vars[0]. The player goes back to tile column 2
                                                // for the next loop.
                                                script.game.actors[0].state = 0;
                                                script.game.actors[0].guardTimer = 15;
                                                script.game.actors[0].bossPhaseDone = false;
                                                script.game.actors[0].hp = 30000;
                                                script.game.actors[0].posX = script.game.actors[0].vars[0];
                                                script.game.player.posX = 2 * script.game.tileSize;
                                                script.counters[0] = 0;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 6:
                                    script.game.actors[0].mode = 1000;
                                    switch (script.counters[0]) {
                                        case 0:
                                            if (rollChance(script.counters, 1, 12)) {
                                                script.counters[0] = 1;
                                            }
                                            break;
                                        case 1:
                                            // The first tick in this phase only puts actor 0 into
                                            // state 16. Later ticks wait for frame 64 or beyond
                                            // plus eight counted ticks before spawning a type-10
                                            // actor that carries actor 0's direction and damage.
                                            if (script.game.actors[0].state == 16) {
                                                if (script.game.actors[0].currentFrame >= 64 && rollChance(script.counters, 1, 8)) {
                                                    script.game.spawnActor(script.game.actors[0].direction, script.game.actors[0], 10, script.game.actors[0].damage);
                                                    script.counters[0] = 2;
                                                }
                                                break;
                                            }
                                            script.game.actors[0].state = 16;
                                            break;
                                        case 2:
                                            if (rollChance(script.counters, 1, 4)) {
                                                script.game.player.state = 15;
                                                script.counters[0] = 3;
                                            }
                                            break;
                                        case 3:
                                            // A 25-tick pause, then actor 0 returns to state 0
                                            // with 20000 hp, and the scene loops.
                                            if (rollChance(script.counters, 1, 25)) {
                                                script.counters[0] = 0;
                                                script.game.actors[0].state = 0;
                                                script.game.actors[0].hp = 20000;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 7:
                                    script.game.actors[0].mode = 1000;
                                    // Actor 0 is pinned to mode 1000 and actor 1 to mode 2000 on
                                    // every tick of this scene.
                                    script.game.actors[1].mode = 2000;
                                    switch (script.counters[0]) {
                                        case 0:
                                            script.game.player.moveX(6);
                                            // The player walks in at 6 pixels per tick until
                                            // reaching tile column 6, 96 pixels at the default
                                            // tile size.
                                            if (script.game.player.posX >= 6 * script.game.tileSize) {
                                                script.counters[0] = 1;
                                                script.game.player.state = 0;
                                            }
                                            break;
                                        case 1:
                                            script.advanceWhen(2, 12, 11, 6);
                                            break;
                                        case 2:
                                            if (!script.game.textBoxShown) {
                                                // Once the text box closes, actor 0 is placed on
                                                // tile row 9 and set to state 7.
                                                script.game.actors[0].posY = 9 * script.game.tileSize;
                                                script.game.actors[0].state = 7;
                                                script.counters[0] = 3;
                                            }
                                            break;
                                        case 3:
                                            script.advanceWhen(4, 24, 11, 7);
                                            break;
                                        case 4:
                                            script.advanceSetState(5, 0, 1, 9);
                                            break;
                                        case 5:
                                            script.advanceWhen(6, 12, 11, 8);
                                            break;
                                        case 6:
                                            script.advanceSetState(7, 12, 1, 8);
                                            break;
                                        case 7:
                                            script.advanceWhen(8, 24, 11, 9);
                                            break;
                                        case 8:
                                            script.advanceSetState(9, 0, 0, 5);
                                            break;
                                        case 9:
                                            // The last phase waits 15 ticks and then calls
                                            // startPhase(10, 40).
                                            if (rollChance(script.counters, 1, 15)) {
                                                script.startPhase(10, 40);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 9:
                                    for (int i = 0; i < script.game.actors.length; ++i) {
                                        script.game.actors[i].mode = 1000;
                                    }

                                    switch (script.counters[0]) {
                                        case 0:
                                            script.game.player.direction = 1;
                                            script.game.player.moveX(6);
                                            // The player walks right until x 160 and then stops in
                                            // state 0.
                                            if (script.game.player.posX >= 160) {
                                                script.game.player.state = 0;
                                                script.counters[0] = 1;
                                            }
                                            break;
                                        case 1:
                                            // counters[1] / 7 % 2 flips every seven ticks: ticks 0
                                            // to 6 face direction 1, and ticks 7 to 13 face
                                            // direction 0.
                                            if (script.counters[1] / 7 % 2 == 0) {
                                                script.game.player.direction = 1;
                                            } else if (script.counters[1] / 7 % 2 == 1) {
                                                script.game.player.direction = 0;
                                            }

                                            script.advanceWhen(2, 22, 12, 0);
                                            break;
                                        case 2:
                                            if (!script.game.textBoxShown && rollChance(script.counters, 1, 10)) {
                                                // The actor indexed by counters[2] is placed at tile
                                                // (8, 10) and set to state 7, after the text box has
                                                // closed and ten ticks have been counted.
                                                script.game.actors[script.counters[2]].posX = 8 * script.game.tileSize;
                                                script.game.actors[script.counters[2]].posY = 10 * script.game.tileSize;
                                                script.game.actors[script.counters[2]].state = 7;
                                                script.counters[0] = 3;
                                            }
                                            break;
                                        case 3:
                                            // When that actor returns to state 0, the actor
                                            // indexed by counters[3] is put just off the left edge
                                            // at -48, facing direction 1, ready to walk in.
                                            if (script.game.actors[script.counters[2]].state == 0) {
                                                script.game.player.direction = 1;
                                                script.game.actors[script.counters[3]].posX = -48;
                                                script.game.actors[script.counters[3]].direction = 1;
                                                script.advanceWhen(4, 4, 12, 1);
                                            }
                                            break;
                                        case 4:
                                            if (!script.game.textBoxShown) {
                                                // That actor walks 3 pixels per tick while no text
                                                // box is open, and stops in state 0 at tile column
                                                // 3.
                                                script.game.actors[script.counters[3]].moveBy(3);
                                                if (script.game.actors[script.counters[3]].posX >= 3 * script.game.tileSize) {
                                                    script.advanceWhen(5, 0, 12, 2);
                                                    script.game.actors[script.counters[3]].state = 0;
                                                }
                                            }
                                            break;
                                        case 5:
                                            if (!script.game.textBoxShown) {
                                                script.game.actors[script.counters[3]].state = 15;
                                                script.counters[0] = 6;
                                            }
                                            break;
                                        case 6:
                                            script.game.player.direction = 0;
                                            // Advancing depends on the player already being in
                                            // state 5, which other code must set. The facing is
                                            // forced to direction 0 every tick meanwhile.
                                            if (script.game.player.state == 5) {
                                                script.advanceWhen(7, 16, 12, 3);
                                                script.game.player.state = 5;
                                            }
                                            break;
                                        case 7:
                                            if (!script.game.textBoxShown) {
                                                script.startPhase(8, 50);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 10:
                                    switch (script.counters[0]) {
                                        case 0:
                                            // While flags[25] is counting down, the rest of the
                                            // phase is skipped. flags[50] is cleared on the tick
                                            // the count reaches 0.
                                            if (script.game.flags[25] > 0) {
                                                script.game.flags[25]--;
                                                if (script.game.flags[25] <= 0) {
                                                    script.game.flags[50] = 0;
                                                }
                                                break;
                                            }
                                            script.advanceWhen(1, 11, 12, 5);
                                            break;
                                        case 1:
                                            if (!script.game.textBoxShown) {
                                                // The NPC indexed by counters[2] walks left 4 pixels
                                                // per tick. It is marked with lifeState -1 once it
                                                // is more than 32 pixels off the left edge.
                                                script.game.npcs[script.counters[2]].direction = 0;
                                                script.game.npcs[script.counters[2]].posX -= 4;
                                                script.game.npcs[script.counters[2]].state = 1;
                                                if (script.game.npcs[script.counters[2]].posX < -32) {
                                                    script.game.npcs[script.counters[2]].lifeState = -1;
                                                    script.counters[0] = 2;
                                                }
                                            }
                                            break;
                                        case 2:
                                            script.game.player.direction = 0;
                                            // The board scrolls on every tick of this phase. The
                                            // player moves 6 pixels per tick until within two
                                            // tiles of the NPC indexed by counters[3], then stops
                                            // with hp refilled to maxHp.
                                            script.game.board.scrollX();
                                            if (script.game.player.posX <= script.game.npcs[script.counters[3]].posX + 2 * script.game.tileSize) {
                                                script.game.player.state = 0;
                                                script.game.player.hp = script.game.maxHp;
                                                script.advanceWhen(3, 4, 12, 6);
                                                break;
                                            }
                                            script.game.player.moveX(6);
                                            break;
                                        case 3:
                                            if (!script.game.textBoxShown) {
                                                script.counters[1]++;
                                                // Once the text box closes, there is a short delay
                                                // while counters[1] passes 5, then that NPC leaves
                                                // left the same way, and counters[1] is zeroed.
                                                if (script.counters[1] > 5) {
                                                    script.game.npcs[script.counters[3]].direction = 0;
                                                    script.game.npcs[script.counters[3]].posX -= 4;
                                                    script.game.npcs[script.counters[3]].state = 1;
                                                    if (script.game.npcs[script.counters[3]].posX <= -32) {
                                                        script.game.npcs[script.counters[3]].lifeState = -1;
                                                        script.counters[0] = 4;
                                                        script.counters[1] = 0;
                                                    }
                                                }
                                            }
                                            break;
                                        case 4:
                                            script.game.gameState = 13;
                                            script.game.isBusy = false;
                                            script.game.flags[51] = 0;
                                            script.game.flags[22] = 4;
                                            // Phase 5 has no case, so after this single tick the
                                            // scene does nothing more while state stays 13.
                                            script.counters[0] = 5;
                                            script.game.notifyEvent(14, 5);
                                            break;
                                        case 100:
                                            // Entry point for this scene: phase 101 sets flags[50]
                                            // and a 20-tick flags[25] countdown, which phase 0
                                            // consumes before its own work.
                                            script.advanceWhen(101, 8, 12, 4);
                                            break;
                                        case 101:
                                            if (!script.game.textBoxShown) {
                                                script.game.flags[50] = 1;
                                                script.game.flags[25] = 20;
                                                script.counters[0] = 0;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 11:
                                    switch (script.counters[0]) {
                                        case 0:
                                            script.game.flags[22] = 0;
                                            script.game.flags[50] = 1;
                                            script.game.flags[25]++;
                                            // flags[25] << 1 exceeds 40 once flags[25] reaches 21,
                                            // so this phase lasts 21 ticks before the player is
                                            // placed at -48 facing direction 1.
                                            if (script.game.flags[25] << 1 > 40) {
                                                script.counters[0] = 1;
                                                script.game.player.posX = -48;
                                                script.game.player.direction = 1;
                                            }
                                            break;
                                        case 1:
                                            script.game.flags[50] = 0;
                                            script.game.flags[25] = 0;
                                            script.counters[1]++;
                                            // After a five-tick pause, the player walks in 6
                                            // pixels per tick to x 128. Targets are then prepared
                                            // before the first dialogue step.
                                            if (script.counters[1] >= 5) {
                                                script.game.player.moveX(6);
                                                if (script.game.player.posX >= 128) {
                                                    script.game.player.state = 0;
                                                    script.counters[0] = 2;
                                                    script.prepareTargets(24);
                                                    script.advanceWhen(2, 9, 12, 7);
                                                }
                                            }
                                            break;
                                        case 2:
                                            // Phases 2 to 9 alternate between moveTarget and
                                            // holdTarget, each with the next phase number and a
                                            // scene-specific argument.
                                            script.moveTarget(3, 8);
                                            break;
                                        case 3:
                                            script.holdTarget(4, 22);
                                            break;
                                        case 4:
                                            script.moveTarget(5, 9);
                                            break;
                                        case 5:
                                            script.holdTarget(6, 21);
                                            break;
                                        case 6:
                                            script.moveTarget(7, 10);
                                            break;
                                        case 7:
                                            script.holdTarget(8, 19);
                                            break;
                                        case 8:
                                            script.moveTarget(9, 11);
                                            break;
                                        case 9:
                                            script.holdTarget(10, 19);
                                            break;
                                        case 10:
                                            script.game.npcs[0].lifeState = -1;
                                            script.advanceWhen(11, 4, 12, 12);
                                            break;
                                        case 11:
                                            if (!script.game.textBoxShown) {
                                                script.game.player.moveX(6);
                                                // The player walks right until more than 352 pixels
                                                // past cameraX, which is 320 plus 32. The scene then
                                                // relocates the player to maxX - 32 and starts a
                                                // 20-tick countdown in flags[25].
                                                if (script.game.player.posX > script.game.cameraX + 320 + 32) {
                                                    script.counters[0] = 12;
                                                    script.game.flags[50] = 1;
                                                    script.game.flags[25] = 20;
                                                    script.game.player.posX = script.game.maxX - 32;
                                                    script.game.player.state = 0;
                                                }
                                            }
                                            break;
                                        case 12:
                                            script.game.flags[25]--;
                                            // When the countdown ends, control returns to free
                                            // play with hp and ammo refilled. The story step is
                                            // completed, its index set to -1, an event raised and
                                            // the game saved to slot 1, all within the same tick.
                                            if (script.game.flags[25] <= 0) {
                                                script.game.gameState = 13;
                                                script.game.player.hp = script.game.maxHp;
                                                script.game.ammo = script.game.gaugeMax;
                                                script.game.isBusy = false;
                                                script.game.flags[50] = 0;
                                                script.game.flags[22] = 0;
                                                script.game.flags[51] = 0;
                                                script.game.story.completeStep();
                                                script.game.story.currentIndex = -1;
                                                script.game.notifyEvent(14, 0);
                                                script.game.saveManager.save(1);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 12:
                                    script.updateScene12();
                                    break;
                                case 13:
                                    script.updateScene13();
                                    break;
                                case 14:
                                    script.updateScene14();
                                    break;
                                case 15:
                                    // Player movement is cleared on every tick of this scene, and
                                    // in phase 0 every NPC is forced to state 0.
                                    script.game.isMoving = false;
                                    switch (script.counters[0]) {
                                        case 0:
                                            for (int i = 0; i < script.game.npcs.length; ++i) {
                                                script.game.npcs[i].state = 0;
                                            }

                                            if (rollChance(script.counters, 1, 6)) {
                                                script.game.board.scrollOffset = 1;
                                                script.game.board.transitionState = 0;
                                                script.counters[0] = 1;
                                            }
                                            break;
                                        case 1:
                                            if (rollChance(script.counters, 1, 20)) {
                                                // The actor array is replaced by a single empty
                                                // slot. The mode write on the next line relies on
                                                // spawnObject filling slot 0, because a new array
                                                // holds null.
                                                script.game.actors = new Actor[1];
                                                // The object is spawned 120 pixels right of cameraX
                                                // on tile row 7.
                                                script.game.board.spawnObject(0, script.game.cameraX + 120, 7 * script.game.tileSize, 10);
                                                script.game.actors[0].mode = 1000;
                                                script.counters[0] = 2;
                                            }
                                            break;
                                        case 2:
                                            script.advanceWhen(3, 23, 13, 0);
                                            break;
                                        case 3:
                                            if (!script.game.textBoxShown && rollChance(script.counters, 1, 6)) {
                                                script.game.actors[0].state = 5;
                                                script.counters[0] = 4;
                                            }
                                            break;
                                        case 4:
                                            if (rollChance(script.counters, 1, 20)) {
                                                // The second transition uses scrollOffset 3, where
                                                // the first used 1. Both reset transitionState to 0
                                                // so the board restarts its transition.
                                                script.game.board.scrollOffset = 3;
                                                script.game.board.transitionState = 0;
                                                script.counters[0] = 5;
                                            }
                                            break;
                                        case 5:
                                            script.advanceWhen(6, 20, 13, 1);
                                            break;
                                        case 6:
                                            if (!script.game.textBoxShown) {
                                                script.counters[0] = 7;
                                                // Closing the last text box hands back free play:
                                                // state 13, isBusy cleared, and flags[51] cleared.
                                                script.game.gameState = 13;
                                                script.game.isBusy = false;
                                                script.game.flags[51] = 0;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 16:
                                    script.updateEvents();
                                    break;
                                case 20:
                                    script.updateTimeline();
                                    break;
                                default:
                                    break;
                            }
                        }

                        // Everything from here to the hit-pause branch is the normal per-tick
                        // simulation. Its order matters: timers run first, then player motion,
                        // collision, jump, movement and objects, then the camera, actors,
                        // projectiles, stage, entities, charge, particles, HUD, story and board.
                        if (!this.dialogOpen) {
                            ++this.spawnY;
                            // warmupTicks counts up from its starting value and then stays at 8.
                            if (this.spawnY > 8) {
                                this.spawnY = 8;
                            }

                            this.updateTimers();
                            // With skill 1 enabled, a living player gains 1 hp each time
                            // advanceCounter succeeds on flags[37] with limit 12. The result is
                            // then capped at maxHp.
                            if (this.flagBytes[1] == 1 && this.player.hp > 0 && rollChance(this.flags, 37, 12)) {
                                ++this.player.hp;
                                if (this.player.hp > this.baseAtk) {
                                    this.player.hp = this.baseAtk;
                                }
                            }

                            ForgeMenu menu = this.hud;
                            if (menu.slotData != null) {
                                // Each HUD slot entry is aged by one tick with its field 2 lowered
                                // by 7. It is dropped once field 3 reaches 6, so an entry created
                                // at 0 lasts six ticks and falls 42 in total.
                                for (int i = 0; i < menu.slotData.length; ++i) {
                                    if (null != menu.slotData[i]) {
                                        menu.slotData[i][3]++;
                                        menu.slotData[i][2] -= 7;
                                        if (menu.slotData[i][3] >= 6) {
                                            menu.slotData[i] = null;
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
                            if (this.comboHits2 > 0 && this.player.state < 15 && rollChance(this.flags, 6, 5)) {
                                this.comboHits2 = 0;
                            }

                            if (this.extraScore > 0 && this.player.state < 15 && rollChance(this.flags, 6, 5)) {
                                this.extraScore = 0;
                            }

                            if (!this.canJump) {
                                // Releasing charge restores the full cooldown budget of 21 every
                                // tick.
                                this.cooldown = 21;
                            }

                            // autoMove is cleared once advanceCounter succeeds on flags[10] with
                            // limit 12.
                            if (this.isMoving && rollChance(this.flags, 10, 12)) {
                                this.isMoving = false;
                            }

                            this.hud.handleExitAnimation();
                            // Story notices wait for their condition. Values 1 and 4 wait for free
                            // play and value 3 waits until canRevive is false. Each clears
                            // stateFlag only once shown, so a blocked notice is retried on later
                            // ticks.
                            if (!this.menuLocked && this.story.stateFlag > 0) {
                                if (this.story.stateFlag == 1) {
                                    if (this.stageNumber == 13) {
                                        this.hud.showNotice("开启新关卡", 1);
                                        this.story.stateFlag = 0;
                                    }
                                } else if (this.story.stateFlag == 3) {
                                    if (!this.isAttacking) {
                                        this.hud.showNotice("开启新挑战", 1);
                                        this.story.stateFlag = 0;
                                    }
                                } else if (this.story.stateFlag == 4) {
                                    if (this.stageNumber == 13) {
                                        this.hud.showNotice("新传送点开启", 1);
                                        this.story.stateFlag = 0;
                                    }
                                } else {
                                    // Any other non-zero stateFlag shows this notice and sets
                                    // hasBonusPrompt, which suspends the gameplay block from the
                                    // next tick.
                                    this.hud.showNotice("获得新武器", 1);
                                    this.hasItemC = true;
                                    this.story.stateFlag = 0;
                                }
                            }

                            // The save notice waits until no text box, prompt answer, freeze or
                            // non-free-play state is active, and is shown once.
                            if (this.jumpBoost && !this.menuLocked && !this.damageBoost && !this.isDefeated && this.stageNumber == 13) {
                                this.hud.showNotice("任务完成已存档", 1);
                                this.jumpBoost = false;
                            }

                            this.updateDeath();
                            this.player.updateAnimation(0);
                            this.updateEdgeFlag();
                            // attack states push the player along the facing direction
                            if (this.player.state >= 15 && this.player.state <= 23) {
                                if (this.player.direction == 1) {
                                    if (!this.hasItemB) {
                                        if (!this.bossDefeated || this.actionType == 0) {
                                            this.player.posX += this.attackMoveData[this.player.state - 15][this.player.lastFrame];
                                        }
                                    } else if (this.player.state < 21) {
                                        this.player.posX--;
                                    }
                                } else if (!this.hasItemB) {
                                    if (!this.bossDefeated || this.actionType == 0) {
                                        this.player.posX -= this.attackMoveData[this.player.state - 15][this.player.lastFrame];
                                    }
                                } else if (this.player.state < 21) {
                                    this.player.posX++;
                                }
                            } else if (this.player.state >= 32) {
                                if (this.player.direction == 1) {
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
                            // The camera follows only outside drawMode 1 and when no dialog is
                            // open, unless autoMode is on. In drawMode 1 the player is instead
                            // clamped vertically.
                            if (this.menuOffset != 1 && (!this.paused || this.xSelected)) {
                                this.updateCamera();
                            } else if (this.menuOffset == 1) {
                                // The clamp keeps posY within five tiles above the map bottom.
                                // With 20 rows of 16 pixels that is 240 to 320.
                                if (this.player.posY <= this.enemyAlive * this.tileSize - 5 * this.tileSize) {
                                    this.player.posY = this.enemyAlive * this.tileSize - 5 * this.tileSize;
                                } else if (this.player.posY >= this.enemyAlive * this.tileSize) {
                                    this.player.posY = this.enemyAlive * this.tileSize;
                                }
                            }

                            // flags[2] climbs while cooldown - 5 * flags[2] is above -20. With
                            // cooldown 21 it stops at 9, because 21 - 45 = -24, while at 8 the
                            // value 21 - 40 = -19 still allows one more step.
                            if (this.bossDefeated && this.cooldown - this.flags[2] * 5 > -20) {
                                ++this.flags[2];
                            }

                            this.updateActors();
                            // Projectiles are only stepped while actorsActive is non-zero. A
                            // projectile whose posY became 10000 during its step is freed in the
                            // same tick.
                            if (this.lockCount != 0) {
                                for (int i = 0; i < this.projectiles.length; ++i) {
                                    if (this.projectiles[i].state == 1) {
                                        this.updateProjectile(this.projectiles[i]);
                                        if (this.projectiles[i].posY == 10000) {
                                            this.projectiles[i].state = 0;
                                        }
                                    }
                                }
                            }

                            if (this.player.state >= 15) {
                                // Example: a row of {6, 3} gives scrollX2 = 0 for frames 0 to 2
                                // and 6 from frame 3 on. A row of {6, -1} gives 6 from the first
                                // frame.
                                if (this.feiData[this.player.state - 15][1] == -1) {
                                    this.scrollX2 = this.feiData[this.player.state - 15][0];
                                } else if (this.player.lastFrame >= this.feiData[this.player.state - 15][1]) {
                                    this.scrollX2 = this.feiData[this.player.state - 15][0];
                                } else {
                                    this.scrollX2 = 0;
                                }
                            } else {
                                this.scrollX2 = 0;
                            }

                            this.updateStage();
                            if (!this.isDefeated) {
                                this.updateEntities();
                            }

                            // animCount is zeroed near the start of this case, so this checks that
                            // nothing raised it this tick. After advanceCounter succeeds on
                            // flags[5] with limit 16, bonusPoints and attackTimer are cleared.
                            if (this.animCount == 0 && rollChance(this.flags, 5, 16)) {
                                this.bonusPoints = 0;
                                this.attackTimer = 0;
                            }

                            if (this.stageNumber == 13) {
                                this.updateCharge();
                            }

                            this.updateParticles();
                            // Cleared after actors, entities and particles have run, so the next
                            // tick starts counting hits from zero.
                            this.cameraTimer = 0;
                            this.hud.updateFade();
                            this.story.update();
                            this.updateMisc();
                            // In free play the board runs its full update and the recovery item is
                            // used. In scripted state 3 only the scroll animation advances.
                            if (this.stageNumber == 13) {
                                this.loader.update();
                                this.useRecoveryItem();
                            } else {
                                this.loader.stepScrollAnimation();
                            }
                        } else if (this.dialogOpen) {
                            // A hit pause lasts until advanceCounter succeeds on flags[23] with
                            // limit 10. isBusy is released only outside scripted state 3, so a
                            // cut-scene keeps control.
                            if (rollChance(this.flags, 23, 10)) {
                                this.dialogOpen = false;
                                if (this.stageNumber != 3) {
                                    this.stageCleared = false;
                                }
                            }

                            this.hud.updateFade();
                        }
                    } else {
                        this.hud.updateFade();
                    }
                } else {
                    this.hud.updateFade();
                    if (!this.damageBoost) {
                        // During defeat, counters[0] to 3 are bumped in turn, chosen by
                        // counters[4] % 4, so slot 4 itself is never bumped here. A restart
                        // happens after 16 counted ticks unless a prompt answer is pending.
                        this.counters[this.counters[4] % 4]++;
                        if (rollChance(this.counters, 4, 16)) {
                            this.hasBonusPrompt = false;
                            // From stage index 2 on, the defeat sends the game to another screen.
                            // Earlier stages just refill hp and ammo in place.
                            if (this.score2 >= 2) {
                                this.changeState(1, 1);
                            } else {
                                this.player.hp = this.baseAtk;
                                this.ammo = this.gaugeMax;
                            }

                            this.flags[0] = 0;
                            // Free play moves to state 2, which on the next tick reloads the level
                            // when menuCursor is 0.
                            if (this.stageNumber == 13) {
                                this.stageNumber = 2;
                            }
                        }
                    }
                }

                // Runs in both states 3 and 13, whichever branch above was taken, including
                // defeat, hit pause and the bonus prompt.
                this.updateAutoMove();
                break;
            case 4:
                if (this.selectedItem == 0) {
                    ++this.flags[32];
                    // Phase 0 plays fmAction[0] up to its length minus 21, then resets the index
                    // and switches to phase 1.
                    if (this.flags[32] >= this.pathTiles[0].length - 21) {
                        this.flags[32] = 0;
                        this.selectedItem = 1;
                    }
                } else {
                    ++this.flags[32];
                    // Phase 1 loops over the last four entries of fmAction[1]. With a length of
                    // 30, the index cycles 26, 27, 28, 29 and back to 26.
                    if (this.flags[32] >= this.pathTiles[1].length) {
                        this.flags[32] = this.pathTiles[1].length - 4;
                    }
                }
                this.hud.updateFade();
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
                this.hud.updateFade();
                // Among these fade-only states, only state 27 also runs the HUD exit animation.
                if (this.stageNumber == 27) {
                    this.hud.handleExitAnimation();
                }
                break;
            case 16:
                // The exit animation pauses while a prompt answer is pending. The fade keeps
                // running either way.
                if (!this.damageBoost) {
                    this.hud.handleExitAnimation();
                }

                this.hud.updateFade();
                break;
            case 20:
            case 22:
                // Both states hand over to loadStage(0) on every tick spent in them.
                this.loadStage(0);
                break;
            case 26:
                this.hud.updateFade();
                break;
            case 35:
                this.hud.updateFade();
                break;
            default:
                break;
        }

        // Runs after every branch, so the renderer always receives the flags as they stand at the
        // end of the tick.
        this.renderer.setValues(this.flags);
    }
}
