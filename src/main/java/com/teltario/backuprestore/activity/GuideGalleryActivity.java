/*
 * Shows a paged guide: the inner ViewAdapter builds parallel lists of page layout, image, title
 * and text from versioned array resources, and a ViewPager displays them with prev, next/done and
 * skip buttons plus a dot that slides along a line sized to the page count. While open,
 * "is_showing_guide" is true in default preferences and onDestroy clears it. Finishing stores
 * guide_content_version 2; without the "repeat" extra it also starts MainActivity2 and shows a
 * toast. The activity also serves as the fling listener for the first page's scroll view.
 */
package com.teltario.backuprestore.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.backuprestore.R;
import com.teltario.backuprestore.guide.GuideScrollView;
import com.teltario.backuprestore.resolution.Resolution;
import com.teltario.backuprestore.utils.BitmapUtils;
import com.teltario.backuprestore.utils.GeneralUtils;

import java.util.ArrayList;

/**
 * Used to show GuideText.
 */
@SuppressWarnings("deprecation")
public class GuideGalleryActivity extends Activity implements GestureDetector.OnGestureListener {

    private static final java.lang.String TAG = "AppGuideGallery";

    private SharedPreferences mPref;

    private ViewPager mGuideGallery;

    private ViewAdapter mViewAdapter;

    private Context mContext;

    /**
     * True when launched with the "repeat" extra; then every version is shown and finishing does
     * not start MainActivity2.
     */
    private boolean mRepeat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resolution.Init(this);

        setContentView(R.layout.guide_image_gallery);

        mContext = this.getApplicationContext();
        mPref = PreferenceManager.getDefaultSharedPreferences(mContext);

        Intent i = getIntent();
        // Boolean.valueOf only boxes the value, which is unboxed again on assignment.
        mRepeat = Boolean.valueOf(i.getBooleanExtra("repeat", false));

        mGuideGallery = (ViewPager) findViewById(R.id.guide_view_pager);
        // The adapter reads mPref and mRepeat while it fills its lists, so both must be set before
        // this line.
        mViewAdapter = new ViewAdapter(this);
        mGuideGallery.setAdapter(mViewAdapter);

        final Button nextButton = (Button) findViewById(R.id.btn_next);
        final Button prevButton = (Button) findViewById(R.id.btn_prev);
        Button skipButton = (Button) findViewById(R.id.btn_skip);

        final ImageButton button = (ImageButton) findViewById(R.id.guide_select_dot);

