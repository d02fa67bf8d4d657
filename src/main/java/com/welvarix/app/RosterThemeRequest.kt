/*
 * Asks the controller for the selected theme under the given token and returns its result.
 */
package com.welvarix.app

class RosterThemeRequest(private val controller: RosterRuntimeController, private val token: String, private val selected: String) : () -> Boolean { override fun invoke(): Boolean = controller.requestTheme(token, selected) }
