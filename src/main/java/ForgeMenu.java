/*
 * Keeps all of its menu state in the shared GameState object. game.stageNumber picks the active
 * screen, game.flags holds slide positions, timers and the list cursor (flags[1]), and
 * game.pendingKey carries the raw key code. processInput turns that code into a menu key bit, runs
 * the handler for the current stage, and then forwards the bit to the loaded layout widget. The
 * layout's button presses come back through onValueSelected. Each update...Panel method writes
 * into the widgets of whichever layout loadLayout loaded last, so the layout for a stage must be
 * loaded before its panel is refreshed.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Drives the in-game menus as a state machine keyed on game.stageNumber: it maps raw key codes to menu
 * keys, loads the matching layout for each state, fills layout widgets from game data, and runs
 * the shops, forge, gem sockets, upgrade and challenge flows.
 */
public final class ForgeMenu implements TextListener {
    /**
     * Shared game state. It is read and written by every method here, and the game reads back the
     * public fields of this class through it.
     */
    GameState game;
    /**
     * Rows shown by the bag, sell and gem-pick lists. buildItemList rebuilds it, and fill and
     * handleListInput read its size and elements.
     */
    private Vector itemList;
    /**
     * Row into game.statTables and index of a weapon's small icon in wqNameImages, computed as
     * weapon * 3 + tier - 1. For example, weapon 1 at tier 2 gives 4, and its large icon is at 9 +
     * 4 = 13.
     */
    private int weaponIndex;
    /**
     * Weapon being forged in states 37 to 39. In the gem list (state 10) it holds the socketSkills
     * column being filled, which is the socket cursor plus one.
     */
    int selectedIndex;
    /**
     * Row of forgeMaterials and forgeAmounts, computed as weapon * 2 + tier - 1. Each weapon
     * therefore has two recipes, one for tier 1 to 2 and one for tier 2 to 3. For example, weapon
     * 2 at tier 2 uses row 5.
     */
    private int forgeRecipe;
    /**
     * Level the player was on before a challenge replaced game.currentLevel. It is saved in
     * handleListInput.
     */
    int previousLevel;
    /**
     * Menu key bit for the current input pass: 1 for codes -1/50, 2 for -2/56, 4 for -3/52, 8 for
     * -4/54, 16 for -5/53 and -6, and 64 for -7. On stage 35, code -6 gives 32 instead. A value of
     * 0 means there is nothing left to handle, and consumeKey resets it to 0.
     */
    private int key;
    /**
     * Index of the first list entry shown in the four-row window. The list code keeps the cursor
     * flags[1] between scrollOffset and scrollOffset + 3.
     */
    private int scrollOffset;
    /**
     * One past the last entry drawn, equal to min(list size, scrollOffset + 4). The sell screen
     * also reads it to refuse the quantity prompt when the list is empty.
     */
    private int listEnd;
    /**
     * Item id under the cursor. fill sets it only in the gem list (10) and in the sell list (31),
     * the two screens that act on it.
     */
    private int selectedItem;
    /**
     * Last valid cursor index for handleListInput. It is set from openChallenges, from the fixed
     * 11 achievements, or from the itemList size.
     */
    private int listLast;
    /**
     * Digit count of the value being drawn, used to place comboImage. digitCount writes it.
     */
    private int digits;
    /**
     * digitValue and digitRest are the running quotient and remainder while drawNumber and
     * drawFloatingNumbers extract digits from the highest position down.
     */
    private int digitValue;
    private int digitRest;
    /**
     * Working copies for hasHigherDigit. They are kept apart from digitValue and digitRest so the
     * check does not disturb the digit loop that calls it.
     */
    private int higherValue;
    private int higherRest;
    /**
     * Position of the leading drawn digit, counted from 1 for units. Each glyph's x offset is
     * measured from it, so the first drawn digit lands exactly at x.
     */
    private int firstDigit;
    /**
     * Result holder shared by pow10 and digitCount. Callers use the returned value at once, before
     * the next call overwrites it.
     */
    private int scratch;
    int effectValue;
    String[] helpLines = {"1\u30012\u30013\u952e\u8df3\u8dc3", "\u6309\u4e24\u6b21\u53ef\u4e8c\u6bb5\u8df3",
            "4\u30016\u952e\u5de6\u53f3\u79fb\u52a8", "5\u952e\u666e\u901a\u653b\u51fb",
            "7\u952e\u5207\u6362\u6b66\u5668", "8\u952e\u84c4\u6c14", "9\u952e\u4f7f\u7528\u6b66\u5668\u6280\u80fd",
            "0\u952e\u5c0f\u5730\u56fe"};
    String[] aboutLines = {"\u5f02\u4e16\u5e7b\u5251\u5f55", "\u53d1\u884c\u5546\uff1a\u793a\u4f8b\u53d1\u884c",
            "\u5f00\u53d1\u5546\uff1a\u793a\u4f8b\u5de5\u4f5c\u5ba4", "\u5ba2\u670d\u7535\u8bdd\uff1a", "000-00000000",
            "\u5ba2\u670dEMAIL\uff1a", "support@mail.example", "\u516c\u53f8\u7f51\u7ad9\uff1a",
            "http://www.publisher.example"};
    String[] areaNames = {"\u7fe1\u7fe0\u5723\u5730", "\u7cbe\u7075\u68ee\u6797", "\u6c34\u6676\u8c37",
            "\u626d\u66f2\u865a\u7a7a", "\u68a6\u5883\u4e4b\u90fd"};
    /**
     * Experience cost to socket a gem, indexed by item id minus 6, so it covers ids 6 to 17. For
     * example, item 7 costs 3000 and item 6 costs 400.
     */
    private int[] gemCosts = {400, 3000, 100, 2000, 200, 2500, 200, 2500, 300, 4000, 300, 4000};
    /**
     * Item names indexed by item id. The same id indexes itemPrices, game.daojuImages and the rows
     * of the description tables.
     */
    String[] itemNames = {"\u751f\u547d\u836f\u5242", "\u80fd\u91cf\u836f\u5242", "\u590d\u6d3b\u836f\u5242",
            "\u7ecf\u9a8c\u4e4b\u4e66", "\u751f\u547d\u7cbe\u534e", "\u80fd\u91cf\u7cbe\u534e", "\u8d2a\u5a6a\u77f3",
            "\u8d22\u5bcc\u77f3", "\u5e78\u8fd0\u77f3", "\u6fc0\u8fd0\u77f3", "\u653b\u51fb\u77f3",
            "\u731b\u653b\u77f3", "\u9632\u5fa1\u77f3", "\u94c1\u58c1\u77f3", "\u91cd\u51fb\u77f3",
            "\u95ea\u51fb\u77f3", "\u5fc5\u6740\u77f3", "\u8d85\u6740\u77f3", "\u7ea2\u77ff\u77f3",
            "\u84dd\u77ff\u77f3", "\u9ed1\u77ff\u77f3", "\u94c1\u952d", "\u70c8\u7130\u7ed3\u6676",
            "\u5c01\u5370\u4e4b\u4e66", "\u6b7b\u7075\u73e0", "\u7ea2\u6676\u77f3", "\u84dd\u6676\u77f3",
            "\u9ed1\u6676\u77f3", "\u9b54\u5316\u94a2\u952d", "\u661f\u5c18\u788e\u7247", "\u6bc1\u706d\u5370\u8bb0",
            "\u7075\u9b42\u77f3", "\u51c0\u5316\u6c34\u6676", "\u4fe1", "\u771f\u5b9e\u4e4b\u955c",
            "\u5669\u68a6\u7cbe\u534e", "\u7948\u7977\u4e4b\u4e66", "\u5fc3\u578b\u5760\u9970", "\u91d1\u5e01",
            "\u5b9d\u7bb1"};
    /**
     * Skill names indexed like weaponIndex (weapon * 3 + tier - 1), giving three tiers for each of
     * three weapons.
     */
    private String[] skillNames = {"\u65cb\u98ce\u65a9", "\u72c2\u98ce\u65a9", "\u5251\u5203\u98ce\u66b4", "\u5341\u5b57\u65a9",
            "\u7834\u73af\u65a9", "\u6bc1\u706d\u4e4b\u529b", "\u7a81\u8fdb\u65a9", "\u8ffd\u9b42\u65a9",
            "\u5730\u72f1\u4e71\u821e"};
    /**
     * Teleport destinations; the chosen level is stored minus one, so picking entry 0 sets
     * game.currentLevel to 3.
     */
    int[] teleportLevels = {4, 19, 22, 31, 40, 47};
    /**
     * An entry of 1 lets the player teleport to the matching teleportLevels entry. Entries of 0
     * are greyed by markClosedTeleports and refused with a tip in state 18.
     */
    int[] teleportOpen = {0, 0, 0, 0, 0, 0};
    private String[] challengeNames = {"\u751f\u5b58\u6311\u6218", "\u6781\u901f\u6311\u6218", "\u6311\u6218\u523d\u5b50\u624b",
            "\u8fde\u51fb\u6311\u6218", "\u9ad8\u7ea7\u751f\u5b58\u6311\u6218", "\u6311\u6218\u72fc\u4eba",
            "\u9ad8\u7ea7\u6781\u901f\u6311\u6218", "\u9ad8\u7ea7\u8fde\u51fb\u6311\u6218", "\u6311\u6218\u9b54\u5973",
            "\u6311\u6218\u4e09\u5934\u86c7", "\u6311\u6218\u77f3\u50cf\u9b3c", "\u5927\u8fde\u7eed\u6311\u6218"};
    /**
     * Captions for the challenge list. They are rebuilt whenever the challenge NPC's talk closes,
     * so newly finished entries get the done tag.
     */
    private String[] challengeLabels;
    /**
     * How many challenges the list shows: 4, 8 or 12, recomputed when the list is opened.
     * recordChallenge uses the same value to know which group of four to check.
     */
    private int openChallenges = 1;
    /**
     * 1 for each finished challenge. updateKillChallenge and onEnemyKilled set it, and
     * buildAchievementList counts it.
     */
    byte[] challengeDone = new byte[12];
    /**
     * Best result per challenge. Survival (type 0) keeps the most kills, and the other types keep
     * the smallest segmentCounter. A value of 0 means no result yet.
     */
    int[] challengeBest = new int[12];
    int challengeIndex;
    /**
     * Entry gold per challenge before division by game.priceDivisor. For example, entry 5 with
     * divisor 2 costs 500 gold, but addSpending still receives 1000.
     */
    private short[] challengeFees = {200, 300, 500, 300, 500, 1000, 700, 800, 1500, 2500, 1100, 1200};
    /**
     * Level played for each challenge. As with teleportLevels, the value minus one goes into
     * game.currentLevel.
     */
    private short[] challengeLevels = {75, 76, 10, 77, 78, 20, 79, 80, 32, 41, 51, 10};
    /**
     * Time limits selected by column 0 of challengeRules.
     */
    private int[] challengeTimes = {2160, 3600, 7200};
    // per challenge: time index, type, target, reward type, reward item, reward count
    private int[][] challengeRules = {{0, 0, -1, 1, 0, 4}, {0, 1, 30, 1, 1, 4}, {0, 3, 12, 4, 0, 1}, {0, 2, 200, 2, 0, 2},
            {1, 0, -1, 1, 0, 5}, {0, 3, 11, 4, 0, 2}, {1, 1, 100, 1, 1, 5}, {1, 2, 500, 1, 2, 1}, {0, 3, 17, 5, 0, 1},
            {0, 3, 15, 5, 0, 2}, {0, 3, 13, 3, 0, 1}, {2, 4, 13, 3, 0, 3}};
    byte[] checkpointLevels = {20, 32, 41, 51};
    int checkpointIndex;
    /**
     * Scratch counter for the finished-challenge entry in buildAchievementList.
     */
    private int completedCount;
    /**
     * challengeTimeLimit through rewardCount are copied from the chosen challengeRules row when a
     * challenge is entered in handleListInput.
     */
    int challengeTimeLimit;
    /**
     * 0 means survival, where the best result is most kills. 1 means killCount must reach
     * challengeTarget. 3 and 4 mean the enemy whose id equals challengeTarget must be killed, and
     * type 4 also sets spawnDelay on other kills.
     */
    int challengeType;
    int challengeTarget;
    int rewardType;
    int rewardItem;
    int rewardCount;
    /**
     * 0 while a challenge is running and 1 once its goal is met. onValueSelected sets 2 when the
     * purchase screen for smsType 4 is dismissed during a challenge.
     */
    int challengeFinished;
    /**
     * Kill tally compared by recordChallenge for survival challenges. It is reset to 0 when the
     * challenge list opens.
     */
    int challengeKills;
    /**
     * Set to 1 by forge. State 39 ignores confirm until it is 0 again.
     */
    int forgeAnimating;
    byte[][] itemGroups = {{6, 8, 10, 12, 14, 16}, {7, 9, 11, 13, 15, 17}, {22, 23, 24}, {29, 30, 31}};
    /**
     * Row 0 holds the progress captions (invested / needed) and row 1 the level captions for the
     * three upgradeable stats.
     */
    private String[][] upgradeLabels = {{"label27", "label28", "label29"}, {"label30", "label31", "label32"}};
    /**
     * Rows 0 to 3 belong to the forge recipe screen: material icon, material name, required count
     * and owned count. Rows 4 to 7 belong to the socket screen: gem icon, gem name, cursor image
     * and socket background.
     */
    private String[][] gemLabels = {{"label26", "label27", "label28"}, {"label30", "label31", "label32"},
            {"label38", "label39", "label40"}, {"label34", "label35", "label36"},
            {"label24", "label45", "label25", "label48", "label26", "label49"},
            {"label27", "label36", "label28", "label37", "label29", "label38"},
            {"label39", "label40", "label41", "label43", "label42", "label44"},
            {"label18", "label33", "label19", "label34", "label20", "label35"}};
    /**
     * Row 0: item-list icons. Row 1: challenge-list cursors. Row 2: the six shop price captions.
     */
    private String[][] iconLabels;
    /**
     * Row 0: item-list rows. Row 1: the six shop rows. Row 2: challenge rows. Row 3: achievement
     * rows.
     */
    private String[][] textLabels;
    /**
     * Row 0 holds the item-list cursor images and row 3 the achievement cursor images, four each
     * to match the window.
     */
    private String[][] cursorLabels;
    /**
     * Caption widgets for the six teleport destinations, in teleportLevels order.
     */
    private String[] teleportLabels;
    /**
     * Names indexed by speaker id from talkSpeakers or ptalkSpeakers. Ids 0 to 5 also have a head
     * image.
     */
    private String[] speakerNames;
    /**
     * Three material item ids per recipe row (see forgeRecipe), with forgeAmounts holding the
     * matching counts. For example, row 0 needs 15 of item 18, 10 of item 21 and 8 of item 22.
     */
    private byte[][] forgeMaterials;
    private byte[][] forgeAmounts;
    /**
     * Item ids for sale. Row 0 is used in state 29, row 1 in state 28 and row 2 in state 30, and
     * the layout's selectedIndex picks the column.
     */
    private byte[][] shopItems;
    /**
     * Base gold price by item id. Buying divides by game.priceDivisor, selling pays a fifth of the
     * base price, and a price of 0 marks an item that cannot be sold.
     */
    private int[] itemPrices;
    String questText;
    /**
     * Quest table read from /rwjx/0.txt by loadQuestText. It is dropped again when the status menu
     * closes.
     */
    private String[][] questTable;
    /**
     * Read from /rwjx/daoju.txt when needed. Column 0 of each row is the text shown for that item
     * id.
     */
    private String[][] itemDescriptions;
    private String[][] gemDescriptions;
    private String[][] challengeDescriptions;
    int mapMode;
    /**
     * Item id picked in a buy shop, or -1. Every button callback in states 28 to 31 resets it
     * before choosing again.
     */
    private int purchaseItem;
    /**
     * Volume from 0 to 100, changed in steps of 20 on the sound screen and pushed to the renderer
     * on each change.
     */
    int volume;
    /**
     * Stage to return to when a sub-screen closes. The shop, gem, forge, upgrade and evolve
     * screens record it on entry.
     */
    private int returnState;
    int[][] levelRequirements;
    int[][] levelLinks;
    public ScreenLoader ui;
    /**
     * Current layout. processInput and the list code skip it when it is null, and setting it to
     * null is how a menu is closed back to the field.
     */
    public Widget screen;
    public Widget loadingScreen;
    /**
     * Layout that receives the menu keys in state 26.
     */
    public Widget statusScreen;
    /**
     * Secondary layout for the purchase screen (state 35). It is loaded by loadSecondaryLayout and
     * receives keys there.
     */
    public Widget overlayScreen;
    /**
     * Socket screen held while the gem list (state 10) replaces it. It is restored as is, without
     * reloading gem.uid.
     */
    private Widget savedScreen;
    byte[] levelUnlocked;
    /**
     * Up to 12 slots of {value, x, y, -, style}; a null slot is free. Style 1 also draws
     * comboImage, style 2 or more uses numberImages[style - 2], and any other style uses the
     * larger strip numberImages[2].
     */
    short[][] numberEffects;
    /**
     * Five rising numbers stored as {active, x, y, image index or 100, value, age}.
     * addFloatingNumber fills them round-robin and drawFloatingNumbers ages them.
     */
    int[][] floatingNumbers;
    int floatingIndex;
    int mapOffsetX;
    int mapOffsetY;
    private String[] achievementLabels;
    String doneSuffix;
    private String doneTag;
    private String closeParen;
    String shopHint;
    private String evolveMaxText;
    int tickerOffset;
    private int speaker;
    /**
     * 0 when forge paid with materials. When smsType is 6 and this is 1, the result screen shows
     * the purchase note.
     */
    int forgeMode;
    int tickerDone;
    int mapArea;
    int targetMarkerBob;
    int playerMarkerBob;
    /**
     * Row of the next tier for the evolve preview, computed as weapon * 3 + current tier. For
     * example, weapon 0 at tier 1 gives 1, and evolveWeapon - 1 is its current row.
     */
    int evolveWeapon;
    private int forgeSource;
    private int lastSlot;
    /**
     * Socket under the cursor on the gem screen, from 0 to lastSlot.
     */
    private int cursorIndex;
    /**
     * leftPresses and rightPresses count consecutive presses on the upgrade screen. step is 10 *
     * (1 + presses / 5), so presses 1 to 4 move 10 points and presses 5 to 9 move 20.
     */
    int leftPresses;
    int rightPresses;
    private int step;

