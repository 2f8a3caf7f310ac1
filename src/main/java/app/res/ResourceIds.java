/*
 * Keeps fixed int tables of attribute ids plus named positions into some of them, with no methods
 * and no instance state. Each table is a public static final array. Each position is a
 * compile-time int constant whose value equals the number after INDEX_ in its name and is below
 * the length of the table it names, so a reader pairs a table with one of its constants to pick
 * out one entry. Only the names link ATTRS_n_INDEX_i to ATTRS_n. Inserting, removing or reordering
 * an entry changes which id every later position picks, so that table's constants must be
 * renumbered to match.
 */
package app.res;

/**
 * Attribute id tables and the positions of single attributes within those tables.
 * Each ATTRS_n_INDEX_i constant is the position of an attribute inside the table ATTRS_n.
 */
public final class ResourceIds {

    /**
     * Twenty-nine ids. Like every non-empty table in this class, they run in ascending order with
     * no value repeated inside the table. The modifier final fixes only the array reference: any
     * code that can see the array can overwrite an element, and every reader shares that one
     * array. Entries 3 to 8, the consecutive ids 2130968862 through 2130968867, recur as one run
     * at positions 5 to 10 of ATTRS_132, so a position is only meaningful with its own table.
     */
    public final static int[] ATTRS_1 = {
        2130968642, 2130968649, 2130968650, 2130968862, 2130968863, 2130968864, 2130968865, 2130968866,
        2130968867, 2130968919, 2130968937, 2130968938, 2130968969, 2130969118, 2130969125, 2130969131,
        2130969132, 2130969136, 2130969155, 2130969177, 2130969305, 2130969484, 2130969532, 2130969539,
        2130969540, 2130969673, 2130969677, 2130969805, 2130969819
    };
    /**
     * A one-entry table. 16842931 is also entry 0 of ATTRS_43, ATTRS_68 and ATTRS_101, and
     * ATTRS_101_INDEX_0 selects it there.
     */
    public final static int[] ATTRS_2 = {
        16842931
    };
    /**
     * A one-entry table. 16843071 also appears as entry 0 of ATTRS_27, entry 3 of ATTRS_130 and
     * entry 4 of ATTRS_133.
     */
    public final static int[] ATTRS_3 = {
        16843071
    };
    /**
     * An empty table with length 0, so reading any index of it throws
     * ArrayIndexOutOfBoundsException, and no INDEX constant is declared for it. ATTRS_14 is empty
     * in the same way.
     */
    public final static int[] ATTRS_4 = {};
    /**
     * Six ids. Five of them, all but 2130968797, also appear in ATTRS_1 in the same relative order
     * but at other positions: 2130969819 is last in both, which is position 5 here and position 28
     * there.
     */
    public final static int[] ATTRS_5 = {
        2130968642, 2130968649, 2130968797, 2130969118, 2130969677, 2130969819
    };
    public final static int[] ATTRS_6 = {
        2130968995, 2130969161
    };
    /**
     * Eight ids. The first, 16842994, is also entry 1 of both ATTRS_126 and ATTRS_140.
     */
    public final static int[] ATTRS_7 = {
        16842994, 2130968705, 2130968708, 2130969292, 2130969293, 2130969480, 2130969619, 2130969625
    };
    /**
     * The same six ids in the same order as ATTRS_121. The two initializers create two separate
     * array objects, so a write to an element of one does not show in the other.
     */
    public final static int[] ATTRS_8 = {
        16843036, 16843156, 16843157, 16843158, 16843532, 16843533
    };
    /**
     * 16843161 is entry 1 here, entry 0 of ATTRS_10 and the sole entry of ATTRS_122, which is the
     * same id at different positions.
     */
    public final static int[] ATTRS_9 = {
        16842960, 16843161
    };
    public final static int[] ATTRS_10 = {
        16843161, 16843849, 16843850, 16843851
    };
    /**
     * Eight ids, with a constant for every position from ATTRS_11_INDEX_0 to ATTRS_11_INDEX_7. For
     * example, ATTRS_11[ATTRS_11_INDEX_3] is 2130968969.
     */
    public final static int[] ATTRS_11 = {
        16842964, 16843919, 16844096, 2130968969, 2130968996, 2130969282, 2130969283, 2130969663
    };
    public final static int[] ATTRS_12 = {
        2130969652, 2130969653, 2130969657, 2130969658
    };
    /**
     * Three ids named by ATTRS_13_INDEX_0 to ATTRS_13_INDEX_2, so the last name picks 2130969280.
     */
    public final static int[] ATTRS_13 = {
        2130969278, 2130969279, 2130969280
    };
    /**
     * A second empty table. As with ATTRS_4, any indexed read throws.
     */
    public final static int[] ATTRS_14 = {};
    public final static int[] ATTRS_15 = {
        16843033, 2130969643, 2130969803, 2130969804
    };
    /**
     * Four ids. The first, 16843074, is also entry 2 of ATTRS_124.
     */
    public final static int[] ATTRS_16 = {
        16843074, 2130969799, 2130969800, 2130969801
    };
    /**
     * Seven ids. The first, 16842804, also opens ATTRS_18, ATTRS_29, ATTRS_86, ATTRS_131 and
     * ATTRS_133.
     */
    public final static int[] ATTRS_17 = {
        16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667
    };
    /**
     * Twenty-two ids. The last four, 2130969095, 2130969106, 2130969718 and 2130969773, are also
     * the last four of ATTRS_128, where ATTRS_128_INDEX_12 and ATTRS_128_INDEX_14 name the first
     * and third of them.
     */
    public final static int[] ATTRS_18 = {
        16842804, 2130968636, 2130968637, 2130968638, 2130968639, 2130968640, 2130968950, 2130968951,
        2130968952, 2130968953, 2130968955, 2130968956, 2130968957, 2130968958, 2130968973, 2130969027,
        2130969095, 2130969106, 2130969203, 2130969285, 2130969718, 2130969773
    };
    /**
     * The largest table with no INDEX constant. Runs of consecutive ids, such as 2130968578
     * through 2130968590, must keep their order, since any edit shifts every later position.
     */
    public final static int[] ATTRS_19 = {
        16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583,
        2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968592,
        2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600,
        2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608,
        2130968609, 2130968610, 2130968614, 2130968615, 2130968616, 2130968617, 2130968618, 2130968634,
        2130968678, 2130968697, 2130968698, 2130968699, 2130968700, 2130968701, 2130968710, 2130968711,
        2130968744, 2130968755, 2130968810, 2130968811, 2130968812, 2130968814, 2130968815, 2130968816,
        2130968817, 2130968835, 2130968837, 2130968848, 2130968877, 2130968933, 2130968934, 2130968935,
        2130968940, 2130968945, 2130968962, 2130968963, 2130968966, 2130968967, 2130968968, 2130969131,
        2130969149, 2130969288, 2130969289, 2130969290, 2130969291, 2130969294, 2130969295, 2130969296,
        2130969297, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969509, 2130969510,
        2130969511, 2130969531, 2130969533, 2130969565, 2130969567, 2130969568, 2130969569, 2130969593,
        2130969594, 2130969595, 2130969596, 2130969635, 2130969636, 2130969684, 2130969741, 2130969743,
        2130969744, 2130969745, 2130969747, 2130969748, 2130969749, 2130969750, 2130969761, 2130969762,
        2130969822, 2130969823, 2130969825, 2130969826, 2130969871, 2130969885, 2130969886, 2130969887,
        2130969888, 2130969889, 2130969890, 2130969891, 2130969892, 2130969893, 2130969894
    };
    /**
     * Twelve ids, each named by ATTRS_20_INDEX_0 to ATTRS_20_INDEX_11. For example, INDEX_5 picks
     * 2130968658 and INDEX_6 picks 2130969133, the entry right after it.
     */
    public final static int[] ATTRS_20 = {
        2130968643, 2130968653, 2130968654, 2130968656, 2130968657, 2130968658, 2130969133, 2130969134,
        2130969370, 2130969490, 2130969868, 2130969869
    };
    public final static int[] ATTRS_21 = {
        16843065, 2130969123, 2130969156, 2130969411, 2130969612, 2130969614, 2130969834, 2130969837,
        2130969842
    };
    /**
     * Sixteen ids. 2130969502, 2130969504 and 2130969505 also appear in this order in ATTRS_24 and
     * ATTRS_60, at positions 16 to 18 and 3 to 5 there.
     */
    public final static int[] ATTRS_22 = {
        2130968651, 2130968969, 2130969013, 2130969014, 2130969015, 2130969016, 2130969017, 2130969018,
        2130969019, 2130969126, 2130969407, 2130969483, 2130969502, 2130969504, 2130969505, 2130969579
    };
    public final static int[] ATTRS_23 = {
        16843072, 2130969171
    };
    /**
     * Twenty-two ids with constants for positions 0 to 20, while position 21 holds 2130969608.
     * Positions 13 to 19 hold the whole of ATTRS_60 in the same order. So ATTRS_24_INDEX_13 here
     * and position 0 of ATTRS_60 pick the same id, 2130969312.
     */
    public final static int[] ATTRS_24 = {
        16843039, 16843040, 16843840, 2130968651, 2130968665, 2130968666, 2130968667, 2130968668,
        2130968669, 2130968671, 2130968672, 2130968673, 2130969112, 2130969312, 2130969313, 2130969314,
        2130969502, 2130969504, 2130969505, 2130969508, 2130969600, 2130969608
    };
    public final static int[] ATTRS_25 = {
        2130968619
    };
    public final static int[] ATTRS_26 = {
        2130969564, 2130969611
    };
    /**
     * Thirteen ids. Five of the seven ids 2130968868 to 2130968874 that ATTRS_115 holds without a
     * gap appear here, but 2130968870 and 2130968873 do not, so the shared ids sit at different
     * positions in the two tables.
     */
    public final static int[] ATTRS_27 = {
        16843071, 16843072, 2130968721, 2130968722, 2130968723, 2130968725, 2130968726, 2130968727,
        2130968868, 2130968869, 2130968871, 2130968872, 2130968874
    };
    public final static int[] ATTRS_28 = {
        16843016, 2130968741, 2130968742, 2130968743
    };
    /**
     * Forty-two ids. Counting from 0, 2130969600 sits at position 37 and 2130969608 at position
     * 38. The last entry, 2130969778, is at position 41, the highest name ATTRS_29 has.
     */
    public final static int[] ATTRS_29 = {
        16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968747, 2130968748,
        2130968752, 2130968753, 2130968756, 2130968757, 2130968758, 2130968760, 2130968761, 2130968762,
        2130968763, 2130968764, 2130968765, 2130968766, 2130968771, 2130968772, 2130968773, 2130968775,
        2130968790, 2130968791, 2130968792, 2130968793, 2130968794, 2130968795, 2130968796, 2130968984,
        2130969124, 2130969137, 2130969141, 2130969581, 2130969600, 2130969608, 2130969616, 2130969763,
        2130969778
    };
    /**
     * Seven ids. 2130969597 and 2130969627 also appear in ATTRS_75, at positions 1 and 2 there and
     * positions 4 and 6 here.
     */
    public final static int[] ATTRS_30 = {
        2130968746, 2130968767, 2130968768, 2130968769, 2130969597, 2130969626, 2130969627
    };
    public final static int[] ATTRS_31 = {
        2130969157, 2130969159, 2130969160
    };
    /**
     * Two ids, both named by the ATTRS_32 constants.
     */
    public final static int[] ATTRS_32 = {
        2130968786, 2130968789
    };
    /**
     * Three ids. 2130969353 is entry 1 here and entry 0 of ATTRS_107, so ATTRS_33_INDEX_1 and
     * ATTRS_107_INDEX_0 are the names that pick it from each table.
     */
    public final static int[] ATTRS_33 = {
        2130968787, 2130969353, 2130969598
    };
    /**
     * Twenty-four ids. Positions 4 to 11 hold the eight consecutive values 2130968998 through
     * 2130969005.
     */
    public final static int[] ATTRS_34 = {
        2130968801, 2130968802, 2130968803, 2130968875, 2130968998, 2130968999, 2130969000, 2130969001,
        2130969002, 2130969003, 2130969004, 2130969005, 2130969012, 2130969108, 2130969373, 2130969588,
        2130969590, 2130969664, 2130969805, 2130969807, 2130969808, 2130969815, 2130969818, 2130969821
    };
    public final static int[] ATTRS_35 = {
        2130969216, 2130969217
    };
    public final static int[] ATTRS_36 = {
        16843173, 16843551, 16844359, 2130968620, 2130969199
    };
    /**
     * Four ids. 2130968712 is entry 2 here, entry 5 of ATTRS_79 and entry 0 of ATTRS_82, which
     * shows why a position only holds with its own table.
     */
    public final static int[] ATTRS_37 = {
        16843015, 2130968702, 2130968712, 2130968713
    };
    /**
     * One of four large tables, with ATTRS_39, ATTRS_41 and ATTRS_66, that open with 16842948. The
     * one-entry ATTRS_139 holds that same id. The four share long runs from 2130969218 upward but
     * not every value, so an id's position differs from table to table.
     */
    public final static int[] ATTRS_38 = {
        16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
        16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556,
        16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968624, 2130968625,
        2130968660, 2130968661, 2130968662, 2130968740, 2130968857, 2130968858, 2130968949, 2130969075,
        2130969076, 2130969077, 2130969078, 2130969079, 2130969080, 2130969081, 2130969082, 2130969083,
        2130969084, 2130969085, 2130969086, 2130969087, 2130969089, 2130969090, 2130969091, 2130969092,
        2130969093, 2130969218, 2130969219, 2130969220, 2130969221, 2130969222, 2130969223, 2130969224,
        2130969225, 2130969226, 2130969227, 2130969228, 2130969229, 2130969230, 2130969231, 2130969232,
        2130969233, 2130969234, 2130969235, 2130969236, 2130969237, 2130969238, 2130969239, 2130969240,
        2130969241, 2130969242, 2130969243, 2130969244, 2130969245, 2130969246, 2130969247, 2130969248,
        2130969249, 2130969250, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969256,
        2130969257, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969265,
        2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273,
        2130969276, 2130969281, 2130969461, 2130969462, 2130969517, 2130969524, 2130969529, 2130969559,
        2130969560, 2130969561, 2130969845, 2130969847, 2130969849, 2130969876
    };
    /**
     * Of the four large tables that open with 16842948, only this one holds 2130969210 and
     * 2130969277. From the first of these on, its positions no longer line up with ATTRS_38.
     */
    public final static int[] ATTRS_39 = {
        16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997,
        16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699,
        16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968660, 2130968661, 2130968662,
        2130968740, 2130968779, 2130968780, 2130968781, 2130968782, 2130968783, 2130968854, 2130968857,
        2130968858, 2130969075, 2130969076, 2130969077, 2130969078, 2130969079, 2130969080, 2130969081,
        2130969082, 2130969083, 2130969084, 2130969085, 2130969086, 2130969087, 2130969089, 2130969090,
        2130969091, 2130969092, 2130969093, 2130969210, 2130969218, 2130969219, 2130969220, 2130969221,
        2130969222, 2130969223, 2130969224, 2130969225, 2130969226, 2130969227, 2130969228, 2130969229,
        2130969230, 2130969231, 2130969232, 2130969233, 2130969234, 2130969235, 2130969236, 2130969237,
        2130969238, 2130969239, 2130969240, 2130969241, 2130969242, 2130969243, 2130969244, 2130969245,
        2130969246, 2130969247, 2130969248, 2130969249, 2130969250, 2130969251, 2130969252, 2130969253,
        2130969254, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260, 2130969261,
        2130969262, 2130969263, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270,
        2130969271, 2130969272, 2130969273, 2130969276, 2130969277, 2130969281
    };
    /**
     * Two ids, with no INDEX constant.
     */
    public final static int[] ATTRS_40 = {
        2130968860, 2130969528
    };
    /**
     * Close to ATTRS_38 but not equal to it. It adds 16843189 and 16843190, omits 2130969236 and
     * 2130969259, and differs in its last entries as well, so a position copied from ATTRS_38
     * generally picks a different id here.
     */
    public final static int[] ATTRS_41 = {
        16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
        16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554,
        16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840,
        2130968624, 2130968625, 2130968660, 2130968661, 2130968662, 2130968740, 2130968853, 2130968857,
        2130968858, 2130968932, 2130968949, 2130969075, 2130969076, 2130969077, 2130969078, 2130969079,
        2130969080, 2130969081, 2130969082, 2130969083, 2130969084, 2130969085, 2130969086, 2130969087,
        2130969089, 2130969090, 2130969091, 2130969092, 2130969093, 2130969218, 2130969219, 2130969220,
        2130969221, 2130969222, 2130969223, 2130969224, 2130969225, 2130969226, 2130969227, 2130969228,
        2130969229, 2130969230, 2130969231, 2130969232, 2130969233, 2130969234, 2130969235, 2130969237,
        2130969238, 2130969239, 2130969240, 2130969241, 2130969242, 2130969243, 2130969244, 2130969245,
        2130969246, 2130969247, 2130969248, 2130969249, 2130969250, 2130969251, 2130969252, 2130969253,
        2130969254, 2130969255, 2130969256, 2130969257, 2130969258, 2130969260, 2130969261, 2130969262,
        2130969263, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271,
        2130969272, 2130969273, 2130969276, 2130969281, 2130969461, 2130969462, 2130969517, 2130969524,
        2130969529, 2130969561, 2130969847, 2130969849
    };
    /**
     * Two ids, with no INDEX constant.
     */
    public final static int[] ATTRS_42 = {
        2130969198, 2130969662
    };
    public final static int[] ATTRS_43 = {
        16842931, 2130969213, 2130969214, 2130969215, 2130969264, 2130969274, 2130969275
    };
    public final static int[] ATTRS_44 = {
        2130968632, 2130968913, 2130968914, 2130968915, 2130968916, 2130968917, 2130968918, 2130968920,
        2130968921, 2130968922, 2130969409
    };
    public final static int[] ATTRS_45 = {
        2130968630, 2130968631, 2130968659, 2130968809, 2130968954, 2130969111, 2130969634, 2130969784
    };
    /**
     * A one-entry table. 2130968969 is also entry 3 of ATTRS_11 and entry 12 of ATTRS_1.
     */
    public final static int[] ATTRS_46 = {
        2130968969
    };
    public final static int[] ATTRS_47 = {
        2130968800, 2130968969, 2130969006, 2130969124, 2130969616, 2130969620
    };
    /**
     * Two ids. The first, 2130968663, is the sole entry of ATTRS_50, so ATTRS_48_INDEX_0 and
     * ATTRS_50_INDEX_0 both equal 0 and pick the same id.
     */
    public final static int[] ATTRS_48 = {
        2130968663, 2130968664
    };
    /**
     * Seventeen ids. Positions 13 and 14 hold 2130969600 and 2130969608 and are the only positions
     * without an INDEX constant. ATTRS_49_INDEX_16 picks the last entry, 2130969864.
     */
    public final static int[] ATTRS_49 = {
        16842766, 2130968651, 2130968652, 2130968677, 2130968969, 2130968984, 2130969020, 2130969021,
        2130969124, 2130969135, 2130969372, 2130969538, 2130969581, 2130969600, 2130969608, 2130969616,
        2130969864
    };
    public final static int[] ATTRS_50 = {
        2130968663
    };
    public final static int[] ATTRS_51 = {
        2130969188, 2130969286
    };
    /**
     * Seven consecutive ids, 2130969097 through 2130969103, with no INDEX constant.
     */
    public final static int[] ATTRS_52 = {
        2130969097, 2130969098, 2130969099, 2130969100, 2130969101, 2130969102, 2130969103
    };
    public final static int[] ATTRS_53 = {
        16844082, 16844083, 16844095, 16844143, 16844144, 2130969094, 2130969105, 2130969106, 2130969107,
        2130969854
    };
    /**
     * Three ids, each named. ATTRS_54_INDEX_2 picks 2130969109.
     */
    public final static int[] ATTRS_54 = {
        16843017, 16843264, 2130969109
    };
    /**
     * ATTRS_56 is this table without its middle entry 16842960, so 16842961 sits at position 2
     * here but at position 1 there.
     */
    public final static int[] ATTRS_55 = {
        16842755, 16842960, 16842961
    };
    public final static int[] ATTRS_56 = {
        16842755, 16842961
    };
    public final static int[] ATTRS_57 = {
        16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
        16844049, 16844050, 16844051
    };
    public final static int[] ATTRS_58 = {
        16843173, 16844052
    };
    public final static int[] ATTRS_59 = {
        2130968622, 2130968674, 2130968696, 2130968876, 2130968910, 2130969150, 2130969151, 2130969152,
        2130969153, 2130969500, 2130969583, 2130969584, 2130969585, 2130969878
    };
    /**
     * Seven ids equal, in order, to positions 13 to 19 of ATTRS_24. Adding 13 to a position here
     * gives the same id's position there: for 2130969508 that is 6 + 13 = 19.
     */
    public final static int[] ATTRS_60 = {
        2130969312, 2130969313, 2130969314, 2130969502, 2130969504, 2130969505, 2130969508
    };
    /**
     * Nineteen ids. Like ATTRS_62 and ATTRS_64, it holds 2130968912, 2130969110, 2130969461 and
     * 2130969463 in that order. It also holds 16843552 and 16843553, which those two do not, so
     * the shared ids sit two places later here: 2130968912 is at 12 here and at 10 there.
     */
    public final static int[] ATTRS_61 = {
        16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
        16843560, 16843770, 16843840, 2130968912, 2130969110, 2130969461, 2130969463, 2130969845, 2130969847,
        2130969849
    };
    /**
     * Twenty-one ids whose first sixteen match ATTRS_64 position for position. After that,
     * 2130969880 to 2130969884 fill positions 16 to 20 here, while ATTRS_64 holds 2130969879 to
     * 2130969883. So 2130969880 is at position 16 here and 17 in ATTRS_64.
     */
    public final static int[] ATTRS_62 = {
        16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
        16843840, 2130968912, 2130969110, 2130969461, 2130969463, 2130969847, 2130969849, 2130969880,
        2130969881, 2130969882, 2130969883, 2130969884
    };
    public final static int[] ATTRS_63 = {
        2130968912, 2130968949, 2130969110, 2130969196, 2130969463, 2130969517, 2130969519, 2130969520,
        2130969521, 2130969522, 2130969628, 2130969847
    };
    public final static int[] ATTRS_64 = {
        16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
        16843840, 2130968912, 2130969110, 2130969461, 2130969463, 2130969847, 2130969849, 2130969879,
        2130969880, 2130969881, 2130969882, 2130969883
    };
    public final static int[] ATTRS_65 = {
        2130969110, 2130969463, 2130969464, 2130969465, 2130969492, 2130969494, 2130969495, 2130969851,
        2130969852, 2130969853, 2130969873, 2130969874, 2130969875
    };
    /**
     * Shares with ATTRS_38 and ATTRS_39 the run upward from 2130969218. It ends with 2130969371,
     * 2130969375, 2130969410 and 2130969414, which none of the other three large tables holds.
     */
    public final static int[] ATTRS_66 = {
        16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702,
        2130968660, 2130968661, 2130968662, 2130968740, 2130968857, 2130968858, 2130969218, 2130969219,
        2130969220, 2130969221, 2130969222, 2130969223, 2130969224, 2130969225, 2130969226, 2130969227,
        2130969228, 2130969229, 2130969230, 2130969231, 2130969232, 2130969233, 2130969234, 2130969235,
        2130969236, 2130969237, 2130969238, 2130969239, 2130969240, 2130969241, 2130969242, 2130969243,
        2130969244, 2130969245, 2130969246, 2130969247, 2130969248, 2130969249, 2130969250, 2130969251,
        2130969253, 2130969254, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260,
        2130969261, 2130969262, 2130969263, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269,
        2130969270, 2130969271, 2130969272, 2130969273, 2130969276, 2130969281, 2130969371, 2130969375,
        2130969410, 2130969414
    };
    /**
     * Nine ids. 16842948 is at position 1 here, not at position 0 as in ATTRS_38, ATTRS_39,
     * ATTRS_41 and ATTRS_66.
     */
    public final static int[] ATTRS_67 = {
        16842927, 16842948, 16843046, 16843047, 16843048, 2130968938, 2130968943, 2130969405, 2130969615
    };
    public final static int[] ATTRS_68 = {
        16842931, 16842996, 16842997, 16843137
    };
    public final static int[] ATTRS_69 = {
        2130969154, 2130969158
    };
    public final static int[] ATTRS_70 = {
        16843436, 16843437
    };
    public final static int[] ATTRS_71 = {
        2130968644, 2130968645, 2130968646, 2130968647
    };
    public final static int[] ATTRS_72 = {
        2130969325, 2130969326, 2130969327, 2130969328, 2130969329, 2130969330
    };
    /**
     * Six ids, each named by ATTRS_73_INDEX_0 to ATTRS_73_INDEX_5. Positions 2 to 5 hold the
     * consecutive ids 2130969621 to 2130969624.
     */
    public final static int[] ATTRS_73 = {
        16843296, 16843916, 2130969621, 2130969622, 2130969623, 2130969624
    };
    /**
     * Twenty-two ids. 2130969600 and 2130969608 sit at positions 17 and 18, the only unnamed
     * positions. 16843191 to 16843194 fill positions 1 to 4 here, the same ids ATTRS_77 holds at
     * positions 0 to 3.
     */
    public final static int[] ATTRS_74 = {
        16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968651, 2130968652, 2130968884,
        2130968969, 2130969136, 2130969138, 2130969139, 2130969140, 2130969142, 2130969143, 2130969581,
        2130969600, 2130969608, 2130969665, 2130969666, 2130969820
    };
    /**
     * Three ids, each named. 2130968745 is the only one of them not also in ATTRS_30.
     */
    public final static int[] ATTRS_75 = {
        2130968745, 2130969597, 2130969627
    };
    /**
     * Ten ids. Constants name positions 1 to 4 and 6 to 9, so position 0 (16843277) and position 5
     * (2130969489) have no name.
     */
    public final static int[] ATTRS_76 = {
        16843277, 2130968923, 2130968924, 2130968925, 2130968926, 2130969489, 2130969566, 2130969895,
        2130969896, 2130969897
    };
    /**
     * Ten ids, each named. The last, 2130969194, is also entry 11 of ATTRS_99 and entry 25 of
     * ATTRS_101.
     */
    public final static int[] ATTRS_77 = {
        16843191, 16843192, 16843193, 16843194, 2130969169, 2130969181, 2130969182, 2130969189,
        2130969190, 2130969194
    };
    public final static int[] ATTRS_78 = {
        16843237, 2130968724, 2130968747, 2130968749, 2130968750, 2130968751, 2130968752, 2130969581,
        2130969600, 2130969608, 2130969654, 2130969665, 2130969666
    };
    /**
     * Eleven ids. Every position is named except 5, which holds 2130968712. The last, 2130969865,
     * is at position 10; it is also last in ATTRS_82, at position 1, and the sole entry of
     * ATTRS_125.
     */
    public final static int[] ATTRS_79 = {
        16843015, 2130968702, 2130968704, 2130968706, 2130968707, 2130968712, 2130968739, 2130968754,
        2130968986, 2130968992, 2130969865
    };
    public final static int[] ATTRS_80 = {
        2130969655, 2130969656
    };
    public final static int[] ATTRS_81 = {
        2130968939, 2130968941, 2130968942, 2130968944, 2130969204
    };
    /**
     * Both ids also appear in ATTRS_79, at positions 5 and 10 there, while the constants here are
     * 0 and 1.
     */
    public final static int[] ATTRS_82 = {
        2130968712, 2130969865
    };
    /**
     * Just the pair 2130969600 and 2130969608. The same pair sits side by side in ATTRS_24,
     * ATTRS_29, ATTRS_49, ATTRS_74, ATTRS_101, ATTRS_118 and ATTRS_130, at differing positions,
     * for example 8 and 9 in ATTRS_118.
     */
    public final static int[] ATTRS_83 = {
        2130969600, 2130969608
    };
    public final static int[] ATTRS_84 = {
        2130969787, 2130969788, 2130969789, 2130969838, 2130969839, 2130969840
    };
    /**
     * Differs from ATTRS_86 only at position 0, which holds 16843958 here and 16842804 there. The
     * INDEX_1 and INDEX_2 constants of both tables therefore pick 16844159 and 2130969285 alike.
     */
    public final static int[] ATTRS_85 = {
        16843958, 16844159, 2130969285
    };
    public final static int[] ATTRS_86 = {
        16842804, 16844159, 2130969285
    };
    public final static int[] ATTRS_87 = {
        2130968788, 2130969197
    };
    public final static int[] ATTRS_88 = {
        2130969306, 2130969308, 2130969483, 2130969674, 2130969806
    };
    /**
     * Six ids. Five recur in ATTRS_90, but 16843232 does not, so this table is not a subset of
     * that one.
     */
    public final static int[] ATTRS_89 = {
        16842766, 16842960, 16843156, 16843230, 16843231, 16843232
    };
    public final static int[] ATTRS_90 = {
        16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
        16843235, 16843236, 16843237, 16843375, 2130968591, 2130968611, 2130968613, 2130968621, 2130968861,
        2130969142, 2130969143, 2130969491, 2130969613, 2130969828
    };
    public final static int[] ATTRS_91 = {
        16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969537, 2130969667
    };
    public final static int[] ATTRS_92 = {
        2130969415, 2130969416, 2130969417, 2130969418, 2130969419, 2130969420
    };
    public final static int[] ATTRS_93 = {
        2130968624, 2130968625, 2130968949, 2130969460, 2130969462, 2130969517, 2130969559, 2130969560,
        2130969561, 2130969847
    };
    public final static int[] ATTRS_94 = {
        2130969493, 2130969496
    };
    public final static int[] ATTRS_95 = {
        2130968628, 2130968911, 2130969210, 2130969421, 2130969461, 2130969617
    };
    public final static int[] ATTRS_96 = {
        2130968927, 2130969211
    };
    public final static int[] ATTRS_97 = {
        2130969715, 2130969716, 2130969717
    };
    public final static int[] ATTRS_98 = {
        16843093, 16843097, 16843173, 2130969311, 2130969600
    };
    /**
     * Fourteen ids, many also in ATTRS_101. For example, 2130969173 and 2130969174 sit at
     * positions 4 and 5 here and at 13 and 14 there.
     */
    public final static int[] ATTRS_99 = {
        2130968651, 2130968969, 2130969167, 2130969168, 2130969173, 2130969174, 2130969178, 2130969179,
        2130969180, 2130969192, 2130969193, 2130969194, 2130969202, 2130969406
    };
    public final static int[] ATTRS_100 = {
        2130969117, 2130969176, 2130969408, 2130969502, 2130969508
    };
    /**
     * Thirty-five ids. Constants name positions 0 to 27 and 30 to 34, leaving positions 28 and 29,
     * which hold 2130969600 and 2130969608, without names. ATTRS_101_INDEX_34 picks the last
     * entry, 2130969829.
     */
    public final static int[] ATTRS_101 = {
        16842931, 16842964, 16842973, 16843039, 2130968680, 2130968941, 2130968942, 2130968960,
        2130968969, 2130969117, 2130969168, 2130969170, 2130969172, 2130969173, 2130969174, 2130969175,
        2130969180, 2130969181, 2130969182, 2130969183, 2130969184, 2130969185, 2130969186, 2130969187,
        2130969191, 2130969194, 2130969195, 2130969406, 2130969600, 2130969608, 2130969668, 2130969669,
        2130969670, 2130969671, 2130969829
    };
    public final static int[] ATTRS_102 = {
        2130968785, 2130969714
    };
    public final static int[] ATTRS_103 = {
        2130968633, 2130968946, 2130968947, 2130968948, 2130969284, 2130969367, 2130969374, 2130969466,
        2130969487, 2130969498, 2130969582, 2130969638, 2130969639, 2130969640, 2130969641, 2130969642,
        2130969830, 2130969831, 2130969832
    };
    public final static int[] ATTRS_104 = {
        16843126, 16843465, 2130969499
    };
    public final static int[] ATTRS_105 = {
        2130969651
    };
    public final static int[] ATTRS_106 = {
        16842972, 16843551, 2130969252, 2130969461, 2130969876
    };
    public final static int[] ATTRS_107 = {
        2130969353
    };
    public final static int[] ATTRS_108 = {
        2130969412, 2130969867
    };
    public final static int[] ATTRS_109 = {
        2130969501, 2130969507
    };
    public final static int[] ATTRS_110 = {
        16842948, 16842987, 16842993, 2130969022, 2130969023, 2130969024, 2130969025, 2130969026,
        2130969212, 2130969580, 2130969633, 2130969644
    };
    /**
     * One id, named by ATTRS_111_INDEX_0. As in every one-entry table, 0 is the only valid
     * position.
     */
    public final static int[] ATTRS_111 = {
        2130969162
    };
    public final static int[] ATTRS_112 = {
        2130968670
    };
    public final static int[] ATTRS_113 = {
        16842970, 16843039, 16843296, 16843364, 2130968790, 2130968851, 2130968928, 2130969113,
        2130969144, 2130969209, 2130969562, 2130969563, 2130969591, 2130969592, 2130969672, 2130969681,
        2130969877
    };
    /**
     * Ten ids: 2130968879 to 2130968889 without 2130968884. Because of that gap, ATTRS_114_INDEX_5
     * picks 2130968885 rather than 2130968879 + 5.
     */
    public final static int[] ATTRS_114 = {
        2130968879, 2130968880, 2130968881, 2130968882, 2130968883, 2130968885, 2130968886, 2130968887,
        2130968888, 2130968889
    };
    /**
     * Eleven ids. Positions 0 to 6 hold 2130968868 to 2130968874 without a gap, five of which
     * ATTRS_27 also holds. No INDEX constant is declared for this table.
     */
    public final static int[] ATTRS_115 = {
        2130968868, 2130968869, 2130968870, 2130968871, 2130968872, 2130968873, 2130968874, 2130969600,
        2130969608, 2130969665, 2130969666
    };
    public final static int[] ATTRS_116 = {
        16842766, 16842788, 16843078, 16843486, 16843487, 2130969114, 2130969115, 2130969200, 2130969201,
        2130969785, 2130969786, 2130969790, 2130969791, 2130969792, 2130969796, 2130969797, 2130969798,
        2130969802, 2130969834, 2130969835, 2130969836, 2130969841
    };
    public final static int[] ATTRS_117 = {
        2130969630, 2130969631, 2130969632
    };
    /**
     * Ten ids, each named. ATTRS_118_INDEX_8 and ATTRS_118_INDEX_9 pick 2130969600 and 2130969608.
     */
    public final static int[] ATTRS_118 = {
        16843039, 2130968612, 2130968626, 2130968648, 2130968651, 2130968652, 2130968969, 2130969368,
        2130969600, 2130969608
    };
    public final static int[] ATTRS_119 = {
        16842930, 16843126, 16843131, 16843362, 2130969532
    };
    public final static int[] ATTRS_120 = {
        16842960, 2130968859
    };
    /**
     * Equal, entry for entry, to ATTRS_8 but a distinct array object.
     */
    public final static int[] ATTRS_121 = {
        16843036, 16843156, 16843157, 16843158, 16843532, 16843533
    };
    public final static int[] ATTRS_122 = {
        16843161
    };
    public final static int[] ATTRS_123 = {
        2130968929
    };
    public final static int[] ATTRS_124 = {
        16843044, 16843045, 16843074, 2130969618, 2130969637, 2130969682, 2130969683, 2130969685,
        2130969793, 2130969794, 2130969795, 2130969833, 2130969843, 2130969844
    };
    /**
     * A one-entry table holding the last id of ATTRS_79 and of ATTRS_82.
     */
    public final static int[] ATTRS_125 = {
        2130969865
    };
    public final static int[] ATTRS_126 = {
        16842754, 16842994, 16843087
    };
    /**
     * Twenty-six ids from 2130969686 to 2130969713, without 2130969708 and 2130969710. Up to
     * position 21, the entry at position p is 2130969686 + p. After that the rule breaks:
     * ATTRS_127_INDEX_22 picks 2130969709, not 2130969708.
     */
    public final static int[] ATTRS_127 = {
        2130969686, 2130969687, 2130969688, 2130969689, 2130969690, 2130969691, 2130969692, 2130969693,
        2130969694, 2130969695, 2130969696, 2130969697, 2130969698, 2130969699, 2130969700, 2130969701,
        2130969702, 2130969703, 2130969704, 2130969705, 2130969706, 2130969707, 2130969709, 2130969711,
        2130969712, 2130969713
    };
    /**
     * Sixteen ids. Constants name positions 0 to 10, 12 and 14, so 16844165 at 11, 2130969106 at
     * 13 and 2130969773 at 15 have no name.
     */
    public final static int[] ATTRS_128 = {
        16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
        16843108, 16843692, 16844165, 2130969095, 2130969106, 2130969718, 2130969773
    };
    public final static int[] ATTRS_129 = {
        2130969768
    };
    /**
     * Sixty-seven ids, the largest table with constants. Every position except 57 and 58, which
     * hold 2130969600 and 2130969608, is named. ATTRS_130_INDEX_66 picks the last entry,
     * 2130969680.
     */
    public final static int[] ATTRS_130 = {
        16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968685, 2130968686,
        2130968687, 2130968688, 2130968689, 2130968690, 2130968691, 2130968692, 2130968693, 2130968694,
        2130968695, 2130968890, 2130968891, 2130968892, 2130968893, 2130968894, 2130968895, 2130968976,
        2130968977, 2130968978, 2130968979, 2130968980, 2130968981, 2130968987, 2130968988, 2130968989,
        2130968990, 2130968991, 2130968993, 2130968994, 2130968997, 2130969119, 2130969120, 2130969121,
        2130969122, 2130969127, 2130969128, 2130969129, 2130969130, 2130969512, 2130969513, 2130969514,
        2130969515, 2130969516, 2130969525, 2130969526, 2130969527, 2130969534, 2130969535, 2130969536,
        2130969600, 2130969608, 2130969646, 2130969647, 2130969648, 2130969649, 2130969650, 2130969678,
        2130969679, 2130969680
    };
    /**
     * Three ids, each named. 2130968982 and 2130968983 are consecutive, at positions 1 and 2.
     */
    public final static int[] ATTRS_131 = {
        16842804, 2130968982, 2130968983
    };
    /**
     * Thirty ids. Positions 5 to 10 hold 2130968862 through 2130968867, the run that ATTRS_1 holds
     * at positions 3 to 8.
     */
    public final static int[] ATTRS_132 = {
        16842927, 16843072, 2130968703, 2130968798, 2130968799, 2130968862, 2130968863, 2130968864,
        2130968865, 2130968866, 2130968867, 2130969305, 2130969307, 2130969369, 2130969406, 2130969481,
        2130969482, 2130969532, 2130969673, 2130969675, 2130969676, 2130969805, 2130969809, 2130969810,
        2130969811, 2130969812, 2130969813, 2130969814, 2130969816, 2130969817
    };
    public final static int[] ATTRS_133 = {
        16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968651
    };
    public final static int[] ATTRS_134 = {
        16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560,
        16843770, 16843840, 2130969845
    };
    public final static int[] ATTRS_135 = {
        16842960, 2130968641, 2130968855, 2130968856, 2130968964, 2130969211, 2130969458, 2130969517,
        2130969645, 2130969846, 2130969848
    };
    public final static int[] ATTRS_136 = {
        2130968859, 2130969575, 2130969576, 2130969577, 2130969578
    };
    public final static int[] ATTRS_137 = {
        16842752, 16842970, 2130969503, 2130969506, 2130969783
    };
    /**
     * Its three ids are entries 0, 6 and 7 of ATTRS_74.
     */
    public final static int[] ATTRS_138 = {
        16842964, 2130968651, 2130968652
    };
    public final static int[] ATTRS_139 = {
        16842948
    };
    public final static int[] ATTRS_140 = {
        16842960, 16842994, 16842995
    };


