public final class AppInfo {
	// Parts of MIDlet-Version "major.minor.micro" counted from the right: 2 major, 1 minor, 0 micro. Always a decimal integer, "0" when missing.
	public static String getVersionPart(int part) {
		String version = GameMidlet.getInstance().getAppProperty("MIDlet-Version");
		try {
			if(part > 2) {
				return "0";
			}

			version = version.trim() + '.';
			int from = 0;
			for(int i = 2; i > part; --i) {
				if((from = version.indexOf('.', from) + 1) == 0) {
					return "0";
				}
			}

			return String.valueOf(Integer.parseInt(version.substring(from, version.indexOf('.', from))));
		} catch (Exception e) {
			return "0";
		}
	}

	// Lowercase two-letter language code, "xx" when unknown
	public static String getLanguage() {
		String locale = System.getProperty("microedition.locale");
		return locale != null && locale.length() >= 2 ? locale.substring(0, 2).toLowerCase() : "xx";
	}
}
