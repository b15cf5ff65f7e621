/*
 * Builds a Retrofit GithubService whose HTTP client turns every non-2xx answer into an
 * IOException, so callers see either onResponse with a parsed body or onFailure, never an error
 * body. Callbacks are posted to the main looper, and each call builds a new client, handler and
 * service.
 */
package net.syronor.githubuserapp.helper;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the GithubService. The address is GitHub's API unless the system property
 * "github.api.url" names another, e.g. "http://127.0.0.1:8080/".
 */
public class GithubClient {
    public static final String BASE_URL = "https://api.github.com/";

    public static GithubService GetService() {
        // Callbacks run on the main thread, so they may touch the views.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // An error status such as a rate limit, a refused query or an unknown user has no body the
        // callers can read, so it fails the call like the network does, e.g. "HTTP 404 Not Found".
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            Response response = chain.proceed(chain.request());
            if (!response.isSuccessful()) {
                // Closing first releases the connection; code() and message() come from the status
                // line, so they stay readable after close.
                response.close();
                throw new IOException("HTTP " + response.code() + " " + response.message());
            }
            return response;
        }).build();
        // The property is read on every call, so it must be set before the service is built;
        // Retrofit requires the base URL to end in "/".
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("github.api.url", BASE_URL))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(mainHandler::post)
                .build()
                .create(GithubService.class);
    }
}
