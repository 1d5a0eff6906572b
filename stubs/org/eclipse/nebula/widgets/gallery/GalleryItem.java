/*
 * STAND-IN for the Eclipse Nebula Gallery widget's GalleryItem (org.eclipse.nebula.widgets.gallery), which no
 * Maven registry serves: a group at the top of a Gallery, or an item (image and text) in a group.
 */
package org.eclipse.nebula.widgets.gallery;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Item;

public class GalleryItem extends Item {
	final Gallery gallery;
	final ArrayList<GalleryItem> children = new ArrayList<GalleryItem>();
	boolean selected;

	/** A group, at the end of the gallery */
	public GalleryItem(Gallery parent, int style) {
		super(parent, style);
		gallery = parent;
		parent.items.add(this);
		gallery.updateScrollBar();
	}

	/** An item, at the end of the group */
	public GalleryItem(GalleryItem parent, int style) {
		super(parent, style);
		gallery = parent.gallery;
		parent.children.add(this);
		gallery.updateScrollBar();
	}

	public GalleryItem[] getItems() {
		return children.toArray(new GalleryItem[0]);
	}

	public int indexOf(GalleryItem item) {
		return children.indexOf(item);
	}

	@Override
	public void dispose() {
		for (GalleryItem child : children)
			child.dispose();
		super.dispose();
	}

	@Override
	protected void checkSubclass() {
	}
}
