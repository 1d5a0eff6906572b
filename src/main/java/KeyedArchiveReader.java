/*
 * Reads and writes keyed archives, which are property lists whose "$objects" array holds every
 * object, whose "$top" dictionary holds UID references to the roots, and whose object dictionaries
 * point by "$class" to a class dictionary. Reading follows UIDs recursively from a root and builds
 * a tree of ArchivedObject, keeping strings, data and numbers as plist objects and turning inline
 * arrays into Object[]. Writing walks an ArchivedObject depth-first, and each object's UID is the
 * index at which it is appended to the objects list. The tree is then serialized as a binary
 * plist, through a cipher if one is given. ArchivedObject's typed accessors cast stored values to
 * the type the caller expects.
 */
import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.dd.plist.UID;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

public class KeyedArchiveReader {

	/**
	 * Key that holds the value array in both array and dictionary archives.
	 */
	public static final String NS_OBJECTS = "NS.objects";
	/**
	 * Key in each encoded object dictionary that holds the UID of its class dictionary; decoding
	 * skips it, and encoding adds it after all other properties.
	 */
	private static final String CLASSUID = "$class";
	private static final String DOLLAR_CLASSNAME = "$classname";
	private static final String DOLLAR_CLASSES = "$classes";

	/**
	 * One decoded object: its class name, the class names from "$classes", and its properties in a
	 * TreeMap, so iteration and toString run in key order. A property value is an NSString,
	 * NSData, NSNumber, a nested ArchivedObject, an Object[] from an inline array, or another
	 * NSObject.
	 */
	static class ArchivedObject {
		private String _className;
		private String[] _hierarchy;
		private TreeMap<String,Object> _properties;
		
		public ArchivedObject(String ofClass, NSArray hier) {
			_className = Util.boxIntern(ofClass);
			int length = hier.count();
			_hierarchy = new String[length];
			for (int i = 0; i < length; i++) {
				// Each hierarchy entry is taken by toString, so any plist element type is
				// accepted.
				_hierarchy[i] = Util.boxIntern(hier.objectAtIndex(i).toString());
			}
			_properties = new TreeMap<String,Object>();
		}
		/**
		 * The caller's array becomes the hierarchy by reference, with no copy.
		 */
		public ArchivedObject(String ofClass, String[] superclasses) {
			_className = ofClass;
			_hierarchy = superclasses;
			_properties = new TreeMap<String,Object>();
		}
		public void addProperty(String key, Object value) {
			_properties.put(key,value);
		}
		
		public void setBytes(String key, byte[] value) {
			_properties.put(key, new NSData(value));
		}

		public void setBytes(String key, NSData value) {
			_properties.put(key, value);
		}

		/**
		 * Numbers are kept as NSNumber, which addObject writes inline in the parent dictionary
		 * rather than as a separate indexed object.
		 */
		public void setLong(String key, long value) {
			_properties.put(key, new NSNumber(value));
		}
		public void setInt(String key, int value) {
			_properties.put(key, new NSNumber(value));
		}
		/**
		 * The short is widened to int, so shortForKey reads it back unchanged.
		 */
		public void setShort(String key, short value) {
			setInt(key, value);
		}

		public void setString(String key, String value) {
			_properties.put(key, new NSString(value));
		}
		
		/**
		 * A nested object gets its own slot and UID in the objects list when written.
		 */
		public void setNestedObject(String key, ArchivedObject value) {
			_properties.put(key, value);
		}

		public String toString() {
			StringBuilder sb = new StringBuilder(1000);
			sb.append(_className);
			sb.append(" {\n");
			for (Map.Entry<String,Object> entry : _properties.entrySet()) {
				sb.append(entry.getKey());
				sb.append(": ");
				Object val = entry.getValue();
				// Object[] values come from decoded inline arrays, and each element is printed on
				// its own line.
				if (val instanceof Object[]) {
					Object[] arr = (Object[]) val;
					sb.append("\t[");
					for (Object o : arr) {
						sb.append(o);
						sb.append(",\n\t");
					}
					sb.append("\t]");
				} else if (val instanceof NSData) {
					NSData d = (NSData) val;
					sb.append("(NSData)");
					sb.append(MBDB.bytesToHex(d.bytes()));
				} else {
					sb.append(val.toString());
				}
				sb.append(",\n");
			}
			sb.append("}");
			return sb.toString();
		}
		public Set<Entry<String,Object>> entrySet() { return _properties.entrySet(); }
		public Set<String> keySet() { return _properties.keySet(); }
		
