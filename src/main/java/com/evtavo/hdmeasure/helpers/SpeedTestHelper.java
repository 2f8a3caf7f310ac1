/*
 * Download-speed display helpers: one converts kbps to Mbps and the other maps kbps onto the gauge
 * position stored in GaugeDriver.speed.
 */
package com.evtavo.hdmeasure.helpers;

import java.text.NumberFormat;

/**
 * A series of helper functions for testing download speed
 */

public class SpeedTestHelper {

  //converts kbps to mbps
  public static float kbpsToMbps(float kbps) {
    // Returns kbps / 1000 without rounding, e.g. 2500 kbps gives 2.5.
    NumberFormat formatter = NumberFormat.getInstance();
    float mbps = kbps / 1000;
    int decimalPlaces = 2;
    if (mbps >= 100) {
      decimalPlaces = 0;
    } else if (mbps >= 10) {
      decimalPlaces = 1;
    }
    formatter.setMaximumFractionDigits(decimalPlaces);
    formatter.setMinimumFractionDigits(decimalPlaces);
    return mbps;
  }

  //Updates the gauge visual for showing download speed
  public static void updateGauge(GaugeDriver gaugeDriver, double kbps) {

    // Maps speed on a piecewise-linear scale with breakpoints at 5000, 10000, 25000, 50000,
    // 100000, 150000, 300000 and 500000 kbps. Each band adds 30, so the position runs continuously
    // from 0 to 240; for example, 20000 kbps gives (20000 - 10000) * .002 + 60 = 80. Zero or
    // negative input shows .1, anything from 500000 up is pinned at 240, and invalidate follows
    // every assignment.
    if (kbps <= 0) {
      gaugeDriver.speed = .1;
      gaugeDriver.invalidate();
    } else if (kbps >= 500000) {
      gaugeDriver.speed = 240;
      gaugeDriver.invalidate();
    } else if (kbps >= 300000) {
      gaugeDriver.speed = ((kbps - 300000) * .00015) + 210;
      gaugeDriver.invalidate();
    } else if (kbps >= 150000) {
      gaugeDriver.speed = ((kbps - 150000) * .0002) + 180;
      gaugeDriver.invalidate();
    } else if (kbps >= 100000) {
      gaugeDriver.speed = ((kbps - 100000) * .0006) + 150;
      gaugeDriver.invalidate();
    } else if (kbps >= 50000) {
      gaugeDriver.speed = ((kbps - 50000) * .0006) + 120;
      gaugeDriver.invalidate();
    } else if (kbps >= 25000) {
      gaugeDriver.speed = ((kbps - 25000) * .0012) + 90;
      gaugeDriver.invalidate();
    } else if (kbps >= 10000) {
      gaugeDriver.speed = ((kbps - 10000) * .002) + 60;
      gaugeDriver.invalidate();
    } else if (kbps >= 5000) {
      gaugeDriver.speed = ((kbps - 5000) * .006) + 30;
      gaugeDriver.invalidate();
    } else {
      gaugeDriver.speed = kbps * .006;
      gaugeDriver.invalidate();
    }
  }
}
