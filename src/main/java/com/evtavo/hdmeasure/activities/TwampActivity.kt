/*
 * Runs a TWAMP test against the host that TwampHelper reports as quickest and shows the results.
 * TwampClient hands its TwampStatistics over in onStart, and that object becomes the shared stats
 * field that updateStats reads. Update and completion callbacks reach the views through
 * runOnUiThread. binding.c is disabled from the click until a failed host lookup, onDone or
 * onTestError enables it again.
 */
package com.evtavo.hdmeasure.activities

import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.evtavo.hdmeasure.databinding.ActivityTwampstatsBinding
import com.evtavo.hdmeasure.exceptions.TestRunException
import com.evtavo.hdmeasure.helpers.TwampHelper
import com.evtavo.hdmeasure.twamp.TwampCallback
import com.evtavo.hdmeasure.twamp.TwampClient
import com.evtavo.hdmeasure.twamp.TwampStatistics
import com.evtavo.hdmeasure.twamp.dp
import com.evtavo.shared.entity.meas.MeasError

class TwampActivity : BaseActivity() {

    lateinit var binding: ActivityTwampstatsBinding

    var stats = TwampStatistics()

    private fun startTwampTest(v: View) {
        binding.c.isEnabled = false

        // A TestRunException is folded into null, so both lookup failures lead to the same toast
        // and re-enable path.
        val host = try {
            TwampHelper(applicationContext).getQuickest()
        } catch (e : TestRunException) {
            null
        }
        if (host == null) {
            Toast.makeText(this, "could not resolve test server", Toast.LENGTH_SHORT).show()
            binding.c.isEnabled = true
            return
        }

        // Views may only change on the main thread, so each view-touching callback posts through
        // runOnUiThread. onStart only swaps a reference.
        TwampClient(applicationContext, host, 0.01, 100, object: TwampCallback {
            private fun showTestError(activity: TwampActivity, error: MeasError) {
                Toast.makeText(activity, error.message, Toast.LENGTH_SHORT).show()
                activity.binding.c.isEnabled = true
            }

            override fun onStart(statistics: TwampStatistics) {
                // Without this swap, updateStats would keep reading the empty TwampStatistics the
                // field starts with rather than the object the client passed.
                this@TwampActivity.stats = statistics
            }

            override fun onStatsUpdate() {
                this@TwampActivity.runOnUiThread { updateStats() }
            }

            private fun enableStartButton(activity: TwampActivity) {
                activity.binding.c.isEnabled = true
            }

            override fun onDone() {
                this@TwampActivity.runOnUiThread {
                    enableStartButton(this@TwampActivity)
                }
            }

            override fun onTestSuccess() {
                this@TwampActivity.runOnUiThread { updateStats() }
            }

            override fun onTestError(error: MeasError) {
                this@TwampActivity.runOnUiThread {
                    showTestError(this@TwampActivity, error)
                }
            }
        }).start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTwampstatsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.c.setOnClickListener { startTwampTest(it) }
    }

    fun updateStats() {
        // The local stats shadows the field; count and total below are read through this.stats
        // instead.
        val stats = this.stats.rtStats()
        binding.i.text = dp(stats.min)
        binding.h.text = dp(stats.max)
        binding.d.text = dp(stats.avg)
        binding.f.text = dp(stats.jitter)
        // With loss_pct 2.5, "%5.1f%%" gives "  2.5%": width five, one decimal, using the default
        // locale.
        binding.g.text = String.format("%5.1f%%", stats.loss_pct)
        binding.e.text = String.format("%d/%d", this.stats.count, this.stats.total)
    }

}
