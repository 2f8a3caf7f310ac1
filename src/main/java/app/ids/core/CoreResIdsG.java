/*
 * Holds a fixed table of int constants named by letter, each with no suffix or a suffix of 0 or 1,
 * and no methods. Each is a static final int set from a literal, so javac copies the value into
 * the classes that read it, and an edit here reaches them only once they are recompiled. Read as
 * resIdLowerA to resIdLowerZ, then resIdA to resIdZ, then the 0 series in the same way, then the 1
 * series, the values strictly increase, so all of them are distinct.
 */
package app.ids.core;

/**
 * Every resIdLower letter has three constants (no suffix, 0, 1), while uppercase letters have all
 * three only up to resIdT; resIdU to resIdZ have no 1 constant.
 */
public final class CoreResIdsG {
	
	/**
	 * resIdA = 2131886470 is 48 above resIdLowerZ (2131886422), the gap between the lowercase and
	 * uppercase unsuffixed runs.
	 */
	public static final int resIdA = 2131886470;
	
	/**
	 * resIdA0 = 2131886595 is one above resIdLowerZ0 (2131886594), just as resIdLowerA0 is one
	 * above resIdZ, so the two 0 runs and resIdZ sit back to back.
	 */
	public static final int resIdA0 = 2131886595;

	/**
	 * resIdA1 = 2131886756 is one above resIdLowerZ1 (2131886755); the uppercase 1 series ends at
	 * resIdT1 = 2131886793, the largest value in the class.
	 */
	public static final int resIdA1 = 2131886756;
	
	public static final int resIdB = 2131886471;
	
	public static final int resIdB0 = 2131886599;
	
	public static final int resIdB1 = 2131886761;
	
	/**
	 * resIdC is 25 past resIdB (2131886471 to 2131886496); resIdC to resIdG then rise by one each,
	 * up to 2131886500.
	 */
	public static final int resIdC = 2131886496;
	
	public static final int resIdC0 = 2131886601;
	
	public static final int resIdC1 = 2131886763;
	
	public static final int resIdD = 2131886497;
	
	public static final int resIdD0 = 2131886602;
	
	public static final int resIdD1 = 2131886764;
	
	public static final int resIdE = 2131886498;
	
	public static final int resIdE0 = 2131886603;
	
	public static final int resIdE1 = 2131886773;
	
	public static final int resIdF = 2131886499;
	
	public static final int resIdF0 = 2131886604;
	
	public static final int resIdF1 = 2131886774;
	
	public static final int resIdG = 2131886500;
	
	public static final int resIdG0 = 2131886607;
	
	public static final int resIdG1 = 2131886775;
	
	public static final int resIdH = 2131886503;
	
	public static final int resIdH0 = 2131886611;
	
	public static final int resIdH1 = 2131886776;
	
	public static final int resIdI = 2131886504;
	
	public static final int resIdI0 = 2131886612;
	
	public static final int resIdI1 = 2131886777;
	
	/**
	 * resIdJ = 2131886527 is 23 above resIdI, resIdK follows by one, and resIdL then skips a value
	 * to 2131886530.
	 */
	public static final int resIdJ = 2131886527;

	public static final int resIdJ0 = 2131886613;
	
	public static final int resIdJ1 = 2131886778;
	
	public static final int resIdK = 2131886528;

	public static final int resIdK0 = 2131886614;
	
	public static final int resIdK1 = 2131886779;
	
	public static final int resIdL = 2131886530;
	
	public static final int resIdL0 = 2131886615;

	public static final int resIdL1 = 2131886780;
	
	public static final int resIdM = 2131886531;
	
	public static final int resIdM0 = 2131886616;
	
	public static final int resIdM1 = 2131886781;
	
	public static final int resIdN = 2131886532;

	public static final int resIdN0 = 2131886641;
	
	public static final int resIdN1 = 2131886782;
	
	/**
	 * resIdO through resIdT run by ones from 2131886541 to 2131886546, starting 9 above resIdN.
	 */
	public static final int resIdO = 2131886541;
	
	public static final int resIdO0 = 2131886643;
	
	public static final int resIdO1 = 2131886784;
	
	public static final int resIdP = 2131886542;
	
	public static final int resIdP0 = 2131886644;
	
	public static final int resIdP1 = 2131886785;
	
	public static final int resIdQ = 2131886543;
	
	public static final int resIdQ0 = 2131886645;
	
	public static final int resIdQ1 = 2131886786;
	
	public static final int resIdR = 2131886544;
	
	public static final int resIdR0 = 2131886672;
	
	public static final int resIdR1 = 2131886787;
	
	public static final int resIdS = 2131886545;
	
	public static final int resIdS0 = 2131886673;
	
	public static final int resIdS1 = 2131886788;
	
	public static final int resIdT = 2131886546;
	
	public static final int resIdT0 = 2131886674;
	
	public static final int resIdT1 = 2131886793;
	
	public static final int resIdU = 2131886548;
	
	public static final int resIdU0 = 2131886675;
	
	public static final int resIdV = 2131886549;
	
	public static final int resIdV0 = 2131886689;
	
	public static final int resIdW = 2131886551;
	
	public static final int resIdW0 = 2131886690;
	
	public static final int resIdX = 2131886559;
	
	public static final int resIdX0 = 2131886698;
	
	public static final int resIdY = 2131886560;
	
	public static final int resIdY0 = 2131886699;
	
	public static final int resIdZ = 2131886561;
	