        ViewGroup dotGroup = (ViewGroup) findViewById(R.id.dot_group);
        final ImageView dotView = (ImageView) dotGroup.findViewById(R.id.dot_view);
        // Dot step = drawable width plus left and right padding, e.g. a 20 px dot with 5 px
        // padding on each side gives 30 px.
        final int dotWidth = dotView.getDrawable().getIntrinsicWidth() + dotView.getPaddingLeft()
                + dotView.getPaddingRight();
        // set the width of the dot line to fit all pages
        ImageView dotLine = (ImageView) dotGroup.findViewById(R.id.dot_line);
        // Line width is pages × dotWidth, e.g. 5 pages × 30 px = 150 px, so the dot can reach the
        // last page.
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(mViewAdapter.getCount()
                * dotWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        dotLine.setLayoutParams(param);

        // Written with apply, so it is saved in the background.
        mPref.edit().putBoolean("is_showing_guide", true).apply();

        prevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                flingLeft();
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finishGuide();
            }
        });

        ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
            public void onPageSelected(int position) {
                int count = mViewAdapter.getCount();
                int selpos = position;
                Log.i(TAG, "count: " + String.valueOf(count));
                Log.i(TAG, "selected: " + String.valueOf(selpos));
                // The prev button is hidden on the first page but keeps its space in the layout.
                prevButton.setVisibility(selpos == 0 ? View.INVISIBLE : View.VISIBLE);
                // On the last page the next button becomes "done" and finishes the guide; on any
                // other page it advances one page. The text change is posted to the button's
                // queue.
                if (selpos == count - 1) {
                    nextButton.post(new Runnable() {
                        @Override
                        public void run() {
                            nextButton.setText(R.string.done_button);
                            nextButton.requestLayout();
                        }
                    });
                    nextButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            finishGuide();
                        }
                    });
                } else {
                    nextButton.post(new Runnable() {
                        @Override
                        public void run() {
                            nextButton.setText(R.string.next_button);
                            nextButton.requestLayout();
                        }
                    });
                    nextButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            flingRight();
                        }
                    });
                }

                // let the first page's scroll view pass its flings to this activity
                if (selpos == 0) {
                    // Pages are tagged with their position in instantiateItem, so this finds page
                    // 0 only once the ViewPager has built it; before the first layout it is null
                    // and nothing is set.
                    View page = mGuideGallery.findViewWithTag(selpos);
                    GuideScrollView gScrollView = page == null ? null
                            : (GuideScrollView) page.findViewById(R.id.scroll_view);
                    if (gScrollView != null) {
                        gScrollView.setFlingListener(GuideGalleryActivity.this);
                    }
                }
                // The dot moves to selpos × dotWidth, e.g. page 2 with a 30 px step sits at x =
                // 60.
                dotView.setX(dotWidth * selpos);
            }

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
        };
        mGuideGallery.setOnPageChangeListener(pageListener);
        // ViewPager does not report the initial page, so it is called once by hand to set the
        // buttons and the dot for it, and once more after the first layout has built the pages,
        // so the first page's scroll view gets its fling listener.
        pageListener.onPageSelected(mGuideGallery.getCurrentItem());
        mGuideGallery.post(() -> pageListener.onPageSelected(mGuideGallery.getCurrentItem()));

    }

    private void finishGuide() {
        if (!mRepeat) {
            Log.i(TAG, "first run AppGuide finished.");
            // With only CLEAR_TOP, an existing MainActivity2 in the task and everything above it
            // are cleared, and the activity is started again.
            Intent mainIntent = new Intent(mContext, MainActivity2.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Forwards the data and type this activity was launched with.
            mainIntent.setDataAndType(getIntent().getData(), getIntent().getType());
            startActivity(mainIntent);

            // Toast to user let he know how to get these
            // guides.
            CharSequence text = getString(R.string.guide_toast_to_check_guide_tips,
                    getString(R.string.more));
            Toast toast = Toast.makeText(mContext, text, Toast.LENGTH_LONG);
            toast.show();
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor prefEdit = pref.edit();
        // Stores the newest version shown; 2 equals updateVer in fillElement, so on a later run
        // without "repeat", startLoc becomes 3, is reset to 0, and all versions show again.
        prefEdit.putInt("guide_content_version", 2);
        // commit writes synchronously before the activity finishes.
        prefEdit.commit();
        this.finish();
    }

    @Override
    protected void onDestroy() {
        // Clears the flag set in onCreate, so it also drops when the guide is left without
        // finishGuide.
        SharedPreferences.Editor prefEdit = mPref.edit();
        prefEdit.putBoolean("is_showing_guide", false);
        prefEdit.commit();
        super.onDestroy();
    }

	@Override
	public boolean onDown(MotionEvent arg0) {
		// The gesture callbacks other than onFling do nothing and return false, so those events
		// are not consumed.
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,float arg3) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {		
	}

	/**
	 * Return to previous image when scrolling left, and to next when
	 * right.
	 */
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
		if (isScrollingLeft(e1, e2)) {
			flingLeft();
		} else {
			flingRight();
		}
		// Returning true marks the fling as consumed.
		return true;
	}
	
	private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2) {
		// A finger moving right (end x greater than start x) counts as scrolling left, which turns
		// back one page.
		return e2.getX() > e1.getX();
	}
	
	public void flingLeft() {
		// Clamped at 0, so flinging back on the first page stays there.
		mGuideGallery.setCurrentItem(Math.max(mGuideGallery.getCurrentItem() - 1, 0));
	}
	
	public void flingRight() {
		// Clamped at the last index, e.g. 5 pages stops at 4.
		mGuideGallery.setCurrentItem(Math.min(mGuideGallery.getCurrentItem() + 1,
				mViewAdapter.getCount() - 1));
	}

    public class ViewAdapter extends PagerAdapter {
        private final Context mContext;

		/**
		 * Index i of all four lists describes page i; fillElement adds to all four together, so
		 * their sizes match.
		 */
		private ArrayList<Integer> mLayoutList = new ArrayList<Integer>();
		private ArrayList<Integer> mImageList = new ArrayList<Integer>();
		private ArrayList<String> mTitleList = new ArrayList<String>();
		private ArrayList<String> mTextList = new ArrayList<String>();

        public ViewAdapter(Context c) {
            mContext = c;
            // Any exception while filling is caught; pages added before it stay, so the guide can
            // show fewer pages than the resources define.
            try {
            	fillElement();
            } catch (Exception e) {
            	if (GeneralUtils.DEBUG) {
            		Log.w(TAG, "The guide.xml or guide_ver.xml is not completed. Please check them.");
            	}
            	e.printStackTrace();
            }
        }

        /**
         * layout_ver, image_ver, title_ver and text_ver are indexed by guide version; each entry
         * names that version's per-page arrays, and every page in a version uses that version's
         * layout.
         */
        private void fillElement() {
        	Context context = mContext;
        	int layoutVer, imageVer, titleVer, textVer;
        	int startLoc = 0;
        	int updateVer = 0;
        	int deviceVer;

        	TypedArray layoutVerArray = context.getResources().obtainTypedArray(R.array.layout_ver);
        	TypedArray imageVerArray = context.getResources().obtainTypedArray(R.array.image_ver);
        	TypedArray titleVerArray = context.getResources().obtainTypedArray(R.array.title_ver);
        	TypedArray textVerArray = context.getResources().obtainTypedArray(R.array.text_ver);

            // 2 is the newest version; the loop runs from startLoc up to and including it.
            updateVer = 2;
            deviceVer = mPref.getInt("guide_content_version", -1);
            // A first run (stored -1) or a repeat starts at version 0; otherwise only versions
            // after the stored one are shown, e.g. stored 1 gives startLoc 2 and shows version 2
            // only.
            if (deviceVer != -1 && mRepeat == false) {
            	startLoc = deviceVer + 1;
            }

            // e.g. stored 2 gives startLoc 3, which is past updateVer, so it is reset to 0.
            if (startLoc > updateVer) {
            	// already up to date, show all versions again
            	startLoc = 0;
            }

            if (GeneralUtils.DEBUG) {
            	Log.d(TAG, "startLoc: " + String.valueOf(startLoc) + " updateVer: " + String.valueOf(updateVer));
            }

            for (int i = startLoc; i <= updateVer; i++) {
            	layoutVer = layoutVerArray.getResourceId(i, -1);
            	imageVer = imageVerArray.getResourceId(i, -1);
            	titleVer = titleVerArray.getResourceId(i, -1);
            	textVer = textVerArray.getResourceId(i, -1);

            	TypedArray perImageArray = context.getResources().obtainTypedArray(imageVer);
            	TypedArray perTitleArray = context.getResources().obtainTypedArray(titleVer);
            	TypedArray perTextArray = context.getResources().obtainTypedArray(textVer);

            	String tempString;

            	// A version's page count is its image array's length; the title and text arrays
            	// are read at the same index.
            	for (int j = 0; j < perImageArray.length(); j++) {
            		// handleTitle and handleText return a built string for specific pages, or null
            		// to fall back to the resource string.
            		tempString = handleTitle(i, j);
            		if (tempString == null) {
            			tempString = perTitleArray.getString(j);
            		}

            		String textString = handleText(i, j);
            		if (textString == null) {
            			textString = perTextArray.getString(j);
            		}

            		mLayoutList.add(layoutVer);
            		mImageList.add(perImageArray.getResourceId(j, -1));
            		mTitleList.add(tempString);
            		mTextList.add(textString);
            	}

            	// Each version's arrays are recycled inside the loop, once their values have been
            	// copied into the lists.
            	perImageArray.recycle();
            	perTitleArray.recycle();
            	perTextArray.recycle();
            }

            layoutVerArray.recycle();
            imageVerArray.recycle();
            titleVerArray.recycle();
            textVerArray.recycle();
        }

        private String handleTitle(int version, int position) {
        	String tempString = null;

        	// Only version 0, page 0 gets a built title, with the app name inserted; every other
        	// page uses its resource title.
        	switch(version) {
        		case 0:
        			if (position == 0) {
        				tempString = getString(R.string.guide_title_remind_prefix, getString(R.string.app_name));
        			}
        			break;
    			case 1:
    				break;
    			case 2:
    				break;
    		}

    		return tempString;
        }

        private String handleText(int version, int position) {
        	String tempString = null;

        	// Built texts: version 0 page 0, version 1 page 0 (two strings joined by <br/>, which
        	// becomes a line break through Html.fromHtml in instantiateItem), and version 2 pages
        	// 0 and 1.
        	switch(version) {
        		case 0:
        			if (position == 0) {
        				tempString = String.format(getString(R.string.guide_text_remind, getString(R.string.app_name), getString(R.string.app_name)));
        			}
        			break;
        		case 1:
        			if (position == 0) {
        				tempString = new StringBuffer()
								.append(getString(R.string.guide_text_access, getString(R.string.guide_text_access_keyword_settings))).append("<br/>")
								.append(getString(R.string.guide_text_next_to, getString(R.string.guide_text_next_to_keyword_scanIssue))).toString();
        			}
        			break;
    			case 2:
    				if (position == 0) {
    					tempString = getString (R.string.guide_text_turnOn, getString(R.string.guide_text_turnOn_keyword_whatToShare).toUpperCase());
    				}
    				if (position == 1) {
    					tempString = getString (R.string.guide_text_recommeded, getString (R.string.guide_text_recommeded_keyword_clearMemory));
    				}
    				break;
    		}

    		return tempString;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // The page object returned by instantiateItem is the inflated root view itself.
            return view == (ViewGroup) obj;
        }

        @Override
        public int getCount() {
            return mLayoutList.size();
        }

        public void destroyItem(ViewGroup container, int position, Object view) {
            // On phones the bitmap was decoded just for this page in instantiateItem, so it is
            // recycled here; on pads the image came from setImageResource and is left alone.
            ImageView imageView = (ImageView) ((View) view).findViewById(R.id.guide_image_view);
            if (!(Resolution.IsPad())) {
	            if (imageView != null) {
	                BitmapDrawable bitmapDraw = (BitmapDrawable) imageView.getDrawable();
	                if (bitmapDraw != null && bitmapDraw.getBitmap() != null && !bitmapDraw.getBitmap().isRecycled()) {
	                    bitmapDraw.getBitmap().recycle();
	                }
	            }
        	}

            ((ViewPager) container).removeView((View) view);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
        	LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	// Inflated with no parent, so the layout params are set explicitly on the next line.
        	ViewGroup guideView = (ViewGroup) inflater.inflate(mLayoutList.get(position), null);
        	guideView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        	// The position tag lets onPageSelected find page 0 with findViewWithTag.
        	guideView.setTag(position);
        	TextView titleView = (TextView) guideView.findViewById(R.id.guide_title);
        	TextView textView = (TextView) guideView.findViewById(R.id.guide_text);
        	ImageView imageView = (ImageView) guideView.findViewById(R.id.guide_image_view);
        	titleView.setText(mTitleList.get(position));
        	// Page text is parsed as HTML, so markup such as <br/> in the strings is rendered.
        	textView.setText(Html.fromHtml(mTextList.get(position)));
        	if (!(Resolution.IsPad())) {
	        	// Phones decode a downsampled bitmap sized to the guide_image_width square; pads
	        	// load the resource at full size.
	        	int size = getResources().getDimensionPixelSize(R.dimen.guide_image_width);
	        	Bitmap bm = BitmapUtils.decodeSampledBitmapFromResource(getResources(), mImageList.get(position), size, size);
	        	imageView.setImageBitmap(bm);
        	} else {
        		imageView.setImageResource(mImageList.get(position));
        	}

        	((ViewPager) container).addView(guideView, 0);

            return guideView;
        }
    }
}