    /**
     * Positions within ATTRS_11, one for each of its eight entries. These are compile-time
     * constants, so the compiler copies their values into each class that reads them. After
     * renumbering, such classes must be recompiled to see the new value.
     */
    public final static int ATTRS_11_INDEX_0 = 0;
    public final static int ATTRS_11_INDEX_1 = 1;
    public final static int ATTRS_11_INDEX_2 = 2;
    public final static int ATTRS_11_INDEX_3 = 3;
    public final static int ATTRS_11_INDEX_4 = 4;
    public final static int ATTRS_11_INDEX_5 = 5;
    public final static int ATTRS_11_INDEX_6 = 6;
    public final static int ATTRS_11_INDEX_7 = 7;

    /**
     * Positions 0 to 2, which cover all of ATTRS_13.
     */
    public final static int ATTRS_13_INDEX_0 = 0;
    public final static int ATTRS_13_INDEX_1 = 1;
    public final static int ATTRS_13_INDEX_2 = 2;

    /**
     * Positions 0 to 11, which cover all twelve entries of ATTRS_20.
     */
    public final static int ATTRS_20_INDEX_0 = 0;
    public final static int ATTRS_20_INDEX_1 = 1;
    public final static int ATTRS_20_INDEX_2 = 2;
    public final static int ATTRS_20_INDEX_3 = 3;
    public final static int ATTRS_20_INDEX_4 = 4;
    public final static int ATTRS_20_INDEX_5 = 5;
    public final static int ATTRS_20_INDEX_6 = 6;
    public final static int ATTRS_20_INDEX_7 = 7;
    public final static int ATTRS_20_INDEX_8 = 8;
    public final static int ATTRS_20_INDEX_9 = 9;
    public final static int ATTRS_20_INDEX_10 = 10;
    public final static int ATTRS_20_INDEX_11 = 11;

