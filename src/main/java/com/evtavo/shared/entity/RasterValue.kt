package com.evtavo.shared.entity

import kotlinx.serialization.json.JsonElement

/** A raster value is kept as the server sends it; nothing reads into it. */
typealias RasterValue = JsonElement
