/*
 * A Runnable form of runIndexedResult for one index. resolved, timedOut and the non-null JSON
 * result holder are passed as the same Ref objects, so any writes to them are shared.
 */
package com.welvarix.app

import kotlin.jvm.internal.Ref
import org.json.JSONObject

    internal class IndexedResultRunnable(
        private val resolved: Ref.BooleanRef,
        private val timedOut: Ref.BooleanRef,
        private val activity: MainActivity,
        private val index: Int,
        private val result: Ref.ObjectRef<JSONObject>
    ) : Runnable {
        override fun run() {
            runIndexedResult(resolved, timedOut, activity, index, result)
        }
    }
