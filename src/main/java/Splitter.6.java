import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class Splitter implements Reloadable, SplitterI  {
	
	protected Shell myWindow; 
	protected Browser myMessagesList;
	
	    private static final Pattern urlPattern = Pattern.compile(
		"(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)"
		+ "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*"
		+ "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
		Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

	private boolean _showViewed = false;
	private boolean _showDelivered = false;
	
	protected long lastDate = 0; // only if showing dates for firstmsg of day

	private String _searchMessageID = null;
	
protected boolean writeHTMLMessage(
		PDB.Message m, Writer w, String copyImagesPath, String copyImagesRelativePath, DateFormat msgFormatter, DateFormat attachmentFormatter, 
		String[] rawOtherContacts, String fromString, String deviceNameOnly, HashMap<String, String> defaultThumbLocs)
throws IOException{
	
	w.write("<span style=\"page-break-inside: avoid;\">");
	boolean showDayOnly = Preferences.getBooleanPreferenceItem("tmDateOnly", false);
	// date
	if(showDayOnly) {
		long newDate = m.date.getTime();
		// if delta between last date and new date is more than a day
		if(Math.abs(lastDate - newDate) > 86400000l) {
			lastDate = newDate;
			w.write("<div class='time'>");
			w.write(StringEscapeUtils.escapeHtml4(msgFormatter.format(m.date)));
			w.write("</div>");
		}
	}
	else {
		String theDate = StringEscapeUtils.escapeHtml4(msgFormatter.format(m.date));
		String theAltDate = (m.altDate == null) ? null: StringEscapeUtils.escapeHtml4(msgFormatter.format(m.altDate));
		
		if((theAltDate != null) && theDate.equals(theAltDate)) {
			theAltDate = null;
		}
		
		w.write("<div class='time'>");
		w.write(theDate);
		if ((theAltDate != null) && ((m.incoming && _showViewed) || (!m.incoming && _showDelivered))){
			w.write(" (");
			w.write((m.incoming)?"Viewed ":"Delivered ");
			w.write(theAltDate);
			w.write(")");
		}
		w.write("</div>");
	}
	
	boolean needsOutgoingDestination = ArrayUtils.contains(rawOtherContacts, "All Contacts") || rawOtherContacts.length > 1;
	boolean showNamesAlways = ((Boolean)Preferences.getPreferenceItem("tmNameAlways", new Boolean(true)));
	showNamesAlways |= needsOutgoingDestination;
	// show name header
	if(m.chat_sender != null && m.incoming) {
		w.write("<div class='chat-sender'>");
		w.write(StringEscapeUtils.escapeHtml4(MessagesDict.lookupNameForContact(m.device, m.chat_sender, true)));
		if(needsOutgoingDestination) {
			w.write(" to ");
			w.write(StringEscapeUtils.escapeHtml4(MessagesDict.lookupNameForContact(m.device, m.name, true)));
			if(m.optAccount != null) {
				fromString = getFromString(deviceNameOnly, m.optAccount);
			}
			w.write(", ");
			w.write(StringEscapeUtils.escapeHtml4(fromString));	// outgoing
		}
		w.write("</div>");
	}
	else if (showNamesAlways) {
		if(m.incoming) {
			w.write("<div class='chat-sender'>");
			w.write(StringEscapeUtils.escapeHtml4(MessagesDict.lookupNameForContact(m.device, m.name, true)));
			if(needsOutgoingDestination) {
				if(m.optAccount != null) {
					fromString = getFromString(deviceNameOnly, m.optAccount);
				}
				w.write(" to ");
				w.write(StringEscapeUtils.escapeHtml4(fromString)); //outgoing
			}
			w.write("</div>");
		}
		else {
			if(m.optAccount != null) {
				fromString = getFromString(deviceNameOnly, m.optAccount);
			}
			w.write("<div class='chat-sender-me'>");
			w.write(StringEscapeUtils.escapeHtml4(fromString));
			if(needsOutgoingDestination) {
				w.write(" to ");
				w.write(StringEscapeUtils.escapeHtml4(MessagesDict.lookupNameForContact(m.device, m.name, true)));
			}
			w.write("</div>");
		}
	}
	if(m.message != null || m.preview == null || m.preview.length() == 0 || 
			(m.preview.indexOf("zdmthmbh") >= 0) || (m.preview.indexOf("zdmthumb") >= 0)) {
		w.write("<div class='");
		boolean colorSave = Preferences.getBooleanPreferenceItem("TM_PDF_COLORSAVE", false);
		if (m.incoming) {
			if (colorSave) {
				w.write("colorsave_in");
			} else {
				w.write("in");
			}
		} else {
			if (colorSave) {
				if (m.error > 0) {
					w.write("colorsave_out colorsave_not_delivered");
				} else {
					w.write("colorsave_out");
				}
			} else {
				w.write("out");
				if (m.error > 0) {
					w.write(" not_delivered");
				} else {
					if (m.service != null && m.service.equals(PDB.Message.MessageService.SMS)) {
						if (Preferences.getBooleanPreferenceItem(
								"smsDarkGreen", false)) {
							w.write(" smsdk");
						} else {
							w.write(" sms");
						}
						if (Preferences.getBooleanPreferenceItem(
								"smsBlack", false)) {
							w.write(" smsblack");
						}
						if (m.was_downgraded > 0) {
							w.write(" was_downgraded");
						}
					}
				}
			}
		}
		w.write("' id=\"");
		w.write(m.uid + "");
		w.write("\">");
	}

	boolean leftright = false;
	
	if(m.picture != null && (new File(m.picture).exists())) {
		
		String pic = m.picture;
		String pre = m.preview;
		String preRelative = m.preview;
		
		String picRelative = m.picture;
		String amrHack = null;

		if(copyImagesPath != null) {
			File picFile = new File(pic);
			String picFileName = Util.getUniqueFilename(sanitizeForFileName(attachmentFormatter.format(m.date)), FilenameUtils.getExtension(picFile.getName()), copyImagesPath);
			File copyPicFile = new File(copyImagesPath + picFileName);
			pic = copyPicFile.getAbsolutePath();
			picRelative = copyImagesRelativePath + picFileName;
			PDB.copyFile(m.picture, pic);
			if(pre != null && pre.trim().length() != 0) {
				File preFile = new File(pre);
				File copyPreFile = new File(copyImagesPath + preFile.getName());
				preRelative = copyImagesRelativePath + preFile.getName();
				pre = copyPreFile.getAbsolutePath();
				PDB.copyFile(m.preview, pre);
				leftright = !preFile.getName().startsWith("left") && !preFile.getName().startsWith("right");
			}
			else {
				pre = null;
				leftright = true;
			}

		} else {
			// strip path if no images ...
			File picFile = new File(pic);
			picRelative = picFile.getName();
			if(pre == null || pre.equals("")) {
				pre = null;
				leftright = true;
			}
			else {
				preRelative = new File(pre).getName();
				if(preRelative != null && 
						(preRelative.startsWith("zdmthumb") || preRelative.startsWith("zdmthmbh"))) {
						leftright = true;
				}
				else {
					leftright = false;
				}
			}
		}
		w.write("<a href=\"");
		if(copyImagesPath != null) {
			w.write(picRelative);
		} else {
			w.write(Util.internalUrl(pic));
		}
		
		if(leftright) {
			w.write("\" class=\"atch-left-right\">");
		}
		else if (m.incoming) {
			w.write("\" class=\"atch-in\">");
		}
		else {
			w.write("\" class=\"atch-out\">");
		}

		if(pre != null && !pre.equals("")) {
			w.write("<img height=\"100px\" src=\"");
			w.write(preRelative);
			w.write("\">");
		} else {
			if (Preferences.getBooleanPreferenceItem(
					"USE_BIG_IMG_THUMB", true) && 
					Util.isValidImage(pic)) {
				w.write("<div height=\"105px\"> <img src=\"");
				w.write(picRelative);
				w.write("\" ");

				boolean heightSet = false;
				File picFile = new File(pic);
				if (picFile != null && picFile.exists()) {
					try {
						Metadata metadata = ImageMetadataReader.readMetadata(picFile);
						if(metadata != null) {
							ExifIFD0Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
							if(directory != null) {
								Integer x = directory.getInteger(ExifIFD0Directory.TAG_ORIENTATION);
								if(x != null) {
									int orient = x;
									if(orient != 1) {
										System.out.println("Orientation of: " + picFile + " = " + orient);
									}
									switch(orient) {
									case 3: case 4:
										// rotate 180
										w.write(" style=\"-webkit-transform: rotate(");
										w.write("180");
										w.write("deg);\"");
										w.write("height=\"100px\"");
										heightSet = true;
										break;
									case 5: case 6:
										// rotate 90
										w.write("style=\"-webkit-transform: rotate(");
										w.write("90");
										w.write("deg);\"");
										w.write("width=\"100px\"");
										heightSet = true;
										break;
									case 7: case 8:
										// rotate 270
										w.write("style=\"-webkit-transform: rotate(");
										w.write("270");
										w.write("deg);\"");
										w.write("width=\"100px\"");
										heightSet = true;
										break;
									default:
										// don't rotate
										w.write("height=\"100px\"");
										heightSet = true;
										break;
									}

								}
							}
						}
					} catch (Exception aio) {
					}
				}
				if(!heightSet) {
					w.write(" height=\"100px\"");
				}
				w.write("></div>");
			} else {

				String resourceName;

				if(pic.endsWith("amr") || pic.endsWith(".caf")) {
					if(m.incoming) {
						resourceName = "res/audio_eq_blue.png";
					}
					else {
						resourceName = "res/audio_eq_white.png";
					}
				}
				else {
					if(m.incoming) {
						resourceName = "res/clip_blue.png";
					}
					else {
						resourceName = "res/clip_white.png";
					}
				}
				
				
				
				String defaultImageRelativePath = defaultThumbLocs.get(resourceName);
				if(defaultImageRelativePath == null) {
					FileOutputStream to = null;
					InputStream from = null;
					try {
						from = Util.class.getResourceAsStream(resourceName);
						File tempFile;
						if(copyImagesPath != null) {
							File path = new File(copyImagesPath);
							tempFile = File.createTempFile("default_attch", ".png", path);
							defaultImageRelativePath = copyImagesRelativePath + tempFile.getName();
						}
						else {
							tempFile = File.createTempFile("default_attch", ".png", PDB.decipherAppDirFile);
							tempFile.deleteOnExit();
							defaultImageRelativePath = tempFile.getName();
						}
						to = new FileOutputStream(tempFile);
						PDB.copyFileStreams(from, to);
						defaultThumbLocs.put(resourceName, defaultImageRelativePath);
					} catch (Exception ioe) {
						System.out.println(ioe);
						defaultImageRelativePath = "nopreview.png";
					} finally {
						if (from != null) {
							try {
								from.close();
							} catch (IOException e) {
							}
						}
						if (to != null) {
							try {
								to.close();
							} catch (IOException e) {
							}
						}
					}
				}

				w.write("<img src=\"");
				w.write(defaultImageRelativePath);
				w.write("\">");
				File picFile = new File(pic);
				w.write("<br/>(");
				String extension = FilenameUtils.getExtension(pic);
				boolean hasExtension = ((extension != null) && (extension.length() > 0));
				if (hasExtension) {
					w.write(extension);
				}
				if (!picFile.exists()) {
					if (hasExtension) {
						w.write(" - ");
					}
					w.write("attachment file not found.");
				} else {
					String type = MBDB.Record.detectMimeTypeWithFile(picFile);
					if (type != null) {
						if (hasExtension) {
							w.write(" - ");
						}
						w.write(type);
					}
				}
				w.write(")<br/>");
			}
		}
		w.write("</a>");
		if(amrHack != null && pic.endsWith("amr") && copyImagesPath != null) {
			// HTML 5 Tag for Audio FILE ...
			w.write("<audio controls> <source src=\"");
			w.write(amrHack);
			w.write("\" type=\"audio/mp3\"></audio>");
			amrHack = null;
		}
	}
	
	if(m.picture != null) {
		File f = new File(m.picture);
		f = new File(PDB.decipherAppDirFile, f.getName());
		if(f.exists()) {
			double[] gps = Util.getGPS(f);
			writeHTMLGPS(w, gps);
		}
	}
	if(m.message != null && !uselessText(m.message)) {
		w.write("<p class='msg-txt'>");
		
		if(m.message.startsWith("http")) {
			Matcher matcher = urlPattern.matcher(StringEscapeUtils.escapeHtml4(m.message));
			w.write(matcher.replaceAll("<a href='$0'>$0</a>"));					
		}
		else {
			System.out.println("m.message: " + m.message);

			String honorSpaces = StringEscapeUtils.escapeHtml4(m.message);
			honorSpaces = honorSpaces.replaceAll(" ", "&#32;");
			honorSpaces = honorSpaces.replaceAll("\\r\\n|\\r|\\n", "<br/>");
			w.write(honorSpaces);
		}
		
		w.write("</p>");
	}
	
	if(m.expressive_send_style_id != null) {
		w.write("<p class='msg-txt'>");
		w.write("(sent with ");
		w.write(mapSendStyleToName(m.expressive_send_style_id));
		w.write(")");
		w.write("</p>");
	}
	if(m.balloon_bundle_id != null) {
		w.write("<p class='msg-txt'>");
		w.write("(sent with ");
		w.write(mapBalloonProviderToName(m.balloon_bundle_id));
		w.write(")");
		w.write("</p>");
	}
	w.write("</div>\n");
	w.write("</span>");

	// clear float
	w.write("<div class=\"clearit\" style=\"clear:both;\"></div>");
	return false;
}
	
	public static String mapSendStyleToName(String styleID) {
		if(styleID == null) {
			return "no effect";
		}
		else if(styleID.startsWith("com.apple.MobileSMS.expressivesend.")) {

			if (styleID.endsWith("expressivesend.impact")) {
				return "Slam Effect";
			} else if (styleID.endsWith("expressivesend.gentle")) {
				return "Gentle Effect";
			} else if (styleID.endsWith("expressivesend.invisibleink")) {
				return "Invisible Ink";
			} else if (styleID.endsWith("expressivesend.loud")) {
				return "Loud Effect";
			}
		}
		else if(styleID.startsWith("com.apple.messages.effect.")) {
			if (styleID.endsWith("effect.CKHappyBirthdayEffect")) {
				return "Balloons";
			} else if (styleID.endsWith("effect.CKLasersEffect")) {
				return "Lasers";
			} else if (styleID.endsWith("effect.CKConfettiEffect")) {
				return "Confetti";
			} else if (styleID.endsWith("effect.CKShootingStarEffect")) {
				return "Shooting Star";
			} else if (styleID.endsWith("effect.CKFireworksEffect")) {
				return "Fireworks";
			} 
		}
		return Util.quoteXMLText(styleID);
	}
	
	public static String mapBalloonProviderToName(String provider) {
		// unknown providers fall back to the escaped provider id
		if(provider.equals("com.apple.messages.URLBalloonProvider")) {
			return "URL";
		}
		else if(provider.equals("com.apple.Handwriting.HandwritingProvider")) {
			return "Handwriting";
		}
		else if(provider.equals("com.apple.DigitalTouchBalloonProvider")) {
			return "Digital Touch";
		}
		else if(provider.contains("com.apple.ActivityMessagesApp")) {
			return "Activity App";
		}
		
		return Util.quoteXMLText(provider);
	}
	
	public static void writeHTMLGPS(Writer w, double[] gps)
			throws IOException {
		if (gps != null) {
			w.write("<a href=\"https://maps.google.com/maps?q=");
			w.write(gps[0] + "," + gps[1]);
			w.write("\" title=\"Show GPS Coordinates for Photo\" class=\"exif-gps\">");
			w.write("</a>");
		}
	}

	protected static Browser getBrowser(Composite form) {
		try {
			return new Browser(form, SWT.NONE);
		}
		catch(SWTError e) {
			if(Util.getAppdataCapacity() == 0) {
				throw new CrashReporter.DiskSpaceException(e);
			}
			throw e;			
		}
	}
	
	private Browser messageListExperiment(Composite form) {
		final Browser browser = getBrowser(form);
		browser.addLocationListener(new LocationAdapter() {
			@Override
			public void changing(LocationEvent event) {
				if(event.location.startsWith("display")) {
					event.doit = false;
					event.location = event.location.replaceFirst("display", "file");
					Util.openURLInBrowser(event.location);
				}
				else if(event.location.startsWith("upgrade")) {
					event.doit = false;
					handleUpgrade(event.location, browser, Splitter.this);
				}
				else if(event.location.startsWith("http")) {
					if(Util.isWelcomeURL(event.location) || event.location.startsWith("http://platform.twitter.com/widgets/tweet_button")){
						event.doit = true;
					}
					else {
						if(event.location.contains("doubleclick")) {
							// block these ads
							event.doit = false;
						}
						else {
							Util.openURLInBrowser(event.location);
							event.doit = false;
						}
					}
				}
			}
		});
		
		browser.addProgressListener(new ProgressAdapter() {
			@Override
			public void completed(ProgressEvent event) {
				final String jumpee = _searchMessageID;
				if(jumpee != null) {
					boolean foundIt = myMessagesList.execute("document.getElementById('" + _searchMessageID + "').scrollIntoView();");
					if(foundIt) 
						_searchMessageID = null;
					else
						//Scroll to next page and try again
						myMessagesList.execute("window.location=document.getElementById('nextref').href");
				}
			}
		});
		return browser;
	}
	
	private static String getUserHome() {
		String retVal = System.getProperty("user.home");
		if((retVal == null || retVal.length() == 0) && Util.IS_MAC) {
			retVal =  "/Volumes";
		}
		
		return retVal;
		
	}
	
	protected String getSavePath() {
		String filterPath = (String)Preferences.getPreferenceItem("saveLocation", getUserHome());
		String message = res.getString("SAVE_FOLDER_MESSAGE");
		String path = null;
		while (true) {
			DirectoryDialog dialog = new DirectoryDialog(myWindow);
			dialog.setFilterPath(filterPath);
			dialog.setMessage(message);
			path = dialog.open();
			if (path == null)
				return null;
			File f = new File(path);
			if (f.canWrite()) {
				if(dialog.getFilterPath() != null) {
					//Ignore a null filter path
					Preferences.setPreferenceItem("saveLocation", dialog.getFilterPath());
				}
				return path;
			}
			MessageBox messageBox = new MessageBox(myWindow, SWT.ICON_WARNING | SWT.OK);
			messageBox.setText(res.getString("PERM_ERR_TITLE"));
			messageBox.setMessage(res.getString("PERM_ERR_MSG"));
			messageBox.open();
		}
	}
	
	protected final ResourceBundle res;

}
