/*
 * Loads a backup manifest property list and, when normal parsing fails, rebuilds a minimal one
 * from raw bytes. parseManifest first tries a full parse. If that fails,
 * recoverKeysManifestFromFile scans the raw file for a keybag preamble and a manifest-key preamble
 * and copies a fixed number of bytes after each. That recovery runs first with one pair of
 * preambles, then with a second pair whose bytes are fixed up by SpaceByteTransformer.
 * reconstructManifestPlist takes a different approach: it copies bytes from the first plist header
 * until nested plist ends balance, writes them to a temp file and parses that.
 */
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;

public class ManifestPLReader {

	
	/**
	 * Any Throwable from the parser, OutOfMemoryError included, leads to byte-level recovery; if
	 * recovery itself throws, the result is null.
	 */
	public static NSDictionary parseManifest(File manifestFile) {	
		
		try {
			NSDictionary manifestDict = (NSDictionary) PropertyListParser.parse(manifestFile);
			return manifestDict;
		}
		catch (Throwable e) {
			// Requests garbage collection before the recovery scan, since the failed parse may
			// have been an out-of-memory error.
			System.gc();
			try {
				
					NSDictionary retVal = recoverKeysManifestFromFile(manifestFile, hexKB, hexMK, null);
					// The first pair counts only if the keybag preamble was found. Otherwise the
					// alternative pair is tried with SpaceByteTransformer, and that result is
					// returned whether or not it found anything.
					if(retVal.containsKey("BackupKeyBag")) {
						return retVal;
					}
					else {
						retVal  = recoverKeysManifestFromFile(manifestFile, henry, henMK, new SpaceByteTransformer());
						return retVal;
					}
				
			} catch (Throwable e1) {
				
				return null;
			}

			
		} 
	}

	/**
	 * Preamble pairs passed to recoverKeysManifestFromFile: hexKB with hexMK are used unchanged,
	 * henry with henMK together with SpaceByteTransformer.
	 */
	static String hexKB = "5645525300000004000000055459504500000004000000015555494400000010";
	static String henry = "5645525320202004202020055459504520202004202020015555494420202010";
	static String hexMK = "03000000";
	static String henMK = "03202020";
	private static String MANIFEST_KEY = "ManifestKey";
	private static String BACKUP_KEY_BAG = "BackupKeyBag";
	public static String MANIFEST_RECONSTRUCTED_KEY = "Reconstructed"; 
	
	private static final boolean DEBUG_RECONSTRUCTION = false;
	/**
	 * Total length of the recovered manifest key, preamble included; SpaceByteTransformer also
	 * uses this length to tell a manifest key from a keybag.
	 */
	static int MANIFEST_KEY_LENGTH = 44;
	
	/**
	 * Returns null on any exception; otherwise always marks the dictionary Reconstructed.
	 * IsEncrypted depends only on whether the manifest-key preamble was found.
	 */
	public static NSDictionary recoverKeysManifestFromFile(File manifestFile, String hexForKeybag, String hexForManifestKey, ByteTransformer bt) {
		NSDictionary retVal = new NSDictionary();
		try {
			FileInputStream is = FileUtils.openInputStream(manifestFile);
			
			byte[] keybagPreamble = MBDB.hexToBytes(hexForKeybag);
			
			// scanFor consumes the stream up to the end of the preamble, so the next read returns
			// the bytes that follow it.
			if (ManifestDBReconstruct.scanFor(is, keybagPreamble)) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream(1388);
				bos.write(keybagPreamble, 0, keybagPreamble.length);
				// The keybag is taken as 1388 bytes including the preamble; a 64-hex-digit
				// preamble is 32 bytes, leaving 1356 to read.
				byte[] remaining = new byte[1388-keybagPreamble.length];
				is.read(remaining);
				bos.write(remaining);
				bos.close();
				
				byte[] keybag = bos.toByteArray();
				// The transformer rewrites the array in place before it is stored.
				if (bt!=null) {
					bt.transform(keybag);
				}
				retVal.put(BACKUP_KEY_BAG, new NSData(keybag));
			}
			is.close();
			is = FileUtils.openInputStream(manifestFile);
			
			byte[] keyPreamble = MBDB.hexToBytes(hexForManifestKey);
			
			if (ManifestDBReconstruct.scanFor(is, keyPreamble)) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream(MANIFEST_KEY_LENGTH);
				bos.write(keyPreamble, 0, keyPreamble.length);
				// An 8-hex-digit key preamble is 4 bytes, so 40 more are read to reach 44.
				byte[] remaining = new byte[MANIFEST_KEY_LENGTH-keyPreamble.length];
				is.read(remaining);
				bos.write(remaining);
				bos.close();
				
				byte[] manifestKey = bos.toByteArray();
				if (bt!=null) {
					bt.transform(manifestKey);
				}
				retVal.put(MANIFEST_KEY, new NSData(manifestKey));
				retVal.put("IsEncrypted", new NSNumber(true));
			} else {
				retVal.put("IsEncrypted", new NSNumber(false));
			}
			
