package com.meldavia.maps;

import android.view.MotionEvent;

/**
 * Two-finger rotation: on every move with both fingers down it reports the angle, in degrees
 * (-180..180), between the line through the fingers at the start of the gesture and the current
 * one. Lifting any finger ends the gesture.
 */
public class RotationGestureDetector {
	private static final int INVALID_POINTER_ID = -1;
	private float fX, fY, sX, sY;
	private int ptrID1 = INVALID_POINTER_ID;
	private int ptrID2 = INVALID_POINTER_ID;
	private float mAngle;
	private OnRotationGestureListener mListener;

	public interface OnRotationGestureListener {
		void OnRotation(RotationGestureDetector rotationDetector);
	}

	public RotationGestureDetector(OnRotationGestureListener listener) {
		mListener = listener;
	}

	/**
	 * The sign is start line minus current line in screen coordinates, so a clockwise turn of the
	 * fingers gives a negative angle and the caller's (start orientation - angle) turns the map with
	 * them.
	 */
	public float getAngle() {
		return mAngle;
	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			ptrID1 = event.getPointerId(event.getActionIndex());
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A third finger, or a second finger with no first, is ignored, so the start line
			// stays between the first two fingers.
			if (ptrID1 == INVALID_POINTER_ID || ptrID2 != INVALID_POINTER_ID)
				break;
			ptrID2 = event.getPointerId(event.getActionIndex());
			fX = event.getX(event.findPointerIndex(ptrID1));
			fY = event.getY(event.findPointerIndex(ptrID1));
			sX = event.getX(event.findPointerIndex(ptrID2));
			sY = event.getY(event.findPointerIndex(ptrID2));
			break;
		case MotionEvent.ACTION_MOVE:
			if (ptrID1 != INVALID_POINTER_ID && ptrID2 != INVALID_POINTER_ID) {
				float nfX = event.getX(event.findPointerIndex(ptrID1));
				float nfY = event.getY(event.findPointerIndex(ptrID1));
				float nsX = event.getX(event.findPointerIndex(ptrID2));
				float nsY = event.getY(event.findPointerIndex(ptrID2));
				// atan2 gives -180..180 each, so the difference lies in -360..360 and % keeps it
				// there; one step of 360 below brings it into -180..180. Start 170, now -170: 340
				// becomes -20.
				float angle = (float) Math.toDegrees(Math.atan2(fY - sY, fX - sX) - Math.atan2(nfY - nsY, nfX - nsX)) % 360;
				if (angle < -180f) angle += 360f;
				if (angle > 180f) angle -= 360f;
				mAngle = angle;
				mListener.OnRotation(this);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			// Both ids are cleared on any lift, so a new second finger is ignored until a fresh
			// ACTION_DOWN starts another gesture.
			ptrID1 = INVALID_POINTER_ID;
			ptrID2 = INVALID_POINTER_ID;
			break;
		}
		return true;
	}
}
