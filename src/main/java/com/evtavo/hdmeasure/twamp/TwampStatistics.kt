/*
 * Accumulates per-direction delay statistics for a test run. Each add call records one reply's
 * outbound, inbound and roundtrip delays into three-slot arrays indexed by direction, and ignores
 * replies whose rseq was already seen. dump logs a formatted table and, as a side effect, fills in
 * roundtrip loss from total and count, which rtStats then reads. total is assigned by the caller
 * before either is used; otherwise the percentages divide by the default -1.
 */
package com.evtavo.hdmeasure.twamp

class TwampStatistics {
    var count: Int = 0
        private set
    private var duplicates = 0
    private var outboundIndex: Int = 0
    private val inboundIndex: Int = 1
    private val roundtripIndex: Int = 2
    /**
     * Seeded with MAX_VALUE, but the first accepted sample overwrites every slot anyway.
     */
    private val minDelays = DoubleArray(3) { Double.MAX_VALUE }
    private val maxDelays = DoubleArray(3)
    private val sumDelays = DoubleArray(3)
    private val lossCounts = IntArray(3)
    private val jitters = DoubleArray(3)
    private val previousDelays = DoubleArray(3)
    /**
     * Expected number of packets for the run; it stays -1 until the caller assigns it and is the
     * divisor for every loss percentage.
     */
    var total: Int = -1
    /**
     * Reflector sequence numbers already accepted; a repeat only bumps duplicates and leaves all
     * delay figures untouched.
     */
    private val receivedSeqs = HashSet<Int>()

    /**
     * Callers pass delays in the order roundtrip, outbound, inbound, which differs from the
     * storage order outbound, inbound, roundtrip.
     */
    fun add(delayRT: Double, delayOB: Double, delayIB: Double, rseq: Int, sseq: Int) {
        if (rseq in receivedSeqs) {
            log.info { "duplicate $rseq" }
            duplicates += 1
            return
        }
        receivedSeqs.add(rseq)
        // The first accepted sample seeds min, max, sum and previous delays directly and starts
        // jitter at zero.
        if (count == 0) {
            minDelays[outboundIndex] = delayOB
            minDelays[inboundIndex] = delayIB
            minDelays[roundtripIndex] = delayRT
            maxDelays[outboundIndex] = delayOB
            maxDelays[inboundIndex] = delayIB
            maxDelays[roundtripIndex] = delayRT
            sumDelays[outboundIndex] = delayOB
            sumDelays[inboundIndex] = delayIB
            sumDelays[roundtripIndex] = delayRT
            // Inbound loss is the gap between the reflector sequence and the count accepted so
            // far; with count 0 that is rseq itself.
            lossCounts[inboundIndex] = rseq
            lossCounts[outboundIndex] = sseq - rseq
            jitters[outboundIndex] = 0.0
            jitters[inboundIndex] = 0.0
            jitters[roundtripIndex] = 0.0
            previousDelays[outboundIndex] = delayOB
            previousDelays[inboundIndex] = delayIB
            previousDelays[roundtripIndex] = delayRT
        } else {
            minDelays[outboundIndex] = Math.min(minDelays[outboundIndex], delayOB)
            minDelays[inboundIndex] = Math.min(minDelays[inboundIndex], delayIB)
            minDelays[roundtripIndex] = Math.min(minDelays[roundtripIndex], delayRT)
            maxDelays[outboundIndex] = Math.max(maxDelays[outboundIndex], delayOB)
            maxDelays[inboundIndex] = Math.max(maxDelays[inboundIndex], delayIB)
            maxDelays[roundtripIndex] = Math.max(maxDelays[roundtripIndex], delayRT)
            sumDelays[outboundIndex] += delayOB
            sumDelays[inboundIndex] += delayIB
            sumDelays[roundtripIndex] += delayRT
            // count has not been incremented yet, so it equals the number of earlier accepted
            // samples; e.g. rseq 5 arriving as the third sample (count 2) gives 3 lost.
            lossCounts[inboundIndex] = rseq - this.count
            // Outbound loss is how far the sender sequence runs ahead of the reflector sequence,
            // and it is overwritten rather than summed on each sample.
            lossCounts[outboundIndex] = sseq - rseq
            // The second sample has only one delay difference, so jitter takes it as is instead of
            // smoothing.
            if (this.count == 1) {
                jitters[outboundIndex] = kotlin.math.abs(previousDelays[outboundIndex] - delayOB)
                jitters[inboundIndex] = kotlin.math.abs(previousDelays[inboundIndex] - delayIB)
                jitters[roundtripIndex] = kotlin.math.abs(previousDelays[roundtripIndex] - delayRT)
            } else {
                // Later samples move jitter one sixteenth of the way toward the newest difference:
                // jitter 2.0 and difference 4.0 give 2.0 + (4.0 - 2.0) / 16 = 2.125.
                jitters[outboundIndex] = jitters[outboundIndex] + (kotlin.math.abs(
                    previousDelays[outboundIndex] - delayOB
                ) - jitters[outboundIndex]) / 16.0
                jitters[inboundIndex] = jitters[inboundIndex] + (kotlin.math.abs(previousDelays[inboundIndex] - delayIB) - jitters[inboundIndex]) / 16.0
                jitters[roundtripIndex] = jitters[roundtripIndex] + (kotlin.math.abs(
                    previousDelays[roundtripIndex] - delayRT
                ) - jitters[roundtripIndex]) / 16.0
            }
            previousDelays[outboundIndex] = delayOB
            previousDelays[inboundIndex] = delayIB
            previousDelays[roundtripIndex] = delayRT
        }
        count += 1
    }


