/*
 * Empty final class with no members, fields or behavior.
 */
package com.evtavo.hdmeasure.models;

public final class PlaceholderModel {
}
