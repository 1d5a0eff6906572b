/*
 * Holds the app's backup domain names and plist path, and derives the account hash that names an
 * account's Documents folder: getMD5HashOf hashes a user name, and the plist readers pull the
 * username entry and either wrap it in a WeChatSelfInfo or hash it.
 */
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class WeChatUtil {

	public static final String WECHAT_GROUP_DOMAIN = "AppDomainGroup-group.com.tencent.xin";
	public static final String WECHAT_DOMAIN = "AppDomain-com.tencent.xin";
	public static final String WECHAT_PLIST = "Library/Preferences/group.com.tencent.xin.plist";
	
	/**
	 * One digest shared by all callers and created on first use.
	 */
	private static MessageDigest md5;
	private static final MessageDigest getMD5() {
		if (md5 == null) {
			try {
				md5 = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException nsae) {
				throw new RuntimeException(nsae);
			}
		}
		return md5;
	}
	
	public static String getMD5HashOf(String s) {
		try {
			MessageDigest md5 = getMD5();
			// The lock keeps reset, update and digest together for one caller; %032x zero-pads so
			// the result is always 32 hex digits.
			synchronized(md5) {
				md5.reset();
				md5.update(s.getBytes("UTF-8"));
				// treat the digest as unsigned so the hex form has no minus sign
				return String.format("%032x", new BigInteger(1, md5.digest()));
			}
		} catch (UnsupportedEncodingException noutf8) {
			throw new RuntimeException(noutf8);
		}
	}
	
	public static DecipherChatFileFilter.SelfInfo getUserInfo(Keybag keybag, File backupFolder, MBDB.Record r) throws IOException {
		try {
			NSObject plistContents = EncryptionReader.parsePlist(keybag, backupFolder, r);
			
			NSDictionary dict = (NSDictionary)plistContents;
			NSString username = (NSString)dict.objectForKey("wechat_group_se_username");
			NSString displayName = (NSString)dict.objectForKey("wechat_group_se_nickname");
			
			// A missing nickname is allowed; a missing username or any parse or cast failure
			// yields null.
			if (username == null) return null;
			
			return new WeChatSummary.WeChatSelfInfo(displayName, username);
		} catch (Exception e) {
			return null;
		}
	}
	
	public static String getUserMD5(Keybag keybag, File backupFolder, MBDB.Record r) throws IOException {
		try {
			NSObject plistContents = EncryptionReader.parsePlist(keybag, backupFolder, r);
			return getUserMD5(plistContents);
		} catch (Exception e) {
			return null;
		}
	}
	
	public static String getUserMD5(File fromFile) throws IOException {
		try {
			NSObject plistContents = PropertyListParser.parse(fromFile);
			return getUserMD5(plistContents);
		} catch (Exception e) {
			return null;
		}
	}
	
	public static String getUserMD5(NSObject nsobject) throws IOException {
		try {
			NSDictionary dict = (NSDictionary)nsobject;
			NSString username = (NSString)dict.objectForKey("wechat_group_se_username");
			
			if (username == null) return null;
			
			return getMD5HashOf(username.toString());
		} catch (Exception e) {
			// This overload throws on a non-dictionary or non-string value, while the record and
			// file overloads catch that and return null.
			throw new IOException(e);
		}
	}
	
}