    /**
     * Positions 0 to 20 of the 22-entry ATTRS_24. Position 21 has no name.
     */
    public final static int ATTRS_24_INDEX_0 = 0;
    public final static int ATTRS_24_INDEX_1 = 1;
    public final static int ATTRS_24_INDEX_2 = 2;
    public final static int ATTRS_24_INDEX_3 = 3;
    public final static int ATTRS_24_INDEX_4 = 4;
    public final static int ATTRS_24_INDEX_5 = 5;
    public final static int ATTRS_24_INDEX_6 = 6;
    public final static int ATTRS_24_INDEX_7 = 7;
    public final static int ATTRS_24_INDEX_8 = 8;
    public final static int ATTRS_24_INDEX_9 = 9;
    public final static int ATTRS_24_INDEX_10 = 10;
    public final static int ATTRS_24_INDEX_11 = 11;
    public final static int ATTRS_24_INDEX_12 = 12;
    public final static int ATTRS_24_INDEX_13 = 13;
    public final static int ATTRS_24_INDEX_14 = 14;
    public final static int ATTRS_24_INDEX_15 = 15;
    public final static int ATTRS_24_INDEX_16 = 16;
    public final static int ATTRS_24_INDEX_17 = 17;
    public final static int ATTRS_24_INDEX_18 = 18;
    public final static int ATTRS_24_INDEX_19 = 19;
    public final static int ATTRS_24_INDEX_20 = 20;

