/*
 * Declares the four GET calls that Retrofit turns into requests; the paths have no leading "/", so
 * they are resolved under the base URL GithubClient picks. Search wraps its users in BaseResponse,
 * the follower and following lists are bare JSON arrays, and getUser returns a single full User.
 */
package net.syronor.githubuserapp.helper;

import java.util.List;

import net.syronor.githubuserapp.model.BaseResponse;
import net.syronor.githubuserapp.model.User;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * GitHub's REST calls used by the app. Pages are 1-based and per_page is the page size.
 */
public interface GithubService {
    @GET("search/users")
    Call<BaseResponse<List<User>>> searchUser(@Query("q") String q, @Query("page") int page, @Query("per_page") int perPage);

    @GET("users/{login}")
    Call<User> getUser(@Path("login") String login);

    @GET("users/{login}/following")
    Call<List<User>> getUserFollowing(@Path("login") String login, @Query("page") int page, @Query("per_page") int perPage);

    @GET("users/{login}/followers")
    Call<List<User>> getUserFollowers(@Path("login") String login, @Query("page") int page, @Query("per_page") int perPage);
}
