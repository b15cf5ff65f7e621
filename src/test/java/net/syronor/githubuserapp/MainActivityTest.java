/*
 * Checks MainActivity end to end against GithubStandIn: the start screen, search and paging
 * through the toolbar menu, failures, pull to refresh, Back, opening profiles, the avatar preview,
 * settings and the ad countdown. JUnit makes a new instance for every test method, so the field
 * initialisers give each test a fresh activity. The "dev" search is expected to give 44 users
 * paged 20, 20 and 4, the first being dev01 with id 1001.
 */
package net.syronor.githubuserapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.CountDownTimer;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.lang.reflect.Field;

import net.syronor.githubuserapp.model.User;
import net.syronor.githubuserapp.ui.DetailActivity;
import net.syronor.githubuserapp.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final RecyclerView list = activity.findViewById(R.id.rv_user);
    /**
     * The toolbar menu is read once; performIdentifierAction acts on the same items the activity
     * enables and hides.
     */
    private final Menu menu = ((Toolbar) activity.findViewById(R.id.tb_Main)).getMenu();

    /** Submits "dev" and waits for its first page. */
    private void searchDev() throws InterruptedException {
        submit(activity, "dev");
        expectPage(20, "dev01 1001");
    }

    /**
     * performIdentifierAction returns false for a disabled item, so asserting true also proves the
     * item was enabled.
     */
    private void page(int id, int count, String firstRow) throws InterruptedException {
        assertTrue(menu.performIdentifierAction(id, 0));
        expectPage(count, firstRow);
    }

    private void expectPage(int count, String firstRow) throws InterruptedException {
        waitForRows(list, count);
        // The row shows the login under R.id.name and the id under R.id.username, e.g. "dev01
        // 1001".
        assertEquals(firstRow, firstRow(list, R.id.name, R.id.username));
    }

    @Test
    public void startScreenShowsTitleStartLayoutAndMenu() {
        assertEquals("GitHub Users", ((Toolbar) activity.findViewById(R.id.tb_Main)).getTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.firstLayout).getVisibility());
        assertTrue(menu.findItem(R.id.app_bar_search).getActionView() instanceof android.widget.SearchView);
        assertFalse(menu.findItem(R.id.action_next_page).isVisible());
        assertFalse(menu.findItem(R.id.action_prev_page).isVisible());
        assertTrue(menu.findItem(R.id.action_settings).isVisible());
    }

    @Test
    public void searchListsFirstPageWithAvatarsAndEnablesNextOnly() throws Exception {
        // Upper-case input gives the same first page as "dev".
        submit(activity, "DEV");
        expectPage(20, "dev01 1001");
        assertEquals(View.GONE, activity.findViewById(R.id.firstLayout).getVisibility());
        ImageView avatar = list.getLayoutManager().findViewByPosition(0).findViewById(R.id.circlephoto);
        waitFor(() -> avatar.getDrawable() != null);
        assertTrue(menu.findItem(R.id.action_next_page).isVisible());
        assertTrue(menu.findItem(R.id.action_next_page).isEnabled());
        assertFalse(menu.findItem(R.id.action_prev_page).isEnabled());
    }

    @Test
    public void failedSearchShowsNoConnectionAndRetrySearchesTheKeptQuery() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network reported, one idle of the looper is enough for the panel to show.
        shadowOf(cm).setActiveNetworkInfo(null);
        submit(activity, "dev");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.NoConnection).getVisibility());
        assertEquals(0, rows(list));
        // Retry is pressed while no network is still reported, and the kept query loads anyway.
        activity.findViewById(R.id.btnTry).performClick();
        expectPage(20, "dev01 1001");
        assertEquals(View.GONE, activity.findViewById(R.id.NoConnection).getVisibility());
        // GitHub refuses a query over 256 characters with 422.
        shadowOf(cm).setActiveNetworkInfo(online);
        submit(activity, "d".repeat(257));
        waitFor(() -> activity.findViewById(R.id.NoConnection).getVisibility() == View.VISIBLE);
        // The toast carries the interceptor's message, which starts with the status code.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("HTTP 422"));
        // After a failed search the page items stay hidden.
        assertFalse(menu.findItem(R.id.action_next_page).isVisible());
    }

    @Test
    public void nextNeedsAFullPageAndPrevAPageAboveOne() throws Exception {
        searchDev();
        // False because Prev is disabled on page 1.
        assertFalse(menu.performIdentifierAction(R.id.action_prev_page, 0));
        page(R.id.action_next_page, 20, "dev21 1021");
        assertTrue(menu.findItem(R.id.action_prev_page).isEnabled());
        // Page 3 holds only 4 of the 44 users, so it is the last and Next turns off.
        page(R.id.action_next_page, 4, "dev41 1041");
        assertFalse(menu.findItem(R.id.action_next_page).isEnabled());
        // Clicking the disabled Next does nothing and returns false.
        assertFalse(menu.performIdentifierAction(R.id.action_next_page, 0));
        page(R.id.action_prev_page, 20, "dev21 1021");
    }

    @Test
    public void pullToRefreshRerunsTheCurrentPageOrAsksForAQuery() throws Exception {
        // The refresh listener is a private field of SwipeRefreshLayout, read by reflection so a
        // refresh can be fired without a swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener refresh = (SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipeRefresh));
        // Before any search a refresh asks for a query by toast.
        refresh.onRefresh();
        assertEquals(activity.getString(R.string.searchQueryText), ShadowToast.getTextOfLatestToast());
        searchDev();
        page(R.id.action_next_page, 20, "dev21 1021");
        refresh.onRefresh();
        // A refresh clears the rows at once, then loads page 2 again rather than page 1.
        assertEquals(0, rows(list));
        expectPage(20, "dev21 1021");
    }

    @Test
    public void backClearsResultsThenLeaves() throws Exception {
        searchDev();
        View row = list.getLayoutManager().findViewByPosition(0);
        // The first Back clears the results and shows the start layout; only the second finishes
        // the activity.
        activity.onBackPressed();
        row.performClick(); // tapped while it is being removed: nothing happens
        assertEquals(View.VISIBLE, activity.findViewById(R.id.firstLayout).getVisibility());
        assertEquals(0, rows(list));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappedRowOpensFetchedProfileOrShowsNoConnection() throws Exception {
        searchDev();
        list.getLayoutManager().findViewByPosition(0).performClick();
        Intent detail = nextStarted(activity);
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // A name in the extra proves the full profile was fetched before DetailActivity opened.
        assertEquals("Developer 01", ((User) detail.getSerializableExtra("DETAIL_USER")).name);

        server.stop();
        try {
            // With the server stopped the profile fetch fails: the rows go, the panel shows and a
            // toast reports the error.
            list.getLayoutManager().findViewByPosition(1).performClick();
            waitFor(() -> activity.findViewById(R.id.NoConnection).getVisibility() == View.VISIBLE);
            assertEquals(0, rows(list));
            assertNotNull(ShadowToast.getTextOfLatestToast());
        } finally {
            startServer();
        }
    }

    @Test
    public void longPressedAvatarIsPreviewedLargeWithLoginAndId() throws Exception {
        searchDev();
        // A long press on a row's avatar opens the preview dialog.
        list.getLayoutManager().findViewByPosition(0).findViewById(R.id.circlephoto).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The caption is "@" plus the login, a newline and the id.
        assertEquals("@dev01\n1001", ((TextView) dialog.findViewById(R.id.previewName)).getText().toString());
        ImageView image = dialog.findViewById(R.id.previewImage);
        waitFor(() -> image.getDrawable() != null);
        // A tap on the preview's root closes the dialog.
        dialog.findViewById(R.id.previewRoot).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void settingsOpensSystemLanguageSettings() {
        assertTrue(menu.performIdentifierAction(R.id.action_settings, 0));
        // Settings opens the system language screen by its intent action.
        assertEquals("android.settings.LOCALE_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void searchStartsAdCountdownThatPauseKeepsAndAdEventsEnd() throws Exception {
        // countDownTimer and interstitialAd are private, so they are read by reflection.
        Field timer = MainActivity.class.getDeclaredField("countDownTimer");
        timer.setAccessible(true);
        Field ad = MainActivity.class.getDeclaredField("interstitialAd");
        ad.setAccessible(true);
        searchDev();
        CountDownTimer first = (CountDownTimer) timer.get(activity);
        assertTrue(shadowOf(first).hasStarted());
        // A search starts a 3000 ms countdown.
        assertEquals(3000, shadowOf(first).getMillisInFuture());
        controller.pause();
        // Pausing cancels the countdown, and resuming starts a new timer object rather than
        // restarting the old one.
        assertTrue(shadowOf(first).isCancelled());
        controller.resume();
        CountDownTimer resumed = (CountDownTimer) timer.get(activity);
        assertTrue(resumed != first && shadowOf(resumed).hasStarted());
        // No ad server is reachable, so the SDK's own failure may come at any time; the listener
        // that the app registered is called directly.
        AdListener listener = ((InterstitialAd) ad.get(activity)).getAdListener();
        listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
        // A failed ad load cancels the running countdown.
        assertTrue(shadowOf(resumed).isCancelled());
        listener.onAdLoaded();
        // A loaded ad is announced by a toast.
        assertEquals(activity.getString(R.string.ads_show), ShadowToast.getTextOfLatestToast());
    }
}
