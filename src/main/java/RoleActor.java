/*
 * Runs the player-controlled role as a tick-driven state machine whose current state lives in the
 * inherited kind field. handleKey and the movement code only queue a state through setState, and
 * update applies that state at the start of the next tick, resetting ttl, hitByEnemy and the
 * cached anchor. update then plays the current state's per-tick tables, moving through moveBy and
 * filling drawX and drawY, which render reads, so update must run before render in each frame.
 * Thrown apples are int[9] records in effects, created by addEffect and stepped and drawn by
 * drawEffects. Most flags and the game link are static, so every instance shares them.
 */
import java.util.Vector;

public final class RoleActor extends Actor
{
  /**
   * Horizontal pixels per tick for the walk states 0 and 1, passed to moveBy as dx.
   */
  public static byte moveSpeed = 8;
  public static final byte START_LIFE = 4;
  /**
   * Assigned by each constructor call, so the most recently built role decides the manager for all
   * instances.
   */
  public static EnemyManager game;
  /**
   * Set true only when moveBy completes a horizontal step that also scrolls Stage.camX; blocked
   * steps and the throw and swing states clear it.
   */
  public static boolean moved = false;
  public static boolean halted = false;
  /**
   * A value of -1 in both anchors means no trigger cell is cached; update clears them on every
   * state change, and moveBy fills them once with the 24-px cell corner it hits.
   */
  public static int anchorX = -1;
  public static int anchorY = -1;
  /**
   * Written only while it is still -1, from prevState on a tick of the fall state 16.
   */
  public static int lastMode = -1;
  int stateTimer;
  /**
   * Each element is the int[9] built by addEffect: x, y, type, facing sign, dx, dy, width, height,
   * frame.
   */
  Vector effects = new Vector<>();
  short[][] clipData;
  byte[][] appleClips;
  int tileSize = 24;
  /**
   * Chooses one of the three launch tables in state 35; state 34 sets it from the swing frame.
   */
  byte variant = -1;
  /**
   * Added to posY on every tick of state 34; taken from element 7 of the ladder record that
   * started the swing.
   */
  byte jumpOffset = 0;
  /**
   * Pixels added to posX on each tick of state 19, taken from the pit record that caused it.
   */
  byte knockback = 0;
  /**
   * Value of kind when the last setState call was made; land and the fall state use it to pick
   * their behaviour.
   */
  public static byte prevState;
  /**
   * Queued state; update copies it into kind when they differ, so it must already hold a valid
   * state before the first update.
   */
  public static byte nextState;
  short moveStep = 4;
  short jumpHeight = 12;
  int drawX;
  int drawY;
  byte hitCount;
  /**
   * Damage cooldown in ticks: applyDamage sets it to 16, update counts it down, and render skips
   * odd values.
   */
  static byte cooldown;
  byte flags2;
  boolean invincible;
  static boolean dying = false;
  /**
   * Set by the throw key during a jump; states 5 and 31 read it on their last tick to route to 15
   * or 33.
   */
  static boolean pendingAttack = false;
  static boolean turnRequested = false;
  static boolean pendingFlip = false;
  static boolean hitByEnemy = false;
  public short[][] frameData;
  byte frame2;
  byte stepMode;

  public RoleActor(EnemyManager g){
    game = g;
  }

  /** Loads the two data blobs the role needs (clip rectangles + anim frames). */
  public void loadResources()
  {
    // Each clip row holds x, y, width and height on the sprite sheet, indexed by the first short
    // of a frame record.
    clipData   = game.loadShortGrid("roleClip.dat");
    // Two clip rectangles for the apple sprite; drawEffects uses only the first.
    appleClips = new byte[][] { {  0, 0, 5, 5 }, { 5, 0, 4, 5 } };
    frameData  = game.loadJaggedGrid("roleFrame.dat");
    // Sets kind directly without setState, so nextState is unchanged and update will switch to it
    // unless something such as setSpawn has queued state 9.
    kind       = 9;
  }

  /** Places the role at one of the fixed start points and resets its counters. */
  public void setSpawn(int phase)
  {
    stepMode = 1;
    invincible = false;
    // Queues standing; kind only becomes 9 on the next update, and prevState records the state
    // held now.
    setState((byte) 9);
    hitCount   = 0;
    // cooldown is static, so clearing it ends the blink for every instance.
    cooldown   = 0;
    moveStep   = 4;
    // This selects a fixed start point. Only case 0 sets maxLife to 4 and clears the jewels.
    // Other values leave the position unchanged.
    switch (phase)
    {
      case 0:
        posX = 0;
        posY = 280;
        EnemyManager.apples = 5;
        EnemyManager.jewels = 0;
        maxLife = 4;
        break;
      case 1:
        posX = 0;
        posY = 96;
        EnemyManager.apples = 5;
        break;
      case 2:
        posX = 0;
        posY = 120;
        EnemyManager.apples = 5;
        break;
      case 3:
        posX = 0;
        posY = 100;
        EnemyManager.apples = 5;
        break;
      case 4:
        posX = 0;
        posY = 124;
        EnemyManager.apples = 0;
        break;
    }
    // Current life starts full.
    life = maxLife;
  }

  /** On landing from an airborne state, returns to the previous walk state or to standing. */
  public void land()
  {
    // Only the airborne states 16, 6, 15, 33, 32 and 37 land; every other state ignores the call.
    // Example: while walking left (0) with no floor, moveBy queues 16 with prevState 0, so on
    // landing the role resumes walking left.
    if (kind == 16 || kind == 6 || kind == 15 || kind == 33 ||
        kind == 32 || kind == 37)
    {
      if (prevState == 0)
      {
        setState((byte) 0);
      }
      else if (prevState == 1)
      {
        setState((byte) 1);
      }
      else
      {
        // Any other previous state, such as a jump or a swing, lands into standing.
        setState((byte) 9);
      }
    }
  }

  public boolean isPassable(int x, int y)
  {
    // Returns true for every coordinate.
    return true;
  }

