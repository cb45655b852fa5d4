package com.dratefen.stressscan

object BuildSetting {

    /**
     * A getter rather than a stored field. It returns the system property api.base.url when it is
     * set (a local server), else the service's URL.
     */
    val API_BASE_URL: String
        get() {
            return System.getProperty("api.base.url") ?: "https://api.service.example"
        }
}
