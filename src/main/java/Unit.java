/*
 * Defines the game's unit actors and the static state that the whole party, battle and save code
 * shares. Each Unit keeps 37 stat shorts and a script/program pair: runStep looks up a command in
 * script, and applyCommand turns it into a five-short record in program that sets state,
 * animation, pace and the command to queue for the next tick. tick runs once per frame and
 * branches on type: zones call interact, type 2 units step through their eventScripts row as
 * bytecode, enemies wander and approach the player, and party units read input and pick the
 * nearest targetable unit. Static methods lay out and end battles, apply damage and experience,
 * roll loot, and copy the party through saveBuffer to record stores. startLevel must run before a
 * party unit ticks in state 0, because that branch uses the cursorUnit it creates.
 */
import java.util.Random;

public final class Unit extends Actor {
    /**
     * Experience needed per level, indexed by the current level in stats[0]. The array has 16
     * entries, so level 15 is the cap and advanceExp returns -1 there.
     */
    public static final short[] expThresholds = {0, 10, 28, 47, 67, 88, 110, 133, 157, 182, 208, 235, 263, 292, 322, 353};
    /**
     * Flat table read in rows of nine shorts: a row starts at id * 9. recalcStats adds offsets
     * 0..3 of each equipped id to the four stat groups, prepareAction reads offset 0, and
     * advanceTeam reads offsets 2, 3 and 6 of the row chosen in MainCanvas.actionTimer. Its length
     * also sizes inventory.
     */
    public static final short[] itemTable = {0, 0, 0, 0, -1, -1, 1, 0, -1, 0, 0, 2, 0, 34, 35, 1, 320, 2, 0, 0, 4, 0, 36, 37,
            1, 750, 2, 0, 0, 6, 0, 38, 39, 1, 1050, 2, 0, 0, 8, 0, 40, 41, 1, 4200, 2, 0, 0, 10, 5, 42, 43, 1, 12000, 2,
            0, 0, 2, 0, 44, 45, 1, 280, 8, 0, 0, 4, 0, 46, 47, 1, 600, 8, 0, 0, 6, 0, 48, 49, 1, 950, 8, 0, 0, 8, 0, 50,
            51, 1, 2800, 8, 0, 0, 2, 0, 44, 45, 1, 280, 8, 0, 0, 4, 0, 52, 53, 1, 300, 13, 0, 0, 4, 0, 52, 53, 1, 300,
            13, 0, 0, 4, 0, 52, 53, 1, 300, 13, 0, 0, 4, 0, 52, 53, 1, 300, 13, 0, 0, 4, 0, 52, 53, 1, 300, 13, 0, 0, 0,
            2, 54, 55, 2, 80, 15, 0, 0, 0, 4, 56, 57, 2, 400, 15, 0, 0, 0, 6, 58, 59, 2, 1000, 15, 0, 0, 0, 8, 60, 61,
            2, 3000, 15, 0, 0, 5, 10, 62, 63, 2, 10000, 15, 0, 0, 0, 2, 64, 65, 2, 120, 21, 0, 0, 0, 4, 66, 67, 2, 600,
            21, 0, 0, 0, 6, 68, 69, 2, 1200, 21, 0, 0, 0, 8, 70, 71, 2, 3200, 21, 0, 0, 0, 2, 64, 65, 2, 120, 21, 0, 0,
            0, 2, 72, 73, 2, 80, 26, 0, 0, 0, 4, 74, 75, 2, 380, 26, 0, 0, 0, 6, 76, 77, 2, 800, 26, 0, 0, 0, 2, 72, 73,
            2, 80, 26, 0, 0, 0, 2, 72, 73, 2, 80, 26, 100, 0, 0, 0, 78, 79, 0, 80, 30, 200, 0, 0, 0, 80, 81, 0, 200, 30,
            400, 0, 0, 0, 82, 83, 0, 5000, 30, 0, 100, 0, 0, 84, 85, 0, 100, 34, 0, 200, 0, 0, 86, 87, 0, 300, 34, 0,
            400, 0, 0, 88, 89, 0, 700, 34, 100, 100, 0, 0, 90, 91, 0, 200, 38, 200, 200, 0, 0, 92, 93, 0, 400, 38, 400,
            400, 0, 0, 94, 95, 0, 900, 38, 2000, 0, 0, 0, 96, 97, 0, 600, 42, 0, 2000, 0, 0, 98, 99, 0, 800, 42, 2000,
            1000, 0, 0, 100, 101, 0, 1000, 42, -30, 0, 41, 0, 102, 103, -1, 20, 2, -40, 0, 41, 1, 104, 105, -2, 30, 2,
            -70, 0, 41, 2, 106, 107, -2, 50, 2, -50, 0, 42, 0, 108, 109, -1, 25, 8, -80, 0, 42, 1, 110, 111, -2, 30, 8,
            -140, 0, 42, 2, 112, 113, -2, 50, 8, -30, 0, 0, 0, 114, 115, -1, 30, 13, -60, 0, 0, 0, 116, 117, -2, 60, 13,
            80, 0, 43, 0, 118, 119, -1, 15, 2, 150, 0, 43, 0, 120, 121, -1, 25, 2, 80, 0, 43, 0, 122, 123, -2, 20, 8,
            120, 0, 43, 0, 124, 125, -2, 35, 8, 1000, 0, 43, 0, 126, 127, -1, 35, 8, 1000, 0, 43, 0, 128, 129, -2, 75,
            8};
    static final byte[] shopItems = {31, 32, 33, 34, 35, 36, 37, 38, 39};
    /**
     * Checked in order by the party branch of tick; the first pressed mask at index i starts
     * animation i + 4.
     */
    private static int[] keyMasks = {32770, 32771, 32769, 32768};

    /**
     * Script for party units. runStep treats an entry with 0x1000 set as a special command (4097
     * runs runSpecialCommand(1)), and any other entry as a command whose low byte picks a
     * five-short record in moveScript. initByType calls runStep(6), which reads entry 1 and
     * applies moveScript record 1.
     */
    private static short[] initScript = {2, 3, 4, 5, 6, 7, 1, 10, 4097, 11, 12, 13, 14};
    /**
     * Five-short records read by applyCommand: offset 0 is the new state, 1 the animation, 2 the
     * command queued for the next tick (-1 for none) and 4 the pace. Records can chain: record 3
     * queues 9, so one tick later record 9 is applied.
     */
    private static short[] moveScript = {1, 0, -1, 0, 0, 0, 0, -1, 0, 0, 2, 8, -1, 0, 0, 4, 14, 9, 0, 0, 3, 10, 8, 0, 0, 3, 9,
            8, 0, 0, 17, 11, 2, 0, 0, 26, 13, -1, 0, 0, 3, 8, -1, 0, 0, 4, 8, -1, 0, 0, 5, 14, -1, 0, 0, 17, 12, 2, 0,
            0, 27, 4, -1, 0, 0, 27, 0, -1, 0, 0, 27, 8, -1, 0, 0};
    /**
     * Passed to probe by interact and firstAttackableIndex.
     */
    public static short[] probeOffsets = { -10, -40,  10, 0};
    /**
     * One count byte per item id, kept in 0..99 by addItem and saved as record 3. It is sized to
     * itemTable.length, which covers every id whose row starts at id * 9.
     */
    static byte[] inventory = new byte[itemTable.length];
    static final short[][] dialogTable = {{0, 0, 170}, {1025, 0, 171}, {0, 0, 172}, {1025, 0, 173}, {0, 0, 174},
            {0, 0, 175, 0, 0, 176}, {1025, 0, 177, 0, 0, 178, 1025, 0, 179},
            {0, 0, 180, 0, 0, 181, 0, 0, 182, 0, 0, 183, 0, 0, 184}, {0, 0, 186}, {0, 0, 187},
            {0, 0, 188, 0, 0, 189, 0, 0, 190, 1025, 2, 191, 0, 0, 192, 1025, 2, 193, 0, 0, 194, 1025, 2, 195},
            {0, 0, 196, 1025, 2, 197},
            {0, 0, 198, 0, 0, 199, 0, 0, 200, 0, 0, 201, 0, 0, 202, 0, 0, 203, 0, 0, 204, 0, 0, 205}, {0, 0, 207},
            {0, 0, 208, 1025, 4, 209, 0, 0, 210, 1025, 3, 211, 1025, 4, 212, 0, 0, 213, 1025, 4, 214, 0, 0, 215},
            {1025, 4, 216, 1025, 4, 217, 0, 0, 218},
            {0, 0, 219, 1025, 4, 220, 0, 0, 221, 1025, 4, 222, 1025, 4, 223, 0, 0, 224, 1025, 4, 225, 0, 0, 226, 1025,
            4, 227, 0, 0, 228, 1025, 4, 229, 0, 0, 230, 1025, 4, 231}, {1025, 3, 232, 0, 0, 233, 0, 0, 234},
            {0, 0, 236}, {1025, 0, 237, 1025, 4, 238},
            {1025, 0, 239, 1025, 4, 240, 0, 0, 241, 1025, 0, 242, 1025, 4, 243},
            {1025, 0, 244, 0, 0, 245, 1025, 4, 246, 1025, 4, 247}, {0, 0, 248, 1025, 0, 249, 1025, 4, 250},
            {0, 0, 251, 0, 0, 252, 0, 0, 253, 0, 0, 254}, {1024, 5, 256}, {0, 0, 257},
            {0, 0, 258, 1024, 5, 259, 0, 0, 260}, {0, 1, 261}, {1024, 5, 262, 0, 1, 263}, {1024, 5, 264},
            {0, 0, 265, 0, 1, 266, 0, 0, 267, 0, 1, 268, 0, 0, 269, 0, 1, 270}, {1025, 1, 272},
            {0, 1, 273, 1025, 1, 274}, {1025, 1, 275, 0, 0, 276, 1025, 1, 277},
            {1025, 1, 278, 1025, 1, 279, 0, 0, 280, 1025, 1, 281, 1025, 1, 282, 0, 1, 283, 0, 0, 284, 1025, 1, 285, 0,
            0, 286, 1025, 1, 287, 0, 0, 288}, {0, 1, 289, 0, 0, 290, 0, 1, 291}, {0, 1, 293},
            {0, 0, 294, 0, 1, 295, 0, 0, 296}, {0, 0, 491}, {0, 0, 492}, {0, 0, 493}, {0, 0, 494}, {0, 0, 495},
            {0, 1, 496, 0, 0, 497}, {0, 1, 496, 0, 0, 498}, {0, 4, 298}, {0, 0, 299, 0, 4, 300}, {0, 4, 301},
            {0, 1, 302, 0, 0, 303}, {0, 0, 304, 0, 0, 305, 0, 1, 306, 0, 0, 307}, {1025, 1, 309},
            {0, 1, 310, 0, 0, 311, 1025, 1, 312, 1025, 4, 313},
            {0, 0, 314, 1025, 1, 315, 1025, 4, 316, 1025, 1, 317, 1025, 4, 318, 0, 0, 319},
            {1025, 4, 320, 0, 0, 321, 1025, 4, 322, 0, 0, 323, 1025, 4, 324, 0, 2, 325},
            {1025, 1, 326, 0, 2, 327, 1025, 1, 328, 0, 2, 329, 1025, 4, 330, 0, 2, 331, 0, 0, 332, 1025, 4, 333, 0, 2,
            334, 1025, 4, 335}, {0, 2, 337}, {0, 0, 338},
            {1025, 4, 339, 0, 0, 340, 1024, 3, 341, 0, 2, 342, 1025, 4, 343},
            {0, 0, 344, 1025, 4, 345, 0, 2, 346, 1025, 4, 347, 0, 0, 348, 1024, 3, 349, 0, 0, 350, 1024, 3, 351, 0, 0,
            352}, {0, 1, 353},
            {0, 0, 354, 0, 1, 355, 1025, 4, 356, 0, 0, 357, 1025, 4, 358, 1025, 4, 359, 1025, 4, 360, 0, 1, 361, 0, 2,
            362, 0, 0, 363, 0, 2, 364}, {0, 0, 365}, {0, 0, 367}, {0, 1, 368, 0, 2, 369},
            {0, 0, 370, 0, 2, 371, 0, 2, 372, 0, 0, 373, 0, 2, 374, 0, 0, 375, 0, 2, 376, 0, 0, 377, 0, 2, 378, 0, 0,
            379, 0, 2, 380, 0, 0, 381, 0, 2, 382, 0, 0, 383, 0, 2, 384, 0, 0, 385, 0, 2, 386, 0, 2, 387, 0, 1, 388, 0,
            0, 389}, {0, 1, 499, 0, 0, 500}, {1025, 5, 501, 0, 0, 502}, {1025, 4, 503, 0, 2, 504, 0, 0, 505},
            {0, 0, 506}, {0, 0, 507}, {0, 0, 391}, {1024, 4, 392, 0, 0, 393, 1024, 4, 394, 0, 0, 395}, {0, 2, 396},
            {0, 0, 397, 0, 2, 398, 0, 1, 399, 0, 0, 400, 0, 1, 401, 0, 0, 402}, {0, 0, 403, 0, 1, 404},
            {0, 2, 405, 0, 0, 406, 0, 2, 407, 0, 1, 408, 0, 0, 409, 0, 2, 410, 0, 0, 411, 0, 1, 412, 0, 0, 413, 0, 2,
            414, 0, 1, 415, 0, 0, 416}, {0, 0, 508}, {1025, 5, 417}, {1025, 5, 419}, {1025, 5, 420, 0, 0, 421},
            {1025, 3, 422, 0, 0, 423, 1025, 3, 424, 0, 0, 425}, {1025, 5, 426, 0, 0, 427, 1025, 5, 428},
            {1025, 5, 429, 0, 0, 430, 1025, 5, 431, 0, 0, 432, 1025, 5, 433, 0, 0, 434, 1025, 5, 435},
            {1025, 5, 441, 0, 0, 442}, {0, 0, 443, 1025, 5, 444, 0, 0, 445}, {0, 0, 446, 1025, 5, 447, 0, 0, 448},
            {1025, 5, 449, 0, 0, 450}, {0, 0, 451, 1025, 5, 452, 0, 0, 453, 1025, 5, 454, 0, 0, 455, 0, 1, 456},
            {1025, 1, 458, 1025, 1, 459, 0, 1, 460, 0, 0, 461, 0, 1, 462},
            {1025, 5, 463, 0, 1, 464, 1025, 5, 465, 0, 1, 466, 0, 0, 467},
            {0, 1, 468, 1025, 5, 469, 0, 1, 470, 0, 0, 471, 0, 1, 472}, {1025, 5, 474, 0, 1, 475, 0, 0, 476},
            {0, 0, 478, 1025, 5, 479, 0, 2, 480, 1025, 5, 481, 1025, 4, 482}, {1025, 5, 484, 0, 0, 485},
            {1024, 3, 489, 0, 0, 490}};
    /**
     * Shared flag bytes saved as record 4. Bytes from 0 hold one bit per index (opcode 25 and
     * isUnlocked use bit n & 7 of byte n >> 3). Bytes 16 onward hold one flag per kind for
     * dropLoot and type 29 units, and byte 63 holds the quest.
     */
    private static byte[] unlockBits = new byte[64];
    /**
     * 7-byte header (party count, mission index, scene index, 4-byte coins) followed by up to
     * three 26-byte unit records, 7 + 3 * 26 = 85. Each record holds type (1), posX (4), posY (4),
     * stats 0 and 2..4 as bytes with stat 1 as a 4-byte int (8), and stats 29..36 as bytes (8).
     * That is 25 bytes, inside the 26-byte stride.
     */
    static byte[] saveBuffer = new byte[85];
    /**
     * Direction saved by interact when it opens a choice; startLevel uses it and sets it back to
     * -1. resetTeams keeps the party while it is not -1.
     */
    private static int pendingSlot = -1;
    private static Random random = new Random();

