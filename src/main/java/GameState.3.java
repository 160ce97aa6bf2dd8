/*
 * Holds the per-frame play state and draws the visible world objects, effect overlays and the HUD
 * through the shared Surface renderer. Drawing methods read the camera position and subtract it
 * when they draw, so the camera must be updated before they run. Many fields hold values for other
 * code, such as flags, item counts, ammo and score; the HUD only reads them, except for its blink
 * counter. Sprite frames are drawn in two steps: loadBox is called with a box table and a tile
 * index, then drawRegion reads the shared clipX, clipY, boxW and boxH fields. The HUD text goes
 * into one shared string field, so whichever text builder ran last decides what drawHud shows.
 */
import javax.microedition.lcdui.Image;

public final class GameState {





    private void drawEntities() {
        if (!this.blocked && !this.menuLocked) {
            for (int i = 0; i < this.comboTable.length; ++i) {
                // Culls against a 320x240 view with a 32 px margin on the top and left, so an
                // object at x = cameraX - 32 is still drawn.
                if (null != this.comboTable[i] && this.comboTable[i][1] <= cameraX + 320 && this.comboTable[i][1] + 32 >= cameraX && this.comboTable[i][2] <= cameraY + 240 && this.comboTable[i][2] + 32 >= cameraY) {
                    this.entityType = this.comboTable[i][0];
                    if (this.entityType < 40) {
                        // Type 39 with [8] set rises 2 px unless flags[40] is 2.
                        if (this.entityType == 39 && this.comboTable[i][8] == 1) {
                            if (this.flags[40] == 2) {
                                this.comboTable[i][7] = 0;
                            } else {
                                this.comboTable[i][7] = 2;
                            }
                        }

                        // Uses % 2 == 1, so negative odd values also skip drawing.
                        if (this.comboTable[i][3] % 2 == 1) {
                            if (this.comboTable[i][6] > 0) {
                                // A set state image draws only for type 39 with [6] of 1 or 2,
                                // which selects bgImages 40 or 41.
                                if (this.entityType == 39 && this.comboTable[i][6] < 3) {
                                    renderer.drawImage(bgImages[this.entityType + this.comboTable[i][6]], this.comboTable[i][1] - 8, this.comboTable[i][2] - 28 - this.comboTable[i][7], 0, -cameraX, -cameraY);
                                }
                            } else {
                                if (comboTable[i][0] == 39) {
                                    renderer.drawImage(bgImages[entityType], this.comboTable[i][1] - 8, this.comboTable[i][2] - 28 - this.comboTable[i][7], 0, -cameraX, -cameraY);
                                } else {
                                    renderer.drawImage(bgImages[entityType], this.comboTable[i][1], this.comboTable[i][2] - 20, 0, -cameraX, -cameraY);
                                }
                                if (this.comboTable[i][11] == 1) {
                                    // Draws each part of arm frame [10] from armSheet, offset by
                                    // the part's dx and dy and flipped from the player's facing.
                                    for (int part = 0; part < this.enemyFrames[this.comboTable[i][10]].length; ++part) {
                                        this.curTile = this.enemyFrames[this.comboTable[i][10]][part][0];
                                        this.setPartSlot(player.facingLeft, this.enemyFrames[this.comboTable[i][10]][part][3]);
                                        this.loadBox(this.frameOffsets, this.curTile);
                                        this.renderer.drawRegion(this.clampLives, this.clipX, this.clipY, this.boxW, this.boxH, this.comboTable[i][1] - 8 + this.enemyFrames[this.comboTable[i][10]][part][1], this.comboTable[i][2] + this.enemyFrames[this.comboTable[i][10]][part][2], 0, this.ambientLight, -cameraX, -cameraY);
                                    }

                                    ++this.comboTable[i][10];
                                    // Steps the arm animation once per drawn frame and wraps it
                                    // after frame 2, so enemyFrames needs at least three entries.
                                    if (this.comboTable[i][10] > 2) {
                                        this.comboTable[i][10] = 0;
                                    }
                                }
                            }
                        }

                        // Runs whether or not [3] was odd: state 1 draws bgImages[43], state 2
                        // draws bgImages[44].
                        if (this.comboTable[i][6] > 0) {
                            this.renderer.drawImage(bgImages[43 + this.comboTable[i][6] - 1], this.comboTable[i][1] - 3, this.comboTable[i][2] - 22, 0, -cameraX, -cameraY);
                        }
                    }
                }
            }

        }
    }

    private void drawEnemyOverlay(int index) {
        // Accepts only modes 101 to 103, because row 6 has three entries; for example, mode 102
        // draws effectFrames[14].
        if (this.enemies[index].mode >= 101 && this.enemies[index].mode - 101 <= this.animSequences[6].length - 1) {
            for (int part = 0; part < this.effectFrames[this.animSequences[6][this.enemies[index].mode - 101]].length; ++part) {
                this.loadBox(edgeTiles, this.effectFrames[this.animSequences[6][this.enemies[index].mode - 101]][part][0]);
                this.renderer.drawRegion(this.btnUp, this.clipX, this.clipY, this.boxW, this.boxH, this.enemies[index].posX + 3 + this.effectFrames[this.animSequences[6][this.enemies[index].mode - 101]][part][1], this.enemies[index].posY + 8 + this.effectFrames[this.animSequences[6][this.enemies[index].mode - 101]][part][2], 0, 0, -cameraX, -cameraY);
            }
        }

    }




