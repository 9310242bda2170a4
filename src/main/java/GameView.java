/*
 * Runs the whole game as one full-screen canvas driven by a state machine: currentState holds one
 * of the STATE_ bytes, paint() dispatches on it to draw or advance the current screen, and
 * keyPressed() dispatches on it to handle input. Every change of screen goes through setState,
 * which records previousState and zeroes stateTimer. stateTimer is a frame counter on timed
 * screens and the cursor or page index on menus. Most drawing is queued in SpriteRenderer and
 * drawn once, sorted, at the end of each paint by flushDrawQueue. Play itself is delegated to the
 * EnemyManager in gameState, and the reached level (gameState.phase) is kept as a single byte in a
 * record store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Extends FullCanvas so the drawing area is the full 128x128 screen and the soft keys reach
 * keyPressed as the negative codes below.
 */
public final class GameView extends FullCanvas {
    public static byte volume = 0;
    public static final int SCREEN_WIDTH = 128;
    public static final int SCREEN_HEIGHT = 128;

    protected static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    protected static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    /**
     * Negative codes are the device's codes for the arrow, select and soft keys; keyPressed
     * compares against them directly.
     */
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;
    public static final int KEY_FIRE = -5;
    public static final int KEY_MENU = -11;
    /**
     * Number keys report the character code of their digit, so '0' is 48 and '5' is 53.
     */
    public static final byte KEY_0 = 48;
    public static final byte KEY_1 = 49;
    public static final byte KEY_2 = 50;
    public static final byte KEY_3 = 51;
    public static final byte KEY_4 = 52;
    public static final byte KEY_5 = 53;
    public static final byte KEY_6 = 54;
    public static final byte KEY_7 = 55;
    public static final byte KEY_8 = 56;
    public static final byte KEY_9 = 57;
    /**
     * These numbers are the case labels in paint() and keyPressed().
     */
    protected static final byte STATE_SPLASH_3 = -3;
    protected static final byte STATE_SPLASH_2 = -2;
    protected static final byte STATE_SPLASH_1 = -1;
    protected static final byte STATE_INTRO = 0;
    protected static final byte STATE_LOADING = 1;
    protected static final byte STATE_MAIN_MENU = 2;
    protected static final byte STATE_GAME_MENU = 3;
    protected static final byte STATE_SOUND = 4;
    protected static final byte STATE_HELP = 5;
    protected static final byte STATE_ABOUT = 6;
    protected static final byte STATE_GAMEPLAY = 7;
    protected static final byte STATE_DEATH_MENU = 8;
    protected static final byte STATE_PAUSED = 9;
    protected static final byte STATE_HINT = 10;
    protected static final byte STATE_TRANSITION_OUT = 11;
    protected static final byte STATE_EXIT = 13;
    protected static final byte STATE_TRANSITION_IN = 14;
    protected static final byte STATE_CURTAIN = 15;
    protected static final byte STATE_LEVEL_START = 16;
    protected static final byte STATE_ANIM_B = 17;
    protected static final byte STATE_CONGRATS = 18;
    protected static final byte STATE_EXITING = 19;
    protected static final byte STATE_LOGO = 20;
    protected static final byte STATE_RETURNING_TO_MENU = 21;
    protected static final byte STATE_LEVEL_SELECT = 22;
    /**
     * Starting at -3 makes the first paint show the first splash image; the chain then runs -3,
     * -2, -1, 20, 2.
     */
    static byte currentState = GameView.STATE_SPLASH_3;
    static byte previousState = GameView.STATE_SPLASH_3;
    /**
     * Reset to 0 by every setState. Timed screens count paints in it; menus use it as the selected
     * row, and the hint panel uses it as the page number.
     */
    static int stateTimer = 0;
    static int tickCount = 0;
    /**
     * updateGameplay only moves from state 16 into play while this is true.
     */
    static boolean musicEnabled = true;
    /**
     * Counted once per paint in states 7, 10 and 11.
     */
    public static int frameCount = 0;
    public static boolean introFinished = false;
    public static boolean pauseRequested = false;
    /**
     * Written by the left/right toggle and the confirm keys of state 4.
     */
    public static boolean soundOn = true;

    /**
     * Holds the level (camera, role data), the player and phase, the index of the current or
     * highest unlocked level.
     */
    EnemyManager gameState;
    static GameView instance;
    /**
     * Camera position captured when the game menu is opened from play.
     */
    int savedX = 0;
    int savedY = 0;

