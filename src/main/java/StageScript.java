/**
 * 关卡教学与过场演出脚本：各关卡阶段的初始化、逐帧推进以及教学提示的绘制。
 */
public final class StageScript {
    /**
     * counters 用法：
     * - [0] 阶段状态机值（驱动脚本分支）
     * - [1] 帧计时器，通过 GameState.advanceCounter 跨帧推进
     * - [2] 动作主角索引
     * - [3] 另一参与者索引；在 draw 中也用作提示图计时
     */
    GameState game;
    /**
     * Chosen by enterStage; draw uses it to decide whether the tutorial overlay is shown (stages
     * 1–6 and 20) and which tip scrolls.
     */
    int stageId;
    // 第 5 关进入时保存的 activeWeapon
    int savedActiveWeapon;
    // 第 5 关进入时保存的 weaponTiers[0]
    int savedWeaponTier;
    // 第 9 关进入时保存的主角 health
    int savedHeroHealth;
    public int[] counters = new int[4];

    /**
     * Cycles 0–4 in draw and controls the blinking of the skip prompt.
     */
    private int frameTick = 0;

    public StageScript(GameState game) {
        this.game = game;
    }

    /**
     * Temporary holder used only by stage 7 to swap actors[0] and actors[1].
     */
    private Actor swapSprite;

    /**
     * 通用阶段推进器：主角状态归零，计时到达 waitFrames 后调用 loadTalk 并跳转到目标阶段。
     * talkId/talkIndex 原样传给 loadTalk。
     */
    public final void advanceWhen(int targetState, int waitFrames, int talkId, int talkIndex) {
        // The hero's state is reset on every call, so it stays idle for the whole wait.
        game.player.state = 0;
        if (GameState.advanceCounter(counters, 1, waitFrames)) {
            game.loadTalk(talkId, talkIndex);
            counters[0] = targetState;
        }
    }

    /**
     * 计时到达后跳转阶段并切换指定 actor 的状态。
     */
    public final void advanceSetState(int targetState, int waitFrames, int actorIdx, int newState) {
        // With &&, advanceCounter is not called while menuLocked is set, so the timer does not
        // move during that time.
        if (!game.menuLocked && GameState.advanceCounter(counters, 1, waitFrames)) {
            game.actors[actorIdx].state = newState;
            counters[0] = targetState;
        }
    }

    /** 阶段入口：设置 busy 标记、阶段值、渲染模式 */
    public final void startPhase(int phaseState, int renderType) {
        // paused and autoMode are set together with the new render type, so the next frame draws
        // in that mode.
        game.paused = true;
        game.autoMode = true;
        game.flags[33] = renderType;
        counters[0] = phaseState;
    }

    /** 将 npcs[0] 重置为指定类型，并放到屏幕右侧之外。 */
    public final void spawnTarget(int animType) {
        game.npcs[0].actorType = animType;
        // vars[0] is the type offset from 19; for example, type 22 gives 3.
        game.npcs[0].vars[0] = animType - 19;
        // cameraX + 352 is 32 px past the right edge of the 320-px view.
        game.npcs[0].posX = game.cameraX + 320 + 32;
        game.npcs[0].lifeState = 1;
        game.npcs[0].facingDir = 0;
    }

    /**
     * Walks npcs[0] left 4 px per unpaused frame until it is within 48 px of the hero. It then
     * idles the target and waits through advanceWhen, which switches to scene 12 with talkIndex.
     */
    public final void moveTarget(int targetState, int talkIndex) {
        if (!game.menuLocked) {
            // Example: with the hero at x 100, the target stops once its x is 148 or less.
            if (game.npcs[0].posX <= game.player.posX + 48) {
                game.npcs[0].state = 0;
                // advanceWhen is called on each frame after arrival, until its 4-frame wait
                // completes.
                advanceWhen(targetState, 4, 12, talkIndex);
                return;
            }
            game.npcs[0].posX -= 4;
            game.npcs[0].state = 1;
        }
    }

