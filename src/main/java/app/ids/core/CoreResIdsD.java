/*
 * Holds a fixed table of int constants named by letter, each with no suffix or a suffix of 0, 1 or
 * 2, and no methods that read or change them. Each is a static final int set from a literal, so
 * javac copies the number into every class that reads it. An edited value reaches those classes
 * only after they are recompiled. Read in the order resIdLowerA to resIdLowerZ, then resIdA to
 * resIdZ, then the 0 series in the same way, then the 1 series, then the 2 series, the values
 * strictly increase, so no two constants share a value.
 */
package app.ids.core;

/**
 * Each resIdLower letter has four constants (no suffix, 0, 1, 2) and each uppercase letter has
 * three (no suffix, 0, 1), except resIdA, which alone adds resIdA2; the file lists them letter by
 * letter, which is not their numeric order.
 */
public final class CoreResIdsD {
	
	/**
	 * resIdA is 2131296393, one above resIdLowerZ (2131296392), so the resIdLowerJ to resIdLowerZ
	 * run and the resIdA to resIdF run form one unbroken block from 2131296376 to 2131296398.
	 */
	public static final int resIdA = 2131296393;
	
	/**
	 * resIdA0 (2131296614) is three above resIdLowerZ0 (2131296611); steps inside the uppercase 0
	 * series are uneven, e.g. resIdA0 to resIdB0 is 8 and resIdB0 to resIdC0 is 67.
	 */
	public static final int resIdA0 = 2131296614;
	
	/**
	 * resIdA1 is 2131297185, three above resIdLowerZ1 (2131297182), and starts the uppercase 1
	 * series that ends at resIdZ1 = 2131297216.
	 */
	public static final int resIdA1 = 2131297185;
	
	/**
	 * resIdA2 = 2131297327 is the largest value in the class, 12 above resIdLowerZ2 (2131297315),
	 * and no other uppercase letter has a 2 constant.
	 */
	public static final int resIdA2 = 2131297327;
	
	public static final int resIdB = 2131296394;
	
	public static final int resIdB0 = 2131296622;
	
	public static final int resIdB1 = 2131297186;
	
	public static final int resIdC = 2131296395;
	
	public static final int resIdC0 = 2131296689;
	
	public static final int resIdC1 = 2131297187;
	
	public static final int resIdD = 2131296396;
	
	public static final int resIdD0 = 2131296725;
	
	public static final int resIdD1 = 2131297188;
	
	public static final int resIdE = 2131296397;
	
	public static final int resIdE0 = 2131296726;
	
	public static final int resIdE1 = 2131297189;
	
	public static final int resIdF = 2131296398;
	
	public static final int resIdF0 = 2131296789;
	
	public static final int resIdF1 = 2131297192;
	
	/**
	 * resIdG is 3 above resIdF (2131296398) and resIdH is 18 above resIdG; from resIdH to resIdZ
	 * the values rise by exactly one per letter, 2131296419 to 2131296437.
	 */
	public static final int resIdG = 2131296401;
	
	public static final int resIdG0 = 2131296790;
	
	public static final int resIdG1 = 2131297193;
	
	public static final int resIdH = 2131296419;
	
	public static final int resIdH0 = 2131296847;
	
	public static final int resIdH1 = 2131297195;
	
	public static final int resIdI = 2131296420;
	
	public static final int resIdI0 = 2131296850;
	
	public static final int resIdI1 = 2131297197;
	
	public static final int resIdJ = 2131296421;
	
	public static final int resIdJ0 = 2131296853;
	
	public static final int resIdJ1 = 2131297198;
	
	public static final int resIdK = 2131296422;
	
	public static final int resIdK0 = 2131296865;
	
	public static final int resIdK1 = 2131297199;
	
	public static final int resIdL = 2131296423;
	
	public static final int resIdL0 = 2131296882;
	
	public static final int resIdL1 = 2131297200;
	
	public static final int resIdM = 2131296424;
	
	public static final int resIdM0 = 2131296908;
	
	public static final int resIdM1 = 2131297201;
	
	public static final int resIdN = 2131296425;
	
	public static final int resIdN0 = 2131296910;
	
	public static final int resIdN1 = 2131297202;
	
	public static final int resIdO = 2131296426;
	
	public static final int resIdO0 = 2131296912;
	
	public static final int resIdO1 = 2131297203;
	
	public static final int resIdP = 2131296427;
	
	public static final int resIdP0 = 2131296913;
	
	public static final int resIdP1 = 2131297204;
	
