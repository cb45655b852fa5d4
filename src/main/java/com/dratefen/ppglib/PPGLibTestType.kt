/*
 * Selects a real camera measurement or an emulated run that succeeds or fails.
 */
package com.dratefen.ppglib

enum class PPGLibTestType {
    StressCheckTest,
    StressCheckTestEmulatorSucceeded,
    StressCheckTestEmulatorFailed
}