		public void debugEntries() {
			for (String key : keySet()) {
				System.out.println("____" +key+"____");
				Object o = objectForKey(key);
				System.out.print(o.getClass()); System.out.println(" ");
				System.out.println(o);
				System.out.println("\n\n\n");
			}
		}
		public Object objectForKey(String key) {
			return _properties.get(key);
		}
		public String getClassname() {
			return _className;
		}
		public String[] getHierarchy() {
			return _hierarchy;
		}
		/**
		 * Accepts either raw NSData or a wrapper object whose "NS.data" property holds the bytes,
		 * and returns null when the key or that inner property is absent. Any other type throws
		 * with the type and value in the message.
		 */
		public byte[] bytesForKey(String key) {
			Object o = _properties.get(key);
			if (o instanceof ArchivedObject) {
				ArchivedObject nsmd = (ArchivedObject) o;
				o = nsmd._properties.get("NS.data");
			}
			if (o != null && !(o instanceof NSData))
				throw new RuntimeException("Expected bytes, got "+o.getClass()+" "+o.toString());
			NSData nsdata = (NSData) o;
			if (nsdata == null) { return null; }
			return nsdata.bytes();
		}
		/**
		 * Throws NullPointerException when the key is absent and ClassCastException when the value
		 * isn't an NSNumber; intForKey, shortForKey and floatingForKey behave the same.
		 */
		public long longForKey(String key) {
			NSNumber nsnum = (NSNumber) _properties.get(key);
			return nsnum.longValue();
		}
		public int intForKey(String key) {
			NSNumber nsnum = (NSNumber) _properties.get(key);
			return nsnum.intValue();
		}
		public short shortForKey(String key) {
			NSNumber nsnum = (NSNumber) _properties.get(key);
			// Narrowing keeps only the low 16 bits, for example 70000 becomes 4464.
			return (short) nsnum.intValue();
		}
		/**
		 * Returns null for an absent key and rewraps a conversion failure so the message names the
		 * key.
		 */
		public String stringForKey(String key) {
			Object o = _properties.get(key);
			if (o == null) { return null; }
			try {
				return archivedObjectAsString(o);
			} catch (RuntimeException r) {
				throw new RuntimeException(key+" was not a string", r);
			}
		}
		/**
		 * The string "$null", the placeholder held at index 0 of the objects array, maps to null.
		 * An NSMutableString object is unwrapped through its "NS.string" property, which goes
		 * through this same conversion.
		 */
		public static String archivedObjectAsString(Object o) {
			if (o instanceof NSString) {
				NSString s = (NSString) o;
				String retVal = s.toString();
				if (retVal.equals("$null"))
					return null;
				return retVal;
			} else if (o instanceof ArchivedObject) {
				ArchivedObject archive = (ArchivedObject) o;
				String classname = archive.getClassname();
				if (classname != null && classname.equals("NSMutableString"))
					return archive.stringForKey("NS.string");
				throw new RuntimeException("Not string: "+archive.getClassname());
			}
			throw new RuntimeException("Tried to treat: "+o+" as string");
		}
		public double floatingForKey(String key) {
			NSNumber nsnum = (NSNumber) _properties.get(key);
			return nsnum.doubleValue();
		}
		/**
		 * Returns null instead of throwing when the value is absent or isn't an NSDate. The
		 * "NS.time" seconds are truncated to a whole number before conversion, so 12.9 becomes 12.
		 */
		public Date nsdateForKey(String key) {
			Object o = _properties.get(key);
			if (o == null || !(o instanceof ArchivedObject))
				return null;
			ArchivedObject ao = (ArchivedObject) o;
			String clazz = ao.getClassname();
			if (clazz == null || !clazz.equals("NSDate"))
				return null;
			double time = ao.floatingForKey("NS.time");
			return PDB.dateWithAppleEpochSeconds((long) time);
		}
		/**
		 * Applies the same checks as nsdateForKey but throws on failure and returns the raw
		 * seconds with their fraction.
		 */
		public double nsdateLongForKey(String key) {
			Object o = _properties.get(key);
			if (o == null || !(o instanceof ArchivedObject))
				throw new RuntimeException("Expected NSDate, got: "+o);
			ArchivedObject ao = (ArchivedObject) o;
			String clazz = ao.getClassname();
			if (clazz != null && clazz.equals("NSDate")) {
				return ao.floatingForKey("NS.time");
			} else {
				throw new RuntimeException(key+" does not map to NSDate");
			}
		}
		/**
		 * Returns the "NS.relative" string of an NSURL value and throws for any other value.
		 */
		public String relativeUrlForKey(String key) {
			Object o = _properties.get(key);
			if (o == null || !(o instanceof ArchivedObject))
				throw new RuntimeException("Expected NSURL, got: "+o);
			ArchivedObject ao = (ArchivedObject) o;
			String clazz = ao.getClassname();
			if (clazz != null && clazz.equals("NSURL")) {
				return ao.stringForKey("NS.relative");
			} else {
				throw new RuntimeException(key+" does not map to NSURL");
			}
		}
		/**
		 * Returns the text "(null)" for an absent key. Unlike stringForKey, it returns "$null" as
		 * it stands and doesn't unwrap NSMutableString.
		 */
		public String nonNullStringForKey(String key) {
			Object o = _properties.get(key);
			if (o == null)
				return "(null)";
			if (o instanceof ArchivedObject) {
				ArchivedObject a = (ArchivedObject) o;
				throw new RuntimeException(key+" mapped to ArchivedObject of type "+a.getClassname()+", not NSString");
			}
			NSString s = (NSString) o;
			return s.toString();
		}
		public ArchivedObject nestedObjectForKey(String key) {
			return (ArchivedObject) _properties.get(key);
		}
		/**
		 * An absent key or the "$null" placeholder gives null; any other non-ArchivedObject value
		 * throws ClassCastException.
		 */
		public ArchivedObject maybeObjectForKey(String key) {
			Object o = _properties.get(key);
			if (o == null)
				return null;
			if (o instanceof NSString && o.toString().equals("$null"))
				return null;
			return (ArchivedObject) o;
		}
		/**
		 * True for a "$null" placeholder too, because it is stored as a non-null NSString.
		 */
		public boolean hasKey(String key) {
			return objectForKey(key)!=null;
		}
		/**
		 * Throws an error if this has keys other than the specified set.
		 * @param keys The expected keys in this dictionary.
		 */
		public void errorIfExtraKeys(String[] keys) {
			Set<String> keySet = keySet();
			ArrayList<String> hasAny = new ArrayList<String>(keySet.size());
			for (String s : keySet) {
				hasAny.add(s);
			}
			// Each expected key is removed once. Expected keys missing from the archive are
			// ignored, so only keys outside the list cause the throw.
			for (String s : keys) {
				hasAny.remove(s);
			}
			if (hasAny.size() > 0) {
				StringBuilder sb = new StringBuilder();
				for (String s : hasAny) {
					sb.append(s); sb.append(",");
				}
				throw new RuntimeException("Archive has other keys: "+sb);
			}
		}
		/**
		 * Dictionary archives hold parallel "NS.keys" and "NS.objects" arrays. The key is found by
		 * linear equals search against the decoded keys, which are usually NSString, and the value
		 * at the same index is returned. A key that isn't found gives null.
		 */
		public Object archivedDictionaryObjectForKey(Object key) {
			Object[] keys = (Object[]) objectForKey("NS.keys");
			for (int i = 0; i < keys.length; i++) {
				Object otherKey = keys[i];
				if (key.equals(otherKey)) {
					Object[] values = (Object[]) objectForKey("NS.objects");
					return values[i];
				}
			}
			return null;
		}
		public Object[] archivedArrayGetObjects() {
			return (Object[]) objectForKey("NS.objects");
		}
	}

