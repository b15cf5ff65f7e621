/*
 * Shows a list of users as rows of login, numeric id and round avatar, and reports taps on a row
 * to a caller-supplied OnItemClickCallback. The caller hands over the list with setListFollowers
 * and the listener with setOnItemClickCallback before the RecyclerView binds or is tapped.
 * onBindViewHolder fills a FollowerHolder, starts a shimmer placeholder, and lets Glide stop it
 * once the avatar arrives. A long press on the avatar hands the user's data to ImagePreviewer
 * through its static fields. clear() empties the shared list and tells the RecyclerView every row
 * is gone.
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

public class FollowersAdapter extends RecyclerView.Adapter<FollowersAdapter.FollowerHolder> {

    /**
     * Held by reference, not copied, so clear() also empties the caller's list. getItemCount reads
     * its size directly, so it must be set before the adapter is attached.
     */
    private List<User> listFollowers;
    /**
     * Called on every row tap without a null check, so it must be set before the user can tap.
     */
    private OnItemClickCallback onItemClickCallback;

    public void setOnItemClickCallback(OnItemClickCallback onItemClickCallback) {
        this.onItemClickCallback = onItemClickCallback;
    }

    public void setListFollowers(List<User> listFollowers) {
        // No notify call here; rows already on screen keep their old content until the caller
        // notifies or the list is rebound.
        this.listFollowers = listFollowers;
    }

    @NonNull
    @Override
    public FollowerHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_follower, viewGroup, false);
        return new FollowerHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final FollowerHolder holder, int position) {

        final User user = listFollowers.get(position);

        holder.txtName.setText(user.login);
        // The id is an integer and TextView needs text; for id 583231 this shows "583231".
        holder.txtId.setText(String.format("%d", user.id));

        // Started before the request, so the avatar slot animates for as long as the load runs.
        holder.shimmerCircle.startShimmerAnimation();
        Glide.with(holder.itemView.getContext())
                .load(user.avatarUrl)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // On failure the shimmer is left running, so a missing avatar stays an
                        // animated placeholder. Returning false lets Glide go on with its usual
                        // failure handling for the target.
                        holder.shimmerCircle.startShimmerAnimation();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false leaves Glide to put the drawable into thumb itself.
                        holder.shimmerCircle.stopShimmerAnimation();
                        return false;
                    }
                })
                .apply(new RequestOptions().override(-1, -1))
                .into(holder.thumb);

        holder.thumb.setOnLongClickListener(v -> {
            // ImagePreviewer reads its input from static fields, so they are set right before
            // show(). For login "octocat" and id 583231 the caption is "@octocat" and "583231" on
            // two lines.
            ImagePreviewer.previewName = String.format("@%s\n%d", user.login, user.id);
            ImagePreviewer.imgUrl = user.avatarUrl;
            new ImagePreviewer().show(v.getContext(), (ImageView) v);
            return false;
        });

        // The position is read at click time rather than captured at bind, so later inserts or
        // removals still map the tap to its current item. A row being removed has no position,
        // and a tap on it does nothing.
        holder.itemView.setOnClickListener(v -> {
            if (holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                onItemClickCallback.onItemClicked(listFollowers.get(holder.getAdapterPosition()));
        });

    }

    @Override
    public int getItemCount() {
        return listFollowers.size();
    }

    /**
     * Looks the four views up once per inflated row, so rebinding a recycled row does not search
     * the layout again.
     */
    public static class FollowerHolder extends RecyclerView.ViewHolder {
        final CircleImageView thumb;
        final TextView txtName;
        final TextView txtId;
        final ShimmerLayout shimmerCircle;

        FollowerHolder(@NonNull View itemView) {
            super(itemView);
            thumb = itemView.findViewById(R.id.circlephotofollower);
            txtName = itemView.findViewById(R.id.followername);
            txtId = itemView.findViewById(R.id.followerid);
            shimmerCircle = itemView.findViewById(R.id.shimmer_circle_follower);
        }
    }

    public void clear() {
        // The size is read before clearing, because afterwards it is 0. With 30 followers the
        // RecyclerView is told that rows 0 to 29 were removed.
        int size = listFollowers.size();
        listFollowers.clear();
        notifyItemRangeRemoved(0, size);
    }
}
