/*
 * Drives DetailActivity with the intent from a real search and tap in MainActivity, then checks
 * the header, both tabs' paging, re-creation, and the panels shown while the GithubStandIn server
 * is down or answers 404. For octocat the tests expect dev01 with id 1001 first, 20 rows on a full
 * page, and 5 following or 10 followers on page 2.
 */
package net.syronor.githubuserapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import net.syronor.githubuserapp.model.User;
import net.syronor.githubuserapp.ui.DetailActivity;
import net.syronor.githubuserapp.ui.FollowersFragment;
import net.syronor.githubuserapp.ui.FollowingFragment;
import net.syronor.githubuserapp.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest extends AppTest {
    /** Searches "octocat" from the start screen and taps the row, as a user opens a profile. */
    private Intent profileIntent() throws InterruptedException {
        // The intent comes from MainActivity's own tap, so it carries the full profile from
        // getUser, with name set.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        submit(main, "octocat");
        RecyclerView list = main.findViewById(R.id.rv_user);
        waitForRows(list, 1);
        list.getLayoutManager().findViewByPosition(0).performClick();
        return nextStarted(main);
    }

    /** Page 1 of a tab is full, Next shows the rest and Prev goes back, by the fragments' rules. */
    private static void pages(DetailActivity detail, int listId, int nextId, int prevId, int loginId, int idId,
                              String firstRow, int secondPageRows) throws InterruptedException {
        RecyclerView list = detail.findViewById(listId);
        waitForRows(list, 20);
        assertEquals(firstRow, firstRow(list, loginId, idId));
        // Prev starts disabled on page 1; the click that follows reaches the listener anyway, and
        // its own guard keeps the 20 rows.
        assertFalse(detail.findViewById(prevId).isEnabled());
        detail.findViewById(prevId).performClick();
        assertEquals(20, rows(list));
        // Kept so it can be clicked after Next has started replacing the page.
        View shown = list.getLayoutManager().findViewByPosition(0);
        detail.findViewById(nextId).performClick();
        shown.performClick(); // tapped while it is being removed: nothing happens
        // secondPageRows is under 20, so page 2 is the last: Prev turns on and Next off.
        waitForRows(list, secondPageRows);
        assertTrue(detail.findViewById(prevId).isEnabled());
        assertFalse(detail.findViewById(nextId).isEnabled());
        // Next is disabled yet clicked: the row-count guard keeps page 2.
        detail.findViewById(nextId).performClick();
        assertEquals(secondPageRows, rows(list));
        detail.findViewById(prevId).performClick();
        waitForRows(list, 20);
        assertEquals(firstRow, firstRow(list, loginId, idId));
        // A row in a tab opens DetailActivity for its login, with the profile fetched again.
        list.getLayoutManager().findViewByPosition(0).performClick();
        Intent next = nextStarted(detail);
        assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("dev01", ((User) next.getSerializableExtra("DETAIL_USER")).login);
    }

    @Test
    public void profileShowsAvatarNameLoginAndTwoTabs() throws Exception {
        // The controller is kept so the activity can be re-created below.
        ActivityController<DetailActivity> controller = Robolectric.buildActivity(DetailActivity.class, profileIntent()).setup();
        DetailActivity detail = controller.get();
        assertEquals("The Octocat", ((TextView) detail.findViewById(R.id.detailName)).getText().toString());
        assertEquals("octocat", ((TextView) detail.findViewById(R.id.detailLogin)).getText().toString());
        ImageView avatar = detail.findViewById(R.id.detailAvatar);
        // Glide loads the avatar off the main thread, so its drawable appears only after some
        // idling.
        waitFor(() -> avatar.getDrawable() != null);
        ViewPager pager = detail.findViewById(R.id.viewPager);
        assertEquals("Followers", pager.getAdapter().getPageTitle(0));
        assertEquals("Following", pager.getAdapter().getPageTitle(1));
        // A rotation re-creates the tabs, which load again.
        DetailActivity rotated = controller.recreate().get();
        // Both tabs reload because the pager keeps one page on each side of the current one, which
        // with two tabs is every tab.
        waitForRows(rotated.findViewById(R.id.rv_followers), 20);
        waitForRows(rotated.findViewById(R.id.rv_following), 20);
    }

    @Test
    public void followingTabPagesAndOpensTappedUser() throws Exception {
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, profileIntent()).setup().get();
        pages(detail, R.id.rv_following, R.id.btnNextFollowing, R.id.btnPrevFollowing,
                R.id.followingname, R.id.followingid, "dev01 1001", 5);
    }

    @Test
    public void followersTabPagesAndOpensTappedUser() throws Exception {
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, profileIntent()).setup().get();
        pages(detail, R.id.rv_followers, R.id.btnNextFollowers, R.id.btnPrevFollowers,
                R.id.followername, R.id.followerid, "dev01 1001", 10);
    }

    @Test
    public void tabsShowNoConnectionWhileServerIsDownOrRefusesAndRetryReloads() throws Exception {
        // The profile intent is taken while the server still runs; only the tabs' requests should
        // fail.
        Intent intent = profileIntent();
        server.stop();
        ActivityController<DetailActivity> controller;
        DetailActivity detail;
        // The finally restarts the server even when the wait fails, so the class's later tests and
        // stopServer still find it.
        try {
            controller = Robolectric.buildActivity(DetailActivity.class, intent).setup();
            detail = controller.get();
            // Both panels showing proves that both tabs made their first request on creation.
            waitFor(() -> panelsShown(detail));
        } finally {
            startServer();
        }
        // Each tab has its own Retry: NoConnectionFL belongs to the following tab and
        // NoConnectionFollowers to the followers tab.
        detail.findViewById(R.id.NoConnectionFL).findViewById(R.id.btnTry).performClick();
        detail.findViewById(R.id.NoConnectionFollowers).findViewById(R.id.btnTry).performClick();
        waitForRows(detail.findViewById(R.id.rv_following), 20);
        waitForRows(detail.findViewById(R.id.rv_followers), 20);
        assertEquals(View.GONE, detail.findViewById(R.id.NoConnectionFL).getVisibility());

        // The stand-in answers 404 for an unknown login: both tabs of its profile show the panel,
        // and a tab asked to open it opens nothing.
        User nobody = new User();
        nobody.login = "nobody";
        // Only login is set, so name stays null and both tabs ask for the lists of "nobody".
        DetailActivity unknown = Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("DETAIL_USER", nobody)).setup().get();
        waitFor(() -> panelsShown(unknown));
        // onSelected is called on detail's live tabs: the 404 for the profile clears their rows
        // and shows their panels, and no activity starts.
        for (Fragment tab : detail.getSupportFragmentManager().getFragments()) {
            if (tab instanceof FollowingFragment)
                ((FollowingFragment) tab).onSelected(nobody);
            if (tab instanceof FollowersFragment)
                ((FollowersFragment) tab).onSelected(nobody);
        }
        waitFor(() -> panelsShown(detail));
        assertNull(shadowOf(detail).getNextStartedActivity());

        // A profile that arrives after the user has left is dropped.
        detail.findViewById(R.id.NoConnectionFL).findViewById(R.id.btnTry).performClick();
        waitForRows(detail.findViewById(R.id.rv_following), 20);
        ((RecyclerView) detail.findViewById(R.id.rv_following)).getLayoutManager().findViewByPosition(0).performClick();
        controller.pause().stop().destroy();
        // waitFor serves as a one-second sleep that keeps idling the main looper, so the late
        // callback runs and finds no activity.
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /**
     * True only when the panels of both tabs are visible.
     */
    private static boolean panelsShown(DetailActivity detail) {
        return detail.findViewById(R.id.NoConnectionFL).getVisibility() == View.VISIBLE
                && detail.findViewById(R.id.NoConnectionFollowers).getVisibility() == View.VISIBLE;
    }
}
