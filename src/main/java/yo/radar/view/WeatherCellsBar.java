package yo.radar.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A strip over the radar's timeline with the forecast's weather along it: each cell spans its
 * part of the timeline (0..1), coloured by its precipitation, with its label.
 */
public class WeatherCellsBar extends View {
    /** A forecast interval on the timeline. */
    public static final class Cell {
        public final float start;
        public final float end;
        public final int color;
        public final String label;

        public Cell(float start, float end, int color, String label) {
            this.start = start;
            this.end = end;
            this.color = color;
            this.label = label;
        }
    }

    /**
     * The view's own copy of the cells.
     */
    private final List<Cell> cells = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WeatherCellsBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Labels are 10 sp, so they scale with the user's font size.
        paint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * Copied, so later changes to the caller's list don't show; nothing redraws until refresh.
     */
    public void setCells(List<Cell> cells) {
        this.cells.clear();
        this.cells.addAll(cells);
    }

    /** Draws the cells again. */
    public void refresh() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        for (Cell cell : cells) {
            paint.setColor(cell.color);
            // Start and end are fractions of the width: 0.25..0.5 on 400 px covers 100..200 px.
            canvas.drawRect(cell.start * w, 0, cell.end * w, h, paint);
            // A cell without a label is only coloured.
            if (cell.label == null) continue;
            paint.setColor(Color.WHITE);
            // White text 4 px in from the cell's start, its baseline 4 px above the bottom.
            canvas.drawText(cell.label, cell.start * w + 4, h - 4, paint);
        }
    }
}