    /**
     * Set by computeRewards: [0] and [1] hold the level-weighted sums of the first two rewardTable
     * entries, and indices 2..7 hold up to three (item id, count) pairs. rewardCount is the number
     * of pairs in use.
     */
    static int[] rewards = new int[8];
    static int rewardCount;
    /**
     * Profiles indexed by stats[28]. loadProfile copies the first 28 entries into stats. Entries
     * from index 28 on are (threshold, id) pairs read by prepareAction, skillForLevel, hasFlag and
     * event opcode 27. The rows of length 29 carry only the single entry at index 28, and row 2
     * has none.
     */
    private static short[][] unitProfiles = {{1, 0, 0, 16, 0, 0, 142, 39, 0, 0, 80, 160, 0, 0, 0, 80, 144, 0, 0, 0, 20, 8, 0, 0,
            0, 20, 8, 0, 3, 44, 5, 52, 8, 45},
            {1, 0, 6, 21, 0, 1, 143, 40, 0, 0, 80, 144, 0, 0, 0, 80, 200, 0, 0, 0, 15, 4, 0, 0, 0, 14, 4, 0, 7, 47, 8,
            54, 9, 48, 10, 55},
            {1, 0, 11, 26, 0, 2, 144, 48, 0, 0, 80, 208, 0, 0, 0, 80, 40, 0, 0, 0, 23, 12, 0, 0, 0, 23, 11, 0},
            {1, 0, 0, 0, 0, 0, 143, 39, 0, 0, 50, 112, 0, 0, 0, 50, 96, 0, 0, 0, 16, 4, 0, 0, 0, 8, 6, 0, 0},
            {1, 1, 0, 0, 0, 0, 143, 39, 0, 0, 150, 112, 0, 0, 0, 80, 96, 0, 0, 0, 20, 6, 0, 0, 0, 20, 6, 0, 0},
            {1, 2, 0, 0, 0, 0, 143, 39, 0, 0, 200, 112, 0, 0, 0, 50, 96, 0, 0, 0, 8, 5, 0, 0, 0, 12, 6, 0, 1},
            {1, 3, 0, 0, 0, 0, 143, 39, 0, 0, 350, 112, 0, 0, 0, 50, 96, 0, 0, 0, 20, 6, 0, 0, 0, 20, 6, 0, 1},
            {1, 3, 0, 0, 0, 0, 143, 39, 0, 0, 1000, 112, 0, 0, 0, 50, 96, 0, 0, 0, 30, 6, 0, 0, 0, 28, 6, 0, 1},
            {1, 3, 0, 0, 0, 0, 143, 39, 0, 0, 4000, 112, 0, 0, 0, 50, 96, 0, 0, 0, 40, 6, 0, 0, 0, 36, 6, 0, 1}};
    /**
     * Row chosen by an enemy's stats[1] in computeRewards. Entries 0 and 1 are multiplied by its
     * level, and the rest form triples (low, id, high) that are walked from the end of the row.
     * For row 0 the last triple is (28, 32, 30), so a roll of 28..30 yields id 32.
     */
    private static short[][] rewardTable = {{1, 2, 0, 31, 16, 17, 34, 24, 28, 32, 30},
            {2, 3, 0, 31, 4, 4, 32, 12, 16, 35, 28, 28, 34, 30}, {4, 0, 0, 31, 16, 17, 34, 30},
            {8, 10, 0, 32, 12, 13, 35, 17, 18, 33, 22, 23, 36, 25, 26, 3, 28, 29, 18, 30},
            {10, 10, 0, 32, 12, 13, 35, 17, 18, 33, 22, 23, 36, 25, 26, 3, 28, 29, 18, 30},
            {8, 10, 0, 32, 12, 13, 35, 17, 18, 33, 22, 23, 36, 25, 26, 3, 28, 29, 18, 30}};
    /**
     * Script for enemies and other NPCs, used the same way as initScript but pointing into
     * idleProgram. An entry of -1 reaches applyCommand as a negative command outside its switch
     * cases, so it changes nothing. For example runStep(5) applies idleProgram record 4, and
     * runStep(10), used by the event walk opcodes, applies record 6.
     */
    private static short[] idleCommands = { 0, -1, -1, 1,   3, 4, -1, -1,-1,-1,   6, 7};
    private static short[] idleProgram = {2, 8, -1, 0, 0, 3, 9, 2, 0, 0, 3, 8, -1, 0, 0, 4, 11, 0, 0, 0, 5, 13, 5, 0, 0, 5, 14,
            -1, 0, 0, 27, 4, -1, 0, 0, 27, 0, -1, 0, 0};
    /**
     * One bytecode program per type 2 unit, selected by its kind. Each opcode is followed by its
     * operands, and tick advances programCounter by the length each opcode sets in step. A row
     * ends with -1, which halts it in place, or with 26, which rewinds it so it can fire again.
     * Values such as -2 passed to opcode 2 become the spawned unit's tag, and later opcodes pass
     * the same values to findActor.
     */
    private static short[][] eventScripts = {{0, 0, 11, 1, 0, 0, 10, 1, 14, 0, 1, 10, 0, 0, 11, 1, 5, 0, 2, -2, 8, 1, 120, 260,
            12, 10, 21, -2, 0, -2, 11, 1, 5, 1, 12, 10, 21, 0, 5, 2, 12, 10, 21, -2, 5, 3, 2, -3, 43, -1, 120, 260, 1,
            5, 4, -2, 1, 3, 4, -3, 12, 10, 21, 0, 2, -3, 43, -1, 320, 250, 1, 2, 2, -2, 8, 0, 320, 250, 1, 3, 4, -3, 1,
            3, 5, 4, 7, -2, 8, 0, 0, 11, 1, 2, -2, 9, 0, 320, 250, 5, 5, 2, -3, 44, -1, 320, 250, 1, 10, 4, -3, 16, 160,
            5, 6, 0, 0, 10, 1, 1, 10, 4, -2, 14, 0, 25, 0, 1, 25, 9, 1, 25, 10, 1, 25, 11, 1, 25, 12, 1, 25, 13, 1, 25,
            14, 1, 25, 15, 1, 25, 16, 1, 25, 17, 1, 25, 18, 1, 25, 19, 1, 25, 20, 1, 25, 21, 1, 25, 22, 1, 25, 23, 1,
            25, 24, 0, 25, 25, 1, 25, 26, 1, 25, 27, 1, 25, 28, 1, 25, 30, 0, 25, 31, 1, 25, 32, 0, 25, 33, 1, 25, 34,
            1, 25, 35, 1, 25, 36, 1, 25, 37, 1, 25, 38, 1, 25, 39, 1, 25, 40, 1, 25, 41, 1, 25, 42, 0, 0, 0, 6, 1, 17,
            6, -1},
            {0, 0, 11, 1, 14, 0, 0, 0, 10, 1, 1, 15, 0, 0, 11, 1, 5, 7, 14, 0, 9, 0, 25, 1, 1, 25, 3, 1, 25, 4, 1, 25,
            9, 0, 0, 0, 6, 1, -1},
            {0, 0, 11, 1, 14, 0, 5, 8, 2, -2, 21, -1, 670, 160, 12, 10, 21, -2, 1, 5, 12, 10, 21, 0, 14, 0, 5, 9, 0, 0,
            10, 1, 1, 30, 0, 0, 11, 1, 5, 10, 16, 161, 5, 11, 2, -3, 43, 1, 670, 160, 1, 2, 4, -2, 1, 2, 4, -3, 1, 8, 5,
            12, 14, 0, 9, 1, 25, 2, 1, 25, 3, 0, 25, 9, 1, 25, 10, 0, 25, 11, 0, 25, 30, 1, 25, 31, 0, 25, 32, 1, 25,
            33, 0, 0, 0, 6, 1, -1},
            {0, 0, 11, -1, 14, 0, 5, 13, 2, -3, 43, -1, 128, 129, 1, 2, 2, -2, 20, -1, 128, 129, 1, 2, 4, -3, 1, 8, 5,
            14, 16, 162, 5, 15, 16, 163, 5, 16, 0, -2, 10, 2, 1, 40, 4, -2, 5, 17, 14, 0, 9, 2, 25, 3, 1, 25, 4, 0, 25,
            10, 1, 25, 11, 1, 25, 12, 0, 25, 13, 0, 25, 31, 1, 25, 33, 1, 25, 34, 0, 0, 0, 6, -1, -1},
            {0, 0, 11, 3, 2, -2, 20, 2, 150, 195, 0, -2, 11, 2, 0, 0, 10, 3, 1, 10, 0, 0, 11, 3, 5, 18, 2, -3, 8, 1,
            165, 310, 5, 19, 0, -3, 10, 3, 1, 15, 0, -3, 11, 3, 5, 20, 16, 164, 5, 21, 16, 165, 24, 1, 1, 24, 0, 200, 5,
            22, 11, -2, 210, 0, -2, 10, 2, 0, -3, 10, 2, 1, 20, 4, -2, 4, -3, 5, 23, 14, 0, 9, 3, 25, 4, 1, 25, 12, 1,
            25, 13, 1, 25, 14, 0, 25, 36, 0, 25, 34, 1, 25, 35, 0, 0, 0, 6, -1, -1},
            {20, 950, 440, 0, 0, 11, 0, 2, -2, 10, 1, 720, 425, 12, 10, 21, -2, 14, -2, 5, 24, 0, -2, 10, 1, 1, 25, 0,
            -2, 11, 1, 12, 10, 13, 875, 425, 5, 25, 7, -2, 8, 0, 0, 11, 0, 12, 10, 13, 875, 425, 2, -2, 10, 1, 860, 425,
            1, 10, 5, 26, 2, -3, 4, -1, 1010, 435, 0, -3, 11, 0, 5, 27, 12, 10, 13, 950, 435, 5, 28, 0, -3, 12, 1, 2,
            -4, 42, -1, 860, 425, 1, 2, 5, 29, 4, -2, 4, -4, 12, 10, 21, -3, 14, -3, 0, -3, 10, 0, 1, 25, 0, -3, 11, 1,
            5, 30, 12, 10, 21, 0, 15, 1, 0, 16, 155, 4, -3, 14, 0, 25, 5, 1, 25, 15, 0, 25, 16, 0, 0, 0, 6, 0, -1},
            {0, 0, 11, 3, 12, 10, 13, 520, 460, 5, 31, 2, -2, 4, 1, 520, 630, 0, -2, 10, 3, 1, 30, 0, -2, 11, 3, 5, 32,
            0, 0, 10, 3, 1, 15, 0, 0, 11, 3, 5, 33, 16, 163, 5, 34, 16, 166, 24, 3, 1, 0, -2, 11, 2, 5, 35, 4, -2, 12,
            10, 21, 0, 14, 0, 9, 4, 25, 6, 1, 25, 15, 1, 25, 16, 1, 25, 17, 0, 25, 18, 0, 25, 36, 1, 25, 37, 0, 0, 0, 6,
            2, -1},
            {0, 0, 11, 1, 12, 10, 13, 1170, 100, 5, 36, 2, -2, 4, 1, 980, 100, 0, -2, 11, 1, 12, 10, 21, 0, 14, 0, 0,
            -2, 10, 1, 0, 0, 10, 1, 1, 20, 0, -2, 11, 1, 0, 0, 11, 1, 1, 10, 0, 0, 11, 0, 1, 10, 0, 0, 11, 3, 1, 10, 0,
            0, 11, 0, 1, 5, 5, 37, 4, -2, 14, 0, 25, 7, 1, 0, 0, 6, 1, -1},
            {20, 450, 300, 0, 0, 11, 3, 2, -2, 14, 2, 460, 110, 0, -2, 11, 2, 12, 10, 21, -2, 5, 45, 2, -5, 4, 3, 470,
            265, 0, 0, 11, 3, 12, 10, 21, 0, 14, 0, 0, 0, 10, 3, 0, -5, 10, 3, 1, 15, 0, 0, 11, 3, 0, -5, 11, 3, 5, 46,
            2, -4, 43, -1, 460, 110, 1, 5, 2, -3, 13, -1, 410, 140, 1, 5, 4, -4, 5, 47, 2, -4, 43, -1, 460, 110, 1, 5,
            4, -2, 1, 5, 4, -4, 5, 48, 7, -3, 8, 5, 49, 4, -5, 14, 0, 9, 5, 25, 8, 1, 25, 17, 1, 25, 18, 1, 25, 19, 0,
            25, 22, 0, 25, 23, 0, 25, 37, 1, 25, 38, 0, 0, 0, 6, 2, -1},
            {0, 0, 11, 1, 0, 0, 10, 1, 1, 10, 0, 0, 11, 1, 5, 38, 14, 0, 0, 0, 6, 1, 26},
            {0, 0, 11, 1, 0, 0, 10, 1, 1, 10, 0, 0, 11, 1, 5, 39, 14, 0, 0, 0, 6, 1, 26},
            {0, 0, 11, 0, 0, 0, 10, 0, 1, 10, 0, 0, 11, 0, 5, 39, 14, 0, 0, 0, 6, 0, 26},
            {0, 0, 11, 1, 0, 0, 10, 1, 1, 10, 0, 0, 11, 1, 5, 40, 14, 0, 0, 0, 6, 1, 26},
            {0, 0, 11, 0, 0, 0, 10, 0, 1, 10, 0, 0, 11, 0, 5, 40, 14, 0, 0, 0, 6, 0, 26},
            {0, 0, 11, 1, 0, 0, 10, 1, 1, 10, 0, 0, 11, 1, 5, 41, 14, 0, 0, 0, 6, 1, 26},
            {0, 0, 11, 2, 0, 0, 10, 2, 1, 10, 0, 0, 11, 2, 5, 42, 14, 0, 0, 0, 6, 2, 26},
            {0, 0, 11, 2, 0, 0, 10, 2, 1, 10, 0, 0, 11, 2, 5, 42, 14, 0, 0, 0, 6, 2, 26},
            {0, 0, 11, 2, 0, 0, 10, 2, 1, 10, 0, 0, 11, 2, 5, 43, 14, 0, 0, 0, 6, 2, 26},
            {0, 0, 11, 1, 0, 0, 10, 1, 1, 10, 0, 0, 11, 1, 5, 44, 14, 0, 0, 0, 6, 1, 26},
            {0, 0, 11, 3, 12, 10, 13, 520, 460, 5, 50, 2, -2, 4, 1, 520, 630, 0, -2, 10, 3, 1, 5, 0, 0, 10, 3, 1, 15, 0,
            0, 11, 3, 0, -2, 11, 3, 5, 51, 2, -3, 20, 1, 510, 630, 0, -3, 10, 3, 12, 10, 21, -3, 14, -3, 1, 25, 0, -3,
            11, 3, 12, 10, 13, 520, 460, 5, 52, 0, -3, 11, 2, 5, 53, 2, -4, 6, 1, 550, 630, 0, -4, 10, 3, 12, 10, 21,
            -4, 14, -4, 1, 20, 0, -4, 11, 3, 12, 10, 13, 520, 460, 5, 54, 4, -2, 4, -3, 4, -4, 14, 0, 9, 6, 25, 19, 1,
            25, 20, 0, 25, 22, 1, 25, 23, 1, 25, 24, 1, 25, 25, 0, 25, 26, 0, 25, 38, 1, 25, 39, 0, 0, 0, 6, 2, -1},
            {0, 0, 11, 3, 2, -2, 7, 3, 125, 280, 0, -2, 11, 3, 2, -3, 20, 3, 170, 270, 5, 55, 0, 0, 10, 3, 0, -2, 10, 3,
            0, -3, 10, 3, 1, 30, 0, -2, 11, 0, 1, 5, 0, 0, 11, 0, 0, -3, 11, 0, 0, 0, 10, 0, 0, -3, 10, 0, 1, 10, 0, -3,
            11, 0, 1, 3, 0, 0, 11, 0, 5, 56, 0, 0, 12, 1, 1, 5, 0, 0, 11, 0, 16, 168, 5, 57, 2, -4, 44, -1, 65, 115, 2,
            -5, 43, -1, 120, 100, 1, 20, 4, -4, 4, -5, 5, 58, 2, -4, 4, 3, 150, 285, 0, -4, 11, 3, 5, 59, 0, -4, 10, 3,
            1, 20, 0, -4, 11, 3, 0, 0, 11, 2, 0, -2, 11, 2, 0, -3, 11, 2, 5, 60, 0, -2, 10, 2, 0, -3, 10, 2, 0, -4, 10,
            2, 1, 25, 4, -2, 4, -3, 4, -4, 5, 61, 18, 1, 0, 16, 157, 14, 0, 9, 7, 25, 20, 1, 25, 21, 0, 25, 25, 1, 25,
            26, 1, 25, 27, 0, 25, 39, 1, 25, 40, 0, 0, 0, 6, 2, -1},
            {0, 0, 11, 0, 5, 62, 2, -2, 7, 1, 440, 170, 0, -2, 11, 1, 2, -3, 5, 1, 410, 150, 0, -3, 11, 1, 12, 10, 21,
            -2, 5, 63, 12, 10, 21, 0, 14, 0, 0, 0, 10, 0, 1, 20, 0, 0, 11, 3, 0, -2, 11, 2, 0, -3, 11, 2, 5, 64, 4, -2,
            4, -3, 27, 1, 10, 15, 1, 0, 15, 2, 0, 16, 155, 16, 156, 14, 0, 25, 21, 1, 25, 27, 1, 25, 28, 0, 25, 40, 1,
            25, 41, 0, 0, 0, 6, 3, -1}, {0, 0, 11, 2, 0, 0, 10, 2, 1, 10, 0, 0, 11, 2, 5, 65, 14, 0, 0, 0, 6, 2, 26},
            {0, 0, 11, 1, 0, 0, 10, 1, 1, 10, 0, 0, 11, 1, 5, 65, 14, 0, 0, 0, 6, 1, 26},
            {0, 0, 11, 3, 0, 0, 10, 2, 1, 5, 0, 0, 11, 3, 5, 66, 14, 0, 0, 0, 6, 2, 26},
            {0, 0, 11, 3, 0, 0, 10, 2, 1, 10, 0, 0, 11, 2, 5, 67, 14, 0, 0, 0, 6, 2, 26},
            {0, 0, 11, 2, 0, 0, 10, 3, 1, 10, 0, 0, 11, 3, 5, 67, 14, 0, 0, 0, 6, 3, 26},
            {0, 0, 11, 2, 0, 0, 10, 3, 1, 10, 0, 0, 11, 3, 5, 68, 14, 0, 0, 0, 6, 3, 26},
            {0, 0, 11, 2, 0, 0, 10, 3, 1, 10, 0, 0, 11, 3, 5, 69, 14, 0, 0, 0, 6, 3, 26},
            {0, 0, 11, 0, 12, 10, 13, 150, 490, 1, 10, 2, -2, 7, 0, 390, 470, 2, -3, 5, 0, 380, 520, 12, 10, 21, 0, 14,
            0, 5, 70, 2, -4, 43, 1, 310, 500, 1, 10, 2, -5, 14, 1, 320, 500, 1, 10, 4, -4, 5, 71, 0, 0, 10, 0, 1, 10, 0,
            0, 11, 0, 5, 72, 7, -5, 8, 0, 0, 11, 1, 5, 73, 0, 0, 10, 0, 1, 40, 0, 0, 11, 0, 5, 74, 0, -2, 10, 0, 0, -3,
            10, 0, 1, 35, 0, -2, 11, 0, 0, -3, 11, 0, 0, 0, 11, 1, 5, 75, 14, 0, 25, 29, 1, 16, 24, 0, 0, 6, 1, 19, -1,
            -1}, {0, 0, 11, 2, 0, 0, 10, 2, 1, 10, 0, 0, 11, 2, 5, 76, 14, 0, 0, 0, 6, 2, 26},
            {0, 0, 11, 2, 0, 0, 10, 2, 1, 10, 0, 0, 11, 2, 5, 39, 14, 0, 0, 0, 6, 2, 26},
            {1, 1, 22, 4, 78, 22, 5, 79, 22, 3, 80, 22, 6, 81, 22, 7, 82, -1},
            {1, 1, 22, 4, 78, 22, 5, 79, 22, 3, 80, 22, 6, 81, 22, 7, 82, -1},
            {1, 1, 22, 4, 78, 22, 5, 79, 22, 3, 80, 22, 6, 81, 22, 7, 82, -1},
            {1, 1, 22, 4, 78, 22, 5, 79, 22, 3, 80, 22, 6, 81, 22, 7, 82, -1},
            {1, 1, 22, 3, 77, 22, 4, 83, 22, 5, 85, 22, 6, 84, 22, 7, 86, 22, 8, 87, 22, 9, 87, -1},
            {1, 1, 22, 3, 88, 22, 4, 83, 22, 5, 89, 22, 6, 84, 22, 7, 90, 22, 8, 87, 22, 9, 87, -1},
            {1, 1, 22, 3, 77, 22, 4, 91, 22, 5, 91, 22, 6, 91, 22, 7, 91, 22, 8, 87, 22, 9, 87, -1},
            {1, 1, 22, 3, 77, 22, 4, 83, 22, 5, 85, 22, 6, 84, 22, 7, 86, 22, 8, 92, 22, 9, 92, -1},
            {1, 1, 22, 3, 77, 22, 4, 83, 22, 5, 85, 22, 6, 84, 22, 7, 86, 22, 8, 93, 22, 9, 93, -1},
            {1, 1, 22, 3, 77, 22, 4, 83, 22, 5, 85, 22, 6, 84, 22, 7, 86, 22, 8, 93, 22, 9, 93, -1},
            {1, 1, 22, 3, 94, -1}};

