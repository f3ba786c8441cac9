/*
 * onDraw rebuilds one reused Path from the current size on every draw. It wraps the normal
 * ImageView drawing in a saved and restored clip, so scale type and drawable handling stay with
 * the parent class.
 */
package cn.galdarix.main.utils;

// ImageView that shows its image clipped to the largest centred circle.

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircularImage extends ImageView {

	/**
	 * Reused on every draw so that onDraw does not allocate.
	 */
	private final Path clip = new Path();

	public CircularImage(Context context) {
		super(context);
	}

	public CircularImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircularImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		clip.reset();
		// The radius is half the shorter side. A 200×120 view gets a circle of radius 60 centred
		// at (100, 60), and the 40-pixel bands at left and right stay empty.
		clip.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
		// Restoring to this saved count undoes only this clip, so drawing by the framework
		// afterwards is not clipped.
		int save = canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}
}