    /**
     * After 5 unpaused frames, walks npcs[0] right 4 px per frame. Once it is off screen, it is
     * respawned as targetType and the script jumps to targetState.
     */
    public final void holdTarget(int targetState, int targetType) {
        if (!game.menuLocked) {
            // counters[1] is incremented directly here, not through advanceCounter. It keeps
            // counting while the target walks and is reset to 0 on respawn, so the next phase
            // starts with a fresh timer.
            counters[1]++;
            if (counters[1] >= 5) {
                game.npcs[0].facingDir = 1;
                game.npcs[0].posX += 4;
                game.npcs[0].state = 1;
                // This uses the same off-screen x that spawnTarget assigns, so the respawned
                // target starts where the old one left view.
                if (game.npcs[0].posX > game.cameraX + 320 + 32) {
                    spawnTarget(targetType);
                    counters[0] = targetState;
                    counters[1] = 0;
                }
            }
        }
    }

    /**
     * Sets the shared tutorial state (stageNumber 3, stageCleared, flags[51] = 1), clears the tip
     * scroll, frameTick and all counters, then places the hero and prepares actors for the chosen
     * stage. Stage numbers without a branch, such as 8, 11 or 15–19, get only the common reset.
     */
    public final void enterStage(int stageIdx) {
        game.stageNumber = 3;
        stageId = stageIdx;
        game.stageCleared = true;
        game.flags[51] = 1;
        frameTick = 0;
        game.tipScrollX = 0;
        // Zeroing the counters makes the stage's update method begin at phase 0, unless a branch
        // below sets another value (stages 0 and 10 start at 100).
        for (int i = 0; i < counters.length; i++) {
            counters[i] = 0;
        }

        if (stageIdx == 0) {
            // Positions are in tiles; with a tileSize of 16, for example, this puts the hero at
            // (64, 288).
            game.player.posY = 18 * game.tileSize;
            game.player.posX = 4 * game.tileSize;
            stageId = 0;
            counters[0] = 100;
            game.renderer.setTextY(-28);
            for (int i = 0; i < game.actors.length; i++) {
                game.actors[i].mode = 1000;
                // Actors of type 10 get 2000 health; all others get 1000 and are shifted 8 px to
                // the right.
                if (game.actors[i].actorType == 10) {
                    game.actors[i].health = 2000;
                } else {
                    game.actors[i].health = 1000;
                    game.actors[i].posX += 8;
                }
            }
        }
        else if (stageIdx == 1 || stageIdx == 2) {
            game.player.posY = 18 * game.tileSize;
            if (stageIdx != 1) {
                game.player.posX = 5 * game.tileSize;
                game.actors[0].health = 1000;
            }
            else {
                game.player.posX = 2 * game.tileSize;
                // Weapon 0 is forced only when metricsArtCount is exactly 1.
                if (game.metricsArtCount == 1) {
                    game.activeWeapon = 0;
                }
            }
        }
        else if (stageIdx == 3) {
            game.player.posY = 18 * game.tileSize;
            game.player.posX = 8 * game.tileSize;
        }
        else if (stageIdx == 4 || stageIdx == 6) {
            game.player.posY = 18 * game.tileSize;
            game.player.posX = 2 * game.tileSize;
            game.actors[0].mode = 1000;
            game.actors[0].health = 20000;
        }
        else if (stageIdx == 5) {
            // activeWeapon and weaponTiers[0] are saved here before the lines below overwrite
            // them.
            savedActiveWeapon = game.activeWeapon;
            savedWeaponTier = game.weaponTiers[0];
            // The weapon image is loaded only when weaponTiers[0] is not already 1.
            if (game.weaponTiers[0] != 1) {
                game.weaponImages[0] = null;
                game.weaponImages[0] = game.loader.loadImage("/wq0");
            }
            game.activeWeapon = 0;
            game.weaponTiers[0] = 1;
            game.player.posY = 18 * game.tileSize;
            game.player.posX = 2 * game.tileSize;
            game.actors[0].mode = 1000;
            game.actors[0].guardPoints = 15;
            game.actors[0].health = 30000;
        }
        else if (stageIdx == 7) {
            game.player.posY = 18 * game.tileSize;
            game.player.posX = -2 * game.tileSize;
            if (game.actors[0].actorType == 17) {
                swapSprite = game.actors[0];
                game.actors[0] = game.actors[1];
                game.actors[1] = swapSprite;
            }
            // The assignments to actors[1] and to actors[0].posY do not depend on i, so repeating
            // them gives the same result. Both actors get 10000 health and mode 1000, actors[1]
            // becomes type 18 at frame 72, and actors[0] is moved to y 10000.
            for (int i = 0; i < 2; i++) {
                game.actors[i].health = 10000;
                game.actors[i].mode = 1000;
                game.actors[1].actorType = 18;
                game.actors[1].state = 0;
                game.actors[1].currentFrame = 72;
                game.actors[0].posY = 10000;
            }
        }
        else if (stageIdx == 9) {
            game.player.posY = 18 * game.tileSize;
            game.player.posX = -2 * game.tileSize;
            // The hero's health is saved into savedHeroHealth when stage 9 starts.
            savedHeroHealth = game.player.health;
            for (int i = 0; i < 2; i++) {
                game.actors[i].mode = 1000;
                // If neither actor is type 10, counters[3] ends at 1 and counters[2] stays 0. If
                // both are type 10, counters[2] ends at 1 and counters[3] stays 0.
                if (game.actors[i].actorType == 10) {
                    counters[2] = i;
                } else {
                    counters[3] = i;
                }
            }
        }
        else if (stageIdx == 10) {
            game.player.posY = 16 * game.tileSize;
            game.player.posX = 13 * game.tileSize;
            game.player.facingDir = 0;
            counters[0] = 100;
            for (int i = 0; i < 2; i++) {
                if (game.npcs[i].vars[0] == 0) {
                    counters[2] = i;
                } else {
                    counters[3] = i;
                }
            }
        }
        else if (stageIdx == 12 || stageIdx == 13) {
            game.player.posY = 18 * game.tileSize;
            game.player.posX = -3 * game.tileSize;
            for (int i = 0; i < 2; i++) {
                game.actors[i].mode = 1000;
                // Type 17 in stage 12, or type 16 in stage 13, becomes counters[2]; any other
                // actor becomes counters[3].
                if ((stageIdx != 12 || game.actors[i].actorType != 17) && (stageIdx != 13 || game.actors[i].actorType != 16)) {
                    counters[3] = i;
                } else {
                    counters[2] = i;
                }
            }
        }
        else if (stageIdx == 14) {
            game.player.posY = 18 * game.tileSize;
            game.player.posX = 4 * game.tileSize;
        }
        else if (stageIdx == 20) {
            game.player.posY = 18 * game.tileSize;
            game.player.posX = 2 * game.tileSize;
            game.activeWeapon = 2;
        }
    }

