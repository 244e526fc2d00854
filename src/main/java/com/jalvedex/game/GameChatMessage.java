/*
 * Holds one chat line and derives its ARGB color from the owning adapter.
 */
package com.jalvedex.game;

class GameChatMessage {
	GameChatAdapter parent = null;
	int type;
	String message;

	public GameChatMessage(GameChatAdapter parent, int type, String message) {
		super();
		this.parent = parent;
		this.type = type;
		this.message = message;
	}

	/**
	 * Type 0 uses syscolor; others cycle through colors via (type-1) % size, e.g. type 3 with two
	 * colors gives index 0. Alpha 100 gives 255 in the top byte. An empty colors list throws.
	 */
	int color() {
		int col = type == 0 ? parent.syscolor : parent.colors.elementAt((type - 1) % parent.colors.size());
		int a = 255 * parent.alpha / 100;
		return col | a << 24;
	}
}
