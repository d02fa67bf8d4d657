/*
 * Passes each result sent to this ResultReceiver, on the given handler, to receiveRoute with the
 * route fixed at construction.
 */
package com.welvarix.app

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver

class CentralRouteResultReceiver(private val activity: MainActivity, private val route: MainActivity.CentralRoute, handler: Handler) : ResultReceiver(handler) { override fun onReceiveResult(resultCode: Int, resultData: Bundle?) = activity.receiveRoute(route, resultCode, resultData) }
