/*
 * Turns an app bundle identifier into display information for reports: a name, an icon URL, a
 * store URL and an optional description. A static map serves both as lookup table and as cache. At
 * class load it is filled with fixed names for system screens, built-in apps and system services.
 * Other ids are looked up through the public iTunes lookup web service, and the result, or a
 * fallback built from the given name or the id itself, is stored in the map. isNoise separately
 * flags short visits to a few system screens.
 */
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringEscapeUtils;

public class iTunesTools {

	/**
	 * Display data for one bundle id. Static mappings set only a name and possibly an icon path,
	 * while store results also set the store URL, the description and isFromStore.
	 */
	static class AppInfo {
		public String appStoreUrl = null;
		public String appIconUrl = null;
		public String appName = null;
		public String description = null;
		/**
		 * True only for entries built from a store lookup result.
		 */
		public boolean isFromStore = false;
		
		public AppInfo(String url, String icoUrl, String storeName) {
			this.appStoreUrl = url;
			this.appIconUrl =  icoUrl;
			this.appName = storeName;
		}
		
		public AppInfo(String url, String icoUrl, String storeName, String desc) {
			this(url, icoUrl, storeName);
			this.description = desc;
		}
		
		/**
		 * Joins the name and the store URL; a static mapping such as Safari prints "Safari, null".
		 */
		@Override
        public String toString() {
        	StringBuilder sb = new StringBuilder();
        	sb.append(appName);
        	sb.append(", ");
        	sb.append(appStoreUrl);
        	return sb.toString();
        }
	}
	
	/**
	 * Keyed by bundle id. TreeMap keys are case-sensitive here, so "com.apple.MobileSMS" and
	 * "com.apple.mobilesms" are separate entries.
	 */
	private static Map<String, AppInfo> appInfoMap = new TreeMap<String, iTunesTools.AppInfo>();
	
	/**
	 * Of these ids, only LOCKSCREEN_BID, SPRINGBOARD_BID, SWITCHER_BID and PASSCODE_BID are
	 * checked by isNoise; the others only name static mappings.
	 */
	private static final String LOCKSCREEN_BID = "com.apple.lock-screen";
	private static final String SPRINGBOARD_BID = "com.apple.springboard.home-screen";
	private static final String SWITCHER_BID = "com.apple.springboard.app-switcher";
	private static final String PASSCODE_BID = "com.apple.springboard.passcode";
	private static final String SIRI_BID = "com.apple.Siri";
	private static final String CONTROL_CENTER_BID = "com.apple.control-center";
	private static final String SPOTLIGHT_SEARCH_BID = "com.apple.springboard.spotlight";
	private static final String PHONE_BID = "com.apple.mobilephone";
	
	static {
		// Runs once at class load, before any getAppInfo call, so outside trial mode every id
		// mapped here is answered from the map without a network request.
		createBundleMapping(CONTROL_CENTER_BID, "Built-In Control Center", null);
		createBundleMapping(SPOTLIGHT_SEARCH_BID, "Spotlight Search", null);
		createBundleMapping(LOCKSCREEN_BID, "Lock Screen", null);
		createBundleMapping(SPRINGBOARD_BID, "Home Screen", "app-icons/groups.png");
		createBundleMapping(SIRI_BID, "Siri", null);
		createBundleMapping(PASSCODE_BID, "Passcode Screen", null);
		createBundleMapping(PHONE_BID, "Phone", "app-icons/phone-2x.png");
		
		// Built-in apps
		createBundleMapping("com.apple.MobileSMS", "Messages", "app-icons/sms-2x.png");
		createBundleMapping("com.apple.mobilesafari", "Safari", "app-icons/safari-2x.png");
		createBundleMapping("com.apple.calculator", "Calculator", null);
		createBundleMapping("com.apple.mobilecal", "Calendar", null);
		createBundleMapping("com.apple.camera", "Camera", "app-icons/camera-2x.png");
		createBundleMapping("com.apple.mobiletimer", "Clock", null);
		createBundleMapping("com.apple.compass", "Compass", null);
		createBundleMapping("com.apple.MobileAddressBook", "Contacts", null);
		createBundleMapping("com.apple.facetime", "FaceTime", null);
		createBundleMapping("com.apple.mobileme.fmf1", "Find my Friends", null);
		createBundleMapping("com.apple.mobileme.fmip1", "Find my iPhone", null);
		createBundleMapping("com.apple.health", "Health", null);
		createBundleMapping("com.apple.home", "Home", null);
		createBundleMapping("com.apple.ibooks", "iBooks", null);
		createBundleMapping("com.apple.iclouddriveapp", "iCloud Drive", null);
		createBundleMapping("com.apple.mobilestore", "iTunes Store", null);
		createBundleMapping("com.apple.mobilemail", "Mail", null);
		createBundleMapping("com.apple.Maps", "Maps", null);
		createBundleMapping("com.apple.mobilesms", "Messages", null);
		createBundleMapping("com.apple.Music", "Music", null);
		createBundleMapping("com.apple.news", "News", null);
		createBundleMapping("com.apple.mobilenotes", "Notes", null);
		createBundleMapping("com.apple.mobileslideshow", "Photos", null);
		createBundleMapping("com.apple.podcasts", "Podcasts", null);
		createBundleMapping("com.apple.reminders", "Reminders", null);
		createBundleMapping("com.apple.Preferences", "Settings", "app-icons/settings.png");
		createBundleMapping("com.apple.stocks", "Stocks", null);
		createBundleMapping("com.apple.tips", "Tips", null);
		createBundleMapping("com.apple.tv", "TV\t", null);
		createBundleMapping("com.apple.videos", "Videos", null);
		createBundleMapping("com.apple.voicememos", "Voice Memos", null);
		createBundleMapping("com.apple.passbook", "Wallet", null);
		createBundleMapping("com.apple.bridge", "Watch", null);
		createBundleMapping("com.apple.weather", "Weather", null);
		
		createBundleMapping("com.apple.PassbookUIService", "Wallet", null);
		createBundleMapping("com.apple.springboard.today-view", "Today View", null);
		// This literal equals SWITCHER_BID, so it gives the app-switcher id its display name.
		createBundleMapping("com.apple.springboard.app-switcher", "App Switching", null);
		// Keys need not be reverse-DNS ids; process and class names like this one are matched as
		// plain strings.
		createBundleMapping("SBPowerDownController", "Power Down Screen", null);
		createBundleMapping("com.apple.CloudDocs.MobileDocumentsFileProvider", "iCloud Drive", null);
		
		createBundleMapping("com.apple.AppStore", "App Store/App Updates", null);
		
		// System services
		createBundleMapping("mDNSResponder", "Local Wifi Bonjour", null); 
		createBundleMapping("cloudd", "iCloud Syncing", null);
		createBundleMapping("lockdownd", "Wifi Sync to iTunes/Decipher Screen Time", null);
		createBundleMapping("afcd", "Wifi File Copying", null);
		createBundleMapping("apsd", "Push Notification Service", null);
	}
	
