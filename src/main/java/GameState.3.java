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
    int cellSize = 16;
    int stage;
    int area;
    int step;
    int animPhase;
    int selection;
    Image[] bgImages;
    Image btnUp;
    private Image armSheet;
    private short[][] frameBoxes;
    private short[][][] enemyFrames;
    public Image[] hudImages3;
    private Image[] extraImages;
    /**
     * Flag slots used here: index 38 is the HUD blink counter and index 40 picks the lift offset
     * for type-39 objects.
     */
    public int[] flags = new int[70];
    short[][] edgeTiles;
    short[][][] effectFrames;
    /**
     * Only row 6 is read in this code; drawEnemyOverlay maps effect modes 101 to 103 onto its
     * tiles 13 to 15.
     */
    private byte[][] animSequences = {new byte[0], {13, 14, 15}, {0, 1, 2, 3}, {13, 14, 15}, {9, 10, 11, 12}, {5, 6, 7, 8},
            {13, 14, 15}};
    public int clipX;
    public int clipY;
    public int boxW;
    public int boxH;
    public Player player;
    int hpBonus;
    int animFrameMax;
    int phase;
    int cameraX;
    int cameraY;
    /**
     * Each row is one object, or null for an empty slot: [0] type, [1] x, [2] y, [3] must be odd
     * to draw, [6] state image, [7] vertical lift, [8] lift switch, [10] arm frame, [11] arm flag.
     */
    int[][] objects;
    public boolean canRevive = false;
    public BossTable bossTable;
    private String bgmName;

    public Image[] digitImages;
    private Image[] scoreImages;
    Image[] fontSprites;
    public Image[] bossSprites;
    public Surface renderer;
    int ambientLight;
    Effect[] actors2;
    public boolean paused = false;
    public boolean inBoss = false;

    // 현재 타일
    int curTile;


    public ForgeMenu hud;
    private int entityType;

    private void drawEntities() {
        if (!this.blocked && !this.paused) {
            for (int i = 0; i < this.objects.length; ++i) {
                // Culls against a 320x240 view with a 32 px margin on the top and left, so an
                // object at x = cameraX - 32 is still drawn.
                if (null != this.objects[i] && this.objects[i][1] <= cameraX + 320 && this.objects[i][1] + 32 >= cameraX && this.objects[i][2] <= cameraY + 240 && this.objects[i][2] + 32 >= cameraY) {
                    this.entityType = this.objects[i][0];
                    if (this.entityType < 40) {
                        // Type 39 with [8] set rises 2 px unless flags[40] is 2.
                        if (this.entityType == 39 && this.objects[i][8] == 1) {
                            if (this.flags[40] == 2) {
                                this.objects[i][7] = 0;
                            } else {
                                this.objects[i][7] = 2;
                            }
                        }

                        // Uses % 2 == 1, so negative odd values also skip drawing.
                        if (this.objects[i][3] % 2 == 1) {
                            if (this.objects[i][6] > 0) {
                                // A set state image draws only for type 39 with [6] of 1 or 2,
                                // which selects bgImages 40 or 41.
                                if (this.entityType == 39 && this.objects[i][6] < 3) {
                                    renderer.drawImage(bgImages[this.entityType + this.objects[i][6]], this.objects[i][1] - 8, this.objects[i][2] - 28 - this.objects[i][7], 0, -cameraX, -cameraY);
                                }
                            } else {
                                if (objects[i][0] == 39) {
                                    renderer.drawImage(bgImages[entityType], this.objects[i][1] - 8, this.objects[i][2] - 28 - this.objects[i][7], 0, -cameraX, -cameraY);
                                } else {
                                    renderer.drawImage(bgImages[entityType], this.objects[i][1], this.objects[i][2] - 20, 0, -cameraX, -cameraY);
                                }
                                if (this.objects[i][11] == 1) {
                                    // Draws each part of arm frame [10] from armSheet, offset by
                                    // the part's dx and dy and flipped from the player's facing.
                                    for (int part = 0; part < this.enemyFrames[this.objects[i][10]].length; ++part) {
                                        this.curTile = this.enemyFrames[this.objects[i][10]][part][0];
                                        this.setFacing(player.facingLeft, this.enemyFrames[this.objects[i][10]][part][3]);
                                        this.loadBox(this.frameBoxes, this.curTile);
                                        this.renderer.drawRegion(this.armSheet, this.clipX, this.clipY, this.boxW, this.boxH, this.objects[i][1] - 8 + this.enemyFrames[this.objects[i][10]][part][1], this.objects[i][2] + this.enemyFrames[this.objects[i][10]][part][2], 0, this.ambientLight, -cameraX, -cameraY);
                                    }

                                    ++this.objects[i][10];
                                    // Steps the arm animation once per drawn frame and wraps it
                                    // after frame 2, so enemyFrames needs at least three entries.
                                    if (this.objects[i][10] > 2) {
                                        this.objects[i][10] = 0;
                                    }
                                }
                            }
                        }

                        // Runs whether or not [3] was odd: state 1 draws bgImages[43], state 2
                        // draws bgImages[44].
                        if (this.objects[i][6] > 0) {
                            this.renderer.drawImage(bgImages[43 + this.objects[i][6] - 1], this.objects[i][1] - 3, this.objects[i][2] - 22, 0, -cameraX, -cameraY);
                        }
                    }
                }
            }

        }
    }

    private void drawEnemyOverlay(int index) {
        // Accepts only modes 101 to 103, because row 6 has three entries; for example, mode 102
        // draws effectFrames[14].
        if (this.actors2[index].mode >= 101 && this.actors2[index].mode - 101 <= this.animSequences[6].length - 1) {
            for (int part = 0; part < this.effectFrames[this.animSequences[6][this.actors2[index].mode - 101]].length; ++part) {
                this.loadBox(edgeTiles, this.effectFrames[this.animSequences[6][this.actors2[index].mode - 101]][part][0]);
                this.renderer.drawRegion(this.btnUp, this.clipX, this.clipY, this.boxW, this.boxH, this.actors2[index].posX + 3 + this.effectFrames[this.animSequences[6][this.actors2[index].mode - 101]][part][1], this.actors2[index].posY + 8 + this.effectFrames[this.animSequences[6][this.actors2[index].mode - 101]][part][2], 0, 0, -cameraX, -cameraY);
            }
        }

    }

    public int[][] itemCounts = new int[40][2];
    public boolean blocked = false;
    public boolean hasItemA = false;
    public boolean hasItemB = false;
    public boolean hasItemC = false;

    int ammo = 100;
    int gaugeMax = 100;
    int baseAtk = 100;
    int score;
    private int bossId;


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
            if (!paused) {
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

        if (animFrameMax > 0) {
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
            renderer.drawImage(this.scoreImages[this.score / 10000], 194, 43, 0, 0, 0);
        }
        if (this.score / 1000 != 0 || this.score >= 10000) {
            renderer.drawImage(this.scoreImages[(this.score % 10000 / 1000)], 201, 43, 0, 0, 0);
        }
        if (this.score / 100 != 0 || this.score >= 1000) {
            renderer.drawImage(this.scoreImages[this.score % 1000 / 100], 208, 43, 0, 0, 0);
        }
        if (this.score / 10 != 0 || this.score >= 100) {
            renderer.drawImage(this.scoreImages[(this.score % 100 / 10)], 215, 43, 0, 0, 0);
        }

        renderer.drawImage(scoreImages[this.score % 10], 222, 43, 0, 0, 0);


        // hpBonus picks two images, one from the first nine entries and its match nine entries
        // later.
        renderer.drawImage(bossSprites[hpBonus], 40, 37, 0, 0, 0);
        renderer.drawImage(bossSprites[9 + hpBonus], 74, 40, 0, 0, 0);

        //장비
        if (hasItemA) {
            renderer.drawImage(fontSprites[3], 2, 64, 0, 0, 0);
        }
        if (hasItemB) {
            renderer.drawImage(fontSprites[4], 24, 64, 0, 0, 0);
        }
        if (hasItemC) {
            renderer.drawImage(fontSprites[5], 46, 64, 0, 0, 0);
        }

        // Both cases draw the text last built into bgmName, so one of the builders must have run
        // first or the string is null.
        if (!canRevive) {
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
        bgmName = hud.itemNames[32 + bossTable.storyRows[bossId][7]] + itemCounts[32 + bossTable.storyRows[bossId][7]][1] + "/10";
    }


    //진행/목표 텍스트 생성
    public final void buildStatusText() {
        bgmName = null;
        // This replaces any item text, so 3 kills out of 10 shows "3/10".
        bgmName = animPhase + "/" + hud.killTarget;
    }
}
