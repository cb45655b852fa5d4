/*
 * Builds the RestAdapter for StressScanApi: a fixed endpoint, a Gson converter, an OkHttp client
 * and an interceptor that adds headers to each request. Every call to getRestAdapter creates a new
 * adapter. The interceptor reads the token from preferences on each request, so a login or logout
 * applies without rebuilding.
 */
package com.dratefen.stressscan.model.api

import com.dratefen.stressscan.BuildSetting
import com.dratefen.stressscan.MyApplication
import com.dratefen.stressscan.controller.utils.LocaleUtil
import com.dratefen.stressscan.controller.utils.SharedPreferencesUtil
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.internal.bind.DateTypeAdapter

import java.util.Date

import retrofit.RequestInterceptor
import retrofit.RestAdapter
import retrofit.client.OkClient
import retrofit.converter.GsonConverter

import timber.log.Timber

object StressScanModel {
    fun getRestAdapter(): RestAdapter {
        return RestAdapter.Builder()
                .setEndpoint(BuildSetting.API_BASE_URL)
                .setConverter(GsonConverter(getGson()))
                .setRequestInterceptor(getAuthHeader())
                .setClient(OkClient())
                .build()

    }

    private fun getGson(): Gson {
        return GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(Date::class.java, DateTypeAdapter())
                .create()
    }

    private fun getAuthHeader(): RequestInterceptor {
        return object : RequestInterceptor {
            override fun intercept(request: RequestInterceptor.RequestFacade) {
                request.addHeader("Accept", "application/json")
                // An empty string means no stored token, so no Authorization header is sent.
                if(getAuthToken() != ""){
                    request.addHeader("Authorization", getAuthToken())
                }

                request.addHeader("Accept-Language", LocaleUtil.getAcceptLanguage(MyApplication.instance))
            }
        }
    }

    /**
     * Returns the stored token with a JWT prefix, so a stored abc becomes "JWT abc". A null or
     * empty token yields "".
     */
    internal fun getAuthToken(): String {
        val token = SharedPreferencesUtil.getToken(MyApplication.instance)
        if (token == null || token == "") {
            //未登録状態
            Timber.d("初回ログイン")
            return ""
        } else {
            return "JWT ${SharedPreferencesUtil.getToken(MyApplication.instance)}"
        }

    }

}