    private void drawHud() {
        this.renderer.drawImage(this.hudImages3[3], 1, 0, 0, 0, 0);


        //HP
        renderer.fillRect(0xff0000, 59, 15, (player.health * 148 / baseAtk), 7);

        //AMMO
        renderer.fillRect(0x1961f3, 59, 27, (ammo * 148 / gaugeMax), 7);


        renderer.drawImage(hudImages3[4], 0, 211, 0, 0, 0); //대시보드

        //카운터가 도는 동안 깜빡임
        if (flags[38] > 0) {
            // Shows the icon for two frames, then hides it for two (values 1 and 4 show, 2 and 3
            // hide).
            if ((flags[38] % 4) < 2) {
                renderer.drawImage(hudImages3[32], 275, 211, 0, 0, 0);
            }
            if (!menuLocked) {
                flags[38]++;
            }
            // Wraps to 1 and not to 0, so the counter stays positive and the blink never stops by
            // itself.
            if (flags[38] >= 199) {
                flags[38] = 1;
            }

        } else {
            renderer.drawImage(hudImages3[31], 275, 211, 0, 0, 0);
        }

        if (cameraFade > 0) {
            renderer.drawImage(hudImages3[33], 150, 211, 0, 0, 0);
        }

        //아이템 개수 두 자리
        if (itemCounts[0][1] / 10 != 0) {
            renderer.drawImage(digitImages[itemCounts[0][1] / 10], 225, 230, 0, 0, 0);
        }
        renderer.drawImage(digitImages[itemCounts[0][1] % 10], 232, 230, 0, 0, 0);

        if (itemCounts[1][1] / 10 != 0) {
            renderer.drawImage(digitImages[itemCounts[1][1] / 10], 256, 230, 0, 0, 0);
        }
        renderer.drawImage(digitImages[itemCounts[1][1] % 10], 263, 230, 0, 0, 0);


        //체력 숫자
        if (this.player.health >= 0) {
            if (this.player.health / 100 != 0) {
                renderer.drawImage(this.digitImages[this.player.health / 100], 209, 15, 0, 0, 0);
            }
            // Shows the middle digit once health reaches 10, so 105 draws 1, 0, 5 and 9 draws just
            // 9.
            if (this.player.health / 10 != 0 || this.player.health >= 100) {
                renderer.drawImage(this.digitImages[(this.player.health % 100 / 10)], 215, 15, 0, 0, 0);
            }
            renderer.drawImage(this.digitImages[this.player.health % 10], 221, 15, 0, 0, 0);
        }


        //탄약 숫자
        if (this.ammo >= 0) {
            if (this.ammo / 100 != 0) {
                renderer.drawImage(this.digitImages[this.ammo / 100], 209, 27, 0, 0, 0);
            }
            if (this.ammo / 10 != 0 || this.ammo >= 100) {
                renderer.drawImage(this.digitImages[(this.ammo % 100 / 10)], 215, 27, 0, 0, 0);
            }
            renderer.drawImage(this.digitImages[this.ammo % 10], 221, 27, 0, 0, 0);
        }

        //스코어 숫자 5자리
        if (this.score / 10000 != 0) {
            renderer.drawImage(this.digitImages2[this.score / 10000], 194, 43, 0, 0, 0);
        }
        if (this.score / 1000 != 0 || this.score >= 10000) {
            renderer.drawImage(this.digitImages2[(this.score % 10000 / 1000)], 201, 43, 0, 0, 0);
        }
        if (this.score / 100 != 0 || this.score >= 1000) {
            renderer.drawImage(this.digitImages2[this.score % 1000 / 100], 208, 43, 0, 0, 0);
        }
        if (this.score / 10 != 0 || this.score >= 100) {
            renderer.drawImage(this.digitImages2[(this.score % 100 / 10)], 215, 43, 0, 0, 0);
        }

        renderer.drawImage(digitImages2[this.score % 10], 222, 43, 0, 0, 0);


        // hpBonus picks two images, one from the first nine entries and its match nine entries
        // later.
        renderer.drawImage(bossSprites[messageTimer], 40, 37, 0, 0, 0);
        renderer.drawImage(bossSprites[9 + messageTimer], 74, 40, 0, 0, 0);

        //장비
        if (hasItemA) {
            renderer.drawImage(fontSprites[3], 2, 64, 0, 0, 0);
        }
        if (jumpBoost) {
            renderer.drawImage(fontSprites[4], 24, 64, 0, 0, 0);
        }
        if (damageBoost) {
            renderer.drawImage(fontSprites[5], 46, 64, 0, 0, 0);
        }

        // Both cases draw the text last built into bgmName, so one of the builders must have run
        // first or the string is null.
        if (!isAttacking) {
            if (inBoss && phase == 2) {
                renderer.drawString(0xffffff, bgmName, 320, 150, 40);
            }
        } else {
            if (hud.battleMode == 1) {
                renderer.drawString(0xffffff, bgmName, 40, 239, 36);
            }
        }


    }


    //아이템 이름과 개수/10 텍스트 생성
    private void buildSelectionText() {
        bgmName = null;
        // The item index comes from column 7 of the current boss's story row plus 32; row value 2
        // with a count of 5 gives that item's name followed by "5/10".
        bgmName = hud.itemNames[32 + story.storyRows[bossId][7]] + itemCounts[32 + story.storyRows[bossId][7]][1] + "/10";
    }


    //진행/목표 텍스트 생성
    public final void buildStatusText() {
        bgmName = null;
        // This replaces any item text, so 3 kills out of 10 shows "3/10".
        bgmName = animPhase + "/" + hud.killTarget;
    }
}
