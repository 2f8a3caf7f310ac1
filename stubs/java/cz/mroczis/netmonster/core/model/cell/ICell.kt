// Stand-in for netmonster-core's cell type (not served): results hold the cells the device reports.
package cz.mroczis.netmonster.core.model.cell

interface ICell {
    /** Whether the device is connected to this cell (primary, secondary or none). */
    val connectionStatus: Any
}
