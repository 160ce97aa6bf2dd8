/**
 * Runs the in-game SMS purchase flow. startPurchase switches the game to stage 35 and loads the
 * type's layout, and dispatch builds and queues the message for smsType through SmsSender.
 * onSmsResult then takes the outcome, applies the bought effect to the shared GameState, shows a
 * caption and saves. state gates that last step: it must be 1 for a result to be handled, success
 * leaves it at 3 and failure at 2. Message parameters come from game.renderer, either by label
 * index or by a channel chosen from the type.
 */
public final class SmsSender2 implements SendListener {
    private GameState game;
    int step;
    public int smsType = 0;
    public int state = 0;
    public byte[] purchased = new byte[6];
    private SmsSender sender = null;
    private int channel = 1;
    private String[] sendParams;
    private String[] lastParams;
    private int smsIndex = 1;
    int count;
    int flag;
    int savedBk;

    public SmsSender2(GameState game) {
        this.game = game;

        try {
            // The sender is given this object. If creating it throws, the exception is dropped and
            // sender stays null.
            this.sender = new SmsSender(this);
            this.sender.setPrefix("kms://");
        } catch (Exception e) {
        }
    }

    /**
     * Types 0, 1 and 5 are one-time purchases guarded by purchased[0], [1] and [2]. Higher types
     * may always be bought again. The current stageNumber is kept in savedBk before switching to
     * state 35.
     */
    public final void startPurchase(int type) {
        // type > 1 is tested first, so every type from 2 up, 5 included, starts regardless of
        // purchased. Types 0 and 1 start only while purchased[0] or purchased[1] is 0, and
        // negative types do nothing.
        if (type > 1 || type == 0 && purchased[0] == 0 || type == 1 && purchased[1] == 0 || type == 5 && purchased[2] == 0) {
            savedBk = game.stageNumber;
            game.stageNumber = 35;
            state = 0;
            smsType = type;
            game.hud.loadSecondaryLayout(new StringBuffer().append("sms").append(type).append(".uid").toString());
            step = 0;
        }
    }

    private void sendMessage(int index, int option, String code) {
        // With a renderer count of 0, the message is built from label set index: element 1 is
        // passed first and element 0 begins the text. Example: smsType 2 with code "15" gives
        // labels[0] + title + " 15 03 Z600", because option + 1 is appended after "0".
        if (game.renderer.getCount() == 0) {
            smsIndex = index;
            sendParams = game.renderer.getLabels(smsIndex);
            sender.enqueue(
                    sendParams[1],
                    new StringBuffer()
                            .append(sendParams[0])
                            .append(game.renderer.getTitle())
                            .append(" ")
                            .append(code)
                            .append(" ")
                            .append("0")
                            .append(option + 1)
                            .append(" Z600")
                            .toString(),
                    null);
        } else {
            // Otherwise the option maps to a channel: 0 to 1, 1 and 4 to 2, 2 and 6 to 4, 3 to 3
            // and 5 to 5. Any other option keeps the last channel, which starts at 1.
            if (option == 0) {
                channel = 1;
            } else if (option == 1) {
                channel = 2;
            } else if (option == 2) {
                channel = 4;
            } else if (option == 3) {
                channel = 3;
            } else if (option == 4) {
                channel = 2;
            } else if (option == 5) {
                channel = 5;
            } else if (option == 6) {
                channel = 4;
            }

            // A missing channel entry or any other exception here is reported as a failed send
            // through onSmsResult(false), which acts only while state is 1.
            try {
                lastParams = game.renderer.getOptions(channel);
                sender.enqueue(lastParams[1], lastParams[0], null);
            } catch (Exception e) {
                onSmsResult(false);
            }
        }
    }

    public final void dispatch() {
        // Types 1, 4 and 5 use label set 1 and the others use label set 2. Each type passes itself
        // as the option along with its own code, and a type outside 0 to 6 sends nothing.
        switch (smsType) {
            case 0:
                sendMessage(2, smsType, "01");
                break;
            case 1:
                sendMessage(1, smsType, "10");
                break;
            case 2:
                sendMessage(2, smsType, "15");
                break;
            case 3:
                sendMessage(2, smsType, "06");
                break;
            case 4:
                sendMessage(1, smsType, "03");
                break;
            case 5:
                sendMessage(1, smsType, "06");
                break;
            case 6:
                sendMessage(2, smsType, "06");
        }
    }