  /** Moves the role by (dx, dy) with tile collision, platform riding and climb checks. */
  public void moveBy(int dx, int dy)
  {
    Stage level = game.level;
    // Refreshes the box and insets from the frame in use, so every probe below uses this frame's
    // size.
    setBodySize(frame2);

    // --- push out of walls on the left and right side ---
    if (!level.canPlaceAt(posX, posY - 5))
    {
      posX = (short) ((posX / Stage.tileWidth) * Stage.tileWidth + Stage.tileWidth);
    }
    else if (!level.canPlaceAt(posX, posY - boxHeight + 2))
    {
      posX = (short) ((posX / Stage.tileWidth) * Stage.tileWidth + Stage.tileWidth);
    }
    if (!level.canPlaceAt(posX + boxWidth, posY - 5))
    {
      // The right edge is posX + boxWidth. If it is blocked, the role is aligned so that edge sits
      // on the tile boundary. With tileWidth 24, posX 50 and boxWidth 17: 67/24 = 2, and 48 - 17
      // gives posX 31.
      posX = (short) (((posX + boxWidth) / Stage.tileWidth) * Stage.tileWidth - boxWidth);
    }
    else if (!game.level.canPlaceAt(posX + boxWidth, posY - boxHeight + 2))
    {
      posX = (short) (((posX + boxWidth) / Stage.tileWidth) * Stage.tileWidth - boxWidth);
    }

    // --- landing on platforms or floor when falling, head bump when rising ---
    if (dy > 0)
    {
      // The order sets priority: lift records, then riding records, then pit records, then the
      // tile floor. Only the first match is used.
      int idxLift   = game.findHitRole(Stage.roleData, 7);
      int idxRiding = game.findHitRole(Stage.roleData, 10);
      int idxPit    = game.findHitRole(Stage.roleData, 16);
      if (idxLift != -1)
      {
        // Feet are placed 8 px below the lift record's y.
        posY = Stage.roleData[idxLift][1] - 8;
        land();
      }
      else if (idxRiding != -1)
      {
        short[] hit = Stage.roleData[idxRiding];
        // Element 7 of a riding record is added to posX, so the role is carried sideways by that
        // amount on each falling tick.
        posX += hit[7];
        posY = hit[1] - 16;
        land();
      }
      else if (idxPit != -1)
      {
        short[] hit = Stage.roleData[idxPit];
        // A pit holds the role with its feet boxHeight below the record's y and switches to state
        // 19, which then drifts by the record's element 7 every tick.
        posY = hit[1] + boxHeight;
        setState((byte) 19);
        knockback = (byte) hit[7];
      }
      else if (!level.isClearAt(posX + (active ? dirByte : dirFlag), posY + dy))
      {
        // Snaps the feet to 4 px below the tile line. With tileHeight 24, posY 70 and dy 5: 75/24
        // = 3, so posY becomes 76.
        posY = (short) (((posY + dy) / Stage.tileHeight) * Stage.tileHeight + 4);
        land();
      }
      else if (!level.isClearAt(posX + boxWidth - (active ? dirFlag : dirByte), posY + dy))
      {
        posY = (short) (((posY + dy) / Stage.tileHeight) * Stage.tileHeight + 4);
        land();
      }
      else
      {
        // No floor, so the role keeps falling; any state not already airborne (or 29) is switched
        // to the fall state 16.
        posY += dy;
        if (kind != 16 && kind != 6 && kind != 29 && kind != 15 &&
            kind != 33 && kind != 32 && kind != 37)
        {
          setState((byte) 16);
        }
      }
    }
    else if (dy < 0)
    {
      // The head is at posY - boxHeight, probed at the horizontal centre.
      if (level.canWalk(posX + boxWidth / 2, posY + dy - boxHeight))
      {
        posY += dy;
      }
      else
      {
        // Hitting a ceiling puts the head just under the blocking tile and starts a fall. With
        // tileHeight 24, posY 100, dy -17 and boxHeight 35: 48/24 = 2, and 48 + 24 + 35 + 1 gives
        // 108.
        posY = (short) (((posY + dy - boxHeight) / Stage.tileHeight) * Stage.tileHeight
            + Stage.tileHeight + boxHeight + 1);
        setState((byte) 16);
      }
    }

    // --- horizontal move with wall stop; free moves scroll the camera ---
    int totalX = dx + (active ? 0 : boxWidth) + (active ? dirByte : -dirByte);
    if (!level.canPlaceAt(posX + totalX, posY - 5))
    {
      moved = false;
      if (active)
      {
        // Moving left into a wall puts posX at the right side of the blocking tile, less dirByte.
        posX = (short) ((posX + totalX) / Stage.tileWidth * Stage.tileWidth
            + Stage.tileWidth - dirByte);
      }
      else
      {
        // Moving right into a wall puts the right edge just before the tile. With posX 40 and
        // totalX 24: 64/24 = 2, then 48 - 17 - 1 + 1 gives 31.
        posX = (short) ((posX + totalX) / Stage.tileWidth * Stage.tileWidth
            - boxWidth - 1 + dirByte);
      }
    }
    else if (!level.canPlaceAt(posX + totalX, posY - boxHeight))
    {
      moved = false;
      if (active)
      {
        posX = (short) ((posX + totalX) / Stage.tileWidth * Stage.tileWidth
            + Stage.tileWidth - dirByte);
      }
      else
      {
        posX = (short) ((posX + totalX) / Stage.tileWidth * Stage.tileWidth
            - boxWidth - 1 + dirByte);
      }
    }
    else
    {
      posX += dx;
      moved = false;
      // The camera follows every free horizontal move except in states 10, 15, 27 and 33, the
      // states that throw apples.
      if (kind != 10 && kind != 33 && kind != 15 && kind != 27)
      {
        Stage.camX += dx;
        moved = true;
      }
    }

    if (GameView.currentState == GameView.STATE_GAMEPLAY)
    {
      // In gameplay the x position is clamped from 0 to the map width in 24-px cells minus 11. For
      // example, a 20-cell map gives a limit of 469.
      posX = (short) Math.max(0, posX);
      posX = (short) Math.min(posX, level.mapSize[0] * 24 - 11);
    }

    // --- ladder mount probe ---
    if (kind == 5 || kind == 31 || kind == 6 || kind == 32 ||
        kind == 35 || kind == 16)
    {
      // The three grab checks run in order and each one that hits repositions the role, so a later
      // record type overrides an earlier one in the same tick.
      int idxLadder = game.findHitRole(Stage.roleData, 8);
      if (idxLadder != -1)
      {
        short[] hit = Stage.roleData[idxLadder];
        setState((byte) 34);
        posX = hit[0] + (active ? 0 : -5);
        posY = hit[1] + 40;
        // This ladder's element 7 becomes the vertical drift applied on every swing tick.
        jumpOffset = (byte) hit[7];
      }
      int idxHilt = game.findHitRole(Stage.roleData, 12);
      if (idxHilt != -1)
      {
        short[] hit = Stage.roleData[idxHilt];
        setState((byte) 34);
        posX = hit[0] + (active ? 0 : -6);
        posY = hit[1] + 36;
        jumpOffset = 0;
      }
      int idxHand = game.findHitRole(Stage.roleData, 23);
      if (idxHand != -1)
      {
        short[] hit = Stage.roleData[idxHand];
        setState((byte) 34);
        posX = hit[0] + 6 + (active ? 0 : -6);
        posY = hit[1] + 36;
        jumpOffset = 0;
      }
    }

    // --- ladder / climb trigger ---
    if (kind == 5 || kind == 31 || kind == 6 || kind == 32 ||
        kind == 35 || kind == 16)
    {
      // Checks for a trigger tile at head height just past the leading edge, 4 px beyond the
      // inset.
      if (level.checkTrigger(posX + (active ? dirByte - 4 : boxWidth - dirByte + 4),
          posY - boxHeight))
      {
        // The anchor is cached once per state because update resets both values to -1 on every
        // state change.
        if (anchorX == -1 && anchorY == -1)
        {
          // Rounds the probe x down to a multiple of 24. With posX 50, dirByte 5 and active: 51 -
          // 51 % 24 = 48.
          anchorX = active
              ? posX + dirByte - 4 - (posX + dirByte - 4) % 24
              : posX + boxWidth - dirByte + 4 - (posX + boxWidth - dirByte + 4) % 24;
          anchorY = posY - boxHeight - (posY - boxHeight) % 24;
        }
        // Reads the tile index at the active-side probe point, whichever way the role faces.
        int target = game.level.tileIndexAt(posX + dirByte - 4, posY - boxHeight);

        // These checks test the right half of the anchor cell when active and the left half when
        // not. TriggerFlag 1 is checked only when active, and only the first check also requires
        // tile 15. Any match shakes the screen for 5 ticks and enters state 19 with no slide.
        if (active && Stage.TriggerFlag == 0 && target == 15 &&
            SpriteRenderer.overlaps(anchorX + 12, anchorY + 24, 12, 24,
                posX + dirByte - 4, posY - boxHeight, 1, 1))
        {
          EnemyManager.shakeTimer = 5;
          setState((byte) 19);
          knockback = 0;
        }
        if (!active && Stage.TriggerFlag == 0 &&
            SpriteRenderer.overlaps(anchorX, anchorY + 24, 12, 24,
                posX + boxWidth - dirByte + 4, posY - boxHeight, 1, 1))
        {
          EnemyManager.shakeTimer = 5;
          setState((byte) 19);
          knockback = 0;
        }
        if (active && Stage.TriggerFlag == 1 &&
            SpriteRenderer.overlaps(anchorX + 12, anchorY + 24, 12, 24,
                posX + dirByte - 4, posY - boxHeight, 1, 1))
        {
          EnemyManager.shakeTimer = 5;
          setState((byte) 19);
          knockback = 0;
        }
        // On every tick the trigger test passes, the role is pinned to the anchor cell, 20 px
        // right of it when active or 8 px left otherwise, with feet 52 px below its top.
        posX = active ? anchorX + 20 : anchorX - 8;
        posY = anchorY + 52;
      }
    }
  }