	public static AppInfo getAppInfo(String bundleid, String givenName, boolean trial) {
		// Never requests descriptions.
		return getAppInfo(bundleid, givenName, trial, false);
	}
	
	public static AppInfo getAppInfo(String bundleid, String givenName, boolean trial, boolean descriptions) {
		// Trial mode returns a fresh lock-icon placeholder for every id, skipping both the map and
		// the network and caching nothing.
		if (trial) 
			return new AppInfo(null, "images/lock.png", "An App");
		
		// A cached entry is returned even when descriptions is true and the entry was stored
		// without a description.
		AppInfo retVal = appInfoMap.get(bundleid);
		if (retVal!=null) {
			return retVal;
		}
		
		try
		{
			// A failure building the URL goes to the outer catch, which returns null and caches
			// nothing.
			URL apple = new URL("https://itunes.apple.com/lookup?bundleId=" + bundleid);
	        
	        try {

				// Network and parse errors from here on land in the inner catch, which logs them
				// and still caches the fallback.
				JsonReader reader = new JsonReader(new InputStreamReader(apple.openStream()));
				Gson gson = new GsonBuilder().create();
				
				// Reads top-level JSON values until none remain. Each value is parsed as a map,
				// and only the first element of its results list is examined.
				while (reader.hasNext()) {
					Map<String,Object> map = (Map<String,Object>) gson.fromJson(reader, Map.class);
					if (map!=null) {
						Object results = map.get("results");
						if (results!=null && results instanceof ArrayList) {
							ArrayList resultsArr = (ArrayList)results;
							if (resultsArr.size()>0) {
								Map m = (Map)resultsArr.get(0);
								String appUrl = (String)m.get("trackViewUrl");
								String icon60Url = (String)m.get("artworkUrl60");
								// The name is Java-unescaped, so literal escape sequences in the
								// text become real characters.
								String name = (String)m.get("trackCensoredName");
								if (name!=null)
									name = StringEscapeUtils.unescapeJava(name);
								String desc = null;
								
								// A result is accepted only if it has a store URL; without
								// trackViewUrl the loop goes on and ends in the fallback.
								if (appUrl!=null) {
									// Append the affiliate token
									appUrl+="&at=YOUR_AFFILIATE_TOKEN";
									// The description is read only when the caller asked for it.
									if (descriptions)
										desc = (String)m.get("description");
									retVal = new AppInfo(appUrl, icon60Url, name, desc);
									retVal.isFromStore = true;
									appInfoMap.put(bundleid, retVal);
									return retVal;
								}
							}
							
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
	        
	        // Nothing found in the store; fall back to the given name or the bundle id.
	        if (givenName==null)
	        	retVal = new AppInfo(null, null, bundleid);
	        else
	        	retVal = new AppInfo(null, null, givenName);
	        
        	// The fallback is cached too, so later calls for the same id skip the lookup; for
        	// example, an unknown id with givenName null is stored with the id itself as its name.
        	appInfoMap.put(bundleid, retVal);
	        return retVal;
		}
		catch (Exception e) {
			e.printStackTrace();
			// Only failures outside the inner try reach here; they return null and cache nothing.
			return null;
		}
	}
	
	private static void createBundleMapping(String bid, String title, String imgRefUrl) {
		// Static entries have no store URL and keep isFromStore false; mapping the same id again
		// replaces the earlier entry.
		appInfoMap.put(bid, new AppInfo(null, imgRefUrl, title));
	}
	
    
    /**
     * A visit of 60 seconds or less to the lock screen, home screen, app switcher or passcode
     * screen counts as noise, and anything longer or any other id does not. For example, 45
     * seconds on SPRINGBOARD_BID is noise, while 61 seconds is not.
     */
    public static boolean isNoise(String bid, long seconds) {
    	if (seconds<=60) {
    		return bid.equals(LOCKSCREEN_BID) || bid.equals(SPRINGBOARD_BID) || bid.equals(SWITCHER_BID) || bid.equals(PASSCODE_BID);
    	}
    	else
    		return false;
    }
}
