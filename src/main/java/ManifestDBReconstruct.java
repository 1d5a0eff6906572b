import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;

import org.apache.commons.io.FileUtils;

/**
 * In this class, we look for files to insert into the HashRecordList that were inferred from other file metadata
 */
class ManifestDBReconstruct extends ManifestDBLocked {
	/**
	 * Read from (typically a big chunk of) the backup manifest file, looking for a given sequence of bytes
	 * @param fis an InputStream where to read data for
	 * @param domainBytes array of bytes to look for
	 * @return true if scan succeeded, false if scan failed or EOF was found
	 * @throws IOException 
	 */
	public static boolean scanFor(InputStream fis, byte[] domainBytes) throws IOException {
		// Advances byte by byte until domainBytes has been matched in full, leaving the stream
		// just past the match. An empty domainBytes returns true without reading anything.
		byte[] currByteArr = new byte[1];
		int lookingFor = domainBytes.length;
		int lookingForDomainState = 0;
		while(true) {
			if (lookingForDomainState==lookingFor) {
				break;
			}
			if (fis.read(currByteArr)<1) {		
				return false;
			}
			byte currByte = currByteArr[0];
			// On a mismatch, progress restarts, and the same byte is checked again as a possible
			// first byte of the pattern.
			if (currByte!=domainBytes[lookingForDomainState]) {
				lookingForDomainState=0;
			}
				
			if (currByte==domainBytes[lookingForDomainState]) {
				++lookingForDomainState;
			} else {
				lookingForDomainState = 0;
			}		
		}
		if (lookingForDomainState!=lookingFor) {
			throw new RuntimeException("Scan failed "+lookingForDomainState);
		} else {
			return true;
		}
	}
	
