/*
 * Holds the play state of one scene and draws the player and the other actors from it. Drawing
 * works through shared scratch fields. setFacing puts a sprite transform into ambientLight and
 * sets flipped when that transform swaps width and height. loadFrameBox or a loadBox variant then
 * copies one four-short rectangle (x, y, width, height) into clipX, clipY, boxW and boxH, and the
 * next drawSpriteFrame call reads them. Each sprite part therefore calls setFacing and a box
 * loader just before it is drawn. drawObjects walks actors3 either in array order or through
 * drawOrder. resetKeys clears the input flags and parks gameState at 888.
 */
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameState {
















    /**
     * ======================================================================
     *                  -= Utility & Drawing =-
     * ======================================================================
     */

    public final void onHide() {
        // Clears the held or latched input flags before the state switch.
        isPaused = false;
        gameOverShown = false;
        menuOpen = false;
        hasItemC = false;
        // From state 13 the pause menu opens before the switch. The guard on the else branch stops
        // a repeated call from saving 888 into hudState, which would lose the state to return to.
        if (stageNumber == 13) {
            hud.openPauseMenu();
            scrollOffset = stageNumber;
            stageNumber = 888;
        } else if (stageNumber != 888) {
            scrollOffset = stageNumber;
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
     * Sets ambientLight to the sprite transform for a part's orientation;
     * for side 0, flipped marks the transforms that swap width and height.
     */
    public final void setPartSlot(int side, int dir) {
        // Side is the facing value. Side 0 uses the first table and resets flipped, setting it to
        // 1 for odd dir. A dir outside 0..7 leaves ambientLight unchanged, so it keeps the
        // previous part's transform.
        if (side == 0) {
            hitEnemyCount = 0;
            if (dir == 0){
                ambientLight = 2;
                return;
            }else if(dir == 1){
                ambientLight = 4;
                hitEnemyCount = 1;
                return;
            }else if(dir == 2){
                ambientLight = 1;
                return;
            }else if(dir == 3){
                ambientLight = 7;
                hitEnemyCount = 1;
                return;
            }else if(dir == 4){
                ambientLight = 0;
                return;
            }else if(dir == 5){
                ambientLight = 5;
                hitEnemyCount = 1;
                return;
            }else if(dir == 6){
                ambientLight = 3;
                return;
            }else if(dir == 7){
                ambientLight = 6;
                hitEnemyCount = 1;
                return;
            }
        } else {
            // This table never touches flipped, so it keeps its last value. The facing-left draw
            // loops that reach this branch never read it.
            if (dir == 0){
                ambientLight = 0;
                return;
            }else if(dir == 1){
                ambientLight = 5;
                return;
            }else if(dir == 2){
                ambientLight = 3;
                return;
            }else if(dir == 3){
                ambientLight = 6;
                return;
            }else if(dir == 4){
                ambientLight = 2;
                return;
            }else if(dir == 5){
                ambientLight = 4;
                return;
            }else if(dir == 6){
                ambientLight = 1;
                return;
            }else if(dir == 7){
                ambientLight = 7;
                return;
            }
        }
    }


    /**
     * Here side is a sheet index into bianMapData (0 for the player, actorType + 2 for actors),
     * not a facing. dir is the tile id.
     */
    public final void setPartFrame(int side, int dir) {
        clipX = bianMapData[side][dir][0];
        clipY = bianMapData[side][dir][1];
        boxW = bianMapData[side][dir][2];
        boxH = bianMapData[side][dir][3];
    }

    /**
     * Same copy as loadFrameBox, but from a table of rectangles indexed by tile id only; loadBoxB
     * and loadBoxC do the same for their tables.
     */
    public final void selectBody(int dir) {
        clipX = boxesA[dir][0];
        clipY = boxesA[dir][1];
        boxW = boxesA[dir][2];
        boxH = boxesA[dir][3];
    }
    public final void selectHead(int dir) {
        clipX = feiData[dir][0];
        clipY = feiData[dir][1];
        boxW = feiData[dir][2];
        boxH = feiData[dir][3];
    }
    public final void selectWeapon(int dir) {
        clipX = boxesC[dir][0];
        clipY = boxesC[dir][1];
        boxW = boxesC[dir][2];
        boxH = boxesC[dir][3];
    }


    /**
     * General form that the draw code uses with any rectangle table; the index must already be
     * relative to that table.
     */
    public final void loadBox(short[][] boxArray, int dir) {
        clipX = boxArray[dir][0];
        clipY = boxArray[dir][1];
        boxW = boxArray[dir][2];
        boxH = boxArray[dir][3];
    }

    /**
     * ======================================================================
     *                  -= Drawing =-
     * ======================================================================
     */

    /**
     * Makes the player blink on even values of flags[10] while autoMove is set,
     * unless blocked or the player's state is 4.
     */
    private void updateAutoMove() {
        // onGround acts as a visibility flag here, since drawPlayer draws only when it is 1 or
        // hasBonusPrompt is set. Example: with autoMove set, flags[10] = 4, not blocked and state
        // 2, it becomes 0 and the player is hidden that frame.
        player.onGround = 1;
        if (autoMove && (flags[10] % 2) == 0 && !blocked &&
                player.state != 4) {
            player.onGround = 0;
        }
    }

    private void drawPlayer()
    {
        updateHitbox();
        // hasBonusPrompt forces the player to be drawn even on a hidden blink frame.
        if (player.onGround == 1 || hasItemC) {
            soundSetting = 0;
            achievementIndex = 0;

            // Facing left draws the stored offsets as they are; the other branch mirrors each part
            // about playerWidth.
            if (player.facingLeft == 1){
                for (int i = 0; i < actorFrames[0][player.currentFrame].length; i++) {
                    curTile = actorFrames[0][player.currentFrame][i][0];
                    setPartSlot(player.facingLeft,actorFrames[0][player.currentFrame][i][3]);
                    // Tile ids 0..125 come from skillSprites[0] through bianMapData[0]. Ids
                    // 126..205, 206..210 and above 210 go to the three Actor helpers, each given
                    // the part index and the first id of its range. A negative id fails the first
                    // test and lands in the second-sheet branch.
                    if (curTile >= 0 && curTile <= 125) {
                        setPartFrame(0, curTile);
                        renderer.drawSpriteFrame(skillSprites[0], clipX, clipY, boxW, boxH, player.posX +
                             actorFrames[0][player.currentFrame][i][1], player.posY + actorFrames[0][player.currentFrame][i][2],0,
                                ambientLight, -cameraX, -cameraY);
                    } else if(curTile <= 205){
                        player.drawSecondSheetPart(i,  126);
                    } else if( curTile <= 210) {
                        player.drawThirdSheetPart(i, 206);
                    }else {
                        player.drawFourthSheetPart(i, 211);
                    }
                }
            } else {
                for (int i = 0; i < actorFrames[0][player.currentFrame].length; i++) {
                    curTile = actorFrames[0][player.currentFrame][i][0]; // id num of image part
                    setPartSlot(player.facingLeft,actorFrames[0][player.currentFrame][i][3]);
                    if (curTile >= 0 && curTile <= 125) {
                        setPartFrame(0, curTile); // sets clipX, clipY, boxW, boxH
                        // Mirrored x = posX + playerWidth - (boxW + offset); with width 24, part
                        // width 10 and offset 2 the part starts at posX + 12. When the transform
                        // swaps axes, the on-screen width is boxH, so that branch subtracts boxH.
                        if (hitEnemyCount == 0){
                            renderer.drawSpriteFrame(skillSprites[0], clipX, clipY, boxW, boxH, player.posX
                                + maxCombo - (boxW + actorFrames[0][player.currentFrame][i][1]), //mirror
                                 player.posY + actorFrames[0][player.currentFrame][i][2],0, ambientLight, -cameraX, -cameraY);
                        } else {
                            renderer.drawSpriteFrame(skillSprites[0], clipX, clipY, boxW, boxH, player.posX
                                + maxCombo - (boxH + actorFrames[0][player.currentFrame][i][1]), //mirror
                                 player.posY + actorFrames[0][player.currentFrame][i][2],0, ambientLight, -cameraX, -cameraY);
                        }
                    } else if(curTile <= 205) {
                        player.drawSecondSheetPart(i,  126);
                    } else if( curTile <= 210) {
                        player.drawThirdSheetPart(i, 206);
                    }else {
                        player.drawFourthSheetPart(i, 211);
                    }
                }
            }

            // Item pieces are placed with raw offsets whatever the facing, and they are drawn over
            // the body parts.
            if (flags[21] > 0) {
                for (int i = 0; i < effectData[flags[21] - 1].length; i++) {
                    renderer.drawImage(itemImages[effectData[flags[21] - 1][i][0]], player.posX +
                        effectData[flags[21] - 1][i][1], player.posY + effectData[flags[21] - 1][i][2],
                            0, -cameraX, -cameraY);
                }
            }

            if (cameraX2 == 1) {
                renderer.drawImage(arrowImages2[cameraY2 - 1], player.posX, player.posY + 2, 0,
                                        -cameraX, -cameraY);
            } else if (cameraX2 == 2) {
                renderer.drawImage(arrowImages2[1 + cameraY2], player.posX, player.posY - 8, 0,
                                        -cameraX, -cameraY);
            }

            // The overlay is drawn only when layerFlags[animFrame] is 3 and the player state is
            // below 4 or exactly 11. hurtTimer picks the enemyFrames frame, and parts are clipped
            // from overlayImage through frameBoxes.
            if (layerFlags[messageTimer] == 3){
                if (player.state < 4 || player.state == 11) {
                    if (player.facingLeft == 1){
                        for (int i = 0; i < enemyFrames[moneyCount2].length; i++) {
                            curTile = enemyFrames[moneyCount2][i][0]; // what sprite to use
                            setPartSlot(player.facingLeft, enemyFrames[moneyCount2][i][3]);
                            loadBox(frameOffsets, curTile); // set clip fields

                            renderer.drawSpriteFrame(clampLives, clipX, clipY, boxW, boxH, player.posX +
                                 enemyFrames[moneyCount2][i][1], player.posY + enemyFrames[moneyCount2][i][2],
                                    0, ambientLight, -cameraX, -cameraY);
                        }
                    }else {
                        for (int i = 0; i < enemyFrames[moneyCount2].length; i++) {
                            curTile = enemyFrames[moneyCount2][i][0]; // what sprite to use
                            setPartSlot(player.facingLeft, enemyFrames[moneyCount2][i][3]);
                            loadBox(frameOffsets, curTile); // set clip fields
                            // Same mirroring rule as the body parts, using boxH when the transform
                            // swaps axes.
                            if (hitEnemyCount == 0) {
                                renderer.drawSpriteFrame(clampLives, clipX, clipY, boxW, boxH,
                                    player.posX + maxCombo - (boxW + enemyFrames[moneyCount2][i][1]), //mirror
                                         player.posY + enemyFrames[moneyCount2][i][2],0, ambientLight, -cameraX, -cameraY);
                            } else {
                                renderer.drawSpriteFrame(clampLives, clipX, clipY, boxW, boxH,
                                    player.posX + maxCombo - (boxH + enemyFrames[moneyCount2][i][1]), //mirror
                                         player.posY + enemyFrames[moneyCount2][i][2],0, ambientLight, -cameraX, -cameraY);
                            }
                        }
                    }
                }
            }

            // Drawn last, so the head icon sits above every other player layer.
            if (phase == 1) {
                renderer.drawImage(hudImages[7], player.posX + 8, player.posY-80, 0, -cameraX,-cameraY);
            } else if (phase == 2) {
                renderer.drawImage(hudImages[6], player.posX + 8, player.posY-80, 0, -cameraX,-cameraY);
            }
        }
    }

    /**
     * Draw all the actors in order
     */
    private void drawObjects()
    {
        // When actors3 is null nothing is drawn, not even the player.
        if (npcs != null) {
            if (menuOffset == 1) {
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
                    renderer.drawImage(panelImage, 28, 80, 0, 0 ,0);
                    // Health fills up to 167 pixels in proportion to maxHealth. For example,
                    // health 50 of 100 gives 50 * 167 / 100 = 83 after integer division. maxHealth
                    // must not be zero.
                    renderer.fillRect(16717077, 42, 87,
                        actors[i].health * 167 / maxHealth, 3);
                    // Type 14 shows only the health bar. For the others, attackPower is scaled
                    // against 100 and drawn 8 pixels lower.
                    if (actors[i].actorType != 14) {
                        renderer.fillRect(65280, 42, 95,
                            actors[i].attackPower * 167 / 100, 3);
                    }
                }
            }
        }

        // A currentFrame of -1 means the actor has nothing to show, and onGround 0 hides it as it
        // does for the player.
        if (actors[i].onGround == 1 && actors[i].currentFrame != -1) {
            achievementIndex = 0;
            soundSetting = 0;
            Actor t = actors[i];
            (t).spriteIndex = (t).actorType + 2;  // actor sprite sets start at index 2
            if ((t).facingLeft == 1){
            // Every table and scratch field is read through the actor's game reference, so drawing
            // goes through whatever GameState that reference names.
            for (int j = 0; j < t.game.actorFrames[t.spriteIndex]
                [(t).currentFrame].length; j++) {
                t.game.setFacing(t.facingLeft, t.game.actorFrames[t.spriteIndex]
                    [(t).currentFrame][j][3]);
                t.game.curTile = t.game.actorFrames[t.spriteIndex]
                    [(t).currentFrame][j][0];
                // Ids at or above this count belong to secondary tables and are indexed after it
                // is subtracted. For example, with a count of 20, id 23 reads entry 3.
                t.game.stepLimit = t.game.bianMapData[t.spriteIndex].length;

                if (t.game.curTile < t.game.stepLimit) // id within the actor's own sheet
                {
                    t.game.loadFrameBox(t.spriteIndex, t.game.curTile); // sets clipX, clipY, boxW, boxH
                    t.game.renderer.drawSpriteFrame(t.game.skillSprites[t.spriteIndex], t.game.clipX, t.game.clipY,
                        t.game.boxW, t.game.boxH, (t).posX + t.game.actorFrames[t.spriteIndex][( t).currentFrame][j][1],
                        (t).posY + t.game.actorFrames[(t).spriteIndex][(t).currentFrame][j][2],0,
                        t.game.ambientLight, -t.game.cameraX, -t.game.cameraY);

                }
                else {
                    // Only sheet 8 (actorType 6) sends its extra ids to skillTable on btnRight.
                    // Sheets below 8 and sheets 9..12 draw nothing for ids past stepLimit.
                    if (t.spriteIndex == 8) {
                        t.game.loadBox( t.game.skillTable, t.game.curTile - t.game.stepLimit );
                        t.game.renderer.drawSpriteFrame( t.game.btnRight, t.game.clipX, t.game.clipY, t.game.boxW, t.game.boxH,
                            (t).posX + t.game.actorFrames[(t).spriteIndex][( t).currentFrame][j][1],
                            (t).posY + t.game.actorFrames[(t).spriteIndex][(t).currentFrame][j][2],0,
                            t.game.ambientLight, -t.game.cameraX, -t.game.cameraY);

                    } else if (t.spriteIndex >= 13) {
                        if (t.spriteIndex == 18) {
                            t.game.loadBox( t.game.mapCells, t.game.curTile - t.game.stepLimit);
                            t.game.renderer.drawSpriteFrame( t.game.btnCancel, t.game.clipX, t.game.clipY, t.game.boxW, t.game.boxH,
                                (t).posX + t.game.actorFrames[(t).spriteIndex][( t).currentFrame][j][1],
                                (t).posY + t.game.actorFrames[(t).spriteIndex][(t).currentFrame][j][2],0,
                                t.game.ambientLight, -t.game.cameraX, -t.game.cameraY);
                        } else if (t.game.curTile < t.game.stepLimit + 8){
                            t.game.loadBox( t.game.bottomTiles, t.game.curTile - t.game.stepLimit);
                            t.game.renderer.drawSpriteFrame( t.game.btnPause, t.game.clipX, t.game.clipY, t.game.boxW, t.game.boxH,
                                (t).posX + t.game.actorFrames[(t).spriteIndex][( t).currentFrame][j][1],
                                (t).posY + t.game.actorFrames[(t).spriteIndex][(t).currentFrame][j][2],0,
                                t.game.ambientLight, -t.game.cameraX, -t.game.cameraY);

                        } else {
                            // Ids past stepLimit + 8 subtract 8 more. For example, with stepLimit
                            // 20, id 30 reads entry 2, from leftTiles on btnFire for actorType 17
                            // and from rightTiles on btnOk otherwise.
                            if ((t).actorType == 17) {
                                t.game.loadBox( t.game.leftTiles, t.game.curTile - t.game.stepLimit - 8);
                                t.game.renderer.drawSpriteFrame( t.game.btnFire, t.game.clipX, t.game.clipY, t.game.boxW, t.game.boxH,
                                (t).posX + t.game.actorFrames[(t).spriteIndex][( t).currentFrame][j][1],
                                (t).posY + t.game.actorFrames[(t).spriteIndex][(t).currentFrame][j][2],0,
                                t.game.ambientLight, -t.game.cameraX, -t.game.cameraY);

                            } else {
                                t.game.loadBox( t.game.rightTiles, t.game.curTile - t.game.stepLimit - 8);
                                t.game.renderer.drawSpriteFrame( t.game.btnOk, t.game.clipX, t.game.clipY, t.game.boxW, t.game.boxH,
                                    (t).posX + t.game.actorFrames[(t).spriteIndex][( t).currentFrame][j][1],
                                    (t).posY  + t.game.actorFrames[(t).spriteIndex][(t).currentFrame][j][2],0,
                                    t.game.ambientLight, -t.game.cameraX, -t.game.cameraY);
                            }
                        }
                    } // end >=13
                }  // end >= t.game.stepLimit
            } // end for j in frame
            } else {
                // Right-facing branch: parts are mirrored about actorWidths[spriteIndex] in the
                // same way playerWidth mirrors the player, and they use boxH when flipped is set.
                for (int j = 0; j < t.game.actorFrames[t.spriteIndex]
                    [( t).currentFrame].length; j++) {
                    t.game.setFacing(t.facingLeft, t.game.actorFrames[t.spriteIndex]
                        [( t).currentFrame][j][3]);
                    t.game.curTile = t.game.actorFrames[t.spriteIndex]
                        [(t).currentFrame][j][0];
                    t.game.stepLimit = t.game.bianMapData[t.spriteIndex].length;
                    if (t.game.curTile < t.game.stepLimit) // id within the actor's own sheet
                    {
                        t.game.loadFrameBox(t.spriteIndex, t.game.curTile); // sets clipX, clipY, boxW, boxH
                        if (t.game.flipped == 0) {
                            t.game.renderer.drawSpriteFrame(t.game.skillSprites[t.spriteIndex], t.game.clipX, t.game.clipY,
                                t.game.boxW, t.game.boxH, (t).posX + t.game.actorWidths[t.spriteIndex] - (t.game.boxW
                                + t.game.actorFrames[t.spriteIndex][( t).currentFrame][j][1]), //mirror
                                (t).posY + t.game.actorFrames[(t).spriteIndex][(t).currentFrame][j][2],0,
                                t.game.ambientLight, -t.game.cameraX, -t.game.cameraY);
                        } else {
                            t.game.renderer.drawSpriteFrame(t.game.skillSprites[t.spriteIndex], t.game.clipX, t.game.clipY,
                                t.game.boxW, t.game.boxH, (t).posX + t.game.actorWidths[t.spriteIndex] - (t.game.boxH
                                + t.game.actorFrames[t.spriteIndex][( t).currentFrame][j][1]), //mirror
                                ( t).posY + t.game.actorFrames[(t).spriteIndex][(t).currentFrame][j][2],0,
                                t.game.ambientLight, -t.game.cameraX, -t.game.cameraY);
                        }
                    } else {
                        if (t.spriteIndex == 8) {
                            t.game.loadBox(t.game.skillTable, t.game.curTile - t.game.stepLimit);
                            if (t.game.flipped == 0) {
                                t.game.renderer.drawSpriteFrame(t.game.btnRight, t.game.clipX, t.game.clipY, t.game.boxW, t.game.boxH,
                                (t).posX + t.game.actorWidths[t.spriteIndex] - (t.game.boxW + t.game.actorFrames[t.spriteIndex][(t).currentFrame][j][1]), //mirror
                                (t).posY + t.game.actorFrames[(t).spriteIndex][( t).currentFrame][j][2],0,
                                t.game.ambientLight, -t.game.cameraX, -t.game.cameraY);
                            } else {
                                t.game.renderer.drawSpriteFrame(t.game.btnRight, t.game.clipX, t.game.clipY, t.game.boxW, t.game.boxH,
                                (t).posX + t.game.actorWidths[t.spriteIndex] - (t.game.boxH + t.game.actorFrames[t.spriteIndex][( t).currentFrame][j][1]), //mirror
                                (t).posY + t.game.actorFrames[(t).spriteIndex][(t).currentFrame][j][2],0,
                                t.game.ambientLight, -t.game.cameraX, -t.game.cameraY);
                            }
                        } else if (t.spriteIndex >= 13) {
                            // Sheet 18 parts are placed with raw offsets in this branch too, just
                            // as when facing left.
                            if (t.spriteIndex == 18) {
                                t.game.loadBox(t.game.mapCells, t.game.curTile - t.game.stepLimit);
                                t.game.renderer.drawSpriteFrame(t.game.btnCancel, t.game.clipX, t.game.clipY, t.game.boxW, t.game.boxH,
                                (t).posX + t.game.actorFrames[(t).spriteIndex][(t).currentFrame][j][1],
                                (t).posY + t.game.actorFrames[(t).spriteIndex][( t).currentFrame][j][2],0,
                                t.game.ambientLight, -t.game.cameraX, -t.game.cameraY);
                            } else if (t.game.curTile < t.game.stepLimit + 8) {
                                // The bottomTiles parts are mirrored using boxW, with no branch on
                                // flipped.
                                t.game.loadBox(t.game.bottomTiles, t.game.curTile - t.game.stepLimit);
                                t.game.renderer.drawSpriteFrame(t.game.btnPause, t.game.clipX, t.game.clipY, t.game.boxW, t.game.boxH,
                                (t).posX + t.game.actorWidths[t.spriteIndex] - (t.game.boxW + t.game.actorFrames[t.spriteIndex][( t).currentFrame][j][1]), //mirror
                                (t).posY + t.game.actorFrames[(t).spriteIndex][ ( t).currentFrame][j][2],0,
                                t.game.ambientLight, -t.game.cameraX, -t.game.cameraY);
                            } else {
                                // The same split as the left-facing branch: leftTiles on btnFire
                                // for actorType 17 and rightTiles on btnOk otherwise, both 8 ids
                                // further along.
                                if ((t).actorType == 17) {
                                    t.game.loadBox(t.game.leftTiles, t.game.curTile - t.game.stepLimit - 8);
                                    if (t.game.flipped == 0) {
                                        t.game.renderer.drawSpriteFrame(t.game.btnFire, t.game.clipX, t.game.clipY,
                                            t.game.boxW, t.game.boxH, (t).posX + t.game.actorWidths[t.spriteIndex] -
                                            (t.game.boxW + t.game.actorFrames[t.spriteIndex][( t).currentFrame][j][1]), //mirror
                                            (t).posY + t.game.actorFrames[(t).spriteIndex][(t).currentFrame][j][2],0,
                                            t.game.ambientLight, -t.game.cameraX, -t.game.cameraY);
                                    } else {
                                        t.game.renderer.drawSpriteFrame(t.game.btnFire, t.game.clipX, t.game.clipY,
                                            t.game.boxW, t.game.boxH, (t).posX + t.game.actorWidths[t.spriteIndex] -
                                            (t.game.boxH + t.game.actorFrames[t.spriteIndex][( t).currentFrame][j][1]), //mirror
                                            (t).posY + t.game.actorFrames[(t).spriteIndex][(t).currentFrame][j][2],0,
                                            t.game.ambientLight, -t.game.cameraX, -t.game.cameraY);
                                    }
                                } else {
                                    t.game.loadBox(t.game.rightTiles, t.game.curTile - t.game.stepLimit - 8);
                                    if (t.game.flipped == 0) {
                                        t.game.renderer.drawSpriteFrame(t.game.btnOk, t.game.clipX, t.game.clipY,
                                            t.game.boxW, t.game.boxH, (t).posX + t.game.actorWidths[t.spriteIndex] -
                                            (t.game.boxW + t.game.actorFrames[t.spriteIndex][( t).currentFrame][j][1]), //mirror
                                            ( t).posY + t.game.actorFrames[(t).spriteIndex][(t).currentFrame][j][2],0,
                                            t.game.ambientLight, -t.game.cameraX, -t.game.cameraY);
                                    } else {
                                        t.game.renderer.drawSpriteFrame(t.game.btnOk, t.game.clipX, t.game.clipY,
                                            t.game.boxW, t.game.boxH, (t).posX + t.game.actorWidths[t.spriteIndex] -
                                            (t.game.boxH + t.game.actorFrames[t.spriteIndex][( t).currentFrame][j][1]), //mirror
                                            (t).posY + t.game.actorFrames[(t).spriteIndex][(t).currentFrame][j][2],0,
                                            t.game.ambientLight, -t.game.cameraX, -t.game.cameraY);
                                    }
                                }
                            }
                        } // end >=13
                    }  // end >= t.game.stepLimit
                } // end for j in frame
            } // end facingLeft
        } // end onGround
    } // end drawActor

}
