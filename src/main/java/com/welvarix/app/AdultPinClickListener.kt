/*
 * Forwards clicks from the adult PIN dialog to NativeLiveActivity.onAdultPinClick, passing every
 * captured view, flag, PIN and the dialog along with the clicked view.
 */
package com.welvarix.app

import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Holds no state of its own; storedPin and pinToConfirm may be null, and selectionRef is a shared
 * mutable box, so writes through it are visible to every holder.
 */
public final class AdultPinClickListener(
  private val input: EditText,
  private val editing: Boolean,
  private val selectionRef: Ref.ObjectRef<*>,
  private val titleView: TextView,
  private val subtitleView: TextView,
  private val activity: NativeLiveActivity,
  private val statusView: TextView,
  private val actionButton: Button,
  private val storedPin: String?,
  private val dialog: Dialog,
  private val pinToConfirm: String?
) : View.OnClickListener { override fun onClick(v: View) = NativeLiveActivity.onAdultPinClick(input, editing, selectionRef, titleView, subtitleView, activity, statusView, actionButton, storedPin, dialog, pinToConfirm, v) }
