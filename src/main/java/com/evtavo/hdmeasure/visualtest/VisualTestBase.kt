package com.evtavo.hdmeasure.visualtest

/**
 * Base of the visual tests (web page, video). Each turns its run into a Measurement with its own
 * toJSON().
 */
abstract class VisualTestBase
