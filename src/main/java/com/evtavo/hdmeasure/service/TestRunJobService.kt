package com.evtavo.hdmeasure.service

import android.app.job.JobParameters
import android.app.job.JobService
import android.util.Log
import com.evtavo.hdmeasure.HDMeasure
import com.evtavo.hdmeasure.helpers.ReceiverHelper
import com.evtavo.hdmeasure.receivers.RunTestReceiver

/**
 * Periodic JobScheduler job (id 1, every trigger_config.job_scheduler.interval_secs) that starts a
 * background test run through RunTestReceiver, as the test alarms do. The run itself happens in
 * TestRunService, so the job ends at once.
 */
class TestRunJobService : JobService() {

    override fun onStartJob(params: JobParameters?): Boolean {
        Log.d(TAG, "Running scheduled test job")
        try {
            if (HDMeasure.isMeasurementsEnabled(applicationContext) && HDMeasure.checkState(applicationContext)) {
                ReceiverHelper.registerExactAlarm(
                    applicationContext,
                    RunTestReceiver::class.java,
                    10,
                    0,
                    "test - job scheduler",
                    TRIGGER_JOB_SCHEDULER
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Nothing keeps running in this job.
        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        return false
    }

    companion object {
        private const val TAG = "TestRunJobService"

        /**
         * meas_trigger of runs started by this job. It is rate limited and runs the configured
         * test settings, like the passive location trigger 190.
         */
        const val TRIGGER_JOB_SCHEDULER = 30
    }
}
