package com.evtavo.hdmeasure.interfaces

/**
 * Told by one download thread of the timed download test how it goes.
 */
interface ITestRunDownloadCallback {
    /**
     * @param threadId the reporting thread
     * @param elapsedTime ms since the thread started reading
     * @param bytesReceived bytes the thread has read in all
     * @param bytesRead bytes of its latest read
     */
    fun infoUpdate(threadId: Int, elapsedTime: Int, bytesReceived: Long, bytesRead: Long)

    /** The thread has its response stream open and waits to be started. */
    fun ready()

    fun error(threadId: Int, err: String)
}
