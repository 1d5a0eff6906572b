import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.nebula.widgets.gallery.GalleryItem;
import org.eclipse.nebula.widgets.gallery.NoGroupRenderer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Listener;

/**
 * Gallery renderer that frees the images of items out of view and rebuilds them from saved pixel
 * data when they come back into view.
 */
public class LazyNoGroupRenderer extends NoGroupRenderer {

	/**
	 * Pixel data of released images, keyed by item. An entry lives only while its item has no
	 * image.
	 */
	private Map<GalleryItem,ImageData> galleryItemToImageData = new HashMap<GalleryItem,ImageData>();
	
	/**
	 * Creates a new instance of the <code>LazyNoGroupRenderer</code> renderer.
	 */
	public LazyNoGroupRenderer() {
		super();
	}

	/**
	 * Renders the group, recreating images of visible items from cached image data
	 * and releasing images of items that are out of view.
	 * 
	 * @param gc
	 *            GC to use for drawing
	 * @param group
	 *            group that should be drawn
	 * @param x
	 *            center of group
	 * @param y
	 *            top of items
	 * @param clipX
	 *            minimum x clip
	 * @param clipY
	 *            top of visible area of gallery
	 * @param clipWidth
	 *            maximum x clip
	 * @param clipHeight
	 *            maximum y clip
	 */
	public void draw(GC gc, GalleryItem group, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
		// indexes of the visible items
		int[] indexes = getVisibleItems(group, x, y, clipX, clipY, clipWidth, clipHeight, OFFSET);
		// Without visible indexes, nothing is released or rebuilt.
		if (indexes == null) {
			super.draw(gc, group, x, y, clipX, clipY, clipWidth, clipHeight);
		} else {

			Arrays.sort(indexes); // sorted for the binary search below
			GalleryItem[] allItems = group.getItems();
			Device device = gc.getDevice();
			
			// ensure that these images are recreated, if disposed
			for (int i = 0; i < indexes.length; i++) {
				int index = indexes[i];
				// Visible indexes may run past the item count, so each is bounds-checked.
				if (index < allItems.length) {
					GalleryItem gitem = allItems[index];
					if (gitem != null && gitem.getImage() == null) {
						// This image has gone away (presumably for memory purposes), but we need it again.
						ImageData cachedData = galleryItemToImageData.get(gitem);
						if (cachedData != null) {
							final Image image = new Image(device, cachedData);
							// Ties the rebuilt image to the item so it is disposed along with it.
							gitem.addDisposeListener(new DisposeListener() {
								@Override public void widgetDisposed(DisposeEvent e) { if (!image.isDisposed()) image.dispose(); }
							});
							gitem.setImage(image);
							galleryItemToImageData.remove(gitem);
						}
					}
				}
			}

			// Now, release images of items that are out of view
			for (int i = 0; i < allItems.length; i++) {
				GalleryItem item = allItems[i];
				if (item != null) {
					Image image = item.getImage();
					if (image != null) {
						// dispose the image if it's not a cached image
						Listener[] disposeListeners = item.getListeners(SWT.Dispose);
						// Only items carrying a dispose listener are released; others keep their
						// images.
						if (disposeListeners.length != 0) {
							int foundLoc = Arrays.binarySearch(indexes, i);
							// Unless it's still in view and set to draw this time, dispose of it and set the image null
							if (foundLoc < 0 && !Util.isCachedImage(image)) {
								// Pixel data must be read before dispose, since a disposed image
								// can no longer supply it.
								galleryItemToImageData.put(item, image.getImageData());
								image.dispose();
								item.setImage(null);
							}
						}
					}
				}
			}
			// Drawn last, so visible items already have their images back.
			super.draw(gc, group, x, y, clipX, clipY, clipWidth, clipHeight);
		}
	}

}