  /** Draws the current frame; blinks while the damage cooldown runs. */
  public void render()
  {
    // cooldown counts down from 16 in update, so the role is drawn only on even values and blinks
    // during the damage window.
    if (cooldown % 2 == 0)
    {
      // Draws at the position update computed this tick, with shade 40 in the death state 7 and 30
      // otherwise.
      drawFrame(drawX, drawY, frame2, active, kind == 7 ? 40 : 30);
    }
  }

  // =============================================================
  //  State machine / animation
  // =============================================================

  /**
   * Advances the role by one tick: applies a pending state change,
   * checks for death, then runs the current state's animation and movement.
   */
  public void update()
  {
    byte[] stepX;
    byte[] stepY;
    byte[] stepZ;
    byte[] frameSel;

    setBodySize(frame2);   // refresh the box size from look

    // --- apply a pending state change and clear cached anchors ---
    if (nextState != kind)
    {
      // ttl is also reset by setState; resetting it here again makes every state start at its
      // first table entry.
      hitByEnemy = false;
      ttl   = 0;
      anchorX = -1;
      anchorY = -1;
      kind  = nextState;
    }
    // Each case rebuilds the draw position from posX and posY plus its own frame offsets.
    drawX = 0;
    drawY = 0;

    // Walking in gameplay lasts only while a key is held; the stand is queued and takes effect on
    // the next tick.
    if (GameView.currentState == GameView.STATE_GAMEPLAY && !GameView.keyHeld &&
        (kind == 0 || kind == 1))
    {
      setState((byte) 9);
    }
    if (cooldown > 0) cooldown--;
    // --- no life left or fallen below the map ---
    if (kind != 7 && (life <= 0 ||
        posY > game.level.mapSize[1] * 24 + 10))
    {
      dying = true;
      life = 0;
      setState((byte) 7);
    }
    if (kind == 7)
    {
      // Once the dying role has fallen past the bottom of the map, the view switches to the
      // curtain state.
      if (posY > game.level.mapSize[1] * 24 + 10)
      {
        dying = true;
        life = 0;
        GameView.setState(GameView.STATE_CURTAIN);
      }
    }

    // In every case ttl indexes the per-tick tables, so it must stay below the table length. Any
    // setState made inside moveBy has already reset ttl to 0 before the case's own increment runs.
    switch (kind)
    {
      case 0:   // walk left
        frameSel = new byte[] { 1, 2, 3, 4, 5, 6 };
        // ttl cycles 0 to 5, one walk frame per tick.
        frame2 = frameSel[ttl];
        // Besides the 8-px step, dy 5 probes for floor, so walking off a ledge queues the fall
        // state.
        moveBy(-moveSpeed, 5);
        drawX += posX;
        drawY += posY;
        stepX = new byte[] { 0, -2, 0, -1, -4, 1 };
        stepY = new byte[] { 0, -1, 0, 0, -1, 0 };
        drawX += stepX[ttl];
        drawY += stepY[ttl];
        if (++ttl >= frameSel.length)
        {
          ttl = 0;
        }
        break;

      case 1:   // walk right
        frameSel = new byte[] { 1, 2, 3, 4, 5, 6 };
        frame2 = frameSel[ttl];
        moveBy(moveSpeed, 5);
        drawX += posX;
        drawY += posY;
        stepX = new byte[] { 0, -5, -2, 0, -3, -4 };
        stepY = new byte[] { 0, -1, 0, 0, -1, 1 };
        drawX += stepX[ttl];
        drawY += stepY[ttl];
        if (++ttl >= frameSel.length)
        {
          ttl = 0;
        }
        break;

      case 4:
        // A single fixed frame (17 by 18 box) with only the gravity probe.
        frame2 = 36;
        setBodySize(frame2);
        drawX += posX;
        drawY += posY;
        moveBy(0, 5);
        break;

      case 5:
        frameSel = new byte[] { 7, 7, 8 };
        frame2 = frameSel[ttl];
        stepX = new byte[] { -1, 0, -4 };
        // Rising offsets of 17, 10 and 7 px per tick for the three frames of the jump.
        stepY = new byte[] { -17, -10, -7 };
        if (active)
        {
          // Active negates the x table, so the same table drives both directions.
          moveBy(-stepX[ttl], stepY[ttl]);
        }
        else
        {
          moveBy(stepX[ttl], stepY[ttl]);
        }
        drawX += posX;
        drawY += posY;
        // After three ticks a queued throw wins over hitByEnemy, and plain jumps continue into the
        // descent state 6.
        if (++ttl >= frameSel.length)
        {
          if (pendingAttack)
          {
            setState((byte) 15);
          }
          else if (hitByEnemy)
          {
            setState((byte) 37);
          }
          else
          {
            setState((byte) 6);
          }
        }
        break;

      case 6:
        frameSel = new byte[] { 9, 10, 11, 11 };
        frame2 = frameSel[ttl];
        stepX = new byte[] { 2, 0, 3, 0 };
        stepY = new byte[] { -5, 5, 10, 16 };
        if (active) moveBy(-stepX[ttl], stepY[ttl]);
        else        moveBy( stepX[ttl], stepY[ttl]);
        drawX += posX;
        drawY += posY;
        // kind is still 6 here, so ttl always advances; if moveBy landed, setState has zeroed ttl
        // first, so it only reaches 1 and the fall to 16 is not queued over the landing.
        if (kind == 6) ttl++;
        if (hitByEnemy)
        {
          setState((byte) 37);
        }
        else if (ttl >= frameSel.length)
        {
          setState((byte) 16);
        }
        break;

      case 7:  // die
        frameSel = new byte[] { 41, 41, 41, 41, 41, 42 };
        frame2 = frameSel[ttl];
        stepX = new byte[] { -3, -3, -3, -3, -3, -5 };
        stepY = new byte[] { -5, -5, -5, 8, 8, 15 };
        // Death motion changes posX and posY directly, with no collision.
        if (active) posX += -stepX[ttl];
        else       posX +=  stepX[ttl];
        posY += stepY[ttl];
        drawX += posX;
        drawY += posY;
        if (++ttl >= frameSel.length)
        {
          // ttl is held at 5, so the last frame repeats and the role falls 15 px per tick until
          // update sees it below the map.
          ttl = 5;
        }
        break;

      case 9:   // stand
        frameSel = new byte[] { 0, 0 };
        frame2 = frameSel[ttl];
        // Standing still probes the floor with dy 5, so losing the floor starts a fall.
        moveBy(0, 5);
        drawX += posX;
        drawY += posY;
        stepX = new byte[] { 0, 0 };
        drawX += stepX[ttl];
        if (++ttl >= frameSel.length)
        {
          ttl = 0;
        }
        break;

      case 10:
        stepX = new byte[] { 32, 32, 33, 34, 35 };
        stepY = new byte[] { 0, 0, 0, -10, 0 };
        stepZ = new byte[] { 0, 0, 0, 0, 0 };
        // In this state the first table holds frame numbers, not offsets.
        frame2 = stepX[ttl];
        moveBy(0, 5);
        if (active)
        {
          // The second table shifts the drawing 10 px left on the fourth frame when active; the
          // role itself does not move.
          drawX = posX + stepY[ttl];
        }
        else
        {
          drawX = posX + stepZ[ttl];
        }
        drawY += posY;
        moved = false;
        // The projectile is spawned on the fourth frame, and each throw uses up one of
        // EnemyManager.apples. handleKey allows a throw only while apples are above 0.
        if (ttl == 3)
        {
          // The apple starts 15 px to the right when not active, 27 px above the feet, moving 12
          // px per tick in the facing direction.
          addEffect(posX + (active ? 0 : 15), posY - 27, 0, !active,
              active ? -12 : 12, 0, 5, 5, 22);
          EnemyManager.apples--;
        }
        // After five ticks the role stands again and moved is restored.
        if (++ttl >= stepX.length)
        {
          setState((byte) 9);
          moved = true;
        }
        break;

      case 15:
        frameSel = new byte[] { 32, 33, 34, 35, 11 };
        frame2 = frameSel[ttl];
        stepX = new byte[] { 3, -3, 4, 2, -1 };
        stepY = new byte[] { -3, 2, 5, 3, 19 };
        if (active) moveBy(-stepX[ttl], stepY[ttl]);
        else       moveBy( stepX[ttl], stepY[ttl]);
        drawX += posX;
        drawY += posY;
        // kind is still 15 here, so this always runs; the apple is spawned only if ttl is still 2
        // after moveBy, at 18 px per tick.
        if (kind == 15)
        {
          if (ttl == 2)
          {
            addEffect(posX + (active ? 0 : 15), posY - 27, 0, !active,
                active ? -18 : 18, 0, 5, 5, 22);
            EnemyManager.apples--;
          }
          // The queued throw is used up as soon as this state runs.
          pendingAttack = false;
          ttl++;
        }
        if (ttl >= frameSel.length)
        {
          setState((byte) 16);
        }
        break;

      case 16:   // fall
        frame2 = 11;
        if (lastMode == -1)
        {
          lastMode = prevState;
        }
        // A fall that follows the descent state 6 drops straight; any other fall drifts 2 px per
        // tick, to the left when active.
        if (prevState == 6)
        {
          moveBy(0, 10);
        }
        else
        {
          moveBy(active ? -2 : 2, 10);
        }
        drawX += posX;
        drawY += posY;
        if (hitByEnemy)
        {
          setState((byte) 37);
        }
        break;

      case 17:
        frameSel = new byte[] { 41, 41, 41 };
        frame2 = frameSel[ttl];
        stepX = new byte[] { -6, -6, -6 };
        stepY = new byte[] { 0, -4, 4 };
        if (active) moveBy(-stepX[ttl], stepY[ttl]);
        else       moveBy( stepX[ttl], stepY[ttl]);
        drawX += posX;
        drawY += posY;
        if (++ttl >= frameSel.length)
        {
          // Reset before setState, which also zeroes ttl.
          ttl    = 0;
          setState((byte) 16);
        }
        break;

      case 19:
        // Frame 17 is the tall 12 by 48 box; the role stays here with no gravity until a key moves
        // it on.
        frame2 = 17;
        posX += knockback;
        drawX += posX;
        drawY += posY;
        break;

      case 25:
        frameSel = new byte[] { 24, 24, 25, 25, 26, 26 };
        frame2 = frameSel[ttl];
        setBodySize(frame2);
        stepX = new byte[] { -8, 0, 6, 0, 6, 0 };
        stepY = new byte[] { 2, 0, -6, 0, -6, 0 };
        stepZ = new byte[] { 0, 0, 0, 0, -10, -10 };
        if (ttl == 0)
        {
          // On the first tick, posY is moved up by the body height and aligned to the 24-px grid.
          // For example, posY 100 and boxHeight 31 give 100 - 31 - 4 = 65.
          posY = posY - boxHeight - posY % 24;
        }
        // Facing picks which x table is used rather than negating one, because the climb offsets
        // are not mirror images.
        if (active) posX += stepY[ttl];
        else       posX += stepX[ttl];
        posY += stepZ[ttl];
        drawX += posX;
        drawY += posY;
        if (++ttl >= frameSel.length)
        {
          // After six ticks the climb ends standing on the ledge.
          setState((byte) 9);
        }
        break;

      case 26:
        frame2 = 36;
        if (ttl == 1)
        {
          active = !active;
          // Frame 37 replaces 36 on the tick where facing is reversed.
          frame2 = 37;
        }
        if (ttl == 2)
        {
          setState((byte) 5);
        }
        drawX += posX;
        drawY += posY;
        break;

      case 27:
        stepX = new byte[] { 37, 37, 38, 39, 40 };
        stepY = new byte[] { 0, 0, 0, -10, 0 };
        stepZ = new byte[] { 0, 0, 0, 0, 0 };
        frame2 = stepX[ttl];
        moveBy(0, 5);
        if (active)
        {
          // Same pattern as state 10 but from state 4: the apple starts 15 px above the feet at 18
          // px per tick, and the role returns to state 4.
          drawX = stepY[ttl];
        }
        else
        {
          drawX = stepZ[ttl];
        }
        drawX += posX;
        drawY += posY;
        moved = false;
        if (ttl == 3)
        {
          addEffect(posX + (active ? 0 : 15), posY - 15, 0, !active,
              active ? -18 : 18, 0, 5, 5, 22);
          EnemyManager.apples--;
        }
        if (++ttl >= stepX.length)
        {
          setState((byte) 4);
          moved = true;
        }
        break;

      case 31:
        frameSel = new byte[] { 7, 7, 8 };
        frame2 = frameSel[ttl];
        stepX = new byte[] { 10, 10, 10 };
        stepY = new byte[] { -17, -10, -7 };
        if (active) moveBy(-stepX[ttl], stepY[ttl]);
        else       moveBy( stepX[ttl], stepY[ttl]);
        drawX += posX;
        drawY += posY;
        // Same routing as state 5 but into the running variants 33 and 32, with 10 px of sideways
        // travel per tick.
        if (++ttl >= frameSel.length)
        {
          if (pendingAttack)
          {
            setState((byte) 33);
          }
          else if (hitByEnemy)
          {
            setState((byte) 37);
          }
          else
          {
            setState((byte) 32);
          }
        }
        break;

      case 32:
        frameSel = new byte[] { 9, 10, 11, 11 };
        frame2 = frameSel[ttl];
        stepX = new byte[] { 6, 6, 6, 6 };
        stepY = new byte[] { -5, 5, 10, 16 };
        if (active) moveBy(-stepX[ttl], stepY[ttl]);
        else       moveBy( stepX[ttl], stepY[ttl]);
        drawX += posX;
        drawY += posY;
        // kind is still 32 here, so ttl always advances, as in state 6.
        if (kind == 32) ttl++;
        if (hitByEnemy)
        {
          setState((byte) 37);
        }
        else if (ttl >= frameSel.length)
        {
          setState((byte) 16);
        }
        break;

      case 33:
        frameSel = new byte[] { 32, 33, 34, 35, 11 };
        frame2 = frameSel[ttl];
        // Same as state 15 but with a steady 5 px of sideways travel.
        stepX = new byte[] { 5, 5, 5, 5, 5 };
        stepY = new byte[] { -3, 2, 5, 3, 19 };
        if (active) moveBy(-stepX[ttl], stepY[ttl]);
        else       moveBy( stepX[ttl], stepY[ttl]);
        drawX += posX;
        drawY += posY;
        if (kind == 33)
        {
          if (ttl == 2)
          {
            addEffect(posX + (active ? 0 : 15), posY - 27, 0, !active,
                active ? -18 : 18, 0, 5, 5, 22);
            EnemyManager.apples--;
          }
          pendingAttack = false;
          ttl++;
        }
        if (ttl >= frameSel.length)
        {
          setState((byte) 16);
        }
        break;

      case 34:
        frameSel = new byte[] { 16, 17, 18, 19, 18, 17, 16, 15, 14, 14, 15, 16,
            17, 18, 19, 20, 20 };
        frame2 = frameSel[ttl];
        setBodySize(frame2);
        // In this state the x and y tables only offset the drawing; the body stays at posX and is
        // moved only by jumpOffset.
        stepX = new byte[] { -21, 0, 3, 6, 3, 0, -21, -31, -28, -28, -31, -21, 0, 3, 6, 6, 6 };
        stepY = new byte[] { 2, 0, -16, -33, -16, 0, 2, 2, 2, 2, 2, 2, 0, -16, -33, -33, -33 };
        stepZ = new byte[] { -9, 0, -9, -24, -9, 0, -9, -33, -44, -44, -33, -9,
            0, -9, -24, -35, -35 };
        if (active) drawX += stepY[ttl];
        else       drawX += stepX[ttl];
        drawY += stepZ[ttl];
        posY += jumpOffset;
        drawX += posX;
        drawY += posY;
        if (++ttl >= frameSel.length)
        {
          // Wraps to 3, so after the first three frames the swing repeats frames 3 to 16.
          ttl = 3;
        }
        if (pendingFlip)
        {
          // Pressing away from the facing direction reverses facing and launches with the weakest
          // table.
          active = !active;
          variant = 0;
          setState((byte) 35);
        }
        else if (turnRequested)
        {
          // release strength depends on the current swing frame
          if (frame2 / 17 > 0 && frame2 / 20 <= 0)
          {
            variant = 1;
          }
          if (frame2 == 20)
          {
            variant = 2;
          }
          if (frame2 / 17 == 0)
          {
            variant = 0;
          }
          setState((byte) 35);
        }
        moved = false;
        break;

      case 35:
        // Both swing requests are cleared on every tick of the launch.
        turnRequested = false;
        pendingFlip = false;
        stepX = new byte[] { 0 };
        stepY = new byte[] { 0 };
        frameSel = new byte[] { 21, 22, 23, 21, 22, 23 };
        frame2 = frameSel[ttl];
        setBodySize(frame2);
        switch (variant)
        {
          case 0:
            stepX = new byte[] { 0, 1, 0, 1, 0, 1 };
            stepY = new byte[] { -4, -4, -4, -4, -4, -4 };
            break;
          case 1:
            stepX = new byte[] { 20, 3, 3, 3, 3, 3 };
            stepY = new byte[] { -20, -4, -4, -4, -4, -4 };
            break;
          // The strongest release moves 35 px across and 40 px up on the first tick, then 6 and 8
          // px per tick.
          case 2:
            stepX = new byte[] { 35, 6, 6, 6, 6, 6 };
            stepY = new byte[] { -40, -8, -8, -8, -8, -8 };
            break;
        }
        if (active) moveBy(-stepX[ttl], stepY[ttl]);
        else       moveBy( stepX[ttl], stepY[ttl]);
        drawX += posX;
        drawY += posY;
        // Exactly six ticks, then into the descent state 32; a setState from moveBy resets ttl and
        // delays this.
        if (++ttl == frameSel.length)
        {
          setState((byte) 32);
        }
        break;

      case 36:
        frameSel = new byte[] { 27, 28, 29, 30, 31 };
        frame2 = frameSel[ttl];
        stepX = new byte[] { -10, -10, 7, 4, 4 };
        stepY = new byte[] { -8, 6, -1, -13, -3 };
        stepZ = new byte[] { 0, 0, -1, -5, -5 };
        // When active the second table gives dx, and the third table gives dy for both directions.
        if (active) moveBy(stepY[ttl], stepZ[ttl]);
        else       moveBy(stepX[ttl], stepZ[ttl]);
        drawX += posX;
        drawY += posY;
        if (++ttl >= frameSel.length)
        {
          setState((byte) 32);
        }
        break;

      case 37:
        frameSel = new byte[] { 12, 13 };
        frame2 = frameSel[ttl];
        stepX = new byte[] { 3, 3 };
        stepY = new byte[] { 4, 4 };
        if (active) moveBy(-stepX[ttl], stepY[ttl]);
        else       moveBy( stepX[ttl], stepY[ttl]);
        drawX += posX;
        drawY += posY;
        // Loops two frames, drifting 3 px across and 4 px down per tick, until moveBy lands it,
        // because 37 is one of land's airborne states.
        if (++ttl >= frameSel.length)
        {
          ttl = 0;
        }
        break;

      case 38:
        frameSel = new byte[] { 36, 36, 36, 36, 36, 36, 36, 36, 36, 36 };
        // ttl % 10 keeps the index inside the ten-entry table even though ttl keeps growing.
        frame2 = frameSel[ttl % 10];
        // ttl advances by 2 per tick, so the camera scrolls while the pre-incremented value is 1
        // to 23: 12 ticks, 60 px in total.
        if (++ttl < 25)
        {
          Stage.camY += 5;
        }
        drawX += posX;
        drawY += posY;
        ttl++;
        break;
    }
  }

