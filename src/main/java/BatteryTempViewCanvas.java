/*
 * Builds JavaScript that draws a zoomable CanvasJS scatter plot of battery temperature for one
 * device. It plots one small point per reading in ascending timestamp order.
 */
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Produces a summary of recording temperatures from the PLDB in a canvas
 */
class BatteryTempViewCanvas
{
	public static String getName()
	{
		return "Battery Temperature";
	}
	public static StringBuilder generate(Connection pldbConn, long deviceNumber) throws SQLException
    {
    	StringBuilder sb = new StringBuilder();
    	sb.append("$('#mainContent').html(\"<div id='chartContainer' style='height: 300px; width: 100%;'>\");");
    	
    	PreparedStatement stmt = pldbConn.prepareStatement("select timestamp, Temperature from PLBatteryAgent_EventBackward_Battery where dmDevice=? order by timestamp ASC");
    	stmt.setLong(1, deviceNumber);
    	ResultSet readings = stmt.executeQuery();
    	
    	// Each reading becomes an {x, y} data point. The trailing commas after the last point and
    	// the last series are left in the emitted text.
    	sb.append("var chart = new CanvasJS.Chart('chartContainer', { zoomEnabled: true, data: [ {type: 'scatter', color: 'darkgreen', markerSize: 2, dataPoints: [");
    	
    	while(readings.next())
    		{double unix = readings.getDouble(1);
	    	float tempC = readings.getFloat(2);
	    	
	    	sb.append("{ x:");
	    	sb.append("new Date(");
	    	// The timestamp is in seconds and is scaled to milliseconds for the JavaScript Date
	    	// constructor.
	    	sb.append("" + (unix * 1000));
	    	sb.append("), ");
	    	sb.append("y:" + tempC);
	    	
	    	sb.append("},");
    		}
    	
    	readings.close();
    	stmt.close();
    	
    	sb.append("]}],");
    	sb.append("});");
    	sb.append("chart.render();");
    	
    	return sb;
    }
}
