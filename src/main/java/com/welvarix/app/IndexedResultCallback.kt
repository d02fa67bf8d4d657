/*
 * Forwards one WebView callback value for a numbered slot to receiveIndexedResult. It passes along
 * the ready, resolved and timedOut flags and the nullable JSON payload holder. These are Ref
 * objects, so any write to them is seen by every holder of the same Refs.
 */
package com.welvarix.app

import android.webkit.ValueCallback
import kotlin.jvm.internal.Ref
import org.json.JSONObject

    internal class IndexedResultCallback(
        private val ready: Ref.BooleanRef,
        private val activity: MainActivity,
        private val resolved: Ref.BooleanRef,
        private val onFinish: Runnable,
        private val index: Int,
        private val timedOut: Ref.BooleanRef,
        private val payload: Ref.ObjectRef<JSONObject?>,
        private val owner: String
    ) : ValueCallback<String> {
        override fun onReceiveValue(value: String?) {
            receiveIndexedResult(
                ready,
                activity,
                resolved,
                onFinish,
                index,
                timedOut,
                payload,
                owner,
                value
            )
        }
    }
