/*
 * Maps one notice record from JSON through Gson, each property bound to the key in its
 * SerializedName. Every property is nullable and starts null, so a key absent from the response
 * leaves null.
 */
package com.dratefen.stressscan.model.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class NoticeEntity {
    @SerializedName("id")
    @Expose
    var id: Int? = null

    /**
     * Times are kept as raw strings; no parsing happens here.
     */
    @SerializedName("start_time")
    @Expose
    var startTime: String? = null

    @SerializedName("end_time")
    @Expose
    var endTime: String? = null

    @SerializedName("title")
    @Expose
    var title: String? = null

    @SerializedName("url")
    @Expose
    var url: String? = null

    @SerializedName("thumb_image")
    @Expose
    var thumbImage: String? = null

    @SerializedName("thumbnail_2x")
    @Expose
    var thumbnail2x: String? = null

    @SerializedName("thumbnail_3x")
    @Expose
    var thumbnail3x: String? = null

    @SerializedName("created")
    @Expose
    var created: String? = null

    @SerializedName("modified")
    @Expose
    var modified: String? = null

    @SerializedName("author")
    @Expose
    var author: String? = null

    @SerializedName("order")
    @Expose
    var order: Int? = null

    /**
     * These Booleans are nullable, so a missing key yields null, which is distinct from false, and
     * callers must handle null explicitly.
     */
    @SerializedName("show_webview")
    @Expose
    var showWebview: Boolean? = null

    @SerializedName("uid_required")
    @Expose
    var uidRequired: Boolean? = null

    @SerializedName("displayed")
    @Expose
    var displayed: Boolean? = null
}