			// Fixed placeholder entries, since the real values cannot be recovered.
			retVal.put("Version", new NSString("10.0")); 
			retVal.put(MANIFEST_RECONSTRUCTED_KEY, new NSNumber(true));
			retVal.put("Applications", new NSDictionary()); 
			
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return retVal;
	
	
	}
	

	
	/**
	 * Turns 0x20 bytes into zero in place, working left to right. In a 44-byte array every space
	 * becomes zero. Otherwise a space becomes zero if the byte before it is zero (possibly just
	 * rewritten), if it sits in 04 20 98, or if another space follows. So 00 20 20 41 becomes 00
	 * 00 00 41, and 41 20 20 41 becomes 41 00 00 41, but a lone 41 20 41 is kept.
	 */
	static class SpaceByteTransformer implements ManifestPLReader.ByteTransformer {
		public void transform(byte[] arr) {
			for(int i=0;i<arr.length;++i) {
				if (arr[i]==' ') {
					
					if (arr.length==MANIFEST_KEY_LENGTH) {
						// in the manifest key, every space is turned into a zero
						arr[i] = 0;
					} else

					if (i>0 && arr[i-1]==0) {
						arr[i] = 0;
						continue;
					} else
					if (i>0 && arr[i-1]==4 && i<arr.length-1 && arr[i+1]==(byte)'\u0098') {
						// sequence 04 20 98
						arr[i] = 0;
						continue;
					} else if (i<arr.length-1 && arr[i+1]=='\u0020') {
						// 20 20, where the first 20 needs turning into a 00
						arr[i] = 0;
						continue;
					}		
				}
			}
		}
	}
	
	
	/**
	 * In-place rewrite applied to recovered keybag and manifest-key bytes.
	 */
	interface ByteTransformer {
		public void transform(byte[] bytes);
	}
	

	/**
	 * Read from (typically a big chunk of) the backup manifest file, looking for a given sequence of bytes
	 * @param fis an InputStream where to read data for
	 * @param fos an OutputStream where to print out data gobbled up (including the found bytes if any)
	 * @param domainBytes array of bytes to look for
	 * @return true if scan succeeded, false if scan failed or EOF was found
	 * @throws IOException 
	 */
	public static boolean scanFor(InputStream fis, byte[] domainBytes, OutputStream fos) throws IOException {
		byte[] currByteArr = new byte[1];
		int lookingFor = domainBytes.length;
		int lookingForDomainState = 0;
		while(true) {
			if (lookingForDomainState==lookingFor) {
				break;
			}
			if (fis.read(currByteArr)<1) {		
				return false;
			} else {
				fos.write(currByteArr);
			}
			byte currByte = currByteArr[0];
			// After a mismatch, only the current byte is rechecked against the first pattern byte,
			// so that byte can begin a new match.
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
	 * Returns the parsed dictionary, or null if no header is found, the input ends early or
	 * parsing fails. IOException is rethrown unchecked.
	 */
	public static NSDictionary reconstructManifestPlist(File manifestFile) {
		try {
			File reconstructFile = File.createTempFile("manifest", ".plist");
			// The temp copy is removed when the JVM exits.
			reconstructFile.deleteOnExit();
			
			System.out.println("Reconstruct file is: "+reconstructFile);
			
			FileInputStream is = FileUtils.openInputStream(manifestFile); // will be big, can't put all in mem
			BufferedInputStream fis = new BufferedInputStream(is);
			
			FileOutputStream bigPlist = FileUtils.openOutputStream(reconstructFile);
			
			// Everything read up to and including the first header is already in the temp file.
			boolean foundPlist = scanFor(fis, ManifestDB.FIRST_BYTES_BPLIST, bigPlist);
			if (!foundPlist) {
				return null;
			}
			
			byte[] currByteArr = new byte[1];
			int nestedPlistStack = 1;
			int nestedStartProgress = 0;
			int nestedEndProgress = 0;
			boolean successfulScan = true;
			while(nestedPlistStack>0) {
				if (fis.read(currByteArr)<1) {
					System.out.println("EOF or mark limit");
					// hit EOF or mark limit
					successfulScan = false;
					break;
				}
				byte b = currByteArr[0];
				bigPlist.write(b);
				// Partial match progress on the header bytes; when it mismatches, the current byte
				// is retried as the header's first byte.
				if (b==ManifestDB.FIRST_BYTES_BPLIST[nestedStartProgress]) {
					nestedStartProgress++;
					if (nestedStartProgress==ManifestDB.FIRST_BYTES_BPLIST.length) {
						nestedStartProgress = 0;
						// A complete header inside the copy raises the depth, so the end of an
						// inner plist does not end the copy.
						nestedPlistStack++;
					}
				} else {
					nestedStartProgress = 0;
					if (b==ManifestDB.FIRST_BYTES_BPLIST[nestedStartProgress]) {
						++nestedStartProgress;
					}
				}
				// detect end_of_nested_plist marker (note that this is a little bit on the random side)
				if (nestedEndProgress<6) {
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
							if (fis.read(currByteArr)<1) {
								System.out.println("EOF/MARK_READ_LIMIT at end of plist");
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
			// A truncated copy is not parsed.
			if (!successfulScan) {
				bigPlist.close();
				return null;
			}
			bigPlist.close();

			// A non-dictionary root would throw ClassCastException, which the generic catch prints
			// before returning null.
			return (NSDictionary) PropertyListParser.parse(reconstructFile);
			
			
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
		catch (Exception plfe) {
			System.out.println(plfe);
		}
		return null;
		
	}
	
	
}