    /** 教学关卡的上下遮幅、提示图与闪烁的跳过提示。 */
    public final void draw() {
        // && binds tighter than ||, so the overlay draws for stages 1 through 6 and for stage 20.
        if (stageId > 0 && stageId < 7 || stageId == 20) {
            frameTick++;
            if (frameTick > 4) {
                frameTick = 0;
            }
            // The two 28-px-tall bars sit at y 0 and y 212; 212 + 28 = 240, so they cover the top
            // and bottom strips.
            game.renderer.fillRect(0, 0, 0, 320, 28);
            game.renderer.fillRect(0, 0, 212, 320, 28);
            // In these stages counters[3] counts frames since entry: the teacher image shows for
            // the first 16 frames, and the count then holds at 20.
            if (counters[3] < 16) {
                game.renderer.drawImage(game.teacherImage, 160, 120 - game.tileSize * 3, 33, 0, 0);
            }
            counters[3]++;
            if (counters[3] >= 20) {
                counters[3] = 20;
            }
            if (stageId == 1) {
                if (counters[0] == 0) {
                    if (game.metricsArtCount > 0) {
                        if (counters[1] < 12) {
                            // Each flags[14] value selects its own block of nine images; for
                            // example, flags[14] = 1 picks 15, 16 and 17. This first hint shows
                            // only while counters[1] is below 12.
                            game.renderer.drawImage(game.wzImages[6 + game.flags[14] * 9], game.player.posX + 12, game.player.posY - 60, 33, 0, 0);
                        }
                    } else {
                        game.renderer.drawImage(game.wzImages[7 + game.flags[14] * 9], game.player.posX + 12, game.player.posY - 60, 33, 0, 0);
                    }
                } else if (counters[0] == 1) {
                    game.renderer.drawImage(game.wzImages[8 + game.flags[14] * 9], game.player.posX + 12, game.player.posY - 60, 33, 0, 0);
                }
            }
            // Tip index: stage 20 uses 7, stage 1 with metricsArtCount > 0 uses 6, and other
            // stages use stageId - 1 (0–5).
            if (stageId == 20) {
                game.renderer.drawScrollingTip(7, 216);
            } else if (stageId == 1 && game.metricsArtCount > 0) {
                game.renderer.drawScrollingTip(6, 216);
            } else {
                game.renderer.drawScrollingTip(stageId - 1, 216);
            }
            // For frameTick 0–4, frameTick / 2 % 2 gives 0, 0, 1, 1, 0, so the prompt shows on
            // ticks 0, 1 and 4 and hides on 2 and 3.
            if (frameTick / 2 % 2 == 0) {
                game.renderer.drawText(16777215, "0\u952e\u8df3\u8fc7\u6559\u5b66", 160, 4, 17);
            }
        }
    }

