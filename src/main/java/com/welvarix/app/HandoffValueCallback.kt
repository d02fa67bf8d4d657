/*
 * Receives the string reported through a WebView ValueCallback and routes it to
 * receiveHandoffValue. With it go the start and current generations, pinned flag, owner, deadline,
 * mutable done flag, and success and failure callbacks.
 */
package com.welvarix.app

import android.webkit.ValueCallback
import kotlin.jvm.internal.Ref

    internal class HandoffValueCallback(
        private val startGeneration: Long,
        private val activity: MainActivity,
        private val done: Ref.BooleanRef,
        private val pinned: Boolean,
        private val owner: String,
        private val generation: Long,
        private val onSuccess: () -> Unit,
        private val onFailure: () -> Unit,
        private val deadline: Long
    ) : ValueCallback<String> {
        /**
         * received may be null, and it is forwarded as is without any check here.
         */
        override fun onReceiveValue(received: String?) {
            receiveHandoffValue(
                startGeneration,
                activity,
                done,
                pinned,
                owner,
                generation,
                onSuccess,
                onFailure,
                deadline,
                received
            )
        }
    }
