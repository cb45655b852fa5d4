/*
 * Chooses menus, visibility flags, a language code and the result screen from the current locale,
 * with Japan-specific choices for Locale.JAPAN and the global variant for every other locale.
 */
package com.dratefen.stressscan.controller.utils

import android.content.Context
import android.content.Intent
import com.dratefen.stressscan.R
import com.dratefen.stressscan.view.activities.ResultActivity
import com.dratefen.stressscan.view.activities.ResultGlobalActivity
import java.util.Locale

object LocaleUtil {


    /**
     * The locale defaults to the configuration locale, and the check needs an exact match with
     * Locale.JAPAN: language "ja" with country "JP", so a bare "ja" locale gets the other menu.
     */
    fun getLocaleMenuID(context: Context, locale: Locale = context.resources.configuration.locale): Int {
        return if (locale == Locale.JAPAN) R.menu.history else R.menu.history_no_notice
    }

    fun getInMeasureMovieAdVisibleFlg(context: Context, locale: Locale = context.resources.configuration.locale): Boolean {
        return locale == Locale.JAPAN
    }

    fun getInquiryVisibleFlg(context: Context, locale: Locale = context.resources.configuration.locale): Boolean {
        return locale == Locale.JAPAN
    }

    /**
     * Both branches return the language code, for example "en" for en_US and "ja" for
     * Locale.JAPAN.
     */
    fun getAcceptLanguage(context: Context, locale: Locale = context.resources.configuration.locale): String {
        if (locale == Locale.JAPAN) {
            return locale.language
        } else {
            return locale.language
        }
    }

    /**
     * Locale.JAPAN opens ResultActivity; any other locale opens ResultGlobalActivity.
     */
    fun getResultIntent(context: Context, locale: Locale = context.resources.configuration.locale): Intent {
        return if (locale == Locale.JAPAN) {
            Intent(context, ResultActivity::class.java)
        } else {
            Intent(context, ResultGlobalActivity::class.java)
        }
    }

}