    /**
     * Builds the label and data tables and hands this object to ScreenLoader.getInstance as its
     * TextListener. It then sets a 320 by 240 screen, installs an ImageLookup bound to this
     * object, and loads the loading layout.
     */
    public ForgeMenu(GameState game) {
        String[] statusLabels = {"label57", "label58", "label59", "label60", "label61", "label62"};
        this.iconLabels = new String[][]{{"label24", "label25", "label26", "label27"}, {"label20", "label21", "label22", "label23"},
                {"label35", "label36", "label37", "label38", "label39", "label40"}};
        this.textLabels = new String[][]{{"label12", "label13", "label14", "label15"},
                {"label12", "label13", "label14", "label15", "label16", "label17"},
                {"label14", "label15", "label16", "label17"}, {"label21", "label22", "label23", "label24"}};
        this.cursorLabels = new String[][]{{"label28", "label29", "label30", "label31"}, {"label27"},
                {"label39", "label40", "label41", "label42", "label43", "label44"},
                {"label25", "label26", "label27", "label28"}};
        String[][] statLabels = {{"label28", "label34", "label40"}, {"label25", "label31", "label37"},
                {"label27", "label33", "label39"}, {"label26", "label32", "label38"}};
        this.teleportLabels = new String[]{"label5", "label6", "label12", "label7", "label8", "label9"};
        this.speakerNames = new String[]{"\u7231\u4e3d\u4e1d", "\u739b\u4e3d", "\u6c64\u59c6", "\u590f\u6d1b\u7279",
                "\u8389\u8389\u4e1d", "\u7ea6\u7ff0", "\u6770\u514b", "\u7433", "\u8587\u8587", "\u6bd4\u5c14",
                "\u523d\u5b50\u624b", "\u72fc\u4eba", "\u4e09\u5934\u86c7", "\u77f3\u50cf\u9b3c", "\u68a6\u9b47",
                "\u65c1\u767d"};
        this.forgeMaterials = new byte[][]{{18, 21, 22}, {25, 28, 29}, {19, 21, 23}, {26, 28, 30}, {20, 21, 24}, {27, 28, 31}};
        this.forgeAmounts = new byte[][]{{15, 10, 8}, {20, 20, 12}, {15, 10, 8}, {20, 20, 12}, {20, 20, 8}, {20, 20, 12}};
        this.shopItems = new byte[][]{{0, 1, 2, 3, 4, 5}, {22, 23, 24, 29, 30, 31}, {7, 9, 11, 13, 15, 17}};
        this.itemPrices = new int[]{100, 300, 4000, 1000, 500, 500, 500, 3000, 500, 2000, 500, 2000, 500, 2000, 500, 2000, 500,
                2000, 500, 500, 500, 500, 2500, 2500, 2500, 500, 500, 500, 500, 10000, 10000, 10000, 0, 0, 0, 0, 0, 0,
                0, 0, 0};
        this.purchaseItem = -1;
        // level to unlock, quest that must be reached
        this.levelRequirements = new int[][]{{3, 0}, {57, 0}, {4, 1}, {9, 2}, {10, 3}, {11, 9}, {15, 10}, {20, 12}, {23, 13}, {33, 13},
                {25, 16}, {34, 19}, {32, 16}, {42, 24}, {35, 25}, {41, 25}, {43, 27}, {50, 28}, {24, 29}};
        this.levelLinks = new int[][]{{10, 110, 91}, {20, 190}, {25, 230}, {32, 331, 310}, {41, 420, 401}, {51, 501}};
        this.screen = null;
        this.loadingScreen = null;
        this.statusScreen = null;
        this.overlayScreen = null;
        // 60 entries indexed by level number; updateUnlockedLevels clears the entries of levels
        // whose quest requirement is not met.
        this.levelUnlocked = new byte[60];
        this.doneSuffix = "\u5b8c\u6210)";
        this.doneTag = "\uff08\u5b8c\u6210\uff09";
        this.closeParen = ")";
        this.shopHint = "\u53f3\u952e\u5546\u57ce\u91cc\u9762\u6709\u4e0d\u5c11\u597d\u4e1c\u897f\u54e6";
        this.evolveMaxText = "\u8fdb\u5316\u5df2\u8fbe\u4e0a\u9650";
        this.game = game;
        // ScreenLoader receives this object, so layout callbacks such as onValueSelected come back
        // to this class.
        this.ui = ScreenLoader.getInstance(this);
        ScreenLoader.setScreenSize(320, 240);
        ScreenLoader.setImageLoader(new ImageLookup(this));
        if (this.loadingScreen == null) {
            this.loadingScreen = this.ui.loadScreen("/ui/loading.uid");
        }
        // Every level starts out unlocked until updateUnlockedLevels applies the quest
        // requirements.
        for (int i = 0; i < this.levelUnlocked.length; i++) {
            this.levelUnlocked[i] = 1;
        }
    }

    /**
     * Closes any tip first, because tips and confirm boxes share flags[45] and flags[46] as slide
     * position and timer. A type of 100 marks a quantity prompt, and processInput still lets
     * direction keys through while one is open.
     */
    public final void showConfirm(String text, int type, int option) {
        this.closeMessage();
        this.game.confirmOpen = true;
        this.game.title = text;
        this.game.confirmType = type;
        this.game.confirmTimer = 0;
    }

    /**
     * Runs once per frame. flags[45] is the slide position (0 to 6) and flags[46] the hold
     * or close timer. A non-blocking message opens to 3 and then starts closing; a blocking one
     * opens to 6 and holds there until a key sets flags[46].
     */
    public final void updateMessage() {
        if (this.game.messageOpen) {
            if (this.game.flags[46] == 0) {
                this.game.flags[45]++;
                // A non-blocking tip reaches position 3 on its third frame and then starts its
                // hold timer. A blocking one keeps sliding until position 6.
                if (this.game.flags[45] >= 3 && !this.game.blockingMessage || this.game.flags[45] >= 6) {
                    if (this.game.blockingMessage) {
                        // Holds a blocking message fully open; flags[46] stays 0 until input
                        // moves it.
                        this.game.flags[45] = 6;
                    } else {
                        this.game.flags[46] = 1;
                    }
                }
            } else {
                // The slide back starts once the timer reaches 12, one step per frame.
                // processInput's confirm sets the timer to 18, so closing begins at once.
                this.game.flags[46]++;
                if (this.game.flags[46] >= 12) {
                    this.game.flags[45]--;
                    if (this.game.flags[45] == 0) {
                        this.game.flags[45] = 0;
                        this.game.flags[46] = 0;
                        this.game.messageOpen = false;
                        if (this.game.blockingMessage) {
                            // Releasing a blocking message also resets flags[13].
                            this.game.flags[13] = 0;
                        }
                        this.game.blockingMessage = false;
                    }
                }
            }
        }
        // A confirm box reuses the slide position but stops at 3 and never times out. Only
        // closeConfirm takes it down.
        if (this.game.confirmOpen && this.game.flags[45] < 3) {
            this.game.flags[45]++;
        }
    }

    /**
     * Hides a tip at once, without the slide-out. Unlike the timed close in updateMessage, it
     * leaves blockingMessage and flags[13] untouched.
     */
    public final void closeMessage() {
        if (this.game.messageOpen) {
            this.game.flags[45] = 0;
            this.game.flags[46] = 0;
            this.game.messageOpen = false;
        }
    }

    public final void closeConfirm() {
        if (this.game.confirmOpen) {
            this.game.flags[45] = 0;
            this.game.flags[46] = 0;
            this.game.confirmOpen = false;
        }
    }

    /**
     * Types 0 to 2 keep their value, with lift 0 and growth 2. Any type of 3 or more becomes type
     * 4, blocking, with lift 32 and growth 1. In stage 13 the pending key and hold flag are
     * cleared first.
     */
    public final void showMessage(int type) {
        this.game.messageOpen = true;
        if (this.game.stageNumber == 13) {
            this.game.keyHeld = false;
            this.game.pendingKey = 0;
        }
        this.game.messageType = type;
        if (type >= 3) {
            this.game.messageType = 4;
            this.game.blockingMessage = true;
            this.game.messageLift = 32;
            this.game.messageGrowth = 1;
            return;
        }
        this.game.messageLift = 0;
        this.game.messageGrowth = 2;
    }

    /**
     * Slides the dialog box in or out, using flags[41] as the position (0 to 6). When it is
     * fully closed, this runs whichever follow-up action the talk queued.
     */
    public final void updateDialog() {
        if (this.game.menuLocked) {
            // A flags[44] value of 0 means the dialog is open or opening. Any positive value makes
            // it slide shut one step per frame.
            if (this.game.flags[44] == 0) {
                this.game.flags[41]++;
                if (this.game.flags[41] > 6) {
                    this.game.flags[41] = 6;
                }
            }
            if (this.game.flags[44] > 0) {
                this.game.flags[41]--;
                if (this.game.flags[41] <= 0) {
                    this.game.flags[41] = 0;
                    // flags[43] is the line within the talk that drawDialog reads. Resetting it
                    // makes the next talk start at its first line.
                    this.game.flags[43] = 0;
                    this.game.flags[44] = 0;
                    this.game.menuLocked = false;
                    // talkFollowUp chooses a one-shot action: 1 opens the upgrade screen and
                    // refreshes the quest text, 2 shows a hint tip, 4 opens the trade layout
                    // (state 32), and 5 opens the gem NPC layout (state 21). It is cleared
                    // afterwards so the action runs once.
                    if (this.game.talkFollowUp > 0) {
                        if (this.game.talkFollowUp == 1) {
                            this.openWeaponMenu();
                            this.loadQuestText();
                        } else if (this.game.talkFollowUp == 2) {
                            this.showTip("0\u952e\u67e5\u770b\u5730\u56fe", 1);
                        } else if (this.game.talkFollowUp == 4) {
                            this.game.stageNumber = 32;
                            this.loadLayout("buysell2.uid");
                        } else if (this.game.talkFollowUp == 5) {
                            this.game.stageNumber = 21;
                            this.loadLayout("gemnpc.uid");
                        }
                        this.game.talkFollowUp = 0;
                    }
                    // sound.count becomes 1 in navigateByState when the escort talk is queued.
                    // Here it raises the escort prompt and sets jumpBoost, which handleConfirm
                    // acts on, and count moves to 2 so the prompt is not raised again.
                    if (this.game.sound.count == 1) {
                        this.closeMessage();
                        this.game.escortHint = false;
                        this.showConfirm("\u62a4\u9001\u7433\u56de\u5bb6\uff1f", 0, 0);
                        this.game.jumpBoost = true;
                        this.game.sound.count = 2;
                        return;
                    }
                    // A queued story step takes precedence over opening any NPC screen.
                    if (this.game.pendingStory) {
                        this.game.pendingStory = false;
                        this.game.stageScript.enterStage(15);
                        return;
                    }
                    // The second test adds nothing, so this covers any npcId of 0 or more
                    // when the talk came from an NPC.
                    if (this.game.menuIndex == 0 && (this.game.npcId >= 0 || this.game.npcId >= 4)) {
                        // npcId 4 opens trade, 6 the gem NPC, 7 the challenge list, and 0 or 5 the
                        // generic NPC menu. Any other id closes the talk without opening anything.
                        if (this.game.npcId == 4) {
                            this.game.stageNumber = 32;
                            this.loadLayout("buysell2.uid");
                        } else if (this.game.npcId == 6) {
                            this.game.stageNumber = 21;
                            this.loadLayout("gemnpc.uid");
                        } else if (this.game.npcId != 0 && this.game.npcId != 5) {
                            if (this.game.npcId == 7) {
                                this.game.stageNumber = 19;
                                this.challengeKills = 0;
                                this.challengeLabels = null;
                                this.challengeLabels = new String[12];
                                for (int i = 0; i < 12; i++) {
                                    if (this.challengeDone[i] == 1) {
                                        this.challengeLabels[i] = this.challengeNames[i] + this.doneTag;
                                    } else {
                                        this.challengeLabels[i] = this.challengeNames[i] + "\uff08\u672a\u5b8c\u6210\uff09";
                                    }
                                }
                                this.loadLayout("tiaozhan.uid");
                                // challenges open in groups of four
                                this.openChallenges = 12;
                                for (int i = 0; i < 4; i++) {
                                    if (this.challengeDone[i] == 0) {
                                        this.openChallenges = 4;
                                    }
                                }
                                // For example, with challenges 0 to 3 done and challenge 5
                                // unfinished the count becomes 8. All 12 show only when challenges
                                // 0 to 7 are done.
                                if (this.openChallenges == 12) {
                                    for (int i = 4; i < 8; i++) {
                                        if (this.challengeDone[i] == 0) {
                                            this.openChallenges = 8;
                                        }
                                    }
                                }
                                // The descriptions are read once and kept for later visits.
                                if (this.challengeDescriptions == null) {
                                    this.challengeDescriptions = ShortArrayReader.readStringTable("/rwjx/tiao.txt");
                                }
                            }
                        } else {
                            this.game.openNpcMenu();
                        }
                        this.game.keyHeld = false;
                    }
                }
            }
        }
    }

    /**
     * Replaces the HUD lines with the single text and raises it as a non-blocking type-1 tip.
     */
    public final void showTip(String text, int option) {
        this.game.hudLabels = null;
        this.game.hudLabels = new String[1];
        this.game.hudLabels[0] = text;
        this.showMessage(1);
    }

    /**
     * Derives levelUnlocked from scratch. Every level starts unlocked, and each levelRequirements
     * row locks its level while column 1 of the required story row is below 2. For example, row
     * {9, 2} keeps level 9 locked until storyRows[2][1] reaches 2.
     */
    public final void updateUnlockedLevels() {
        for (int i = 0; i < this.levelUnlocked.length; i++) {
            this.levelUnlocked[i] = 1;
        }
        for (int i = 0; i < this.levelRequirements.length; i++) {
            if (this.game.story.storyRows[this.levelRequirements[i][1]][1] < 2) {
                this.levelUnlocked[this.levelRequirements[i][0]] = 0;
            }
        }
    }

    /**
     * Draws the box at x = 160 - flags[41] * 320 / 12, so position 6 puts it at x 0 and position 0
     * at x 160. While closing it is no longer drawn below position 3. menuIndex 0 uses
     * ptalkSpeakers and any other value uses talkSpeakers, with flags[42] as the talk row and
     * flags[43] as the line.
     */
    public final void drawDialog(int frame) {
        if (this.game.flags[41] >= 3 && this.game.flags[44] != 0 || this.game.flags[44] == 0) {
            this.game.renderer.drawImage(this.game.jmImages[28], 160 - this.game.flags[41] * 320 / 12, 170, 0, 0, 0);
            if (this.game.menuIndex != 0) {
                if (null != this.game.talkSpeakers && null != this.game.talkSpeakers[this.game.flags[42]]) {
                    this.speaker = this.game.talkSpeakers[this.game.flags[42]][this.game.flags[43]];
                    this.game.renderer.drawText(16777215, this.speakerNames[this.speaker], 160 - this.game.flags[41] * 320 / 12 + 8, 174, 0);
                    // Only speakers 0 to 5 have a portrait, drawn at the right edge.
                    if (this.speaker <= 5) {
                        this.game.renderer.drawImage(this.game.headImages[this.speaker], 320, 190, 40, 0, 0);
                        return;
                    }
                }
            } else if (null != this.game.ptalkSpeakers && null != this.game.ptalkSpeakers[this.game.flags[42]]) {
                this.speaker = this.game.ptalkSpeakers[this.game.flags[42]][this.game.flags[43]];
                this.game.renderer.drawText(16777215, this.speakerNames[this.speaker], 160 - this.game.flags[41] * 320 / 12 + 8, 174, 0);
                if (this.speaker <= 5) {
                    this.game.renderer.drawImage(this.game.headImages[this.speaker], 320, 190, 40, 0, 0);
                }
            }
        }
    }

    /**
     * Returns 10^(power - 1), the place value of a digit position counted from 1 for units.
     * pow10(1) is 1 and pow10(3) is 100, and a power of 0 or less also returns 1.
     */
    private int pow10(int power) {
        this.scratch = 1;
        if (power != 1) {
            for (int i = 0; i < power - 1; i++) {
                this.scratch *= 10;
            }
        }
        return this.scratch;
    }

    // true if any digit above position low is non-zero
    private boolean hasHigherDigit(int value, int low, int high) {
        this.higherValue = value;
        this.higherRest = value;
        // Checks positions high down to low + 1. For example, hasHigherDigit(305, 2, 3) finds 3 at
        // position 3 and returns true, so the zero in the middle is drawn.
        for (int i = high; i > low; i--) {
            this.higherValue /= this.pow10(i);
            this.higherRest %= this.pow10(i);
            if (this.higherValue > 0) {
                return true;
            }
            this.higherValue = this.higherRest;
        }
        return false;
    }

    /**
     * Counts the decimal digits of a positive value, so 305 gives 3. Zero or a negative value
     * gives 0.
     */
    private int digitCount(int value) {
        this.scratch = 0;
        while (value > 0) {
            value /= 10;
            this.scratch++;
        }
        return this.scratch;
    }