    fun dump() {
        log.info {
            "==============================================================================="
        }
        log.info {
            "Direction         Min         Max         Avg          Jitter     Loss"
        }
        log.info {
            "-------------------------------------------------------------------------------"
        }
        if (count > 0) {
            // Roundtrip loss is only computed here, so rtStats reports 0 for it until dump has run
            // with count > 0; e.g. total 100 and count 97 give 3 lost, 3.0%.
            lossCounts[roundtripIndex] = total - count
            log.info {
                "  Outbound:  %10s %10s %14s %10s    %5.1f%%".format(
                    dp(minDelays[outboundIndex]),
                    dp(maxDelays[outboundIndex]),
                    dp(sumDelays[outboundIndex] / count),
                    dp(jitters[outboundIndex]),
                    lossCounts[outboundIndex] * 100.0 / total.toFloat()
                )
            }
            log.info {
                "  Inbound:   %10s %10s %14s %10s    %5.1f%%".format(
                    dp(minDelays[inboundIndex]),
                    dp(maxDelays[inboundIndex]),
                    dp(sumDelays[inboundIndex] / count),
                    dp(jitters[inboundIndex]),
                    lossCounts[inboundIndex] * 100.0 / total.toFloat()
                )
            }
            log.info {
                "  Roundtrip: %10s %10s %14s %10s    %5.1f%%".format(
                    dp(minDelays[roundtripIndex]),
                    dp(maxDelays[roundtripIndex]),
                    dp(sumDelays[roundtripIndex] / count),
                    dp(jitters[roundtripIndex]),
                    lossCounts[roundtripIndex] * 100.0 / total.toFloat()
                )
            }
        }
    }


    fun rtStats(): Stats {
        val rtLoss = lossCounts[roundtripIndex]
        // Divides by total as set by the caller; the average below is NaN when no sample was
        // accepted, since it is 0.0 / 0.
        val lossPercent = 100.0 * rtLoss / total.toFloat()
        return Stats(
            count,
            minDelays[roundtripIndex],
            maxDelays[roundtripIndex],
            sumDelays[roundtripIndex] / count,
            jitters[roundtripIndex],
            lossPercent,
            rtLoss,
            duplicates
        )
    }
}
