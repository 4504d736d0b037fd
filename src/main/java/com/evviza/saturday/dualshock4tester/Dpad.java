package com.evviza.saturday.dualshock4tester;

import android.view.InputDevice;
import android.view.MotionEvent;

/**
 * Reads the d-pad of a PlayStation-type controller, which reports it on the hat axes of its
 * joystick motion events (-1, 0 or 1 each).
 */
public class Dpad {

	/**
	 * Turns the hat axes into the direction code that PlaystationTypeTwo reads.
	 *
	 * @param motionEvent a joystick <code>MotionEvent</code>.
	 * @return 0 up, 1 left, 2 right, 3 down, or 5 when no arrow is pressed.
	 */
	public int getDirectionPressed(MotionEvent motionEvent) {
		float hatX = motionEvent.getAxisValue(MotionEvent.AXIS_HAT_X);
		float hatY = motionEvent.getAxisValue(MotionEvent.AXIS_HAT_Y);
		if (hatX < 0) {
			return 1;
		} else if (hatX > 0) {
			return 2;
		} else if (hatY < 0) {
			return 0;
		} else if (hatY > 0) {
			return 3;
		}
		return 5;
	}

	/**
	 * Whether the event comes from the joystick source, which carries the hat axes.
	 */
	public static boolean isDpadDevice(MotionEvent motionEvent) {
		return (motionEvent.getSource() & InputDevice.SOURCE_JOYSTICK)
				== InputDevice.SOURCE_JOYSTICK;
	}
}
