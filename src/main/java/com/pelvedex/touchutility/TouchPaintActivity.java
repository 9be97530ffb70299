/*
 * Hosts a full-screen, full-brightness PointerLocation view together with an options menu that
 * tunes how it draws. onCreate reads the launch mode from the intent, loads saved settings through
 * getPrefs and records the screen height before building the view. Each menu choice updates one
 * static setting, writes every setting back through setPrefs and then asks for the menu to be
 * rebuilt. The submenus shown depend on mode and info_flag, so the rebuilt menu matches the
 * current settings.
 */
package com.pelvedex.touchutility;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.Window;
import android.view.WindowManager;

/**
 * Settings are static, so they outlive the activity. They are saved under "PELVEDEX_PARMETERS".
 */
public class TouchPaintActivity extends Activity {
	/**
	 * Default for showType: true is the "Path" choice, false is "Path+Point".
	 */
	static final boolean LINE = true;
	static int iLineSize;
	static int iFontSize;
	static int iPointSize;
	static boolean showType;
	/**
	 * Holds INFO_POS_TOP or INFO_POS_BOTTOM. Those constants are also the menu item ids, so a
	 * selection stores the id directly.
	 */
	static int infoPos = TouchPaintActivity.INFO_POS_TOP;
	static boolean info_flag = true;
	static final int INFO_POS_TOP = 22;
	static final int INFO_POS_BOTTOM = 23;
	/**
	 * Screen height in pixels, taken in onCreate and shared through this static field.
	 */
	static int screenY;
	private static final int DEFAULT_CIRCLE_SIZE = 2;
	private static final int DEFAULT_FONT_SIZE = 30;
	private static final int DEFAULT_POINT_SIZE = 2;
	private static final boolean DEFAULT_INFO_FLAG = true;
	private static final int DEFAULT_MODE = -1;
	/**
	 * Replaced in onCreate by the intent's "Mode" extra and compared with
	 * PELVEDEX.POINTER_LOCATION to decide whether the pointer submenus show.
	 */
	static int mode = DEFAULT_MODE;
	/**
	 * Group 0, used by the Info submenu and its items, is never hidden.
	 */
	private static final int POINTER_LINE_SIZE_GROUP_ID = 1;
	private static final int POINTER_SHOW_TYPE_GROUP_ID = 2;
	private static final int POINTER_SIZE_GROUP_ID = 3;
	private static final int INFO_FONT_SIZE_GROUP_ID = 4;
	private static final int INFO_POSITION_GROUP_ID = 5;
	/**
	 * Item ids 3..23 must stay distinct, since onOptionsItemSelected switches on the id alone.
	 * Submenu headers use id 0, which matches no case.
	 */
	private static final int LINE_SIZE1 = 3;
	private static final int LINE_SIZE2 = 4;
	private static final int LINE_SIZE3 = 5;
	private static final int LINE_SIZE4 = 6;
	private static final int LINE_SIZE5 = 7;
	private static final int FONT_SIZE1 = 8;
	private static final int FONT_SIZE2 = 9;
	private static final int FONT_SIZE3 = 10;
	private static final int FONT_SIZE4 = 11;
	private static final int FONT_SIZE5 = 12;
	private static final int PATH_TYPE = 13;
	private static final int POINTER_TYPE = 14;
	private static final int ENABLED_LOCATION = 15;
	private static final int DISABLED_LOCATION = 16;
	private static final int POINT_SIZE1 = 17;
	private static final int POINT_SIZE2 = 18;
	private static final int POINT_SIZE3 = 19;
	private static final int POINT_SIZE4 = 20;
	private static final int POINT_SIZE5 = 21;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
		getWindow().setAttributes(lp);

