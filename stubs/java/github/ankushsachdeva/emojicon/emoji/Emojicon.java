// Stand-in for emojicon's Emojicon (github.ankushsachdeva.emojicon.emoji): one emoji character.
package github.ankushsachdeva.emojicon.emoji;

public class Emojicon {

	private String emoji;

	private Emojicon() {
	}

	public static Emojicon fromCodePoint(int codePoint) {
		Emojicon emoji = new Emojicon();
		emoji.emoji = new String(Character.toChars(codePoint));
		return emoji;
	}

	/** The emoji as text, to insert into an edit field. */
	public String getEmoji() {
		return emoji;
	}
}
