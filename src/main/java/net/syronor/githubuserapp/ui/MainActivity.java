/*
 * Searches accounts by name through the shared GithubService and shows the results a page at a
 * time, with next and previous menu items, opening DetailActivity for a tapped user. Submitting a
 * query stores it in uName and resets currentPage to 1. Swipe refresh, retry and the page menu
 * items then reuse both fields through searchUsers. Before most searches, showInterstitial either
 * shows a loaded interstitial ad or starts loading one with a three-second countdown, whose
 * remaining time is kept across onPause and onResume. searchUsers sets the nextPage and prevPage
 * menu items, which exist only after onCreateOptionsMenu has run.
 */
package net.syronor.githubuserapp.ui;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import io.supercharge.shimmerlayout.ShimmerLayout;

import java.util.List;
import java.util.Objects;

import net.syronor.githubuserapp.R;
import net.syronor.githubuserapp.adapter.UsersAdapter;
import net.syronor.githubuserapp.helper.GithubClient;
import net.syronor.githubuserapp.helper.GithubService;
import net.syronor.githubuserapp.model.BaseResponse;
import net.syronor.githubuserapp.model.User;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity {
    /**
     * Shared with FollowingFragment. It is set when the class loads, since a restored process may
     * show DetailActivity before any onCreate here, and set again in onCreate.
     */
    public static GithubService service = GithubClient.GetService();
    private RecyclerView recyclerView;
    /**
     * Holds the last user fetched by onSelected. Only that method writes it.
     */
    private User detailUser;
    private MenuItem nextPage, prevPage;
    private ShimmerLayout mShimmerViewContainer;
    private SwipeRefreshLayout swipeRefreshLayout;
    private SearchView searchView;
    private LinearLayout noConnection, firstLayout;
    private UsersAdapter mAdapter;
    private InterstitialAd interstitialAd;
    private CountDownTimer countDownTimer;
    /**
     * countdownInProgress is true while the ad countdown runs. If onPause cuts it short, onResume
     * restarts it with the remaining time in timerMilliseconds.
     */
    private boolean countdownInProgress, isResponseCompleted;
    /**
     * Holds the last non-empty query submitted. It is null until the first submit.
     */
    private String uName;
    /**
     * Remaining countdown time, updated on every 50 ms tick, and read by onResume to restart where
     * the countdown stopped.
     */
    private long timerMilliseconds;
    /**
     * Page size sent with each search, and also the full-page test that decides whether Next is
     * enabled.
     */
    final int maxItemCount = 20;
    int currentPage = 1;
    private static final long COUNTDOWN_LENGTH_MILLISECONDS = 3000;
    /**
     * Cancels any earlier timer before replacing it, so at most one countdown can tick. The new
     * timer is not started here; resumeCountdown starts it.
     */
    private void createTimer(long milliseconds) {

        // Destroy the old timer:
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        countDownTimer =
                new CountDownTimer(milliseconds, 50) {
                    @Override
                    public void onTick(long l) {
                        timerMilliseconds = l;
                    }

                    @Override
                    public void onFinish() {
                        countdownInProgress = false;
                    }
                };
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar tb = findViewById(R.id.tb_Main);
        tb.setTitle(getResources().getString(R.string.app_name));
        setSupportActionBar(tb);
        firstLayout = findViewById(R.id.firstLayout);
        mShimmerViewContainer = findViewById(R.id.shimmer_view_container);
        mShimmerViewContainer.setVisibility(View.GONE);
        service = GithubClient.GetService();
        recyclerView = findViewById(R.id.rv_user);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        final DividerItemDecoration itemDecor = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecor);
        noConnection = findViewById(R.id.NoConnection);
        Button btnTry = findViewById(R.id.btnTry);
        // Retries the last submitted query on the current page.
        btnTry.setOnClickListener( v -> {
            if (!uName.isEmpty())
                searchUsers(uName);
            else
                Toast.makeText(this, getResources().getString(R.string.searchQueryText), Toast.LENGTH_SHORT).show();
        });
        swipeRefreshLayout = findViewById(R.id.swipeRefresh);
        // Reloads the same page for the stored query. The refresh spinner is stopped at once, and
        // the shimmer shows progress instead.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            if (uName != null && !uName.isEmpty()){
                showInterstitial();
                if (mAdapter != null)
                    mAdapter.clear();
                swipeRefreshLayout.setRefreshing(false);
                hideKeyboard(this);
                searchUsers(uName);
            }
            else {
                Toast.makeText(this, getResources().getString(R.string.searchQueryText), Toast.LENGTH_SHORT).show();
                swipeRefreshLayout.setRefreshing(false);}
            });
        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, initializationStatus -> {});
        // Create an InterstitialAd object.
        interstitialAd = new InterstitialAd(this);
        // Set the adUnitId (defined in values/strings.xml).
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Toast.makeText(MainActivity.this, getResources().getString(R.string.ads_show), Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
                countDownTimer.cancel(); // Pause the countdown if the ad fails to load
            }
            @Override
            public void onAdClosed() {
                // Once the ad is dismissed, loading of the next ad starts along with a fresh
                // three-second countdown.
                startAds();
            }
        });
    }
    @Override
    public void onResume() {
        super.onResume();
        // Restarts with the time that was left. For example, a pause with 1200 ms remaining
        // creates a new 1200 ms timer.
        if (countdownInProgress) {
            resumeCountdown(timerMilliseconds);
        }
    }
    @Override
    public void onPause() {
        // The timer is cancelled but countdownInProgress is left set, so onResume can pick it up
        // again.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onPause();
    }
    private void showInterstitial() {
        // Show the ad if it is ready. Otherwise load one and start the timer.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            startAds();
        }
    }
    /**
     * Requests an ad only when none is loading or already loaded, so repeated searches do not
     * stack requests. The countdown restarts at 3000 ms either way.
     */
    private void startAds(){
        if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
        resumeCountdown(COUNTDOWN_LENGTH_MILLISECONDS);
    }
    private void resumeCountdown(long milliseconds) {
        // The flag is set before the timer starts, so a pause that comes first still leaves
        // onResume a countdown to resume.
        countdownInProgress = true;
        timerMilliseconds = milliseconds;
        // Create a new timer for the correct length and start it.
        createTimer(milliseconds);
        countDownTimer.start();
    }
    /**
     * Acts only with a stored query and past page 1. currentPage is decreased before searchUsers,
     * because searchUsers reads the field.
     */
    private void onPrevPage(){
        if (!uName.isEmpty() && currentPage != 1) {
            showInterstitial();
            currentPage--;
            mAdapter.clear();
            searchUsers(uName);
        }
    }
    /**
     * Goes forward only from a full page. For example, 20 results lead to page currentPage + 1,
     * while 12 results do nothing.
     */
    private void onNextPage(){
        if (!uName.isEmpty() && mAdapter.getItemCount() >= maxItemCount) {
            showInterstitial();
            currentPage++;
            mAdapter.clear();
            searchUsers(uName);
        }
    }
    /**
     * Fetches the tapped user by login and opens DetailActivity with the body under the key
     * DETAIL_USER.
     */
    private void onSelected(User user){
        hideKeyboard(this);
        Toast.makeText(this, getResources().getString(R.string.please_wait), Toast.LENGTH_SHORT).show();
        service.getUser(user.login).enqueue(new Callback<User>() {
            @Override
            public void onResponse(@NonNull Call<User> call, @NonNull Response<User> response) {
                detailUser = response.body();
                Bundle bundle = new Bundle();
                bundle.putSerializable("DETAIL_USER", detailUser);
                Intent detailActivity = new Intent(MainActivity.this, DetailActivity.class);
                detailActivity.putExtras(bundle);
                startActivity(detailActivity);
            }
            @Override
            public void onFailure(@NonNull Call<User> call, @NonNull Throwable t) {
                // A failed detail fetch empties the result list and shows the no-connection panel.
                // Retry there reruns the search.
                mAdapter.clear();
                mShimmerViewContainer.setVisibility(View.GONE);
                mShimmerViewContainer.stopShimmerAnimation();
                noConnection.setVisibility(View.VISIBLE);
                Toast.makeText(MainActivity.this,t.getLocalizedMessage() , Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Shows the shimmer, then requests page currentPage for the query with maxItemCount results. A
     * success replaces the adapter with the response items and updates both page items.
     */
    public void searchUsers(String uN) {
        noConnection.setVisibility(View.GONE);
        mShimmerViewContainer.setVisibility(View.VISIBLE);
        mShimmerViewContainer.startShimmerAnimation();
        service.searchUser(uN, currentPage, maxItemCount).enqueue(new Callback<BaseResponse<List<User>>>() {
            @Override
            public void onResponse(@NonNull Call<BaseResponse<List<User>>> call, final @NonNull Response<BaseResponse<List<User>>> response) {
                mAdapter = new UsersAdapter();
                mAdapter.setUsersData(response.body().items);
                recyclerView.setAdapter(mAdapter);
                mAdapter.setOnItemClickCallback(user -> onSelected(user));
                nextPage.setVisible(true);
                prevPage.setVisible(true);
                mShimmerViewContainer.stopShimmerAnimation();
                mShimmerViewContainer.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                // For example, 20 results enable Next, while 12 results mark the last page and
                // disable it.
                if (mAdapter.getItemCount() < maxItemCount)
                    nextPage.setEnabled(false);
                else
                    nextPage.setEnabled(true);
                // Prev is disabled only on page 1.
                if (currentPage == 1)
                    prevPage.setEnabled(false);
                else
                    prevPage.setEnabled(true);
            }
            @Override
            public void onFailure(@NonNull Call<BaseResponse<List<User>>> call, @NonNull Throwable t) {
                mShimmerViewContainer.setVisibility(View.GONE);
                mShimmerViewContainer.stopShimmerAnimation();
                noConnection.setVisibility(View.VISIBLE);
                // After a failure both page items are hidden, until a later search succeeds.
                nextPage.setVisible(false);
                prevPage.setVisible(false);
                Toast.makeText(MainActivity.this,t.getLocalizedMessage() , Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * When nothing has focus, a new View stands in, so the call still has a view to take a window
     * token from.
     */
    public void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View v = activity.getCurrentFocus();
        if (v == null)
            v = new View(activity);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
    /**
     * Returns false when there is no active network, and true while it is connected or still
     * connecting. Only a query submit checks this.
     */
    public boolean isInternetConnected(Context context){
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return  networkInfo != null && networkInfo.isConnectedOrConnecting();
    }
    @Override
    public void onBackPressed() {
        // When the start screen is already showing, Back finishes the activity. The statements
        // below still run afterwards and reset the views.
        if (firstLayout.getVisibility() == View.VISIBLE){
            super.onBackPressed();
            finish();
        }
        if (mAdapter != null)
            mAdapter.clear();
        // Every other Back press returns to the start screen: the list is cleared, the Up arrow
        // comes back, the search view collapses, and the shimmer and panel are hidden.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        searchView.onActionViewCollapsed();
        mShimmerViewContainer.stopShimmerAnimation();
        mShimmerViewContainer.setVisibility(View.GONE);
        noConnection.setVisibility(View.GONE);
        firstLayout.setVisibility(View.VISIBLE);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.option, menu);
        // searchUsers shows and enables these two items, so they must be kept here.
        nextPage = menu.findItem(R.id.action_next_page);
        prevPage = menu.findItem(R.id.action_prev_page);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.app_bar_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getResources().getString(R.string.searchText));
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // The Up arrow is hidden while the search field is open and shown again when it closes.
        // Returning false lets SearchView run its default close behaviour.
        searchView.setOnSearchClickListener(v -> {
            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(false);
        });
        searchView.setOnCloseListener(() -> {
            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
            return false;
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String uN) {
                // An empty query only shows a hint and leaves the stored query and page unchanged.
                if (!uN.isEmpty()) {
                    uName = uN;
                    // Each new query starts again from page 1.
                    currentPage = 1;
                    firstLayout.setVisibility(View.GONE);
                    // When offline, no request is sent. Only the no-connection panel appears, and
                    // its retry button uses the query stored above.
                    if (isInternetConnected(MainActivity.this)) {
                        showInterstitial();
                        if (mAdapter != null)
                            mAdapter.clear();
                        hideKeyboard(MainActivity.this);
                        firstLayout.setVisibility(View.GONE);
                        searchUsers(uN);
                    }
                    else
                        noConnection.setVisibility(View.VISIBLE);
                }else
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.searchQueryText), Toast.LENGTH_LONG).show();
                // Returning false lets SearchView also run its default submit action.
                return false;
            }
            @Override
            public boolean onQueryTextChange(String s) {
                // Returning true marks each text change as handled, so nothing is searched while
                // typing.
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            // Opens the system language settings.
            case R.id.action_settings:
                Intent settings = new Intent(Settings.ACTION_LOCALE_SETTINGS);
                startActivity(settings);
                return  true;
            case R.id.action_next_page:
                hideKeyboard(this);
                onNextPage();
                return  true;
            case R.id.action_prev_page:
                hideKeyboard(this);
                onPrevPage();
                return  true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