		// Bundle.getInt returns 0 when "Mode" is absent.
		mode = getIntent().getExtras().getInt("Mode");
		getPrefs();
		Display display = getWindowManager().getDefaultDisplay();
		Point point = new Point();
		// Where Display.getSize is missing, the NoSuchMethodError fallback uses the older getWidth
		// and getHeight.
		try {
			display.getSize(point);
		} catch (NoSuchMethodError ignore) {
			point.x = display.getWidth();
			point.y = display.getHeight();
		}
		screenY = point.y;
		setContentView(new PointerLocation(this));
	}

	/**
	 * commit writes synchronously. Key names must match getPrefs exactly, and "CircleSize" holds
	 * the line size.
	 */
	void setPrefs() {
		SharedPreferences pref = getSharedPreferences("PELVEDEX_PARMETERS", MODE_PRIVATE);
		SharedPreferences.Editor ed = pref.edit();
		ed.putInt("CircleSize", iLineSize);
		ed.putInt("FontSize", iFontSize);
		ed.putInt("PointSize", iPointSize);
		ed.putBoolean("SHOWTYPE", showType);
		ed.putBoolean("INFOFLAG", info_flag);
		ed.putInt("InfoPos", infoPos);
		ed.commit();
	}

	public void getPrefs() {
		SharedPreferences pref_apn = getSharedPreferences("PELVEDEX_PARMETERS", MODE_PRIVATE);
		iLineSize = pref_apn.getInt("CircleSize", DEFAULT_CIRCLE_SIZE);
		iFontSize = pref_apn.getInt("FontSize", DEFAULT_FONT_SIZE);
		iPointSize = pref_apn.getInt("PointSize", DEFAULT_POINT_SIZE);
		showType = (boolean) pref_apn.getBoolean("SHOWTYPE", LINE);
		info_flag = (boolean) pref_apn.getBoolean("INFOFLAG", DEFAULT_INFO_FLAG);
		// On first run infoPos falls back to its current static value, INFO_POS_TOP.
		infoPos = pref_apn.getInt("InfoPos", infoPos);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The whole menu is rebuilt after each invalidateOptionsMenu call, so the visible groups
		// always follow the current mode and info_flag.
		SubMenu SizeOption = menu.addSubMenu(POINTER_LINE_SIZE_GROUP_ID, 0, 0,
				"Line Size");

		SubMenu PathType = menu.addSubMenu(POINTER_SHOW_TYPE_GROUP_ID, 0, 0,
				"Show Type");

		SubMenu PointSize = menu.addSubMenu(POINTER_SIZE_GROUP_ID, 0, 0,
				"Pointer Size");

		SubMenu InfoOption = menu.addSubMenu(0, 0, 0, "Info.");

		SubMenu FontSizeOption = menu.addSubMenu(INFO_FONT_SIZE_GROUP_ID, 0, 0,
				"Info. Font Size");

		SubMenu getyOption = menu.addSubMenu(INFO_POSITION_GROUP_ID, 0, 0,
				"Info. Position");

		// setGroupVisible on the top menu hides the submenu entries themselves, which keeps their
		// items out of reach.
		if (mode == PELVEDEX.POINTER_LOCATION) { // Pointer
			menu.setGroupVisible(POINTER_LINE_SIZE_GROUP_ID, true);
			menu.setGroupVisible(POINTER_SHOW_TYPE_GROUP_ID, true);
			menu.setGroupVisible(POINTER_SIZE_GROUP_ID, true);
		} else {
			menu.setGroupVisible(POINTER_LINE_SIZE_GROUP_ID, false);
			menu.setGroupVisible(POINTER_SHOW_TYPE_GROUP_ID, false);
			menu.setGroupVisible(POINTER_SIZE_GROUP_ID, false);
		}

		SizeOption.add(POINTER_LINE_SIZE_GROUP_ID, LINE_SIZE1, 0, "Size 1(Small)");
		SizeOption.add(POINTER_LINE_SIZE_GROUP_ID, LINE_SIZE2, 0, "Size 2");
		SizeOption.add(POINTER_LINE_SIZE_GROUP_ID, LINE_SIZE3, 0, "Size 3");
		SizeOption.add(POINTER_LINE_SIZE_GROUP_ID, LINE_SIZE4, 0, "Size 4");
		SizeOption.add(POINTER_LINE_SIZE_GROUP_ID, LINE_SIZE5, 0, "Size 5(Large)");

		PathType.add(POINTER_SHOW_TYPE_GROUP_ID, PATH_TYPE, 0, "Path");
		PathType.add(POINTER_SHOW_TYPE_GROUP_ID, POINTER_TYPE, 0, "Path+Point");

		PointSize.add(POINTER_SIZE_GROUP_ID, POINT_SIZE1, 0, "Size 1(Small)");
		PointSize.add(POINTER_SIZE_GROUP_ID, POINT_SIZE2, 0, "Size 2");
		PointSize.add(POINTER_SIZE_GROUP_ID, POINT_SIZE3, 0, "Size 3");
		PointSize.add(POINTER_SIZE_GROUP_ID, POINT_SIZE4, 0, "Size 4");
		PointSize.add(POINTER_SIZE_GROUP_ID, POINT_SIZE5, 0, "Size 5(Large)");

		InfoOption.add(0, ENABLED_LOCATION, 0, "Show X/Y Location");
		InfoOption.add(0, DISABLED_LOCATION, 0, "Hide X/Y Location");
		// Font size and position are offered only while X/Y info is shown.
		if (info_flag) {
			menu.setGroupVisible(INFO_FONT_SIZE_GROUP_ID, true);
			menu.setGroupVisible(INFO_POSITION_GROUP_ID, true);
		} else {
			menu.setGroupVisible(INFO_FONT_SIZE_GROUP_ID, false);
			menu.setGroupVisible(INFO_POSITION_GROUP_ID, false);
		}

		FontSizeOption.add(INFO_FONT_SIZE_GROUP_ID, FONT_SIZE1, 0, "Size 1(Small)");
		FontSizeOption.add(INFO_FONT_SIZE_GROUP_ID, FONT_SIZE2, 0, "Size 2");
		FontSizeOption.add(INFO_FONT_SIZE_GROUP_ID, FONT_SIZE3, 0, "Size 3");
		FontSizeOption.add(INFO_FONT_SIZE_GROUP_ID, FONT_SIZE4, 0, "Size 4");
		FontSizeOption.add(INFO_FONT_SIZE_GROUP_ID, FONT_SIZE5, 0, "Size 5(Large)");

		getyOption.add(INFO_POSITION_GROUP_ID, INFO_POS_TOP, 0, "TOP");
		getyOption.add(INFO_POSITION_GROUP_ID, INFO_POS_BOTTOM, 0, "BOTTOM");

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case LINE_SIZE1:
			case LINE_SIZE2:
			case LINE_SIZE3:
			case LINE_SIZE4:
			case LINE_SIZE5:
				// Ids 3..7 map to line sizes 2..6; Size 1 gives 2, which matches
				// DEFAULT_CIRCLE_SIZE.
				iLineSize = item.getItemId() - 1;
				break;
			case FONT_SIZE1:
			case FONT_SIZE2:
			case FONT_SIZE3:
			case FONT_SIZE4:
			case FONT_SIZE5:
				// Ids 8..12 map to 10..50. For example, FONT_SIZE3 (10) gives 10*3=30, the
				// default.
				iFontSize = 10 * (item.getItemId() - 7);
				break;
			case PATH_TYPE:
				showType = true;
				break;
			case POINTER_TYPE:
				showType = false;
				break;
			case ENABLED_LOCATION:
				info_flag = true;
				break;
			case DISABLED_LOCATION:
				info_flag = false;
				break;
			case POINT_SIZE1:
			case POINT_SIZE2:
			case POINT_SIZE3:
			case POINT_SIZE4:
			case POINT_SIZE5:
				// Ids 17..21 map to 3, 6, 9, 12 and 15. For example, POINT_SIZE4 (20) gives
				// 3*4=12.
				iPointSize = 3 * (item.getItemId() - POINT_SIZE1 + 1);
				break;
			case INFO_POS_TOP:
			case INFO_POS_BOTTOM:
				infoPos = item.getItemId();
				break;
		}
		// This runs on every selection, including submenu headers, so settings are saved even when
		// nothing changed.
		setPrefs();
        // invalidateOptionsMenu() may be missing on older platforms
        try {
            invalidateOptionsMenu();
        }catch (NoSuchMethodError ignore){
        }

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
