/*
 * Only a holder for the nested TimePeriod enum of three periods.
 */
package com.evtavo.hdmeasure

class Enums {
    enum class TimePeriod {
        TODAY,
        ONE_WEEK,
        ALL_TIME
    }
}
