/*
 * Opens the user's choice of mail app with a support message already filled in. showMailer builds
 * an ACTION_SEND intent with a fixed recipient and a subject from resources, and takes the body
 * from getMailBody. getMailBody reads a template from assets and replaces its placeholders with
 * the Base64-encoded user id, the OS release, the device model and the app versionName.
 */
package com.dratefen.stressscan.controller.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64

import com.dratefen.stressscan.R

import timber.log.Timber

object MailUtil {

    fun showMailer(context: Context){

        Timber.i("Build.VERSION:Android:" + Build.VERSION.RELEASE)
        Timber.i("Build.MODEL:" + Build.MODEL)

        //メーラー
        val intent = Intent(Intent.ACTION_SEND)
        // This is the MIME type for an email message, so the chooser lists apps that accept that
        // type.
        intent.type = "message/rfc822"

        val address = arrayOf("support@mailer.example")
        intent.putExtra(Intent.EXTRA_EMAIL, address)
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.setting_asset_mail_subject))
        intent.putExtra(Intent.EXTRA_TEXT, getMailBody(context))

        context.startActivity(Intent.createChooser(intent, context.getString(R.string.send_contact_mail)))

    }

    private fun getMailBody(context: Context):String{

        val byte_username = SharedPreferencesUtil.getMeId(context).toByteArray()
        // Base64.DEFAULT wraps output at 76 characters and ends it with a newline, and that exact
        // text goes into the body.
        val username = Base64.encodeToString(byte_username, Base64.DEFAULT)

        Timber.i("username:" + SharedPreferencesUtil.getMeId(context))
        Timber.i("username:" + username)

        val packageManager = context.packageManager
        // The lookup uses a fixed package name, not context.packageName; a NameNotFoundException
        // is not caught here and passes up to the caller of showMailer.
        val packageInfo = packageManager.getPackageInfo("com.dratefen.stressscan",
                PackageManager.GET_META_DATA);

        val inputStream = context.assets.open(context.getString(R.string.setting_asset_mail_template_name))
        // use closes the reader, and with it the asset stream, once the whole template has been
        // read.
        var text = inputStream.reader().use{
            it.readText()
        }
        // replace swaps every occurrence, and a placeholder that is missing from the template is
        // skipped without any error.
        text = text.replace("_USER_ID_", username)
        text = text.replace("_OS_VERSION_", Build.VERSION.RELEASE)
        text = text.replace("_DEVICE_NAME_", Build.MODEL)
        text = text.replace("_APP_VERSION_", packageInfo.versionName)

        return text

    }
}
