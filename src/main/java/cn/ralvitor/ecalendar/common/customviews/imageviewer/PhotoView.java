/*
 * Zooms a picture with two matrices: baseMatrix fits the drawable centred in the view and is
 * rebuilt whenever the drawable or the view size changes, while zoomMatrix holds the user's pinch,
 * double-tap and drag on top of it. applyMatrix multiplies base then zoom into drawMatrix and
 * hands that to the ImageView, so every change to either matrix has to end with applyMatrix to
 * show up. Each touch event goes to both detectors, and the parent is told to keep the drag while
 * the picture is zoomed or pinched.
 */
package cn.ralvitor.ecalendar.common.customviews.imageviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import cn.ralvitor.eloader.image.ETNetImageView;

/**
 * A zoomable image loaded from a URL or a file: pinch to zoom between 1x and 3x, drag to pan a
 * zoomed picture, double-tap to zoom in or back out, single tap reported to the tap listener.
 * At 1x the picture is fitted and centred.
 */
public class PhotoView extends ETNetImageView {
	private static final float MAX_SCALE = 3f;
	private static final float DOUBLE_TAP_SCALE = 2f;

	private final Matrix baseMatrix = new Matrix();
	private final Matrix zoomMatrix = new Matrix();
	private final Matrix drawMatrix = new Matrix();
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;
	private PhotoTapHelper.OnViewTapListener tapListener;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// setImageMatrix only takes effect with the MATRIX scale type.
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (tapListener != null) {
					tapListener.onViewTap(PhotoView.this, e.getX(), e.getY());
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(final MotionEvent e) {
				// Any scale above 1.01 counts as zoomed, which absorbs float drift around 1x;
				// target is an absolute scale, turned into a factor only when the runnable runs,
				// e.g. at 2.5x the factor is 1/2.5 = 0.4.
				final float target = getScale() > 1.01f ? 1f : DOUBLE_TAP_SCALE;
				AnimationCompat.postOnNextFrame(PhotoView.this, new Runnable() {
					@Override
					public void run() {
						zoomBy(target / getScale(), e.getX(), e.getY());
					}
				});
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (getScale() > 1.01f) {
					// The scroll distances are the old position minus the new one, so they are
					// negated to move the picture with the finger.
					zoomMatrix.postTranslate(-dx, -dy);
					applyMatrix();
				}
				return true;
			}
		});
	}

	public void setOnPhotoTapListener(PhotoTapHelper.OnViewTapListener listener) {
		tapListener = listener;
	}

	public void setImageUrl(String url, int defId, ImageLoadListener listener) {
		setImageUrl(url, defId, listener, false);
	}

	/** The picture shown, or null before it has loaded. */
	public Bitmap getImageBitmap() {
		Drawable d = getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// A new picture starts unzoomed.
		zoomMatrix.reset();
		updateBaseMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateBaseMatrix();
	}

	private void updateBaseMatrix() {
		Drawable d = getDrawable();
		baseMatrix.reset();
		// Before layout, or for a drawable with no intrinsic size, the base stays identity.
		if (d != null && getWidth() > 0 && getHeight() > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
					new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		}
		applyMatrix();
	}

	private float getScale() {
		float[] v = new float[9];
		zoomMatrix.getValues(v);
		// zoomMatrix only gets uniform scales and translations, so the X scale equals the Y scale.
		return v[Matrix.MSCALE_X];
	}

	private void zoomBy(float factor, float fx, float fy) {
		float scale = getScale();
		// At 2.5x a factor of 1.5 would give 3.75, so it clamps to 3 and scales by 1.2 around the
		// focus.
		float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
		zoomMatrix.postScale(target / scale, target / scale, fx, fy);
		// Back at 1x the whole matrix is reset, dropping any leftover pan so the picture is
		// centred again.
		if (target <= 1f) {
			zoomMatrix.reset();
		}
		applyMatrix();
	}

	private void applyMatrix() {
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(zoomMatrix);
		setImageMatrix(drawMatrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// A zoomed picture keeps the drag; at 1x the pager may take it.
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(getScale() > 1.01f || event.getPointerCount() > 1);
		}
		// Returning true keeps the rest of each gesture coming to this view.
		return true;
	}
}
