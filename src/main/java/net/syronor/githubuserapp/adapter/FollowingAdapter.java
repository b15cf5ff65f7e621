/*
 * Binds a list of users to rows showing login, numeric id and a circular avatar, and forwards row
 * taps to an OnItemClickCallback. setListFollowing and setOnItemClickCallback must both be called
 * before the RecyclerView shows or receives taps on the rows. onBindViewHolder fills a
 * FollowingHolder, runs a shimmer while Glide loads the avatar and stops it when the image is
 * ready. A long press on the avatar fills ImagePreviewer's static fields and opens a preview.
 * clear() empties the list in place and reports the removal of every row.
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

public class FollowingAdapter extends RecyclerView.Adapter<FollowingAdapter.FollowingHolder> {

    /**
     * Stored as given, so the adapter and the caller share one list and clear() empties both.
     * getItemCount needs it set before the adapter is attached.
     */
    private List<User> listFollowing;
    /**
     * Invoked directly on a tap, so it has to be set first.
     */
    private OnItemClickCallback onItemClickCallback;

    public void setOnItemClickCallback(OnItemClickCallback onItemClickCallback) {
        this.onItemClickCallback = onItemClickCallback;
    }

    public void setListFollowing(List<User> listFollowing) {
        // The RecyclerView isn't notified here; the caller must trigger a refresh after swapping
        // lists.
        this.listFollowing = listFollowing;
    }

    @NonNull
    @Override
    public FollowingHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_following, viewGroup, false);
        return new FollowingHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final FollowingHolder holder, int position) {

        final User user = listFollowing.get(position);

        holder.txtName.setText(user.login);
        // Formats the integer id as decimal text, e.g. 1024 becomes "1024".
        holder.txtId.setText(String.format("%d", user.id));

        // The shimmer covers the avatar slot from bind time until Glide reports the image ready.
        holder.shimmerCircle.startShimmerAnimation();
        Glide.with(holder.itemView.getContext())
                .load(user.avatarUrl)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // A failed load keeps the placeholder animating rather than leaving a
                        // blank circle. Returning false leaves failure handling to Glide.
                        holder.shimmerCircle.startShimmerAnimation();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false means Glide itself sets the drawable on thumb.
                        holder.shimmerCircle.stopShimmerAnimation();
                        return false;
                    }
                })
                .apply(new RequestOptions().override(-1, -1))
                .into(holder.thumb);

        holder.thumb.setOnLongClickListener(v -> {
            // The preview gets its caption and URL through static fields, so they are filled just
            // before show(). Login "octocat" with id 583231 gives "@octocat" and "583231" on
            // separate lines.
            ImagePreviewer.previewName = String.format("@%s\n%d", user.login, user.id);
            ImagePreviewer.imgUrl = user.avatarUrl;
            new ImagePreviewer().show(v.getContext(), (ImageView) v);
            return false;
        });

        // getAdapterPosition is read on each tap, so a row that has moved since binding still
        // yields its current user. A row being removed has no position, and a tap on it does
        // nothing.
        holder.itemView.setOnClickListener(v -> {
            if (holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                onItemClickCallback.onItemClicked(listFollowing.get(holder.getAdapterPosition()));
        });

    }

    /**
     * Holds the row's views, found once when the row is inflated and reused on every rebind.
     */
    public static class FollowingHolder extends RecyclerView.ViewHolder {
        final CircleImageView thumb;
        final TextView txtName;
        final TextView txtId;
        final ShimmerLayout shimmerCircle;

        FollowingHolder(@NonNull View itemView) {
            super(itemView);
            thumb = itemView.findViewById(R.id.circlephotofollowing);
            txtName = itemView.findViewById(R.id.followingname);
            txtId = itemView.findViewById(R.id.followingid);
            shimmerCircle = itemView.findViewById(R.id.shimmer_circle_following);
        }
    }

    public void clear() {
        // Read first, since the list is empty after clear() and the range would be 0. Twelve users
        // give notifyItemRangeRemoved(0, 12).
        int size = listFollowing.size();
        listFollowing.clear();
        notifyItemRangeRemoved(0, size);
    }

    @Override
    public int getItemCount() {
        return listFollowing.size();
    }
}
