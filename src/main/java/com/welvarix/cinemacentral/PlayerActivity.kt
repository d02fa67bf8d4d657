package com.welvarix.cinemacentral

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.widget.TextView

/**
 * The title screen started for request 331 with "tq_auth_token", "tq_auth_email" and "identity". Without a token
 * or a title it answers RESULT_CANCELED at once; otherwise it answers RESULT_OK, both carrying the identity back.
 */
open class PlayerActivity : Activity() {
    /** What the screen calls the title it opens. */
    protected open val titleKind = "Movie"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val token = intent.getStringExtra("tq_auth_token").orEmpty()
        val email = intent.getStringExtra("tq_auth_email").orEmpty()
        val identity = intent.getStringExtra("identity").orEmpty()
        val accepted = token.isNotBlank() && identity.isNotBlank()
        Log.i("TQLaunches", "${javaClass.simpleName} identity=$identity accepted=$accepted")
        setResult(if (accepted) RESULT_OK else RESULT_CANCELED, Intent().putExtra("identity", identity))
        if (!accepted) { finish(); return }
        setContentView(TextView(this).apply {
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.BLACK)
            textSize = 28f
            text = if (email.isEmpty()) "$titleKind $identity" else "$titleKind $identity\n$email"
        })
    }
}