    /**
     * Draws value digit by digit from position length down to the units. Leading zeros are skipped
     * and inner zeros are kept, so 305 with length 4 draws three glyphs starting at x. Glyphs are
     * placed in world space and shifted by the camera.
     */
    public final void drawNumber(int value, int length, int x, int y, int effectSlot) {
        this.digitValue = value;
        this.digitRest = value;
        this.firstDigit = 0;
        if (this.numberEffects[effectSlot][4] == 1) {
            this.digits = this.digitCount(value);
            if (this.digits != 1) {
                // comboImage is placed at x - 42 + 8 * digits, y - 17. For example, three digits
                // put it at x - 18, and a single digit draws no combo image.
                this.game.renderer.drawImage(this.game.comboImage, x - 42 + 16 * this.digits / 2, y - 27 + 10, 0, -this.game.cameraX, -this.game.cameraY);
            }
        }
        for (int i = length; i > 0; i--) {
            this.digitValue /= this.pow10(i);
            this.digitRest %= this.pow10(i);
            // A zero is drawn only when a higher digit is non-zero. Position 1 always takes the
            // else branch, so a value of 0 still shows one glyph.
            if (this.digitValue <= 0 && i != 1) {
                if (this.hasHigherDigit(value, i, length)) {
                    if (this.numberEffects[effectSlot][4] >= 2) {
                        this.game.renderer.drawSpriteFrame(this.game.numberImages[this.numberEffects[effectSlot][4] - 2], this.digitValue * 9, 0, 9, 11, x + 10 * (this.firstDigit - i), y, 0, 0, -this.game.cameraX, -this.game.cameraY);
                    } else {
                        // The source x is digit * 16 in the wide strip and digit * 9 in the narrow
                        // ones, so each strip holds the digit glyphs side by side in digit order.
                        // Narrow glyphs are spaced 10 px apart and wide ones 17 px.
                        this.game.renderer.drawSpriteFrame(this.game.numberImages[2], this.digitValue << 4, 0, 16, 18, x + 17 * (this.firstDigit - i), y, 0, 0, -this.game.cameraX, -this.game.cameraY);
                    }
                }
            } else {
                if (this.firstDigit == 0) {
                    this.firstDigit = i;
                }
                if (this.numberEffects[effectSlot][4] >= 2) {
                    this.game.renderer.drawSpriteFrame(this.game.numberImages[this.numberEffects[effectSlot][4] - 2], this.digitValue * 9, 0, 9, 11, x + 10 * (this.firstDigit - i), y, 0, 0, -this.game.cameraX, -this.game.cameraY);
                } else {
                    this.game.renderer.drawSpriteFrame(this.game.numberImages[2], this.digitValue << 4, 0, 16, 18, x + 17 * (this.firstDigit - i), y, 0, 0, -this.game.cameraX, -this.game.cameraY);
                }
            }
            this.digitValue = this.digitRest;
        }
    }

    /**
     * Draws and ages the five slots. A column-3 value other than 100 is a direct numImages index.
     * For 100, numImages[20] is drawn as a label, followed 39 px to the right by the column-4
     * value as up to four 9 by 14 digits from numImages[21], using drawNumber's leading-zero rule.
     */
    public final void drawFloatingNumbers() {
        for (int i = 0; i < 5; i++) {
            if (this.floatingNumbers[i][0] == 1) {
                if (this.floatingNumbers[i][3] != 100) {
                    this.game.renderer.drawImage(this.game.numImages[this.floatingNumbers[i][3]], this.floatingNumbers[i][1], this.floatingNumbers[i][2], 0, -this.game.cameraX, -this.game.cameraY);
                } else {
                    this.game.renderer.drawImage(this.game.numImages[20], this.floatingNumbers[i][1], this.floatingNumbers[i][2], 0, -this.game.cameraX, -this.game.cameraY);
                    this.digits = this.digitCount(this.floatingNumbers[i][4]);
                    this.digitValue = this.floatingNumbers[i][4];
                    this.digitRest = this.digitValue;
                    this.firstDigit = 0;
                    for (int d = 4; d > 0; d--) {
                        this.digitValue /= this.pow10(d);
                        this.digitRest %= this.pow10(d);
                        if (this.digitValue <= 0 && d != 1) {
                            if (this.hasHigherDigit(this.floatingNumbers[i][4], d, 4)) {
                                this.game.renderer.drawSpriteFrame(this.game.numImages[21], this.digitValue * 9, 0, 9, 14, this.floatingNumbers[i][1] + 39 + 10 * (this.firstDigit - d),
                                        this.floatingNumbers[i][2], 0, 0, -this.game.cameraX, -this.game.cameraY);
                            }
                        } else {
                            if (this.firstDigit == 0) {
                                this.firstDigit = d;
                            }
                            this.game.renderer.drawSpriteFrame(this.game.numImages[21], this.digitValue * 9, 0, 9, 14, this.floatingNumbers[i][1] + 39 + 10 * (this.firstDigit - d),
                                    this.floatingNumbers[i][2], 0, 0, -this.game.cameraX, -this.game.cameraY);
                        }
                        this.digitValue = this.digitRest;
                    }
                }
                this.floatingNumbers[i][5]++;
                // rise fast first, then drift slowly
                if (this.floatingNumbers[i][5] <= 8) {
                    // For example, ages 1 to 3 rise 6, 4 and 2 px, ages 4 to 8 rise 3 px each, and
                    // later ages 2 px. At age 12 the slot is freed, having moved 35 px in all.
                    if (8 - (this.floatingNumbers[i][5] << 1) < 2) {
                        this.floatingNumbers[i][2] -= 3;
                    } else {
                        this.floatingNumbers[i][2] -= 8 - (this.floatingNumbers[i][5] << 1);
                    }
                } else {
                    this.floatingNumbers[i][2] -= 2;
                }
                if (this.floatingNumbers[i][5] >= 12) {
                    this.floatingNumbers[i][5] = 0;
                    this.floatingNumbers[i][0] = 0;
                }
            }
        }
    }

    /**
     * Writes the next slot round-robin (0 to 4), overwriting it even if it is still active. A
     * negative value stores 100 and the magnitude, so it is drawn as digits; a non-negative value
     * is used as an image index.
     */
    public final void addFloatingNumber(int value) {
        this.floatingNumbers[this.floatingIndex][0] = 1;
        this.floatingNumbers[this.floatingIndex][1] = this.game.player.posX;
        // Each new entry sits 20 px lower, using flags[27] as a stack counter that is
        // incremented here.
        this.floatingNumbers[this.floatingIndex][2] = this.game.player.posY - 80 + this.game.flags[27] * 20;
        if (value < 0) {
            this.floatingNumbers[this.floatingIndex][3] = 100;
            this.floatingNumbers[this.floatingIndex][4] = -value;
        } else {
            this.floatingNumbers[this.floatingIndex][3] = value;
        }
        this.floatingIndex++;
        this.game.flags[27]++;
        if (this.floatingIndex > 4) {
            this.floatingIndex = 0;
        }
    }

    /**
     * Puts the effect in the first null slot of a 12-slot array that is created on first use.
     * Values are narrowed to short. Setting i to 100 stops the loop after one slot is filled, and
     * when all 12 slots are taken the effect is dropped.
     */
    public final void addNumberEffect(int value, int x, int y, int style) {
        if (this.numberEffects == null) {
            this.numberEffects = new short[12][];
        }
        if (this.numberEffects != null) {
            for (int i = 0; i < this.numberEffects.length; i++) {
                if (null == this.numberEffects[i]) {
                    this.numberEffects[i] = new short[5];
                    this.numberEffects[i][0] = (short) value;
                    this.numberEffects[i][1] = (short) x;
                    this.numberEffects[i][2] = (short) y;
                    this.numberEffects[i][4] = (short) style;
                    i = 100;
                }
            }
        }
    }

    /**
     * Draws up to three notices upward from y 205, 20 px apart, at x 315. Each is drawn four
     * times, offset one pixel in colour 997083 to form an outline, then once in white on top.
     * Nothing is drawn while the dialog holds menuLocked.
     */
    public final void drawNotices() {
        if (null != this.game.messageTimers) {
            for (int i = 0; i < 3; i++) {
                if (null != this.game.messageTexts[i] && !this.game.menuLocked) {
                    this.game.renderer.drawText(997083, this.game.messageTexts[i], 314, 205 - i * 20, 40);
                    this.game.renderer.drawText(997083, this.game.messageTexts[i], 316, 205 - i * 20, 40);
                    this.game.renderer.drawText(997083, this.game.messageTexts[i], 315, 206 - i * 20, 40);
                    this.game.renderer.drawText(997083, this.game.messageTexts[i], 315, 204 - i * 20, 40);
                    this.game.renderer.drawText(16777215, this.game.messageTexts[i], 315, 205 - i * 20, 40);
                }
            }
        }
    }

    /**
     * The old layout is released before /ui/<name> is loaded, so only one main layout is held at a
     * time.
     */
    public final void loadLayout(String layoutName) {
        this.screen = null;
        this.screen = this.ui.loadScreen("/ui/" + layoutName);
    }

    public final void loadSecondaryLayout(String layoutName) {
        this.overlayScreen = null;
        this.overlayScreen = this.ui.loadScreen("/ui/" + layoutName);
    }

    /**
     * Picks the stage to return to from the purchase screen (state 35), then loads the layout for
     * that stage. Other stages keep the current screen. With smsType 0 it goes to the field: stage
     * 2 if purchase 0 was made (stage 13 on level 5 or when savedBk is 13), otherwise stage 13
     * with the escort talk queued once.
     */
    private void navigateByState() {
        if (this.game.sound.smsType == 0) {
            if (this.game.sound.purchased[0] > 0) {
                if (this.game.currentLevel != 5 && this.game.sound.savedBk != 13) {
                    this.game.stageNumber = 2;
                } else {
                    this.game.stageNumber = 13;
                }
            } else {
                this.game.stageNumber = 13;
                // Centres the player in the 320-wide view while returning to the field.
                this.game.player.posX = this.game.cameraX + 160;
                if (this.game.sound.count == 0) {
                    this.game.loadTalk(14, 6);
                    this.game.sound.flag = 1;
                }
                if (this.game.sound.count == 0) {
                    this.game.sound.count = 1;
                }
            }
        } else {
            // Any smsType other than 0 returns to the stage stored in sound.savedBk.
            this.game.stageNumber = this.game.sound.savedBk;
        }
        if (this.game.stageNumber == 14) {
            this.loadLayout("pause.uid");
            return;
        }
        if (this.game.stageNumber == 28) {
            this.loadLayout("buyweapon.uid");
            return;
        }
        if (this.game.stageNumber == 29) {
            this.loadLayout("buyitem.uid");
            return;
        }
        if (this.game.stageNumber == 30) {
            this.loadLayout("buygem.uid");
            return;
        }
        if (this.game.stageNumber == 19) {
            this.loadLayout("tiaozhan.uid");
            return;
        }
        if (this.game.stageNumber == 18) {
            this.loadLayout("delive1.uid");
            return;
        }
        if (this.game.stageNumber == 41) {
            this.loadLayout("shangcheng.uid");
        }
    }

    /**
     * Shows the volume as text on progress0, only in state 5 with a layout loaded.
     */
    public final void updateSoundPanel() {
        if (this.game.stageNumber == 5 && this.screen != null) {
            this.screen.findChild("progress0").setCaption(Integer.toString(this.volume));
        }
    }

    /**
     * States 28 to 30 are six-row buy shops. The selected row is highlighted with colour 16043145
     * and jmImages[14], and each row shows its price after priceDivisor; for example, item 2 at
     * 4000 with divisor 2 shows 2000. State 28 puts its description in textbox0 and the other two
     * use label32. State 31 lists the player's own items through fill.
     */
    public final void updateShopPanel() {
        if (this.game.stageNumber >= 28 && this.game.stageNumber <= 31) {
            if (this.itemDescriptions == null) {
                this.itemDescriptions = ShortArrayReader.readStringTable("/rwjx/daoju.txt");
            }
            if (this.game.stageNumber != 31) {
                this.screen.count = 6;
                for (int i = 0; i < 6; i++) {
                    this.screen.findChild(this.textLabels[1][i]).setBgColor(4105381);
                    this.screen.findChild(this.textLabels[1][i]).setNormalImage((Image) null);
                }
                this.screen.findChild(this.textLabels[1][this.screen.selectedIndex]).setBgColor(16043145);
                this.screen.findChild(this.textLabels[1][this.screen.selectedIndex]).setNormalImage(this.game.jmImages[14]);
                this.screen.findChild("label34").setCaption(Integer.toString(this.game.goldCoins));
                if (this.game.stageNumber == 29) {
                    this.screen.findChild("label32").setCaption(this.itemDescriptions[this.shopItems[0][this.screen.selectedIndex]][0]);
                    for (int i = 0; i < 6; i++) {
                        this.screen.findChild(this.iconLabels[2][i]).setCaption(Integer.toString(this.itemPrices[this.shopItems[0][i]] / this.game.priceDivisor));
                    }
                    return;
                }
                if (this.game.stageNumber == 28) {
                    this.screen.findChild("textbox0").setCaption(this.itemDescriptions[this.shopItems[1][this.screen.selectedIndex]][0]);
                    for (int i = 0; i < 6; i++) {
                        this.screen.findChild(this.iconLabels[2][i]).setCaption(Integer.toString(this.itemPrices[this.shopItems[1][i]] / this.game.priceDivisor));
                    }
                    return;
                }
                this.screen.findChild("label32").setCaption(this.itemDescriptions[this.shopItems[2][this.screen.selectedIndex]][0]);
                for (int i = 0; i < 6; i++) {
                    this.screen.findChild(this.iconLabels[2][i]).setCaption(Integer.toString(this.itemPrices[this.shopItems[2][i]] / this.game.priceDivisor));
                }
                return;
            }
            this.fill(4);
            this.screen.findChild("label33").setCaption(Integer.toString(this.game.goldCoins));
        }
    }

    public final void updateWeaponPanel() {
        // One selectable entry per unlocked weapon, so weapon 2 is reachable only when
        // maxWeaponUnlocked is 2.
        this.screen.count = (byte) (this.game.maxWeaponUnlocked + 1);
        this.game.activeWeapon = this.screen.selectedIndex;
        this.game.updateWeaponStats();
        this.screen.findChild("label6").setNormalImage(this.game.jmImages[7]);
        this.screen.findChild("label7").setNormalImage(this.game.jmImages[7]);
        this.screen.findChild("label8").setNormalImage(this.game.jmImages[7]);
        // Every weapon tab is reset to jmImages[7] first, so only the selected tab carries
        // jmImages[6].
        switch (this.screen.selectedIndex) {
            case 0:
                this.screen.findChild("label6").setNormalImage(this.game.jmImages[6]);
                break;
            case 1:
                this.screen.findChild("label7").setNormalImage(this.game.jmImages[6]);
                break;
            case 2:
                this.screen.findChild("label8").setNormalImage(this.game.jmImages[6]);
                break;
            default:
                break;
        }
        // Final stats add the buff and skill percentages to the base. For example, base 200 with a
        // 10% buff and a 5% skill bonus gives 200 + 20 + 10 = 230.
        this.weaponIndex = this.screen.selectedIndex * 3 + this.game.weaponTiers[this.screen.selectedIndex] - 1;
        this.game.baseAttack = this.game.statTables[this.weaponIndex][0][this.game.equipGrades[this.screen.selectedIndex][3]];
        this.game.baseDefence = this.game.statTables[this.weaponIndex][1][this.game.equipGrades[this.screen.selectedIndex][4]];
        this.game.baseCritChance = this.game.statTables[this.weaponIndex][2][this.game.equipGrades[this.screen.selectedIndex][5]];
        this.game.critChance = this.game.baseCritChance + this.game.baseCritChance * this.game.critBuffPercent / 100 + this.game.baseCritChance * this.game.critSkillBonus / 100;
        this.game.def = this.game.baseDefence + this.game.baseDefence * this.game.defBuffPercent / 100 + this.game.baseDefence * this.game.defSkillBonus / 100;
        this.game.atk = this.game.baseAttack + this.game.baseAttack * this.game.atkBuffPercent / 100 + this.game.baseAttack * this.game.atkSkillBonus / 100;
        // wqNameImages 0 to 8 are small icons and 9 to 17 are large icons, using the same weapon *
        // 3 + grade - 1 order.
        this.screen.findChild("label21").setNormalImage(this.game.wqNameImages[this.game.weaponTiers[0] - 1]);
        if (this.game.maxWeaponUnlocked > 0) {
            this.screen.findChild("label22").setNormalImage(this.game.wqNameImages[3 + this.game.weaponTiers[1] - 1]);
        } else {
            this.screen.findChild("label22").setNormalImage((Image) null);
        }
        if (this.game.maxWeaponUnlocked >= 2) {
            this.screen.findChild("label23").setNormalImage(this.game.wqNameImages[6 + this.game.weaponTiers[2] - 1]);
        } else {
            this.screen.findChild("label23").setNormalImage((Image) null);
        }
        this.screen.findChild("label12").setNormalImage(this.game.wqNameImages[9 + this.screen.selectedIndex * 3 + this.game.weaponTiers[this.screen.selectedIndex] - 1]);
        this.screen.findChild("label13").setCaption(this.game.weaponLevels[this.screen.selectedIndex] + "\u7ea7");
        // The tier is shown plus three, so tiers 1 to 3 display as 4 to 6.
        this.screen.findChild("label14").setCaption(this.game.weaponTiers[this.screen.selectedIndex] + 3 + "\u6bb5");
        this.screen.findChild("label15").setCaption(this.skillNames[this.screen.selectedIndex * 3 + this.game.weaponTiers[this.screen.selectedIndex] - 1]);
        this.screen.findChild("label16").setCaption(Integer.toString(this.game.atk));
        this.screen.findChild("label17").setCaption(Integer.toString(this.game.def));
        this.screen.findChild("label18").setCaption(Integer.toString(this.game.critChance));
    }

    /**
     * In equipGrades, columns 0 to 2 hold the experience invested in each stat and columns 3 to 5
     * hold that stat's level, capped at 3. In statTables rows, columns 0 to 2 give the stat value
     * per level and columns 3 to 5 give the experience needed for the next level.
     */
    public final void updateUpgradePanel() {
        // Same row layout as weaponIndex: weapon * 3 + tier - 1.
        this.game.statRow = this.game.activeWeapon * 3 + this.game.weaponTiers[this.game.activeWeapon] - 1;
        this.screen.findChild("label25").setCaption(this.game.weaponLevels[this.game.activeWeapon] + "\u7ea7");
        this.screen.findChild("label24").setNormalImage(this.game.wqNameImages[this.game.statRow]);
        this.screen.findChild("label26").setNormalImage(this.game.wqNameImages[9 + this.game.statRow]);
        for (int i = 0; i < 3; i++) {
            // Progress text is invested / needed for the next level, for example 40/150. A stat at
            // level 3 shows dashes instead.
            if (this.game.equipGrades[this.game.activeWeapon][i + 3] < 3) {
                this.screen.findChild(this.upgradeLabels[0][i])
                        .setCaption(this.game.equipGrades[this.game.activeWeapon][i] + "/"
                        + this.game.statTables[this.game.statRow][i + 3][this.game.equipGrades[this.game.activeWeapon][i + 3]]);
            } else {
                this.screen.findChild(this.upgradeLabels[0][i]).setCaption("--/--");
            }
        }
        for (int i = 0; i < 3; i++) {
            // The level caption stays blank at level 0.
            if (this.game.equipGrades[this.game.activeWeapon][i + 3] > 0) {
                this.screen.findChild(this.upgradeLabels[1][i]).setCaption(Integer.toString(this.game.equipGrades[this.game.activeWeapon][i + 3]));
            } else {
                this.screen.findChild(this.upgradeLabels[1][i]).setCaption("");
            }
        }
        // Detail area for the stat under the cursor: its icon, its value at the current level, and
        // its value at the next level (dashes at level 3).
        this.screen.findChild("label34").setNormalImage(this.game.wzImages[27 + this.screen.selectedIndex]);
        this.screen.findChild("label35").setCaption(Integer.toString(this.game.statTables[this.game.statRow][this.screen.selectedIndex][this.game.equipGrades[this.game.activeWeapon][this.screen.selectedIndex + 3]]));
        if (this.game.equipGrades[this.game.activeWeapon][this.screen.selectedIndex + 3] < 3) {
            this.screen.findChild("label36").setCaption(Integer.toString(this.game.statTables[this.game.statRow][this.screen.selectedIndex][1 + this.game.equipGrades[this.game.activeWeapon][this.screen.selectedIndex + 3]]));
        } else {
            this.screen.findChild("label36").setCaption("--");
        }
        this.screen.findChild("label33").setCaption(Integer.toString(this.game.expPoints));
        for (int i = 0; i < 3; i++) {
            if (this.game.equipGrades[this.game.activeWeapon][i + 3] >= 3) {
                this.screen.findChild("progress" + i).setCaption("0");
            } else {
                // Bars show the percentage of the next level's requirement, so 40 of 150 gives 26.
                // A maxed stat shows 0.
                this.screen.findChild("progress" + i)
                        .setCaption(Integer.toString(this.game.equipGrades[this.game.activeWeapon][i] * 100 / this.game.statTables[this.game.statRow][i + 3][this.game.equipGrades[this.game.activeWeapon][i + 3]]));
            }
        }
    }

