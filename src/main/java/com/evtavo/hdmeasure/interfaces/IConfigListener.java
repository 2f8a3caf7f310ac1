package com.evtavo.hdmeasure.interfaces;

import org.json.simple.JSONObject;

/**
 * Told when the server sent a new measurement config, and when a config request is over.
 */
public interface IConfigListener {
    void configUpdated(String oldVersion, String newVersion, JSONObject jsonObject);

    void complete();
}
