/*
 * Builds a JavaScript statement that fills #mainContent with the latest battery reading for one
 * device: maximum capacity, design capacity, a health percentage and the cycle count. The query
 * sorts by timestamp in descending order with limit 1, so the loop runs at most once. When no row
 * exists, a "No data" message is written instead.
 */
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

/**
* Produces a summary of battery health parameters
*/
class BatteryHealthView
{
        public static String getName()
        {
                return "Device Battery Health";
        }        
        
        public static StringBuilder generate(Connection pldbConn, long deviceNumber) throws SQLException
        {
                StringBuilder sb = new StringBuilder();
                PreparedStatement stmt = pldbConn.prepareStatement("select timestamp, FullAvailableCapacity, MaxCapacity, DesignCapacity, NominalChargeCapacity, CycleCount from PLBatteryAgent_EventBackward_Battery where dmDevice=? order by timestamp desc limit 1");
                stmt.setLong(1, deviceNumber);
                ResultSet readings = stmt.executeQuery();
                while(readings.next())
                {
                        // The timestamp is treated as seconds and turned into milliseconds. Date's
                        // toString then renders it in the JVM's default time zone.
                        long unix = (long) (readings.getDouble(1) * 1000);
                        long maxCapacity = readings.getLong(3);
                        long designCapacity = readings.getLong(4);
                        long cycleCount = readings.getLong(6);
                       
                        sb.append("$('#mainContent').html(\"");
                        sb.append("<p class='lead'>Battery status as of " + new Date(unix) + "</p>");
                        sb.append("Battery Maximum Capacity: " + maxCapacity + "<br/>");
                        sb.append("Battery 'Design' Capacity: " + designCapacity + "<br/>");
                        // Because of 100.0, the division is floating point. For example, 2500 over
                        // 2800 gives about 89.29%. A design capacity of 0 prints Infinity or NaN
                        // instead of throwing.
                        sb.append("Battery Health: " + (100.0 * maxCapacity / designCapacity) + "%<br/>");
                        sb.append("<h3>Cycle Count</h3><p>Your battery has used and recharged the equivalent of ");
                        sb.append(cycleCount + " ");
                        sb.append("times its capacity over it's lifetime.</p>");
                        sb.append("\");");
                        
                }
                
                // The builder is empty only when the query returned no row, since each row appends
                // the whole statement.
                if (sb.length() == 0)
                        sb.append("$('#mainContent').html(\"<p>No data</p>\");");
                readings.close();
                stmt.close();
                
                return sb;
        }
}
