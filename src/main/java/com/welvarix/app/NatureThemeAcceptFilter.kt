/*
 * Accepts a theme only when not avatar-only and privateRemoteThemeCanary accepts it.
 */
package com.welvarix.app

import org.json.JSONObject

class NatureThemeAcceptFilter(private val activity: MainActivity) : (JSONObject) -> Boolean { override fun invoke(theme: JSONObject): Boolean = !activity.tvAvatarOnly && activity.privateRemoteThemeCanary.accepts(theme) }
