import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Backup file records indexed by domain, then path, for quick lookups.
 */
public class HashRecordList {
	private final HashMap<String, LinkedHashMap<String, MBDB.Record>> byDomain = new HashMap<String, LinkedHashMap<String, MBDB.Record>>();

	/** @return null for a null manifest */
	public static HashRecordList fromMBDB(MBDB mbdb) {
		if (mbdb == null) {
			return null;
		}
		HashRecordList retVal = new HashRecordList();
		for (MBDB.Record r : mbdb.getRecordList()) {
			retVal.add(r);
		}
		return retVal;
	}

	/** Like MBDB.findRecord, the first record for a domain and path wins. */
	public void add(MBDB.Record r) {
		LinkedHashMap<String, MBDB.Record> paths = byDomain.get(r.domain);
		if (paths == null) {
			paths = new LinkedHashMap<String, MBDB.Record>();
			byDomain.put(r.domain, paths);
		}
		paths.putIfAbsent(r.path, r);
	}

	public MBDB.Record findRecord(String domain, String path) {
		Map<String, MBDB.Record> paths = byDomain.get(domain);
		return paths == null ? null : paths.get(path);
	}

	public Iterable<MBDB.Record> getIterableDomainRecords(String domain) {
		Map<String, MBDB.Record> paths = byDomain.get(domain);
		return paths == null ? Collections.<MBDB.Record>emptyList() : paths.values();
	}

	public Iterator<MBDB.Record> getIteratorDomainRecords(String domain) {
		return getIterableDomainRecords(domain).iterator();
	}

	/** @return a new list of the records with this path in every domain */
	public List<MBDB.Record> getIterableFilesWithPath(String path) {
		ArrayList<MBDB.Record> retVal = new ArrayList<MBDB.Record>();
		for (Map<String, MBDB.Record> paths : byDomain.values()) {
			MBDB.Record r = paths.get(path);
			if (r != null) {
				retVal.add(r);
			}
		}
		return retVal;
	}

	public boolean isEmpty() {
		return byDomain.isEmpty();
	}
}
