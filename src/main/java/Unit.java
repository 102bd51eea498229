/*
 * Runs party members, opponents, script-running units and other placed actors through one class
 * that branches on the entity type in reset and update. Static state holds two groups of up to
 * three units, plus shared gold, inventory, flag bytes and the save buffer. Group 0's first member
 * is player, and startBattle fills group 1. Each tick, update applies the queued move word, runs
 * the type's behavior and then any command queued during the tick. That behavior can lead to
 * attack, select, level exits or the event-script interpreter. Movement is table driven: a command
 * index picks a word from primaryScript, and the word's low byte picks a five-short record in
 * scriptData that sets state, facing, the next word and speed. Battles run from startBattle to
 * leaveBattle, and saveGame and loadGame move the party, inventory and flags through Device
 * storage blocks.
 */
import java.util.Random;

public final class Unit extends Entity
{
	/**
	 * Polled in order by party units in state 0; the first pressed code at index i gives setMotion
	 * i + 4, so index 0 gives 4 and index 3 gives 7.
	 */
	private static int[] moveCodes = {0x8002, 0x8003, 0x8001, 0x8000};

	/**
	 * Each group array has this many slots; enlist does nothing once all of them are taken.
	 */
	static final int UNIT_SLOTS = 3; // 0..2//队伍人数
	/**
	 * Group 0 is the party, whose slot 0 becomes player; group 1 holds the opponents gathered by
	 * startBattle. Members stay packed from slot 0, because enlist fills the first null slot and
	 * opcode 18 shifts later members down; clearUnits stops at the first null.
	 */
	static Unit[][] unitGroups = new Unit[2][UNIT_SLOTS];
	    /**
	     * Filled slots per group; enlist sets it to the slot index plus one, and the member loops
	     * use it as their bound.
	     */
	    static int[] unitCounts = new int[2];
	/**
	 * Set to unitGroups[0][0] by enlist(0) and opcode 18, which also make it the camera focus, and
	 * cleared by resetSelection. Pointer input, encounters and the approach check all measure from
	 * it.
	 */
	static Unit player;
	/**
	 * Nearest unit flagged 0x40000 within 50 of the party unit running state 0. It is recomputed
	 * every tick and is null when no unit qualifies.
	 */
	static Unit interactTarget;
	/**
	 * The type-34 entity found by startBattle; leaveBattle passes its facing to selectUnit.
	 */
	private static Unit pendingUnit;
	/**
	 * Spawned as type 27 by resumeBattle and placed on interactTarget each tick; it is made
	 * unselectable whenever there is no target.
	 */
	private static Unit targetMarker;
	/**
	 * When zero or more, reset of a type-0 unit places it at the position of the entity at this
	 * index.
	 */
	static int focusIndex;
	private static Random random = new Random();
	/**
	 * Slot to select after a level change, or -1 for none. tryAttack sets it before Camera.exitTo
	 * and resumeBattle consumes it; resetSelection keeps the party and inventory only while it is
	 * set.
	 */
	private static int pendingSlot = -1;
	/**
	 * Player position saved by startBattle and restored by leaveBattle, together with homeY.
	 */
	private static int homeX;
	private static int homeY;
	/**
	 * True while an event script runs. It is set when a type-35 unit starts and cleared by opcodes
	 * -1 and 26 and by resetSelection.
	 */
	static boolean inMotion;
	/**
	 * Set by select to the unit that started the screen wipe.
	 */
	static Unit trigger;

	/**
	 * Behavior state read by update. Move records set it from the low byte of their first short,
	 * so it can hold values such as 17, which the switches treat as default. Type 35 uses 0 for
	 * waiting and 1 for running.
	 */
	private int state;
	/**
	 * Raised once at the end of every update. It is zeroed by reset, by move words with bit
	 * 0x2000, by stopMoving and on the first tick of an opcode-1 wait; wanderers turn after 30.
	 */
	private int idleTimer;
	/**
	 * Command index to run at the end of update, or -1. update writes -1 first, so a value set
	 * outside update is dropped on the next tick.
	 */
	private int pendingAction;
	/**
	 * Bit 0x40000 marks units that can become interactTarget; for a type-0 unit it also makes mask
	 * return 1536.
	 */
	private int flags;
	/**
	 * Move word from field 2 of the last applied record. It is applied at the start of the next
	 * update, so records chain one per tick until one holds -1.
	 */
	private int nextCommand;
	/**
	 * Command table: executeCommand turns a command index into a move word through it.
	 */
	private short[] primaryScript;
	/**
	 * Five-short records for applyMove: state in the low byte of field 0, facing in 1, next move
	 * word in 2 and speed in 4. For type-35 units it holds the event script instead, read from
	 * actionTimer.
	 */
	private short[] scriptData;
	/**
	 * Unit this one hits or waits on; state 3 polls partner.isActionDone, and a group attack
	 * leaves it on the last member hit.
	 */
	Unit partner;
	/**
	 * Set per type in reset (0, 1, 65 or 66 for types 3 to 8) and by opcode 22; getKind returns
	 * it.
	 */
	private int kind;
	/**
	 * Cleared for types 14 to 25. A unit with myTurn false deals half damage in calcDamage, and in
	 * update only such units start an encounter.
	 */
	boolean myTurn;
	    /**
	     * Halves damage taken and makes a hit run command 9 instead of 4; placeUnit clears it, and
	     * startTurn clears it for group 0.
	     */
	    boolean defending;
	/**
	 * Last change a hit made to the value at attributes[8], so it is negative after damage.
	 * calcDamage adds the attacker's own hpDelta to its result, and refreshParty clears it.
	 */
	int hpDelta;
	/**
	 * Last opcode the event script ran; opcode 1 checks it to tell whether a wait is starting.
	 * attack sets it to 0 on the unit hit.
	 */
	int lastOp;
	/**
	 * Program counter into scriptData for type-35 units. For battlers it is a countdown: attack
	 * sets 25 on the unit hit, and isActionDone and state 4 lower it.
	 */
	int actionTimer;
	//-- moveMode ---
	private static final int MODE_IDLE = 0;
	private static final int MODE_STEP = 1;
	private static final int MODE_WALK = 2;
	/**
	 * Chosen by updateMoveMode from the motion present at reset: MODE_STEP when moveX is non-zero,
	 * MODE_WALK when only moveY is, MODE_IDLE otherwise. Any non-idle mode turns on the wander and
	 * bounds checks in state 0.
	 */
	private int moveMode;

	// per unit type: 28 base attribute values, then (level, skill) pairs
	private static short[][] unitTypes = {
		{1, 0, 1, 8, 0, 0, 89, 65, 0, 0, 80, 160, 0, 0, 0, 80, 144, 0, 0, 0, 20, 8, 0, 0, 0, 20, 8, 0, 5, 21},
		{1, 0, 1, 8, 0, 1, 90, 66, 0, 0, 80, 208, 0, 0, 0, 60, 80, 0, 0, 0, 23, 12, 0, 0, 0, 23, 11, 0},
		{1, 0, 1, 8, 0, 2, 91, 67, 0, 0, 85, 160, 0, 0, 0, 80, 144, 0, 0, 0, 20, 14, 0, 0, 0, 20, 10, 0},
		{1, 0, 0, 0, 0, 10, 89, 65, 0, 0, 80, 144, 0, 0, 0, 80, 128, 0, 0, 0, 14, 6, 0, 0, 0, 16, 10, 0},
		{1, 1, 0, 0, 0, 10, 89, 65, 0, 0, 80, 160, 0, 0, 0, 80, 144, 0, 0, 0, 16, 8, 0, 0, 0, 18, 10, 0},
		{1, 2, 0, 0, 0, 10, 89, 65, 0, 0, 80, 160, 0, 0, 0, 80, 144, 0, 0, 0, 18, 8, 0, 0, 0, 20, 10, 0},
		{1, 3, 0, 0, 0, 9, 89, 65, 0, 0, 600, 160, 0, 0, 0, 100, 160, 0, 0, 0, 20, 6, 0, 0, 0, 20, 6, 0},
		{1, 4, 0, 0, 0, 9, 89, 65, 0, 0, 1000, 160, 0, 0, 0, 0, 0, 0, 0, 0, 20, 6, 0, 0, 0, 20, 6, 0},
		{1, 5, 0, 0, 0, 9, 89, 65, 0, 0, 1800, 160, 0, 0, 0, 0, 0, 0, 0, 0, 20, 6, 0, 0, 0, 20, 6, 0}};
	// per enemy kind: two totals, then (min roll, item, max roll) triples
	private static short[][] enemyRewards = {{1, 6, 0, 14, 15, 16, 16, 23, 24, 15, 25}, {2, 8, 0, 14, 10, 11, 16, 23, 24, 15, 30},
		{3, 10, 0, 15, 10, 11, 16, 15, 16, 17, 20, 21, 18, 25}, {4, 16, 0, 3, 10, 11, 10, 23, 24, 15, 32},
		{5, 18, 0, 4, 15, 12, 11, 23, 24, 5, 30, 31, 7, 32}, {6, 20, 0, 6, 15, 16, 12, 23, 24, 13, 32}};
	/**
	 * Slots 0 and 1 are the two totals summed from enemyRewards; slots 2 to 7 hold up to three
	 * (item, count) pairs.
	 */
	static int[] rewards = new int[8];
	/**
	 * Number of distinct items in rewards, at most three.
	 */
	static int rewardCount;

