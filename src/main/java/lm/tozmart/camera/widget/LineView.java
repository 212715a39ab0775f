/*
 * Draws white lines at one and two thirds of the view's width and height, splitting it into a
 * three-by-three grid. It uses the current size on every draw, so it follows layout changes.
 */
package lm.tozmart.camera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

//九宫格分割线
public class LineView extends View {
    private final Paint paint = new Paint();

    public LineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        for (int i = 1; i < 3; i++) {
            // For a width of 300, the vertical lines fall at x = 100 and 200.
            canvas.drawLine(width * i / 3, 0, width * i / 3, height, paint);
            canvas.drawLine(0, height * i / 3, width, height * i / 3, paint);
        }
    }
}
