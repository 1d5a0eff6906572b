/*
 * Builds JavaScript that replaces #mainContent with a heading and a CanvasJS column chart of total
 * usage minutes per timestamp for one device. Each column's tooltip shows the total and then each
 * contributing app, largest first. A grouped query gives the timestamps in ascending order with
 * summed seconds. For each timestamp, a second prepared statement is run again with only its
 * timestamp parameter rebound, and its rows build that column's tooltip HTML. Durations are
 * written in words by the translateSeconds overloads.
 */
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Produces a summary graph of user interaction over time based on the PowerLog database.
 */
public class AppUsageViewCanvas
{
	public static StringBuilder  generate(Connection pldbConn, long deviceNumber, boolean fore) throws SQLException
	{
		// One formatter instance serves the date headings of every tooltip.
		DateFormat globalShortFormatter = ScavengerHTMLSummary.getShortDateFormatter();
		Calendar	sharedCal = Calendar.getInstance();
		
		StringBuilder sb = new StringBuilder();
		sb.append("$('#mainContent').html(\"");  
        sb.append("<h3>Device usage over time</h3>");
		sb.append("<p class='lead'>Hover over an hour segment to see what apps were on the screen during that hour.</p>");
		sb.append("<div id='chartContainer' style='height: 300px; width: 100%;'></div>");
        sb.append("\");");
        
        PreparedStatement stmt;
        // The sum covers every app row for the timestamp, including zero values, and grouping with
        // ordering puts the points in time order.
        if(fore)
        	{stmt = pldbConn.prepareStatement("select timestamp, sum(ScreenOnTime) from PLAppTimeService_Aggregate_AppRunTime where dmDevice=? group by timestamp order by timestamp");}
        else
        	{stmt = pldbConn.prepareStatement("select timestamp, sum(BackgroundTime) from PLAppTimeService_Aggregate_AppRunTime where dmDevice=? group by timestamp order by timestamp");}
        stmt.setLong(1, deviceNumber);
        ResultSet timeAggregates = stmt.executeQuery();
       
        sb.append("var chart= new CanvasJS.Chart('chartContainer', {");
        sb.append("animationEnabled: true, zoomEnabled:true,");
        sb.append("title:{ text: 'Foreground App Usage' },");
        sb.append("data: [ { type: 'column', markerSize: 0, color:'blue',");
        sb.append("dataPoints: [");
        
        // This statement is prepared once, outside the loop, with the device bound only once. Each
        // timestamp just rebinds parameter 2 and runs the query again.
        PreparedStatement detailsStmt;
        if(fore)
        	{detailsStmt = pldbConn.prepareStatement("select ScreenOnTime, BundleID, AppName "
        		+ "from PLAppTimeService_Aggregate_AppRunTime left outer join BundleIDAppName on (PLAppTimeService_Aggregate_AppRunTime.BundleID = BundleIDAppName.AppBundleId) "
        		+ "where dmDevice=? and timestamp=? and ScreenOnTime > 0 ORDER BY ScreenOnTime DESC;");
        	}
        else
        	{detailsStmt = pldbConn.prepareStatement("select BackgroundTime, BundleID, AppName "
        			+ "from PLAppTimeService_Aggregate_AppRunTime left outer join BundleIDAppName on (PLAppTimeService_Aggregate_AppRunTime.BundleID = BundleIDAppName.AppBundleId) "
        			+ "where dmDevice=? and timestamp=? and BackgroundTime > 0 ORDER BY BackgroundTime DESC;");
        	}
        detailsStmt.setLong(1, deviceNumber);
        
        while(timeAggregates.next())
        	{long time = timeAggregates.getLong(1);
        	float totalSeconds = timeAggregates.getFloat(2);
        	
           	sb.append("{x: new Date(");
           	sb.append(time * 1000);
           	sb.append("), y:");
           	
			// The y value is minutes and is not rounded: 5400 s gives 90.0.
			sb.append(totalSeconds / 60D);
           	
           	Date timestampDate = new Date(time * 1000);
           	
           	sb.append(", toolTipContent:'");
           	//tooltip includes individual usage data:
           	sb.append("<p><strong>");
           	// The whole tooltip lives inside a single-quoted JavaScript string, so the date text
           	// is escaped like the app labels.
           	sb.append(StringEscapeUtils.escapeEcmaScript(globalShortFormatter.format(timestampDate)));
           	sb.append(": ");
           	translateSeconds(totalSeconds, sb);
           	sb.append("</strong></p>");
           	
           	detailsStmt.setLong(2, time);
           	ResultSet details = detailsStmt.executeQuery();
           	while(details.next())
           		{String appLabel = StringEscapeUtils.escapeEcmaScript(SqliteJDBC.getEmojiSafeString(details, 3));
           		
           		//no app name known, use the bundle id
           		if(appLabel == null)
           			{appLabel = StringEscapeUtils.escapeEcmaScript(SqliteJDBC.getEmojiSafeString(details, 2));}
           		
           		
           		float seconds = details.getFloat(1);
           		sb.append("<p>");
           		sb.append(appLabel);
           		sb.append(": ");
           		
           		translateSeconds(seconds, sb);
           		
           		sb.append("<p>");
           		}
           	// Each timestamp's result set is closed before the next execution of the same
           	// statement.
           	details.close();
           
           	sb.append("'},");
        	}

        detailsStmt.close();
        
        timeAggregates.close();
        stmt.close();
        sb.append("] } ]");
        sb.append("}); chart.render();");
        
		return sb;
		
	}
	
	private static String translateSeconds(int seconds, Date d)
	{
	DateFormat globalShortFormatter = ScavengerHTMLSummary.getShortDateFormatter();
		StringBuilder sb = new StringBuilder(1000);
	sb.append("'");
		sb.append(globalShortFormatter.format(d));
		sb.append(" ");
		
		translateSeconds(seconds, sb);
		sb.append("'");
		return sb.toString();
}
	
	private static String translateColor(Date d)
	{
	Calendar forDate = Calendar.getInstance();
	forDate.setTime(d);
	int hour = forDate.get(Calendar.HOUR_OF_DAY);
	if(hour <= 20 && hour >= 6)
		return "'gray'";
	else
		return "'red'";
}

	/**
	 * Rounds to the nearest whole second before formatting: for example, 59.5 becomes 60 and
	 * prints "60 seconds".
	 */
	public static void translateSeconds(float seconds, StringBuilder sb)
	{translateSeconds(Math.round(seconds), sb);}
	
	/**
	 * It emits hours, then minutes, then seconds, using strict comparisons. For example, 7200
	 * prints "2 hours", and 61 prints "1 minutes 1 seconds".
	 */
	private static void translateSeconds(long seconds, StringBuilder sb)
	{
	if(seconds > 3600) 
	{
		sb.append(seconds / 3600);
		sb.append(" hours");
		seconds = seconds % 3600;
		if(seconds > 0) sb.append(" ");
	}
	if(seconds > 60)
	{
		sb.append(seconds / 60);
		sb.append(" minutes");
		seconds = seconds % 60;
		if(seconds > 0) sb.append(" ");
	}
	if(seconds > 0)
	{
		sb.append(seconds);
		sb.append(" seconds");
	}
}

}