	public static final int resIdQ = 2131296428;
	
	public static final int resIdQ0 = 2131296914;
	
	public static final int resIdQ1 = 2131297206;
	
	public static final int resIdR = 2131296429;
	
	/**
	 * resIdR0 jumps from resIdQ0 = 2131296914 to 2131297032, a step of 118; resIdR0 through
	 * resIdW0 then rise by one each, up to 2131297037.
	 */
	public static final int resIdR0 = 2131297032;
	
	public static final int resIdR1 = 2131297207;
	
	public static final int resIdS = 2131296430;
	
	public static final int resIdS0 = 2131297033;
	
	public static final int resIdS1 = 2131297208;
	
	public static final int resIdT = 2131296431;
	
	public static final int resIdT0 = 2131297034;
	
	public static final int resIdT1 = 2131297209;
	
	public static final int resIdU = 2131296432;
	
	public static final int resIdU0 = 2131297035;
	
	public static final int resIdU1 = 2131297210;
	
	public static final int resIdV = 2131296433;
	
	public static final int resIdV0 = 2131297036;
	
	public static final int resIdV1 = 2131297211;
	
	public static final int resIdW = 2131296434;
	
	public static final int resIdW0 = 2131297037;
	
	public static final int resIdW1 = 2131297212;
	
	public static final int resIdX = 2131296435;
	
	public static final int resIdX0 = 2131297087;
	
	public static final int resIdX1 = 2131297213;
	
	public static final int resIdY = 2131296436;
	
	public static final int resIdY0 = 2131297088;
	
	public static final int resIdY1 = 2131297215;
	
	public static final int resIdZ = 2131296437;
	
	public static final int resIdZ0 = 2131297091;
	
	public static final int resIdZ1 = 2131297216;
	
	/**
	 * resIdLowerA = 2131296332 is the smallest value in the class; resIdLowerA to resIdLowerI run
	 * one apart up to 2131296340, and resIdLowerJ restarts at 2131296376, 36 higher.
	 */
	public static final int resIdLowerA = 2131296332;
	
	/**
	 * resIdLowerA0 = 2131296438 sits one above resIdZ (2131296437), and resIdLowerA0 to
	 * resIdLowerR0 continue by ones to 2131296455 before resIdLowerS0 jumps ahead.
	 */
	public static final int resIdLowerA0 = 2131296438;
	
	/**
	 * resIdLowerA1 = 2131297102 is 11 above resIdZ0 (2131297091) and opens the lowercase 1 series.
	 */
	public static final int resIdLowerA1 = 2131297102;
	
	/**
	 * resIdLowerA2 = 2131297217 is one above resIdZ1 (2131297216), so the uppercase 1 series and
	 * the lowercase 2 series meet without a gap.
	 */
	public static final int resIdLowerA2 = 2131297217;
	
	public static final int resIdLowerB = 2131296333;
	
	public static final int resIdLowerB0 = 2131296439;
	
	public static final int resIdLowerB1 = 2131297116;
	
	public static final int resIdLowerB2 = 2131297218;
	
	public static final int resIdLowerC = 2131296334;
	
	public static final int resIdLowerC0 = 2131296440;
	
	public static final int resIdLowerC1 = 2131297117;
	
	public static final int resIdLowerC2 = 2131297220;
	
	public static final int resIdLowerD = 2131296335;
	
	public static final int resIdLowerD0 = 2131296441;
	
	public static final int resIdLowerD1 = 2131297118;
	
	public static final int resIdLowerD2 = 2131297227;
	
	public static final int resIdLowerE = 2131296336;
	
	public static final int resIdLowerE0 = 2131296442;
	
	public static final int resIdLowerE1 = 2131297119;
	
	public static final int resIdLowerE2 = 2131297268;
	
	public static final int resIdLowerF = 2131296337;
	
	public static final int resIdLowerF0 = 2131296443;
	
	public static final int resIdLowerF1 = 2131297120;
	
	public static final int resIdLowerF2 = 2131297269;
	
	public static final int resIdLowerG = 2131296338;
	
	public static final int resIdLowerG0 = 2131296444;
	
	public static final int resIdLowerG1 = 2131297123;
	
	public static final int resIdLowerG2 = 2131297270;
	
	public static final int resIdLowerH = 2131296339;
	
	public static final int resIdLowerH0 = 2131296445;
	
	public static final int resIdLowerH1 = 2131297130;
	
	public static final int resIdLowerH2 = 2131297271;
	
