/*
 * Draws a SeekBar with bitmap dots at chosen positions on the track, taken from an integer-array
 * resource in the XML attributes or set later with setDots. Each constructor runs init, which
 * reads the attributes and sets both placeholder bitmaps through setDotsDrawable before decoding
 * any custom fill bitmap. On each draw, dots at or below the current progress get the fill bitmap
 * and the rest get the holo bitmap, and the stock SeekBar is drawn last, on top of them.
 */
package uk.co.gardaza.btlescan.CustomizeView;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

import uk.co.gardaza.btlescan.R;

public class SeekBarWithDots extends SeekBar {

    /*****Private Members*****/

    private float[] mDotsPositions = null;
    /**
     * Drawn for dots the progress has reached; a placeholder unless attribute 1 names a drawable.
     */
    private Bitmap mDotBitmapFill = null;
    /**
     * Drawn for dots beyond the progress; in the shown code it is set only from the holo
     * placeholder.
     */
    private Bitmap mDotBitmapHolo = null;

    /*****Public View Methods*****/

    public SeekBarWithDots(Context context) {
        super(context);
        init(null);
    }

    public SeekBarWithDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public SeekBarWithDots(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /*****Private Initialization Methods*****/

    private void init(AttributeSet attrs) {
        // Attributes are read by index: 0 is the dots integer array and 1 is the fill drawable. A
        // getResourceId result of 0 means the attribute is absent, which leaves mDotsPositions
        // null so onDraw draws no dots.
        TypedArray attrsArray = getContext().obtainStyledAttributes(attrs, R.styleable.DottedSeekBar, 0, 0);

        int dotsArrayResource = attrsArray.getResourceId(0, 0);

        if (dotsArrayResource != 0) {

            int[] dotArrayValues = getResources().getIntArray(dotsArrayResource);
            mDotsPositions = new float[dotArrayValues.length];

            for (int i = 0; i < dotArrayValues.length; i++) {
                mDotsPositions[i] = dotArrayValues[i];
            }
        }

        // The placeholders come first, so a fill dot decoded from attribute 1 replaces its own.
        setDotsDrawable();

        int dotDrawableId = attrsArray.getResourceId(1, 0);

        if (dotDrawableId != 0) {
            mDotBitmapFill = BitmapFactory.decodeResource(getResources(), dotDrawableId);
        }
        attrsArray.recycle();
    }

    /*****Public methods*****/

    public void setDots(float[] dots) {
        mDotsPositions = dots;
        invalidate();
    }

    /**
     * Resets both bitmaps to the placeholders, so calling it after construction drops a fill
     * bitmap decoded from attribute 1.
     */
    public void setDotsDrawable() {
        setFillPlaceHolder();
        setHoloPlaceHolder();
        invalidate();
    }

    private void setHoloPlaceHolder() {
        Resources resources = getResources();
        Drawable dotsResourceHolo = resources.getDrawable(R.drawable.progress_place_holder_holo);
        // The drawable is rendered at its intrinsic size into a bitmap, because onDraw places dots
        // with drawBitmap rather than drawing the Drawable itself.
        Bitmap bitmap = Bitmap.createBitmap(dotsResourceHolo.getIntrinsicWidth(), dotsResourceHolo.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        dotsResourceHolo.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        dotsResourceHolo.draw(canvas);
        mDotBitmapHolo = bitmap;
    }

    private void setFillPlaceHolder() {
        Resources resources = getResources();
        Drawable dotsResourceFill = resources.getDrawable(R.drawable.progress_place_holder_fill);
        Bitmap bitmap = Bitmap.createBitmap(dotsResourceFill.getIntrinsicWidth(), dotsResourceFill.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        dotsResourceFill.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        dotsResourceFill.draw(canvas);
        mDotBitmapFill = bitmap;
    }

    /*****Overriden View Methods*****/

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();

        // Pixels per progress unit, by integer division, so getMax() must be above zero: a width
        // of 500 and a max of 10 give 50. A width smaller than the max gives 0, which puts every
        // dot at x 0.
        int dotStep = canvasWidth / getMax();

        if ((mDotsPositions != null) && (mDotsPositions.length != 0) && (mDotBitmapFill != null)) {
            for (Float i : mDotsPositions) {

                // This amounts to (progress + 1) * step > i * step. With step 50 and progress 3, a
                // dot at 3 gets fill (200 > 150) and a dot at 4 gets holo (200 > 200 is false).
                if (getProgress() * dotStep + dotStep > dotStep * i) {
                    // The dot's left edge sits at its position times the step, and its top sits
                    // one sixth of the way down the view.
                    canvas.drawBitmap(mDotBitmapFill, i * dotStep, canvasHeight / 6, null);

                }
                else {
                    canvas.drawBitmap(mDotBitmapHolo, i * dotStep, canvasHeight / 6, null);

                }
            }
        }

        // The parent draws after the dots, so the track and thumb cover them.
        super.onDraw(canvas);
    }
}
