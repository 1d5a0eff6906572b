import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.lang.Rational;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.ExifThumbnailDirectory;
import com.drew.metadata.exif.GpsDirectory;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageDataProvider;
import org.eclipse.swt.graphics.ImageFileNameProvider;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class Util 
{
    private static String PRODUCT_NAME_PREFIX_WIN;
    private static String PRODUCT_NAME_PREFIX_MAC;
    private static String PRODUCT_INSTALLER_EXTENSION_WIN;
    private static String TM_INFO;
    public static String currentVersion;
    private static String updateBaseURL;
    
    private static boolean USES_CIPHER_UPDATE = false;
    
    public static boolean WILL_UPDATE_TO_5 = true;
    
    public static boolean WILL_UPDATE_TO_7 = true;

    public static boolean IS_MAC;

    private static HashMap<String, Image> filePathToImage;
    private static HashMap<String, Image> resourcePathToImage;    
    private static long lastRun;
    private static final Pattern imagePattern;
    private static final Pattern heicPattern;
    private static final Pattern webpPattern;
    private static final Pattern svgPattern;
    private static final Pattern audioPattern;
    private static final Pattern videoPattern;
    private static final Pattern ktxPattern;
    private static final Pattern dbPattern;
    private static final Pattern pdfPattern;
    private static final Pattern plistPattern;
    private static final long ONE_K = 1000;
    private static final int PHONE_SUFFIX_MATCH_LENGTH = 7;

    static {
        if (WILL_UPDATE_TO_5) {
            PRODUCT_NAME_PREFIX_WIN = (char)Registration.getProductCode() + "_windows";
            PRODUCT_NAME_PREFIX_MAC = (char)Registration.getProductCode() + "_mac";
        }
        
        switch(Kind.softwareKind) {
            case TMATTACH:
            case TEXTMESSAGE:
                if (WILL_UPDATE_TO_7)
                	currentVersion = "13.4.0"; 
                else if (WILL_UPDATE_TO_5)
                    currentVersion = "5.5.25";
                else
                    currentVersion = "4.4.3";

                if (WILL_UPDATE_TO_5) {
                	if (isLeopardOrSnow())
                		updateBaseURL = "http://vendor.example/updates/leopards";
                	else
                		updateBaseURL = "http://vendor.example/updates";
                } else {
                    updateBaseURL = "http://vendor.example/dtmu";
                    PRODUCT_NAME_PREFIX_WIN = "tm_windows";
                    PRODUCT_NAME_PREFIX_MAC = "tm_mac";
                }
                PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
                TM_INFO = "tm_info";
                break;
            case VOICEMAIL:
                if (WILL_UPDATE_TO_7)
                	currentVersion = "13.2.1"; 
                else if (WILL_UPDATE_TO_5)
                    currentVersion = "5.2.3";
                else
                    currentVersion = "4.3.0";
                if (WILL_UPDATE_TO_5) {
                	if (isLeopardOrSnow())
                		updateBaseURL = "http://vendor.example/updates/leopards";
                	else
                		updateBaseURL = "http://vendor.example/updates";
                } else {
                    updateBaseURL = "http://vendor.example/dvmu";
                    PRODUCT_NAME_PREFIX_WIN = "vm_windows";
                    PRODUCT_NAME_PREFIX_MAC = "vm_mac";
                }                
                PRODUCT_INSTALLER_EXTENSION_WIN = ".exe";
                TM_INFO = "vm_info";                
                break;
            case SCAVENGER: 
                if (WILL_UPDATE_TO_7)
                	currentVersion = "13.4.2";
                else
                    currentVersion = "5.0.27";
                if (isLeopardOrSnow())
                    updateBaseURL = "http://vendor.example/updates/leopards";
                else
                    updateBaseURL = "http://vendor.example/updates";
                PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
                TM_INFO = "bb_info";
                break;
            case ADDRESSBOOK:
                currentVersion = "5.0.4"; 
                updateBaseURL = "http://vendor.example/updates";
                PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
                TM_INFO = null;
                break;
            case CLEANER:
                currentVersion = "8.0.1";
                if (isLeopardOrSnow())
                    updateBaseURL = "http://vendor.example/updates/leopards";
                else
                    updateBaseURL = "http://vendor.example/updates";
                PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
                break;
            case REPAIR:
                currentVersion = "13.4.3"; 
                if (isLeopardOrSnow())
                    updateBaseURL = "http://vendor.example/updates/leopards";
                else
                    updateBaseURL = "http://vendor.example/updates";
                PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
                break;
            case WHATSAPP:
                currentVersion = "13.4.1"; 
                if (isLeopardOrSnow())
                    updateBaseURL = "http://vendor.example/updates/leopards";
                else
                    updateBaseURL = "http://vendor.example/updates";
                PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
                break;
            case BATTERY:
                currentVersion = "7.0.0"; 
                if (isLeopardOrSnow())
                    updateBaseURL = "http://vendor.example/updates/leopards";
                else
                    updateBaseURL = "http://vendor.example/updates";
                PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
                break;
            case ACTIVITY:
                currentVersion = "13.2.0"; 
                if (isLeopardOrSnow())
                    updateBaseURL = "http://vendor.example/updates/leopards";
                else
                    updateBaseURL = "http://vendor.example/updates";
                PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
                break;                
            case REFRESH:
                currentVersion = "13.2.0"; 
                if (isLeopardOrSnow())
                    updateBaseURL = "http://vendor.example/updates/leopards";
                else
                    updateBaseURL = "http://vendor.example/updates";
                PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
                break; 
            case PLTOOL:
            case SCREEN:
                currentVersion = "13.0.0"; 
                if (isLeopardOrSnow())
                    updateBaseURL = "http://vendor.example/updates/leopards";
                else
                    updateBaseURL = "http://vendor.example/updates";
                PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
                break;
            case ICLOUD:             
                currentVersion = "11.0.0";
                if (isLeopardOrSnow())
                    updateBaseURL = "http://vendor.example/updates/leopards";
                else
                    updateBaseURL = "http://vendor.example/updates";
                PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
                break; 
            case MESSENGER:
                currentVersion = "1.3.5"; 
                break;
		default:
			throw new RuntimeException("Need to fill in product version");
        }

        // figure out if we're running on a mac; anything else is treated as windows
        String os = System.getProperty("os.name");
        if (os == null) {
            IS_MAC = false;
        } else {
            IS_MAC = os.contains("Mac") || os.contains("mac");
        }

        filePathToImage = new HashMap<String, Image>();
        resourcePathToImage = new HashMap<String, Image>();
        lastRun = -1;

        imagePattern = Pattern.compile(".*[.](?:jpg|jpeg|JPG|JPEG|gif|GIF|giff|GIFF|tif|TIF|tiff|TIFF|png|PNG|altPath)$");
        heicPattern = Pattern.compile(".*[.](?:heic|HEIC)$");
        webpPattern = Pattern.compile(".*[.](?:(?i)webp)$");
        svgPattern = Pattern.compile(".*[.](?:(?i)svg)$");
        audioPattern = Pattern.compile(".*[.](?:m4a|M4A|aac|AAC|AIFF|aiff|mp3|MP3|wav|WAF|3gp|3GP|amr|AMR|caf|CAF|opus)$");
        videoPattern = Pattern.compile(".*[.](?:mov|MOV|avi|AVI|qt|QT|wmv|WMV|mp4|MP4|m4p|M4P|m4v|M4V|m4a|M4A|mpg|MPG|mpeg|MPEG|m4v|M4V|3gp|3GP|3g2|3G2)$");
        ktxPattern = Pattern.compile(".*[.](?:(?i)ktx)$");
        dbPattern = Pattern.compile(".*[.](?:(?i)db|(?i)sqlite|(?i)sqlitedb|(?i)storedata)$");
        pdfPattern = Pattern.compile(".*[.](?:(?i)pdf)$");
        plistPattern = Pattern.compile(".*[.](?:(?i)plist)$");
    }
    
    public static String getVersionString() {
        return Util.getProductName() + " " + currentVersion;
    }

    public static String getMajorVersionString() {
        String tmp = currentVersion;
        int firstDot = tmp.indexOf(".");
        if (firstDot > 0) {
            tmp = new String(tmp.substring(0, firstDot));
        }

        return Util.getProductName() + " " + tmp;
    }

    public static String getBackupTag() {
        switch(Kind.softwareKind) {
            case TMATTACH:
            case SCAVENGER:
            case ADDRESSBOOK:
            case WHATSAPP:
                return "DecipherBB.Tag.SafeToErase";
            case TEXTMESSAGE:
                return "DecipherTM10.Mark.SafeToErase";
            case VOICEMAIL:
                return "DecipherVM10.Mark.SafeToErase";
            case PLTOOL:
            case SCREEN:
                return "Decipher.PV.SafeToErase"; 
            default:
                return "PleaseEraseMe.Decipher";
        }        
    }

    public static String getProductName() {
        switch(Kind.softwareKind) {
            case TMATTACH:
                return "BETA: DTM Attachment Recovery";
            case TEXTMESSAGE:
                return "Decipher TextMessage";
            case VOICEMAIL:
                return "Decipher VoiceMail";
            case SCAVENGER:
                return "Decipher Backup Browser";
            case ADDRESSBOOK:
                return "Decipher Contact Browser";
            case CLEANER:
                return "Decipher Phone Cleaner";
            case REPAIR:
                return "Decipher Backup Repair";
            case WHATSAPP:
                return "Decipher Chat";
            case BATTERY:
                return "Decipher Battery Status";
            case ACTIVITY:
                return "Decipher Activity Transfer";    
            case REFRESH:
                return "Decipher Phone Refresh";
            case PLTOOL:    
            case SCREEN:
                return "Decipher Screen Time";
            case ICLOUD:                  
                return "Decipher iCloud Backup Downloader";
            case MESSENGER:
                return "Decipher Messenger Export";
		default:
			throw new RuntimeException("Add product name");
                
        }
    }

    public static StringBuilder getWelcomeURLPrefix() {
        StringBuilder sb = new StringBuilder("http://vendor.example/welcome/");
        switch(Kind.softwareKind) {
          case TEXTMESSAGE:
              sb.append("tm-welcome.html");
              break;
          case VOICEMAIL:
              sb.append("vm-welcome.html");
              break;
          case SCAVENGER:
          case PLTOOL:
              sb.append("bb-welcome.html");
              break;
          case WHATSAPP:
              sb.append("wa-welcome.html");
              break;
          default: {
              throw new RuntimeException("Put in a welcome url");
          }
        }
        return sb;
    }

    public static String getWelcomeURL(long numDevices) {
        StringBuilder retVal = getWelcomeURLPrefix();
        if (Registration.isPerDeviceTrial())
            retVal.append("?trial=yes");
        else {
            retVal.append("?lc=");
            retVal.append(Registration.getLicenseCode());
        }
        retVal.append("&devices=" + numDevices);
        retVal.append("&version=");
        retVal.append(Util.currentVersion);
        return retVal.toString();
    }

    public static boolean isWelcomeURL(String url) {
        return url != null && url.contains("vendor.example/welcome");
    }

    public static String getBackupLabel() {
        switch(Kind.softwareKind) {
            case TMATTACH:
            case SCAVENGER:
            case ADDRESSBOOK:
            case WHATSAPP:
                return "Backup Date: ";
            default:
                return "Last Backup: ";
        }
    }

    public static String getBackupLabel(String type) {
        if (type == null || type.startsWith("iPhone") || type.startsWith("iPad") || type.startsWith("iPod"))
            return getBackupLabel();
        else
            return "Last Import: ";
    }

    public static String getBackupIcon(String type, boolean isRegistered, boolean isEncrypted) {
        if (type != null && (StringUtils.startsWithIgnoreCase(type, "iPhone11,") || StringUtils.startsWithIgnoreCase(type, "iPhone12,") || type.equals("iPhone10,6"))) {
            if (isEncrypted) {
                if (isRegistered)
                    return "notch_active_enc.png";
                else
                    return "notch_plain_enc.png";
            } else {
                if (isRegistered)
                    return "notch_active.png";
                else
                    return "notch_plain.png";
            }
        } else if (isEncrypted) {
            if (isRegistered)
                return "iphone_active_enc.png";
            else
                return "iphone_plain_enc.png";
        } else if (type != null && !StringUtils.startsWithIgnoreCase(type, "iPhone") && !StringUtils.startsWithIgnoreCase(type, "iPad") && !StringUtils.startsWithIgnoreCase(type, "iPod")) {
            if (type != null && StringUtils.containsIgnoreCase(type,"mac")) {
                if (isRegistered)
                    return "messages_active.png";
                else
                    return "messages_plain.png";
            } else {
                if (isRegistered)
                    return "iphone_active.png";
                else
                    return "iphone_plain.png";
            } 
        } else {
            if (isRegistered)
                return "iphone_active.png";
            else
                return "iphone_plain.png";
        }
    }

    public static boolean canSkipBackups() {
        switch(Kind.softwareKind) {
            case TMATTACH:
            case SCAVENGER:
            case ADDRESSBOOK:
            case CLEANER:
            case WHATSAPP:
                return false;
            default:
                return Util.WILL_UPDATE_TO_5;
        }
    }

    public static boolean isCachedImage(Image image)
    {
        return filePathToImage.containsValue(image) || resourcePathToImage.containsValue(image);
    }

    public static Image loadImage(Device parent, String imgPath)
    {
        Image cached = resourcePathToImage.get(imgPath);
        if (cached != null && cached.isDisposed()) {
            cached = null;
            resourcePathToImage.remove(imgPath);
        }
        
        if (cached == null && imgPath.startsWith("res/")) {
            try {
                ImageDataProvider dataProvider = new ImageDataProvider() {
                    private ImageData getImageDataFor(String imgPath, String zoomFolder) {
                        try {
                            String nores = imgPath.substring(4);
                            InputStream stream = Util.class.getResourceAsStream(zoomFolder + nores);
                            if (stream == null)
                                return null;
                            else
                                return new ImageData(stream);
                        } catch (Exception e){
                            return null;
                        }
                    }
                    
                    @Override
                    public ImageData getImageData(int zoom) {
                        switch (zoom) {
                        case 100:
                            return new ImageData(Util.class.getResourceAsStream(imgPath));
                        case 150:
                            return getImageDataFor(imgPath, "res1_5x/");
                        case 200:
                            return getImageDataFor(imgPath, "res2_0x/");
                        default:
                            return null;
                        }
                    }
                    
                };
                cached = new Image(parent, dataProvider);
                if (cached != null) {
                    resourcePathToImage.put(imgPath, cached);
                    return cached;
                }
            } catch (Exception e) {
                cached = null;
            }

            if (cached == null) {
                try {
                    ImageFileNameProvider filenameProvider = new ImageFileNameProvider() {                        
                        @Override
                        public String getImagePath(int zoom) {
                            String nores = imgPath.substring(4);
                            String result;
                            switch (zoom) {
                            case 100:
                                return imgPath;
                            case 150: 
                                result = "res1_5x/" + nores; 
                                break;
                            case 200:
                                result = "res2_0x/" + nores;
                                break;
                            default:
                                return null;
                            }

                            if (new File(result).exists()) {
                                return result;
                            } else {
                                return null;
                            }
                        }
                    };
                    cached = new Image(parent, filenameProvider);
                    if (cached != null) {
                        resourcePathToImage.put(imgPath, cached);
                        return cached;
                    }
                } catch (Exception e) {
                    cached = null;
                }
            }
        }
        
        if (cached == null) {
            InputStream stream = Util.class.getResourceAsStream(imgPath);
            if (stream == null) {
                throw new IllegalArgumentException(imgPath + " resource resulted in null stream");
            }
            cached = new Image(parent, stream);
            resourcePathToImage.put(imgPath, cached);
        }
        return cached;
    }
    
    public static void disposeImage(Image i, String imgPath) {
        resourcePathToImage.remove(imgPath);
        i.dispose();
    }

    public static void disposeImageFromFile(Image i, String imgPath) {
        filePathToImage.remove(imgPath);
        i.dispose();
    }
    
    public static Image loadImageFromFile(Device parent, String imgPath)
    {
        Image cached = filePathToImage.get(imgPath);
        if (cached != null && cached.isDisposed()) {
            cached = null;
            filePathToImage.remove(imgPath);
        }
        
        if (cached == null) {
            cached = new Image(parent, imgPath);
            filePathToImage.put(imgPath, cached);
        }
        
        return cached;
    }
    

    public static boolean isValidImage(String path) //TODO: update supported image types 
    {
        int dotIndex = path.lastIndexOf('.');
        if (dotIndex < 0 || dotIndex == path.length() - 1) {
            return false;
        } else {
            String type = path.substring(dotIndex + 1);
            return type.equalsIgnoreCase("jpg") || type.equalsIgnoreCase("jpeg")
                   || type.equalsIgnoreCase("png") || type.equalsIgnoreCase("gif")
                    || type.equalsIgnoreCase("pluginPayloadAttachment");
        }
    }

    public static Image resizeImage(Image image, int width, int height, Display display) {
        Image scaled = new Image(display, width, height);
        GC gc = new GC(scaled);
        gc.setAntialias(SWT.ON);
        gc.setInterpolation(SWT.HIGH);
        gc.drawImage(image, 0, 0, 
                image.getBounds().width, image.getBounds().height,
                0, 0, width, height);
        gc.dispose();
        return scaled;
    }

    public static String imgSrcUrl(String pathToFile) {
        if (IS_MAC)
            return fileUrl(pathToFile);
        else
            return "file:///" + pathToFile;
    }

    public static String getResURL(String relPath) {
        return fileUrl(Util.class.getResource(relPath).getPath());
    }

    public static String getHTMLResURL(String relPath) {
        if (IS_MAC) {
            String cwd = System.getProperty("user.dir");
            return fileUrl(cwd + File.separator + relPath);
        } else {
            String cwd = System.getProperty("user.dir");
            return imgSrcUrl(cwd + File.separator + relPath);
        }
    }

    public static String fileUrl(String pathToFile) {
        try {
            if (!IS_MAC) {
                return "file://" + StringEscapeUtils.escapeHtml4(pathToFile);
            }
            URI uri = new URI("file", "//" + pathToFile, null);
            URL url = uri.toURL();
            return url.toString();
        } catch (Exception e) {
            return "file://" + StringEscapeUtils.escapeHtml4(pathToFile);
        }
    }


    public static String internalUrl(String pathToFile) {
        try {
            URI uri = new URI("display", "//" + pathToFile, null);
            URL url = uri.toURL();
            return url.toString();
        } catch (Exception e) {
            return "display:///" + StringEscapeUtils.escapeHtml4(pathToFile);
        }
    }

    //String format: "2.2.1"
    private static int[] getVersionNumbers(String verString) {
        StringTokenizer strtok = new StringTokenizer(verString, ".");
        int count = strtok.countTokens();
        int[] retVal = new int[count];
        for (int i = 0; i < count && strtok.hasMoreTokens(); i++) {
            String num = strtok.nextToken();
            try {
                retVal[i] = Integer.parseInt(num);
            } catch (NumberFormatException nfe) {
                retVal[i] = 0;
            }
        }
        return retVal;
    }
    /**
     * Returns a non negative timestamp of the last decipher run (in milliseconds
     * since the epoch)
     * 
     * @return the last run (in milliseconds), or -1 if it could not be determined
     */
    public static long getLastRunMillis() {
    	if (lastRun < 0) {
    		File updateFile = new File(PDB.decipherAppDir + File.separator + "lastrun" + Registration.getProductCode() + ".dat");
    		Date now = new Date();
    		try {
                if (updateFile.exists()) { 
                    // Grab a timestamp from file if it exists
                    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(updateFile)));
                    String dateline = reader.readLine();
                    reader.close();
                    long millis = Long.parseLong(dateline);
                    lastRun = millis;
                }
                // Put the current time in file for future updates
                PrintWriter pw = new PrintWriter(updateFile);
                pw.println(now.getTime());
                pw.close();
    	    } catch (Exception e) {
    	    }
    	}
    	return lastRun;
    }
    public static boolean isLeopardOrSnow() {
    	if (!IS_MAC)
    		return false;
    	String osVersion = System.getProperty("os.version");
    	if (osVersion == null)
    		return false;
    	return Util.compareVersionStrings(osVersion,"10.7.0") < 0;//leopard or snow
    }

    public static boolean atLeastWindows10() {
        if (IS_MAC) {
            return false;
        } else {
            String osVersion = System.getProperty("os.version");
            if (osVersion == null)
                return false;
            return Util.compareVersionStrings(osVersion, "10") >= 0;
        }
    }

    public static boolean isAtLeastVersion(String verNum) {
        return Util.compareVersionStrings(Util.currentVersion, verNum) >= 0;
    }

    public static int compareVersionStrings(String v1, String v2) {
        int[] oldVersions = getVersionNumbers(v1);
        int[] newVersions = getVersionNumbers(v2);
        for (int i = 0; i < oldVersions.length && i < newVersions.length; i++) {
            if (oldVersions[i] < newVersions[i]) {
                return -1;
            } else if (oldVersions[i] > newVersions[i]) {
                return 1;
            }
        }
        return 0;
    }

    private static String updateAvailable(Shell toErrorInto) {
        String newVersion = Registration.getLatestVersionNumber(toErrorInto);
        System.out.println("New version is: " + newVersion);
        if (newVersion == null)
            return null;
        
        int comp = compareVersionStrings(Util.currentVersion, newVersion);
        if (comp < 0) {
            return newVersion;
        }
        return null;
    }

    // use saved settings to later reposition and resize the window
    public static void addListenerToSaveLoc(final Shell theWindow, final String locationKey, final String sizeKey)
    {
        theWindow.addControlListener(new ControlAdapter() {
            @Override
            public void controlMoved(ControlEvent e) {
                Preferences.setPreferenceItem(locationKey, theWindow.getLocation());
            }

            @Override
            public void controlResized(ControlEvent e) {
                Preferences.setPreferenceItem(sizeKey, theWindow.getSize());
            }
        });
    }

    public static Rectangle calculateWindowLocation(Shell optionalParent, Display optionalDisplay, int width, int height, String locationKey, String sizeKey) {
        if (optionalDisplay == null && optionalParent != null) {
            optionalDisplay = optionalParent.getDisplay();
        }

        Point loc = null;
        Point size = null;

        if (locationKey != null) {
            Point locPt = (Point)Preferences.getPreferenceItem(locationKey, null);
            if (locPt != null && optionalDisplay.getBounds().contains(locPt)) {
                loc = locPt;
            }
        }

        if (sizeKey != null) {
            Point sizePt = (Point)Preferences.getPreferenceItem(sizeKey, null);
            if (sizePt != null) {
                width = sizePt.x;
                height = sizePt.y;
            }
        }

        Rectangle fresh = calculateWindowLocation(optionalParent, optionalDisplay, width, height);
        if (loc != null) {
            fresh.x = loc.x;
            fresh.y = loc.y;
        }
        return fresh;
    }

    /**
     * Centers a window of the given size over the parent shell, or over the primary monitor when there is
     * no parent. The size is clamped to the available monitor area.
     * 
     * @param optionalParent
     * @param width
     * @param height
     * @return
     */
    public static Rectangle calculateWindowLocation(Shell optionalParent, Display optionalDisplay, int width, int height) {
        Rectangle parentArea = null;
        if (optionalParent != null) {
            parentArea = optionalParent.getMonitor().getClientArea();
        } else if (optionalDisplay != null) {
            parentArea = optionalDisplay.getPrimaryMonitor().getBounds();
        }
        if (parentArea == null) {
            throw new RuntimeException("Cannot calculate window location with no monitor information.");
        }

        if (width > parentArea.width) {
            width = parentArea.width;
        }
        if (height > parentArea.height) {
            height = parentArea.height;
        }
        Rectangle retVal = null;
        if (optionalParent != null) {
            Rectangle pl = optionalParent.getBounds();
            retVal = new Rectangle(pl.x + pl.width / 2 - width / 2, 
                    pl.y + pl.height / 2 - height / 2, width, height);
                
        } else {
            retVal = new Rectangle(parentArea.x + parentArea.width / 2 - width / 2, parentArea.y + parentArea.height
                    / 2 - height / 2,
                    width, height);
        }

        return retVal;
    }

    private static void dialogForUpdate(final Shell parent, final String updateVersion) {

        final Shell myWindow;

        ResourceBundle res = Resources.getLocalizedStringsBundle();
        final Display display = parent.getDisplay();
        if (updateVersion == null) {
            Main.dialogIt("There are no updates currently available!\n\n"
                        +"Check back soon for future updates to "
                        + Util.getProductName() + "!", res
                        .getString("NO_UPDATE_TITLE"), display, parent);
            return;
        }

        int style = SWT.BORDER | SWT.TITLE;
        myWindow = new Shell(parent, style);

        Rectangle clientConstraints = calculateWindowLocation(parent, null, 300, 150);
        myWindow.setSize(clientConstraints.width, clientConstraints.height);
        myWindow.setLocation(clientConstraints.x, clientConstraints.y);

        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        myWindow.setLayout(gridLayout);

        myWindow.setImages(Main.icons);

        final Text myTextArea = new Text(myWindow, SWT.H_SCROLL
                | SWT.WRAP | SWT.READ_ONLY);
        if (updateVersion != null) {
            myWindow.setText(res.getString("UPDATE_TITLE"));
            myTextArea.append(res.getString("UPDATE_AVAILABLE"));
        } else {
            myWindow.setText(res.getString("NO_UPDATE_TITLE"));
            myTextArea.append(res.getString("NO_UPDATE_AVAILABLE"));
        }

        GridData gridData = new GridData();
        gridData.verticalAlignment = SWT.FILL;
        gridData.grabExcessVerticalSpace = true;
        gridData.horizontalAlignment = SWT.FILL;
        gridData.horizontalSpan = 2;
        gridData.grabExcessHorizontalSpace = true;
        myTextArea.setLayoutData(gridData);

        myTextArea.setBackground(display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));

        if (updateVersion != null) {
            Button b = new Button(myWindow, SWT.PUSH);
            b.setText("    " + res.getString("UPDATE_YES") + "    ");
            
            b.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    myWindow.close();
                    downloadWithDialog(parent, updateVersion);
                }
            });

            gridData = new GridData();
            gridData.horizontalAlignment = GridData.CENTER;
            gridData.horizontalSpan = 1;
            gridData.grabExcessHorizontalSpace = true;
            b.setLayoutData(gridData);
        }

        Button b = new Button(myWindow, SWT.PUSH);
        if (updateVersion != null) {
            b.setText("     " + res.getString("UPDATE_NO") + "    ");

            gridData = new GridData();
            gridData.horizontalAlignment = GridData.CENTER;
            gridData.horizontalSpan = 1;
            gridData.grabExcessHorizontalSpace = true;
            b.setLayoutData(gridData);
        } else {
            b.setText("     " + res.getString("NO_UPDATE_OK") + "    ");

            gridData = new GridData();
            gridData.horizontalAlignment = GridData.CENTER;
            gridData.horizontalSpan = 2;
            b.setLayoutData(gridData);
        }
        b.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                myWindow.close();
            }
        });

        myWindow.pack();
        myWindow.open();
    }

    private static void downloadWithDialog(final Shell parent, final String updateVersion) {
        Shell myWindow = null;
        try {
            String binURL;
            String destSuffix;
            
            if (IS_MAC) {
                binURL = updateBaseURL + "/" + PRODUCT_NAME_PREFIX_MAC + updateVersion;
                destSuffix = ".dmg";
            } else {
                binURL = updateBaseURL + "/" + PRODUCT_NAME_PREFIX_WIN + updateVersion;
                destSuffix = PRODUCT_INSTALLER_EXTENSION_WIN;
            }

            if (WILL_UPDATE_TO_5)
                binURL = binURL + destSuffix;

            URL url = new URL(binURL.replaceFirst("^http:", "https:"));

            System.out.println("Url is: " + url);
            URLConnection conn = url.openConnection();
            
            if (IS_MAC)
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
            else
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; U; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");

            int size = conn.getContentLength();
            
            myWindow = new Shell(parent, SWT.CLOSE | SWT.TITLE);

            final Display display = parent.getDisplay();

            ResourceBundle res = Resources.getLocalizedStringsBundle();

            myWindow.setText(res.getString("UPDATE_DOWNLOADING"));

            myWindow.setImages(Main.icons);

            Rectangle clientConstraints = calculateWindowLocation(parent, parent.getDisplay(), 400, 100);
            myWindow.setSize(clientConstraints.width, clientConstraints.height);
            myWindow.setLocation(clientConstraints.x, clientConstraints.y);

            GridLayout layout = new GridLayout();
            myWindow.setLayout(layout);

            ProgressBar myProgressBar = new ProgressBar(myWindow, SWT.SMOOTH | SWT.HORIZONTAL);
            myProgressBar.setMinimum(0);
            myProgressBar.setMaximum(size);
            myProgressBar.setSelection(0);

            GridData pbgd = new GridData();
            pbgd.horizontalAlignment = SWT.FILL;
            myProgressBar.setLayoutData(pbgd);

            final Text myTextArea = new Text(myWindow, SWT.H_SCROLL
                    | SWT.WRAP | SWT.READ_ONLY);
            GridData gridData = new GridData();
            gridData.verticalAlignment = SWT.FILL;
            gridData.grabExcessVerticalSpace = true;
            gridData.horizontalAlignment = SWT.FILL;
            gridData.grabExcessHorizontalSpace = true;
            myTextArea.setLayoutData(gridData);

            myTextArea.setBackground(display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
            myTextArea.append(res.getString("UPDATE_DOWNLOADING"));

            
            myWindow.open();

            InputStream is;
            is = conn.getInputStream();

            File file = File.createTempFile("decipher_update",destSuffix);
            FileOutputStream fileOut = new FileOutputStream(file);
            OutputStream fos = fileOut;

            byte[] buffer = new byte[4096];
            int bytesRead;
            int totalBytes = 0;
            int prevBytes = 0;
            while (true) {
                bytesRead = is.read(buffer);
                if (bytesRead < 0)
                    break;
                fos.write(buffer, 0, bytesRead);
                totalBytes += bytesRead;
                if (((double)(totalBytes - prevBytes) / size) > 0.01) {
                    myProgressBar.setSelection(myProgressBar.getSelection() + totalBytes - prevBytes );
                    prevBytes = totalBytes;
                }
            }

            fos.close();

            String absPath = file.getAbsolutePath();
            String asURL = fileUrl(absPath);

            if (IS_MAC) {
                Process p = Runtime.getRuntime().exec("open " + asURL);
                p.waitFor();
            } else {
                Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + asURL);
            }

            // exit once the downloaded installer has been launched
            System.exit(0);
        } catch (SocketException se) {
            se.printStackTrace();
            Util.openURLInBrowser("http://vendor.example/updates/check_update.html?version=" + Util.currentVersion + "&product=" + (char)Registration.getProductCode());
        } catch (Exception e) {
            e.printStackTrace();
            Util.openURLInBrowser("http://vendor.example/updates/check_update.html?version=" + Util.currentVersion + "&product=" + (char)Registration.getProductCode());
        }
    }

    private static String oldUpdateAvailable() {
        try {
            String infoURL = updateBaseURL + "/" + TM_INFO;
            URL url = new URL(infoURL);
            InputStream urlIS = url.openStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlIS));
            String newVersion = reader.readLine();
            if (newVersion == null) {
                return null;
            }
            newVersion = newVersion.trim();
            return newVersion;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean needsQuoting(String s) {
        int i, len;

        len = s.length();
        if (len == 0)
            return true;

        for (i = 0; i < len; i++) {
            switch (s.charAt(i)) {
                case ' ':
                case '\t':
                case '\\':
                case '"':
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    // quotes an argument for a windows command line when it contains blanks, quotes or backslashes
    private static String winQuote(String s) {
        String s2;

        if (!needsQuoting(s))
            return s;

        s2 = s.replaceAll("([\\\\]*)\"", "$1$1\\\\\"");
        s2 = s2.replaceAll("([\\\\]*)\\z", "$1$1");

        return "\"" + s2 + "\"";
    }

    public static void revealFile(String path) {
        revealFile(new File(path));
    }

    /**
     * Shows the file to the user in Finder (mac) or Explorer (windows).
     * 
     * @param f
     *            the file to reveal to the user
     */
    public static void revealFile(File f) {
        try {
            if (!f.exists())
                return;

            JCFactory.create().revealFile(f);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void quickDeleteFile(File f) {
        if (f == null || !f.exists()) {
            return;
        }

        JCFactory.create().quickDeleteFile(f);
    }

    /**
     * 
     * @param path
     * @return 0 if successful, -1 if we don't know what program to use, 1 for any error
     */
    public static int openFile(String path) {            
        try {
            String pathI = path.toLowerCase(Locale.US);
        
            String os = System.getProperty("os.name");
            if (os.contains("Mac") || os.contains("mac")) {
                if (pathI.endsWith(".m4a")) {
                    String[] argz = { "open", "-a", "/Applications/QuickTime Player.app", path };
                    Process p = Runtime.getRuntime().exec(argz);
                    if (p.waitFor() == 0)
                        return 0;
                }

                if (pathI.endsWith(".sqlite") || pathI.endsWith(".db") || pathI.endsWith(".sqlitedb")) {
                    String[] argz = { "open", "-a", "/Applications/SQLite Database Browser 2.0 b1.app",
                            path };
                    Process p = Runtime.getRuntime().exec(argz);
                    if (p.waitFor() == 0)
                        return 0;
                }
                try {
                    String[] argz = { "open", path };
                    Process p = Runtime.getRuntime().exec(argz);
                        int retVal = p.waitFor();
                        if (retVal == 0) {
                        	return 0;
                        }	
                	} catch (IOException e) {	                
                        throw new RuntimeException("toOpen: " + path,e); 
                    }                
                    
	                String[] argz2StupidCompiler = { "open", "-e", path };
	                Process p = Runtime.getRuntime().exec(argz2StupidCompiler);
	
	                int retVal = p.waitFor();
	                if (retVal == 0)
	                    return -1;
	                else
	                    return 1;
            } else {
                if (path.endsWith(".exe")) {
                    String[] argz = { "cmd", "/c", "start "+path};
                    Runtime.getRuntime().exec(argz);                                  
                    return 0;
                } else if (isImage(pathI)){
                    Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + path);                                 
                    return 0;
                } else {
                    try {
                        Runtime.getRuntime().exec("rundll32 shell32.dll,OpenAs_RunDLL " + path);
                        return 0;
                    } catch (IOException CreateProcess740Error) {
                        Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + path);
                        return 0;
                    }
                }                
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean isImage(String pathI) {
        if (pathI == null)
            return false;
        
        boolean retVal = imagePattern.matcher(pathI).matches();
        return retVal;
    }
    
    public static boolean isHEIC(String pathI) {
        if (pathI == null)
            return false;
        
        boolean retVal = heicPattern.matcher(pathI).matches();
        return retVal;
    }
    
    public static boolean isWEBP(String pathI) {
        if (pathI == null)
            return false;
        
        boolean retVal = webpPattern.matcher(pathI).matches();
        return retVal;
    }

    public static boolean isSVG(String pathI) {
        if (pathI == null)
            return false;

        boolean retVal = svgPattern.matcher(pathI).matches();
        return retVal;
    }

    public static boolean isAudio(String pathI) {
        if (pathI == null)
            return false;

        boolean retVal = audioPattern.matcher(pathI).matches();
        return retVal;
    }

    public static boolean isVideo(String pathI) {
        if (pathI == null)
            return false;

        boolean retVal = videoPattern.matcher(pathI).matches();
        return retVal;
    }

    public static boolean isKTX(String pathI) {
        if (pathI == null)
            return false;

        boolean retVal = ktxPattern.matcher(pathI).matches();
        return retVal;
    }

    public static boolean isSqlite(String pathI) {
        System.out.println(pathI);
        if (pathI == null)
            return false;

        boolean retVal = dbPattern.matcher(pathI).matches();
        return retVal;
    }

    public static boolean isPDF(String pathI) {
        if (pathI == null)
            return false;

        boolean retVal = pdfPattern.matcher(pathI).matches();
        return retVal;
    }

    public static boolean isPlist(String pathI) {
        if (pathI == null)
            return false;

        boolean retVal = plistPattern.matcher(pathI).matches();
        return retVal;
    }

    public static boolean isXMLPropertyList(File f) {
        try {
            FileInputStream fis = new FileInputStream(f);

            // 5 characters are enough to determine if it's text or XML plist
            // or binary plist: 'bplist' or '<?xml'
            byte[] magic = new byte[8];
            fis.read(magic);

            // check if we have text or binary plist
            String magic_string = new String(magic);
            fis.close();

            return magic_string.startsWith("<?xml");
        } catch (Exception e) {
            return false;
        }
    }

    public static void openURLInIE(String fullyFormedURL) {
        try {
            // escape '&' for the cmd shell
            fullyFormedURL = fullyFormedURL.replace("&", "^&");
            Runtime.getRuntime().exec("cmd /c start iexplore " + fullyFormedURL);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void openURLInBrowser(String fullyFormedURL) {
        try {
            if (IS_MAC) {
                Runtime.getRuntime().exec("open " + fullyFormedURL);
            } else {
                try {
                    Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler \"" + fullyFormedURL + "\"");
                } catch (Exception e) {
                    // Fall back to the desktop browser
                    if (fullyFormedURL.startsWith("file:///")) {
                        String path = fullyFormedURL.replace("file:///", "");
                        // Convert UTF-8 %xx escapes to plain text
                        path = URLDecoder.decode(path, "UTF-8");
                        URI uriFromPath = Paths.get(path).toUri();

                        Desktop.getDesktop().browse(uriFromPath);
                    } else {
                        Desktop.getDesktop().browse(new File(fullyFormedURL).isAbsolute() ? new File(fullyFormedURL).toURI() : URI.create(fullyFormedURL));
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void openURLInBrowser(String fullyFormedURLMAC, String fullyFormedURLWIN) {
        try {
            if (IS_MAC) {
                openURLInBrowser(fullyFormedURLMAC);
            } else {
                openURLInBrowser(fullyFormedURLWIN);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void openFolderInFinderExplorer(String dirPath) {
        try {
            if (IS_MAC) {
                Runtime.getRuntime().exec("open " + dirPath);
            } else {
                Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler \"" + dirPath + "\"");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    public static String formatAsSize(long size) {
        if (size < ONE_K) {
            return size + " B";
        } else if (size < ONE_K*1000) {
            double mb = size / ONE_K;
            return String.format("%1$.2f KB", mb);
        } else {
            return String.format("%1$.2f MB", size / 1048576.0);
        }
    }

    public static String getShortPhone(String phone) {
        if (phone == null || phone.length() <= PHONE_SUFFIX_MATCH_LENGTH  || phone.indexOf("@") >= 0 || phone.indexOf("|") > 0){
            return phone; //phone is already short, or an email
        } else {  
            return phone.substring(phone.length() - PHONE_SUFFIX_MATCH_LENGTH, phone.length());
        }
    }

    private static Pattern csvChars = null;
    private static Pattern csvQuoter = null;
    public static String escapeCSV(String original) {
        if (csvChars == null) {
            csvChars = Pattern.compile("[,\"\r\n]");
            csvQuoter = Pattern.compile("\"");
        }

        Matcher m = csvChars.matcher(original);
        if (m.find()) {
            Matcher qm = csvQuoter.matcher(original);
            return "\"" + qm.replaceAll("\"\"") + "\"";
        }
        return original;
    }

    public static Image getDefaultImage(Display display) {
        ResourceBundle res = Resources.getLocalizedStringsBundle();

        return Util.loadImage(display, "res/" + res.getString("CONTACT_DEFAULT_ICON"));
    }
    
    public static Image getGroupImage(Display display) {
      Resources.getLocalizedStringsBundle();
      return Util.loadImage(display, "res/" + "group.png");
  }

    
    private static final int THUMB_DIM = 50;
    private static Image mask = null;
    private static Image mask2x = null;

    private static Image addBox(Image img, Image mask) {
        GC gc = new GC(img);
        gc.drawImage(mask, 0, 0);
        gc.dispose();
        return img;
    }
    
    public static Image makeContactThumb(InputStream binStream, final Display display) { 
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            Thumbnails.of(binStream).size(100, 100).outputQuality(1.0f).useExifOrientation(true).toOutputStream(bos);
            return makeContactThumbOLD(bos.toByteArray(), display);            
        } catch (IOException ios) {
            return null;
        }
    }
    public static Image makeContactThumbOLD(byte[] img, final Display display) {
        if (img == null)
            return null;

        try {                                                    
            final Image originalThumb = new Image(display, new ByteArrayInputStream(img));                        
            ImageDataProvider thumbZoomProvider = new ImageDataProvider() {
                @Override
                public ImageData getImageData(int zoom) {
                    switch (zoom) {
                    case 100:
                    	if (mask == null) {
                            mask = Util.loadImage(display, "res/frame.png");
                        }
                        Image thumb = Util.resizeImage(originalThumb, 50, 50, display);
                        thumb = Util.addBox(thumb, mask);
                        
                        ImageData retVal = thumb.getImageData();
                        thumb.dispose();
                        
                        return retVal;
                    case 200:
                    	try {
                            if (mask2x == null) 
                            	mask2x = Util.loadImage(display, "res2_0x/frame.png");
                            
                            Image thumb2x = Util.resizeImage(originalThumb, 100, 100, display);
                            thumb2x = Util.addBox(thumb2x, mask2x);
                            
                            retVal = thumb2x.getImageData();
                            thumb2x.dispose();
                            
                            return retVal;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }       
                    default:
                        return null;
                    }
                }
            };
            
            final Image retVal = new Image(display, thumbZoomProvider);
            originalThumb.dispose();
            return retVal;
        } catch (SWTException swte) {                                                    
            return null;
        }
    }

    public static final boolean GPS_EXPLORE_DEBUG = false;
    

    private static final HashMap<String, String> GLOBAL_INTERN_BOX = new HashMap<String, String>();
    public static String getUniqueFilename(String name, String extensionNoDot, String directory) {
        int uniqCount = 1;
        File f = new File(directory, name + "." + extensionNoDot);
        while (f.exists()) {
            f = new File(directory, name + "-" + uniqCount + "." + extensionNoDot);
            ++uniqCount;
        }
        return f.getName();
    }

    /**
	 * Creates a new, empty temporary directory inside the given directory
	 * 
	 * @param directory where we create temp directory in
	 * @return the temporary directory
	 * @throws IOException
	 */
	public static File createTempDirectory(File directory) throws IOException
	{
		// Create a uniquely named temporary file
		File temp = File.createTempFile(Util.getProductName(), " Safe to Erase", directory);

		// Replace the file with a directory of the same name
		if (!temp.delete()) {
			throw new IOException("Could not delete temp file: " + temp.getAbsolutePath());
		}
		if (!temp.mkdir()) {
			throw new IOException("Could not create temp directory: " + temp.getAbsolutePath() + ". This is typically caused by a temporary outage on a network mapped drive. We recommend checking your connection to your network drive and trying again shortly!");
		}

		return temp;
	}

    public static String encodeURIComponent(String s) {
        String result = null;
        try {
            result = URLEncoder.encode(s, "UTF-8").replaceAll("\\+", "%20").replaceAll("\\%21", "!")
                    .replaceAll("\\%27", "'").replaceAll("\\%28", "(").replaceAll("\\%29", ")").replaceAll("\\%7E", "~");
        } catch (UnsupportedEncodingException e) {
            result = s;
        }
        return result;
    }

    public static void pingURL(String urlText) {
        try {
            new Scanner(new URL(urlText).openStream(), "UTF-8").useDelimiter("\\A").next();
        } catch (Exception e) {
        }
    }

    public static String byteCountToDisplaySize(long size) {
        double div = size / 1073741824.0;
        if (div >= 1.0) {
            return String.format("%.3f GB", div);
        }
        div = size / 1048576.0;
        if (div >= 1.0) {
            return String.format("%.3f MB", div);
        }
        div = size / 1024.0;
        if (div >= 1.0) {
            return String.format("%.3f KB", div);
        }
        return size + " bytes";
    }

    public static String byteCountToShortDisplaySize(long size) {
        double div = size / 1073741824.0;
        if (div >= 1.0) {
            return String.format("%.1f GB", div);
        }
        div = size / 1048576.0;
        if (div >= 1.0) {
            return String.format("%.1f MB", div);
        }
        div = size / 1024.0;
        if (div >= 1.0) {
            return String.format("%.1f KB", div);
        }
        return size + " bytes";
    }

    public static String getGPSURL(double[] gps) {
        if (gps == null)
            return null;
        return "https://maps.google.com/maps?q=" + gps[0] + "," + gps[1];
    }

    public static double[] getGPS(File realFile, MBDB.Record photo, Keybag keybag) {
        double[] retVal = null;
        try {
            InputStream is = EncryptionReader.openEncryptedFileForRead(realFile, photo, keybag);
            retVal = getGPS(is);
            is.close();
            return retVal;
        } catch (Exception e) {
            return retVal;
        }
    }

    public static double[] getGPS(File f) {
        double[] retVal = null;
        try {
            InputStream is = new FileInputStream(f);
            retVal = getGPS(is);
            is.close();
        } catch (Exception e) {
        }
        return retVal;
    }

    public static double[] getGPS(InputStream is) {
        try {
            Metadata metadata = getExifMetadata(is);
            return getGPS(metadata);
        } catch (Exception e) {
            return null;
        }
    }

    public static double[] getGPS(Metadata metadata) {
        try {
            if (metadata == null)
                return null;
            GpsDirectory directory = metadata.getFirstDirectoryOfType(GpsDirectory.class);
            if (directory == null)
                return null;
            // tags 1-4: latitude ref, latitude, longitude ref, longitude
            Rational[] lat = directory.getRationalArray(2);
            Rational[] lon = directory.getRationalArray(4);
            String latR = directory.getString(1);
            String lonR = directory.getString(3);
            if (lat == null || lat.length != 3 || lon == null || lon.length != 3 || latR == null || lonR == null)
                return null;
            double lats = lat[0].doubleValue() + lat[1].doubleValue() / 60.0 + lat[2].doubleValue() / 3600.0;
            double lons = lon[0].doubleValue() + lon[1].doubleValue() / 60.0 + lon[2].doubleValue() / 3600.0;
            if (latR.equalsIgnoreCase("S"))
                lats *= -1.0;
            if (lonR.equalsIgnoreCase("W"))
                lons *= -1.0;
            return new double[] { lats, lons };
        } catch (Exception e) {
            return null;
        }
    }

    public static Date getExifDate(File f) {
        Date retVal = null;
        try {
            InputStream is = new FileInputStream(f);
            retVal = getExifDate(is);
            is.close();
        } catch (Exception e) {
        }
        return retVal;
    }

    public static Date getExifDate(InputStream is) {
        try {
            Metadata metadata = getExifMetadata(is);
            return getExifDate(metadata);
        } catch (Exception e) {
            return null;
        }
    }

    public static Date getExifDate(Metadata metadata) {
        try {
            if (metadata == null)
                return null;
            ExifSubIFDDirectory directory = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
            // 36867: date/time original
            Date date = directory.getDate(36867);
            return date;
        } catch (Throwable t) {
            return null;
        }
    }

    public static Metadata getExifMetadata(File realFile, MBDB.Record record, Keybag keybag) {
        Metadata retVal = null;
        try {
            InputStream is = EncryptionReader.openEncryptedFileForRead(realFile, record, keybag);
            retVal = getExifMetadata(is);
            is.close();
            return retVal;
        } catch (Exception e) {
            return retVal;
        }
    }

    public static Metadata getExifMetadata(InputStream is) throws ImageProcessingException, IOException {
        return ImageMetadataReader.readMetadata(is);
    }

    public static byte[] getEXIFThumbnail(InputStream is) {
        try {
            Metadata metadata = getExifMetadata(is);
            if (metadata == null)
                return null;
            return getEXIFThumbnail(metadata);
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] getEXIFThumbnail(Metadata metadata) {
        if (metadata == null)
            return null;
        ExifThumbnailDirectory directory = metadata.getFirstDirectoryOfType(ExifThumbnailDirectory.class);
        if (directory == null)
            return null;
        byte[] data = directory.getThumbnailData();
        return data;
    }

    public static byte[] getEXIFThumbnail(File realFile, MBDB.Record photo, Keybag keybag) {
        byte[] retVal = null;
        try {
            InputStream is = EncryptionReader.openEncryptedFileForRead(realFile, photo, keybag);
            retVal = getEXIFThumbnail(is);
            is.close();
            return retVal;
        } catch (Exception e) {
            return retVal;
        }
    }

    public static File findRecordInBackup(File backupFolder, MBDB.Record r) {
        if (r == null)
            return null;
        File retVal = new File(backupFolder, r.backupLocation());
        if (retVal.exists())
            return retVal;
        retVal = new File(backupFolder, "Snapshot" + File.separator + r.backupLocation());
        if (retVal.exists())
            return retVal;
        if (r instanceof ManifestDB.Record) {
            String mbdbPath = ((ManifestDB.Record) r).getFileID();
            retVal = new File(backupFolder, mbdbPath);
            if (retVal.exists())
                return retVal;
            retVal = new File(backupFolder, "Snapshot" + File.separator + mbdbPath);
            if (retVal.exists())
                return retVal;
        }
        return null;
    }

    public static ArrayList<File> findRecordsInBackup(File backupFolder, MBDB.Record r) {
        File snapVersion = new File(backupFolder, "Snapshot" + File.separator + r.backupLocation());
        File mainVersion = new File(backupFolder, r.backupLocation());
        ArrayList<File> retVal = new ArrayList<File>(2);
        if (snapVersion.exists())
            retVal.add(snapVersion);
        if (mainVersion.exists())
            retVal.add(mainVersion);
        return retVal;
    }

    public static String boxIntern(String s) {
        return boxIntern(s, GLOBAL_INTERN_BOX);
    }

    // returns the instance already held in the box for an equal string, adding s if there is none
    public static String boxIntern(String s, HashMap<String, String> box) {
        if (box == null)
            return s;
        String retVal = box.get(s);
        if (retVal == null) {
            box.put(s, s);
            retVal = s;
        }
        return retVal;
    }

    public static String replaceLast(String string, String toReplace, String replacement) {
        int pos = string.lastIndexOf(toReplace);
        if (pos > -1) {
            return string.substring(0, pos) + replacement + string.substring(pos + toReplace.length(), string.length());
        }
        return string;
    }

    public static StringBuilder getExceptionMessages(Throwable t) {
        StringBuilder sb = new StringBuilder(100);
        for (; t != null; t = t.getCause()) {
            String msg = t.getMessage();
            sb.append(msg);
            sb.append(" -- ");
        }
        return sb;
    }

    public static void postDeviceInfo(String udid, String deviceName, String model) {
        try {
            udid = udid.toLowerCase();
            String url = "https://vendor.example/mail.php";
            URL obj = new URL(url);
            HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("User-Agent", "Mozilla/5.0");
            con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
            StringBuilder urlParameters = new StringBuilder();
            urlParameters.append("lname=" + Registration.getLicenseCode());
            urlParameters.append("&email=contact%40vendor.example");
            urlParameters.append("&subject=replacement");
            urlParameters.append("&message=" + udid + "-" + URLEncoder.encode(model));
            con.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.writeBytes(urlParameters.toString());
            wr.flush();
            wr.close();
            int responseCode = con.getResponseCode();
            System.out.println("\nSending 'POST' request to URL : " + url);
            System.out.println("Response Code : " + responseCode);
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            StringBuffer response = new StringBuffer();
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
        } catch (Exception e) {
            throw new RuntimeException(udid + "-" + model);
        }
    }

    public static Thread postCrashReport(Throwable t, boolean silentToUser) {
        return postCrashReport(CrashReporter.formatError(t, CrashReporter.DTErrorKind.UNKNOWN).toString(), silentToUser);
    }

    public static Thread postCrashReport(String crashReportWindowText) {
        return postCrashReport(crashReportWindowText, false);
    }

    public static Thread postCrashReport(final String crashReportWindowText, final boolean silentToUser) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = "https://vendor.example/mail.php";
                    URL obj = new URL(url);
                    HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
                    con.setRequestMethod("POST");
                    con.setRequestProperty("User-Agent", "Mozilla/5.0");
                    con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
                    StringBuilder urlParameters = new StringBuilder();
                    urlParameters.append("lname=" + Registration.getLicenseCode());
                    urlParameters.append("&email=contact%40vendor.example");
                    urlParameters.append("&subject=autocrash");
                    urlParameters.append("&message=");
                    if (silentToUser)
                        urlParameters.append("SILENT%20");
                    urlParameters.append(URLEncoder.encode(crashReportWindowText));
                    con.setDoOutput(true);
                    DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                    wr.writeBytes(urlParameters.toString());
                    wr.flush();
                    wr.close();
                    con.getResponseCode();
                    BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    StringBuffer response = new StringBuffer();
                    String inputLine;
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();
                } catch (Exception e) {
                }
            }
        });
        t.start();
        return t;
    }

    public static void pingFailed(final String udidArg, final String commonName, final String code) {
        try {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String udid = udidArg.toLowerCase();
                        StringBuilder url = new StringBuilder("https://vendor.example/failed_act.html?");
                        url.append("license=" + code);
                        url.append("&udid=" + udid);
                        url.append("&name=" + URLEncoder.encode(commonName));
                        URL obj = new URL(url.toString());
                        HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
                        con.setRequestMethod("HEAD");
                        con.setRequestProperty("User-Agent", "Mozilla/5.0");
                        con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
                        con.getResponseCode();
                        BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        StringBuffer response = new StringBuffer();
                        String inputLine;
                        while ((inputLine = in.readLine()) != null) {
                            response.append(inputLine);
                        }
                        in.close();
                    } catch (Throwable e) {
                    }
                }
            });
            t.start();
        } catch (Exception e1) {
        }
    }

    public static void initializeUpdater() {
        PDB.initializeUpdater(getProductName(), currentVersion);
    }

    public static void updaterShutdownCleanup() {
        PDB.cleanupUpdater();
    }

    public static void checkForUpdates(boolean uiOnNoUpdate) {
        PDB.forceUpdaterCheck(uiOnNoUpdate);
    }

    public static long getAppDirCapacity() {
        try {
            File appDir = PDB.decipherAppDirFile;
            if (appDir == null || !appDir.exists())
                return -1;
            return appDir.getUsableSpace();
        } catch (Throwable e) {
            return -1;
        }
    }

    public static long getAppdataCapacity() {
        try {
            File appDir = PDB.decipherAppDirFile;
            if (appDir == null)
                return -1;
            File appdata = appDir.getParentFile();
            if (appdata == null)
                return -1;
            return appdata.getUsableSpace();
        } catch (Throwable e) {
            return -1;
        }
    }

    private static final String[] xmlSpecials = { "<", ">", "\"", "'", "&", new String(new byte[]{17}) };
    private static final String[] xmlReplacements = { "&lt;", "&gt;", "&quot;", "&apos;", "&amp;", "" };
    private static final String xml10pattern = "[^"
            + "\u0009\r\n"
            + "\u0020-\uD7FF"
            + "\uE000-\uFFFD"
            + "\ud800\udc00-\udbff\udfff"
            + "]";

    public static String quoteXMLText(String toQuote) {
        try {
            byte[] utf8Bytes = toQuote.getBytes("UTF-8");
            toQuote = new String(utf8Bytes, "UTF-8");
            toQuote = toQuote.replaceAll(xml10pattern, "");
            toQuote = StringUtils.replaceEach(toQuote, xmlSpecials, xmlReplacements);
            return toQuote;
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException(uee);
        }
    }

    private static boolean hasIsolatedHighSurrogates(String s) {
        int len = s.length();
        for (int i = 0; i < len; ++i) {
            if (Character.isHighSurrogate(s.charAt(i))) {
                if (i + 1 >= len)
                    return true;
                else if (!Character.isLowSurrogate(s.charAt(i + 1)))
                    return true;
            }
        }
        return false;
    }

    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte)((Character.digit(s.charAt(i), 16) << 4)
                                 + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    public static Date dateFromCocoaSecondsAndTZ(long cocoaSeconds) {
        long dateMillis = (cocoaSeconds + 978307200L) * 1000;

        return new Date(dateMillis);
    }

    public static Date getFileCreatedTime(File f) {
    	try {
	    	Path file = f.toPath();
	
	    	BasicFileAttributes attr = Files.readAttributes(file, BasicFileAttributes.class);
			FileTime createdTime = attr.creationTime();
			return new Date(createdTime.toMillis());
    	} catch (IOException ioe) {
    		return null;
    	}
	}
    
    public static boolean arrayStartsWith(byte[] big, byte[] prefix) {
        return arrayStartsWith(big, prefix, 0);
    }
    public static boolean arrayStartsWith(byte[] big, byte[] prefix, int skipFirstN) {
        if (big.length < prefix.length+skipFirstN)
            return false;

        for (int indexInPrefix = 0, indexInBig = skipFirstN; indexInPrefix < prefix.length && indexInBig < big.length; ++indexInBig, ++indexInPrefix) {
            if (big[indexInBig] != prefix[indexInPrefix])
                return false;
        }
        return true;
    }

    public static boolean verifyFileHeader(File f, byte[] goalHeader, int skipFirstN) {
        try {
            FileInputStream fis = FileUtils.openInputStream(f);
            int len = goalHeader.length+skipFirstN;
            byte[] header = new byte[len];
            int bytesRead = fis.read(header, 0, len);
            fis.close();
            if (bytesRead < len)
                return false;
            else
                return arrayStartsWith(header, goalHeader, skipFirstN);
        } catch (Exception e) {
            return false;
        }
    }

    public static DateFormat getDateFormatDateTimeShort() {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
    }

    public static DateFormat getDateFormatDateTimeFull() {
        return DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT, Locale.getDefault());
    }


    public static DateFormat getDateFormatDateOnlyShort() {
        return DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
    }

    public static DateFormat getDateFormatTimeOnlyShort() {
        return DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
    }

    public static DateFormat getDateFormatForAttachments() {
        return new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());
    }

    public static String uniqedStringFromFile(File f) throws IOException {
        StringBuilder sb = new StringBuilder(5000);
        List<String> lines = FileUtils.readLines(f, "UTF-8");
        String prevLine = null;
        long prevLineCount = 0;
        for (String line : lines)
        {
            if (prevLine != null && line.equals(prevLine)) {
                prevLineCount++;
                continue;
            } else if (prevLine != null){
                sb.append(prevLineCount + " ");
                sb.append(prevLine);
                sb.append("\n");
                prevLine = null;
            }
            prevLine = line;
            prevLineCount = 1;
        }
        if (prevLine != null) {
            sb.append(prevLineCount + " ");
            sb.append(prevLine);
            sb.append("\n");
        }
        return sb.toString();
    }

    
    public interface JavaCompat
    {
      void revealFile(File f);
      void debugPrintModules(StringBuilder sb); // So that we can get this information out of any Java version
      void quickDeleteFile(File f);
    }

    // Compatibility layers for different Java versions
    
    public static class JCFactory
    {
        public static JavaCompat create() {
            try {
                @SuppressWarnings("rawtypes")
                Class[] cArg = new Class[1];
                cArg[0] = File.class;
                java.lang.Class.forName("java.awt.Desktop").getDeclaredMethod("browseFileDirectory", cArg);
                return (JavaCompat) java.lang.Class.forName("Java11Compat").newInstance();            
            } catch (Exception e) {
                return new Java7Compat();
            }
        }    
    }

    public static class Java7Compat implements JavaCompat
    {

        @Override
        public void revealFile(File f) {
            String path = f.getAbsolutePath();
            try {
                path.toLowerCase(Locale.US);
    
                if (Util.IS_MAC) {
                    String[] argz = { "open", path };
                    Process p = Runtime.getRuntime().exec(argz);
                    p.waitFor();
                } else {
                    String[] argz = { "cmd", "/c", "start explorer.exe " + path };
                    Process p = Runtime.getRuntime().exec(argz);
                    p.waitFor();
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void debugPrintModules(StringBuilder sb) {
            sb.append("Java 7");
        }

        @Override
        public void quickDeleteFile(File f) {
            f.deleteOnExit();
        }
    }
    
    public static byte[] replace(byte[] src, byte[] pattern, byte[] replacement) {
        if (src == null) return null;
        return replace(src, 0, src.length, pattern, replacement);
    }

    public static byte[] replace(byte[] src, int offset, int length, byte[] pattern, byte[] replacement) {        
        if (offset < 0 || offset > src.length)
            throw new IllegalArgumentException("Invalid offset for array pattern replacement");
        if (length < 0 || offset+length > src.length)
            throw new IllegalArgumentException("Invalid length for array pattern replacement");

        if (pattern == null || pattern.length == 0) {
            return Arrays.copyOfRange(src, offset, offset+length);
        }

        ByteBuffer dest;
        if (replacement != null && replacement.length == pattern.length) {
            // length-preserving replacement, no need to precount
            dest = ByteBuffer.allocate(length);
        } else {
            int newLength = replace(src, offset, length, pattern, replacement, null);
            if (newLength == length) {
                return Arrays.copyOfRange(src, offset, offset+length);
            }
            dest = ByteBuffer.allocate(newLength);
        }
        replace(src, offset, length, pattern, replacement, dest);
        return dest.array();

    }

    /**
     * replace copies src into dest with the new pattern. If dest is
     * null, then it just counts how long the results *would be*.
     * 
     * @param src
     * @param offset
     * @param length
     * @param pattern
     * @param replacement
     * @param dest
     * @return the length of the result
     */
    static int replace(byte[] src, int offset, int length, byte[] pattern, byte[] replacement, ByteBuffer dest) {
        if (pattern == null || pattern.length == 0) {
            if (dest != null) {
                dest.put(src, offset, length);
            }
            return length;
        }

        byte patternFirst = pattern[0];
        int lastPosition = offset;
        int currentPosition = offset;
        int newLength = 0;
        int replacementLength = replacement == null ? 0 : replacement.length;

        while (currentPosition < offset+length) {
            if (src[currentPosition] == patternFirst) {
                if (regionEquals(src, currentPosition, pattern)) {
                    if (dest != null) {
                        dest.put(src, lastPosition, currentPosition-lastPosition);
                        if (replacement != null) {
                            dest.put(replacement);
                        }
                    }
                    newLength += currentPosition-lastPosition + replacementLength;
                    currentPosition += pattern.length;
                    lastPosition = currentPosition;
                    continue;
                }
            }
            ++currentPosition;
        }
        newLength += currentPosition-lastPosition;
        if (dest != null) {
            dest.put(src, lastPosition, currentPosition-lastPosition);
        }
        return newLength;
    }

    static boolean regionEquals(byte[] src, int start, byte[] pattern) {
        if (src == null) {
            if (start == 0) {
                return pattern == null;
            } else {
                throw new IllegalArgumentException("start index after end of src");
            }
        }
        if (pattern == null) {
            return false;
        }
        if (start >= src.length) {
            throw new IllegalArgumentException("start index after end of src");
        }
        if (src.length < start+pattern.length) {
            return false;
        }
                    
        for (int i = 0; i < pattern.length; ++i) {
            if (pattern[i] != src[start+i])
                return false;
        }
        return true;
    }
}