    /**
     * Fills one of three forge layouts. State 38 lists the weapons with their current stats and,
     * below tier 3, the next tier's level-0 stats, tier number and skill. State 37 shows the
     * forgeRecipe materials with required and owned counts. Any other stage shows the forged
     * weapon's icons.
     */
    public final void updateForgePanel() {
        if (this.game.stageNumber == 38) {
            this.screen.count = (byte) (this.game.maxWeaponUnlocked + 1);
            this.weaponIndex = 3 * this.screen.selectedIndex + this.game.weaponTiers[this.screen.selectedIndex] - 1;
            for (int i = 0; i < 3; i++) {
                this.screen.findChild("label" + (i + 5)).setNormalImage(this.game.jmImages[7]);
                this.screen.findChild("label" + (i + 17)).setNormalImage((Image) null);
            }
            this.screen.findChild("label" + (5 + this.screen.selectedIndex)).setNormalImage(this.game.jmImages[6]);
            this.screen.findChild("label" + (17 + this.screen.selectedIndex)).setNormalImage(this.game.wqNameImages[9 + this.weaponIndex]);
            this.screen.findChild("label20").setNormalImage(this.game.wqNameImages[this.game.weaponTiers[0] - 1]);
            if (this.game.maxWeaponUnlocked > 0) {
                this.screen.findChild("label21").setNormalImage(this.game.wqNameImages[3 + this.game.weaponTiers[1] - 1]);
            } else {
                this.screen.findChild("label21").setNormalImage((Image) null);
            }
            if (this.game.maxWeaponUnlocked == 2) {
                this.screen.findChild("label22").setNormalImage(this.game.wqNameImages[6 + this.game.weaponTiers[2] - 1]);
            } else {
                this.screen.findChild("label22").setNormalImage((Image) null);
            }
            this.screen.findChild("label28").setNormalImage(this.game.wqNameImages[9 + this.weaponIndex]);
            if (this.game.weaponTiers[this.screen.selectedIndex] < 3) {
                // The next tier's large icon is at 9 + weapon * 3 + tier, one past the current
                // one.
                this.screen.findChild("label29").setNormalImage(this.game.wqNameImages[9 + 3 * this.screen.selectedIndex + this.game.weaponTiers[this.screen.selectedIndex]]);
                this.screen.findChild("label43").setCaption(Integer.toString(this.game.statTables[this.weaponIndex + 1][0][0]));
                this.screen.findChild("label44").setCaption(Integer.toString(this.game.statTables[this.weaponIndex + 1][1][0]));
                this.screen.findChild("label45").setCaption(Integer.toString(this.game.statTables[this.weaponIndex + 1][2][0]));
                // 4 + tier is the next tier's display number, since the current tier shows as tier
                // + 3.
                this.screen.findChild("label38").setCaption(4 + this.game.weaponTiers[this.screen.selectedIndex] + "\u6bb5");
                this.screen.findChild("label39").setCaption(this.skillNames[this.weaponIndex + 1]);
            } else {
                this.screen.findChild("label29").setNormalImage((Image) null);
                this.screen.findChild("label43").setCaption("--");
                this.screen.findChild("label44").setCaption("--");
                this.screen.findChild("label45").setCaption("--");
                this.screen.findChild("label38").setCaption("--");
                this.screen.findChild("label39").setCaption("--");
            }
            this.screen.findChild("label35").setCaption(Integer.toString(this.game.statTables[this.weaponIndex][0][this.game.equipGrades[this.screen.selectedIndex][3]]));
            this.screen.findChild("label36").setCaption(Integer.toString(this.game.statTables[this.weaponIndex][1][this.game.equipGrades[this.screen.selectedIndex][4]]));
            this.screen.findChild("label37").setCaption(Integer.toString(this.game.statTables[this.weaponIndex][2][this.game.equipGrades[this.screen.selectedIndex][5]]));
            return;
        }
        if (this.game.stageNumber == 37) {
            // Uses selectedIndex, fixed when state 37 was entered, rather than the layout cursor.
            // label15 and label43 show the weapon after forging (weaponIndex + 1), and label29 and
            // label33 show the current one.
            this.weaponIndex = 3 * this.selectedIndex + this.game.weaponTiers[this.selectedIndex] - 1;
            this.screen.findChild("label15").setNormalImage(this.game.wqNameImages[this.weaponIndex + 1]);
            this.screen.findChild("label43").setNormalImage(this.game.wqNameImages[9 + this.weaponIndex + 1]);
            for (int i = 0; i < 3; i++) {
                this.screen.findChild(this.gemLabels[0][i]).setNormalImage(this.game.daojuImages[this.forgeMaterials[this.forgeRecipe][i]]);
                this.screen.findChild(this.gemLabels[1][i]).setCaption(this.itemNames[this.forgeMaterials[this.forgeRecipe][i]]);
                this.screen.findChild(this.gemLabels[2][i]).setCaption(Integer.toString(this.forgeAmounts[this.forgeRecipe][i]));
                this.screen.findChild(this.gemLabels[3][i]).setCaption(Integer.toString(this.game.itemCounts[this.forgeMaterials[this.forgeRecipe][i]][1]));
            }
            this.screen.findChild("label29").setNormalImage(this.game.wqNameImages[this.weaponIndex]);
            this.screen.findChild("label33").setNormalImage(this.game.wqNameImages[9 + this.weaponIndex]);
            this.screen.findChild("label37").setCaption(Integer.toString(this.game.weaponLevels[this.selectedIndex]));
            return;
        }
        this.screen.findChild("label6").setNormalImage(this.game.wqNameImages[9 + 3 * this.selectedIndex + this.game.weaponTiers[this.selectedIndex] - 1]);
        this.screen.findChild("label8").setNormalImage(this.game.wqNameImages[3 * this.selectedIndex + this.game.weaponTiers[this.selectedIndex] - 1]);
        this.screen.findChild("textbox0").setCaption("");
        // After a paid forge (smsType 6, forgeMode 1) the result screen carries the purchase
        // success note.
        if (this.game.sound.smsType == 6 && this.forgeMode == 1) {
            this.screen.findChild("textbox0")
                    .setCaption("\u77ed\u4fe1\u53d1\u9001\u6210\u529f\uff0c\u8bf7\u6ce8\u610f\u4fdd\u5b58\u6e38\u620f\u8fdb\u5ea6\uff0c\u8bf7\u7ee7\u7eed\u4eab\u53d7\u7cbe\u5f69\u6e38\u620f\uff01");
        }
    }

    /**
     * Forge flow: state 38 picks a weapon, 37 confirms the recipe and 39 shows the result. Back
     * from 38 returns to the trade layout when it was entered from state 32, and otherwise to
     * weapon status (44). Confirm in 38 opens 37 unless the weapon is already at tier 3.
     */
    private void handleForgeInput() {
        if (this.game.stageNumber == 38) {
            if (this.key == 64) {
                if (this.returnState == 32) {
                    this.game.stageNumber = 32;
                    this.loadLayout("buysell2.uid");
                } else {
                    this.game.stageNumber = 44;
                    this.loadLayout("wqState.uid");
                }
                this.consumeKey();
            } else if (this.key == 16) {
                if (this.game.weaponTiers[this.screen.selectedIndex] < 3) {
                    this.game.stageNumber = 37;
                    this.selectedIndex = this.screen.selectedIndex;
                    // For example, weapon 1 at tier 1 uses recipe row 2.
                    this.forgeRecipe = (this.selectedIndex << 1) + this.game.weaponTiers[this.selectedIndex] - 1;
                    this.loadLayout("duanzao2.uid");
                } else {
                    this.showTip("\u5df2\u5230\u953b\u9020\u4e0a\u9650", 1);
                }
            }
            if (this.game.pendingKey == 48) {
                return;
            }
        } else if (this.game.stageNumber == 37) {
            if (this.key == 64) {
                if (!this.game.confirmOpen) {
                    this.game.stageNumber = 38;
                    this.loadLayout("duanzao1.uid");
                    this.closeMessage();
                } else {
                    this.closeConfirm();
                }
                this.consumeKey();
                return;
            }
            // Forging needs every material count to be met and weapon level 10. The first confirm
            // only raises the prompt, and a confirm with the prompt open calls forge(0).
            if (this.key == 16) {
                if (!this.game.confirmOpen) {
                    if (this.game.itemCounts[this.forgeMaterials[this.forgeRecipe][0]][1] >= this.forgeAmounts[this.forgeRecipe][0]
                            && this.game.itemCounts[this.forgeMaterials[this.forgeRecipe][1]][1] >= this.forgeAmounts[this.forgeRecipe][1]
                            && this.game.itemCounts[this.forgeMaterials[this.forgeRecipe][2]][1] >= this.forgeAmounts[this.forgeRecipe][2]
                            && this.game.weaponLevels[this.selectedIndex] >= 10) {
                        this.closeMessage();
                        this.showConfirm("\u662f\u5426\u953b\u9020", 0, 0);
                    } else {
                        this.showTip("\u6750\u6599\u4e0d\u8db3", 1);
                    }
                    this.consumeKey();
                    return;
                }
                this.forge(0);
                return;
            }
            if (!this.game.confirmOpen && this.game.pendingKey == 48) {
                return;
            }
        } else if (this.game.stageNumber == 39 && this.key == 16 && this.forgeAnimating == 0) {
            if (this.returnState == 42) {
                this.game.stageNumber = 42;
                this.loadLayout("smsWq1.uid");
                this.screen.count = (byte) (this.game.maxWeaponUnlocked + 1);
                this.consumeKey();
                return;
            }
            this.game.stageNumber = 38;
            this.loadLayout("duanzao1.uid");
        }
    }

    /**
     * Raises the selected weapon one tier and resets it: level back to 1, image reloaded from
     * /wq<weapon * 3 + tier - 1>, invested experience and stat levels cleared, and every socket
     * emptied. Mode 0 also deducts the recipe's materials, and other modes skip that cost. State
     * 38 only lets weapons below tier 3 reach this.
     */
    public final void forge(int mode) {
        this.game.weaponLevels[this.selectedIndex] = 1;
        this.game.weaponTiers[this.selectedIndex]++;
        this.game.weaponImages[this.selectedIndex] = null;
        this.game.weaponImages[this.selectedIndex] = this.game.loader.loadImage("/wq" + (this.selectedIndex * 3 + this.game.weaponTiers[this.selectedIndex] - 1));
        this.game.activeWeapon = this.selectedIndex;
        for (int i = 0; i < 7; i++) {
            if (i == 0) {
                // Column 0 of socketSkills is the number of open sockets, twice the tier, so
                // reaching tier 2 opens 4. Columns 1 to 6 hold gem codes, with -1 for an empty
                // socket.
                this.game.socketSkills[this.selectedIndex][i] = this.game.weaponTiers[this.selectedIndex] << 1;
            } else {
                this.game.socketSkills[this.selectedIndex][i] = -1;
            }
        }
        for (int i = 0; i < 6; i++) {
            this.game.equipGrades[this.selectedIndex][i] = 0;
            this.game.socketItems[this.selectedIndex][i] = -1;
        }
        // mode 0 pays with materials
        if (mode == 0) {
            this.game.itemCounts[this.forgeMaterials[this.forgeRecipe][0]][1] -= this.forgeAmounts[this.forgeRecipe][0];
            this.game.itemCounts[this.forgeMaterials[this.forgeRecipe][1]][1] -= this.forgeAmounts[this.forgeRecipe][1];
            this.game.itemCounts[this.forgeMaterials[this.forgeRecipe][2]][1] -= this.forgeAmounts[this.forgeRecipe][2];
        }
        this.forgeMode = mode;
        this.game.stageNumber = 39;
        this.loadLayout("duanzao3.uid");
        // State 39 will not accept confirm until forgeAnimating is cleared back to 0.
        this.forgeAnimating = 1;
        this.game.flags[39] = 0;
        this.game.flags[52] = 0;
        this.closeConfirm();
        this.consumeKey();
    }

    /**
     * Colours the caption of each destination still marked 0 in teleportOpen with 7629932. Open
     * destinations keep the layout's colour.
     */
    public final void markClosedTeleports() {
        for (int i = 0; i < 6; i++) {
            if (this.teleportOpen[i] == 0) {
                this.screen.findChild(this.teleportLabels[i]).setTextColor(7629932);
            }
        }
    }

    /**
     * Socket screen. lastSlot is the highest open socket index, counted from 0. Gem codes in
     * socketSkills are item id minus 5, so adding 5 gets back the icon, name and description index.
     */
    public final void updateGemPanel() {
        if (this.game.stageNumber == 9) {
            // For example, 4 open sockets give lastSlot 3.
            this.lastSlot = this.game.socketSkills[this.game.activeWeapon][0] - 1;
            this.game.statRow = this.game.activeWeapon * 3 + this.game.weaponTiers[this.game.activeWeapon] - 1;
            this.screen.findChild("label31").setCaption(Integer.toString(this.game.expPoints));
            this.screen.findChild("label21").setNormalImage(this.game.wqNameImages[this.game.statRow]);
            this.screen.findChild("label23").setNormalImage(this.game.wqNameImages[9 + this.game.statRow]);
            this.screen.findChild("label22").setCaption(this.game.weaponLevels[this.game.activeWeapon] + "\u7ea7");
            // Every socket is cleared first, so sockets beyond lastSlot and emptied ones show
            // nothing.
            for (int i = 0; i < 6; i++) {
                this.screen.findChild(this.gemLabels[6][i]).setNormalImage((Image) null);
                this.screen.findChild(this.gemLabels[4][i]).setNormalImage((Image) null);
                this.screen.findChild(this.gemLabels[7][i]).setNormalImage((Image) null);
                this.screen.findChild(this.gemLabels[5][i]).setCaption("");
            }
            for (int i = 0; i <= this.lastSlot; i++) {
                this.screen.findChild(this.gemLabels[7][i]).setNormalImage(this.game.jmImages[13]);
                if (i == this.cursorIndex) {
                    this.screen.findChild(this.gemLabels[6][i]).setNormalImage(this.game.jmImages[22]);
                }
            }
            // socketSkills column i is socket i - 1 on screen. A gem code of 3 maps back to item 8
            // for its icon and name.
            for (int i = 1; i < 7; i++) {
                if (this.game.socketSkills[this.game.activeWeapon][i] != -1) {
                    this.screen.findChild(this.gemLabels[4][i - 1]).setNormalImage(this.game.daojuImages[this.game.socketSkills[this.game.activeWeapon][i] + 5]);
                    this.screen.findChild(this.gemLabels[5][i - 1]).setCaption(this.itemNames[this.game.socketSkills[this.game.activeWeapon][i] + 5]);
                }
            }
            // textbox0 describes the gem in the socket under the cursor, or stays empty for an
            // empty socket.
            if (this.game.socketSkills[this.game.activeWeapon][this.cursorIndex + 1] == -1) {
                this.screen.findChild("textbox0").setCaption("");
                return;
            }
            this.screen.findChild("textbox0").setCaption(this.itemDescriptions[5 + this.game.socketSkills[this.game.activeWeapon][this.cursorIndex + 1]][0]);
            return;
        }
        // In state 10 the gem list is drawn like the bag, with the experience pool in place of
        // gold.
        this.fill(4);
        this.screen.findChild("label33").setCaption(Integer.toString(this.game.expPoints));
    }

