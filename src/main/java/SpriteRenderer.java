/*
 * Loads images from two packed resource files and a PNG folder, caches them, and queues draw
 * commands for sprites, rectangles and text so they can be painted later. getImage fills
 * imageCache lazily from one package, and loadImageGroup or buildImageGroup fill groupImages. Any
 * image index of 100 or more selects a group image. The add methods first test the item against
 * the 128×128 view at Stage.camX/camY, then fill one slot of the parallel arrays and record that
 * slot in timeline through advanceQueue. drawItem paints a slot according to its kind, and
 * drawSprite restores the camera clip after each sprite.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteRenderer
{
  public static Random random;
  //Images
  public static final int GROUP_SIZE = 100;
  public static final String[] IMAGE_NAMES = new String[]{"apple", "bigapple", "bigjewel", "boss", "box", "chicken", "cp", "enemy_0", "hand", "heart", "interface", "jar", "jewel", "logo", "monternet", "pan", "redjewel", "role", "sp", "switch1", "switch2", "switch3a", "switch3b"};
  public static final byte TYPE_0 = 0;
  public static final byte TYPE_1 = 1;
  public static final byte TYPE_2 = 2;
  public static final byte TYPE_3 = 3;
  public static final byte TYPE_4 = 4;
  public static final byte TYPE_5 = 5;
  public static final byte TYPE_6 = 6;
  public static final byte TYPE_7 = 7;
  public static final byte TYPE_8 = 8;
  public static final byte TYPE_9 = 9;
  public static final byte TYPE_10 = 10;
  public static final byte TYPE_11 = 11;
  public static final byte TYPE_12 = 12;
  public static final byte TYPE_13 = 13;
  public static final byte TYPE_14 = 14;
  public static final byte TYPE_15 = 15;
  public static final byte TYPE_16 = 16;
  public static final byte TYPE_17 = 17;
  public static final byte TYPE_18 = 18;
  public static final byte TYPE_19 = 19;
  public static final byte TYPE_20 = 20;
  public static final byte TYPE_21 = 21;
  public static final byte TYPE_22 = 22;
  /**
   * 20 equals Graphics.TOP | Graphics.LEFT (16 + 4) and 36 equals Graphics.BOTTOM | Graphics.LEFT
   * (32 + 4), so these match the standard anchor bits.
   */
  public static final int ANCHOR_TOP_LEFT = 20;
  public static final int ANCHOR_BOTTOM_LEFT = 36;
  /**
   * Indexed by package entry number; with 51 slots only indexes 0 to 50 can be cached, and a
   * higher index throws ArrayIndexOutOfBoundsException.
   */
  private static Image[] imageCache;
  /**
   * Six groups, each filled by loadImageGroup or buildImageGroup; image i of group g is addressed
   * elsewhere as g * 100 + i.
   */
  private static Image[][] groupImages;
  
  // Mapped
  
  public static final byte FACE_0 = 0;
  public static final byte FACE_1 = 1;
  public static final byte FACE_2 = 2;
  public static final byte FACE_3 = 3;
  /**
   * The position j of a key here is the entry number passed to readMappedBytes, so the order must
   * match that method's offset table.
   */
  public static final String[] IMAGE_KEYS = new String[] { "0", "11", "19", "2", "21", "22", 
    "23", "25", "3", "30", "38", "4" };
  public static final byte KIND_SHAPE = 1;
  public static final byte KIND_TEXT = 4;
  public static final byte KIND_SPRITE = 5;
  /**
   * Capacity of every per-item array; cursor wraps at this value, so a slot is overwritten once
   * 150 more items have been queued after it.
   */
  public static final int MAX_ITEMS = 150;
  /**
   * The next slot to be written in the per-item arrays.
   */
  static int cursor;
  /**
   * timeline[head] records the slot of each queued item in the order it was added; head advances
   * by one per item.
   */
  public static int[] timeline;
  public static short head;
  /**
   * Parallel per-slot arrays: slot i's values are read together by drawItem. Each add method
   * writes only the arrays its kind uses, so the other arrays keep values from whatever item last
   * used that slot.
   */
  static short[] srcX;
  static short[] srcY;
  static short[] srcWidth;
  static short[] srcHeight;
  static short[] posX;
  static short[] posY;
  static short[] rectWidth;
  static short[] rectHeight;
  static short[] rotations;
  static short[] alphas;
  /**
   * addText stores its delay argument here, while the shape and sprite methods store their depth
   * argument in the same array.
   */
  static short[] delays;
  static short[] imageIds;
  static int[] anchors;
  static byte[] transforms;
  static boolean[] filled;
  static int[] colors;
  static String[] texts;
  static byte[] kinds;
      
  //Layers
  public static final byte LAYER_15 = 15;
  public static final byte LAYER_14 = 14;
  public static final byte LAYER_13 = 13;
  public static final byte LAYER_12 = 12;
  public static final byte LAYER_11 = 11;
  public static final byte LAYER_10 = 10;
  public static final byte LAYER_9 = 9;
  public static final byte LAYER_8 = 8;
  public static final byte LAYER_7 = 7;
  public static final byte LAYER_6 = 6;
  public static final byte LAYER_5 = 5;
  public static final byte LAYER_4 = 4;
  public static final byte LAYER_3 = 3;
  public static final byte LAYER_2 = 2;
  public static final byte LAYER_1 = 1;
  public static final byte LAYER_0 = 0;
  
  static
  {
    random = new Random();
  	imageCache = new Image[50 + 1];
    groupImages = new Image[6][];
    
    timeline = new int[MAX_ITEMS];
    srcX = new short[MAX_ITEMS];
    srcY = new short[MAX_ITEMS];
    srcWidth = new short[MAX_ITEMS];
    srcHeight = new short[MAX_ITEMS];
    posX = new short[MAX_ITEMS];
    posY = new short[MAX_ITEMS];
    rectWidth = new short[MAX_ITEMS];
    rectHeight = new short[MAX_ITEMS];
    rotations = new short[MAX_ITEMS];
    alphas = new short[MAX_ITEMS];
    delays = new short[MAX_ITEMS];
    imageIds = new short[MAX_ITEMS];
    anchors = new int[MAX_ITEMS];
    transforms = new byte[MAX_ITEMS];
    filled = new boolean[MAX_ITEMS];
    colors = new int[MAX_ITEMS];
    texts = new String[MAX_ITEMS];
    kinds = new byte[MAX_ITEMS];
  }
  
  /**
   * Decodes the raw bytes of one package entry; if readImageBytes returns null, createImage fails
   * on data.length.
   */
  public static Image loadImage(byte index)
  {
    byte[] data = readImageBytes(index);
    return Image.createImage(data, 0, data.length);
  }

  /**
   * The file layout is: one skipped short, a short count N, then N (start, end) int pairs. The skip
   * is applied after that table, so start is relative to the end of the header. With N = 3 the
   * header is 2 + 2 + 24 = 28 bytes, so start 0 is file byte 28.
   */
  public static byte[] readImageBytes(byte index)
  {
    InputStream input = "".getClass().getResourceAsStream("/imgPackage.dat");
    byte[] data = null;
    
    DataInputStream dataInput = new DataInputStream(input);
    try
    {
      dataInput.readShort();
    	
    	int[] offsets = new int[dataInput.readShort() * 2];
    	
    	for (int i = 0; i < offsets.length; i++)
    	{
    		offsets[i] = dataInput.readInt();
    	}
    	// Entry k reads offsets[2k] as start and offsets[2k + 1] as end, so a start of 100 and an
    	// end of 340 yields 240 bytes.
    	int start = offsets[(index * 2)];
    	int length = offsets[(index * 2 + 1)] - start;
    	
    	data = new byte[length];
    	// skipBytes counts from the stream's current position, which is just past the offset
    	// table.
    	dataInput.skipBytes(start);
    	dataInput.readFully(data, 0, data.length);
    	// The streams are closed only on the success path. Any exception is swallowed, and data is
    	// returned as it stands, which is null if the failure came before allocation.
    	input.close();
    	dataInput.close();
    }
    
    catch (Exception e) {}
    
    return data;
  }
  

  public static Image getImage(int index)
  {
    // Loads on first request only; later calls return the same Image until releaseImage or
    // releaseAll clears the slot.
    if (imageCache[index] == null)
    {
      imageCache[index] = loadImage((byte)index);
    }
    return imageCache[index];
  }

  public static Image getCachedImage(int index, int mode)
  {
    getImage(index);
    return imageCache[index];
  }
  
  public static Image getGroupImage(int index)
  {
    // Index 205 splits into group 2, image 5.
    int groupIndex = index / GROUP_SIZE;
    int imageIndex = index % GROUP_SIZE;

    return groupImages[groupIndex][imageIndex];
  }
  
  // Mapped image methods
  
  public static final Image loadMappedImage(byte index)
  {
    byte[] data = readMappedBytes(index);
    return Image.createImage(data, 0, data.length);
  }

  public static final byte[] readMappedBytes(byte index)
  {
    InputStream i = "".getClass().getResourceAsStream("/imgMapPackage.dat");
    byte[] data = null;
    
    // Pairs of (offset, length), one pair per IMAGE_KEYS entry. Each offset is the previous offset
    // plus its length, for example 161 + 247 = 408, so the entries lie back to back in the file.
    int[] offsets = { 0, 161, 161, 247, 408, 230, 638, 202, 840, 207, 1047, 129, 1176, 248, 1424, 204, 1628, 209, 1837, 216, 2053, 248, 2301, 141 };
    
    try
    {
      int l = offsets[(index * 2 + 1)];
      int offset = offsets[(index * 2)];
      
      data = new byte[l];
      DataInputStream dataInput = new DataInputStream(i);
      dataInput.skipBytes(offset);
      dataInput.readFully(data, 0, l);
      i.close();
    }
    catch (Exception e)
    {
      
    }
    
    return data;
  }
  
  public static Image[] loadImageGroup(String[] keys, int groupIndex)
  {
    // Replaces any previous array for this group, so earlier images in it are dropped.
    groupImages[groupIndex] = null;
    groupImages[groupIndex] = new Image[keys.length];

    for (int i = 0; i < keys.length; i++)
    {
      for (int j = 0; j < IMAGE_KEYS.length; j++)
      {
        // A key with no match in IMAGE_KEYS leaves its slot null, and getGroupImage will then
        // return null for it.
        if (keys[i].equals(IMAGE_KEYS[j]))
        {
          groupImages[groupIndex][i] = loadMappedImage((byte)j);
        }
      }
    }

    return null;
  }

  public static Image loadPngImage(String name)
  {
    Image localImage = null;
    try
    {
      // Resolves to the resource path "/images/<name>.png"; on failure the stack trace is printed
      // and null is returned.
      localImage = Image.createImage("/images/" + name + ".png");
    }
    catch (Exception e)
    {

      e.printStackTrace();
    }
    return localImage;
  }

  public static void releaseImage(int index)
  {

    // The next getImage for this index reloads it from the package.
    imageCache[index] = null;
  }

  public static void releaseAll()
  {
    // The old arrays are dropped before System.gc so their images can be collected, then fresh
    // empty arrays of the same sizes are created.
    imageCache = null;
    System.gc();
    imageCache = new Image[50 + 1];
    groupImages = null;
    groupImages = new Image[6][];
  }

  /**
   * Unlike the shape and sprite methods, text is queued with no visibility test.
   */
  public static void addText(byte type, String text, int x, int y,
    int anchor, int color, int delay)
  {
    texts[cursor] = text;
    kinds[cursor] = type;
    posX[cursor] = (short)x;
    posY[cursor] = (short)y;
    anchors[cursor] = anchor;
    colors[cursor] = color;
    delays[cursor] = (short)delay;
    advanceQueue();
  }

  public static void addTexts(byte type, String[] text, int x, int y,
    int anchor, int color, int delay)
  {
    // Every string is queued at the same x and y; the positions are not offset from one another.
    for (int k = 0; k < text.length; k++)
    {
      addText(type, text[k], x, y, anchor, color, delay);
    }
  }

  public static void addShape(byte kind, int x, int y, int w, int h, boolean fill, int anchor, int color, int depth)
  {
    // Nothing is queued when the rectangle lies outside the view, so cursor and head move only for
    // visible items.
    if (isOnScreen(x, y, w, h, anchor))
    {
      kinds[cursor] = kind;
      posX[cursor] = (short)x;
      posY[cursor] = (short)y;
      rectWidth[cursor] = (short)w;
      rectHeight[cursor] = (short)h;
      anchors[cursor] = anchor;
      colors[cursor] = color;
      filled[cursor] = fill;
      delays[cursor] = (short)depth;
      advanceQueue();
    }
  }

  public static void addSprite(int index, int x, int y, int anchor, byte transform, int depth)
  {

    // The whole image is used as the source region, so srcX and srcY are 0 and the size comes from
    // the loaded image, which getImage loads if needed.
    if (isOnScreen(x, y, getImage(index).getWidth(), getImage(index).getHeight(), anchor))
    {
      imageIds[cursor] = (short)index;
      posX[cursor] = (short)x;
      posY[cursor] = (short)y;
      srcX[cursor] = 0;
      srcY[cursor] = 0;
      srcWidth[cursor] = (short)getImage(index).getWidth();
      srcHeight[cursor] = (short)getImage(index).getHeight();
      anchors[cursor] = anchor;
      transforms[cursor] = transform;
      delays[cursor] = (short)depth;
      kinds[cursor] = KIND_SPRITE;
      advanceQueue();
    }
  }
  public static void addClippedSprite(int index, int x, int y, int cx, int cy, int w, int h, int anchor, byte transform, int depth)
  {
    // The visibility test uses the source region's size w × h, not the size of the full image.
    if (isOnScreen(x, y, w, h, anchor))
    {
      imageIds[cursor] = (short)index;
      posX[cursor] = (short)x;
      posY[cursor] = (short)y;
      srcX[cursor] = (short)cx;
      srcY[cursor] = (short)cy;
      srcWidth[cursor] = (short)w;
      srcHeight[cursor] = (short)h;
      anchors[cursor] = anchor;
      transforms[cursor] = transform;
      delays[cursor] = (short)depth;
      kinds[cursor] = KIND_SPRITE;
      advanceQueue();
    }
  }
  
  public static void addSpriteBytes(int index, int x, int y, byte[] sprite, int anchor, byte flip, int depth)
  {
    
    // The sprite array is laid out as {srcX, srcY, width, height}; the Shorts and Ints variants
    // below read the same layout.
    if (isOnScreen(x, y, sprite[2], sprite[3], anchor))
    {
      imageIds[cursor] = (short)index;
      posX[cursor] = (short)x;
      posY[cursor] = (short)y;
      srcX[cursor] = (short)sprite[0];
      srcY[cursor] = (short)sprite[1];
      srcWidth[cursor] = (short)sprite[2];
      srcHeight[cursor] = (short)sprite[3];
      anchors[cursor] = anchor;
      transforms[cursor] = flip;
      delays[cursor] = (short)depth;
      kinds[cursor] = KIND_SPRITE;
      advanceQueue();
    }
  }
  public static void addSpriteShorts(int index, int x, int y, short[] sprite, int anchor, byte flip, int depth)
  {
    
    if (isOnScreen(x, y, sprite[2], sprite[3], anchor))
    {
      imageIds[cursor] = (short)index;
      posX[cursor] = (short)x;
      posY[cursor] = (short)y;
      srcX[cursor] = sprite[0];
      srcY[cursor] = sprite[1];
      srcWidth[cursor] = sprite[2];
      srcHeight[cursor] = sprite[3];
      anchors[cursor] = anchor;
      transforms[cursor] = flip;
      delays[cursor] = (short)depth;
      kinds[cursor] = KIND_SPRITE;
      advanceQueue();
    }
  }

  public static void addSpriteInts(int index, int x, int y, int[] sprite, int anchor, byte flip, int depth)
  {

    if (isOnScreen(x, y, sprite[2], sprite[3], anchor))
    {
      imageIds[cursor] = (short)index;
      posX[cursor] = (short)x;
      posY[cursor] = (short)y;
      srcX[cursor] = (short)sprite[0];
      srcY[cursor] = (short)sprite[1];
      srcWidth[cursor] = (short)sprite[2];
      srcHeight[cursor] = (short)sprite[3];
      anchors[cursor] = anchor;
      transforms[cursor] = flip;
      delays[cursor] = (short)depth;
      kinds[cursor] = KIND_SPRITE;
      advanceQueue();
    }
  }
  
  public static void drawSprite(Graphics graphics, int index, int x, int y, int cx, int cy, int w, int h, int anchor, int transform)
  {
    // Indexes 100 and above go to groupImages; lower ones go through the lazy cache.
    Image image = (index >= 100) ? getGroupImage(index) : getCachedImage(index, 0);
    int rotate = -1;
    
    switch (transform)
    {
    case 0:
      rotate = - 1;
      break;
    case 1:
      rotate = DirectGraphics.FLIP_HORIZONTAL;
      // A flip mirrors the whole image, so the source region's offset must be mirrored too: with
      // an image 32 wide, cx 8 and w 8, cx becomes 32 − 16 = 16.
      cx = image.getWidth() - (cx + w);
      break;
    case 2:
      rotate = DirectGraphics.FLIP_VERTICAL;
      cy = image.getHeight() - (cy + h);
      break;
    case 3:
      rotate = DirectGraphics.ROTATE_180;
      cx = image.getWidth() - (cx + w);
      cy = image.getHeight() - (cy + h);
      break;
    default:
      rotate = - 1;
      break;
    }
    
    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
    
    // A value of -1 means no transform, so the plain Graphics.drawImage is used instead of
    // DirectGraphics.
    if (rotate == - 1)
    {
      switch (anchor)
      {
      case ANCHOR_TOP_LEFT:
        // The clip limits drawing to the w × h target area, and the full image is drawn shifted by
        // (cx, cy) so that only the chosen region shows.
        graphics.setClip(x, y, w, h);
        graphics.drawImage(image, x - cx, y - cy, Graphics.LEFT | Graphics.TOP);
        break;
      case ANCHOR_BOTTOM_LEFT:
        // With a bottom anchor, y is the bottom edge, so both the clip and the image move up by h.
        graphics.setClip(x, y - h, w, h);
        graphics.drawImage(image, x - cx, y - cy - h, Graphics.LEFT | Graphics.TOP);
      }
    }
    else
    {
      switch (anchor)
      {
      case ANCHOR_TOP_LEFT:
        graphics.setClip(x, y, w, h);
        directGraphics.drawImage(image, x - cx, y - cy, Graphics.LEFT | Graphics.TOP, rotate);
        break;
      case ANCHOR_BOTTOM_LEFT:
        graphics.setClip(x, y - h, w, h);
        directGraphics.drawImage(image, x - cx, y - cy - h, Graphics.LEFT | Graphics.TOP, rotate);
      }
    }
    
    // Resets the clip to the 128×128 camera view after every sprite. This reset also runs when the
    // anchor matched no case and nothing was drawn.
    graphics.setClip(Stage.camX, Stage.camY, 128, 128);
  }
  
  /**
   * With the top-left anchor an item is kept only if its left edge relative to the camera lies in
   * (−w, 128) and its top edge in (−h, 128): for camX 0 and w 16, x −16 is culled and x −15 is
   * kept. With the bottom-left anchor y is the bottom edge, so it must lie in (0, 128 + h). Any
   * other anchor is always kept.
   */
  public static final boolean isOnScreen(int x, int y, int w, int h, int anchor) {
          switch (anchor) {
              case ANCHOR_TOP_LEFT:
                  if (((x - Stage.camX) <= (-w)) || ((x - Stage.camX) >= 128) 
                         || ((y - Stage.camY) <= (-h)) || ((y - Stage.camY) >= 128)) {
                      return false;
                  }
                  break;
              case ANCHOR_BOTTOM_LEFT:
                  if (((x - Stage.camX) <= (-w)) || ((x - Stage.camX) >= 128) 
                         || ((y - Stage.camY) <= 0) || ((y - Stage.camY) >= 128 + h)) {
                      return false;
                  }
                  break;
              default:
                  return true;
          }
          return true;
      }
      
  
   public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
          // Both y values are taken as bottom edges and turned into top edges here. The
          // comparisons are inclusive, so boxes that only touch count as overlapping: (0,10,5,10)
          // and (5,20,5,10) become tops 0 and 10 and meet at x 5 and y 10.
          y1 -= h1;
          y2 -= h2;
          
          return x1 <= x2 + w2 && x2 <= x1 + w1 && y1 <= y2 + h2 && y2 <= y1 + h1;
      }

  public static void drawText(Graphics g, String text, int x, int y, int anchor, int color)
  {
    color = 0xffffff;
    g.setColor(color);
    g.drawString(text, x, y, anchor);
  }


  private static void advanceQueue()
  {
    // The slot is recorded before cursor moves on.
    timeline[head++] = cursor;
    cursor++;

    if (cursor == MAX_ITEMS)
    {
      cursor = 0;

    }
  }

  public static void drawItem(Graphics g, int index)
  {
    // Only kinds 1, 4 and 5 draw anything; a slot holding any other kind is skipped.
    switch (kinds[index])
    {
    case KIND_SHAPE:
      int y = posY[index];

      // Any anchor other than top-left is treated as bottom-anchored and moved up by the height.
      if (anchors[index] != ANCHOR_TOP_LEFT)
      {
        y -= rectHeight[index];
      }

      g.setColor(colors[index]);

      if (filled[index])
      {
        g.fillRect(posX[index], y, rectWidth[index], rectHeight[index]);
      }
      else
      {
        g.drawRect(posX[index], y, rectWidth[index], rectHeight[index]);
      }

      break;

    case KIND_SPRITE:
      drawSprite(g, imageIds[index], posX[index], posY[index],
        srcX[index], srcY[index], srcWidth[index], srcHeight[index],
        anchors[index], transforms[index]);

      break;
    case KIND_TEXT:
      drawText(g, texts[index], posX[index], posY[index],
        anchors[index], colors[index]);
      // Clears the string after drawing so it can be collected, which means a text slot can be
      // drawn only once.
      texts[index] = null;
    }
  }

  public static boolean isBitSet(short value, byte pos)
  {
    // Shifts the bit down and tests it: for value 6 (binary 110), pos 1 gives true and pos 0 gives
    // false.
    return ((value >> pos) & 1) == 1;
  }

  /**
   * Each coords row is {x, y, width, height} within the source image; every row becomes one image
   * of the group.
   */
  public static void buildImageGroup(int index, short[][] coords, int groupIndex)
  {
    groupImages[groupIndex] = new Image[coords.length];

    for (int i = 0; i < coords.length; i++)
    {
    	// Creates a blank image of the region's size filled with ARGB 0, and the source is drawn
    	// at (−x, −y) so the region lands at the origin.
    	groupImages[groupIndex][i] = DirectUtils.createImage(coords[i][2], coords[i][3], 0x0);
	
    	groupImages[groupIndex][i].getGraphics().drawImage(getImage(index), - coords[i][0], - coords[i][1], Graphics.TOP | Graphics.LEFT);
	
    	// Replaces the mutable working image with an immutable copy of it.
    	groupImages[groupIndex][i] = Image.createImage(groupImages[groupIndex][i]);
    }

    // The whole source image is released once it has been cut up, so a later getImage call reloads
    // it.
    releaseImage(index);
  }

  public static int toUnsigned(byte value)
  {
    // Adds 256 to negative bytes so the result ranges from 0 to 255: −1 gives 255 and −128 gives
    // 128.
    int i = value;

    if (value < 0)
    {
      i += 256;
    }

    return i;
  }
}
