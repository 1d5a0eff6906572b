import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.ArrayList;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

public class Splitter implements Reloadable, SplitterI {

	protected static String IN_BUBBLE;
	private static String OUT_BUBBLE;
	private static String OUT_SMS_BUBBLE;
	private static String CONVO_FONT_PT_SIZE;

	private interface SearchUIDef {
		public boolean getNeedsRefresh();

		public void setNeedsRefresh(boolean needsRefresh);

		Widget makeSearchControl(Shell shell);

		void addSearchControlSelectionListener(Widget parent, Browser resultsTable);

		void triggerSearch();

		boolean shouldAddIdeaButton();
	}

	final void populateSearchResultsWithTextMessages(ArrayList<MessagesDict.SearchResult> searchResults, final SearchUIDef uidef, final Browser resultsTable) throws IOException {

		final String charset = "UTF-16";
		File searchFile = File.createTempFile("searchResults", ".html", PDB.decipherAppDirFile);
		searchFile.deleteOnExit();

		createBubbleImages(searchFile, IN_BUBBLE, "ib.png", false);
		createBubbleImages(searchFile, OUT_BUBBLE, "ob.png", false);
		createBubbleImages(searchFile, OUT_SMS_BUBBLE, "sb.png", false);

		FileOutputStream htmlOutputStream = new FileOutputStream(searchFile);
		BufferedWriter htmlWriter = new BufferedWriter(new OutputStreamWriter(htmlOutputStream, Charset.forName(charset)));

		encodeAndWriteCSS(htmlWriter);
		DateFormat formatter = Util.getDateFormatDateTimeShort();
		htmlWriter.write("<style>body { background:#fff;} table{font-family: \"Arial\",arial,helvetica,sans-serif; font-size:" + CONVO_FONT_PT_SIZE + "pt;}</style></head><body><table>");

		for (MessagesDict.SearchResult searchRes : searchResults) {
			final PDB.Message result = searchRes.m;
			if (result == null || result.name == null)
				continue;
			htmlWriter.write("<tr><td><div class=\"time\">");
			if (searchRes.partyName != null) {
				htmlWriter.write(escapeHtml(searchRes.partyName));
			} else if (result != null && result.name != null) {
				htmlWriter.write(escapeHtml(MessagesDict.lookupNameForContact(result.device, result.name, false)));
			}
			htmlWriter.write("</div></td>");
			htmlWriter.write("<td><div class=\"");
			htmlWriter.write(result.incoming ? "in" : "out");
			htmlWriter.write("\"><a href=\"searchres://");
			htmlWriter.write(result.device);
			htmlWriter.write("/");

			htmlWriter.write(URLEncoder.encode(result.name, "UTF-8"));
			htmlWriter.write("/");
			htmlWriter.write(result.uid + "");
			htmlWriter.write("\">");

			htmlWriter.write("<b>[");
			htmlWriter.write(formatter.format(result.date));
			htmlWriter.write("]</b><br/>");

			String picture = null;

			if (result.preview != null && result.preview.length() > 0) {
				picture = result.preview;
			} else if (result.picture != null) {
				picture = result.picture;
			}

			if (picture != null) {
				String imageUrl;
				if (Util.isImage(picture)) {
					imageUrl = new File(picture).getName();
				} else {
					// generic thumbnail for attachments that are not images
					imageUrl = "data:image;base64,iVBORw0KGgoAAAANSUhEUgAAAGQAAABkCAYAAABw4pVUAAAACXBIWXMAAAsTAAALEwEAmpwYAAADFWlDQ1BQaG90b3Nob3AgSUNDIHByb2ZpbGUAAHjajZRPaBxVHMc/bzqhUBKhuLYhoDw8pKEkYWwFtwg12STdxizrMk2aPxRkM/t2d8zL7PhmdmtLEQlIj209ipf+oXgo4kly8ODJHkQC1uolCB6rCMVCL1LWw+yfCW1pfzDweb/f731/fwYeDHxbDkNtSdgMYuPmc3JldU3u/4UBhhgEKHtROF0qFQDKYajZawIe/4YAuDfxjPiLbMisrK6BkECmlvDbQGY94dNA5nwcxiDOARmvXq6ACIFxs+jOgPgKeKWW4vUUV1TkwcAU0PBCE4OVAbItrxaDuAM4QcUPQOwC2UrkbYJVAOvfldU1mbQZL8DJ12HfT33fWgR3bsPh0b5vbBheW4bt433fIxcBiEM7UfX4sWRrgzkY+KPdfjQK+7+AJ9fa7f9utNtPbsK+XfhBe03T6u5Y/AxJv92db7tdeh4nMwGQheunYfkALHwOX/4JR76BV7+D0hAsnsD6jO4Xq09igJlGeMH4tXosjznOO3I6DLWS84E3OS7LWkvj1+pxJI2KlGmpyiSbuul16h0EBlWwdAYYBetTFc11WGxVyrMLwCSIvypqdg4YB/F11T81D4wBu1VzailhcdSP5xcTts4Guljo8HCwXvygo2mHcc7t6ketM3Nd/0fl90vACAh3o7HgAofAmrpYX1xOWOiL9Zlih381TXcJeBOsW6EuFZLerB9ZRaPwCVAESFzy5JggxNCgio+PxiePIkBh8InYeGamppRiSZ4HBDzA4PMxTRQSl7PkimyN9xSk87vzj3Pfue7ccv6+OtIc60e2zIe+t3PlISUUpqfbiXZ6SvQ9Gkyj0dRQbPZmilKdprqrBldH+krezpWH6nLxcWpKlao0wTqKiA0MPi0UmgjFdKra87an0HcvfT/cr3Xf3j53b/DupT27ajw1lepNtffcz0vfV/Yb9lv2vJ21TyDt9+wp+6Q9a2ftd+1C78YSAT7nURgiymgCLiD3/L9uLsnbAkAmrwJlfE+6+ZwsmUbV1yr1zL0g/JL2P7hwDd9vKXrGAAAAIGNIUk0AAG2YAABzjgAA8k4AAIUeAABujgAA5T0AADMuAAAY0b0SiH8AACl7SURBVHja7J13eFRlvvg/50wvyUwKIQnpCT0QSgIoCKKiqyCsDRQpgqgo6Cq63rv33v3d9bd91/3dvYsVxd4WUQi9SIvUEEghhFDSA6SHlCmZmXPO7493AAtRcXEXlfd5zvMkz8wkZ97P/n/vd/b/e3fd8z3f75wzvSRzKYQkpCf0QSgIoCKKiqyCsDRQpgqgo6Cq63rv33v3d9bd91/3dvYsVxd4WUQi9SIvUEEghhFDSA6SHlCmZmXPO7493AAtRcXEXlfd5zvMkz8wkZ97P/n/vd/b/e3fd8z3f75wzvSRzKYQkpCf0QSgIoCKKiqyCsDRQpgqgo6Cq63rv33v3d9bd91/3dvYsVxd4WUQi9SIvUEEghhFDSA6SHlCmZmXPO7493AAtRcXEXlfd5zvMkz8wkZ97P/n/vd/b/e3fd8z3f75wzvSRzKYQkpCf0QSgIoCKKiqyCsDRQpgqgo6Cq63rv33v3d9bd91/3dvYsVxd4WUQi9SIvUEEghhFDSA6SHlCmZmXPO7493AAtRcXEXlfd5zvMkz8wkZ97P/n/vd/b/e3fd8z3f75wzvSRzKYQkpCf0QSgIoCKKiqyCsDRQpgqgo6Cq63rv33v3d9bd91/3dvYsVxd4WUQi9SIvUEEghhFDSA6SHlCmZmXPO7493AAtRcXEXlfd5zvMkz8wkZ97P";
				}
				htmlWriter.write("<img src=\"");
				htmlWriter.write(escapeHtml(imageUrl));
				if (result.incoming) {
					htmlWriter.write("\" class=\"atch-in\"");
				} else {
					htmlWriter.write("\" class=\"atch-out\"");
				}
				htmlWriter.write(" width=\"50%\" />");

			}
			if (result.message != null) {
				htmlWriter.write(escapeHtml(result.message));
			}
			htmlWriter.write("</a></div></td></tr>");
		}

		htmlWriter.write("</table>");

		htmlWriter.write("</body></html>");
		htmlWriter.close();
		htmlOutputStream.close();

		URI uri = searchFile.toURI();
		URL url = uri.toURL();
		String urlString = url.toString();

		uidef.setNeedsRefresh(true);
		resultsTable.setUrl(urlString);
		System.out.println("populating with: " + urlString);
	}

	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