	/**
	 * Gets the record's plist through EncryptionReader with the keybag and backup folder, then
	 * decodes it like the other overloads.
	 */
	public static Object readArchive(MBDB.Record r, File backupFolder, Keybag keybag) throws Exception {
		NSObject plistContents = EncryptionReader.parsePlist(keybag, backupFolder, r);
		return readArchive((NSDictionary) plistContents);
	}
	
	public static Object readArchive(File f) throws Exception {
		NSDictionary nsdict = (NSDictionary) PropertyListParser.parse(f);
		return readArchive(nsdict);
	}

	public static Object readArchive(InputStream is) throws Exception {
		NSDictionary nsdict = (NSDictionary) PropertyListParser.parse(is);
		return readArchive(nsdict);
	}

	public static Object readArchive(byte[] bytes) throws Exception {
		NSObject parseResult = PropertyListParser.parse(bytes);
		return readArchive((NSDictionary) parseResult);
	}

	/**
	 * A null dictionary gives null; otherwise decoding starts from the UID stored under "root" in
	 * "$top".
	 */
	public static Object readArchive(NSDictionary nsdict) {
		if (nsdict == null)
			return null;
		
		NSDictionary nsTopDict = (NSDictionary) nsdict.objectForKey("$top");
		UID top = (UID) nsTopDict.objectForKey("root");
		NSArray nsObjectsArr = (NSArray) nsdict.objectForKey("$objects");
		
		return decodeObject(top, nsObjectsArr);
	}
	