	/**
	 * resIdZ0 = 2131886703 is the top of the uppercase 0 series, two below resIdLowerA1
	 * (2131886705).
	 */
	public static final int resIdZ0 = 2131886703;
	
	/**
	 * resIdLowerA = 2131886080 is the smallest value in the class; resIdLowerB is one above it and
	 * resIdLowerC is 31 higher again, at 2131886112.
	 */
	public static final int resIdLowerA = 2131886080;
	
	/**
	 * resIdLowerA0 = 2131886562 is one above resIdZ (2131886561), and resIdLowerA0 to resIdLowerI0
	 * rise by ones to 2131886570.
	 */
	public static final int resIdLowerA0 = 2131886562;

	/**
	 * resIdLowerA1 = 2131886705 opens the lowercase 1 series, which climbs in uneven steps to
	 * resIdLowerZ1 = 2131886755.
	 */
	public static final int resIdLowerA1 = 2131886705;
	
	public static final int resIdLowerB = 2131886081;
	
	public static final int resIdLowerB0 = 2131886563;

	public static final int resIdLowerB1 = 2131886707;
	
	public static final int resIdLowerC = 2131886112;
	
	public static final int resIdLowerC0 = 2131886564;
	
	public static final int resIdLowerC1 = 2131886710;
	
	public static final int resIdLowerD = 2131886176;
	
	public static final int resIdLowerD0 = 2131886565;
	
	public static final int resIdLowerD1 = 2131886711;
	
	public static final int resIdLowerE = 2131886177;
	
	public static final int resIdLowerE0 = 2131886566;
	
	public static final int resIdLowerE1 = 2131886712;
	
	public static final int resIdLowerF = 2131886180;
	
	public static final int resIdLowerF0 = 2131886567;
	
	public static final int resIdLowerF1 = 2131886714;
	
	public static final int resIdLowerG = 2131886181;
	
	public static final int resIdLowerG0 = 2131886568;
	
	public static final int resIdLowerG1 = 2131886715;
	
	public static final int resIdLowerH = 2131886184;
	
	public static final int resIdLowerH0 = 2131886569;

	public static final int resIdLowerH1 = 2131886716;
	
	public static final int resIdLowerI = 2131886185;
	
	public static final int resIdLowerI0 = 2131886570;

	public static final int resIdLowerI1 = 2131886717;
	
	public static final int resIdLowerJ = 2131886186;
	
	public static final int resIdLowerJ0 = 2131886572;
	
	public static final int resIdLowerJ1 = 2131886722;
	
	public static final int resIdLowerK = 2131886187;
	
	public static final int resIdLowerK0 = 2131886573;
	
	public static final int resIdLowerK1 = 2131886723;
	
	public static final int resIdLowerL = 2131886188;
	
	public static final int resIdLowerL0 = 2131886574;
	
	public static final int resIdLowerL1 = 2131886724;
	
	public static final int resIdLowerM = 2131886189;
	
	public static final int resIdLowerM0 = 2131886575;
	
	public static final int resIdLowerM1 = 2131886729;
	
	public static final int resIdLowerN = 2131886190;
	
	public static final int resIdLowerN0 = 2131886577;

	public static final int resIdLowerN1 = 2131886730;
	
	public static final int resIdLowerO = 2131886200;
	
	public static final int resIdLowerO0 = 2131886578;
	
	public static final int resIdLowerO1 = 2131886731;
	
	/**
	 * resIdLowerP = 2131886318 is 118 above resIdLowerO (2131886200), the largest step between
	 * neighbouring letters in the unsuffixed lowercase run.
	 */
	public static final int resIdLowerP = 2131886318;
	
	public static final int resIdLowerP0 = 2131886579;
	
	public static final int resIdLowerP1 = 2131886740;
	
	public static final int resIdLowerQ = 2131886319;
	
	public static final int resIdLowerQ0 = 2131886580;
	
	public static final int resIdLowerQ1 = 2131886741;
	
	public static final int resIdLowerR = 2131886320;
	
	public static final int resIdLowerR0 = 2131886581;
	
	public static final int resIdLowerR1 = 2131886742;
	
	public static final int resIdLowerS = 2131886321;
	
	public static final int resIdLowerS0 = 2131886582;
	
	public static final int resIdLowerS1 = 2131886743;
	
	public static final int resIdLowerT = 2131886322;
	
	public static final int resIdLowerT0 = 2131886585;
	
	public static final int resIdLowerT1 = 2131886744;
	
	public static final int resIdLowerU = 2131886324;
	
	public static final int resIdLowerU0 = 2131886586;
	
	public static final int resIdLowerU1 = 2131886745;
	
	public static final int resIdLowerV = 2131886353;
	
	public static final int resIdLowerV0 = 2131886587;
	
	public static final int resIdLowerV1 = 2131886746;
	
	public static final int resIdLowerW = 2131886354;
	
	public static final int resIdLowerW0 = 2131886590;
	
	public static final int resIdLowerW1 = 2131886750;
	
	public static final int resIdLowerX = 2131886410;
	
	public static final int resIdLowerX0 = 2131886591;
	
	public static final int resIdLowerX1 = 2131886751;
	
	public static final int resIdLowerY = 2131886411;
	
	public static final int resIdLowerY0 = 2131886593;
	
	public static final int resIdLowerY1 = 2131886754;
	
	public static final int resIdLowerZ = 2131886422;
	
	public static final int resIdLowerZ0 = 2131886594;
	
	public static final int resIdLowerZ1 = 2131886755;
}
