/**
 * Represents one enemy or scripted character: its position, facing, animation indices, combat
 * stats and a 15-slot vars scratch array. It reads almost all of its data tables, level geometry
 * and player state from the shared GameState. updateAi picks a mode and a state, and
 * updateAnimation turns that state into a frame in moveFrames and applies the end-of-animation
 * transitions. updateHitboxes and draw both read the currentFrame that updateAnimation last set,
 * and updateHitboxes publishes that frame's boxes into GameState fields. receiveHit tests a passed
 * box against game.atkX1..atkY2 and then applies the reaction, damage, combo and launch rules.
 * vars, stanceTimer and auxState change meaning with actorType and mode, and many methods also
 * write shared GameState fields such as rollValue, aimDx, rawDamage and lastDamage.
 */
public final class Actor extends Effect {

    /**
     * Index into the current moveFrames row. updateAnimation clamps it, reads currentFrame from it
     * and then advances it unless keepFrame is set.
     */
    int frameIndex;
    /**
     * The frameIndex that was shown this tick, saved before the increment. reactToHit and updateAi
     * compare it against counterWindows and fixed frame numbers.
     */
    int lastFrame;
    /**
     * The state seen on the previous updateAnimation call; when it differs from state, the
     * animation restarts at frame 0.
     */
    int lastAction;
    /**
     * Facing used for the hit spark. setHitEffect copies it from this actor for recoil hits and
     * from the player otherwise.
     */
    int sparkDir;
    int health;
    /**
     * Passed as the power of every projectile this actor spawns, and to computeDamage when type 13
     * throws the player.
     */
    int damage;
    /**
     * Cuts incoming damage in receiveHit by defense/4 percent, or defense/8 percent while in mode
     * 8.
     */
    int defense;
    int screenOnlyAttack;
    int dashStartX;
    /**
     * Body stance: 0 is grounded, 1 is launched upward from groundY, 2 is the airborne knockdown
     * of state 12, and 4 and 5 are set by the type 11 dash and jump moves. receiveHit skips hit
     * reactions for stance 2 and for stance 4 and above.
     */
    int stance;
    /**
     * Y recorded when a launch starts from the ground. clampPosition probes tiles at this row
     * while stance is 1, so gap checks use the floor instead of the airborne height.
     */
    int groundY;
    /**
     * General per-stance tick counter. Knockback slides, isRiseFinished, type 13 flight and rest
     * phases, the type 12 idle roll and the type 17 fall speed all read it.
     */
    int stanceTimer;
    /**
     * Movement style: 1 patrols with slide and skips the gap probes in clampPosition, and 2
     * changes how reactToHit treats plain hits.
     */
    int moveType;
    int spriteIndex;
    /**
     * Nonzero freezes frameIndex, so the same frame repeats until it is cleared. receiveHit sets
     * it on a juggle hit with launchType 0.
     */
    int keepFrame;
    /**
     * 0 or 1, taken from launchPower on a knockdown (1 when launchPower is 2). It picks the rise
     * threshold in isRiseFinished.
     */
    int launchType;
    /**
     * Reset to 0 together with knockedBack whenever a hit knocks the actor back.
     */
    int knockTimer;
    /**
     * For type 7, an attack only ends in mode 12 when this is 1; it is cleared at that point.
     */
    int wallHits;
    /**
     * Meaning depends on type: type 11 uses it as an 8-tick cooldown between dash rolls, and type
     * 17 uses it as the Y centre of patrolSquare.
     */
    int auxState;
    /**
     * Starts at 100. In arena mode hits on boss types lower it, and reaching 0 triggers the
     * one-time switch to mode 8.
     */
    int guardPoints = 100;
    /**
     * Used by type 13 in mode 8: hits lower it by dealt/100, its level picks the resting state,
     * and reaching 0 makes the actor rise again.
     */
    int rage = 100;
    int cooldown;
    /**
     * Set to 28, or 31 when the launching player state is 24 or 25, each time receiveHit starts a
     * launch.
     */
    int launchHeight;
    /**
     * Set with knockTimer = 0 when a hit knocks the actor back, either from player state 23 or
     * from launchPower 2 on a non-knockable type.
     */
    boolean knockedBack;
    /**
     * Makes the guardPoints == 0 phase switch fire once; it is cleared again when the actor
     * returns from mode 8.
     */
    boolean bossPhaseDone = false;
    /**
     * Shared game state: tables, level bounds, the player and the hit and damage scratch fields
     * that several methods both read and write.
     */
    GameState game;
    /**
     * Set when the actor is hit from behind during an attack state (15 and up). checkTurn performs
     * the deferred turn once the state drops below 15.
     */
    private boolean pendingTurn;

    public Actor(GameState game, int type) {
        this.game = game;
        actorType = type;
        // vars needs 15 slots because receiveHit writes vars[14]; each mode decides what the lower
        // slots hold.
        vars = new int[15];
    }

    /**
     * Draws every part of the current frame, then the stage-13 overlays and the selection marker;
     * nothing is drawn while lifeState <= 0.
     */
    public final void draw() {
        int part;
        int tileId;
        if (lifeState <= 0) {
            return;
        }
        // Sprite rows are offset by 2 from actorType, matching the actorType + 2 rows that
        // updateHitboxes uses for the boxes.
        spriteIndex = actorType + 2; // sprite index table
        // Culls actors more than 48 px outside a 320 px wide view. Example: with cameraX 100, the
        // actor is skipped when posX > 468 or when posX + width < 52.
        if (posX > game.cameraX + 320 + 48
                || posX + game.actorWidths[spriteIndex] < game.cameraX - 48) {
            return;
        }
        // Facing 1 places each part at posX plus its x offset; the other facing mirrors the part
        // inside the sprite width.
        if (facingDir == 1) {
            for (part = 0; part < game.actorFrames[spriteIndex][currentFrame].length; part++) {
                // Each part row holds a tile id, an x offset, a y offset and a value passed to
                // setFacing.
                tileId = game.actorFrames[spriteIndex][currentFrame][part][0];
                // loadFrameBox and setFacing must run before the draw call for every part, because
                // the draw reads clipX, clipY, boxW, boxH and facingTransform straight after them.
                game.loadFrameBox(spriteIndex, tileId);
                game.setFacing(facingDir, game.actorFrames[spriteIndex][currentFrame][part][3]);
                game.renderer.drawSpriteFrame(game.actorSheets[spriteIndex], game.clipX, game.clipY,
                        game.boxW, game.boxH,
                        posX + game.actorFrames[spriteIndex][currentFrame][part][1],
                        posY + game.actorFrames[spriteIndex][currentFrame][part][2], 0, game.facingTransform,
                        -game.cameraX, -game.cameraY);
            }
        } else {
            for (part = 0; part < game.actorFrames[spriteIndex][currentFrame].length; part++) {
                tileId = game.actorFrames[spriteIndex][currentFrame][part][0];
                game.loadFrameBox(spriteIndex, tileId);
                game.setFacing(facingDir, game.actorFrames[spriteIndex][currentFrame][part][3]);
                // The mirrored x uses boxW in one mirror mode and boxH in the other, so
                // the two branches are not interchangeable.
                if (game.flipped == 0) {
                    // Example: posX 100, sprite width 40, boxW 12 and part x offset 5 put the part
                    // at 140 - 17 = 123.
                    game.renderer.drawSpriteFrame(game.actorSheets[spriteIndex], game.clipX, game.clipY,
                            game.boxW, game.boxH,
                            (posX + game.actorWidths[spriteIndex])
                                    - (game.boxW + game.actorFrames[spriteIndex][currentFrame][part][1]),
                            posY + game.actorFrames[spriteIndex][currentFrame][part][2], 0, game.facingTransform,
                            -game.cameraX, -game.cameraY);
                } else {
                    // Example: posX 100, sprite width 40, boxH 20 and part x offset 5 put the part
                    // at 140 - 20 - 5 = 115.
                    game.renderer.drawSpriteFrame(game.actorSheets[spriteIndex], game.clipX, game.clipY,
                            game.boxW, game.boxH,
                            (posX + game.actorWidths[spriteIndex]) - game.boxH
                                    - game.actorFrames[spriteIndex][currentFrame][part][1],
                            posY + game.actorFrames[spriteIndex][currentFrame][part][2], 0, game.facingTransform,
                            -game.cameraX, -game.cameraY);
                }
            }
        }
        // On stage 13, vars[0] indexes npcImages, and that image is drawn centred above the
        // actor's head.
        if (game.stageNumber == 13) {
            game.renderer.drawImage(game.npcImages[vars[0]],
                    (posX + game.actorWidths[spriteIndex] / 2) - 35,
                    (posY - game.actorHeights[spriteIndex]) - 5, 36, -game.cameraX, -game.cameraY);
        }
        // Mode 1 shows marker image 5 and any other positive mode shows image 6, both 67 px above
        // the sprite top; nothing is shown while menuLocked is set.
        if (mode > 0 && game.stageNumber == 13 && !game.menuLocked) {
            if (mode == 1) {
                game.renderer.drawImage(game.wzImages[5], posX,
                        ((posY - game.actorHeights[spriteIndex]) - 27) - 40, 0, -game.cameraX, -game.cameraY);
            } else {
                game.renderer.drawImage(game.wzImages[6], posX,
                        ((posY - game.actorHeights[spriteIndex]) - 27) - 40, 0, -game.cameraX, -game.cameraY);
            }
        }
        if (game.onNpc) {
            // Only the actor whose vars[0] equals npcId gets the selection marker.
            if (vars[0] == game.npcId) {
                // flags[14] selects one of the selection image sets, which are 9 entries apart.
                game.renderer.drawImage(game.wzImages[4 + game.flags[14] * 9],
                        (posX + game.actorWidths[spriteIndex] / 2) - 10,
                        (posY - game.actorHeights[spriteIndex]) - 26, 36, -game.cameraX, -game.cameraY);
            }
        }
    }

    public final void drawBody(int partSlot, int frameIndex) {
        if (facingDir == 1) {
            // Reads game.curTile, which must be set before the call; selectBody gets it less 126,
            // and the draw then uses the clip and box it leaves.
            game.selectBody(game.curTile - 126);
            // Facing 1 needs no mirroring, so it returns straight after the draw.
            game.renderer.drawSpriteFrame(game.guangImage, game.clipX, game.clipY, game.boxW,
                    game.boxH, posX + game.actorFrames[actorType][currentFrame][partSlot][1],
                    posY + game.actorFrames[actorType][currentFrame][partSlot][2],
                    0, game.facingTransform, -game.cameraX, -game.cameraY);
            return;
        }
        game.selectBody(game.curTile - 126);
        // The mirrored x uses playerWidth instead of the per-sprite width, and the actorFrames
        // index here has no +2 offset.
        if (game.flipped == 0) {
            game.renderer.drawSpriteFrame(game.guangImage, game.clipX, game.clipY, game.boxW,
                    game.boxH,
                    (posX + game.playerWidth)
                            - (game.boxW + game.actorFrames[actorType][currentFrame][partSlot][1]),
                    posY + game.actorFrames[actorType][currentFrame][partSlot][2],
                    0, game.facingTransform, -game.cameraX, -game.cameraY);
        } else {
            game.renderer.drawSpriteFrame(game.guangImage, game.clipX, game.clipY, game.boxW,
                    game.boxH,
                    (posX + game.playerWidth) - game.boxH
                            - game.actorFrames[actorType][currentFrame][partSlot][1],
                    posY + game.actorFrames[actorType][currentFrame][partSlot][2],
                    0, game.facingTransform, -game.cameraX, -game.cameraY);
        }
    }

    /**
     * Same placement as drawBody, but for the head image; mirroring also uses playerWidth.
     */
    public final void drawHead(int partSlot, int frameIndex) {
        if (facingDir == 1) {
            // The head sheet is addressed with curTile less 206, where drawBody uses 126 and
            // drawWeapon uses 211.
            game.selectHead(game.curTile - 206);
            game.renderer.drawSpriteFrame(game.guang1Image, game.clipX, game.clipY, game.boxW,
                    game.boxH, posX + game.actorFrames[actorType][currentFrame][partSlot][1],
                    posY + game.actorFrames[actorType][currentFrame][partSlot][2],
                    0, game.facingTransform, -game.cameraX, -game.cameraY);
            return;
        }
        game.selectHead(game.curTile - 206);
        if (game.flipped == 0) {
            game.renderer.drawSpriteFrame(game.guang1Image, game.clipX, game.clipY, game.boxW,
                    game.boxH,
                    (posX + game.playerWidth)
                            - (game.boxW + game.actorFrames[actorType][currentFrame][partSlot][1]),
                    posY + game.actorFrames[actorType][currentFrame][partSlot][2],
                    0, game.facingTransform, -game.cameraX, -game.cameraY);
        } else {
            game.renderer.drawSpriteFrame(game.guang1Image, game.clipX, game.clipY, game.boxW,
                    game.boxH,
                    (posX + game.playerWidth) - game.boxH
                            - game.actorFrames[actorType][currentFrame][partSlot][1],
                    posY + game.actorFrames[actorType][currentFrame][partSlot][2],
                    0, game.facingTransform, -game.cameraX, -game.cameraY);
        }
    }