	/**
	 * Layout used here: 0 level, 1 experience, 2..4 itemData row numbers, four blocks of five at
	 * 8, 13, 18 and 23 (value, cap, base, growth, bonus), 28 unitTypes row, 29 skill count, 30..36
	 * skills.
	 */
	short[] attributes = new short[37];
	/**
	 * Seven header bytes (unit count, stage, level, and gold as an int at 3), then one record per
	 * party member every 26 bytes: type, x and y as ints, attributes 0 to 4 with 1 as an int, then
	 * attributes 29 to 36 as bytes. A record fills 25 of its 26 bytes, and 7 + 3 * 26 = 85.
	 */
	static byte[] saveBuffer = new byte[85];
	/**
	 * Experience needed to leave each level, indexed by level; its last index, 30, is the level
	 * cap in addExperience. A level-1 unit with 8 experience that gains 5 reaches 13 >= 10, so it
	 * goes to level 2 with 3.
	 */
	public static final short[] expTable = {0, 10, 28, 47, 67, 88, 110, 133, 157, 182, 208, 235, 263, 292, 322, 353,
		385, 418, 452, 487, 523, 560, 598, 637, 677, 718, 760, 803, 847, 892, 938};
	/**
	 * Rows of 9. recalcStats reads columns 0..3 of the rows named by attributes 2..4, and attack
	 * reads offsets 2, 3 and 6 from GameCanvas.selectedItem.
	 */
	public static final short[] itemData = {0, 0, 0, 0, -1, -1, 1, 0, -1, 0, 0, 2,
		0, 41, 42, 1, 30, 0, 0, 0, 4, 0, 43, 44, 1, 50, 1, 0,
		0, 6, 0, 45, 46, 1, 80, 1, 0, 0, 8, 0, 47, 48, 1, 130, 1, 0,
		0, 10, 0, 49, 50, 1, 200, 1, 0, 0, 10, 5, 51, 52, 1, 300, 2, 0,
		0, 12, 12, 53, 54, 1, 1000, 2, 0, 0, 0, 2, 55, 56, 2, 50, 3, 0,
		0, 0, 4, 57, 58, 2, 80, 3, 0, 0, 0, 6, 59, 60, 2, 130, 4, 0,
		0, 0, 8, 61, 62, 2, 200, 4, 0, 0, 1, 10, 63, 64, 2, 300, 5, 0,
		0, 2, 12, 65, 66, 2, 1000, 5, 100, 0, 0, 0, 67, 68, 0, 50, 6, 300,
		0, 0, 0, 69, 70, 0, 150, 7, 0, 80, 0, 0, 71, 72, 0, 60, 8, 0,
		200, 0, 0, 73, 74, 0, 200, 8, 150, 100, 0, 0, 75, 76, 0, 100, 9, 300,
		250, 0, 0, 77, 78, 0, 400, 10, -20, 0, 0, 0, 79, 80, -1, 10, 0, -30,
		0, 0, 0, 81, 82, -1, 15, 0, -40, 0, 0, 0, 83, 84, -1, 25, 0, -50,
		0, 0, 0, 85, 86, -1, 40, 0, -60, 0, 0, 0, 87, 88, -1, 60, 0};
	static final byte[] shopItems = {0x0e, 0x0f, 0x10, 0x11, 0x12, 0x13};
	/**
	 * Count per item number, clamped to 0..99 by addItem. It is sized by itemData.length and
	 * written whole as storage block 3.
	 */
	static byte[] inventory = new byte[itemData.length];
	/**
	 * Shared money; opcode 24 floors it at 0, and saveGame writes it at saveBuffer bytes 3 to 6.
	 */
	static int gold;
	/**
	 * Each row is a run of entries of three shorts.
	 */
	static final short[][] dialogues = {{1, 8, 97, 0, 0, 98}, {1, 7, 99}, {0, 0, 111, 0, 0, 112, 1, 7, 113}, {0, 0, 114},
		{1, 7, 115}, {1025, 10, 116}, {0, 0, 117, 1025, 10, 118, 0, 0, 119, 1025, 10, 120}, {0, 0, 121, 0, 0, 122},
		{0, 1, 123, 1025, 10, 124, 1025, 10, 125}, {0, 0, 126, 0, 1, 127, 1025, 10, 128},
		{0, 1, 129, 0, 0, 130, 0, 1, 131, 0, 0, 132}, {1, 9, 133, 0, 1, 134, 1025, 1, 135, 1, 9, 136, 0, 0, 137},
		{1, 1, 138, 0, 1, 139, 1, 1, 140, 0, 0, 141, 1, 1, 142, 0, 1, 143, 1, 1, 144, 0, 0, 145},
		{0, 0, 146, 0, 1, 147, 0, 0, 148},
		{0, 1, 149, 1025, 0, 150, 0, 0, 151, 0, 1, 152, 1025, 0, 153, 0, 1, 154, 1025, 0, 155, 1025, 2, 156, 0, 0,
			157, 1025, 0, 158, 0, 1, 159, 1025, 2, 160, 0, 1, 161, 0, 0, 162, 0, 1, 163, 1025, 2, 164, 1025, 0, 165},
		{-1, -1, 166, 0, 0, 167, 0, 1, 168, 0, 1, 169},
		{1, 2, 170, 1024, 0, 171, 1, 2, 172, 1024, 0, 173, 1, 9, 174},
		{1, 9, 175, 1, 2, 176, 1024, 0, 177, 1, 2, 178, 1, 2, 179, 1024, 0, 180},
		{1025, 8, 181, 1025, 8, 182, 1025, 8, 183, 0, 0, 184, 1025, 8, 185}, {1025, 8, 101},
		{1025, 9, 186, 0, 0, 187, 1025, 9, 188},
		{0, 1, 190, 1024, 0, 191, 0, 1, 192, 1024, 0, 193, 0, 1, 194, 0, 1, 195, 1024, 0, 196, 0, 1, 197, 1024, 0,
			198, 0, 1, 199, 1024, 0, 200, 0, 1, 201, 1024, 0, 202, 0, 1, 203, 1024, 0, 204, 0, 1, 205},
		{0, 1, 206, 1025, 3, 207, 0, 0, 208, 1025, 3, 209, 0, 0, 210, 0, 1, 211, 1025, 3, 212, 1025, 3, 213, 0, 0,
			214, 0, 1, 215}, {0, 0, 216, 0, 1, 217, 1025, 3, 218, 0, 1, 219, 1025, 3, 220},
		{0, 0, 221, 0, 1, 222, 0, 0, 223, 1025, 3, 224, 0, 0, 225, 0, 1, 226}, {0, 1, 227, 0, 0, 228},
		{0, 0, 229, 1025, 3, 230, 0, 0, 231, 1025, 3, 232, 0, 1, 233, 0, 0, 234, 1025, 3, 235},
		{0, 0, 236, 0, 1, 237, 0, 0, 238}, {1025, 9, 239, 0, 1, 240, 0, 0, 241, 0, 1, 242}, {0, 0, 243},
		{0, 0, 296}, {0, 1, 244, 1024, 2, 245, 0, 1, 246, 1024, 2, 247},
		{0, 1, 248, 1024, 2, 249, 0, 0, 250, 0, 1, 251, 0, 0, 252, 0, 1, 253},
		{0, 1, 254, 1024, 2, 255, 0, 0, 256, 0, 0, 257, 1024, 2, 258, 0, 0, 259, 1024, 2, 260, 0, 0, 261, 0, 1, 262,
			1024, 2, 263, 0, 0, 264, 1024, 2, 265, 0, 1, 266, 1024, 2, 267, 0, 1, 268},
		{1024, 2, 269, 0, 1, 270, 1024, 2, 271, 1024, 2, 272, 0, 1, 273, 1024, 2, 274, 1024, 2, 275, 1024, 2, 276,
			0, 1, 277, 0, 0, 278, 0, 1, 279, 1024, 2, 280, 0, 0, 281},
		{1025, 9, 282, 0, 1, 283, 0, 0, 284, 0, 1, 285, 0, 0, 286},
		{1024, 0, 287, 1, 2, 288, 1024, 0, 289, 1024, 0, 290, 1, 2, 291, 1024, 0, 292, 1, 2, 293, 1, 2, 294, 1024,
			0, 295},
		{0, 0, 297, 1025, 13, 298, 1025, 13, 299, 1025, 13, 300, 0, 0, 301, 0, 0, 302, 1025, 13, 303, 0, 0, 304,
			1025, 13, 305, 1025, 13, 306, 0, 0, 307, 0, 0, 308, 1025, 13, 309, 0, 0, 310, 1025, 13, 311, 0, 0, 312},
		{1, 12, 313, 1025, 13, 314, 1, 12, 315, 1025, 13, 316, 1, 12, 317, 1025, 13, 318, 1, 12, 319, 1025, 13, 320,
			1, 12, 321, 1025, 13, 322, 1, 12, 323}, {0, 0, 324, 1025, 12, 325},
		{1025, 11, 331, 0, 0, 332, 1025, 11, 333}, {0, 0, 346}, {0, 0, 328, 1025, 12, 329, 0, 0, 330},
		{0, 0, 334, 1025, 11, 335, 1025, 12, 336}, {0, 0, 337, 0, 1, 338}, {1025, 12, 339, 1025, 11, 340},
		{0, 0, 341, 0, 1, 342, 0, 1, 343, 0, 0, 344, 0, 1, 345}, {0, 0, 347}, {0, 0, 348},
		{1024, 2, 349, 1025, 16, 350, 0, 1, 351, 0, 1, 352, 1024, 2, 353, 0, 0, 354, 0, 1, 355, 0, 0, 356, 1025, 16,
			357, 0, 1, 358, 0, 1, 359, 0, 0, 360, 0, 1, 361, 1024, 2, 362, 1025, 16, 363, 0, 0, 364, 0, 0, 365, 1024, 2,
			366, 1024, 2, 367, 0, 1, 368, 0, 1, 369, 1024, 2, 370, 1025, 16, 371, 1025, 16, 372, 0, 0, 373, 1025, 16,
			374, 0, 1, 375, 0, 0, 376, 1025, 16, 377}, {0, 0, 378, 1025, 16, 379},
		{1025, 9, 395, 0, 1, 396, 1024, 2, 397}, {1025, 9, 398}, {0, 0, 400, 1025, 16, 401, 0, 1, 402},
		{1025, 9, 416, 0, 0, 417, 1025, 9, 418, 0, 0, 419, 0, 1, 420},
		{1025, 1, 421, 0, 0, 422, 0, 1, 423, 1025, 1, 424, 0, 1, 425},
		{1025, 1, 426, 1025, 1, 427, 1025, 14, 428, 1025, 15, 429, 0, 1, 430, 0, 0, 431, 1025, 15, 432, 1025, 14,
			433, 1025, 1, 434, 0, 1, 435, 1025, 1, 436, 0, 0, 437, 1025, 14, 438},
		{0, 0, 380, 1025, 16, 381, 1024, 2, 382, 1025, 16, 383, 0, 0, 384, 0, 1, 385, 0, 0, 386, 1024, 2, 387},
		{1025, 9, 388, 1025, 16, 389, 0, 1, 390, 1025, 16, 391}, {0, 0, 392, 0, 1, 393, 1024, 2, 394}, {0, 0, 399},
		{1025, 16, 403, 1024, 2, 404, 1025, 16, 405, 1025, 16, 406, 0, 0, 407, 1025, 16, 408, 0, 1, 409, 0, 0, 410,
			1024, 2, 411, 0, 1, 412, 1025, 16, 413, 0, 1, 414, 0, 0, 415}, {0, 0, 449},
		{1025, 1, 439, 0, 1, 440, 1025, 1, 441, 0, 0, 442, 1025, 15, 443, 0, 1, 444, 0, 1, 445, 0, 0, 446, 1025, 1,
			447, 1025, 15, 448}, {0, 0, 326, 1025, 12, 327}, {1, 8, 101}, {1, 8, 100}};

	private int idleCounter;
	/**
	 * Shared event state of 64 bytes. isFlagSet and opcode 25 read it as single bits; rewardUnit,
	 * opcode 6 and reset of type 38 use whole bytes from 16 on; byte 63 is the quest. It is saved
	 * as block 4.
	 */
	private static byte[] flagBits = new byte[0x40];//标志

	/**
	 * Time of the flag that last won in mergeFlags; an incoming 0x1000 replaces a held one only
	 * when its time is smaller.
	 */
	private int priority;

