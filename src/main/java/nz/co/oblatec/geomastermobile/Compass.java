/*
 * Custom view that draws a direction bitmap rotated by a set angle and shifted right by the view's
 * left padding; both setters ask for a redraw through postInvalidate, which works from any thread.
 */
package nz.co.oblatec.geomastermobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class Compass extends View {

	float mAngle=0;

	Paint mPaint=new Paint();
	Matrix mMatrix=new Matrix();
	Bitmap mBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.view_direction2);

	public Compass(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	public void setRotationAngle(double angle){
		mAngle=(float)angle;
		postInvalidate();
	}
	
	public void leftPadding(int value){
		setPadding(value,0,0,0);
		postInvalidate();
	}

	protected void onDraw(Canvas canvas) {

		mMatrix.reset();
		// The matrix is rebuilt on each draw: reset, rotate by mAngle degrees about a pivot taken
		// from half the bitmap's height and width, then translate.
		mMatrix.postRotate(mAngle, (mBitmap.getHeight()/2), (mBitmap.getWidth()/2));
		// The left padding (see leftPadding) shifts the arrow right.
		mMatrix.postTranslate(getPaddingLeft(), 0);
		canvas.drawBitmap(mBitmap,mMatrix,mPaint);
		super.onDraw(canvas);
	}

}
