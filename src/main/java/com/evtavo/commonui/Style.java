package com.evtavo.commonui;

/**
 * Look of the status panel and the feedback form. Fragments keep it in their arguments by name
 * (toString) and read it back with valueOf.
 */
public enum Style {
   STANDARD,
   BUTTONS,
   SQUARE
}
