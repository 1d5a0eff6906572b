/*
 * STAND-IN for the Eclipse Nebula Gallery widget (org.eclipse.nebula.widgets.gallery.Gallery), which no
 * Maven registry serves: a vertically scrolling canvas of groups of items, with only what LazyNoGroupRenderer
 * and NicePhotoGallery use.
 */
package org.eclipse.nebula.widgets.gallery;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;

public class Gallery extends Canvas {
	final ArrayList<GalleryItem> items = new ArrayList<GalleryItem>();
	private NoGroupRenderer groupRenderer;

	/** Use SWT.V_SCROLL. */
	public Gallery(Composite parent, int style) {
		super(parent, style | SWT.DOUBLE_BUFFERED);
		setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		setGroupRenderer(new NoGroupRenderer());
		addListener(SWT.Paint, new Listener() {
			@Override
			public void handleEvent(Event e) {
				int y = -getVerticalBar().getSelection();
				for (GalleryItem group : items) {
					groupRenderer.draw(e.gc, group, 0, y, e.x, e.y, e.width, e.height);
					y += groupRenderer.getGroupHeight(group);
				}
			}
		});
		addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event e) { updateScrollBar(); }
		});
		addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event e) { click(e); }
		});
		getVerticalBar().addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) { redraw(); }
		});
		addListener(SWT.Dispose, new Listener() {
			@Override
			public void handleEvent(Event e) {
				for (GalleryItem group : items)
					group.dispose();
			}
		});
	}

	public void setGroupRenderer(NoGroupRenderer renderer) {
		groupRenderer = renderer;
		renderer.gallery = this;
		updateScrollBar();
	}

	/** The selected items of all groups, in order */
	public GalleryItem[] getSelection() {
		ArrayList<GalleryItem> sel = new ArrayList<GalleryItem>();
		for (GalleryItem group : items)
			for (GalleryItem item : group.children)
				if (item.selected)
					sel.add(item);
		return sel.toArray(new GalleryItem[0]);
	}

	/** Fits the scroll bar to the height of all groups, and redraws */
	void updateScrollBar() {
		int total = 0, h = Math.max(1, getClientArea().height);
		for (GalleryItem group : items)
			total += groupRenderer.getGroupHeight(group);
		ScrollBar bar = getVerticalBar();
		bar.setValues(bar.getSelection(), 0, Math.max(total, h), h, 24, h);
		redraw();
	}

	/** A click selects the item under the mouse (none when it misses) */
	private void click(Event e) {
		setFocus();
		GalleryItem hit = null;
		int y = e.y + getVerticalBar().getSelection();
		for (GalleryItem group : items) {
			hit = groupRenderer.getItem(group, e.x, y);
			if (hit != null)
				break;
			y -= groupRenderer.getGroupHeight(group);
		}
		for (GalleryItem item : getSelection())
			item.selected = false;
		if (hit != null)
			hit.selected = true;
		redraw();
	}
}