  /** Maps a key code to the matching state change. */
  public void handleKey(int key)
  {
    // All input is ignored once the role is dying.
    if (dying) { return; }
    switch (key)
    {
      // 49 to 56 are the character codes of '1' to '8'. '1' from standing faces active and starts
      // the running jump.
      case 49:
        if (kind == 9)
        {
          active = true;
          setState((byte) 31);
        }
        break;

      case -1:
      case 50:
        if (kind == 9)
        {
          setState((byte) 5);
        }
        else if (kind == 4 &&
            game.level.canWalk(posX + (active ? 0 : boxWidth), posY - boxHeight - 24))
        {
          setState((byte) 9);
        }
        else if (kind == 19)
        {
          setState((byte) 25);
        }
        else if (kind == 5 || kind == 31 || kind == 16 || kind == 35 || kind == 6)
        {
          // During a jump or fall this sets hitByEnemy, which the jump and fall cases turn into
          // state 37.
          hitByEnemy = true;
        }
        break;

      case -2:
        // fall through
      case 56:
        if (kind == 9)
        {
          setState((byte) 4);
        }
        else if (kind == 34)
        {
          setState((byte) 16);
        }
        else if (kind == 19)
        {
          if (active)
          {
            active = false;
            setState((byte) 32);
          }
          else
          {
            active = true;
            setState((byte) 32);
          }
        }
        // kind is still the old state because setState only queues, so a press while standing
        // queues 4, not 38.
        if (kind == 4)
        {
          setState((byte) 38);
        }
        break;

      case 53:
        // fall through
      case -5:
        // Apples are checked before queueing; the count is reduced only when the throw state
        // spawns the apple.
        if (kind == 9 && EnemyManager.apples > 0)
        {
          setState((byte) 10);
        }
        if (kind == 4 && EnemyManager.apples > 0)
        {
          setState((byte) 27);
        }
        if ((kind == 5 || kind == 31) && EnemyManager.apples > 0)
        {
          // A mid-jump throw is only remembered here; states 5 and 31 use it on their last tick.
          pendingAttack = true;
        }
        break;

      default:
        // The second switch handles the remaining keys that the outer switch sends to default.
        switch (key)
        {
          case 51:
            if (kind == 9)
            {
              active = false;
              setState((byte) 31);
            }
            break;

          case 52:
            // fall through
          case -3:
            if (kind == 9)
            {
              active = true;
              // Walking left sets active, matching the active-means-left checks in moveBy.
              setState((byte) 0);
            }
            else if (kind == 4)
            {
              active = true;
            }
            else if (kind == 34)
            {
              // On the swing, pressing toward the facing direction requests a release strength
              // from the frame, and pressing the other way requests a flip.
              if (active)
              {
                turnRequested = true;
              }
              else
              {
                pendingFlip = true;
              }
            }
            break;

          case 54:
            // fall through
          case -4:
            if (kind == 9)
            {
              active = false;
              setState((byte) 1);
            }
            else if (kind == 4)
            {
              active = false;
            }
            else if (kind == 34)
            {
              if (!active)
              {
                turnRequested = true;
              }
              else
              {
                pendingFlip = true;
              }
            }
            break;
        }
        break;
    }
  }

