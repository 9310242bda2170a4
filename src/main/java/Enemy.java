/**
 * An enemy of id TYPE_MAN or TYPE_BOSS, driven by kind as a state. 7 starts when life reaches 0,
 * 9 is idle, 10 walks or lunges, 13 charges, 17 counts down stunTimer, and 21 shuffles. ttl is the
 * step within the current state's tables, and active true means facing and moving left.
 */
public final class Enemy extends Actor {
    static byte[][] spriteData;
    static byte[][] altClips;
    static byte[][] altClipsAlt;
    /**
     * Applied to every boss step in states 13 and 21: subtracted when facing left, added
     * otherwise. The static block sets it to 2, and because it is static the same value applies to
     * every boss.
     */
    public static byte speedBonus;
    /**
     * Copied into cooldown when the boss finishes a lunge (state 10). With the static block's 16,
     * the boss must wait 16 updates before state 21 can start another lunge.
     */
    public static byte recoverDelay;
    /**
     * update lowers it by one while it is positive. reactToPlayer lets state 21 start a lunge only
     * when it is 0.
     */
    byte cooldown;
    /**
     * Set on each tick the boss spends in state 17. It is cleared when a charge reaches the 120 or
     * 525 edge. reactToPlayer starts a charge from state 17 only while it is set.
     */
    boolean attacking;
    int lifeTicks;
    /**
     * Index of the frame being shown. setFrameBox uses it to pick the box, and drawParts or
     * drawBossParts use it to pick the part table. update rewrites it from the current state's
     * frames table at step ttl.
     */
    int frame3;
    byte kind2;
    boolean active2;
    /**
     * Both ids count it down in state 17. The man stops at 0 and then returns to idle, while the
     * boss lowers it on each tick it stays in 17. Its low bit makes frame3 alternate between 0 and
     * 1 during the countdown.
     */
    public static int stunTimer;
    public static final byte TYPE_MAN = 0;
    public static final byte TYPE_BOSS = 3;
    static byte[][] frameData;
    /**
     * Holds one grid of clips per id. loadConfig fills it the first time an enemy of that id
     * loads, and every later enemy of that id shares it. The draw methods read it as
     * clipData[id][clip].
     */
    static short[][][] clipData;
    static byte[][] cacheData;
    public static final byte GRAVITY = 50;
    /**
     * Static, so it keeps the manager passed to the first Enemy constructed, and later
     * constructors leave it as it is. Every enemy reaches the level, the player and enemyData
     * through this one reference.
     */
    static EnemyManager game;

    public Enemy(EnemyManager manager) {
        this.cooldown = 0;
        this.attacking = false;
        this.lifeTicks = 0;
        if (game == null) {
            game = manager;
        }
    }

