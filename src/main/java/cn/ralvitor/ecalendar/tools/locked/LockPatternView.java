/*
 * Tracks a stroke across a 3x3 grid of shared Cell objects. The order of cells is kept in pattern,
 * and chosen holds one flag per cell, so each cell is taken only once. onTouchEvent passes every
 * touch point, including a move's batched history, to detectCell. addCell first takes a cell that
 * was jumped over, then takeCell records the cell and tells the listener. onDraw draws a line
 * through the chosen centres, trailing to the finger while a stroke is in progress, and then the
 * rings, in red in Wrong mode. Listeners always get copies of the list.
 */
package cn.ralvitor.ecalendar.tools.locked;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The 3x3 grid a gesture is drawn on. A stroke starts on a cell, collects each cell it crosses
 * (a cell jumped over on a straight line between two chosen cells is taken too, a cell is taken
 * once) and ends when the finger lifts; the listener then gets the cells in order.
 */
public class LockPatternView extends View {

	/**
	 * One cell of the grid; the 9 instances are shared, so cells compare by identity.
	 */
	public static class Cell {
		/**
		 * Filled once by the static block, so Cell.of returns the same object for a position every
		 * time.
		 */
		private static final Cell[][] CELLS = new Cell[3][3];

		static {
			for (int row = 0; row < 3; row++) {
				for (int column = 0; column < 3; column++) {
					CELLS[row][column] = new Cell(row, column);
				}
			}
		}

		private final int row;
		private final int column;

		private Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}

		/**
		 * There is no range check, so a row or column outside 0-2 throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public static Cell of(int row, int column) {
			return CELLS[row][column];
		}

		public int getRow() {
			return row;
		}

		public int getColumn() {
			return column;
		}

		@Override
		public String toString() {
			return "(row=" + row + ",clmn=" + column + ")";
		}
	}

	/**
	 * How the drawn pattern is shown: in progress or accepted (Correct), replayed (Animate), or
	 * refused (Wrong, in red).
	 */
	public enum DisplayMode {
		Correct, Animate, Wrong
	}

	public interface OnPatternListener {
		void onPatternStart();

		void onPatternCleared();

		void onPatternCellAdded(List<Cell> pattern);

		void onPatternDetected(List<Cell> pattern);
	}

	/**
	 * Holds the order of the stroke; chosen mirrors it as flags for quick checks, and clearPattern
	 * resets both together.
	 */
	private final ArrayList<Cell> pattern = new ArrayList<Cell>(9);
	private final boolean[][] chosen = new boolean[3][3];
	private OnPatternListener listener;
	private DisplayMode displayMode = DisplayMode.Correct;
	private boolean tactileFeedback = true;
	/**
	 * Set by the first cell of a stroke and reset when the finger lifts; onDraw trails the line to
	 * the finger only while it is set.
	 */
	private boolean inProgress = false;
	/**
	 * -1 until the first touch, which onDraw uses to skip the trailing segment.
	 */
	private float touchX = -1, touchY = -1;

	private final Paint cellPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();

