/*
 * A single shared instance builds request interfaces for login and profile, tags, and stress
 * results, all pointing at one base URL. Each create call builds a fresh builder chain with the
 * header interceptor and two factories, then asks the result for an implementation of the given
 * interface. Nothing is cached between calls. The interceptor reads the static context for the
 * user agent, so setContext must run before the first request. The token is read from preferences
 * on every request, so a new token takes effect on the next call without rebuilding anything.
 */
package com.dratefen.stressscan.data;

import android.content.Context;
import android.os.Build;

import base.app.core.util.LocaleUtil;
import base.app.core.util.PreferenceUtil;
import base.app.core.util.VersionUtil;

import c.b.j;

import com.dratefen.stressscan.application.MyApplication;
import com.dratefen.stressscan.data.model.AccessTokenResponse;
import com.dratefen.stressscan.data.model.RandomAdvice;
import com.dratefen.stressscan.data.model.RecordValue;
import com.dratefen.stressscan.data.model.RegisterResponse;
import com.dratefen.stressscan.data.model.ResultListEntity;
import com.dratefen.stressscan.data.model.SurveyItem;
import com.dratefen.stressscan.data.model.TokenResponse;
import com.dratefen.stressscan.data.model.UserProfile;

import e.B;
import e.F;
import e.J;
import e.N;
import e.O;

