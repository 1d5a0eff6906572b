import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.tika.Tika;

/**
 * A gallery of pictures from a backup: the camera roll, or the records a subclass's filter picks.
 * filterSortAndPrepare fills photoFiles; NicePhotoGallery shows them.
 */
public class PhotoGallerySummary extends ScavengerPhotoSummary {
	private static final Tika tika = new Tika();

	String myTitle = "Photos";
	/** Records to look through, used up by filterSortAndPrepare */
	Iterator<MBDB.Record> _oneShotIterator;
	/** Picks the gallery's records from _oneShotIterator (null: camera roll files), used once */
	NicePhotoGallery.PhotoGalleryFilter _oneShotFilter;
	/** Picked records whose contents are still to be checked */
	private final ArrayList<MBDB.Record> toScan = new ArrayList<MBDB.Record>();
	private volatile boolean skipScan;

	public PhotoGallerySummary() {
		photoFiles = new ArrayList<MBDB.Record>();
	}

	/** The photos of the backup's camera roll (CameraRollDomain Media/DCIM) */
	public PhotoGallerySummary(HashRecordList hmbdb) {
		this();
		myTitle = "Camera Roll Photos";
		if (hmbdb != null) {
			_oneShotIterator = hmbdb.getIteratorDomainRecords(MBDB.CAMERAROLLDOMAIN);
			isEnabled = _oneShotIterator.hasNext();
		}
	}

	@Override
	public String getTitle() {
		return myTitle;
	}

	@Override
	public boolean supportsLoadingBar() {
		return true;
	}

	/**
	 * Picks the records (the iterator and filter serve once), keeps those in the backup whose contents are
	 * pictures (by name only after skipContentsScan) and sorts them by date.
	 * @return false when the thread was interrupted; a later call goes on where this one stopped
	 */
	@Override
	public boolean filterSortAndPrepare(Keybag keybag, File backupFolder, ProgressCallback progress) {
		synchronized (photoFiles) {
			if (_oneShotIterator != null) {
				while (_oneShotIterator.hasNext()) {
					if (Thread.currentThread().isInterrupted())
						return false;
					MBDB.Record r = _oneShotIterator.next();
					if (!r.isDirectory() && (_oneShotFilter == null ? r.isRawCameraRoll() : _oneShotFilter.shouldBeInGallery(r)))
						toScan.add(r);
				}
				_oneShotIterator = null;
				_oneShotFilter = null;
			}
			progress.resetProgress();
			progress.setMax(toScan.size());
			while (!toScan.isEmpty()) {
				if (Thread.currentThread().isInterrupted())
					return false;
				MBDB.Record r = toScan.remove(toScan.size() - 1);
				File f = Util.findRecordInBackup(backupFolder, r);
				if (f != null && (skipScan ? Util.isImage(r.path) || Util.isHEIC(r.path) : isPicture(f, r, keybag)))
					photoFiles.add(r);
				progress.incrementProgress(1);
			}
			photoFiles.sort(new Comparator<MBDB.Record>() {
				@Override
				public int compare(MBDB.Record a, MBDB.Record b) {
					int byTime = Long.compare(a.time1, b.time1);
					return byTime != 0 ? byTime : a.path.compareTo(b.path);
				}
			});
			return true;
		}
	}

	/** Whether the (decrypted) contents of a backup file are a picture */
	private static boolean isPicture(File f, MBDB.Record r, Keybag keybag) {
		try (InputStream is = EncryptionReader.openEncryptedFileForRead(f, r, keybag)) {
			return is != null && tika.detect(is).startsWith("image/");
		} catch (IOException e) {
			return false;
		}
	}

	/** From now on filterSortAndPrepare judges files by their names, without reading them */
	@Override
	public void skipContentsScan() {
		skipScan = true;
	}

	@Override
	public Pair[] getInfoLabels() {
		long bytes = 0;
		synchronized (photoFiles) {
			for (MBDB.Record r : photoFiles)
				bytes += r.length.longValue();
		}
		return new Pair[] { Pair.of("Photos", "" + photoFiles.size()), Pair.of("Total size", Util.byteCountToDisplaySize(bytes)) };
	}

	/**
	 * Copies the chosen photos (indices into photoFiles; null for all), decrypted, into the folder saveName.
	 */
	@Override
	public boolean doCustomSave(String saveName, Keybag keybag, boolean trial, File backupFolder, String actualUDID, int[] selectedIndices, ProgressCallback progress) {
		File dir = new File(saveName);
		dir.mkdirs();
		ArrayList<MBDB.Record> chosen = new ArrayList<MBDB.Record>();
		synchronized (photoFiles) {
			if (selectedIndices == null)
				chosen.addAll(photoFiles);
			else
				for (int i : selectedIndices)
					chosen.add(photoFiles.get(i));
		}
		progress.resetProgress();
		progress.setMax(chosen.size());
		try {
			for (MBDB.Record r : chosen) {
				File f = Util.findRecordInBackup(backupFolder, r);
				if (f == null)
					throw new CrashReporter.BackupDeletedException();
				String name = FilenameUtils.getName(r.path);
				name = Util.getUniqueFilename(FilenameUtils.getBaseName(name), FilenameUtils.getExtension(name), dir.getPath());
				FileUtils.copyInputStreamToFile(EncryptionReader.openEncryptedFileForRead(f, r, keybag), new File(dir, name));
				progress.incrementProgress(1);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return true;
	}
}
