/*
 * Account screen with an up button in the action bar and two swipeable tabs, account data and
 * avatar, driven by a ViewPager and labelled by a SlidingTabLayout. Pressing up finishes the
 * activity.
 */
package ru.solmenia.passport.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import ru.solmenia.passport.R;
import ru.obnolio.viewcommons.views.slidingtab.SlidingTabLayout;

public class AccountActivity extends AppCompatActivity{
	private ViewPager pager;
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		// getSupportActionBar() must return an action bar here, so the activity's theme has to
		// provide one.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		init();
		setContentView(R.layout.account_layout);
		
		pager=(ViewPager)findViewById(R.id.viewPager);
		pager.setAdapter(new AccountPagerAdapter(getSupportFragmentManager()));
		SlidingTabLayout slidingTabLayout = (SlidingTabLayout)findViewById(R.id.slidingTabs);
		slidingTabLayout.setViewPager(pager);
	}
	
	private void init(){
		
	}
	
	private class AccountPagerAdapter extends  FragmentPagerAdapter {
		
		/**
		 * Built from string resources when the adapter is constructed, which needs the outer
		 * activity's context, available once onCreate runs. Its length, 2, is the tab count.
		 */
		private String[] tabNames = new String[]{
				AccountActivity.this.getString(R.string.account_data_label),
				AccountActivity.this.getString(R.string.account_avatar_label),
		};

		public AccountPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public int getCount() {
			return tabNames.length;
		}
		@Override
		public Fragment getItem(int i) {
			Fragment fragment;
			// Position 0 is the data tab and 1 the avatar tab. The default branch repeats the data
			// tab. FragmentPagerAdapter calls this only when no fragment for that position exists
			// yet.
			switch (i) {
			case 0:
				fragment = AccountDataFragment.getInstance();
				break;
			case 1:
				fragment = AccountAvatarFragment.getInstance();
				break;
	
			default:
				fragment = AccountDataFragment.getInstance();
				break;
			}
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int i) {
			// Positions outside 0 and 1 would throw from the array access.
			return tabNames[i];
		}
	}

}
