/*
 * Audio source that load opens, close releases, and offset and length locate.
 */
package jp.selvonia.samurai.music;

public interface Track {
	boolean load();
	String getFilePath();
	long getOffset();
	long getLength();
	void close();
}
