/*
 * Turns the radio cells reported by TelephonyManager into JSON. getCellInfo fetches the list
 * itself, while processCellInfo takes a list the caller already has. Both place each cell by
 * isRegistered into registered_cells or neighbours, converting it with cellInfoToJson.
 * cellInfoToJson reads identity and signal values for WCDMA, GSM and LTE cells, and for NR cells
 * from API 29. On older API levels, values without a getter used here are read by name through
 * CellInfoHelper.getFieldValue, and dbmToAsu derives the NR asu value.
 */
package com.evtavo.hdmeasure.helpers;

import android.os.Build;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;

import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class RunTestScriptsHelper {


  /**
   * Fills one JSON object per cell, choosing the keys by the CellInfo subclass. Value types differ
   * between branches: many values go through CellInfoHelper, LTE asu and dbm are raw ints, and NR
   * asu and dbm are strings, so readers cannot assume one type per key. Other subclasses get only
   * status and type.
   */
  private static JSONObject cellInfoToJson(CellInfo cellInfo) {
    JSONObject json = new JSONObject();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      // getCellConnectionStatus is available from API 28 only.
      json.put("status", cellInfo.getCellConnectionStatus());
    }
    if (cellInfo instanceof CellInfoWcdma) {
      CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) cellInfo;
      CellIdentityWcdma cellIdentity = cellInfoWcdma.getCellIdentity();
      json.put("arfcn", CellInfoHelper.getFieldValue(cellIdentity, "mUarfcn"));
      json.put("type", "3G");
      json.put("cid", CellInfoHelper.intToStringOrNull(cellIdentity.getCid()));
      json.put("mLac", CellInfoHelper.intToStringOrNull(cellIdentity.getLac()));
      json.put("psc", CellInfoHelper.intToStringOrNull(cellIdentity.getPsc()));
      CellSignalStrengthWcdma signalStrength = cellInfoWcdma.getCellSignalStrength();
      json.put("dbm", CellInfoHelper.intToStringOrNull(signalStrength.getDbm()));
      json.put("asu", CellInfoHelper.intToStringOrNull(signalStrength.getAsuLevel()));
      // Bit error rate, Ec/No, RSSI and RSCP are read by field name rather than through getters.
      json.put("ber", CellInfoHelper.getFieldValue(signalStrength, "mBitErrorRate"));
      json.put("ecno", CellInfoHelper.getFieldValue(signalStrength, "mEcNo"));
      json.put("rssi", CellInfoHelper.getFieldValue(signalStrength, "mRssi"));
      json.put("rscp", CellInfoHelper.getFieldValue(signalStrength, "mRscp"));
    } else if (cellInfo instanceof CellInfoGsm) {
      CellInfoGsm cellInfoGsm = (CellInfoGsm) cellInfo;
      CellIdentityGsm cellIdentity = cellInfoGsm.getCellIdentity();
      json.put("arfcn", CellInfoHelper.getFieldValue(cellIdentity, "mArfcn"));
      json.put("bsic", CellInfoHelper.getFieldValue(cellIdentity, "mBsic"));
      json.put("type", "2G");
      json.put("cid", CellInfoHelper.intToStringOrNull(cellIdentity.getCid()));
      json.put("mLac", CellInfoHelper.intToStringOrNull(cellIdentity.getLac()));
      CellSignalStrengthGsm signalStrength = cellInfoGsm.getCellSignalStrength();
      json.put("dbm", CellInfoHelper.intToStringOrNull(signalStrength.getDbm()));
      // For GSM cells rssi repeats the dBm value.
      json.put("rssi", CellInfoHelper.intToStringOrNull(signalStrength.getDbm()));
      json.put("asu", CellInfoHelper.intToStringOrNull(signalStrength.getAsuLevel()));
      // getBitErrorRate is used from API 29; older levels read the field by name.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        json.put("ber", signalStrength.getBitErrorRate());
      } else {
        json.put("ber", CellInfoHelper.getFieldValue(signalStrength, "mBitErrorRate"));
      }
    } else if (cellInfo instanceof CellInfoLte) {
      CellInfoLte cellInfoLte = (CellInfoLte) cellInfo;
      CellIdentityLte cellIdentity = cellInfoLte.getCellIdentity();
      json.put("arfcn", CellInfoHelper.getFieldValue(cellIdentity, "mEarfcn"));
      json.put("type", "4G");
      json.put("ci", CellInfoHelper.intToStringOrNull(cellIdentity.getCi()));
      json.put("pci", CellInfoHelper.intToStringOrNull(cellIdentity.getPci()));
      json.put("tac", CellInfoHelper.intToStringOrNull(cellIdentity.getTac()));
      json.put("bandwidth", CellInfoHelper.getFieldValue(cellIdentity, "mBandwidth"));
      CellSignalStrengthLte cellSignalStrengthLte = cellInfoLte.getCellSignalStrength();
      json.put("asu", cellSignalStrengthLte.getAsuLevel());
      json.put("dbm", cellSignalStrengthLte.getDbm());
      // From API 26 the LTE quality values come from getters, with getRssi used only from API 29.
      // Below API 26 all of them, RSSI included, are read by field name.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        json.put("rsrp", cellSignalStrengthLte.getRsrp());
        json.put("rsrq", cellSignalStrengthLte.getRsrq());
        json.put("cqi", cellSignalStrengthLte.getCqi());
        json.put("rssnr", cellSignalStrengthLte.getRssnr());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          json.put("rssi", cellSignalStrengthLte.getRssi());
        } else {
          json.put("rssi", CellInfoHelper.getFieldValue(cellSignalStrengthLte, "mRssi"));
        }
        json.put("ta", cellSignalStrengthLte.getTimingAdvance());
      } else {
        json.put("rsrp", CellInfoHelper.getFieldValue(cellSignalStrengthLte, "mRsrp"));
        json.put("rsrq", CellInfoHelper.getFieldValue(cellSignalStrengthLte, "mRsrq"));
        json.put("cqi", CellInfoHelper.getFieldValue(cellSignalStrengthLte, "mCqi"));
        json.put("rssnr", CellInfoHelper.getFieldValue(cellSignalStrengthLte, "mRssnr"));
        json.put("rssi", CellInfoHelper.getFieldValue(cellSignalStrengthLte, "mRssi"));
        json.put("ta", CellInfoHelper.getFieldValue(cellSignalStrengthLte, "mTimingAdvance"));
      }
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      if (cellInfo instanceof CellInfoNr) {
        CellInfoNr cellInfoNr = (CellInfoNr) cellInfo;
        CellIdentityNr cellIdentityNr = (CellIdentityNr) cellInfoNr.getCellIdentity();
        json.put("arfcn", cellIdentityNr.getNrarfcn());
        json.put("type", "5G");
        json.put("nci", CellInfoHelper.longToStringOrNull(cellIdentityNr.getNci()));
        json.put("pci", CellInfoHelper.intToStringOrNull(cellIdentityNr.getPci()));
        json.put("tac", CellInfoHelper.intToStringOrNull(cellIdentityNr.getTac()));
        CellSignalStrengthNr cellSignalStrengthNr = (CellSignalStrengthNr) cellInfoNr.getCellSignalStrength();
        int dbm = cellSignalStrengthNr.getDbm();
        // Integer.MAX_VALUE marks an unavailable reading and is kept as is. For example, a reading
        // of 95 becomes -95, which dbmToAsu turns into 45.
        if (dbm > 0 && dbm != Integer.MAX_VALUE) { // a positive dBm is turned negative
          dbm = -dbm;
        }
        json.put("asu", dbmToAsu(dbm) + "");
        json.put("dbm",  dbm + "");
        json.put("csi_rsrp", cellSignalStrengthNr.getCsiRsrp());
        json.put("csi_rsrq", cellSignalStrengthNr.getCsiRsrq());
        json.put("csi_sinr", cellSignalStrengthNr.getCsiSinr());
        json.put("ss_rsrp", cellSignalStrengthNr.getSsRsrp());
        json.put("ss_rsrq", cellSignalStrengthNr.getSsRsrq());
        json.put("ss_sinr", cellSignalStrengthNr.getSsSinr());
      }
    }

    // This put comes last and replaces the generation label set above, so type ends up holding the
    // class name, e.g. "class android.telephony.CellInfoLte".
    json.put("type", cellInfo.getClass().toString());

    return json;

  }

  /**
   * Returns null when the platform list is null or getAllCellInfo throws SecurityException, as it
   * does without location permission; otherwise it builds the same shape as processCellInfo.
   */
  public static JSONObject getCellInfo(TelephonyManager telephonyManager) {
    List<CellInfo> cellInfoList = null;
    try {
      cellInfoList = telephonyManager.getAllCellInfo();
      if (cellInfoList != null) {
        JSONObject cells = new JSONObject();
        JSONArray registeredCells = new JSONArray();
        JSONArray neighbours = new JSONArray();
        for (CellInfo cellInfo : cellInfoList) {
          if (cellInfo.isRegistered()) {
            // A registered cell is converted twice, so the top-level object and the array entry
            // are separate objects and the arrays added later do not end up inside an entry. With
            // several registered cells the top level keeps the last one's keys; with none it holds
            // only the two arrays.
            cells = cellInfoToJson(cellInfo);
            registeredCells.add(cellInfoToJson(cellInfo));
          } else {
            neighbours.add(cellInfoToJson(cellInfo));
          }
        }
        cells.put("neighbours", neighbours);
        cells.put("registered_cells", registeredCells);
        return cells;
      }
    } catch (SecurityException se) {
    }

    return null;
  }

  /**
   * Unlike getCellInfo, a null list still yields an object with two empty arrays rather than null.
   */
  public static JSONObject processCellInfo(List<CellInfo> cellInfoList){
    JSONObject cells = new JSONObject();
    JSONArray registeredCells = new JSONArray();
    JSONArray neighbours = new JSONArray();
    if (cellInfoList != null) {
      for (CellInfo cellInfo : cellInfoList) {
        if (cellInfo.isRegistered()) {
          cells = cellInfoToJson(cellInfo);
          registeredCells.add(cellInfoToJson(cellInfo));
        } else {
          neighbours.add(cellInfoToJson(cellInfo));
        }
      }
    }
    cells.put("neighbours", neighbours);
    cells.put("registered_cells", registeredCells);
    return cells;

  }


  /**
   * Shifts dBm by 140 and clamps the result: -140 or lower gives 0, -43 or higher gives 97, and
   * -100 gives 40. The unavailable marker maps to 99.
   */
  private static int dbmToAsu(int dbm) {
    if (dbm == Integer.MAX_VALUE) {
      return 99;
    } else if (dbm <= -140) {
      return 0;
    } else if (dbm >= -43) {
      return 97;
    } else {
      return dbm + 140;
    }
  }
}