    public final void drawWeapon(int partSlot, int frameIndex) {
        if (facingDir == 1) {
            // Same placement as drawBody, but the image comes from weaponImages[activeWeapon] and
            // the tile is rebased by 211.
            game.selectWeapon(game.curTile - 211);
            game.renderer.drawSpriteFrame(game.weaponImages[game.activeWeapon], game.clipX, game.clipY,
                    game.boxW, game.boxH,
                    posX + game.actorFrames[actorType][currentFrame][partSlot][1],
                    posY + game.actorFrames[actorType][currentFrame][partSlot][2],
                    0, game.facingTransform, -game.cameraX, -game.cameraY);
            return;
        }
        game.selectWeapon(game.curTile - 211);
        if (game.flipped == 0) {
            game.renderer.drawSpriteFrame(game.weaponImages[game.activeWeapon], game.clipX, game.clipY,
                    game.boxW, game.boxH,
                    (posX + game.playerWidth)
                            - (game.boxW + game.actorFrames[actorType][currentFrame][partSlot][1]),
                    posY + game.actorFrames[actorType][currentFrame][partSlot][2],
                    0, game.facingTransform, -game.cameraX, -game.cameraY);
        } else {
            game.renderer.drawSpriteFrame(game.weaponImages[game.activeWeapon], game.clipX, game.clipY,
                    game.boxW, game.boxH,
                    (posX + game.playerWidth) - game.boxH
                            - game.actorFrames[actorType][currentFrame][partSlot][1],
                    posY + game.actorFrames[actorType][currentFrame][partSlot][2],
                    0, game.facingTransform, -game.cameraX, -game.cameraY);
        }
    }

    public final void moveX(int speed) {
        // Moves speed pixels in the facing direction: right for facing 1, left otherwise.
        if (facingDir == 1) {
            posX += speed;
        } else {
            posX -= speed;
        }
        // Hit state 4 and state 7 keep their animation, and nothing switches to walking while the
        // player is airborne.
        if (state != 4 && !game.playerAirborne && state != 7) {
            state = 1; //walking state
        }
    }

    public final void moveY(int step, int direction) {
        // Always moves 8 px, down for direction 1 and up otherwise, and sets the walking state.
        if (direction == 1) {
            posY += 8;
        } else {
            posY -= 8;
        }
        state = 1;
    }

    public final void updateAnimation(int offset) {
        // Only offset 0 reads key input. It returns walking (1) or state 6 to idle when the keys
        // that hold them are released.
        if (offset == 0) {
            if (state == 1 && !game.paused) {
                // Leaves walking when no key is held at all, or when the first key is not held and
                // secondKey is none of 52, 54, -3 and -4. In moveMode 1 the codes 50, 56, -1 and
                // -2 also keep it walking.
                if (!game.keyHeld && !game.secondKeyHeld
                        || !game.keyHeld && game.secondKey != 52 && game.secondKey != 54
                                && game.secondKey != -3 && game.secondKey != -4) {
                    if (game.moveMode == 1) {
                        if (!game.keyHeld && !game.secondKeyHeld
                                || !game.keyHeld && game.secondKey != 50 && game.secondKey != 56
                                        && game.secondKey != -1 && game.secondKey != -2) {
                            state = 0;
                        }
                    } else {
                        state = 0;
                    }
                }
            } else if (state == 6) {
                // State 6 continues only while secondKey 56 or -2 is held without the first key.
                if (!game.keyHeld && !game.secondKeyHeld
                        || !game.keyHeld && game.secondKey != 56 && game.secondKey != -2) {
                    state = 0;
                }
            }
        }
        // Any change of state restarts the new animation at its first frame.
        if (lastAction != state) {
            frameIndex = 0;
        }
        // After a double jump, states 24 and 25 hold on frame 5 instead of running to the end.
        if (state >= 24 && state <= 25 && game.doubleJumped && frameIndex >= 5) {
            frameIndex = 5;
        }
        // A launched actor in hit state 4 holds its second-to-last frame. Example: a row of 6
        // frames stops at index 4, so the end-of-animation branch below never runs.
        if (stance == 1 && state == 4) {
            if (frameIndex >= game.moveFrames[actorType + offset][state].length - 1) {
                frameIndex = game.moveFrames[actorType + offset][state].length - 2;
            }
        } else if (stance == 2 && state == 12) {
            // Airborne knockdown holds at length minus knockdownFrameTrims. Example: 10 frames
            // with a trim of 3 stop at index 7 until the landing code changes state.
            if (frameIndex >= game.moveFrames[actorType + offset][state].length
                    - game.knockdownFrameTrims[actorType]) {
                frameIndex = game.moveFrames[actorType + offset][state].length
                        - game.knockdownFrameTrims[actorType];
            }
        } else if (mode != 10 || state != 12) {
            if (frameIndex >= game.moveFrames[actorType + offset][state].length) {
                // Only offset 0 touches the player's combo state: it clears attackFlag and resets
                // a combo step when the finished state is the last step of its chain.
                if (offset == 0) {
                    game.attackFlag = false;
                    if (state >= 16 && state <= 20) {
                        // States 16-20 are the first chain (state = 14 + step value); states 21-23
                        // use the second chain, stored 3 rows further on in comboTable2.
                        if (state == 14 + game.comboTable2[game.weaponTiers[game.activeWeapon] - 1][game.groundComboStep]) {
                            game.groundComboStep = 0;
                        }
                    } else if (state <= 23
                            && state == 20 + game.comboTable2[game.weaponTiers[game.activeWeapon] - 1 + 3][game.airComboStep]) {
                        game.airComboStep = 0;
                    }
                }
                // actionEnds[..][0] is how many trailing frames loop; 0 restarts the whole
                // animation. Example: 10 frames and a value of 3 restarts at frame 7.
                if (game.actionEnds[actorType + offset][state][0] == 0) {
                    frameIndex = 0;
                } else {
                    frameIndex = game.moveFrames[actorType + offset][state].length
                            - game.actionEnds[actorType + offset][state][0];
                }
                // For offset > 0, a finished animation also decides the actor's next mode, before
                // the follow-up state is applied below.
                if (offset > 0) {
                    // Attack states (15 and up) usually hand over to mode 12, the recovery wait in
                    // updateAi. The type-specific cases below differ from that.
                    if (state >= 15) {
                        // Type 12 ends its state-17 attack in mode 0, so it idles before
                        // patrolling again.
                        if (actorType == 12 && state == 17) {
                            mode = 0;
                            vars[4] = 0;
                        } else if (actorType >= 15) {
                            if (state == 16) {
                                if (actorType != 17) {
                                    mode = 14;
                                    vars[4] = 0;
                                }
                            } else if (state != 17) {
                                mode = 12;
                                vars[4] = 0;
                            }
                        } else if (actorType == 7) {
                            // Type 7 leaves the attack only when wallHits is 1; it then goes to
                            // idle state 0 at frame 0 and clears wallHits.
                            if (wallHits == 1) {
                                mode = 12;
                                vars[4] = 0;
                                state = 0;
                                frameIndex = 0;
                                wallHits = 0;
                            }
                        } else if (stance != 3 && actorType != 13) {
                            mode = 12;
                            vars[4] = 0;
                        }
                    } else if (state == 5) {
                        // Type 16 does not disappear when state 5 ends: it recovers into mode 2,
                        // state 8, 16 px further in its facing direction and clamped to the level.
                        if (actorType == 16) {
                            mode = 2;
                            state = 8;
                            frameIndex = 0;
                            vars[3] = 0;
                            if (facingDir == 0) {
                                posX -= 16;
                                if (posX < 0) {
                                    posX = 0;
                                }
                            } else {
                                posX += 16;
                                if (posX + game.currentActorWidth > game.scrollMaxX) {
                                    posX = game.scrollMaxX - game.currentActorWidth;
                                }
                            }
                        } else if (actorType != 17) {
                            // Other types, except 17, are marked as gone: mode 11 with lifeState
                            // -1, which also stops draw().
                            mode = 11;
                            lifeState = -1;
                        }
                    } else if (mode == 8 && (state == 4 || state == 12)) {
                        state = 14;
                    }
                }
                // actionEnds[..][1] gives the follow-up state: 0 goes to idle, -1 keeps the current
                // state, and any other value switches to it.
                game.nextState = game.actionEnds[actorType + offset][state][1];
                // The player keeps an attack state in the air only until its animation ends; it
                // then drops into state 3.
                if (offset == 0 && game.playerAirborne && state >= 15) {
                    state = 3;
                } else if (game.nextState == 0) {
                    // Types 11 and up, in state 12 with guardPoints at 0, enter the phase-switch
                    // mode 8 once instead of going idle.
                    if (actorType < 11 || state != 12 || guardPoints != 0 || bossPhaseDone) {
                        state = 0;
                    } else {
                        bossPhaseDone = true;
                        mode = 8;
                        state = 14;
                        vars[2] = 0;
                        vars[4] = 0;
                    }
                } else if (offset == 0 && state == 5 && health > 0) {
                    state = 7;
                    frameIndex = 0;
                } else if (game.nextState != -1) {
                    state = game.nextState;
                    // Type 9 moves to mode 6 whenever a table follow-up state is applied.
                    if (actorType == 9) {
                        mode = 6;
                    }
                }
            }
        } else if (actorType < 3) {
            // Types below 3 leave 3 frames early and the others 1 frame early, restarting in state
            // 5.
            if (frameIndex >= game.moveFrames[actorType + offset][state].length - 3) {
                frameIndex = 0;
                state = 5;
            }
        } else if (frameIndex >= game.moveFrames[actorType + offset][state].length - 1) {
            frameIndex = 0;
            state = 5;
        }
        // currentFrame is read after all clamping and state changes, so the frame shown always
        // belongs to the final state of this call.
        currentFrame = game.moveFrames[actorType + offset][state][frameIndex];
        lastFrame = frameIndex;
        // A nonzero keepFrame freezes the animation on this frame until something clears it.
        if (keepFrame == 0) { //animation speed
            frameIndex++;
        }
        // Saving the state here lets the next call detect a state change and restart at frame 0.
        lastAction = state;
        if (offset == 0) {
            // Sound 2 plays on specific frames: frame 44 in player states 29-31, frame 45 in state
            // 20, and for enemies the frame given in actionSounds.
            if (state >= 29 && state <= 31) {
                if (currentFrame == 44) {
                    game.playSound(2);
                }
            } else if (state == 20 && currentFrame == 45) {
                game.playSound(2);
            }
        } else if (actorType > 0 && actorType <= 17 && game.actionSounds[actorType][0] == 1
                && currentFrame == game.actionSounds[actorType][1]) {
            game.playSound(2);
        }
    }

