import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * The keychain items of a backup (KeychainDomain/keychain-backup.plist), listed by service,
 * server and account. The items can only be decrypted with an encrypted backup's keybag.
 */
public abstract class KeychainSummary extends PListScavengerSummary
{
	private static final String[][] KINDS = {{"genp", "Password"}, {"inet", "Internet Password"}, {"cert", "Certificate"}, {"keys", "Key"}};

	public KeychainSummary(HashRecordList hmbdb, MBDB mbdb, File backupFolder)
	{
		if (hmbdb == null || mbdb == null) // no manifest
			plistRecord = searchRawFiles(backupFolder, MBDB.KEYCHAIN_DOMAIN, MBDB.KEYCHAIN_BACKUP_PATH);
		else
			plistRecord = hmbdb.findRecord(MBDB.KEYCHAIN_DOMAIN, MBDB.KEYCHAIN_BACKUP_PATH);
		isEnabled = plistRecord != null;
	}

	public String getTitle()			{return "Keychain";}
	public String getImageName()		{return "gear32.png";}
	public String getLoadingTitle()		{return "Reading Keychain";}
	public String getLoadingMessage()	{return "Decrypting keychain items...";}
	public String getDefaultSaveName()	{return "keychain.html";}

	/** Writes a table of the keychain's items (only 3 in a trial); keychainDict null means there is no keychain. */
	public void writeKeychain(NSDictionary keychainDict, Keybag keybag, BufferedWriter htmlWriter, boolean isTrial, File backupFolder, String actualUDID) throws IOException
	{
		if (keychainDict == null) {
			htmlWriter.write("<br/><p>This backup holds no keychain.</p>");
			return;
		}
		if (keybag == null) {
			writeNeedsEncryption(htmlWriter, "Keychain data");
			return;
		}
		int limit = 3;
		int total = 0;
		int unreadable = 0;
		htmlWriter.write("<br/><table class=\"table table-striped\"><tr><th>Kind</th><th>Service</th><th>Server</th><th>Account</th><th>Label</th></tr>");
		for (String[] kind : KINDS) {
			NSObject items = keychainDict.objectForKey(kind[0]);
			if (!(items instanceof NSArray))
				continue;
			for (NSObject item : ((NSArray) items).getArray()) {
				Map<String, String> attrs = decryptItem((NSDictionary) item, keybag);
				if (attrs == null) {
					unreadable++;
					continue;
				}
				total++;
				if (isTrial && total > limit)
					continue;
				htmlWriter.write("<tr><td>" + kind[1] + "</td>");
				for (String key : new String[] {"svce", "srvr", "acct", "labl"}) {
					String value = attrs.get(key);
					htmlWriter.write("<td>" + (value == null ? "" : StringEscapeUtils.escapeHtml4(value)) + "</td>");
				}
				htmlWriter.write("</tr>");
			}
		}
		htmlWriter.write("</table>");
		if (unreadable > 0)
			htmlWriter.write("<p>" + unreadable + " items could not be decrypted (they can only be read on the device they came from).</p>");
		writeTrialFooter(htmlWriter, limit, "keychain items", total, actualUDID, isTrial, false, "keychain");
	}

	/**
	 * The string attributes of an item: its plain ones and those in v_Data, which is version (4 bytes),
	 * class (4), wrapped key length (4), the wrapped key, then the AES-GCM encrypted attributes and a
	 * 16-byte tag: a binary plist in version 2, a DER dictionary from version 3 on.
	 * @return null when v_Data can't be decrypted
	 */
	private static Map<String, String> decryptItem(NSDictionary item, Keybag keybag)
	{
		Map<String, String> attrs = new HashMap<String, String>();
		for (String key : item.allKeys()) {
			if (item.objectForKey(key) instanceof NSString)
				attrs.put(key, item.objectForKey(key).toString());
		}
		try {
			byte[] blob = ((NSData) item.objectForKey("v_Data")).bytes();
			ByteBuffer bb = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN);
			int version = bb.getInt(0);
			int keyLength = bb.getInt(8);
			byte[] key = keybag.unwrapKeyForClass((short) (bb.getInt(4) & 0xF), Arrays.copyOfRange(blob, 12, 12 + keyLength));
			// GCM with an empty IV starts its counter at 1; the tag is not checked
			byte[] counter = new byte[16];
			counter[15] = 1;
			Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(counter));
			byte[] plain = cipher.doFinal(blob, 12 + keyLength, blob.length - 12 - keyLength - 16);
			if (version == 2) {
				NSDictionary dict = (NSDictionary) PropertyListParser.parse(plain);
				for (String k : dict.allKeys()) {
					NSObject v = dict.objectForKey(k);
					if (v instanceof NSString)
						attrs.put(k, v.toString());
					else if (v instanceof NSData)
						attrs.put(k, new String(((NSData) v).bytes(), StandardCharsets.UTF_8));
				}
			} else {
				readDER(plain, attrs);
			}
			return attrs;
		} catch (Exception e) {
			return null;
		}
	}

	/** Adds the string values of a DER dictionary: a SET of SEQUENCEs of a UTF8String key and a value. */
	private static void readDER(byte[] der, Map<String, String> attrs)
	{
		int[] pos = {0};
		int end = derHeader(der, pos);
		while (pos[0] < end) {
			int pairEnd = derHeader(der, pos);
			String key = derString(der, pos);
			String value = derString(der, pos);
			if (key != null && value != null)
				attrs.put(key, value);
			pos[0] = pairEnd;
		}
	}

	/** Skips the tag and length at pos[0], leaving pos[0] at the contents; returns where they end. */
	private static int derHeader(byte[] der, int[] pos)
	{
		int p = pos[0] + 1;
		int length = der[p++] & 0xff;
		if (length >= 0x80) {
			int n = length & 0x7f;
			for (length = 0; n > 0; n--)
				length = (length << 8) | (der[p++] & 0xff);
		}
		pos[0] = p;
		return p + length;
	}

	/** Reads the element at pos[0], moving past it; its text for string and octet-string elements, else null. */
	private static String derString(byte[] der, int[] pos)
	{
		int tag = der[pos[0]] & 0xff;
		int end = derHeader(der, pos);
		int start = pos[0];
		pos[0] = end;
		if (tag == 0x0c || tag == 0x04 || tag == 0x13 || tag == 0x16)
			return new String(der, start, end - start, StandardCharsets.UTF_8);
		return null;
	}
}
