/*
 * Computes summary statistics over the positive values of an array. The constructor copies, sorts
 * and filters once, and every getter reads that sorted array. Mean, variance and the 95th
 * percentile are computed on first request and cached, with -1 meaning not yet computed. getStdDev
 * builds on variance, which builds on getMean.
 */
package com.evtavo.hdmeasure.helpers;

import java.util.Arrays;

/**
 * Statistical functions for manipulating data such as retrieving the mean,
 * variance, standard deviation, minimum, maximum and 95th percentile of a set of data
 */
public class StatisticsHelper {
  private double cachedMean = -1;
  private double cachedVariance = -1;
  private double cachedMedian = -1;
  private double[] sortedValues;
  private final double lowerBoundInit = -1, upperBoundInit = Double.MAX_VALUE;
  /**
   * Number of positive inputs and the divisor for mean and variance. It stays 0 when the
   * placeholder {0} is stored, so it can differ from sortedValues.length.
   */
  private final int count;
  private double cachedPercentile95 = -1;

  //creates a new StatisticsHelper object, initialized with an array of
  //doubles. Non-positive values are ignored
  public StatisticsHelper(double[] values) {
    // Example: {3, -1, 0, 2} sorts to {-1, 0, 2, 3}, the scan stops at index 2, and sortedValues
    // becomes {2, 3} with count 2. With no positive input, sortedValues becomes {0}, so getMin and
    // getMax return 0, while count stays 0 and getMean computes 0 / 0, which is NaN.
    double[] tmp = new double[values.length];
    System.arraycopy(values, 0, tmp, 0, values.length);
    Arrays.sort(tmp);
    int i = 0;
    for (i = 0; (i < tmp.length) && (tmp[i] <= 0); i++) ;
    sortedValues = new double[tmp.length - i];
    System.arraycopy(tmp, i, sortedValues, 0, sortedValues.length);
    count = sortedValues.length;
    if (sortedValues.length == 0) {
      sortedValues = new double[]{0};
    }
  }

  /**
   * Population variance: the sum of squared deviations from the mean divided by count, not count -
   * 1.
   */
  private double variance() {
    if (cachedVariance != -1) {
      return cachedVariance;
    }
    double mean = getMean();
    double temp = 0;
    for (double a : sortedValues) {
      temp += (a - mean) * (a - mean);
    }
    return cachedVariance = temp / count;
  }

  public double get95Pct() {
    if (cachedPercentile95 != -1) {
      return cachedPercentile95;
    }

    // The position in the sorted array is (length - 1) * .95. A fractional position takes the next
    // higher element, e.g. 11 values give 9.5 and return sortedValues[10]. A whole-number position
    // averages that element with the next one, except that a single value returns itself.
    double n = (sortedValues.length - 1) * .95;
    double fpart = Math.floor(n);
    if (fpart == n) {
      double d = sortedValues[(int) fpart];
      double d1 = -1;
      if ((int) fpart < sortedValues.length && sortedValues.length != 1) {
        d1 = sortedValues[(int) fpart + 1];
      }
      if (d1 != -1) {
        return cachedPercentile95 = (d + d1) / 2;
      } else {
        return cachedPercentile95 = d;
      }

    } else {
      if (Math.ceil(n) < sortedValues.length) {
        return cachedPercentile95 = sortedValues[(int) Math.ceil(n)];
      }
      return cachedPercentile95;
    }
  }

  public double getMax() {
    return sortedValues[sortedValues.length - 1];
  }

  public double getMean() {
    if (cachedMean != -1) {
      return cachedMean;
    }
    double temp = 0;
    for (double a : sortedValues) {
      temp += a;
    }
    return cachedMean = (temp / count);
  }

  public double getMin() {
    return sortedValues[0];
  }

  public double getStdDev() {
    return Math.sqrt(variance());
  }
}