    public void setFrameBox(int frame) {
        // boxWidth and boxHeight hold the box size of the current frame. The chase code takes
        // posX + boxWidth / 2 as the centre. Boss frames leave dirFlag and dirByte as they were,
        // and other ids change nothing.
        switch (id) {
            // Man frames also set dirFlag and dirByte. Falling frames 7 and 8 set both to 0,
            // frames 0 and 9 set both to 2, and walking frames 1 to 6 set dirFlag to 8.
            case TYPE_MAN:
                switch (frame) {
                    case 0:
                        boxWidth = 22;
                        boxHeight = 34;
                        dirFlag = 2;
                        dirByte = 2;
                        return;
                    case 1:
                        boxWidth = 36;
                        boxHeight = 35;
                        dirFlag = 8;
                        dirByte = 10;
                        return;
                    case 2:
                        boxWidth = 39;
                        boxHeight = 34;
                        dirFlag = 8;
                        dirByte = 13;
                        return;
                    case 3:
                        boxWidth = 31;
                        boxHeight = 36;
                        dirFlag = 8;
                        dirByte = 5;
                        return;
                    case 4:
                        boxWidth = 33;
                        boxHeight = 35;
                        dirFlag = 8;
                        dirByte = 7;
                        return;
                    case 5:
                        boxWidth = 36;
                        boxHeight = 34;
                        dirFlag = 8;
                        dirByte = 10;
                        return;
                    case 6:
                        boxWidth = 32;
                        boxHeight = 36;
                        dirFlag = 8;
                        dirByte = 6;
                        return;
                    case 7:
                        boxWidth = 41;
                        boxHeight = 29;
                        dirFlag = 0;
                        dirByte = 0;
                        return;
                    case 8:
                        boxWidth = 39;
                        boxHeight = 28;
                        dirFlag = 0;
                        dirByte = 0;
                        return;
                    case 9:
                        boxWidth = 22;
                        boxHeight = 35;
                        dirFlag = 2;
                        dirByte = 2;
                        return;
                    default:
                        return;
                }
            case TYPE_BOSS:
                switch (frame) {
                    case 0:
                        boxWidth = 27;
                        boxHeight = 34;
                        return;
                    case 1:
                        boxWidth = 27;
                        boxHeight = 35;
                        return;
                    case 2:
                        boxWidth = 27;
                        boxHeight = 35;
                        return;
                    case 3:
                        boxWidth = 27;
                        boxHeight = 34;
                        return;
                    case 4:
                        boxWidth = 28;
                        boxHeight = 37;
                        return;
                    case 5:
                        boxWidth = 39;
                        boxHeight = 35;
                        return;
                    case 6:
                        boxWidth = 31;
                        boxHeight = 32;
                        return;
                    case 7:
                        boxWidth = 27;
                        boxHeight = 36;
                        return;
                    case 8:
                        boxWidth = 38;
                        boxHeight = 40;
                        return;
                    case 9:
                        boxWidth = 30;
                        boxHeight = 38;
                        return;
                    case 10:
                        boxWidth = 41;
                        boxHeight = 32;
                        return;
                    case 11:
                        boxWidth = 49;
                        boxHeight = 30;
                        return;
                    case 12:
                        boxWidth = 35;
                        boxHeight = 27;
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    private void drawParts(int x, int y, int frame, boolean facing) {
        // Each part is 5 bytes: clip index, x offset when facing, y offset, x offset otherwise, flip flag.
        byte[] parts = null;
        switch (frame) {
            case 0:
                parts = new byte[]{1, 0, -10, 0, 0, 25, 2, -30, 13, 0, 11, 2, 0, 3, 0};
                break;
            case 1:
                parts = new byte[]{2, 8, -12, 10, 0, 14, 0, -14, 28, 0, 24, 6, -30, 20, 0, 20, 16, -4, 12, 0, 15, 24, -5, 5, 0, 10, 30, 0, 0, 0};
                break;
            case 2:
                parts = new byte[]{2, 8, -11, 13, 0, 14, 0, -13, 31, 0, 24, 6, -29, 23, 0, 8, 15, 0, 16, 0, 13, 23, -7, 0, 0, 26, 25, -15, 9, 0};
                break;
            case 3:
                parts = new byte[]{2, 8, -13, 5, 0, 14, 0, -15, 23, 0, 24, 6, -31, 15, 0, 5, 18, 0, 0, 0, 28, 24, -16, 2, 0};
                break;
            case 4:
                parts = new byte[]{2, 8, -12, 7, 0, 14, 0, -14, 25, 0, 24, 6, -30, 17, 0, 19, 17, -4, 4, 0, 18, 27, 0, 0, 0, 29, 24, -15, 4, 0};
                break;
            case 5:
                parts = new byte[]{2, 8, -11, 10, 0, 14, 0, -13, 28, 0, 24, 6, -29, 20, 0, 12, 17, -6, 0, 0, 23, 16, 0, 12, 0};
                break;
            case 6:
                parts = new byte[]{2, 8, -13, 6, 0, 14, 0, -15, 24, 0, 24, 6, -31, 16, 0, 4, 19, 0, 0, 0, 30, 24, -16, 2, 0};
                break;
            case 7:
                parts = new byte[]{3, 9, -12, 13, 0, 17, 0, -17, 32, 0, 21, 26, -19, 0, 0, 7, 13, 0, 8, 0};
                break;
            case 8:
                parts = new byte[]{6, 8, -9, 8, 0, 16, 31, -12, 0, 0, 22, 6, -19, 24, 0, 9, 0, 0, 11, 0};
                break;
            case 9:
                parts = new byte[]{0, 0, 0, 11, 0, 0, 11, 0, 0, 1, 27, 8, -30, 11, 0, 27, 11, -30, 8, 1};
        }

        // Facing reads the x offset from column 1, otherwise from column 3. When not facing, the
        // flip byte is inverted: 1 becomes 0 and anything else becomes 1. Example: frame 0 at x
        // 100 draws clip 1 at (100, y - 10), unflipped when facing and flipped when not. The last
        // argument is 40 in state 7 and 22 otherwise. frame must be 0 to 9, the only values with a
        // table.
        for (int i = 0; i < parts.length; i += 5) {
            SpriteRenderer.addSpriteShorts(7, x + parts[i + (facing ? 1 : 3)], y + parts[i + 2], clipData[id][parts[i]], 36, facing ? (byte) parts[i + 4] : (parts[i + 4] == 1 ? (byte) 0 : (byte) 1), kind == 7 ? 40 : 22);
        }

    }

    /**
     * Uses the same 5-byte part layout as drawParts for frames 0 to 12 and draws to slot 3. The
     * table's fifth byte is not read: parts are unflipped when facing and flipped otherwise.
     * Example: frame 5 at x 200, not facing, puts clip 16 at x 218, y - 2.
     */
    private void drawBossParts(int x, int y, int frame, boolean facing) {
        byte[] parts = null;
        switch (frame) {
            case 0:
                parts = new byte[]{3, 0, -11, 0, 0, 12, 4, 0, 0, 0};
                break;
            case 1:
                parts = new byte[]{3, 0, -12, 0, 0, 15, 7, 0, 1, 0};
                break;
            case 2:
                parts = new byte[]{3, 0, -12, 0, 0, 14, 2, 0, 3, 0};
                break;
            case 3:
                parts = new byte[]{3, 0, -11, 0, 0, 11, 2, 0, 1, 0};
                break;
            case 4:
                parts = new byte[]{5, 3, -14, 0, 0, 10, 0, 0, 6, 0};
                break;
            case 5:
                parts = new byte[]{1, 8, 0, 0, 0, 16, 0, -2, 18, 0};
                break;
            case 6:
                parts = new byte[]{1, 0, 0, 0, 0};
                break;
            case 7:
                parts = new byte[]{8, 0, -13, 0, 0, 13, 4, 0, 0, 0};
                break;
            case 8:
                parts = new byte[]{17, 0, -28, 15, 0, 6, 13, 0, 0, 0, 19, 1, -9, 24, 0};
                break;
            case 9:
                parts = new byte[]{9, 2, -18, 0, 0, 4, 0, 0, 2, 0};
                break;
            case 10:
                parts = new byte[]{0, 10, 0, 0, 0, 21, 0, -2, 31, 0};
                break;
            case 11:
                parts = new byte[]{2, 3, 0, 21, 0, 18, 25, -15, 0, 0, 20, 0, -20, 33, 0};
                break;
            case 12:
                parts = new byte[]{7, 0, 0, 0, 0};
        }

        for (int i = 0; i < parts.length; i += 5) {
            SpriteRenderer.addSpriteShorts(3, x + parts[i + (facing ? 1 : 3)], y + parts[i + 2], clipData[id][parts[i]], 36, facing ? (byte) 0 : (byte) 1, kind == 7 ? 40 : 22);
        }

    }

    /**
     * config layout: 0 x, 1 y, 2 id, 3 zero to face left, 4 lives, 5 maxLife. Every enemy starts
     * idle in state 9, with z_order taken from its x.
     */
    public void loadConfig(short[] config) {
        posX = config[0];
        posY = config[1];
        id = (byte) config[2];
        if (config[3] == 0) {
            active = true;
        } else {
            active = false;
        }

        lives = config[4];
        maxLife = config[5];
        kind = 9;
        // z_order is taken from the starting x, cast to short. update and render never change it
        // as the enemy moves.
        z_order = (short) posX;
        // stunTimer is static, so loading any enemy resets the countdown shared by all.
        stunTimer = 0;
        switch (id) {
            case TYPE_MAN:
                // Both ids release slot 7 and then request it again with getCachedImage(7, 1),
                // although drawBossParts draws to slot 3.
                SpriteRenderer.releaseImage(7);
                SpriteRenderer.getCachedImage(7, 1);
                // The null check stops the clip file from being read again when a second enemy of
                // the same id loads.
                if (clipData[id] == null) {
                    clipData[id] = game.loadShortGrid("enemy_man_clip.dat");
                }
                // render starts state 7 when life is 0 or less.
                life = maxLife;
                // The man gets flags 4 and score 1, and the boss gets 6 and 5. Any other id leaves
                // life, flags and score unchanged here.
                flags = 4;
                score = 1;
                break;
            case TYPE_BOSS:
                SpriteRenderer.releaseImage(7);
                SpriteRenderer.getCachedImage(7, 1);
                if (clipData[id] == null) {
                    clipData[id] = game.loadShortGrid("enemy_boss_clip.dat");
                }
                life = maxLife;
                flags = 6;
                score = 5;
        }

    }

    /**
     * Resetting ttl makes the new state's tables start at step 0. Some paths in update assign kind
     * directly: the end of a boss lunge resets ttl by hand, while the end of the man's state 17
     * and the enemyData check do not reset it, so the step carries over.
     */
    public void setState(byte state) {
        ttl = 0;
        kind = state;
    }

    /**
     * The box comes from this enemy's frame3, while the probe reads actor's fields. Every call
     * passes this, so both describe the same enemy.
     */
    public void moveBy(Actor actor, int dx, int range) {
        byte margin = 5;
        setFrameBox(frame3);
        // The probe x is the leading edge: posX + dx when moving left, otherwise the far side less
        // margin. Example: posX 100, dx 3 and boxWidth 36 give 100 + 3 + 31 = 134. If the spot is
        // clear at posY, or can't be placed at posY - boxHeight, the actor turns round instead of
        // moving.
        if (game.level.isClearAt(actor.posX + dx + (dx < 0 ? 0 : actor.boxWidth - margin), actor.posY)) {
            actor.active = !actor.active;
        } else if (game.level.canPlaceAt(actor.posX + dx + (dx < 0 ? 0 : actor.boxWidth - margin), actor.posY - actor.boxHeight)) {
            actor.posX += dx;
        } else {
            actor.active = !actor.active;
        }

    }

    /**
     * Man chase logic with a 90-pixel reach, between chaseNear's 80 and chaseFar's 100. It sets
     * this enemy's active, not self's.
     */
    public void chaseMid(Actor self, Actor target) {
        int selfCenterX = self.posX + self.boxWidth / 2;
        int targetCenterX = target.posX + target.boxWidth / 2;
        switch (self.kind) {
            case 9:
                // Noticing needs a vertical gap of 25 or less and a centre gap of 90 or less. The
                // enemy then starts walking, facing left when its centre is to the right of the
                // target's. Case 9 then falls into the empty cases and breaks.
                if (Math.abs(target.posY - self.posY) <= 25 && Math.abs(targetCenterX - selfCenterX) <= 90) {
                    setState((byte) 10);
                    if (selfCenterX > targetCenterX) {
                        active = true;
                    } else {
                        active = false;
                    }
                }
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            default:
                break;
            case 10:
                // These tests fire only on steps where ttl is a multiple of 28, including 0. A
                // vertical gap over 30 ends the walk. Otherwise a target more than 20 to one side
                // turns the enemy that way, and more than 90 away sends it back to idle. Example:
                // self centre 40 and target centre 150 give a gap of 110, so it faces right and
                // then idles.
                if (Math.abs(target.posY - self.posY) > 30 && ttl % 28 == 0) {
                    setState((byte) 9);
                    break;
                }

                if (targetCenterX - selfCenterX > 20 && ttl % 28 == 0) {
                    active = false;
                    if (targetCenterX - selfCenterX > 90 && ttl % 28 == 0) {
                        setState((byte) 9);
                    }
                }

                if (selfCenterX - targetCenterX > 20 && ttl % 28 == 0) {
                    active = true;
                    if (selfCenterX - targetCenterX > 90 && ttl % 28 == 0) {
                        setState((byte) 9);
                    }
                }
        }

    }

    /**
     * Same as chaseMid, but with a 100-pixel reach and checks on ttl multiples of 19.
     */
    public void chaseFar(Actor self, Actor target) {
        int selfCenterX = self.posX + self.boxWidth / 2;
        int targetCenterX = target.posX + target.boxWidth / 2;
        switch (self.kind) {
            case 9:
                if (Math.abs(target.posY - self.posY) <= 25 && Math.abs(targetCenterX - selfCenterX) <= 100) {
                    setState((byte) 10);
                    if (selfCenterX > targetCenterX) {
                        active = true;
                    } else {
                        active = false;
                    }
                }
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            default:
                break;
            case 10:
                if (Math.abs(target.posY - self.posY) > 30 && ttl % 19 == 0) {
                    setState((byte) 9);
                    break;
                }

                if (targetCenterX - selfCenterX > 20 && ttl % 19 == 0) {
                    active = false;
                    if (targetCenterX - selfCenterX > 100 && ttl % 19 == 0) {
                        setState((byte) 9);
                    }
                }

                if (selfCenterX - targetCenterX > 20 && ttl % 19 == 0) {
                    active = true;
                    if (selfCenterX - targetCenterX > 100 && ttl % 19 == 0) {
                        setState((byte) 9);
                    }
                }
        }

    }

    /**
     * update calls this version for the man on every tick. It has no ttl gate, and it needs a
     * larger gap to stop than to start: it notices within 80 across and 25 down, and gives up
     * beyond 85 across or 30 down. Example: self centre 200, target centre 120, same posY gives a
     * gap of 80, so the man walks left.
     */
    public void chaseNear(Actor self, Actor target) {
        int selfCenterX = self.posX + self.boxWidth / 2;
        int targetCenterX = target.posX + target.boxWidth / 2;
        switch (self.kind) {
            case 9:
                if (Math.abs(target.posY - self.posY) <= 25 && Math.abs(targetCenterX - selfCenterX) <= 80) {
                    setState((byte) 10);
                    if (selfCenterX > targetCenterX) {
                        active = true;
                    } else {
                        active = false;
                    }
                }
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            default:
                break;
            // Turning needs a gap over 25 here, so a target within 25 pixels to either side leaves
            // the facing unchanged.
            case 10:
                if (Math.abs(target.posY - self.posY) > 30) {
                    setState((byte) 9);
                    break;
                }

                if (targetCenterX - selfCenterX > 25) {
                    active = false;
                    if (targetCenterX - selfCenterX > 85) {
                        setState((byte) 9);
                    }
                }

                if (selfCenterX - targetCenterX > 25) {
                    active = true;
                    if (selfCenterX - targetCenterX > 85) {
                        setState((byte) 9);
                    }
                }
        }

    }

    /**
     * Boss logic, run after each boss update. The 120 and 525 tests turn the boss round at the
     * same bounds that update clamps to. Idle (9) goes straight to shuffling (21).
     */
    public void reactToPlayer(Actor self, Actor target) {
        int selfCenterX = self.posX + self.boxWidth / 2;
        int selfBottom = self.posY + self.boxHeight;
        int targetCenterX = target.posX + target.boxWidth / 2;
        int targetBottom = target.posY + target.boxHeight;
        switch (self.kind) {
            case 9:
                setState((byte) 21);
                break;
            case 10:
                if (self.posX <= 120) {
                    active = false;
                }

                if (self.posX >= 525) {
                    active = true;
                }

                // With a vertical gap of 10 or less, the lunge turns toward a target more than 20
                // away on ttl multiples of 8. It returns to 21 once the target is 75 or more ahead
                // in the facing direction. Example: facing left, self centre 300, target centre
                // 220 gives 80, so it goes to 21. With a larger vertical gap it idles, but only on
                // a tick where ttl is 0.
                if (Math.abs(target.posY - self.posY) <= 10) {
                    if (targetCenterX - selfCenterX > 20 && ttl % 8 == 0) {
                        active = false;
                    }

                    if (selfCenterX - targetCenterX > 20 && ttl % 8 == 0) {
                        active = true;
                    }

                    if (active && selfCenterX - targetCenterX >= 75) {
                        setState((byte) 21);
                    }

                    if (!active && targetCenterX - selfCenterX >= 75) {
                        setState((byte) 21);
                    }
                } else if (ttl == 0) {
                    setState((byte) 9);
                }
                break;
            case 11:
            case 12:
            case 14:
            case 15:
            case 16:
            case 18:
            case 19:
            case 20:
            default:
                break;
            // A charge runs until the boss reaches an edge. It then turns away from that edge,
            // clears attacking and goes back to shuffling.
            case 13:
                if (self.posX <= 120) {
                    active = false;
                    attacking = false;
                    setState((byte) 21);
                }

                if (self.posX >= 525) {
                    active = true;
                    attacking = false;
                    setState((byte) 21);
                }
                break;
            // Once stunTimer reaches 0 with attacking set, the boss faces the target's side and
            // charges (state 13).
            case 17:
                if (stunTimer == 0 && attacking) {
                    if (targetCenterX > selfCenterX) {
                        active = false;
                    } else {
                        active = true;
                    }

                    setState((byte) 13);
                }
                break;
            case 21:
                if (self.posX <= 120) {
                    active = false;
                }

                if (self.posX >= 525) {
                    active = true;
                }

                // Unlike in state 10, turning here has no ttl gate. It fires on every tick the
                // vertical gap is 10 or less.
                if (Math.abs(target.posY - self.posY) <= 10) {
                    if (targetCenterX - selfCenterX > 20) {
                        active = false;
                    }

                    if (selfCenterX - targetCenterX > 20) {
                        active = true;
                    }
                } else if (ttl == 0) {
                    setState((byte) 9);
                }

                // A lunge needs a vertical gap of 20 or less, the target's centre 0 to 70 pixels
                // ahead in the facing direction, ttl at 0 and no cooldown. The shuffle cycles ttl
                // through 0 to 3, so ttl is 0 here on every fourth update. Example: facing left,
                // self centre 300, target centre 250 gives 50, which qualifies. With a vertical
                // gap of 11 to 20 and ttl 0, the code above sets state 9, and this test can then
                // set 10 in the same call.
                if (Math.abs(target.posY - self.posY) <= 20 && (active && selfCenterX - targetCenterX <= 70 && selfCenterX - targetCenterX >= 0 || !active && targetCenterX - selfCenterX <= 70 && targetCenterX - selfCenterX >= 0) && ttl == 0 && cooldown == 0) {
                    setState((byte) 10);
                }
        }

    }

    /**
     * One tick runs in this order: the box is set from last tick's frame, cooldown drops, and the
     * current state advances its tables by ttl. Then chaseNear for the man, or reactToPlayer for
     * the boss, may change the state for the next tick.
     */
    public void update() {
        setFrameBox(frame3);
        if (cooldown > 0) {
            --cooldown;
        }

        // While RoleActor.cooldown is positive, frame3 is forced to 9. Most states below set
        // frame3 again this tick, so it stays 9 only in states that don't, such as 8.
        if (RoleActor.cooldown > 0) {
            frame3 = 9;
        }

        switch (id) {
            case TYPE_MAN:
                switch (kind) {
                    // Falling arc. ttl stops at 7, so the last step repeats and the enemy keeps
                    // moving 8 sideways and 35 down on every tick. Example: facing left at ttl 2
                    // changes posX by -6 and posY by -30. The first eight y steps sum to +10.
                    case 7: {
                        byte[] frames = new byte[]{7, 7, 8, 8, 8, 8, 8, 8};
                        frame3 = frames[ttl];
                        int[] stepsRight = new int[]{0, 0, 8, 8, 2, 7, 6, 8};
                        byte[] stepsLeft = new byte[]{0, 0, -6, -8, -2, -7, -6, -8};
                        byte[] stepsY = new byte[]{0, 0, -30, -13, -9, 10, 17, 35};
                        if (active) {
                            posX += stepsLeft[ttl];
                        } else {
                            posX += stepsRight[ttl];
                        }

                        posY += stepsY[ttl];
                        ++ttl;
                        if (ttl >= frames.length) {
                            ttl = 7;
                        }
                        break;
                    }
                    case 8:
                    default:
                        break;
                    case 9:
                        frame3 = 0;
                        break;
                    // Walk cycle. Each step goes through moveBy, which may turn the enemy round
                    // instead of moving it. Left steps are -3 each. Right steps vary and sum to 22
                    // over the six steps, against 18 to the left. Example: ttl 2 facing right
                    // shows frame 3 and tries dx 11.
                    case 10: {
                        byte[] frames = new byte[]{1, 2, 3, 4, 5, 6};
                        frame3 = frames[ttl];
                        byte[] stepsRight = new byte[]{3, 0, 11, 1, 0, 7};
                        byte[] stepsLeft = new byte[]{-3, -3, -3, -3, -3, -3};
                        if (active) {
                            moveBy(this, stepsLeft[ttl], 10);
                        } else {
                            moveBy(this, stepsRight[ttl], 10);
                        }

                        ++ttl;
                        if (ttl >= frames.length) {
                            ttl = 0;
                        }
                        break;
                    }
                    case 17:
                        // stunTimer is static and shared by every Enemy, so each enemy in state 17
                        // takes one off it per tick. It stops at 0, so every one of them sees 0.
                        if (stunTimer > 0) {
                            --stunTimer;
                        }
                        frame3 = stunTimer % 2;
                        if (stunTimer == 0) {
                            kind = 9;
                        }
                }

                // chaseNear runs in every state but acts only on states 9 and 10, so it never
                // steers a man in state 7 or 17.
                chaseNear(this, game.player);
                break;
            case TYPE_BOSS:
                // The clamp uses the position left by the previous tick. A step this tick can
                // still carry the boss past 120 or 525, and reactToPlayer's edge tests see that
                // new position. Example: posX 118 becomes 119.
                if (posX < 120) {
                    posX = 119;
                }

                if (posX > 525) {
                    posX = 524;
                }

                // When this enemyData entry is 0, the boss is put into state 7 on every tick
                // without resetting ttl, so the arc continues from the current step.
                if (game.enemyData[0][5] == 0) {
                    kind = 7;
                }

                switch (kind) {
                    // Boss falling arc of 13 steps, ending with six repeated steps of 8 sideways
                    // and 35 down. At the end enemiesCleared is set and ttl returns to 0 while
                    // kind stays 7, so the arc replays from step 0.
                    case 7: {
                        byte[] frames = new byte[]{11, 11, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12};
                        frame3 = frames[ttl];
                        int[] stepsRight = new int[]{0, 0, 8, 8, 2, 7, 6, 8, 8, 8, 8, 8, 8};
                        byte[] stepsLeft = new byte[]{0, 0, -6, -8, -2, -7, -6, -8, -8, -8, -8, -8, -8};
                        byte[] stepsY = new byte[]{0, 0, -30, -13, -9, 10, 17, 35, 35, 35, 35, 35, 35};
                        if (active) {
                            posX += stepsLeft[ttl];
                        } else {
                            posX += stepsRight[ttl];
                        }

                        posY += stepsY[ttl];
                        ++ttl;
                        if (ttl >= frames.length) {
                            EnemyManager.enemiesCleared = true;
                            ttl = 0;
                        }
                        break;
                    }
                    case 8:
                    case 12:
                    case 14:
                    case 15:
                    case 16:
                    case 18:
                    case 19:
                    default:
                        break;
                    case 9:
                        frame3 = 0;
                        break;
                    // Lunge of nine steps. Facing left it moves 73 left in all; otherwise it moves
                    // 54 right. At the end the boss sets its cooldown and goes straight to 21,
                    // resetting ttl itself because setState is not used.
                    case 10: {
                        byte[] frames = new byte[]{4, 4, 4, 4, 4, 4, 5, 5, 6};
                        byte[] stepsRight = new byte[]{5, 6, 7, 8, 9, 10, 9, 0, 0, 0};
                        frame3 = frames[ttl];
                        byte[] stepsLeft = new byte[]{-5, -6, -7, -8, -9, -10, -20, 0, -8};
                        if (active) {
                            posX += stepsLeft[ttl];
                        } else {
                            posX += stepsRight[ttl];
                        }

                        ++ttl;
                        if (ttl >= frames.length) {
                            cooldown = recoverDelay;
                            ttl = 0;
                            kind = 21;
                        }
                        break;
                    }
                    // Holds frame 7 for five ticks without moving, then idles.
                    case 11: {
                        byte[] frames = new byte[]{7, 7, 7, 7, 7};
                        frame3 = frames[ttl];
                        byte[] stepsLeft = new byte[]{0, 0, 0, 0, 0};
                        byte[] stepsY = new byte[]{0, 0, 0, 0, 0};
                        if (active) {
                            posX += stepsLeft[ttl];
                        }

                        posY += stepsY[ttl];
                        ++ttl;
                        if (ttl >= frames.length) {
                            ttl = 0;
                            kind = 9;
                        }
                        break;
                    }
                    // Charge. With speedBonus 2, the three steps move -5, -1 and -25 facing left
                    // (31 in all), and 9, 13 and 8 facing right (30). The cycle repeats until
                    // reactToPlayer stops it at an edge.
                    case 13: {
                        byte[] frames = new byte[]{8, 9, 10};
                        byte[] stepsRight = new byte[]{-1, 3, -2};
                        frame3 = frames[ttl];
                        byte[] stepsLeft = new byte[]{5, 9, -15};
                        if (active) {
                            posX += stepsLeft[ttl] - speedBonus - 8;
                        } else {
                            posX += stepsRight[ttl] + speedBonus + 8;
                        }

                        ++ttl;
                        if (ttl >= frames.length) {
                            ttl = 0;
                        }
                        break;
                    }
                    // Here the boss lowers stunTimer on every tick and stays in state 17;
                    // reactToPlayer moves it on to a charge. Every roleData row whose [2] is 24
                    // gets its [3] set to 0, and shakeTimer is set to 15.
                    case 17:
                        --stunTimer;
                        attacking = true;
                        // This runs once per countdown, on the tick stunTimer passes 15.
                        if (stunTimer == 15) {
                            for (int i = 0; i < Stage.roleData.length; ++i) {
                                if (Stage.roleData[i][2] == 24) {
                                    Stage.roleData[i][3] = 0;
                                }
                            }

                            EnemyManager.shakeTimer = 15;
                        }

                        frame3 = stunTimer % 2;
                        break;
                    // Shuffle: a ±1 jitter plus a speedBonus drift. With speedBonus 2, the four
                    // steps move -1, -3, -2 and -2 facing left, and 1, 3, 2 and 2 facing right, 8
                    // pixels per cycle.
                    case 21: {
                        byte[] frames = new byte[]{0, 1, 2, 3};
                        frame3 = frames[ttl];
                        int[] stepsRight = new int[]{-1, 1, 0, 0};
                        byte[] stepsLeft = new byte[]{1, -1, 0, 0};
                        byte[] stepsY = new byte[]{0, 0, 0, 0};
                        if (active) {
                            posX += stepsLeft[ttl] - speedBonus;
                        } else {
                            posX += stepsRight[ttl] + speedBonus;
                        }

                        posY += stepsY[ttl];
                        ++ttl;
                        if (ttl >= frames.length) {
                            ttl = 0;
                        }
                    }
                }

                reactToPlayer(this, game.player);
        }

    }

    public void render() {
        setFrameBox(frame3);
        // The kind != 7 guard makes this fire only once. Without it, ttl would go back to 0 every
        // frame and the sequence would never advance. life starts as maxLife, so life reaching
        // 0 or below is what starts state 7.
        if (life <= 0 && kind != 7) {
            ttl = 0;
            kind = 7;
        }

        // Only the listed states draw. States not listed, such as the man's 8 or the boss's 12,
        // draw nothing this frame.
        switch (id) {
            case TYPE_MAN:
                switch (kind) {
                    case 8:
                    default:
                        break;
                    case 7:
                    case 9:
                    case 10:
                    case 21:
                        drawParts(posX, posY, frame3, active);
                        break;
                    // A man in state 17 always draws frame 9 and ignores the frame3 that update
                    // alternates with stunTimer. The boss likewise draws frame 11 in state 17.
                    case 17:
                        drawParts(posX, posY, 9, active);
                }
                break;
            case TYPE_BOSS:
                switch (kind) {
                    case 7:
                    case 9:
                    case 10:
                    case 11:
                    case 13:
                    case 21:
                        drawBossParts(posX, posY, frame3, active);
                        break;
                    case 17:
                        drawBossParts(posX, posY, 11, active);
                }
        }

    }

    static {
        // Each per-id array has 12 slots and is indexed by id. clipData rows stay null until
        // loadConfig fills them.
        spriteData = new byte[12][];
        speedBonus = 2;
        recoverDelay = 16;
        frameData = new byte[12][];
        clipData = new short[12][][];
        cacheData = new byte[12][];
    }
}
