public class Kind {
	public static enum SoftwareKind {
		VOICEMAIL,
		TEXTMESSAGE,
		SCAVENGER, 
		ADDRESSBOOK, 
		TMATTACH, 
		CLEANER, 
		REPAIR,
		WHATSAPP,
		BATTERY,
		ACTIVITY,
		REFRESH,
		PLTOOL,
		SCREEN,
		ICLOUD,
		MESSENGER
	}
	public static final SoftwareKind softwareKind = SoftwareKind.WHATSAPP;
	public static final boolean LEOPARD = false;
}