	/**
	 * Each named entry in "$top" is decoded independently against the shared objects array, and
	 * the results are keyed by entry name in sorted order.
	 */
	public static Map<String,Object> readMultiTopArchive(File f) throws Exception {
		NSDictionary nsdict = (NSDictionary) PropertyListParser.parse(f);
		if (nsdict == null)
			return null;
		
		NSArray nsObjectsArr = (NSArray) nsdict.objectForKey("$objects");
		NSDictionary nsTopDict = (NSDictionary) nsdict.objectForKey("$top");
		TreeMap<String,Object> retVal = new TreeMap<String,Object>();
		for (String key : nsTopDict.keySet()) {
			UID top = (UID) nsTopDict.objectForKey(key);
			Object decoded = decodeObject(top, nsObjectsArr);
			retVal.put(key.toString(), decoded);
		}
		return retVal;
	}

	/**
	 * UIDs are followed, strings, data and numbers are returned as they stand, dictionaries become
	 * ArchivedObject, and any other type throws. Every reference is decoded afresh, so an object
	 * referenced from two places becomes two separate copies.
	 */
	private static Object decodeObject(NSObject nsObj, NSArray nsObjectsArr) {
		if (nsObj instanceof UID) {
			return decodeObject((UID) nsObj, nsObjectsArr);
		}
		
		if (nsObj instanceof NSString || nsObj instanceof NSData || nsObj instanceof NSNumber)
			return nsObj;
		
		if (!(nsObj instanceof NSDictionary)) {
			throw new RuntimeException("Unexpected type of referenced object: "+nsObj.getClass());
		}
		NSDictionary nsObjInfo = (NSDictionary) nsObj;

		// The class dictionary is itself an entry in "$objects", found through the "$class" UID.
		UID classRef = (UID) nsObjInfo.objectForKey(CLASSUID);
		NSDictionary nsClassDict = (NSDictionary) nsObjectsArr.objectAtIndex(uidToInt(classRef));
		String classname = nsClassDict.objectForKey(DOLLAR_CLASSNAME).toString();
		NSArray classHierarchy = (NSArray) nsClassDict.objectForKey(DOLLAR_CLASSES);
		ArchivedObject retVal = new ArchivedObject(classname, classHierarchy);
		
		for (Entry<String,NSObject> entry : nsObjInfo.entrySet()) {
			String key = entry.getKey();
			if (key.equals(CLASSUID)) {
				// skip
				continue;
			}
			
			Object value = entry.getValue();
			if (value instanceof UID) {
				value = decodeObject((UID) value, nsObjectsArr);
			} else if (value instanceof NSArray) {
				NSArray valueArr = (NSArray) value;
				int len = valueArr.count();
				Object[] newValue = new Object[len];
				for (int i = 0; i < len; i++) {
					newValue[i] = decodeObject(valueArr.objectAtIndex(i), nsObjectsArr);
				}
				value = newValue;
			}
			retVal.addProperty(key, value);
		}
		
		return retVal;
	}

