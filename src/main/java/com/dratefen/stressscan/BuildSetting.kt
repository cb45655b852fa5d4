package com.dratefen.stressscan

object BuildSetting {

    /**
     * A getter rather than a stored field. It returns one fixed string.
     */
    val API_BASE_URL: String
        get() {
            return "https://api.service.example"
        }
}