import h.a.a.h_2;
import h.c.b_2;
import h.c.d_2;
import h.c.f_2;
import h.c.n;
import h.c.o;
import h.c.r;
import h.x;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class KohadaAPI {
  /**
   * Set once in the static block and not changed afterwards by the shown code.
   */
  private static String BASE_URL;
  private static B authInterceptor;
  /**
   * Static and public, so it is shared by every caller. The interceptor reads it on every request.
   */
  public static Context context;

  public final String getBaseUrl() {
    return BASE_URL;
  }

  /**
   * Reads the stored token on each call. A token "abc" yields "JWT abc", and an empty token yields
   * "", which the interceptor treats as no authorization.
   */
  private final String buildAuthorization() {
    String token = PreferenceUtil.INSTANCE.getToken(MyApplication.getInstance());
    if (token.length() > 0) {
      return "JWT " + token;
    }

    return "";
  }

  /**
   * Creates a new client each time, with only the header interceptor added.
   */
  private final F buildHttpClient() {
    F.a_2 builder = new F.a_2();
    builder.a(authInterceptor);
    return builder.a();
  }

  private final x buildRetrofit() {
    x.a_2 builder = new x.a_2();
    builder.a(BASE_URL);
    builder.a(buildHttpClient());
    builder.a(h.b.a.a_2.a());
    builder.a(h_2.a());
    return builder.a();
  }

  /**
   * Generic form of the create methods below. createService(TagRequests.class) gives the same kind
   * of object as createTagRequests.
   */
  public final <T> T createService(Class<T> interfaceClass) {
    return buildRetrofit().a(interfaceClass);
  }

  public final void setContext(Context con) {
    context = con;
  }

  public final Context getContext() {
    return context;
  }

  /**
   * Repeats the buildRetrofit steps inline, so any change to the shared setup must be made here,
   * in the other two create methods and in buildRetrofit alike.
   */
  public final LoginRequests createLoginRequests() {
    x.a_2 builder = new x.a_2();
    builder.a(BASE_URL);
    builder.a(buildHttpClient());
    builder.a(h.b.a.a_2.a());
    builder.a(h_2.a());
    x retrofit = builder.a();
    return retrofit.a(LoginRequests.class);
  }

  public final StressResultRequests createStressResultRequests() {
    x.a_2 builder = new x.a_2();
    builder.a(BASE_URL);
    builder.a(buildHttpClient());
    builder.a(h.b.a.a_2.a());
    builder.a(h_2.a());
    x retrofit = builder.a();
    return retrofit.a(StressResultRequests.class);
  }

  public final TagRequests createTagRequests() {
    x.a_2 builder = new x.a_2();
    builder.a(BASE_URL);
    builder.a(buildHttpClient());
    builder.a(h.b.a.a_2.a());
    builder.a(h_2.a());
    x retrofit = builder.a();
    return retrofit.a(TagRequests.class);
  }

  private KohadaAPI() {
  }

  static {
    // The static block runs once when the class loads, creating the instance and the interceptor
    // that every client built later shares.
    INSTANCE = new KohadaAPI();
    BASE_URL = "https://api.service.example";
    authInterceptor = new HeaderInterceptor();
  }

  public static final KohadaAPI INSTANCE;

  /**
   * Profile reads and updates both use /api/v1/me/ and differ only in their method annotation.
   */
  public interface LoginRequests {
    @h.c.e_2
    @n(
        value = "/api/v1/register/"
    )
    j<RegisterResponse> memberRegister(@d_2 Map<String, String> fields);

    @f_2(
        value = "/api/v1/register_by_access_token/{api}/"
    )
    j<AccessTokenResponse> getBackendToken(
        @r("api") String api, @h.c.s("access_token") String accessToken, @h.c.s("access_token_secret") String accessTokenSecret,
        @h.c.s("device_uid") String deviceUid);

    @f_2(
        value = "/api/v1/me/"
    )
    j<UserProfile> getMe();

    @h.c.e_2
    @n(
        value = "/api/v1/token-auth/"
    )
    j<TokenResponse> getToken(@d_2 Map<String, String> fields);

    @h.c.e_2
    @h.c.m(
        value = "/api/v1/me/"
    )
    j<UserProfile> patchMe(@d_2 Map<String, String> fields);
  }

  public interface TagRequests {
    @f_2(
        value = "/api/v1/tags/"
    )
    j<ArrayList<RecordValue>> getTags();

    @h.c.e_2
    @n(
        value = "/api/v1/tags/"
    )
    j<RecordValue> registerTag(@d_2 Map<String, String> fields);

    @h.c.e_2
    @o(
        value = "/api/v1/tags/{id}/"
    )
    j<RecordValue> updateTag(@r("id") String id,
        @d_2 Map<String, String> fields);

    /**
     * Delete calls return c.b.b_2 with no model type, unlike the other calls here.
     */
    @b_2(
        value = "/api/v1/tags/{id}/"
    )
    c.b.b_2 deleteTag(@r("id") String id);
  }

  public interface StressResultRequests {
    @f_2(
        value = "/api/v1/advice/random/"
    )
    j<RandomAdvice> getRandomMame();

    @f_2(
        value = "/api/v1/stress_results/"
    )
    j<List<ResultListEntity>> getStressResults(@h.c.s("last_sync") String lastSync);

    /**
     * registerStress and editStress take a prebuilt N body rather than a field map, so callers
     * build the body themselves.
     */
    @n(
        value = "/api/v1/stress_results/"
    )
    j<ResultListEntity> registerStress(@h.c.a_2 N body);

    @h.c.m(
        value = "/api/v1/stress_results/{id}/"
    )
    j<ResultListEntity> editStress(@r("id") String id, @h.c.a_2 N body);

    @b_2(
        value = "/api/v1/stress_results/{id}/"
    )
    c.b.b_2 deleteResult(@r("id") String id);

    @f_2(
        value = "/api/v1/survey_items/"
    )
    j<ArrayList<SurveyItem>> getSurveyItems();
  }

  // Adds the accept, authorization, language and user agent headers to every request.
  private static final class HeaderInterceptor implements B {
    @Override
    public O a(B.a_2 chain) {
      try {
        J.a_2 builder = chain.d().f();
        builder.a("Accept", "application/json");
        // buildAuthorization runs twice here and reads preferences each time. With no token the
        // header is left out entirely rather than sent empty.
        if (!KohadaAPI.INSTANCE.buildAuthorization().equals("")) {
          builder.a("Authorization", KohadaAPI.INSTANCE.buildAuthorization());
        }

        // The language comes from LocaleUtil's default overload, using the application instance
        // rather than the stored context.
        builder.a("Accept-Language", LocaleUtil.getLanguage$default(LocaleUtil.INSTANCE, MyApplication.getInstance(), null, 2, null));
        StringBuilder userAgentBuilder = new StringBuilder();
        String packageName = KohadaAPI.INSTANCE.getContext().getPackageName();
        userAgentBuilder.append(packageName).append("/");
        VersionUtil versionUtil = VersionUtil.INSTANCE;
        Context context = KohadaAPI.INSTANCE.getContext();
        // Produces a value shaped like "pkg/1.2 Android/9 platform/brand model", from the package
        // name, version name, OS release, brand and model.
        userAgentBuilder.append(versionUtil.getVersionName(context)).append(" Android/").append(Build.VERSION.RELEASE).append(" platform/").append(Build.BRAND).append(" ").append(Build.MODEL);
        String userAgent = userAgentBuilder.toString();
        builder.a("User-Agent", userAgent);
        return chain.a(builder.a());
      } catch (Throwable thrown) {
        throw sneakyThrow(thrown);
      }
    }

    // Rethrows checked exceptions from the chain without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
