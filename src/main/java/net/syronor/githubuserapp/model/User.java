/*
 * Serializable so DetailActivity can receive a User as an intent extra; Gson maps "avatar_url"
 * onto avatarUrl and the other fields by name.
 */
package net.syronor.githubuserapp.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A GitHub user as the API returns it. Search and list rows fill login, id and avatarUrl; the
 * full profile (GET users/{login}) also gives name, which may be null.
 */
public class User implements Serializable {
    public String login;
    public long id;
    @SerializedName("avatar_url")
    public String avatarUrl;
    public String name;
}