	public LockPatternView(Context context) {
		this(context, null);
	}

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		cellPaint.setStyle(Paint.Style.STROKE);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		setClickable(true);
	}

	public void setOnPatternListener(OnPatternListener listener) {
		this.listener = listener;
	}

	public void setTactileFeedbackEnabled(boolean enabled) {
		tactileFeedback = enabled;
	}

	public void setDisplayMode(DisplayMode mode) {
		displayMode = mode;
		invalidate();
	}

	/**
	 * A read-only view over the live list, so it changes as the stroke goes on.
	 */
	public List<Cell> getPattern() {
		return Collections.unmodifiableList(pattern);
	}

	/**
	 * Also resets the mode to Correct, so a red drawing disappears together with its cells.
	 */
	public void clearPattern() {
		pattern.clear();
		for (boolean[] row : chosen) {
			java.util.Arrays.fill(row, false);
		}
		displayMode = DisplayMode.Correct;
		inProgress = false;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// square, as large as the space allows
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// An UNSPECIFIED side copies the other side, then the smaller side wins; for example, 1080
		// wide and 1500 high gives 1080x1080.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			height = width;
		}
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			width = height;
		}
		int side = Math.min(width, height);
		setMeasuredDimension(side, side);
	}

	private float cellWidth() {
		// One third of the width inside the padding; for example, width 900 with 30 padding on
		// each side gives 280.
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
	}

	private float cellHeight() {
		return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
	}

	private float centerX(int column) {
		// Padding, plus the whole cells before this one, plus half a cell; with the numbers above,
		// column 2 is 30 + 560 + 140 = 730.
		return getPaddingLeft() + column * cellWidth() + cellWidth() / 2f;
	}

	private float centerY(int row) {
		return getPaddingTop() + row * cellHeight() + cellHeight() / 2f;
	}

	/**
	 * The cell whose inner circle (70% of the cell) holds the point, or null.
	 */
	private Cell hitCell(float x, float y) {
		// The hit test is a box of ±35% around each centre, 70% of the cell, so a point in the gap
		// between cells hits nothing.
		float radiusX = cellWidth() * 0.35f;
		float radiusY = cellHeight() * 0.35f;
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) {
				if (Math.abs(x - centerX(column)) <= radiusX && Math.abs(y - centerY(row)) <= radiusY) {
					return Cell.of(row, column);
				}
			}
		}
		return null;
	}

	private void addCell(Cell cell) {
		if (!pattern.isEmpty()) {
			// a cell passed over on the way (e.g. the middle of a row) is taken first
			Cell last = pattern.get(pattern.size() - 1);
			int dRow = cell.getRow() - last.getRow();
			int dColumn = cell.getColumn() - last.getColumn();
			// Only a jump of two rows or two columns, with the other difference being 0 or 2, has
			// a middle cell. From (0,0) to (0,2) the middle is (0,1), and from (0,0) to (2,2) it
			// is (1,1). From (0,0) to (1,2) there is no middle cell.
			if ((Math.abs(dRow) == 2 || dRow == 0) && (Math.abs(dColumn) == 2 || dColumn == 0)) {
				Cell middle = Cell.of(last.getRow() + dRow / 2, last.getColumn() + dColumn / 2);
				// A middle cell that is already chosen is not added again, which keeps each cell
				// in the pattern once.
				if (!chosen[middle.getRow()][middle.getColumn()]) {
					takeCell(middle);
				}
			}
		}
		takeCell(cell);
	}

	private void takeCell(Cell cell) {
		chosen[cell.getRow()][cell.getColumn()] = true;
		pattern.add(cell);
		if (tactileFeedback) {
			performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
					HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
		}
		if (listener != null) {
			// The listener gets a copy, so it cannot change the stroke.
			listener.onPatternCellAdded(new ArrayList<Cell>(pattern));
		}
	}

	private void detectCell(float x, float y) {
		Cell cell = hitCell(x, y);
		// Points off every cell, or on a cell already taken, are ignored.
		if (cell != null && !chosen[cell.getRow()][cell.getColumn()]) {
			// The first accepted cell of a stroke starts it: the mode goes back to Correct and the
			// listener hears onPatternStart.
			if (!inProgress) {
				inProgress = true;
				displayMode = DisplayMode.Correct;
				if (listener != null) {
					listener.onPatternStart();
				}
			}
			addCell(cell);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Every new touch drops the previous drawing, including a red one whose delayed
				// clear is still waiting.
				clearPattern();
				if (listener != null) {
					listener.onPatternCleared();
				}
				touchX = event.getX();
				touchY = event.getY();
				detectCell(touchX, touchY);
				invalidate();
				return true;
			case MotionEvent.ACTION_MOVE:
				// Intermediate points batched into this event are checked first, so a fast swipe
				// still collects the cells it passed.
				for (int i = 0; i < event.getHistorySize(); i++) {
					detectCell(event.getHistoricalX(i), event.getHistoricalY(i));
				}
				touchX = event.getX();
				touchY = event.getY();
				detectCell(touchX, touchY);
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
				// The last point can still add a cell. A stroke that never hit a cell reports
				// nothing.
				detectCell(event.getX(), event.getY());
				if (!pattern.isEmpty()) {
					inProgress = false;
					if (listener != null) {
						listener.onPatternDetected(new ArrayList<Cell>(pattern));
					}
				}
				invalidate();
				return true;
			// A cancelled gesture is thrown away without calling onPatternDetected.
			case MotionEvent.ACTION_CANCEL:
				clearPattern();
				if (listener != null) {
					listener.onPatternCleared();
				}
				return true;
			default:
				return false;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The ring radius is 30% of the smaller cell side, and the stroke widths follow from it;
		// for example, radius 84 gives 10.5 for rings and 21 for the line.
		float radius = Math.min(cellWidth(), cellHeight()) * 0.3f;
		int activeColor = displayMode == DisplayMode.Wrong ? Color.rgb(0xE0, 0x40, 0x40) : Color.rgb(0x1B, 0xA3, 0xB3);
		cellPaint.setStrokeWidth(radius / 8f);
		linePaint.setStrokeWidth(radius / 4f);
		linePaint.setColor(activeColor);
		if (!pattern.isEmpty()) {
			path.rewind();
			for (int i = 0; i < pattern.size(); i++) {
				Cell cell = pattern.get(i);
				float x = centerX(cell.getColumn());
				float y = centerY(cell.getRow());
				if (i == 0) {
					path.moveTo(x, y);
				} else {
					path.lineTo(x, y);
				}
			}
			// While the finger is down, the line continues from the last cell to the finger.
			if (inProgress && touchX >= 0) {
				path.lineTo(touchX, touchY);
			}
			canvas.drawPath(path, linePaint);
		}
		// Unchosen rings are grey; chosen rings take the line's colour and get a filled dot one
		// third of the radius.
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) {
				boolean on = chosen[row][column];
				cellPaint.setColor(on ? activeColor : Color.rgb(0xB0, 0xB0, 0xB0));
				cellPaint.setStyle(Paint.Style.STROKE);
				canvas.drawCircle(centerX(column), centerY(row), radius, cellPaint);
				if (on) {
					cellPaint.setStyle(Paint.Style.FILL);
					canvas.drawCircle(centerX(column), centerY(row), radius / 3f, cellPaint);
				}
			}
		}
	}
}
