/*
 * Gson fills items from the "items" array of a search answer; other fields of the answer are
 * ignored.
 */
package net.syronor.githubuserapp.model;

/**
 * The envelope of GitHub's search answers. items holds the matches of the requested page.
 */
public class BaseResponse<T> {
    public T items;
}