  /** Leaves the current state for its follow-up state. */
  public void resetState()
  {
    // States not listed are left as they are.
    switch (kind)
    {
      case 0:
      case 1:
        setState((byte) 9);
        break;
      case 20:
      case 29:
        setState((byte) 19);
        break;
      case 23:
        setState((byte) 4);
        break;
      case 37:
        // Re-queuing state 37 only resets ttl to 0, since nextState then equals kind and update
        // changes nothing else.
        setState((byte) 37);
        break;
      case 38:
        setState((byte) 4);
        break;
    }
  }

  // =============================================================
  //  Per-state body size + facing + drawing primitive
  // =============================================================

  /** Sizes the collision box (width = body, height = hit height) and direction bias. */
  public void setBodySize(int frameIndex)
  {
    // boxWidth and boxHeight are the body size, and dirFlag and dirByte are the left and right
    // edge insets. Frames that are not listed leave the previous size in place with zero insets.
    dirFlag = 0;
    dirByte = 0;
    switch (frameIndex)
    {
      case 0:
        boxWidth = 17;
        boxHeight = 35;
        dirFlag = 5;
        dirByte = 1;
        break;
      case 42:
        boxWidth = 18;
        boxHeight = 20;
        dirFlag = 3;
        dirByte = 4;
        break;
      case 41:
        boxWidth = 22;
        boxHeight = 39;
        dirFlag = 6;
        dirByte = 5;
        break;
      case 39:
        boxWidth = 30;
        boxHeight = 18;
        dirFlag = 6;
        dirByte = 13;
        break;
      case 40:
        boxWidth = 18;
        boxHeight = 18;
        dirFlag = 6;
        dirByte = 1;
        break;
      case 38:
        boxWidth = 17;
        boxHeight = 18;
        dirFlag = 4;
        dirByte = 2;
        break;
      case 37:
        boxWidth = 20;
        boxHeight = 18;
        dirFlag = 7;
        dirByte = 2;
        break;
      case 36:
        boxWidth = 17;
        boxHeight = 18;
        dirFlag = 3;
        dirByte = 3;
        break;
      case 35:
        boxWidth = 17;
        boxHeight = 31;
        dirFlag = 4;
        dirByte = 2;
        break;
      case 34:
        boxWidth = 30;
        boxHeight = 31;
        dirFlag = 7;
        dirByte = 12;
        break;
      case 33:
        boxWidth = 21;
        boxHeight = 37;
        dirFlag = 8;
        dirByte = 2;
        break;
      case 32:
        boxWidth = 20;
        boxHeight = 35;
        dirFlag = 7;
        dirByte = 2;
        break;
      case 31:
        boxWidth = 30;
        boxHeight = 20;
        dirFlag = 9;
        dirByte = 10;
        break;
      case 30:
        boxWidth = 28;
        boxHeight = 26;
        dirFlag = 5;
        dirByte = 12;
        break;
      case 29:
        boxWidth = 14;
        boxHeight = 42;
        dirFlag = 0;
        dirByte = 3;
        break;
      case 28:
        boxWidth = 22;
        boxHeight = 29;
        dirFlag = 8;
        dirByte = 3;
        break;
      case 27:
        boxWidth = 26;
        boxHeight = 28;
        dirFlag = 7;
        dirByte = 8;
        break;
      case 26:
        boxWidth = 22;
        boxHeight = 21;
        dirFlag = 4;
        dirByte = 7;
        break;
      case 25:
        boxWidth = 19;
        boxHeight = 31;
        dirFlag = 4;
        dirByte = 4;
        break;
      case 24:
        boxWidth = 21;
        boxHeight = 29;
        dirFlag = 6;
        dirByte = 4;
        break;
      case 23:
        boxWidth = 22;
        boxHeight = 20;
        dirFlag = 8;
        dirByte = 3;
        break;
      case 22:
        boxWidth = 20;
        boxHeight = 16;
        dirFlag = 6;
        dirByte = 3;
        break;
      case 21:
        boxWidth = 19;
        boxHeight = 20;
        dirFlag = 5;
        dirByte = 3;
        break;
      case 20:
        boxWidth = 39;
        boxHeight = 16;
        dirFlag = 16;
        dirByte = 12;
        break;
      case 19:
        boxWidth = 39;
        boxHeight = 24;
        dirFlag = 14;
        dirByte = 14;
        break;
      case 18:
        boxWidth = 25;
        boxHeight = 39;
        dirFlag = 7;
        dirByte = 7;
        break;
      case 17:
        boxWidth = 12;
        boxHeight = 48;
        dirFlag = 1;
        dirByte = 0;
        break;
      case 16:
        boxWidth = 31;
        boxHeight = 39;
        dirFlag = 13;
        dirByte = 7;
        break;
      case 15:
        boxWidth = 41;
        boxHeight = 15;
        dirFlag = 16;
        dirByte = 14;
        break;
      case 14:
        boxWidth = 38;
        boxHeight = 16;
        dirFlag = 14;
        dirByte = 13;
        break;
      case 13:
        boxWidth = 22;
        boxHeight = 60;
        dirFlag = 6;
        dirByte = 5;
        break;
      case 12:
        boxWidth = 22;
        boxHeight = 60;
        dirFlag = 6;
        dirByte = 5;
        break;
      case 11:
        boxWidth = 21;
        boxHeight = 40;
        dirFlag = 3;
        dirByte = 7;
        break;
      case 10:
        boxWidth = 24;
        boxHeight = 35;
        dirFlag = 8;
        dirByte = 5;
        break;
      case 9:
        boxWidth = 24;
        boxHeight = 35;
        dirFlag = 8;
        dirByte = 5;
        break;
      case 8:
        boxWidth = 25;
        boxHeight = 35;
        dirFlag = 9;
        dirByte = 5;
        break;
      case 7:
        boxWidth = 20;
        boxHeight = 36;
        dirFlag = 4;
        dirByte = 5;
        break;
      case 6:
        boxWidth = 20;
        boxHeight = 35;
        dirFlag = 6;
        dirByte = 3;
        break;
      case 5:
        boxWidth = 24;
        boxHeight = 33;
        dirFlag = 5;
        dirByte = 8;
        break;
      case 4:
        boxWidth = 18;
        boxHeight = 36;
        dirFlag = 2;
        dirByte = 5;
        break;
      case 1:
        boxWidth = 17;
        boxHeight = 36;
        dirFlag = 2;
        dirByte = 4;
        break;
      case 2:
        boxWidth = 24;
        boxHeight = 33;
        dirFlag = 7;
        dirByte = 6;
        break;
      case 3:
        boxWidth = 19;
        boxHeight = 35;
        dirFlag = 4;
        dirByte = 4;
        break;
    }
  }