    /**
     * Units per team, and the two-team by three-slot roster. Slots are filled from index 0, and
     * code stops at the first null. teamUnits[0][0] is always made the playerUnit by enlist and
     * opcode 18.
     */
    static int[] teamCounts = new int[2];
    static Unit[][] teamUnits = new Unit[2][3];
    static Unit playerUnit;
    /**
     * Nearest unit with flag 0x40000 within 50 units of the moving party unit; it is cleared and
     * recomputed every tick in the party branch.
     */
    static Unit targetUnit;
    /**
     * Zone that started the current battle; endBattle returns the player through its kind.
     */
    private static Unit battleZone;
    /**
     * Marker created by startLevel as type 36 and moved over targetUnit each party tick.
     */
    private static Unit cursorUnit;
    /**
     * True while a type 2 event program is running, and cleared by its -1 and 26 opcodes.
     */
    static boolean eventRunning;
    static int coins;
    /**
     * When this is 0 or more, a newly built player moves to the position of the actor with this
     * id.
     */
    static int savedUnitId;
    /**
     * Player position stored by startBattle and restored by endBattle.
     */
    private static int savedX;
    private static int savedY;
    static Unit encounterUnit;

    /**
     * Mode that tick branches on. It is taken from offset 0 of each applied record. Type 2 units
     * use 0 for waiting and 1 for running.
     */
    private int state;
    /**
     * Counted up once per tick. Event opcode 1 uses it as a wait timer, and idle NPCs play their
     * idle animation once it reaches 30.
     */
    private int idleTicks;
    /**
     * Cleared to -1 at the start of each tick. If a branch stores a script index here, tick runs
     * it with runStep at the end of the same tick.
     */
    private int pendingAction;
    /**
     * Bit 0x40000 marks units the party can target, and hintFlags reads the same bit.
     */
    private int flags;
    /**
     * Command from offset 2 of the last applied record, run at the start of the next tick while
     * the unit's animation has finished; -1 means nothing is queued.
     */
    private int queuedCommand;
    private short[] script;
    private short[] program;
    /**
     * Unit this one last hit in advanceTeam; the attacking tick polls its isReady.
     */
    Unit target;
    private int dialogId;
    /**
     * True for the player, party members and non-combat types; false for enemy types 8..18. Only
     * units with false approach the player in tick, and computeDamage halves the damage of
     * attackers with false.
     */
    boolean friendly;
    boolean defending;
    /**
     * Holds several values: prepareAction writes offset 0 of the chosen row, computeDamage starts
     * from the attacker's value, and advanceTeam stores the computed stat change in the defender's
     * field.
     */
    int hpDelta;
    private int moveMode;
    private int cooldown;
    /**
     * Distance of the cursor choice combineFlags last accepted, compared against later candidates.
     */
    private int bestDistance;
    int lastOpcode;
    /**
     * Holds the bytecode position for type 2 units and a frame countdown for party and enemy
     * units: advanceTeam sets it to 25 on every unit it hits, and isReady or state 4 count it
     * down.
     */
    int programCounter;
    /**
     * Layout: [0] level, [1] experience, [2..4] equipped item ids, then four five-short groups at
     * 8, 13, 18 and 23 (current, maximum, base, growth per level in eighths, equipment bonus).
     * After those come [28] the profile row, [29] the skill count and [30..36] the skill ids.
     */
    short[] stats = new short[37];