    /**
     * Runs the intro scene one frame per call, using counters[0] as the step. The hero walks up to
     * npcs[0], a talk plays, an effect is spawned, and the lead actor enters. Further talks
     * follow, an item is granted, and startPhase leaves the step at 11, which no case handles.
     */
    public final void updateIntro() {
        for (int i = 0; i < 2; i++) {
            game.actors[i].mode = 1000;
        }

        switch (counters[0]) {
            case 0:
                game.player.facingDir = 1;
                game.player.moveX(6);
                // Example: with npcs[0] at x 200 and a tileSize of 16, the walk ends at x 152.
                if (game.player.posX >= game.npcs[0].posX - 3 * game.tileSize) {
                    counters[0] = 1;
                }
                break;

            case 1:
                advanceWhen(2, 6, 12, 13);
                break;

            case 2:
                if (!game.menuLocked && GameState.advanceCounter(counters, 1, 5)) {
                    game.spawnProjectile(0, game.npcs[0], 7, 0);
                    // Places the effect from the npc's x plus half of actorWidths[22], minus 31.
                    game.projectilePool[0].posX = game.npcs[0].posX + game.actorWidths[22] / 2 - 31;
                    // The effect is placed two tiles above the bottom of the 240-px view.
                    game.projectilePool[0].posY = game.cameraY + 240 - 2 * game.tileSize;
                    counters[0] = 3;
                    game.projectilePool[0].currentFrame = 4;
                }
                break;

            case 3:
                // While the effect reports lifeState 1 with currentFrame at 8 or more, npcs[0] is
                // held in state 6. The script only advances once lifeState reads 0.
                if (game.projectilePool[0].lifeState == 1 && game.projectilePool[0].currentFrame >= 8) {
                    game.npcs[0].state = 6;
                } else if (game.projectilePool[0].lifeState == 0) {
                    advanceWhen(4, 6, 12, 14);
                }
                break;

            case 4:
                if (!game.menuLocked) {
                    game.actors[counters[2]].posX = 8 * game.tileSize;
                    game.actors[counters[2]].state = 8;
                    counters[0] = 5;
                }
                break;

            case 5:
                // The script waits here until the lead actor's state is no longer 8.
                if (game.actors[counters[2]].state != 8) {
                    advanceWhen(6, 3, 12, 15);
                }
                break;

            case 6:
                if (!game.menuLocked) {
                    game.actors[counters[3]].facingDir = 0;
                    // With a tileSize of 16, this actor stops once its x is 256 or less.
                    if (game.actors[counters[3]].posX <= 320 - 4 * game.tileSize) {
                        game.actors[counters[3]].state = 0;
                        advanceWhen(7, 6, 12, 16);
                    } else {
                        game.actors[counters[3]].moveBy(2);
                    }
                }
                break;

            case 7:
                if (!game.menuLocked) {
                    game.actors[counters[2]].state = 7;
                    counters[0] = 8;
                }
                break;

            case 8:
                // While the lead actor is in state 7, its animation is moved forward to frame 9 if
                // it is behind.
                if (game.actors[counters[2]].state == 7 && game.actors[counters[2]].frameIndex < 9) {
                    game.actors[counters[2]].frameIndex = 9;
                }
                advanceWhen(9, 25, 12, 17);
                break;

            case 9:
                if (!game.menuLocked) {
                    // The count is set to 1, not incremented.
                    game.itemCounts[35][1] = 1;
                    game.hud.showTip("\u83b7\u5f97\u5669\u68a6\u7cbe\u534e", 1);
                    counters[0] = 10;
                }
                break;

            case 10:
                // startPhase sets the step to 11, and no case handles 11, so the intro makes no
                // further progress here.
                startPhase(11, 30);
                break;
        }
    }

