/**
 * Declares native entry points into the decipherdevice library, which the static initializer loads
 * when the class is first initialized; a load failure is rethrown as RuntimeException, which
 * surfaces as ExceptionInInitializerError.
 */
public class DeviceBattery {

    public native static int transferSysDiagnose(String udid,
                                                 byte[] logicalbackupdata_plist_data,
                                                 Object callback_object);

    public native static String[] getDeviceUDIDs();

    public native static byte[] getDeviceInfo(String type);

    public native static byte[] getDeviceInfoForDomain(String udid, String domain);

    static {
        try {
            System.loadLibrary("decipherdevice");
        } catch (UnsatisfiedLinkError errorLoading) {
            throw new RuntimeException("Error loading device libraries. ", errorLoading);
        }
    }



}
