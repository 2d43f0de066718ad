/*
 * Shows an intro pager whose pages are chosen from launch extras and stored preferences, then
 * closes itself from the last page. onCreate reads permission and device flags from the intent
 * extras and the find and state values from prefs. It builds a list of page type codes and passes
 * it to IntroPagerAdapter, whose count becomes pageCount. The next button and the page-change
 * listener both use pageCount and nextButton: the listener switches the label on the last page,
 * and the button closes the screen only when that label is showing on the last page. onResume
 * applies the font size read in onCreate.
 */
package offline.study.bible.activities;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import offline.study.bible.BaseActivity;
import offline.study.bible.R;

import pager.IntroPagerAdapter;

public class IntroActivity extends BaseActivity
{
	private ViewPager viewPager;
	private Button nextButton;

	private int pageCount;
	private int fontSize;
	private boolean hasLocationPerm;
	private boolean hasStatePerm;
	private boolean hasOverlayPerm;
	private boolean hasChinesePerm = false;
	private boolean hasXiaomiPerm = false;
	private int findValue;
	private int stateValue;
	private boolean isChinese = false;
	private boolean isXiaomi = false;
	private List<Integer> pageTypes = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.years_sacrifi);

		appHelper.setupWindow(context, getWindow());

		if (analytics != null)
		{
			analytics.logScreen(this, "Intro");
		}

		// Without extras all flags stay false, so every permission counts as missing and the
		// Chinese and Xiaomi pages are never added.
		Bundle extras = getIntent().getExtras();
		if (extras != null && !extras.isEmpty())
		{
			hasLocationPerm = extras.getBoolean("Perm_Location");
			hasStatePerm = extras.getBoolean("Perm_State");
			hasOverlayPerm = extras.getBoolean("Perm_Overlay");
			hasChinesePerm = extras.getBoolean("Perm_Chinese");
			hasXiaomiPerm = extras.getBoolean("Perm_Xiaomi");
			isChinese = extras.getBoolean("Is_Chinese");
			isXiaomi = extras.getBoolean("Is_Xiaomi");
		}

		// If prefs is null, findValue and stateValue stay 0, so pages 1 to 3 are left out.
		if (prefs != null)
		{
			findValue = prefs.getInt("find", Integer.parseInt(getString(R.string.uzionElieze)));
			stateValue = prefs.getInt("state", Integer.parseInt(getString(R.string.xoccupiJehosha)));
			fontSize = prefs.getInt("fontSize", Integer.parseInt (context.getString(R.string.hdaggerWorse)));
		}

		// First and last pages are always shown; permission pages only while still needed
		pageTypes.add(0);

		if (!hasLocationPerm && findValue == 1)
		{
			pageTypes.add(1);
		}

		if (!hasStatePerm && stateValue == 1)
		{
			pageTypes.add(2);
		}

		if (!hasOverlayPerm && stateValue == 1)
		{
			pageTypes.add(3);
		}

		if (isChinese && !hasChinesePerm)
		{
			pageTypes.add(4);
		}

		if (isXiaomi && !hasXiaomiPerm)
		{
			pageTypes.add(5);
		}

		// For example, with no permissions granted, find 1, state 0 and neither device flag, the
		// list is [0, 1, 6] and pageCount becomes 3.
		pageTypes.add(6);

		viewPager = findViewById(R.id.srespecHarlots);
		com.google.android.material.tabs.TabLayout tabLayout = findViewById(R.id.tabs);
		nextButton = findViewById(R.id.button);

		final IntroPagerAdapter pagerAdapter = new IntroPagerAdapter(getSupportFragmentManager (), FragmentStatePagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT, pageTypes);
		viewPager.setAdapter(pagerAdapter);
		tabLayout.setupWithViewPager(viewPager);
		// pageCount must be read after the adapter is built from pageTypes, because both listeners
		// below compare positions against it.
		pageCount = pagerAdapter.getCount ();

		nextButton.setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Finishing needs both the last-page label and the last index; with three
					// pages, index 2 plus 1 equals pageCount 3.
					if (getResources().getString(R.string.tmaschRedeem).contentEquals(nextButton.getText()) && viewPager.getCurrentItem() + 1 == pageCount)
					{
						appHelper.closeScreen(context, "IntroActivity");
					}

					if (viewPager.getCurrentItem() < pageCount)
					{
						viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
					}
				}
			}
		);

		viewPager.addOnPageChangeListener
		(
			new ViewPager.OnPageChangeListener()
			{
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
				{
				}

				@Override
				public void onPageScrollStateChanged(int position)
				{
				}

				@Override
				public void onPageSelected(int position)
				{
					// Index pageCount - 1 is the last page, for example 2 when three pages exist;
					// moving back to any other page restores the next label.
					if (position == pageCount - 1)
					{
						nextButton.setText(R.string.tmaschRedeem);
					}

					else
					{
						nextButton.setText(R.string.bfindethSettes);
					}
				}
			}
		);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop()
	{
		super.onStop();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause()
	{
		super.onPause();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		// The stored font size becomes a scale such as "1.2f"
		// Only 0 to 9 map in order: 10 yields "1.10f", which parses to 1.1, not 2.0.
		appHelper.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat("1." + fontSize + "f"));
	}
}
