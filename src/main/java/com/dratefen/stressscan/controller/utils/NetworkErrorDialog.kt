/*
 * Checks whether a network connection exists and shows a network-error alert that the user must
 * acknowledge. checkNetwork reads the active network info from ConnectivityManager and returns
 * false when there is no active network. showErrorDialog builds an AlertDialog that cannot be
 * cancelled and has a single positive button, which closes the dialog and then notifies the
 * optional listener.
 */
package com.dratefen.stressscan.controller.utils

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.support.v7.app.AlertDialog

import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.helper.listener.errorDialogCloseListener

object NetworkErrorDialog {

    fun checkNetwork(context: Context): Boolean {
        // ConnectivityManager を取得
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Network Information
        val info = cm.activeNetworkInfo

        return if (info != null) {
            // Boolean に変換
            info.isConnected
        } else false

    }

    fun showErrorDialog(activity: Activity, listener: errorDialogCloseListener?) {
        // AlertDialog.Builder クラスのインスタンスを取得
        val alertDialogBuilder = AlertDialog.Builder(activity)

        // AlertDialog.Builder クラスのメソッドでアラートダイアログの表示内容を設定していく
        alertDialogBuilder.setMessage(activity.resources.getString(R.string.network_error))
        // Back presses and taps outside the dialog do not close it, so the positive button is the
        // only way out and the only path to onPositiveClick.
        alertDialogBuilder.setCancelable(false)
        alertDialogBuilder.setPositiveButton(activity.resources.getString(R.string.dialog_positive)
        ) { dialog, _ ->
            dialog.dismiss()
            // The dialog is dismissed before the callback runs; with a null listener the button
            // only closes the dialog.
            listener?.onPositiveClick()
        }

        // AlertDialog.Builder クラスのインスタンスからアラートダイアログのインスタンスを生成
        val alertDialog = alertDialogBuilder.create()

        // アラートダイアログを表示
        alertDialog.show()

    }

}