    public final void updateHitboxes() {
        // A currentFrame of -1 has no boxes, so both box counts are cleared.
        if (currentFrame == -1) {
            game.hurtCount = 0;
            game.atkBoxFlag = 0;
        } else if (null != game.attackFrames) {
            if (facingDir == 1) {
                // A row with 4 or more entries is a box: entries 0 and 2 are x offsets, and
                // entries 3 and 1 become Y1 and Y2. Example: posX 100, posY 200 and row {5, -30,
                // 15, 0} give X 105..115 and Y1 200, Y2 170. Shorter rows set the count to 1 and
                // leave the old coordinates in place.
                if (game.attackFrames[actorType + 2][currentFrame].length >= 4) {
                    game.enemyAttackX1 = posX + game.attackFrames[actorType + 2][currentFrame][0];
                    game.enemyAttackX2 = posX + game.attackFrames[actorType + 2][currentFrame][2];
                    game.enemyAttackY1 = posY + game.attackFrames[actorType + 2][currentFrame][3];
                    game.enemyAttackY2 = posY + game.attackFrames[actorType + 2][currentFrame][1];
                    game.hurtCount = 4;
                } else {
                    game.hurtCount = 1;
                }
                // isAttackFrames fills the atkX1..atkY2 box that receiveHit tests against, with
                // atkBoxFlag 4 when a box exists and 1 otherwise.
                if (game.isAttackFrames[actorType + 2][currentFrame].length >= 4) {
                    game.atkX1 = posX + game.isAttackFrames[actorType + 2][currentFrame][0];
                    game.atkX2 = posX + game.isAttackFrames[actorType + 2][currentFrame][2];
                    game.atkY1 = posY + game.isAttackFrames[actorType + 2][currentFrame][3];
                    game.atkY2 = posY + game.isAttackFrames[actorType + 2][currentFrame][1];
                    game.atkBoxFlag = 4;
                    return;
                }
                game.atkBoxFlag = 1;
                return;
            }
            if (game.attackFrames[actorType + 2][currentFrame].length >= 4) {
                // Facing left mirrors the box within currentActorWidth, so X1 and X2 swap their
                // source entries. Example: currentActorWidth 40 and box 5..15 give 25..35 from
                // posX.
                game.enemyAttackX1 = (posX + game.currentActorWidth)
                        - game.attackFrames[actorType + 2][currentFrame][2];
                game.enemyAttackX2 = (posX + game.currentActorWidth)
                        - game.attackFrames[actorType + 2][currentFrame][0];
                game.enemyAttackY1 = posY + game.attackFrames[actorType + 2][currentFrame][3];
                game.enemyAttackY2 = posY + game.attackFrames[actorType + 2][currentFrame][1];
                game.hurtCount = 4;
            } else {
                game.hurtCount = 1;
            }
            if (game.isAttackFrames[actorType + 2][currentFrame].length >= 4) {
                game.atkX1 = (posX + game.currentActorWidth)
                        - game.isAttackFrames[actorType + 2][currentFrame][2];
                game.atkX2 = (posX + game.currentActorWidth)
                        - game.isAttackFrames[actorType + 2][currentFrame][0];
                game.atkY1 = posY + game.isAttackFrames[actorType + 2][currentFrame][3];
                game.atkY2 = posY + game.isAttackFrames[actorType + 2][currentFrame][1];
                game.atkBoxFlag = 4;
                return;
            }
            game.atkBoxFlag = 1;
        }
    }

    private boolean exceedsPatrolRange() {
        // A triggerRanges value of 0 disables the range check for that type.
        if (game.triggerRanges[actorType] != 0) {
            if (game.segmentActive) {
                // Measures how far the actor has gone from its start X in vars[0], in the facing
                // direction. Inside an active segment the limit is a fixed 320 px; otherwise it is
                // the type's range. Example: vars[0] 200, facing 0 and range 64 trip at posX 136.
                if (facingDir == 0 && vars[0] - posX >= 320
                        || facingDir == 1 && posX - vars[0] >= 320) {
                    return true;
                }
            } else if (facingDir == 0 && vars[0] - posX >= game.triggerRanges[actorType]
                    || facingDir == 1 && posX - vars[0] >= game.triggerRanges[actorType]) {
                return true;
            }
        }
        return false;
    }

    public final void turnAround() {
        if (facingDir == 0) {
            facingDir = 1;
        } else {
            facingDir = 0;
        }
    }

    private void pausePatrol() {
        // vars[1] = 1 marks the patrol as paused; walk and slide stop moving while it is set.
        vars[1] = 1;
        state = 0;
        // The pause ends when GameState.advanceCounter on vars[3] with 12 reports true; the actor
        // then clears the flag and turns around.
        if (GameState.advanceCounter(vars, 3, 12)) {
            vars[1] = 0;
            turnAround();
        }
    }

    public final void moveBy(int speed) {
        // Same as moveX, but it ignores whether the player is airborne and preserves hit states 4
        // and 12.
        if (facingDir == 1) {
            posX += speed;
        } else {
            posX -= speed;
        }
        if (state != 4 && state != 12) {
            state = 1;
        }
    }

    /**
     * Patrol step: moves unless paused, then checks the trigger range, the level bounds and the
     * tile edges, and pauses the patrol or turns at each.
     */
    public final void walk(int speed) {
        // A speed of 0 or less does nothing, including the pause countdown.
        if (speed > 0) {
            if (vars[1] != 1) {
                if (actorType == 12) {
                    // Type 12 stands still on frames 4-6 and 11-13 of its animation while it
                    // walks.
                    if ((frameIndex < 4 || frameIndex > 6)
                            && (frameIndex < 11 || frameIndex > 13)) {
                        moveBy(speed);
                    }
                } else {
                    moveBy(speed);
                }
            }
            // In challenge types up to 2 only the range and level bounds are checked, with no tile
            // probes, so the actor cannot stop at gaps or walls there.
            if (game.inChallenge && this.game.hud.challengeType <= 2) {
                if (this.exceedsPatrolRange()) {
                    this.pausePatrol();
                } else if (this.facingDir == 0 && this.posX <= this.game.scrollMinX) {
                    this.facingDir = 1;
                    this.posX = this.game.scrollMinX;
                } else if (this.facingDir == 1
                        && this.posX + this.game.currentActorWidth >= this.game.scrollMaxX - 3) {
                    this.facingDir = 0;
                    this.posX = (this.game.scrollMaxX - 3) - this.game.currentActorWidth;
                }
            } else if (this.exceedsPatrolRange()) {
                this.pausePatrol();
            } else {
                if (this.facingDir == 0 && this.posX <= this.game.scrollMinX) {
                    this.facingDir = 1;
                    this.posX = this.game.scrollMinX;
                } else if (this.facingDir == 1
                        && this.posX + this.game.currentActorWidth >= this.game.scrollMaxX - 3) {
                    this.facingDir = 0;
                    this.posX = (this.game.scrollMaxX - 3) - this.game.currentActorWidth;
                } else if (this.game.tileTypeMap[
                        (this.posX + this.game.currentActorWidth) / this.game.tileSize][
                        this.posY / this.game.tileSize] == -1) {
                    this.pausePatrol();
                    this.posX = ((((this.posX + this.game.currentActorWidth) / this.game.tileSize)
                            * this.game.tileSize) - this.game.currentActorWidth) - 1;
                } else if (this.game.tileTypeMap[this.posX / this.game.tileSize][
                        this.posY / this.game.tileSize] == -1) {
                    this.pausePatrol();
                    this.posX = ((this.posX / this.game.tileSize) * this.game.tileSize)
                            + this.game.tileSize;
                } else if (this.game.tileTypeMap[this.posX / this.game.tileSize][
                        (this.posY - 1) / this.game.tileSize] > this.game.solidTileLimit) {
                    this.turnAround();
                    this.posX = ((this.posX / this.game.tileSize) * this.game.tileSize)
                            + this.game.tileSize;
                } else if (this.game.tileTypeMap[
                        (this.posX + this.game.currentActorWidth) / this.game.tileSize][
                        (this.posY - 1) / this.game.tileSize] > this.game.solidTileLimit) {
                    this.turnAround();
                    this.posX = (((this.posX + this.game.currentActorWidth) / this.game.tileSize)
                            * this.game.tileSize) - this.game.currentActorWidth - 1;
                }
            }
            // The countdown keeps running every tick while the pause flag is set, even when no
            // edge was hit this tick.
            if (vars[1] == 1) {
                pausePatrol();
            }
        }
    }

    public final void slide(int speed) {
        // Same patrol as walk but without tile probes, so only the trigger range and level bounds
        // stop the actor; updateAi uses it for moveType 1.
        if (speed > 0) {
            if (vars[1] != 1) {
                if (facingDir == 0) {
                    posX -= speed;
                } else {
                    posX += speed;
                }
                if (!(state == 4 || state == 12)) {
                    state = 1;
                }
            }
            if (exceedsPatrolRange()) {
                pausePatrol();
            } else if (facingDir == 0 && posX <= game.scrollMinX) {
                facingDir = 1;
                posX = game.scrollMinX;
            } else if (facingDir == 1 && posX + game.currentActorWidth >= game.scrollMaxX - 3) {
                facingDir = 0;
                posX = (game.scrollMaxX - 3) - game.currentActorWidth;
            }
            if (vars[1] == 1) {
                pausePatrol();
            }
        }
    }

    // Turns around after the player has stayed behind this actor for a while.
    public final void checkBehind() {
        // Counts only while alive (lifeState 1), with the player behind the actor and the player's
        // feet within the actor's height band.
        if (lifeState == 1
                && (facingDir == 1 && posX > game.player.hitLeft
                        || facingDir == 0 && posX + game.currentActorWidth < game.player.hitRight)
                && game.player.posY <= posY && game.player.posY >= posY - game.currentActorHeight) {
            // vars[4] is not cleared here when the player leaves, so separate stretches behind add
            // up unless other code resets it.
            vars[4]++;
            if (actorType == 1) {
                // Type 1 waits 40 ticks and the others 20. The reset of vars[1] and vars[3] also
                // ends any patrol pause.
                if (vars[4] >= 40) {
                    vars[4] = 0;
                    turnAround();
                    vars[1] = 0;
                    vars[3] = 0;
                    return;
                }
            } else if (vars[4] >= 20) {
                vars[4] = 0;
                vars[1] = 0;
                vars[3] = 0;
                turnAround();
            }
        }
    }

    /**
     * Turns to face a player who is behind, either every tick for autoTurnTypes types or once after
     * an attack that was hit from behind.
     */
    public final void checkTurn() {
        // pendingTurn is used only outside attack states and is cleared even if no turn follows.
        if (game.autoTurnTypes[actorType] == 1 || pendingTurn && state < 15) {
            pendingTurn = false;
            if (lifeState == 1
                    && (facingDir == 1 && posX > game.player.hitLeft
                            || facingDir == 0 && posX + game.currentActorWidth < game.player.hitRight)
                    && (mode == 1 || mode == 12 || actorType == 17 && mode == 5)) {
                turnAround();
                // Type 6 also enters state 7 when it turns.
                if (actorType == 6) {
                    state = 7;
                }
            }
        }
    }

    public final void clampPosition() {
        // Gap probes use groundY while launched, so the floor row below the launch point is tested
        // instead of the air.
        if (stance != 1) {
            game.probeY = posY;
        } else {
            game.probeY = groundY;
        }
        // Checks run in a fixed order and stop at the first correction: left edge, right edge with
        // a 4 px margin, gaps (skipped for moveType 1), then walls.
        if (posX < 0) {
            posX = 0;
            return;
        }
        if (posX + game.currentActorWidth > game.scrollMaxX - 4) {
            posX = game.scrollMaxX - 4 - game.currentActorWidth;
            return;
        }
        // Same snap as walk: the actor is placed 1 px left of a gap column under its right side.
        if (moveType != 1 && game.tileTypeMap[(posX + game.currentActorWidth) / game.tileSize][game.probeY / game.tileSize] == -1) {
            posX = (posX + game.currentActorWidth) / game.tileSize * game.tileSize - game.currentActorWidth - 1;
            return;
        }
        if (moveType != 1 && game.tileTypeMap[posX / game.tileSize][game.probeY / game.tileSize] == -1) {
            posX = posX / game.tileSize * game.tileSize + game.tileSize;
            return;
        }
        // Walls are tested on the row at posY - 1, the row the body occupies.
        if (game.tileTypeMap[posX / game.tileSize][(posY - 1) / game.tileSize] > game.solidTileLimit) {
            posX = posX / game.tileSize * game.tileSize + game.tileSize;
            return;
        }
        if (game.tileTypeMap[(posX + game.currentActorWidth) / game.tileSize][(posY - 1) / game.tileSize] > game.solidTileLimit) {
            posX = (posX + game.currentActorWidth) / game.tileSize * game.tileSize - game.currentActorWidth - 1;
        }
    }

    /**
     * State 6 slides the actor back over its first 4 frames, using recoilOffsets indexed by
     * lastFrame; recoilOffsets needs at least 4 entries.
     */
    public final void applyRecoil() {
        // Type 9 never recoils.
        if (actorType != 9 && state == 6 && lastFrame < 4) {
            if (facingDir == 1) {
                posX -= game.recoilOffsets[lastFrame];
            } else {
                posX += game.recoilOffsets[lastFrame];
            }
            // Clamping after the shift keeps the recoil from pushing the actor into a wall, a gap
            // or past the level edge.
            clampPosition();
        }
    }

