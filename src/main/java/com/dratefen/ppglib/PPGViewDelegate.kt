/*
 * Receives taps on the close and guide icons, set through PPGView.setTapListeners.
 */
package com.dratefen.ppglib

interface PPGViewDelegate {

    fun onCloseIconTapped()

    fun onGuideIconTapped()

}
