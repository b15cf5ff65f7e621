/*
 * Lists the followers of one login in pages of maxItemCount: getUserFollowers asks for page
 * currentPage and installs a fresh adapter on success, or shows the no-connection panel on
 * failure. Next, Prev and Retry all end in reload(), and only Next and Prev change currentPage
 * first, so the page number is the whole paging state. A tapped row carries no name, so onSelected
 * fetches the full profile before it opens DetailActivity, and a failure there shows the same
 * panel.
 */
package net.syronor.githubuserapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.supercharge.shimmerlayout.ShimmerLayout;

import java.util.List;

import net.syronor.githubuserapp.R;
import net.syronor.githubuserapp.adapter.FollowersAdapter;
import net.syronor.githubuserapp.model.User;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows the users that follow uName, one page at a time, by the same rules as FollowingFragment:
 * Next only from a full page, Prev only past page 1, Retry reloads the current page.
 */
public class FollowersFragment extends Fragment {
    /**
     * Null until the first page arrives, then replaced by a new adapter on every successful load.
     */
    private FollowersAdapter mAdapter;
    private RecyclerView recyclerView;
    private Button btnNext,btnPrev;
    private LinearLayout noConnectionFL,btnPage;
    /**
     * Both the per_page sent and the fullness test for Next: a page of 20 rows may have a
     * successor, fewer rows mean the last page.
     */
    private final int maxItemCount = 20;
    private ShimmerLayout mShimmerViewContainer;
    /**
     * 1-based, as the API counts pages; it survives view re-creation, but a new fragment instance
     * starts again at 1.
     */
    private int currentPage = 1;
    private String uName;
    /**
     * The system re-creates the fragment, after a rotation or in a restored process, through this
     * constructor, with the arguments kept.
     */
    public FollowersFragment(){
    }
    /**
     * Keeps uName in the arguments. Page 1 loads once the views exist.
     */
    public FollowersFragment(String uName){
        Bundle args = new Bundle();
        args.putString("uName", uName);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws if no arguments were set, so a fragment built with the empty
        // constructor works only when the system restores it with its arguments.
        uName = requireArguments().getString("uName");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View vF = inflater.inflate(R.layout.fragment_followers,container,false);
        mShimmerViewContainer = vF.findViewById(R.id.shimmer_view_container_followers);
        // Runs until the first answer, success or failure, stops it.
        mShimmerViewContainer.setVisibility(View.VISIBLE);
        mShimmerViewContainer.startShimmerAnimation();
        noConnectionFL = vF.findViewById(R.id.NoConnectionFollowers);
        btnPage = vF.findViewById(R.id.btnPageFollowers);
        btnNext = vF.findViewById(R.id.btnNextFollowers);
        btnNext.setOnClickListener(vNext -> {
            // performClick reaches this listener even on a disabled button, so fullness is checked
            // again: 20 rows move on to currentPage + 1, while 5 rows keep the page.
            if (mAdapter.getItemCount() >= maxItemCount) {
                currentPage++;
                reload();
            }
        });
        btnPrev = vF.findViewById(R.id.btnPrevFollowers);
        btnPrev.setOnClickListener(v -> {
            // Page 1 is the floor, so on page 1 a tap changes nothing.
            if (currentPage != 1) {
                currentPage--;
                reload();
            }
        });
        Button btnTry = vF.findViewById(R.id.btnTry);
        // Retry asks again for currentPage, so after a failed Next it is the later page that is
        // fetched, not page 1.
        btnTry.setOnClickListener(v -> {
            noConnectionFL.setVisibility(View.GONE);
            reload();
        });
        recyclerView = vF.findViewById(R.id.rv_followers);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(requireActivity(), DividerItemDecoration.VERTICAL));
        // The first request starts on each view creation, so a view re-created for the same
        // fragment fetches the page it was on.
        getUserFollowers(uName);
        return vF;
    }
    /**
     * Hides the page buttons and shows the shimmer while page currentPage is fetched again.
     */
    private void reload() {
        // The buttons are hidden until the answer arrives, so a further tap cannot start a second
        // request for another page.
        btnPage.setVisibility(View.GONE);
        mShimmerViewContainer.setVisibility(View.VISIBLE);
        mShimmerViewContainer.startShimmerAnimation();
        // mAdapter is null when no page has ever arrived, e.g. Retry after a failed first load.
        if (mAdapter != null)
            mAdapter.clear();
        getUserFollowers(uName);
    }
    /**
     * Fetches the tapped user's full profile and opens DetailActivity with it under "DETAIL_USER".
     */
    public void onSelected(User user){
        // The toast covers the round trip, since nothing opens until the profile answer arrives.
        Toast.makeText(getActivity(), getResources().getString(R.string.please_wait), Toast.LENGTH_SHORT).show();
        // List rows lack name, so the full profile is fetched. GithubClient's interceptor sends
        // error statuses to onFailure, so in onResponse the body is a parsed User.
        MainActivity.service.getUser(user.login).enqueue(new Callback<User>() {
            @Override
            public void onResponse(@NonNull Call<User> call, @NonNull Response<User> response) {
                // The user may have left before the answer, and a detached fragment can start
                // nothing.
                if (getActivity() == null)
                    return;
                startActivity(new Intent(getActivity(), DetailActivity.class).putExtra("DETAIL_USER", response.body()));
            }
            @Override
            public void onFailure(@NonNull Call<User> call, @NonNull Throwable t) {
                if (getActivity() == null)
                    return;
                // A failed profile fetch looks like a failed page: the rows go and the panel
                // shows, and its Retry reloads currentPage rather than repeating the profile
                // request.
                mAdapter.clear();
                noConnectionFL.setVisibility(View.VISIBLE);
                // The message is the IOException's, e.g. "HTTP 404 Not Found" for an unknown
                // login.
                Toast.makeText(getActivity(),t.getLocalizedMessage() , Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Loads page currentPage of uN's followers, maxItemCount per page, into a new adapter.
     */
    public void getUserFollowers(String uN) {
        // Each answer replaces the adapter instead of appending, so the list always shows exactly
        // one page.
        MainActivity.service.getUserFollowers(uN, currentPage, maxItemCount).enqueue(new Callback<List<User>>() {
            @Override
            public void onResponse(@NonNull Call<List<User>> call, @NonNull final Response<List<User>> response) {
                mAdapter = new FollowersAdapter();
                mAdapter.setListFollowers(response.body());
                recyclerView.setAdapter(mAdapter);
                // The click callback belongs to the new adapter and has to be set on each one.
                mAdapter.setOnItemClickCallback(user -> onSelected(user));
                // The enabled states match the checks in the click listeners: Prev is off on page
                // 1, and Next is on only for a full page, e.g. 20 rows enable it and 10 disable
                // it.
                btnPrev.setEnabled(currentPage != 1);
                btnNext.setEnabled(response.body().size() >= maxItemCount);
                mShimmerViewContainer.stopShimmerAnimation();
                // Hides a panel that an earlier failure or a failed profile fetch may have shown.
                noConnectionFL.setVisibility(View.GONE);
                mShimmerViewContainer.setVisibility(View.GONE);
                btnPage.setVisibility(View.VISIBLE);
            }
            @Override
            public void onFailure(@NonNull Call<List<User>> call, @NonNull Throwable t) {
                // currentPage and the adapter stay as they were, so Retry asks for the same page.
                mShimmerViewContainer.setVisibility(View.GONE);
                mShimmerViewContainer.stopShimmerAnimation();
                noConnectionFL.setVisibility(View.VISIBLE);
            }
        });
    }
}
