package com.evtavo.shared.entity

/** A mode's overlay layers have the shape of the config's overlay layers. */
typealias OverlayLayer = OverlayLayerElement