    /**
     * Positions within the 42-entry ATTRS_29. No name is declared for position 2, which holds
     * 16842904, so the names step from INDEX_1 to INDEX_3.
     */
    public final static int ATTRS_29_INDEX_0 = 0;
    public final static int ATTRS_29_INDEX_1 = 1;
    /**
     * ATTRS_29_INDEX_3 picks 16842923, the entry just after the unnamed one.
     */
    public final static int ATTRS_29_INDEX_3 = 3;
    public final static int ATTRS_29_INDEX_4 = 4;
    public final static int ATTRS_29_INDEX_5 = 5;
    public final static int ATTRS_29_INDEX_6 = 6;
    public final static int ATTRS_29_INDEX_7 = 7;
    public final static int ATTRS_29_INDEX_8 = 8;
    public final static int ATTRS_29_INDEX_9 = 9;
    public final static int ATTRS_29_INDEX_10 = 10;
    public final static int ATTRS_29_INDEX_11 = 11;
    public final static int ATTRS_29_INDEX_12 = 12;
    public final static int ATTRS_29_INDEX_13 = 13;
    public final static int ATTRS_29_INDEX_14 = 14;
    public final static int ATTRS_29_INDEX_15 = 15;
    public final static int ATTRS_29_INDEX_16 = 16;
    public final static int ATTRS_29_INDEX_17 = 17;
    public final static int ATTRS_29_INDEX_18 = 18;
    public final static int ATTRS_29_INDEX_19 = 19;
    public final static int ATTRS_29_INDEX_20 = 20;
    public final static int ATTRS_29_INDEX_21 = 21;
    public final static int ATTRS_29_INDEX_22 = 22;
    public final static int ATTRS_29_INDEX_23 = 23;
    public final static int ATTRS_29_INDEX_24 = 24;
    public final static int ATTRS_29_INDEX_25 = 25;
    public final static int ATTRS_29_INDEX_26 = 26;
    public final static int ATTRS_29_INDEX_27 = 27;
    public final static int ATTRS_29_INDEX_28 = 28;
    public final static int ATTRS_29_INDEX_29 = 29;
    public final static int ATTRS_29_INDEX_30 = 30;
    public final static int ATTRS_29_INDEX_31 = 31;
    public final static int ATTRS_29_INDEX_32 = 32;
    public final static int ATTRS_29_INDEX_33 = 33;
    public final static int ATTRS_29_INDEX_34 = 34;
    public final static int ATTRS_29_INDEX_35 = 35;
    public final static int ATTRS_29_INDEX_36 = 36;
    public final static int ATTRS_29_INDEX_37 = 37;
    /**
     * The names resume at 39, which picks 2130969616. Position 38, holding 2130969608, has no
     * name.
     */
    public final static int ATTRS_29_INDEX_39 = 39;
    public final static int ATTRS_29_INDEX_40 = 40;
    public final static int ATTRS_29_INDEX_41 = 41;

