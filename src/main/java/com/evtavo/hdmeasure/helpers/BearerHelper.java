/*
 * Groups the library's numeric bearer codes into 2G, 3G, 4G, 5G and WLAN sets and gives them
 * readable names. It also turns a signal value into a percentage based on the bearer's group and
 * picks a localized generation label. Code 200 appears in both the 4G and WLAN sets, so every
 * check that tests 4G first treats it as 4G.
 */
package com.evtavo.hdmeasure.helpers;

import android.content.Context;
import android.util.SparseArray;

import com.evtavo.hdmeasure.R;

public class BearerHelper {
	/**
	 * Filled once by the static block below; several codes, such as 0 and 20, share the name
	 * "Unknown".
	 */
	public static final SparseArray<String> bearerNames = new SparseArray<>();

	// bearer codes as used by the library

	public final static int bearers2G[] = {
			180,
			30,
			40
	};

	public final static int bearers3G[] = {
			50,
			60,
			100,
			110,
			120,
			170
	};

	public final static int bearers4G[] = {
			150,
			160,
			210,
			200
	};

	public final static int bearersWlan[] = {
			200
	};

	public final static int bearers5G[] = {
			220
	};

	static {
		bearerNames.put(0, "Unknown");
		bearerNames.put(10, "WiFi");
		bearerNames.put(20, "Unknown");

		// 2g
		bearerNames.put(180, "GSM");
		bearerNames.put(30, "GPRS");
		bearerNames.put(40, "Edge");

		// 3g
		bearerNames.put(50, "UMTS");
		bearerNames.put(100, "HSDPA");
		bearerNames.put(110, "HSUPA");
		bearerNames.put(120, "HSPA");
		bearerNames.put(170, "HSPA+");

		// 4g
		bearerNames.put(150, "LTE");
		bearerNames.put(160, "EHRPD");
		bearerNames.put(200, "IWLAN");

		bearerNames.put(60, "CDMA");
		bearerNames.put(70, "REV0");
		bearerNames.put(80, "REVA");
		bearerNames.put(90, "1XRTT");
		bearerNames.put(130, "IDEN");
		bearerNames.put(140, "REVB");
		bearerNames.put(190, "SCDMA");
	}

	private static boolean contains(int[] intArray, int search) {
		for(int i : intArray) if(i == search) return true;
		return false;
	}

	/**
	 * 2G and 3G signals are clamped to 0–31 ASU and scaled, so 15 gives 100*15/31 ≈ 48.4. 5G is
	 * clamped to 0–96, so 48 gives 50. 4G values are returned unchanged, and any other bearer
	 * yields -1.
	 */
	public static float calcAsuPercent(int signalStrength, int bearer){
		if (isBearer2G(bearer) || isBearer3G(bearer)) {
			signalStrength = signalStrength < 0 ? 0 : signalStrength > 31 ? 31 : signalStrength;
			return (100 * (float) signalStrength ) / 31; // 0 -> 31 asu
		} else if (isBearer4G(bearer)){
			return signalStrength;
		} else if (isBearer5G(bearer)) {
            signalStrength = signalStrength < 0 ? 0 : signalStrength > 96 ? 96 : signalStrength;
            return (100 * (float) signalStrength ) / 96; // 0 -> 96 mapped to % here
        }
		return -1;
	}

	public static String getFriendlyBearer(Context activity, int bearer) {
		// Checks run 5G, 4G, 3G, 2G, WLAN, then WiFi (10), so code 200 gets the 4G label; codes in
		// no set give "-".
		if (bearer == 220) {
			return activity.getString(R.string.bearer_5g);
		} else if (contains(bearers4G, bearer)) {
			return activity.getString(R.string.bearer_4g);
		} else if (contains(bearers3G, bearer)) {
			return activity.getString(R.string.bearer_3g);
		} else if (contains(bearers2G, bearer)) {
			return activity.getString(R.string.bearer_2g);
		} else if (contains(bearersWlan,bearer)) {
			return activity.getString(R.string.bearer_wlan);
		} else if (bearer == 10) {
			return activity.getString(R.string.bearer_wifi);
		} else {
			return "-";
		}
	}

	public static boolean isBearer2G(int bearer) {
		return contains(bearers2G, bearer);
	}

	public static boolean isBearer3G(int bearer) {
		return contains(bearers3G, bearer);
	}

	public static boolean isBearer4G(int bearer) {
		return contains(bearers4G, bearer);
	}

	public static boolean isBearer5G(int bearer) {
		return contains(bearers5G, bearer);
	}

	/**
	 * True for any code in the five sets; 10 (WiFi) and 0 are not included.
	 */
	public static boolean isBearerNetwork(int bearer) {
		return contains(bearers5G, bearer) || contains(bearers4G, bearer) || contains(bearers3G, bearer) || contains(bearers2G, bearer) || contains(bearersWlan, bearer);
	}
}
