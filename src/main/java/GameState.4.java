/*
 * Draws one frame of the game from the shared state in this class and its collaborators.
 * `render()` takes one of two paths depending on `attackStarted`. The short path draws actors,
 * objects, the player and a `btxData` overlay around the player. The full path layers the
 * background, scenery spawns, tile map, platforms and bosses, map markers, actors, enemies,
 * effects, HUD, timers, letterbox bars and screen transitions, back to front. World positions are
 * passed with `-cameraX`/`-cameraY` offsets to map them into the 320×240 view. Drawing also
 * advances animations in `LevelLoader`, `Hud`, the actors and this object, so each call moves
 * those animations on by one frame.
 */
import javax.microedition.lcdui.Image;

/**
 * Holds the game state and draws each frame.
 */
public final class GameState {







    /**
     * Draws everything for the current frame and advances the per-frame animations described
     * below. It must not run before the `Renderer`, `Hud`, `levelLoader`, `mapObjects` and image
     * tables are set, because the full path dereferences them without null checks.
     */
    public final void paintBattle() {
        if (layerFlags[messageTimer] == 3) {
            // A changed player state restarts its sequence from the first entry.
            if (player.state != player.lastAction) {
                rebornTimer = 0;
            }

            // Only states 0 to 3 and 11 have sequences. When the position passes the end, states 2
            // and 11 loop back to entry 7 instead of 0, e.g. with length 10 they play 0..9, then
            // 7, 8, 9, 7, and so on.
            if (player.state < 4 || player.state == 11) {
                if (rebornTimer >= sceneMaps[messageTimer][player.state].length) {
                    if (player.state != 2 && player.state != 11) {
                        rebornTimer = 0;
                    } else {
                        rebornTimer = 7;
                    }
                }

                // Reads the current entry, then moves the position on, so the next frame reads the
                // following one.
                moneyCount2 = sceneMaps[messageTimer][player.state][rebornTimer];
                rebornTimer++;
            }
        }

        // Short path: no background, map, HUD or timers are drawn, only the layers below plus the
        // scene overlay.
        if (inBoss) {
            // Odd `flags[29]` passes 0 to `setFlag`, and even passes 16777215.
            if (flags[29] % 2 == 1) {
                renderer.setFlag(0);
            } else {
                renderer.setFlag(16777215);
            }

            // Actors are drawn first so that objects and the player appear over them.
            if (actors != null) {
                for (int i = 0; i <= actors.length - 1; i++) {
                    if (actors[i].actorType != -1) {
                        drawActor(i);
                    }
                }
            }

            drawObjects();
            // The player is skipped in draw mode 1 and while blocking.
            if (menuOffset != 1 && !attackLocked2) {
                drawPlayer();
            }

            // Row `flags[29] - 1` of `btxData` lists parts `{tile, dx, dy, facing code}` placed
            // relative to the player, with x measured from `posX - 9`.
            if (flags[29] - 1 <= btxData.length - 1) {
                for (int i = 0; i < btxData[flags[29] - 1].length; i++) {
                    curTile = btxData[flags[29] - 1][i][0];
                    // The facing is set from the part's fourth value before its box is loaded and
                    // drawn.
                    setPartSlot(1, btxData[flags[29] - 1][i][3]);
                    loadBox(animTable2, curTile);
                    renderer.drawSpriteFrame(backImage, clipX, clipY, boxW, boxH, player.posX - 9 + btxData[flags[29] - 1][i][1], player.posY + btxData[flags[29] - 1][i][2], 0, ambientLight, -cameraX, -cameraY);
                }
            }

            // In the scripted-scene state the scene layer is drawn on top of everything else.
            if (stageNumber == 3) {
                shop.render();
            }

        } else {
            // Background and scenery are drawn only when not blocked; when blocked, the
            // `flags[23]` branch below replaces them.
            if (!blocked) {
                // Stage type 7 has no background image. Type 5 draws one image at the origin.
                // Every other type tiles 10 copies 32 px apart, covering the 320 px width.
                if (loader.stageType == 7) {
                    loader.game.renderer.setFlag(0);
                } else if (loader.stageType == 5) {
                    loader.game.renderer.drawImage(loader.game.tileImages[1][0], 0, 0, 0, 0, 0);
                } else {
                    for (int i = 0; i < 10; i++) {
                        loader.game.renderer.drawImage(loader.game.tileImages[1][0], i * 32, 0, 0, 0, 0);
                    }
                }

                // `level`, `loader` and `levelLoader` all refer to the same object.
                LevelLoader level = loader;

                // Each spawn row is `{image type, x, bottom y, flip code}`. It is copied into the
                // loader's scratch fields `pendingCount`/`levelIndex`/`spawnIndex`/`tileIndex`,
                // which the code below reads and which keep the last row's values afterwards.
                if (level.objectSpawns != null) {
                    for (int oi = 0; oi < level.objectSpawns.length; oi++) {
                        level.pendingCount = level.objectSpawns[oi][0];
                        level.levelIndex = level.objectSpawns[oi][1];
                        level.spawnIndex = level.objectSpawns[oi][2];
                        level.tileIndex = level.objectSpawns[oi][3];
                        // Skips negative types and images entirely outside the 320×240 view. For
                        // example, with `cameraX` 0, a spawn at x 330 is skipped, and one at x −20
                        // with width 20 is skipped because its right edge only touches the view.
                        if (level.pendingCount < 0 || level.levelIndex >= level.game.cameraX + 320 || level.levelIndex + level.game.angleTable[level.pendingCount] <= level.game.cameraX || level.spawnIndex <= level.game.cameraY || level.spawnIndex - level.game.scaleTable[level.pendingCount] >= level.game.cameraY + 240) {
                            continue;
                        }

                        // A nonzero flip code goes through `flipModes` and the scaled draw; code 0
                        // uses the plain draw.
                        if (level.tileIndex != 0) {
                            level.game.renderer.drawImageScaled(level.game.tileImages[1][level.pendingCount], level.levelIndex, level.spawnIndex - level.game.scaleTable[level.pendingCount], 0, level.game.flipModes[level.tileIndex], -level.game.cameraX, -level.game.cameraY);
                        } else {
                            level.game.renderer.drawImage(level.game.tileImages[1][level.pendingCount], level.levelIndex, level.spawnIndex - level.game.scaleTable[level.pendingCount], 0, -level.game.cameraX, -level.game.cameraY);
                        }

                        // `frame` is the row index, so the cycling below writes back into the same
                        // spawn row.
                        int frame = oi;
                        LevelLoader loader = level;
                        // animated objects cycle through their frames
                        if (level.stageType == 4) {
                            // On stage type 4, types 4 to 7 step 4→5→6→7→4, one per drawn frame.
                            // Because the type is stored back in the row, the next frame draws the
                            // next image. Off-screen rows are skipped by the `continue` above, so
                            // they do not advance.
                            if (loader.pendingCount >= 4 && loader.pendingCount <= 7) {
                                loader.objectSpawns[frame][0]++;
                                if (loader.objectSpawns[frame][0] > 7) {
                                    loader.objectSpawns[frame][0] = 4;
                                }
                            }
                        } else if (loader.stageType == 6 && loader.pendingCount >= 19 && loader.pendingCount <= 22) {
                            loader.objectSpawns[frame][0]++;
                            if (loader.objectSpawns[frame][0] > 22) {
                                loader.objectSpawns[frame][0] = 19;
                            }
                        }
                    }
                }

                // Item spawns use the same row layout and visibility test, but without animation
                // cycling.
                if (level.itemSpawns != null) {
                    for (int ii = 0; ii < level.itemSpawns.length; ii++) {
                        level.pendingCount = level.itemSpawns[ii][0];
                        level.levelIndex = level.itemSpawns[ii][1];
                        level.spawnIndex = level.itemSpawns[ii][2];
                        level.tileIndex = level.itemSpawns[ii][3];
                        if (level.pendingCount >= 0 && level.levelIndex < level.game.cameraX + 320 && level.levelIndex + level.game.angleTable[level.pendingCount] > level.game.cameraX && level.spawnIndex > level.game.cameraY && level.spawnIndex - level.game.scaleTable[level.pendingCount] < level.game.cameraY + 240) {
                            if (level.tileIndex != 0) {
                                level.game.renderer.drawImageScaled(level.game.tileImages[1][level.pendingCount], level.levelIndex, level.spawnIndex - level.game.scaleTable[level.pendingCount], 0, level.game.flipModes[level.tileIndex], -level.game.cameraX, -level.game.cameraY);
                            } else {
                                level.game.renderer.drawImage(level.game.tileImages[1][level.pendingCount], level.levelIndex, level.spawnIndex - level.game.scaleTable[level.pendingCount], 0, -level.game.cameraX, -level.game.cameraY);
                            }
                        }
                    }
                }

                // screen flash: mode 1 and 3 blink, mode 2 stays black
                if (level.game.gameState == 3) {
                    // Modes 1 and 3 count `flashTimer` up each frame, alternating fills of 0 and
                    // 16777215. After 10 frames the timer resets: mode 1 turns into the steady
                    // mode 2, and mode 3 turns off (mode 0).
                    if (level.flashMode != 1 && level.flashMode != 3) {
                        if (level.flashMode == 2) {
                            level.game.renderer.fillRect(0, 0, 0, 320, 240);
                        }
                    } else {
                        level.flashTimer++;
                        if (level.flashTimer % 2 == 0) {
                            level.game.renderer.fillRect(0, 0, 0, 320, 240);
                        } else {
                            level.game.renderer.fillRect(16777215, 0, 0, 320, 240);
                        }
                        if (level.flashTimer >= 10) {
                            level.flashTimer = 0;
                            if (level.flashMode == 1) {
                                level.flashMode = 2;
                            } else {
                                level.flashMode = 0;
                            }
                        }
                    }
                }
            } else if (flags[23] % 2 == 0) {
                renderer.setFlag(0);
            } else {
                renderer.setFlag(16711680);
            }

            if (null != loader.game.tileMap) {
                // Columns run one cell beyond each screen edge, e.g. `cameraX` 100 covers columns
                // 5 to 26. Rows run from the bottom of the view upward, so a higher row is drawn
                // after, and over, the row below it.
                for (int col = loader.game.cameraX / loader.game.tileSize - 1; col < (loader.game.cameraX + 320) / loader.game.tileSize + 1; col++) {
                    for (int row = (loader.game.cameraY + 240) / loader.game.tileSize; row >= loader.game.cameraY / loader.game.tileSize; row--) {
                        // The extended column range and the bottom row can fall outside the map,
                        // so out-of-range cells are skipped here.
                        if (col >= 0 && col < loader.game.mapWidth && row >= 0 && row < loader.game.mapHeight) {
                            loader.tileId = loader.game.tileMap[col][row];
                            // `tileCountByStage` is indexed by `stageType - 1`, which assumes
                            // `stageType` is at least 1 whenever a tile map is present.
                            if (loader.tileId >= 0 && loader.tileId < loader.game.tileCountByStage[loader.stageType - 1]) {
                                loader.tileOffsetX = 0;
                                // A tile taller than 16 px is raised by the extra height so its
                                // bottom stays on the cell bottom; e.g. a 24 px tile is drawn 8 px
                                // higher.
                                loader.tileOffsetY = loader.tileHeights[loader.tileId] - 16;
                                // Ids inside the stage's `wideTileRange` (indexed by `stageType`)
                                // also shift left by their width beyond 16 px.
                                if (loader.tileId >= loader.wideTileRange[loader.stageType][0] && loader.tileId <= loader.wideTileRange[loader.stageType][1]) {
                                    loader.tileOffsetX = loader.tileWidths[loader.tileId] - 16;
                                }
                                loader.game.renderer.drawImage(loader.game.tileImages[0][loader.tileId], col * loader.game.tileSize - loader.tileOffsetX, row * loader.game.tileSize - loader.tileOffsetY, 0, -loader.game.cameraX, -loader.game.cameraY);
                            }
                        }
                    }
                }
            }

            if (null != loader.game.platforms) {
                for (int i = 0; i < loader.game.platforms.length; i++) {
                    Actor2 platform = loader.game.platforms[i];
                    // A platform is drawn only with a valid image, a non-negative mode and `shown`
                    // equal to 1.
                    if (platform.imageIndex != -1 && platform.mode >= 0 && platform.shown == 1) {
                        // Kinds below 11 are ordinary platforms; kinds 11 and up are boss bodies,
                        // drawn only in state 13.
                        if (platform.kind < 11) {
                            if (platform.flip == 0) {
                                // Kind 8 is assembled vertically. A top cap at x+3 is drawn unless
                                // mode is 4. Then `segmentCount` 8 px pieces start at y+9 (`seg <<
                                // 3` is `seg * 8`), and a base piece ends at the platform's bottom
                                // edge.
                                if (platform.kind == 8) {
                                    if (platform.mode != 4) {
                                        platform.game.renderer.drawImage(platform.game.tileImages[2][4], platform.x + 3, platform.y, 0, -platform.game.cameraX, -platform.game.cameraY);
                                    }
                                    for (int seg = 0; seg < platform.segmentCount; seg++) {
                                        platform.game.renderer.drawImage(platform.game.tileImages[2][3], platform.x + 6, platform.y + 9 + (seg << 3), 0, -platform.game.cameraX, -platform.game.cameraY);
                                    }
                                    platform.game.renderer.drawImage(platform.game.tileImages[2][2], platform.x, platform.y + platform.height - 8, 0, -platform.game.cameraX, -platform.game.cameraY);
                                } else if (platform.kind == 9) {
                                    if (platform.mode != 4) {
                                        platform.game.renderer.drawImage(platform.game.tileImages[2][7], platform.x, platform.y + 3, 0, -platform.game.cameraX, -platform.game.cameraY);
                                        platform.game.renderer.drawImage(platform.game.tileImages[2][5], platform.x + platform.width - 8, platform.y, 0, -platform.game.cameraX, -platform.game.cameraY);
                                    } else {
                                        platform.game.renderer.drawImage(platform.game.tileImages[2][5], platform.x, platform.y, 0, -platform.game.cameraX, -platform.game.cameraY);
                                    }
                                    for (int seg = 0; seg < platform.segmentCount; seg++) {
                                        platform.game.renderer.drawImage(platform.game.tileImages[2][6], platform.x + 9 + (seg << 3), platform.y + 6, 0, -platform.game.cameraX, -platform.game.cameraY);
                                    }
                                } else {
                                    platform.game.renderer.drawImage(platform.game.tileImages[2][platform.imageIndex], platform.x, platform.y, 0, -platform.game.cameraX, -platform.game.cameraY);
                                }
                            } else if (platform.kind == 9) {
                                if (platform.mode != 4) {
                                    platform.game.renderer.drawImageScaled(platform.game.tileImages[2][5], platform.x, platform.y, 0, 2, -platform.game.cameraX, -platform.game.cameraY);
                                    platform.game.renderer.drawImageScaled(platform.game.tileImages[2][7], platform.x + platform.width - 9, platform.y + 3, 0, 2, -platform.game.cameraX, -platform.game.cameraY);
                                } else {
                                    platform.game.renderer.drawImageScaled(platform.game.tileImages[2][5], platform.x, platform.y, 0, 2, -platform.game.cameraX, -platform.game.cameraY);
                                }
                                for (int seg = 0; seg < platform.segmentCount; seg++) {
                                    platform.game.renderer.drawImage(platform.game.tileImages[2][6], platform.x + 8 + (seg << 3), platform.y + 6, 0, -platform.game.cameraX, -platform.game.cameraY);
                                }
                            } else {
                                // Other flipped platforms are drawn as one image with the flip
                                // code's transform.
                                platform.game.renderer.drawImageScaled(platform.game.tileImages[2][platform.imageIndex], platform.x, platform.y, 0, platform.game.flipModes[platform.flip], -platform.game.cameraX, -platform.game.cameraY);
                            }
                        } else if (platform.game.gameState == 13) {
                            // `frame / 2` holds each boss pose for two frames, e.g. frames 4 and 5
                            // both show pose 2.
                            for (int part = 0; part < platform.game.bossFrames[platform.kind - 11][platform.frame / 2].length; part++) {
                                platform.game.loadBox(platform.game.bossBoxes[platform.kind - 11], platform.game.bossFrames[platform.kind - 11][platform.frame / 2][part][0]);
                                platform.game.setFacing(1, platform.game.bossFrames[platform.kind - 11][platform.frame / 2][part][3]);
                                platform.game.renderer.drawSpriteFrame(platform.game.tileImages[2][platform.imageIndex], platform.game.clipX, platform.game.clipY, platform.game.boxW, platform.game.boxH,
                                        platform.x + platform.game.bossFrames[platform.kind - 11][platform.frame / 2][part][1],
                                        platform.y + platform.game.frameOffsetsY[platform.imageIndex] + platform.game.bossFrames[platform.kind - 11][platform.frame / 2][part][2], 0,
                                        platform.game.ambientLight, -platform.game.cameraX, -platform.game.cameraY);
                            }
                            // Kind 11 gets an extra image drawn at x+48, with 33 as the fourth
                            // argument.
                            if (platform.kind == 11) {
                                platform.game.renderer.drawImage(platform.game.tileImages[2][10], platform.x + 48, platform.y, 33, -platform.game.cameraX, -platform.game.cameraY);
                            }
                            // The marked boss is kind `markedTarget + 10`, e.g. `markedTarget` 1
                            // marks kind 11. Its marker is centred above the body, and
                            // `segmentCount` selects the group of nine marker images.
                            if (platform.game.markedTarget > 0 && platform.kind == platform.game.markedTarget + 10) {
                                platform.game.renderer.drawImage(platform.game.markerImages[4 + platform.segmentCount * 9], platform.x + platform.width / 2 - 8, platform.y - 16, 0, -platform.game.cameraX, -platform.game.cameraY);
                            }
                        }
                    }
                }
            }

            // The target marker is drawn one tile left of `markerX` at the fixed y of 12 tiles
            // (192 px), using the image group chosen by `flags[14]`.
            if (isHurt) {
                renderer.drawImage(effectSprites[4 + flags[14] * 9], attackTicks - tileSize, 12 * tileSize, 36, -cameraX, -cameraY);
            }

            if (!blocked) {
                // Map object rows are `{type, x, y, …, flip code at [5]}`, treated as 32×32 boxes
                // for visibility. Null rows are skipped.
                for (int i = 0; i < comboTable.length; i++) {
                    if (null != comboTable[i] && comboTable[i][1] <= cameraX + 320 && comboTable[i][1] + 32 >= cameraX
                            && comboTable[i][2] <= cameraY + 240 && comboTable[i][2] + 32 >= cameraY) {
                        // Types 44 to 51 pick image `type - 44` within the group of nine chosen by
                        // `flags[14]`, e.g. type 46 with `flags[14]` 1 uses image 11.
                        if (comboTable[i][0] >= 44 && comboTable[i][0] <= 51) {
                            renderer.drawImage(effectSprites[comboTable[i][0] - 44 + flags[14] * 9], comboTable[i][1], comboTable[i][2] - 1, 36, -cameraX, -cameraY);
                        } else if (comboTable[i][0] >= 52) {
                            if (score2 < 2) {
                                if (comboTable[i][0] == 52) {
                                    renderer.drawImage(effectSprites[8 + flags[14] * 9], comboTable[i][1], comboTable[i][2] - 1, 36, -cameraX, -cameraY);
                                } else {
                                    renderer.drawImageScaled(effectSprites[comboTable[i][0] - 34], comboTable[i][1], comboTable[i][2], 36, animOrder1[comboTable[i][5]], -cameraX, -cameraY);
                                }
                            } else {
                                renderer.drawImageScaled(effectSprites[comboTable[i][0] - 34], comboTable[i][1], comboTable[i][2], 36, animOrder1[comboTable[i][5]], -cameraX, -cameraY);
                            }
                        }
                    }
                }
            }

            // Type 43 objects show a marker 64 px above them, only while both `markersEnabled` and
            // `markersVisible` are set.
            if (bossFightOn) {
                for (int i = 0; i < comboTable.length; i++) {
                    if (null != comboTable[i] && comboTable[i][1] <= cameraX + 320 && comboTable[i][1] + 32 >= cameraX
                            && comboTable[i][2] <= cameraY + 240 && comboTable[i][2] + 32 >= cameraY && comboTable[i][0] == 43
                            && hitEnemyThisFrame) {
                        renderer.drawImage(effectSprites[4 + flags[14] * 9], comboTable[i][1] + 8, comboTable[i][2] - 64, 36, -cameraX, -cameraY);
                    }
                }
            }

            // While blocking, the player is drawn here, behind actors and objects, instead of
            // after them.
            if (attackLocked2) {
                drawPlayer();
            }

            if (actors != null) {
                for (int i = 0; i <= actors.length - 1; i++) {
                    if (actors[i].actorType != -1) {
                        drawActor(i);
                    }
                }
            }

            // In scene 11, `setFlag(0)` is applied between the actors and the objects while the
            // first scene variable is between 1 and 11.
            if (stageNumber == 3 && shop.scene == 11 && shop.sceneVars[0] > 0 && shop.sceneVars[0] < 12) {
                renderer.setFlag(0);
            }

            drawObjects();
            if (menuOffset != 1 && !attackLocked2) {
                drawPlayer();
            }

            // Foreground spawns share the row layout, but are positioned at their y with 36 as the
            // fourth argument rather than subtracting the height. Negative types are not filtered
            // out here.
            if (loader.foregroundSpawns != null) {
                for (int i = 0; i < loader.foregroundSpawns.length; i++) {
                    loader.pendingCount = loader.foregroundSpawns[i][0];
                    loader.levelIndex = loader.foregroundSpawns[i][1];
                    loader.spawnIndex = loader.foregroundSpawns[i][2];
                    loader.tileIndex = loader.foregroundSpawns[i][3];
                    if (loader.levelIndex <= loader.game.cameraX + 320 && loader.levelIndex + loader.game.angleTable[loader.pendingCount] >= loader.game.cameraX
                            && loader.spawnIndex > loader.game.cameraY && loader.spawnIndex - loader.game.scaleTable[loader.pendingCount] < loader.game.cameraY + 240) {
                        if (loader.tileIndex != 0) {
                            loader.game.renderer.drawImageScaled(loader.game.tileImages[1][loader.pendingCount], loader.levelIndex, loader.spawnIndex, 36, loader.game.flipModes[loader.tileIndex], -loader.game.cameraX, -loader.game.cameraY);
                        } else {
                            loader.game.renderer.drawImage(loader.game.tileImages[1][loader.pendingCount], loader.levelIndex, loader.spawnIndex, 36, -loader.game.cameraX, -loader.game.cameraY);
                        }
                    }
                }
            }

            // Only one timer is shown. Challenge mode takes priority, then timed mode with
            // `timerMode` 1, then scene 24 with a fixed 3600-tick limit. For example, 3600 − 1200
            // elapsed gives a display value of 200.
            if (confirmFirst) {
                sortTemp = (this.hud.challengeTime - spawnX) / 12;
                drawClock();
                // Result stages 1 and 2 show their image at the screen centre; other stages show
                // none.
                if (hudState == 1) {
                    renderer.drawImage(guangImage, 160, 120, 33, 0, 0);
                } else if (hudState == 2) {
                    renderer.drawImage(guang1Image, 160, 120, 33, 0, 0);
                }
            } else if (hasItemC) {
                if (phase == 1) {
                    sortTemp = (bossId - spawnX) / 12;
                    drawClock();
                }
            } else if (score2 == 24) {
                sortTemp = (3600 - spawnX) / 12;
                drawClock();
            }

            if (floatingTexts != null) {
                // Particles are culled horizontally only, with a 40 px margin on the left. On
                // stage type 6 every particle uses scenery image 22 instead of its own image.
                for (int i = 0; i < 15; i++) {
                    if (floatingTexts[i].active == 1 && floatingTexts[i].x + 40 >= cameraX && floatingTexts[i].x <= cameraX + 320) {
                        if (loader.stageType == 6) {
                            renderer.drawImage(tileImages[1][22], floatingTexts[i].x, floatingTexts[i].y, 0, -cameraX, -cameraY);
                        } else {
                            renderer.drawImage(floatingImages[floatingTexts[i].imageIndex], floatingTexts[i].x, floatingTexts[i].y, 0, -cameraX, -cameraY);
                        }
                    }
                }
            }

            if (comboHits != 0) {
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i].active == 1) {
                        // Kind 7 is a large enemy. Frames 6 and up are single images from
                        // `extraFrameImages`, and lower frames are assembled from `largeFrames`
                        // parts.
                        if (enemies[i].kind == 7) {
                            if (enemies[i].x - 30 <= cameraX + 320 && enemies[i].x + 70 >= cameraX) {
                                if (enemies[i].frame >= 6) {
                                    renderer.drawImage(hudImages2[enemies[i].frame - 6], enemies[i].x + 7, enemies[i].y, 0, -cameraX, -cameraY);
                                } else {
                                    for (int part = 0; part < bodyFrames[enemies[i].frame].length; part++) {
                                        curTile = bodyFrames[enemies[i].frame][part][0];
                                        loadBox(spawnTable2, curTile);
                                        renderer.drawSpriteFrame(btnCancel, clipX, clipY, boxW, boxH,
                                                enemies[i].x + bodyFrames[enemies[i].frame][part][1],
                                                enemies[i].y + bodyFrames[enemies[i].frame][part][2], 0,
                                                animOrder2[bodyFrames[enemies[i].frame][part][3]], -cameraX, -cameraY);
                                    }
                                }
                            }
                        } else if (enemies[i].kind == 6) {
                            if (enemies[i].x - 20 <= cameraX + 320 && enemies[i].x + 44 >= cameraX) {
                                if (enemies[i].state < 100) {
                                    renderer.drawImage(itemImages[enemies[i].imageIndex], enemies[i].x, enemies[i].y, 0, -cameraX, -cameraY);
                                } else {
                                    fadeOut = enemies[i].state - 101;
                                    if (enemies[i].state >= 101 && fadeOut <= weaponOffsets[2].length - 1) {
                                        renderer.drawImage(itemImages[weaponOffsets[2][fadeOut][0] + 4],
                                                enemies[i].x + enemies[i].width / 2 + weaponOffsets[2][fadeOut][1],
                                                enemies[i].y + enemies[i].height / 2 + weaponOffsets[2][fadeOut][2], 0, -cameraX, -cameraY);
                                    }
                                }
                            }
                        } else if (enemies[i].kind == 4) {
                            if (enemies[i].x - 50 <= cameraX + 320 && enemies[i].x + 50 >= cameraX
                                    && enemies[i].state < 100) {
                                for (int part = 0; part < layerB[enemies[i].imageIndex].length; part++) {
                                    curTile = layerB[enemies[i].imageIndex][part][0];
                                    loadBox(cornerTiles, curTile);
                                    renderer.drawSpriteFrame(btnOk, clipX, clipY, boxW, boxH,
                                            enemies[i].x + layerB[enemies[i].imageIndex][part][1],
                                            enemies[i].y + layerB[enemies[i].imageIndex][part][2], 0,
                                            animOrder2[layerB[enemies[i].imageIndex][part][3]], -cameraX, -cameraY);
                                }
                            }
                        } else if (enemies[i].boundLeft - 10 <= cameraX + 320 && enemies[i].boundRight + 10 >= cameraX) {
                            if (enemies[i].state < 100) {
                                renderer.drawImageScaled(enemyImages[enemies[i].imageIndex], enemies[i].x, enemies[i].y, 0,
                                        animOrder1[enemies[i].frame], -cameraX, -cameraY);
                            } else {
                                switch (enemies[i].kind) {
                                    // Kind 0 plays `explosionFrames[1]` with image offsets shifted
                                    // by 9. For example, state 102 is step 1, which draws
                                    // `enemyImages[10]` at (−26, −26) from the enemy's centre.
                                    case 0:
                                        fadeOut = enemies[i].state - 101;
                                        if (enemies[i].state >= 101 && fadeOut <= weaponOffsets[1].length - 1) {
                                            renderer.drawImage(enemyImages[weaponOffsets[1][fadeOut][0] + 9],
                                                    enemies[i].x + enemies[i].width / 2 + weaponOffsets[1][fadeOut][1],
                                                    enemies[i].y + enemies[i].height / 2 + weaponOffsets[1][fadeOut][2], 0,
                                                    -cameraX, -cameraY);
                                        }
                                        break;
                                    case 1:
                                        drawEnemyOverlay(i);
                                        break;
                                    // Kind 2's defeat burst is placed around the player's
                                    // position, not the enemy's, using images offset by 16.
                                    case 2:
                                        fadeOut = enemies[i].state - 101;
                                        if (enemies[i].state >= 101 && fadeOut <= shadowFrames.length - 1) {
                                            for (int part = 0; part < shadowFrames[fadeOut].length; part++) {
                                                attackIndex = shadowFrames[fadeOut][part][0];
                                                renderer.drawImageScaled(enemyImages[attackIndex + 16],
                                                        player.posX + maxCombo / 2 + shadowFrames[fadeOut][part][1],
                                                        player.posY - hitStreak / 2 + shadowFrames[fadeOut][part][2], 0,
                                                        animOrder2[shadowFrames[fadeOut][part][3]], -cameraX, -cameraY);
                                            }
                                        }
                                        break;
                                    case 5:
                                        drawEnemyOverlay(i);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }

            // The standalone effect draws step `flags[48]` of row 6 at the effect origin plus (3,
            // 8), without mirroring. It is skipped once the step passes the end of the row.
            if (attackLocked && flags[48] <= animSequences[6].length - 1) {
                for (int i = 0; i < effectFrames[animSequences[6][flags[48]]].length; i++) {
                    loadBox(edgeTiles, effectFrames[animSequences[6][flags[48]]][i][0]);
                    renderer.drawSpriteFrame(btnPause, clipX, clipY, boxW, boxH,
                            effectOriginX + 3 + effectFrames[animSequences[6][flags[48]]][i][1],
                            effectOriginY + 8 + effectFrames[animSequences[6][flags[48]]][i][2], 0, 0, -cameraX, -cameraY);
                }
            }

            if (actors != null) {
                for (int i = 0; i <= actors.length - 1; i++) {
                    // Actor effect slots hold the x at 9, the y at 8, the current step at 10 (−1
                    // when idle) and the effect type at 11.
                    if (actors[i].effectSlots[10] >= 0) {
                        rebirthCount2 = actors[i].effectSlots[11];
                        rebirthBonus2 = actors[i].effectSlots[10];
                        for (int part = 0; part < effectFrames[animSequences[rebirthCount2][rebirthBonus2]].length; part++) {
                            loadBox(edgeTiles, effectFrames[animSequences[rebirthCount2][rebirthBonus2]][part][0]);
                            // Facing 1 places parts from half the type's width left of x.
                            // Otherwise parts are mirrored with transform 2 around half the width
                            // right of x. For example, type 0 (width 14) shifts by 7 px either
                            // way.
                            if (actors[i].facing == 1) {
                                renderer.drawSpriteFrame(btnPause, clipX, clipY, boxW, boxH,
                                        actors[i].effectSlots[9] - expNeeded[rebirthCount2] / 2
                                        + effectFrames[animSequences[rebirthCount2][rebirthBonus2]][part][1],
                                        actors[i].effectSlots[8] + effectFrames[animSequences[rebirthCount2][rebirthBonus2]][part][2], 0, 0, -cameraX,
                                        -cameraY);
                            } else {
                                renderer.drawSpriteFrame(btnPause, clipX, clipY, boxW, boxH,
                                        actors[i].effectSlots[9] + expNeeded[rebirthCount2] / 2
                                        - (boxW + effectFrames[animSequences[rebirthCount2][rebirthBonus2]][part][1]),
                                        actors[i].effectSlots[8] + effectFrames[animSequences[rebirthCount2][rebirthBonus2]][part][2], 0, 2, -cameraX,
                                        -cameraY);
                            }
                        }
                        // Advances one step per frame and returns to idle after the last one, e.g.
                        // a three-entry row plays steps 0, 1, 2, then becomes −1.
                        actors[i].effectSlots[10]++;
                        if (actors[i].effectSlots[10] > animSequences[rebirthCount2].length - 1) {
                            actors[i].effectSlots[10] = -1;
                        }
                    }
                }
            }

            // The foreground layer is left out in the scripted-scene state.
            if (stageNumber != 3) {
                drawForeground();
            }

            if (hud.numberPopups != null) {
                for (int i = 0; i < hud.numberPopups.length; i++) {
                    if (null != hud.numberPopups[i]) {
                        hud.popupValue = hud.numberPopups[i][0];
                        // The digit count follows the value: 999 draws 3 digits, 1000 draws 4, and
                        // 10000 or more draws 5.
                        if (hud.popupValue < 1000) {
                            hud.drawNumber(hud.popupValue, 3, hud.numberPopups[i][1], hud.numberPopups[i][2], i);
                        } else if (hud.popupValue < 10000) {
                            hud.drawNumber(hud.popupValue, 4, hud.numberPopups[i][1], hud.numberPopups[i][2], i);
                        } else {
                            hud.drawNumber(hud.popupValue, 5, hud.numberPopups[i][1], hud.numberPopups[i][2], i);
                        }
                    }
                }
            }
            hud.drawStatus();
            this.hud.drawExtras();

            // In state 13, `bannerText` is shown while `flags[7]` is positive, followed by the
            // boss status.
            if (stageNumber == 13) {
                if (flags[7] > 0) {
                    renderer.drawString(16777215, pendingMessage, 0, 100, 0);
                }
                drawBossStatus();
            }

            // scrolling ticker text
            if (hud.tickerState == 0 && hud.game.sceneId == 12) {
                // The ticker enters from x 320 and moves 4 px left per frame. After 156 frames the
                // offset exceeds 620, so it resets, clears `tickerActive` and sets `tickerState`
                // to 1, which stops it until that state is set back to 0.
                hud.game.renderer.drawString(16777215, hud.tickerText, 320 - hud.tickerOffset, 72, 0);
                hud.tickerOffset += 4;
                if (hud.tickerOffset > 620) {
                    hud.tickerOffset = 0;
                    hud.game.tickerActive = false;
                    hud.tickerState = 1;
                }
            }

            if (stageNumber == 3 && (shop.scene == 0 || shop.scene == 10) && shop.sceneVars[0] >= 100) {
                renderer.setFlag(0);
            }

            // letterbox bars slide in and out
            if (flags[51] == 1) {
                // The thickness moves one step per frame toward 4 while `flags[51]` is 1 and back
                // toward 0 otherwise. Each bar is 4 px per step, so both bars reach 16 px after
                // four frames.
                flags[22]++;
                if (flags[22] >= 4) {
                    flags[22] = 4;
                }
            } else if (flags[22] > 0) {
                flags[22]--;
            }
            if (flags[22] > 0) {
                renderer.fillRect(0, 0, 0, 320, 4 * flags[22]);
                renderer.fillRect(0, 0, 240 - (flags[22] << 2), 320, 4 * flags[22]);
            }

            // Controls are drawn always, except in the scripted-scene state, where they appear
            // only during scene 5.
            if (stageNumber == 3) {
                shop.render();
                if (shop.scene == 5) {
                    drawControls();
                }
            } else {
                drawControls();
            }

            // The message box and overlay are drawn every frame; the fade applies only when not
            // blocked.
            renderer.drawMessage(hudLabels, musicTrack, musicDelay);
            renderer.drawOverlay(achievementIndex);
            if (answerYes && !blocked) {
                renderer.fade(0);
            }

            // Draws eight vertical strips starting every 40 px, each `flags[25] * 2` wide. For
            // example, `flags[25]` 20 makes them 40 px wide, covering the whole screen.
            if (flags[50] == 1 && (hasMap || stageNumber == 3 || confirmFirst && hudState >= 4)) {
                for (int i = 0; i < 8; i++) {
                    renderer.fillRect(0, i * 40, 0, flags[25] << 1, 240);
                }
                // In scene 16, step 1 with variable 3 equal to 17 switches to layer 3. It blacks
                // out the top 103 px and bottom 28 px, shows `cutsceneImage` and a line of text at
                // the bottom. Any variable-3 value other than 16 instead centres a different line
                // on screen.
                if (stageNumber == 3 && shop.scene == 16) {
                    if (shop.sceneVars[0] == 1) {
                        if (shop.sceneVars[3] == 17) {
                            renderer.setLayer(3);
                            renderer.fillRect(0, 0, 0, 320, 103);
                            renderer.drawImage(panelImage, 35, 0, 0, 0, 0);
                            renderer.fillRect(0, 0, 212, 320, 28);
                            renderer.drawString(16777215, "0\u952e\u8df3\u8fc7", 160, 216, 17);
                        } else if (shop.sceneVars[3] != 16) {
                            renderer.drawString(12513006, "\u4e00\u591c\u8fc7\u540e", 160, 120, 33);
                        }
                    } else if (shop.sceneVars[0] == 2 && shop.sceneVars[3] == 16 && answerYes) {
                        renderer.fade(0);
                    }
                }
            }

            // Each counter widens one border by 20 px per unit (the right bar by 30 px per unit);
            // e.g. `counters[1]` 3 gives a 60 px strip across the top from x 20.
            if (confirmSave) {
                renderer.fillRect(0, 320 - counters[0] * 20, 20, counters[0] * 30, 220);
                renderer.fillRect(0, 20, 0, 300, counters[1] * 20);
                renderer.fillRect(0, 0, 0, counters[2] * 20, 220);
                renderer.fillRect(0, 0, 240 - counters[3] * 20, 320, counters[3] * 20);
            }
        }
    }
}