    /**
     * Runs the outro scene step by step. The hero walks in, the lead actor is placed off the right
     * edge and approaches, then moves back toward the edge. The other actor and the hero then move
     * as the lead nears the edge, and the scene ends at step 6, which no case handles.
     */
    public final void updateOutro() {
        for (int i = 0; i < 2; i++) {
            game.actors[i].mode = 1000;
        }

        switch (counters[0]) {
            case 0:
                game.player.facingDir = 1;
                game.player.moveX(6);
                if (game.player.posX >= 4 * game.tileSize) {
                    game.player.state = 0;
                    counters[0] = 1;
                }
                break;

            case 1:
                game.actors[counters[2]].state = 9;
                // The lead actor is reset off screen on each frame of this step, so it starts step
                // 2 from the right edge.
                game.actors[counters[2]].posX = game.cameraX + 320 + 32;
                game.actors[counters[2]].facingDir = 0;
                // The hero turns every 7 timer frames: frames 0-6 face right, frames 7-13 face
                // left, and so on.
                if (counters[1] / 7 % 2 == 0) {
                    game.player.facingDir = 1;
                } else if (counters[1] / 7 % 2 == 1) {
                    game.player.facingDir = 0;
                }
                advanceWhen(2, 22, 12, 18);
                break;

            case 2:
                if (!game.menuLocked) {
                    game.player.facingDir = 1;
                    game.actors[counters[2]].moveBy(4);
                    game.actors[counters[2]].state = 9;
                    // Example: with the hero at x 64 and a tileSize of 16, step 2 ends when the
                    // lead actor's x is 112 or less.
                    if (game.actors[counters[2]].posX <= game.player.posX + 3 * game.tileSize) {
                        advanceWhen(3, 0, 12, 19);
                    }
                }
                break;

            case 3:
                if (!game.menuLocked) {
                    game.actors[counters[2]].facingDir = 1;
                    game.actors[counters[2]].moveBy(4);
                    game.actors[counters[2]].state = 9;
                    // The moves are staged: the other actor starts moving once the lead is within
                    // 3 tiles of the right edge. The hero moves once the lead is within a tile
                    // plus 8 px, and the step ends when the other actor's x is at most 3 tiles
                    // left of the edge.
                    if (game.actors[counters[2]].posX >= game.cameraX + 320 - 3 * game.tileSize) {
                        game.actors[counters[3]].moveBy(5);
                    }
                    if (game.actors[counters[2]].posX >= game.cameraX + 320 - game.tileSize - 8) {
                        game.player.moveX(5);
                        if (game.actors[counters[3]].posX <= game.cameraX + 320 - 3 * game.tileSize) {
                            counters[0] = 4;
                            game.player.state = 0;
                        }
                    }
                }
                break;

            case 4:
                advanceWhen(5, 12, 12, 20);
                break;

            case 5:
                if (!game.menuLocked) {
                    startPhase(6, 50);
                }
                break;
        }
    }

