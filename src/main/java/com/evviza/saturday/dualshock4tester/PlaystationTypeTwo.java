/*
 * Shows the live state of a connected gamepad on a controller picture: pressed buttons, stick
 * positions, trigger depth and axis readouts. onCreate binds the views, hides the system bars and
 * writes the name of a detected controller into the status text. Each key event first passes
 * through dispatchKeyEvent, which records its code, then reaches onKeyDown or onKeyUp, which
 * highlight or restore the matching button image. onKeyDown's startTracking call lets
 * onKeyLongPress set the shared longPress flag, and onKeyUp clears it. Joystick motion events move
 * the stick images, refresh the axis text, fill the trigger bars through a worker thread that
 * posts to the main-thread handler, and read D-pad hat input through Dpad.
 */
package com.evviza.saturday.dualshock4tester;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Displays supported inputs for PlayStation-type controllers with two analog triggers.
 */
public class PlaystationTypeTwo extends AppCompatActivity {

	/**
	 * Text values
	 */
	private TextView tvConnectionStatus, tvKeyPressed, tvAxisX, tvAxisY, tvAxisZ, tvAxisRZ;
	/**
	 * Images
	 */
	private ImageView ivButtonA, ivButtonB, ivButtonX, ivButtonY, ivButtonL1, ivButtonL2, ivButtonR1,
			ivButtonR2, ivButtonMode, ivButtonStart, ivButtonSelect, ivButtonThumbL, ivButtonThumbR,
			ivLeftAnalogue, ivRightAnalogue, ivDpadUp, ivDpadDown, ivDpadLeft, ivDpadRight;
	/**
	 * Progress Bar
	 */
	private ProgressBar pbLeftTrigger, pbRightTrigger;
	/**
	 * Kept for the whole activity and queried on every joystick move event, so any state it holds
	 * lasts across events.
	 */
	private final Dpad mDpad = new Dpad();
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity,
	 * which is the main thread, so runnables posted to it may change views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Set by onKeyLongPress and reset to false by every handled key-up, so it stays true only
	 * while a tracked key is held past the long-press timeout.
	 */
	private boolean longPress = false;


