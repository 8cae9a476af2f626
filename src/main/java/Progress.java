// Where the player is in the game.
public final class Progress {
	// The level chosen on the level selection page.
	public byte slot;
	/**
	 * Navigator starts levels from slot, not from this.
	 */
	public byte lastLevel;
	// True while a level is played.
	public boolean levelActive;
}