    public final boolean isRiseFinished() {
        // Each stance ends its rise at a different tick: stance 3 and launchType 0 once
        // stanceTimer reaches 5 (20 - 25 < 0 and 16 - 20 < 0), and launchType 1 once it reaches 2
        // (5 - 10 < 0).
        if (stance == 3) {
            if (20 - stanceTimer * 5 < 0) {
                return true;
            }
        } else if (launchType == 0) {
            if (16 - (stanceTimer << 2) < 0) {
                return true;
            }
        } else if (5 - stanceTimer * 5 < 0) {
            return true;
        }
        return false;
    }

    /**
     * Picks the enemy's reaction to a hit. hitType 4 always forces mode 2 and state 9; attack
     * states are interrupted only inside the counterWindows frames, or when hit from behind.
     */
    private void reactToHit(int hitType) {
        if (hitType == 4) {
            // State 9 in mode 2 is the stagger; vars[1] and vars[4] are cleared, so a paused
            // patrol or counter does not carry over.
            state = 9;
            mode = 2;
            vars[1] = 0;
            vars[4] = 0;
            return;
        }
        // Hit types 1 to 3 never change a knockdown (12) or state 5. Below state 15 they set state
        // 4 without restarting the animation or calling updateAnimation.
        if (hitType > 0) {
            if (state != 12 && state != 5) {
                if (state < 15) {
                    state = 4;
                    return;
                }
                // counterWindows needs at least 2 entries (first and last frame); shorter rows mean
                // the attack cannot be interrupted.
                if (state <= 16 && game.counterWindows[actorType].length > 1
                        && lastFrame >= game.counterWindows[actorType][0]
                        && lastFrame <= game.counterWindows[actorType][1]) {
                    state = 4;
                    frameIndex = 0;
                    // Types flagged in actionAirborne fall back to patrol mode 1 with a fresh
                    // vars[2] when their attack is interrupted.
                    if (game.actionAirborne[actorType] == 1) {
                        mode = 1;
                        vars[2] = 0;
                    }
                    // Calls updateAnimation right away with offset 2, so the hit frame from the
                    // actorType + 2 row is shown this tick.
                    updateAnimation(2);
                    return;
                }
            }
        } else {
            if (moveType == 2) {
                if (state >= 15) {
                    if (facingDir != game.hitFacing && (game.counterWindows[actorType].length <= 1
                            || lastFrame < game.counterWindows[actorType][0]
                            || lastFrame > game.counterWindows[actorType][1])) {
                        return;
                    }
                    state = 4;
                    frameIndex = 0;
                } else if (facingDir != game.hitFacing && stance == 0) {
                    if (game.player.state != 24 && game.player.state != 25) {
                        state = 6;
                        frameIndex = 0;
                    } else {
                        state = 4;
                        frameIndex = 0;
                    }
                } else {
                    state = 4;
                    frameIndex = 0;
                }
            } else if (state < 15) {
                state = 4;
                frameIndex = 0;
            } else {
                // Attack states above 16 cannot be interrupted by a plain hit when moveType is not
                // 2.
                if (state > 16 || game.counterWindows[actorType].length <= 1
                        || lastFrame < game.counterWindows[actorType][0]
                        || lastFrame > game.counterWindows[actorType][1]) {
                    return;
                }
                state = 4;
                frameIndex = 0;
                if (game.actionAirborne[actorType] == 1) {
                    mode = 1;
                    vars[2] = 0;
                }
            }
            // Every plain-hit path that changed the state refreshes the frame at once, the same
            // way as above.
            updateAnimation(2);
        }
    }

    public final void setHitEffect(int hitType) {
        // hitType 2 leaves the spark fields untouched.
        if (hitType != 2) {
            vars[10] = 0;
            // vars[11] selects the spark kind: 4 while recoiling, 5 or 2 for plain hits depending
            // on whether the player state is 26 or more, and 3 otherwise.
            if (state == 6) {
                vars[11] = 4;
            } else if (hitType == 0) {
                if (game.player.state >= 26) {
                    vars[11] = 5;
                } else {
                    vars[11] = 2;
                }
            } else if (hitType == 2) {
                vars[11] = 5;
            } else {
                vars[11] = 3;
            }
            // A recoil spark sits at the actor's feet and faces the actor's way; other sparks sit
            // at the middle of the attack box and face the player's way.
            if (vars[11] == 4) {
                vars[8] = posY;
                sparkDir = facingDir;
            } else {
                vars[8] = (game.atkY2 + game.atkY1) / 2;
                sparkDir = game.player.facingDir;
            }
            vars[9] = (game.atkX1 + game.atkX2) / 2;
        }
    }

    public final void receiveHit(int x1, int x2, int y1, int y2, int hitType) {
        // Overlap test against the attack box held in game.atkX1..atkY2. Example: box X 105..115
        // with Y1 200 and Y2 170 is hit by x1 110, x2 130, y1 180, y2 190.
        if (x1 <= game.atkX2 && x2 > game.atkX1 && y1 <= game.atkY1 && y2 >= game.atkY2) {
            if (hitType == 0) {
                // vars[5] marks the kind of hit taken: 1 for plain hits and 2 for hit types 3 and
                // 4. hitType 2 sets vars[14] instead.
                vars[5] = 1;
                // hitRegistered lets only the first actor hit in an attack advance the combo step;
                // other targets hit by the same swing do not count again.
                if (game.hitRegistered == 0) {
                    if (!game.playerAirborne) {
                        game.groundComboStep++;
                    } else if (game.player.state <= 23) {
                        game.airComboStep++;
                        // An air combo hit also lifts the player 6 px.
                        game.player.posY -= 6;
                    }
                    game.hitRegistered = 1;
                }
                if (!game.playerAirborne) {
                    // The combo step wraps to 0 when it passes the end of its comboTable2 row:
                    // ground chains use the tier's row and air chains the row 3 further on.
                    if (game.groundComboStep >= game.comboTable2[game.weaponTiers[game.activeWeapon] - 1].length) {
                        game.groundComboStep = 0;
                    }
                } else if (game.player.state <= 23
                        && game.airComboStep >= game.comboTable2[game.weaponTiers[game.activeWeapon] - 1 + 3].length) {
                    game.airComboStep = 0;
                }
            } else if (hitType > 2) {
                vars[5] = 2;
                vars[12] = 0;
            } else if (hitType == 2) {
                vars[14] = 1;
            }
            // Reactions are skipped for an airborne knockdown (stance 2), for stances 4 and up,
            // and for type 13.
            if (stance != 2 && stance < 4 && actorType != 13) {
                // Types 17 and up react only while patrolling or recovering, or to a hitType 4
                // stagger; other types react unless in mode 3, which types 7 and 8 ignore.
                if (actorType >= 17) {
                    if (health > 0 && mode != 3 && (mode == 1 || mode == 12 || hitType == 4)) {
                        reactToHit(hitType);
                    }
                } else if (health > 0 && (mode != 3 || actorType == 7 || actorType == 8)) {
                    reactToHit(hitType);
                }
            }
            if (hitType == 0) {
                // pushed back by a plain hit
                if (state == 4 && game.pushableTypes[actorType] == 1) {
                    // The push follows the player's facing: 4 px, or 8 px for type 10. Player
                    // state 23 starts a knockback instead of a push.
                    if (game.player.facingDir == 1) {
                        if (game.player.state == 23) {
                            knockedBack = true;
                            knockTimer = 0;
                        } else if (actorType == 10) {
                            posX += 8;
                        } else {
                            posX += 4;
                        }
                    } else if (game.player.state == 23) {
                        knockedBack = true;
                        knockTimer = 0;
                    } else if (actorType == 10) {
                        posX -= 8;
                    } else {
                        posX -= 4;
                    }
                    clampPosition();
                }
            }
            setHitEffect(hitType);
            // critical is cleared on every hit, so a crit from an earlier target never carries
            // over.
            game.critical = 0;
            if (mode == 8) {
                // Defense cuts damage by defense/4 percent, or defense/8 in mode 8. Example:
                // atk 100 and defense 40 give 90, or 95 in mode 8.
                game.rawDamage = game.atk * (100 - defense / 8) / 100;
            } else {
                game.rawDamage = game.atk * (100 - defense / 4) / 100;
            }
            if (hitType == 0) {
                // A crit succeeds when random(100) is at most critChance. Only plain hits and
                // hitType 2 can crit.
                if (game.random(100) <= game.critChance) {
                    game.critical = 1;
                }
            } else if (hitType == 2) {
                if (game.activeWeapon != 1) {
                    // For hitType 2 with another weapon active, critChance is rebuilt from weapon
                    // 1's stats. Example: base 10, buff 20% and skill 30% give 10 + 2 + 3 = 15.
                    game.baseCritChance = game.statTables[3 + game.weaponTiers[1] - 1][2][game.equipGrades[1][5]];
                    game.critChance = game.baseCritChance + game.baseCritChance * game.critBuffPercent / 100
                            + game.baseCritChance * game.critSkillBonus / 100;
                }
                if (game.random(100) <= game.critChance) {
                    game.critical = 1;
                }
            }
            if (hitType < 3) {
                // Plain hits in player states below 26 deal rawDamage unscaled. The other paths
                // scale by weapon tier: x1, x1.5 or x2, plus damageSkillBonus percent of that
                // product.
                if (game.player.state < 26 && hitType != 2) {
                    game.lastDamage = game.rawDamage;
                } else if (hitType == 2) {
                    // hitType 2 always scales by the tier of weapon 1. Example: rawDamage 90, tier
                    // 2 and bonus 10 give 135 + 13 = 148.
                    if (game.weaponTiers[1] == 1) {
                        game.lastDamage = game.rawDamage + game.rawDamage * game.damageSkillBonus / 100;
                    } else if (game.weaponTiers[1] == 2) {
                        game.lastDamage = game.rawDamage * 3 / 2 + game.rawDamage * 3 / 2 * game.damageSkillBonus / 100;
                    } else {
                        game.lastDamage = (game.rawDamage << 1) + (game.rawDamage << 1) * game.damageSkillBonus / 100;
                    }
                } else if (game.activeWeapon == 1 && !game.autoMode) {
                    if (game.weaponTiers[game.activeWeapon] == 1) {
                        game.lastDamage = game.rawDamage + game.rawDamage * game.damageSkillBonus / 100
                                + game.rawDamage / 5;
                    } else if (game.weaponTiers[game.activeWeapon] == 2) {
                        game.lastDamage = game.rawDamage * 3 / 2 + game.rawDamage * 3 / 2 * game.damageSkillBonus / 100
                                + game.rawDamage / 5;
                    } else {
                        game.lastDamage = (game.rawDamage << 1) + (game.rawDamage << 1) * game.damageSkillBonus / 100
                                + game.rawDamage / 3;
                    }
                } else if (game.weaponTiers[game.activeWeapon] == 1) {
                    game.lastDamage = game.rawDamage + game.rawDamage * game.damageSkillBonus / 100;
                } else if (game.weaponTiers[game.activeWeapon] == 2) {
                    game.lastDamage = game.rawDamage * 3 / 2 + game.rawDamage * 3 / 2 * game.damageSkillBonus / 100;
                } else {
                    game.lastDamage = (game.rawDamage << 1) + (game.rawDamage << 1) * game.damageSkillBonus / 100;
                }
                // A recoiling target (state 6) takes a third of the damage, and the cut comes
                // before the crit bonus.
                if (state == 6) {
                    game.lastDamage /= 3;
                }
                if (game.critical == 1) {
                    // A crit multiplies by 1.5 and then adds critDamageBonus percent. Example: 148
                    // becomes 222, and with a bonus of 20 it becomes 222 + 44 = 266.
                    game.lastDamage = game.lastDamage * 3 / 2;
                    game.lastDamage += game.lastDamage * game.critDamageBonus / 100;
                    game.playSound(2);
                }
            } else {
                // Hit types 3 and up deal rawDamage with no tier scaling and no crit.
                game.lastDamage = game.rawDamage;
            }
            // Adds 0 to 10% random spread; damage below 10 is left unchanged, so game.random
            // never gets 0.
            if (game.lastDamage >= 10) {
                game.lastDamage += game.random(game.lastDamage / 10);
            }
            // The number pops up near the actor's centre with 0 to 9 px of horizontal jitter, 30
            // px above its top.
            game.hud.addNumberEffect(game.lastDamage, posX + game.currentActorWidth / 2 - 32 + game.random(10),
                    posY - game.currentActorHeight - 30, game.critical);
            int dealt = game.lastDamage;
            // Type 13 in mode 8 first loses rage only (dealt/100). Below rage 50 it also loses
            // half the damage as health. Example: 500 dealt costs 5 rage, and 250 health once rage
            // is 50 or less.
            if (actorType == 13 && mode == 8) {
                if (rage > 50) {
                    rage -= dealt / 100;
                } else {
                    health -= dealt / 2;
                    rage -= dealt / 100;
                }
            } else {
                health -= dealt;
            }
            if (game.lastDamage != 0) {
                // In arena mode, boss types lose guardPoints: 35 for a blocked hit and 2
                // otherwise, plus 10 every 20 hits (every 10 in level 10); it is clamped at 0.
                if (game.autoMode && actorType >= 11 && actorType != 16 && actorType != 14 && guardPoints > 0) {
                    if (hitType == 4) {
                        guardPoints -= 35;
                    } else {
                        guardPoints -= 2;
                    }
                    if (hitType <= 2) {
                        game.arenaHitStreak++;
                        // currentLevel + 1 == 10 halves the streak needed for the extra 10-point
                        // guard loss.
                        if (game.currentLevel + 1 == 10 && game.arenaHitStreak >= 10 || game.arenaHitStreak >= 20) {
                            game.arenaHitStreak = 0;
                            guardPoints -= 10;
                        }
                    }
                    if (guardPoints < 0) {
                        guardPoints = 0;
                    }
                }
                if (hitType <= 2) {
                    // Hit types up to 2 count toward the combo, the best combo kept in
                    // statValues[6] (tracked up to 800, where achievement 8 is shown), and
                    // chargeHits.
                    game.hitThisTick = 1;
                    game.hitCombo++;
                    if (game.statValues[6] < 800 && game.statValues[6] < game.hitCombo) {
                        game.statValues[6] = game.hitCombo;
                        if (game.statValues[6] >= 800) {
                            game.flagBytes[8] = 1;
                            game.showAchievement(8);
                        }
                    }
                    game.chargeHits++;
                    game.flags[5] = 0;
                    // Experience equals the weapon tier, doubled once flagBytes[8] is set. Only
                    // plain hits in player states below 26 earn it.
                    if (hitType != 2 && game.player.state < 26) {
                        if (game.flagBytes[8] == 0) {
                            game.addExperience(game.weaponTiers[game.activeWeapon]);
                        } else {
                            game.addExperience(game.weaponTiers[game.activeWeapon] << 1);
                        }
                    }
                }
            }
            if (hitType == 0) {
                // A juggle hit on an airborne knockdown restarts from the air-hit frame and caps
                // stanceTimer at 4, so the fall restarts no higher than that. With launchType 0 it
                // also lifts 4 px and freezes the frame.
                if (stance == 2) {
                    frameIndex = game.airHitFrames[actorType];
                    if (stanceTimer > 4) {
                        stanceTimer = 4;
                    }
                    if (launchType == 0) {
                        posY -= 4;
                        keepFrame = 1;
                    }
                }
                if (health > 0 && stance != 2) {
                    // Launchable types caught in hit state 4 by a player attack (state 15 and up)
                    // enter stance 1. groundY is recorded only when the launch starts from the
                    // ground.
                    if (game.launchableTypes[actorType] == 1) {
                        if (state == 4 && game.player.state >= 15) {
                            if (stance == 0) {
                                groundY = posY;
                            }
                            stance = 1;
                            stanceTimer = 0;
                            vars[13] = 0;
                            if (game.player.state != 24 && game.player.state != 25) {
                                launchHeight = 28;
                            } else {
                                launchHeight = 31;
                            }
                        }
                    } else if (actorType == 9 && (game.player.state == 24 || game.player.state == 25
                            || stance == 1 && state == 4 && game.player.state >= 15) && state == 4) {
                        if (stance == 0) {
                            groundY = posY;
                        }
                        launchHeight = 31;
                        stance = 1;
                        stanceTimer = 0;
                        vars[13] = 0;
                    }
                }
                // Types with knockableTypes 0 never get knocked down: only launchPower 2 knocks
                // them back, turned to face the player.
                if (game.knockableTypes[actorType] == 0) {
                    if (game.launchPower == 2 && actorType != 13) {
                        knockedBack = true;
                        knockTimer = 0;
                        if (game.player.facingDir == 1) {
                            facingDir = 0;
                        } else {
                            facingDir = 1;
                        }
                    }
                } else if (state < 15 && state != 6 && stance < 4 && game.launchPower > 0) {
                    state = 12;
                    // Types 11 and 12 are put back into patrol mode 1 so that their mode-specific
                    // moves stop, unless they are in mode 8 or dead.
                    if ((actorType == 12 || actorType == 11) && mode != 8 && health > 0) {
                        mode = 1;
                        auxState = 0;
                    }
                    // An actor that is already airborne restarts at the air-hit frame with
                    // animation unfrozen; only launchType 0 also restarts its fall timer.
                    if (stance == 2) {
                        keepFrame = 0;
                        frameIndex = game.airHitFrames[actorType];
                        if (launchType == 0) {
                            stanceTimer = 0;
                        }
                    } else {
                        stanceTimer = 0;
                    }
                    if (game.launchPower == 2) {
                        launchType = 1;
                    } else {
                        launchType = 0;
                    }
                    stance = 2;
                    if (game.player.facingDir == 1) {
                        facingDir = 0;
                    } else {
                        facingDir = 1;
                    }
                }
            }
            if (health > 0 && stance < 4) {
                // attacked from behind: turn towards the player
                if (game.player.facingDir == facingDir && mode != 8 && mode != 3
                        && (facingDir == 1 && game.player.hitRight < posX + game.currentActorWidth
                                || facingDir == 0 && game.player.hitLeft > posX)
                        && mode != 0 && (vars[1] == 0 || mode != 1)) {
                    // Plain ground walkers below type 11 (except 7 and 9) go idle in mode 0
                    // instead of turning; updateIdle then turns them toward the player.
                    if (moveType == 0 && actorType != 7 && actorType != 9 && actorType < 11) {
                        mode = 0;
                        vars[4] = 0;
                    } else if (actorType != 13 || mode < 4) {
                        // During an attack the turn is deferred through pendingTurn, which
                        // checkTurn performs after the attack.
                        if (state < 15) {
                            turnAround();
                            // In arena mode, type 11 between tile columns 7 and 17 may counter.
                            // Half of the time it does, and each case is then equally likely: a
                            // mode-2 dash in stance 4, or mode 4.
                            if (actorType == 11 && game.autoMode && posX >= 7 * game.tileSize
                                    && posX < 17 * game.tileSize && mode != 2 && game.random(2) == 0) {
                                if (game.random(2) == 0) {
                                    mode = 2;
                                    state = 2;
                                    stance = 4;
                                    stanceTimer = 0;
                                } else {
                                    mode = 4;
                                    stanceTimer = 0;
                                }
                            }
                        } else {
                            pendingTurn = true;
                        }
                    }
                }
            }
            // vars[2] is cleared on every landed hit; mode 1 reads 0 there as ready to choose an
            // attack.
            vars[2] = 0;
        }
    }

