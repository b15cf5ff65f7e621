/*
 * Runs the app under Robolectric against the GithubStandIn server that AppTest starts, finding the
 * launcher activity through the package manager instead of naming it. Visible texts are printed
 * once at start and again after the search. The search, the wait for 20 rows and the idle loop
 * must finish before drawing, or the image shows an empty list or blank avatars.
 */
package net.syronor.githubuserapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import java.io.FileOutputStream;

import net.syronor.githubuserapp.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: the README's run command. Starts the app's launcher activity against the GitHub
 * stand-in, searches "dev", prints the screen's texts and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher extends AppTest {
    @Test
    public void run() throws Exception {
        // setPackage limits the query to this app, so get(0) is its launcher activity; the later
        // cast assumes it is MainActivity.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // setup() runs create, start, resume and visible, so the decor view is attached and laid
        // out before it is printed.
        Activity activity = Robolectric.buildActivity(type).setup().get();
        print(activity.getWindow().getDecorView());
        submit((MainActivity) activity, "dev");
        RecyclerView list = activity.findViewById(R.id.rv_user);
        // Waits for a full first page of 20 rows with its first row laid out.
        waitForRows(list, 20);
        // The avatars load on Glide's threads; a second is ample against the stand-in.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("-- after searching \"dev\":");
        print(list);
        View root = activity.getWindow().getDecorView();
        // The bitmap is as large as the decor view, which the screen qualifiers set.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist or the stream fails to open.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality argument is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Depth first, so texts come out in layout order; a view that is not VISIBLE hides its whole
     * subtree, and empty texts are skipped.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
