/*
 * Shows the user's account screen as two swipeable tabs, account data and avatar, under a sliding
 * tab strip. onCreate loads the shared LocalContext and applies the theme from it, then inflates
 * the layout and binds the pager adapter to the tab strip. The Up button in the action bar closes
 * the activity.
 */
package ru.solmenia.fitness.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.LocalContext;
import ru.solmenia.fitness.view.fragment.account.AccountAvatarFragment;
import ru.solmenia.fitness.view.fragment.account.AccountDataFragment;
import ru.solmenia.fitness.view.utils.ActivityUtils;
import ru.obnolio.viewcommons.views.slidingtab.SlidingTabLayout;

public class AccountActivity extends AppCompatActivity {
    private LocalContext lContext;
    private ViewPager pager;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // Every item, including home, is also passed to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        // init must run first because ActivityUtils.setTheme reads lContext, and the theme is
        // applied before setContentView so the inflated views use it.
        init();
        ActivityUtils.setTheme(lContext, this);
        setContentView(R.layout.account_layout);
        pager = (ViewPager) findViewById(R.id.viewPager);
        pager.setAdapter(new AccountPagerAdapter(getSupportFragmentManager()));
        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.slidingTabs);
        slidingTabLayout.setViewPager(pager);
    }

    private void init() {
        lContext = FactoryService.getInstance(getApplicationContext()).getContext();
    }


    private class AccountPagerAdapter extends FragmentPagerAdapter {
        /**
         * Titles are read from the activity's resources when the adapter is created; the array
         * length fixes the tab count at two.
         */
        private String[] tabNames = {AccountActivity.this.getString(R.string.account_data_label), AccountActivity.this.getString(R.string.account_avatar_label)};

        public AccountPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabNames.length;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            // Position 0 gives the data tab and 1 the avatar tab; any other position falls back to
            // the data fragment.
            switch (position) {
                case 0:
                    fragment = AccountDataFragment.getInstance();
                    break;
                case 1:
                    fragment = AccountAvatarFragment.getInstance();
                    break;
                default:
                    fragment = AccountDataFragment.getInstance();
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabNames[position];
        }
    }
}