    /**
     * Positions 0 and 1, covering both entries of ATTRS_32.
     */
    public final static int ATTRS_32_INDEX_0 = 0;
    public final static int ATTRS_32_INDEX_1 = 1;

    /**
     * Positions 0 to 2 of ATTRS_33. INDEX_1 selects the id that ATTRS_107_INDEX_0 selects in its
     * own table.
     */
    public final static int ATTRS_33_INDEX_0 = 0;
    public final static int ATTRS_33_INDEX_1 = 1;
    public final static int ATTRS_33_INDEX_2 = 2;

    /**
     * Positions 0 and 1 of ATTRS_48.
     */
    public final static int ATTRS_48_INDEX_0 = 0;
    public final static int ATTRS_48_INDEX_1 = 1;

    /**
     * Positions within the 17-entry ATTRS_49.
     */
    public final static int ATTRS_49_INDEX_0 = 0;
    public final static int ATTRS_49_INDEX_1 = 1;
    public final static int ATTRS_49_INDEX_2 = 2;
    public final static int ATTRS_49_INDEX_3 = 3;
    public final static int ATTRS_49_INDEX_4 = 4;
    public final static int ATTRS_49_INDEX_5 = 5;
    public final static int ATTRS_49_INDEX_6 = 6;
    public final static int ATTRS_49_INDEX_7 = 7;
    public final static int ATTRS_49_INDEX_8 = 8;
    public final static int ATTRS_49_INDEX_9 = 9;
    public final static int ATTRS_49_INDEX_10 = 10;
    public final static int ATTRS_49_INDEX_11 = 11;
    public final static int ATTRS_49_INDEX_12 = 12;
    /**
     * The names jump from 12 to 15, passing over positions 13 and 14.
     */
    public final static int ATTRS_49_INDEX_15 = 15;
    public final static int ATTRS_49_INDEX_16 = 16;