    /**
     * State 9 moves the socket cursor and takes the socket and unsocket actions. State 10 picks a
     * gem from the list to put in the chosen socket.
     */
    private void handleGemInput() {
        if (this.game.stageNumber == 9) {
            if (this.game.pendingKey != 50 && this.game.pendingKey != -1) {
                if (this.game.pendingKey != 56 && this.game.pendingKey != -2) {
                    if (this.game.pendingKey != 52 && this.game.pendingKey != -3) {
                        if (this.game.pendingKey != 54 && this.game.pendingKey != -4) {
                            // Code 55 switches weapon and puts the cursor back on socket 0. Code
                            // 48 offers to unsocket every gem.
                            if (this.game.pendingKey == 55) {
                                this.game.cycleWeapon();
                                this.cursorIndex = 0;
                                this.game.keyHeld = false;
                            } else if (this.game.pendingKey == 48) {
                                if (!this.game.confirmOpen) {
                                    this.showConfirm("\u662f\u5426\u5378\u4e0b\u5168\u90e8\u5b9d\u77f3", 0, 0);
                                }
                                this.game.keyHeld = false;
                            }
                        } else {
                            // Moving right steps forward and wraps to 0 after lastSlot, and moving
                            // left wraps the other way.
                            this.cursorIndex++;
                            if (this.cursorIndex > this.lastSlot) {
                                this.cursorIndex = 0;
                            }
                        }
                    } else {
                        this.cursorIndex--;
                        if (this.cursorIndex < 0) {
                            this.cursorIndex = this.lastSlot;
                        }
                    }
                } else {
                    // slots are laid out in two columns
                    this.cursorIndex += 2;
                    // Moving down past the last row keeps the column: with lastSlot 3, socket 2
                    // stays at 2 and socket 3 stays at 3.
                    if (this.cursorIndex > this.lastSlot) {
                        if (this.cursorIndex == this.lastSlot + 2) {
                            this.cursorIndex = this.lastSlot;
                        } else {
                            this.cursorIndex = this.lastSlot - 1;
                        }
                    }
                }
            } else {
                // Moving up from the top row stays put: from socket 0 the value -2 goes back to 0,
                // and from socket 1 the value -1 goes back to 1.
                this.cursorIndex -= 2;
                if (this.cursorIndex < 0) {
                    if (this.cursorIndex == -2) {
                        this.cursorIndex = 0;
                    } else {
                        this.cursorIndex = 1;
                    }
                }
            }
            // Confirm on an empty socket opens the gem list when the player owns any of items 6 to
            // 17. With the unsocket prompt open, it clears every socket, adds each gem in
            // socketItems back to itemCounts and recalculates the stats.
            if (this.key == 16) {
                if (!this.game.confirmOpen) {
                    boolean hasGems = false;
                    for (int i = 6; i < 18; i++) {
                        if (this.game.itemCounts[i][1] > 0) {
                            hasGems = true;
                            break;
                        }
                    }
                    if (hasGems) {
                        if (this.game.socketSkills[this.game.activeWeapon][this.cursorIndex + 1] == -1) {
                            this.game.stageNumber = 10;
                            this.selectedIndex = this.cursorIndex + 1;
                            this.savedScreen = this.screen;
                            this.loadLayout("gem2.uid");
                            this.buildItemList();
                            this.scrollOffset = 0;
                            this.game.flags[1] = 0;
                        } else {
                            this.showTip("\u5df2\u9576\u5d4c", 1);
                        }
                    } else {
                        this.showTip("\u6ca1\u6709\u5b9d\u77f3", 1);
                    }
                } else {
                    for (int i = 1; i < 7; i++) {
                        this.game.socketSkills[this.game.activeWeapon][i] = -1;
                    }
                    for (int i = 0; i < 6; i++) {
                        if (this.game.socketItems[this.game.activeWeapon][i] != -1) {
                            this.game.itemCounts[this.game.socketItems[this.game.activeWeapon][i]][1]++;
                            this.game.socketItems[this.game.activeWeapon][i] = -1;
                        }
                    }
                    this.game.updateWeaponStats();
                    this.closeConfirm();
                }
                this.consumeKey();
                return;
            }
            if (this.key == 64) {
                if (this.game.confirmOpen) {
                    this.closeConfirm();
                } else {
                    // Back returns to the gem NPC when the socket screen was opened from state 21,
                    // and otherwise to weapon status.
                    if (this.returnState == 21) {
                        this.game.stageNumber = 21;
                        this.game.hud.loadLayout("gemnpc.uid");
                    } else {
                        this.game.stageNumber = 44;
                        this.game.hud.loadLayout("wqState.uid");
                    }
                    this.closeMessage();
                }
                this.consumeKey();
                return;
            }
        } else if (this.game.stageNumber == 10) {
            this.handleListInput(3, 0);
            if (this.key == 16) {
                if (!this.game.confirmOpen) {
                    // The cost is gemCosts[id - 6] in experience. When the player is short and
                    // sound.purchased[0] is 1, the purchase screen opens instead of the tip.
                    if (this.game.expPoints >= this.gemCosts[this.selectedItem - 6]) {
                        this.showConfirm("\u662f\u5426\u9576\u5d4c", 0, 0);
                    } else if (this.game.sound.purchased[0] == 1) {
                        this.game.sound.startPurchase(2);
                    } else {
                        this.showTip("\u7ecf\u9a8c\u4e0d\u8db3", 1);
                    }
                } else {
                    this.game.expPoints -= this.gemCosts[this.selectedItem - 6];
                    this.game.itemCounts[this.selectedItem][1]--;
                    // The gem is recorded in both arrays for the same socket: socketSkills gets
                    // code id - 5 in column selectedIndex, and socketItems gets the raw id one
                    // column lower.
                    this.game.socketSkills[this.game.activeWeapon][this.selectedIndex] = this.selectedItem - 5;
                    this.game.socketItems[this.game.activeWeapon][this.selectedIndex - 1] = this.selectedItem;
                    this.game.updateWeaponStats();
                    this.closeConfirm();
                    this.screen = null;
                    // The saved socket screen comes back as is, and the cursor and lastSlot are
                    // refreshed by updateGemPanel.
                    this.screen = this.savedScreen;
                    this.savedScreen = null;
                    this.game.stageNumber = 9;
                }
                this.consumeKey();
                return;
            }
            if (this.key == 64) {
                if (!this.game.confirmOpen) {
                    this.screen = null;
                    this.screen = this.savedScreen;
                    this.savedScreen = null;
                    this.game.stageNumber = 9;
                } else {
                    this.closeConfirm();
                }
                this.consumeKey();
            }
        }
    }

    /**
     * Shows a four-row window of the challenge list starting at scrollOffset. flags[1] is the
     * selected entry.
     */
    public final void updateChallengePanel() {
        for (int i = 0; i < 4; i++) {
            this.screen.findChild(this.textLabels[2][i]).setCaption("");
            this.screen.findChild(this.iconLabels[1][i]).setNormalImage((Image) null);
        }
        // For example, with 8 open and scrollOffset 2, rows 2 to 5 are shown.
        this.listEnd = this.openChallenges;
        if (this.listEnd - this.scrollOffset >= 4) {
            this.listEnd = 4 + this.scrollOffset;
        }
        for (int i = this.scrollOffset; i < this.listEnd; i++) {
            this.screen.findChild(this.textLabels[2][i - this.scrollOffset]).setCaption(this.challengeLabels[i]);
            if (i == this.game.flags[1]) {
                this.screen.findChild(this.iconLabels[1][i - this.scrollOffset]).setNormalImage(this.game.jmImages[22]);
            }
        }
        this.screen.findChild("textbox0").setCaption(this.challengeDescriptions[this.game.flags[1]][0]);
        this.screen.findChild("label30").setCaption(Integer.toString(this.game.goldCoins));
        // Survival rules show the best kill count. The others show the time in seconds as
        // segmentCounter / 12, so 360 ticks show 30.
        if (this.challengeBest[this.game.flags[1]] != 0) {
            if (this.challengeRules[this.game.flags[1]][1] == 0) {
                this.screen.findChild("label29")
                        .setCaption("\u6700\u9ad8\u6740\u654c\uff1a" + this.challengeBest[this.game.flags[1]]);
                return;
            }
            this.screen.findChild("label29")
                    .setCaption("\u6700\u77ed\u7528\u65f6\uff1a" + this.challengeBest[this.game.flags[1]] / 12 + "\u79d2");
            return;
        }
        this.screen.findChild("label29").setCaption("");
    }

    public final void updateItemPanel() {
        this.fill(4);
        this.screen.findChild("label33").setCaption(Integer.toString(this.game.goldCoins));
    }

    /**
     * Sets questText from /rwjx/0.txt only when the current story row's column 1 is at least 2,
     * and otherwise clears it to an empty string. The table is read again on each call.
     */
    public final void loadQuestText() {
        if (this.game.story.currentIndex != -1 && this.game.story.storyRows[this.game.story.currentIndex][1] >= 2) {
            this.questText = null;
            this.questTable = null;
            this.questTable = ShortArrayReader.readStringTable("/rwjx/0.txt");
            this.questText = this.questTable[this.game.story.currentIndex][0];
            return;
        }
        this.questText = null;
        this.questTable = null;
        this.questText = "";
    }

    /**
     * Runs when a layout is loaded or in states 35 and 26, which use overlayScreen and
     * statusScreen. While a blocking message is up, only game.checkStageEnd runs. Direction keys
     * are ignored while a confirm is open unless it is a quantity prompt (type 100). In states 27
     * to 31 and 41 they also close any tip.
     */
    public final void processInput() {
        if (this.screen != null || this.game.stageNumber == 35 || this.game.stageNumber == 26) {
            this.key = 0;
            if (!this.game.blockingMessage) {
                // map the raw key code to a menu key
                if (this.game.pendingKey != -1 && this.game.pendingKey != 50) {
                    if (this.game.pendingKey != -2 && this.game.pendingKey != 56) {
                        if (this.game.pendingKey != -3 && this.game.pendingKey != 52) {
                            if (this.game.pendingKey != -4 && this.game.pendingKey != 54) {
                                // Once a tip is fully open and timing, confirm only sets its timer
                                // to 18 to start the close, instead of becoming key 16.
                                if (this.game.pendingKey != -5 && this.game.pendingKey != 53) {
                                    if (this.game.pendingKey != -6) {
                                        if (this.game.pendingKey == -7) {}
                                        if (this.game.pendingKey != -7) {
                                            if (this.game.pendingKey == -6) {}
                                        } else {
                                            this.key = 64;
                                        }
                                    } else {
                                        this.key = 16;
                                        // On stage 35 the soft key -6 maps to 32 rather than 16.
                                        if (this.game.stageNumber == 35) {
                                            this.key = 32;
                                        }
                                    }
                                } else if (this.game.stageNumber != 35) {
                                    if (this.game.messageOpen && this.game.flags[46] > 0) {
                                        if (this.game.flags[45] >= 3 && (this.game.pendingKey == 53 || this.game.pendingKey == -5)) {
                                            if (this.game.flags[46] > 0) {
                                                this.game.flags[46] = 18;
                                            }
                                            this.game.pendingKey = 0;
                                            this.game.keyHeld = false;
                                        }
                                    } else {
                                        this.key = 16;
                                    }
                                }
                            } else if (!this.game.confirmOpen || this.game.confirmOpen && this.game.confirmType == 100) {
                                this.key = 8;
                                if (this.game.stageNumber >= 27 && this.game.stageNumber <= 31 || this.game.stageNumber == 41) {
                                    this.closeMessage();
                                }
                            }
                        } else if (!this.game.confirmOpen || this.game.confirmOpen && this.game.confirmType == 100) {
                            this.key = 4;
                            if (this.game.stageNumber >= 27 && this.game.stageNumber <= 31 || this.game.stageNumber == 41) {
                                this.closeMessage();
                            }
                        }
                    } else if (!this.game.confirmOpen || this.game.confirmOpen && this.game.confirmType == 100) {
                        this.key = 2;
                        if (this.game.stageNumber >= 27 && this.game.stageNumber <= 31 || this.game.stageNumber == 41) {
                            this.closeMessage();
                        }
                    }
                } else if (!this.game.confirmOpen || this.game.confirmOpen && this.game.confirmType == 100) {
                    this.key = 1;
                    if (this.game.stageNumber >= 27 && this.game.stageNumber <= 31 || this.game.stageNumber == 41) {
                        this.closeMessage();
                    }
                }
                // The state-26 confirm is the paid return prompt raised in onValueSelected.
                // Accepting charges 100 / priceDivisor gold and loads level 59 through stage 2,
                // and -7 cancels.
                if (this.game.stageNumber == 26 && this.game.confirmOpen) {
                    if (this.game.pendingKey != -6 && this.game.pendingKey != -5 && this.game.pendingKey != 53) {
                        if (this.game.pendingKey == -7) {
                            this.closeConfirm();
                            this.consumeKey();
                        }
                    } else if (this.game.goldCoins >= 100 / this.game.priceDivisor) {
                        this.closeConfirm();
                        this.game.pendingKey = 0;
                        this.game.keyHeld = false;
                        this.game.currentLevel = 59;
                        this.game.stageNumber = 2;
                        this.game.goldCoins -= 100 / this.game.priceDivisor;
                        this.game.flags[0] = 0;
                    } else {
                        if (this.game.sound.purchased[0] == 1) {
                            this.game.sound.startPurchase(3);
                        } else {
                            this.showTip("\u5bf9\u4e0d\u8d77\uff0c\u94b1\u4e0d\u591f", 1);
                        }
                        this.closeConfirm();
                        this.consumeKey();
                    }
                }
                // The bag (34), challenge (19) and achievement (40) lists move their cursor here.
                if (this.game.stageNumber == 34) {
                    this.handleListInput(3, 0);
                } else if (this.game.stageNumber == 19) {
                    this.handleListInput(3, 2);
                } else if (this.game.stageNumber == 40) {
                    this.handleListInput(3, 3);
                }
                // State 27 moves experience between the pool and the selected stat's invested
                // points. Left takes points back and right invests them. Confirm raises a
                // quick-upgrade prompt, and when that is accepted it spends what is missing or
                // invests the whole pool if it falls short.
                if (this.game.stageNumber == 27) {
                    if (!this.game.menuLocked) {
                        if (this.key == 4) {
                            // take experience back out of the skill; step grows while held
                            this.key = 0;
                            this.leftPresses++;
                            this.step = 10 * (1 + this.leftPresses / 5);
                            this.rightPresses = 0;
                            if (this.game.equipGrades[this.game.activeWeapon][this.screen.selectedIndex] > 0) {
                                if (this.game.equipGrades[this.game.activeWeapon][this.screen.selectedIndex] >= this.step) {
                                    this.game.expPoints += this.step;
                                    this.game.equipGrades[this.game.activeWeapon][this.screen.selectedIndex] -= this.step;
                                } else {
                                    this.game.expPoints += this.game.equipGrades[this.game.activeWeapon][this.screen.selectedIndex];
                                    this.game.equipGrades[this.game.activeWeapon][this.screen.selectedIndex] = 0;
                                }
                                this.game.clampExperience();
                            }
                        } else if (this.key == 8) {
                            this.rightPresses++;
                            this.leftPresses = 0;
                            this.step = 10 * (1 + this.rightPresses / 5);
                            this.key = 0;
                            // For example, with 150 needed, 140 invested and a step of 20, 20
                            // points move in and give 160. Since 160 >= 150, 10 points return to
                            // the pool, the stat level rises and the invested count resets to 0.
                            if (this.game.expPoints > 0 && this.game.equipGrades[this.game.activeWeapon][this.screen.selectedIndex + 3] < 3) {
                                if (this.game.expPoints > this.step) {
                                    this.game.expPoints -= this.step;
                                    this.game.equipGrades[this.game.activeWeapon][this.screen.selectedIndex] += this.step;
                                } else {
                                    this.game.equipGrades[this.game.activeWeapon][this.screen.selectedIndex] += this.game.expPoints;
                                    this.game.expPoints = 0;
                                }
                                if (this.game.equipGrades[this.game.activeWeapon][this.screen.selectedIndex]
                                        >= this.game.statTables[this.game.statRow][this.screen.selectedIndex + 3][this.game.equipGrades[this.game.activeWeapon][this.screen.selectedIndex + 3]]) {
                                    this.game.expPoints += this.game.equipGrades[this.game.activeWeapon][this.screen.selectedIndex]
                                            - this.game.statTables[this.game.statRow][this.screen.selectedIndex + 3][this.game.equipGrades[this.game.activeWeapon][this.screen.selectedIndex + 3]];
                                    this.game.equipGrades[this.game.activeWeapon][this.screen.selectedIndex + 3]++;
                                    this.game.equipGrades[this.game.activeWeapon][this.screen.selectedIndex] = 0;
                                    this.rightPresses = 0;
                                    if (this.game.weaponLevels[this.game.activeWeapon] < 10) {
                                        this.game.weaponLevels[this.game.activeWeapon]++;
                                    }
                                    // At weapon level 10, talk (16, 3) is loaded instead of the
                                    // success tip.
                                    if (this.game.weaponLevels[this.game.activeWeapon] >= 10) {
                                        this.game.loadTalk(16, 3);
                                    } else {
                                        this.showTip("\u5347\u7ea7\u6210\u529f", 1);
                                    }
                                    this.game.keyHeld = false;
                                    this.game.pendingKey = 0;
                                }
                            } else if (this.game.equipGrades[this.game.activeWeapon][this.screen.selectedIndex + 3] >= 3) {
                                this.showTip("\u7b49\u7ea7\u5df2\u6ee1", 1);
                            } else if (this.game.expPoints <= 0 && this.game.equipGrades[this.game.activeWeapon][this.screen.selectedIndex + 3] < 3) {
                                if (this.game.sound.purchased[0] == 1) {
                                    this.game.sound.startPurchase(2);
                                } else {
                                    this.showTip("\u7ecf\u9a8c\u4e0d\u8db3", 1);
                                }
                            }
                        } else if (this.key == 16) {
                            if (this.game.confirmOpen) {
                                this.closeConfirm();
                                // For example, with 150 needed and 40 invested, a pool of 200
                                // drops by 110 and the stat levels up. A pool of 100 instead
                                // becomes 140 invested and an empty pool.
                                if (this.game.expPoints + this.game.equipGrades[this.game.activeWeapon][this.screen.selectedIndex]
                                        >= this.game.statTables[this.game.statRow][this.screen.selectedIndex + 3][this.game.equipGrades[this.game.activeWeapon][this.screen.selectedIndex + 3]]) {
                                    this.game.expPoints -= this.game.statTables[this.game.statRow][this.screen.selectedIndex + 3][this.game.equipGrades[this.game.activeWeapon][this.screen.selectedIndex + 3]]
                                            - this.game.equipGrades[this.game.activeWeapon][this.screen.selectedIndex];
                                    this.game.equipGrades[this.game.activeWeapon][this.screen.selectedIndex + 3]++;
                                    this.game.equipGrades[this.game.activeWeapon][this.screen.selectedIndex] = 0;
                                    this.rightPresses = 0;
                                    this.leftPresses = 0;
                                    if (this.game.weaponLevels[this.game.activeWeapon] < 10) {
                                        this.game.weaponLevels[this.game.activeWeapon]++;
                                    }
                                    if (this.game.weaponLevels[this.game.activeWeapon] >= 10) {
                                        this.game.loadTalk(16, 3);
                                    } else {
                                        this.showTip("\u5347\u7ea7\u6210\u529f", 1);
                                    }
                                    this.consumeKey();
                                } else {
                                    this.game.equipGrades[this.game.activeWeapon][this.screen.selectedIndex] += this.game.expPoints;
                                    this.game.expPoints = 0;
                                }
                            } else if (this.game.equipGrades[this.game.activeWeapon][this.screen.selectedIndex + 3] < 3 && this.game.expPoints > 0) {
                                this.showConfirm("\u662f\u5426\u5feb\u901f\u5347\u7ea7", 0, 0);
                            } else if (this.game.equipGrades[this.game.activeWeapon][this.screen.selectedIndex + 3] < 3 && this.game.expPoints <= 0) {
                                if (this.game.sound.purchased[0] == 1) {
                                    this.closeMessage();
                                    this.closeConfirm();
                                    this.consumeKey();
                                    this.game.sound.startPurchase(2);
                                } else {
                                    this.showTip("\u7ecf\u9a8c\u4e0d\u8db3", 1);
                                }
                            } else if (this.game.equipGrades[this.game.activeWeapon][this.screen.selectedIndex + 3] >= 3) {
                                this.showTip("\u7b49\u7ea7\u5df2\u6ee1", 1);
                            }
                        } else if (this.key == 64 && this.game.confirmOpen) {
                            this.closeConfirm();
                            this.consumeKey();
                        }
                        // Code 55 switches weapon on the upgrade screen as well.
                        if (this.game.pendingKey == 55) {
                            this.game.cycleWeapon();
                            this.game.keyHeld = false;
                        } else if (this.game.pendingKey == 48) {}
                    } else {
                        // While the dialog holds menuLocked, keys go to game.handlePageKey
                        // instead.
                        this.game.handlePageKey();
                    }
                }
                if (this.game.stageNumber >= 28 && this.game.stageNumber <= 31) {
                    if (this.game.stageNumber != 31) {
                        // Quantity prompt for buying, handled once it is fully open. Up and down
                        // wrap quantity between 1 and 99 minus the owned count, so a stack never
                        // passes 99; for example, owning 95 allows 1 to 4.
                        if (this.game.confirmOpen && this.game.flags[45] >= 3 && !this.game.defeatPending) {
                            if (this.key == 1) {
                                this.game.quantity++;
                                if (this.game.quantity > 99 - this.game.itemCounts[this.purchaseItem][1]) {
                                    this.game.quantity = 1;
                                }
                                this.game.keyHeld = false;
                            } else if (this.key == 2) {
                                this.game.quantity--;
                                if (this.game.quantity <= 0) {
                                    this.game.quantity = 99 - this.game.itemCounts[this.purchaseItem][1];
                                }
                                this.game.keyHeld = false;
                            } else if (this.key == 64) {
                                this.closeConfirm();
                                this.key = 0;
                                this.game.keyHeld = false;
                            } else if (this.key == 16) {
                                this.game.keyHeld = false;
                                this.key = 0;
                                this.closeConfirm();
                                // Total cost is quantity * price / priceDivisor, divided after
                                // multiplying, so 3 of a 500 item with divisor 2 costs 750.
                                if (this.game.goldCoins < this.game.quantity * this.itemPrices[this.purchaseItem] / this.game.priceDivisor) {
                                    if (this.game.sound.purchased[0] == 1) {
                                        this.game.sound.startPurchase(3);
                                    } else {
                                        this.showTip("\u5bf9\u4e0d\u8d77\uff0c\u94b1\u4e0d\u591f", 1);
                                    }
                                    this.game.pendingKey = 0;
                                    this.key = 0;
                                } else {
                                    // items 3 to 5 are applied at once instead of stored
                                    if (this.purchaseItem >= 3 && this.purchaseItem <= 5) {
                                        if (this.purchaseItem == 3) {
                                            // Item 3 adds 60 experience each, then clampExperience
                                            // runs.
                                            this.game.expPoints += 60 * this.game.quantity;
                                            this.game.clampExperience();
                                            this.showTip("\u7ecf\u9a8c+" + 60 * this.game.quantity, 1);
                                            // When a stat was already at its cap, the gold is
                                            // credited here and then taken below, so the purchase
                                            // ends up free. addSpending receives a matching
                                            // negative amount.
                                            if (this.game.expPoints >= 99999) {
                                                this.showTip("\u7ecf\u9a8c\u5df2\u8fbe\u4e0a\u9650", 1);
                                                this.game.goldCoins += this.game.quantity * this.itemPrices[this.purchaseItem] / this.game.priceDivisor;
                                                this.game.addSpending(-this.game.quantity * this.itemPrices[this.purchaseItem]);
                                            }
                                        } else if (this.purchaseItem == 4) {
                                            // Item 4 raises baseAtk, which acts as the health
                                            // maximum (handleConfirm's revive refills health to
                                            // it), and the current health by 5 each. Item 5 does
                                            // the same for mana. Both are compared against
                                            // maxScore after clamping.
                                            this.game.baseAtk += 5 * this.game.quantity;
                                            this.game.player.health += 5 * this.game.quantity;
                                            this.showTip("\u751f\u547d\u4e0a\u9650+" + 5 * this.game.quantity, 1);
                                            this.game.clampHp();
                                            if (this.game.baseAtk == this.game.maxScore || this.game.player.health == this.game.maxScore) {
                                                this.showTip("\u751f\u547d\u5df2\u8fbe\u4e0a\u9650", 1);
                                                this.game.goldCoins += this.game.quantity * this.itemPrices[this.purchaseItem] / this.game.priceDivisor;
                                                this.game.addSpending(-this.game.quantity * this.itemPrices[this.purchaseItem]);
                                            }
                                        } else if (this.purchaseItem == 5) {
                                            this.game.manaMax += 5 * this.game.quantity;
                                            this.game.mana += 5 * this.game.quantity;
                                            this.game.clampMp();
                                            this.showTip("\u9b54\u6cd5\u4e0a\u9650+" + 5 * this.game.quantity, 1);
                                            if (this.game.manaMax == this.game.maxScore || this.game.mana == this.game.maxScore) {
                                                this.showTip("\u9b54\u6cd5\u5df2\u8fbe\u4e0a\u9650", 1);
                                                this.game.goldCoins += this.game.quantity * this.itemPrices[this.purchaseItem] / this.game.priceDivisor;
                                                this.game.addSpending(-this.game.quantity * this.itemPrices[this.purchaseItem]);
                                            }
                                        }
                                    } else {
                                        this.showTip("\u8d2d\u4e70\u6210\u529f", 1);
                                        this.game.itemCounts[this.purchaseItem][1] += this.game.quantity;
                                    }
                                    // Gold and spending are charged for every purchase that passes
                                    // the gold check, after any credit above. addSpending receives
                                    // the undivided price.
                                    this.game.goldCoins -= this.game.quantity * this.itemPrices[this.purchaseItem] / this.game.priceDivisor;
                                    this.game.addSpending(this.game.quantity * this.itemPrices[this.purchaseItem]);
                                }
                            }
                        }
                    } else {
                        // State 31 sells from the player's own list. Confirm raises the quantity
                        // prompt only for items with a non-zero price and when the list is not
                        // empty, and the quantity wraps between 1 and the owned count.
                        if (!this.game.confirmOpen) {
                            this.handleListInput(3, 0);
                        }
                        if (this.key == 16 && !this.game.confirmOpen) {
                            if (this.itemPrices[this.selectedItem] > 0) {
                                if (this.listEnd > 0) {
                                    this.showConfirm("\u6570\u91cf", 100, 0);
                                    this.game.quantity = 1;
                                }
                            } else {
                                this.showTip("\u6b64\u9053\u5177\u4e0d\u80fd\u5356", 1);
                            }
                            this.key = 0;
                            this.game.keyHeld = false;
                        }
                        if (this.game.confirmOpen) {
                            if (this.key == 1) {
                                this.game.quantity++;
                                if (this.game.quantity > this.game.itemCounts[this.selectedItem][1]) {
                                    this.game.quantity = 1;
                                }
                                this.game.keyHeld = false;
                            } else if (this.key == 2) {
                                this.game.quantity--;
                                if (this.game.quantity <= 0) {
                                    this.game.quantity = this.game.itemCounts[this.selectedItem][1];
                                }
                                this.game.keyHeld = false;
                            } else if (this.key == 64) {
                                this.closeConfirm();
                                this.key = 0;
                                this.game.keyHeld = false;
                            } else if (this.key == 16) {
                                this.key = 0;
                                this.game.keyHeld = false;
                                this.closeConfirm();
                                this.game.itemCounts[this.selectedItem][1] -= this.game.quantity;
                                // A sale pays a fifth of the base price, ignoring priceDivisor, so
                                // 3 items at 500 give 300.
                                this.game.goldCoins += this.game.quantity * this.itemPrices[this.selectedItem] / 5;
                                this.game.clampScore();
                                // When the last row sells out, the cursor steps back one row and
                                // the window is pulled up, so the shorter rebuilt list still
                                // contains the cursor.
                                if (this.game.itemCounts[this.selectedItem][1] <= 0 && this.game.flags[1] == this.itemList.size() - 1) {
                                    if (this.game.flags[1] > 0) {
                                        this.game.flags[1]--;
                                    }
                                    this.scrollOffset = this.game.flags[1] - 3;
                                    if (this.scrollOffset < 0) {
                                        this.scrollOffset = 0;
                                    }
                                }
                                this.buildItemList();
                            }
                        }
                    }
                }
                // Left and right change the volume by 20 within 0 to 100 and apply it at once.
                if (this.game.stageNumber == 5) {
                    if (this.key == 4) {
                        this.volume -= 20;
                        if (this.volume < 0) {
                            this.volume = 0;
                        }
                        this.game.renderer.setVolume(this.volume);
                    } else if (this.key == 8) {
                        this.volume += 20;
                        if (this.volume > 100) {
                            this.volume = 100;
                        }
                        this.game.renderer.setVolume(this.volume);
                    }
                }
                // The forge and gem handlers run on every pass and check the stage themselves.
                this.handleForgeInput();
                this.handleGemInput();
                // Confirm on the evolve detail screen (43) opens purchase 6.
                if (this.game.stageNumber == 43 && this.key == 16) {
                    this.game.sound.startPurchase(6);
                    this.consumeKey();
                }
            } else {
                this.game.checkStageEnd();
            }
            // The layout gets the key unless a confirm is open. States 14, 35 and 18 always get
            // it, state 26 routes it to statusScreen and state 35 to overlayScreen.
            if (!this.game.confirmOpen || this.game.stageNumber == 14 || this.game.stageNumber == 35 || this.game.stageNumber == 18) {
                if (this.game.stageNumber == 26) {
                    this.statusScreen.handleKey(this.key);
                } else if (this.game.stageNumber == 35) {
                    if (this.overlayScreen != null) {
                        this.overlayScreen.handleKey(this.key);
                    }
                } else if (this.screen != null) {
                    this.screen.handleKey(this.key);
                }
            }
            // keyHeld is cleared after each pass unless a confirm is open. On the upgrade screen
            // it is cleared only when a key was mapped.
            if (!this.game.confirmOpen && this.game.stageNumber != 27 || this.game.stageNumber == 27 && this.key != 0) {
                this.game.keyHeld = false;
            }
        }
    }

