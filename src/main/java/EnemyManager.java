/*
 * Runs one stage of gameplay: it owns the stage map, the player, an array of enemies loaded for
 * the current phase, the enemy projectiles and a shared list of short effect animations. Each
 * frame, update() converts jewels and resolves stomps, arrow hits, contact damage and pickups. It
 * then moves stage roles, enemies and the player, has the camera follow the player, checks stage
 * progress and applies shake and clamping. render() draws the map, player, HUD and score, and in
 * the gameplay state it also draws enemies and effects and prunes projectiles. resetLevel() must
 * run before gameplay frames, because it creates the projectile vector and loads enemies, spawn
 * and stage for the current phase. The phase advances when the player passes fixed positions; each
 * such change saves the game and switches to the curtain state.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class EnemyManager {
    /**
     * Taken from GameView.instance at construction, so that instance must exist first;
     * checkStageProgress saves through it.
     */
    GameView view;
    /**
     * Built as 128 by 128 with this manager; it holds the camera, the tile map and the roleData
     * rows that applyPickups and findHitRole scan.
     */
    Stage level;
    RoleActor player;
    /**
     * One Enemy per enemyData row; it stays null when no data loaded, and every per-enemy loop
     * checks for that before indexing.
     */
    Enemy[] enemies;
    int spareI;
    int spareH;
    /**
     * Scratch hit box size, written for each row by findHitRole and applyPickups just before its
     * overlap test, so it holds the size of the last row examined.
     */
    int hitWidth;
    int hitHeight;
    int spareC;
    byte spareByteA;
    static byte spareStaticByte;
    /**
     * One row of shorts per enemy, handed to Enemy.loadConfig; column 0 is later read as the x for
     * split effects, and row 0 column 5 is decremented on each counted stomp of an id 3 enemy.
     */
    short[][] enemyData;
    short[][] spareGrid;
    /**
     * Each entry is the int[] built by addProjectile; the player collision test reads slots 5 and
     * 6 as the box width and height.
     */
    Vector projectiles;
    int spareG;
    /**
     * Stage progress from 0 to 5; resetLevel also uses it to choose the enemy data, player spawn
     * and stage to load.
     */
    byte phase;
    static Random random = new Random();
    /**
     * Shared counters drawn as two digits each by drawScore; applyPickups raises them and
     * updateJewels spends jewels.
     */
    public static byte apples;
    public static byte jewels;
    /**
     * Cleared on every loadEnemies call; phase 4 of checkStageProgress waits for it to become
     * true.
     */
    public static boolean enemiesCleared = false;
    byte spareByteB;
    int loadProgress;

    public EnemyManager() {
        // Stage and RoleActor both receive this manager, so they can reach back to it while it is
        // still being constructed.
        this.view = GameView.instance;
        this.level = new Stage(128, 128, this);
        this.player = new RoleActor(this);
    }

    public void reset() {
        // Delegates entirely to the player; enemies, projectiles and effects are left as they are.
        this.player.resetState();
    }

    public void updatePlayer(int key) {
        this.player.handleKey(key);
    }

    /**
     * Ids 0 to 3 read a resource grid, id 4 builds a single inline enemy row, and any other id
     * leaves enemyData null. In that last case the failure message prints and enemies stays null,
     * so updateEnemies, drawEnemies and the collision checks do nothing. The old enemies are
     * dropped before loading, so a failed load never keeps the previous phase's enemies.
     */
    public void loadEnemies(int id) {
        EnemyManager.enemiesCleared = false;
        this.enemies = null;
        this.enemyData = null;
        switch (id) {
            case 0: {
                this.enemyData = this.loadShortGrid("enemy0.dat");
                break;
            }
            case 1: {
                this.enemyData = this.loadShortGrid("enemy1.dat");
                break;
            }
            case 2: {
                this.enemyData = this.loadShortGrid("enemy2.dat");
                break;
            }
            case 3: {
                this.enemyData = this.loadShortGrid("enemy3.dat");
                break;
            }
            case 4: {
                this.enemyData = new short[][]{{376, 220, 3, 0, 250, 8}};
                break;
            }
            default: {
                break;
            }
        }
        // Each enemy is created with this manager and configured from its own row, so row i always
        // matches enemies[i]; handleEnemyCollisions relies on that pairing when it reads
        // enemyData[i].
        if (this.enemyData != null) {
            this.enemies = new Enemy[this.enemyData.length];
            for (int i = 0; i < this.enemyData.length; ++i) {
                this.enemies[i] = new Enemy(this);
                this.enemies[i].loadConfig(this.enemyData[i]);
            }
        } else {
            System.out.println("Load Enemy Data Fail");
        }
    }

    public void updateEnemies() {
        if (this.enemies != null) {
            for (int i = 0; i < this.enemies.length; ++i) {
                this.enemies[i].update();
            }
        }
    }

    /**
     * The Graphics argument is not passed on; each enemy renders without it.
     */
    public void drawEnemies(Graphics g) {
        if (this.enemies != null) {
            for (int i = 0; i < this.enemies.length; ++i) {
                this.enemies[i].render();
            }
        }
    }

    public void render(Graphics g, boolean drawPlayer) {
        // Shifting by the negative camera lets every later call draw in world coordinates; the HUD
        // and score are then placed at the camera origin, which lands at the screen's top left.
        g.translate(-Stage.camX, -Stage.camY);
        this.level.paint(g);
        if (drawPlayer) {
            this.player.render();
        }
        this.drawHud(g, Stage.camX, Stage.camY, this.player.life, this.player.maxLife);
        this.drawScore(g, Stage.camX, Stage.camY, apples, jewels);
        // Enemies, effects and projectile pruning run only in gameplay, so effect frames advance
        // and off-screen projectiles are removed once per render of that state, not in update.
        if (GameView.currentState == GameView.STATE_GAMEPLAY) {
            this.drawEnemies(g);
            EnemyManager.drawEffects(g);
            this.updateProjectiles();
            this.player.drawEffects();
        }
    }

    /**
     * Phases 0 to 3 each wait until the player's posX and posY both reach a threshold, then
     * advance the phase, save and show the curtain. For example, in phase 0 a player at (2320,
     * 210) passes both tests and the phase becomes 1. Any exception from saveGame is dropped, so
     * the phase still advances and the curtain still shows. Phase 4 needs enemiesCleared instead
     * and does not save; phase 5 has no case, so nothing happens there.
     */
    public void checkStageProgress() {
        switch (this.phase) {
            case 0: {
                if (this.player.posY >= 200 && this.player.posX >= 2318) {
                    this.phase = 1;
                    try {
                        this.view.saveGame();
                    } catch (Exception exception) {
                        // empty catch block
                    }
                    GameView.setState(GameView.STATE_CURTAIN);
                    break;
                }
                break;
            }
            case 1: {
                if (this.player.posY >= 60 && this.player.posX >= 3326) {
                    this.phase = 2;
                    try {
                        this.view.saveGame();
                    } catch (Exception exception) {
                        // empty catch block
                    }
                    GameView.setState(GameView.STATE_CURTAIN);
                    break;
                }
                break;
            }
            case 2: {
                if (this.player.posY >= 80 && this.player.posX >= 3556) {
                    this.phase = 3;
                    try {
                        this.view.saveGame();
                    } catch (Exception exception) {
                        // empty catch block
                    }
                    GameView.setState(GameView.STATE_CURTAIN);
                    break;
                }
                break;
            }
            case 3: {
                if (this.player.posY >= 290 && this.player.posX >= 3554) {
                    this.phase = 4;
                    try {
                        this.view.saveGame();
                    } catch (Exception exception) {
                        // empty catch block
                    }
                    GameView.setState(GameView.STATE_CURTAIN);
                    break;
                }
                break;
            }
            case 4: {
                if (!EnemyManager.enemiesCleared) break;
                this.phase = 5;
                GameView.setState(GameView.STATE_CURTAIN);
                break;
            }
        }
    }

    /**
     * Charge conversion and interactions run before anything moves, so they see last frame's
     * positions. The camera leads the player by half its boxWidth. updateCamera runs last so the
     * shake and clamp apply after following.
     */
    public void update() {
        this.updateJewels();
        this.updateInteractions();
        this.level.updateRoles();
        this.updateEnemies();
        this.player.update();
        this.level.updateCamera(this.player, this.player.posX + this.player.boxWidth / 2, this.player.posY);
        // Progress is checked after the player has moved, so this frame's position decides a phase
        // change.
        this.checkStageProgress();
        this.updateCamera();
    }

    /**
     * Only GameView state is set here: the hint state starts with its timer at zero and remembers
     * the stage id; phase and loaded content are not touched.
     */
    public void goToStage(int stageId) {
        GameView.stateTimer = 0;
        GameView.currentState = GameView.STATE_HINT;
        GameView.levelIndex = (byte)stageId;
    }

    /**
     * While shakeTimer is positive, each call decrements it and nudges camY by 2, up on even
     * values and down on odd ones. From 5 the nudges are +2, -2, +2, -2, +2, a net of +2. The
     * clamp then keeps camY between 0 and the map height in pixels minus the view height. The
     * upper bound is applied last, so it wins when the map is shorter than the view.
     */
    public void updateCamera() {
        if (shakeTimer > 0) {
            --shakeTimer;
            this.level.camY = (short)(shakeTimer % 2 == 0 ? this.level.camY + 2 : this.level.camY - 2);
        }
        this.level.camY = (short)Math.max(this.level.camY, 0);
        this.level.camY = (short)Math.min(this.level.camY, this.level.mapSize[1] * this.level.tileHeight - this.level.viewHeight);
    }

    /**
     * Returns the index of the first row whose column 2 equals hitType and whose box overlaps the
     * player, or -1 for null rows or no match. Only types 10, 8, 23, 12 and 7 are tested; rows of
     * any other type never match. Each type sets its own box size in hitWidth and hitHeight before
     * the test.
     */
    public int findHitRole(short[][] rows, int hitType) {
        if (rows == null) {
            return -1;
        }
        for (int i = 0; i < rows.length; ++i) {
            if (hitType != rows[i][2]) continue;
            switch (hitType) {
                case 10: {
                    this.hitWidth = 72;
                    this.hitHeight = 16;
                    // For types 10 and 7 the player side is a 5 px tall strip at posY whose x and
                    // width are trimmed by dirFlag and dirByte.
                    if (!SpriteRenderer.overlaps(this.player.posX + (this.player.active ? this.player.dirByte : this.player.dirFlag), this.player.posY, this.player.boxWidth - this.player.dirFlag - this.player.dirByte, 5, rows[i][0], rows[i][1], this.hitWidth, this.hitHeight)) break;
                    return i;
                }
                case 8: {
                    this.hitWidth = 8;
                    this.hitHeight = 14;
                    // Column 7 of the row shifts the player box down before the test, here and for
                    // type 7.
                    if (!SpriteRenderer.overlaps(this.player.posX + (this.player.active ? this.player.dirByte : this.player.dirFlag), this.player.posY + rows[i][7], this.player.boxWidth, this.player.boxHeight, rows[i][0], rows[i][1], this.hitWidth, this.hitHeight)) break;
                    return i;
                }
                case 23: {
                    this.hitWidth = 8;
                    this.hitHeight = 12;
                    // The object box starts 6 px right of the row's x; a hit also starts a
                    // five-frame camera shake.
                    if (!SpriteRenderer.overlaps(this.player.posX, this.player.posY, this.player.boxWidth, this.player.boxHeight, rows[i][0] + 6, rows[i][1], this.hitWidth, this.hitHeight)) break;
                    shakeTimer = 5;
                    return i;
                }
                case 12: {
                    this.hitWidth = 8;
                    this.hitHeight = 12;
                    if (!SpriteRenderer.overlaps(this.player.posX, this.player.posY, this.player.boxWidth, this.player.boxHeight, rows[i][0], rows[i][1], this.hitWidth, this.hitHeight)) break;
                    shakeTimer = 5;
                    return i;
                }
                case 7: {
                    this.hitWidth = 24;
                    this.hitHeight = 8;
                    if (!SpriteRenderer.overlaps(this.player.posX + (this.player.active ? this.player.dirByte : this.player.dirFlag), this.player.posY + rows[i][7], this.player.boxWidth - this.player.dirFlag - this.player.dirByte, 5, rows[i][0], rows[i][1], this.hitWidth, this.hitHeight)) break;
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * At zero life the player's kind is set to 7 and no damage checks run; applyPickups and
     * handleEnemyCollisions test for kind 7. Every damage path here needs RoleActor.cooldown to be
     * 0 and sets it to 20, so a call removes at most one life point.
     */
    private void handlePlayerEnemyCollision() {
        if (this.enemies == null) {
            return;
        }
        if (this.player.life > 0) {
            int i;
            int count = this.projectiles.size();
            for (i = 0; i < this.enemies.length; ++i) {
                this.enemies[i].setFrameBox(this.enemies[i].frame3);
                int px = this.player.drawX + this.player.boxWidth / 2;
                int ex = this.enemies[i].posX + this.enemies[i].boxWidth / 2;
                // Contact damage comes only from enemy kinds 10, 9, 13 and 21, and only while the
                // player is not in kinds 6, 32, 16, 31, 5 or 10. The facing test uses box centres:
                // an inactive enemy hits when px minus ex is above -10, and an active one when ex
                // minus px is above -10. For example, an inactive enemy centred at 100 hits a
                // player centred at 95, since -5 is above -10.
                if (this.enemies[i].kind != 10 && this.enemies[i].kind != 9 && this.enemies[i].kind != 13 && this.enemies[i].kind != 21 || this.player.kind == 6 || this.player.kind == 32 || this.player.kind == 16 || this.player.kind == 31 || this.player.kind == 5 || this.player.kind == 10 || RoleActor.cooldown != 0 || !SpriteRenderer.overlaps(this.player.drawX, this.player.drawY, this.player.boxWidth + (this.player.active ? this.player.dirByte : -this.player.dirByte), this.player.boxHeight, this.enemies[i].posX, this.enemies[i].posY, this.enemies[i].boxWidth, this.enemies[i].boxHeight) || (this.enemies[i].active || px - ex <= -10) && (!this.enemies[i].active || ex - px <= -10)) continue;
                this.player.setState((byte) 17);
                RoleActor.cooldown = 20;
                --this.player.life;
            }
            // This loop runs backwards so that removeElementAt leaves the unvisited lower indices
            // in place. The same index i also selects an enemy, where there is one.
            for (i = count - 1; i >= 0; --i) {
                boolean withEnemy = i < this.enemies.length;
                if (withEnemy) {
                    this.enemies[i].setFrameBox(this.enemies[i].frame3);
                }
                int px = this.player.drawX + this.player.boxWidth / 2;
                int[] proj = (int[])this.projectiles.elementAt(i);
                // A projectile touching the player is removed and costs a life point, but only
                // while cooldown is 0; otherwise it stays and can hit once cooldown runs out.
                if (SpriteRenderer.overlaps(this.player.drawX, this.player.drawY, this.player.boxWidth + (this.player.active ? this.player.dirByte : -this.player.dirByte), this.player.boxHeight, proj[0], proj[1], proj[5], proj[6]) && RoleActor.cooldown == 0) {
                    this.projectiles.removeElementAt(i);
                    this.player.setState((byte) 17);
                    RoleActor.cooldown = 20;
                    --this.player.life;
                    continue;
                }
                // If the player overlaps the enemy that shares index i, the projectile at that
                // index is removed without any damage.
                if (!withEnemy || !SpriteRenderer.overlaps(this.player.drawX, this.player.drawY, this.player.boxWidth + (this.player.active ? this.player.dirByte : -this.player.dirByte), this.player.boxHeight, this.enemies[i].posX, this.enemies[i].posY, this.enemies[i].boxWidth, this.enemies[i].boxHeight)) continue;
                this.projectiles.removeElementAt(i);
            }
            // The tile sampled is half a box ahead of posX: to the right when active and to the
            // left otherwise. Tile 7 hurts only in phases 2 and 4 and never in player kind 19.
            if (this.level.tileIndexAt(this.player.active ? this.player.posX + this.player.boxWidth / 2 : this.player.posX - this.player.boxWidth / 2, this.player.posY) == 7 && this.player.kind != 19 && RoleActor.cooldown == 0 && (this.phase == 2 || this.phase == 4)) {
                this.player.setState((byte) 17);
                RoleActor.cooldown = 20;
                --this.player.life;
            }
        } else {
            this.player.kind = 7;
        }
    }
    
    /**
     * Tests each of the player's arrows against each enemy box, with the box shifted by dirFlag
     * according to facing. Arrows are walked backwards so removeElementAt leaves the unvisited
     * indices in place. An enemy of kind 7 or 17 does not take the first-hit branch.
     */
    private void handleEnemyCollisions() {
        if (this.enemies == null) {
            return;
        }
        for (int i = 0; i < this.enemies.length; ++i) {
            this.enemies[i].setFrameBox(this.enemies[i].frame3);
            int px = this.player.drawX + this.player.boxWidth / 2;
            int ex = this.enemies[i].posX + this.enemies[i].boxWidth / 2;
            for (int j = this.player.effects.size() - 1; j >= 0; --j) {
                int[] arrow = (int[])this.player.effects.elementAt(j);
                if (!SpriteRenderer.overlaps(arrow[0], arrow[1], arrow[5], arrow[6], this.enemies[i].posX + (this.enemies[i].active ? this.enemies[i].dirFlag : -this.enemies[i].dirFlag), this.enemies[i].posY, this.enemies[i].boxWidth, this.enemies[i].boxHeight)) continue;
                if (this.enemies[i].kind != 7 && this.enemies[i].kind != 17) {
                    this.player.effects.removeElementAt(j);
                    // Any other id still consumes the arrow but nothing else changes.
                    switch (this.enemies[i].id) {
                        case 0: {
                            // An id 0 enemy becomes stunned, kind 17, with Enemy.stunTimer at 16.
                            // A second arrow overlapping in the same loop then meets kind 17, so
                            // two arrows in one frame finish it.
                            this.enemies[i].ttl = 0;
                            Enemy.stunTimer = 16;
                            this.enemies[i].kind = 17;
                            continue;
                        }
                        case 3: {
                            // An id 3 enemy turns to kind 11 and spawns two type 1 effects, 3 px
                            // to either side, with opposite directions. Their x comes from the
                            // enemy's loaded data row, while y uses the current posY.
                            this.enemies[i].ttl = 0;
                            this.enemies[i].kind = 11;
                            EnemyManager.addEffect(this.enemyData[i][0] + (this.enemies[i].active ? -3 : this.enemies[i].boxWidth + 3), this.enemies[i].posY - this.enemies[i].boxHeight + 8, 1, this.enemies[i].active ? 0 : 1);
                            EnemyManager.addEffect(this.enemyData[i][0] + (this.enemies[i].active ? 3 : this.enemies[i].boxWidth - 3), this.enemies[i].posY - this.enemies[i].boxHeight + 8, 1, this.enemies[i].active ? 1 : 0);
                            continue;
                        }
                        default: {
                            continue;
                        }
                    }
                }
                // a second hit on an already stunned enemy finishes it
                if (this.enemies[i].kind != 7 && this.enemies[i].kind == 17) {
                    this.player.effects.removeElementAt(j);
                    this.enemies[i].kind = 7;
                }
            }
        }
    }

    private void checkEnemyStomp() {
        if (this.enemies == null) {
            return;
        }
        for (int i = 0; i < this.enemies.length; ++i) {
            this.enemies[i].setFrameBox(this.enemies[i].frame3);
            int px = this.player.drawX + this.player.boxWidth / 2;
            int ex = this.enemies[i].posX + this.enemies[i].boxWidth / 2;
            // The player box is trimmed by dirFlag and dirByte, the same trim findHitRole and
            // applyPickups use.
            int phx = this.player.drawX + (this.player.active ? this.player.dirByte : this.player.dirFlag);
            int phw = this.player.boxWidth - this.player.dirFlag - this.player.dirByte;
            // A stomp needs an attacking player kind (6, 32, 37 or 16) and an enemy that is not
            // kind 7 or 13. A 10 px strip at the player's drawY must overlap a 10 px strip
            // starting 10 px below posY - boxHeight, and the player must pass the same 10 px facing
            // test as contact damage.
            if ((this.player.kind != 6 && this.player.kind != 32 && this.player.kind != 37 && this.player.kind != 16 || this.enemies[i].kind == 7 || this.enemies[i].kind == 13 || !SpriteRenderer.overlaps(phx, this.player.drawY, phw, 10, this.enemies[i].posX, this.enemies[i].posY - this.enemies[i].boxHeight + 10, this.enemies[i].boxWidth + (this.enemies[i].active ? this.enemies[i].dirFlag : -this.enemies[i].dirFlag), 10) || (this.player.active || ex - px <= -10) && (!this.player.active || px - ex <= -10))) continue;
            // Only ids 0 and 3 react to a stomp; other ids pass the test and nothing happens.
            switch (this.enemies[i].id) {
                case 0: {
                    // An id 0 enemy dies at once as kind 7. An inactive player is moved to 10 px
                    // right of the enemy's posX, and the player enters state 36.
                    this.enemies[i].ttl = 0;
                    this.enemies[i].kind = 7;
                    this.player.posX = this.player.active ? this.player.posX : this.enemies[i].posX + 10;
                    this.player.setState((byte) 36);
                    break;
                }
                case 3: {
                    // A stomp on id 3 counts only after stunTimer has run down to zero. The 30 set
                    // below blocks repeat stomps.
                    if (Enemy.stunTimer != 0) break;
                    this.enemies[i].ttl = 0;
                    Enemy.stunTimer = 30;
                    // Each counted stomp decrements column 5 of data row 0, whichever enemy was
                    // hit, and also raises speedBonus by 1 and lowers recoverDelay by 2. With the
                    // inline phase 4 row, the first stomp takes that column from 8 to 7.
                    this.enemyData[0][5] = (short)(this.enemyData[0][5] - 1);
                    Enemy.speedBonus += 1;
                    Enemy.recoverDelay -= 2;
                    this.enemies[i].kind = 17;
                    this.player.posX = this.player.active ? this.player.posX : this.enemies[i].posX + 15;
                    this.player.setState((byte) 36);
                }
            }
        }
    }

    /**
     * Stomps run first, so an enemy killed as kind 7 this frame is past both the stomp test and
     * contact damage, which only comes from kinds 10, 9, 13 and 21. Pickups run last, after damage
     * may already have set the cooldown.
     */
    public void updateInteractions() {
        this.checkEnemyStomp();
        this.handleEnemyCollisions();
        this.handlePlayerEnemyCollision();
        this.applyPickups();
    }

    public void drawScore(Graphics g, int px, int py, int apples, int jewels) {
        // Digit strings are looked up by value; the tens and ones of each counter are drawn 10 px
        // apart near the view's bottom right.
        String[] nums = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
        // Only values 0 to 99 map into the ten-entry digit table. For example, 47 apples draw "4"
        // then "7".
        byte appleTens = (byte)(apples / 10);
        byte appleOnes = (byte)(apples % 10);
        byte jewelTens = (byte)(jewels / 10);
        byte jewelOnes = (byte)(jewels % 10);
        g.setFont(GameView.smallFont);
        SpriteRenderer.addText((byte) 4, nums[appleTens], px + this.level.viewWidth - 57, py + this.level.viewHeight, 36, 16777215, 100);
        SpriteRenderer.addText((byte) 4, nums[appleOnes], px + this.level.viewWidth - 47, py + this.level.viewHeight, 36, 16777215, 100);
        SpriteRenderer.addText((byte) 4, nums[jewelTens], px + this.level.viewWidth - 22, py + this.level.viewHeight, 36, 16777215, 100);
        SpriteRenderer.addText((byte) 4, nums[jewelOnes], px + this.level.viewWidth - 12, py + this.level.viewHeight, 36, 16777215, 100);
    }

    /**
     * Life is drawn in pips of two points each, with an odd point shown as a half piece 5 px
     * lower. For example, life 5 with maxLife 8 draws full pips at 40 and 46 px, a half at 52 px
     * and four outline pips. Filled pieces pass 101 and outline pieces 100 as their last argument.
     * imgOffsets rows are source rectangles in image 10.
     */
    final void drawHud(Graphics g, int px, int py, int life, int maxLife) {
        int[][] imgOffsets = new int[][]{{0, 0, 24, 24}, {24, 0, 5, 5}, {24, 5, 5, 5}, {29, 0, 5, 5}, {29, 5, 5, 5}};
        SpriteRenderer.addSpriteInts(10, px, py, imgOffsets[0], 20, (byte) 0, 100);
        int lifePips = life / 2;
        int lifeHalf = life % 2;
        int maxLifePips = maxLife / 2;
        int maxLifeHalf = maxLife % 2;
        // Zero or negative life draws no filled pieces, only the outline of the maximum.
        if (life <= 0) {
            lifePips = 0;
            lifeHalf = 0;
        }
        for (int i = 0; i < lifePips; ++i) {
            SpriteRenderer.addSpriteInts(10, px + 40 + i * 6, py + 15, imgOffsets[1], 20, (byte) 0, 101);
        }
        for (int i = 0; i < maxLifePips; ++i) {
            SpriteRenderer.addSpriteInts(10, px + 40 + i * 6, py + 15, imgOffsets[3], 20, (byte) 0, 100);
        }
        if (lifeHalf != 0) {
            SpriteRenderer.addSpriteInts(10, px + 40 + lifePips * 6, py + 20, imgOffsets[2], 20, (byte) 0, 101);
        }
        if (maxLifeHalf != 0) {
            SpriteRenderer.addSpriteInts(10, px + 40 + maxLifePips * 6, py + 20, imgOffsets[4], 20, (byte) 0, 100);
        }
        // Two icons sit to the left of the apple and jewel digits at the view's bottom edge.
        SpriteRenderer.addSprite(1, px + this.level.viewWidth - 68, py + this.level.viewHeight, 36, (byte) 0, 100);
        SpriteRenderer.addSprite(2, px + this.level.viewWidth - 35, py + this.level.viewHeight, 36, (byte) 0, 100);
    }

    public void updateJewels() {
        // Every 50 jewels convert into one point of maxLife, up to 10, and refill current life to
        // the maximum. For example, 57 jewels with maxLife 9 become 7 jewels with 10.
        if (jewels >= 50) {
            this.jewels = (byte)(this.jewels - 50);
            if (this.player.maxLife < 10) {
                ++this.player.maxLife;
            } else {
                this.player.maxLife = 10;
            }
            this.player.life = this.player.maxLife;
        }
    }
    
    /**
     * Shared sprites are released before the player reloads its own resources, so those survive.
     * Enemies, spawn and stage are then all loaded from the current phase. Projectiles get a fresh
     * vector here, which the collision and pruning code needs before its first use.
     */
    public void resetLevel() {
        effects.removeAllElements();
        GameView.frameCount = 0;
        this.projectiles = null;
        this.projectiles = new Vector();
        SpriteRenderer.releaseAll();
        this.player.loadResources();
        this.loadEnemies(this.phase);
        this.player.setSpawn(this.phase);
        this.level.loadStage(this.phase);
    }
    
    int offset = 0;
    
    /**
     * Each effect is an int[] of x, y, frame, type and direction. Every call draws one frame and
     * advances it, so an effect lasts eight calls and is then removed. The --i after removal keeps
     * the next entry from being skipped. Types 1 and 2 use identical tables, and the callers shown
     * here add type 1 only.
     */
    public static void drawEffects(Graphics g) {
        for (int i = 0; i < effects.size(); ++i) {
            int[] eff = (int[]) effects.elementAt(i);
            int effImg = -1;
            byte[] effSeq = null;
            short[][] effParts = null;
            byte[] effX0 = null;
            byte[] effX1 = null;
            byte[] effY = null;
            switch (eff[3]) {
                case 1: {
                    effParts = new short[][]{{0, 0, 5, 5}, {5, 0, 4, 5}};
                    effSeq = new byte[]{0, 1, 1, 1, 1, 1, 1, 1};
                    effX0 = new byte[]{0, -2, -1, 0, 0, 0, 0, 0};
                    effX1 = new byte[]{0, 3, 1, 0, 0, 0, 0, 0};
                    effY = new byte[]{0, 0, 3, 8, 8, 8, 8, 8};
                    effImg = 0;
                    break;
                }
                case 2: {
                    effParts = new short[][]{{0, 0, 5, 5}, {5, 0, 4, 5}};
                    effSeq = new byte[]{0, 1, 1, 1, 1, 1, 1, 1};
                    effX0 = new byte[]{0, -2, -1, 0, 0, 0, 0, 0};
                    effX1 = new byte[]{0, 3, 1, 0, 0, 0, 0, 0};
                    effY = new byte[]{0, 0, 3, 8, 8, 8, 8, 8};
                    effImg = 0;
                }
            }
            // A non-positive x is pinned to 0 before the frame's offset is added.
            if (!(eff[0] > 0)) {
                eff[0] = 0;
            }
            // Direction 0 uses the first x table and also draws unflipped; any other direction
            // uses the second table and flip 1. For example, type 1 with direction 0 starting at x
            // 50 moves by 0, -2, -1 and then stays put, while y gains 43 in total over the eight
            // frames.
            eff[0] += eff[4] == 0 ? effX0[eff[2]] : effX1[eff[2]];
            eff[1] += effY[eff[2]];
            // Frame 0 draws part 0; frames 1 to 7 draw part 1.
            SpriteRenderer.addSpriteShorts(effImg, eff[0], eff[1], effParts[effSeq[eff[2]]], 36, eff[4] == 0 ? (byte) 0 : (byte) 1, 50);
            ++eff[2];
            if (eff[2] < effSeq.length) continue;
            effects.removeElementAt(i);
            --i;
        }
    }

    public static void addEffect(int x, int y, int type, int direction) {
        // A new effect always starts at frame 0.
        effects.addElement(new int[]{x, y, 0, type, direction});
    }

    public void addProjectile(int x, int y, int animIndex, boolean isRight, int startFrame, int endFrame, int cycleLength, int speed, int transform) {
        // Slot 3 holds -1 for isRight and 1 otherwise.
        int[] projectile = new int[]{x, y, animIndex, isRight ? -1 : 1, startFrame, endFrame, cycleLength, speed, transform};
        this.projectiles.addElement(projectile);
    }

    public void updateProjectiles() {
        // Pruning runs first, so the loop only visits projectiles that are still on screen.
        this.removeOffscreenProjectiles();
        int[] pr = null;
        int s = this.projectiles.size();
        for (int i = 0; i < s; ++i) {
            pr = (int[])this.projectiles.elementAt(i);
        }
    }

    /**
     * Walks backwards so removals leave unvisited entries in place. An entry is removed when its x
     * lies more than 128 px right of camX or left of camX, or when the stage refuses its position.
     * With camX 300, x 429 goes and x 428 stays.
     */
    public void removeOffscreenProjectiles() {
        int i = this.projectiles.size() - 1;
        while (i >= 0) {
            int[] pr = (int[])this.projectiles.elementAt(i);
            if (pr[0] > this.level.camX + 128 || pr[0] < this.level.camX) {
                this.projectiles.removeElementAt(i);
            } else if (!this.level.canPlaceAt(pr[0], pr[1])) {
                this.projectiles.removeElementAt(i);
            }
            --i;
        }
    }

    /**
     * roleData rows hold x, y, type and a state in columns 0 to 3; collecting an item sets its
     * state forward and zeroes column 4. Each row first sets the box size for its type, then runs
     * two overlap tests.
     */
    public void applyPickups() {
        short hitX;
        short hitY;
        if (this.level.roleData == null) {
            return;
        }
        for (int i = 0; i < this.level.roleData.length; ++i) {
            hitX = this.level.roleData[i][0];
            hitY = this.level.roleData[i][1];
            byte type = (byte)this.level.roleData[i][2];
            switch (type) {
                case 0: {
                    this.hitWidth = 16;
                    this.hitHeight = 23;
                    break;
                }
                case 3: {
                    this.hitWidth = 23;
                    this.hitHeight = 22;
                    break;
                }
                case 2: {
                    this.hitWidth = 9;
                    this.hitHeight = 7;
                }
                case 1: {
                    this.hitWidth = 5;
                    this.hitHeight = 5;
                    break;
                }
                case 18: 
                case 24: {
                    this.hitWidth = 35;
                    this.hitHeight = 24;
                    break;
                }
                case 20: {
                    this.hitWidth = 16;
                    this.hitHeight = 16;
                    break;
                }
                case 21: {
                    this.hitWidth = 13;
                    this.hitHeight = 11;
                    break;
                }
                case 22: {
                    this.hitWidth = 16;
                    this.hitHeight = 16;
                }
            }
            // The landing test compares a band from a third of the way down the player, half the
            // player's height, with the upper half of the object box. Types 0 and 3 in state 0,
            // touched by an attacking kind with no cooldown, switch to state 1. The player is then
            // placed on top at hitX plus half the width and hitY minus the height; a type 0 at
            // (100, 200) puts the player at (108, 177).
            if (SpriteRenderer.overlaps(this.player.active ? this.player.posX + this.player.dirByte : this.player.posX + this.player.dirFlag, this.player.posY + this.player.boxHeight / 3, this.player.boxWidth - this.player.dirByte - this.player.dirFlag, this.player.boxHeight / 2, hitX, hitY - this.hitHeight / 2, this.hitWidth, this.hitHeight / 2)) {
                if ((this.player.kind == 32 || this.player.kind == 6 || this.player.kind == 16) && this.player.kind != 7) {
                    if (RoleActor.cooldown == 0) {
                        switch (type) {
                            case 0: {
                                switch (this.level.roleData[i][3]) {
                                    case 0: {
                                        this.level.roleData[i][3] = 1;
                                        this.player.posX = hitX + this.hitWidth / 2;
                                        this.player.posY = hitY - this.hitHeight;
                                        this.player.setState((byte) 36);
                                    }
                                }
                                break;
                            }
                            case 3: {
                                switch (this.level.roleData[i][3]) {
                                    case 0: {
                                        this.level.roleData[i][3] = 1;
                                        this.player.posX = hitX + this.hitWidth / 2;
                                        this.player.posY = hitY - this.hitHeight;
                                        this.player.setState((byte) 36);
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
            }
            // The pickup test uses the full trimmed player box. It is skipped for kind 7 and while
            // cooldown runs.
            if (SpriteRenderer.overlaps(this.player.active ? this.player.posX + this.player.dirByte : this.player.posX + this.player.dirFlag, this.player.posY, this.player.boxWidth - this.player.dirByte - this.player.dirFlag, this.player.boxHeight, hitX, hitY, this.hitWidth, this.hitHeight) && this.player.kind != 7) {
                if (RoleActor.cooldown == 0) {
                    switch (type) {
                        case 1: {
                            switch (this.level.roleData[i][3]) {
                                case 3: {
                                    // An apple is collected only from state 3; it moves off-map to
                                    // (-50, -50) and enters state 2, so it cannot overlap again.
                                    this.level.roleData[i][4] = 0;
                                    this.level.roleData[i][0] = -50;
                                    this.level.roleData[i][1] = -50;
                                    this.level.roleData[i][3] = 2;
                                    // Capped at 99 for the two-digit display, as red jewels are.
                                    if (apples < 99) {
                                        ++apples;
                                    }
                                }
                            }
                            break;
                        }
                        case 2: {
                            switch (this.level.roleData[i][3]) {
                                case 0: {
                                    this.level.roleData[i][3] = 1;
                                    this.level.roleData[i][4] = 0;
                                    // Jewels are not capped here; updateJewels turns each 50 into
                                    // a life upgrade on the next frame.
                                    ++jewels;
                                }
                            }
                            break;
                        }
                        case 22: {
                            switch (this.level.roleData[i][3]) {
                                case 0: {
                                    this.level.roleData[i][3] = 1;
                                    this.level.roleData[i][4] = 0;
                                    // Raises maxLife by one up to 10 and refills life; at the cap
                                    // it only refills.
                                    if (this.player.maxLife < 10) {
                                        ++this.player.maxLife;
                                        this.player.life = this.player.maxLife;
                                        break;
                                    }
                                    this.player.life = this.player.maxLife;
                                }
                            }
                            break;
                        }
                        case 21: {
                            switch (this.level.roleData[i][3]) {
                                case 0: {
                                    this.level.roleData[i][3] = 1;
                                    this.level.roleData[i][4] = 0;
                                    jewels = (byte)(jewels + 10);
                                    // Apples are capped at 99 for the two-digit display. For
                                    // example 85 becomes 95, while 92 becomes 99.
                                    if (apples < 90) {
                                        apples += 10;
                                        break;
                                    }
                                    apples = 99;
                                }
                            }
                            break;
                        }
                        case 20: {
                            switch (this.level.roleData[i][3]) {
                                case 0: {
                                    this.level.roleData[i][3] = 1;
                                    this.level.roleData[i][4] = 0;
                                    // Heals 2, but never past maxLife: life 7 of 8 becomes 8.
                                    if (this.player.maxLife - this.player.life >= 2) {
                                        this.player.life += 2;
                                        break;
                                    }
                                    this.player.life = this.player.maxLife;
                                }
                            }
                            break;
                        }
                        case 18: 
                        case 24: {
                            // Hazard types hurt unless the player is kind 19, with a 16-frame
                            // cooldown instead of the 20 used for enemies.
                            if (this.player.kind != 19) {
                                this.player.setState((byte) 17);
                                RoleActor.cooldown = 16;
                                --this.player.life;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The resource starts with two shorts, rows then columns, followed by rows times columns
     * shorts in row order. A header of 2 and 6 therefore yields a 2 by 6 grid read from 12 values.
     * On an IOException the grid is returned as filled so far, or null if the header failed.
     */
    public short[][] loadShortGrid(String filename) {
        DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream(filename));
        short[][] grid = null;
        try {
            int rows = input.readShort();
            int columns = input.readShort();
            grid = new short[rows][columns];
            for (int i = 0; i < rows; ++i) {
                for (int j = 0; j < columns; ++j) {
                    grid[i][j] = input.readShort();
                }
            }
            input.close();
            return grid;
        } catch (IOException e) {
            e.printStackTrace();
            return grid;
        }
    }

    /**
     * Unlike loadShortGrid, each row is preceded by its own length, so rows may differ in size.
     * Any exception is printed and whatever was built so far is returned.
     */
    public short[][] loadJaggedGrid(String filename) {
        InputStream is = this.getClass().getResourceAsStream(filename);
        DataInputStream input = new DataInputStream(is);
        short[][] grid = null;
        try {
            grid = new short[input.readShort()][];
            for (int i = 0; i < grid.length; ++i) {
                grid[i] = new short[input.readShort()];
                for (int j = 0; j < grid[i].length; ++j) {
                    grid[i][j] = input.readShort();
                }
            }
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return grid;
    }

    byte spareByteC;
    int spareE;
    int spareN = 0;
    int tickCounter;
    int lives;
    int spareU;
    int spareT;
    /**
     * Frames of camera shake left; findHitRole sets it to 5 on a type 23 or 12 hit, and
     * updateCamera counts it down.
     */
    public static byte shakeTimer = 0;
    int resetFlag;
    int spareL;
    public static final byte STATE_IDLE = 0;
    public static final byte STATE_ACTIVE = 1;
    public static final byte STATE_DONE = 2;
    public static final byte STATE_FAILED = 3;
    public static final byte MODE_NORMAL = 1;
    public static final byte MODE_ALT = 2;
    /**
     * Shared by all instances: addEffect appends, drawEffects ages and removes entries, and
     * resetLevel empties it.
     */
    public static Vector effects = new Vector();
}
