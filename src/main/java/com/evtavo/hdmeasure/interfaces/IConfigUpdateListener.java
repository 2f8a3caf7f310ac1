package com.evtavo.hdmeasure.interfaces;

/**
 * Told after a new measurement config has been stored and applied.
 */
public interface IConfigUpdateListener {
    void configUpdated();
}