    /**
     * Runs the finale by step. The hero walks past scrollMaxX, and startPhase sets step 2, which
     * no case handles, so this method makes no progress while counters[0] is 2. From step 3 on, an
     * object is spawned, and the stage flags are reversed after a talk. A flags[25] count then
     * rises to 20 and falls back to 0, and an ending talk chosen by endingType follows.
     */
    public final void updateFinale() {
        int i;

        switch (counters[0]) {
            case 0:
                game.player.facingDir = 1;
                advanceWhen(1, 12, 12, 21);
                break;

            case 1:
                if (!game.menuLocked) {
                    game.player.moveX(6);
                    // The hero must be 32 px past scrollMaxX, which puts it fully out of view.
                    if (game.player.posX > game.scrollMaxX + 32) {
                        startPhase(2, 50);
                    }
                }
                break;

            case 3:
                game.actors[2].mode = 1000;
                // The spawn x follows the hero but is kept at or before scrollMaxX - 64.
                if (game.player.posX + 20 < game.scrollMaxX - 64) {
                    game.loader.spawnObject(2, game.player.posX + 20, 10 * game.tileSize, 10);
                } else {
                    game.loader.spawnObject(2, game.scrollMaxX - 64, 10 * game.tileSize, 10);
                }
                counters[0] = 4;
                break;

            case 4:
                advanceWhen(5, 12, 12, 22);
                break;

            case 5:
                if (!game.menuLocked) {
                    counters[0] = 6;
                    // These values undo what enterStage set (stageNumber 3, stageCleared true,
                    // flags[51] = 1).
                    game.stageNumber = 13;
                    game.stageCleared = false;
                    game.flags[51] = 0;
                    game.actors[2].mode = 1;
                }
                break;

            case 6:
                advanceWhen(7, 12, 12, 23);
                break;

            case 7:
                if (!game.menuLocked) {
                    game.flags[50] = 1;
                    // flags[25] rises by one per unlocked frame while flags[50] is 1; at 20, step
                    // 8 counts it back down.
                    game.flags[25]++;
                    if (game.flags[25] >= 20) {
                        for (i = 0; i < game.messageTexts.length; i++) {
                            game.messageTexts[i] = null;
                        }
                        counters[0] = 8;
                        // The type 18 actor becomes the lead, and the hero, that actor and cameraX
                        // are placed again for the closing shot.
                        for (i = 0; i < 2; i++) {
                            if (game.actors[i].actorType == 18) {
                                counters[2] = i;
                                game.actors[i].posX = 6 * game.tileSize;
                                game.actors[i].facingDir = 0;
                                game.player.posX = 3 * game.tileSize;
                                game.actors[i].state = 1;
                                game.player.facingDir = 1;
                                game.cameraX = 0;
                            }
                        }
                    }
                }
                break;

            case 8:
                // Counting down from 20 takes 20 frames, and then flags[50] is cleared.
                game.flags[25]--;
                if (game.flags[25] <= 0) {
                    game.flags[50] = 0;
                    counters[0] = 9;
                }
                break;

            case 9:
                game.actors[counters[2]].mode = 1001;
                if (GameState.advanceCounter(counters, 1, 8)) {
                    // The lead actor's pose and the final scene both depend on endingType.
                    if (game.endingType == 0) {
                        game.actors[counters[2]].state = 7;
                    } else {
                        game.actors[counters[2]].state = 5;
                    }
                    counters[0] = 10;
                }
                break;

            case 10:
                if (game.endingType == 0) {
                    advanceWhen(11, 23, 12, 24);
                } else {
                    advanceWhen(11, 23, 12, 25);
                }
                break;

            case 11:
                if (!game.menuLocked) {
                    startPhase(12, 40);
                }
                break;
        }
    }

