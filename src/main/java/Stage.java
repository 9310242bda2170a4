/*
 * Loads one of five stage maps and its object records, then each frame scrolls a camera, queues
 * visible tiles and object sprites to SpriteRenderer, and answers per-pixel tile-flag queries for
 * movement and triggers. loadStage is the entry point: it clears the old map, calls loadMap to
 * read the grid and tile table, hands the tile names to SpriteRenderer, and takes the object table
 * roleData from EnemyManager. The camera position, view size, tile size and roleData are static,
 * so every instance and caller shares them. updateRoles advances each object's animation, while
 * drawRoleSprites queues sprites and also moves a few object types itself, so those move only
 * while drawing runs. The tile queries read mapData through tileAt, so a map must be loaded first.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Stage {
    public static final byte TYPE_INT = 0;
    public static final byte TYPE_DOUBLE = 1;
    public static final byte TYPE_LONG = 2;
    public static final byte TYPE_FLOAT = 3;
    public static final byte TYPE_ARRAY = 4;
    public static final byte TYPE_MONSTER = 5;
    public static final byte TYPE_ACTOR = 6;
    public static final byte TYPE_NULL = 7;
    public static final byte ROLE_ZERO = 0;
    public static final byte ROLE_ONE = 1;
    public static final byte ROLE_TWO = 2;
    public static final byte ROLE_THREE = 3;
    public static final byte ROLE_FOUR = 4;
    public static final byte ROLE_FIVE = 5;
    public static final byte ROLE_SIX = 6;
    public static final byte ROLE_SEVEN = 7;
    public static final byte ROLE_EIGHT = 8;
    public static final byte ROLE_NINE = 9;
    public static final byte ROLE_TEN = 10;
    public static final byte ROLE_ELEVEN = 11;
    public static final byte ROLE_TWELVE = 12;
    public static final byte ROLE_THIRTEEN = 13;
    public static final byte ROLE_FOURTEEN = 14;
    public static final byte ROLE_CHAR = 15;
    public static final byte ROLE_SIXTEEN = 16;
    public static final byte ROLE_SEVENTEEN = 17;
    public static final byte ROLE_EIGHTEEN = 18;
    public static final byte ROLE_NINETEEN = 19;
    public static final byte ROLE_TWENTY = 20;
    public static final byte ROLE_TWENTY_ONE = 21;
    public static final byte ROLE_TWENTY_TWO = 22;
    public static final byte ROLE_TWENTY_THREE = 23;
    public static final byte ROLE_TWENTY_FOUR = 24;

    public static final byte FACING_ZERO = 0;
    public static final byte FACING_ONE = 1;
    public static final byte FACING_TWO = 2;
    public static final byte STATE_ZERO = 0;
    public static final byte STATE_ONE = 1;
    public static final byte STATE_TWO = 2;
    public static final byte PHASE_ZERO = 0;
    public static final byte PHASE_ONE = 1;
    public static final byte PHASE_TWO = 2;
    public static final byte DIR_ZERO = 0;
    public static final byte DIR_ONE = 1;
    public static final byte DIR_TWO = 2;
    public static final byte DIR_THREE = 3;
    public static final byte LAYER_ZERO = 0;
    public static final byte LAYER_ONE = 1;
    public static final byte LAYER_TWO = 2;
    public static final byte FLAG_ZERO = 0;
    public static final byte FLAG_ONE = 1;
    public static final byte MODE_ZERO = 0;
    public static final byte MODE_ONE = 1;
    public static final byte SIDE_ZERO = 0;
    public static final byte SIDE_ONE = 1;
    public static final byte SIDE_TWO = 2;
    public static final byte KIND_ZERO = 0;
    public static final byte KIND_ONE = 1;
    public static final byte KIND_TWO = 2;
    public static final byte ALIGN_ZERO = 0;
    public static final byte ALIGN_ONE = 1;
    public static final byte ALIGN_TWO = 2;
    public static final byte BYTE_ZERO = 0;
    public static final byte BYTE_ONE = 1;
    static final int MIN_INDEX = 0;
    /**
     * Set by the constructor and shared by all instances; drawTiles and updateCamera use viewWidth
     * and viewHeight for the visible area and the scroll limits.
     */
    static int viewWidth;
    static int viewHeight;
    /**
     * Tile size in pixels, read as signed bytes by loadMap; tileAt and drawTiles divide by these,
     * so a map giving zero makes them throw.
     */
    static byte tileWidth;
    static byte tileHeight;
    /**
     * [0] is the map width in columns and [1] the height in rows, both read unsigned by loadMap.
     */
    int[] mapSize = new int[2];
    /**
     * One flag word per tile, indexed by the low six bits of a map byte; canWalk, checkTrigger,
     * isClearAt and canPlaceAt test bits 10, 3, 11 and 12 of these.
     */
    short[] tileValues;
    /**
     * Tile image names in file order, handed to SpriteRenderer.loadImageGroup by loadStage.
     */
    String[] mapTileNames;
    /**
     * Top-left of the view in map pixels, set per stage by loadStage and then moved and clamped by
     * updateCamera.
     */
    static int camX;
    static int camY;
    short spareShort;
    short cursorShort;
    /**
     * Row in roleData whose type-0 hop reached step 12 first, or -1 when none; type-1 rows start
     * beside it. Reset by loadStage and when a type-0 hop ends.
     */
    int lastBlinkRoleIdx = -1;
    /**
     * Map bytes stored column by column, -1 marking an empty cell. Null until loadMap allocates it
     * and again after unloadMap.
     */
    byte[] mapData;
    public static int[][] tileLayer;
    /**
     * One row per stage object: [0] and [1] position, [2] type, [3] state, [4] step counter, [5]
     * frame index, [6] a selector read by types 1 and 3, [7] the vertical speed for types 7 and 8
     * or the current step for type 10. The last six rows are spares reset by initRoleStates and
     * placed by opening doors.
     */
    public static short[][] roleData;
    public static int[][] tileMods;
    byte mapMode;
    /**
     * Frame table shared by every type-11 row and replaced on each update according to the row's
     * state, so a row in a state other than 0 or 1 reuses whichever table was set last.
     */
    byte[] frameTable;
    public static int camX2 = 0;
    /**
     * Read only by drawRoleSprites in this class, where it picks the transform for a moving type-0
     * row.
     */
    public int lockCamToPlayer = 0;
    byte mapIndex;
    EnemyManager enemyMgr;
    public static final byte DEFAULT_SIZE = 12;
    /**
     * Follow offsets set by updateCamera on every call: 45 pixels horizontally and 100 vertically.
     */
    int halfViewW;
    int halfViewH;
    /**
     * Written by checkTrigger as 1 or 0 from the tile's group and index; tiles in groups 2 and 3
     * leave it unchanged.
     */
    public static int TriggerFlag;

    /**
     * Drops the map bytes and requests a collection; until the next loadMap, paint skips tiles and
     * isClearAt and canPlaceAt report every point clear.
     */
    public void unloadMap() {
        mapData = null;
        System.gc();
    }

    /**
     * Stores the view size in the shared static fields, so a second Stage overwrites the first
     * one's, and resets the camera to the origin.
     */
    public Stage(int width, int height, EnemyManager manager) {
        viewWidth = width;
        viewHeight = height;
        setScroll(0, 0);
        enemyMgr = manager;
    }

    public static void setScroll(int x, int y) {
        camX = x;
        camY = y;
    }

    /**
     * Requires at least six rows in roleData. Moves the last six rows to (-100, -100); the last
     * three become type 2 and the three before them type 0. Opening doors later move those type-0
     * rows into place, and a type-0 hop puts the type-2 rows in state 0.
     */
    public void initRoleStates() {
        for (int index = roleData.length - 6; index < roleData.length; index++) {
            roleData[index][0] = -100;
            roleData[index][1] = -100;
        }

        roleData[roleData.length - 1][2] = 2;
        roleData[roleData.length - 2][2] = 2;
        roleData[roleData.length - 3][2] = 2;
        roleData[roleData.length - 4][2] = 0;
        roleData[roleData.length - 5][2] = 0;
        roleData[roleData.length - 6][2] = 0;
    }

    /**
     * Each stage reads its map, registers the tile images, fetches a fixed set of images, loads
     * its object table and sets a start camera. Values with no case only clear the map, leaving
     * mapData null and roleData as it was.
     */
    public void loadStage(int stage) {
        mapIndex = (byte) stage;
        lastBlinkRoleIdx = -1;
        unloadMap();
        // mapIndex is a byte, so the stage number wraps modulo 256 before the switch: 256 selects
        // stage 0.
        switch (mapIndex) {
            case 0 -> {
                // loadMap has to come before loadImageGroup, because it fills mapTileNames.
                loadMap("map0.dat");
                SpriteRenderer.loadImageGroup(mapTileNames, 1);
                // The returned images are not kept here.
                SpriteRenderer.getImage(0);
                SpriteRenderer.getImage(1);
                SpriteRenderer.getImage(2);
                SpriteRenderer.getImage(4);
                SpriteRenderer.getImage(5);
                SpriteRenderer.getImage(9);
                SpriteRenderer.getImage(11);
                SpriteRenderer.getImage(12);
                SpriteRenderer.getImage(16);
                roleData = enemyMgr.loadShortGrid("item0.dat");
                // The start camera is not clamped here; updateCamera clamps camY on its next call.
                camX = 0;
                camY = 220;
            }
            case 1 -> {
                loadMap("map1.dat");
                SpriteRenderer.loadImageGroup(mapTileNames, 1);
                SpriteRenderer.getImage(19);
                SpriteRenderer.getImage(20);
                SpriteRenderer.getImage(21);
                SpriteRenderer.getImage(22);
                SpriteRenderer.getImage(0);
                SpriteRenderer.getImage(1);
                SpriteRenderer.getImage(2);
                SpriteRenderer.getImage(4);
                SpriteRenderer.getImage(5);
                SpriteRenderer.getImage(9);
                SpriteRenderer.getImage(11);
                SpriteRenderer.getImage(12);
                SpriteRenderer.getImage(16);
                roleData = enemyMgr.loadShortGrid("item1.dat");
                camX = 0;
                camY = 32;
            }
            case 2 -> {
                loadMap("map2.dat");
                SpriteRenderer.loadImageGroup(mapTileNames, 1);
                SpriteRenderer.getImage(19);
                SpriteRenderer.getImage(8);
                SpriteRenderer.getImage(0);
                SpriteRenderer.getImage(1);
                SpriteRenderer.getImage(2);
                SpriteRenderer.getImage(4);
                SpriteRenderer.getImage(5);
                SpriteRenderer.getImage(9);
                SpriteRenderer.getImage(11);
                SpriteRenderer.getImage(12);
                SpriteRenderer.getImage(16);
                roleData = enemyMgr.loadShortGrid("item2.dat");
                camX = 0;
                camY = 56;
            }
            case 3 -> {
                loadMap("map3.dat");
                SpriteRenderer.loadImageGroup(mapTileNames, 1);
                SpriteRenderer.getImage(0);
                SpriteRenderer.getImage(1);
                SpriteRenderer.getImage(2);
                SpriteRenderer.getImage(4);
                SpriteRenderer.getImage(5);
                SpriteRenderer.getImage(9);
                SpriteRenderer.getImage(11);
                SpriteRenderer.getImage(12);
                SpriteRenderer.getImage(16);
                roleData = enemyMgr.loadShortGrid("item3.dat");
                camX = 0;
                camY = 152;
            }
            case 4 -> {
                loadMap("map4.dat");
                // Only stage 4 sets these Enemy fields, and it registers the tile images after
                // loading roleData rather than before.
                Enemy.speedBonus = 2;
                Enemy.recoverDelay = 16;
                SpriteRenderer.getImage(8);
                SpriteRenderer.getImage(0);
                SpriteRenderer.getImage(1);
                SpriteRenderer.getImage(2);
                SpriteRenderer.getImage(4);
                SpriteRenderer.getImage(5);
                SpriteRenderer.getImage(9);
                SpriteRenderer.getImage(11);
                SpriteRenderer.getImage(12);
                SpriteRenderer.getImage(16);
                roleData = enemyMgr.loadShortGrid("item4.dat");
                SpriteRenderer.loadImageGroup(mapTileNames, 1);
                camX = 0;
                camY = 0;
            }
        }

    }

    /**
     * Fills a 128 by 128 black square at the camera position, whatever viewWidth and viewHeight
     * are.
     */
    public void drawBackground(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(camX, camY, 128, 128);
    }

    public void drawTiles() {
        // Map cells are stored column by column: index = column * height + row.
        int start = camX / tileWidth * mapSize[1] + camY / tileHeight;
        // Two extra columns and rows cover tiles cut by the view edges; with 8-pixel tiles and a
        // 128-pixel view that gives 18 columns.
        int columns = viewWidth / tileWidth + 2;
        int rows = viewHeight / tileHeight + 2;

        for (int column = 0; column < columns; column++) {
            // Index of this column's cell at the camera's top row, one full column height after
            // the previous one.
            int first = start + column * mapSize[1];

            // Cells past the bottom of a column run on into the next column's top rows; since the
            // draw position is computed from the cell itself, each tile still lands at its own
            // place. Cells outside mapData and empty cells are skipped.
            for (int cell = first; cell < first + rows; cell++) {
                if (cell < mapData.length && cell >= 0 && mapData[cell] != -1) {
                    // The sprite id is 100 plus the tile's index, placed at column times tileWidth
                    // and row times tileHeight, with the group bits passed as a byte.
                    SpriteRenderer.addClippedSprite(100 + tileIndex(mapData[cell]), cell / mapSize[1] * tileWidth,
                            cell % mapSize[1] * tileHeight, 0, 0, tileWidth, tileHeight, 20,
                            (byte) tileGroup(mapData[cell]), 20);
                }
            }
        }

    }

    /**
     * Background first, tiles only when a map is loaded, then objects on top; drawRoleSprites also
     * moves some objects.
     */
    public void paint(Graphics graphics) {
        drawBackground(graphics);
        if (mapData != null) {
            drawTiles();
        }

        drawRoles();
    }

    public void drawRoles() {
        drawRoleSprites();
    }

    /**
     * The camera moves toward the target by at most 12 pixels per call, aiming to sit 45 pixels
     * left of it and 100 above. Example: target x 200 and camX 100 give an offset of 55, so camX
     * goes 112, 124, 136, 148; at 148 the offset is 7, within 12, so camX snaps to 155. The actor
     * argument is not read.
     */
    public void updateCamera(RoleActor actor, int targetX, int targetY) {
        halfViewW = 45;
        halfViewH = 100;
        // For a player of kind 38 the camera does not follow at all; camY is only kept under the
        // bottom limit.
        if (RoleActor.game.player.kind == 38) {
            camY = (short) Math.min(camY, mapSize[1] * tileHeight - viewHeight);
        } else {
            // Horizontal scrolling happens only while RoleActor.moved is set; the vertical axis
            // follows on every call.
            if (RoleActor.moved) {
                if (Math.abs(targetX - camX - halfViewW) > 12) {
                    if (targetX - camX - halfViewW >= 12) {
                        camX += 12;
                    } else {
                        camX -= 12;
                    }
                } else {
                    camX = (short) (targetX - halfViewW);
                }

                // max then min: on a map narrower than the view the upper bound is negative and
                // wins, so camX ends negative. The short casts truncate values beyond the short
                // range.
                camX = (short) Math.max(camX, 0);
                camX = (short) Math.min(camX, mapSize[0] * tileWidth - viewWidth);
            }

            // Same 12-pixel step vertically: a target 150 below camY moves the camera 12 at a time
            // until the gap is at most 112, then snaps to 100 above the target.
            if (Math.abs(targetY - camY - halfViewH) > 12) {
                if (targetY - camY - halfViewH >= 12) {
                    camY += 12;
                } else {
                    camY -= 12;
                }
            } else {
                camY = (short) (targetY - halfViewH);
            }

            // Same clamp against the map's pixel height.
            camY = (short) Math.max(camY, 0);
            camY = (short) Math.min(camY, mapSize[1] * tileHeight - viewHeight);
        }

    }

    /**
     * A point is walkable when it has no tile, which includes points outside the map, or when its
     * tile's flag word has bit 10 set. Needs mapData loaded, and the tile index must be below
     * tileValues.length.
     */
    public boolean canWalk(int x, int y) {
        return tileAt(x, y) == -1 || SpriteRenderer.isBitSet(tileValues[this.tileIndex(tileAt(x, y))], (byte) 10);
    }

    /**
     * Returns true when the tile at the point has flag bit 3. TriggerFlag then becomes 1 when
     * exactly one of "group is 1" and "index is 1" holds, else 0: tile 65 (group 1, index 1) gives
     * 0, tile 1 (group 0, index 1) gives 1.
     */
    public boolean checkTrigger(int x, int y) {
        if (tileAt(x, y) != -1
                && SpriteRenderer.isBitSet(tileValues[tileIndex(tileAt(x, y))], (byte) 3)) {
            if (tileGroup(tileAt(x, y)) == 1 && tileIndex(tileAt(x, y)) != 1) {
                TriggerFlag = 1;
            } else if (tileGroup(tileAt(x, y)) == 0 && tileIndex(tileAt(x, y)) == 1) {
                TriggerFlag = 1;
            } else if (tileGroup(tileAt(x, y)) == 0 && tileIndex(tileAt(x, y)) != 1) {
                TriggerFlag = 0;
            } else if (tileGroup(tileAt(x, y)) == 1 && tileIndex(tileAt(x, y)) == 1) {
                TriggerFlag = 0;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false only when a tile is present and its flag bit 11 is clear; no map, empty cells
     * and points outside the map all count as clear.
     */
    public final boolean isClearAt(int x, int y) {
        if (mapData == null) {
            return true;
        } else {
            return tileAt(x, y) != -1
                    && !SpriteRenderer.isBitSet(tileValues[this.tileIndex(tileAt(x, y))], (byte) 11) ? false : true;
        }
    }

    /**
     * Same rule as isClearAt, using flag bit 12.
     */
    public boolean canPlaceAt(int x, int y) {
        if (mapData == null) {
            return true;
        } else {
            return tileAt(x, y) != -1
                    && !SpriteRenderer.isBitSet(tileValues[this.tileIndex(tileAt(x, y))], (byte) 12) ? false : true;
        }
    }

    /**
     * Converts pixels to a column-major cell index; -1 stands for both empty cells and indices
     * outside mapData. A y beyond the map height lands in the next column instead of failing, and
     * small negative coordinates truncate toward zero onto row or column 0.
     */
    private byte tileAt(int x, int y) {
        int cell = x / tileWidth * mapSize[1] + y / tileHeight;
        return cell >= 0 && cell < mapData.length ? mapData[cell] : -1;
    }

    // A tile byte keeps its group in bits 6-7 and its index in the low six bits.
    public static int tileGroup(int tile) {
        // The mask keeps the group in 0 to 3 even for negative bytes: tile -63 (bits 11000001)
        // shifts to -1, which masks to 3, and its index is 1.
        return tile >> 6 & 3;
    }

    /**
     * Low six bits, 0 to 63, used to index tileValues and to offset tile sprite ids.
     */
    public static int tileIndex(int tile) {
        return tile & 63;
    }

    /**
     * An empty or outside cell gives -1 here, which yields index 63.
     */
    public int tileIndexAt(int x, int y) {
        return tileIndex(tileAt(x, y));
    }

    /**
     * File layout: unsigned width and height bytes, signed tile width and height bytes, width
     * times height map bytes column by column, a short tile count, then for each tile a length
     * byte, that many name bytes and a flag short.
     */
    public void loadMap(String path) {
        // Cleared first so that a read failing before the grid is allocated leaves mapData null,
        // which paint checks.
        mapData = null;
        tileValues = null;
        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));

        try {
            mapSize[0] = SpriteRenderer.toUnsigned(stream.readByte());
            mapSize[1] = SpriteRenderer.toUnsigned(stream.readByte());
            tileWidth = stream.readByte();
            tileHeight = stream.readByte();
            mapData = new byte[mapSize[0] * mapSize[1]];
            stream.readFully(mapData);
            short count = stream.readShort();
            mapTileNames = new String[count];
            tileValues = new short[count];

            for (int index = 0; index < count; index++) {
                byte[] nameBytes = new byte[stream.readByte()];
                stream.readFully(nameBytes);
                // Decoded with the platform's default charset.
                mapTileNames[index] = new String(nameBytes);
                tileValues[index] = stream.readShort();
            }
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Advances every row by one step per call, keyed on type [2] and state [3]; [4] indexes the
     * step tables and [5] receives the frame that drawRoleSprites shows. Types and states with no
     * case are left unchanged here.
     */
    public void updateRoles() {
        if (roleData != null) {
            for (int index = 0; index < roleData.length; index++) {
                byte[] frames;
                switch (roleData[index][2]) {
                    case 0 -> {
                        switch (roleData[index][3]) {
                            case 0 -> {
                                roleData[index][5] = 0;
                            }
                            case 1 -> {
                                // A 15-step hop whose dx and dy entries each sum to zero, so the
                                // row ends where it began.
                                frames = new byte[]{0, 0, 2, 3, 0, 3, 2, 1, 0, 1, 2, 3, 2, 2, 2};
                                roleData[index][5] = (short) frames[roleData[index][4]];
                                byte[] dx = new byte[]{0, 0, -2, -1, 3, -2, -2, 4, 3, -3, 0, 1, -1, 0, 0};
                                byte[] dy = new byte[]{0, 0, -27, -18, -12, -7, -2, 18, 14, 16, 18, 0, 0, 0, 0};
                                roleData[index][0] += dx[roleData[index][4]];
                                roleData[index][1] += dy[roleData[index][4]];
                                roleData[index][4]++;
                                // At 15 steps the hop ends in state 2 and the anchor is cleared;
                                // the counter is not reset.
                                if (roleData[index][4] >= frames.length) {
                                    roleData[index][3] = 2;
                                    lastBlinkRoleIdx = -1;
                                }

                                // After the twelfth step this row becomes the type-1 anchor unless
                                // one is already set, and the last three rows enter state 0.
                                if (roleData[index][4] == 12) {
                                    if (lastBlinkRoleIdx == -1) {
                                        lastBlinkRoleIdx = index;
                                    }

                                    // initRoleStates makes these rows type 2, so state 0 starts
                                    // their looping four-frame animation.
                                    roleData[roleData.length - 1][3] = 0;
                                    roleData[roleData.length - 2][3] = 0;
                                    roleData[roleData.length - 3][3] = 0;
                                }
                            }
                            case 2 -> {
                                roleData[index][5] = 2;
                            }
                        }
                    }
                    case 1 -> {
                        switch (roleData[index][3]) {
                            case 0 -> {
                                // Only the length of eight is used; the frame stays 0.
                                frames = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
                                roleData[index][5] = 0;
                                byte[] dx = new byte[]{0};
                                byte[] dy = new byte[]{0};
                                // [6] must be 1, 2 or 3 for the walk to run past its first step;
                                // other values keep one-entry tables.
                                switch (roleData[index][6]) {
                                    case 1 -> {
                                        // Variant 1 moves 56 pixels left and 2 down over its eight
                                        // steps.
                                        dx = new byte[]{-16, -7, -10, -6, -5, -6, -6, 0};
                                        dy = new byte[]{0, -3, 0, 5, -1, 0, 1, 0};
                                    }
                                    case 2 -> {
                                        dx = new byte[]{-16, -2, -5, -5, -4, -2, -5, 0};
                                        dy = new byte[]{0, -2, 1, 3, -3, 3, 0, 0};
                                    }
                                    case 3 -> {
                                        dx = new byte[]{-14, -2, -2, -3, -3, 0, -4, 0};
                                        dy = new byte[]{2, 0, -2, -1, 3, 0, 0, 0};
                                    }
                                }

                                // Start next to the role that triggered the blink.
                                if (roleData[index][4] == 0 && lastBlinkRoleIdx != -1) {
                                    roleData[index][0] = (short) (roleData[lastBlinkRoleIdx][0] + 6);
                                    roleData[index][1] = (short) (roleData[lastBlinkRoleIdx][1] - 3);
                                }

                                roleData[index][0] += dx[roleData[index][4]];
                                roleData[index][1] += dy[roleData[index][4]];
                                roleData[index][4]++;
                                // After eight steps the counter is parked at 8; state 3 resets it
                                // and the frame to 0 on the next call.
                                if (roleData[index][4] >= frames.length) {
                                    roleData[index][4] = 8;
                                    roleData[index][3] = 3;
                                }
                            }
                            case 2 -> {
                                roleData[index][4] = 0;
                                roleData[index][5] = 0;
                            }
                            case 3 -> {
                                roleData[index][4] = 0;
                                roleData[index][5] = 0;
                            }
                        }
                    }
                    case 2 -> {
                        switch (roleData[index][3]) {
                            case 0 -> {
                                // Loops frames 0 to 3 in state 0; state 1 plays 0, 1, 2 twice and
                                // stops in state 2.
                                frames = new byte[]{0, 1, 2, 3};
                                roleData[index][5] = (short) frames[roleData[index][4]];
                                roleData[index][4]++;
                                if (roleData[index][4] >= frames.length) {
                                    roleData[index][4] = 0;
                                }
                            }
                            case 1 -> {
                                frames = new byte[]{0, 1, 2, 0, 1, 2};
                                roleData[index][5] = (short) frames[roleData[index][4]];
                                roleData[index][4]++;
                                if (roleData[index][4] >= frames.length) {
                                    roleData[index][3] = 2;
                                    roleData[index][4] = 0;
                                }
                            }
                        }
                    }
                    case 6 -> {
                        frames = new byte[]{1, 2, 3};
                        roleData[index][5] = (short) frames[roleData[index][4]];
                        roleData[index][4]++;
                        if (roleData[index][4] >= frames.length) {
                            roleData[index][4] = 0;
                        }
                    }
                    case 9 -> {
                        // A nine-step jitter whose offsets sum to zero, so the row is back at its
                        // start every cycle.
                        frames = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
                        roleData[index][5] = (short) frames[roleData[index][4]];
                        byte[] dx = new byte[]{0, 5, -5, 0, -1, 0, 0, 1, 0};
                        byte[] dy = new byte[]{0, 0, -5, 5, 0, 1, 0, 0, -1};
                        roleData[index][0] += dx[roleData[index][4]];
                        roleData[index][1] += dy[roleData[index][4]];
                        roleData[index][4]++;
                        if (roleData[index][4] >= frames.length) {
                            roleData[index][4] = 0;
                        }
                    }
                    case 10 -> {
                        // Horizontal patrol: state 0 adds the entries, state 1 subtracts them. The
                        // 18 entries sum to zero, with the running offset peaking at +26 and
                        // dipping to -10, and [7] keeps the current entry.
                        frames = new byte[]{8, 0, 8, 0, 10, 0, 0, -10, 0, -8, 0, -8, 0, -10, 0, 0, 10, 0};
                        switch (roleData[index][3]) {
                            case 0 -> {
                                roleData[index][0] += frames[roleData[index][4]];
                            }
                            case 1 -> {
                                roleData[index][0] += -frames[roleData[index][4]];
                            }
                        }

                        roleData[index][7] = (short) frames[roleData[index][4]];
                        roleData[index][4]++;
                        if (roleData[index][4] >= frames.length) {
                            roleData[index][4] = 0;
                        }
                    }
                    case 11 -> {
                        switch (roleData[index][3]) {
                            // Both tables have 18 entries valued 0 to 4, which drawRoleSprites
                            // passes to drawArrows as its style.
                            case 0 -> {
                                frameTable = new byte[]{0, 0, 1, 1, 2, 2, 2, 1, 1, 0, 0, 3, 3, 4, 4, 4, 3, 3};
                            }
                            case 1 -> {
                                frameTable = new byte[]{0, 0, 3, 3, 4, 4, 4, 3, 3, 0, 0, 1, 1, 2, 2, 2, 1, 1};
                            }
                        }

                        // [4] must stay below 18 to index either table.
                        roleData[index][5] = (short) frameTable[roleData[index][4]];
                        roleData[index][4]++;
                        if (roleData[index][4] >= frameTable.length) {
                            roleData[index][4] = 0;
                        }
                    }
                    case 17 -> {
                        switch (roleData[index][3]) {
                            case 1 -> {
                                // State 1 plays 27 steps and state 2 plays 23, each then returning
                                // to state 0 with the counter at 0; drawRoleSprites has no case
                                // for type 17.
                                frames = new byte[]{0, 1, 1, 2, 10, 11, 12, 13, 12, 11, 10, 9, 8, 8, 9, 10, 11, 12, 13, 14, 14, 15, 16, 17, 15, 16, 17};
                                roleData[index][5] = (short) frames[roleData[index][4]];
                                byte[] dx = new byte[]{0, 10, 10, 10, -7, 21, 3, 3, -3, -3, -21, -10, 3, 0, -3, 10, 21, 3, 3, 0, 0, 20, 3, 3, 3, 3, 3};
                                byte[] dy = new byte[]{0, -17, -10, -7, 6, 9, -9, -15, 15, 9, -9, -24, -11, 0, 11, 24, 9, -9, -15, -11, 0, -20, -4, -4, -4, -4, -4};
                                roleData[index][0] += dx[roleData[index][4]];
                                roleData[index][1] += dy[roleData[index][4]];
                                roleData[index][4]++;
                                if (roleData[index][4] >= frames.length) {
                                    roleData[index][4] = 0;
                                    roleData[index][3] = 0;
                                }
                            }
                            case 2 -> {
                                frames = new byte[]{0, 1, 1, 2, 3, 4, 5, 6, 7, 6, 7, 6, 7, 6, 7, 6, 7, 6, 7, 6, 7, 6, 7};
                                roleData[index][5] = (short) frames[roleData[index][4]];
                                byte[] dx = new byte[]{0, 10, 10, 10, 6, 6, 6, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
                                byte[] dy = new byte[]{0, -17, -10, -7, -5, 5, 10, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4};
                                roleData[index][0] += dx[roleData[index][4]];
                                roleData[index][1] += dy[roleData[index][4]];
                                roleData[index][4]++;
                                if (roleData[index][4] >= frames.length) {
                                    roleData[index][4] = 0;
                                    roleData[index][3] = 0;
                                }
                            }
                        }
                    }
                    case 18 -> {
                        // Moves 24 pixels down on each of seven steps, pauses, then 24 up on each
                        // of seven alternate steps, so it is back at its start every 26 steps.
                        frames = new byte[]{0, 24, 24, 24, 24, 24, 24, 24, 0, 0, 0, -24, 0, -24, 0, -24, 0, -24, 0, -24, 0, -24, 0, -24, 0, 0};
                        roleData[index][1] += frames[roleData[index][4]];
                        roleData[index][4]++;
                        if (roleData[index][4] >= frames.length) {
                            roleData[index][4] = 0;
                        }
                    }
                    case 19 -> {
                        // Ramps the frame from 0 to 7 and back; drawRoleSprites uses it as the
                        // number of stacked segments, so frame 0 draws none.
                        frames = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 7, 7, 7, 6, 6, 5, 5, 4, 4, 3, 3, 2, 2, 1, 1, 0, 0, 0};
                        roleData[index][5] = (short) frames[roleData[index][4]];
                        roleData[index][4]++;
                        if (roleData[index][4] >= frames.length) {
                            roleData[index][4] = 0;
                        }
                    }
                    case 20 -> {
                        switch (roleData[index][3]) {
                            case 1 -> {
                                // Plays frames 0, 1, 2 twice after being put in state 1, then
                                // stops in state 2; drawRoleSprites draws type 20 only in state 0.
                                frames = new byte[]{0, 1, 2, 0, 1, 2};
                                roleData[index][5] = (short) frames[roleData[index][4]];
                                roleData[index][4]++;
                                if (roleData[index][4] >= frames.length) {
                                    roleData[index][3] = 2;
                                    roleData[index][4] = 0;
                                }
                            }
                        }
                    }
                    case 21 -> {
                        switch (roleData[index][3]) {
                            case 0 -> {
                                frames = new byte[]{0, 1, 2, 3};
                                roleData[index][5] = (short) frames[roleData[index][4]];
                                roleData[index][4]++;
                                if (roleData[index][4] >= frames.length) {
                                    roleData[index][4] = 0;
                                }
                            }
                            case 1 -> {
                                frames = new byte[]{0, 1, 2, 0, 1, 2};
                                roleData[index][5] = (short) frames[roleData[index][4]];
                                roleData[index][4]++;
                                if (roleData[index][4] >= frames.length) {
                                    roleData[index][3] = 2;
                                    roleData[index][4] = 0;
                                }
                            }
                        }
                    }
                    case 22 -> {
                        switch (roleData[index][3]) {
                            case 1 -> {
                                frames = new byte[]{0, 1, 2, 0, 1, 2};
                                roleData[index][5] = (short) frames[roleData[index][4]];
                                roleData[index][4]++;
                                if (roleData[index][4] >= frames.length) {
                                    roleData[index][3] = 2;
                                    roleData[index][4] = 0;
                                }
                            }
                        }
                    }
                    case 24 -> {
                        switch (roleData[index][3]) {
                            case 0 -> {
                                // Drops 24 pixels on each of ten steps, 240 in all, waits five
                                // steps, then jumps back up by 240 and switches to state 1, which
                                // has no case here, so it stays put with the counter at 0.
                                frames = new byte[]{24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 0, 0, 0, 0, 0};
                                roleData[index][1] += frames[roleData[index][4]];
                                roleData[index][4]++;
                                if (roleData[index][4] >= frames.length) {
                                    roleData[index][4] = 0;
                                    roleData[index][1] = (short) (roleData[index][1] - 240);
                                    roleData[index][3] = 1;
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Draws count segments of image 19, each 24 pixels below the previous, matching the height of
     * 24 in the first frame entry; counts outside 1 to 7 draw nothing.
     */
    public void drawStack(int x, int y, int count) {
        byte[][] frames = new byte[][]{{0, 3, 3, 24}, {3, 0, 18, 27}};
        switch (count) {
            case 1 -> {
                SpriteRenderer.addSpriteBytes(19, x, y, frames[0], 36, (byte) 0, 40);
            }
            case 2 -> {
                for (int step = 0; step < 2; step++) {
                    SpriteRenderer.addSpriteBytes(19, x, y + 24 * step, frames[0], 36, (byte) 0, 40);
                }
            }
            case 3 -> {
                for (int step = 0; step < 3; step++) {
                    SpriteRenderer.addSpriteBytes(19, x, y + 24 * step, frames[0], 36, (byte) 0, 40);
                }
            }
            case 4 -> {
                for (int step = 0; step < 4; step++) {
                    SpriteRenderer.addSpriteBytes(19, x, y + 24 * step, frames[0], 36, (byte) 0, 40);
                }
            }
            case 5 -> {
                for (int step = 0; step < 5; step++) {
                    SpriteRenderer.addSpriteBytes(19, x, y + 24 * step, frames[0], 36, (byte) 0, 40);
                }
            }
            case 6 -> {
                for (int step = 0; step < 6; step++) {
                    SpriteRenderer.addSpriteBytes(19, x, y + 24 * step, frames[0], 36, (byte) 0, 40);
                }
            }
            case 7 -> {
                for (int step = 0; step < 7; step++) {
                    SpriteRenderer.addSpriteBytes(19, x, y + 24 * step, frames[0], 36, (byte) 0, 40);
                }
            }
        }

    }

    /**
     * Styles 0, 1 and 3 draw five pieces 20 pixels apart, straight down or drifting 2 pixels right
     * or left per piece; styles 2 and 4 draw ten pieces 10 pixels apart starting 10 above y, with
     * the same drift. Other styles draw nothing.
     */
    public void drawArrows(int x, int y, int style) {
        byte[][] frames = new byte[][]{{0, 0, 72, 16}, {72, 0, 2, 10}, {74, 0, 2, 20}};
        switch (style) {
            case 0 -> {
                for (int step = 0; step < 5; step++) {
                    SpriteRenderer.addSpriteBytes(20, x, y + step * 20, frames[2], 36, (byte) 0, 40);
                }
            }
            case 1 -> {
                for (int step = 0; step < 5; step++) {
                    SpriteRenderer.addSpriteBytes(20, x + step * 2, y + step * 20, frames[2], 36, (byte) 0, 40);
                }
            }
            case 2 -> {
                for (int step = 0; step < 10; step++) {
                    SpriteRenderer.addSpriteBytes(20, x + step * 2, y - 10 + step * 10, frames[1], 36, (byte) 0, 40);
                }
            }
            case 3 -> {
                for (int step = 0; step < 5; step++) {
                    SpriteRenderer.addSpriteBytes(20, x - step * 2, y + step * 20, frames[2], 36, (byte) 0, 40);
                }
            }
            case 4 -> {
                for (int step = 0; step < 10; step++) {
                    SpriteRenderer.addSpriteBytes(20, x - step * 2, y - 10 + step * 10, frames[1], 36, (byte) 0, 40);
                }
            }
        }

    }

    /**
     * Queues sprites for each row in index order, chosen by type and state and using the frame
     * index [5] to pick a frame entry. Type 3 doors and types 7 and 8 also update their own rows
     * here, so they advance only while this runs.
     */
    public void drawRoleSprites() {
        if (roleData != null) {
            byte[][] smallFrames = new byte[][]{{0, 0, 13, 11}, {0, 0, 13, 11}, {0, 0, 13, 11}, {0, 0, 13, 11}};
            byte[][] barFrames = new byte[][]{{0, 0, 8, 22}, {8, 0, 8, 8}, {8, 8, 8, 8}, {8, 16, 8, 8}};
            byte[][] pillarFrames = new byte[][]{{0, 3, 3, 24}, {3, 0, 18, 27}};
            enemyMgr.loadShortGrid("roleShadow.dat");
            byte[][] panelFrames = new byte[][]{{0, 0, 127, 117}, {127, 0, 16, 120}};
            byte[][] blockFrames = new byte[][]{{0, 0, 24, 24}, {24, 0, 21, 24}, {45, 0, 16, 24}};
            short[][] actorFrames = new short[][]{{0, 0, 16, 23}, {16, 0, 21, 21}, {37, 0, 23, 15}, {60, 0, 20, 20}};
            short[][] dotFrames = new short[][]{{0, 0, 9, 7}, {0, 0, 9, 7}, {0, 0, 9, 7}, {0, 0, 9, 7}};
            short[][] ringFrames = new short[][]{{0, 0, 23, 23}, {23, 0, 23, 23}, {46, 0, 23, 23}};
            byte[][] sparkFrames = new byte[][]{{0, 0, 5, 5}, {5, 0, 4, 5}};
            byte[][] doorFrames = new byte[][]{{0, 0, 23, 22}, {0, 22, 23, 17}, {23, 9, 14, 21}};
            enemyMgr.loadShortGrid("blinkData.dat");
            byte[][] arrowFrames = new byte[][]{{0, 0, 72, 16}, {72, 0, 2, 10}, {74, 0, 2, 20}};

            for (int index = 0; index < roleData.length; index++) {
                switch (roleData[index][2]) {
                    case 0 -> {
                        switch (roleData[index][3]) {
                            case 0 -> {
                                SpriteRenderer.addSpriteShorts(11, roleData[index][0], roleData[index][1], actorFrames[0], 36,
                                        (byte) 0, 25);
                            }
                            case 1 -> {
                                int transform;
                                // For a moving type-0 row, lockCamToPlayer 4 gives transform 2, 5
                                // to 7 give 1, anything else 0.
                                if (lockCamToPlayer == 4) {
                                    transform = 2;
                                } else if (lockCamToPlayer != 5 && lockCamToPlayer != 6 && lockCamToPlayer != 7) {
                                    transform = 0;
                                } else {
                                    transform = 1;
                                }

                                SpriteRenderer.addSpriteShorts(11, roleData[index][0], roleData[index][1],
                                        actorFrames[roleData[index][5]], 36, (byte) transform, 25);
                            }
                            case 2 -> {
                                SpriteRenderer.addSpriteShorts(11, roleData[index][0], roleData[index][1],
                                        actorFrames[roleData[index][5]], 36, (byte) 0, 25);
                            }
                        }
                    }
                    case 1 -> {
                        switch (roleData[index][3]) {
                            // Drawn before and after its walk, in states 0 and 3; [5] is always 0
                            // for this type, so sparkFrames[0] is used.
                            case 0, 3 -> {
                                SpriteRenderer.addSpriteBytes(0, roleData[index][0], roleData[index][1],
                                        sparkFrames[roleData[index][5]], 36, (byte) 0, 22);
                            }
                        }
                    }
                    case 2 -> {
                        switch (roleData[index][3]) {
                            case 0 -> {
                                SpriteRenderer.addSpriteShorts(12, roleData[index][0], roleData[index][1],
                                        dotFrames[roleData[index][5]], 36, (byte) 0, 25);
                            }
                        }
                    }
                    case 3 -> {
                        switch (roleData[index][3]) {
                            case 0 -> {
                                SpriteRenderer.addSpriteBytes(4, roleData[index][0], roleData[index][1], doorFrames[0], 36,
                                        (byte) 0, 25);
                            }
                            case 1 -> {
                                // The door's counter advances while drawing, and both open frames
                                // appear only on even counts.
                                roleData[index][4]++;
                                // Blink every other frame while opening.
                                if (roleData[index][4] % 2 == 0) {
                                    SpriteRenderer.addSpriteBytes(4, roleData[index][0], roleData[index][1], doorFrames[1], 36,
                                            (byte) 0, 25);
                                    SpriteRenderer.addSpriteBytes(4, roleData[index][0] + 23, roleData[index][1] - 10,
                                            doorFrames[2], 36, (byte) 0, 25);
                                }

                                // At count 11 the door enters state 2 and, for selector 20, 21 or
                                // 22, places one of the spare type-0 rows 4 pixels right of the
                                // door at the door's height.
                                if (roleData[index][4] > 10) {
                                    roleData[index][3] = 2;
                                    switch (roleData[index][6]) {
                                        case 20 -> {
                                            roleData[roleData.length - 4][0] = (short) (roleData[index][0] + 4);
                                            roleData[roleData.length - 4][1] = roleData[index][1];
                                        }
                                        case 21 -> {
                                            roleData[roleData.length - 6][0] = (short) (roleData[index][0] + 4);
                                            roleData[roleData.length - 6][1] = roleData[index][1];
                                        }
                                        case 22 -> {
                                            roleData[roleData.length - 5][0] = (short) (roleData[index][0] + 4);
                                            roleData[roleData.length - 5][1] = roleData[index][1];
                                        }
                                    }
                                }
                            }
                        }
                    }
                    case 7 -> {
                        // Falls by its speed in [7] on each draw and wraps to the top once past
                        // the map height plus 10, counted at 24 pixels per row rather than
                        // tileHeight.
                        roleData[index][1] += roleData[index][7];
                        if (roleData[index][1] >= mapSize[1] * 24 + 10) {
                            roleData[index][1] = 0;
                        }

                        SpriteRenderer.addSprite(21, roleData[index][0], roleData[index][1], 36, (byte) 0, 25);
                    }
                    case 8 -> {
                        // Moves by [7]; once above the top it restarts at the same bottom line
                        // that type 7 wraps at.
                        roleData[index][1] += roleData[index][7];
                        if (roleData[index][1] < 0) {
                            roleData[index][1] = (short) (mapSize[1] * 24 + 10);
                        }

                        SpriteRenderer.addSprite(22, roleData[index][0], roleData[index][1], 36, (byte) 0, 25);
                    }
                    case 10 -> {
                        SpriteRenderer.addSpriteBytes(20, roleData[index][0], roleData[index][1], arrowFrames[0], 36,
                                (byte) 0, 38);
                    }
                    case 11 -> {
                        this.drawArrows(roleData[index][0], roleData[index][1], roleData[index][5]);
                    }
                    case 18 -> {
                        // Draws the pillar frame and a copy 17 pixels to the right with transform
                        // 1, forming a pair.
                        SpriteRenderer.addSpriteBytes(19, roleData[index][0], roleData[index][1], pillarFrames[1], 36,
                                (byte) 0, 38);
                        SpriteRenderer.addSpriteBytes(19, roleData[index][0] + 17, roleData[index][1], pillarFrames[1], 36,
                                (byte) 1, 38);
                    }
                    case 19 -> {
                        this.drawStack(roleData[index][0], roleData[index][1], roleData[index][5]);
                    }
                    case 20 -> {
                        switch (roleData[index][3]) {
                            case 0 -> {
                                SpriteRenderer.addSprite(5, roleData[index][0], roleData[index][1], 36, (byte) 0, 35);
                            }
                        }
                    }
                    case 21 -> {
                        switch (roleData[index][3]) {
                            case 0 -> {
                                SpriteRenderer.addSpriteBytes(16, roleData[index][0], roleData[index][1],
                                        smallFrames[roleData[index][5]], 36, (byte) 0, 35);
                            }
                        }
                    }
                    case 22 -> {
                        switch (roleData[index][3]) {
                            case 0 -> {
                                SpriteRenderer.addSprite(9, roleData[index][0], roleData[index][1], 36, (byte) 0, 35);
                            }
                        }
                    }
                    case 23 -> {
                        SpriteRenderer.addSprite(8, roleData[index][0], roleData[index][1], 36, (byte) 0, 29);
                    }
                    case 24 -> {
                        // After the drop it blinks: drawn only on odd frames.
                        int parity = roleData[index][4] % 2;
                        // Steps 0 to 9 always draw; from 10 on only odd counts draw, so 11 and 13
                        // during the pause. In state 1 the counter stays 0, so it draws every
                        // frame.
                        if (roleData[index][4] < 10 || parity != 0 && roleData[index][4] >= 10) {
                            SpriteRenderer.addSpriteBytes(19, roleData[index][0], roleData[index][1], pillarFrames[1], 36,
                                    (byte) 0, 38);
                            SpriteRenderer.addSpriteBytes(19, roleData[index][0] + 17, roleData[index][1], pillarFrames[1], 36,
                                    (byte) 1, 38);
                        }
                    }
                }
            }

        }
    }
}
