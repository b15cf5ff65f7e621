/*
 * Shows one page at a time of the accounts a given user follows, fetched through the service
 * shared from MainActivity, with previous and next buttons, a shimmer placeholder and a
 * no-connection panel with a retry button. onCreate reads the username from the arguments, and
 * onCreateView builds the views and sends the first request, so getUserFollowing runs only once
 * the views it updates exist. Every button and every request reads and changes the same
 * currentPage field. A successful answer installs a new adapter whose item clicks lead to
 * onSelected, which fetches the chosen user and opens DetailActivity.
 */
package net.syronor.githubuserapp.ui;

import android.annotation.SuppressLint;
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
import net.syronor.githubuserapp.adapter.FollowingAdapter;
import net.syronor.githubuserapp.model.User;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FollowingFragment extends Fragment {
    private FollowingAdapter mAdapter;
    private RecyclerView recyclerView;
    private Button btnNext,btnPrev;
    private LinearLayout noConnectionFL,btnPage;
    /**
     * Used both as the page size sent with each request and as the test for another page: only a
     * page that came back with 20 or more entries lets Next go on.
     */
    private final int maxItemCount = 20;
    private ShimmerLayout mShimmerViewContainer;
    /**
     * One-based page number. It is a plain field, so each new instance of the fragment starts
     * again at page 1.
     */
    private int currentPage = 1;
    private String uName;
    /**
     * The system re-creates the fragment, after a rotation or in a restored process, through this
     * constructor, with the arguments kept.
     */
    public FollowingFragment(){
    }
    /**
     * Keeps uName in the arguments. Page 1 loads once the views exist.
     */
    public FollowingFragment(String uName){
        Bundle args = new Bundle();
        args.putString("uName", uName);
        setArguments(args);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws IllegalStateException when no arguments were set, so an instance
        // built with the empty constructor needs arguments supplied from outside.
        uName = requireArguments().getString("uName");
    }

    @SuppressLint("FindViewByIdCast")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View vF = inflater.inflate(R.layout.fragment_following,container,false);
        mShimmerViewContainer = vF.findViewById(R.id.shimmer_view_container_following);
        mShimmerViewContainer.setVisibility(View.VISIBLE);
        mShimmerViewContainer.startShimmerAnimation();
        noConnectionFL = vF.findViewById(R.id.NoConnectionFL);
        btnPage = vF.findViewById(R.id.btnPageFollowing);
        btnNext = vF.findViewById(R.id.btnNextFollowing);
        // Moves on only when the list shown is a full page. For example, 20 items request page 2,
        // while 13 items do nothing.
        btnNext.setOnClickListener(vNext -> {
            if (mAdapter.getItemCount() >= maxItemCount) {
                btnPage.setVisibility(View.GONE);
                mShimmerViewContainer.setVisibility(View.VISIBLE);
                mShimmerViewContainer.startShimmerAnimation();
                currentPage++;
                mAdapter.clear();
                getUserFollowing(uName);
                btnPage.setVisibility(View.VISIBLE);
            }

        });
        btnPrev = vF.findViewById(R.id.btnPrevFollowing);
        btnPrev.setOnClickListener(v -> {
            // Page 1 is the lower limit, so Prev does nothing there.
            if (currentPage != 1) {
                btnPage.setVisibility(View.GONE);
                mShimmerViewContainer.setVisibility(View.VISIBLE);
                mShimmerViewContainer.startShimmerAnimation();
                currentPage--;
                mAdapter.clear();
                getUserFollowing(uName);
            }
        });
        Button btnTry = vF.findViewById(R.id.btnTry);
        // Retries the current page, not page 1, after a failed load.
        btnTry.setOnClickListener(v -> {
            btnPage.setVisibility(View.GONE);
            noConnectionFL.setVisibility(View.GONE);
            mShimmerViewContainer.setVisibility(View.VISIBLE);
            mShimmerViewContainer.startShimmerAnimation();
            getUserFollowing(uName);
        });
        recyclerView = vF.findViewById(R.id.rv_following);
        // The list's own size does not depend on how many rows the adapter holds, so RecyclerView
        // can skip relayout when the data changes.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        final DividerItemDecoration itemDecor = new DividerItemDecoration(requireActivity(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecor);

        getUserFollowing(uName);
        return vF;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    /**
     * Asks the service for the user by login and passes the returned body to DetailActivity under
     * the key DETAIL_USER.
     */
    public void onSelected(User user){
        Toast.makeText(getActivity(), getResources().getString(R.string.please_wait), Toast.LENGTH_SHORT).show();
        MainActivity.service.getUser(user.login).enqueue(new Callback<User>() {
            @Override
            public void onResponse(@NonNull Call<User> call, @NonNull Response<User> response) {
                // The user may have left before the answer, and a detached fragment can start
                // nothing.
                if (getActivity() == null)
                    return;
                User detailUser = response.body();
                Bundle bundle = new Bundle();
                bundle.putSerializable("DETAIL_USER", detailUser);
                Intent detailActivity = new Intent(getActivity(), DetailActivity.class);
                detailActivity.putExtras(bundle);
                startActivity(detailActivity);
            }
            @Override
            public void onFailure(@NonNull Call<User> call, @NonNull Throwable t) {
                if (getActivity() == null)
                    return;
                // On failure the list is emptied and the no-connection panel is shown. Its retry
                // button reloads the page list, not the selected user.
                mAdapter.clear();
                mShimmerViewContainer.setVisibility(View.GONE);
                mShimmerViewContainer.stopShimmerAnimation();
                noConnectionFL.setVisibility(View.VISIBLE);
                Toast.makeText(getActivity(),t.getLocalizedMessage() , Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Requests page currentPage with maxItemCount entries for the given login. Callers change
     * currentPage before calling.
     */
    public void getUserFollowing(String uN) {
        MainActivity.service.getUserFollowing(uN, currentPage, maxItemCount).enqueue(new Callback<List<User>>() {
            @Override
            public void onResponse(@NonNull Call<List<User>> call, @NonNull final Response<List<User>> response) {
                // A new adapter is built for each answer, so the click callback has to be set
                // again each time.
                mAdapter = new FollowingAdapter();
                mAdapter.setListFollowing(response.body());
                recyclerView.setAdapter(mAdapter);
                mAdapter.setOnItemClickCallback(user -> onSelected(user));
                if ( currentPage != 1 )
                    btnPrev.setEnabled(true);
                else
                    btnPrev.setEnabled(false);
                // A full page enables Next even when no more entries exist. For example, with
                // exactly 20 followings, page 2 comes back empty and Next is then disabled.
                if ( response.body().size() >= maxItemCount)
                    btnNext.setEnabled(true);
                else
                    btnNext.setEnabled(false);
                mShimmerViewContainer.stopShimmerAnimation();
                noConnectionFL.setVisibility(View.GONE);
                mShimmerViewContainer.setVisibility(View.GONE);
                // The page bar appears only after a successful load.
                btnPage.setVisibility(View.VISIBLE);
            }
            @Override
            public void onFailure(@NonNull Call<List<User>> call, @NonNull Throwable t) {
                // On failure the page buttons keep their previous state, and the panel's retry
                // button reloads the same page.
                mShimmerViewContainer.setVisibility(View.GONE);
                mShimmerViewContainer.stopShimmerAnimation();
                noConnectionFL.setVisibility(View.VISIBLE);
            }
        });
    }
}
