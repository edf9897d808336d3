/*
 * Shows a five-page swipeable tutorial: a ViewPager shows one image per page, and an indicator
 * image, a title and a description follow the selected page. Swipes and the left and right buttons
 * both end in onPageSelected. That method stores the page in currentPage and calls setLayoutValues
 * to refresh the indicator and texts. The close button ends the activity, and the blog button
 * opens a web page in another app.
 */
package com.meldavia.thefasttrack.tutorial;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldavia.thefasttrack.R;

public class Tutorial extends Activity {

	TextView tutorialTitle;
	TextView tutorialDesc;
	ImageView tutorialIdx;
	Button btRight;
	Button btLeft;
	ImageButton btClose;
	ImageButton btBlog;
	String[] res_desc;
	String[] res_title;

	/**
	 * Mirrors the pager's selected item. The buttons step from this value, so it must also follow
	 * swipes, which onPageSelected takes care of.
	 */
	private int currentPage = 0;
	ViewPager viewPager;
	MyPagerAdapter myPagerAdapter;

	// Número de hojas del tutorial
	int NumberOfPages = 5;

	// Bitmaps del indicador de página. Hay que crear
	// uno por cada página
	int[] res_idx = { R.drawable.tutorial_idx_1_5,
			R.drawable.tutorial_idx_2_5, R.drawable.tutorial_idx_3_5,
			R.drawable.tutorial_idx_4_5, R.drawable.tutorial_idx_5_5 };

	// Los frames a mostrar con la navegación
	int[] res = { R.drawable.t01s01, R.drawable.t01s02, R.drawable.t01s03,
			R.drawable.t01s04, R.drawable.t01s05 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_tutorial);

		viewPager = (ViewPager) findViewById(R.id.myviewpager);
		myPagerAdapter = new MyPagerAdapter();
		viewPager.setAdapter(myPagerAdapter);

		tutorialIdx = (ImageView) findViewById(R.id.ivTutorialIdx);
		tutorialTitle = (TextView) findViewById(R.id.tvTutorialTitle);
		tutorialDesc = (TextView) findViewById(R.id.tvTutorialDesc);

		btRight = (Button) findViewById(R.id.tutorialRight);
		btRight.setOnClickListener(btRightListener);
		btLeft = (Button) findViewById(R.id.tutorialLeft);
		btLeft.setOnClickListener(btLeftListener);
		btClose = (ImageButton) findViewById(R.id.tutorialClose);
		btClose.setOnClickListener(btCloseListener);
		btBlog = (ImageButton) findViewById(R.id.tutorialBlog);
		btBlog.setOnClickListener(btBlogListener);

		viewPager.setOnPageChangeListener(mPageChangeListener);

		// The title and description arrays are indexed by page position, so each needs at least
		// NumberOfPages entries. They are loaded before setLayoutValues(0) below, which reads
		// them.
		res_desc = this.getBaseContext().getResources()
				.getStringArray(R.array.res_desc);
		res_title = this.getBaseContext().getResources()
				.getStringArray(R.array.res_title);

		setLayoutValues(0);
	}

	View.OnClickListener btRightListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Stops at the last index, getCount() - 1 = 4 with five pages. setCurrentItem then
			// fires onPageSelected, which refreshes the indicator and texts.
			if (currentPage < myPagerAdapter.getCount() - 1) {
				currentPage++;
				viewPager.setCurrentItem(currentPage);
			}
		}
	};

	View.OnClickListener btLeftListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Stops at page 0. Going back also refreshes the layout through onPageSelected.
			if (currentPage > 0) {
				currentPage--;
				viewPager.setCurrentItem(currentPage);
			}
		}
	};

	View.OnClickListener btCloseListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};

	View.OnClickListener btBlogListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Uri webpage = Uri.parse("http://apps-blog.example");
			Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
			// resolveActivity returns null when no installed app can view the address, and
			// skipping startActivity then avoids an ActivityNotFoundException.
			if (intent.resolveActivity(getPackageManager()) != null) {
				startActivity(intent);
			}
		}
	};

	ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrolled(int pos, float posOffset, int posOffsetPixel) {

		}

		@Override
		public void onPageScrollStateChanged(int pos) {

		}

		@Override
		public void onPageSelected(int pos) {

			// Mantiene la página actual al deslizar
			currentPage = pos;
			setLayoutValues(pos);
		}
	};

	/**
	 * value indexes res_idx, res_title and res_desc together, so it must lie in
	 * 0..NumberOfPages-1.
	 */
	private void setLayoutValues(int value) {

		tutorialIdx.setImageResource(res_idx[value]);
		tutorialTitle.setText(res_title[value]);
		tutorialDesc.setText(res_desc[value]);
	}

	private class MyPagerAdapter extends PagerAdapter {

		/**
		 * The alpha byte is 00, so the page background is fully transparent.
		 */
		int backgroundColor = 0x00FFFFFF;

		@Override
		public int getCount() {
			return NumberOfPages;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// This works because instantiateItem returns the page's own LinearLayout as its key
			// object.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			ImageView tutorialScreen = new ImageView(Tutorial.this);
			// Each page is a LinearLayout wrapping one ImageView with frame res[position]. The
			// layout is added to the pager container here and removed again in destroyItem.
			tutorialScreen.setImageResource(res[position]);

			LinearLayout mLayout = new LinearLayout(Tutorial.this);
			ViewGroup.LayoutParams mLayoutParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			mLayout.setLayoutParams(mLayoutParams);
			mLayout.setBackgroundColor(backgroundColor);

			LinearLayout.LayoutParams paramsImg = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			mLayout.addView(tutorialScreen, paramsImg);
			container.addView(mLayout);

			return mLayout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((LinearLayout) object);
		}
	}
}