    /**
     * One entry per selectable level; drawLevelSelect shows index i as unlocked when i is at most
     * gameState.phase.
     */
    private static final String[] levelNames = {"第  一  关", "第  二  关", "第  三  关", "第  四  关", "第  五  关"};
    static byte pendingState;
    /**
     * Counts paints of the hint panel's open or close animation; the close key sets it back to 0.
     */
    static int transitionCounter = 0;
    /**
     * Chooses the hint text and the respawn point in drawScrollingText; only 0 and 1 have cases.
     */
    static byte levelIndex;
    /**
     * Text of the hint panel, two lines per page.
     */
    static String[] dialogLines;
    static String[] helpLines;
    /**
     * Set by the close key in state 10; drawScrollingText then runs the closing animation and
     * clears it again.
     */
    static boolean dialogClosed = false;
    /**
     * Set before each level load; the hint panel clears it, which is what keeps a retry from
     * showing the hint again.
     */
    static boolean showDialog = true;
    static byte lastLevel;
    static int levelCount = 7;
    /**
     * Credits text scrolled by drawAboutScroll in state 6.
     */
    private static final String[] aboutLines = new String[]{"示范互动娱乐", "示范工作室", "中国地区独家发行", "客服电话：", "000-00000000", "客服邮箱：", "kf@publisher.example", "开发:样例软件"};
    /**
     * Story and key guide scrolled by drawStoryScroll in the help state 5.
     */
    public static final String[] storyLines = new String[]{"游戏描述", "遥远的阿拉伯国度", "，一个和平且安详", "的国家，人们在女", "王的带领下生活美", "好。直到一天，王", "国的内部发生叛乱", "，阿比迪斯将军不", "愿过平静，没有战", "乱的生活。他决定", "取代女王，然后召", "集军队去消灭周围", "的国家，来实现自", "己的野心。女王没", "有兵权，所以只能", "靠自身的能力去挑", "战阿比迪斯!", "", "按键说明", "4键或方向左键：", "向左移动", "主角荡悠状态时根", "据主角面向荡出或", "转身", "6键或方向右键：", "向右移动", "主角荡悠状态时根", "据主角面向荡出或", "转身", "2键或方向上键：", "垂直跳起", "主角下落状态时打", "开降落伞", "8键或方向下键：", "蹲下", "蹲下时向下观察", "数字1键：", "向右上方跳起", "数字3键：", "向左上方跳起", "数字5键或OK键", "站立时普通攻击", "起跳时跳跃攻击", "蹲下时蹲下攻击", "", "特殊事件", "每一关到达特定的", "地点过关", "", "主角每获得50个", "宝石增加生命值上", "限一格", "", "红色宝石：苹果和", "宝石总数各加10", "", "红心：生命值上限", "加1，同时补满生", "命", "", "鸡腿增加生命值2"};
    /**
     * Number of two-line pages in dialogLines, computed each paint while the panel is open and
     * used to bound the page keys.
     */
    private int pageCount;
    /**
     * 0 or 1 in state 4; 1 means sound off.
     */
    int optionCursor = 0;
    static boolean keyHeld;
    /**
     * Set by showNotify so the next paint in state 7 returns to the pause screen after drawing one
     * game frame.
     */
    boolean resumeOnShow = false;
    /**
     * Opened and closed within each save or load call.
     */
    RecordStore recordStore;
    private Object lockObject;

    /**
     * The static instance gives other classes access to this canvas; the EnemyManager must exist
     * before any paint, since gameplay states use it.
     */
    public GameView() {
        instance = this;
        this.gameState = new EnemyManager();
    }

    /**
     * The old state is saved before being overwritten, so help, about and the level list can go
     * back to the screen that opened them. Zeroing the timer makes each new screen start its
     * count, or its cursor, at the top.
     */
    public static void setState(final byte state) {
        GameView.stateTimer = 0;
        GameView.previousState = GameView.currentState;
        GameView.currentState = state;
    }

    /**
     * State 19: shows the exit message for eleven paints (timer 1 to 10 keep it, 11 passes the
     * check) and then ends the application through GameMIDlet.quit().
     */
    private void drawExiting(final Graphics graphics) {
        graphics.setFont(largeFont);
        String[] lines = {"正在退出"};

        graphics.setFont(largeFont);
        for (int i = 0; i < lines.length; ++i) {
            // 0x10 | 1 is Graphics.TOP | HCENTER, so each line is centered on x = 64.
            SpriteRenderer.addText((byte) 4, lines[i], 64, 60 + i * 20, 0x10 | 1, 2689351, 1);
        }

        if (++GameView.stateTimer > 10) {
            GameMIDlet.quit();
        }
    }

    /**
     * State 2. paint has already translated the graphics by minus the camera, so adding Stage.camX
     * and Stage.camY here cancels it and keeps the menu fixed on screen.
     */
    private void drawMainMenu(final Graphics graphics) {
        clearScreen(graphics, 0x0);
        final String[] items = {"开始游戏", "游戏帮助", "游戏关于", "退出游戏"};

        for (int i = 0; i < 4; ++i) {
            // Four rows 20 px apart starting at y = 20; the row index matches the stateTimer
            // values that keyPressed acts on.
            SpriteRenderer.addText((byte) 4, items[i], 65+Stage.camX, 20+Stage.camY + i * 20, 0x11, 0, 1);
        }
        // The cursor sprite follows stateTimer: row 2 puts it at y = 27 + 40 = 67, beside the
        // third entry.
        SpriteRenderer.addSprite(15, 93+Stage.camX, 27 + GameView.stateTimer * 20+Stage.camY, 36, (byte) 0, 30);
    }

    /**
     * State 3. Same layout as the main menu with three rows, so stateTimer runs 0 to 2.
     */
    private void drawGameMenu(final Graphics graphics, final int n, final int n2) {
        final String[] items = {"继续游戏", "游戏帮助","返回菜单"};
        for (int i = 0; i < 3; ++i) {
            SpriteRenderer.addText((byte) 4, items[i], 65+Stage.camX, 20+Stage.camY + i * 20, 0x11, 0, 1);
        }
        SpriteRenderer.addSprite(15, 93+Stage.camX, 27 + GameView.stateTimer * 20+Stage.camY, 36, (byte) 0, 30);
    }

