/*
 * Wear activity that shows a three-row, two-column page grid. Each row pairs an intro card in
 * column 0 with a control fragment in column 1, for channels, the TV remote and media. On start it
 * sends a "control_sync_channels" message on path "/remote_control" through SmartWearManager, and
 * on destroy it closes that manager. It tracks the selected page's fragment so it can forward
 * ambient-mode events and start or stop fragments as pages change. When a fragment reports it did
 * not handle an ambient change, the adapter is told its data changed so pages and backgrounds are
 * rebuilt.
 */
package com.draviria.remote.phone;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;
import android.support.wearable.view.FragmentGridPagerAdapter;
import android.support.wearable.view.GridViewPager;

import com.draviria.remote.phone.fragments.BaseWearFragment;
import com.draviria.remote.phone.fragments.ChannelFragment;
import com.draviria.remote.phone.fragments.CustomCardFragment;
import com.draviria.remote.phone.fragments.MediaFragment;
import com.draviria.remote.phone.fragments.TVRemoteFragment;
import com.draviria.remote.phone.wear.SmartWearManager;

public class TVRemoteMainActivity extends WearableActivity
	implements GridViewPager.OnPageChangeListener
{

	private GridViewPager pager;

	private BaseWearFragment selectedFragment;

	private FragmentGridPagerAdapter gridPageAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_tvremote_main);

		// Turns on ambient support, without which the ambient callbacks below are not delivered.
		setAmbientEnabled();

		gridPageAdapter = new RemoteGridPagerAdapter(this, getFragmentManager());

		pager = (GridViewPager) findViewById(R.id.pager);
		pager.setAdapter(gridPageAdapter);
		pager.setOnPageChangeListener(this);

		// The pager opens at row 0, column 0, so the selected fragment starts as that page's
		// fragment and ambient events reach it before any page change.
		this.selectedFragment = (BaseWearFragment) gridPageAdapter.getFragment(0, 0);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Runs on every start, not only the first, so returning to the activity sends the sync
		// message again.
		SmartWearManager.getInstance(this).sendMessage(
			"/remote_control", "control_sync_channels");
	}

	@Override
	public void onEnterAmbient(Bundle ambientDetails)
	{
		super.onEnterAmbient(ambientDetails);

		if (this.selectedFragment != null)
		{
			// A false return triggers an adapter refresh; getBackgroundForPage then sees
			// isAmbient() and picks the ambient background.
			boolean handled = this.selectedFragment.onEnterAmbient();
			if (!handled)
			{
				this.gridPageAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onUpdateAmbient()
	{
		super.onUpdateAmbient();

		if (this.selectedFragment != null)
		{
			this.selectedFragment.onUpdateAmbient();
		}
	}

	@Override
	public void onExitAmbient()
	{
		if (this.selectedFragment != null)
		{
			// The fragment is told about the exit before super.onExitAmbient runs, the reverse of
			// the order used on entry.
			boolean handled = this.selectedFragment.onExitAmbient();
			if (!handled)
			{
				this.gridPageAdapter.notifyDataSetChanged();
			}
		}
		
		super.onExitAmbient();
	}

	@Override
	protected void onDestroy()
	{
		// The shared SmartWearManager is closed when this activity is destroyed.
		SmartWearManager.getInstance(this).close();
		
		super.onDestroy();
	}

	/**
	 * Fixed grid whose cells are all filled once in the constructor.
	 */
	public class RemoteGridPagerAdapter extends
			FragmentGridPagerAdapter
	{
		private static final int ROW_NUMBER = 3;
		private static final int COLUMN_NUMBER = 2;
		private final Context mContext;
		/**
		 * Indexed as pages[row][column].
		 */
		private Page[][] pages = new Page[ROW_NUMBER][COLUMN_NUMBER];

		public RemoteGridPagerAdapter(Context ctx, FragmentManager fm)
		{
			super(fm);

			this.mContext = ctx;

			Page channelPage = new Page();
			channelPage.titleRes = R.string.title_channel_page;
			channelPage.textRes = R.string.text_channel_page;
			channelPage.backRes = R.drawable.page_channels;

			Page channelDetailPage = new Page();
			// Detail pages hold one fragment created here and returned on every getFragment call;
			// intro pages carry only resource ids.
			channelDetailPage.fragment = ChannelFragment.newInstance();

			Page tvRemotePage = new Page();
			tvRemotePage.titleRes = R.string.title_tv_control_page;
			tvRemotePage.textRes = R.string.text_tv_control_page;
			tvRemotePage.backRes = R.drawable.page_tv_remote;

			Page tvControlDetailPage = new Page();
			tvControlDetailPage.fragment = TVRemoteFragment.newInstance();

			Page mediaPage = new Page();
			mediaPage.titleRes = R.string.title_media_page;
			mediaPage.textRes = R.string.text_media_page;
			mediaPage.backRes = R.drawable.page_media;

			Page mediaDetailPage = new Page();
			mediaDetailPage.fragment = MediaFragment.newInstance();

			pages[0][0] = channelPage;
			pages[0][1] = channelDetailPage;

			pages[1][0] = tvRemotePage;
			pages[1][1] = tvControlDetailPage;

			pages[2][0] = mediaPage;
			pages[2][1] = mediaDetailPage;
		}

		@Override
		public Fragment getFragment(int row, int col)
		{
			Page page = pages[row][col];
			Fragment fragment = page.fragment;
			// Intro pages get a new CustomCardFragment on each call. A resource id of 0 means no
			// string, and iconRes is never set, so 0 is passed.
			if (fragment == null)
			{
				String title = page.titleRes != 0 ? this.mContext
						.getString(page.titleRes) : null;
				String text = page.textRes != 0 ? this.mContext
						.getString(page.textRes) : null;

				fragment = CustomCardFragment.create(title, text, page.iconRes);
			}

			return fragment;
		}

		@Override
		public Drawable getBackgroundForPage(int row, int column)
		{
			Drawable drawable;
			// isAmbient() belongs to the enclosing activity; while ambient, every page shares one
			// background.
			if (isAmbient())
			{
				drawable = getDrawable(R.drawable.ambient_background);
			}
			else
			{
				Page page = pages[row][column];
				// Detail pages leave backRes at 0, so they fall back to the superclass background.
				if ((page == null) || (page.backRes == 0))
				{
					drawable = super.getBackgroundForPage(row, column);
				}
				else
				{
					drawable = getDrawable(page.backRes);
				}
			}

			return drawable;
		}

		@Override
		public int getRowCount()
		{
			return ROW_NUMBER;
		}

		@Override
		public int getColumnCount(int row)
		{
			return COLUMN_NUMBER;
		}

		private Drawable getDrawable(int drawableResId)
		{
			// The themed getDrawable overload exists from API 21 (LOLLIPOP); older versions use
			// the single-argument form.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				return getResources().getDrawable(drawableResId, getTheme());
			}

			return getResources().getDrawable(drawableResId);
		}

		private class Page
		{
			int backRes;
			int iconRes;
			Fragment fragment;
			int textRes;
			int titleRes;

			private Page()
			{
			}
		}
	}

	@Override
	public void onPageScrolled(int row, int col, float rowOffset,
			float colOffset, int rowOffsetPixels, int colOffsetPixels)
	{
	}

	@Override
	public void onPageSelected(int row, int col)
	{
		// Example: swiping from (0,0) to (0,1) calls onFragmentStart on the ChannelFragment and
		// selects it; swiping back to (0,0) calls onFragmentStop on it.
		BaseWearFragment currentFragment = (BaseWearFragment) this.gridPageAdapter
				.getFragment(row, col);

		// Landing on column 1 starts that row's control fragment. Landing on column 0 stops the
		// page just left, which may be the control fragment of another row.
		if (col == 1)
		{
			if (currentFragment != null)
			{
				currentFragment.onFragmentStart();
			}
		}
		else
		{
			BaseWearFragment prevFragment = this.selectedFragment;
			if (prevFragment != null)
			{
				prevFragment.onFragmentStop();
			}
		}

		// Updated on every selection, so later ambient events go to the page now shown.
		this.selectedFragment = currentFragment;
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
	}
}