	/**
	 * Every view lookup has to follow setContentView, because findViewById searches the layout
	 * that call inflates.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playstation_mode);

		// Applied here for the first launch; onWindowFocusChanged applies it again whenever the
		// window regains focus.
		hideSystemUI(); //Hide the android nav/status bar.
		//Set up layout
		tvConnectionStatus = findViewById(R.id.ps_connection_status);
		tvKeyPressed = findViewById(R.id.ps_key_details);
		tvAxisX = findViewById(R.id.ps_axis_x);
		tvAxisY = findViewById(R.id.ps_axis_y);
		tvAxisZ = findViewById(R.id.ps_axis_z);
		tvAxisRZ = findViewById(R.id.ps_axis_rz);
		ivButtonA = findViewById(R.id.ps_cross_foreground);
		ivButtonB = findViewById(R.id.ps_circle_foreground);
		ivButtonX = findViewById(R.id.ps_square_foreground);
		ivButtonY = findViewById(R.id.ps_triangle_foreground);
		ivButtonL1 = findViewById(R.id.ps_l1_background);
		ivButtonL2 = findViewById(R.id.ps_l2_background);
		ivButtonR1 = findViewById(R.id.ps_r1_background);
		ivButtonR2 = findViewById(R.id.ps_r2_background);
		ivButtonMode = findViewById(R.id.ps_ps_background);
		ivButtonStart = findViewById(R.id.ps_option_background);
		ivButtonSelect = findViewById(R.id.ps_share_background);
		ivButtonThumbL = findViewById(R.id.ps_l3_background);
		ivButtonThumbR = findViewById(R.id.ps_r3_background);
		ivLeftAnalogue = findViewById(R.id.ps_l_background);
		ivRightAnalogue = findViewById(R.id.ps_r_background);
		ivDpadUp = findViewById(R.id.ps_up_foreground);
		ivDpadDown = findViewById(R.id.ps_down_foreground);
		ivDpadLeft = findViewById(R.id.ps_left_foreground);
		ivDpadRight = findViewById(R.id.ps_right_foreground);
		pbLeftTrigger = findViewById(R.id.ps_left_trigger);
		pbRightTrigger = findViewById(R.id.ps_right_trigger);
		// These three views are only set up once here, so they stay local instead of becoming
		// fields.
		TextView tvTitle = findViewById(R.id.ps_title);
		TextView tvWarning = findViewById(R.id.ps_warning);
		ImageView ivTouchBar = findViewById(R.id.ps_touch_bar_background);

		// Set the title and the warning
		tvTitle.setText(R.string.playstation_type_two_title);
		tvWarning.setText(R.string.touch_bar_warning);
		// This variant has no touch bar, so its image is hidden while still holding its place in
		// the layout.
		ivTouchBar.setVisibility(View.INVISIBLE); // Make the touch bar invisible.

		/*
		 * Get the connected game controller devices ids.
		 */
		getGameControllerIds();
	}

	/**
	 * Simple helper to get the controller ids.
	 * Grabs device id from InputDevice class.
	 */
	public void getGameControllerIds() {
		// The list is local and only stops the same id from being handled twice in one scan; the
		// status text is what remains afterwards.
		List<Integer> gameControllerDeviceIds = new ArrayList<>();
		// Takes a snapshot of the input devices present right now, so the scan runs once, from
		// onCreate, and a controller connected later is not shown.
		int[] deviceIds = InputDevice.getDeviceIds();
		for (int deviceId : deviceIds) {
			InputDevice dev = InputDevice.getDevice(deviceId);
			int sources = dev.getSources();
			String deviceName = dev.getName();
			// Verify that the device has SOURCE_GAMEPAD | SOURCE_JOYSTICK
			if (((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)
					|| ((sources & InputDevice.SOURCE_JOYSTICK)
					== InputDevice.SOURCE_JOYSTICK)) {
				// Matching either source bit is enough, so a device that reports only joystick or
				// only gamepad still counts.
				if (!gameControllerDeviceIds.contains(deviceId)) {
					gameControllerDeviceIds.add(deviceId);
					// Each match overwrites the text, so with two controllers the screen names the
					// last one in device-id order. If none match, the layout's own text stays.
					tvConnectionStatus.setText(getString(R.string.connected_devices, deviceName));
				}
			}
		}
	}

	/**
	 * Android calls this only for a key whose down event called startTracking and was held past
	 * the long-press timeout. It returns true for each listed key so the framework treats the long
	 * press as consumed.
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// BUTTON_C and BUTTON_Z appear here, but onKeyDown never tracks them, so those two
		// branches are reached only if other code tracks those keys.
		if (keyCode == KeyEvent.KEYCODE_BUTTON_A) {
			longPress = true;
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BUTTON_B) {
			longPress = true;
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BUTTON_C) {
			longPress = true;
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BUTTON_X) {
			longPress = true;
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BUTTON_Y) {
			longPress = true;
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BUTTON_Z) {
			longPress = true;
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BUTTON_L1) {
			longPress = true;
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BUTTON_L2) {
			longPress = true;
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BUTTON_R1) {
			longPress = true;
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BUTTON_R2) {
			longPress = true;
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BUTTON_MODE) {
			longPress = true;
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BUTTON_START) {
			longPress = true;
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BUTTON_SELECT) {
			longPress = true;
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BUTTON_THUMBL) {
			longPress = true;
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BUTTON_THUMBR) {
			longPress = true;
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			longPress = true;
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			longPress = true;
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			longPress = true;
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			longPress = true;
			return true;
		}

		// Keys outside the list go to the default handling.
		return super.onKeyLongPress(keyCode, event);
	}

	/**
	 * When a key is down, highlights the matching button.
	 *
	 * @param keyCode int returned from the event. Can compare the code to constants in KeyEvent for
	 *                matching.
	 * @param event   the KeyEvent itself, which provides more detail about the event.
	 * @return a boolean result of the operation.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Each branch follows the same pattern: start tracking so a long press can be reported,
		// highlight the button, and return true so the framework does not act on the key.
		if (keyCode == KeyEvent.KEYCODE_BUTTON_A) {
			// Without this call, onKeyLongPress would never fire for this key and longPress would
			// stay false.
			event.startTracking();
			// The highlight is shown whether or not a long press was recorded; the else branch
			// only makes sure the flag stays false.
			if (longPress) {
				ivButtonA.setVisibility(View.VISIBLE);
			} else {
				ivButtonA.setVisibility(View.VISIBLE);
				longPress = false;
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BUTTON_B) {
			event.startTracking();
			if (longPress) {
				ivButtonB.setVisibility(View.VISIBLE);
			} else {
				ivButtonB.setVisibility(View.VISIBLE);
				longPress = false;
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BUTTON_X) {
			event.startTracking();
			if (longPress) {
				ivButtonX.setVisibility(View.VISIBLE);
			} else {
				ivButtonX.setVisibility(View.VISIBLE);
				longPress = false;
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BUTTON_Y) {
			event.startTracking();
			if (longPress) {
				ivButtonY.setVisibility(View.VISIBLE);
			} else {
				ivButtonY.setVisibility(View.VISIBLE);
				longPress = false;
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BUTTON_L1) {
			// Shoulder, system and stick-click buttons swap their drawable to a foreground image,
			// while face buttons and D-pad arrows toggle the visibility of an overlay.
			event.startTracking();
			if (longPress) {
				ivButtonL1.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ps_l1_foreground));
			} else {
				ivButtonL1.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ps_l1_foreground));
				longPress = false;
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BUTTON_L2) {
			event.startTracking();
			if (longPress) {
				ivButtonL2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ps_l2_foreground));
			} else {
				ivButtonL2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ps_l2_foreground));
				longPress = false;
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BUTTON_R1) {
			event.startTracking();
			if (longPress) {
				ivButtonR1.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ps_r1_foreground));
			} else {
				ivButtonR1.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ps_r1_foreground));
				longPress = false;
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BUTTON_R2) {
			event.startTracking();
			if (longPress) {
				ivButtonR2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ps_r2_foreground));
			} else {
				ivButtonR2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ps_r2_foreground));
				longPress = false;
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BUTTON_MODE) {
			event.startTracking();
			if (longPress) {
				ivButtonMode.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ps_ps_foreground));
			} else {
				ivButtonMode.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ps_ps_foreground));
				longPress = false;
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BUTTON_START) {
			event.startTracking();
			if (longPress) {
				ivButtonStart.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ps_option_foreground));
			} else {
				ivButtonStart.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ps_option_foreground));
				longPress = false;
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BUTTON_SELECT) {
			event.startTracking();
			if (longPress) {
				ivButtonSelect.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ps_share_foreground));
			} else {
				ivButtonSelect.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ps_share_foreground));
				longPress = false;
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BUTTON_THUMBL) {
			event.startTracking();
			if (longPress) {
				ivButtonThumbL.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ps_l3_foreground));
			} else {
				ivButtonThumbL.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ps_l3_foreground));
				longPress = false;
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BUTTON_THUMBR) {
			event.startTracking();
			if (longPress) {
				ivButtonThumbR.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ps_r3_foreground));
			} else {
				ivButtonThumbR.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ps_r3_foreground));
				longPress = false;
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			event.startTracking();
			if (longPress) {
				ivDpadUp.setVisibility(View.VISIBLE);
			} else {
				ivDpadUp.setVisibility(View.VISIBLE);
				longPress = false;
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			event.startTracking();
			if (longPress) {
				ivDpadDown.setVisibility(View.VISIBLE);
			} else {
				ivDpadDown.setVisibility(View.VISIBLE);
				longPress = false;
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			event.startTracking();
			if (longPress) {
				ivDpadLeft.setVisibility(View.VISIBLE);
			} else {
				ivDpadLeft.setVisibility(View.VISIBLE);
				longPress = false;
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			event.startTracking();
			if (longPress) {
				ivDpadRight.setVisibility(View.VISIBLE);
			} else {
				ivDpadRight.setVisibility(View.VISIBLE);
				longPress = false;
			}
			return true;
		}
		// Unlisted keys, including BUTTON_C and BUTTON_Z, take the default path and are left
		// untracked.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * When a key is up, removes the highlight from the matching button.
	 *
	 * @param keyCode int returned from the event. Can compare the code to constants in KeyEvent for
	 *                matching.
	 * @param event   the KeyEvent itself, which provides more detail about the event.
	 * @return a boolean result of the operation.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Each branch reverses what onKeyDown did for the same key: it hides the overlay again or
		// swaps back to the background drawable, then clears longPress.
		if (keyCode == KeyEvent.KEYCODE_BUTTON_A) {
			ivButtonA.setVisibility(View.INVISIBLE);
			event.startTracking();
			// Clearing the flag here keeps a held-key state from carrying over to the next press
			// of any button.
			longPress = false;
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BUTTON_B) {
			ivButtonB.setVisibility(View.INVISIBLE);
			event.startTracking();
			longPress = false;
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BUTTON_X) {
			ivButtonX.setVisibility(View.INVISIBLE);
			event.startTracking();
			longPress = false;
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BUTTON_Y) {
			ivButtonY.setVisibility(View.INVISIBLE);
			event.startTracking();
			longPress = false;
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BUTTON_L1) {
			ivButtonL1.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ps_l1_background));
			event.startTracking();
			longPress = false;
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BUTTON_L2) {
			ivButtonL2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ps_l2_background));
			event.startTracking();
			longPress = false;
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BUTTON_R1) {
			ivButtonR1.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ps_r1_background));
			event.startTracking();
			longPress = false;
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BUTTON_R2) {
			ivButtonR2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ps_r2_background));
			event.startTracking();
			longPress = false;
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BUTTON_MODE) {
			ivButtonMode.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ps_ps_background));
			event.startTracking();
			longPress = false;
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BUTTON_START) {
			ivButtonStart.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ps_option_background));
			event.startTracking();
			longPress = false;
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BUTTON_SELECT) {
			ivButtonSelect.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ps_share_background));
			event.startTracking();
			longPress = false;
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BUTTON_THUMBL) {
			ivButtonThumbL.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ps_l3_background));
			event.startTracking();
			longPress = false;
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BUTTON_THUMBR) {
			ivButtonThumbR.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ps_r3_background));
			event.startTracking();
			longPress = false;
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			ivDpadUp.setVisibility(View.INVISIBLE);
			event.startTracking();
			longPress = false;
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			ivDpadDown.setVisibility(View.INVISIBLE);
			event.startTracking();
			longPress = false;
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			ivDpadLeft.setVisibility(View.INVISIBLE);
			event.startTracking();
			longPress = false;
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			ivDpadRight.setVisibility(View.INVISIBLE);
			event.startTracking();
			longPress = false;
			return true;
		}
		// Other keys, for example BACK, keep their default behaviour, so the activity can still be
		// left.
		return super.onKeyUp(keyCode, event);
	}

	//TODO: Make analogue movement smoother.

	/**
	 * Handles motion events from analogue sticks
	 *
	 * @param motionEvent A <code>MotionEvent</code> as defined
	 *                    in the <code>MotionEvent</code> API. Provides more detail about the event.
	 * @return a boolean result of the operation.
	 */
	@Override
	public boolean onGenericMotionEvent(MotionEvent motionEvent) {
		// Only joystick-class motion is handled here; touch or mouse motion goes to the default
		// handler.
		if ((motionEvent.getSource() & InputDevice.SOURCE_JOYSTICK)
				== InputDevice.SOURCE_JOYSTICK) {
			// Sticks, triggers and the hat D-pad all arrive as ACTION_MOVE with every axis value
			// set, so one pass reads them all.
			if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
				// Grab the analogue stick resting positions
				float lXRestingPos = ivLeftAnalogue.getLeft();
				// getLeft and getTop give the layout position, and setX and setY only change
				// translation, so these stay the fixed rest point no matter how far the image was
				// moved before.
				float lYRestingPos = ivLeftAnalogue.getTop();
				float rXRestingPos = ivRightAnalogue.getLeft();
				float rYRestingPos = ivRightAnalogue.getTop();

				// Define the values each axis should be checking
				float axisX = motionEvent.getAxisValue(MotionEvent.AXIS_X);     // -1 is full left, 1 is full right
				float axisY = motionEvent.getAxisValue(MotionEvent.AXIS_Y);     // -1 is up, 1 is down
				float axisZ = motionEvent.getAxisValue(MotionEvent.AXIS_Z);     // -1 is full left, 1 is full right
				float axisRZ = motionEvent.getAxisValue(MotionEvent.AXIS_RZ);   // -1 is up, 1 is down
				float axisLeftTrigger = motionEvent.getAxisValue(MotionEvent.AXIS_LTRIGGER); // 0 = released, 1 = fully depressed
				float axisRightTrigger = motionEvent.getAxisValue(MotionEvent.AXIS_RTRIGGER); // 0 = released, 1 = fully depressed

				// Update text views
				tvAxisX.setText(getString(R.string.analog_axis_x, String.format(Locale.getDefault(), "%.2f", axisX)));
				// Each value is rounded to two decimals in the device locale, e.g. -0.456 shows as
				// -0.46, or -0,46 where the locale uses a decimal comma.
				tvAxisY.setText(getString(R.string.analog_axis_y, String.format(Locale.getDefault(), "%.2f", axisY)));
				tvAxisZ.setText(getString(R.string.analog_axis_z, String.format(Locale.getDefault(), "%.2f", axisZ)));
				tvAxisRZ.setText(getString(R.string.analog_axis_rz, String.format(Locale.getDefault(), "%.2f", axisRZ)));

				// Set imageview based on the resting position
				ivLeftAnalogue.setX(lXRestingPos + (axisX * 50));
				// The offset is the axis value times 50 pixels: axisX 0.5 puts the left stick 25
				// px right of rest, and -1 puts it 50 px left.
				ivLeftAnalogue.setY(lYRestingPos + (axisY * 50));
				ivRightAnalogue.setX(rXRestingPos + (axisZ * 50));
				ivRightAnalogue.setY(rYRestingPos + (axisRZ * 50));

				/* Triggers
				 * value 0 is released, value 1 is fully depressed.
				 * Scale to 0..100 and show it on the progress bars.
				 */
				final float finalAxisLTrigger = axisLeftTrigger * 100;
				// Scaling gives the 0..100 progress range: a trigger value of 0.734 becomes 73.4,
				// and the int cast in the posted runnable turns it into 73.
				final float finalAxisRTrigger = axisRightTrigger * 100;

				// The bar update runs as a runnable started on a new thread; it cannot touch the
				// views directly and so posts the actual setProgress calls to the main-thread
				// handler.
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						// The captured values are final copies of this event's trigger readings,
						// so each posted update shows the state of the event that created it.
						handler.post(new Runnable() {
							@Override
							public void run() {
								pbLeftTrigger.setProgress((int) finalAxisLTrigger);
								pbRightTrigger.setProgress((int) finalAxisRTrigger);
							}
						});
						// The sleep comes after the post, so it only keeps the worker thread alive
						// for 100 ms and does not hold back the bar update.
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				};

				// A new thread starts for every move event, so rapid stick motion starts many
				// short-lived threads.
				new Thread(runnable).start();

				// If the trigger is released, reset the progress bar.
				if (motionEvent.getAxisValue(MotionEvent.AXIS_LTRIGGER) == 0) {
					// These exact-value checks set the bars at once on the main thread. The posted
					// update computes the same 0 or 100 for these values, so whichever runs last
					// shows the same result.
					pbLeftTrigger.setProgress(0);
				}
				if (motionEvent.getAxisValue(MotionEvent.AXIS_RTRIGGER) == 0) {
					pbRightTrigger.setProgress(0);
				}

				// If the trigger is fully depressed, fill the bar.
				if (motionEvent.getAxisValue(MotionEvent.AXIS_LTRIGGER) == 1) {
					// Only an exact 1.0 reading takes this path; a reading like 0.999 is left to
					// the posted update, which shows 99.
					pbLeftTrigger.setProgress(100);
				}
				if (motionEvent.getAxisValue(MotionEvent.AXIS_RTRIGGER) == 1) {
					pbRightTrigger.setProgress(100);
				}

				// If analogue stick is released, reset the resting  position
				if (motionEvent.getAxisValue(MotionEvent.AXIS_X) == 0
						&& motionEvent.getAxisValue(MotionEvent.AXIS_Y) == 0) {
					// Only a reading of exactly 0 on both axes counts as centred: the stick snaps
					// back to its rest point and the text shows its default value instead of 0.00.
					ivLeftAnalogue.setX(lXRestingPos);
					ivLeftAnalogue.setY(lYRestingPos);
					tvAxisX.setText(getString(R.string.default_axis_x_value));
					tvAxisY.setText(getString(R.string.default_axis_y_value));
				}
				if (motionEvent.getAxisValue(MotionEvent.AXIS_Z) == 0
						&& motionEvent.getAxisValue(MotionEvent.AXIS_RZ) == 0) {
					// The right stick reads AXIS_Z and AXIS_RZ, so its reset depends on those two
					// axes and not on the trigger axes.
					ivRightAnalogue.setX(rXRestingPos);
					ivRightAnalogue.setY(rYRestingPos);
					tvAxisZ.setText(getString(R.string.default_axis_z_value));
					tvAxisRZ.setText(getString(R.string.default_axis_rz_value));
				}

				// The hat D-pad is checked last, after the sticks and triggers have already been
				// updated from the same event.
				if (Dpad.isDpadDevice(motionEvent)) {
					// Direction codes as returned by Dpad.getDirectionPressed
					int press = mDpad.getDirectionPressed(motionEvent);
					// Code 0 shows up, 1 and 4 both show left, 2 shows right, 3 shows down and 5
					// hides all four arrows; any other value changes nothing. An arrow shown here
					// stays visible until a code 5 event or a key-up for that direction.
					switch (press) {
						case 0:
							ivDpadUp.setVisibility(View.VISIBLE);
							return true;
						case 1:
							ivDpadLeft.setVisibility(View.VISIBLE);
							return true;
						case 2:
							ivDpadRight.setVisibility(View.VISIBLE);
							return true;
						case 3:
							ivDpadDown.setVisibility(View.VISIBLE);
							return true;
						case 4:
							ivDpadLeft.setVisibility(View.VISIBLE);
							return true;
						case 5:
							ivDpadRight.setVisibility(View.INVISIBLE);
							ivDpadLeft.setVisibility(View.INVISIBLE);
							ivDpadUp.setVisibility(View.INVISIBLE);
							ivDpadDown.setVisibility(View.INVISIBLE);
							return true;
					}
				}
				// Joystick move events are always consumed here, whether or not a D-pad direction
				// was matched.
				return true;
			}
		}
		// Non-joystick events and joystick actions other than ACTION_MOVE keep the default
		// handling.
		return super.onGenericMotionEvent(motionEvent);
	}

	/**
	 * Dispatch the key event, log its key code and show it on the screen.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Runs before onKeyDown and onKeyUp get the event, so every key event is logged and
		// displayed, including keys those handlers ignore, both down and up.
		Log.i("key pressed", String.valueOf(event.getKeyCode()));
		// Shows the raw numeric key code.
		tvKeyPressed.setText(getString(R.string.last_key_pressed, event.getKeyCode()));
		// Passing the event on is what lets it reach onKeyDown, onKeyUp and onKeyLongPress;
		// returning early here would stop all button highlighting.
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Handles focus changes so that the application reenters fullscreen
	 * immersive.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Losing focus, for example to a dialog or the notification shade, can bring the system
		// bars back, so they are hidden again each time focus returns.
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			hideSystemUI();
		}
	}

	/**
	 * Sets hidden system UI in fullscreen immersive mode.
	 */
	private void hideSystemUI() {
		// Sticky immersive mode lets a swipe show the bars for a moment and then hide them again.
		// The LAYOUT flags keep the content drawn full-screen so the views do not shift when the
		// bars appear.
		int options = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN;
		// The flags are set on the decor view so they apply to the whole window.
		getWindow().getDecorView().setSystemUiVisibility(options);
	}
}
