/*
 * A single-method callback for implementers to react to a positive click.
 */
package com.dratefen.stressscan.controller.helper.listener

interface errorDialogCloseListener {
    fun onPositiveClick()
}