    /**
     * The only valid position in the one-entry ATTRS_50.
     */
    public final static int ATTRS_50_INDEX_0 = 0;

    /**
     * Positions 0 to 2, covering all of ATTRS_54.
     */
    public final static int ATTRS_54_INDEX_0 = 0;
    public final static int ATTRS_54_INDEX_1 = 1;
    public final static int ATTRS_54_INDEX_2 = 2;

    /**
     * Positions 0 to 5, covering all six entries of ATTRS_73.
     */
    public final static int ATTRS_73_INDEX_0 = 0;
    public final static int ATTRS_73_INDEX_1 = 1;
    public final static int ATTRS_73_INDEX_2 = 2;
    public final static int ATTRS_73_INDEX_3 = 3;
    public final static int ATTRS_73_INDEX_4 = 4;
    public final static int ATTRS_73_INDEX_5 = 5;

    /**
     * Positions within the 22-entry ATTRS_74.
     */
    public final static int ATTRS_74_INDEX_0 = 0;
    public final static int ATTRS_74_INDEX_1 = 1;
    public final static int ATTRS_74_INDEX_2 = 2;
    public final static int ATTRS_74_INDEX_3 = 3;
    public final static int ATTRS_74_INDEX_4 = 4;
    public final static int ATTRS_74_INDEX_5 = 5;
    public final static int ATTRS_74_INDEX_6 = 6;
    public final static int ATTRS_74_INDEX_7 = 7;
    public final static int ATTRS_74_INDEX_8 = 8;
    public final static int ATTRS_74_INDEX_9 = 9;
    public final static int ATTRS_74_INDEX_10 = 10;
    public final static int ATTRS_74_INDEX_11 = 11;
    public final static int ATTRS_74_INDEX_12 = 12;
    public final static int ATTRS_74_INDEX_13 = 13;
    public final static int ATTRS_74_INDEX_14 = 14;
    public final static int ATTRS_74_INDEX_15 = 15;
    public final static int ATTRS_74_INDEX_16 = 16;
    /**
     * The names jump from 16 to 19, so positions 17 and 18 are unnamed.
     */
    public final static int ATTRS_74_INDEX_19 = 19;
    public final static int ATTRS_74_INDEX_20 = 20;
    public final static int ATTRS_74_INDEX_21 = 21;