    public final void gotoPause() {
        this.game.stageNumber = 14;
        this.loadLayout("pause.uid");
    }

    /**
     * Saves the current stage in returnState, opens the upgrade screen (27) and resets the press
     * counters, so the step starts at 10.
     */
    private void openWeaponMenu() {
        this.returnState = this.game.stageNumber;
        this.game.stageNumber = 27;
        this.leftPresses = 0;
        this.rightPresses = 0;
        this.loadLayout("weapon.uid");
    }

    /**
     * Acts only in the field (stage 13) with no defeat pending. With no confirm open, it opens the
     * pause menu. Otherwise the first set flag decides the prompt: hitEnemyThisFrame (enter
     * targetLevel), jumpBoost (escort purchase), confirmFirst (story branch), saveConfirm (save)
     * or dialogOpen (revive). The key is consumed afterwards in every case.
     */
    public final void handleConfirm() {
        if (this.game.stageNumber == 13 && !this.game.defeatPending) {
            if (!this.game.confirmOpen) {
                this.gotoPause();
                this.closeMessage();
            } else if (this.game.hitEnemyThisFrame) {
                // A locked level only shows a tip. An unlocked level is entered through stage 2,
                // unless story row 3 has reached 4 without purchase 0, in which case the purchase
                // screen opens instead.
                if (this.levelUnlocked[this.game.targetLevel] == 1) {
                    if (this.game.story.storyRows[3][1] >= 4 && this.game.sound.purchased[0] == 0) {
                        this.game.sound.startPurchase(0);
                        this.game.hitEnemyThisFrame = false;
                        this.closeConfirm();
                    } else {
                        this.game.currentLevel = this.game.targetLevel;
                        this.game.checkTriggers();
                        this.game.stageNumber = 2;
                        this.closeConfirm();
                    }
                } else {
                    this.closeConfirm();
                    this.showTip("\u5173\u5361\u672a\u5f00\u542f", 1);
                    this.game.hitEnemyThisFrame = false;
                }
            } else if (this.game.jumpBoost) {
                this.game.jumpBoost = false;
                this.closeConfirm();
                this.game.sound.startPurchase(0);
                this.game.hitEnemyThisFrame = false;
                if (this.game.sound.flag > 0) {
                    this.game.sound.count = 2;
                    this.game.sound.flag = 0;
                }
                this.consumeKey();
            } else if (this.game.confirmFirst) {
                this.closeConfirm();
                this.game.confirmFirst = false;
                if (this.game.story.storyRows[5][1] == 3) {
                    this.game.stageScript.enterStage(11);
                } else {
                    this.game.stageScript.enterStage(16);
                }
            } else if (this.game.saveConfirm) {
                this.closeConfirm();
                this.game.saveConfirm = false;
                this.game.returnLevel = this.game.currentLevel;
                this.game.save.saveGame(1);
                this.showTip("\u5df2\u5b58\u6863", 1);
            } else if (this.game.dialogOpen && this.game.flags[45] >= 3) {
                this.closeConfirm();
                // Revive needs item 2 or 2000 / priceDivisor gold. It refills health to baseAtk
                // and mana to manaMax, and puts the player back into state 0.
                if (this.game.itemCounts[2][1] <= 0 && this.game.goldCoins < 2000 / this.game.priceDivisor) {
                    if (this.game.sound.purchased[0] == 1) {
                        this.game.sound.startPurchase(3);
                    } else {
                        this.showTip("\u5bf9\u4e0d\u8d77\uff0c\u94b1\u4e0d\u591f", 1);
                    }
                    this.game.pendingKey = 0;
                    this.game.keyHeld = false;
                } else {
                    this.game.player.health = this.game.baseAtk;
                    this.game.mana = this.game.manaMax;
                    this.game.isMoving = true;
                    this.game.player.state = 0;
                    // a revive potion is used before gold
                    if (this.game.itemCounts[2][1] > 0) {
                        this.game.itemCounts[2][1]--;
                    } else {
                        this.game.goldCoins -= 2000 / this.game.priceDivisor;
                        // addSpending gets the undivided 2000, as with other purchases.
                        this.game.addSpending(2000);
                    }
                    this.game.dialogOpen = false;
                }
            }
            this.game.keyHeld = false;
            this.game.pendingKey = 0;
        }
    }

    /**
     * State 42 lists the unlocked weapons with current and next-tier icons, or the max text at
     * tier 3. screen.count, set to the number of unlocked weapons when the layout loaded, decides
     * how many rows are filled. State 43 compares the next-tier row evolveWeapon at level 0
     * against the current row at the weapon's present stat levels.
     */
    public final void updateEvolvePanel() {
        if (this.game.stageNumber == 42) {
            this.screen.findChild("label8").setNormalImage((Image) null);
            this.screen.findChild("label6").setNormalImage((Image) null);
            this.screen.findChild("label17").setNormalImage((Image) null);
            this.screen.findChild("label26").setNormalImage((Image) null);
            this.screen.findChild("label18").setNormalImage((Image) null);
            this.screen.findChild("label20").setNormalImage((Image) null);
            this.screen.findChild("label23").setNormalImage((Image) null);
            this.screen.findChild("label28").setNormalImage((Image) null);
            this.screen.findChild("label24").setNormalImage((Image) null);
            this.screen.findChild("label19").setNormalImage((Image) null);
            this.screen.findChild("label25").setNormalImage((Image) null);
            this.screen.findChild("label27").setNormalImage((Image) null);
            this.screen.findChild("label29").setNormalImage((Image) null);
            this.screen.findChild("label30").setNormalImage((Image) null);
            this.screen.findChild("label31").setNormalImage((Image) null);
            if (this.game.weaponTiers[0] < 3) {
                this.screen.findChild("label8").setNormalImage(this.game.wqNameImages[this.game.weaponTiers[0] - 1]);
                // tier - 1 and tier + 8 are the current tier's small and large icons, and tier and
                // tier + 9 are the next tier's.
                this.screen.findChild("label6").setNormalImage(this.game.wqNameImages[this.game.weaponTiers[0] + 8]);
                this.screen.findChild("label23").setNormalImage(this.game.wqNameImages[this.game.weaponTiers[0]]);
                this.screen.findChild("label28").setNormalImage(this.game.wqNameImages[this.game.weaponTiers[0] + 9]);
                this.screen.findChild("label29").setNormalImage(this.game.jmImages[9]);
            } else {
                this.screen.findChild("label8").setNormalImage(this.game.wqNameImages[this.game.weaponTiers[0] - 1]);
                this.screen.findChild("label6").setNormalImage(this.game.wqNameImages[this.game.weaponTiers[0] + 8]);
                this.screen.findChild("label29").setCaption(this.evolveMaxText);
            }
            if (this.screen.count >= 2) {
                if (this.game.weaponTiers[1] < 3) {
                    this.screen.findChild("label17").setNormalImage(this.game.wqNameImages[3 + this.game.weaponTiers[1] - 1]);
                    this.screen.findChild("label26").setNormalImage(this.game.wqNameImages[3 + this.game.weaponTiers[1] + 8]);
                    this.screen.findChild("label24").setNormalImage(this.game.wqNameImages[3 + this.game.weaponTiers[1]]);
                    this.screen.findChild("label19").setNormalImage(this.game.wqNameImages[3 + this.game.weaponTiers[1] + 9]);
                    this.screen.findChild("label30").setNormalImage(this.game.jmImages[9]);
                } else {
                    this.screen.findChild("label17").setNormalImage(this.game.wqNameImages[3 + this.game.weaponTiers[1] - 1]);
                    this.screen.findChild("label26").setNormalImage(this.game.wqNameImages[3 + this.game.weaponTiers[1] + 8]);
                    this.screen.findChild("label30").setCaption(this.evolveMaxText);
                }
                if (this.screen.count >= 3) {
                    if (this.game.weaponTiers[2] < 3) {
                        this.screen.findChild("label18").setNormalImage(this.game.wqNameImages[6 + this.game.weaponTiers[2] - 1]);
                        this.screen.findChild("label20").setNormalImage(this.game.wqNameImages[6 + this.game.weaponTiers[2] + 8]);
                        this.screen.findChild("label25").setNormalImage(this.game.wqNameImages[6 + this.game.weaponTiers[2]]);
                        this.screen.findChild("label27").setNormalImage(this.game.wqNameImages[6 + this.game.weaponTiers[2] + 9]);
                        this.screen.findChild("label31").setNormalImage(this.game.jmImages[9]);
                        return;
                    }
                    this.screen.findChild("label18").setNormalImage(this.game.wqNameImages[6 + this.game.weaponTiers[2] - 1]);
                    this.screen.findChild("label20").setNormalImage(this.game.wqNameImages[6 + this.game.weaponTiers[2] + 8]);
                    this.screen.findChild("label31").setCaption(this.evolveMaxText);
                    return;
                }
            }
        } else if (this.game.stageNumber == 43) {
            this.screen.findChild("label21").setNormalImage(this.game.wqNameImages[this.evolveWeapon]);
            this.screen.findChild("label18").setNormalImage(this.game.wqNameImages[this.evolveWeapon + 9]);
            this.screen.findChild("label20").setNormalImage(this.game.wqNameImages[this.evolveWeapon - 1]);
            this.screen.findChild("label17").setNormalImage(this.game.wqNameImages[this.evolveWeapon + 8]);
            this.screen.findChild("label43").setCaption(Integer.toString(this.game.statTables[this.evolveWeapon][0][0]));
            this.screen.findChild("label44").setCaption(Integer.toString(this.game.statTables[this.evolveWeapon][1][0]));
            this.screen.findChild("label45").setCaption(this.game.statTables[this.evolveWeapon][2][0] + "%");
            this.screen.findChild("label35").setCaption(Integer.toString(this.game.statTables[this.evolveWeapon - 1][0][this.game.equipGrades[this.game.activeWeapon][3]]));
            this.screen.findChild("label36").setCaption(Integer.toString(this.game.statTables[this.evolveWeapon - 1][1][this.game.equipGrades[this.game.activeWeapon][4]]));
            this.screen.findChild("label37").setCaption(this.game.statTables[this.evolveWeapon - 1][2][this.game.equipGrades[this.game.activeWeapon][5]] + "%");
            // evolveWeapon / 3 recovers the weapon number, so this shows the current tier's
            // display number plus one.
            this.screen.findChild("label38").setCaption(4 + this.game.weaponTiers[this.evolveWeapon / 3] + "\u6bb5");
            this.screen.findChild("label39").setCaption(this.skillNames[this.evolveWeapon]);
        }
    }

