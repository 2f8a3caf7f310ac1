/*
 * Nullable network service fields; Gson keys them by property name, get prefix included.
 */
package com.evtavo.hdmeasure.models

data class ServiceState(

    var getOperatorAlphaLong: String? = null,

    var getState: Int? = null,

    var getRoaming: Boolean? = null,

    var getOperatorAlphaShort: String? = null,

    var getIsManualSelection: Boolean? = null,


    )
