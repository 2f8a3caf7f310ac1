// Stand-in for MPAndroidChart's Highlight (not served): the type of a selected value; the app only
// clears the selection, and this chart shows none.
package com.github.mikephil.charting.highlight;

public class Highlight {
}