    /**
     * Button callback from the layout. Ignored while a message is still sliding in (flags[46]
     * == 0).
     */
    public final void onValueSelected(String name) {
        if (!this.game.messageOpen || this.game.messageOpen && this.game.flags[46] != 0) {
            // On the purchase screen, LSOFT follows sound.state. From 0 or 4 it shows the sending
            // layout and dispatches; at 3 it returns through navigateByState; at 2 it reloads
            // sms<smsType>.uid and sets the state to 0. RSOFT at state 0 closes an open confirm or
            // returns, and for smsType 4 it also marks a defeat pending or ends the running
            // challenge with code 2.
            if (this.game.stageNumber == 35) {
                if (this.game.stageNumber == 35) {
                    if (name.equals("LSOFT")) {
                        if (this.game.sound.state == 0 || this.game.sound.state == 4) {
                            this.game.sound.state = 1;
                            this.loadSecondaryLayout("smsstate.uid");
                            // The two images are cleared while the request is being sent.
                            this.overlayScreen.findChild("label10").setNormalImage((Image) null);
                            this.overlayScreen.findChild("label11").setNormalImage((Image) null);
                            this.game.hud.overlayScreen.findChild("textbox0").setCaption("\u77ed\u4fe1\u53d1\u9001\u4e2d......");
                            this.closeConfirm();
                            this.game.sound.dispatch();
                            this.consumeKey();
                            return;
                        }
                        if (this.game.sound.state == 3) {
                            this.navigateByState();
                            this.consumeKey();
                            return;
                        }
                        if (this.game.sound.state == 2) {
                            this.game.hud.loadSecondaryLayout("sms" + this.game.sound.smsType + ".uid");
                            this.game.sound.state = 0;
                            this.consumeKey();
                            return;
                        }
                    } else if (name.equals("RSOFT")) {
                        if (this.game.sound.state == 0) {
                            if (this.game.confirmOpen) {
                                this.closeConfirm();
                                return;
                            }
                            this.navigateByState();
                            if (this.game.sound.smsType == 4) {
                                if (!this.game.inChallenge) {
                                    this.game.defeatPending = true;
                                    return;
                                }
                                this.game.hud.challengeFinished = 2;
                                return;
                            }
                        } else {
                            if (this.game.sound.state == 3) {
                                this.navigateByState();
                                this.consumeKey();
                                return;
                            }
                            if (this.game.sound.state == 2 || this.game.sound.state == 4) {
                                if (!this.game.confirmOpen) {
                                    this.game.hud.loadSecondaryLayout("sms" + this.game.sound.smsType + ".uid");
                                    this.game.sound.state = 0;
                                    return;
                                }
                                this.closeConfirm();
                                this.consumeKey();
                            }
                        }
                    }
                }
                return;
            }
            // In the buy and sell shops, RSOFT goes back to the layout of returnState, and any
            // other stage falls back to the trade list (33). Another button in a buy shop picks
            // the selected item and raises the quantity prompt if one unit is affordable and fewer
            // than 99 are owned.
            if (this.game.stageNumber >= 28 && this.game.stageNumber <= 31) {
                this.purchaseItem = -1;
                if (name.equals("RSOFT")) {
                    this.closeMessage();
                    this.game.flags[1] = 0;
                    this.scrollOffset = 0;
                    this.game.stageNumber = this.returnState;
                    if (this.game.stageNumber == 32) {
                        this.loadLayout("buysell2.uid");
                    } else if (this.game.stageNumber == 21) {
                        this.loadLayout("gemnpc.uid");
                    } else if (this.game.stageNumber == 44) {
                        this.loadLayout("wqState.uid");
                    } else {
                        this.game.stageNumber = 33;
                        this.loadLayout("buysell.uid");
                    }
                } else if (this.game.stageNumber != 31) {
                    if (this.game.stageNumber == 29) {
                        this.purchaseItem = this.shopItems[0][this.screen.selectedIndex];
                    } else if (this.game.stageNumber == 28) {
                        this.purchaseItem = this.shopItems[1][this.screen.selectedIndex];
                    } else {
                        this.purchaseItem = this.shopItems[2][this.screen.selectedIndex];
                    }
                }
                if (this.purchaseItem >= 0 && this.game.stageNumber != 35) {
                    // This check covers one unit only. The total for the chosen quantity is
                    // checked again when processInput confirms it.
                    if (this.game.goldCoins >= this.itemPrices[this.purchaseItem] / this.game.priceDivisor) {
                        if (!this.game.confirmOpen) {
                            if (this.game.itemCounts[this.purchaseItem][1] < 99) {
                                this.closeMessage();
                                this.showConfirm("\u6570\u91cf", 100, 0);
                                this.game.quantity = 1;
                                this.consumeKey();
                                return;
                            }
                            this.showTip("\u6570\u91cf\u5df2\u6ee1", 1);
                            return;
                        }
                    } else {
                        if (this.game.sound.purchased[0] == 1) {
                            this.game.sound.startPurchase(3);
                        } else {
                            this.showTip("\u5bf9\u4e0d\u8d77\uff0c\u94b1\u4e0d\u591f", 1);
                        }
                        this.game.pendingKey = 0;
                        this.key = 0;
                    }
                }
                return;
            }
            // RSOFT or the resume button drop the pause layout and return to the field. The sound
            // and help screens set fromPause, so their RSOFT comes back here. The exit button
            // changes the game state and leaves any challenge.
            if (this.game.stageNumber == 14) {
                if (name.equals("RSOFT") || name.equals("\u7ee7\u7eed")) {
                    this.game.stageNumber = 13;
                    this.game.fromPause = false;
                    this.screen = null;
                    return;
                }
                if (name.equals("\u97f3\u4e50")) {
                    this.volume = this.game.renderer.getVolume();
                    this.game.stageNumber = 5;
                    this.loadLayout("sound.uid");
                    this.game.fromPause = true;
                    return;
                }
                if (name.equals("\u5e2e\u52a9")) {
                    this.game.stageNumber = 6;
                    this.loadLayout("help.uid");
                    this.game.fromPause = true;
                    return;
                }
                if (name.equals("\u9000\u51fa")) {
                    this.game.changeState(1, 1);
                    this.game.fromPause = false;
                    this.game.inChallenge = false;
                    return;
                }
            } else if (this.game.stageNumber != 6 && this.game.stageNumber != 7 && this.game.stageNumber != 5) {
                // The weapon status buttons open the upgrade, socket, forge, gem shop and material
                // shop screens. Each records 44 in returnState, and openWeaponMenu does so itself.
                if (this.game.stageNumber == 44) {
                    if (name.equals("RSOFT")) {
                        this.game.stageNumber = 26;
                        this.screen = null;
                        return;
                    }
                    if (name.equals("\u5347\u7ea7")) {
                        this.openWeaponMenu();
                        return;
                    }
                    if (name.equals("\u9576\u5d4c")) {
                        // Both description tables are read again on each entry to the socket
                        // screen.
                        this.itemDescriptions = null;
                        this.itemDescriptions = ShortArrayReader.readStringTable("/rwjx/daoju.txt");
                        this.gemDescriptions = null;
                        this.gemDescriptions = ShortArrayReader.readStringTable("/rwjx/daoju1.txt");
                        this.returnState = this.game.stageNumber;
                        this.game.stageNumber = 9;
                        this.cursorIndex = 0;
                        this.loadLayout("gem.uid");
                        return;
                    }
                    if (name.equals("\u953b\u9020")) {
                        this.returnState = this.game.stageNumber;
                        this.game.stageNumber = 38;
                        this.loadLayout("duanzao1.uid");
                        return;
                    }
                    if (name.equals("\u5b9d\u77f3")) {
                        this.returnState = this.game.stageNumber;
                        this.game.stageNumber = 30;
                        this.loadLayout("buygem.uid");
                        return;
                    }
                    if (name.equals("\u6750\u6599")) {
                        this.returnState = this.game.stageNumber;
                        this.game.stageNumber = 28;
                        this.loadLayout("buyweapon.uid");
                        this.screen.count = 6;
                        return;
                    }
                } else if (this.game.stageNumber != 26 && this.game.stageNumber != 33 && this.game.stageNumber != 21 && this.game.stageNumber != 32) {
                    if (this.game.stageNumber != 34 && this.game.stageNumber != 36 && this.game.stageNumber != 27 && this.game.stageNumber != 40) {
                        // Mall buttons: gold is offered only below 999999 and experience below
                        // 99999. The limit item is refused once purchased[1] is set or when
                        // baseAtk and manaMax are both at 999, and the automatic item is refused
                        // once purchased[2] is set. The key is consumed whichever button was
                        // pressed.
                        if (this.game.stageNumber == 41) {
                            if (name.equals("RSOFT")) {
                                if (this.achievementLabels != null) {
                                    this.achievementLabels = null;
                                }
                                this.screen = null;
                                this.game.flags[1] = 0;
                                this.scrollOffset = 0;
                                this.game.stageNumber = 26;
                            } else if (name.equals("\u91d1\u5e01")) {
                                if (this.game.goldCoins < 999999) {
                                    this.game.sound.startPurchase(3);
                                } else {
                                    this.showTip("\u5df2\u8fbe\u4e0a\u9650", 1);
                                }
                            } else if (name.equals("\u8fdb\u5316")) {
                                this.returnState = this.game.stageNumber;
                                this.game.stageNumber = 42;
                                this.loadLayout("smsWq1.uid");
                                this.screen.count = (byte) (this.game.maxWeaponUnlocked + 1);
                            } else if (name.equals("\u7ecf\u9a8c")) {
                                if (this.game.expPoints < 99999) {
                                    this.game.sound.startPurchase(2);
                                } else {
                                    this.game.hud.showTip("\u5df2\u8fbe\u4e0a\u9650", 1);
                                }
                            } else if (name.equals("\u4e0a\u9650")) {
                                if (this.game.sound.purchased[1] == 0) {
                                    if (this.game.baseAtk >= 999 && this.game.manaMax >= 999) {
                                        this.game.hud.showTip("\u5df2\u8fbe\u4e0a\u9650", 1);
                                    } else {
                                        this.game.sound.startPurchase(1);
                                    }
                                } else {
                                    this.showTip("\u5df2\u8d2d\u4e70", 1);
                                }
                            } else if (name.equals("\u81ea\u52a8")) {
                                if (this.game.sound.purchased[2] == 0) {
                                    this.game.sound.startPurchase(5);
                                } else {
                                    this.showTip("\u5df2\u8d2d\u4e70", 1);
                                }
                            }
                            this.game.pendingKey = 0;
                            this.key = 0;
                            return;
                        }
                        if (this.game.stageNumber != 42 && this.game.stageNumber != 43) {
                            // Teleport screen: the first button press on an open destination
                            // raises the fee prompt, and a second press while it is open pays and
                            // travels.
                            if (this.game.stageNumber == 18) {
                                if (name.equals("RSOFT")) {
                                    if (this.game.confirmOpen) {
                                        this.closeConfirm();
                                        return;
                                    }
                                    this.game.stageNumber = 13;
                                    this.screen = null;
                                    this.closeMessage();
                                    return;
                                }
                                if (name.equals("button0")) {
                                    if (this.game.confirmOpen) {
                                        if (this.game.goldCoins >= 100 / this.game.priceDivisor) {
                                            // For example, entry 1 sets currentLevel to 18,
                                            // charges 100 / priceDivisor gold and passes 100 to
                                            // addSpending.
                                            this.game.currentLevel = this.teleportLevels[this.screen.selectedIndex] - 1;
                                            this.game.goldCoins -= 100 / this.game.priceDivisor;
                                            this.game.addSpending(100);
                                            this.game.stageNumber = 2;
                                            this.game.flags[0] = 0;
                                            this.game.scrollY2 = 2;
                                            this.screen = null;
                                            return;
                                        }
                                        this.closeConfirm();
                                        if (this.game.sound.purchased[0] == 1) {
                                            this.game.sound.startPurchase(3);
                                        } else {
                                            this.showTip("\u5bf9\u4e0d\u8d77\uff0c\u94b1\u4e0d\u591f", 1);
                                        }
                                        this.game.pendingKey = 0;
                                        this.key = 0;
                                        return;
                                    }
                                    if (this.teleportOpen[this.screen.selectedIndex] == 1) {
                                        // The prompt text is chosen by whether priceDivisor is 1.
                                        if (this.game.priceDivisor == 1) {
                                            this.showConfirm("\u4f20\u9001\u82b1\u8d39100\u91d1\uff1f", 0, 0);
                                        } else {
                                            this.showConfirm("\u4f20\u9001\u82b1\u8d3950\u91d1\uff1f", 0, 0);
                                        }
                                    } else {
                                        this.showTip("\u5c1a\u672a\u5f00\u542f", 1);
                                    }
                                    this.key = 0;
                                    this.game.pendingKey = 0;
                                }
                            }
                        } else {
                            // RSOFT from the evolve list (42) goes to the mall (41), and from the
                            // detail screen (43) back to the list. Button b on a weapon below tier
                            // 3 makes it active and opens 43 with evolveWeapon set to its
                            // next-tier row.
                            if (name.equals("RSOFT")) {
                                if (this.game.stageNumber == 42) {
                                    this.game.stageNumber = 41;
                                    this.loadLayout("shangcheng.uid");
                                } else {
                                    this.game.stageNumber = 42;
                                    this.loadLayout("smsWq1.uid");
                                    this.screen.count = (byte) (this.game.maxWeaponUnlocked + 1);
                                }
                                this.consumeKey();
                                return;
                            }
                            if (name.equals("b") && this.game.weaponTiers[this.screen.selectedIndex] < 3) {
                                this.returnState = this.game.stageNumber;
                                this.game.stageNumber = 43;
                                this.game.activeWeapon = this.screen.selectedIndex;
                                this.game.updateWeaponStats();
                                // For example, weapon 2 at tier 1 gives 7.
                                this.evolveWeapon = this.screen.selectedIndex * 3 + this.game.weaponTiers[this.screen.selectedIndex];
                                this.loadLayout("smsWq2.uid");
                                this.consumeKey();
                                return;
                            }
                        }
                    } else if (name.equals("RSOFT") && (this.game.stageNumber != 27 || this.game.stageNumber == 27 && !this.game.menuLocked)) {
                        if (this.achievementLabels != null) {
                            this.achievementLabels = null;
                        }
                        this.screen = null;
                        this.game.flags[1] = 0;
                        this.scrollOffset = 0;
                        if (this.game.stageNumber == 27) {
                            this.game.stageNumber = 44;
                            this.game.messageOpen = false;
                            this.loadLayout("wqState.uid");
                            return;
                        }
                        this.game.stageNumber = 26;
                        return;
                    }
                } else if (name.equals("RSOFT")) {
                    this.game.flags[1] = 0;
                    this.scrollOffset = 0;
                    this.game.stageNumber = 13;
                    this.statusScreen.selectedIndex = 0;
                    this.questText = null;
                    this.questTable = null;
                    if (this.screen != null) {
                        this.screen = null;
                        return;
                    }
                } else if (name.equals("\u56de\u57ce")) {
                    if (!this.game.confirmOpen) {
                        // The paid return is offered from level 2 upward outside challenges,
                        // except on levels 59 and 67. On level 59 the button just closes the menu.
                        if (this.game.currentLevel >= 2 && !this.game.inChallenge && this.game.currentLevel != 59 && this.game.currentLevel != 67) {
                            if (this.game.story.storyRows[3][1] >= 4 && this.game.sound.purchased[0] == 0) {
                                this.game.sound.startPurchase(0);
                                this.game.hitEnemyThisFrame = false;
                                return;
                            }
                            this.showConfirm("\u8fd4\u56de\u82b1\u8d39" + 100 / this.game.priceDivisor + "\u91d1\uff1f", 0, 0);
                            this.consumeKey();
                            return;
                        }
                        if (this.game.currentLevel == 59) {
                            this.game.stageNumber = 13;
                            this.screen = null;
                            return;
                        }
                        this.showTip("\u672a\u5f00\u542f", 1);
                        return;
                    }
                } else {
                    // Status and trade menu buttons. Every sub-screen except the hero, bag and
                    // achievement screens records the current stage in returnState.
                    if (name.equals("\u72b6\u6001")) {
                        this.loadLayout("hero.uid");
                        this.game.stageNumber = 36;
                        return;
                    }
                    if (name.equals("\u80cc\u5305")) {
                        this.itemDescriptions = null;
                        this.itemDescriptions = ShortArrayReader.readStringTable("/rwjx/daoju.txt");
                        this.game.stageNumber = 34;
                        this.loadLayout("item.uid");
                        this.buildItemList();
                        return;
                    }
                    if (name.equals("\u6210\u5c31")) {
                        this.game.stageNumber = 40;
                        this.loadLayout("chengjiu.uid");
                        this.buildAchievementList();
                        return;
                    }
                    if (name.equals("\u6b66\u5668")) {
                        // The weapon screens are closed on levels 0, 1 and 67.
                        if (this.game.currentLevel != 0 && this.game.currentLevel != 1 && this.game.currentLevel != 67) {
                            this.game.stageNumber = 44;
                            this.loadLayout("wqState.uid");
                            return;
                        }
                        this.showTip("\u672a\u5f00\u542f", 1);
                        return;
                    }
                    if (name.equals("\u9576\u5d4c")) {
                        this.itemDescriptions = null;
                        this.itemDescriptions = ShortArrayReader.readStringTable("/rwjx/daoju.txt");
                        this.gemDescriptions = null;
                        this.gemDescriptions = ShortArrayReader.readStringTable("/rwjx/daoju1.txt");
                        this.returnState = this.game.stageNumber;
                        this.game.stageNumber = 9;
                        this.cursorIndex = 0;
                        this.loadLayout("gem.uid");
                        return;
                    }
                    if (name.equals("\u8d2d\u4e70")) {
                        this.returnState = this.game.stageNumber;
                        this.game.stageNumber = 29;
                        this.loadLayout("buyitem.uid");
                        return;
                    }
                    if (name.equals("\u953b\u9020")) {
                        this.returnState = this.game.stageNumber;
                        this.game.stageNumber = 38;
                        this.loadLayout("duanzao1.uid");
                        return;
                    }
                    if (name.equals("\u5b9d\u77f3")) {
                        this.returnState = this.game.stageNumber;
                        this.game.stageNumber = 30;
                        this.loadLayout("buygem.uid");
                        return;
                    }
                    if (name.equals("\u6750\u6599")) {
                        this.returnState = this.game.stageNumber;
                        this.game.stageNumber = 28;
                        this.loadLayout("buyweapon.uid");
                        this.screen.count = 6;
                        return;
                    }
                    if (name.equals("\u5356\u51fa")) {
                        this.returnState = this.game.stageNumber;
                        this.game.stageNumber = 31;
                        this.loadLayout("sell.uid");
                        this.buildItemList();
                        return;
                    }
                    if (name.equals("\u5546\u57ce")) {
                        this.returnState = this.game.stageNumber;
                        this.game.stageNumber = 41;
                        this.loadLayout("shangcheng.uid");
                        return;
                    }
                }
            } else if (name.equals("RSOFT")) {
                // Help (6) or sound (5) opened from pause go back to pause. Anything else,
                // including state 7, loads stage 1.
                if (this.game.stageNumber != 6 && this.game.stageNumber != 5 || !this.game.fromPause) {
                    this.screen = null;
                    this.game.loadStage(1);
                    this.game.flags[0] = 0;
                    return;
                }
                this.gotoPause();
                return;
            }
        }
    }