    /**
     * Returns a value in 0..bound-1 and returns 0 when bound is 0 or negative, so callers can pass
     * a count of 0 without a guard.
     */
    private static int randomBelow(int bound) {
        if (bound <= 0) {
            return 0;
        }
        return Math.abs(random.nextInt()) % bound;
    }

    /**
     * Maps the tile code that Scene.tileAt returns at (x, y) to a set of icon bits; any code not
     * listed gives 0.
     */
    public final int cursorIcon(int x, int y) {
        int action;
        int icon;

        icon = 0;
        action = Scene.tileAt(0, x, y);
        switch (action) {
            case 1:
                icon = 0x118;
                break;
            case 2:
                icon = 0x4018;
                break;
            case 3:
                icon = 0x98;
                break;
            case 7:
                icon = 0x10;
                break;
            case 10:
                icon = 0x18;
                break;
            case 11:
                icon = 0x1018;
                break;
            case 14:
                icon = 0x8018;
                break;
        }
        return icon;
    }

    /**
     * Only a type 3 unit reports anything: it returns 0x600 when the other actor carries the
     * targetable flag 0x40000.
     */
    public final int hintFlags(Actor actor) {
        int result;
        Unit unit;

        result = 0;
        unit = (Unit) actor;
        switch (type) {
            case 3:
                if ((unit.flags & 0x40000) != 0) {
                    result = 0x600;
                }
                break;
        }
        return result;
    }

    /**
     * Folds one candidate into an accumulated bit set. climb is ORed in first, so after the first
     * call with 8 or 16 that bit is already in current. For 8, a candidate with 0x80 always wins,
     * then 0x1000 replaces an earlier 0x1000 only when closer, then 0x100 is taken only if neither
     * is set. For 16, the first call copies 0x4000 and 0x8000 from cursorFlags. Each later call
     * clears a bit on which current and cursorFlags disagree, so a bit survives only if every
     * candidate had it.
     */
    public final int combineFlags(int flags, int distance, int cursorFlags, int climb, int current) {
        int result;

        result = current | climb;
        switch (climb) {
            default:
                break;
            case 8:
                if ((cursorFlags & 0x1180) != 0) {
                    if ((cursorFlags & 0x80) != 0) {
                        result |= 0x80;
                        bestDistance = distance;
                    } else if ((current & 0x80) == 0) {
                        if ((cursorFlags & 0x1000) != 0) {
                            if ((current & 0x1000) == 0 || distance < bestDistance) {
                                result |= 0x1000;
                                bestDistance = distance;
                            }
                        } else if ((current & 0x1000) == 0 && (cursorFlags & 0x100) != 0) {
                            result |= 0x100;
                            bestDistance = distance;
                        }
                    }
                }
                break;
            case 16:
                if ((current & 0x10) == 0) {
                    if ((cursorFlags & 0x4000) != 0) {
                        result |= 0x4000;
                    }
                    if ((cursorFlags & 0x8000) != 0) {
                        result |= 0x8000;
                    }
                } else {
                    if ((current & 0x4000) != 0 ^ (cursorFlags & 0x4000) != 0) {
                        result &= ~0x4000;
                    }
                    if ((current & 0x8000) != 0 ^ (cursorFlags & 0x8000) != 0) {
                        result &= ~0x8000;
                    }
                }
                break;
        }
        return result;
    }

    public final void runStep(int index) {
        int command;

        // -1 means no step, which also ends the recursion below because runSpecialCommand always
        // returns -1.
        if (index == -1) {
            return;
        }
        command = script[index];
        if ((command & 0x1000) != 0) { /* Special commands begin with 0x1000 bitflag */
            // Strips the marker: entry 4097 (0x1000 | 1) becomes special command 1.
            index = command & ~0x1000;
            runStep(runSpecialCommand(index));
            return;
        }
        applyCommand(command);
    }

    private void applyCommand(int command) {
        int command1;
        int index;
        short anim;

        // Negative commands map straight to release or turnAround with a true or false argument
        // and never touch program.
        if (command < 0) {
            switch (command) {
                default:
                    break;
                case -5: /* 0xfb */
                    release(true);
                    break;
                case -4: /* 0xfc */
                    release(false);
                    break;
                case -3: /* 0xfd */
                    turnAround(true);
                    break;
                case -2: /* 0xfe */
                    turnAround(false);
                    break;
            }
            return;
        }
        // The high byte carries option bits: 0x0800 flips the facing, 0x0400 forces the animation
        // to restart, 0x4000 starts it with mode 12 instead of 15, and 0x2000 resets idleTicks.
        // The low byte times five is the record offset, so command 2 reads program[10..14].
        command1 = (command & 0xff00);
        index = (command & 0x00FF) * 5;

        int flipFlag = (command1 & 0x0800) != 0 ? 1 : 0;
        int kindValue = (program[index] & 0xff);
        anim = program[index + 1];
        queuedCommand = program[index + 2];
        pace = program[index + 4];
        // If the unit is already in the record's state and animation and no restart was forced,
        // only the flip is applied through setFlip and the running animation continues. Otherwise
        // the flip is set before setAnimation so the new animation starts with it.
        if ((kindValue == state) && (anim == kind) && ((command1 & 0x0400) == 0)) {
            if (flipFlag != 0) {
                setFlip(!flipped, 15);
            }
        } else {
            if (flipFlag != 0) {
                flipped = !flipped;
            }
            state = kindValue;
            setAnimation(anim, ((command1 & 0x4000) == 0) ? 15 : 12);
        }
        if ((command1 & 0x2000) != 0) {
            idleTicks = 0;
        }
    }

    private int runSpecialCommand(int command) {
        int nextIndex;

        nextIndex = -1;
        switch (command) {
            case 1:
                // Keeps a script index already stored by the state 4 countdown.
                if (state != 4) {
                    pendingAction = 0;
                }
                setAction(31, 0, false);
                break;
            default:
                break;
        }
        return nextIndex;
    }

    public final void initByType() {
        int nextIndex;

        // When MainCanvas.checkA is true the unit keeps all its earlier settings, including script
        // and program.
        if (MainCanvas.checkA()) {
            return;
        }
        pace = 0;
        hits = 0;
        movable = false;
        steerable = false;
        collidable = false;
        pushable = false;
        persistent = false;
        state = 0;
        idleTicks = 0;
        queuedCommand = -1;
        flags = 0;
        target = null;
        visible = true;
        dialogId = 0;
        friendly = true;
        programCounter = 0;
        // Clears the skill count so the appendSkill calls below start at slot 30 again.
        stats[29] = 0;
        nextIndex = -1;
        switch (type) {
            default:
                controllable = false;
                break;

            case 1:
                shown = false;
                break;

            case 2:
                // An event that hasEvent reports and whose kind bit in unlockBits is still clear
                // starts at once, without waiting for the player to enter its cells.
                if (hasEvent() && !isUnlocked(kind)) {
                    state = 1;
                    eventRunning = true;
                }
                program = eventScripts[kind];
                programCounter = 0;
                shown = false;
                break;

            case 3: /* Player */
                // The player enlists into team 0 first, which makes it playerUnit and the camera
                // target.
                enlist(0);
                steerable = true;
                collidable = true;
                movable = true;
                persistent = true;
                loadProfile(0, 1);
                appendSkill(43);
                appendSkill(51);
                // addItem adds inventory counts here: four of item 31 and two of item 34, each
                // kept at 99 or below.
                addItem(31, 4);
                addItem(34, 2);
                coins = 100;
                if (savedUnitId >= 0) {
                    // findActor is assumed to return an actor for savedUnitId, because its
                    // position is read without a null test.
                    Actor actor = findActor(savedUnitId);
                    moveTo(actor.posX, actor.posY, true);
                }
                script = initScript;
                program = moveScript;
                // runStep(6) reads initScript[6] = 1 and applies moveScript record 1 {0, 0, -1, 0,
                // 0}, which leaves the unit in state 0 with animation 0 and nothing queued.
                nextIndex = 6;
                break;

            case 4:
                loadProfile(1, 6);
                appendSkill(46);
                appendSkill(51);
                appendSkill(53);
                script = initScript;
                program = moveScript;
                nextIndex = 6;
                break;

            case 6:
                loadProfile(2, 12);
                appendSkill(49);
                appendSkill(50);
                appendSkill(51);
                script = initScript;
                program = moveScript;
                nextIndex = 6;
                break;

            case 8:
            case 10:
            case 11:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                // moveMode comes from the speed the unit already has at this point, so only NPCs
                // that were set moving idle and turn back in tick.
                updateMoveMode();
                friendly = false;
                if (type == 8) {
                    loadProfile(5, 3);
                } else if (type == 10) {
                    loadProfile(6, 6);
                } else if (type == 13) {
                    loadProfile(7, 6);
                } else if (type == 14) {
                    loadProfile(8, 6);
                } else if (type == 17) {
                    // Random levels: type 17 gets profile 4 at level 7..9, type 18 at 25..27, type
                    // 16 profile 3 at 19..21, type 11 profile 4 at 31..33, and the other types
                    // here profile 3 at 4..6. loadProfile caps the level at 99.
                    loadProfile(4, randomBelow(3) + 1 + 6);
                } else if (type == 18) {
                    loadProfile(4, randomBelow(3) + 1 + 24);
                } else if (type == 16) {
                    loadProfile(3, randomBelow(3) + 1 + 18);
                } else if (type == 11) {
                    loadProfile(4, randomBelow(3) + 1 + 30);
                } else {
                    loadProfile(3, randomBelow(3) + 1 + 3);
                }
                state = 0;
                script = idleCommands;
                program = idleProgram;
                break;

            case 5:
            case 7:
            case 9:
            case 12:
            case 19:
            case 20:
            case 21:
            case 22:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
                updateMoveMode();
                dialogId = 77;
                // These types keep friendly true, so they never approach the player. The 0x40000
                // flag only lets the party target them.
                flags |= 0x40000;
                state = 0;
                script = idleCommands;
                program = idleProgram;
                break;

            case 29:
                // Reads the per-kind byte that dropLoot sets to 1, so a looted unit is stopped
                // when it is set up again.
                if (unlockBits[16 + kind - 1] > 0) {
                    release(false);
                }
                flags |= 0x40000;
                break;
        }
        runStep(nextIndex);
    }