    public final void onSmsResult(boolean success) {
        // Results are handled only while state is 1. Because handling moves state to 2 or 3, a
        // repeated result afterwards is ignored.
        if (state == 1) {
            if (success) {
                if (smsType == 0) {
                    purchased[0] = 1;
                } else if (smsType == 1) {
                    // Raises baseAtk and manaMax by 100 and adds the same amount to health and
                    // mana before clamping them.
                    game.baseAtk += 100;
                    game.manaMax += 100;
                    game.player.health += 100;
                    game.mana += 100;
                    game.clampHp();
                    game.clampMp();
                    game.waitingSms = false;
                } else if (smsType == 2) {
                    game.expPoints += 40000;
                    game.clampExperience();
                } else if (smsType == 5) {
                    purchased[2] = 1;
                    // Adds 10 to both item counts and caps each at 99, so 95 becomes 99.
                    game.itemCounts[0][1] += 10;
                    game.itemCounts[1][1] += 10;
                    if (game.itemCounts[0][1] >= 99) {
                        game.itemCounts[0][1] = 99;
                    }
                    if (game.itemCounts[1][1] >= 99) {
                        game.itemCounts[1][1] = 99;
                    }
                } else if (smsType == 3) {
                    game.goldCoins += 40000;
                    game.clampScore();
                } else if (smsType == 6) {
                    // evolveWeapon / 3 picks the weapon slot, so 5 gives slot 1. Both branches
                    // forge that slot once and, if its level is below 3, set the level to 4 and
                    // grades 3 to 5 to 1.
                    if (game.hud.evolveWeapon % 3 == 2) {
                        game.hud.selectedIndex = game.hud.evolveWeapon / 3;
                        game.hud.forge(1);
                        if (game.weaponLevels[game.hud.selectedIndex] < 3) {
                            game.weaponLevels[game.hud.selectedIndex] = 4;
                            game.equipGrades[game.hud.selectedIndex][3] = 1;
                            game.equipGrades[game.hud.selectedIndex][4] = 1;
                            game.equipGrades[game.hud.selectedIndex][5] = 1;
                        }
                    } else {
                        game.hud.selectedIndex = game.hud.evolveWeapon / 3;
                        game.hud.forge(1);
                        if (game.weaponLevels[game.hud.selectedIndex] < 3) {
                            game.weaponLevels[game.hud.selectedIndex] = 4;
                            game.equipGrades[game.hud.selectedIndex][3] = 1;
                            game.equipGrades[game.hud.selectedIndex][4] = 1;
                            game.equipGrades[game.hud.selectedIndex][5] = 1;
                        }
                    }
                } else if (smsType == 4) {
                    // Revives the player: health refills to baseAtk and mana to manaMax, the life
                    // and defeat flags reset, and the item counts rise by 20 and 10, each capped
                    // at 99.
                    game.player.health = game.baseAtk;
                    game.mana = game.manaMax;
                    game.isMoving = true;
                    game.flags[10] = 0;
                    game.player.state = 0;
                    game.defeatPending = false;
                    game.player.lifeState = 1;
                    game.itemCounts[0][1] += 20;
                    game.itemCounts[1][1] += 10;
                    if (game.itemCounts[0][1] >= 99) {
                        game.itemCounts[0][1] = 99;
                    }
                    if (game.itemCounts[1][1] >= 99) {
                        game.itemCounts[1][1] = 99;
                    }
                }

                // Marks the success as handled. Because it is set before the save, it also makes
                // the type-6 test below true.
                state = 3;
                // For type 6, slots whose index is 2 mod 3 clear their purchased flag at
                // evolveWeapon / 3 + 3. They also raise manaMax (max MP) to at least 180, then
                // clamp it to maxScore. Other slots only get a floor of 140.
                if (smsType == 6) {
                    if (game.hud.evolveWeapon % 3 == 2) {
                        // With evolveWeapon 5 this clears purchased[4], since 5 / 3 + 3 = 4.
                        purchased[game.hud.evolveWeapon / 3 + 3] = 0;
                        if (game.manaMax < 180) {
                            game.manaMax = 180;
                        }

                        if (game.manaMax > game.maxScore) {
                            game.manaMax = game.maxScore;
                        }
                    } else if (game.manaMax < 140) {
                        game.manaMax = 140;
                    }
                }

                game.hud.loadSecondaryLayout("smsstate.uid");
                // Types 0 and 5 get one caption and every other type gets another, both placed on
                // the textbox0 child of the layout just loaded.
                if (smsType != 5 && smsType != 0) {
                    game.hud
                            .overlayScreen
                            .findChild("textbox0")
                            .setCaption("\u77ed\u4fe1\u53d1\u9001\u6210\u529f\uff0c\u8bf7\u6ce8\u610f\u4fdd\u5b58\u6e38\u620f\u8fdb\u5ea6\uff0c\u8bf7\u7ee7\u7eed\u4eab\u53d7\u7cbe\u5f69\u6e38\u620f\uff01");
                } else {
                    game.hud
                            .overlayScreen
                            .findChild("textbox0")
                            .setCaption("\u77ed\u4fe1\u53d1\u9001\u6210\u529f\uff01\u8bf7\u6ce8\u610f\u4fdd\u5b58\u6e38\u620f\u8fdb\u5ea6\uff0c\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\u6b64\u529f\u80fd\u4e0d\u518d\u9700\u8981\u4ed8\u8d39\uff0c\u795d\u60a8\u6e38\u620f\u6109\u5feb\uff01");
                }

                try {
                    // state is already 3 here, so every type from 0 to 6 calls saveGame(1) and
                    // then saveSms; only a type outside that range goes straight to saveSms. A
                    // save exception is printed, and state stays 3.
                    if (smsType >= 0 && smsType <= 5 || smsType == 6 && state == 3) {
                        // returnLevel follows currentLevel only while currentLevel is below 2.
                        if (game.currentLevel < 2) {
                            game.returnLevel = game.currentLevel;
                        }

                        game.save.saveGame(1);
                        game.save.saveSms();
                    } else {
                        game.save.saveSms();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Failure moves state to 2 and changes nothing else in the game before showing its
                // caption.
                state = 2;
                game.hud.loadSecondaryLayout("smsstate.uid");
                game.hud.overlayScreen.findChild("textbox0").setCaption("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25\uff0c\u672a\u6536\u53d6\u60a8\u7684\u8d39\u7528\uff0c\u8bf7\u91cd\u65b0\u53d1\u9001\u3002");
            }
        }
    }
}
