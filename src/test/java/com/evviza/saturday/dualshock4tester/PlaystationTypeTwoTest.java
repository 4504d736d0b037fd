/*
 * Robolectric tests that drive the PlaystationTypeTwo activity only through its public dispatch
 * and callback methods, then read back what its views show: texts, overlay visibility, the
 * drawable each ImageView was loaded from, stick positions, progress bars and system UI flags.
 * Each test builds a fresh activity with start(); move() makes the joystick motion events and
 * key() the key events. Input devices for the connection test are registered before start()
 * because the status text is checked right after the activity comes up.
 */
package com.evviza.saturday.dualshock4tester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PlaystationTypeTwoTest {

	/**
	 * Both tests that use this compare with exact equality, so the activity must set exactly these
	 * six flags, no more and no fewer.
	 */
	private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
			| View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_FULLSCREEN;

	private static PlaystationTypeTwo start() {
		// setup() takes the activity through create, start, resume and visible, so its views exist
		// and are laid out before any assertion.
		return Robolectric.buildActivity(PlaystationTypeTwo.class).setup().get();
	}

	private static String text(PlaystationTypeTwo activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int visibility(PlaystationTypeTwo activity, int id) {
		return activity.findViewById(id).getVisibility();
	}

	private static int drawable(PlaystationTypeTwo activity, int id) {
		// Reads the resource id the drawable was created from, so a test can compare it with an
		// R.drawable id; a view that is not an ImageView throws ClassCastException.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static KeyEvent key(int action, int keyCode) {
		// This constructor sets no device, no meta state, repeat count 0 and event time 0.
		return new KeyEvent(action, keyCode);
	}

	/** A move from a device with the given source; axisValues holds pairs of axis and value. */
	private static MotionEvent move(int source, float... axisValues) {
		// A single pointer with an unknown tool type is enough to carry axis values; no
		// coordinates on screen are needed.
		MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
		properties.toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
		MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
		// Reads the varargs as (axis, value) pairs, casting the axis back to int, which is exact
		// for small axis constants; an odd count throws ArrayIndexOutOfBoundsException, and axes
		// not named stay 0, so move(source) alone is a fully centred event.
		for (int i = 0; i < axisValues.length; i += 2) {
			coords.setAxisValue((int) axisValues[i], axisValues[i + 1]);
		}
		long now = SystemClock.uptimeMillis();
		// The arguments after the coords are meta state 0, button state 0, x and y precision 1,
		// device 0, edge flags 0, then the source the activity tests against the joystick mask,
		// and flags 0.
		return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1,
				new MotionEvent.PointerProperties[] {properties},
				new MotionEvent.PointerCoords[] {coords}, 0, 0, 1, 1, 0, 0, source, 0);
	}

	@Test
	public void startShowsTitleAndWarningWithTouchBarAndSystemBarsHidden() {
		PlaystationTypeTwo activity = start();

		assertEquals(activity.getString(R.string.playstation_type_two_title), text(activity, R.id.ps_title));
		assertEquals(activity.getString(R.string.touch_bar_warning), text(activity, R.id.ps_warning));
		// The touch bar background starts hidden while the warning about it is shown.
		assertEquals(View.INVISIBLE, visibility(activity, R.id.ps_touch_bar_background));
		assertEquals(IMMERSIVE, activity.getWindow().getDecorView().getSystemUiVisibility());
	}

	@Test
	public void connectionStatusNamesTheLastControllerAndKeepsLayoutTextWithoutOne() {
		InputManager inputManager = RuntimeEnvironment.getApplication()
				.getSystemService(InputManager.class);
		// A keyboard-only device must not count as a controller, so the status keeps its layout
		// text.
		shadowOf(inputManager).addInputDevice(InputDeviceBuilder.newBuilder().setId(11)
				.setName("USB Keyboard").setSources(InputDevice.SOURCE_KEYBOARD).build());
		PlaystationTypeTwo withoutController = start();
		assertEquals(withoutController.getString(R.string.no_controller_connected),
				text(withoutController, R.id.ps_connection_status));

		// Devices stay registered for the second start; with two gamepads added, the status is
		// expected to name the one added last (id 13), not the earlier one (id 12).
		shadowOf(inputManager).addInputDevice(InputDeviceBuilder.newBuilder().setId(12)
				.setName("Old Gamepad").setSources(InputDevice.SOURCE_GAMEPAD).build());
		shadowOf(inputManager).addInputDevice(InputDeviceBuilder.newBuilder().setId(13)
				.setName("Wireless Controller")
				.setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
		PlaystationTypeTwo withController = start();
		assertEquals(withController.getString(R.string.connected_devices, "Wireless Controller"),
				text(withController, R.id.ps_connection_status));
	}

	@Test
	public void keyDownLightsEachListedButtonAndKeyUpUndoesIt() {
		PlaystationTypeTwo activity = start();
		// Each row pairs a key code with the foreground overlay it shows; for example BUTTON_A
		// lights the cross and BUTTON_X the square.
		int[][] overlays = {
				{KeyEvent.KEYCODE_BUTTON_A, R.id.ps_cross_foreground},
				{KeyEvent.KEYCODE_BUTTON_B, R.id.ps_circle_foreground},
				{KeyEvent.KEYCODE_BUTTON_X, R.id.ps_square_foreground},
				{KeyEvent.KEYCODE_BUTTON_Y, R.id.ps_triangle_foreground},
				{KeyEvent.KEYCODE_DPAD_UP, R.id.ps_up_foreground},
				{KeyEvent.KEYCODE_DPAD_DOWN, R.id.ps_down_foreground},
				{KeyEvent.KEYCODE_DPAD_LEFT, R.id.ps_left_foreground},
				{KeyEvent.KEYCODE_DPAD_RIGHT, R.id.ps_right_foreground}};
		for (int[] overlay : overlays) {
			// Down and up must both return true, showing the activity consumed the event.
			assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, overlay[0])));
			assertEquals(View.VISIBLE, visibility(activity, overlay[1]));
			assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, overlay[0])));
			assertEquals(View.INVISIBLE, visibility(activity, overlay[1]));
		}
		// Columns are key code, ImageView id, drawable expected while held, drawable expected
		// after release; START maps to the option button, SELECT to share and MODE to the PS
		// button.
		int[][] swaps = {
				{KeyEvent.KEYCODE_BUTTON_L1, R.id.ps_l1_background, R.drawable.ps_l1_foreground, R.drawable.ps_l1_background},
				{KeyEvent.KEYCODE_BUTTON_L2, R.id.ps_l2_background, R.drawable.ps_l2_foreground, R.drawable.ps_l2_background},
				{KeyEvent.KEYCODE_BUTTON_R1, R.id.ps_r1_background, R.drawable.ps_r1_foreground, R.drawable.ps_r1_background},
				{KeyEvent.KEYCODE_BUTTON_R2, R.id.ps_r2_background, R.drawable.ps_r2_foreground, R.drawable.ps_r2_background},
				{KeyEvent.KEYCODE_BUTTON_MODE, R.id.ps_ps_background, R.drawable.ps_ps_foreground, R.drawable.ps_ps_background},
				{KeyEvent.KEYCODE_BUTTON_START, R.id.ps_option_background, R.drawable.ps_option_foreground, R.drawable.ps_option_background},
				{KeyEvent.KEYCODE_BUTTON_SELECT, R.id.ps_share_background, R.drawable.ps_share_foreground, R.drawable.ps_share_background},
				{KeyEvent.KEYCODE_BUTTON_THUMBL, R.id.ps_l3_background, R.drawable.ps_l3_foreground, R.drawable.ps_l3_background},
				{KeyEvent.KEYCODE_BUTTON_THUMBR, R.id.ps_r3_background, R.drawable.ps_r3_foreground, R.drawable.ps_r3_background}};
		for (int[] swap : swaps) {
			assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, swap[0])));
			assertEquals(swap[2], drawable(activity, swap[1]));
			assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, swap[0])));
			assertEquals(swap[3], drawable(activity, swap[1]));
		}
	}

	@Test
	public void longPressOfAListedKeyIsConsumedAndItsReleaseStillUndoesTheHighlight() {
		PlaystationTypeTwo activity = start();
		KeyEvent down = key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);

		activity.dispatchKeyEvent(down);
		// A repeat of the same down 600 ms later, flagged as a long press, must not clear the
		// highlight.
		activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, down.getEventTime() + 600, 1,
				KeyEvent.FLAG_LONG_PRESS));
		// onKeyLongPress returns true for a listed key and false for BUTTON_1, which is not
		// listed.
		assertTrue(activity.onKeyLongPress(KeyEvent.KEYCODE_BUTTON_A, down));
		assertEquals(View.VISIBLE, visibility(activity, R.id.ps_cross_foreground));
		activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
		assertEquals(View.INVISIBLE, visibility(activity, R.id.ps_cross_foreground));
		assertFalse(activity.onKeyLongPress(KeyEvent.KEYCODE_BUTTON_1, down));
	}

	@Test
	public void unlistedKeyGoesToAndroidButStillShowsItsCode() {
		PlaystationTypeTwo activity = start();

		// False lets Android handle the key, yet the details text is still updated with its code.
		assertFalse(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_1)));
		assertEquals(activity.getString(R.string.last_key_pressed, KeyEvent.KEYCODE_BUTTON_1),
				text(activity, R.id.ps_key_details));
	}

	@Test
	public void everyKeyDownAndUpShowsAndLogsItsCode() {
		PlaystationTypeTwo activity = start();

		activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X));
		assertEquals(activity.getString(R.string.last_key_pressed, KeyEvent.KEYCODE_BUTTON_X),
				text(activity, R.id.ps_key_details));
		activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_Y));
		assertEquals(activity.getString(R.string.last_key_pressed, KeyEvent.KEYCODE_BUTTON_Y),
				text(activity, R.id.ps_key_details));
		// Index 1 is the second entry under the tag: the down of X is entry 0 and the up of Y is
		// entry 1, so ups are logged as well as downs, as the decimal key code.
		assertEquals(String.valueOf(KeyEvent.KEYCODE_BUTTON_Y),
				ShadowLog.getLogsForTag("key pressed").get(1).msg);
	}

	@Test
	public void sticksShowTheirAxesAndMoveFromRestThenReturnWhenReleased() {
		PlaystationTypeTwo activity = start();
		View left = activity.findViewById(R.id.ps_l_background);
		View right = activity.findViewById(R.id.ps_r_background);
		// Rest positions come from layout bounds before any event, so getX and getY later show
		// only the offset the activity applied.
		float leftX = left.getLeft(), leftY = left.getTop(), rightX = right.getLeft(), rightY = right.getTop();

		assertTrue(activity.dispatchGenericMotionEvent(move(InputDevice.SOURCE_JOYSTICK,
				MotionEvent.AXIS_X, 1, MotionEvent.AXIS_Y, -0.5f,
				MotionEvent.AXIS_Z, -0.25f, MotionEvent.AXIS_RZ, 0.75f)));
		assertEquals(activity.getString(R.string.analog_axis_x, "1.00"), text(activity, R.id.ps_axis_x));
		assertEquals(activity.getString(R.string.analog_axis_y, "-0.50"), text(activity, R.id.ps_axis_y));
		assertEquals(activity.getString(R.string.analog_axis_z, "-0.25"), text(activity, R.id.ps_axis_z));
		assertEquals(activity.getString(R.string.analog_axis_rz, "0.75"), text(activity, R.id.ps_axis_rz));
		assertEquals(leftX + 50, left.getX(), 0.01);
		assertEquals(leftY - 25, left.getY(), 0.01);
		assertEquals(rightX - 12.5f, right.getX(), 0.01);
		assertEquals(rightY + 37.5f, right.getY(), 0.01);

		// Only Z is set, so X and Y are 0: the left stick returns to rest and its texts go back to
		// the defaults, while the right stick sits at +50.
		activity.dispatchGenericMotionEvent(move(InputDevice.SOURCE_JOYSTICK, MotionEvent.AXIS_Z, 1));
		assertEquals(leftX, left.getX(), 0.01);
		assertEquals(leftY, left.getY(), 0.01);
		assertEquals(activity.getString(R.string.default_axis_x_value), text(activity, R.id.ps_axis_x));
		assertEquals(activity.getString(R.string.default_axis_y_value), text(activity, R.id.ps_axis_y));
		assertEquals(rightX + 50, right.getX(), 0.01);
		assertEquals(activity.getString(R.string.analog_axis_z, "1.00"), text(activity, R.id.ps_axis_z));

		// All axes 0 sends the right stick home and restores the Z and RZ default texts.
		activity.dispatchGenericMotionEvent(move(InputDevice.SOURCE_JOYSTICK));
		assertEquals(rightX, right.getX(), 0.01);
		assertEquals(rightY, right.getY(), 0.01);
		assertEquals(activity.getString(R.string.default_axis_z_value), text(activity, R.id.ps_axis_z));
		assertEquals(activity.getString(R.string.default_axis_rz_value), text(activity, R.id.ps_axis_rz));
	}

	@Test
	public void triggersFillTheirBarsThroughTheHandlerAndAtOnceWhenEmptyOrFull()
			throws InterruptedException {
		PlaystationTypeTwo activity = start();
		ProgressBar leftBar = activity.findViewById(R.id.ps_left_trigger);
		ProgressBar rightBar = activity.findViewById(R.id.ps_right_trigger);

		// Trigger values map to progress on a 0 to 100 scale: 0.5 gives 50 and 0.25 gives 25.
		activity.dispatchGenericMotionEvent(move(InputDevice.SOURCE_JOYSTICK,
				MotionEvent.AXIS_LTRIGGER, 0.5f, MotionEvent.AXIS_RTRIGGER, 0.25f));
		// These values only land once posted work runs, so the loop sleeps 10 ms and idles the
		// main looper, up to 200 times (about two seconds), stopping as soon as both bars match.
		for (int i = 0; i < 200 && (leftBar.getProgress() != 50 || rightBar.getProgress() != 25); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(50, leftBar.getProgress());
		assertEquals(25, rightBar.getProgress());

		// At 0 and 1 the bars are asserted right after dispatch with no idling, so the ends of the
		// range must be applied at once.
		activity.dispatchGenericMotionEvent(move(InputDevice.SOURCE_JOYSTICK,
				MotionEvent.AXIS_LTRIGGER, 0, MotionEvent.AXIS_RTRIGGER, 1));
		assertEquals(0, leftBar.getProgress());
		assertEquals(100, rightBar.getProgress());
	}

	@Test
	public void hatAxesLightTheMatchingArrowAndAllHideWhenCentred() {
		PlaystationTypeTwo activity = start();
		// Rows are hat X, hat Y and the arrow expected; a negative hat Y lights up and a positive
		// one lights down, matching Dpad's codes.
		int[][] hats = {{0, -1, R.id.ps_up_foreground}, {-1, 0, R.id.ps_left_foreground},
				{1, 0, R.id.ps_right_foreground}, {0, 1, R.id.ps_down_foreground}};
		for (int[] hat : hats) {
			assertTrue(activity.dispatchGenericMotionEvent(move(InputDevice.SOURCE_JOYSTICK,
					MotionEvent.AXIS_HAT_X, hat[0], MotionEvent.AXIS_HAT_Y, hat[1])));
			assertEquals(View.VISIBLE, visibility(activity, hat[2]));
		}

		// A centred event must hide all four arrows together.
		activity.dispatchGenericMotionEvent(move(InputDevice.SOURCE_JOYSTICK));
		for (int[] hat : hats) {
			assertEquals(View.INVISIBLE, visibility(activity, hat[2]));
		}
	}

	@Test
	public void motionFromAnotherSourceIsLeftToAndroid() {
		PlaystationTypeTwo activity = start();

		// A mouse source fails the joystick check, so dispatch returns false and neither the axis
		// text nor the up arrow changes.
		assertFalse(activity.dispatchGenericMotionEvent(move(InputDevice.SOURCE_MOUSE,
				MotionEvent.AXIS_X, 1, MotionEvent.AXIS_HAT_Y, -1)));
		assertEquals(activity.getString(R.string.default_axis_x_value), text(activity, R.id.ps_axis_x));
		assertEquals(View.INVISIBLE, visibility(activity, R.id.ps_up_foreground));
	}

	@Test
	public void regainedFocusHidesTheSystemBarsAgain() {
		View decor = start().getWindow().getDecorView();

		// Clearing the flags and losing focus leaves them cleared; only regaining focus must put
		// back the full immersive set.
		decor.setSystemUiVisibility(0);
		decor.dispatchWindowFocusChanged(false);
		assertEquals(0, decor.getSystemUiVisibility());
		decor.dispatchWindowFocusChanged(true);
		assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
	}
}