    /**
     * Fills the 128x128 screen area in the graphics' current coordinate system.
     */
    public void clearScreen(final Graphics graphics, final int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 128, 128);
    }

    /**
     * State 22. With phase 2 the first three names are drawn in the unlocked color and the last
     * two in the locked one.
     */
    private void drawLevelSelect(final Graphics graphics) {
        clearScreen(graphics, 0);
        graphics.setFont(largeFont);
        for (int i = 0; i < GameView.levelNames.length; ++i) {
            // Unlocked levels are highlighted
            if (i <= gameState.phase) {
                SpriteRenderer.addText((byte) 4, GameView.levelNames[i], 64, 20+Stage.camY + i * 20, 0x10 | 1, 8768837, 1);
            }
            else {
                SpriteRenderer.addText((byte) 4, GameView.levelNames[i], 64, 20+Stage.camY + i * 20, 0x10 | 1, 2689351, 1);
            }
        }
        SpriteRenderer.addSprite(15, 93+Stage.camX, 27 + GameView.stateTimer * 20+Stage.camY, 36, (byte) 0, 30);
    }

    /**
     * State 18. The message slides down 5 px per paint and stops at y = 64 (timer 13 would give
     * 65); when the timer passes 25 the main menu is shown.
     */
    private void updateLevelClear() {
        if (++GameView.stateTimer > 25) {
            setState(GameView.STATE_MAIN_MENU);
        }
        else {
            SpriteRenderer.addText((byte) 4, "祝喜过关！", 64, Math.min(GameView.stateTimer * 5, 64), 0x11, 1193046, 0);
        }
    }

    /**
     * Reached from state 0 in paint, so state 0 lasts a single paint.
     */
    private void returnToMenu() {
        setState(GameView.STATE_MAIN_MENU);
    }

    /**
     * Used by state 17; it only switches to state 0, which the next paint turns into the main
     * menu.
     */
    public void showIntro(final Graphics graphics) {
        setState(GameView.STATE_INTRO);
    }

    /**
     * Shared by the three splash states and the logo state 20; each picks its own image number.
     */
    private void drawSplash(final Graphics graphics, final int state) {
        Image image = null;
        switch (state) {
            case STATE_SPLASH_3: {
                image = SpriteRenderer.getImage(14);
                break;
            }
            case STATE_SPLASH_2: {
                image = SpriteRenderer.getImage(18);
                break;
            }
            case STATE_SPLASH_1: {
                image = SpriteRenderer.getImage(6);
                break;
            }
            case STATE_LOGO: {
                image = SpriteRenderer.getImage(13);
                break;
            }
        }
        // Paints with timer 1 to 7 show the image on white; the eighth paint calls keyPressed as
        // if a key were pressed, so the same code advances the chain whether the player presses a
        // key or waits.
        if (++GameView.stateTimer < 8) {
            this.clearScreen(graphics, 16777215);
            graphics.drawImage(image, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
        }
        else {
            this.keyPressed(KEY_0);
        }
    }

    /**
     * Each branch either draws at once or queues items in SpriteRenderer; the queue is drawn once
     * at the end, so the order of queued items is set by sortDrawQueue, not by the order of the
     * calls.
     */
    protected void paint(final Graphics graphics) {
        graphics.setFont(largeFont);
        switch (GameView.currentState) {
            case STATE_SPLASH_3: {
                drawSplash(graphics, GameView.STATE_SPLASH_3);
                break;
            }
            case STATE_SPLASH_2: {
                drawSplash(graphics, GameView.STATE_SPLASH_2);
                break;
            }
            case STATE_SPLASH_1: {
                drawSplash(graphics, GameView.STATE_SPLASH_1);
                break;
            }
            case STATE_INTRO: {
                // State 0 has no screen of its own and always passes straight to the main menu.
                returnToMenu();
                break;
            }
            case STATE_LOADING: {
                this.clearScreen(graphics, 0);
                updateLoading(graphics);
                break;
            }
            case STATE_MAIN_MENU: {
                this.clearScreen(graphics, 0);
                // Draws in world coordinates for this paint; the menu code adds the camera back to
                // its positions.
                graphics.translate(-Stage.camX, -Stage.camY);
                this.drawMainMenu(graphics);
                break;
            }
            case STATE_GAME_MENU: {
                this.clearScreen(graphics, 0);
                graphics.translate(-Stage.camX, -Stage.camY);
                drawGameMenu(graphics, 0, 0);
                break;
            }
            case STATE_SOUND: {
                graphics.translate(-Stage.camX, -Stage.camY);
                this.clearScreen(graphics, 0);
                this.drawEmpty(graphics);
                break;
            }
            case STATE_HELP: {
                graphics.translate(0, 0);
                this.clearScreen(graphics, 0);
                this.drawStoryScroll(graphics);
                break;
            }
            case STATE_ABOUT: {
                this.clearScreen(graphics, 0);
                this.drawAboutScroll(graphics);
                break;
            }
            case STATE_GAMEPLAY: {
                // Game logic advances once per paint here, then the scene is rendered.
                gameState.update();
                gameState.render(graphics, true);
                ++GameView.frameCount;
                // showNotify has switched to play only so one game frame is drawn; the direct
                // assignment returns to pause without setState, so previousState and stateTimer
                // stay as they were.
                if (resumeOnShow) {
                    GameView.currentState = GameView.STATE_PAUSED;
                    break;
                }
                break;
            }
            case STATE_DEATH_MENU: {
                this.clearScreen(graphics, 0);
                this.drawDeathMenu(graphics);
                break;
            }
            case STATE_PAUSED: {
                graphics.setColor(16777215);

                graphics.drawString("暂 停", 64, 64, Graphics.TOP | Graphics.HCENTER);
                // Clearing the flag here ends the one-frame redraw that showNotify started.
                this.resumeOnShow = false;
                break;
            }
            case STATE_HINT: {
                // The scene is rendered without update, so the world stays frozen while the hint
                // panel is up.
                gameState.render(graphics, true);
                drawScrollingText(graphics, Stage.camX, Stage.camY, 60, 6);
                ++GameView.frameCount;
                break;
            }
            case STATE_TRANSITION_OUT: {
                gameState.render(graphics, false);
                ++GameView.frameCount;
                break;
            }
            case STATE_TRANSITION_IN: {
                gameState.render(graphics, false);
                this.drawTransitionIn(graphics);
                break;
            }
            case STATE_CURTAIN: {
                this.drawCurtainOpen(graphics);
                break;
            }
            case STATE_LEVEL_START: {
                // State 16 is entered when the opening bars of drawTransitionIn finish.
                updateGameplay(graphics);
                break;
            }
            case STATE_ANIM_B: {
                showIntro(graphics);
                break;
            }
            case STATE_CONGRATS: {
                clearScreen(graphics, 0);
                updateLevelClear();
                break;
            }
            case STATE_EXITING: {
                this.clearScreen(graphics, 0);
                drawExiting(graphics);
                break;
            }
            case STATE_LOGO: {
                this.drawSplash(graphics, GameView.STATE_LOGO);
                break;
            }
            case STATE_RETURNING_TO_MENU: {
                this.clearScreen(graphics, 0);
                this.drawReturningToMenu(graphics);
                break;
            }
            case STATE_LEVEL_SELECT: {
                this.drawLevelSelect(graphics);
                break;
            }
        }

        // Must run on every paint: it also empties the queue, so items queued this paint are not
        // drawn again on the next.
        flushDrawQueue(graphics);
    }

    /**
     * State 16. For phases 0 to 4 it parks the horizontal scroll at 0, deactivates the player and,
     * when musicEnabled holds, starts play with the player in state 9. For phases 0 and 1 it also
     * calls goToStage while showDialog is set. The inner break leaves the switch, and the scene is
     * rendered in every case.
     */
    private void updateGameplay(final Graphics graphics) {
        gameState.player.update();
        switch (gameState.phase) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4: {
                gameState.level.setScroll(0,Stage.camY);
                gameState.player.active = false;
                if (GameView.musicEnabled) {
                    setState(GameView.STATE_GAMEPLAY);
                    RoleActor.dying = false;
                    gameState.player.setState((byte)9);
                    // Levels 0 and 1 open their hint panel when entered from the list or from the
                    // level before. The panel clears showDialog, so a retry after death does not.
                    if (GameView.showDialog && gameState.phase < 2) {
                        gameState.goToStage(gameState.phase);
                    }
                    break;
                }
            }
        }
        gameState.render(graphics, true);
    }

    /**
     * State 8. Three rows starting at y = 40, with the cursor at 47 + 20 × stateTimer, e.g. y = 67
     * for row 1.
     */
    private void drawDeathMenu(final Graphics graphics) {
        gameState.level.setScroll(0, 0);
        clearScreen(graphics, 0);
        graphics.setFont(largeFont);
        final String[] items = {"继续游戏", "返回菜单", "退出游戏"};

        for (int i = 0; i < 3; ++i) {
            SpriteRenderer.addText((byte) 4, items[i], 65 +Stage.camX, 40+Stage.camY + i * 20,0x11, 0, 1);
        }
        SpriteRenderer.addSprite(15, 93+Stage.camX, 47 + 20 * GameView.stateTimer+Stage.camY, 36, (byte) 0, 30);
    }

    /**
     * State 1 spreads loading over paints: timer 1 queues the loading text, timer 2 runs
     * resetLevel so that work happens after the text has been drawn, and timer 3 moves to state
     * 14. Entered from the curtain state the timer is already 1 on the first paint; entered from a
     * menu it starts at 0, and that first paint only clears the screen.
     */
    private void updateLoading(final Graphics graphics) {
        if (GameView.stateTimer == 1) {
            this.clearScreen(graphics, 0);

            SpriteRenderer.addText((byte)4, "载入中",Stage.camX + 64, Stage.camY + 64, 0x11, 2241348, 200);
        }
        if (GameView.stateTimer == 2) {
            gameState.resetLevel();
        }
        if (GameView.stateTimer == 3) {
            setState(GameView.STATE_TRANSITION_IN);
            gameState.loadProgress = 0;
        }
        // Running after the setState at timer 3 means state 14 starts at timer 1, so its first
        // bars are the full 64 px wide.
        ++GameView.stateTimer;
    }

    /**
     * Three queued rectangles: an outline, a second outline inset by 1 px, and a filled area inset
     * by 2 px.
     */
    private void drawBorderBox(final Graphics graphics, final int x, final int y, final int width, final int height) {
        SpriteRenderer.addShape((byte) 1, x, y, width, height, false, 0x10 | 4, 16777215, 100);
        SpriteRenderer.addShape((byte) 1, x + 1, y + 1, width - 2, height - 2, false, 0x10 | 4, 9079434, 101);
        SpriteRenderer.addShape((byte) 1, x + 2, y + 2, width - 3, height - 3, true, 0x10 | 4, 1199984, 102);
    }

    /**
     * Dialog panel for state 10, height px tall, opening and closing over the given number of
     * steps. stepHeight, the height change per frame, rounds down: with 60 and 6, steps of 10 px.
     */
    private void drawScrollingText(final Graphics graphics, final int x, final int y, final int height, final int steps) {
        // The remainder is dropped first, so the animated height never exceeds height.
        final int stepHeight = (height - height % steps) / steps;
        graphics.setFont(largeFont);
        if (!GameView.dialogClosed) {
            if (++GameView.transitionCounter < steps) {
                // The box grows around the center of its final position: with height 60 and 6
                // steps, paint 1 gives a 10 px box at y + 93 and paint 5 a 50 px box at y + 73,
                // both centered on y + 98.
                this.drawBox(graphics, x, y + 128 - (height + GameView.transitionCounter * stepHeight) / 2, 127, GameView.transitionCounter * stepHeight);
            }
            else {
                // transitionCounter keeps rising while the panel is open; only its being at least
                // steps matters.
                this.drawBox(graphics, x, y + 128 - height, 127, height);
                // For levelIndex values other than 0 and 1, dialogLines keeps the text it already
                // held.
                switch(GameView.levelIndex){
                    case 0:
                        GameView.showDialog = false;
                        GameView.dialogLines = new String[]{"按键盘3键或1键", "可以向斜上方跳出", "，抓住杆子进行摇", "荡。在摇荡中按键", "盘方向右或方向左", "键可以根据面向荡", "出或转身。主角荡", "的幅度不一样荡出", "的速度也不一样。"};
                        break;
                    case 1:
                        GameView.showDialog = false;
                        GameView.dialogLines = new String[]{"主角下落的时候按", "键盘方向键上或数", "字键2可以打开降", "落伞，进入漂浮状", "态，缓慢降落。"};
                        break;
                }
                final int linesPerPage = 2;

                // Rounds up: 9 lines give (8 / 2) + 1 = 5 pages, 5 lines give 3.
                this.pageCount = (GameView.dialogLines.length - 1) / linesPerPage + 1;

                if (GameView.stateTimer >= this.pageCount || GameView.stateTimer < 0) {
                    // Wraps the page index into range: with 5 pages, 5 becomes 0 and -1 becomes 4.
                    GameView.stateTimer = (GameView.stateTimer + this.pageCount) % this.pageCount;
                }

                final int first = GameView.stateTimer * linesPerPage;
                graphics.setFont(largeFont);
                for (int i = 0; i < linesPerPage && first + i < GameView.dialogLines.length; ++i) {
                    // The two lines of the page sit at 55 and 30 px above the bottom edge.
                    SpriteRenderer.addText((byte) 4, GameView.dialogLines[first + i], Stage.camX + 64, Stage.camY + 128 - 55 + i * 25, 0x11, 0xFFFFFF, 111);
                }

                if(GameView.stateTimer != 0) {
                    // 0x10 | 8 is TOP | RIGHT, so "<<" ends just left of center; it is shown on
                    // every page except the first.
                    SpriteRenderer.addText((byte) 4, "<<", Stage.camX + 64 -(1), Stage.camY + 128 - 15, 0x10 | 8, 0xFFFFFF, 111);
                }

                if (GameView.stateTimer != this.pageCount - 1) {
                    // TOP | LEFT, so ">>" starts just right of center; it is hidden on the last
                    // page.
                    SpriteRenderer.addText((byte) 4, ">>", Stage.camX + 64+ (1), Stage.camY + 128 - 15, 0x10 | 4, 0xFFFFFF, 111);
                }
            }
        }
        else if (++GameView.transitionCounter < steps) {
            // Closing mirrors opening around the same center: paint 1 gives a 50 px box at y + 73,
            // paint 5 a 10 px box at y + 93.
            this.drawBox(graphics, x, y + 128 - height + GameView.transitionCounter * stepHeight / 2, 127, (steps - GameView.transitionCounter) * stepHeight);
        }
        else {
            // When the panel has closed, play resumes with the player's entry in role data moved
            // to a fixed point for the level, and the flags are reset so the next hint opens from
            // zero.
            this.setState(GameView.STATE_GAMEPLAY);
            switch(GameView.levelIndex){
                case 0:
                   gameState.level.roleData[0][0] = 175;
                   gameState.level.roleData[0][1] = 316;
                   gameState.level.roleData[0][3] = 1;
                    break;
                case 1:
                    gameState.level.roleData[0][0] = 1255;
                    gameState.level.roleData[0][1] = 172;
                    gameState.level.roleData[0][3] = 2;
                    break;
            }
            gameState.player.setState((byte)9);
            GameView.dialogClosed = false;
            GameView.transitionCounter = 0;
        }
    }

    /**
     * State 15: two bars grow 4 px per frame from both screen edges and meet at timer 16, when
     * each is 64 wide. At timer 24 the next state is chosen: phase 5 goes to 18, a player life of
     * 0 or less goes to 8, anything else goes to 1.
     */
    private void drawCurtainOpen(final Graphics graphics) {
        // Scroll is parked at the origin so the bars, drawn in screen coordinates, cover the
        // screen.
        gameState.level.setScroll(0, 0);
        if (GameView.stateTimer < 24) {
            SpriteRenderer.addShape((byte)1, 0, 0, GameView.stateTimer * 4, 220, true, 0x10 | 4, 0, 200);
            SpriteRenderer.addShape((byte)1, 128 - GameView.stateTimer * 4, 0, GameView.stateTimer * 4, 220, true, 0x10 | 4, 0, 200);
        }
        else {
            if (gameState.phase == 5) {
                setState(GameView.STATE_CONGRATS);
            }
            else if (gameState.player.life <= 0) {
                this.setState(GameView.STATE_DEATH_MENU);
            }
            else {
                // showDialog is set again on the way to loading, so the next level's hint panel
                // can appear.
                GameView.showDialog = true;
                setState(GameView.STATE_LOADING);
            }
        }
        ++GameView.stateTimer;
    }

    /**
     * State 14, entered at timer 1: each bar starts 64 px wide and loses 4 px per paint, the left
     * one anchored at the camera's left edge and the right one moving outward; at timer 24 state
     * 16 begins.
     */
    private void drawTransitionIn(final Graphics graphics) {
        if (GameView.stateTimer < 24) {
            SpriteRenderer.addShape((byte)1, gameState.level.camX, gameState.level.camY , 64 - (GameView.stateTimer - 1) * 4, 220, true, 0x10 | 4, 0, 200);
            SpriteRenderer.addShape((byte)1, gameState.level.camX + 64 + (GameView.stateTimer - 1) * 4, gameState.level.camY, 64 - (GameView.stateTimer - 1) * 4, 220, true, 0x10 | 4, 0, 201);
        }
        else {
            this.setState(GameView.STATE_LEVEL_START);
        }
        ++GameView.stateTimer;
    }

    /**
     * State 6. Line i sits at 128 − 2t + 20i, so the text rises 2 px per paint from the bottom
     * edge. With 8 lines the limit is (128 + 160) / 2 + 10 = 154; at t = 154 the last line is at y
     * = −40, fully gone, and t = 155 restarts the scroll.
     */
    private void drawAboutScroll(final Graphics graphics) {
        for (int i = 0; i < GameView.aboutLines.length; ++i) {
            SpriteRenderer.addText((byte) 4, GameView.aboutLines[i], 64, 128 - GameView.stateTimer * 2 + i * 20, 0x10 | 1, 1193046, 1);
        }
        if (++GameView.stateTimer > (128 + GameView.aboutLines.length * 20) / 2 + 10) {
            GameView.stateTimer = 0;
        }
    }

    /**
     * State 5, with the same scroll and restart rule as drawAboutScroll, the limit growing with
     * the number of story lines.
     */
    private void drawStoryScroll(final Graphics graphics) {
        for (int i = 0; i < GameView.storyLines.length; ++i) {
            SpriteRenderer.addText((byte) 4, GameView.storyLines[i], 64, 128 - GameView.stateTimer * 2 + i * 20, 0x10 | 1, 1193046, 1);
        }
        if (++GameView.stateTimer > (128 + GameView.storyLines.length * 20) / 2 + 10) {
            GameView.stateTimer = 0;
        }
    }

    /**
     * State 4 draws nothing beyond the cleared screen.
     */
    private void drawEmpty(final Graphics graphics) {
    }

    /**
     * Each state handles only its own keys and ignores the rest. Menu cursors live in stateTimer,
     * and any choice goes through setState, which resets the cursor for the next screen.
     */
    public void keyPressed(final int keyCode) {
        GameView.keyHeld = true;
        switch (GameView.currentState) {
            // Any key skips the current splash image and frees it before the next one loads.
            case STATE_SPLASH_3: {
                SpriteRenderer.releaseImage(14);
                setState(GameView.STATE_SPLASH_2);
                break;
            }
            case STATE_SPLASH_2: {
                SpriteRenderer.releaseImage(18);
                setState(GameView.STATE_SPLASH_1);
                break;
            }
            case STATE_SPLASH_1: {
                SpriteRenderer.releaseImage(6);
                setState(GameView.STATE_LOGO);
                break;
            }
            case STATE_INTRO: {
                if (GameView.stateTimer >= 20) {
                    GameView.introFinished = true;
                    GameView.stateTimer = 0;
                    break;
                }
                break;
            }
            case STATE_MAIN_MENU: {
                // Any key in the main menu sets phase to 0; a successful loadGame then replaces it
                // with the saved value, so with no save only the first level is unlocked.
                gameState.phase = 0;

                switch (keyCode) {
                    case  KEY_SOFT_LEFT:
                    case KEY_FIRE: {
                        switch (GameView.stateTimer) {
                            case 0: {
                                loadGame();
                                setState(GameView.STATE_LEVEL_SELECT);
                                break;
                            }
                            case 1: {
                                setState(GameView.STATE_HELP);
                                GameView.stateTimer = 0;
                                break;
                            }
                            case 2: {
                                setState(GameView.STATE_ABOUT);
                                break;
                            }
                            case 3: {
                                setState(GameView.STATE_EXITING);
                                break;
                            }
                        }
                        break;
                    }
                    case KEY_DOWN: {
                        // Wraps: down from row 3 returns to row 0.
                        GameView.stateTimer = ((GameView.stateTimer + 1 >= 4) ? 0 : (GameView.stateTimer + 1));
                        break;
                    }
                    case KEY_UP: {
                        // Up from row 0 wraps to row 3.
                        GameView.stateTimer = ((GameView.stateTimer - 1 <= -1) ? 3 : (GameView.stateTimer - 1));
                        break;
                    }
                }
                break;
            }

            case STATE_GAME_MENU: {

                switch (keyCode) {
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE: {
                        switch (GameView.stateTimer) {
                            case 0: {
                                setState(GameView.STATE_GAMEPLAY);
                                break;
                            }
                            case 1: {
                                // previousState is now the game menu, so leaving help returns here
                                // rather than to the main menu.
                                setState(GameView.STATE_HELP);
                                GameView.stateTimer = 0;
                                break;
                            }
                            case 2: {
                                setState(GameView.STATE_RETURNING_TO_MENU);
                                break;
                            }
                        }
                        break;
                    }
                    case KEY_DOWN: {
                        GameView.stateTimer = ((GameView.stateTimer + 1 >= 3) ? 0 : (GameView.stateTimer + 1));
                        break;
                    }
                    case KEY_UP: {
                        GameView.stateTimer = ((GameView.stateTimer - 1 <= -1) ? 2 : (GameView.stateTimer - 1));
                        break;
                    }
                }
                break;
            }
            case STATE_PAUSED: {
                switch (keyCode) {
                    // Only the right soft key leaves the pause screen; hideNotify and showNotify
                    // keep play from restarting on their own.
                    case KEY_SOFT_RIGHT: {
                        setState(GameView.STATE_GAMEPLAY);
                        break;
                    }
                }
                break;
            }

            case STATE_HINT: {
                switch (keyCode) {
                    case KEY_FIRE:
                    case KEY_5: {
                        // Starts the closing animation on the next paint; pressing it while the
                        // panel is still opening also switches to closing, starting from the first
                        // close step.
                        GameView.dialogClosed = true;
                        GameView.transitionCounter = 0;
                        GameView.stateTimer = 0;
                        break;
                    }

                    case KEY_RIGHT: {
                        // Page keys stop at the first and last page without wrapping.
                        if (GameView.stateTimer < this.pageCount - 1) {
                            GameView.stateTimer++;
                        }
                        break;
                    }
                    case KEY_LEFT: {
                        if (GameView.stateTimer > 0) {
                            GameView.stateTimer--;
                        }
                    }
                    break;
                }
                break;
            }
            case STATE_HELP: {

                switch (keyCode) {
                    case KEY_SOFT_LEFT:
                    case KEY_SOFT_RIGHT: {
                        GameView.stateTimer = 0;
                        // Returns to the screen that opened help; previousState holds one step
                        // only.
                        setState(GameView.previousState);
                        break;
                    }
                }
                break;
            }
            case STATE_ABOUT: {

                switch (keyCode) {
                    case KEY_SOFT_LEFT:
                    case KEY_SOFT_RIGHT:
                    case KEY_MENU:
                    case KEY_FIRE: {
                        setState(GameView.previousState);
                        break;
                    }
                }
                break;
            }
            case STATE_LOGO: {
                SpriteRenderer.releaseImage(13);
                setState(GameView.STATE_MAIN_MENU);
                break;
            }
            case STATE_GAMEPLAY: {
                // Every key goes to the player first, so the soft keys below also reach
                // updatePlayer before the menu or pause opens.
                gameState.updatePlayer(keyCode);
                switch (keyCode) {
                    case KEY_SOFT_RIGHT: {
                        setState(GameView.STATE_PAUSED);
                        break;
                    }
                    case KEY_SOFT_LEFT: {
                        savedX = gameState.level.camX;
                        savedY = gameState.level.camY;
                        setState(GameView.STATE_GAME_MENU);
                        break;
                    }
                }
                break;
            }
            case STATE_DEATH_MENU: {
                switch (keyCode) {
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE: {
                        switch (GameView.stateTimer) {
                            case 0: {
                                // Retry reloads the current phase; showDialog is not set here, so
                                // a level's hint is not shown again unless the curtain state set
                                // it.
                                setState(GameView.STATE_LOADING);
                                break;
                            }
                            case 1: {
                                setState(GameView.STATE_MAIN_MENU);
                                break;
                            }
                            case 2: {
                                setState(GameView.STATE_EXITING);
                                break;
                            }
                        }
                        break;
                    }
                    case KEY_DOWN: {
                        GameView.stateTimer = ((GameView.stateTimer + 1 >= 3) ? 0 : (GameView.stateTimer + 1));
                        break;
                    }
                    case KEY_UP: {
                        GameView.stateTimer = ((GameView.stateTimer - 1 <= -1) ? 2 : (GameView.stateTimer - 1));
                        break;
                    }
                }
                break;
            }

            case STATE_SOUND: {

                switch (keyCode) {
                    case KEY_MENU:
                    case KEY_SOFT_RIGHT: {
                        if (optionCursor == 1) {
                            // The confirm keys keep soundOn in step with the cursor before
                            // returning to the previous screen.
                            soundOn = false;
                        }
                        else {
                            soundOn = true;
                        }
                        setState(GameView.previousState);
                        break;
                    }
                    case KEY_RIGHT:
                    case KEY_LEFT: {
                        // Left and right both flip the cursor between 0 and 1 and apply it at
                        // once.
                        optionCursor = (optionCursor == 0) ? 1 : 0;
                        if (optionCursor == 1) {
                            soundOn = false;
                            break;
                        }
                        soundOn = true;
                        break;
                    }
                }
                break;
            }
            // State 22, the level list. The cursor is limited to 0 to phase. Each level starts
            // with its own maxLife (4, 5, 6, 8, 10), and goes through loading.
            // Image 13 is the one used by splash state 20.
            case STATE_LEVEL_SELECT: {
                switch (keyCode) {
                    case KEY_SOFT_RIGHT: {
                        GameView.stateTimer = 0;
                        setState(GameView.previousState);
                        break;
                    }
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE: {
                        SpriteRenderer.releaseImage(13);
                        // Set so that levels 0 and 1 show their hint panel after loading.
                        GameView.showDialog = true;
                        switch (GameView.stateTimer) {
                            case 0: {
                                gameState.phase = 0;
                                gameState.player.maxLife = 4;
                                setState(GameView.STATE_LOADING);
                                break;
                            }
                            case 1: {
                                gameState.phase = 1;
                                gameState.player.maxLife = 5;
                                setState(GameView.STATE_LOADING);
                                break;
                            }
                            case 2: {
                                gameState.phase = 2;
                                gameState.player.maxLife = 6;
                                setState(GameView.STATE_LOADING);
                                break;
                            }
                            case 3: {
                                gameState.phase = 3;
                                gameState.player.maxLife = 8;
                                setState(GameView.STATE_LOADING);
                                break;
                            }
                            case 4: {
                                gameState.phase = 4;
                                gameState.player.maxLife = 10;
                                setState(GameView.STATE_LOADING);
                                break;
                            }
                        }
                        break;
                    }
                    case KEY_DOWN: {
                        // Only unlocked levels can be selected
                        if (GameView.stateTimer < gameState.phase) {
                            GameView.stateTimer++;
                            break;
                        }
                        GameView.stateTimer = gameState.phase;
                        break;
                    }
                    case KEY_UP: {
                        if (GameView.stateTimer > 0) {
                            GameView.stateTimer--;
                            break;
                        }
                        GameView.stateTimer = 0;
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Any key release during play calls gameState.reset(), whatever the key.
     */
    public void keyReleased(final int keyCode) {
        GameView.keyHeld = false;
        if (GameView.currentState == GameView.STATE_GAMEPLAY) {
            gameState.reset();
        }
    }

    /**
     * State 21. Shows the message for eleven paints, then opens the main menu.
     */
    private void drawReturningToMenu(final Graphics graphics) {
        gameState.level.setScroll(0, 0);
        graphics.setFont(largeFont);
        SpriteRenderer.addText((byte) 4, "正在返回主界面", 64, 64, 0x10 | 1, 2689351, 1);
        if (++GameView.stateTimer > 10) {
            setState(GameView.STATE_MAIN_MENU);
        }
    }

    /**
     * Same three-layer box as drawBorderBox; drawScrollingText uses this one for the hint panel.
     */
    public void drawBox(final Graphics graphics, final int x, final int y, final int width, final int height) {
        SpriteRenderer.addShape((byte) 1, x, y, width, height, false, 0x10 | 4, 16777215, 100);
        SpriteRenderer.addShape((byte) 1, x + 1, y + 1, width - 2, height - 2, false, 0x10 | 4, 9079434, 101);
        SpriteRenderer.addShape((byte) 1, x + 2, y + 2, width - 3, height - 3, true, 0x10 | 4, 1199984, 102);
    }

    /**
     * Draws timeline[0] up to timeline[head − 1] in sorted order; setting head to 0 empties the
     * queue for the next paint.
     */
    private void flushDrawQueue(final Graphics graphics) {
        sortDrawQueue();
        for (int i = 0; i < SpriteRenderer.head; ++i) {
            SpriteRenderer.drawItem(graphics, SpriteRenderer.timeline[i]);
        }
        SpriteRenderer.head = 0;
    }

    // Insertion sort of the queued draw items by layer
    private void sortDrawQueue() {
        for (int head = SpriteRenderer.head, i = 1, n = 0; i < head; ++i) {
            // Only an item that sorts below its neighbor is moved, and the strict comparison keeps
            // items with equal keys in the order they were queued. Smaller delays values are drawn
            // first, so they end up underneath.
            if (SpriteRenderer.delays[SpriteRenderer.timeline[i]] < SpriteRenderer.delays[SpriteRenderer.timeline[i - 1]]) {
                final int n2 = SpriteRenderer.timeline[i];
                n = i - 1;
                // Shifts larger entries one slot right until the slot for the held item is found.
                // With keys 3, 1, 2, i = 1 gives 1, 3, 2 and i = 2 gives 1, 2, 3.
                do {
                    SpriteRenderer.timeline[n + 1] = SpriteRenderer.timeline[n];
                } while (--n >= 0 && SpriteRenderer.delays[n2] < SpriteRenderer.delays[SpriteRenderer.timeline[n]]);
                SpriteRenderer.timeline[n + 1] = n2;
            }
        }
    }

    /**
     * MIDP calls this when the canvas becomes visible again. From pause it shows play for one
     * paint so the scene is redrawn, and resumeOnShow sends paint straight back to pause.
     */
    public void showNotify() {
        if (GameView.currentState == GameView.STATE_PAUSED) {
            setState(GameView.STATE_GAMEPLAY);
            this.resumeOnShow = true;
            this.repaint();
        }
    }

    /**
     * Called when the canvas is hidden, for example by a system screen; play is paused so no game
     * time passes unseen.
     */
    public void hideNotify() {
        if (GameView.currentState == GameView.STATE_GAMEPLAY) {
            setState(GameView.STATE_PAUSED);
            this.repaint();
        }
    }

    public void deleteRecords() {
        try {
            RecordStore.deleteRecordStore("Aladdin");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The second argument creates the store when it does not exist, so loading on a first run
     * finds an empty store rather than none.
     */
    private void openRecords() {
        try {
            this.recordStore = RecordStore.openRecordStore("Aladdin", true);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void saveGame() throws Exception {
        try {
            // The store is deleted and recreated so the new record is the first in a fresh store
            // and gets ID 1, the ID that loadGame reads.
            this.deleteRecords();
            this.openRecords();
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // The save holds one byte, the reached phase.
            dataOutputStream.writeByte(gameState.phase);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            dataOutputStream.close();
            this.recordStore.addRecord(byteArray, 0, byteArray.length);
            this.recordStore.closeRecordStore();
        }
        catch (Exception ex) {
        }
    }

    /**
     * Reads the phase byte from record 1. On a first run the store is empty, so getRecord throws,
     * the store is closed and false is returned with phase left as the caller set it.
     */
    public boolean loadGame() {
        this.openRecords();
        try {
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(this.recordStore.getRecord(1));
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            gameState.phase = dataInputStream.readByte();
            byteArrayInputStream.close();
            dataInputStream.close();
            this.recordStore.closeRecordStore();
            return true;
        }
        catch (Exception ex) {
            try {
                // Closing is attempted on failure as well, so each open in this method is matched
                // by a close.
                this.recordStore.closeRecordStore();
            }
            catch (Exception ex2) {}
            ex.printStackTrace();
            return false;
        }
    }
}
