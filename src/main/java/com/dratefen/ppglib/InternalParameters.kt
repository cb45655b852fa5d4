package com.dratefen.ppglib

/**
 *  All tunable parameters for the measurement.
 */
data class InternalParameters (

        var a: Int = 30,
        var b: Int = 50,

        var c: Float = 30f,

        var d: Float = 130f,
        var e: Int = 5,
        var f: Int = 10,

        var g: Float = 150f,

        var h: Int = 200,
        var i: Int = 210,
        var j: Int = 10,

        var k: Float = 150f,

        var l: Float = 5f,
        var m: Float = 10f,

        var n: Float = 0.5f,

        var o: Float = .6f,

        var p: Int = 600,

        var q: Float = 95f,

        var r: Float = 300f,
        var s: Float = 200f,
        var t: Float = 30f,

        var u: Int = 10,

        var v: Int = 40,
        var w: Float = 5f
)