	/**
	 * @param tempFile a temporary file holding the data to scan
	 * @param manifestKey the manifest key to use
     * @param backupFolder a backup folder against which to calculate the hashes of the found files
	 */
	public void reconstruct2(File tempFile, byte[] manifestKey, File backupFolder) {
		// Scans the whole file for binary plists, including ones nested inside others. Each one
		// that parses to an ArchivedObject whose RelativePath maps to a known domain becomes a
		// fake record.
		super.manifestKey = manifestKey;
		final int MARK_READ_LIMIT = 10*1024;
		HashSet<Long> idents = getUsedIdents();
		
		try {
			FileInputStream is = FileUtils.openInputStream(tempFile);
			BufferedInputStream fis = new BufferedInputStream(is);
			while(true) {
				boolean foundPlist = scanFor(fis, ManifestDB.FIRST_BYTES_BPLIST);
				if (!foundPlist) {return;}
				// Marks just after the header, so a failed candidate is rewound here and the scan
				// resumes at the next byte rather than after everything consumed.
				fis.mark(MARK_READ_LIMIT);
				int currReadPastMark = 2;
				ByteArrayOutputStream bigPlist = new ByteArrayOutputStream();
				byte[] currByteArr = new byte[1];
				// Nesting depth: each further header found inside adds one, and each end marker
				// removes one. The candidate is complete when the depth reaches zero.
				int nestedPlistStack = 1;
				int nestedStartProgress = 0;
				int nestedEndProgress = 0;
				boolean successfulScan = true;
				bigPlist.write(FIRST_BYTES_BPLIST, 0, FIRST_BYTES_BPLIST.length);
				while(nestedPlistStack>0) {
					// Stopping before MARK_READ_LIMIT bytes past the mark keeps the mark valid for
					// the reset() below.
					if (fis.read(currByteArr)<1 || (currReadPastMark++>=MARK_READ_LIMIT)) {
						// hit EOF or mark limit
						successfulScan = false;
						break;
					}
					byte b = currByteArr[0];
					bigPlist.write(b);
					if (b==FIRST_BYTES_BPLIST[nestedStartProgress]) {
						nestedStartProgress++;
						if (nestedStartProgress==FIRST_BYTES_BPLIST.length) {
							nestedStartProgress = 0;
							nestedPlistStack++;
						}
					} else {
						nestedStartProgress = 0;
						if (b==FIRST_BYTES_BPLIST[nestedStartProgress]) {
							++nestedStartProgress;
						}
					}
					// detect end_of_nested_plist marker (note that this is a little bit on the random side)
					if (nestedEndProgress<6) {
						// End marker: six or more zero bytes, then two bytes each in 1..4, then 24
						// footer bytes copied as they are. For example, 00 00 00 00 00 00 02 01 is
						// followed by 24 bytes.
						if (b==0) {
							nestedEndProgress++;
						} else {
							nestedEndProgress = 0;
						}
					} else if (nestedEndProgress==6) {
						if (b==0) {
							nestedEndProgress = 6;
						} else if (b==1 || b==2 || b==3 || b==4) {
							nestedEndProgress = 7;
						}
					} else {
						if (b==1 || b==2 || b==3 || b==4) {
							nestedEndProgress = 0;
							nestedStartProgress = 0;
							--nestedPlistStack;
							// collect the footer of a nested plist
							for(int i=0;i<6*4;++i) {
								if (fis.read(currByteArr)<1 || (currReadPastMark++>=MARK_READ_LIMIT)) {
									// hit EOF or mark limit
									successfulScan = false;
									break;
								}
								bigPlist.write(currByteArr[0]);
							}
							if (!successfulScan) {break;}
						} else if (b==0) {
							nestedEndProgress = 1;
						} else {
							nestedEndProgress = 0;
						}
						
					}
				}
				if (!successfulScan) {
					fis.reset();
					continue;
				}
				byte[] toParse = bigPlist.toByteArray();
				bigPlist = null;
				try {
					// A result that is not an ArchivedObject is dropped by rewinding to the mark.
					Object archive = KeyedArchiveReader.readArchive(toParse);
					if (!(archive instanceof KeyedArchiveReader.ArchivedObject)) {
						fis.reset();
						continue;
					}
					KeyedArchiveReader.ArchivedObject metadata = (KeyedArchiveReader.ArchivedObject) archive;
					String relativePath = metadata.stringForKey("RelativePath");
					String impliedDomain = null;
					// RelativePath prefixes decide the domain. A path matching none leaves
					// impliedDomain null, and the candidate is skipped.
					if (relativePath.startsWith("Library/SMS/Attachments") ||
							relativePath.startsWith("Media/PhotoStreamsData")) {
						impliedDomain = "MediaDomain";
					}else if (relativePath.startsWith("Media/PhotoData") ||
							relativePath.startsWith("Media/DCIM")) {
						impliedDomain = "CameraRollDomain";
					} else if (relativePath.startsWith("Library/SMS/sms.db") ||
							relativePath.startsWith("Library/AddressBook/") ||
							relativePath.startsWith("Library/SMS/Drafts/")) {
						impliedDomain = "HomeDomain";
					} else if (relativePath.startsWith("Documents/stitches/project_") ||
		                    relativePath.startsWith("Documents/stitches/current.stitch/")) {
		        impliedDomain = "AppDomain-com.bigblueclip.picstitch";
                    } else if (relativePath.startsWith("Documents/485e1bf2f4db6017c63462d3b25bf2f1/") ||
                                          relativePath.startsWith("share/485e1bf2f4db6017c63462d3b25bf2f1/")) {
                                        impliedDomain = "AppDomain-com.tencent.xin";
                    }
					// Zero-size entries get dbflags 2 and all others 1, until the backup lookup
					// below may raise it to 1.
					short dbflags;
					long size = metadata.longForKey("Size");
					if (size==0) {
						dbflags = 2;
					} else {
						dbflags = 1;
					}
					if (impliedDomain!=null) {
						ManifestDB.Record r = new ManifestDB.Record(null, impliedDomain, relativePath, dbflags, new ByteArrayInputStream(toParse)); 
						r.fileID = r.getFileID();
						if (Util.findRecordInBackup(backupFolder, r)!=null) {
							// file exists as non-fake record: make it non-fake in this copy (but don't store that)
							r.dbflags = 1;
						}
							
						addFakeRecord(r, idents, false);
					} 
					continue;
				} catch (Exception e) {
					// Any failure while parsing or building the record is printed with its cause
					// chain. The stream then rewinds so scanning continues after the header.
					for(Throwable t = e;t!=null;t = t.getCause()) {
						t.printStackTrace();
					}
					fis.reset();
					continue;
				} catch(OutOfMemoryError e) {
					// Caught separately because OutOfMemoryError is not an Exception. A bogus
					// candidate can claim huge sizes, and this keeps the scan going.
					for(Throwable t = e;t!=null;t = t.getCause()) {
						t.printStackTrace();
					}
					fis.reset();
					continue;
				}
				
			}
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}
}