    /**
     * Scans the tile columns the actor covers, in its facing direction, and moves it just clear of
     * the first wall tile; setting column out of range ends the loop. The scan stops at the column of
     * pixel posX + width - 1, so an actor that movement clamps flush to the level's right end
     * (posX + width equal to the level's width in pixels) stays inside the tile table.
     */
    public final void pushOutOfWall() {
        if (facingDir == 0) {
            // Facing 0 is knocked to the right (updateKnockback adds to posX), so the scan runs
            // left to right and the actor ends 1 px left of the wall. Example: tileSize 16, width
            // 40 and a wall in column 8 give posX 87.
            for (int column = posX / game.tileSize; column <= (posX + game.currentActorWidth - 1) / game.tileSize; column++) {
                if (game.tileTypeMap[column][(posY - 1) / game.tileSize] > game.solidTileLimit) {
                    posX = column * game.tileSize - game.currentActorWidth - 1;
                    column = 1000;
                }
            }
            return;
        }
        for (int column = (posX + game.currentActorWidth - 1) / game.tileSize; column >= posX / game.tileSize; column--) {
            if (game.tileTypeMap[column][(posY - 1) / game.tileSize] > game.solidTileLimit) {
                // Facing 1 is knocked to the left, so the scan runs right to left and the actor
                // ends 1 px right of the wall column.
                posX = column * game.tileSize + game.tileSize + 1;
                column = -1;
            }
        }
    }

    /**
     * Drives the state-12 knockdown: slides over knockdownSteps for 4 ticks (heavier steps for type
     * 4), clamps to bounds and walls, and starts a fall if no tile lies underneath.
     */
    public final void updateKnockback() {
        if (state == 12) {
            // The slide runs only while grounded and for stanceTimer 0 to 3. It moves against the
            // facing: facing 1 slides left.
            if (stance == 0 && stanceTimer <= 3) {
                if (actorType != 4) {
                    if (facingDir == 1) {
                        posX -= game.knockdownSteps[stanceTimer];
                    } else {
                        posX += game.knockdownSteps[stanceTimer];
                    }
                } else if (facingDir == 1) {
                    posX -= game.heavyKnockdownSteps[stanceTimer];
                } else {
                    posX += game.heavyKnockdownSteps[stanceTimer];
                }
                stanceTimer++;
            }
            // The level bounds are applied before the wall push, so pushOutOfWall always scans
            // columns inside the level.
            if (posX < game.scrollMinX) {
                posX = game.scrollMinX;
            } else if (posX + game.currentActorWidth + 1 > game.scrollMaxX) {
                posX = game.scrollMaxX - game.currentActorWidth - 1;
            }
            pushOutOfWall();
            if (stance == 0) {
                // start falling when no tile supports the actor
                boolean overGap = true;
                if (facingDir == 0) {
                    // Probes the row at the actor's feet; any tile of 0 or more under its width
                    // counts as support.
                    for (int column = posX / game.tileSize; column <= (posX + game.currentActorWidth) / game.tileSize; column++) {
                        if (game.tileTypeMap[column][posY / game.tileSize] >= 0) {
                            overGap = false;
                            break;
                        }
                    }
                } else {
                    for (int column = (posX + game.currentActorWidth) / game.tileSize; column >= posX / game.tileSize; column--) {
                        if (game.tileTypeMap[column][posY / game.tileSize] >= 0) {
                            overGap = false;
                            break;
                        }
                    }
                }
                // With no support the actor becomes an airborne knockdown with launchType 1,
                // starting its fall at stanceTimer 2.
                if (overGap) {
                    stance = 2;
                    launchType = 1;
                    stanceTimer = 2;
                }
            }
        }
    }

    public final void pickEvadeSide() {
        // Fires only in moveMode 1 and half of the time; it then picks side 1 or 2 in vars[4] with
        // equal odds and sets stanceTimer to 1.
        if (game.random(2) == 0 && game.moveMode == 1) {
            if (game.random(2) == 0) {
                vars[4] = 1;
            } else {
                vars[4] = 2;
            }
            stanceTimer = 1;
        }
    }

    public final void updateIdle() {
        vars[4]++;
        // Idles for 18 ticks as type 12, otherwise 8, and then resumes patrol with its counters
        // cleared.
        if (actorType == 12 && vars[4] >= 18 || actorType != 12 && vars[4] >= 8) {
            // Before patrolling, types other than 12 turn when the player faces the same way and
            // stands behind them.
            if (actorType != 12 && game.player.facingDir == facingDir
                    && (game.player.facingDir == 1 && game.player.hitRight < posX + game.currentActorWidth
                            || game.player.facingDir == 0 && game.player.hitLeft > posX)) {
                turnAround();
            }
            vars[4] = 0;
            mode = 1;
            vars[3] = 0;
            vars[1] = 0;
            vars[2] = 0;
        }
        // Hit states 4 and 12, and type 12's state 7, keep playing through idle.
        if (state != 4 && state != 12 && (actorType != 12 || state != 7)) {
            state = 0;
        }
    }

