/*
 * STAND-IN for the Eclipse Nebula Gallery widget's NoGroupRenderer (org.eclipse.nebula.widgets.gallery), which
 * no Maven registry serves: draws a group's items in a grid without a group title, each item its image scaled
 * into the cell (a frame while it has none) above its text.
 */
package org.eclipse.nebula.widgets.gallery;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

public class NoGroupRenderer {
	/** Space above a group's items: none, there is no title */
	protected static final int OFFSET = 0;
	protected Gallery gallery;
	protected int itemWidth = 96, itemHeight = 96, minMargin = 8;

	/** Call before Gallery.setGroupRenderer */
	public void setItemSize(int width, int height) {
		itemWidth = width;
		itemHeight = height;
	}

	/** Items side by side in the gallery's width */
	int columns() {
		return Math.max(1, (gallery.getClientArea().width - minMargin) / (itemWidth + minMargin));
	}

	int getGroupHeight(GalleryItem group) {
		int rows = (group.children.size() + columns() - 1) / columns();
		return OFFSET + minMargin + rows * (itemHeight + minMargin);
	}

	/** The item of group at x, y (relative to the group's top left), or null */
	GalleryItem getItem(GalleryItem group, int x, int y) {
		int col = (x - minMargin) / (itemWidth + minMargin), row = (y - OFFSET - minMargin) / (itemHeight + minMargin);
		int index = row * columns() + col;
		if (x < minMargin || y < OFFSET + minMargin || col >= columns() || index >= group.children.size())
			return null;
		return group.children.get(index);
	}

	/** Indexes of the items of group (top at y) that meet the clip area; null if none */
	protected int[] getVisibleItems(GalleryItem group, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, int offset) {
		int cols = columns(), line = itemHeight + minMargin;
		int first = Math.max(0, (clipY - y - offset - minMargin) / line) * cols;
		int last = Math.min(group.children.size(), ((clipY + clipHeight - y - offset - minMargin) / line + 1) * cols);
		if (first >= last)
			return null;
		int[] indexes = new int[last - first];
		for (int i = 0; i < indexes.length; i++)
			indexes[i] = first + i;
		return indexes;
	}

	/** Draws the visible items of group, whose top left is x, y */
	public void draw(GC gc, GalleryItem group, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
		int[] indexes = getVisibleItems(group, x, y, clipX, clipY, clipWidth, clipHeight, OFFSET);
		if (indexes == null)
			return;
		int cols = columns();
		for (int index : indexes)
			drawItem(gc, group.children.get(index), x + minMargin + (index % cols) * (itemWidth + minMargin),
					y + OFFSET + minMargin + (index / cols) * (itemHeight + minMargin));
	}

	protected void drawItem(GC gc, GalleryItem item, int x, int y) {
		Display d = gallery.getDisplay();
		if (item.selected) {
			gc.setBackground(d.getSystemColor(SWT.COLOR_LIST_SELECTION));
			gc.fillRoundRectangle(x - 3, y - 3, itemWidth + 6, itemHeight + 6, 8, 8);
		}
		int imgHeight = itemHeight - gc.getFontMetrics().getHeight() - 2;
		Image image = item.getImage();
		if (image != null) {
			Rectangle b = image.getBounds();
			double scale = Math.min(1.0, Math.min((double) itemWidth / b.width, (double) imgHeight / b.height));
			int w = (int) (b.width * scale), h = (int) (b.height * scale);
			gc.drawImage(image, 0, 0, b.width, b.height, x + (itemWidth - w) / 2, y + (imgHeight - h) / 2, w, h);
		} else {
			gc.setForeground(d.getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
			gc.drawRectangle(x + 4, y + 4, itemWidth - 8, imgHeight - 8);
		}
		String text = item.getText();
		while (text.length() > 4 && gc.textExtent(text).x > itemWidth)
			text = text.substring(0, text.length() - 4) + "...";
		gc.setForeground(d.getSystemColor(item.selected ? SWT.COLOR_LIST_SELECTION_TEXT : SWT.COLOR_LIST_FOREGROUND));
		gc.drawText(text, x + (itemWidth - gc.textExtent(text).x) / 2, y + imgHeight + 2, true);
	}
}
