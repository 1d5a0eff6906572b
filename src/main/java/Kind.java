public class Kind {
	/**
	 * Names must match the kind property exactly. valueOf is case-sensitive, and an unknown name
	 * fails class initialization.
	 */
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
	// chosen at the start with -Dkind=SCAVENGER (a SoftwareKind name); the chat reader when unset
	public static final SoftwareKind softwareKind = SoftwareKind.valueOf(System.getProperty("kind", "WHATSAPP"));
	public static final boolean LEOPARD = false;
}