    public final void tick() {
        pendingAction = -1;
        // -1 is replaced by 0 here, so a -1 never remains in moveTarget after the first tick.
        if (moveTarget == -1) {
            moveTarget = 0;
        }
        if (queuedCommand != -1 && finished) {
            // The >= 0 test keeps negative commands, which are stop and turn commands, out of the
            // special-command path even though their high bits include 0x1000.
            if ((queuedCommand & 0x1000) != 0 && queuedCommand >= 0) {
                runStep(runSpecialCommand(queuedCommand & ~0x1000));
            } else {
                applyCommand(queuedCommand);
            }
        }
        switch (type) {
            default:
                break;
            case 29:
                if (kind == 46 && !MainCanvas.messageOpen) {
                    release(false);
                }
                break;

            case 1:
                // A zone acts when its cells enclose the player's cell.
                if (Util.encloses(cellId, playerUnit.cellId)) {
                    interact();
                }
                break;

            case 2: {
                // A waiting event starts only when the player's cell meets its cells and its kind
                // bit in unlockBits is clear; once started it keeps running even after the player
                // leaves.
                if (state == 0) {
                    if (!Util.intersects(cells, playerUnit.cellId) || isUnlocked(kind)) {
                        break;
                    }
                    state = 1;
                    lastOpcode = -1;
                    eventRunning = true;
                    endFade();
                }
                int running = 1;
                int step = 1;
                // Runs opcodes back to back in one tick. An opcode that sets advance to 0 blocks:
                // programCounter stays put and the same opcode is tried next tick. An opcode that
                // sets running to 0 yields: programCounter still moves past it, and the loop exits
                // when the while test runs again.
                while (running != 0) {
                    int advance = 1;
                    Unit unit;
                    switch (program[programCounter]) {
                        // Halt: programCounter is not moved, so every later tick lands here again.
                        case -1:
                            release(false);
                            eventRunning = false;
                            advance = 0;
                            break;
                        case 0:
                            unit = (Unit) findActor(program[programCounter + 1]);
                            if (unit != null) {
                                // Direction offset taken before runStep, so a negative operand 3
                                // restores the earlier facing on the unit's four-animation group.
                                int dir = unit.kind & 3;
                                unit.runStep(program[programCounter + 2]);
                                if (program[programCounter + 3] >= 0) {
                                    unit.setAnimation((unit.kind & ~3) + program[programCounter + 3], 15);
                                } else {
                                    unit.setAnimation((unit.kind & ~3) + dir, 15);
                                }
                            }
                            step = 4;
                            break;
                        case 1:
                            // The timer restarts only when the wait is first reached; "1, 10" then
                            // blocks until idleTicks reaches 10.
                            if (lastOpcode != 1) {
                                idleTicks = 0;
                            }
                            if (idleTicks < program[programCounter + 1]) {
                                advance = 0;
                            }
                            step = 2;
                            break;
                        case 2:
                            // The operands follow the order of the create call in
                            // loadProgress: a type, a second value, then x and y. Operand 1
                            // becomes the new unit's tag, which later opcodes pass to findActor.
                            unit = (Unit) create(program[programCounter + 2], program[programCounter + 3], program[programCounter + 4], program[programCounter + 5]);
                            unit.tag = program[programCounter + 1];
                            step = 6;
                            break;
                        case 3:
                            unit = (Unit) findActor(program[programCounter + 1]);
                            if (unit != null) {
                                unit.moveTo(program[programCounter + 2], program[programCounter + 3], true);
                            }
                            step = 4;
                            break;
                        case 4:
                            unit = (Unit) findActor(program[programCounter + 1]);
                            if (unit != null) {
                                unit.release(false);
                            }
                            step = 2;
                            break;
                        case 5:
                            MainCanvas.startDialog(program[programCounter + 1]);
                            running = 0;
                            step = 2;
                            break;
                        case 6:
                            // Writes a whole byte of unlockBits, not a single bit as opcode 25
                            // does.
                            unlockBits[program[programCounter + 1]] = (byte) program[programCounter + 2];
                            step = 3;
                            break;
                        case 7:
                            unit = (Unit) findActor(program[programCounter + 1]);
                            if (unit != null) {
                                unit.startEncounter();
                            }
                            step = 2;
                            break;
                        case 8:
                            // Blocks while a battle is on or its screen wipe is still running.
                            if (MainCanvas.inBattle || MainCanvas.wipeX >= 0) {
                                advance = 0;
                            }
                            step = 1;
                            break;
                        case 9:
                            setQuest(program[programCounter + 1], true);
                            running = 0;
                            step = 2;
                            break;
                        case 10: /* Move along X axis */
                            unit = (Unit) findActor(program[programCounter + 1]);
                            if (unit != null) {
                                // Snaps to the target x once it is within one frame's horizontal
                                // speed. Otherwise a stopped unit is set walking with runStep(10)
                                // and faces offset 0 when the target has a smaller x and offset 1
                                // when it has a larger x. Example: posX 100, target 160, speedX 4
                                // keeps blocking until posX reaches 156 or more.
                                if (Math.abs(unit.posX - program[programCounter + 2]) <= Math.abs(unit.speedX)) {
                                    unit.moveTo(program[programCounter + 2], unit.posY, true);
                                } else {
                                    if (unit.speedX == 0) {
                                        unit.runStep(10);
                                        unit.setAnimation(unit.kind + (unit.posX > program[programCounter + 2] ? 0 : 1), 15);
                                    }
                                    advance = 0;
                                }
                            }
                            step = 3;
                            break;
                        case 11: /* Move along Y axis */
                            unit = (Unit) findActor(program[programCounter + 1]);
                            if (unit != null) {
                                // Same as opcode 10 on the y axis, with offset 3 when the target
                                // has a smaller y and offset 2 when it has a larger y.
                                if (Math.abs(unit.posY - program[programCounter + 2]) <= Math.abs(unit.speedY)) {
                                    unit.moveTo(unit.posX, program[programCounter + 2], true);
                                } else {
                                    if (unit.speedY == 0) {
                                        unit.runStep(10);
                                        unit.setAnimation(unit.kind + (unit.posY > program[programCounter + 2] ? 3 : 2), 15);
                                    }
                                    advance = 0;
                                }
                            }
                            step = 3;
                            break;
                        case 12:
                            // Detaching the camera target keeps it from pulling the view back
                            // while opcodes 13 and 21 scroll with these settings.
                            Scene.target = null;
                            Scene.scrollSpeed = program[programCounter + 1];
                            Scene.scrollSteps = program[programCounter + 1];
                            step = 2;
                            break;
                        case 13:
                            Scene.scrollTo(program[programCounter + 1], program[programCounter + 2]);
                            if (Scene.scrollSteps > 0) {
                                advance = 0;
                            }
                            step = 3;
                            break;
                        case 14:
                            Scene.target = (Unit) findActor(program[programCounter + 1]);
                            step = 2;
                            break;
                        case 15:
                            unit = (Unit) findActor(program[programCounter + 1]);
                            if (unit != null) {
                                unit.enlist(program[programCounter + 2]);
                            }
                            step = 3;
                            break;
                        case 16:
                            MainCanvas.showMessage(MainCanvas.strings[program[programCounter + 1]]);
                            running = 0;
                            step = 2;
                            break;
                        case 17:
                            unit = (Unit) findActor(program[programCounter + 1]);
                            if (unit != null) {
                                unit.interact();
                            }
                            step = 2;
                            break;
                        case 18:
                            unit = (Unit) findActor(program[programCounter + 1]);
                            if (unit != null) {
                                short team = program[programCounter + 2];
                                // Removes the unit and shifts later slots left. With [A, B, C] and
                                // B removed: i = 0 counts A; i = 1 finds B and copies C into slot
                                // 1; i = 2 clears slot 2. That leaves [A, C] with a count of 2.
                                // For team 0 the new slot 0 becomes playerUnit.
                                Unit[] units = teamUnits[team];
                                int remaining = 0;
                                int found = 0;
                                for (int i = 0; i < units.length && units[i] != null; i++) {
                                    remaining++;
                                    if (units[i] == unit) {
                                        found = 1;
                                        remaining--;
                                    }
                                    if (found != 0) {
                                        units[i] = i < units.length - 1 ? units[i + 1] : null;
                                    }
                                }
                                teamCounts[team] = remaining;
                                if (team == 0) {
                                    Scene.target = playerUnit = units[0];
                                }
                            }
                            step = 3;
                            break;
                        case 19:
                            Scene.finish(program[programCounter + 1]);
                            step = 2;
                            break;
                        case 20: { /* Auto save game */
                            int oldX = playerUnit.posX;
                            int oldY = playerUnit.posY;
                            // The player is moved to the operand position only while saving, so
                            // the record stores that point, and is then put back where it was.
                            playerUnit.moveTo(program[programCounter + 1], program[programCounter + 2], false);
                            saveProgress("sj1", 2);
                            playerUnit.moveTo(oldX, oldY, false);
                            MainCanvas.showMessage("\u81ea\u52a8\u4fdd\u5b58\u6e38\u620f\u5b8c\u6210");
                            running = 0;
                            step = 3;
                            break;
                        }
                        case 21:
                            unit = (Unit) findActor(program[programCounter + 1]);
                            if (unit != null) {
                                Scene.scrollTo(unit.posX, unit.posY);
                                if (Scene.scrollSteps > 0) {
                                    advance = 0;
                                }
                            }
                            step = 2;
                            break;
                        case 22:
                            unit = (Unit) findActor(program[programCounter + 1]);
                            if (unit != null) {
                                unit.dialogId = program[programCounter + 2];
                            }
                            step = 3;
                            break;
                        case 23:
                            unit = (Unit) findActor(program[programCounter + 1]);
                            if (unit != null) {
                                unit.setTile(program[programCounter + 2], program[programCounter + 3], program[programCounter + 4], program[programCounter + 5]);
                            }
                            step = 6;
                            break;
                        case 24:
                            // Operand 1 = 0 changes coins, which never go below 0. Any other value
                            // is an inventory index passed to addItem.
                            if (program[programCounter + 1] == 0) {
                                coins += program[programCounter + 2];
                                if (coins < 0) {
                                    coins = 0;
                                }
                            } else {
                                addItem(program[programCounter + 1], program[programCounter + 2]);
                            }
                            step = 3;
                            break;
                        case 25: {
                            /* Sets or clears one bit of unlockBits */
                            short bitIndex = program[programCounter + 1];
                            short value = program[programCounter + 2];
                            // Same bit layout as isUnlocked: index 9 gives byte 1, mask 0x02. The
                            // subtraction binds before the shift, so cell is (bitIndex - bit) >>
                            // 3.
                            int bit = bitIndex & 7;
                            int cell = bitIndex - bit >> 3;
                            int mask = 1 << bit;
                            if (value == 0) {
                                unlockBits[cell + 0] &= ~mask;
                            } else {
                                unlockBits[cell + 0] |= mask;
                            }
                            step = 3;
                            break;
                        }
                        case 26:
                            // Rewinds and goes back to waiting, so the event runs again when the
                            // player next enters, unless an earlier opcode 25 set its kind bit.
                            state = 0;
                            programCounter = 0;
                            eventRunning = false;
                            advance = 0;
                            break;
                        case 27:
                            unit = (Unit) findActor(program[programCounter + 1]);
                            if (unit != null) {
                                // Reloads the unit's own profile at the operand level, which
                                // refills every stat group. It then appends each profile skill
                                // whose threshold is at or below that level. loadProfile does not
                                // reset stats[29], so these skills go after any already held. The
                                // i + 1 test keeps only complete pairs.
                                unit.loadProfile(unit.stats[28], program[programCounter + 2]);
                                short pos = program[programCounter + 2];
                                short[] data = unitProfiles[unit.stats[28]];
                                for (int i = 28; i < data.length && i + 1 < data.length; i += 2) {
                                    if (data[i] <= pos) {
                                        unit.appendSkill(data[i + 1]);
                                    }
                                }
                            }
                            step = 3;
                            break;
                        default:
                            break;
                    }
                    lastOpcode = program[programCounter];
                    if (advance != 0) {
                        programCounter += step;
                        continue;
                    }
                    running = 0;
                }
                break;
            }

            case 8:
            case 10:
            case 11:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 5:
            case 7:
            case 9:
            case 12:
            case 19:
            case 20:
            case 21:
            case 22:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
                switch (state) {
                    case 3:
                        // Whenever positions[0] differs from posX the attack resolves through
                        // advanceTeam. When the hit unit's countdown ends, script entry 0 runs at
                        // the end of this tick.
                        if (positions[0] - posX != 0) {
                            advanceTeam();
                        }
                        if (finished && target.isReady()) {
                            pendingAction = 0;
                        }
                        break;
                    default:
                        break;

                    case 1:
                        // Within 20 units of the player the unit calls startEncounter.
                        if (Util.distance(posX - playerUnit.posX, posY - playerUnit.posY) < 20) {
                            startEncounter();
                        }
                        break;
                    case 0:
                        if (moveMode != 0) {
                            if (speedX == 0 && speedY == 0) {
                                // After 30 still ticks the unit takes the walk (4..7) of the
                                // opposite direction, so it turns round; the walk's speed sets it
                                // moving.
                                if (++idleTicks >= 30) {
                                    setAnimation((getOppositeDir() & 3) + 4, 15);
                                }
                            } else if (!Util.containsPoint(cells, posX + speedX, posY + speedY) || hits != 0) {
                                stepBack();
                            }
                        }
                        // An enemy inside 50 units whose cells meet the player's cell starts an
                        // encounter. The player loses control and the enemy heads straight at the
                        // player at the size of its aimX (or aimY when aimX is 0), or 1280 when
                        // both are 0. Example: aimX -640 gives a speed of 640 along the angle to
                        // the player.
                        if (!friendly && Util.intersects(cells, playerUnit.cellId)
                                && Util.distance(posX - playerUnit.posX, posY - playerUnit.posY) < 50) {
                            state = 1;
                            playerUnit.controllable = false;
                            Unit player = playerUnit;
                            faceTowards(player);
                            setAnimation(kind + 4, 15);
                            int speed;
                            if ((speed = aimX != 0 ? aimX : aimY) < 0) {
                                speed = -speed;
                            } else if (speed == 0) {
                                speed = 1280;
                            }
                            int angle = Util.angle(player.posX - posX, player.posY - posY, true);
                            setSpeedX(Util.projectX(speed, angle));
                            setSpeedY(Util.projectY(speed, angle));
                        }
                        break;
                }
                break;

            case 3:
            case 4:
            case 6:
                switch (state) {
                    case 3:
                        if (positions[0] - posX != 0) {
                            advanceTeam();
                        }
                        if (finished && target.isReady()) {
                            pendingAction = 0;
                        }
                        break;
                    default:
                        break;

                    case 4:
                        // Counts the countdown down each tick and runs script entry 0 when it
                        // reaches zero.
                        if (finished && --programCounter <= 0) {
                            pendingAction = 0;
                        }
                        break;

                    case 0: {
                        int moved = 0;
                        // A pointer press becomes a key: 16388 when it lands inside targetUnit,
                        // otherwise one of four direction keys chosen by the larger of |dx| and
                        // |dy| from the player. Example: dx 30, dy -10 gives 16387.
                        if (Platform.keyHeld(63)) {
                            int pointX = Platform.pointerX + Scene.cameraX;
                            int pointY = Platform.pointerY + Scene.cameraY;
                            int key;
                            if (targetUnit != null && Util.containsPoint(targetUnit.cellId, pointX, pointY)) {
                                key = 16388;
                            } else {
                                int dx = pointX - playerUnit.posX;
                                int dy = pointY - playerUnit.posY;
                                if (dx * dx > dy * dy) {
                                    key = dx >= 0 ? 16387 : 16386;
                                } else {
                                    key = dy >= 0 ? 16385 : 16384;
                                }
                            }
                            Platform.injectKey(0, key);
                            Platform.injectKey(4, key);
                        }
                        for (int i = 0; i < keyMasks.length; i++) {
                            if (Platform.keyHeld(keyMasks[i])) {
                                setAnimation(i + 4, 1039);
                                moved = 1;
                                break;
                            }
                        }
                        if (moved == 0) {
                            setAnimation(0 + (kind & 3), 1039);
                        }
                        targetUnit = null;
                        int nearest = 50;
                        // Every actor in the list is cast to Unit. Of the units with flag 0x40000,
                        // the nearest one closer than 50 becomes targetUnit.
                        for (Unit unit1 = (Unit) firstActor; unit1 != null; unit1 = (Unit) unit1.next) {
                            int distance;
                            if ((unit1.flags & 0x40000) != 0
                                    && (distance = Util.distance(unit1.posX - posX, unit1.posY - posY)) < nearest) {
                                nearest = distance;
                                targetUnit = unit1;
                            }
                        }
                        if (targetUnit != null) {
                            // cursorUnit is made in startLevel. The marker stays hidden over type
                            // 29 targets.
                            cursorUnit.shown = true;
                            switch (targetUnit.type) {
                                default:
                                    break;
                                case 29:
                                    cursorUnit.shown = false;
                                    break;
                            }
                            cursorUnit.setAnimation(0, 1024);
                            cursorUnit.moveTo(targetUnit.posX, targetUnit.posY, false);
                        } else {
                            cursorUnit.shown = false;
                        }
                        break;
                    }
                }
                break;
        }
        // These counters tick for every unit type, after the type branch has read them.
        idleTicks++;
        cooldown--;
        if (pendingAction != -1) {
            runStep(pendingAction);
        }
    }

