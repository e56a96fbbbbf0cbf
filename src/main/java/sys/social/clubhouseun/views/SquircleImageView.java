/*
 * Clips the image view to a rounded-square outline with a faint rim just inside its edge.
 * onSizeChanged builds the outline in a 200-unit space, scales it to the view, makes a copy shrunk
 * about the center by one density-scaled unit, and flips both paths to inverse fill. dispatchDraw
 * paints over the drawn image: translucent black outside the smaller path, then a clear outside
 * the full outline, leaving a thin shaded band along the border.
 */
package sys.social.clubhouseun.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import sys.social.clubhouseun.base.ui.DensityUtil;

public class SquircleImageView extends ImageView {
    private Path outlinePath;
    private Paint clearPaint;
    private Paint shadowPaint;
    private Path scaledPath = new Path();
    public SquircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();

    }
    private void initPaints(){
        setScaleType(ScaleType.CENTER_CROP);
        // Gives the view its own offscreen layer, so the CLEAR paint makes only this view's pixels
        // transparent.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint.setColor(0xFF000000);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(0x20000000);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Stays null until the first size change, so nothing is masked before then.
        if(outlinePath != null) {
            canvas.drawPath(scaledPath, shadowPaint);
            canvas.drawPath(outlinePath, clearPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        outlinePath = new Path();
        outlinePath.moveTo(0, 100);
        outlinePath.cubicTo(0, 33, 33, 0, 100, 0);
        outlinePath.cubicTo(167, 0, 200, 33, 200, 100);
        outlinePath.cubicTo(200, 167, 167, 200, 100, 200);
        outlinePath.cubicTo(33, 200, 0, 167, 0, 100);

        outlinePath.close();

        Matrix matrix = new Matrix();
        matrix.setScale((float) w / 200, (float) h / 200, 0, 0);
        outlinePath.transform(matrix);


        float shadow = DensityUtil.dpToPx(1.0F);
        matrix.setScale((w - shadow)/w, (h - shadow) / h, (float) w/2, (float) h/2);
        outlinePath.transform(matrix, scaledPath);


        // Inverse fill so the paths cover everything outside the squircle
        outlinePath.toggleInverseFillType();
        scaledPath.toggleInverseFillType();

    }



}