    /**
     * enemyAiTable rows hold a cumulative threshold out of 10, then a mode, and optionally a vars
     * index and its value; the first row whose threshold beats the roll wins.
     */
    public final void chooseAction() {
        game.rollValue = game.random(10);
        // Example: rows {3, 1}, {7, 4}, {10, 5} with a roll of 5 choose mode 4, and a roll of 2
        // chooses mode 1.
        for (int i = 0; i < game.enemyAiTable[actorType].length; i++) {
            if (game.rollValue < game.enemyAiTable[actorType][i][0]) {
                mode = game.enemyAiTable[actorType][i][1];
                if (game.enemyAiTable[actorType][i].length == 4) {
                    vars[game.enemyAiTable[actorType][i][2]] = game.enemyAiTable[actorType][i][3];
                }
                // Setting i to 100 ends the loop, so only the first matching row applies.
                i = 100;
            }
        }
    }

    private void pickDiveTarget() {
        // A grounded player below state 26 is targeted at their own height; otherwise a fixed row
        // is picked from where the player is.
        if (!game.playerAirborne && game.player.state < 26) {
            vars[0] = game.player.posY;
            return;
        }
        // A high player near either end (left of tile 4 or right of tile 20) draws the dive to 8
        // px below row 14.
        if (game.player.posY < 14 * game.tileSize
                && (game.player.hitLeft < 4 * game.tileSize || game.player.hitRight > 20 * game.tileSize)) {
            vars[0] = 14 * game.tileSize + 8;
            return;
        }
        // A high player in the middle span between tiles 9 and 14 draws the dive to row 9; in
        // every other case it goes to row 18.
        if (game.player.posY < 12 * game.tileSize && game.player.hitLeft < 14 * game.tileSize
                && game.player.hitRight > 9 * game.tileSize) {
            vars[0] = 9 * game.tileSize;
            return;
        }
        vars[0] = 18 * game.tileSize;
    }

    // Stores the step towards the chosen target in vars[0] (x) and vars[1] (y).
    public final void aimAt(int yOffset, int speed, int targetMode) {
        if (targetMode == 0) {
            // Mode 0 aims from the actor's point 20 px in to the player's point 10 px in.
            game.aimDx = game.player.posX + 10 - (posX + 20);
        } else if (targetMode == 1) {
            if (actorType == 10) {
                game.aimDx = game.player.posX + 10 - (posX + 20);
            } else if (game.player.facingDir == 1) {
                game.aimDx = game.player.hitRight - posX;
            } else {
                game.aimDx = game.player.hitLeft - (posX + 20);
            }
        } else {
            // Mode 2 aims back at the X stored in vars[4], so vars[4] must hold the return point
            // before the call.
            game.aimDx = vars[4] - posX;
        }
        // The target Y never goes above row 7, and mode 2 always aims at row 7.
        if (targetMode != 2 && game.player.posY + yOffset > 7 * game.tileSize) {
            game.aimDy = game.player.posY + yOffset - posY;
        } else {
            game.aimDy = 7 * game.tileSize - posY;
        }
        // vars[0] and vars[1] are overwritten here, so any other use of those slots in the calling
        // mode is lost.
        game.distSq = game.aimDx * game.aimDx + game.aimDy * game.aimDy;
        vars[0] = game.velocityX(game.aimDx, game.distSq, speed);
        vars[1] = game.velocityY(game.aimDy, game.distSq, speed);
    }

    private void bounceAtEdge(int nextPhase) {
        // Clamps at either end of the level in the facing direction and moves to the next phase in
        // vars[3] without turning.
        if (facingDir == 0 && posX <= 0) {
            posX = 0;
            vars[3] = nextPhase;
            return;
        }
        if (facingDir == 1 && posX + game.currentActorWidth >= game.scrollMaxX) {
            posX = game.scrollMaxX - game.currentActorWidth;
            vars[3] = nextPhase;
        }
    }

    /**
     * One-time switch into mode 8 once guardPoints runs out.
     */
    private void checkBossPhase() {
        if (guardPoints == 0 && !bossPhaseDone) {
            bossPhaseDone = true;
            mode = 8;
            state = 14;
            vars[2] = 0;
            vars[4] = 0;
        }
    }

    // Moves around a square centred on vars[0] / auxState; vars[2] holds the side.
    private void patrolSquare() {
        // vars[2] cycles 0 right, 1 down, 2 left, 3 up at 2 px per tick, giving a square 32 px
        // wide. Level edges also end a side early.
        if (vars[2] == 0) {
            posX += 2;
            if (posX > vars[0] + 16) {
                posX = vars[0] + 16;
                vars[2] = 1;
            }
            if (posX + game.currentActorWidth > game.scrollMaxX) {
                posX = game.scrollMaxX - game.currentActorWidth;
                vars[2] = 1;
                return;
            }
        } else if (vars[2] == 1) {
            posY += 2;
            if (posY > auxState + 16) {
                posY = auxState + 16;
                vars[2] = 2;
                return;
            }
        } else if (vars[2] == 2) {
            posX -= 2;
            if (posX < vars[0] - 16) {
                posX = vars[0] - 16;
                vars[2] = 3;
            }
            if (posX < 0) {
                posX = 0;
                vars[2] = 3;
                return;
            }
        } else if (vars[2] == 3) {
            posY -= 2;
            if (posY < auxState - 16) {
                posY = auxState - 16;
                vars[2] = 0;
            }
        }
    }

