/*
 * Gives each Robolectric test class a running GithubStandIn server and the helpers the tests share
 * for driving search and waiting on results. Network callbacks are posted to the main looper,
 * which runs posted work here only when it is idled, so every wait loop idles it before checking
 * again.
 */
package net.syronor.githubuserapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.net.URI;
import java.util.function.BooleanSupplier;

import githubstandin.GithubStandIn;

import net.syronor.githubuserapp.ui.MainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Starts the GitHub stand-in for a test class and points GithubClient at it. startServer() after
 * server.stop() brings it back on the same port.
 */
public abstract class AppTest {
    protected static GithubStandIn server;
    /**
     * Holds the port of the first start; later starts ask for it again, so the URL already in
     * github.api.url stays valid after a stop.
     */
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        server = GithubStandIn.start(port);
        port = URI.create(server.url()).getPort();
        // GithubClient reads this property when a service is built, so it has to be set before
        // that happens.
        System.setProperty("github.api.url", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, or fails after 10 s. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 10 s limit: a condition that never holds fails the test instead of hanging it.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Checked once more after the loop, so a condition first met on the last pass passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected static MenuItem menuItem(MainActivity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.tb_Main)).getMenu().findItem(id);
    }

    /**
     * setQuery with submit set to true fires the SearchView's submit listener, as pressing the
     * search key does.
     */
    protected static void submit(MainActivity activity, String query) {
        ((SearchView) menuItem(activity, R.id.app_bar_search).getActionView()).setQuery(query, true);
    }

    /** Waits until the list holds count rows and its first row is laid out. */
    protected static void waitForRows(RecyclerView list, int count) throws InterruptedException {
        // Requiring row 0 to be laid out as well means the caller can read or click it at once.
        waitFor(() -> rows(list) == count && list.getLayoutManager().findViewByPosition(0) != null);
    }

    /** Waits for the activity that the given one starts, and takes its intent. */
    protected static Intent nextStarted(Activity activity) throws InterruptedException {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent, so a later call sees only newer starts.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The first row's texts, e.g. "dev21 1021". */
    protected static String firstRow(RecyclerView list, int loginId, int idId) {
        // Assumes row 0 is laid out, which waitForRows guarantees.
        View row = list.getLayoutManager().findViewByPosition(0);
        return ((TextView) row.findViewById(loginId)).getText() + " " + ((TextView) row.findViewById(idId)).getText();
    }

    protected static int rows(RecyclerView list) {
        // No adapter counts as zero rows, as before the first page arrives.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }
}
