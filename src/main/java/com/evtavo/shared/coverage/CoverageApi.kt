/*
 * Builds the list of coverage map layers from a MainConfig's overlay layers, all inside the
 * constructor. The init block picks one visibility list by precedence, adds a Layer for each
 * "True" entry whose index exists in the overlay list, and falls back to every overlay when that
 * yields none. Each Layer gets a tile URL with the first subdomain and the cache-invalidation
 * value filled in, plus the tile URL and index of its linked future layer from
 * getFutureLayerImageUriGoogle. The constructor also fills four legend labels from localised
 * strings with English fallbacks, and reads the minimum coverage bars and the default layer. After
 * construction, layers and defaultLayer can only be read from outside.
 */
package com.evtavo.shared.coverage

import com.evtavo.shared.SBShared
import com.evtavo.shared.entity.LayerLegend
import com.evtavo.shared.entity.MainConfig
import com.evtavo.shared.entity.OverlayLayerElement

class CoverageApi(
    private val shared: SBShared,
    private val config: MainConfig,
    coverageOverrideVisibility: List<String>?
) {

    /**
     * Holds one overlay layer's display and tile settings; equality and hashing cover all fourteen
     * fields, private ones included.
     */
    class Layer(
        name: String,
        fullName: String,
        layerDescription: String,
        lowZoom: Int,
        highZoom: Int,
        tileUrl: String,
        apiIndex: Int,
        barDescription: List<String>,
        legendDescription: List<LayerLegend>,
        layerIcon: String,
        futureLayerUrl: String,
        futureLayerIndex: Int?,
        speedLayerDescriptions: List<String>?,
        speedLayerIndex: Int?
    ) {

        /**
         * name is the short label produced by getLayerName, while fullName keeps the unshortened
         * mobile name or description.
         */
        val name: String
        val fullName: String
        val layerDescription: String
        /**
         * lowZoom and highZoom are copied from the overlay's zoomRangeFrom and zoomRangeTo.
         */
        val lowZoom: Int
        val highZoom: Int
        val tileUrl: String
        private val layerIcon: String
        /**
         * apiIndex is the source overlay's position in config.overlayLayers, not in layers, so it
         * can differ from the list position when some overlays are hidden.
         */
        val apiIndex: Int
        val barDescription: List<String>
        val legendDescription: List<LayerLegend>
        /**
         * futureLayerUrl is an empty string and futureLayerIndex is null when the overlay names no
         * matching future layer.
         */
        private val futureLayerUrl: String
        private val futureLayerIndex: Int?
        private val speedLayerDescriptions: List<String>?
        private val speedLayerIndex: Int?

        init {
            this.name = name
            this.fullName = fullName
            this.layerDescription = layerDescription
            this.lowZoom = lowZoom
            this.highZoom = highZoom
            this.tileUrl = tileUrl
            this.apiIndex = apiIndex
            this.barDescription = barDescription
            this.legendDescription = legendDescription
            this.layerIcon = layerIcon
            this.futureLayerUrl = futureLayerUrl
            this.futureLayerIndex = futureLayerIndex
            this.speedLayerDescriptions = speedLayerDescriptions
            this.speedLayerIndex = speedLayerIndex
        }

        /**
         * Returns false at the first differing field, so the private icon, future and speed fields
         * also decide equality.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Layer) return false
            if (name != other.name) return false
            if (fullName != other.fullName) return false
            if (layerDescription != other.layerDescription) return false
            if (lowZoom != other.lowZoom) return false
            if (highZoom != other.highZoom) return false
            if (tileUrl != other.tileUrl) return false
            if (apiIndex != other.apiIndex) return false
            if (barDescription != other.barDescription) return false
            if (legendDescription != other.legendDescription) return false
            if (layerIcon != other.layerIcon) return false
            if (futureLayerUrl != other.futureLayerUrl) return false
            if (futureLayerIndex != other.futureLayerIndex) return false
            if (speedLayerDescriptions != other.speedLayerDescriptions) return false
            if (speedLayerIndex != other.speedLayerIndex) return false
            return true
        }

        /**
         * Folds each field in with a multiplier of 31 and uses 0 for null fields, so any two
         * layers that are equal also hash the same.
         */
        override fun hashCode(): Int {
            var result = name.hashCode()
            result = result * 31 + fullName.hashCode()
            result = result * 31 + layerDescription.hashCode()
            result = result * 31 + lowZoom
            result = result * 31 + highZoom
            result = result * 31 + tileUrl.hashCode()
            result = result * 31 + apiIndex
            result = result * 31 + barDescription.hashCode()
            result = result * 31 + legendDescription.hashCode()
            result = result * 31 + layerIcon.hashCode()
            result = result * 31 + futureLayerUrl.hashCode()
            result = result * 31 + (futureLayerIndex?.hashCode() ?: 0)
            result = result * 31 + (speedLayerDescriptions?.hashCode() ?: 0)
            result = result * 31 + (speedLayerIndex?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "Layer(name=$name, fullName=$fullName, layerDescription=$layerDescription, lowZoom=$lowZoom, " +
                "highZoom=$highZoom, tileUrl=$tileUrl, apiIndex=$apiIndex, barDescription=$barDescription, " +
                "legendDescription=$legendDescription, layerIcon=$layerIcon, futureLayerUrl=$futureLayerUrl, " +
                "futureLayerIndex=$futureLayerIndex, speedLayerDescriptions=$speedLayerDescriptions, " +
                "speedLayerIndex=$speedLayerIndex)"
        }
    }

    /**
     * Filled once by the constructor in overlay order; the setter is private, but the list itself
     * is mutable.
     */
    var layers = mutableListOf<Layer>()
        private set

    /**
     * Stays 0 unless the config supplies healthMinCovBars.
     */
    private var minCovBars = 0

    /**
     * Stays 1 unless defaultOverlayLayer is configured, in which case it is that value plus one,
     * so "0" gives 1.
     */
    var defaultLayer = 1
        private set

    /**
     * Four slots: index 0 is "-", then stores, hotspots and sites.
     */
    private val legendLabels = arrayOfNulls<String>(4)

    companion object {
        // Checks substrings in the order 2G, 3G, 4G, 5G, and the first match wins, with 4G shown
        // as "LTE". For example, "Outdoor 4G/5G" gives "LTE" because 4G is checked first; a name
        // with none of these is returned unchanged.
        fun getLayerName(name: String): String {
            return if (name.contains("2G")) {
                "2G"
            } else if (name.contains("3G")) {
                "3G"
            } else if (name.contains("4G")) {
                "LTE"
            } else if (name.contains("5G")) {
                "5G"
            } else {
                name
            }
        }
    }

    // CoverageApi constructor
    init {
        // For each of the last three labels, a localised string from the config is used when
        // present, otherwise an English default.
        legendLabels[0] = "-"

        if (config.getLocalisationStringValue("LegendItemStores") != null) {
            legendLabels[1] = config.getLocalisationStringValue("LegendItemStores")
        } else {
            legendLabels[1] = "Stores"
        }

        if (config.getLocalisationStringValue("LegendItemHotspots") != null) {
            legendLabels[2] = config.getLocalisationStringValue("LegendItemHotspots")
        } else {
            legendLabels[2] = "Wifi"
        }

        if (config.getLocalisationStringValue("LegendItemSites") != null) {
            legendLabels[3] = config.getLocalisationStringValue("LegendItemSites")
        } else {
            legendLabels[3] = "Sites"
        }

        // This value replaces the {invalidate} placeholder in every tile URL, future-layer URLs
        // included.
        val invalidate = config.initParams.invalidateCache
        val overlayLayers = config.overlayLayers

        config.initParams.healthMinCovBars?.let {
            minCovBars = it.toInt()
        }

        var layerVisibility: List<String>? = null

        // Mobile visibility wins over health visibility; a customer-specific override then
        // replaces either one, and a non-null constructor argument replaces all of them.
        if (config.initParams.mobileCovLayerVisibility != null) {
            layerVisibility = config.initParams.mobileCovLayerVisibility
        } else if (config.initParams.healthCovLayerVisibility != null) {
            layerVisibility = config.initParams.healthCovLayerVisibility
        }

        // The override map is keyed by shared.customerId; if the customer has no entry, the
        // earlier choice stays.
        config.initParams.mobileCovLayerVisScOverrides?.let { scOverrides ->
            scOverrides[shared.customerId]?.let { overrides ->
                layerVisibility = overrides
            }
        }

        coverageOverrideVisibility?.let {
            layerVisibility = it
        }

        config.initParams.defaultOverlayLayer?.let {
            defaultLayer = it.toInt() + 1
        }

        // Entries match overlays by position, only the exact string "True" enables one, and
        // entries past the end of overlayLayers are ignored. For example, ["True","False","True"]
        // with two overlays adds only overlay 0.
        layerVisibility?.let { visibility ->
            if (visibility.isNotEmpty()) {
                for (i in visibility.indices) {
                    if (visibility[i] == "True" && overlayLayers.size > i) {
                        val overlay = overlayLayers[i]

                        // When layerNameMobile is null, layerDescription is used instead; only the
                        // short name goes through getLayerName.
                        val layerName = getLayerName(overlay.layerNameMobile ?: overlay.layerDescription)
                        val layerFullName = overlay.layerNameMobile ?: overlay.layerDescription

                        // Only the first comma-separated subdomain is used, so "a,b,c" puts "a"
                        // into {subdomain}. A null imageURIGoogle throws NullPointerException here
                        // and aborts construction.
                        var tileUrl = overlay.imageURIGoogle!!.replace(
                            "{subdomain}",
                            overlay.imageURISubdomains.split(",").toTypedArray()[0]
                        )
                        tileUrl = tileUrl.replace("{invalidate}", invalidate)

                        // The future layer is looked up across all overlays, hidden ones included,
                        // and its index refers to overlayLayers.
                        val (futureTileUrl, futureLayerIndex) =
                            getFutureLayerImageUriGoogle(overlay.futureLayer, overlayLayers, invalidate)

                        val speedLayerConfig = overlay.speedLayerConfig
                        val speedLayerIndex = speedLayerConfig?.speedLayerIndex
                        var speedLayerDescriptions: List<String>? = null

                        // The speed descriptions are set only when the overlay has a speed config;
                        // otherwise both speed fields stay null.
                        if (speedLayerConfig != null) {
                            speedLayerDescriptions = speedLayerConfig.layerBarDescriptions
                        }

                        // apiIndex is i, so hidden overlays leave gaps in the apiIndex sequence.
                        layers.add(
                            Layer(
                                name = layerName,
                                fullName = layerFullName,
                                layerDescription = overlay.layerDescription,
                                lowZoom = overlay.zoomRangeFrom,
                                highZoom = overlay.zoomRangeTo,
                                tileUrl = tileUrl,
                                apiIndex = i,
                                barDescription = overlay.layerBarDescriptions,
                                legendDescription = overlay.layerLegend,
                                layerIcon = overlay.layerIcon,
                                futureLayerUrl = futureTileUrl,
                                futureLayerIndex = futureLayerIndex,
                                speedLayerDescriptions = speedLayerDescriptions,
                                speedLayerIndex = speedLayerIndex
                            )
                        )
                    }
                }
            }
        }

        // This fallback runs when visibility is null or empty or enables no existing overlay:
        // every overlay is added, using the same per-layer steps as above.
        if (layers.isEmpty()) {
            for (i in overlayLayers.indices) {
                val overlay = overlayLayers[i]

                val layerName = getLayerName(overlay.layerNameMobile ?: overlay.layerDescription)
                val layerFullName = overlay.layerNameMobile ?: overlay.layerDescription

                var tileUrl = overlay.imageURIGoogle!!.replace(
                    "{subdomain}",
                    overlay.imageURISubdomains.split(",").toTypedArray()[0]
                )
                tileUrl = tileUrl.replace("{invalidate}", invalidate)

                val (futureTileUrl, futureLayerIndex) =
                    getFutureLayerImageUriGoogle(overlay.futureLayer, overlayLayers, invalidate)

                val speedLayerConfig = overlay.speedLayerConfig
                val speedLayerIndex = speedLayerConfig?.speedLayerIndex
                var speedLayerDescriptions: List<String>? = null

                if (speedLayerConfig != null) {
                    speedLayerDescriptions = speedLayerConfig.layerBarDescriptions
                }

                layers.add(
                    Layer(
                        name = layerName,
                        fullName = layerFullName,
                        layerDescription = overlay.layerDescription,
                        lowZoom = overlay.zoomRangeFrom,
                        highZoom = overlay.zoomRangeTo,
                        tileUrl = tileUrl,
                        apiIndex = i,
                        barDescription = overlay.layerBarDescriptions,
                        legendDescription = overlay.layerLegend,
                        layerIcon = overlay.layerIcon,
                        futureLayerUrl = futureTileUrl,
                        futureLayerIndex = futureLayerIndex,
                        speedLayerDescriptions = speedLayerDescriptions,
                        speedLayerIndex = speedLayerIndex
                    )
                )
            }
        }
    }

    // Finds the overlay layer whose ID matches futureLayer and returns its tile URL and index,
    // or an empty URL and no index when there is none.
    fun getFutureLayerImageUriGoogle(
        futureLayer: String?,
        overlayLayers: List<OverlayLayerElement>,
        invalidateCache: String
    ): Pair<String, Int?> {
        // A null futureLayer skips the search and falls through to the empty result.
        if (futureLayer != null) {
            for (i in overlayLayers.indices) {
                val foverlay = overlayLayers[i]

                // The first overlay whose layerID equals futureLayer wins; its URL gets the same
                // first-subdomain and invalidate substitution as a main tile URL, and
                // imageURIGoogle must be non-null.
                if (futureLayer == foverlay.layerID) {
                    val subdomains = foverlay.imageURISubdomains.split(",").toTypedArray()
                    val futureTileUrl = foverlay.imageURIGoogle!!.replace("{subdomain}", subdomains[0])
                    return Pair(futureTileUrl.replace("{invalidate}", invalidateCache), i)
                }
            }
        }
        return Pair("", null)
    }

}