    public final void updateAi() {
        // Types 13, 17 and 18 run their own mode machines and return; all other types share the
        // generic switch at the end.
        if (actorType == 13) {
            // A type 13 killed while patrolling loses its guard at once, which starts the phase
            // switch below.
            if (health <= 0 && mode == 1) {
                guardPoints = 0;
            }
            // Unlike checkBossPhase this only sets the flag and resets the timer; mode 1 then
            // handles the descent into mode 8.
            if (guardPoints == 0 && !bossPhaseDone) {
                bossPhaseDone = true;
                stanceTimer = 0;
            }
            switch (mode) {
                case 1:
                    // After the guard breaks, type 13 flies at 3 px per tick in state 9 for 20
                    // ticks, then sinks 8 px per tick to two rows above the map bottom and enters
                    // mode 8.
                    if (bossPhaseDone) {
                        moveBy(3);
                        state = 9;
                        if (facingDir == 0 && posX <= 0) {
                            posX = 0;
                            facingDir = 1;
                        } else if (facingDir == 1 && posX + game.currentActorWidth >= game.scrollMaxX) {
                            posX = game.scrollMaxX - game.currentActorWidth;
                            facingDir = 0;
                        }
                        stanceTimer++;
                        if (stanceTimer > 20) {
                            stanceTimer = 20;
                            posY += 8;
                            if (posY >= (game.mapRowCount - 2) * game.tileSize) {
                                posY = (game.mapRowCount - 2) * game.tileSize;
                                mode = 8;
                                stanceTimer = 0;
                                vars[3] = 0;
                                // A dead boss gets rage 50. In mode 8 that matches none of the
                                // resting or rising branches, and the timer there runs only with
                                // health above 0, so it stays in state 14.
                                if (health <= 0) {
                                    rage = 50;
                                    return;
                                }
                            }
                        }
                        break;
                    }
                    // Normal patrol flies at 4 px per tick and reverses at the level ends, with a
                    // 1 in 3 chance of a dive (mode 4) at each end.
                    moveBy(4);
                    if (facingDir == 0 && posX <= 0) {
                        posX = 0;
                        facingDir = 1;
                        game.rollValue = game.random(3);
                        if (game.rollValue == 0) {
                            mode = 4;
                            pickDiveTarget();
                            vars[3] = 0;
                        }
                    } else if (facingDir == 1 && posX + game.currentActorWidth >= game.scrollMaxX) {
                        posX = game.scrollMaxX - game.currentActorWidth;
                        facingDir = 0;
                        game.rollValue = game.random(3);
                        if (game.rollValue == 0) {
                            mode = 4;
                            pickDiveTarget();
                            vars[3] = 0;
                        }
                    }
                    // Every 19 ticks the boss rolls again: 0 starts a chase (mode 5), 1 starts a
                    // swoop (mode 6) with the return X saved in vars[4], and 2 keeps patrolling.
                    vars[2]++;
                    if (vars[2] > 18) {
                        vars[2] = 0;
                        game.rollValue = game.random(3);
                        if (game.rollValue == 0) {
                            mode = 5;
                            vars[3] = 0;
                            vars[4] = 0;
                            aimAt(20, 4, 0);
                            return;
                        }
                        if (game.rollValue == 1) {
                            mode = 6;
                            vars[3] = 0;
                            vars[4] = posX;
                            return;
                        }
                    }
                    break;
                case 4:
                    // Movement waits until frame 10 of state 15. Phase 0 sinks 7 px per tick to
                    // vars[0], phase 1 crosses at 7 px per tick to the level end, and phase 2
                    // climbs back to row 7.
                    if (state == 15 && lastFrame >= 10) {
                        if (vars[3] == 0) {
                            posY += 7;
                            if (posY >= vars[0]) {
                                posY = vars[0];
                                vars[3] = 1;
                            }
                        } else if (vars[3] == 1) {
                            moveBy(7);
                            bounceAtEdge(2);
                        } else if (vars[3] == 2) {
                            posY -= 7;
                            if (posY <= 7 * game.tileSize) {
                                posY = 7 * game.tileSize;
                                vars[3] = 0;
                                state = 1;
                                mode = 1;
                            }
                        }
                    }
                    // The state is set after the movement, so the first tick in mode 4 only starts
                    // the attack animation.
                    if (mode == 4) {
                        state = 15;
                        return;
                    }
                    break;
                case 5:
                    // Phases 0 to 3 only wait, phase 4 follows the velocity from aimAt, re-aimed
                    // every 14 ticks. After 120 ticks phase 5 dashes to the level end and phase 6
                    // climbs back to row 7.
                    if (vars[3] <= 4) {
                        if (state == 15 && lastFrame >= 10) {
                            if (vars[3] < 4) {
                                vars[3]++;
                            } else {
                                posX += vars[0];
                                posY += vars[1];
                            }
                            vars[2]++;
                            if (vars[2] > 13) {
                                aimAt(20, 4, 0);
                                vars[2] = 0;
                            }
                            // During the chase Y stays between row 7 and 20 px below the map
                            // bottom, and X stays inside the level.
                            if (posY > game.mapRowCount * game.tileSize + 20) {
                                posY = game.mapRowCount * game.tileSize + 20;
                            } else if (posY < 7 * game.tileSize) {
                                posY = 7 * game.tileSize;
                            }
                            if (posX <= 0) {
                                posX = 0;
                            } else if (posX + game.currentActorWidth >= game.scrollMaxX) {
                                posX = game.scrollMaxX - game.currentActorWidth;
                            }
                            vars[4]++;
                            if (vars[4] >= 120) {
                                vars[3] = 5;
                                vars[4] = 0;
                                vars[2] = 0;
                            }
                        }
                    } else if (vars[3] == 5) {
                        moveBy(8);
                        bounceAtEdge(6);
                    } else if (vars[3] == 6) {
                        posY -= 8;
                        if (posY < 7 * game.tileSize) {
                            posY = 7 * game.tileSize;
                            mode = 1;
                            vars[3] = 0;
                        }
                    }
                    if (vars[3] <= 4 && mode == 5) {
                        state = 15;
                        return;
                    }
                    break;
                case 6:
                    if (state == 16) {
                        // On frame 15 the swoop aims at the player at speed 25 and faces the
                        // direction of travel; from frame 16 on it moves by that velocity each
                        // tick.
                        if (lastFrame == 15) {
                            aimAt(0, 25, 1);
                            if (vars[0] > 0) {
                                facingDir = 1;
                            } else if (vars[0] < 0) {
                                facingDir = 0;
                            }
                        } else if (lastFrame >= 16) {
                            posX += vars[0];
                            posY += vars[1];
                            // grabs the player when the swoop touches them
                            if (game.isAttackBoxFlag == 4 && game.player.state < 26 && game.player.hitLeft <= posX + 28
                                    && game.player.hitRight >= posX && game.player.hitTop <= posY
                                    && game.player.posY >= posY - 37) {
                                // A grab locks the player, puts them in state 14 on the ground
                                // facing the boss, and attaches the boss 15 px above their feet.
                                game.attackLocked2 = true;
                                mode = 7;
                                vars[3] = 0;
                                posY = game.player.posY - 15;
                                game.player.facingDir = facingDir;
                                if (facingDir == 1) {
                                    posX = game.player.posX - 20;
                                } else {
                                    posX = game.player.posX;
                                }
                                game.player.state = 14;
                                if (game.playerAirborne) {
                                    game.playerAirborne = false;
                                    game.flags[2] = 0;
                                    game.doubleJumped = false;
                                }
                            }
                            // At a side wall the vertical speed is raised to at least 16, so the
                            // swoop turns into a descent instead of sticking.
                            if (vars[0] < 0 && posX < 0) {
                                posX = 0;
                                if (vars[1] < 16) {
                                    vars[1] = 16;
                                }
                            } else if (vars[0] > 0 && posX + game.currentActorWidth > game.scrollMaxX) {
                                posX = game.scrollMaxX - game.currentActorWidth;
                                if (vars[1] < 16) {
                                    vars[1] = 16;
                                }
                            }
                            // Reaching two rows above the bottom ends the swoop. Without a grab,
                            // mode 9 flies back to the saved X.
                            if (posY >= (game.mapRowCount - 2) * game.tileSize) {
                                posY = (game.mapRowCount - 2) * game.tileSize;
                                if (mode != 7) {
                                    mode = 9;
                                    aimAt(0, 4, 2);
                                    turnAround();
                                }
                            }
                        }
                    }
                    if (mode == 6) {
                        state = 16;
                        return;
                    }
                    break;
                case 7:
                    // Phase 0 starts the throw animation. Phase 1 waits until updateAnimation has
                    // left state 17, then deals damage and knocks the player into state 5.
                    if (vars[3] == 0) {
                        state = 17;
                        vars[3] = 1;
                        return;
                    }
                    if (vars[3] == 1 && state != 17) {
                        if (!game.playerAirborne) {
                            game.playerAirborne = true;
                            game.flags[2] = 2;
                        }
                        game.computeDamage(damage, level);
                        game.takeDamage(game.damageTaken);
                        game.player.state = 5;
                        game.flags[4] = 0;
                        game.attackLocked2 = false;
                        vars[3] = 2;
                        game.updateDeath();
                        return;
                    }
                    // After the throw the boss dashes to the level end at 10 px per tick and
                    // climbs back to row 7 at 10 px per tick.
                    if (vars[3] == 2) {
                        moveBy(10);
                        bounceAtEdge(3);
                        return;
                    }
                    if (vars[3] == 3) {
                        posY -= 10;
                        if (posY < 7 * game.tileSize) {
                            posY = 7 * game.tileSize;
                            mode = 1;
                            vars[4] = 0;
                            vars[3] = 0;
                            vars[2] = 0;
                            return;
                        }
                    }
                    break;
                case 8:
                    // Mode 8 rests in states 7 and 8 while rage is high and regains
                    // bossMaxHealth/1000 per tick; when rage hits 0 it goes through state 13 and
                    // rises back to row 7 with full stats.
                    if (rage > 75) {
                        // Rage above 75 rests in state 7 and above 50 in state 8; between 1 and 50
                        // the boss waits in state 14 until 60 ticks set rage to 0.
                        state = 7;
                    } else if (rage > 50) {
                        state = 8;
                    } else if (rage <= 0 && state != 8) {
                        if (health > 0) {
                            // At rage 0 the boss first plays state 13. Only after updateAnimation
                            // has left that state does it climb 10 px per tick to row 7.
                            if (state == 14 || state == 7 || state == 8) {
                                state = 13;
                            }
                            if (state != 13) {
                                posY -= 10;
                                if (posY <= 7 * game.tileSize) {
                                    posY = 7 * game.tileSize;
                                    mode = 1;
                                    vars[3] = 0;
                                    rage = 100;
                                    guardPoints = 100;
                                    bossPhaseDone = false;
                                }
                                stanceTimer = 0;
                            }
                        }
                    } else {
                        state = 14;
                        if (health > 0) {
                            stanceTimer++;
                            if (stanceTimer > 60) {
                                stanceTimer = 0;
                                rage = 0;
                            }
                        }
                    }
                    if (state != 7 && state != 8) {
                        break;
                    }
                    // recovers health while resting
                    health += game.bossMaxHealth / 1000;
                    stanceTimer = 0;
                    if (health >= game.bossMaxHealth) {
                        health = game.bossMaxHealth;
                        vars[3]++;
                        if (vars[3] >= 10) {
                            vars[3] = 0;
                            rage = 0;
                        }
                    }
                    break;
                case 9:
                    // Flies back with the velocity set by aimAt mode 2, or snaps to row 7 when
                    // there is no vertical speed; an overshoot is clamped to the target X in
                    // vars[4].
                    posX += vars[0];
                    if (vars[1] == 0) {
                        posY = 7 * game.tileSize;
                    } else {
                        posY += vars[1];
                    }
                    state = 1;
                    if (vars[0] < 0 && posX < vars[4] || vars[0] > 0 && posX > vars[4]) {
                        posX = vars[4];
                    }
                    if (posY < 7 * game.tileSize) {
                        posY = 7 * game.tileSize;
                    }
                    // The flight ends only at row 7 and at the target X (or with no horizontal
                    // speed); the boss then patrols again, turned around.
                    if (posX != vars[4] && vars[0] != 0 || posY != 7 * game.tileSize) {
                        break;
                    }
                    mode = 1;
                    vars[4] = 0;
                    vars[2] = 0;
                    turnAround();
                    return;
                default:
                    break;
            }
            return;
        }
        if (actorType == 17) {
            checkTurn();
            // The summon timer only runs while the actor at summonerIndex is in mode 2; it caps at
            // 300.
            if (game.summonerIndex >= 0 && game.actors[game.summonerIndex].mode == 2 && mode != 10) {
                game.summonTimer++;
                if (game.summonTimer >= 300) {
                    game.summonTimer = 300;
                }
            }
            switch (mode) {
                case 1:
                    // While state 8 plays, the teleport arrival, nothing moves. After it, each
                    // tick takes one patrol step and always leaves mode 1 in the same tick.
                    if (state != 8) {
                        patrolSquare();
                        // An alive actor picks the single shot (mode 4) half of the time.
                        // Otherwise it starts a barrage, choosing two distinct special shot
                        // indices in vars[3] and secondPick.
                        if (lifeState == 1 && game.random(2) == 1) {
                            mode = 4;
                            vars[4] = 0;
                        } else {
                            mode = 5;
                            vars[4] = 0;
                            vars[1] = 0;
                            vars[3] = game.random(4);
                            game.secondPick = game.random(4);
                            // A clash is resolved by stepping secondPick with wrap-around.
                            // Example: both picks 3 make secondPick 0.
                            if (game.secondPick == vars[3]) {
                                game.secondPick++;
                                if (game.secondPick > 3) {
                                    game.secondPick = 0;
                                }
                            }
                        }
                        // A full summon timer with any type 16 actor in mode 2 overrides the
                        // choice with mode 6 and restarts the timer.
                        for (int i = 0; i < game.actors.length; i++) {
                            if (game.actors[i].actorType == 16 && game.actors[i].mode == 2 && game.summonTimer >= 300) {
                                mode = 6;
                                vars[4] = 0;
                                game.summonTimer = 0;
                            }
                        }
                        checkBossPhase();
                        return;
                    }
                    break;
                case 2:
                    if (state == 9) {
                        checkBossPhase();
                    }
                    // The wait counts only once the animation reports frame -1. The actor then
                    // teleports to a random X from 0 to 479 (clamped to the level) and Y 100 to
                    // 199, centring its patrol square there.
                    if (currentFrame == -1 && GameState.advanceCounter(vars, 4, 55)) {
                        state = 8;
                        mode = 1;
                        posX = 160 * game.random(3);
                        posX += game.random(160);
                        if (posX + game.currentActorWidth > game.scrollMaxX) {
                            posX = game.scrollMaxX - game.currentActorWidth;
                        }
                        posY = 100 + game.random(100);
                        auxState = posY;
                        vars[0] = posX;
                        vars[2] = game.random(4);
                        return;
                    }
                    break;
                case 4:
                    if (state == 15) {
                        // The single shot leaves on frameIndex 20 as projectile kind 2.
                        if (frameIndex == 20) {
                            game.spawnProjectile(facingDir, this, 2, damage);
                            return;
                        }
                        break;
                    }
                    state = 15;
                    return;
                case 5:
                    patrolSquare();
                    if (state == 16) {
                        // The barrage starts at frame 64 and fires up to 8 shots, counted in
                        // vars[1], at intervals timed on vars[4] with limits 24 and 36.
                        if (currentFrame >= 64 && vars[1] < 8) {
                            if (vars[1] != 4 && GameState.advanceCounter(vars, 4, 24) || GameState.advanceCounter(vars, 4, 36)) {
                                // In normal levels the two picked shots are kind 9 and the rest
                                // kind 10. In level 24 or a challenge only the vars[3] shot is
                                // kind 10.
                                if (game.currentLevel != 24 && !game.inChallenge) {
                                    if (vars[1] != vars[3] && vars[1] != game.secondPick) {
                                        game.spawnProjectile(facingDir, this, 10, damage);
                                    } else {
                                        game.spawnProjectile(facingDir, this, 9, damage);
                                    }
                                    vars[1]++;
                                    // After the fourth shot vars[3] is re-picked between 4 and 7
                                    // for the second half of the barrage.
                                    if (vars[1] == 4) {
                                        vars[3] = 4 + game.random(4);
                                    }
                                } else {
                                    if (vars[1] == vars[3]) {
                                        game.spawnProjectile(facingDir, this, 10, damage);
                                    } else {
                                        game.spawnProjectile(facingDir, this, 9, damage);
                                    }
                                    vars[1]++;
                                    if (vars[1] == 4) {
                                        vars[3] = 4 + game.random(4);
                                    }
                                }
                            }
                        } else if (vars[1] >= 8) {
                            vars[1]++;
                            if (vars[1] > 36) {
                                vars[1] = 0;
                                mode = 2;
                                state = 7;
                                vars[4] = 0;
                            }
                        }
                    } else {
                        state = 16;
                    }
                    checkBossPhase();
                    return;
                case 6:
                    if (state == 18) {
                        // On frame 29, every type 16 actor not already in mode 3 is put into mode
                        // 3 and state 7.
                        if (currentFrame == 29) {
                            for (int i = 0; i < game.actors.length; i++) {
                                if (game.actors[i].actorType == 16 && game.actors[i].mode != 3) {
                                    game.actors[i].state = 7;
                                    game.actors[i].mode = 3;
                                }
                            }
                            return;
                        }
                        break;
                    }
                    state = 18;
                    return;
                case 8:
                    // Falls with speed 5 times stanceTimer, capped at 30 px per tick, to two rows
                    // above the map bottom, then holds frame 18.
                    if (posY < game.mapRowCount * game.tileSize - 2 * game.tileSize) {
                        posY += 5 * stanceTimer;
                        stanceTimer++;
                        if (stanceTimer > 6) {
                            stanceTimer = 6;
                        }
                        if (posY >= game.mapRowCount * game.tileSize - 2 * game.tileSize) {
                            posY = game.mapRowCount * game.tileSize - 2 * game.tileSize;
                            frameIndex = 18;
                            return;
                        }
                        break;
                    }
                    // After the counter on vars[4] reaches 100 the actor revives in mode 2 with
                    // its guard restored.
                    if (GameState.advanceCounter(vars, 4, 100)) {
                        mode = 2;
                        vars[2] = 0;
                        vars[1] = 0;
                        guardPoints = 100;
                        bossPhaseDone = false;
                        state = 10;
                        stanceTimer = 0;
                        return;
                    }
                    break;
                case 10:
                    if (posY < game.mapRowCount * game.tileSize - 2 * game.tileSize) {
                        posY += 5 * stanceTimer;
                        stanceTimer++;
                        if (stanceTimer > 6) {
                            stanceTimer = 6;
                        }
                        if (posY >= game.mapRowCount * game.tileSize - 2 * game.tileSize) {
                            posY = game.mapRowCount * game.tileSize - 2 * game.tileSize;
                            state = 5;
                            return;
                        }
                        break;
                    }
                    // After landing, summonTimer counts 12 ticks; the actor then becomes type 18
                    // with 1000 health and walks.
                    state = 5;
                    game.summonTimer++;
                    if (game.summonTimer >= 12) {
                        game.summonTimer = 0;
                        actorType = 18;
                        state = 1;
                        health = 1000;
                        frameIndex = 0;
                        vars[4] = 0;
                    }
                    break;
                case 12:
                    // Recovery lasts actionSpeeds ticks, then the patrol resumes with a random
                    // side of the square.
                    if (GameState.advanceCounter(vars, 4, game.actionSpeeds[actorType])) {
                        mode = 1;
                        vars[2] = game.random(4);
                    }
                    checkBossPhase();
                    return;
                default:
                    break;
            }
            return;
        }
        if (actorType == 18) {
            if (mode == 10) {
                // Only in level 24: after 8 counts the actor moves to mode 1000 and sets the stage
                // script, pausing the game.
                if (game.currentLevel == 24 && GameState.advanceCounter(vars, 4, 8)) {
                    mode = 1000;
                    game.stageNumber = 3;
                    game.paused = true;
                    game.stageScript.counters[0] = 3;
                    game.flags[51] = 1;
                    game.stageScript.stageId = 14;
                    game.stageScript.counters[1] = 0;
                    return;
                }
            } else if (mode == 1000) {
                state = 1;
                // When the actor in slot 2 is gone (mode 11) on stage 13, endingType records
                // whether segmentCounter reached 3600. After 6 counts the game pauses on stage 3.
                if (game.stageNumber == 13 && game.actors[2].mode == 11) {
                    if (game.segmentCounter >= 3600) {
                        game.endingType = 1;
                    } else {
                        game.endingType = 0;
                    }
                    if (GameState.advanceCounter(vars, 4, 6)) {
                        game.stageNumber = 3;
                        game.paused = true;
                        game.flags[51] = 1;
                    }
                }
            }
            return;
        }
        checkTurn();
        // Type 15 charges vars[0] up to 240 outside mode 8; mode 1 fires its special at 240.
        if (actorType == 15 && mode != 8) {
            vars[0]++;
            if (vars[0] >= 240) {
                vars[0] = 240;
            }
        }
        switch (mode) {
            case 0:
                updateIdle();
                checkBossPhase();
                return;
            case 1:
                if (game.actionLoops[actorType] == 1) {
                    checkBehind();
                }
                // vars[2] == 0 means ready to attack; a positive vars[2] is a cooldown counted up
                // below.
                if (vars[2] == 0) {
                    // The player must overlap the actor plus attackRanges pixels in front of it.
                    if (facingDir == 0 && game.player.hitRight >= posX - game.attackRanges[actorType]
                            && game.player.hitLeft <= posX + game.currentActorWidth
                            || facingDir == 1 && game.player.hitRight >= posX
                            && game.player.hitLeft <= posX + game.currentActorWidth + game.attackRanges[actorType]) {
                        game.rollValue = game.random(10);
                        if (actorType == 12) {
                            if (game.rollValue < 5) {
                                mode = 4;
                                vars[4] = 0;
                                vars[3] = 0;
                            } else {
                                mode = 6;
                                vars[4] = 0;
                                vars[3] = 0;
                            }
                        } else {
                            // Same table roll as chooseAction.
                            for (int i = 0; i < game.enemyAiTable[actorType].length; i++) {
                                if (game.rollValue < game.enemyAiTable[actorType][i][0]) {
                                    mode = game.enemyAiTable[actorType][i][1];
                                    if (game.enemyAiTable[actorType][i].length == 4) {
                                        vars[game.enemyAiTable[actorType][i][2]] = game.enemyAiTable[actorType][i][3];
                                    }
                                    i = 100;
                                }
                            }
                        }
                    } else if (game.enemyAttackAiTable[actorType][0][0] == 1) {
                        short reach = game.enemyAttackAiTable[actorType][0][3];
                        if (facingDir == 0 && game.player.hitRight >= posX - reach
                                && game.player.hitLeft <= posX + game.currentActorWidth
                                || facingDir == 1 && game.player.hitRight >= posX
                                && game.player.hitLeft <= posX + game.currentActorWidth + reach) {
                            game.rollValue = game.random(10);
                            if (game.rollValue < game.enemyAttackAiTable[actorType][1][0]) {
                                mode = game.enemyAttackAiTable[actorType][1][1];
                                vars[game.enemyAttackAiTable[actorType][1][2]] = game.enemyAttackAiTable[actorType][1][3];
                            } else if (game.rollValue < game.enemyAttackAiTable[actorType][2][0]) {
                                mode = game.enemyAttackAiTable[actorType][2][1];
                                vars[game.enemyAttackAiTable[actorType][2][2]] = game.enemyAttackAiTable[actorType][2][3];
                            } else {
                                mode = game.enemyAttackAiTable[actorType][3][1];
                                vars[game.enemyAttackAiTable[actorType][3][2]] = game.enemyAttackAiTable[actorType][3][3];
                            }
                        }
                    }
                }
                // The cooldown lasts 6 ticks, or 12 ticks for types 12 and 16, and then vars[2]
                // returns to 0.
                if (vars[2] > 0) {
                    vars[2]++;
                    if (actorType != 12 && actorType != 16) {
                        if (vars[2] > 6) {
                            vars[2] = 0;
                        }
                    } else if (vars[2] > 12) {
                        vars[2] = 0;
                    }
                }
                // Movement happens only if no attack was chosen this tick.
                if (mode == 1) {
                    if (moveType == 1) {
                        slide(game.typeWalkSpeeds[actorType]);
                    } else {
                        walk(game.typeWalkSpeeds[actorType]);
                    }
                }
                if (actorType == 15) {
                    if (vars[0] >= 240) {
                        mode = 6;
                        vars[0] = 0;
                        vars[2] = 0;
                        vars[4] = 0;
                    }
                } else if (actorType == 11) {
                    // Type 11 with no cooldown in auxState: in the middle span with the player
                    // more than two tiles ahead, it either dashes (mode 2, stance 4) or starts the
                    // 8-tick cooldown.
                    if (auxState == 0) {
                        if (posX >= 7 * game.tileSize && posX < 17 * game.tileSize) {
                            if (facingDir == 1 && game.player.posX > posX + game.currentActorWidth + 2 * game.tileSize
                                    || facingDir == 0 && game.player.hitRight < posX - 2 * game.tileSize) {
                                if (game.random(2) == 0) {
                                    mode = 2;
                                    state = 2;
                                    stance = 4;
                                    stanceTimer = 0;
                                } else {
                                    auxState = 1;
                                }
                            }
                        } else if (posX < 6 * game.tileSize || posX > 18 * game.tileSize) {
                            if (game.random(2) == 0) {
                                mode = 3;
                                state = 7;
                                stance = 5;
                                vars[4] = 0;
                                stanceTimer = 0;
                                if (posX < 6 * game.tileSize) {
                                    facingDir = 0;
                                } else {
                                    facingDir = 1;
                                }
                            } else {
                                auxState = 1;
                            }
                        }
                    }
                    if (auxState > 0) {
                        auxState++;
                        if (auxState > 8) {
                            auxState = 0;
                        }
                    }
                }
                if (actorType == 12 && mode == 1) {
                    // Every 24 ticks of patrol, type 12 has a 1 in 3 chance of going idle.
                    stanceTimer++;
                    if (stanceTimer >= 24) {
                        stanceTimer = 0;
                        if (game.random(3) == 0) {
                            vars[4] = 0;
                            state = 0;
                            mode = 0;
                        }
                    }
                }
                checkBossPhase();
                return;
            case 2:
                // The stagger drifts 2 px per tick in state 9 and reverses at the level ends. Type
                // 11 and state 8 are left to the animation.
                if (actorType != 11 && state != 8) {
                    if (facingDir == 1) {
                        posX += 2;
                        if (posX + game.currentActorWidth > game.scrollMaxX) {
                            posX = game.scrollMaxX - game.currentActorWidth;
                            facingDir = 0;
                        }
                    } else {
                        posX -= 2;
                        if (posX < 0) {
                            posX = 0;
                            facingDir = 1;
                        }
                    }
                    state = 9;
                    return;
                }
                break;
            case 3:
                // Type 11 holds state 9 for 8 counts, then lands in state 8 with stance 5 and
                // turns around.
                if (actorType == 11) {
                    if (state == 9 && GameState.advanceCounter(vars, 4, 8)) {
                        state = 8;
                        stance = 5;
                        stanceTimer = 0;
                        turnAround();
                        return;
                    }
                    break;
                }
                // Other types return to patrol as soon as state 7 is over.
                if (state != 7) {
                    mode = 1;
                    return;
                }
                break;
            case 4:
                if (state == 15) {
                    if (actorType == 16) {
                        // Type 16 lunges 10 px per tick from frameIndex 12 and stops at the level
                        // ends.
                        if (frameIndex >= 12) {
                            if (facingDir == 1) {
                                posX += 10;
                                if (posX + game.currentActorWidth > game.scrollMaxX) {
                                    posX = game.scrollMaxX - game.currentActorWidth;
                                    return;
                                }
                                break;
                            }
                            posX -= 10;
                            if (posX < 0) {
                                posX = 0;
                                return;
                            }
                        }
                        break;
                    }
                    // rangedAttacks rows hold an enabled flag, the frame to fire on, and the
                    // projectile kind.
                    if (game.rangedAttacks[actorType][0] == 1 && lastFrame == game.rangedAttacks[actorType][1]) {
                        game.spawnProjectile(facingDir, this, game.rangedAttacks[actorType][2], damage);
                        return;
                    }
                    break;
                }
                // The first tick in mode 4 only starts the attack animation; the attack itself
                // runs on later ticks.
                state = 15;
                return;
            case 5:
                if (state == 16) {
                    if (actorType == 15) {
                        // Type 15 fires kind 6 on frames 24 and 29, and type 16 fires kind 8 at
                        // frameIndex 6.
                        if (currentFrame != 24 && currentFrame != 29) {
                            break;
                        }
                        game.spawnProjectile(facingDir, this, 6, damage);
                        return;
                    }
                    if (actorType == 16 && frameIndex == 6) {
                        game.spawnProjectile(facingDir, this, 8, damage);
                        return;
                    }
                    break;
                }
                state = 16;
                return;
            case 6:
                if (state == 17) {
                    if (actorType == 12) {
                        // Type 12 dashes 12 px per tick on frames 8 to 19, keeping 15 px from
                        // either level end.
                        if (frameIndex >= 8 && frameIndex <= 19) {
                            if (facingDir == 0) {
                                posX -= 12;
                                if (posX - 15 < 0) {
                                    posX = 15;
                                    return;
                                }
                                break;
                            }
                            posX += 12;
                            if (posX + game.currentActorWidth + 15 > game.scrollMaxX) {
                                posX = game.scrollMaxX - game.currentActorWidth - 15;
                                return;
                            }
                        }
                        break;
                    }
                    if (actorType == 15) {
                        // Type 15 fires on frame 24 and twice more, 12 and 24 ticks later; after
                        // 25 ticks it returns to patrol with its charge spent.
                        if (frameIndex == 24) {
                            game.spawnProjectile(facingDir, this, 7, damage);
                            vars[4] = 0;
                            return;
                        }
                        if (frameIndex > 24) {
                            vars[4]++;
                            if (vars[4] == 12 || vars[4] == 24) {
                                game.spawnProjectile(facingDir, this, 7, damage);
                            }
                            if (vars[4] > 24) {
                                vars[4] = 0;
                                mode = 1;
                                vars[2] = 0;
                                state = 0;
                                return;
                            }
                        }
                    }
                    break;
                }
                state = 17;
                return;
            case 8:
                // The mode 8 recovery wait uses chance 50 for types up to 12 and 100 for the rest;
                // recovery restores guardPoints and clears the phase flag.
                if (actorType <= 12 && GameState.advanceCounter(vars, 4, 50) || GameState.advanceCounter(vars, 4, 100)) {
                    mode = 1;
                    vars[2] = 0;
                    guardPoints = 100;
                    auxState = 0;
                    bossPhaseDone = false;
                }
                break;
            case 12:
                // Mode 12 clears vars[2], so an attack can be chosen on the next patrol tick.
                if (GameState.advanceCounter(vars, 4, game.actionSpeeds[actorType])) {
                    mode = 1;
                    vars[2] = 0;
                    auxState = 0;
                }
                checkBossPhase();
                return;
            case 14:
                // Mode 14 sets vars[2] to 1, which starts the attack cooldown after recovery.
                if (GameState.advanceCounter(vars, 4, game.actionSpeeds[actorType])) {
                    mode = 1;
                    vars[2] = 1;
                }
                checkBossPhase();
                return;
            default:
                break;
        }
    }

    public final void loseMoney() {
        // Takes 40 to 59 coins, never going below 0, and shows the amount lost in a tip.
        game.lostMoney = 40 + game.random(20);
        game.goldCoins -= game.lostMoney;
        if (game.goldCoins < 0) {
            game.goldCoins = 0;
        }
        game.hud.showTip("\u4e22\u5931\u91d1\u94b1" + game.lostMoney, 1);
    }
}