	public static final int resIdLowerI = 2131296340;
	
	public static final int resIdLowerI0 = 2131296446;
	
	public static final int resIdLowerI1 = 2131297147;
	
	public static final int resIdLowerI2 = 2131297272;
	
	public static final int resIdLowerJ = 2131296376;
	
	public static final int resIdLowerJ0 = 2131296447;
	
	public static final int resIdLowerJ1 = 2131297148;
	
	public static final int resIdLowerJ2 = 2131297273;
	
	public static final int resIdLowerK = 2131296377;
	
	public static final int resIdLowerK0 = 2131296448;
	
	public static final int resIdLowerK1 = 2131297150;
	
	public static final int resIdLowerK2 = 2131297274;
	
	public static final int resIdLowerL = 2131296378;
	
	public static final int resIdLowerL0 = 2131296449;
	
	public static final int resIdLowerL1 = 2131297151;
	
	public static final int resIdLowerL2 = 2131297275;
	
	public static final int resIdLowerM = 2131296379;
	
	public static final int resIdLowerM0 = 2131296450;
	
	public static final int resIdLowerM1 = 2131297152;
	
	public static final int resIdLowerM2 = 2131297276;
	
	public static final int resIdLowerN = 2131296380;
	
	public static final int resIdLowerN0 = 2131296451;
	
	public static final int resIdLowerN1 = 2131297153;
	
	public static final int resIdLowerN2 = 2131297299;
	
	public static final int resIdLowerO = 2131296381;
	
	public static final int resIdLowerO0 = 2131296452;
	
	public static final int resIdLowerO1 = 2131297154;
	
	public static final int resIdLowerO2 = 2131297300;
	
	public static final int resIdLowerP = 2131296382;
	
	public static final int resIdLowerP0 = 2131296453;
	
	public static final int resIdLowerP1 = 2131297155;
	
	public static final int resIdLowerP2 = 2131297301;
	
	public static final int resIdLowerQ = 2131296383;
	
	public static final int resIdLowerQ0 = 2131296454;
	
	public static final int resIdLowerQ1 = 2131297170;
	
	public static final int resIdLowerQ2 = 2131297302;
	
	public static final int resIdLowerR = 2131296384;
	
	public static final int resIdLowerR0 = 2131296455;
	
	public static final int resIdLowerR1 = 2131297171;
	
	public static final int resIdLowerR2 = 2131297303;
	
	public static final int resIdLowerS = 2131296385;
	
	/**
	 * resIdLowerS0 at 2131296532 is 77 above resIdLowerR0 (2131296455); past it the 0 values
	 * spread out, reaching resIdLowerZ0 = 2131296611.
	 */
	public static final int resIdLowerS0 = 2131296532;
	
	public static final int resIdLowerS1 = 2131297172;
	
	public static final int resIdLowerS2 = 2131297304;
	
	public static final int resIdLowerT = 2131296386;
	
	public static final int resIdLowerT0 = 2131296536;
	
	public static final int resIdLowerT1 = 2131297173;
	
	public static final int resIdLowerT2 = 2131297305;
	
	public static final int resIdLowerU = 2131296387;
	
	public static final int resIdLowerU0 = 2131296544;
	
	public static final int resIdLowerU1 = 2131297174;
	
	public static final int resIdLowerU2 = 2131297309;
	
	public static final int resIdLowerV = 2131296388;
	
	public static final int resIdLowerV0 = 2131296545;
	
	public static final int resIdLowerV1 = 2131297175;
	
	public static final int resIdLowerV2 = 2131297310;
	
	public static final int resIdLowerW = 2131296389;
	
	public static final int resIdLowerW0 = 2131296548;
	
	public static final int resIdLowerW1 = 2131297176;
	
	public static final int resIdLowerW2 = 2131297311;
	
	public static final int resIdLowerX = 2131296390;
	
	public static final int resIdLowerX0 = 2131296583;
	
	public static final int resIdLowerX1 = 2131297177;
	
	public static final int resIdLowerX2 = 2131297313;
	
	public static final int resIdLowerY = 2131296391;
	
	public static final int resIdLowerY0 = 2131296607;
	
	public static final int resIdLowerY1 = 2131297178;
	
	public static final int resIdLowerY2 = 2131297314;
	
	public static final int resIdLowerZ = 2131296392;
	
	public static final int resIdLowerZ0 = 2131296611;
	
	public static final int resIdLowerZ1 = 2131297182;
	
	public static final int resIdLowerZ2 = 2131297315;
	
}