	/**
	 * Command index to move word for types 0 to 2. 4097 is 0x1001, which executeCommand sends to
	 * handleSpecial(1); the others pick records, so command 6 gives word 1 and record 1.
	 */
	private static short[] commandTable = {2, 3, 4, 5, 6, 7, 1, 10, 4097, 11, 12, 13};
	/**
	 * A hit runs command 4, which gives word 6 and record 6 (state 17, next 2), then record 2
	 * (state 2, next -1), the state isActionDone waits for. Field 4, the speed, is 0 in every
	 * record.
	 */
	private static short[] scriptWalk = {
		1, 0, -1, 0, 0,
		0, 0, -1, 0, 0,
		2, 8, -1, 0, 0,
		4, 13, 9, 0, 0,
		3, 10, 8, 0, 0,
		3, 9, 8, 0, 0,
		17, 11, 2, 0, 0,
		26, 12, -1, 0, 0,
		3, 8, -1, 0, 0,
		4, 8, -1, 0, 0,
		5, 14, -1, 0, 0,
		17, 15, 2, 0, 0,
		27, 4, -1, 0, 0,
		27, 0, -1, 0, 0,};
	/**
	 * Holds the same records as scriptWalk; types 1 and 2 use this table and type 0 uses the
	 * other.
	 */
	private static short[] scriptRun = {
		1, 0, -1, 0, 0,
		0, 0, -1, 0, 0,
		2, 8, -1, 0, 0,
		4, 13, 9, 0, 0,
		3, 10, 8, 0, 0,
		3, 9, 8, 0, 0,
		17, 11, 2, 0, 0,
		26, 12, -1, 0, 0,
		3, 8, -1, 0, 0,
		4, 8, -1, 0, 0,
		5, 14, -1, 0, 0,
		17, 15, 2, 0, 0,
		27, 4, -1, 0, 0,
		27, 0, -1, 0, 0,};
	/**
	 * Command table for types 3 to 8 and 14 to 25. An entry of -1 does nothing, because
	 * executeCommand sees bit 0x1000 set in -1 and handleSpecial returns -1 for any value but 1.
	 */
	private static short[] scriptIdle = {0, -1, -1, 1, 3, 4, -1, -1, -1, -1, 6, 7};
	/**
	 * A hit (command 4, word 3) gives state 4 and follows to record 0, state 2, which ends the
	 * chain; placeUnit's command 0 lands on record 0 directly.
	 */
	private static short[] scriptIdleEnd = {
		2, 1, -1, 0, 0,
		3, 8, 2, 0, 0,
		3, 1, -1, 0, 0,
		4, 9, 0, 0, 0,
		5, 10, 5, 0, 0,
		5, 11, -1, 0, 0,
		27, 4, -1, 0, 0,
		27, 0, -1, 0, 0,
	};
	// event scripts run by the script interpreter in update()
	private static short[][] eventScripts = {{0, 0, 11, 1, 14, 0, 0, 0, 6, 3, -1}, {0, 0, 11, -1, 14, 0, 0, 0, 6, 3, -1},
		{0, 0, 11, 1, 0, 0, 6, 0, -1}, {0, 0, 11, 1, 0, 0, 6, 0, -1}, {0, 0, 11, 0, 0, 0, 6, 0, 26},
		{0, 0, 11, 3, 14, 0, 0, 0, 6, 0, -1},
		{0, 0, 11, 0, 11, 0, 215, 0, 0, 11, 0, 5, 16, 18, 1, 0, 2, -2, 22, -1, 440, 365, 0, -2, 10, 3, 1, 6, 0, -2,
			10, 0, 1, 15, 0, -2, 10, 3, 1, 10, 0, -2, 10, 1, 1, 12, 0, -2, 10, 3, 1, 6, 0, -2, 11, 3, 5, 17, 0, -2, 10,
			2, 1, 6, 0, -2, 10, 0, 1, 12, 0, -2, 10, 2, 1, 10, 0, -2, 10, 1, 1, 15, 0, -2, 10, 2, 1, 6, 4, -2, 9, 3, 25,
			6, 1, 25, 7, 0, 25, 8, 1, 25, 18, 0, 14, 0, 0, 0, 6, 0, -1},
		{0, 0, 11, 3, 11, 0, 110, 10, 0, 435, 0, 0, 11, 3, 1, 0, 5, 18, 24, 0, 1000, 24, 4, 5, 16, 110, 25, 7, 1,
			25, 8, 0, 14, 0, 0, 0, 6, 3, -1},
		{0, 0, 11, 3, 10, 0, 180, 11, 0, 580, 0, 0, 11, 3, 1, 5, 2, -2, 22, -1, 180, 535, 0, -2, 11, 2, 5, 20, 4,
			-2, 14, 0, 0, 0, 6, 3, 17, 2, -1},
		{0, 0, 11, 0, 2, -2, 22, -1, 290, 225, 2, -3, 22, -1, 360, 225, 2, -4, 22, -1, 290, 205, 2, -5, 22, -1, 360,
			205, 2, -6, 1, 2, 325, 230, 0, -6, 11, 2, 10, 0, 325, 11, 0, 375, 0, 0, 11, 3, 0, -2, 10, 2, 0, -3, 10, 2,
			0, -6, 10, 2, 1, 8, 0, -4, 10, 2, 0, -5, 10, 2, 1, 15, 0, -2, 11, 2, 0, -3, 11, 2, 0, -4, 11, 2, 0, -5, 11,
			2, 0, -6, 11, 2, 5, 21, 11, -6, 375, 4, -6, 15, 1, 0, 16, 106, 0, -2, 10, 3, 0, -3, 10, 3, 0, -4, 10, 3, 0,
			-5, 10, 3, 1, 30, 4, -2, 4, -3, 4, -4, 4, -5, 9, 4, 25, 9, 1, 25, 10, 0, 25, 11, 1, 25, 12, 1, 25, 17, 0,
			14, 0, 0, 0, 6, 3, -1},
		{0, 0, 11, 1, 25, 12, 1, 2, -2, 14, 3, 365, 90, 2, -3, 14, 2, 415, 90, 2, -4, 20, 2, 390, 100, 10, 0, 370,
			11, 0, 180, 0, 0, 11, 3, 2, -5, 3, -1, 370, 180, 10, -5, 410, 0, -5, 11, 3, 12, 10, 13, 390, 125, 5, 22, 12,
			10, 21, 0, 14, 0, 11, 0, 200, 0, 0, 11, 3, 11, -5, 200, 0, -5, 11, 3, 1, 10, 5, 23, 0, -2, 10, 2, 0, -3, 10,
			2, 0, -4, 10, 2, 1, 15, 0, -2, 11, 2, 0, -3, 11, 2, 0, -4, 11, 2, 7, -4, 8, 4, -2, 4, -3, 0, 0, 11, 3, 0,
			-5, 11, 3, 1, 5, 5, 24, 10, -5, 370, 4, -5, 9, 5, 25, 10, 1, 25, 11, 0, 25, 12, 0, 14, 0, 0, 0, 6, 2, -1},
		{0, 0, 11, 3, 11, 0, 515, 10, 0, 450, 0, 0, 11, 1, 2, -2, 14, -1, 280, 630, 2, -3, 14, -1, 310, 630, 2, -4,
			20, -1, 290, 610, 2, -5, 3, -1, 450, 515, 10, -5, 490, 0, -5, 11, 0, 5, 25, 0, -2, 10, 1, 0, -3, 10, 1, 0,
			-4, 10, 1, 12, 10, 21, -4, 14, -4, 1, 27, 0, -2, 10, 3, 0, -3, 10, 3, 0, -4, 10, 3, 1, 5, 0, 0, 11, 2, 0,
			-5, 11, 2, 0, -2, 11, 3, 0, -3, 11, 3, 0, -4, 11, 3, 12, 10, 13, 470, 565, 5, 26, 0, -2, 10, 0, 0, -3, 10,
			0, 1, 20, 4, -2, 4, -3, 7, -4, 8, 3, -5, 455, 610, 0, -5, 11, 1, 3, 0, 490, 610, 0, 0, 11, 0, 12, 10, 21, 0,
			14, 0, 5, 27, 2, -6, 14, -1, 330, 610, 10, -6, 420, 0, -6, 11, 3, 0, -5, 11, 2, 5, 28, 0, -6, 10, 0, 1, 20,
			4, -6, 10, -5, 455, 4, -5, 9, 6, 25, 11, 1, 25, 12, 1, 14, 0, 0, 0, 6, 0, -1},
		{0, 0, 11, 2, 0, 0, 10, 2, 1, 5, 0, 0, 11, 2, 5, 29, 0, 0, 6, 2, 26},
		{0, 1, 11, 0, 2, -2, 21, 2, 345, 395, 0, -2, 11, 2, 10, 1, 330, 11, 1, 435, 0, 1, 11, 3, 2, -3, 3, -1, 330,
			435, 10, -3, 360, 0, -3, 11, 3, 5, 31, 7, -2, 8, 2, -4, 21, 2, 345, 395, 0, -4, 11, 2, 0, 1, 11, 3, 5, 32,
			0, -4, 10, 0, 1, 30, 4, -4, 10, -3, 330, 4, -3, 25, 13, 1, 14, 1, 0, 1, 6, 3, -1},
		{0, 1, 11, 1, 2, -2, 21, 2, 330, 100, 0, -2, 11, 2, 10, 1, 310, 11, 1, 145, 0, 1, 11, 3, 2, -3, 1, -1, 310,
			145, 10, -3, 350, 0, -3, 11, 3, 7, -2, 8, 2, -2, 2, 2, 330, 100, 0, -2, 11, 2, 0, 1, 11, 3, 5, 33, 11, -2,
			135, 10, -2, 490, 4, -2, 10, -3, 310, 4, -3, 25, 14, 1, 14, 1, 0, 1, 6, 3, -1},
		{0, 1, 11, 1, 2, -2, 21, 2, 780, 125, 0, -2, 11, 2, 10, 1, 750, 11, 1, 160, 0, 1, 11, 3, 2, -3, 3, -1, 750,
			160, 10, -3, 800, 0, -3, 11, 3, 7, -2, 8, 2, -2, 2, 2, 780, 125, 0, -2, 11, 2, 0, 1, 11, 3, 5, 34, 2, -4,
			14, -1, 780, 285, 0, -4, 10, 3, 1, 20, 0, -4, 11, 3, 0, 1, 11, 2, 0, -3, 11, 2, 5, 35, 1, 20, 4, -2, 4, -3,
			4, -4, 16, 108, 9, 7, 25, 15, 1, 25, 16, 1, 25, 17, 1, 25, 18, 0, 25, 19, 0, 14, 1, 20, 645, 240, 0, 1, 6,
			3, 19, -1, -1}, {0, 0, 11, 0, 0, 0, 10, 0, 1, 5, 0, 0, 11, 0, 5, 30, 0, 0, 6, 0, 26},
		{0, 0, 11, 1, 0, 0, 10, 1, 1, 5, 0, 0, 11, 1, 5, 30, 0, 0, 6, 1, 26},
		{0, 0, 11, 0, 0, 0, 10, 0, 1, 5, 0, 0, 11, 0, 5, 30, 0, 0, 6, 0, 26},
		{0, 0, 11, 3, 11, 0, 215, 0, 0, 11, 0, 5, 36, 18, 1, 0, 9, 8, 25, 19, 1, 14, 0, 0, 0, 6, 0, -1},
		{0, 0, 11, 3, 2, -2, 13, -1, 410, 120, 2, -3, 14, 2, 380, 110, 2, -4, 14, 2, 440, 110, 0, -3, 11, 2, 0, -4,
			11, 2, 11, 0, 160, 10, 0, 400, 0, 0, 11, 3, 5, 37, 2, -5, 22, 3, 420, 325, 0, 0, 10, 2, 0, -5, 10, 3, 12,
			10, 21, -5, 14, -5, 1, 20, 0, 0, 11, 2, 0, -5, 11, 3, 12, 10, 13, 410, 120, 5, 38, 12, 10, 21, 0, 14, 0, 4,
			-2, 4, -3, 4, -4, 4, -5, 9, 9, 25, 20, 1, 25, 27, 1, 14, 0, 0, 0, 6, 2, -1},
		{0, 0, 11, 0, 1, 10, 0, 0, 11, 1, 5, 39, 0, 0, 11, 0, 2, -2, 22, 0, 550, 535, 10, -2, 370, 0, -2, 11, 1, 5,
			64, 7, -2, 8, 2, -2, 22, 1, 370, 535, 0, -2, 11, 1, 5, 42, 0, -2, 10, 1, 1, 30, 4, -2, 25, 21, 1, 14, 0, 0,
			0, 6, 0, -1},
		{0, 0, 11, 0, 10, 0, 140, 11, 0, 800, 0, 0, 11, 1, 2, -2, 23, 0, 360, 860, 0, -2, 11, 0, 12, 10, 21, -2, 14,
			-2, 10, -2, 200, 11, -2, 800, 0, -2, 11, 0, 12, 10, 21, 0, 14, 0, 5, 40, 7, -2, 8, 0, 0, 11, 1, 2, -2, 23,
			-1, 200, 800, 0, -2, 11, 0, 5, 43, 2, -3, 22, -1, 360, 860, 10, -3, 200, 11, -3, 825, 0, -3, 11, 0, 5, 44,
			2, -4, 3, 1, 10, 825, 10, -4, 140, 0, -4, 11, 1, 20, 335, 860, 5, 45, 15, 1, 0, 16, 106, 27, 1, 14, 28, -2,
			-3, 8, 4, -3, 0, 0, 11, 2, 0, -4, 11, 3, 5, 46, 11, -4, 800, 4, -4, 25, 22, 1, 14, 0, 0, 0, 6, 0, 19, -1,
			-1},
		{0, 0, 11, 0, 2, -2, 14, 2, 270, 240, 2, -3, 14, 2, 355, 240, 0, -2, 11, 2, 0, -3, 11, 2, 10, 0, 290, 11, 0,
			300, 0, 0, 11, 3, 2, -4, 3, -1, 290, 300, 10, -4, 330, 0, -4, 11, 3, 2, -5, 2, -1, 290, 180, 2, -6, 24, -1,
			330, 180, 0, -5, 10, 2, 0, -6, 10, 2, 1, 20, 0, -5, 11, 2, 0, -6, 11, 2, 5, 49, 0, -2, 10, 3, 0, -3, 10, 3,
			0, -5, 10, 3, 0, -6, 10, 3, 1, 20, 4, -2, 4, -3, 4, -5, 4, -6, 10, -4, 290, 4, -4, 18, 1, 0, 16, 108, 9, 10,
			25, 23, 1, 14, 0, 0, 0, 6, 2, -1},
		{0, 0, 11, 0, 10, 0, 70, 11, 0, 350, 0, 0, 11, 1, 2, -2, 21, 0, 235, 350, 10, -2, 120, 2, -3, 3, 0, 70, 350,
			0, -2, 10, 3, 0, -3, 10, 3, 1, 10, 0, -2, 11, 2, 0, -3, 11, 2, 2, -4, 24, 0, 235, 350, 10, -4, 120, 0, -4,
			11, 0, 1, 5, 5, 50, 7, -4, 8, 2, -4, 24, 0, 120, 350, 0, -4, 11, 0, 5, 57, 2, -5, 14, -1, 235, 350, 10, -5,
			150, 0, -5, 11, 0, 0, 0, 11, 1, 0, -4, 11, 1, 5, 58, 0, -4, 10, 1, 0, -5, 10, 1, 1, 30, 4, -4, 4, -5, 5, 59,
			11, -2, 350, 10, -2, 70, 4, -2, 11, -3, 350, 4, -3, 15, 2, 0, 16, 107, 15, 1, 0, 16, 106, 27, 1, 16, 9, 11,
			25, 24, 1, 25, 29, 1, 14, 0, 0, 0, 6, 1, -1},
		{0, 0, 11, 0, 2, -2, 22, 2, 150, 240, 10, 0, 135, 11, 0, 270, 0, 0, 11, 3, 2, -3, 1, -1, 135, 270, 10, -3,
			170, 0, -3, 11, 3, 5, 51, 0, -2, 10, 3, 1, 20, 4, -2, 10, -3, 135, 4, -3, 9, 12, 17, 7, 25, 25, 1, 14, 0, 0,
			0, 6, 3, -1},
		{0, 0, 11, 1, 2, -2, 22, 2, 945, 205, 10, 0, 925, 11, 0, 325, 0, 0, 11, 3, 2, -3, 1, -1, 925, 325, 10, -3,
			965, 0, -3, 11, 3, 11, -2, 280, 0, -2, 11, 2, 5, 54, 0, -2, 10, 3, 1, 25, 4, -2, 10, -3, 925, 4, -3, 25, 26,
			1, 14, 0, 0, 0, 6, 3, -1}, {0, 0, 11, 0, 0, 0, 10, 0, 1, 5, 0, 0, 11, 0, 5, 41, 0, 0, 6, 0, 26},
		{0, 0, 11, 0, 0, 0, 10, 0, 1, 5, 0, 0, 11, 0, 5, 47, 0, 0, 6, 0, 26},
		{0, 0, 11, 2, 0, 0, 10, 2, 1, 5, 0, 0, 11, 2, 5, 48, 0, 0, 6, 2, 26},
		{0, 0, 11, 2, 2, -2, 25, 3, 680, 485, 11, 0, 335, 10, 0, 625, 0, 0, 11, 1, 11, -2, 350, 0, -2, 11, 0, 2, -3,
			3, -1, 625, 335, 11, -3, 370, 0, -3, 11, 1, 5, 52, 7, -2, 8, 0, 0, 11, 2, 0, -3, 11, 3, 5, 60, 11, -3, 335,
			4, -3, 25, 30, 1, 14, 0, 0, 0, 6, 1, -1},
		{0, 0, 11, 2, 2, -2, 24, 0, 670, 690, 0, -2, 11, 0, 11, 0, 695, 10, 0, 545, 0, 0, 11, 1, 2, -4, 2, -1, 545,
			695, 11, -4, 620, 0, -4, 11, 1, 2, -3, 1, -1, 545, 695, 11, -3, 650, 0, -3, 11, 1, 5, 53, 0, -2, 10, 0, 1,
			10, 0, -2, 11, 0, 5, 61, 10, -2, 560, 11, -2, 620, 0, -2, 10, 3, 0, -4, 10, 3, 1, 20, 4, -2, 4, -4, 11, -3,
			695, 4, -3, 18, 2, 0, 16, 109, 9, 13, 25, 30, 1, 25, 33, 1, 14, 0, 0, 0, 6, 1, -1},
		{0, 0, 11, 2, 2, -2, 12, -1, 1120, 290, 11, 0, 330, 10, 0, 1100, 0, 0, 11, 3, 2, -3, 1, -1, 1100, 330, 10,
			-3, 1140, 0, -3, 11, 3, 5, 55, 2, -4, 7, -1, 1100, 275, 0, -4, 11, 2, 2, -5, 8, -1, 1140, 275, 0, -5, 11, 2,
			5, 56, 4, -5, 5, 63, 19, -1, -1}, {0, 0, 11, 0, 0, 0, 10, 0, 1, 5, 0, 0, 11, 0, 5, 62, 0, 0, 6, 0, 26},
		{0, 0, 11, 2, 0, 0, 10, 2, 1, 5, 0, 0, 11, 2, 5, 30, 0, 0, 6, 2, 26},
		{0, 0, 11, 2, 15, 1, 0, 27, 1, 14, 25, 35, 1, 0, 0, 6, 2, -1}};
	/**
	 * Second opponent named by opcode 28; startBattle adds it to group 1 after the unit that
	 * started the fight, and leaveBattle clears it.
	 */
	private static Unit extraCombatant;