	/**
	 * Turns the UID into an index into "$objects" and decodes the entry found there.
	 */
	private static Object decodeObject(UID objIndex, NSArray nsObjectsArr) {
		NSObject nsObj = nsObjectsArr.objectAtIndex(uidToInt(objIndex));
		return decodeObject(nsObj, nsObjectsArr);
	}

	/**
	 * The class map is keyed by class name alone, so every object of one class shares the class
	 * dictionary built for the first such object.
	 */
	public static byte[] writeArchive(ArchivedObject obj, Cipher withCipher) throws IOException {
		// Order:  1) associate all archived objects with a hash key/value rep
		//         2) put in order
		TreeMap<String,UID> classMap = new TreeMap<String,UID>(); // for now, we don't keep track of the hierarchy (don't make a unique one for each superclass combination)
		ArrayList<NSObject> objects = new ArrayList<NSObject>(); // none yet
		
		// Index 0 is kept for the "$null" placeholder, so the root always gets UID 1.
		objects.add(new NSString("$null"));
		// for the other kinds of objects, we recursively add.
		UID root = addObject(obj, objects, classMap);

		NSArray objectsArr = new NSArray(objects.size());
		for (int i = 0; i < objects.size(); i++) {
			objectsArr.setValue(i, objects.get(i));
		}
		
		NSDictionary nsdict = new NSDictionary();
		// Writes the "$version" and "$archiver" header fields next to "$objects" and "$top".
		nsdict.put("$version", new NSNumber(100000));
		nsdict.put("$objects", objectsArr);
		nsdict.put("$archiver", new NSString("NSKeyedArchiver"));
		NSDictionary nsTopDict = new NSDictionary();
		nsTopDict.put("root", root);
		nsdict.put("$top", nsTopDict);

		ByteArrayOutputStream baos = new ByteArrayOutputStream(800);
		OutputStream outStream = baos;
		// With a cipher, the plist bytes are encrypted as they are written.
		if (withCipher != null) {
			outStream = new CipherOutputStream(baos, withCipher);
		}
		BinaryPropertyListWriter.write(outStream, nsdict);
		// Closing is needed before reading the buffer, because CipherOutputStream writes its final
		// block only on close.
		outStream.close();
		return baos.toByteArray();
	}

