/*
 * Gender passed to openPPGLib and to the stress-level request.
 */
package com.dratefen.ppglib

enum class PPGLibGender {
    Female,
    Male
}
