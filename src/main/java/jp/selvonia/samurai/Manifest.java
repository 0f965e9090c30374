package jp.selvonia.samurai;

/**
 * Stub class to define {@code Manifest.permission.C2D_MESSAGE}.
 * 
 */
public final class Manifest {
	public static final class permission {
		/**
		 * The permission name is this package name followed by .permission.C2D_MESSAGE.
		 */
		public static final String C2D_MESSAGE = "jp.selvonia.samurai.permission.C2D_MESSAGE";
	}
}
