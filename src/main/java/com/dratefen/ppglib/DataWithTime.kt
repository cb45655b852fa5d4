/*
 * Pairs a PPG value with its sample time for the signal processor.
 */
package com.dratefen.ppglib

internal data class DataWithTime(val value: Float, val time: Long)