  /**
   * Draws the given frame at (px, py), one clipped quad per 5-short record.
   * When flipped, the mirrored x offset is used and the quad's flip flag is toggled.
   */
  public void drawFrame(int px, int py, int frameIndex, boolean flip, int shade)
  {
    // Each frame holds records of 5 shorts: clip index, x offset when not flipped, y offset, x
    // offset when flipped, and flip flag.
    short[] frame = frameData[frameIndex];
    for (int j = 0; j < frame.length; j += 5)
    {
      // The clip rectangle comes from the clipData row named by the record's first short. Flipping
      // toggles the record's own flip bit, so a record flagged 1 is drawn with 0 when flipped.
      SpriteRenderer.addClippedSprite(17,
          px + frame[j + (!flip ? 1 : 3)],
          py + frame[j + 2],
          clipData[frame[j]][0],
          clipData[frame[j]][1],
          clipData[frame[j]][2],
          clipData[frame[j]][3], 36,
          (byte)(flip ? frame[j + 4] ^ 1 : frame[j + 4]),
          shade);
    }
  }

  /** Queue a change for the next frame tick. */
  public void setState(byte state)
  {
    // ttl resets at once, but kind keeps its value until update applies nextState; if setState is
    // called more than once in a tick, the last call wins.
    ttl   = 0;
    prevState = kind;
    nextState = state;
  }

