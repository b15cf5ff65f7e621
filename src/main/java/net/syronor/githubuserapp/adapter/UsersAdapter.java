/*
 * Fills rows with a user's login, numeric id and circular avatar, and passes a tapped row's user
 * to an OnItemClickCallback. Callers supply the data with setUsersData and the listener with
 * setOnItemClickCallback before the list is shown. onBindViewHolder fills a UsersHolder, shows a
 * shimmer while Glide fetches the avatar and ends it on success. A long press on the avatar opens
 * ImagePreviewer, which gets its data through static fields. clear() empties the list and reports
 * all rows removed.
 */
package net.syronor.githubuserapp.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import de.hdodenhof.circleimageview.CircleImageView;

import io.supercharge.shimmerlayout.ShimmerLayout;

import java.util.List;

import net.syronor.githubuserapp.R;
import net.syronor.githubuserapp.helper.ImagePreviewer;
import net.syronor.githubuserapp.model.User;

public class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.UsersHolder> {

    /**
     * Used on a row tap without a null check; set it before rows can be tapped.
     */
    private OnItemClickCallback onItemClickCallback;
    /**
     * Kept by reference, so clear() also empties the caller's list. getItemCount calls size() on
     * it, so it must be set before the adapter is attached.
     */
    private List<User> usersData;

    public void setOnItemClickCallback(OnItemClickCallback onItemClickCallback) {
        this.onItemClickCallback = onItemClickCallback;
    }

    public void setUsersData(List<User> usersData) {
        // Does not notify the RecyclerView; the caller refreshes after changing the data.
        this.usersData = usersData;
    }

    @NonNull
    @Override
    public UsersHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_item, viewGroup, false);
        return new UsersHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final UsersHolder holder, int position) {

        final User user = usersData.get(position);

        holder.txtName.setText(user.login);
        // Turns the integer id into text, e.g. 42 becomes "42".
        holder.txtId.setText(String.format("%d", user.id));

        // The shimmer is started before the request so the avatar slot animates until the image
        // arrives.
        holder.shimmerCircle.startShimmerAnimation();
        Glide.with(holder.itemView.getContext())
                .load(user.avatarUrl)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // After a failure the shimmer keeps running as a placeholder. Returning
                        // false keeps Glide's default failure handling.
                        holder.shimmerCircle.startShimmerAnimation();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false lets Glide place the drawable into thumb.
                        holder.shimmerCircle.stopShimmerAnimation();
                        return false;
                    }
                })
                .apply(new RequestOptions().override(-1, -1))
                .into(holder.thumb);

        holder.thumb.setOnLongClickListener(v -> {
            // Caption and URL reach ImagePreviewer through static fields, written just before
            // show(). User "octocat" with id 583231 gives "@octocat" above "583231".
            ImagePreviewer.previewName = String.format("@%s\n%d", user.login, user.id);
            ImagePreviewer.imgUrl = user.avatarUrl;
            new ImagePreviewer().show(v.getContext(), (ImageView) v);
            return false;
        });

        // Position looked up when tapped, not at bind, so shifted rows resolve to their current
        // user. A row being removed has no position, and a tap on it does nothing.
        holder.itemView.setOnClickListener(v -> {
            if (holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                onItemClickCallback.onItemClicked(usersData.get(holder.getAdapterPosition()));
        });

    }

    @Override
    public int getItemCount() {
        return usersData.size();
    }

    /**
     * Caches the row's views once at inflation so recycled rows are rebound without new lookups.
     */
    static class UsersHolder extends RecyclerView.ViewHolder {
        final CircleImageView thumb;
        final TextView txtName;
        final TextView txtId;
        final ShimmerLayout shimmerCircle;

        UsersHolder(@NonNull View itemView) {
            super(itemView);
            thumb = itemView.findViewById(R.id.circlephoto);
            txtName = itemView.findViewById(R.id.name);
            txtId = itemView.findViewById(R.id.username);
            shimmerCircle = itemView.findViewById(R.id.shimmer_circle);
        }
    }

    public void clear() {
        // Captured before clear(), which would leave 0. With 50 users the RecyclerView is told
        // that rows 0 to 49 were removed.
        int size = usersData.size();
        usersData.clear();
        notifyItemRangeRemoved(0, size);
    }
}
