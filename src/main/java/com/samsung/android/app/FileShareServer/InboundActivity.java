/*
 * Runs the inbound transfer screen: it loads the inbound layout, sets the title, and on tablets
 * hides the status bar with a full-screen window. When the build property marks a grande display,
 * the activity rebuilds a weighted row of panes at creation and on each configuration change, so
 * content sits in a fixed-width center column in landscape. New intents are tagged with extras and
 * installed through setIntent, so later getIntent calls see the tags. A static helper reads the
 * raw display width.
 */
package com.samsung.android.app.FileShareServer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.lang.reflect.Method;

/**
 * This is an inbound transfer activity
 */
public class InboundActivity extends Activity {

    /**
     * Prefix passed as the first argument to every DLog call in this class.
     */
    private static final String TAGClass = "InboundActivity : ";

    private static final float SIDE_PADDING_PERCENT = 1.0f;
    /**
     * These pane fields are looked up again on every setGrandeDisplayView call, so they always
     * hold the latest views.
     */
    LinearLayout blankLayout;
    RelativeLayout left;
    RelativeLayout right;
    RelativeLayout center;

    RelativeLayout leftstroke;
    RelativeLayout rightstroke;

    private boolean mIsLandscape = false;
    private boolean mIsGrandeDisplay = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Utils.isTablet()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.inbound_layout);

        getActionBar();
        setTitle(R.string.inbound_transfer);
        // Only the exact value "grande" enables the custom pane layout; any other value leaves the
        // inflated layout untouched.
        mIsGrandeDisplay = "grande".equals(SystemProperties.get("ro.build.scafe.size"));
        // Read here because onConfigurationChanged only reports later changes, not the starting
        // orientation.
        mIsLandscape = (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        if (mIsGrandeDisplay) {
            setGrandeDisplayView(mIsLandscape);
        }
    }


    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        DLog.i(InboundActivity.TAGClass , "onNewIntent" , "");

        // The old action must be read before setIntent below replaces the activity's intent.
        String oldAct = null;

        if (getIntent().getAction() != null) {
            oldAct = getIntent().getAction();
            DLog.v(InboundActivity.TAGClass , "onNewIntent" , "old : " + oldAct);
        }

        if (intent != null) {
            String newAct = intent.getAction();

            DLog.v(InboundActivity.TAGClass , "onNewIntent" , "new : " + newAct);

            // Marks the intent so code that reads getIntent can tell it arrived through
            // onNewIntent rather than at creation.
            intent.putExtra("onNewIntent", true);

            // The match uses contains, so any action string that includes the receive-result
            // marker sets the flag.
            if (oldAct != null && oldAct.contains(InboundInfo.RECEIVE_RESULT)) {
                intent.putExtra("bOldAct", true);
            }

            if (newAct != null && newAct.contains(InboundInfo.RECEIVE_RESULT)) {
                intent.putExtra("bNewAct", true);
            }

            setIntent(intent);
        }
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        // The list fragment is notified after the default back handling has already run.
        InboundFragment inboundFragment = (InboundFragment)getFragmentManager().findFragmentById(R.id.listFragment);
        if (inboundFragment != null) {
            inboundFragment.onBackPressed();
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Any orientation other than portrait, including undefined, counts as landscape here,
        // whereas onCreate requires exactly ORIENTATION_LANDSCAPE.
        mIsLandscape = newConfig.orientation != Configuration.ORIENTATION_PORTRAIT;
        if(mIsGrandeDisplay){
            setGrandeDisplayView(mIsLandscape);
        }
        // The panes are rearranged before the framework's own configuration handling runs.
        super.onConfigurationChanged(newConfig);
    }

    // In landscape, centers the content between two weighted side panes separated by thin strokes;
    // in portrait, the content takes the whole width again
    private void setGrandeDisplayView(boolean isLandscapeMode){
        blankLayout = (LinearLayout)findViewById(R.id.blank_layout);
        left = (RelativeLayout)findViewById(R.id.left_container);
        right = (RelativeLayout)findViewById(R.id.right_container);
        center = (RelativeLayout)findViewById(R.id.center_container);

        // Fresh stroke views are built on each call; the earlier ones are dropped when
        // removeAllViews runs.
        leftstroke = new RelativeLayout(this);
        rightstroke = new RelativeLayout(this);

        Resources resource = getResources();

        if (isLandscapeMode) {
            float layoutWeight = 1.0f;

            // The panes are still children of this row, and addView throws IllegalStateException
            // for a view that already has a parent, so the row is emptied first.
            blankLayout.removeAllViews();

            // Both side panes have zero width and equal weight, so they split the leftover width;
            // for a 1000 px row, a 600 px center and two 2 px strokes, each side gets (1000 - 600
            // - 4) / 2 = 198 px.
            LinearLayout.LayoutParams leftLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, layoutWeight);
            LinearLayout.LayoutParams rightLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, layoutWeight);
            LinearLayout.LayoutParams centerLayoutParams = new LinearLayout.LayoutParams((int) resource.getDimension(R.dimen.activity_width_land), ViewGroup.LayoutParams.MATCH_PARENT);

            // Each stroke is a fixed 2 px line with no weight, so it never takes extra space.
            LinearLayout.LayoutParams leftStrokeLayoutParams = new LinearLayout.LayoutParams(2, ViewGroup.LayoutParams.MATCH_PARENT, 0f);
            LinearLayout.LayoutParams rightStrokeLayoutParams = new LinearLayout.LayoutParams(2, ViewGroup.LayoutParams.MATCH_PARENT, 0f);

            left.setLayoutParams(leftLayoutParams);
            right.setLayoutParams(rightLayoutParams);

            center.setLayoutParams(centerLayoutParams);
            leftstroke.setLayoutParams(leftStrokeLayoutParams);
            leftstroke.setBackgroundColor(Color.parseColor("#dedede"));
            rightstroke.setLayoutParams(rightStrokeLayoutParams);
            rightstroke.setBackgroundColor(Color.parseColor("#dedede"));

            // The add order sets the left-to-right order: side pane, stroke, center, stroke, side
            // pane.
            blankLayout.addView(left);

            blankLayout.addView(leftstroke);

            blankLayout.addView(center);

            blankLayout.addView(rightstroke);

            blankLayout.addView(right);
        } else {
            // The layout's own arrangement: empty side panes, no strokes, the center weighted.
            blankLayout.removeAllViews();

            // Without weight, the zero-width side panes collapse and the weighted center fills the
            // row.
            left.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
            right.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
            center.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));

            blankLayout.addView(left);
            blankLayout.addView(center);
            blankLayout.addView(right);
        }
    }

    public static int getDisplayWidth(Context context) {
        int maxWidthTemp = 0;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        try {
            Display disp = wm.getDefaultDisplay();

            // getRawWidth is looked up by reflection; if the lookup or the call fails, the catch
            // falls back to the width in the default display's metrics.
            Method method = Display.class.getMethod("getRawWidth");
            // A result that is not an Integer throws ClassCastException, which is also handled by
            // the fallback below.
            maxWidthTemp = (Integer) method.invoke(disp);
        } catch (Exception e) {
            e.printStackTrace();
            DisplayMetrics mMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(mMetrics);
            maxWidthTemp = mMetrics.widthPixels;
        }
        return maxWidthTemp;
    }
}