  /** Subtracts the amount from life if the cooldown timer is clear. */
  public void applyDamage(int amount)
  {
    // Damage lands at most once per 16-tick window. Example: life 4 and amount 1 give 3, and
    // further hits are ignored until update has counted cooldown back to 0.
    if (cooldown == 0)
    {
      // Life may go below zero; update treats any value of 0 or less as death.
      life -= amount;
      cooldown = 16;
    }
  }

  /** Steps each effect, dropping those that left the screen or hit a wall. */
  public void updateEffects()
  {
    // Walks backwards so that removing an element does not skip the next one.
    for (int idx = effects.size() - 1; idx >= 0; idx--)
    {
      int[] entry = (int[]) effects.elementAt(idx);
      switch (entry[2])
      {
        case 0:
          // An apple is dropped once it is outside the 128-px span that starts at the camera x.
          if (entry[0] < Stage.camX || entry[0] > Stage.camX + 128)
          {
            effects.removeElementAt(idx);
            // This break leaves the switch only, and the loop continues with the next lower index.
            break;
          }
          // The wall probe sits 5 px right of the apple's x whichever way it moves.
          if (game.level.canPlaceAt(entry[0] + 5, entry[1]))
          {
            entry[0] += entry[4];
            entry[1] += entry[5];
            // The frame counter wraps into 0 to 3; the starting value 22 becomes 23 % 4 = 3 after
            // the first step.
            entry[8]++;
            entry[8] %= 4;
          }
          else
          {
            effects.removeElementAt(idx);
          }
          break;
      }
    }
  }

