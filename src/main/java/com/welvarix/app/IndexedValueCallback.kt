package com.welvarix.app

import android.webkit.ValueCallback
import kotlin.jvm.internal.Ref
import org.json.JSONObject

    internal class IndexedValueCallback(
        private val done: Ref.BooleanRef,
        private val index: Int,
        private val activity: MainActivity,
        private val payload: Ref.ObjectRef<JSONObject?>,
        private val onFinish: Runnable,
        private val usable: Ref.BooleanRef
    ) : ValueCallback<String> {
        /**
         * Forwards one indexed script value, which may be null; done and usable are shared Refs
         * written by other holders too.
         */
        override fun onReceiveValue(value: String?) {
            receiveIndexedValue(done, index, activity, payload, onFinish, usable, value)
        }
    }
