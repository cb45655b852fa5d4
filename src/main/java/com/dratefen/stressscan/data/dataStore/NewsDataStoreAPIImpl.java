/*
 * Serves the article list by passing each call to a service object that KohadaAPI builds once, in
 * the constructor, from a private interface annotated with the articles path.
 */
package com.dratefen.stressscan.data.dataStore;

import c.b.p;

import com.dratefen.stressscan.data.KohadaAPI;
import com.dratefen.stressscan.data.model.Article;

import h.c.f_2;

import java.util.List;

public final class NewsDataStoreAPIImpl implements NewsDataStoreAPI{
    private final KohadaNewsAPI newsApi;

    public NewsDataStoreAPIImpl() {
        newsApi = KohadaAPI.INSTANCE.createService(KohadaNewsAPI.class);
    }

    @Override
    public p<List<Article>> fetchAllArticles() {
        // Returns the service's result unchanged, adding no filtering or error handling of its
        // own.
        return newsApi.fetchAllArticles();
    }

    private interface KohadaNewsAPI {
        @f_2("/api/v1/articles/")
        p<List<Article>> fetchAllArticles();
    }
}
