/*
 * Receives the User behind a tapped row from the list adapters.
 */
package net.syronor.githubuserapp.adapter;

import net.syronor.githubuserapp.model.User;

public interface OnItemClickCallback {
    void onItemClicked(User data);
}
