/*
 * Builds the profile screen from the User in the intent and a two-tab pager that creates one list
 * fragment per tab from the user's login.
 */
package net.syronor.githubuserapp.ui;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import net.syronor.githubuserapp.R;
import net.syronor.githubuserapp.model.User;

/**
 * Shows the profile passed under "DETAIL_USER", with its Followers and Following lists as tabs.
 */
public class DetailActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        // The extra must be present; without it user is null and the next line throws.
        final User user = (User) getIntent().getSerializableExtra("DETAIL_USER");
        Glide.with(this).load(user.avatarUrl).into((ImageView) findViewById(R.id.detailAvatar));
        ((TextView) findViewById(R.id.detailName)).setText(user.name);
        ((TextView) findViewById(R.id.detailLogin)).setText(user.login);
        final String[] titles = {getString(R.string.followers), getString(R.string.following)};
        ViewPager viewPager = findViewById(R.id.viewPager);
        // With this behaviour only the visible tab is resumed; the other stays started, but its
        // view and first request already exist.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                // Position 0 is Followers and every other position Following, matching the order
                // of titles. The pager calls getItem only when the fragment manager holds no
                // fragment for a position, so after a re-creation the restored fragments are
                // reused.
                if (position == 0)
                    return new FollowersFragment(user.login);
                return new FollowingFragment(user.login);
            }
            @Override
            public int getCount() {
                // The tab count comes from titles, so titles and getItem must change together.
                return titles.length;
            }
            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
    }
}