	/**
	 * Indexed by facing - 2 in rewardUnit. A positive entry is an item number given once; a
	 * negative one is gold in hundreds, so -3 gives 300.
	 */
	private static byte[] itemValues = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, -3, -4};

	/**
	 * Gives 0 for a bound of zero or less, so callers may pass an empty count; otherwise it takes
	 * the absolute random int modulo bound.
	 */
	private static int randomBelow(int bound)
	{
		if (bound <= 0)
		{
			return 0;
		}
		return Math.abs(random.nextInt()) % bound;
	}

	/**
	 * Maps seven cell values from layer 0 at x, y to fixed codes; every other value gives 0.
	 */
	public final int cursorFor(int x, int y)//鼠标呈现形式的状态
	{
		int cursor;
		switch (Camera.cellFlags(0, x, y))
		{
			case 1:
				cursor = 280;
				break;
			case 2:
				cursor = 16408;
				break;
			case 3:
				cursor = 152;
				break;
			case 7:
				cursor = 16;
				break;
			case 10:
				cursor = 24;
				break;
			case 11:
				cursor = 4120;
				break;
			case 14:
				cursor = 32792;
				break;
			default:
				cursor = 0;
				break;
		}
		return cursor;
	}

	/**
	 * Gives 1536 only when this unit is type 0 and the other carries flag 0x40000, else 0. The
	 * other must be a Unit, or the cast throws.
	 */
	public final int mask(Entity other)
	{
		int mask = 0;
		Unit unit = (Unit) other;
		switch (type)
		{
			case 0:
				if ((unit.flags & 0x40000) != 0)
				{
					mask = 1536;
				}
				break;
		}
		return mask;
	}

	/**
	 * Under flag 8, 0x80 always wins and stores time in priority. Without a held 0x80, 0x1000 is
	 * taken when it is not held or when time is below priority, and 0x100 only while no 0x1000 is
	 * held. Under 16, the first merge copies 0x4000 and 0x8000; later merges drop either bit when
	 * old and new disagree, so old 0x4010 with new 0 gives 0x10.
	 */
	public final int mergeFlags(int slot, int time, int newFlags, int flag, int oldFlags)
	{
		int merged = oldFlags | flag;
		switch (flag)
		{
			case 8:
				if ((newFlags & 0x1180) != 0)
				{
					if ((newFlags & 0x80) != 0)
					{
						merged |= 0x80;
						priority = time;
					}
					else if ((oldFlags & 0x80) == 0)
					{
						if ((newFlags & 0x1000) != 0)
						{
							if ((oldFlags & 0x1000) == 0 || time < priority)
							{
								merged |= 0x1000;
								priority = time;
							}
						}
						else if ((oldFlags & 0x1000) == 0 && (newFlags & 0x100) != 0)
						{
							merged |= 0x100;
							priority = time;
						}
					}
				}
				break;
			case 16:
				if ((oldFlags & 0x10) == 0)
				{
					if ((newFlags & 0x4000) != 0)
					{
						merged |= 0x4000;
					}
					if ((newFlags & 0x8000) != 0)
					{
						merged |= 0x8000;
					}
				}
				else
				{
					if ((((oldFlags & 0x4000) != 0 ? 1 : 0) ^ ((newFlags & 0x4000) != 0 ? 1 : 0)) != 0)
					{
						merged &= ~0x4000;
					}
					if ((((oldFlags & 0x8000) != 0 ? 1 : 0) ^ ((newFlags & 0x8000) != 0 ? 1 : 0)) != 0)
					{
						merged &= ~0x8000;
					}
				}
				break;
		}
		return merged;
	}

	/**
	 * cmd -1 is a no-op. A word with bit 0x1000 goes to handleSpecial, which returns -1, so the
	 * recursion stops at once. Every short from -4096 to -1 has that bit, so none of them reaches
	 * applyMove's negative cases.
	 */
	public final void executeCommand(int cmd)
	{
		if (cmd == -1)
		{
			return;
		}
		short command = primaryScript[cmd];
		if ((command & 0x1000) != 0)
		{
			executeCommand(handleSpecial(command & ~0x1000));
			return;
		}
		applyMove(command);
	}

	/**
	 * Words -5 to -2 halt or set looping, and other negatives are ignored. Otherwise the low byte
	 * times 5 is the record offset and high bits modify it: 0x800 flips, 0x400 forces setMotion
	 * even when nothing changed, 0x4000 passes 12 instead of 15, and 0x2000 zeroes idleTimer.
	 * Example: 0x0803 reads offset 15 and flips.
	 */
	private void applyMove(int move)
	{
		if (move < 0)
		{
			switch (move)
			{
				case -5:
					halt(true);
					return;
				case -4:
					halt(false);
					return;
				case -3:
					setLoop(true);
					return;
				case -2:
					setLoop(false);
					return;
			}
			return;
		}
		int flagsBits = move & 0xff00;
		int offset = (move & 0xff) * 5;
		Unit self = this;
		int reverse = flagsBits & 0x800;
		int newState = self.scriptData[offset] & 0xff;
		int newFacing= self.scriptData[offset + 1];
		self.nextCommand = self.scriptData[offset + 2];
		self.speed = self.scriptData[offset + 4];
		// With state and facing unchanged and no 0x400, only the flip is applied, through setFlip,
		// and setMotion is not called.
		if (newState == self.state && newFacing == self.facing && (flagsBits & 0x400) == 0)
		{
			if (reverse != 0)
			{
				self.setFlip(!self.flipped, 15);
			}
		}
		else
		{
			if (reverse != 0)
			{
				self.flipped = !self.flipped;
			}
			self.state = newState;
			self.setMotion(newFacing, (flagsBits & 0x4000) == 0 ? 15 : 12);
		}
		if ((flagsBits & 0x2000) != 0)
		{
			self.idleTimer = 0;
		}
	}

	/**
	 * Only special 1 acts: it queues command 0 through pendingAction unless state is 4, and starts
	 * animation 37. It always returns -1.
	 */
	private int handleSpecial(int special)
	{
		switch (special)
		{
			case 1:
				if (state != 4)
				{
					pendingAction = 0;
				}
				startAnim(37, 0, false);
				break;
		}
		return -1;
	}

	/**
	 * Clears the common fields, then sets up by type. Types 0 to 2 get stats, skills and a command
	 * table and finish on command 6. Types 3 to 8 and 14 to 25 get the idle tables. Most other
	 * types only set flags, selectability or visibility. The skill count is zeroed before addSkill
	 * appends.
	 */
	public final void reset()
	{
		speed = 0;
		stuck = 0;
		solid = false;
		collidable = false;
		blocking = false;
		hidden = false;
		pickable = false;
		state = 0;
		idleTimer = 0;
		nextCommand = -1;
		flags = 0;
		partner = null;
		enabled = true;
		kind = 0;
		myTurn = true;
		actionTimer = 0;
		attributes[29] = 0;
		// Stays -1 for every type but 0 to 2, and executeCommand(-1) does nothing.
		int nextIdx = -1;
		switch (type)
		{
			case 0:
				// Enlisting makes this unit player only if slot 0 is free; in a later slot it is
				// hidden instead.
				enlist(0);
				collidable = true;
				blocking = true;
				solid = true;
				pickable = true;
				loadUnitType(0, 2);
				addSkill(20);
				addItem(14, 4);
				addItem(16, 2);
				// gold is assigned, not added, so each type-0 reset restores 100.
				gold = 100;
				if (focusIndex >= 0)
				{
					Entity spot = entityAt(focusIndex);
					placeAt(spot.posX, spot.posY, true);
				}
				// Command 6 here is commandTable[6] = 1, which is record 1 of scriptWalk.
				primaryScript = commandTable;
				scriptData = scriptWalk;
				nextIdx = 6;
				break;
			case 1:
				loadUnitType(1, 3);
				addSkill(20);
				primaryScript = commandTable;
				scriptData = scriptRun;
				nextIdx = 6;
				break;
			case 2:
				loadUnitType(2, 10);
				addSkill(20);
				primaryScript = commandTable;
				scriptData = scriptRun;
				nextIdx = 6;
				break;
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				// Fixes the wander mode from moveX and moveY as they stand at reset.
				updateMoveMode();
				if (type == 5)
				{
					kind = 0;
				}
				else if (type == 4)
				{
					kind = 1;
				}
				else if (type == 6)
				{
					kind = 65;
				}
				else
				{
					kind = 66;
				}
				flags |= 0x40000;
				state = 0;
				primaryScript = scriptIdle;
				scriptData = scriptIdleEnd;
				break;
			case 38:
				// This is the byte rewardUnit sets for a unit with this facing, so an already
				// rewarded unit calls halt(false) on reset.
				if (flagBits[16 + facing - 2] > 0)
				{
					halt(false);
				}
				// falls through
			case 9:
				flags |= 0x40000;
				break;
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
				// The level is fixed for types 20 to 25 and random in a band of three otherwise:
				// type 15 uses row 4 at level 2, 3 or 4, and type 14 falls to row 3 at 1 to 3.
				updateMoveMode();
				myTurn = false;
				if (type == 20)
				{
					loadUnitType(6, 3);
				}
				else if (type == 21)
				{
					loadUnitType(7, 6);
				}
				else if (type == 22)
				{
					loadUnitType(8, 8);
				}
				else if (type == 23)
				{
					loadUnitType(8, 8);
				}
				else if (type == 24)
				{
					loadUnitType(8, 10);
				}
				else if (type == 25)
				{
					loadUnitType(6, 12);
				}
				else if (type == 15)
				{
					loadUnitType(4, randomBelow(3) + 2);
				}
				else if (type == 16)
				{
					loadUnitType(4, randomBelow(3) + 4);
				}
				else if (type == 17)
				{
					loadUnitType(5, randomBelow(3) + 6);
				}
				else if (type == 18)
				{
					loadUnitType(5, randomBelow(3) + 8);
				}
				else if (type == 19)
				{
					loadUnitType(5, randomBelow(3) + 10);
				}
				else
				{
					loadUnitType(3, randomBelow(3) + 1);
				}
				state = 0;
				primaryScript = scriptIdle;
				scriptData = scriptIdleEnd;
				break;
			case 34:
				selectable = false;
				break;
			case 35:
				// facing picks both the script in eventScripts and the flag id checked; when
				// canAct holds and that flag is clear, the script starts in state 1 without
				// waiting for contact.
				if (canAct() && !isFlagSet(facing))
				{
					state = 1;
					inMotion = true;
				}
				scriptData = eventScripts[facing];
				actionTimer = 0;
				selectable = false;
				break;
			case 39:
				break;
			default:
				visible = false;
				break;
		}
		executeCommand(nextIdx);
	}

	/**
	 * A tick has three phases: apply the chained move word, run the type's behavior, then advance
	 * the timers and run pendingAction. pendingAction is reset first, so only a command chosen
	 * during this tick runs.
	 */
	public final void update()
	{
		pendingAction = -1;
		if (cell==-1)
		{
			cell = 0;
		}
		if (nextCommand != -1 && (alive))
		{
			// Non-negative words with bit 0x1000 go to handleSpecial; negative ones pass to
			// applyMove, so -2 to -5 in a record's next field halt the unit or set looping.
			if ((nextCommand & 0x1000) != 0 && nextCommand >= 0)
			{
				executeCommand(handleSpecial(nextCommand & ~0x1000));
			}
			else
			{
				applyMove(nextCommand);
			}
		}
		switch (type)
		{
			case 0:
			case 1:
			case 2:
				Unit self = this;
				switch (state)
				{
					case 0:
						{
							int moved = 0;
							// A pointer press becomes a posted code, sent with 0 and with 4. Over
							// interactTarget it is 0x4004; otherwise the larger axis offset from
							// player picks one of four codes. Example: 30 right and 10 below gives
							// 900 > 100, so 0x4003.
							if (Device.isPressed(63))
							{
								int cursorX = Device.pointerX + Camera.viewX;
								int cursorY = Device.pointerY + Camera.viewY;
								int action;
								int dirCode;
								if (interactTarget != null && Geometry.contains(interactTarget.hitRect, cursorX, cursorY))
								{
									action = 0x4004;
									dirCode = action;
								}
								else
								{
									int dx = cursorX - player.posX;
									int dy = cursorY - player.posY;
									if (dx * dx > dy * dy)
									{
										dirCode = dx >= 0 ? 0x4003 : 0x4002;
									}
									else
									{
										action = dy >= 0 ? 16385 : 16384;
										dirCode = action;
									}
								}
								Device.postKey(0, dirCode);
								Device.postKey(4, dirCode);
							}
							// Only the first pressed code counts. With none pressed, facing & 3
							// moves a facing in 4..7 to the same order in 0..3.
							for (int i = 0; i < moveCodes.length; i++)
							{
								if (Device.isPressed(moveCodes[i]))
								{
									self.setMotion(i + 4, 0x40f);
									moved = 1;
									break;
								}
							}
							if (moved == 0)
							{
								self.setMotion(self.facing & 3, 0x40f);
							}
							interactTarget = null;
							Unit unit = (Unit) headEntity;
							// Only units flagged 0x40000 closer than 50 qualify, and the nearest
							// becomes interactTarget.
							int best = 50;
							for (; unit != null; unit = (Unit) unit.nextEntity)
							{
								int dist;
								if ((unit.flags & 0x40000) != 0 && (dist = Geometry.distance(unit.posX - self.posX, unit.posY - self.posY)) < best)
								{
									best = dist;
									interactTarget = unit;
								}
							}
							// The marker gets motion 1 over most targets and 0 over types 9 and
							// 38, and over type 38 it stays unselectable.
							if (interactTarget != null)
							{
								targetMarker.selectable = true;
								int dir;
								switch (interactTarget.type)
								{
									case 9:
										dir = 0;
										break;
									case 38:
										dir = 0;
										targetMarker.selectable = false;
										break;
									default:
										dir = 1;
										break;
								}
								targetMarker.setMotion(dir, 1024);
								targetMarker.placeAt(interactTarget.posX, interactTarget.posY, false);
							}
							else
							{
								targetMarker.selectable = false;
							}
						}
						break;
					// attack runs on every tick that goal[0] differs from posX. Once the partner
					// reports done, command 0 is queued. The case then falls into the empty cases
					// below.
					case 3:
						if (self.goal[0] - self.posX != 0)
						{
							self.attack();
						}
						if (self.alive && self.partner.isActionDone())
						{
							self.pendingAction = 0;
						}
					case 1:
					default:
						break;
					// Counts actionTimer down and queues command 0 when it reaches 0.
					case 4:
						if (self.alive && --self.actionTimer <= 0)
						{
							self.pendingAction = 0;
						}
						break;
				}
				break;
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
				self = this;
				switch (self.state)
				{
					case 0:
						int bounds = 30;
						// A wanderer that stands still for 30 ticks gets setMotion with the other
						// facing of its pair plus 4: facing 2 gives 3 + 4 = 7. One whose next step
						// leaves bounds, or that is stuck, stops, which zeroes idleTimer.
						if (self.moveMode != MODE_IDLE)
						{
							if (self.moveX == 0 && self.moveY == 0)
							{
								if (++self.idleTimer >= bounds)
								{
									self.setMotion(((self.facing & 1) != 0 ? self.facing - 1 : self.facing + 1) + 4, 15);
								}
							}
							else if (!Geometry.contains(self.bounds, self.posX + self.moveX, self.posY + self.moveY)||self.stuck!=0)
							{
								self.stopMoving();
							}
						}
						// Only units with myTurn false whose bounds overlap player's hitRect
						// within 50 begin an encounter: player is hidden, and the unit turns
						// toward player and is given a velocity along the angle to it.
						if ((!self.myTurn && Geometry.overlaps(self.bounds, player.hitRect) && Geometry.distance(self.posX - player.posX, self.posY - player.posY) < 50))
						{
							self.state = 1;
							player.visible = false;
							Unit p = player;

							self.moveTo(p);
							self.setMotion(self.facing + 4, 15);
							int speedVal;
							// Speed is angleA, or angleB when angleA is 0, made positive; it is
							// 1280 when both are 0.
							if ((speedVal = self.angleA != 0 ? self.angleA : self.angleB) < 0)
							{
								speedVal = -speedVal;
							}
							else if (speedVal == 0)
							{
								speedVal = 1280;
							}
							int angle = Geometry.angleTo(p.posX - self.posX, p.posY - self.posY, true);
							self.setVelocityX(Geometry.cosOf(speedVal, angle));
							self.setVelocityY(Geometry.sinOf(speedVal, angle));
						}
						break;
					case 1:
						// Within 20 of player the unit calls select, which starts the wipe with
						// itself as trigger.
						if (Geometry.distance(self.posX - player.posX, self.posY - player.posY) < 20)
						{
							self.select();
						}
						break;
					case 3:
						if (self.goal[0] - self.posX != 0)
						{
							self.attack();
						}
						if (self.alive && self.partner.isActionDone())
						{
							self.pendingAction = 0;
						}
						break;
					default:
						break;
				}
				break;
			// Touching player's hitRect lets tryAttack choose between a level exit and a jump to
			// the paired slot.
			case 34:
				self = this;
				if (Geometry.touches(hitRect, player.hitRect))
				{
					self.tryAttack();
				}
				break;
			case 35:
				self = this;
				// Waits until player overlaps bounds and the flag numbered by facing is clear,
				// then runs from the current actionTimer.
				if (self.state == 0)
				{
					if (!Geometry.overlaps(self.bounds, player.hitRect) || isFlagSet((self.facing)))
					{
						break;
					}
					self.state = 1;
					self.lastOp = -1;
					inMotion = true;
					self.onActivate();
				}
				// interpret the event script: each opcode is followed by its arguments
				boolean running = true;
				// The loop runs opcodes within one tick until one clears step or running. A
				// cleared step leaves actionTimer on that opcode, so it retries next tick (opcodes
				// 1, 8, 10, 11, 13 and 21 wait this way). Opcodes 5, 9, 16 and 20 advance and then
				// end the tick. iStep covers the opcode and its arguments.
				int iStep = 1;
				while (running)
				{
					boolean step = true;
					switch (self.scriptData[self.actionTimer])
					{
						// Halts this unit and clears inMotion without advancing, so the script
						// stays on this opcode.
						case -1:
							self.halt(false);
							inMotion = false;
							step = false;
							break;
						// Entity a runs command b. Its facing then keeps its upper bits and takes
						// c as the low two, or keeps the old low two when c is negative; c = 3 on
						// facing 8 gives 11.
						case 0:
						{
							Unit other;
							if ((other = (Unit) entityAt(self.scriptData[self.actionTimer + 1])) != null)
							{
								int cur;
								int low = (cur = other.facing) & 3;
								other.executeCommand(self.scriptData[self.actionTimer + 2]);
								if (self.scriptData[self.actionTimer + 3] >= 0)
								{
									other.setMotion((other.facing & ~3) + self.scriptData[self.actionTimer + 3], 15);
								}
								else
								{
									other.setMotion((other.facing & ~3) + low, 15);
								}
							}
							iStep = 4;
							break;
						}
						// Waits until idleTimer reaches a. idleTimer is zeroed only when the
						// previous opcode was not 1, so two waits in a row both count from the
						// first one's start. Since update raises idleTimer once per tick, 1, 30
						// holds about 30 ticks.
						case 1:
							if (self.lastOp != 1)
							{
								self.idleTimer = 0;
							}
							if (self.idleTimer < self.scriptData[self.actionTimer + 1])
							{
								step = false;
							}
							iStep = 2;
							break;
						// Spawns an entity from the last four arguments and stores the first,
						// negative in these scripts, as its tag.
						case 2:
						{
							Unit created;
							(created = (Unit) spawnEntity(self.scriptData[self.actionTimer + 2], self.scriptData[self.actionTimer + 3], self.scriptData[self.actionTimer + 4], self.scriptData[self.actionTimer + 5])).tag = self.scriptData[self.actionTimer + 1];
							iStep = 6;
							break;
						}
						case 3:
						{
							Unit other;
							if ((other = (Unit) entityAt(self.scriptData[self.actionTimer + 1])) != null)
							{
								other.placeAt(self.scriptData[self.actionTimer + 2], self.scriptData[self.actionTimer + 3], true);
							}
							iStep = 4;
							break;
						}
						case 4:
						{
							Unit other;
							if ((other = (Unit) entityAt(self.scriptData[self.actionTimer + 1])) != null)
							{
								other.halt(false);
							}
							iStep = 2;
							break;
						}
						// Opens talk a and ends this tick's run after moving past it.
						case 5:
							GameCanvas.openTalk(self.scriptData[self.actionTimer + 1]);
							running = false;
							iStep = 2;
							break;
						// Writes b into flag byte a as a whole byte, where opcode 25 changes a
						// single bit.
						case 6:
							flagBits[self.scriptData[self.actionTimer + 1]] = (byte) self.scriptData[self.actionTimer + 2];
							iStep = 3;
							break;
						case 7:
						{
							Unit other;
							if ((other = (Unit) entityAt(self.scriptData[self.actionTimer + 1])) != null)
							{
								other.select();
							}
							iStep = 2;
							break;
						}
						// Holds while a battle runs or a wipe is in progress.
						case 8:
							if (GameCanvas.inBattle || GameCanvas.wipePos >= 0)
							{
								step = false;
							}
							iStep = 1;
							break;
						// Sets the quest byte to a with a notice and ends the tick.
						case 9:
							setQuest(self.scriptData[self.actionTimer + 1], true);
							running = false;
							iStep = 2;
							break;
						// Moves entity a along x toward b. Within one step of b it snaps there and
						// the script advances. Otherwise, if it is not yet moving, it runs command
						// 10 and gets setMotion facing + 1 when posX < b, else + 0, and the opcode
						// waits. Example: posX 300 toward 325 with moveX 0 starts facing + 1.
						case 10:
						{
							Unit other;
							if ((other = (Unit) entityAt(self.scriptData[self.actionTimer + 1])) != null)
							{
								if (Math.abs(other.posX - self.scriptData[self.actionTimer + 2]) <= Math.abs(other.moveX))
								{
									other.placeAt(self.scriptData[self.actionTimer + 2], other.posY, true);
								}
								else
								{
									if (other.moveX == 0)
									{
										other.executeCommand(10);
										other.setMotion(other.facing + (other.posX > self.scriptData[self.actionTimer + 2] ? 0 : 1), 15);
									}
									step = false;
								}
							}
							iStep = 3;
							break;
						}
						// Same along y: + 3 when posY is greater than b, + 2 otherwise.
						case 11:
						{
							Unit other;
							if ((other = (Unit) entityAt(self.scriptData[self.actionTimer + 1])) != null)
							{
								if (Math.abs(other.posY - self.scriptData[self.actionTimer + 2]) <= Math.abs(other.moveY))
								{
									other.placeAt(other.posX, self.scriptData[self.actionTimer + 2], true);
								}
								else
								{
									if (other.moveY == 0)
									{
										other.executeCommand(10);
										other.setMotion(other.facing + (other.posY > self.scriptData[self.actionTimer + 2] ? 3 : 2), 15);
									}
									step = false;
								}
							}
							iStep = 3;
							break;
						}
						// Drops the camera focus and sets both scroll values to a.
						case 12:
							Camera.focus = null;
							Camera.scrollA = self.scriptData[self.actionTimer + 1];
							Camera.scrollB = self.scriptData[self.actionTimer + 1];
							iStep = 2;
							break;
						// Centers the camera on (a, b) and holds while Camera.scrollB is positive.
						case 13:
							Camera.centerOn(self.scriptData[self.actionTimer + 1], self.scriptData[self.actionTimer + 2]);
							if (Camera.scrollB > 0){
								step = false;}
							iStep = 3;
							break;
						case 14:
						{
							Unit other;
							Camera.focus = other = (Unit) entityAt(self.scriptData[self.actionTimer + 1]);
							iStep = 2;
							break;
						}
						case 15:
						{
							Unit other;
							if ((other = (Unit) entityAt(self.scriptData[self.actionTimer + 1])) != null)
							{
								other.enlist(self.scriptData[self.actionTimer + 2]);
							}
							iStep = 3;
							break;
						}
						case 16:
							GameCanvas.showMessage(GameCanvas.strings[self.scriptData[self.actionTimer + 1]]);
							running = false;
							iStep = 2;
							break;
						case 17:
						{
							Unit other;
							if ((other = (Unit) entityAt(self.scriptData[self.actionTimer + 1])) != null)
							{
								other.tryAttack();
							}
							iStep = 2;
							break;
						}
						// Removes entity a from group b: removing A from [A, B, C] leaves [B, C,
						// null] and a count of 2, and a unit not in the group changes nothing. For
						// group 0 the new first member becomes player and camera focus.
						case 18:
						{
							Unit other;
							if ((other = (Unit) entityAt(self.scriptData[self.actionTimer + 1])) != null)
							{
								short g = self.scriptData[self.actionTimer + 2];
								Unit removed = other;
								Unit[] members = unitGroups[g];
								// remove the unit from its group and close the gap
								int count = 0;
								int found = 0;
								for (int i = 0; i < members.length && members[i] != null; i++)
								{
									count++;
									if (members[i] == removed)
									{
										found = 1;
										count--;
									}
									if (found != 0)
									{
										members[i] = i < members.length - 1 ? members[i + 1] : null;
									}
								}
								unitCounts[g] = count;
								if (g == 0)
								{
									Camera.focus = player = members[0];
								}
							}
							iStep = 3;
							break;
						}
						case 19:
							Camera.exitTo(self.scriptData[self.actionTimer + 1]);
							iStep = 2;
							break;
						// Moves player to (a, b) only while saveGame records it, then puts it
						// back, shows the saved notice and ends the tick.
						case 20:
						{
							int savedX = player.posX;
							int savedY = player.posY;
							player.placeAt(self.scriptData[self.actionTimer + 1], self.scriptData[self.actionTimer + 2], false);
							saveGame("zy1", 2);
							player.placeAt(savedX, savedY, false);
							GameCanvas.showMessage("自动保存游戏完成");
							running = false;
							iStep = 3;
							break;
						}
						// Centers on entity a and holds while scrollB is positive.
						case 21:
						{
							Unit other;
							if ((other = (Unit) entityAt(self.scriptData[self.actionTimer + 1])) != null)
							{
								Camera.centerOn(other.posX, other.posY);
								if (Camera.scrollB > 0)
								{
									step = false;
								}
							}
							iStep = 2;
							break;
						}
						case 22:
						{
							Unit other;
							if ((other = (Unit) entityAt(self.scriptData[self.actionTimer + 1])) != null)
							{
								other.kind = self.scriptData[self.actionTimer + 2];
							}
							iStep = 3;
							break;
						}
						case 23:
						{
							Unit other;
							if ((other = (Unit) entityAt(self.scriptData[self.actionTimer + 1])) != null)
							{
								other.setBounds(self.scriptData[self.actionTimer + 2], self.scriptData[self.actionTimer + 3], self.scriptData[self.actionTimer + 4], self.scriptData[self.actionTimer + 5]);
							}
							iStep = 6;
							break;
						}
						// a = 0 adds b to gold, floored at 0; otherwise it passes item a and b to
						// addItem.
						case 24:
							if (self.scriptData[self.actionTimer + 1] == 0)
							{
								short amount = self.scriptData[self.actionTimer + 2];
								if ((gold += amount) < 0)
								{
									gold = 0;
								}
							}
							else
							{
								addItem(self.scriptData[self.actionTimer + 1], self.scriptData[self.actionTimer + 2]);
							}
							iStep = 3;
							break;
						// Sets flag bit a when b is non-zero and clears it otherwise. Id 20 gives
						// byte 2, bit 4, mask 16, the same slot isFlagSet reads.
						case 25:
						{
							short id = self.scriptData[self.actionTimer + 1];
							short value = self.scriptData[self.actionTimer + 2];
							short idCopy = id;
							int bit = id & 7;
							// Subtraction binds tighter than the shift, so this is (id - bit) >>
							// 3.
							int byteIdx = idCopy - bit >> 3;
							int mask = 1 << bit;
							if (value == 0)
							{
								flagBits[byteIdx + 0] &= ~mask;
							}
							else
							{
								flagBits[byteIdx + 0] |= mask;
							}
							iStep = 3;
							break;
						}
						// Rewinds to the start and returns to state 0, so the script runs again on
						// the next contact unless its flag is set.
						case 26:
							self.state = 0;
							self.actionTimer = 0;
							inMotion = false;
							step = false;
							break;
						// Reloads entity a's own row at level b, then adds each skill whose unlock
						// level in the row's (level, skill) pairs is b or less. Row 0 holds pair
						// (5, 21), so level 5 or more adds skill 21.
						case 27:
						{
							Unit other;
							if ((other = (Unit) entityAt(self.scriptData[self.actionTimer + 1])) != null)
							{
								other.loadUnitType(other.attributes[28], self.scriptData[self.actionTimer + 2]);
								short value = self.scriptData[self.actionTimer + 2];
								Unit otherAlias = other;
								short kindIdx = other.attributes[28];
								short[] table = unitTypes[kindIdx];
								for (int i = 28; i < table.length && i + 1 < table.length; i += 2)
								{
									if (table[i] <= value)
									{
										otherAlias.addSkill(table[i + 1]);
									}
								}
							}
							iStep = 3;
							break;
						}
						case 28:
						{
							Unit first = (Unit) entityAt(self.scriptData[self.actionTimer + 1]);
							// startBattle enlists this unit into group 1 beside the unit that
							// started the fight; leaveBattle clears it.
							extraCombatant = (Unit) entityAt(self.scriptData[self.actionTimer + 2]);
							if (first != null)
							{
								first.select();
							}
							iStep = 3;
							break;
						}
						default:
							break;
					}
					// Recorded even for an opcode that holds, so a wait that repeats keeps lastOp
					// at 1.
					self.lastOp = self.scriptData[self.actionTimer];
					if (step)
					{
						self.actionTimer += iStep;
					}
					else
					{
						running = false;
					}
				}

				break;
			case 38:
				// rewardUnit calls setMotion(24, 0); a type-38 unit at facing 24 halts once no
				// dialog is open.
				if (facing == 24 && !(GameCanvas.dialogOpen))
				{
					halt(false);
				}
				break;
			case 39:
				if(alive){halt(false);}
				break;
			default:
				break;
		}
		// Raised after the behavior, so a wait compares against the ticks already counted.
		++idleTimer;
		--idleCounter;
		// Runs a command queued this tick by state 3, state 4 or handleSpecial.
		if (pendingAction != -1)
		{
			executeCommand(pendingAction);
		}
	}

	/**
	 * Copies the row's first 28 values, so level, experience and the three item rows come from the
	 * table. It then stores the row number at 28, sets the level to amount capped at 99 and
	 * refills the four blocks. The skill count at 29 is left as it is.
	 */
	private void loadUnitType(int kindIndex, int amount)
	{
		System.arraycopy(unitTypes[kindIndex], 0, attributes, 0, 28);
		attributes[28] = (short) kindIndex;
		attributes[0] = (short) Math.min(amount, 99);
		recalcStats(false, true);
	}

	/**
	 * Fills saveBuffer in the layout described there and stores it as block 2 under name, with
	 * inventory as block 3 and flagBits as block 4. Every attribute but experience is cut to one
	 * byte.
	 */
	public static void saveGame(String name, int slot)
	{
		int count = unitCounts[0];
		saveBuffer[0] = (byte) count;
		saveBuffer[1] = (byte) GameCanvas.stage;
		saveBuffer[2] = (byte) GameCanvas.currentLevel;
		Geometry.putInt(saveBuffer, 3, gold);
		for (int i = 0; i < count; ++i)
		{
			Unit unit = unitGroups[0][i];
			int pos = i * 26 + 7;
			Unit u = unit;
			saveBuffer[pos++] = (byte) u.type;
			Geometry.putInt(saveBuffer, pos, u.posX);
			pos += 4;
			Geometry.putInt(saveBuffer, pos, u.posY);
			pos += 4;
			for (int k = 0; k < 5; ++k)
			{
				if (k == 1)
				{
					Geometry.putInt(saveBuffer, pos, u.attributes[k]);
					pos += 4;
				}
				else
				{
					saveBuffer[pos++] = (byte) u.attributes[k];
				}
			}
			for (int k = 0; k < 8; ++k)
			{
				saveBuffer[pos++] = (byte) u.attributes[k + 29];
			}
		}
		Device.transferData(name, true, 2, saveBuffer, 0, saveBuffer.length);
		Device.transferData(name, true, 3, inventory, 0, inventory.length);
		Device.transferData(name, true, 4, flagBits, 0, flagBits.length);
	}

	/**
	 * Mode 1 reads flagBits and saveBuffer and tells whether saveBuffer got any bytes, without
	 * building units. Other modes rebuild the party from the saveBuffer already in memory, then
	 * read gold and inventory.
	 */
	public static boolean loadGame(String name, int slot, int mode, short[] script)
	{
		if (mode == 1)
		{
			Device.transferData(name, false, 4, flagBits, 0, flagBits.length);
			if (Device.transferData(name, false, 2, saveBuffer, 0, saveBuffer.length) > 0)
			{
				return true;
			}
			return false;
		}
		// A count of 0 is read as 1, so at least one unit is built.
		if (saveBuffer[0] == 0)
		{
			saveBuffer[0] = 1;
		}
		int pos = 7;
		for (int i = 0; i < saveBuffer[0]; ++i)
		{
			Unit unit;
			// With a script, the first unit is spawned from script[1..4] instead of its saved type
			// and place.
			if (script != null && i == 0)
			{
				unit = (Unit) spawnEntity(script[1], script[2], script[3], script[4]);
			}
			else
			{
				unit = (Unit) spawnEntity(saveBuffer[pos], -1, Geometry.getInt(saveBuffer, pos + 1), Geometry.getInt(saveBuffer, pos + 5));
			}
			unit.initialize();
			// At stage 0 with a script, the first unit keeps the values initialize gave it, and
			// the rest of the save, gold and inventory included, is skipped.
			if (script != null && GameCanvas.stage == 0)
			{
				return true;
			}
			// Skips the type byte and both coordinates.
			int p = pos + 9;
			Unit loaded = unit;
			for (int k = 0; k < 5; ++k)
			{
				if (k == 1)
				{
					loaded.attributes[k] = (short) Geometry.getInt(saveBuffer, p);
					p += 4;
				}
				else
				{
					loaded.attributes[k] = (short) (saveBuffer[p++] & 255);
				}
			}
			for (int k = 0; k < 8; ++k)
			{
				loaded.attributes[k + 29] = (short) (saveBuffer[p++] & 255);
			}
			// The save holds no block values, so they are rebuilt from level and equipment and
			// refilled.
			loaded.recalcStats(false, true);
			if (i != 0)
			{
				unit.enlist(0);
			}
			pos += 26;
		}
		gold = Geometry.getInt(saveBuffer, 3);
		Device.transferData(name, false, 3, inventory, 0, inventory.length);
		return true;
	}

	/**
	 * For each block i, adds column i of the itemData rows named by attributes 2 to 4 into the
	 * block's bonus, then recomputes the block through updateStat. Example: attributes[2] = 1
	 * reads itemData 9 to 12 = 0, 0, 2, 0, adding 2 to the block at 18.
	 */
	public final void recalcStats(boolean skipMax, boolean allSlots)
	{
		int index = 8;
		int i = 0;
		for (; i < 4; ++i)
		{
			int total = 0;
			for (int j = 2; j <= 4; ++j)
			{
				int v;
				if ((v = attributes[j]) > 0)
				{
					// Each itemData row is 9 wide, and column i adds to block i. Slots holding 0
					// add nothing.
					total += itemData[v * 9 + i];
				}
			}
			attributes[index + 4] = (short) total;
			updateStat(index, false);
			index += 5;
		}
	}

	/**
	 * Cap = bonus + base + (level * growth >> 3); the value is then set to the cap, or to itself
	 * when skipMax. Row 0's block at 8 with bonus 0 at level 2 gives 0 + 80 + 40 = 120. Nothing
	 * changes while checkKey1 is true.
	 */
	private void updateStat(int index, boolean skipMax)
	{
		Object ignored = null;
		if (GameCanvas.checkKey1())
		{
			return;
		}
		attributes[index + 1] = (short) (attributes[index + 4] + attributes[index + 2] + (attributes[0] * attributes[index + 3] >> 3));
		setStat(index, attributes[index + (skipMax ? 0 : 1)]);
	}

	/**
	 * For a block (index 8 and up), the value is capped by the next slot, the block's cap; values
	 * below 0 become 0. leaveBattle's 0xffffff therefore ends at the cap.
	 */
	public final int setStat(int index, int value)
	{
		if (index >= 8 && value > attributes[index + 1])
		{
			value = attributes[index + 1];
		}
		else if (value < 0)
		{
			value = 0;
		}
		attributes[index] = (short) value;
		return value;
	}

	/**
	 * Goes through setStat, so the same clamps apply, and returns the stored value.
	 */
	public final int addStat(int index, int delta)
	{
		return setStat(index, attributes[index] + delta);
	}

	/**
	 * Returns the raw attribute, or 0 while checkKey0 is true.
	 */
	public final int getStat(int index)
	{
		Object ignored = null;
		if (GameCanvas.checkKey0()){
			return 0;}
		return attributes[index];
	}

	/**
	 * Turns the row number stored at index into its itemData offset; row 3 gives 27.
	 */
	public final int equippedItem(int index)
	{
		return attributes[index] * 9;
	}

	/**
	 * Returns -1 at the cap, the new level after a level-up, or 0. A call gains at most one level:
	 * the excess over the threshold is carried but not checked again. Reaching the cap zeroes
	 * experience, and the four blocks are recomputed and refilled.
	 */
	public final int addExperience(int amount)
	{
		Object ignored = null;
		if (GameCanvas.checkKey0())
		{
			return 0;
		}
		int level;
		int result;
		if ((level = attributes[0]) == expTable.length - 1){
			result = -1;}
		else
		{
			int exp;
			if ((exp = amount + attributes[1]) >= expTable[level])
			{
				exp -= expTable[level];
				++level;
				if (level == expTable.length - 1){
					exp=0;}
				attributes[0] = (short) level;
				int unusedFlag = 0;
				Unit self = this;
				int i = 8;
				for (; i < 28; i += 5)
				{
					self.updateStat(i, false);
				}
				result = level;
			}
			else{
				result = 0;}
			attributes[1] = (short) exp;
		}
		return result;
	}

	/**
	 * Writes at slot 30 + count, with the count at 29; slots 30 to 36 hold seven skills.
	 */
	public final void addSkill(int skill)
	{
		attributes[30 + attributes[29]] = (short) skill;
		attributes[29]++;
	}

	/**
	 * Clamps to 0..99, stores the count as a byte and returns it: 98 + 5 gives 99, and 2 - 5 gives
	 * 0.
	 */
	public static int addItem(int item, int delta)
	{
		int count = delta + inventory[item];
		int index = item;
		if (count <= 0)
		{
			count = 0;
		}
		else if (count > 99)
		{
			count = 99;
		}
		inventory[index] = (byte) count;
		return count;
	}

	/**
	 * Puts this unit in the first empty slot of group, or does nothing when all three are full. In
	 * group 0 the slot-0 member becomes player and camera focus, and any other joiner is hidden
	 * and made unselectable.
	 */
	private void enlist(int group)
	{
		Unit[] groupArr = unitGroups[group];
		int i;
		for (i = 0; i < groupArr.length; ++i)
		{
			if (groupArr[i] == null)
			{
				groupArr[i] = this;
				unitCounts[group] = i + 1;
				break;
			}
		}
		if (i == groupArr.length)
		{
			return;
		}
		onActivate();
		if (group == 0)
		{
			Camera.focus = player = groupArr[0];
			if (this != player)
			{
				selectable = false;
				visible = false;
			}
			onSelect();
		}
	}

	/**
	 * Halts and removes members from slot 0 up to the first empty slot, then zeroes the count.
	 */
	private static void clearUnits(int group)
	{
		Unit[] groupArr = unitGroups[group];
		for (int i = 0; i < groupArr.length && groupArr[i] != null; i++)
		{
			groupArr[i].halt(false);
			groupArr[i] = null;
		}
		unitCounts[group] = 0;
	}

	public final int getKind()
	{
		return kind;
	}

	private void select()
	{
		trigger = this;
		GameCanvas.startWipe();
		GameCanvas.playSound(1, -1);
	}

	/**
	 * Starts a fight when this unit stands inside the bounds of a type-34 entity whose goal[0] -
	 * posX is 2 and whose paired slot exists; otherwise it shows player again and halts itself.
	 * Group 1 gets this unit, extraCombatant and, except for types 20 to 25, 0 or 1 spawned
	 * copies, plus one more when the party has two or more members. enlist drops joiners past
	 * three.
	 */
	public final void startBattle()
	{
		Unit self = this;
		Entity entity = Entity.headEntity;
		Unit found;
		while (true)
		{
			if (entity == null)
			{
				found = null;
				break;
			}
			if (entity.type == 34 && entity.goal[0] - entity.posX == 2 && Geometry.contains(entity.bounds, self.posX, self.posY))
			{
				found = (Unit) entity;
				break;
			}
			entity = entity.nextEntity;
		}
		if (found != null)
		{
			homeX = player.posX;
			homeY = player.posY;
			pendingUnit = found;
			Unit sel;
			if ((sel = selectUnit(found.siblingSlot())) != null)
			{
				Camera.centerOn(sel.posX, sel.posY);
				Camera.lockView(true);
				clearUnits(1);
				self.enlist(1);
				if (extraCombatant != null)
				{
					extraCombatant.enlist(1);
				}
				int i = 0, n= 0;
				if (self.type == 20 || self.type == 21 || self.type == 22 || self.type == 23 || self.type == 24 || self.type == 25)
				{
					i = 0;
				}else
				{
					i = randomBelow(2);
					if (unitCounts[0] > 1)
					{
						i++;
					}
					for (n = 0; n < i; n++)
					{
						((Unit) spawnEntity(self.type, -1, 0, 0)).enlist(1);
					}
				}

				// Rows are spaced by a quarter of the screen split into count + 1 gaps and begin a
				// quarter up from the bottom. Height 320 with three members gives step 20 and rows
				// at 260, 280 and 300.
				int step1 = Device.height / (4 * (unitCounts[0] + 1));
				int step2 = Device.height / (4 * (unitCounts[1] + 1));
				int y1 = Device.height - Device.height / 4 + step1;
				int y2 = Device.height - Device.height / 4 + step2;
				// Group 1 starts at width/6 + 20 from the left and group 0 the same distance from
				// the right, each later row 20 nearer its edge.
				int x = Device.width / 6 + 20;
				for (i = 0; i < UNIT_SLOTS; ++i)
				{
					// placeUnit skips empty slots, so groups smaller than three are handled. Each
					// entity turns toward the other group's first member.
					placeUnit(unitGroups[1][i], unitGroups[0][0], Camera.viewX + x, Camera.viewY + y2);
					placeUnit(unitGroups[0][i], unitGroups[1][0], Camera.viewX + Device.width - x, Camera.viewY + y1);
					x -= 20;
					y1 += step1;
					y2 += step2;
				}
				GameCanvas.setBattleMode(true, 0);
				return;
			}
		}
		player.visible = true;
		halt(false);
	}

	/**
	 * Lowers actionTimer by one. It reports done only once the timer is used up and the unit is in
	 * state 2 or its value at 8 is 0 or less. Command 4's chain ends in state 2 in both tables, so
	 * a living target reports done after that chain and its timer have both run out.
	 */
	public final boolean isActionDone()
	{
		if (--actionTimer <= 0){
			if(myTurn ? state != 2 : state != 2)
			{
				int i=8;
				Unit self=this;
				if( attributes[i] > 0)
					return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Applies one hit from this unit, to partner or to a whole group. selectedItem is an itemData
	 * offset; the item's animation (offsets 2 and 3) plays on each target when offset 2 is
	 * positive and offset 3 is not negative. targetsEnemies picks group 1 over group 0.
	 */
	private void attack()
	{
		actionTimer = 0;
		int useSpecial = (GameCanvas.selectedItem > 0 && itemData[GameCanvas.selectedItem + 2] > 0 && itemData[GameCanvas.selectedItem + 3] >= 0)?1:0;
		// A -2 at itemData[cursor + 6] hits every living member of one group instead of the
		// partner alone.
		if (itemData[GameCanvas.selectedItem + 6] == -2)
		{
			int group = GameCanvas.targetsEnemies?1:0;
			for (int i = 0; i < unitCounts[group]; ++i)
			{
				Unit member = unitGroups[group][i];
				Unit memberRef = member;
				int hpIdx=8;
				if (member.attributes[hpIdx] > 0)
				{
					memberRef.actionTimer = 25;
					memberRef.hpDelta = calcDamage(this, memberRef);
					memberRef.lastOp = 0;
					Unit target3;
					int code;
					// calcDamage returns a negative amount, so adding it lowers the value at 8.
					// Reaching 0 runs command 5; otherwise command 4 runs, or 9 when defending.
					if (memberRef.addStat(8, memberRef.hpDelta) <= 0)
					{
						target3 = memberRef;
						code = 5;
					}
					else
					{
						target3 = memberRef;
						code = memberRef.defending ? 9 : 4;
					}
					target3.executeCommand(code);
					partner = memberRef;
					if (useSpecial != 0)
					{
						memberRef.startAnim(itemData[GameCanvas.selectedItem + 2], itemData[GameCanvas.selectedItem + 3], false);
					}
				}
			}
		}
		else
		{
			partner.actionTimer = 25;
			partner.hpDelta = calcDamage(this, partner);
			partner.lastOp = 0;
			Unit target3;
			int code;
			if (partner.addStat(8, partner.hpDelta) <= 0)
			{
				target3 = partner;
				code = 5;
			}
			else
			{
				target3 = partner;
				code = partner.defending ? 9 : 4;
			}
			target3.executeCommand(code);
			if (useSpecial != 0)
			{
				partner.startAnim(itemData[GameCanvas.selectedItem + 2], itemData[GameCanvas.selectedItem + 3], false);
			}
		}
	}

	/**
	 * Damage = level * v / target level + v * v / target's value at 23, where v is the attacker's
	 * value at 18; it is halved when the attacker's myTurn is false. Level 2 with v 22 against
	 * level 2 with 18 gives 22 + 26 = 48. The spread of 12 shifts that by randomBelow(12) - 6, to
	 * 42..53, and it is halved again if the target defends.
	 */
	private static int calcDamage(Unit attacker, Unit defender)
	{
		int zero=0;
		Unit atkRef = attacker;
		short atk=attacker.attributes[zero];
		int powIdx=18;
		int part1 = atk * attacker.attributes[powIdx];
		int levelIdx=0;
		int quotient = part1 / defender.attributes[levelIdx];
		int powIdx2=18;
		short def = attacker.attributes[powIdx2];
		int powIdx3=18;
		int part2 = def * attacker.attributes[powIdx3];
		int defIdx=23;
		int damage = quotient + part2 / defender.attributes[defIdx];
		if (!attacker.myTurn)
		{
			damage >>= 1;
		}
		if (damage <= 0)
		{
			damage = 1;
		}
		else
		{
			int spread;
			if ((spread = damage >> 2) > 0)
			{
				damage += randomBelow(spread) - (spread >> 1);
			}
			if (defender.defending){
				damage >>= 1;}
		}
		// Always at least 1 point, negated for addStat, then offset by the attacker's own
		// hpDelta.
		return -(damage <= 0 ? 1 : damage) + attacker.hpDelta;
	}

	/**
	 * Leaves moveMode unchanged while checkKey0 is true.
	 */
	private void updateMoveMode()
	{
		Object ignored = null;
		if (GameCanvas.checkKey0())
		{
			return;
		}
		if (moveX != 0)
		{
			moveMode = MODE_STEP;
			return;
		}
		if (moveY != 0)
		{
			moveMode = MODE_WALK;
			return;
		}
		moveMode = MODE_IDLE;
	}


	/**
	 * Only a moving unit changes: setMotion gets facing - 4 (7 gives 3), and idleTimer restarts.
	 */
	private void stopMoving()
	{
		if (moveX != 0 || moveY != 0)
		{
			setMotion(facing-4 , 15);
			idleTimer = 0;
		}
	}

	/**
	 * Stops, then aims within the current group of four facings: + 2 or + 3 when the horizontal
	 * offset is under 10 (target at larger or smaller y), else + 1 toward larger x and + 0
	 * otherwise. A standing unit at facing 2 with dx 30 gets 0 + 1 = 1.
	 */
	private void moveTo(Unit target)
	{
		stopMoving();
		int oldFacing = facing;
		Unit tgt = target;
		Unit self = this;
		int facingCopy = oldFacing;
		int baseFacing = oldFacing & ~3;
		int dx = tgt.posX - self.posX;
		int dy = tgt.posY - self.posY;
		int dir;
		if (dx < 10 && dx > -10)
		{
			dir = baseFacing + (dy > 0 ? 2 : 3);
		}
		else
		{
			dir = baseFacing + (dx > 0 ? 1 : 0);
		}
		setMotion(dir, 15);
	}

	/**
	 * Turns both units toward each other.
	 */
	public final void faceTo(Unit target)
	{
		moveTo(target);
		target.moveTo(this);
	}

	/**
	 * A goal[0] - posX of 0 acts at once, 1 acts only while key 32772 is held, and any other value
	 * does nothing. A goal[1] - posY from 1 to levelCount exits to level dy - 1 and keeps the
	 * paired slot for resumeBattle; otherwise player jumps to the paired slot now.
	 */
	private void tryAttack()
	{
		Object ignored = null;
		if (GameCanvas.checkKey1())
		{
			return;
		}
		int delta;
		switch (delta = goal[0] - posX)
		{
			case 0:
				break;
			case 1:
				if (Device.isHeld(32772))
				{
					break;
				}
				else
				{
					return;
				}
			default:
				return;
		}
		int dy = goal[1] - posY;
		int sibling = siblingSlot();
		if (dy > 0 && dy <= GameCanvas.levelCount)
		{
			Camera.exitTo(dy - 1);
			pendingSlot = sibling;
			return;
		}
		selectUnit(sibling);
	}

	/**
	 * Finds the type-34 entity with this slot and moves player onto it. The camera area comes from
	 * that entity when its goal[2] - posX is positive, else from the slot-0 entity. Returns the
	 * entity, or null.
	 */
	private static Unit selectUnit(int slot)
	{
		Unit found;
		if ((found = (Unit) findEntity(34, slot)) != null)
		{
			player.placeAt(found.posX, found.posY, true);
			if (found.goal[2] - found.posX > 0)
			{
				focusOn(found);
			}
			else
			{
				focusOn(null);
			}
		}
		else
		{
			focusOn(null);
		}
		return found;
	}

	/**
	 * Pairs facings 0 with 1, 2 with 3 and so on; 4 gives 5 and 5 gives 4.
	 */
	private int siblingSlot()
	{
		if ((facing & 1) == 0)
		{
			return facing + 1;
		}
		return facing - 1;
	}

	/**
	 * With a pending slot, each party member is initialized and placed at that slot. Without one,
	 * the party comes from loadGame, using stages[stage] as the script unless nextCommand is -2,
	 * in which case it is saved again at once. Both paths spawn a new target marker.
	 */
	public static void resumeBattle()
	{
		if (pendingSlot >= 0)
		{
			for (int i = 0; i < unitCounts[0]; ++i)
			{
				unitGroups[0][i].initialize();
			}
			selectUnit(pendingSlot);
			pendingSlot = -1;
		}
		else
		{
			focusOn(null);
			if (GameCanvas.nextCommand == -2)
			{
			loadGame("zy1", 2, 2, null);}
			else
			{
				loadGame("zy1", 2, 2, GameCanvas.stages[GameCanvas.stage]);
				saveGame("zy1", 2);
			}
		}
		(targetMarker = (Unit) spawnEntity(27, -1, 0, 0)).onActivate();
		targetMarker.selectable = false;
	}

	public static void resetSelection()
	{
		interactTarget = null;
		// An event cut short (its battle lost) leaves with the level it ran in.
		inMotion = false;
		// Without a pending slot the party and inventory are wiped; group 1 is cleared either way.
		if (pendingSlot == -1)
		{
			player = null;
			clearUnits(0);
			for (int i = 0; i < inventory.length; ++i)
			{
				inventory[i] = 0;
			}
		}
		clearUnits(1);
	}

	/**
	 * null means the type-34 entity of slot 0. Its bounds go through Geometry.applyFlags and
	 * become the camera area; with no entity the camera is cleared.
	 */
	private static void focusOn(Entity li)
	{
		if (li == null)
		{
			li = findEntity(34, 0);
		}
		if (li != null)
		{
			Geometry.applyFlags(li.bounds, 15, true);
			Camera.setRect(li.bounds[0], li.bounds[1], li.bounds[2], li.bounds[3], 0);
		}
		else
		{
			Camera.clear();
		}
	}

	/**
	 * Empty slots are skipped. The unit is shown, made selectable and not defending, and runs
	 * command 0, which in both command tables lands in state 2.
	 */
	private static void placeUnit(Unit unit, Unit anchor, int x, int y)
	{
		if (unit == null)
		{
			return;
		}
		unit.placeAt(x, y, true);
		if (anchor != null)
		{
			unit.moveTo(anchor);
		}
		unit.visible = true;
		unit.selectable = true;
		unit.defending = false;
		unit.executeCommand(0);
	}

	/**
	 * Clears group 1, hides party members after the first, refills blocks 8 and 13 to their caps
	 * and runs command 6 (state 0 in the party tables). selectUnit sets the camera area from
	 * pendingUnit's slot before player goes back to its saved spot.
	 */
	public static void leaveBattle(boolean skipRest)
	{
		GameCanvas.setBattleMode(false, 0);
		extraCombatant = null;
		clearUnits(1);
		for (int i = 0; i < unitCounts[0]; ++i)
		{
			Unit unit = unitGroups[0][i];
			if (i > 0)
			{
				unit.visible = false;
				unit.selectable = false;
			}
			unit.setStat(8, 0xffffff);
			unit.setStat(13, 0xffffff);
			unit.executeCommand(6);
		}
		selectUnit(pendingUnit.facing);
		player.placeAt(homeX, homeY, true);
		Camera.lockView(false);
		Camera.centerOn(homeX, homeY);
		GameCanvas.stopSound();
	}

	/**
	 * True when no member has a value at 8 above 0, including an empty group.
	 */
	public static boolean isDefeated(int group)
	{
		Unit[] groupArr = unitGroups[group];
		for (int i = 0; i < unitCounts[group] && groupArr[i] != null; i++)
		{
			Unit member = groupArr[i];
			int hpIdx = 8;
			Unit memberRef = member;
			if (member.attributes[hpIdx] > 0)
			{
				return false;
			}
		}
		return true;
	}

	public static Unit getUnit(int group, int index)
	{
		return unitGroups[group][index];
	}

	/**
	 * Steps from start by delta through Geometry.wrap over the group count; delta 0 returns start.
	 * With wrap it returns after one step. Otherwise it keeps stepping until a member's value at 8
	 * is above 0, so the group must have one alive.
	 */
	public static int nextAlive(int group, int start, int delta, boolean wrap)
	{
		if (delta == 0)
		{
			return start;
		}
		Unit unit;
		int hpIdx;
		do
		{
			int next;
			start = Geometry.wrap(next = start + delta, unitCounts[group]);
			if (wrap)
			{
				return start;
			}
			unit = unitGroups[group][start];
			hpIdx = 8;
			Unit unitRef = unit;
		}
		while (unit.attributes[hpIdx] <= 0);
		return start;
	}

	/**
	 * Draws from group 0: it starts one before a random slot and steps forward to the next living
	 * member.
	 */
	public static Unit randomUnit(int group, boolean wrap)
	{
		return unitGroups[0][nextAlive(0, randomBelow(unitCounts[0]) - 1, 1, false)];
	}

	/**
	 * Index of the first living member, or 0 when none is alive.
	 */
	public static int firstAlive(int group, boolean wrap)
	{
		Unit[] groupArr = unitGroups[group];
		for (int i = 0; i < unitCounts[group] && groupArr[i] != null; i++)
		{
			Unit member = groupArr[i];
			int hpIdx = 8;
			Unit memberRef = member;
			if (member.attributes[hpIdx] > 0)
			{
				return i;
			}
		}
		return 0;
	}

	/**
	 * First member that is alive and on screen, or -1.
	 */
	public static int firstMovableIndex(int group, boolean wrap)
	{
		Unit[] groupArr = unitGroups[group];
		for (int i = 0; i < unitCounts[group] && groupArr[i] != null; i++)
		{
			Unit member = groupArr[i];
			int hpIdx = 8;
			Unit memberRef = member;
			if (member.attributes[hpIdx] > 0 && groupArr[i].isOnScreen())
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Clears defending on each party member.
	 */
	public static void startTurn(int group)
	{
		int i;
		for (i = 0; i < unitCounts[0]; ++i){
			unitGroups[0][i].defending = false;}
	}

	/**
	 * Clears the last hit and last opcode on each member of group.
	 */
	public static void refreshParty(int group)
	{
		int i;
		for (i = 0; i < unitCounts[group]; ++i)
		{
			unitGroups[group][i].hpDelta = 0;
			unitGroups[group][i].lastOp = 0;
		}
	}

	/**
	 * Shifts each party member 0x800 along grid x; grid y is unchanged.
	 */
	public static void playPartyAnimation(int group, int unused, int delta)
	{
		int  i;
		for (i = 0; i <  unitCounts[0]; ++i)
		{
			Entity member = unitGroups[0][i];
			int zero=0;
			int offsetY=0;
			int offsetX=0x800;
			Entity memberRef=member;
			member.setGridPos(memberRef.gridX + offsetX, memberRef.gridY + offsetY, false);
		}
	}

	/**
	 * Living party members run command 7, which in commandTable gives word 10 and state 5.
	 */
	public static void setPartyAction(int group, int unused)
	{
		int  i;
		for (i = 0; i <  unitCounts[0]; ++i){
			Unit member = unitGroups[0][i];
			int hpIdx = 8;
			Unit memberRef = member;
			if (member.attributes[hpIdx] > 0)
			{
				unitGroups[0][i].executeCommand(7);
			}
		}
	}

	/**
	 * Adds each opponent's enemyRewards totals times its level and rolls its drops; attributes[1]
	 * picks the row, and a negative value skips the member. The roll is randomBelow(32) + 32 *
	 * (level - 1), and triples are checked from the last: a roll in [min, max] drops the item, and
	 * a roll in a higher 32-band retries 32 lower. At level 2 a roll of 40 retries (24, 15, 25) as
	 * 8, then drops item 14 from (0, 14, 15).
	 */
	public static void collectRewards()
	{
		rewardCount = 0;
		rewards[0] = 0;
		rewards[1] = 0;
		Unit[] groupArr = unitGroups[1];
		for (int i = 0; i < unitCounts[1]; ++i)
		{
			Unit member = groupArr[i];
			int kindIdx = 1;
			Unit memberRef = member;
			short kindValue = member.attributes[kindIdx];
			Unit member2 = groupArr[i];
			int levelIdx = 0;
			Unit memberRef2 = member2;
			short count = member2.attributes[levelIdx];
			if (kindValue >= 0)
			{
				short[] entry = enemyRewards[kindValue];
				rewards[0] += entry[0] * count;
				rewards[1] += entry[1] * count;
				int roll = randomBelow(32) + (count - 1 << 5);
				for (int idx = entry.length - 3; idx > 1; idx -= 3)
				{
					if (entry[idx] <= roll && roll <= entry[idx + 2])
					{
						// end is the first free pair slot; a matching item raises its count, and k
						// = -1 marks it as found.
						int end = (rewardCount << 1) + 2;
						int k;
						for (k = 2; k < end; k += 2)
						{
							if (rewards[k] == entry[idx + 1])
							{
								rewards[k + 1]++;
								k = -1;
								break;
							}
						}
						if (k > 0)
						{
							rewards[end] = entry[idx + 1];
							rewards[end + 1] = 1;
							// rewards holds the two totals, then at most three (item, count)
							// pairs in slots 2..7, so collection stops at the third distinct item.
							if (++rewardCount >= 3){
								return;}
						}
					}
					else if ((roll & ~31) > (entry[idx + 2] & ~31))
					{
						roll -= 32;
						idx += 3;
					}
				}
			}
		}
	}

	/**
	 * Skill unlocked at exactly this level in the row's (level, skill) pairs, or -1; a row without
	 * pairs always gives -1.
	 */
	public final int skillForLevel(int level)
	{
		short kindIdx = attributes[28];
		short[] table = unitTypes[kindIdx];
		for (int i = 28; i < table.length; i += 2)
		{
			if (table[i] == level)
			{
				return table[i + 1];
			}
		}
		return -1;
	}

	public static void setQuest(int value, boolean notify)
	{
		// Byte 63 is the current quest, read back as a signed byte.
		flagBits[63] = (byte) value;
		if (notify)
		{
			GameCanvas.showTaskUpdate(value);
		}
	}

	public static int currentQuest()
	{
		return flagBits[63];
	}

	/**
	 * Marks the reward for this facing as given in flag byte 16 + facing - 2, which reset of type
	 * 38 checks, then pays itemValues[facing - 2]. A negative entry adds gold in hundreds; any
	 * other gives one item, named from its itemData offset. It then calls setMotion(24, 0), which
	 * update watches for type 38.
	 */
	public static void rewardUnit(Unit unit)
	{
		int index = unit.facing - 2;
		flagBits[index + 0x10] = 1;
		byte value;
		if ((value = itemValues[index]) < 0)
		{
			int gainGold = -value * 100;
			gold += gainGold;
			GameCanvas.showMessage(new StringBuffer().append("获得:").append(gainGold).append("两").toString());
		}
		else
		{
			addItem(value, 1);
			GameCanvas.showMessage(new StringBuffer().append("获得:").append(GameCanvas.getItemName(value * 9)).toString());
		}
		unit.setMotion(24, 0);
	}

	/**
	 * Zeroes all 64 bytes, the quest byte 63 included.
	 */
	public static void clearFlags()
	{
		for (int i = 0; i < 64; ++i)
		{
			flagBits[i] = 0;
		}
	}
	private static boolean isFlagSet(int index)
	{
		int bit=index&7;
		// Flag ids are bit-addressed, so id 20 reads byte 2, bit 4. Ids 128 and up land in bytes
		// 16 and up, which rewardUnit and opcode 6 also write as whole bytes. Ids 504 to 511 share
		// byte 63 with setQuest.
		return (flagBits[((index-bit)>>3) + 0] & (1<<bit)) != 0;
	}
}
