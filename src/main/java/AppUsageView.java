/*
 * Builds one JavaScript string that, when run in a page with jQuery and Google Charts, replaces
 * #mainContent with a dashboard: a column chart of usage minutes per timestamp, a date range
 * slider, and a table that fills in when a bar is clicked. generate reads per-app seconds for one
 * device and groups them in a two-level sorted map keyed by timestamp, then by app label. It walks
 * that same map twice, once for the chart rows and once for a detailsKV lookup keyed by the same
 * dates, and then wires up the dashboard and a click listener. translateColor and the seconds
 * formatter give each bar its color and tooltip text.
 */
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TreeMap;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Produces a summary graph of user interaction over time based on the PowerLog database.
 */
class AppUsageView
{
	/**
	 * When fore is true it reads ScreenOnTime, otherwise BackgroundTime, and only rows with a
	 * value above zero. It returns the builder with the script, and SQL errors propagate to the
	 * caller.
	 */
	public static StringBuilder  generate(Connection pldbConn, long deviceNumber, boolean fore) throws SQLException
	{
		StringBuilder sb = new StringBuilder();
		
		// The markup goes inside a double-quoted JavaScript string literal, so it uses single
		// quotes for attributes; a double quote in it would end the string early.
		sb.append("$('#mainContent').html(\"");
			        
		//set up the panel and chart
		sb.append(" <div class=''>\t<h3>Device usage by time of day</h3>\t<p class='lead' id='instructions' style='display:none'>\t  Use the slider to expand or narrow the day range you want to explore. Click on a bar in the graph to see which apps were on the screen during that time.\t</p>\t\t<!--Div that will hold the dashboard-->\t<div id='dashboard_div'>\t    <div class=''>\t    <div id='filter_div'></div>\t  </div>\t  <div class=''><div id='chart_div'></div>\t    </div>\t    <div class=''>      <div id='table_div'></div> </div> </div> </div>");
         
        sb.append("\");");
        
        PreparedStatement stmt;
        // Both queries return the same column order (timestamp, bundle id, seconds, app name), so
        // the index-based getters below work for either branch. The left outer join keeps rows
        // with no matching app name and leaves AppName null.
        if(fore)
        	{stmt = pldbConn.prepareStatement("select PLAppTimeService_Aggregate_AppRunTime.timestamp, BundleID, ScreenOnTime, AppName "
        		+ "from PLAppTimeService_Aggregate_AppRunTime  left outer join BundleIDAppName on (PLAppTimeService_Aggregate_AppRunTime.BundleID = BundleIDAppName.AppBundleId) "
        		+ "where dmDevice=? AND ScreenOnTime > 0");
        	}
        else
        	{stmt = pldbConn.prepareStatement("select PLAppTimeService_Aggregate_AppRunTime.timestamp, BundleID, BackgroundTime, AppName "
        			+ "from PLAppTimeService_Aggregate_AppRunTime  left outer join BundleIDAppName on (PLAppTimeService_Aggregate_AppRunTime.BundleID = BundleIDAppName.AppBundleId) "
        			+ "where dmDevice=? AND BackgroundTime > 0");
        	}
        stmt.setLong(1, deviceNumber);
        ResultSet appUsageTimes = stmt.executeQuery();
        
        sb.append("var data = google.visualization.arrayToDataTable([['Date', 'Minutes Screen On', {role: 'style'}, {label: 'T1', role: 'tooltip'}],");
        
        // The outer TreeMap sorts timestamps in ascending order, so the chart rows come out in
        // time order. The inner map sorts labels alphabetically.
        TreeMap<Long, TreeMap<String,Integer>> timesToTimes = new TreeMap<>();
        while(appUsageTimes.next())
        	{long startUnix = appUsageTimes.getLong(1);
        	//prefer the app name, fall back to the bundle id
        	String bundleID = appUsageTimes.getString(4);
        	if(bundleID == null)
        		{bundleID = appUsageTimes.getString(2);}
        	bundleID = bundleID.intern();
        	
        	double screenDuration = appUsageTimes.getDouble(3);
        	
        	Long time = new Long(startUnix);
        	TreeMap<String,Integer> timeBlock = timesToTimes.get(time);
        	if(timeBlock == null)
        		{timeBlock = new TreeMap<>();
        		timesToTimes.put(time, timeBlock);
        		}
           	
           	// Seconds are rounded to the nearest whole second, so 89.6 becomes 90. If two rows
           	// share a timestamp and label, for example two bundle ids with the same app name, put
           	// keeps only the last value.
           	long roundedScreenDuration = (long) Math.round(screenDuration);
           	timeBlock.put(bundleID, new Integer((int) roundedScreenDuration));
        	}
        
        appUsageTimes.close();
        stmt.close();
        
        // The bar height is the block total in minutes, rounded up. For example, a total of 125 s
        // gives 125/60F = 2.083, which ceil turns into 3.0.
        for(Long time : timesToTimes.keySet())
        	{TreeMap<String,Integer> timeBlock = timesToTimes.get(time);
        	int total = 0;
        	for(Integer i : timeBlock.values())
        		total += i.intValue();
        	
        	sb.append("[");
           	sb.append("new Date(");
           	// The timestamps are treated as seconds and multiplied by 1000, because a JavaScript
           	// Date takes milliseconds.
           	sb.append(time * 1000);
           	sb.append("), ");
           	
           	sb.append("" + Math.ceil(total / 60F));
           	
           	Date blockDate = new Date(time * 1000);
           	
           	sb.append(", ");
           	// These values fill the style and tooltip columns declared in the header row. Both
           	// helpers return text already wrapped in single quotes.
           	sb.append(translateColor(blockDate));
           	
           	sb.append(", ");
           	sb.append(translateSeconds(total, blockDate));
           	sb.append("],\n");
        	}
        
        sb.append("]);");
        
        //construct the details:
        sb.append("var detailsKV = {};");
        int i = 0;
        // detailsKV uses a Date object as its key, so JavaScript stores it under the date's string
        // form. The click handler looks it up with the Date read back from column 0, which gives
        // the same string for the same instant.
        for(Long time : timesToTimes.keySet())
        	{sb.append("detailsKV[new Date(");
           	sb.append(time * 1000);
           	sb.append(")] = ");
           	
           	sb.append("[['App', 'Minutes on Screen'],");
           	
           	TreeMap<String,Integer> timeBlock = timesToTimes.get(time);
           	for(String bid : timeBlock.keySet())
           		{
           		sb.append("['");
           		// The label sits inside a single-quoted JavaScript string, so quotes and
           		// backslashes in app names are escaped.
           		sb.append(StringEscapeUtils.escapeEcmaScript(bid));
           		sb.append("', ");
           		Integer t = timeBlock.get(bid);
           		// Per-app minutes are not rounded: 90 s becomes 1.5. The click handler's
           		// NumberFormat formats this column for display.
           		double inMinutes = t / (double) 60;
           		sb.append(inMinutes);
           		sb.append("],");
           		}
           	
           	sb.append("];\n");
        	}
        
        sb.append("\n");
        
        sb.append("var dashboard = new google.visualization.Dashboard("); 
        sb.append("document.getElementById('dashboard_div'));");
        
        sb.append("var donutRangeSlider = new google.visualization.ControlWrapper({");
        sb.append("'controlType': 'DateRangeFilter',");
        sb.append("'containerId': 'filter_div',");
        sb.append("'options': {");
        sb.append("'filterColumnLabel': 'Date'");
        sb.append("}");
        sb.append("});");
        
        sb.append("var pieChart = new google.visualization.ChartWrapper({");
        sb.append("'chartType': 'ColumnChart',");
        sb.append("'containerId': 'chart_div',");
        sb.append("'options': {");
        sb.append("'width': '100%',");
        sb.append("'height': 400,");
        sb.append("'legend': {position: 'none'},");
        sb.append("}");
        sb.append("});");
        
        // The date filter acts on the 'Date' column, and its visible range limits which rows the
        // column chart draws.
        sb.append("dashboard.bind(donutRangeSlider, pieChart);");
        sb.append("dashboard.draw(data);");
        
        // On a bar click, the handler reads the date in column 0 of the selected row and finds its
        // per-app array in detailsKV. It draws that array as a table sorted by minutes, largest
        // first, and returns early if the selection, the date or the details are missing.
        sb.append("google.visualization.events.addListener(pieChart, 'select', function() {");
        
        sb.append("var chart = pieChart.getChart();");
        sb.append("var dataC = pieChart.getDataTable();");
        sb.append("var selection = chart.getSelection();");
        
        
        //if the selection was null, return;
        sb.append("if(!selection) return;");
        sb.append("if(!selection[0]) return;");

        sb.append("var row = selection[0].row;");
        sb.append("var col = selection[0].column;");
        sb.append("if (row == null || col == null) return;");
       
        sb.append("var hourblock = dataC.getValue(row, 0);");
        sb.append("if (!hourblock) return;");
        
        sb.append("var details = detailsKV[hourblock];");
        sb.append("if (!details) return;");
        
        sb.append("var tempData = google.visualization.arrayToDataTable(details);");
        sb.append("new google.visualization.NumberFormat().format(tempData, 1);");
        
        sb.append("var table = new google.visualization.Table(document.getElementById('table_div'));");  
        sb.append("table.draw(tempData, {showRowNumber: false, width: '100%', height: '100%', sortColumn:1, sortAscending:false});");
        
        sb.append("});\n");
        
		return sb;
		
	}
	
	/**
	 * Returns "'<short date> <duration>'", a JavaScript string literal for the tooltip column,
	 * using the short date formatter from ScavengerHTMLSummary.
	 */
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
	
	/**
	 * Hours 6 through 20 inclusive give gray and all others give red, in the JVM's default time
	 * zone. For example, 20:59 is gray, while 21:00 and 05:59 are red.
	 */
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
	 * The comparisons are strict, so exactly 3600 prints "60 minutes" and exactly 60 prints "60
	 * seconds". A value of 3725 traces to "1 hours" with 125 left, then "2 minutes" with 5 left,
	 * giving "1 hours 2 minutes 5 seconds". Zero or a negative value appends nothing.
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
