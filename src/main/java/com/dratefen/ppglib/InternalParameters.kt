package com.dratefen.ppglib

/**
 *  All tunable parameters for the measurement.
 */
data class InternalParameters (

        var measureDuration: Int = 30,
        var historySize: Int = 50,

        var minRate: Float = 30f,

        var maxRate: Float = 130f,
        var fingerMissLimit: Int = 5,
        var fingerGoneSeconds: Int = 10,

        var maxWaitTime: Float = 150f,

        var max_hr: Int = 200,
        var maxPulseCount: Int = 210,
        var abortMissLimit: Int = 10,

        var k: Float = 150f,

        var l: Float = 5f,
        var m: Float = 10f,

        var gapRatio: Float = 0.5f,

        var thresholdFactor: Float = .6f,

        var p: Int = 600,

        var q: Float = 95f,

        var r: Float = 300f,
        var s: Float = 200f,
        var t: Float = 30f,

        var thresholdWindowSize: Int = 10,

        var intervalBufferSize: Int = 40,
        var maxGradient: Float = 5f
)
