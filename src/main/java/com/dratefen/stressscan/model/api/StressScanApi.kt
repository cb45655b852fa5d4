/*
 * Declares the Retrofit 1 endpoints of the backend's /api/v1 service, which StressScanModel's
 * RestAdapter turns into a working client. Most calls return RxJava Observables that deliver the
 * parsed entity. The two delete calls instead take a Callback and return nothing, which Retrofit 1
 * runs asynchronously. Form-encoded calls send each map entry as a form field.
 */
package com.dratefen.stressscan.model.api

import com.dratefen.stressscan.model.entity.BackendRegisterEntity
import com.dratefen.stressscan.model.entity.MeEntity
import com.dratefen.stressscan.model.entity.NoticeEntity
import com.dratefen.stressscan.model.entity.RandomMameEntity
import com.dratefen.stressscan.model.entity.ResisterEntity
import com.dratefen.stressscan.model.entity.ResultListEntity
import com.dratefen.stressscan.model.entity.TagEntity
import com.dratefen.stressscan.model.entity.TokenAuthEntity
import com.dratefen.stressscan.model.entity.survey.SurveyItemsEntity

import java.util.ArrayList

import retrofit.Callback
import retrofit.client.Response
import retrofit.http.Body
import retrofit.http.DELETE
import retrofit.http.FieldMap
import retrofit.http.FormUrlEncoded
import retrofit.http.GET
import retrofit.http.PATCH
import retrofit.http.POST
import retrofit.http.PUT
import retrofit.http.Path
import retrofit.http.Query
import retrofit.mime.TypedInput

import rx.Observable

interface StressScanApi {

    /**
     * Registers with the backend using an external access token and secret plus the device UID;
     * name fills the {api} path segment.
     */
    @GET("/api/v1/register_by_access_token/{api}")
    fun getBackendToken(@Path("api") name: String, @Query("access_token") access_token: String, @Query("access_token_secret") access_token_secret: String,  @Query("device_uid") device_uid: String): Observable<BackendRegisterEntity>

    @FormUrlEncoded
    @POST("/api/v1/register/")
    fun memberRegister(@FieldMap params: Map<String, String>): Observable<ResisterEntity>

    @FormUrlEncoded
    @POST("/api/v1/token-auth/")
    fun getToken(@FieldMap params: Map<String, String>): Observable<TokenAuthEntity>


    @GET("/api/v1/me/")
    fun getMe(): Observable<MeEntity>

    /**
     * getData, getTags and getDatas share the same URL template, so the caller's segment picks the
     * resource while the return type stays fixed; the segment must name an endpoint whose JSON
     * matches that type.
     */
    @GET("/api/v1/{api}/")
    fun getData(@Path("api") name: String): Observable<MeEntity>

    @GET("/api/v1/{api}/")
    fun getTags(@Path("api") name: String): Observable<ArrayList<TagEntity>>


    /**
     * last_sync is passed as a query parameter, so the caller decides which results count as new.
     */
    @GET("/api/v1/{api}/")
    fun getDatas(@Path("api") name: String, @Query("last_sync") last_sync: String): Observable<List<ResultListEntity>>

    @GET("/api/v1/advice/random/")
    fun getRandomMame(): Observable<RandomMameEntity>

    @FormUrlEncoded
    @PATCH("/api/v1/me/")
    fun patchMe(@FieldMap params: Map<String, String>): Observable<MeEntity>

    /**
     * A TypedInput body is sent as raw bytes with its own mime type and skips the Gson converter,
     * so the caller must build the JSON itself.
     */
    @POST("/api/v1/stress_results/")
    fun registerStress( @Body body: TypedInput): Observable<ResultListEntity>

    @PATCH("/api/v1/stress_results/{id}/")
    fun editStress( @Path("id") id: String, @Body body: TypedInput): Observable<ResultListEntity>

    /**
     * Because it has a Callback and no return type, Retrofit runs this asynchronously and reports
     * success or failure only through the callback.
     */
    @DELETE("/api/v1/stress_results/{id}/")
    fun deleteResult( @Path("id") id: String, callback: Callback<Response>)

    @FormUrlEncoded
    @POST("/api/v1/tags/")
    fun registerTag(@FieldMap params: Map<String, String>): Observable<TagEntity>

    /**
     * Uses PUT rather than PATCH, so the fields sent here replace the tag as a whole.
     */
    @FormUrlEncoded
    @PUT("/api/v1/tags/{id}/")
    fun updateTag(@Path("id") id: String, @FieldMap params: Map<String, String>): Observable<TagEntity>

    @DELETE("/api/v1/tags/{id}/")
    fun deleteTag(@Path("id") id: String, callback: Callback<Response>)

    @GET("/api/v1/survey_items/")
    fun getSurveyItems(): Observable<ArrayList<SurveyItemsEntity>>

    @GET("/api/v1/articles/")
    fun getNotice(): Observable<ArrayList<NoticeEntity>>

}
