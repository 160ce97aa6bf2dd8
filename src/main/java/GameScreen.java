/*
 * Runs the game's 320 by 240 full-screen canvas: a thread started in the constructor loops about
 * every 80 ms, driving background music, calling game.tick(), advancing the link panel's pages and
 * key handling, then repainting. paint stores the Graphics it receives in a field, and every
 * drawing helper here (text blocks, popups, talk panel, menus, list, link page) draws through that
 * field, so they are meant to be called from GameState while a paint is in progress. Key presses
 * are normalised and stored on GameState for the next tick to consume. The text helpers share
 * textY, pageStart, charsPerLine and lineCount, so paging depends on a prior drawTextBlock call.
 */
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends Canvas implements Runnable, Surface {
    
    /**
     * Shares the link page state (pageIndex, pageProgress, noticeX, images, icons) read by the run
     * loop, loadLinkPages, drawLinkPage and drawMenuLayout.
     */
    private LinkOpener linkPanel;
    
    /**
     * Read once in the constructor and returned by getCount.
     */
    private int platformId;
    
    int charWidth;
    
    int lineHeight;
    
    /**
     * Number of rows one list page shows; scrollListDown, scrollListUp and drawTextList all step
     * by it.
     */
    private int scrollStep = 6;
    
    private int lineCount;
    
    GameState game;
    
    GameMIDlet midlet;
    
    private Font font;
    
    boolean stopRequested;
    
    private long frameStartTime;
    
    private long frameEndTime;
    
    private int charsPerLine;
    
    /**
     * Character offset into the text being drawn; drawTextBlock advances it one row at a time.
     */
    private int textOffset;
    
    /**
     * Top y of the text block; drawScrollingText lowers it by 2 each frame to scroll upward, and
     * setTextY resets it.
     */
    private int textY;
    
    private int listOffset;
    
    private int listEnd;
    
    /**
     * Character offset where the current typewriter page begins; moved by whole pages in
     * nextTextPage and previousTextPage.
     */
    private int pageStart;
    
    private int textLength;
    
    private Graphics graphics;
    
    /**
     * Default 70-entry array, replaced wholesale by setGameFlags; index 45 is the popup animation
     * step, 41 the talk panel width step, 42 and 43 select the text entry.
     */
    private int[] gameFlags = new int[70];
    
    private Player player;
    
    private VolumeControl volumeControl;
    
    /**
     * Stored level, from 0 to 100 as used by VolumeControl; kept across player reloads so each new
     * player gets the same level.
     */
    private int volume = 100;
    
    /**
     * True only while the run loop has started the player; hideNotify and the run loop clear it
     * when they stop or mute.
     */
    private boolean musicPlaying = false;
    
    private String[] tipTexts = {
            "按住8键积攒能量，按9键使用武器技能。",
            "二段跳时按8键，使用震地攻击，可以破防，并时敌人浮空。",
            "借助伸出的枪杆上，可以跳跃到更高的地方。",
            "看准时机，可以将敌人扔出的飞刀反弹回去。",
            "使用连续攻击对敌首领造成高连击后，可以使敌首领眩晕。",
            "看准时机，将魔女发出的黄色猫头反弹回去，对魔女造成伤害。武器惩罚者会对魔女造成较大伤害。",
            "7键切换武器，9键使用武器技能。",
            "使用不同武器和招式的组合可以获得更高的连击,不同武器有不同的特性，第一把武器的防御较高，更高阶的技巧需要您在游戏中进一步探索"};
    
    /**
     * 游戏结局文本
     */
    private String endingText = "约翰！当你读到这封信时我已经离开了。我想告诉你，我希望一直守候在你的左右，正如以前那样。为此我一直努力。可是我发现我是如此懦弱，如此胆怯！甚至不敢去面对真实的世界。请原谅我的不辞而别，我想要变得更加强大，得到改变一切的力量，希望有一天我可以保护琳和你，并且和你一起到云的彼端。那是我们曾经约定的地方，一起看海。约翰！对不起！我想告诉你。我爱你！";
    
    /**
     * 游戏通关文本
     */
    private String winText = "《异世幻剑录》已通关，约翰历经艰难险阻终于救出了青梅竹马的爱丽丝，一切的付出终于得到了回报。感谢您支持示例工作室的游戏！爱丽丝和约翰两个人将如何演绎青梅竹马的爱情故事，在暗中蠢蠢欲动的梦魇会卷土重来吗？敬请期待《异世幻剑录2》！";
    
    /**
     * 游戏通关文本
     */
    private String loseText = "《异世幻剑录》已通关，约翰的奋勇，梦魇的败退，却也没能换回姐妹二人的再次团聚。通关后选择继续游戏，可以使用通关存档继续游戏，重新挑战魔女，挑战极限，完美结局，等你来制造！相信，一切的付出终将得到回报！";
    
    private String dreamText = "梦是一种在现实中实现不了和受压抑的愿望的满足。而人的内心存在着两种形态，一半是友善，关爱，热心代表着 光明，一半是嫉妒，害怕，憎恨代表着黑暗";
    
    private String[] introTexts = {"命运的车轮开始无情的滚动...", "虚幻和真实是相互交错的！", "3333", "444444"};
    
    /** Track numbers of the level music files, indexed by stage id - 1. */
    private byte[] musicTracks = {1, 2, 2, 4, 5, 6, 6};
    
    /**
     * 0 lets the run loop start or reload music; hideNotify sets 1 to keep music off until
     * showNotify sets it back to 0.
     */
    private int musicState = 0;
    
    /**
     * The game thread starts before the font is read, so run may tick while charWidth and
     * lineHeight are still 0.
     */
    public GameScreen(GameMIDlet midlet) {
        setFullScreenMode(true);
        this.midlet = midlet;
        game = new GameState(this);
        linkPanel = new LinkOpener(this);
        platformId = Platform.getPlatformId();
        Thread gameThread = new Thread(this);
        gameThread.start();
        font = game.hud.loadingScreen.font;
        // Width of one full-width character, used as the width of every character when wrapping
        // text; 16 is the fallback if the font reports 0.
        charWidth = font.charWidth('我');
        if(charWidth==0) {
        	charWidth=16;
		}
        // Two pixels of spacing are added between text rows.
        lineHeight = font.getHeight() + 2;
    }
    
    /**
     * Any failure while opening or preparing the resource is swallowed, which can leave player
     * null, and the run loop then tries loading again on later ticks.
     */
    private void loadMusic(String soundPath) {
        try {
            player = Manager.createPlayer(this.getClass().getResourceAsStream(soundPath), "audio/midi");
            player.realize();
            player.prefetch();
            // A loop count of -1 makes the MIDI repeat until stopped.
            player.setLoopCount(-1);
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            // Re-applies the stored volume to the new player's control.
            setVolume(volume);
        } catch (Exception e) {
        }
    }
    
    /**
     * Stores the level even when no player is loaded, so the next loadMusic applies it.
     */
    public final void setVolume(int level) {
        volume = level;
        if (volumeControl != null) volumeControl.setLevel(volume);
    }
    
    public final int getVolume() {
        return volume;
    }
    
    /**
     * stopMusic always leaves player null, so the check that follows always passes and a fresh
     * player is created.
     */
    public final void loadMenuMusic() {
        stopMusic();
        if (player == null) loadMusic("/0.mid");
    }
    
    public final void stopMusic() {
        if (player != null) {
            player.close();
            player = null;
            volumeControl = null;
        }
    }
    
    public final void loadStageMusic() {
        stopMusic();
        // The stage type is 1-based: for example stage type 3 reads musicTracks[2], which is 2,
        // and loads "/2.mid"; a stage type outside 1 to 7 falls outside the array.
        if (player == null) loadMusic("/" + musicTracks[game.stageTypes[game.currentLevel] - 1] + ".mid");
    }
    
    /**
     * Allows key input again and re-enables music loading; keyPressed ignores keys until
     * canvasShown is set.
     */
    public final void showNotify() {
        game.canvasShown = true;
        musicState = 0;
    }
    
    /**
     * Closing the player, rather than pausing it, means the run loop reloads the track from the
     * start once showNotify resets musicState.
     */
    public final void hideNotify() {
        game.onHide();
        try {
            if (musicPlaying) {
                musicPlaying = false;
                if (player != null) {
                    // Set before stopMusic so the run loop cannot reload music while the canvas is
                    // hidden.
                    musicState = 1;
                    stopMusic();
                }
            }
        } catch (Exception ex) {
        }
    }
    
    /**
     * Each pass handles music, ticks the game, updates the link panel for the current mode,
     * repaints synchronously, then sleeps so that a frame lasts at least 80 ms.
     */
    public final void run() {
        try {
            // The loop runs until stopRequested is set, which ends the thread.
            while (!stopRequested) {
                // Start of frame timing for the sleep at the end of the pass.
                frameStartTime = System.currentTimeMillis();
                try {
                    // A volume of 0 stops the player outright; leaving the music modes 3, 4, 5 and
                    // 13 only sets the level to 0 and keeps the player loaded.
                    if (musicPlaying) {
                        if (volume == 0) {
                            musicPlaying = false;
                            if (player != null) {
                                player.stop();
                                musicState = 0;
                            }
                        } else if (game.stageNumber != 3 && game.stageNumber != 13 && game.stageNumber != 4 && game.stageNumber != 5
                                && volumeControl != null) {
                            volumeControl.setLevel(0);
                            musicPlaying = false;
                            musicState = 0;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only the first call to load creates the player; the track starts on the
                // following pass, once player is no longer null.
                if (musicState == 0) {
                    try {
                        // Mode 4 plays the track loaded by loadMenuMusic, and modes 3, 5 and 13
                        // play the stage track loaded by loadStageMusic.
                        if (game.stageNumber == 13 || game.stageNumber == 4 || game.stageNumber == 5 || game.stageNumber == 3) {
                            if (player == null) {
                                if (game.stageNumber == 4) {
                                    loadMenuMusic();
                                } else {
                                    loadStageMusic();
                                }
                            } else if (!musicPlaying && volume > 0) {
                                if (volumeControl != null) volumeControl.setLevel(volume);
                                player.start();
                                musicPlaying = true;
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Game logic runs before the panel updates below, so a key stored by keyPressed is
                // seen by game.tick first.
                game.tick();
                // In mode 4 iconIndex alternates between 0 and 1 on each tick, which picks
                // which of the two panel icons drawMenuLayout draws.
                if (linkPanel.gameScreen.game.stageNumber == 4) {
                    linkPanel.iconIndex++;
                    if (linkPanel.iconIndex > 1) linkPanel.iconIndex = 0;
                    if (linkPanel.pageIndex > 0) linkPanel.pageIndex = 0;
                } else if (linkPanel.gameScreen.game.stageNumber == 45) {
                    // In exit mode with flags[1] equal to 6, the page is pinned to game.exitPage
                    // and auto-cycling stops.
                    if (linkPanel.gameScreen.game.flags[1] == 6 && linkPanel.gameScreen.game.exitMode) {
                        linkPanel.pageIndex = linkPanel.gameScreen.game.exitPage;
                    }
                    if (!linkPanel.gameScreen.game.exitMode) {
                        // Progress climbs by 2 per tick and wraps after passing 110: 0, 2, ... 112
                        // takes 56 ticks, about 4.5 seconds at 80 ms each, before the next page.
                        linkPanel.pageProgress += 2;
                        if (linkPanel.pageProgress > 110) {
                            linkPanel.pageProgress = 0;
                            linkPanel.pageIndex++;
                            if (linkPanel.pageIndex > 2) linkPanel.pageIndex = 0;
                        }
                        // The notice moves 4 pixels left per tick and restarts at the right edge,
                        // x 320, once its whole width (length times charWidth) is off the left
                        // side.
                        linkPanel.noticeX = linkPanel.noticeX - 4;
                        if (linkPanel.noticeX < -linkPanel.gameScreen.charWidth * linkPanel.noticeText.length()) linkPanel.noticeX = 320;
                    }
                    // This condition is true for every key except -6; -6 reaches the outer else
                    // and opens the current page's link, as do -5 and KEY_NUM5 (53) in the inner
                    // else.
                    if (linkPanel.gameScreen.game.pendingKey != -6 || linkPanel.gameScreen.game.pendingKey == -7) {
                        if (linkPanel.gameScreen.game.pendingKey != -5 && linkPanel.gameScreen.game.pendingKey != 53) {
                            // Outside exit mode this key loads stage 1; in exit mode it destroys
                            // the MIDlet instead.
                            if (linkPanel.gameScreen.game.pendingKey == -7) {
                                if (!linkPanel.gameScreen.game.exitMode) {
                                    linkPanel.gameScreen.game.loadStage(1);
                                } else {
                                    linkPanel.gameScreen.midlet.destroy();
                                }
                                linkPanel.pageProgress = 0;
                            } else if (linkPanel.gameScreen.game.pendingKey == 52 || linkPanel.gameScreen.game.pendingKey == -3 || linkPanel.gameScreen.game.pendingKey == -1) {
                                if (!linkPanel.gameScreen.game.exitMode) {
                                    linkPanel.pageIndex--;
                                }
                                if (linkPanel.pageIndex < 0) linkPanel.pageIndex = 2;
                                linkPanel.pageProgress = 0;
                            } else if (linkPanel.gameScreen.game.pendingKey == 54 || linkPanel.gameScreen.game.pendingKey == -4 || linkPanel.gameScreen.game.pendingKey == 48 || linkPanel.gameScreen.game.pendingKey == 55 || linkPanel.gameScreen.game.pendingKey == 56 || linkPanel.gameScreen.game.pendingKey == 57 || linkPanel.gameScreen.game.pendingKey == 42 || linkPanel.gameScreen.game.pendingKey == 35 || linkPanel.gameScreen.game.pendingKey == -2) {
                                if (!linkPanel.gameScreen.game.exitMode) {
                                    linkPanel.pageIndex++;
                                }
                                if (linkPanel.pageIndex > 2) linkPanel.pageIndex = 0;
                                linkPanel.pageProgress = 0;
                            } else if (linkPanel.gameScreen.game.pendingKey == 49) {
                                if (!linkPanel.gameScreen.game.exitMode) {
                                    linkPanel.pageIndex = 0;
                                }
                                linkPanel.pageProgress = 0;
                            } else if (linkPanel.gameScreen.game.pendingKey == 50) {
                                if (!linkPanel.gameScreen.game.exitMode) {
                                    linkPanel.pageIndex = 1;
                                }
                                linkPanel.pageProgress = 0;
                            } else if (linkPanel.gameScreen.game.pendingKey == 51) {
                                if (!linkPanel.gameScreen.game.exitMode) {
                                    linkPanel.pageIndex = 2;
                                }
                                linkPanel.pageProgress = 0;
                            }
                        } else {
                            linkPanel.openLink(linkPanel.pageIndex);
                            linkPanel.pageProgress = 0;
                        }
                    } else {
                        linkPanel.openLink(linkPanel.pageIndex);
                        linkPanel.pageProgress = 0;
                    }
                    // Clearing the key means each press is acted on only once, and a tick with no
                    // press falls into the branch that ignores key 0.
                    linkPanel.gameScreen.game.pendingKey = 0;
                } else if (linkPanel.gameScreen.game.stageNumber == 2 && (linkPanel.pageLines != null || linkPanel.noticeText != null || linkPanel.images != null || linkPanel.icons != null)) {
                    linkPanel.pageLines = null;
                    linkPanel.noticeText = null;
                    linkPanel.images = null;
                    linkPanel.icons = null;
                    System.gc();
                    Thread.yield();
                }
                // serviceRepaints blocks until paint has run, so the frame time measured next
                // includes drawing.
                repaint();
                serviceRepaints();
                frameEndTime = System.currentTimeMillis();
                // Example: a pass taking 30 ms sleeps 50 ms; a pass of 80 ms or more does not
                // sleep at all.
                if (frameEndTime - frameStartTime < 80) {
                    Thread.sleep(80 - (frameEndTime - frameStartTime));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Key codes not listed in the mapping below pass through unchanged.
     */
    public final void keyPressed(int keyCode) {
        int key = keyCode;
        // Presses before the first showNotify are dropped.
        if (!game.canvasShown) {
            return;
        }
        // letter keys of a QWERTY keyboard are mapped to the keypad keys
        if (key == 104) {
            key = KEY_NUM6;
        } else if (key == 102) {
            key = KEY_NUM4;
        } else if (key == 116) {
            key = KEY_NUM2;
        } else if (key == 98) {
            key = KEY_NUM8;
        } else if (key == 103) {
            key = KEY_NUM5;
        } else if (key == 121) {
            key = KEY_NUM3;
        } else if (key == 114) {
            key = KEY_NUM1;
        } else if (key == 109) {
            key = KEY_NUM0;
        } else if (key == 118) {
            key = KEY_NUM7;
        } else if (key == 110) {
            key = KEY_NUM9;
        } else if (key == 117) {
            key = KEY_STAR;
        } else if (key == 106) {
            key = KEY_POUND;
        }
        // In mode 13, pressing a different key while one is still held saves the earlier key as
        // secondKey, so two keys can act together; only the first such key is kept until
        // secondKeyHeld is cleared.
        if (game.stageNumber == 13 && !game.secondKeyHeld && game.keyHeld && key != game.pendingKey && !game.confirmOpen && game.pendingKey != 0) {
            game.secondKey = game.pendingKey;
            game.secondKeyHeld = true;
        }
        // Outside mode 13, or with a confirm box open, any saved second key is discarded.
        if (game.stageNumber != 13 || game.confirmOpen) {
            game.secondKey = 0;
            game.secondKeyHeld = false;
        }
        // The key is only stored here; game.tick and the run loop act on it during the next frame.
        game.pendingKey = key;
        game.keyHeld = true;
        game.anyKeyDown = true;
    }
    
    public final void keyReleased(int keyCode) {
        game.onKeyReleased(keyCode);
    }
    
    /**
     * gameFlags[42] selects the intro line and must be 0 to 3; the skip hint is anchored at its
     * bottom centre near the bottom edge.
     */
    public final void drawIntroText() {
        fillScreen(0);
        textY = 96;
        drawTextBlock(introTexts[gameFlags[42]], 9, 1, 3);
        graphics.setColor(16777215);
        graphics.drawString("0键跳过", 160, 235, 33);
    }
    
    /**
     * Mode 0 draws at most lines rows starting at pageStart, the typewriter page; any other mode
     * draws the whole text, centred in state 2 and otherwise shifted down 240 pixels for the
     * scrolling credits.
     */
    private void drawTextBlock(String text, int x, int mode, int lines) {
        // A null text draws nothing and leaves charsPerLine and lineCount as they were.
        if (text != null) {
            if (mode == 0) {
                graphics.setColor(13354438);
            } else {
                graphics.setColor(12513006);
            }
            // Row width in characters is the screen width minus both margins, divided by
            // charWidth: with x 12 and charWidth 16 that is (320 - 24) / 16 = 18.
            charsPerLine = (320 - (x << 1)) / charWidth;
            lineCount = lines;
            textLength = text.length();
            int line;
            // Only this mode records lineCount for paging; the other mode ignores the lines
            // argument for drawing.
            if (mode == 0) {
                textOffset = pageStart;
                for (line = 0; line < lineCount; line++) {
                    if (charsPerLine >= textLength - textOffset) {
                        graphics.drawSubstring(text, textOffset, textLength - textOffset, x, textY + line * lineHeight, 0);
                    } else {
                        graphics.drawSubstring(text, textOffset, charsPerLine, x, textY + line * lineHeight, 0);
                    }
                    textOffset += charsPerLine;
                    // Once the text is exhausted the loop index is pushed to lineCount so no empty
                    // rows follow.
                    if (textOffset >= textLength && line < lineCount) line = lineCount;
                }
                // Restored so a redraw of the same page starts from the same place.
                textOffset = pageStart;
            } else {
                textOffset = 0;
                // The bound allows one row more than the full rows; the loop ends early below once
                // all characters are drawn, for example 40 characters at 18 per row give rows 0, 1
                // and 2.
                for (line = 0; line <= text.length() / charsPerLine + 1; line++) {
                    if (game.stageNumber == 2) {
                        if (charsPerLine >= text.length() - textOffset) {
                            graphics.drawSubstring(text, textOffset, text.length() - textOffset, 160, textY + line * lineHeight, 17);
                        } else {
                            graphics.drawSubstring(text, textOffset, charsPerLine, 160, textY + line * lineHeight, 17);
                        }
                    } else if (charsPerLine >= text.length() - textOffset) {
                        graphics.drawSubstring(text, textOffset, text.length() - textOffset, x, 240 + textY + line * lineHeight, 0);
                    } else {
                        graphics.drawSubstring(text, textOffset, charsPerLine, x, 240 + textY + line * lineHeight, 0);
                    }
                    textOffset += charsPerLine;
                    if (textOffset >= text.length()) {
                        line = text.length() / charsPerLine + 2;
                    }
                }
            }
        }
    }
    
    /**
     * index must be a valid tipTexts index; tipScrollX lives on GameState, so the position carries
     * across frames.
     */
    public final void drawScrollingTip(int index, int y) {
        graphics.setColor(12357718);
        game.tipScrollX -= 3;
        // The tip enters at the right edge and moves left 3 pixels per frame; it restarts once
        // fully off the left side, for example after tipScrollX drops below -640 for a
        // 20-character tip at charWidth 16.
        if (game.tipScrollX < -320 - (tipTexts[index].length() * charWidth)) game.tipScrollX = 0;
        graphics.drawString(tipTexts[index], 320 + game.tipScrollX, 216, 0);
    }
    
    /**
     * Style 0 draws a 142-pixel-wide box at x 89; any other style spans the full width.
     */
    public final void drawConfirmBox(int style) {
        // gameFlags[45] is the open-animation step; the box grows 16 pixels in height per step and
        // shows its text only at step 3.
        if (game.confirmOpen) {
            if (style == 0) {
                // The box grows from the centre: with step 3 the outline starts at y 115 - 24 = 91
                // and is 9 + 48 + 1 = 58 pixels tall.
                drawRectOutline(0, 89, 115 - (gameFlags[45] << 3), 142, 9 + (gameFlags[45] << 4) + 1);
                fillRect(16766647, 90, 120 - (gameFlags[45] << 3) - 2, 141, 7 + (gameFlags[45] << 4));
                fillRect(15256953, 90, 120 - (gameFlags[45] << 3) - 2, 2, (gameFlags[45] << 4) + 4);
                fillRect(15256953, 228, 120 - (gameFlags[45] << 3) - 2, 2, (gameFlags[45] << 4) + 4);
            } else {
                drawRectOutline(0, 0, 115 - (gameFlags[45] << 3), 320, 9 + (gameFlags[45] << 4) + 1);
                fillRect(16766647, 1, 120 - (gameFlags[45] << 3) - 2, 319, 7 + (gameFlags[45] << 4));
                fillRect(15256953, 1, 120 - (gameFlags[45] << 3) - 2, 2, (gameFlags[45] << 4) + 4);
                fillRect(15256953, 318, 120 - (gameFlags[45] << 3) - 2, 2, (gameFlags[45] << 4) + 4);
            }
            if (gameFlags[45] == 3) {
                if (game.confirmType == 100) {
                    drawCenteredText(3540260, game.title, 9, 8);
                    drawCenteredText(3540260, Integer.toString(game.quantity), -15, 8);
                    // For confirm type 100, the same image is drawn below the quantity and again
                    // rotated 180 degrees (transform 3) above it.
                    drawImage(game.tiNumImages[4], 172, 124, 0, 0, 0);
                    drawImageTransformed(game.tiNumImages[4], 172, 96, 0, 3, 0, 0);
                } else {
                    drawCenteredText(3540260, game.title, 0, 13);
                }
                // Style 1 labels the soft keys 发送 and 取消; every other style draws 是 and 否 in the
                // centre, so the final else is never reached.
                if (style != 1) {
                    drawCenteredText(3540260, "是", 50, -14);
                    drawCenteredText(3540260, "否", -50, -14);
                } else if (style == 1) {
                    drawText(3540260, "发送", 5, 142, 36);
                    drawText(3540260, "取消", 315, 142, 40);
                } else {
                    drawText(3540260, "是", 5, 142, 36);
                    drawText(3540260, "否", 315, 142, 40);
                }
            }
            if (style == 0) {
                fillRect(15256953, 90, 115 - (gameFlags[45] << 3) + 1, 140, 2);
                fillRect(15256953, 90, 124 + (gameFlags[45] << 3) - 2, 140, 1);
            } else {
                fillRect(15256953, 1, 115 - (gameFlags[45] << 3) + 1, 318, 2);
                fillRect(15256953, 1, 124 + (gameFlags[45] << 3) - 2, 318, 1);
            }
        }
    }
    
    /**
     * items[0] is drawn centred as the first row; game.messageType gives the row count used for
     * the box height.
     */
    public final void drawMessageBox(String[] items, int top, int step) {
        // A blocking message is drawn even while a confirm box is open; a normal one is not.
        if (game.messageOpen && !game.confirmOpen || game.blockingMessage) {
            int rows = game.messageType;
            int growth = step;
            int y = top;
            // The popup height scales with gameFlags[45] times step over 6, so it expands from the
            // centre line as the animation advances.
            drawRectOutline(7351319, 72, 120 - y - 5 - (rows * (this.lineHeight + 2) + 8) * this.gameFlags[45] * growth / 12, 175, 3 + (rows * (this.lineHeight + 2) + 8) * this.gameFlags[45] * growth / 6);
            this.fillRect(16766647, 73, 120 - y - 4 - (rows * (this.lineHeight + 2) + 8) * this.gameFlags[45] * growth / 12, 173, 1 + (rows * (this.lineHeight + 2) + 8) * this.gameFlags[45] * growth / 6);
            this.drawRectOutline(16043145, 73, 120 - y - 4 - (rows * (this.lineHeight + 2) + 8) * this.gameFlags[45] * growth / 12, 173, 1 + (rows * (this.lineHeight + 2) + 8) * this.gameFlags[45] * growth / 6);
            if (this.game.blockingMessage) {
                if (this.gameFlags[45] >= 3) {
                    this.drawImageTransformed(this.game.jmImages[29], 72, 120 - y - 5 - (rows * (this.lineHeight + 2) + 8) * this.gameFlags[45] * growth / 12, 0, 2, 0, 0);
                    this.drawImageTransformed(this.game.jmImages[29], 216, 120 - y - 3 + (rows * (this.lineHeight + 2) + 8) * this.gameFlags[45] * growth / 12 - 27, 0, 5, 0, 0);
                }
            }
            // Normal messages show text from animation step 3, blocking messages only from step 6.
            if (this.gameFlags[45] >= 3 && !this.game.blockingMessage || this.gameFlags[45] >= 6) {
                for (int i = 0; i < items.length; i++) {
                    if (i == 0) {
                        this.drawText(3540260, items[i], 160, 120 - y - 5 - (rows * (this.lineHeight + 2) + 8) / 2 + 4, 17);
                    } else if (this.game.messageType >= 3) {
                        this.drawText(3540260, items[i], 80, 120 - y - 5 - (rows * (this.lineHeight + 2) + 8) / 2 + 4 + (this.lineHeight + 2) * i, 0);
                    } else {
                        this.drawText(3540260, items[i], 160, 120 - y - 5 - (rows * (this.lineHeight + 2) + 8) / 2 + 4 + (this.lineHeight + 2) * i, 17);
                    }
                }
                // The continue prompt takes the row after the last item.
                if (this.game.blockingMessage) {
                    this.drawText(3540260, "按0键继续", 160, 120 - y - 5 - (rows * (this.lineHeight + 2) + 8) / 2 + 4 + (this.lineHeight + 2) * items.length, 17);
                    this.drawImage(this.game.jmImages[24], 206, 120 - y - 5 - (rows * (this.lineHeight + 2) + 8) * this.gameFlags[45] * growth / 12 - 16, 0, 0, 0);
                }
            }
        }
    }
    
    /**
     * gameFlags[41] drives the width of the bottom panel: at 6 it spans 6 * 320 / 6 = 320 pixels,
     * the full screen, and text appears only then.
     */
    public final void drawTalkPanel(int i) {
        // textY is fixed at 198 so the text sits inside the bottom panel.
        int row;
        textY = row = 198;
        // The panel is centred on x 160: with gameFlags[41] 3 it is 160 pixels wide starting at x
        // 80.
        fillRect(8939101, 160 - gameFlags[41] * 320 / 12, 190, gameFlags[41] * 320 / 6, 50);
        // The corner images appear only after step 2, once the panel is wide enough.
        if (gameFlags[41] > 2) {
            drawImage(game.jmImages[26], 186 - gameFlags[41] * 320 / 12, 190, 0, 0, 0);
            drawImageTransformed(game.jmImages[26], 134 + gameFlags[41] * 320 / 12, 190, 24, 2, 0, 0);
            drawImage(game.jmImages[27], 186 - gameFlags[41] * 320 / 12, 235, 0, 0, 0);
            drawImage(game.jmImages[27], 134 + gameFlags[41] * 320 / 12, 235, 24, 0, 0);
        }
        drawImage(game.jmImages[25], 160 - gameFlags[41] * 320 / 12, 190, 0, 0, 0);
        drawImageTransformed(game.jmImages[25], 134 + gameFlags[41] * 320 / 12, 190, 0, 2, 0, 0);
        game.hud.drawDialog(190);
        if (gameFlags[41] == 6) {
            // An out-of-range entry index wraps to 0 before it is used.
            if (null != game.menuItems && gameFlags[42] >= game.menuItems.length) {
                gameFlags[42] = 0;
            }
            if (null != game.menuItems && null != game.menuItems[gameFlags[42]] && null != game.menuItems[gameFlags[42]][gameFlags[43]]) {
                drawTextBlock(game.menuItems[gameFlags[42]][gameFlags[43]], 12, 0, 2);
            }
            // A small red downward triangle of four rows is drawn 37 pixels below the text top.
            graphics.setColor(255, 0, 0);
            for (row = 0; row < 4; row++) {
                graphics.drawLine(row + 160 - 3, 37 + textY + row, 163 - row, 37 + textY + row);
            }
        }
    }
    
    /**
     * Advances one page of text; past the end it moves to the next entry, and at the last entry it
     * stays there and sets flags[44] to 1.
     */
    public final void nextTextPage(int speed) {
        // The step is charsPerLine times lineCount from the last drawTextBlock call, for example
        // 18 times 2 = 36 characters; the argument is not used.
        pageStart += charsPerLine * lineCount;
        if (pageStart >= game.menuItems[gameFlags[42]][gameFlags[43]].length()) {
            pageStart = 0;
            game.flags[43]++;
            if (game.flags[43] >= game.menuItems[gameFlags[42]].length) {
                game.flags[43] = game.menuItems[gameFlags[42]].length - 1;
                game.flags[44] = 1;
            }
        }
    }
    
    /**
     * Moving back past the start of an entry goes to the previous entry's first page, not its
     * last.
     */
    public final void previousTextPage(int index) {
        pageStart -= charsPerLine * lineCount;
        if (pageStart < 0) {
            pageStart = 0;
            game.flags[43]--;
            if (game.flags[43] < 0) {
                game.flags[43] = 0;
            }
        }
    }
    
    /**
     * Storing the Graphics here is what lets the helper methods draw; they use this field rather
     * than a parameter.
     */
    public final void paint(Graphics graphics) {
        this.graphics = graphics;
        this.graphics.setFont(font);
        if (game.stageNumber == 13) {
            game.paintBattle();
        } else if (game.stageNumber == 888) {
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, 320, 240);
            this.graphics.setColor(16711680);
            this.graphics.drawString("按5键继续游戏", 160, 120, 33);
        } else {
            game.render(this.graphics);
        }
    }
    
    /**
     * Null images are skipped; dx and dy are extra offsets added to the position.
     */
    public final void drawImage(Image image, int x, int y, int anchor, int dx, int dy) {
        if (image != null) {
            graphics.drawImage(image, x + dx, y + dy, anchor);
        }
    }
    
    /**
     * transform takes the Sprite transform constants accepted by Graphics.drawRegion, applied to
     * the whole image.
     */
    public final void drawImageTransformed(Image image, int x, int y, int anchor, int transform, int dx, int dy) {
        if (image != null) {
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x + dx, y + dy, anchor);
        }
    }
    
    /**
     * Draws the srcW by srcH clip from (srcX, srcY), always anchored at its top-left corner.
     */
    public final void drawSpriteFrame(Image image, int srcX, int srcY, int srcW, int srcH, int x, int y, int flip, int transform, int dx, int dy) {
        if (image != null) {
            graphics.drawRegion(image, srcX, srcY, srcW, srcH, transform, x + dx, y + dy, 0);
        }
    }
    
    /**
     * Returns early when no paint has happened yet, since graphics is set only in paint.
     */
    public final void drawSplashScreen() {
        if (graphics == null) {
            return;
        }
        fillScreen(16777215);
        // gameFlags[0] below 10 shows the first splash image centred on the screen; from 10 on,
        // the second one is drawn on black.
        if (gameFlags[0] < 10) {
            fillScreen(16749056);
            drawImage(game.backgroundImage, 160, 120, 3, 0, 0);
        } else {
            fillScreen(0);
            drawImage(game.backgroundImage2, 160, 154, 33, 0, 0);
        }
    }

    /**
     * Used to place the start of scrolling or paged text before drawTextBlock runs.
     */
    public final void setTextY(int y) {
        textY = y;
    }
    
    /**
     * Assembles a frame from parts: fmAction[selectedItem][gameFlags[32]] picks a frame, each
     * fmData row of that frame is [clip, dx, dy, transform index], and fmClick[clip] gives [sheet,
     * x, y, w, h].
     */
    public final void drawMenuLayout() {
        fillScreen(0);
        // Writes the current clip into game's fmSheetIndex, clipX, clipY, boxW and boxH as it
        // goes, so those fields hold the last part's values afterwards.
        for (int i = 0; i < game.fmData[game.fmAction[game.selectedItem][gameFlags[32]]].length; i++) {
            game.fmSheetIndex = game.fmClick[game.fmData[game.fmAction[game.selectedItem][gameFlags[32]]][i][0]][0];
            game.clipX = game.fmClick[game.fmData[game.fmAction[game.selectedItem][gameFlags[32]]][i][0]][1];
            game.clipY = game.fmClick[game.fmData[game.fmAction[game.selectedItem][gameFlags[32]]][i][0]][2];
            game.boxW = game.fmClick[game.fmData[game.fmAction[game.selectedItem][gameFlags[32]]][i][0]][3];
            game.boxH = game.fmClick[game.fmData[game.fmAction[game.selectedItem][gameFlags[32]]][i][0]][4];
            // Parts are placed relative to the screen centre (160, 120), with 35 added to y.
            drawSpriteFrame(game.fmImages[game.fmSheetIndex], game.clipX, game.clipY, game.boxW, game.boxH, 160 + game.fmData[game.fmAction[game.selectedItem][gameFlags[32]]][i][1], 120 + game.fmData[game.fmAction[game.selectedItem][gameFlags[32]]][i][2], 0, game.partTransforms[game.fmData[game.fmAction[game.selectedItem][gameFlags[32]]][i][3]], 0, 35);
        }
        // Item 1 also needs linkPanel.icons, which only loadLinkPages fills.
        if (game.selectedItem == 1) {
            if (gameFlags[1] == 2) {
                int anchor = 17;
                int x = 158;
                String label = "QQ游戏中心";
                int shadow = 3407872;
                int highlight = 16776420;
                // outlined label: four shadow copies around the highlighted text
                graphics.setColor(shadow);
                this.graphics.drawString(label, x, 158, anchor);
                this.graphics.drawString(label, x + 4, 158, anchor);
                this.graphics.drawString(label, x + 2, 156, anchor);
                this.graphics.drawString(label, x + 2, 160, anchor);
                this.graphics.setColor(highlight);
                this.graphics.drawString(label, x + 2, 158, anchor);
            } else if (gameFlags[1] > 2) {
                drawImage(game.fmImages[gameFlags[1] + 4], 128, 158, 0, 0, 0);
            } else {
                drawImage(game.fmImages[gameFlags[1] + 5], 128, 158, 0, 0, 0);
            }
            // iconIndex is flipped between 0 and 1 each tick by the run loop while in mode 4, so
            // the icon alternates.
            drawImage(linkPanel.icons[linkPanel.iconIndex], 246, 222, 0, 0, 0);
        }
    }
    
    /**
     * Keeps the given array itself, so later writes by the caller are seen here.
     */
    public final void setGameFlags(int[] values) {
        gameFlags = values;
    }
    
    /**
     * Covers the whole 320 by 240 screen.
     */
    public final void fillScreen(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 320, 240);
    }
    
    public final void fillRect(int color, int x, int y, int w, int h) {
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }
    
    /**
     * Graphics.drawRect outlines w + 1 by h + 1 pixels.
     */
    private void drawRectOutline(int color, int x, int y, int w, int h) {
        graphics.setColor(color);
        graphics.drawRect(x, y, w, h);
    }
    
    /**
     * Levels are shown 1-based from gameFlags[1].
     */
    public final void drawStageTitle() {
        fillScreen(0);
        graphics.setColor(16777215);
        graphics.drawString("关卡" + (gameFlags[1] + 1), 160, 128, 33);
    }
    
    public final void drawMusicPrompt() {
        fillScreen(0);
        graphics.setColor(16777215);
        graphics.drawString("是否打开音乐", 160, 120, 33);
        graphics.drawString("是", 5, 236, 36);
        graphics.drawString("否", 315, 236, 40);
    }
    
    /**
     * Mode 3 scrolls the ending letter, mode 1 the win or lose text chosen by game.endingType, and
     * any other mode the dream text; textY should be set with setTextY before the first frame.
     */
    public final void drawScrollingText(int mode) {
        if (mode == 3) {
            drawTextBlock(endingText, 16, 1, 0);
        } else if (mode == 1) {
            if (game.endingType == 0) {
                drawTextBlock(winText, 16, 1, 0);
            } else {
                drawTextBlock(loseText, 16, 1, 0);
            }
        } else {
            drawTextBlock(dreamText, 16, 1, 0);
        }
        // Two pixels per frame at about 80 ms per frame.
        textY -= 2;
        if (mode == 3) {
            // Once the last row has scrolled off the top, each mode hands control back: mode 3
            // sets counters[0] to 2, mode 1 changes state with (1, 1), and other modes set
            // counters[0] to 0.
            if (textY < -137 - (endingText.length() / charsPerLine + 1) * lineHeight) {
                game.stageScript.counters[0] = 2;
            }
        } else if (mode == 1) {
            if (textY < -240 - (winText.length() / charsPerLine + 1) * lineHeight) {
                game.changeState(1, 1);
            }
        } else if (textY < -240 - (dreamText.length() / charsPerLine + 1) * lineHeight) {
            game.stageScript.counters[0] = 0;
        }
    }
    
    /**
     * Lists no longer than one page never scroll.
     */
    public final void scrollListDown(String[] items) {
        if (items.length <= scrollStep) return;
        // Stops before a step that would start past the end: with 14 items, offsets go 0, 6, 12
        // and stop there.
        if (listOffset + scrollStep >= items.length) return;
        listOffset += scrollStep;
    }
    
    /**
     * Clamps at 0, so scrolling up from the first page does nothing.
     */
    public final void scrollListUp() {
        listOffset -= scrollStep;
        if (listOffset < 0) listOffset = 0;
    }

    /**
     * Fills the page texts and notice each call but loads the 14 panel images only when the array
     * is null; the two icons are images 12 and 13.
     */
    public final void loadLinkPages() {
        try {
            linkPanel.pageLines = new String[][]{
            		{"刀魂2","角色动作格斗全新结合！","画面极度精美！剧情紧张精彩！","免费下载(不含通信费)"},
            		{"热血封神大战，尽在疯神榜","乾坤圈，风火轮，举世无双","手持火尖枪，众神之战显神威","免费下载(不含通信费)"},
            		{"三国猛将5-张飞传","乱军之中夺人首级！","持矛怒吼无可匹敌！","免费下载(不含通信费)"},
            };
            linkPanel.noticeText = "温馨提示：免费下载（不含通信费），游戏过程中会收取部分功能费，具体资费游戏中会提示确认！";
            if (linkPanel.images == null) {
                linkPanel.images = new Image[14];
                linkPanel.gameScreen.game.loader.loadImages(linkPanel.images, "/tuijian");
            }
            if (linkPanel.icons == null) {
                linkPanel.icons = new Image[2];
                for (int i = 0; i < linkPanel.icons.length; ++i) {
                    linkPanel.icons[i] = linkPanel.images[i + 12];
                }
            }

        } catch (Exception e) {
            System.out.println("加载错误：tuijian");
        }
        // The list offset is reset even if loading failed.
        listOffset = 0;
    }
    
    /**
     * Shows the scrollStep rows starting at listOffset, centred in mode 6 and otherwise
     * left-aligned at x 50.
     */
    public final void drawTextList(String[] items) {
        graphics.setColor(5902871);
        // listEnd is the last visible index, the smaller of listOffset + 5 and the last item: with
        // offset 12 and 14 items it is 13.
        if (listOffset + this.scrollStep > items.length - 1) {
            this.listEnd = items.length - 1;
        } else {
            this.listEnd = this.listOffset + this.scrollStep - 1;
        }
        for (int i = listOffset; i <= listEnd; i++) {
            if (game.stageNumber == 6) {
                graphics.drawString(items[i], 160, 60 + (i - listOffset) * (lineHeight + 2), 17);
            } else {
                graphics.drawString(items[i], 50, 60 + (i - listOffset) * (lineHeight + 2), 0);
            }
        }
        // Red marker triangles appear below the list when more items follow and above it when
        // listOffset is past 0.
        if (listEnd < items.length - 1) {
            graphics.setColor(255, 0, 0);
            for (int i = 0; i < 6; i++) {
                graphics.drawLine(i + 160 - 5, i + 209, 165 - i, i + 209);
            }
        }
        int i;
        if (listOffset > 0) {
            graphics.setColor(255, 0, 0);
            for (i = 5; i >= 0; i--) {
                graphics.drawLine(i + 160 - 5, 62 - i - 2, 165 - i, 62 - i - 2);
            }
        }
    }
    
    /**
     * The return hint is anchored at its bottom right corner.
     */
    public final void drawPauseScreen() {
        fillScreen(0);
        graphics.setColor(16777215);
        graphics.drawString("暂停", 160, 120, 33);
        graphics.drawString("返回", 320, 238, 40);
    }
    
    /**
     * The text's bottom centre is placed at (160 - dx, 128 - dy), so positive values move it left
     * and up.
     */
    private void drawCenteredText(int color, String text, int dx, int dy) {
        graphics.setColor(3540260);
        graphics.drawString(text, 160 - dx, 128 - dy, 33);
    }
    
    public final void drawText(int color, String text, int x, int y, int align) {
        graphics.setColor(color);
        graphics.drawString(text, x, y, align);
    }
    
    /**
     * Requires the panel images and pageLines loaded by loadLinkPages; the page dots sit 49 pixels
     * apart.
     */
    public final void drawLinkPage() {
        // Resets the clip to the full screen before clearing, so clipping left by earlier drawing
        // does not apply.
        Graphics g = this.graphics;
        g.setColor(0);
        g.setClip(0, 0, 320, 240);
        g.fillRect(0, 0, 320, 240);
        g.setColor(16777215);
        int width = linkPanel.images[linkPanel.pageIndex].getWidth();
        int height = linkPanel.images[linkPanel.pageIndex].getHeight();
        // The shift binds after the subtraction, so this is (320 - width) / 2 and centres the page
        // image.
        g.drawImage(linkPanel.images[linkPanel.pageIndex], 320 - width >> 1, 22, 0);
        for (int i = 0; i < linkPanel.pageLines[linkPanel.pageIndex].length; i++) {
            g.drawString(linkPanel.pageLines[linkPanel.pageIndex][i], 160, 22 + height + 8 + linkPanel.gameScreen.lineHeight * i - 8, 17);
        }
        g.drawString("免费下载", 0, 240 - linkPanel.gameScreen.lineHeight, 0);
        if (!linkPanel.gameScreen.game.exitMode) {
            g.drawString("返回", 320 - 2 * linkPanel.gameScreen.charWidth, 240 - linkPanel.gameScreen.lineHeight, 0);
        } else {
            g.drawString("退出", 320 - 2 * linkPanel.gameScreen.charWidth, 240 - linkPanel.gameScreen.lineHeight, 0);
        }
        if (!linkPanel.gameScreen.game.exitMode) {
            int x = 320 - linkPanel.images[11].getWidth() >> 1;
            // The two side images move 4 pixels inward only when pageProgress is a multiple of 8,
            // which makes them pulse.
            if (linkPanel.pageProgress % 8 == 0) {
                g.drawImage(linkPanel.images[9], 8, 199, 0);
                g.drawImage(linkPanel.images[10], 289, 199, 0);
            } else {
                g.drawImage(linkPanel.images[9], 4, 199, 0);
                g.drawImage(linkPanel.images[10], 293, 199, 0);
            }
            // Images 3 onward are page dots 49 pixels apart; images 6 onward mark the current
            // page's dot.
            for (int i = 0; i < linkPanel.pageCount; i++) {
                g.drawImage(linkPanel.images[i + 3], x + i * 49, 199, 0);
            }
            g.drawImage(linkPanel.images[linkPanel.pageIndex + 6], x + linkPanel.pageIndex * 49, 199, 0);
            g.setColor(14614564);
            // The progress bar fill is pageProgress pixels wide, up to 110, under its frame image
            // 11.
            g.fillRect(x, 228, linkPanel.pageProgress, 8);
            g.drawImage(linkPanel.images[11], x, 228, 0);
            g.setColor(14614564);
            g.drawString(linkPanel.noticeText, linkPanel.noticeX, 4, 0);
        }
    }

    /**
     * Opens the address in the app property GameCenterUrl and then destroys the MIDlet; the
     * argument is not used.
     */
    public final void openGameCenter(int align) {
        try {
            midlet.platformRequest(midlet.getAppProperty("GameCenterUrl"));
            midlet.destroy();
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Joins a fixed prefix with the Platform tags, separated by spaces.
     */
    public final String getTitle() {
        return " 58 075 Z600 " + Platform.getClientTag() + " " + Platform.getBuildTag() + " " + Platform.getDeviceTag() + " " + Platform.getRegionTag() + " " + Platform.getExtraTag();
    }
    
    /**
     * Delegates to linkPanel.platform with a second argument of 0.
     */
    public final String[] getLabels(int index) {
        return linkPanel.platform.getLines(index, 0);
    }
    
    public final String[] getOptions(int index) {
        return Platform.getTexts(index);
    }
    
    /**
     * Returns the platform id read in the constructor.
     */
    public final int getCount() {
        return platformId;
    }
}
