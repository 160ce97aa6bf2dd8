/**
 * Advances every actor in the actors array by one frame through the single private pass
 * updateEntities, which reads and writes almost all shared state through each actor's game
 * reference. For each occupied slot the pass updates an on-screen flag, ticks short hit-lock
 * timers and loads the type's width and height into game.enemyAlive and game.enemyCap. It then
 * runs the movement logic chosen by the actor's stance and mode, tests the actor against other
 * attackers and the player's attack box, and applies the actor's contact damage to the player.
 * Death handling comes last, and endUpdate closes every processed actor's frame.
 */
public final class GameState {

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
                            // onGround acts as a visibility flag here: 0 means never seen (the
                            // actor is skipped below), 1 on screen, 2 seen and since left. Type 10
                            // uses a 32 pixel horizontal margin both ways, and the 320 by 240
                            // added to the camera position are the right and bottom of the view.
                            if (actors[i].onGround != 1) {
                                // Entering needs the actor within 32 pixels of the view sideways,
                                // with posY between cameraY and cameraY + 240 + 64, since posY is
                                // the actor's bottom and the test allows 64 pixels of height above
                                // it.
                                if (((actors[i].posX + actors[i].game.enemyAlive >= actors[i].game.cameraX - 32 && actors[i].posX <= actors[i].game.cameraX + 320 + 32) &&
                                        actors[i].posY >= actors[i].game.cameraY && actors[i].posY - 64 <= actors[i].game.cameraY + 240)) {
                                    actors[i].onGround = 1;
                                }
                            } else if (actors[i].posX + actors[i].game.enemyAlive < actors[i].game.cameraX - 32 || actors[i].posX > actors[i].game.cameraX + 320 + 32 || actors[i].posY - 64 > actors[i].game.cameraY + 240 || actors[i].posY < actors[i].game.cameraY) {
                                actors[i].onGround = 2;
                            }
                        } else if (actors[i].onGround != 1) {
                            // The local named cameraX holds posX + 64, the right edge assumed for
                            // these types in the entry test; it is not a camera coordinate.
                            int cameraX = actors[i].posX + 64;
                            // Example with cameraX 100: the actor becomes visible once posX + 64
                            // >= 52 and posX <= 468, so a 48 pixel margin applies on both sides.
                            if (cameraX >= actors[i].game.cameraX - 48 && actors[i].posX <= actors[i].game.cameraX + 320 + 48 && actors[i].posY >= actors[i].game.cameraY && actors[i].posY - 64 <= actors[i].game.cameraY + 240) {
                                actors[i].onGround = 1;
                            }
                        } else if (actors[i].posX + 64 < actors[i].game.cameraX - 48 || actors[i].posX > actors[i].game.cameraX + 320 + 64 || actors[i].posY - 64 > actors[i].game.cameraY + 240 || actors[i].posY < actors[i].game.cameraY) {
                            actors[i].onGround = 2;
                        }

                        // vars[5] is a hit lock: while it is nonzero the hit tests further down
                        // (mode 99 attackers and the player's attack box) skip this actor. Value 1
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
                                    // Only states from 26 up index hudTiles, at state - 26, so
                                    // hudTiles needs a row for each such state; the lock drops if
                                    // player.lastFrame equals any entry of that row.
                                    for (int j = 0; j < actors[i].game.hudTiles[actors[i].game.player.state - 26].length; j++) {
                                        if (actors[i].game.player.lastFrame == actors[i].game.hudTiles[actors[i].game.player.state - 26][j]) {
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
                                if (rollChance(actors[i].vars, 12, 5)) {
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
                        // left at 0 get no movement, hit tests, death handling or endUpdate.
                        if (actors[i].onGround > 0) {
                            if (actors[i].currentFrame != -1) {
                                // The type's width and height are read at actorType + 2, so
                                // actorWidths and fallSpeeds need two more entries than the
                                // highest type. All later bounds tests for this actor use
                                // enemyAlive as its horizontal extent and enemyCap as its height.
                                actors[i].game.enemyAlive = actors[i].game.actorWidths[actors[i].actorType + 2];
                                actors[i].game.enemyCap = actors[i].game.fallSpeeds[actors[i].actorType + 2];
                                // Type 11 in state 7 uses a fixed width of 46 instead of the table
                                // value.
                                if (actors[i].actorType == 11 && actors[i].state == 7) {
                                    actors[i].game.enemyAlive = 46;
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
                            if (actors[i].hitFlag && actors[i].health > 0) {
                                // The push goes away from the player's facing side: a player with
                                // facingLeft 1 moves the actor toward larger x. jumpFrames is
                                // indexed by baseAttack 0 to 4, so it needs at least five entries.
                                if (actors[i].game.player.facingLeft == 1) {
                                    actors[i].posX += actors[i].game.jumpFrames[actors[i].baseAttack];
                                } else {
                                    actors[i].posX -= actors[i].game.jumpFrames[actors[i].baseAttack];
                                }
                                actors[i].clampToWorld();
                                // After five pushed passes baseAttack wraps back to 0 and hitFlag
                                // is cleared, which ends the knockback.
                                actors[i].baseAttack++;
                                if (actors[i].baseAttack > 4) {
                                    actors[i].baseAttack = 0;
                                    actors[i].hitFlag = false;
                                }
                            }

                            // While paused, nothing below moves. The one exception is a dead actor
                            // of type 17 or above when score2 is 31.
                            if (!actors[i].game.paused || ((actors[i].actorType >= 17 && actors[i].health <= 0) && actors[i].game.score2 == 31)) {
                                // stance 0 is the grounded state where mode logic runs; stances 1
                                // to 6 are the airborne arcs handled further down.
                                if (actors[i].stance == 0) {
                                    if (actors[i].moveLocked == 0) {
                                        if (actors[i].mode != 10) {
                                            // With autoMode on, types 11 and above are driven by
                                            // updateBehavior instead of the mode switch. Type 10
                                            // uses its own two-mode flight logic, and all other
                                            // types use the shared mode switch.
                                            if (actors[i].game.autoMode && actors[i].actorType >= 11) {
                                                actors[i].updateBehavior();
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
                                                        // here, giving facingLeft 1.
                                                        if (actors[i].vars[0] >= 0) {
                                                            actors[i].facingLeft = 1;
                                                        } else {
                                                            actors[i].facingLeft = 0;
                                                        }
                                                        // Flight is kept to x in [0, maxX - width] and y in
                                                        // [40, mapRows * 16 - 3 * tileSize]; with 15 rows
                                                        // and 16 pixel tiles the lowest allowed posY is 192.
                                                        if (actors[i].posX < 0) {
                                                            actors[i].posX = 0;
                                                        } else if (actors[i].posX + actors[i].game.enemyAlive > actors[i].game.maxX) {
                                                            actors[i].posX = actors[i].game.maxX - actors[i].game.enemyAlive;
                                                        }
                                                        if (actors[i].posY < 40) {
                                                            actors[i].posY = 40;
                                                        } else if (actors[i].posY > (actors[i].game.mapRows << 4) - (3 * actors[i].game.tileSize)) {
                                                            actors[i].posY = (actors[i].game.mapRows << 4) - (3 * actors[i].game.tileSize);
                                                        }
                                                        // aimAt is called again each time advanceCounter on
                                                        // slot 2 with limit 12 returns true, so the flight
                                                        // path is recalculated periodically.
                                                        if (rollChance(actors[i].vars, 2, 12)) {
                                                            actors[i].aimAt(0, 4, 1);
                                                            break;
                                                        }
                                                        break;
                                                }
                                            } else {
                                                // checkDetection runs before the mode switch on
                                                // every pass, so a mode it sets takes effect in the
                                                // same pass.
                                                actors[i].checkDetection();
                                                switch (actors[i].mode) {
                                                    case 0:
                                                        actors[i].tickCooldown();
                                                        break;
                                                    case 1:
                                                        // Types whose frameCounts entry is 1 turn toward the
                                                        // target on every mode 1 pass.
                                                        if (actors[i].game.frameCounts[actors[i].actorType] == 1) {
                                                            actors[i].turnToTarget();
                                                        }
                                                        // vars[2] == 0 means the attack is ready; while it
                                                        // counts up the range test is skipped.
                                                        if (actors[i].vars[2] == 0) {
                                                            // The reach frameDelays[type] extends the actor's
                                                            // box to the left when facingLeft is 0 and past its
                                                            // right edge when facingLeft is 1. A zero
                                                            // damageDelays entry skips the vertical test;
                                                            // otherwise player.posY must be above posY -
                                                            // enemyCap - 2 and no lower than posY + hitDepth -
                                                            // damageDelays[type].
                                                            if (((actors[i].facingLeft == 0 && actors[i].game.player.hitRight >= actors[i].posX - actors[i].game.frameDelays[actors[i].actorType] && actors[i].game.player.hitLeft <= actors[i].posX + actors[i].game.enemyAlive) || (actors[i].facingLeft == 1 && actors[i].game.player.hitRight >= actors[i].posX && actors[i].game.player.hitLeft <= actors[i].posX + actors[i].game.enemyAlive + actors[i].game.frameDelays[actors[i].actorType])) && (actors[i].game.damageDelays[actors[i].actorType] == 0 || (actors[i].game.player.posY <= actors[i].posY + actors[i].game.hitDepth - actors[i].game.damageDelays[actors[i].actorType] && actors[i].game.player.posY > actors[i].posY - actors[i].game.enemyCap - 2))) {
                                                                if (actors[i].screenOnlyAttack == 1) {
                                                                    // Actors with screenOnlyAttack 1 attack only while
                                                                    // currently on screen, and, except for type 6, only
                                                                    // while they overlap the span from minX to maxX.
                                                                    if (actors[i].onGround == 1 && (actors[i].actorType == 6 || actors[i].posX <= actors[i].game.maxX && actors[i].posX + actors[i].game.enemyAlive >= actors[i].game.minX)) {
                                                                        actors[i].rollAttack();
                                                                    }
                                                                } else {
                                                                    actors[i].rollAttack();
                                                                }
                                                            } else if (actors[i].actorType == 8 && actors[i].vars[2] == 0) {
                                                                // Type 8 has a second, longer reach from column 3 of
                                                                // row 0 of its eAttack2AiData table, tested only
                                                                // when the normal range missed; its vertical window
                                                                // uses a fixed 5 instead of damageDelays.
                                                                short reach = actors[i].game.eAttack2AiData[actors[i].actorType][0][3];
                                                                if ((actors[i].facingLeft == 0 && actors[i].game.player.hitRight >= actors[i].posX - reach && actors[i].game.player.hitLeft <= actors[i].posX + actors[i].game.enemyAlive || actors[i].facingLeft == 1 && actors[i].game.player.hitRight >= actors[i].posX && actors[i].game.player.hitLeft <= actors[i].posX + actors[i].game.enemyAlive + reach) && actors[i].game.player.posY <= actors[i].posY + actors[i].game.hitDepth - 5 && actors[i].game.player.posY > actors[i].posY - actors[i].game.enemyCap - 2) {
                                                                    // Rows 1 to 3 of the table hold a roll threshold in
                                                                    // column 0 and a mode, a vars slot and a value for
                                                                    // that slot in columns 1 to 3. With thresholds 3 and
                                                                    // 7, rolls below 3 pick row 1, rolls 3 to 6 pick row
                                                                    // 2 and anything else picks row 3, whose column 0 is
                                                                    // never read.
                                                                    actors[i].game.rollResult = actors[i].game.randomInt(10);
                                                                    if (actors[i].game.rollResult < actors[i].game.eAttack2AiData[actors[i].actorType][1][0]) {
                                                                        actors[i].mode = actors[i].game.eAttack2AiData[actors[i].actorType][1][1];
                                                                        actors[i].vars[actors[i].game.eAttack2AiData[actors[i].actorType][1][2]] = actors[i].game.eAttack2AiData[actors[i].actorType][1][3];
                                                                    } else if (actors[i].game.rollResult < actors[i].game.eAttack2AiData[actors[i].actorType][2][0]) {
                                                                        actors[i].mode = actors[i].game.eAttack2AiData[actors[i].actorType][2][1];
                                                                        actors[i].vars[actors[i].game.eAttack2AiData[actors[i].actorType][2][2]] = actors[i].game.eAttack2AiData[actors[i].actorType][2][3];
                                                                    } else {
                                                                        actors[i].mode = actors[i].game.eAttack2AiData[actors[i].actorType][3][1];
                                                                        actors[i].vars[actors[i].game.eAttack2AiData[actors[i].actorType][3][2]] = actors[i].game.eAttack2AiData[actors[i].actorType][3][3];
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        // The cooldown counts up once a roll has set vars[2]
                                                        // and wraps back to ready. Starting from 1, a normal
                                                        // actor becomes ready again after five passes (the
                                                        // count goes past 5), an actor with inputDir 1 after
                                                        // ten, and type 8 after seven.
                                                        if (actors[i].vars[2] > 0) {
                                                            actors[i].vars[2] = actors[i].vars[2] + 1;
                                                            if (actors[i].actorType == 8) {
                                                                if (actors[i].vars[2] > 7) {
                                                                    actors[i].vars[2] = 0;
                                                                }
                                                            } else if (actors[i].inputDir == 1) {
                                                                if (actors[i].vars[2] > 10) {
                                                                    actors[i].vars[2] = 0;
                                                                }
                                                            } else if (actors[i].vars[2] > 5) {
                                                                actors[i].vars[2] = 0;
                                                            }
                                                        }
                                                        // If the mode is still 1 after the attack checks,
                                                        // the actor moves at walkSpeeds[type], sliding when
                                                        // inputDir is 1 and walking otherwise.
                                                        if (actors[i].mode == 1) {
                                                            if (actors[i].inputDir == 1) {
                                                                actors[i].slide(actors[i].game.walkSpeeds[actors[i].actorType]);
                                                                break;
                                                            } else {
                                                                actors[i].walk(actors[i].game.walkSpeeds[actors[i].actorType]);
                                                                break;
                                                            }
                                                        } else if (actors[i].mode == 3) {
                                                            actors[i].state = 15;
                                                            if (actors[i].actorType == 7) {
                                                                if (actors[i].facingLeft == 0) {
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
                                                                    // player.posX + killStreak, and it is pushed out to
                                                                    // at least posX + 48.
                                                                    actors[i].vars[0] = (actors[i].game.player.posX + actors[i].game.killStreak) + (2 * actors[i].game.tileSize);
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
                                                        // hitWidth keeps the x before this pass's step, so
                                                        // the wall scans below can check every tile column
                                                        // crossed.
                                                        actors[i].hitWidth = actors[i].posX;
                                                        if (actors[i].actorType == 7) {
                                                            // Type 7 starts moving at frame 17 with 20 pixels
                                                            // per pass. It ends the dash in mode 12 once its
                                                            // left edge reaches vars[0] (facing 0) or its left
                                                            // edge passes vars[0] + width (facing 1).
                                                            if (actors[i].lastFrame >= 17) {
                                                                if (actors[i].facingLeft == 0) {
                                                                    actors[i].posX -= 20;
                                                                    if (actors[i].vars[0] - actors[i].posX >= 0) {
                                                                        actors[i].state = 0;
                                                                        actors[i].mode = 12;
                                                                    }
                                                                } else {
                                                                    actors[i].posX += 20;
                                                                    if (actors[i].posX - (actors[i].vars[0] + actors[i].game.enemyAlive) >= 0) {
                                                                        actors[i].state = 0;
                                                                        actors[i].mode = 12;
                                                                    }
                                                                }
                                                            }
                                                        } else if (actors[i].lastFrame >= 12) {
                                                            if (actors[i].facingLeft == 0) {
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
                                                        } else if (actors[i].posX + actors[i].game.enemyAlive > actors[i].game.maxX) {
                                                            actors[i].posX = actors[i].game.maxX - actors[i].game.enemyAlive;
                                                            if (actors[i].actorType == 7) {
                                                                actors[i].wallHits = 1;
                                                                break;
                                                            }
                                                        } else if (actors[i].facingLeft == 0) {
                                                            // Stop at the first wall tile passed while dashing left
                                                            for (int tx = actors[i].hitWidth / actors[i].game.tileSize; tx > actors[i].posX / actors[i].game.tileSize; tx--) {
                                                                // A column blocks if the tile at the feet row is -1
                                                                // or the tile just above the feet is above
                                                                // solidThreshold. Example: from hitWidth 100 to posX
                                                                // 76 with 16 pixel tiles, columns 6 and 5 are
                                                                // checked, and a wall at 5 leaves the actor at 96.
                                                                if (actors[i].game.tileMap[tx][actors[i].posY / actors[i].game.tileSize] == -1 || actors[i].game.tileMap[tx][(actors[i].posY - 1) / actors[i].game.tileSize] > actors[i].game.solidThreshold) {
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
                                                            for (int tx = (actors[i].hitWidth + actors[i].game.enemyAlive) / actors[i].game.tileSize; tx < (actors[i].posX + actors[i].game.enemyAlive) / actors[i].game.tileSize; tx++) {
                                                                // The right edge is scanned from the old right
                                                                // edge's column up to, but not including, the new
                                                                // one, using the same blocking rule as the leftward
                                                                // scan.
                                                                if (actors[i].game.tileMap[tx][actors[i].posY / actors[i].game.tileSize] == -1 || actors[i].game.tileMap[tx][(actors[i].posY - 1) / actors[i].game.tileSize] > actors[i].game.solidThreshold) {
                                                                    // The actor is placed one pixel left of the blocking
                                                                    // column, with its right edge just short of the
                                                                    // tile.
                                                                    actors[i].posX = ((tx * actors[i].game.tileSize) - actors[i].game.enemyAlive) - 1;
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
                                                        // dropTable on the listed frame, and only for types
                                                        // whose dropTable column 0 is 1.
                                                        if (actors[i].state == 15) {
                                                            if (actors[i].game.dropTable[actors[i].actorType][0] == 1) {
                                                                if (actors[i].lastFrame == actors[i].game.dropTable[actors[i].actorType][1]) {
                                                                    actors[i].game.spawnActor(actors[i].facingLeft, actors[i], actors[i].game.dropTable[actors[i].actorType][2], actors[i].damage);
                                                                }
                                                                // Type 6 also spawns a type 4 actor on frame 24, but
                                                                // only when canRevive is set.
                                                                if (actors[i].actorType == 6 && actors[i].lastFrame == 24 && actors[i].game.canRevive) {
                                                                    actors[i].game.spawnActor(actors[i].facingLeft, actors[i], 4, actors[i].damage);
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
                                                        // Mode 12 waits for waitDurations[type] (counted in
                                                        // slot 4), then returns to mode 1 with its attack
                                                        // ready.
                                                        if (rollChance(actors[i].vars, 4, actors[i].game.waitDurations[actors[i].actorType])) {
                                                            actors[i].mode = 1;
                                                            actors[i].vars[2] = 0;
                                                            break;
                                                        }
                                                        break;
                                                    case 14:
                                                        // Mode 14, set when a stance 3 leap lands, waits a
                                                        // fixed 8 counts before returning to mode 1.
                                                        if (rollChance(actors[i].vars, 4, 8)) {
                                                            actors[i].mode = 1;
                                                            actors[i].vars[2] = 0;
                                                            break;
                                                        }
                                                        break;
                                                }
                                            }
                                        } else if (actors[i].actorType >= 17) {
                                            actors[i].updateBehavior();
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
                                    // Once the actor is more than gravity pixels above groundX it
                                    // is held at that height.
                                    if (actors[i].groundX - actors[i].posY > actors[i].gravity) {
                                        actors[i].posY = actors[i].groundX - actors[i].gravity;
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
                                    // Landing needs four passes at groundX (vars[13] past 3)
                                    // before the actor returns to stance 0. A living actor goes
                                    // back to state 0; from mode 8, types below 11 resume mode 1
                                    // and others take state 14.
                                    if (actors[i].posY > actors[i].groundX) {
                                        actors[i].posY = actors[i].groundX;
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
                                            // Without knockedDown the actor drifts 3 pixels per
                                            // pass. With it, the speed is 24 at t = 0, then 20 -
                                            // 5t with a floor of 8: 15, 10, then 8 from t = 3 on.
                                            if (actors[i].knockedDown == 0) {
                                                if (actors[i].facingLeft == 1) {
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
                                                if (actors[i].facingLeft == 1) {
                                                    actors[i].posX -= actors[i].game.knockSpeed;
                                                } else {
                                                    actors[i].posX += actors[i].game.knockSpeed;
                                                }
                                            }
                                            // groundX keeps the height before this pass's step;
                                            // the landing scan below searches from it down to the
                                            // new posY.
                                            actors[i].groundX = actors[i].posY;
                                            // The timer stops once 16 - 4t is no longer above -30,
                                            // which is at t = 12. A knocked-down fall of 5 - 5t
                                            // therefore ends at 55 pixels per pass, while the
                                            // other fall ends at 32.
                                            if (actors[i].knockedDown > 0) {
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
                                            actors[i].game.spawnActor(actors[i].facingLeft, actors[i], 5, actors[i].damage);
                                        }
                                        actors[i].groundX = actors[i].posY;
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
                                            if (actors[i].facingLeft == 1) {
                                                actors[i].posX += 8;
                                            } else {
                                                actors[i].posX -= 8;
                                            }
                                            actors[i].groundX = actors[i].posY;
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
                                                    if (actors[i].facingLeft == 1) {
                                                        actors[i].posX += 4;
                                                    } else {
                                                        actors[i].posX -= 4;
                                                    }
                                                }
                                            } else if (actors[i].facingLeft == 1) {
                                                actors[i].posX += 12;
                                            } else {
                                                actors[i].posX -= 12;
                                            }
                                            actors[i].groundX = actors[i].posY;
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
                                        actors[i].groundX = actors[i].posY;
                                        actors[i].posY += 10 + actors[i].stanceTimer * 5;
                                        if (actors[i].stanceTimer * 5 < 30) {
                                            actors[i].stanceTimer++;
                                        }
                                    }
                                    // Every airborne stance keeps x between minX and maxX - width
                                    // - 1.
                                    if (actors[i].posX < actors[i].game.minX) {
                                        actors[i].posX = actors[i].game.minX;
                                    } else if (actors[i].posX + actors[i].game.enemyAlive + 1 > actors[i].game.maxX) {
                                        actors[i].posX = (actors[i].game.maxX - actors[i].game.enemyAlive) - 1;
                                    }
                                    if (actors[i].stance == 5) {
                                        if (actors[i].state == 7) {
                                            // For stance 5 in state 7, the columns under the actor
                                            // are checked one row above the feet; the first
                                            // non-negative tile pushes the actor out on the side
                                            // it came from.
                                            for (int tx = actors[i].posX / actors[i].game.tileSize; tx <= (actors[i].posX + actors[i].game.enemyAlive) / actors[i].game.tileSize; tx++) {
                                                if (actors[i].game.tileMap[tx][(actors[i].posY - 1) / actors[i].game.tileSize] >= 0) {
                                                    if (actors[i].facingLeft == 1) {
                                                        actors[i].posX = (tx * actors[i].game.tileSize) - actors[i].game.enemyAlive;
                                                    } else {
                                                        actors[i].posX = (tx * actors[i].game.tileSize) + actors[i].game.tileSize;
                                                    }
                                                    // The wall ends the leap only when t is 7 (35 - 5t
                                                    // is 0); the actor then drops to stance 0 in state
                                                    // 9.
                                                    if (35 - (actors[i].stanceTimer * 5) == 0) {
                                                        actors[i].stanceTimer = 0;
                                                        if (actors[i].facingLeft == 1) {
                                                            actors[i].posX = (tx * actors[i].game.tileSize) - 28;
                                                        }
                                                        actors[i].state = 9;
                                                        actors[i].stance = 0;
                                                    }
                                                    tx = 1000;
                                                }
                                            }
                                        } else if (actors[i].posY < 0 && rollChance(actors[i].vars, 4, 11)) {
                                            actors[i].stance = 6;
                                            actors[i].posY = 0;
                                            actors[i].posX = actors[i].game.player.posX;
                                            actors[i].facingLeft = actors[i].game.player.facingLeft;
                                            if (actors[i].facingLeft == 0 && actors[i].posX < 3 * actors[i].game.tileSize) {
                                                actors[i].posX = 3 * actors[i].game.tileSize;
                                            } else if (actors[i].facingLeft == 1 && actors[i].posX + 20 > ((actors[i].game.mapRows * actors[i].game.tileSize) - (3 * actors[i].game.tileSize))) {
                                                actors[i].posX = ((actors[i].game.mapRows * actors[i].game.tileSize) - (3 * actors[i].game.tileSize)) - 20;
                                            }
                                            actors[i].state = 3;
                                        }
                                    } else if (actors[i].stance == 6) {
                                        // During the dive the actor stays at least one tile inside
                                        // each side edge.
                                        if (actors[i].facingLeft == 0) {
                                            if (actors[i].posX < actors[i].game.tileSize) {
                                                actors[i].posX = actors[i].game.tileSize;
                                            }
                                        } else if (actors[i].facingLeft == 1 && actors[i].posX + actors[i].game.enemyAlive + 1 > actors[i].game.maxX - actors[i].game.tileSize) {
                                            actors[i].posX = ((actors[i].game.maxX - actors[i].game.tileSize) - actors[i].game.enemyAlive) - 1;
                                        }
                                        // The dive ends on the row two tiles above the bottom of
                                        // the map, with state 17 and stance 0.
                                        if (actors[i].posY >= (actors[i].game.mapRows * actors[i].game.tileSize) - (2 * actors[i].game.tileSize)) {
                                            actors[i].posY = (actors[i].game.mapRows * actors[i].game.tileSize) - (2 * actors[i].game.tileSize);
                                            actors[i].stanceTimer = 0;
                                            actors[i].state = 17;
                                            actors[i].stance = 0;
                                        }
                                    } else if (actors[i].stance >= 2 && actors[i].isExhausted()) {
                                        // Land on the first floor tile crossed while falling
                                        for (int i3 = actors[i].groundX / actors[i].game.tileSize; i3 <= actors[i].posY / actors[i].game.tileSize; i3++) {
                                            for (int i4 = actors[i].posX / actors[i].game.tileSize; i4 <= (actors[i].posX + actors[i].game.enemyAlive) / actors[i].game.tileSize; i4++) {
                                                if (actors[i].game.tileMap[i4][i3] >= 0 && i3 - 1 >= 0 && actors[i].game.tileMap[i4][i3 - 1] < 0 && actors[i].groundX <= i3 * actors[i].game.tileSize) {
                                                    actors[i].posY = i3 * actors[i].game.tileSize;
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
                                                    i3 = 1000;
                                                    i4 = 1000;
                                                }
                                            }
                                        }
                                    }
                                    if (actors[i].state == 12) {
                                        actors[i].snapToEdge();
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
                            if (actors[i].onGround == 1 && actors[i].game.player.health > 0 && actors[i].actorType != 18) {
                                actors[i].updateHitboxes();
                                if (actors[i].game.lightLevel > 1 && actors[i].state != 5) {
                                    // Attacks from actors2 count only while actorsActive is above
                                    // 0 and levelComplete is 1. Mode 99 attackers hit with
                                    // strength 3, or 4 when a type 10 hits a type 17, and only
                                    // while vars[5] is 0.
                                    if (actors[i].game.actorsActive > 0 && actors[i].game.levelComplete == 1) {
                                        for (int i7 = 0; i7 < actors[i].game.actors2.length; i7++) {
                                            if (actors[i].game.actors2[i7].onGround == 1) {
                                                if (actors[i].vars[5] == 0 && actors[i].game.actors2[i7].mode == 99) {
                                                    // game.bossPhase is set to the attacker's facingLeft
                                                    // just before each onHit call.
                                                    actors[i].game.bossPhase = actors[i].game.actors2[i7].facingLeft;
                                                    if (actors[i].game.actors2[i7].actorType != 10 || actors[i].actorType != 17) {
                                                        actors[i].onHit(actors[i].game.actors2[i7].hitLeft, actors[i].game.actors2[i7].hitRight, actors[i].game.actors2[i7].hitTop, actors[i].game.actors2[i7].hitBottom, 3);
                                                    } else {
                                                        actors[i].onHit(actors[i].game.actors2[i7].hitLeft, actors[i].game.actors2[i7].hitRight, actors[i].game.actors2[i7].hitTop, actors[i].game.actors2[i7].hitBottom, 4);
                                                    }
                                                } else if (actors[i].game.actors2[i7].actorType == 3 && actors[i].vars[14] == 0 && actors[i].game.actors2[i7].mode < 100) {
                                                    actors[i].game.bossPhase = actors[i].game.actors2[i7].facingLeft;
                                                    actors[i].onHit(actors[i].game.actors2[i7].hitLeft, actors[i].game.actors2[i7].hitRight, actors[i].game.actors2[i7].hitTop, actors[i].game.actors2[i7].hitBottom, 2);
                                                }
                                            }
                                        }
                                    }
                                    // The player's attack box is applied when hitCountA is 4 and
                                    // the hit lock vars[5] is clear.
                                    if (actors[i].vars[5] == 0 && actors[i].game.hitCountA == 4) {
                                        if (actors[i].inputDir == 2) {
                                            // With inputDir 2, bossPhase starts as the player's
                                            // facing but is overridden by position: 0 if the
                                            // player is right of an actor facing 1, and 1 if the
                                            // player's right edge is left of the right edge of an
                                            // actor facing 0.
                                            actors[i].game.bossPhase = actors[i].game.player.facingLeft;
                                            if (actors[i].facingLeft == 1) {
                                                if (actors[i].game.player.posX > actors[i].posX) {
                                                    actors[i].game.bossPhase = 0;
                                                }
                                            } else if (actors[i].game.player.hitRight < actors[i].posX + actors[i].game.enemyAlive) {
                                                actors[i].game.bossPhase = 1;
                                            }
                                        }
                                        // The attack box is passed as left, right, then attackY2
                                        // before attackY1, matching the order used for actors2
                                        // attackers.
                                        actors[i].onHit(actors[i].game.attackX1, actors[i].game.attackX2, actors[i].game.attackY2, actors[i].game.attackY1, 0);
                                        if (actors[i].actorType == 9 && actors[i].state == 6 && actors[i].game.attackPhase > 1) {
                                            // When type 9's vars[7] is -1 and the attack box
                                            // covers the region bounded by buffDef, buffAtk,
                                            // buffSpeed and debuffTime, prepareAttack(0) runs.
                                            // vars[9] is then set to the midpoint of the attack
                                            // box edge and the region edge on the player's facing
                                            // side, so attackX2 120 and buffAtk 100 give 110.
                                            if (actors[i].vars[7] == -1 && actors[i].game.attackX1 <= actors[i].game.buffDef && actors[i].game.attackX2 > actors[i].game.buffAtk && actors[i].game.attackY2 <= actors[i].game.buffSpeed && actors[i].game.attackY1 >= actors[i].game.debuffTime) {
                                                actors[i].prepareAttack(0);
                                                if (actors[i].game.player.facingLeft == 0) {
                                                    actors[i].vars[9] = (actors[i].game.attackX2 + actors[i].game.buffAtk) / 2;
                                                } else {
                                                    actors[i].vars[9] = (actors[i].game.attackX1 + actors[i].game.buffDef) / 2;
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
                                        if (actors[i].game.player.facingLeft == 1) {
                                            if (actors[i].game.player.hitRight >= actors[i].posX - ((actors[i].game.tileSize * 3) / 2) && actors[i].game.player.hitLeft <= actors[i].posX + actors[i].game.enemyAlive && actors[i].game.player.hitTop <= actors[i].posY && actors[i].game.player.hitBottom >= actors[i].posY - actors[i].game.enemyCap) {
                                                actors[i].game.isHurt = true;
                                            }
                                        } else if (actors[i].game.player.hitLeft <= actors[i].posX + actors[i].game.enemyAlive + ((actors[i].game.tileSize * 3) / 2) && actors[i].game.player.hitRight >= actors[i].posX && actors[i].game.player.hitTop <= actors[i].posY && actors[i].game.player.hitBottom >= actors[i].posY - actors[i].game.enemyCap) {
                                            actors[i].game.isHurt = true;
                                        }
                                    }
                                    // Damage needs isInHitBox to be true while attackPhase is
                                    // above 1 and autoMove is off. computeDamage runs before
                                    // takeDamage.
                                    if (!actors[i].game.autoMove && actors[i].game.attackPhase > 1 && actors[i].game.isInHitBox()) {
                                        actors[i].game.computeDamage(actors[i].damage, actors[i].multiplier);
                                        actors[i].game.takeDamage(actors[i].game.cameraFade);
                                        if (actors[i].actorType == 7) {
                                            // This enemy may steal money or one of the player's items
                                            if (actors[i].game.randomInt(2) == 0) {
                                                if (actors[i].game.randomInt(2) == 1) {
                                                    actors[i].loseMoney();
                                                } else {
                                                    // idTable is reused as a scratch list of candidate
                                                    // item ids, with tileCount as its length, so idTable
                                                    // must be at least as long as the number of
                                                    // candidates.
                                                    actors[i].game.tileCount = 0;
                                                    for (int i8 = 0; i8 < actors[i].game.idTable.length; i8++) {
                                                        actors[i].game.idTable[i8] = -1;
                                                    }
                                                    for (int i9 = 0; i9 < actors[i].game.itemCounts.length; i9++) {
                                                        // A candidate is an item with id 16 or lower, a
                                                        // positive count and an id listed in levelOffsets;
                                                        // i10 = 100 stops at the first match, so each item
                                                        // is listed only once.
                                                        if (actors[i].game.itemCounts[i9][0] <= 16 && actors[i].game.itemCounts[i9][1] > 0) {
                                                            for (int i10 = 0; i10 < actors[i].game.levelOffsets.length; i10++) {
                                                                if (actors[i].game.itemCounts[i9][0] == actors[i].game.levelOffsets[i10]) {
                                                                    actors[i].game.idTable[actors[i].game.tileCount] = actors[i].game.itemCounts[i9][0];
                                                                    actors[i].game.tileCount++;
                                                                    i10 = 100;
                                                                }
                                                            }
                                                        }
                                                    }
                                                    // With no item to take, money is lost instead.
                                                    if (actors[i].game.tileCount == 0) {
                                                        actors[i].loseMoney();
                                                    } else {
                                                        actors[i].game.scrollY = actors[i].game.randomInt(actors[i].game.tileCount);
                                                        // The picked id is used directly as the itemCounts
                                                        // row index, so an item's row must sit at the index
                                                        // equal to its id in column 0; the count drops by
                                                        // one.
                                                        actors[i].game.itemCounts[actors[i].game.idTable[actors[i].game.scrollY]][1] = actors[i].game.itemCounts[actors[i].game.idTable[actors[i].game.scrollY]][1] - 1;
                                                        actors[i].game.hud.showText(new StringBuffer().append(actors[i].game.hud.itemNames[actors[i].game.idTable[actors[i].game.scrollY]]).append("丢失").toString(), 1);
                                                    }
                                                }
                                            }
                                            // After a type 7 hit the player is put in state 5.
                                            // flags[2] is set to 2 only on the first such hit,
                                            // flags[4] is cleared, and the death and reset steps
                                            // run.
                                            actors[i].game.player.state = 5;
                                            if (!actors[i].game.hurtNoticeShown) {
                                                actors[i].game.hurtNoticeShown = true;
                                                actors[i].game.flags[2] = 2;
                                            }
                                            actors[i].game.flags[4] = 0;
                                            actors[i].game.player.updateAnimation(0);
                                            actors[i].game.updateDeath();
                                            actors[i].game.resetPlayerState();
                                        }
                                    }
                                }
                            }
                            // Death is handled once: mode 10, set below, keeps a dead actor out of
                            // this block on later passes, and mode 11 is excluded as well.
                            if (actors[i].health <= 0 && actors[i].mode != 10 && actors[i].mode != 11) {
                                if (actors[i].game.canRevive) {
                                    actors[i].game.hud.refresh();
                                    actors[i].game.hud.dirtyCount++;
                                }
                                // Type 14 does not die: it stays in mode 18 and state 7 until its
                                // animation reaches frame 27, then becomes type 15 with full
                                // maxHealth in mode 0.
                                if (actors[i].actorType == 14) {
                                    actors[i].mode = 18;
                                    actors[i].state = 7;
                                    if (actors[i].currentFrame == 27) {
                                        actors[i].actorType = 15;
                                        actors[i].state = 0;
                                        actors[i].health = actors[i].game.maxHealth;
                                        actors[i].mode = 0;
                                    }
                                } else if (actors[i].actorType != 13 || (actors[i].actorType == 13 && actors[i].mode == 8 && actors[i].rage <= 0)) {
                                    actors[i].game.hud.onKill(actors[i].actorType);
                                    // Killing with player state 26 or above, or within one pass of
                                    // a type 3 hit (vars[14] equal to 1), calls awardBonus(1,
                                    // 1000, 3); player state 24 calls awardBonus(2, 100, 4).
                                    if (actors[i].game.player.state >= 26 || actors[i].vars[14] == 1) {
                                        actors[i].game.awardBonus(1, 1000, 3);
                                    } else if (actors[i].game.player.state == 24) {
                                        actors[i].game.awardBonus(2, 100, 4);
                                    }
                                    actors[i].game.updateStageTimer();
                                    // Types 11 and 12, and with autoMode every type from 10 up
                                    // except 16, score 30 per multiplier, or 60 when flagBytes[2]
                                    // is set. All others score 2, or 6. Example: multiplier 3 with
                                    // flagBytes[2] set on type 11 adds 180 to score and passes
                                    // -180 to adjustScore.
                                    if ((actors[i].game.autoMode && actors[i].actorType >= 10 && actors[i].actorType != 16) || actors[i].actorType == 12 || actors[i].actorType == 11) {
                                        if (actors[i].game.flagBytes[2] == 0) {
                                            actors[i].game.score += 30 * actors[i].multiplier;
                                            actors[i].game.hud.adjustScore(-(30 * actors[i].multiplier));
                                        } else {
                                            actors[i].game.score += 60 * actors[i].multiplier;
                                            actors[i].game.hud.adjustScore(-(60 * actors[i].multiplier));
                                        }
                                    } else if (actors[i].game.flagBytes[2] == 0) {
                                        actors[i].game.score += 2 * actors[i].multiplier;
                                        actors[i].game.hud.adjustScore(-(2 * actors[i].multiplier));
                                    } else {
                                        actors[i].game.score += 6 * actors[i].multiplier;
                                        actors[i].game.hud.adjustScore(-(6 * actors[i].multiplier));
                                    }
                                    actors[i].game.refreshStats();
                                    // The dead actor gets facingLeft 0 when player.posX +
                                    // killStreak is left of its right edge, and 1 otherwise.
                                    if (actors[i].game.player.posX + actors[i].game.killStreak < actors[i].posX + actors[i].game.enemyAlive) {
                                        actors[i].facingLeft = 0;
                                    } else {
                                        actors[i].facingLeft = 1;
                                    }
                                    actors[i].mode = 10;
                                    // In a boss fight in phase 0, each kill increases cameraTimer
                                    // by one.
                                    if (actors[i].game.inBoss && actors[i].game.phase == 0) {
                                        actors[i].game.cameraTimer++;
                                    }
                                    // An actor already in stance 2 keeps its flight. Otherwise,
                                    // types with visible set to 1 start a stance 2 flight in state
                                    // 12 with knockedDown cleared.
                                    if (actors[i].stance != 2) {
                                        if (actors[i].game.visible[actors[i].actorType] == 1) {
                                            actors[i].state = 12;
                                            actors[i].knockedDown = 0;
                                            actors[i].stance = 2;
                                            actors[i].stanceTimer = 0;
                                        } else if (actors[i].actorType == 17) {
                                            actors[i].game.frameIndex = 0;
                                            // A dying type 17 also sets health to 0 for the actor
                                            // at index colCounter, unless that actor is in mode 2;
                                            // a negative colCounter skips this.
                                            if (actors[i].game.colCounter >= 0 && actors[i].game.actors[actors[i].game.colCounter].mode != 2) {
                                                actors[i].game.actors[actors[i].game.colCounter].health = 0;
                                            }
                                            // A type 17 above the row two tiles from the bottom
                                            // falls in state 14; at or below that row it takes
                                            // state 5.
                                            if (actors[i].posY < (actors[i].game.mapRows * actors[i].game.tileSize) - (2 * actors[i].game.tileSize)) {
                                                actors[i].state = 14;
                                                actors[i].stanceTimer = 0;
                                            } else {
                                                actors[i].state = 5;
                                            }
                                        } else {
                                            actors[i].state = 5;
                                        }
                                    }
                                    // When score2 is 67 nothing is dropped and no dialog or freeze
                                    // follows. Type 16 gets roomLinks as its new health instead of
                                    // dropping an item.
                                    if (actors[i].game.score2 != 67) {
                                        if (actors[i].actorType != 16) {
                                            if (!actors[i].game.canRevive) {
                                                actors[i].game.dropItem(actors[i].posX, actors[i].posY, actors[i].actorType, actors[i].multiplier);
                                            }
                                        } else {
                                            actors[i].health = actors[i].game.roomLinks;
                                        }
                                        if (actors[i].game.autoMode && actors[i].actorType >= 11 && actors[i].actorType != 16) {
                                            if ((actors[i].game.score2 != 24 || actors[i].actorType != 17) && !actors[i].game.canRevive) {
                                                // Only the matching active boss is marked in
                                                // bossFlags at index actorType - 6. Boss id 16
                                                // instead sets bossFlags[10], and only for a type 17
                                                // killed while score2 is 24.
                                                if (actors[i].game.bossTable.bossActive) {
                                                    if (actors[i].game.bossTable.bossId == 16) {
                                                        if (actors[i].game.score2 == 24 && actors[i].actorType == 17) {
                                                            actors[i].game.bossTable.bossFlags[10] = 1;
                                                        }
                                                    } else if (actors[i].game.bossTable.bossId == actors[i].actorType) {
                                                        actors[i].game.bossTable.bossFlags[actors[i].actorType - 6] = 1;
                                                    }
                                                }
                                                actors[i].game.dialogOpen = true;
                                                // The first stageIds entry equal to score2 + 1 loads
                                                // its talk script through loadTalkScript, only once
                                                // per entry as tracked by spawnedFlags; i11 = 100
                                                // ends the search.
                                                for (int i11 = 0; i11 < actors[i].game.board.stageIds.length; i11++) {
                                                    if (actors[i].game.score2 + 1 == actors[i].game.board.stageIds[i11]) {
                                                        if (actors[i].game.board.spawnedFlags[i11] == 0) {
                                                            actors[i].game.loadTalkScript(9, actors[i].game.board.spawnPoints[i11]);
                                                            actors[i].game.board.spawnedFlags[i11] = 1;
                                                        }
                                                        i11 = 100;
                                                    }
                                                }
                                            }
                                            // blocked and isBusy are set for every big kill here,
                                            // including the cases that skip the dialog above.
                                            actors[i].game.blocked = true;
                                            actors[i].game.isBusy = true;
                                            if (actors[i].game.actorsActive > 0) {
                                                for (int i12 = 0; i12 < actors[i].game.actors2.length; i12++) {
                                                    // Visible actors2 entries other than type 3 have
                                                    // onGround reset to 0, which drops them out of the
                                                    // onGround == 1 hit tests above.
                                                    if (actors[i].game.actors2[i12].onGround == 1 && actors[i].game.actors2[i12].actorType != 3) {
                                                        actors[i].game.actors2[i12].onGround = 0;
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
                            actors[i].endUpdate();
                        }
                    } else if (actors[i].game.inBoss) {
                        // In a boss fight a mode 11 actor is marked as an empty slot, so it is
                        // skipped from then on.
                        actors[i].actorType = -1;
                    }
                }
            }
        }
    }
}