    private void loadProfile(int type, int level) {
        // Only the first 28 profile entries are copied; [28] is then set to the row index and the
        // level capped at 99. recalcStats(false, ...) refills every group to its new maximum.
        System.arraycopy(unitProfiles[type], 0, stats, 0, 28);
        stats[28] = (short) type;
        stats[0] = (short) Math.min(level, 99);
        recalcStats(false, true);
    }

    public static void saveProgress(String storeName, int slot) {
        int mc;
        int i;
        int dataPos;
        int ud;
        Unit unit;

        mc = teamCounts[0];
        // Party count and the per-stat values are stored as single bytes, so values above 255 are
        // cut to their low byte. loadProgress masks with 0xff when reading them back.
        saveBuffer[0] = (byte) mc;
        saveBuffer[1] = (byte) MainCanvas.stage;
        saveBuffer[2] = (byte) MainCanvas.currentLevel;
        MainCanvas.writeInt(saveBuffer, 3, coins);
        for (i = 0; i < mc; i++) {
            unit = teamUnits[0][i];
            // Unit i starts at byte 7 + 26 * i, so the third unit starts at byte 59.
            dataPos = (i * 26) + 7;
            saveBuffer[dataPos++] = (byte) unit.type;
            MainCanvas.writeInt(saveBuffer, dataPos, unit.posX);
            dataPos += 4;
            MainCanvas.writeInt(saveBuffer, dataPos, unit.posY);
            dataPos += 4;
            for (ud = 0; ud < 5; ud++) {
                if (ud == 1) {
                    MainCanvas.writeInt(saveBuffer, dataPos, unit.stats[ud]);
                    dataPos += 4;
                } else {
                    saveBuffer[dataPos++] = (byte) unit.stats[ud];
                }
            }
            for (ud = 0; ud < 8; ud++) {
                saveBuffer[dataPos++] = (byte) unit.stats[ud + 29];
            }
        }
        // Record ids 2, 3 and 4 under storeName hold the party buffer, inventory and unlockBits;
        // loadProgress reads the same ids.
        Platform.writeRecord(storeName, true, 2, saveBuffer, 0, saveBuffer.length);
        Platform.writeRecord(storeName, true, 3, inventory, 0, inventory.length);
        Platform.writeRecord(storeName, true, 4, unlockBits, 0, unlockBits.length);
    }

    public static boolean loadProgress(String storeName, int slot, int type, short[] mission) {
        int dataPos;
        int group;
        int ud;
        int pos;
        Unit unit;

        // Mode 1 only fills unlockBits and saveBuffer from the store and reports whether record 2
        // gave any bytes. The other modes rebuild the party from whatever saveBuffer holds at that
        // point.
        if (type == 1) {
            Platform.writeRecord(storeName, false, 4, unlockBits, 0, unlockBits.length);
            if (Platform.writeRecord(storeName, false, 2, saveBuffer, 0, saveBuffer.length) > 0) {
                return true;
            }
            return false;
        }
        // A count of 0 is treated as one unit, so a new game still builds a leader from the
        // mission row.
        if (saveBuffer[0] == 0) {
            saveBuffer[0] = 1;
        }
        dataPos = 7;
        for (group = 0; group < saveBuffer[0]; group++) {
            if (mission != null && group == 0) {
                // With a mission row the leader is spawned from mission[1..4] instead of its saved
                // type and position; on mission 0 loading stops right after that spawn, before any
                // stats or coins are restored.
                unit = (Unit) create(mission[1], mission[2], mission[3], mission[4]);
            } else {
                unit = (Unit) create(saveBuffer[dataPos], -1, MainCanvas.readInt(saveBuffer, dataPos + 1), MainCanvas.readInt(saveBuffer, dataPos + 5));
            }
            unit.resetPath();
            if (mission != null && MainCanvas.stage == 0) {
                return true;
            }
            // Skips type and position (1 + 4 + 4 bytes) to reach the stat bytes.
            pos = dataPos + 9;
            for (ud = 0; ud < 5; ud++) {
                if (ud == 1) {
                    unit.stats[ud] = (short) MainCanvas.readInt(saveBuffer, pos);
                    pos += 4;
                } else {
                    unit.stats[ud] = (short) (saveBuffer[pos++] & 0xff);
                }
            }
            for (ud = 0; ud < 8; ud++) {
                unit.stats[ud + 29] = (short) (saveBuffer[pos++] & 0xff);
            }
            // Only level, experience, item ids and skills are restored; refilling then rebuilds
            // every group's current value at its maximum.
            unit.recalcStats(false, true);
            // The first unit is not enlisted here; the others join team 0 behind it.
            if (group != 0) {
                unit.enlist(0);
            }
            dataPos += 26;
        }

        coins = MainCanvas.readInt(saveBuffer, 3);
        Platform.writeRecord(storeName, false, 3, inventory, 0, inventory.length);
        return true;
    }

    public final void recalcStats(boolean full, boolean newLevel) {
        int base;
        int i;
        int dst;
        int out;
        short item;

        // For each of the four groups at 8, 13, 18 and 23, the bonus is the sum of itemTable[id *
        // 9 + group] over the item ids in stats[2..4] that are above 0. For example an id of 16 in
        // stats[3] adds itemTable[144] to group 0.
        base = 8;
        for (i = 0; i < 4; i++) {
            out = 0;
            for (dst = 2; dst <= 4; dst++) {
                item = stats[dst];
                if (item > 0) {
                    out += itemTable[item * 9 + i];
                }
            }
            stats[base + 4] = (short) out;
            // Only the first two groups follow full; the other two are always refilled to their
            // maximum.
            recalcStat(base, (i == 0 || i == 1) ? full : false);
            base += 5;
        }
    }

