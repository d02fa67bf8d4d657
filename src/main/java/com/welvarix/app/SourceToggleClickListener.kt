/*
 * Click listener for a source toggle that forwards its fixed checked state, button, text view,
 * label and value, plus the clicked view, to MainActivity.onSourceToggleClick.
 */
package com.welvarix.app

import android.view.View
import android.widget.Button
import android.widget.TextView

class SourceToggleClickListener(
    val checked: Boolean,
    val strokeButton: Button,
    val sourceText: TextView,
    val activity: MainActivity,
    val label: String,
    val value: String
) : View.OnClickListener {
    override fun onClick(view: View) =
        MainActivity.onSourceToggleClick(checked, strokeButton, sourceText, activity, label, value, view)
}
