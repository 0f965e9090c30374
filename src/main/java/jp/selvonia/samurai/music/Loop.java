/*
 * Holds whether a finished track should restart and the position in milliseconds to restart from,
 * which MusicManager's completion listener reads.
 */
package jp.selvonia.samurai.music;

/**
 * Musicの再生ループ情報を保持するクラス
 */
public class Loop {
	
	/**
	 * The defaults mean no looping, from the start.
	 */
	private boolean makeLoop = false;
	private int loopPosition = 0;
	
	
	public Loop(boolean makeLoop, int loopPosition) {
		this.makeLoop = makeLoop;
		this.loopPosition = loopPosition;
	}
	
	/**
	 * Getter/Setter
	 */
	public boolean isMakeLoop() {
		return makeLoop;
	}
	public void setMakeLoop(boolean makeLoop) {
		this.makeLoop = makeLoop;
	}
	public int getLoopPosition() {
		return loopPosition;
	}
	
	public void setLoopPosition(int loopPosition) {
		this.loopPosition = loopPosition;
	}


}