    /**
     * 等级变高的时候个人属性自动增长
     */
    private void recalcStat(int i, boolean full) {
        // Maximum = bonus + base + level * growth / 8. For profile 0's first group (base 80,
        // growth 160, no bonus), level 1 gives 100 and level 8 gives 240. With full false the
        // current value is then set to that maximum; with full true it is kept and only clamped.
        stats[i + 1] = (short) (stats[i + 4] + stats[i + 2] + ((stats[0] * stats[i + 3]) >> 3));
        clampStat(i, stats[i + (full ? 0 : 1)]);
    }

    public final int clampStat(int i, int value) {
        // For indices from 8 up, the next slot acts as the upper bound, which for a group's
        // current value is its maximum. The floor of 0 applies only when the value is not over
        // that bound. Indices below 8 have no upper bound.
        if (i >= 8 && value > stats[i + 1]) {
            value = stats[i + 1];
        } else if (value < 0) {
            value = 0;
        }
        stats[i] = (short) value;
        return value;
    }

    public final int addStat(int i, int amount) {
        // Example: current 5 plus -12 gives -7, which is stored as 0 and returned, so callers test
        // the result for <= 0.
        return clampStat(i, stats[i] + amount);
    }

    public final int getStat(int i) {
        return stats[i];
    }

    public final int slotItem(int i) {
        // Turns an item id held in a stat into the start of its itemTable row.
        return stats[i] * 9;
    }

    /**
     * 升级模块
     * @return 返回升级后的等级,未升级时为0,为-1时是达到顶级
     */
    public final int advanceExp(int add) {
        int stat0;
        int stat1;
        int level;

        // Gains at most one level per call. Example: level 2 with 20 experience plus 10 gives 30
        // >= 28, so the level becomes 3 with 2 left and the call returns 3. A leftover above the
        // next threshold waits for a later call. Reaching the cap sets experience to 0.
        stat0 = stats[0];
        if (stat0 == expThresholds.length - 1) {
            level = -1;
        } else {
            stat1 = add + stats[1];
            if (stat1 >= expThresholds[stat0]) {
                stat1 -= expThresholds[stat0];
                level = ++stat0;
                if (stat0 == expThresholds.length - 1) {
                    stat1 = 0;
                }
                stats[0] = (short) stat0;
                /* 升级导致人物强度发生变化 */
                for (int j = 8; j < 28; j += 5) {
                    recalcStat(j, false);
                }
            } else {
                level = 0;
            }
            stats[1] = (short) stat1;
        }
        return level;
    }

    public final void appendSkill(int id) {
        // Skills fill slots 30..36, so a unit holds at most seven.
        stats[30 + stats[29]] = (short) id;
        stats[29]++;
    }

    public static int addItem(int index, int amount) {
        int value;

        // Adds to an inventory count, not to coins; the result is kept in 0..99 and returned.
        value = amount + inventory[index];
        if (value <= 0) {
            value = 0;
        } else if (value > 99) {
            value = 99;
        }
        inventory[index] = (byte) value;
        return value;
    }

    private void enlist(int team) {
        Unit[] units;
        int i;

        units = teamUnits[team];
        // Takes the first empty slot, and the team count becomes that slot + 1, which relies on
        // slots being filled from 0. A full team leaves everything unchanged.
        for (i = 0; i < units.length; i++) {
            if (units[i] == null) {
                units[i] = this;
                teamCounts[team] = i + 1;
                break;
            }
        }
        if (i == units.length) {
            return;
        }
        endFade();
        if (team == 0) {
            // Slot 0 is always the leader; the other party members are hidden and take no input
            // until placed in battle.
            Scene.target = playerUnit = units[0];
            if (this != playerUnit) {
                shown = false;
                controllable = false;
            }
            markStarted();
        }
    }

    private static void clearTeam(int team) {
        Unit[] units;
        int i;

        units = teamUnits[team];
        // Stops and removes units up to the first empty slot, then sets the team count to 0.
        for (i = 0; i < units.length && units[i] != null; i++) {
            units[i].release(false);
            units[i] = null;
        }
        teamCounts[team] = 0;
    }

    public final int getDialogId() {
        return dialogId;
    }

    public final void prepareAction() {
        short[] table;
        int roll;
        int i;

        // Walks the profile pairs from the end, down to the pair at index 30, and takes the first
        // whose threshold is at or below a roll of 0..31. For profile 0, roll 10 picks id 45 (row
        // 405), roll 6 picks id 52, and roll 2 matches nothing and leaves row 0.
        roll = randomBelow(32);
        table = unitProfiles[stats[28]];
        MainCanvas.actionTimer = 0;
        for (i = table.length - 2; i > 28; i -= 2) {
            if (roll >= table[i]) {
                MainCanvas.actionTimer = table[i + 1] * 9;
                break;
            }
        }
        hpDelta = itemTable[MainCanvas.actionTimer];
    }

    private void startEncounter() {
        encounterUnit = this;
        MainCanvas.startFade();
        MainCanvas.playSound(1, -1);
    }

    public final void startBattle() {
        int extra;
        int i;
        Unit spawn;
        Actor actor;
        Unit zone;

        if (MainCanvas.checkA()) {
            return;
        }
        // The battle zone is the first type 1 actor whose positions[0] - posX is 2 and whose cells
        // contain this unit's position.
        actor = Actor.firstActor;
        while (true) {
            if (actor == null) {
                zone = null;
                break;
            }
            if (actor.type == 1 && actor.positions[0] - actor.posX == 2 && Util.containsPoint(actor.cells, posX, posY)) {
                zone = (Unit) actor;
                break;
            }
            actor = actor.next;
        }
        if (zone != null) {
            savedX = playerUnit.posX;
            savedY = playerUnit.posY;
            battleZone = zone;
            // The spawn point is the actor found in the zone's opposite direction; without one the
            // player simply gets control back below.
            if ((spawn = jumpTo(zone.getOppositeDir())) != null) {
                Scene.scrollTo(spawn.posX, spawn.posY);
                Scene.setBattleView(true);
                clearTeam(1);
                enlist(1);
                // Unless hasFlag is true for this unit, it is joined by 0 or 1 copies of its own
                // type, plus one more when the party has more than one member.
                if (!hasFlag(0, 1)) {
                    extra = randomBelow(2);
                    if (teamCounts[0] > 1) {
                        extra++;
                    }
                    for (i = 0; i < extra; i++) {
                        ((Unit) create(type, -1, 0, 0)).enlist(1);
                    }
                }
                // Each side is spaced down the lower half of the screen. Example: height 320 and
                // two allies give a gap of 320 / 12 = 26 and rows at y 186, 212 and 238. With
                // width 240 the margin goes 60, 40, 20, so enemies are placed from the left edge
                // and allies from the right. placeUnit skips empty slots.
                int allyGap = Platform.height / (4 * (teamCounts[0] + 1));
                int enemyGap = Platform.height / (4 * (teamCounts[1] + 1));
                int allyY = Platform.height - Platform.height / 2 + allyGap;
                int enemyY = Platform.height - Platform.height / 2 + enemyGap;
                int margin = Platform.width / 6 + 20;
                for (i = 0; i < 3; i++) {
                    placeUnit(teamUnits[1][i], teamUnits[0][0], Scene.cameraX + margin, Scene.cameraY + enemyY);
                    placeUnit(teamUnits[0][i], teamUnits[1][0], Scene.cameraX + Platform.width - margin, Scene.cameraY + allyY);
                    margin -= 20;
                    allyY += allyGap;
                    enemyY += enemyGap;
                }
                MainCanvas.enterBattle(true, 0);
                return;
            }
        }
        playerUnit.controllable = true;
        release(false);
    }