	/**
	 * Appends the object to the list and returns its index as a UID.
	 */
	private static UID addObject(Object obj, ArrayList<NSObject> objects, TreeMap<String, UID> classMap) {
		if (obj instanceof NSString || obj instanceof NSData) {
			// Strings and data are appended each time with no deduplication, so the same string
			// stored twice takes two slots.
			int retVal = objects.size();
			objects.add((NSObject)obj);
			return intToUID(retVal); 
		} else if (obj instanceof ArchivedObject) {
			ArchivedObject archive = (ArchivedObject) obj;
			NSDictionary encoded = new NSDictionary();
			// The parent's slot is taken before its children are added, so a parent's index is
			// always lower than its children's.
			int retVal = objects.size();
			objects.add(encoded);
			
			for (Entry<String,Object> entry : archive.entrySet()) {
				NSObject toAdd;
				Object o = entry.getValue();
				String key = entry.getKey();
				// NSData stored under "NS.data" stays inline in its dictionary, while NSData under
				// any other key becomes a separate object. NSNumber and other plain NSObjects fall
				// through to the inline branch.
				if (o instanceof ArchivedObject || o instanceof NSString || (o instanceof NSData && !key.equals("NS.data"))) {
					// recur
					toAdd = addObject(o, objects, classMap);
				} else if (o instanceof Object[]) {
					Object[] arr = (Object[]) o;
					NSArray nsArr = new NSArray(arr.length);
					for (int i = 0; i < arr.length; i++) {
						// Numbers in arrays stay inline, and every other element becomes a UID
						// reference.
						NSObject element = arr[i] instanceof NSNumber ? (NSNumber) arr[i] : addObject(arr[i], objects, classMap);
						nsArr.setValue(i, element);
					}
					toAdd = nsArr;
				} else {
					// A value of any other Java type fails here with ClassCastException.
					toAdd = (NSObject) o;
				}
				encoded.put(key, toAdd);
			}
			String name = archive.getClassname();
			UID classDictUID = classMap.get(name);
			if (classDictUID == null) {
				NSDictionary classDict = new NSDictionary();
				classDict.put(DOLLAR_CLASSNAME, name);
				String[] classes = archive.getHierarchy();
				NSArray hierArr = new NSArray(classes.length);
				for (int i = 0; i < classes.length; i++) {
					hierArr.setValue(i, new NSString(classes[i]));
				}
				classDict.put(DOLLAR_CLASSES, hierArr);
				// A new class dictionary is appended after the object's children, so it follows
				// them in index order.
				classDictUID = intToUID(objects.size());
				objects.add(classDict);
			}
			encoded.put(CLASSUID, classDictUID);
			return intToUID(retVal);
		} else {
			throw new RuntimeException("Not handled addObject: "+obj.getClass());
		}
	}

	/**
	 * Picks a reader by the UID byte width, 1, 2 or 4; any other width throws.
	 */
	public static int uidBytesToInt(byte[] bytes) {
		if (bytes.length == 1) {
			return MBDB.readu8(bytes, 0);
		} else if (bytes.length == 2) {
			return MBDB.readu16(bytes, 0);
		} else if (bytes.length == 4) {
			return (int) MBDB.readu32(bytes, 0);
		} else {
			throw new RuntimeException("too big byte UID array: "+bytes.length);
		}
	}

	public static int uidToInt(UID ref) {
		return uidBytesToInt(ref.getBytes());
	}

	/**
	 * UIDs are written as a single byte and indexes above 127 throw, so one written archive holds
	 * at most 128 objects, for example index 5 becomes the byte 5.
	 */
	public static UID intToUID(int x) {
		if (x > 127) {
			throw new RuntimeException("too big UID int: "+x);
		}
		return new UID(null, new byte[] { (byte) x });
	}

	/**
	 * Prints a dictionary for debugging; each nesting level adds one tab through printThing.
	 */
	private static void printDict(NSDictionary nsdict, String tabify) {
		for (Entry<String,NSObject> entry : nsdict.entrySet()) {
			NSObject value = entry.getValue();
			System.out.print(tabify);
			System.out.print(entry.getKey()+" --> ("+value.getClass()+") ");
			printThing(value, tabify);
		}
	}
	
	private static void printArray(NSArray nsarray, String tabify) {
		NSObject[] values = nsarray.getArray();
		for (int i = 0; i < values.length; i++) {
			NSObject value = values[i];
			System.out.print(tabify);
			System.out.print(i+" => ");
			printThing(value, tabify);
		}
	}
	
	private static void printThing(NSObject value, String tabify) {
		if (value instanceof UID) {
			UID uid = (UID) value;
			byte[] bytes = uid.getBytes();
			// Prints a UID with its decoded index into "$objects".
			System.out.println("(UID: "+uid.getName()+") "+uidBytesToInt(bytes));
		} else if (value instanceof NSDictionary) {
			System.out.println("{");
			printDict((NSDictionary)value, tabify+"\t");
			System.out.print(tabify);
			System.out.println("}");
		} else if (value instanceof NSArray) {
			System.out.println("[");
			printArray((NSArray)value, tabify+"\t");
			System.out.print(tabify);
			System.out.println("]");
		} else {
			System.out.println(value);
		}
	}
	
}