  /** Steps and draws the queued effects. */
  public void drawEffects()
  {
    // Effects are stepped before drawing, so each call advances every apple by one tick.
    updateEffects();
    int size = effects.size();
    for (int i = 0; i < size; i++)
    {
      int[] entry = (int[]) effects.elementAt(i);
      switch (entry[2])
      {
        case 0:
          // Every apple uses the first apple clip; the flip byte is 1 when the effect was queued
          // with effFlip false, because that stores 1 in entry[3].
          SpriteRenderer.addSpriteBytes(0, entry[0], entry[1],
              appleClips[0], 36,
              entry[3] == 1 ? (byte) 1 : (byte) 0, 29);
          break;
      }
    }
  }

  /** Queues an effect: position, type, facing, velocity, size and frame. */
  public void addEffect(int effX, int effY, int effType, boolean effFlip, int effDx, int effDy,
      int effW, int effH, int effFrame)
  {
    int[] entry = new int[9];
    entry[0] = effX;
    entry[1] = effY;
    entry[2] = effType;
    // Facing is stored as a sign: -1 when flipped, 1 otherwise.
    entry[3] = effFlip ? -1 : 1;
    entry[4] = effDx;
    entry[5] = effDy;
    entry[6] = effW;
    entry[7] = effH;
    entry[8] = effFrame;
    effects.addElement(entry);
  }
}