    /**
     * Positions 0 to 2, covering all of ATTRS_75.
     */
    public final static int ATTRS_75_INDEX_0 = 0;
    public final static int ATTRS_75_INDEX_1 = 1;
    public final static int ATTRS_75_INDEX_2 = 2;

    /**
     * The names start at 1, so position 0 of ATTRS_76, which holds 16843277, is unnamed.
     */
    public final static int ATTRS_76_INDEX_1 = 1;
    public final static int ATTRS_76_INDEX_2 = 2;
    public final static int ATTRS_76_INDEX_3 = 3;
    public final static int ATTRS_76_INDEX_4 = 4;
    /**
     * The names resume at 6, after position 5, which holds 2130969489.
     */
    public final static int ATTRS_76_INDEX_6 = 6;
    public final static int ATTRS_76_INDEX_7 = 7;
    public final static int ATTRS_76_INDEX_8 = 8;
    public final static int ATTRS_76_INDEX_9 = 9;

    /**
     * Positions 0 to 9, covering all ten entries of ATTRS_77.
     */
    public final static int ATTRS_77_INDEX_0 = 0;
    public final static int ATTRS_77_INDEX_1 = 1;
    public final static int ATTRS_77_INDEX_2 = 2;
    public final static int ATTRS_77_INDEX_3 = 3;
    public final static int ATTRS_77_INDEX_4 = 4;
    public final static int ATTRS_77_INDEX_5 = 5;
    public final static int ATTRS_77_INDEX_6 = 6;
    public final static int ATTRS_77_INDEX_7 = 7;
    public final static int ATTRS_77_INDEX_8 = 8;
    public final static int ATTRS_77_INDEX_9 = 9;

    /**
     * Positions within the eleven-entry ATTRS_79.
     */
    public final static int ATTRS_79_INDEX_0 = 0;
    public final static int ATTRS_79_INDEX_1 = 1;
    public final static int ATTRS_79_INDEX_2 = 2;
    public final static int ATTRS_79_INDEX_3 = 3;
    public final static int ATTRS_79_INDEX_4 = 4;
    /**
     * Position 5, which holds 2130968712, has no name. INDEX_6 picks 2130968739.
     */
    public final static int ATTRS_79_INDEX_6 = 6;
    public final static int ATTRS_79_INDEX_7 = 7;
    public final static int ATTRS_79_INDEX_8 = 8;
    public final static int ATTRS_79_INDEX_9 = 9;
    public final static int ATTRS_79_INDEX_10 = 10;

    /**
     * Positions 0 and 1 of ATTRS_82.
     */
    public final static int ATTRS_82_INDEX_0 = 0;
    public final static int ATTRS_82_INDEX_1 = 1;

    /**
     * Positions 0 and 1 of ATTRS_83.
     */
    public final static int ATTRS_83_INDEX_0 = 0;
    public final static int ATTRS_83_INDEX_1 = 1;

    /**
     * Positions 0 to 2 of ATTRS_85. They have the same values as the ATTRS_86 names.
     */
    public final static int ATTRS_85_INDEX_0 = 0;
    public final static int ATTRS_85_INDEX_1 = 1;
    public final static int ATTRS_85_INDEX_2 = 2;

    /**
     * Positions 0 to 2 of ATTRS_86.
     */
    public final static int ATTRS_86_INDEX_0 = 0;
    public final static int ATTRS_86_INDEX_1 = 1;
    public final static int ATTRS_86_INDEX_2 = 2;

    /**
     * Positions within the 35-entry ATTRS_101.
     */
    public final static int ATTRS_101_INDEX_0 = 0;
    public final static int ATTRS_101_INDEX_1 = 1;
    public final static int ATTRS_101_INDEX_2 = 2;
    public final static int ATTRS_101_INDEX_3 = 3;
    public final static int ATTRS_101_INDEX_4 = 4;
    public final static int ATTRS_101_INDEX_5 = 5;
    public final static int ATTRS_101_INDEX_6 = 6;
    public final static int ATTRS_101_INDEX_7 = 7;
    public final static int ATTRS_101_INDEX_8 = 8;
    public final static int ATTRS_101_INDEX_9 = 9;
    public final static int ATTRS_101_INDEX_10 = 10;
    public final static int ATTRS_101_INDEX_11 = 11;
    public final static int ATTRS_101_INDEX_12 = 12;
    public final static int ATTRS_101_INDEX_13 = 13;
    public final static int ATTRS_101_INDEX_14 = 14;
    public final static int ATTRS_101_INDEX_15 = 15;
    public final static int ATTRS_101_INDEX_16 = 16;
    public final static int ATTRS_101_INDEX_17 = 17;
    public final static int ATTRS_101_INDEX_18 = 18;
    public final static int ATTRS_101_INDEX_19 = 19;
    public final static int ATTRS_101_INDEX_20 = 20;
    public final static int ATTRS_101_INDEX_21 = 21;
    public final static int ATTRS_101_INDEX_22 = 22;
    public final static int ATTRS_101_INDEX_23 = 23;
    public final static int ATTRS_101_INDEX_24 = 24;
    public final static int ATTRS_101_INDEX_25 = 25;
    public final static int ATTRS_101_INDEX_26 = 26;
    public final static int ATTRS_101_INDEX_27 = 27;
    /**
     * The names jump from 27 to 30, passing over positions 28 and 29.
     */
    public final static int ATTRS_101_INDEX_30 = 30;
    public final static int ATTRS_101_INDEX_31 = 31;
    public final static int ATTRS_101_INDEX_32 = 32;
    public final static int ATTRS_101_INDEX_33 = 33;
    public final static int ATTRS_101_INDEX_34 = 34;

    /**
     * The only valid position in the one-entry ATTRS_107. Any other index would throw.
     */
    public final static int ATTRS_107_INDEX_0 = 0;

    /**
     * The only valid position in the one-entry ATTRS_111.
     */
    public final static int ATTRS_111_INDEX_0 = 0;

    /**
     * The only valid position in the one-entry ATTRS_112, whose id is 2130968670.
     */
    public final static int ATTRS_112_INDEX_0 = 0;

    /**
     * Positions 0 to 9, covering all ten entries of ATTRS_114.
     */
    public final static int ATTRS_114_INDEX_0 = 0;
    public final static int ATTRS_114_INDEX_1 = 1;
    public final static int ATTRS_114_INDEX_2 = 2;
    public final static int ATTRS_114_INDEX_3 = 3;
    public final static int ATTRS_114_INDEX_4 = 4;
    public final static int ATTRS_114_INDEX_5 = 5;
    public final static int ATTRS_114_INDEX_6 = 6;
    public final static int ATTRS_114_INDEX_7 = 7;
    public final static int ATTRS_114_INDEX_8 = 8;
    public final static int ATTRS_114_INDEX_9 = 9;

