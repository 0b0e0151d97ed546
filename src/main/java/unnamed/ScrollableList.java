/*
 * Draws a window of rows supplied by a ListDataSource, tracking the first visible row, the active
 * row and how many whole rows fit. Movement and scroll methods change these indexes and report to
 * the source through onListChanged with the area last painted. layout recomputes the window and
 * scrollbar whenever size or item count changes, and it already notifies the listener from the
 * constructor.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollableList {
	private ListDataSource listener;
	private int itemSize;
	public int width;
	public int height;
	private final Font font;
	private final int lineHeight;
	private int textColor;
	private int backgroundColor;
	private int scrollColor;
	private int itemColor;
	/**
	 * Whole rows that fit in height; a partial row at the bottom is never drawn.
	 */
	private int visibleCount;
	private int topIndex;
	private int activeIndex;
	private int scrollWidth;
	/**
	 * Origin of the latest paint, reported to the listener; zero before anything is painted.
	 */
	private int startX;
	private int startY;
	public boolean selectColorEnabled = true;

	public ScrollableList(ListDataSource listener, int size, int width,
			int height, Font font, int lineHeight, int textColor, int bgColor,
			int scrollColor, int itemColor) {
		this.listener = listener;
		this.itemSize = size;
		this.width = width;
		this.height = height;
		this.font = font;
		this.lineHeight = lineHeight;
		this.textColor = textColor;
		this.backgroundColor = bgColor;
		this.scrollColor = scrollColor;
		this.itemColor = itemColor;
		layout(this.width, this.height);
	}

	public final boolean moveNext(boolean repeat) {
		if (this.itemSize > 0) {
			if (this.activeIndex < this.itemSize - 1) {
				this.activeIndex += 1;
			} else if (repeat) {
				this.activeIndex = 0;
				this.topIndex = 0;
			}
			// Forward moves go one row at a time, so shifting topIndex by one keeps the active row
			// as the bottom visible row; a wrap to 0 resets topIndex as well.
			if (this.activeIndex - this.topIndex >= this.visibleCount) {
				this.topIndex += 1;
			}
			this.listener.onListChanged(this, this.startX, this.startY,
					this.width, this.height);
			return true;
		}
		return false;
	}

	public final boolean movePrevious(boolean repeat) {
		if (this.itemSize > 0) {
			if (this.activeIndex > 0) {
				this.activeIndex -= 1;
			} else if (repeat) {
				this.activeIndex = this.itemSize - 1;
				// Wrapping to the end shows the final page: 20 items with 5 visible give active 19
				// and top 15.
				this.topIndex = (this.activeIndex - this.visibleCount + 1);
				if (this.topIndex < 0) {
					this.topIndex = 0;
				}
			}
			if (this.activeIndex < this.topIndex) {
				this.topIndex = this.activeIndex;
			}
			this.listener.onListChanged(this, this.startX, this.startY,
					this.width, this.height);
			return true;
		}
		return false;
	}

	public final int getActiveIndex() {
		if (this.itemSize > 0) {
			return this.activeIndex;
		}
		// -1 marks an empty list, while activeIndex itself stays 0.
		return -1;
	}

	/**
	 * Leaves size, visible count and scrollbar width untouched and notifies nobody; setItemCount
	 * re-runs layout.
	 */
	public final void reset() {
		this.itemSize = 0;
		this.topIndex = 0;
		this.activeIndex = 0;
	}

	public final void setItemCount(int size) {
		this.itemSize = size;
		layout(this.width, this.height);
	}

	public final void scrollDown() {
		if (this.topIndex + this.visibleCount < this.itemSize) {
			this.topIndex += 1;
			// The active row follows the window and becomes the bottom visible row; once the last
			// item is visible nothing changes.
			this.activeIndex = (this.topIndex + this.visibleCount - 1);
			this.listener.onListChanged(this, this.startX, this.startY,
					this.width, this.height);
		}
	}

	public final void scrollUp() {
		if (this.topIndex > 0) {
			this.topIndex -= 1;
			this.activeIndex = this.topIndex;
			this.listener.onListChanged(this, this.startX, this.startY,
					this.width, this.height);
		}
	}

	public final void paint(Graphics g, int x, int y) {
		paintRows(g, x, y, -1);
	}

	public final void paintRows(Graphics g, int x, int y, int max) {
		g.setStrokeStyle(0);
		g.setFont(this.font);
		this.startX = x;
		this.startY = y;
		g.setColor(this.backgroundColor);
		g.fillRect(this.startX, this.startY, this.width, this.height);
		// An empty list shows the EMPTY string with its bottom edge at the vertical middle.
		if (this.itemSize == 0) {
			int cx = x + this.width / 2;
			int cy = y + this.height / 2;
			g.setColor(this.textColor);
			g.drawString(Strings.get("EMPTY"), cx, cy, Graphics.HCENTER | Graphics.BOTTOM);
			return;
		}

		int last = 0;
		// last is exclusive and capped at itemSize so a short final page stops at the last item.
		if (this.topIndex + this.visibleCount > this.itemSize) {
			last = this.itemSize;
		} else {
			last = this.topIndex + this.visibleCount;
		}
		// paint passes -1, which no item count meets, so rows are centered only through paintRows
		// with a real limit.
		boolean onlyItem = this.itemSize <= max;
		for (int i = this.topIndex; i < last; i++) {
			// Row width excluding the scrollbar and one pixel; the 5-pixel indent and any icon are
			// taken off below.
			int maxWidth = this.width - this.scrollWidth - 1;
			if ((i == this.activeIndex) && (this.selectColorEnabled)) {
				g.setColor(this.itemColor);
				g.fillRect(x, y, maxWidth, this.lineHeight);
			}
			Image img = this.listener.getItemIcon(this, i);
			int iconSize = 0;
			if (img != null) {
				int w = img.getWidth();
				// Icons are cropped, not scaled, to a lineHeight square, and any icon reserves a
				// full lineHeight of width.
				if (w > this.lineHeight) {
					w = this.lineHeight;
				}
				int h = img.getHeight();
				if (h > this.lineHeight) {
					h = this.lineHeight;
				}
				g.drawRegion(img, 0, 0, w, h, 0, x + 5, y, Graphics.TOP | Graphics.LEFT);

				iconSize = this.lineHeight;
			}
			maxWidth -= 5 + iconSize;
			String s = this.listener.getItemText(this, i);
			if (s == null) {
				s = Strings.get("EMPTY");
			}
			s = TextLayout.ellipsize(s, maxWidth, this.font);
			g.setColor(this.textColor);
			if ((onlyItem) && (iconSize == 0)) {
				g.drawString(s, x + maxWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
			} else {
				g.drawString(s, x + 5 + iconSize, y, Graphics.TOP | Graphics.LEFT);
			}
			y += this.lineHeight;
		}

		if (this.scrollWidth > 0) {
			// Thumb position and length are proportional: 20 items, 5 visible, height 100 and top
			// 10 place it at startY+50, 25 high, never under 2.
			int y2 = this.startY + this.topIndex * this.height / this.itemSize;
			int bh = this.visibleCount * this.height / this.itemSize;
			if (bh < 2)
				bh = 2;
			g.setColor(Theme.scrollThumbColor);
			g.fillRect(this.startX + this.width - this.scrollWidth, y2, this.scrollWidth, bh);

			g.setColor(this.scrollColor);
			g.drawRect(this.startX + this.width - this.scrollWidth, this.startY,
					this.scrollWidth, this.height);
		}
	}

	public final void setSize(int width, int height) {
		layout(width, height);
	}

	private void layout(int width, int height) {
		this.width = width;
		this.height = height;
		// lineHeight must not be zero.
		this.visibleCount = (this.height / this.lineHeight);

		if (this.itemSize > this.visibleCount) {
			// The 5-pixel scrollbar appears only when items outnumber visible rows.
			this.scrollWidth = 5;
			if (this.scrollWidth > this.width) {
				this.scrollWidth = this.width;
			}
		} else {
			this.scrollWidth = 0;
		}

		if (this.itemSize > 0) {
			// delta is taken before clamping so the active row keeps its place in the window when
			// possible; otherwise it becomes the bottom row. Example: 10 items, 4 visible, active
			// 9, top 2 gives delta 7, so top becomes 6.
			int delta = this.activeIndex - this.topIndex;
			if (this.activeIndex < 0) {
				this.activeIndex = 0;
			} else if (this.activeIndex >= this.itemSize) {
				this.activeIndex = (this.itemSize - 1);
			}
			int count = this.visibleCount > this.itemSize ? this.itemSize
					: this.visibleCount;
			if ((delta >= 0) && (delta < count)) {
				this.topIndex = (this.activeIndex - delta);
			} else {
				this.topIndex = (this.activeIndex - count + 1);
			}
		} else {
			this.topIndex = 0;
			this.activeIndex = 0;
		}

		// Notifies even when nothing moved.
		this.listener.onListChanged(this, this.startX, this.startY, this.width,
				this.height);
	}

	public final String toString() {
		return new StringBuffer().append("ScrollableList").append(" top:")
				.append(this.topIndex).append(" active:")
				.append(this.activeIndex).append(" max:").append(this.itemSize)
				.toString();
	}
}
