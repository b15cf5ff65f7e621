package net.syronor.githubuserapp.helper;

import android.os.Handler;
import android.os.Looper;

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
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("github.api.url", BASE_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(mainHandler::post)
                .build()
                .create(GithubService.class);
    }
}
