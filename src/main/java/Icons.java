// Frame ids of the scroll arrows.
public final class Icons {
	/**
	 * Indexes into Assets.frameInfo, which must reach 356.
	 */
	public static final int upArrow = 355;
	public static final int downArrow = 356;
}