    /**
     * Positions 0 to 9, covering all ten entries of ATTRS_118.
     */
    public final static int ATTRS_118_INDEX_0 = 0;
    public final static int ATTRS_118_INDEX_1 = 1;
    public final static int ATTRS_118_INDEX_2 = 2;
    public final static int ATTRS_118_INDEX_3 = 3;
    public final static int ATTRS_118_INDEX_4 = 4;
    public final static int ATTRS_118_INDEX_5 = 5;
    public final static int ATTRS_118_INDEX_6 = 6;
    public final static int ATTRS_118_INDEX_7 = 7;
    public final static int ATTRS_118_INDEX_8 = 8;
    public final static int ATTRS_118_INDEX_9 = 9;

    /**
     * Positions 0 to 25, covering all 26 entries of ATTRS_127.
     */
    public final static int ATTRS_127_INDEX_0 = 0;
    public final static int ATTRS_127_INDEX_1 = 1;
    public final static int ATTRS_127_INDEX_2 = 2;
    public final static int ATTRS_127_INDEX_3 = 3;
    public final static int ATTRS_127_INDEX_4 = 4;
    public final static int ATTRS_127_INDEX_5 = 5;
    public final static int ATTRS_127_INDEX_6 = 6;
    public final static int ATTRS_127_INDEX_7 = 7;
    public final static int ATTRS_127_INDEX_8 = 8;
    public final static int ATTRS_127_INDEX_9 = 9;
    public final static int ATTRS_127_INDEX_10 = 10;
    public final static int ATTRS_127_INDEX_11 = 11;
    public final static int ATTRS_127_INDEX_12 = 12;
    public final static int ATTRS_127_INDEX_13 = 13;
    public final static int ATTRS_127_INDEX_14 = 14;
    public final static int ATTRS_127_INDEX_15 = 15;
    public final static int ATTRS_127_INDEX_16 = 16;
    public final static int ATTRS_127_INDEX_17 = 17;
    public final static int ATTRS_127_INDEX_18 = 18;
    public final static int ATTRS_127_INDEX_19 = 19;
    public final static int ATTRS_127_INDEX_20 = 20;
    public final static int ATTRS_127_INDEX_21 = 21;
    public final static int ATTRS_127_INDEX_22 = 22;
    public final static int ATTRS_127_INDEX_23 = 23;
    public final static int ATTRS_127_INDEX_24 = 24;
    public final static int ATTRS_127_INDEX_25 = 25;

    /**
     * Positions within the sixteen-entry ATTRS_128.
     */
    public final static int ATTRS_128_INDEX_0 = 0;
    public final static int ATTRS_128_INDEX_1 = 1;
    public final static int ATTRS_128_INDEX_2 = 2;
    public final static int ATTRS_128_INDEX_3 = 3;
    public final static int ATTRS_128_INDEX_4 = 4;
    public final static int ATTRS_128_INDEX_5 = 5;
    public final static int ATTRS_128_INDEX_6 = 6;
    public final static int ATTRS_128_INDEX_7 = 7;
    public final static int ATTRS_128_INDEX_8 = 8;
    public final static int ATTRS_128_INDEX_9 = 9;
    public final static int ATTRS_128_INDEX_10 = 10;
    /**
     * Positions 11 and 13 are passed over here and 15 after it, so only 12 and 14 are named above
     * 10.
     */
    public final static int ATTRS_128_INDEX_12 = 12;
    public final static int ATTRS_128_INDEX_14 = 14;

    /**
     * The only valid position in the one-entry ATTRS_129, whose id is 2130969768.
     */
    public final static int ATTRS_129_INDEX_0 = 0;

    /**
     * Positions within the 67-entry ATTRS_130.
     */
    public final static int ATTRS_130_INDEX_0 = 0;
    public final static int ATTRS_130_INDEX_1 = 1;
    public final static int ATTRS_130_INDEX_2 = 2;
    public final static int ATTRS_130_INDEX_3 = 3;
    public final static int ATTRS_130_INDEX_4 = 4;
    public final static int ATTRS_130_INDEX_5 = 5;
    public final static int ATTRS_130_INDEX_6 = 6;
    public final static int ATTRS_130_INDEX_7 = 7;
    public final static int ATTRS_130_INDEX_8 = 8;
    public final static int ATTRS_130_INDEX_9 = 9;
    public final static int ATTRS_130_INDEX_10 = 10;
    public final static int ATTRS_130_INDEX_11 = 11;
    public final static int ATTRS_130_INDEX_12 = 12;
    public final static int ATTRS_130_INDEX_13 = 13;
    public final static int ATTRS_130_INDEX_14 = 14;
    public final static int ATTRS_130_INDEX_15 = 15;
    public final static int ATTRS_130_INDEX_16 = 16;
    public final static int ATTRS_130_INDEX_17 = 17;
    public final static int ATTRS_130_INDEX_18 = 18;
    public final static int ATTRS_130_INDEX_19 = 19;
    public final static int ATTRS_130_INDEX_20 = 20;
    public final static int ATTRS_130_INDEX_21 = 21;
    public final static int ATTRS_130_INDEX_22 = 22;
    public final static int ATTRS_130_INDEX_23 = 23;
    public final static int ATTRS_130_INDEX_24 = 24;
    public final static int ATTRS_130_INDEX_25 = 25;
    public final static int ATTRS_130_INDEX_26 = 26;
    public final static int ATTRS_130_INDEX_27 = 27;
    public final static int ATTRS_130_INDEX_28 = 28;
    public final static int ATTRS_130_INDEX_29 = 29;
    public final static int ATTRS_130_INDEX_30 = 30;
    public final static int ATTRS_130_INDEX_31 = 31;
    public final static int ATTRS_130_INDEX_32 = 32;
    public final static int ATTRS_130_INDEX_33 = 33;
    public final static int ATTRS_130_INDEX_34 = 34;
    public final static int ATTRS_130_INDEX_35 = 35;
    public final static int ATTRS_130_INDEX_36 = 36;
    public final static int ATTRS_130_INDEX_37 = 37;
    public final static int ATTRS_130_INDEX_38 = 38;
    public final static int ATTRS_130_INDEX_39 = 39;
    public final static int ATTRS_130_INDEX_40 = 40;
    public final static int ATTRS_130_INDEX_41 = 41;
    public final static int ATTRS_130_INDEX_42 = 42;
    public final static int ATTRS_130_INDEX_43 = 43;
    public final static int ATTRS_130_INDEX_44 = 44;
    public final static int ATTRS_130_INDEX_45 = 45;
    public final static int ATTRS_130_INDEX_46 = 46;
    public final static int ATTRS_130_INDEX_47 = 47;
    public final static int ATTRS_130_INDEX_48 = 48;
    public final static int ATTRS_130_INDEX_49 = 49;
    public final static int ATTRS_130_INDEX_50 = 50;
    public final static int ATTRS_130_INDEX_51 = 51;
    public final static int ATTRS_130_INDEX_52 = 52;
    public final static int ATTRS_130_INDEX_53 = 53;
    public final static int ATTRS_130_INDEX_54 = 54;
    public final static int ATTRS_130_INDEX_55 = 55;
    public final static int ATTRS_130_INDEX_56 = 56;
    /**
     * The names jump from 56 to 59, passing over positions 57 and 58.
     */
    public final static int ATTRS_130_INDEX_59 = 59;
    public final static int ATTRS_130_INDEX_60 = 60;
    public final static int ATTRS_130_INDEX_61 = 61;
    public final static int ATTRS_130_INDEX_62 = 62;
    public final static int ATTRS_130_INDEX_63 = 63;
    public final static int ATTRS_130_INDEX_64 = 64;
    public final static int ATTRS_130_INDEX_65 = 65;
    public final static int ATTRS_130_INDEX_66 = 66;

    /**
     * Positions 0 to 2, covering all of ATTRS_131.
     */
    public final static int ATTRS_131_INDEX_0 = 0;
    public final static int ATTRS_131_INDEX_1 = 1;
    public final static int ATTRS_131_INDEX_2 = 2;
}
