package com.evtavo.hdmeasure.cards.types;

/**
 * A card of the usage screen. Each card fills its own views when it is built; refresh() reloads
 * it, and does nothing for a card that only reloads on its own menu.
 */
public abstract class Card {

    public void refresh() {
    }
}
