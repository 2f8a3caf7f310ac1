package com.evtavo.hdmeasure.visualtest

import android.webkit.WebView
import com.evtavo.hdmeasure.usage.AppUsageManager
import com.evtavo.hdmeasure.usage.DataUsages

/**
 * Loads one URL in the web view and times it. The page runs until stop() (the page finished) or
 * skip() (the user moved on); the traffic counters are read at the start and at that moment.
 * Called on the main thread, as the web view requires.
 */
class WebTestPage(private val url: String, private val webView: WebView, private val usageManager: AppUsageManager) {

    private val startTime: Long = System.currentTimeMillis()
    private val startUsage: DataUsages = usageManager.getDataUsages()
    private var endTime: Long = -1L
    private var endUsage: DataUsages? = null
    private var error = false
    private var skipped = false
    private var actualUrl: String? = null

    init {
        webView.loadUrl(url)
    }

    fun isRunning(): Boolean = endTime == -1L

    /**
     * The page has finished loading.
     */
    fun stop() {
        finish()
    }

    /**
     * The user moved on before the page finished: loading stops and the page counts as skipped.
     */
    fun skip() {
        if (!isRunning()) return
        skipped = true
        webView.stopLoading()
        finish()
    }

    /**
     * The page, or a resource of it, failed to load.
     */
    fun setError() {
        error = true
    }

    /**
     * Milliseconds since the load began, or the whole load once it has ended.
     */
    fun getTimeRunning(): Long = (if (isRunning()) System.currentTimeMillis() else endTime) - startTime

    fun getLoadEvent(): LoadEvent {
        val end = endUsage ?: usageManager.getDataUsages()
        return LoadEvent(
            url,
            actualUrl ?: webView.url,
            startUsage,
            end,
            getTimeRunning().toInt(),
            error,
            skipped,
            !skipped && !isRunning()
        )
    }

    private fun finish() {
        if (!isRunning()) return
        endTime = System.currentTimeMillis()
        endUsage = usageManager.getDataUsages()
        actualUrl = webView.url
    }
}
