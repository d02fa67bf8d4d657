package com.welvarix.app

import java.net.HttpURLConnection
import java.net.URL

// Opens a connection to the given path relative to the endpoint.
internal class EndpointConnectionOpener(
  private val endpoint: String,
) : Function1<String, HttpURLConnection> {
  /**
   * The path is appended as is, so it must carry its own leading separator.
   */
  override fun invoke(path: String): HttpURLConnection =
    URL(endpoint + path).openConnection() as HttpURLConnection
}
