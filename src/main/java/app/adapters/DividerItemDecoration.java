/*
 * Draws a grey line along the top of every visible RecyclerView row and reserves space below each
 * row. The thickness given at construction sets both the paint stroke width and the bottom offset.
 */
package app.adapters;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final float dividerHeight;
    private final Paint paint;

    public DividerItemDecoration() {
        // Default thickness is 2 pixels, used for both the stroke and the offset.
        this(2);
    }

    public DividerItemDecoration(float dividerHeight) {
        this.dividerHeight = dividerHeight;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(dividerHeight);
        paint.setColor(Color.GRAY);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        // Only the bottom inset is set. A fractional height is floored, so 2.7 reserves 2 pixels.
        outRect.set(
                0,
                0,
                0,
                (int) Math.floor(dividerHeight));
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        RecyclerView.LayoutManager manager = parent.getLayoutManager();

        for (int i = 0; i < parent.getChildCount(); i++) {
            View view = parent.getChildAt(i);
            // Drawing happens after the children, so the line lies over them. Equal start and end
            // y values give a horizontal line across the decorated width.
            c.drawLine(
                    manager.getDecoratedLeft(view),
                    manager.getDecoratedTop(view),
                    manager.getDecoratedRight(view),
                    manager.getDecoratedTop(view),
                    paint);
        }
    }
}
