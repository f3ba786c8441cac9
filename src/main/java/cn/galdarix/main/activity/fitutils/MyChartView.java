/*
 * Custom View that draws a labelled y scale and a point series. SetTuView or the setters store the
 * scale, units, margins and data, and onDraw lays everything out from those fields on each redraw.
 * Points are spaced evenly on x whatever their key values are, and are placed on y in proportion
 * to totalvalue. Only SetTuView, setMap and setMstyle request a redraw.
 */
package cn.galdarix.main.activity.fitutils;

// Trend chart: y axis 0..totalvalue in steps of pjvalue, the map's points (x -> y) in key order joined by a line.

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class MyChartView extends View {

	public enum Mstyle {
		Line
	}

	/**
	 * Raw x-to-y data. It is copied into a TreeMap on each draw, so the order of the caller's map
	 * does not matter.
	 */
	private HashMap<Double, Double> map;
	/**
	 * totalvalue is the top of the y scale and pjvalue is the label step. margint and marginb are
	 * the top and bottom margins in dp, which onDraw multiplies by density.
	 */
	private int totalvalue = 100, pjvalue = 10, margint, marginb;
	private String xUnit = "", yUnit = "";
	private boolean gridLines;
	private Mstyle mstyle = Mstyle.Line;
	private final float density;
	private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MyChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		axisPaint.setColor(Color.GRAY);
		axisPaint.setStrokeWidth(density);
		linePaint.setColor(0xFFFF6600);
		linePaint.setStrokeWidth(2 * density);
		textPaint.setColor(Color.DKGRAY);
		textPaint.setTextSize(12 * density);
	}

	public void SetTuView(HashMap<Double, Double> map, int totalvalue, int pjvalue, String xUnit, String yUnit,
			boolean gridLines) {
		this.map = map;
		this.totalvalue = totalvalue;
		this.pjvalue = pjvalue;
		this.xUnit = xUnit;
		this.yUnit = yUnit;
		this.gridLines = gridLines;
		invalidate();
	}

	/**
	 * These plain setters do not call invalidate, so a new value appears only at the next redraw.
	 */
	public void setTotalvalue(int totalvalue) {
		this.totalvalue = totalvalue;
	}

	public void setPjvalue(int pjvalue) {
		this.pjvalue = pjvalue;
	}

	public void setMap(HashMap<Double, Double> map) {
		this.map = map;
		invalidate();
	}

	public void setMargint(int margint) {
		this.margint = margint;
	}

	public void setMarginb(int marginb) {
		this.marginb = marginb;
	}

	public void setMstyle(Mstyle mstyle) {
		this.mstyle = mstyle;
		invalidate();
	}

	/**
	 * Drops a zero fraction, so 3.0 prints as 3 while 2.5 stays 2.5.
	 */
	private static String format(double v) {
		return v == Math.floor(v) ? String.valueOf((long) v) : String.valueOf(v);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The y axis sits just past the widest expected label, measured on the top value with its
		// unit, plus 8dp.
		float left = textPaint.measureText(totalvalue + yUnit) + 8 * density;
		float right = getWidth() - 10 * density;
		float top = margint * density;
		float bottom = getHeight() - marginb * density;
		float textHeight = textPaint.getTextSize();

		textPaint.setTextAlign(Paint.Align.RIGHT);
		// pjvalue must be positive for this loop to end, and totalvalue must be nonzero because it
		// divides. With totalvalue 100 and pjvalue 25, the labels are 0, 25, 50, 75 and 100, and
		// 50 lands halfway between bottom and top.
		for (int v = 0; v <= totalvalue; v += pjvalue) {
			float y = bottom - v * (bottom - top) / totalvalue;
			canvas.drawText(v + yUnit, left - 4 * density, y + textHeight / 3, textPaint);
			// The zero grid line is skipped because the x axis drawn below already covers it.
			if (gridLines && v > 0) {
				canvas.drawLine(left, y, right, y, axisPaint);
			}
		}
		canvas.drawLine(left, top, left, bottom, axisPaint);
		canvas.drawLine(left, bottom, right, bottom, axisPaint);

		if (map == null || map.isEmpty()) {
			return;
		}
		TreeMap<Double, Double> points = new TreeMap<Double, Double>(map);
		// Splitting the width into size + 1 gaps keeps points off both edges. For example, 3
		// points get a quarter-width gap and sit at 1/4, 2/4 and 3/4 of the span.
		float gap = (right - left) / (points.size() + 1);
		float lastX = 0, lastY = 0;
		int i = 0;
		textPaint.setTextAlign(Paint.Align.CENTER);
		for (Map.Entry<Double, Double> p : points.entrySet()) {
			float x = left + ++i * gap;
			float y = (float) (bottom - p.getValue() * (bottom - top) / totalvalue);
			// Segments start from the second point, each joining a point to the one before it.
			if (mstyle == Mstyle.Line && i > 1) {
				canvas.drawLine(lastX, lastY, x, y, linePaint);
			}
			canvas.drawCircle(x, y, 3 * density, linePaint);
			canvas.drawText(format(p.getValue()), x, y - 6 * density, textPaint);
			// The x label is the key plus xUnit, printed just below the axis.
			canvas.drawText(format(p.getKey()) + xUnit, x, bottom + textHeight + 4 * density, textPaint);
			lastX = x;
			lastY = y;
		}
	}
}
