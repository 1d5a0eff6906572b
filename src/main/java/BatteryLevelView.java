/*
 * Builds JavaScript that draws a Google ComboChart line of raw battery level over time for one
 * device. It plots every battery reading, oldest first.
 */
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Produces a summary of recording battery levels from the PLDB via google chart
 */
class BatteryLevelView
{
	public static String getName()
	{
		return "Battery Levels";
	}
	public static StringBuilder generate(Connection pldbConn, long deviceNumber) throws SQLException
    {
    	StringBuilder sb = new StringBuilder();
    	sb.append("$('#mainContent').html(\"<div id='chart_div'></div>\");");
    	
    	PreparedStatement stmt = pldbConn.prepareStatement("select timestamp, RawLevel from PLBatteryAgent_EventBackward_Battery where dmDevice=? order by timestamp ASC");
    	stmt.setLong(1, deviceNumber);
    	ResultSet readings = stmt.executeQuery();
    	
    	sb.append("var data = google.visualization.arrayToDataTable([['timestamp', 'raw battery level'],");
    	
    	while(readings.next())
    		{double unix = readings.getDouble(1);
	    	float tempC = readings.getFloat(2);
	    	
	    	sb.append("[");
	    	sb.append("new Date(");
	    	sb.append("" + (unix * 1000));
	    	sb.append("), ");
	    	sb.append("" + tempC);
	    	sb.append("],");
    		}
    	
    	readings.close();
    	stmt.close();
    	
    	// The vertical axis is fixed to the range 0 to 105 in both minValue/maxValue and
    	// viewWindow, so the scale does not change with the data.
    	sb.append("]); var options = { title : 'Battery Raw Levels', vAxis: {title: 'Raw Battery Level', minValue: 0, maxValue: 105, viewWindow: { max: 105, min: 0 }}, hAxis: {title: 'Time', formatType: 'long',}, seriesType: 'line',"
    			+ "\t      series: {1: {type: 'line'}}"
    			+ "\t  };"
    			+ "\t  "
    			+ "\t  var chart = new google.visualization.ComboChart(document.getElementById('chart_div'));"
    			+ "\t  chart.draw(data, options); ");
    	
    	return sb;
    }
}
