package com.cyvalin.zero

import android.os.OutcomeReceiver
import android.telecom.CallEndpoint
import android.telecom.CallEndpointException
import android.telecom.Connection
import androidx.annotation.RequiresApi
import java.util.concurrent.Executor

/** Asks Telecom (API 34+) to move a connection's audio to an endpoint; kept apart so the API 34
 *  types stay out of [ZeroConnection] on older devices. */
@RequiresApi(34)
internal object EndpointRequest {
    /** True when the request went out; a failure to ask (or a refusal later) is noted in
     *  [ZeroTelecom.lastRouteError]. */
    fun ask(conn: Connection, ep: CallEndpoint, executor: Executor): Boolean = runCatching {
        conn.requestCallEndpointChange(ep, executor, object : OutcomeReceiver<Void, CallEndpointException> {
            override fun onResult(result: Void?) {
                ZeroTelecom.lastRouteError = null
            }

            override fun onError(error: CallEndpointException) {
                ZeroTelecom.lastRouteError = "${ep.endpointName}: ${error.message}"
            }
        })
    }.onFailure { ZeroTelecom.lastRouteError = "${ep.endpointName}: ${it.message}" }.isSuccess
}
