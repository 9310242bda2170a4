/**
 * Declares the state shared by every game object and the two abstract hooks, update and render,
 * that each concrete subclass must implement. All state sits in public or package-private fields,
 * so other classes read and write it directly rather than through accessors. The byte KIND_
 * constants cover 0 to 38 with 8 absent, plus -1, and all fit the byte type of the kind field.
 */
public abstract class Actor {
	public static final byte KIND_0 = 0;
	public static final byte KIND_1 = 1;
	public static final byte KIND_2 = 2;
	public static final byte KIND_3 = 3;
	public static final byte KIND_4 = 4;
	public static final byte KIND_5 = 5;
	public static final byte KIND_6 = 6;
	public static final byte KIND_7 = 7;
	public static final byte KIND_9 = 9;
	public static final byte KIND_10 = 10;
	public static final byte KIND_11 = 11;
	public static final byte KIND_12 = 12;
	public static final byte KIND_13 = 13;
	public static final byte KIND_14 = 14;
	public static final byte KIND_16 = 16;
	public static final byte KIND_17 = 17;
	public static final byte KIND_18 = 18;
	public static final byte KIND_19 = 19;
	public static final byte KIND_20 = 20;
	public static final byte KIND_15 = 15;
	public static final byte KIND_21 = 21;
	public static final byte KIND_22 = 22;
	public static final byte KIND_23 = 23;
	public static final byte KIND_24 = 24;
	public static final byte KIND_25 = 25;
	public static final byte KIND_26 = 26;
	public static final byte KIND_27 = 27;
	public static final byte KIND_28 = 28;
	public static final byte KIND_29 = 29;
	public static final byte KIND_30 = 30;
	public static final byte KIND_31 = 31;
	public static final byte KIND_32 = 32;
	public static final byte KIND_33 = 33;
	public static final byte KIND_34 = 34;
	public static final byte KIND_35 = 35;
	public static final byte KIND_36 = 36;
	public static final byte KIND_37 = 37;
	public static final byte KIND_38 = 38;
	public static final byte KIND_NEG_1 = -1;
	/**
	 * Holds one of the KIND_ values; being a byte, it can only take values from -128 to 127.
	 */
	public byte kind;
	public int posX;
	public int posY;
	public int boxWidth;
	public int boxHeight;
	public int timer;
	public int target;
	/**
	 * Unlike the other fields these two are package-private, so only classes in the same package
	 * can reach them.
	 */
	byte dirByte;
	byte dirFlag;
	public short life;
	public short height;
	public short maxLife;
	public short frame;
	public short score;
	public short state;
	public boolean active;
	public byte flags;
	public int ttl;
	public byte[] payload;
	public short z_order;
	public short lives;
	public int id;

	public abstract void update();
	public abstract void render();

}
