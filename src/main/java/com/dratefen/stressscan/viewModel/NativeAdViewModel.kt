/*
 * Read-only contract for native ad content: text with optional HTML variants, a drawable image, a
 * stress level, and one required plus one optional titled button.
 */
package com.dratefen.stressscan.viewModel

import android.content.Context
import android.graphics.drawable.Drawable

interface NativeAdViewModel {
    val headline: String
    val nativeAdHeader: String
    val bodyAboveImage: String
    val bodyUnderImage: String
    val htmlBodyAboveImage: String?
    val htmlBodyUnderImage: String?
    val image: Drawable
    val stressLevel: Int
    val button1Title: String
    /**
     * The caller supplies the Context when invoking the handler.
     */
    val button1Handler: (context: Context) -> Unit
    val button2Title: String?
    val button2Handler: ((context: Context) -> Unit)?
    val is_pr: Boolean
}
