package jp.selvonia.samurai.resources;

public final class R {

    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

		public static final int icon = 2130968597;
		public static final int notify_icon_small = 2130968609;
	}
}
