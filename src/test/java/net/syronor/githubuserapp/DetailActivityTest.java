package net.syronor.githubuserapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import net.syronor.githubuserapp.model.User;
import net.syronor.githubuserapp.ui.DetailActivity;
import net.syronor.githubuserapp.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest extends AppTest {
    /** Searches "octocat" from the start screen and taps the row, as a user opens a profile. */
    private Intent profileIntent() throws InterruptedException {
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
        assertFalse(detail.findViewById(prevId).isEnabled());
        detail.findViewById(prevId).performClick();
        assertEquals(20, rows(list));
        detail.findViewById(nextId).performClick();
        waitForRows(list, secondPageRows);
        assertTrue(detail.findViewById(prevId).isEnabled());
        assertFalse(detail.findViewById(nextId).isEnabled());
        detail.findViewById(nextId).performClick();
        assertEquals(secondPageRows, rows(list));
        detail.findViewById(prevId).performClick();
        waitForRows(list, 20);
        assertEquals(firstRow, firstRow(list, loginId, idId));
        list.getLayoutManager().findViewByPosition(0).performClick();
        Intent next = nextStarted(detail);
        assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("dev01", ((User) next.getSerializableExtra("DETAIL_USER")).login);
    }

    @Test
    public void profileShowsAvatarNameLoginAndTwoTabs() throws Exception {
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, profileIntent()).setup().get();
        assertEquals("The Octocat", ((TextView) detail.findViewById(R.id.detailName)).getText().toString());
        assertEquals("octocat", ((TextView) detail.findViewById(R.id.detailLogin)).getText().toString());
        ImageView avatar = detail.findViewById(R.id.detailAvatar);
        waitFor(() -> avatar.getDrawable() != null);
        ViewPager pager = detail.findViewById(R.id.viewPager);
        assertEquals("Followers", pager.getAdapter().getPageTitle(0));
        assertEquals("Following", pager.getAdapter().getPageTitle(1));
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
    public void tabsShowNoConnectionWhileServerIsDownAndRetryReloads() throws Exception {
        Intent intent = profileIntent();
        server.stop();
        DetailActivity detail;
        try {
            detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
            View following = detail.findViewById(R.id.NoConnectionFL);
            View followers = detail.findViewById(R.id.NoConnectionFollowers);
            waitFor(() -> following.getVisibility() == View.VISIBLE && followers.getVisibility() == View.VISIBLE);
        } finally {
            startServer();
        }
        detail.findViewById(R.id.NoConnectionFL).findViewById(R.id.btnTry).performClick();
        detail.findViewById(R.id.NoConnectionFollowers).findViewById(R.id.btnTry).performClick();
        waitForRows(detail.findViewById(R.id.rv_following), 20);
        waitForRows(detail.findViewById(R.id.rv_followers), 20);
        assertEquals(View.GONE, detail.findViewById(R.id.NoConnectionFL).getVisibility());
    }
}