    /**
     * Runs the post-battle event. Step 0 raises flags[25] by 2 per frame and picks a branch from
     * the story rows. Step 1 waits, then calls resumeGame, which moves to step 2. Step 2 counts
     * flags[25] back down and then completes the story step and saves.
     */
    public final void updateEvents() {
        switch (counters[0]) {
            case 0:
                game.flags[22] = 0;
                game.flags[50] = 1;
                game.flags[25] += 2;
                // Starting from 0, flags[25] passes 20 after 11 frames (it reaches 22).
                if (game.flags[25] > 20) {
                    counters[0] = 1;
                }
                // storyRows[20] is checked first, so if both rows hold 3, the 17 branch wins. If
                // neither holds 3, counters[3] keeps its earlier value.
                if (game.story.storyRows[20][1] == 3) {
                    counters[3] = 17;
                    game.player.health = game.baseAtk;
                    game.mana = game.manaMax;
                    game.renderer.setTextY(-16);
                } else if (game.story.storyRows[7][1] == 3) {
                    counters[3] = 16;
                }
                break;

            case 1:
                // In the 17 branch, step 1 does nothing, so the script stays at this step.
                if (counters[3] == 17) {
                    break;
                }
                if (game.story.storyRows[7][1] == 3) {
                    // storyRows[7] waits 11 timer frames and also loads talk 14/7; other cases
                    // wait 18 frames without a talk.
                    if (GameState.advanceCounter(counters, 1, 11)) {
                        game.loadTalk(14, 7);
                        resumeGame();
                    }
                    break;
                }
                if (GameState.advanceCounter(counters, 1, 18)) {
                    resumeGame();
                }
                break;

            case 2:
                if (!game.menuLocked) {
                    // Starting from 22, this countdown reaches 0 after 11 unlocked frames.
                    game.flags[25] -= 2;
                    if (game.flags[25] <= 0) {
                        game.flags[50] = 0;
                        game.flags[51] = 0;
                        game.stageNumber = 13;
                        game.stageCleared = false;
                        if (game.story.storyRows[7][1] == 3) {
                            // Both endings clear the story, set currentIndex to -1, switch scene
                            // and save slot 1.
                            game.story.completeStep();
                            game.story.currentIndex = -1;
                            game.loadTalk(14, 1);
                            game.save.saveGame(1);
                            // Only this branch resets counters[3].
                            counters[3] = 0;
                        } else if (game.story.storyRows[20][1] == 3) {
                            game.story.completeStep();
                            game.story.currentIndex = -1;
                            game.loadTalk(14, 2);
                            game.save.saveGame(1);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Moves the event script to state 2 and refills the hero's health and energy (baseAtk,
     * manaMax).
     */
    private void resumeGame() {
        counters[0] = 2;
        game.player.health = game.baseAtk;
        game.mana = game.manaMax;
        game.flags[51] = 0;
        // In the storyRows[7] case, every npc whose vars[0] is 5 is set back to lifeState 1.
        if (game.story.storyRows[7][1] == 3) {
            for (int i = 0; i < game.npcs.length; i++) {
                if (game.npcs[i].vars[0] == 5) {
                    game.npcs[i].lifeState = 1;
                }
            }
        }
    }

    /**
     * Drives a repeating demo loop for actors[0] and the hero. Each call first forces actors[0] to
     * mode 1000 with 30000 health and clamps both to x ≤ 288. The steps then run state 32, then
     * state 26 twice, and reset positions and the weapon before step 0 starts again.
     */
    public final void updateTimeline() {
        game.actors[0].mode = 1000;
        game.actors[0].health = 30000;
        // 288 + 32 = 320, so the 32-px-wide hero stays fully inside the 320-px view; for example,
        // x 295 is pulled back to 288.
        if (game.player.posX + 32 >= 320) {
            game.player.posX = 288;
        }
        if (game.actors[0].posX + 32 >= 320) {
            game.actors[0].posX = 288;
        }

        switch (counters[0]) {
            case 0:
                if (GameState.advanceCounter(counters, 1, 12)) {
                    game.player.state = 32;
                    game.specialFlash = true;
                    game.flags[29] = 1;
                    counters[0] = 1;
                }
                break;

            case 1:
                // This step waits until the hero's state is no longer 32.
                if (game.player.state != 32) {
                    game.activeWeapon = 0;
                    counters[0] = 2;
                }
                break;

            case 2:
                game.player.state = 26;
                game.specialFlash = true;
                game.flags[29] = 1;
                counters[0] = 3;
                break;

            case 3:
                // State 26 is started a second time only after the first run has left it, and the
                // second time keyHeld is also cleared.
                if (game.player.state != 26) {
                    game.player.state = 26;
                    game.flags[29] = 1;
                    game.specialFlash = true;
                    counters[0] = 4;
                    game.keyHeld = false;
                }
                break;

            case 4:
                if (game.player.state == 26) {
                    break;
                }
                if (GameState.advanceCounter(counters, 1, 20)) {
                    // actors[0] returns to the x stored in its vars[0]. The hero goes back to 2
                    // tiles with weapon 2, and step 0 then starts the cycle again.
                    game.actors[0].posX = game.actors[0].vars[0];
                    game.player.posX = 2 * game.tileSize;
                    game.activeWeapon = 2;
                    counters[0] = 0;
                }
                break;
        }
    }

}
