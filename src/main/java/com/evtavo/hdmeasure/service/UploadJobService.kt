/*
 * Scheduled job that uploads pending measurement results in the background. `onStartJob` first
 * asks the network filter on the calling thread whether uploading is allowed right now. It then
 * launches a coroutine on the IO dispatcher, which builds a result manager for the session's
 * browser UUID. The coroutine uploads only when the filter allowed it and always calls
 * `jobFinished` with no reschedule. Returning true tells the scheduler that the work continues
 * after `onStartJob` returns.
 */
package com.evtavo.hdmeasure.service

import android.app.job.JobParameters
import android.app.job.JobService
import android.util.Log

import androidx.work.Configuration

import com.evtavo.hdauthenticate.HDAuthenticate
import com.evtavo.hdmeasure.helpers.NetworkFilter
import com.evtavo.hdmeasure.results.ResultManager
import com.evtavo.hdmeasure.uploader.Uploader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class UploadJobService() : JobService() {


 init {
        val builder = Configuration.Builder()
        builder.setJobSchedulerJobIdRange(0, 1000)
        builder.build()
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        Log.d("UploadJobService", "Running scheduled upload")
        val hdAuthenticate = HDAuthenticate.getInstance(applicationContext)
        val doUpload = NetworkFilter(applicationContext, hdAuthenticate, false).uploadFilter()
        GlobalScope.launch(Dispatchers.IO) {
            val browserUuid: String? = HDAuthenticate.getInstance(applicationContext).sessionManager.measSession.browserUuid
            val resultManager = ResultManager(applicationContext, browserUuid)
            // Upload any pending measurements

            if (doUpload) {
                val uploader: Uploader = Uploader(applicationContext, resultManager)
                // Upload failures are printed and swallowed, so `jobFinished` is still reached and
                // the job is not left running.
                try {
                    uploader.uploadPending(applicationContext, false)
                } catch (exx: Exception) {
                    exx.printStackTrace()
                }
            }
            // The job ends here, not at the scheduler's timeout.
            jobFinished(params, false)
        }
        return true
    }



    override fun onStopJob(params: JobParameters?): Boolean {
       // Returning true asks the scheduler to reschedule the job if the system stops it before it
       // finishes.
       return true
    }
}
