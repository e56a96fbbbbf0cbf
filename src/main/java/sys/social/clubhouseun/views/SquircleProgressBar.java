/*
 * Draws a rounded-square outline as a stroked progress ring whose length follows a fraction.
 * onSizeChanged fits the outline to the view, rotates it and keeps a PathMeasure of it.
 * setProgress copies the leading part of that perimeter into progressPath, which onDraw strokes
 * with a round-capped paint. setProgress needs pathMeasure, so it works only after the view has
 * been sized.
 */
package sys.social.clubhouseun.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import sys.social.clubhouseun.R;

public class SquircleProgressBar extends View {

    Path progressPath = new Path();
    Paint paint = new Paint();
    PathMeasure pathMeasure;
    float progress = 0.11f;
    public SquircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        paint.setColor(ContextCompat.getColor(getContext(),R.color.true_green));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public float getStrokeWidth() {
        return paint.getStrokeWidth();
    }
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(progressPath, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Path squirclePath;

        squirclePath = new Path();
        squirclePath.moveTo(0, 100);
        squirclePath.cubicTo(0, 33, 33, 0, 100, 0);
        squirclePath.cubicTo(167, 0, 200, 33, 200, 100);
        squirclePath.cubicTo(200, 167, 167, 200, 100, 200);
        squirclePath.cubicTo(33, 200, 0, 167, 0, 100);
        squirclePath.close();

        Matrix matrix = new Matrix();
        RectF innerRectangle = new RectF(0, 0, 200, 200);
        RectF outerRectangle = new RectF(0, 0, w, h);
        // The stroke straddles the path, so insetting by half its width keeps it inside the view;
        // CENTER scaling keeps the shape's aspect ratio.
        outerRectangle.inset(paint.getStrokeWidth()/2, paint.getStrokeWidth()/2);
        matrix.setRectToRect(innerRectangle, outerRectangle, Matrix.ScaleToFit.CENTER);
        // A 90-degree clockwise turn moves the path start from the left middle to the top middle,
        // so progress grows clockwise from the top.
        matrix.postRotate(90, outerRectangle.centerX(), outerRectangle.centerY());
        Path scaledPath = new Path();
        squirclePath.transform(matrix, scaledPath);

        pathMeasure = new PathMeasure(scaledPath, true);
        float segment = 0.8f;
        pathMeasure.getSegment(0,  pathMeasure.getLength() * segment, progressPath, true);
        progressPath.rLineTo(0,0);
        setProgress(progress);


    }
    public void setProgress(float fraction){
        progress = fraction;
        progressPath.reset();
        // The segment covers that fraction of the perimeter from the start; for example, 0.25 ends
        // at the right middle. The zero-length rLineTo lets it draw on older hardware-accelerated
        // canvases.
        pathMeasure.getSegment(0,  pathMeasure.getLength() * fraction, progressPath, true);
        progressPath.rLineTo(0,0);
            invalidate();
    }

    public void setStrokeWidth(int strokeWidth){
        paint.setStrokeWidth(strokeWidth);
        invalidate();
    }


}
