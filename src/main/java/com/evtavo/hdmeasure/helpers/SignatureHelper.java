/*
 * Checks the app's signing certificates and returns 0 on a match or 1 otherwise. A debuggable
 * build returns 1 unless HDMeasure.debug is set. Otherwise each signer certificate is hashed with
 * SHA-1, written as lowercase hex, and compared against two built-in digests and then against each
 * caller-supplied string, returning 0 on the first match. Any exception, or no match at all, gives
 * 1.
 */
package com.evtavo.hdmeasure.helpers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import com.evtavo.hdmeasure.HDMeasure;

import java.security.MessageDigest;

/**
 * Checks that the app signature matches the expected signature.
 */
public class SignatureHelper {

  private static boolean isDebuggable(Context context) {
    return (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
  }

  private static void checkInstaller(Context context) {
    PackageManager pm = context.getPackageManager();
    try {
      pm.getInstallerPackageName(context.getPackageName());

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Checks that the app signature matches the expected signature.
   *
   * @return returns 0 on success. Other values indicate error.
   */
  public static int checkAppSignature(Context context, String[] expectedSignatures) {
    try {
      if (!HDMeasure.debug && isDebuggable(context)) return 1;
      checkInstaller(context);

      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

      for (Signature signature : packageInfo.signatures) {
        byte[] signatureBytes = signature.toByteArray();
        // Each certificate gets a fresh digest instance. Its 20-byte SHA-1 output becomes 40 hex
        // characters.
        MessageDigest md = MessageDigest.getInstance("SHA1");
        md.update(signatureBytes);
        byte[] digest = md.digest();
        StringBuilder sb = new StringBuilder();


        for (byte s : digest) {
          // %02x pads each byte to two digits and treats a negative byte as unsigned, so -1
          // becomes ff. The comparisons below are case-sensitive, so supplied strings must be
          // lowercase hex.
          sb.append(String.format("%02x", s));
        }
        Log.d("Remove", "Sig: " + sb);
        String sig = sb.toString();

        if ("d3190817af32fecb210eefbcc761630aef039aef".equals(sig)) {
          return 0;
        }

        if ("f2dfb984ccb33d7a4a824baab73b6b3f565445bf".equals(sig)) {
          return 0;
        }
        // A null array limits matching to the two built-in digests.
        if (expectedSignatures == null) continue;

        for (String expectedSigBase64 : expectedSignatures) {
          if (expectedSigBase64.equals(sig)) return 0;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return 1;
  }

}