    public final boolean isReady() {
        // Each call counts the countdown down. Once it is used up, the unit is ready if it is in
        // state 2 or has no current value left in stats[8]; a unit that still has some and is not
        // in state 2 is not ready.
        if (--programCounter <= 0) {
            if (state != 2) {
                if (stats[8] > 0) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private void advanceTeam() {
        Unit unit;

        programCounter = 0;

        int facing = 0;
        // When the action row has a positive value at offset 2 and a value of 0 or more at offset
        // 3, each hit unit also gets setAction with those two values.
        if (MainCanvas.actionTimer > 0 && itemTable[MainCanvas.actionTimer + 2] > 0 && itemTable[MainCanvas.actionTimer + 3] >= 0) {
            facing = 1;
        }
        // A -2 at offset 6 hits every living unit of the side chosen by MainCanvas.useSecondParty, and
        // target ends as the last one hit. Otherwise only the current target is hit. Each
        // hit unit gets a 25-tick countdown, and its stats[8] changes by the value stored in its
        // hpDelta. At 0 it runs script step 5; otherwise it runs step 9 when defending or step 4.
        if (itemTable[MainCanvas.actionTimer + 6] == -2) {
            int ts = (MainCanvas.useSecondParty) ? 1 : 0;
            for (int i2 = 0; i2 < teamCounts[ts]; i2++) {
                unit = teamUnits[ts][i2];
                if (unit.stats[8] > 0) {
                    unit.programCounter = 25;
                    unit.hpDelta = computeDamage(this, unit);
                    unit.lastOpcode = 0;
                    if (unit.addStat(8, unit.hpDelta) <= 0) {
                        unit.runStep(5);
                    } else {
                        unit.runStep(unit.defending ? 9 : 4);
                    }
                    target = unit;
                    if (facing != 0) {
                        unit.setAction(itemTable[MainCanvas.actionTimer + 2], itemTable[MainCanvas.actionTimer + 3], false);
                    }
                }
            }
        } else {
            target.programCounter = 25;
            target.hpDelta = computeDamage(this, target);
            target.lastOpcode = 0;
            if (target.addStat(8, target.hpDelta) <= 0) {
                target.runStep(5);
            } else {
                target.runStep(target.defending ? 9 : 4);
            }
            if (facing != 0) {
                target.setAction(itemTable[MainCanvas.actionTimer + 2], itemTable[MainCanvas.actionTimer + 3], false);
            }
        }
    }

    private static int computeDamage(Unit attacker, Unit defender) {
        int vel;
        int spread;

        // Uses the attacker's level and stats[18] against the defender's level and stats[23].
        // Example: 4 * 20 / 2 + 20 * 20 / 10 = 80; a non-friendly attacker halves this to 40. The
        // spread of 10 then gives 35..44, and a defending target halves it again. Any result of 0
        // or below counts as 1.
        vel = (attacker.stats[0] * attacker.stats[18]) / defender.stats[0]
                + (attacker.stats[18] * attacker.stats[18]) / defender.stats[23];
        if (!attacker.friendly) {
            vel = vel >> 1;
        }
        if (vel <= 0) {
            vel = 1;
        } else {
            if ((spread = vel >> 2) > 0) {
                vel += randomBelow(spread) - (spread >> 1);
            }
            if (defender.defending) {
                vel = vel >> 1;
            }
        }
        // The return is attacker.hpDelta minus the damage, so with hpDelta 0 a damage of 12
        // returns -12 and advanceTeam lowers stats[8] by 12.
        return attacker.hpDelta - ((vel <= 0 ? 1 : vel));
    }

    private void updateMoveMode() {
        // Horizontal motion takes priority: 1 for moving along x, 2 for moving only along y, 0
        // when still.
        if (speedX != 0) {
            moveMode = 1;
        } else if (this.speedY != 0) {
            moveMode = 2;
        } else {
            moveMode = 0;
        }
    }

    private void stepBack() {
        if (!(this.speedX == 0 && this.speedY == 0)) {
            setAnimation(kind - 4, 15);
            idleTicks = 0;
        }
    }

    private void faceTowards(Unit target) {
        int facing;
        int dx;
        int dy;
        int anim;

        stepBack();
        // The unit's four animations share kind & ~3. A target within 10 units horizontally picks
        // offset 2 when it has a larger y and 3 otherwise; any other target picks offset 1 when it
        // has a larger x and 0 otherwise. Example: dx 5, dy -30 gives offset 3.
        facing = this.kind & ~3;
        dx = target.posX - posX;
        dy = target.posY - posY;
        if (dx < 10 && dx > -10) {
            anim = facing + ((dy > 0) ? 2 : 3);
        } else {
            anim = facing + ((dx > 0) ? 1 : 0);
        }
        setAnimation(anim, 15);
    }

    public final void engage(Unit unit) {
        faceTowards(unit);
        unit.faceTowards(this);
    }

    private void interact() {
        int dy;
        // The difference positions[0] - posX selects the behaviour. Value 1 acts only while key
        // 32772 is held or probe succeeds, then falls through to value 0. There, a positions[1] -
        // posY of 1..MainCanvas.columns opens that choice and leaves the jump to startLevel; any other value
        // jumps at once.
        switch (positions[0] - posX) {
            default:
                break;
            case 1:
                if (!Platform.keyHeld(32772) && !probe(probeOffsets)) {
                    break;
                }
                /* fall through */
            case 0:
                dy = positions[1] - posY;
                int dir = getOppositeDir();
                if (dy > 0 && dy <= MainCanvas.columns) {
                    Scene.finish(dy - 1);
                    pendingSlot = dir;
                    return;
                }
                jumpTo(dir);
                break;
        }
    }

    private static Unit jumpTo(int dir) {
        Unit unit;

        // Teleports the player to the actor found in direction dir. Camera bounds come from that
        // actor's cells when its positions[2] - posX is positive, and from the default region
        // otherwise.
        if ((unit = (Unit) findActorAt(1, dir)) != null) {
            playerUnit.moveTo(unit.posX, unit.posY, true);
            if ((unit.positions[2] - unit.posX) > 0) {
                updateView((Actor) unit);
            } else {
                updateView((Actor) null);
            }
        } else {
            updateView((Actor) null);
        }
        return unit;
    }

    private int getOppositeDir() {
        // Flips the low bit of kind: 4 gives 5 and 5 gives 4.
        if ((kind & 1) == 0) {
            return kind + 1;
        }
        return kind - 1;
    }

    public static void startLevel() {
        int i;

        // After a choice, the party's paths are reset and the stored jump is made. Otherwise the
        // party is rebuilt from saveBuffer: with MainCanvas.pendingLevel -2 as saved, or else from the current
        // mission row, followed by an immediate save.
        if (pendingSlot >= 0) {
            for (i = 0; i < teamCounts[0]; i++) {
                teamUnits[0][i].resetPath();
            }
            jumpTo(pendingSlot);
            pendingSlot = -1;
        } else {
            updateView((Actor) null);
            if (MainCanvas.pendingLevel == -2) {
                loadProgress("sj1", 2, 2, null);
            } else {
                loadProgress("sj1", 2, 2, MainCanvas.stageTable[MainCanvas.stage]);
                saveProgress("sj1", 2);
            }
        }
        // A fresh cursor marker is built every turn, so it must be created here before the party's
        // state 0 tick uses it.
        cursorUnit = (Unit) create(36, -1, 0, 0);
        cursorUnit.endFade();
        cursorUnit.shown = false;
        MainCanvas.playBackgroundSound();
    }

    public static void resetTeams() {
        int i;

        targetUnit = null;
        // While a choice jump is pending the party and inventory survive; the enemy team is always
        // cleared.
        if (pendingSlot == -1) {
            playerUnit = null;
            clearTeam(0);
            for (i = 0; i < inventory.length; i++) {
                inventory[i] = 0;
            }
        }
        clearTeam(1);
    }

    private static void updateView(Actor actor) {
        if (actor == null) {
            actor = findActorAt(1, 0);
        }
        if (actor != null) {
            // Passes the actor's cells, grown by 15, to the camera as its bounds.
            Scene.setBounds(actor.cells[0], actor.cells[1], actor.cells[2], actor.cells[3], 15);
        } else {
            Scene.resetBounds();
        }
    }

    private static void placeUnit(Unit unit, Unit facing, int x, int y) {
        if (unit == null) {
            return;
        }
        unit.moveTo(x, y, true);
        if (facing != null) {
            unit.faceTowards(facing);
        }
        unit.controllable = true;
        unit.shown = true;
        unit.defending = false;
        // Step 0 of the unit's script resets its battle pose.
        unit.runStep(0);
    }

    public static void endBattle(boolean isEnemyInit) {
        int i;
        Unit unit1;

        // Closes the battle: enemies are removed, followers are hidden again, and any party unit
        // at 0 in stats[8] is set back to 1 before step 6 runs. The player then returns to the
        // saved spot through the zone's kind.
        MainCanvas.enterBattle(false, 0);
        clearTeam(1);
        for (i = 0; i < teamCounts[0]; i++) {
            unit1 = teamUnits[0][i];
            if (i > 0) {
                unit1.controllable = false;
                unit1.shown = false;
            }
            if (unit1.stats[8] <= 0) {
                unit1.clampStat(8, 1);
            }
            unit1.runStep(6);
        }
        jumpTo(battleZone.kind);
        playerUnit.moveTo(savedX, savedY, true);
        Scene.setBattleView(false);
        Scene.scrollTo(savedX, savedY);
        MainCanvas.stopSound();
        MainCanvas.playBackgroundSound();
    }

    /**
     * True when no unit of the team has anything left in stats[8], which is how a wiped team is
     * detected.
     */
    public static boolean isDefeated(int team) {
        Unit[] units;
        int i;

        units = teamUnits[team];
        for (i = 0; i < teamCounts[team] && units[i] != null; i++) {
            if (units[i].stats[8] > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when any party unit has 0 or less in stats[8].
     */
    public static boolean hasFallenUnit(int single) {
        Unit[] units;

        units = teamUnits[0];
        for (int i = 0; i < teamCounts[0] && units[i] != null; i++) {
            if (units[i].stats[8] <= 0) {
                return true;
            }
        }
        return false;
    }

    public static Unit getTeamUnit(int team, int position) {
        return teamUnits[team][position];
    }

    public static int nextTeamIndex(int team, int index, int step, boolean loop) {
        // Moves by step, wrapped through Util.wrap with the team count, until it lands on a
        // unit with stats[8] above 0. With loop true it returns after one move. With loop false at
        // least one living unit is required, because the loop only exits on one.
        if (step == 0) {
            return index;
        }
        do {
            index = Util.wrap(index + step, teamCounts[team]);
            if (loop) {
                return index;
            }
        } while (teamUnits[team][index].stats[8] <= 0);
        return index;
    }

    public static Unit pickRandomUnit(int t, boolean loop) {
        // Starting one below the random index makes the first +1 move land on it. Example: count 3
        // and roll 1 start at 0 and move to 1, then on to 2 if unit 1 is down.
        int index = nextTeamIndex(0, randomBelow(teamCounts[0]) - 1, 1, false);
        return teamUnits[0][index];
    }

    public static int firstActiveIndex(int team, boolean loop) {
        Unit[] units;
        int i;

        units = teamUnits[team];
        for (i = 0; i < teamCounts[team] && units[i] != null; i++) {
            if (units[i].stats[8] > 0) {
                return i;
            }
        }
        // Returns 0 when no unit is alive, whereas firstAttackableIndex returns -1.
        return 0;
    }

    public static int firstAttackableIndex(int team, boolean loop) {
        Unit[] units;
        int i;

        units = teamUnits[team];
        for (i = 0; i < teamCounts[team] && units[i] != null; i++) {
            // A unit qualifies only if it is alive and probe succeeds with probeOffsets.
            if (units[i].stats[8] > 0 && units[i].probe(probeOffsets)) {
                return i;
            }
        }
        return -1;
    }

    public static void startTurn(int team) {
        int i;

        // Clears defending on every party unit.
        for (i = 0; i < teamCounts[0]; i++) {
            teamUnits[0][i].defending = false;
        }
    }

    public static void clearDeltas(int team) {
        Unit unit;
        int i;

        for (i = 0; i < teamCounts[team]; i++) {
            unit = teamUnits[team][i];
            unit.hpDelta = 0;
            unit.lastOpcode = 0;
        }
    }

    public static void moveFormation(int x, int y, int mode) {
        Sprite sprite;
        int i;

        for (i = 0; i < teamCounts[0]; i++) {
            sprite = teamUnits[0][i];
            // Shifts each party sprite's anchorX by 2048, keeping anchorY.
            sprite.setAnchor(sprite.anchorX + 2048, sprite.anchorY, false);
        }
    }

    public static void triggerAll(int d, int level) {
        Unit unit;
        int i;

        for (i = 0; i < teamCounts[0]; i++) {
            unit = teamUnits[0][i];
            if (unit.stats[8] > 0) {
                // Script step 7 runs only for party units with stats[8] above 0.
                teamUnits[0][i].runStep(7);
            }
        }
    }

    /**
     * Sums team 1's reward values and rolls up to three drop entries.
     */
    public static void computeRewards() {
        short[] row;
        int depth;
        int last;
        int value;
        int slot;
        short level;
        Unit unit;
        Unit[] units;
        int i;

        // For each enemy with stats[1] of 0 or more, the level times the first two rewardTable
        // entries is summed, and one roll, 0..31 plus 32 per level above 1, is checked against
        // every triple from the end. A match adds to that id's count or appends a new pair; the
        // third distinct id ends the method, which keeps writes inside rewards. Example for row
        // 0: level 1 rolling 29 matches (28, 32, 30) and yields id 32.
        rewardCount = 0;
        rewards[0] = 0;
        rewards[1] = 0;
        units = teamUnits[1];
        for (i = 0; i < teamCounts[1]; i++) {
            unit = units[i];
            level = unit.stats[0];
            if (unit.stats[1] >= 0) {
                row = rewardTable[unit.stats[1]];
                rewards[0] += row[0] * level;
                rewards[1] += row[1] * level;
                value = randomBelow(32) + (level - 1 << 5);
                for (depth = row.length - 3; depth > 1; depth -= 3) {
                    if (row[depth] <= value && value <= row[depth + 2]) {
                        last = (rewardCount << 1) + 2;
                        for (slot = 2; slot < last; slot += 2) {
                            if (rewards[slot] == row[depth + 1]) {
                                rewards[slot + 1]++;
                                slot = -1;
                                break;
                            }
                        }
                        if (slot > 0) {
                            rewards[last] = row[depth + 1];
                            rewards[last + 1] = 1;
                            if (++rewardCount >= 3) {
                                return;
                            }
                        }
                    } else if ((value & ~0x1f) > (row[depth + 2] & ~0x1f)) {
                        value -= 32;
                        depth += 3;
                    }
                }
            }
        }
    }

    public final int skillForLevel(int level) {
        int i;
        short[] row;

        // Scans the profile pairs for one whose first value equals level and returns its second
        // value, or -1 when none matches.
        row = unitProfiles[stats[28]];
        for (i = 28; i < row.length; i += 2) {
            if (row[i] == level) {
                return row[i + 1];
            }
        }
        return -1;
    }

    public final boolean hasFlag(int rate, int skill) {
        short[] row;

        row = unitProfiles[stats[28]];
        // True when the profile has entries past 28 and bit 0 of entry 28 is set, as for entries 1
        // or 3. startBattle uses it to stop extra enemies from being spawned.
        if (row.length > 28 && (row[28] & 1) != 0) {
            return true;
        }
        return false;
    }

    public static void setQuest(int quest, boolean notify) {
        // Kept in byte 63 of unlockBits so it is saved with record 4; stored as a byte, so the
        // quest must fit in -128..127.
        unlockBits[63] = (byte) quest;
        if (notify) {
            MainCanvas.showTaskUpdate(quest);
        }
    }

    public static int getQuest() {
        return unlockBits[63];
    }

    /**
     * Indexed by kind - 1. Positive entries are item ids; negative entries pay coins, so -3 gives
     * 300.
     */
    private static byte[] dropItems = {
        1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, -3, -4
    };

    public static void dropLoot(Unit unit) {
        int index = unit.kind - 1;
        // The same per-kind byte that initByType checks for type 29 units. tick also calls
        // release(false) on a type 29 unit once kind is 46 and MainCanvas.messageOpen is false.
        unlockBits[index + 16] = 1;
        byte possible = dropItems[index];
        if (possible < 0) {
            int amount = -possible * 100;
            coins += amount;
            MainCanvas.showMessage(("\u83b7\u5f97:") + amount + ("\u91d1\u5e01"));
        } else {
            addItem(possible, 1);
            MainCanvas.showMessage(("\u83b7\u5f97:") + MainCanvas.getItemName(possible * 9));
        }
        unit.setAnimation(46, 0);
    }

    public static void clearUnlockBits() {
        // Also clears byte 63, so the quest is reset to 0 along with the flags.
        for (int i = 0; i < 64; i++) {
            unlockBits[i] = 0;
        }
    }

    private static boolean isUnlocked(int kind) {
        int bit;

        // Bit kind & 7 of byte kind >> 3; kind 13 tests byte 1 with mask 0x20.
        bit = kind & 7;
        int index = ((kind - bit) >> 3) + 0;
        int mask = 1 << bit;
        if ((unlockBits[index] & mask) != 0) {
            return true;
        }
        return false;
    }
}
