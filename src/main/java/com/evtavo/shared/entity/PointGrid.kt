package com.evtavo.shared.entity

/** A grid point has the x and y of a record's grid point. */
typealias PointGrid = RecordPointGrid
