/*
 * Builds a photo gallery widget: a row of the summary's info labels above a scrolling,
 * multi-select grid with one named item per photo. A daemon thread then makes each thumbnail from
 * the decrypted backup file and hands it to the UI thread, which turns it into an image. The photo
 * list is copied under the summary's lock, so item i of the grid always stands for element i of
 * that copy. That shared order is what getSelectionIndices relies on.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.nebula.widgets.gallery.Gallery;
import org.eclipse.nebula.widgets.gallery.GalleryItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * Photo gallery widget: the info labels of a prepared PhotoGallerySummary above a scrolling grid of
 * its photos, whose thumbnails are made in the background (LazyNoGroupRenderer keeps only the visible ones as images).
 */
public class NicePhotoGallery extends Composite {

	/** Decides which backup files a gallery shows */
	public interface PhotoGalleryFilter {
		boolean shouldBeInGallery(MBDB.Record r);
	}

	/** Attachments of old text messages (MediaDomain Library/SMS/Parts/) */
	public static class OldSMSAttachmentFilter implements PhotoGalleryFilter {
		@Override
		public boolean shouldBeInGallery(MBDB.Record r) {
			return r.isOldSMSFile();
		}
	}

	private static final int DEFAULT_SIZE = 128;
	private final Gallery gallery;
	private final GalleryItem group;

	/**
	 * Call on the UI thread after summary.filterSortAndPrepare has returned true.
	 */
	public NicePhotoGallery(Composite parent, PhotoGallerySummary summary, final Keybag keybag, final File backupFolder) {
		super(parent, SWT.NONE);
		setLayout(new GridLayout(1, false));
		Composite labels = new Composite(this, SWT.NONE);
		labels.setLayout(new RowLayout());
		for (Pair p : summary.getInfoLabels())
			new Label(labels, SWT.NONE).setText(p.getLeft() + ": " + p.getRight());
		gallery = new Gallery(this, SWT.V_SCROLL | SWT.MULTI | SWT.BORDER);
		gallery.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Zero or negative preferred sizes fall back to 128, and each cell is 20 pixels taller
		// than wide, e.g. 128 by 148.
		final int size = summary.preferredSize > 0 ? summary.preferredSize : DEFAULT_SIZE;
		LazyNoGroupRenderer renderer = new LazyNoGroupRenderer();
		renderer.setItemSize(size, size + 20);
		gallery.setGroupRenderer(renderer);
		group = new GalleryItem(gallery, SWT.NONE);

		final ArrayList<MBDB.Record> photos;
		// filterSortAndPrepare adds to and sorts photoFiles while holding this same lock, so
		// copying under it gives a consistent snapshot that the loader thread reads without
		// locking.
		synchronized (summary.photoFiles) {
			photos = new ArrayList<MBDB.Record>(summary.photoFiles);
		}
		// All items are created here on the UI thread before the loader starts; the loader only
		// reads the array.
		final GalleryItem[] items = new GalleryItem[photos.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = new GalleryItem(group, SWT.NONE);
			items[i].setText(FilenameUtils.getName(photos.get(i).path));
		}
		final Display display = getDisplay();
		Thread loader = new Thread(new Runnable() {
			@Override
			public void run() {
				// Stops early once this composite is disposed, so closing the gallery ends the
				// decoding.
				for (int i = 0; i < items.length && !isDisposed(); i++) {
					final ImageData data = makeThumbnail(photos.get(i), keybag, backupFolder, size);
					final GalleryItem item = items[i];
					// A null result (unreadable or not a picture) leaves the item without an
					// image.
					if (data != null)
						display.asyncExec(new Runnable() {
							@Override
							public void run() {
								// The item may have been disposed between scheduling and running
								// this.
								if (item.isDisposed())
									return;
								final Image image = new Image(display, data);
								// The image holds native resources, and tying its disposal to the
								// item frees it when the item goes.
								item.addDisposeListener(new DisposeListener() {
									@Override
									public void widgetDisposed(DisposeEvent e) {
										image.dispose();
									}
								});
								item.setImage(image);
								gallery.redraw();
							}
						});
				}
			}
		}, "gallery thumbnails");
		// A daemon thread does not keep the JVM alive at exit.
		loader.setDaemon(true);
		loader.start();
	}

	/** Indices into the summary's photoFiles of the selected photos, for PhotoGallerySummary.doCustomSave */
	public int[] getSelectionIndices() {
		GalleryItem[] sel = gallery.getSelection();
		int[] retVal = new int[sel.length];
		for (int i = 0; i < sel.length; i++)
			retVal[i] = group.indexOf(sel[i]);
		return retVal;
	}

	/** A thumbnail of a backup photo at most size pixels wide and high (from its EXIF thumbnail when it has one), or null */
	private static ImageData makeThumbnail(MBDB.Record r, Keybag keybag, File backupFolder, int size) {
		try {
			InputStream is = EncryptionReader.openEncryptedFileForRead(Util.findRecordInBackup(backupFolder, r), r, keybag);
			byte[] bytes = IOUtils.toByteArray(is);
			is.close();
			if (Util.isHEIC(r.path)) {
				File heic = File.createTempFile("gallery", ".heic"), jpg = File.createTempFile("gallery", ".jpg");
				FileUtils.writeByteArrayToFile(heic, bytes);
				// If conversion fails, bytes becomes null and the next read throws, so the catch
				// returns null.
				bytes = HEICConverter.nativeHEICtoJPEGThumb(heic.getPath(), jpg.getPath(), size) ? FileUtils.readFileToByteArray(jpg) : null;
				heic.delete();
				jpg.delete();
			}
			byte[] exif = Util.getEXIFThumbnail(new ByteArrayInputStream(bytes));
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			// Thumbnailator fits the embedded EXIF thumbnail, if present, within size by size and
			// writes PNG, which SWT's ImageData can read.
			Thumbnails.of(new ByteArrayInputStream(exif != null ? exif : bytes)).size(size, size).outputFormat("png").toOutputStream(png);
			return new ImageData(new ByteArrayInputStream(png.toByteArray()));
		} catch (Exception notAPicture) {
			return null;
		}
	}
}
