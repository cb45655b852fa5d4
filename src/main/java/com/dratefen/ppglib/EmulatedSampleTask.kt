package com.dratefen.ppglib

/**
 * One simulated sample of the emulator test types, drawn on the graph as sin(angle) / 2
 * (AddTrendTask).
 */
internal class EmulatedSampleTask(angle: Double) : Runnable by AddTrendTask(angle)