    public final void updateAchievementPanel() {
        // Same four-row window as the other lists, over the 11 labels made by
        // buildAchievementList, which must run first. The selected entry also fills label29 and
        // label30 from chengjuText rows 1 and 2.
        this.listEnd = 11;
        if (this.listEnd - this.scrollOffset >= 4) {
            this.listEnd = 4 + this.scrollOffset;
        }
        for (int i = 0; i < this.cursorLabels[3].length; i++) {
            this.screen.findChild(this.cursorLabels[3][i]).setNormalImage((Image) null);
        }
        for (int i = this.scrollOffset; i < this.listEnd; i++) {
            this.screen.findChild(this.textLabels[3][i - this.scrollOffset]).setCaption(this.achievementLabels[i]);
            if (i == this.game.flags[1]) {
                this.screen.findChild("label29").setCaption(this.game.chengjuText[1][i]);
                this.screen.findChild("label30").setCaption(this.game.chengjuText[2][i]);
                this.screen.findChild(this.cursorLabels[3][i - this.scrollOffset]).setNormalImage(this.game.jmImages[22]);
            }
        }
    }

    private void fill(int rows) {
        // Redraws the four-row item window from itemList. Images are cleared first, and captions
        // of rows past the end are cleared by buildItemList. The selected row gets the cursor and
        // highlight, and textbox0 shows the gem description in state 10, the sale price (a fifth
        // of itemPrices) in 31, and the item description elsewhere.
        this.listEnd = this.itemList.size();
        if (this.listEnd - this.scrollOffset >= 4) {
            this.listEnd = 4 + this.scrollOffset;
        }
        for (int i = 0; i < this.cursorLabels[0].length; i++) {
            this.screen.findChild(this.cursorLabels[0][i]).setNormalImage((Image) null);
        }
        for (int i = 0; i < this.iconLabels[0].length; i++) {
            this.screen.findChild(this.iconLabels[0][i]).setNormalImage((Image) null);
            this.screen.findChild(this.textLabels[0][i]).setNormalImage((Image) null);
        }
        for (int i = this.scrollOffset; i < this.listEnd; i++) {
            int[] item = (int[]) this.itemList.elementAt(i);
            // Each row reads "name x count" from the shared itemCounts row, so counts changed
            // since buildItemList still show correctly.
            this.screen.findChild(this.iconLabels[0][i - this.scrollOffset]).setNormalImage(this.game.daojuImages[item[0]]);
            this.screen.findChild(this.textLabels[0][i - this.scrollOffset]).setCaption(this.itemNames[item[0]] + " x " + item[1]);
            this.screen.findChild(this.textLabels[0][i - this.scrollOffset]).setBgColor(4105381);
            if (i == this.game.flags[1]) {
                this.screen.findChild(this.cursorLabels[0][i - this.scrollOffset]).setNormalImage(this.game.jmImages[22]);
                this.screen.findChild(this.textLabels[0][i - this.scrollOffset]).setBgColor(16043145);
                this.screen.findChild(this.textLabels[0][i - this.scrollOffset]).setNormalImage(this.game.jmImages[14]);
                if (this.game.stageNumber == 10) {
                    this.selectedItem = item[0];
                    this.screen.findChild("textbox0").setCaption(this.gemDescriptions[item[0]][0]);
                } else if (this.game.stageNumber == 31) {
                    this.selectedItem = item[0];
                    this.screen.findChild("textbox0").setCaption("\u552e\u4ef7" + this.itemPrices[item[0]] / 5);
                } else {
                    this.screen.findChild("textbox0").setCaption(this.itemDescriptions[item[0]][0]);
                }
            }
        }
    }

    /**
     * Rows are shared int arrays from game.itemCounts, where column 0 is the id and column 1 the count.
     * Empty stacks are skipped, and state 10 keeps only gem ids 6 to 17.
     */
    private void buildItemList() {
        this.itemList = null;
        this.itemList = new Vector();
        if (this.game.stageNumber == 10) {
            // only gems (ids 6 to 17) can be socketed
            for (int i = 0; i < this.game.itemCounts.length; i++) {
                if (this.game.itemCounts[i][1] > 0 && this.game.itemCounts[i][0] >= 6 && this.game.itemCounts[i][0] <= 17) {
                    this.itemList.addElement(this.game.itemCounts[i]);
                }
            }
        } else {
            for (int i = 0; i < this.game.itemCounts.length; i++) {
                if (this.game.itemCounts[i][1] > 0) {
                    this.itemList.addElement(this.game.itemCounts[i]);
                }
            }
        }
        // Old captions are cleared in the list states because fill writes only the rows that still
        // have entries.
        if (this.screen != null && (this.game.stageNumber == 31 || this.game.stageNumber == 34 || this.game.stageNumber == 10)) {
            for (int i = 0; i < this.textLabels[0].length; i++) {
                this.screen.findChild(this.textLabels[0][i]).setCaption("");
            }
            this.screen.findChild("textbox0").setCaption("");
        }
    }

    /**
     * Moves flags[1] through a list with wrap-around and keeps a four-row window over it
     * (scrollOffset up to cursor - 3). pageSize is never read. List type 2 is the challenge list
     * (openChallenges entries), 3 has 11 entries and 0 or 1 use itemList. Type 2 also handles
     * entering a challenge.
     */
    private void handleListInput(int pageSize, int listType) {
        if (listType == 2) {
            this.listLast = this.openChallenges - 1;
        } else if (listType == 3) {
            this.listLast = 10;
        }
        // Moving down past the last entry wraps to 0 and resets the window. Moving up past 0 wraps
        // to the last entry with the window on the final four; for example, with 11 entries, up
        // from 0 gives cursor 10 and scrollOffset 7.
        if (this.game.pendingKey != 50 && this.game.pendingKey != -1) {
            if (this.game.pendingKey == 56 || this.game.pendingKey == -2) {
                this.closeMessage();
                this.game.flags[1]++;
                if (listType < 2) {
                    this.listLast = this.itemList.size() - 1;
                }
                if (this.game.flags[1] >= this.listLast + 1) {
                    this.game.flags[1] = 0;
                    this.scrollOffset = 0;
                } else if (this.game.flags[1] - this.scrollOffset > 3) {
                    this.scrollOffset = this.game.flags[1] - 3;
                }
            }
        } else {
            this.closeMessage();
            this.game.flags[1]--;
            if (this.game.flags[1] < 0) {
                if (listType < 2) {
                    this.listLast = this.itemList.size() - 1;
                }
                this.game.flags[1] = this.listLast;
                this.scrollOffset = this.game.flags[1] - 3;
                if (this.scrollOffset < 0) {
                    this.scrollOffset = 0;
                }
            } else if (this.game.flags[1] < this.scrollOffset) {
                this.scrollOffset = this.game.flags[1];
            }
        }
        // Any list movement also dismisses a tip at once.
        if (this.game.messageOpen) {
            this.game.flags[45] = 0;
            this.game.flags[46] = 0;
            this.game.messageOpen = false;
        }
        // The first confirm shows the fee prompt. The second, if gold covers challengeFees /
        // priceDivisor, saves the level, loads challengeLevels - 1 through stage 2, charges the
        // fee and copies the rule row. For example, entry 1's row {0,1,30,1,1,4} gives limit 2160,
        // type 1 with 30 kills, and reward type 1, item 1, count 4.
        if (listType == 2) {
            if (this.key == 16) {
                if (!this.game.confirmOpen) {
                    this.showConfirm("\u8fdb\u5165\u82b1\u8d39" + this.challengeFees[this.game.flags[1]] / this.game.priceDivisor + "\u91d1", 0, 0);
                } else if (this.game.goldCoins >= this.challengeFees[this.game.flags[1]] / this.game.priceDivisor) {
                    this.previousLevel = this.game.currentLevel;
                    this.game.currentLevel = this.challengeLevels[this.game.flags[1]] - 1;
                    this.challengeIndex = this.game.flags[1];
                    this.game.stageNumber = 2;
                    this.game.inChallenge = true;
                    this.game.goldCoins -= this.challengeFees[this.game.flags[1]] / this.game.priceDivisor;
                    this.game.addSpending(this.challengeFees[this.game.flags[1]]);
                    this.closeConfirm();
                    this.game.segmentActive = true;
                    this.game.phase = 1;
                    this.game.segmentCounter = 0;
                    // This works out to 17 * game.selectedItem.
                    this.game.challengeTimer = 20 * this.game.selectedItem - 3 * this.game.selectedItem;
                    this.game.killCount = 0;
                    this.challengeTimeLimit = this.challengeTimes[this.challengeRules[this.game.flags[1]][0]];
                    this.challengeType = this.challengeRules[this.game.flags[1]][1];
                    this.challengeTarget = this.challengeRules[this.game.flags[1]][2];
                    this.rewardType = this.challengeRules[this.game.flags[1]][3];
                    this.rewardItem = this.challengeRules[this.game.flags[1]][4];
                    this.rewardCount = this.challengeRules[this.game.flags[1]][5];
                    this.challengeFinished = 0;
                    this.game.challengeStep = 0;
                    this.checkpointIndex = 0;
                    this.game.spawnDelay = 0;
                    // Type 1 calls refreshChallenge once at the start, as updateKillChallenge does
                    // after each kill.
                    if (this.challengeType == 1) {
                        this.game.refreshChallenge();
                    }
                    this.screen = null;
                    this.game.flags[1] = 0;
                    this.scrollOffset = 0;
                } else {
                    if (this.game.sound.purchased[0] == 1) {
                        this.game.sound.startPurchase(3);
                    } else {
                        this.showTip("\u5bf9\u4e0d\u8d77\uff0c\u94b1\u4e0d\u591f", 1);
                    }
                    this.game.pendingKey = 0;
                    this.key = 0;
                    this.closeConfirm();
                }
                this.consumeKey();
                return;
            }
            // Back closes the fee prompt if it is open, and otherwise leaves the list for the
            // field with the cursor reset.
            if (this.key == 64) {
                if (this.game.confirmOpen) {
                    this.closeConfirm();
                } else {
                    this.game.stageNumber = 13;
                    this.screen = null;
                    this.game.flags[1] = 0;
                    this.scrollOffset = 0;
                }
                this.consumeKey();
            }
        }
    }

    public final void updateKillChallenge() {
        // Counts a kill for a running type-1 challenge. Reaching challengeTarget finishes it,
        // marks it done, records the result and runs the game's completion checks; for example,
        // challenge 1 ends on the 30th kill.
        if (this.challengeType == 1 && this.challengeFinished == 0) {
            this.game.killCount++;
            this.game.refreshChallenge();
            if (this.game.killCount >= this.challengeTarget) {
                this.challengeFinished = 1;
                this.challengeDone[this.challengeIndex] = 1;
                this.recordChallenge();
                this.game.checkAllCollected();
                this.game.announceAllCollected();
            }
        }
    }

    public final void onEnemyKilled(int enemyId) {
        // For types 3 and 4, killing the enemy whose id equals challengeTarget finishes the
        // challenge. In type 4 any other kill sets spawnDelay to 5 when it is 0.
        if (this.game.inChallenge && this.challengeFinished == 0 && this.challengeType >= 3) {
            if (enemyId == this.challengeTarget) {
                this.challengeFinished = 1;
                this.challengeDone[this.challengeIndex] = 1;
                this.recordChallenge();
                this.game.checkAllCollected();
                this.game.announceAllCollected();
                return;
            }
            if (this.challengeType == 4 && this.game.spawnDelay == 0) {
                this.game.spawnDelay = 5;
            }
        }
    }

    public final void recordChallenge() {
        // survival keeps the most kills, the others the shortest time
        if (this.challengeType == 0) {
            if (this.challengeKills > this.challengeBest[this.challengeIndex]) {
                this.challengeBest[this.challengeIndex] = this.challengeKills;
            }
        } else if (this.challengeBest[this.challengeIndex] == 0 || this.game.segmentCounter < this.challengeBest[this.challengeIndex]) {
            this.challengeBest[this.challengeIndex] = this.game.segmentCounter;
        }
        // pendingNotice becomes 3 only when every challenge in the group now open is done.
        if (this.openChallenges == 4) {
            this.game.story.pendingNotice = 3;
            for (int i = 0; i < 4; i++) {
                if (this.challengeDone[i] == 0) {
                    this.game.story.pendingNotice = 0;
                }
            }
            return;
        }
        if (this.openChallenges == 8) {
            this.game.story.pendingNotice = 3;
            for (int i = 4; i < 8; i++) {
                if (this.challengeDone[i] == 0) {
                    this.game.story.pendingNotice = 0;
                }
            }
        }
    }

    private void consumeKey() {
        // Clears the key in all three places, so neither later steps of processInput nor the
        // layout handle the same press again.
        this.key = 0;
        this.game.pendingKey = 0;
        this.game.keyHeld = false;
    }

    /**
     * Completed entries get the done suffix. The others show a progress count and a closing
     * parenthesis. Entries 1 and 2 show 0 until the entry before them is done. Entry 10 counts
     * finished challenges, and entries 3 to 9 use statValues[i - 2].
     */
    private void buildAchievementList() {
        this.achievementLabels = null;
        this.achievementLabels = new String[11];
        // For example, entry 5 not yet done shows its text, then statValues[3], then the closing
        // parenthesis.
        for (int i = 0; i < 11; i++) {
            this.achievementLabels[i] = this.game.chengjuText[0][i];
            if (this.game.flagBytes[i] == 1) {
                this.achievementLabels[i] = this.achievementLabels[i] + this.doneSuffix;
            } else if (i == 0) {
                this.achievementLabels[i] = this.achievementLabels[i] + this.game.statValues[0] + this.closeParen;
            } else if (i == 1) {
                if (this.game.flagBytes[0] == 0) {
                    this.achievementLabels[i] = this.achievementLabels[i] + "0" + this.closeParen;
                } else {
                    this.achievementLabels[i] = this.achievementLabels[i] + this.game.statValues[0] + this.closeParen;
                }
            } else if (i == 2) {
                if (this.game.flagBytes[1] == 0) {
                    this.achievementLabels[i] = this.achievementLabels[i] + "0" + this.closeParen;
                } else {
                    this.achievementLabels[i] = this.achievementLabels[i] + this.game.statValues[0] + this.closeParen;
                }
            } else if (i != 10) {
                this.achievementLabels[i] = this.achievementLabels[i] + this.game.statValues[i - 2] + this.closeParen;
            } else {
                // Counts every finished challenge across all 12, not just the open group.
                this.completedCount = 0;
                for (int j = 0; j < this.challengeDone.length; j++) {
                    if (this.challengeDone[j] == 1) {
                        this.completedCount++;
                    }
                }
                this.achievementLabels[i] = this.achievementLabels[i] + this.completedCount + this.closeParen;
            }
        }
    }
}
