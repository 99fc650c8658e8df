/*
 * Splits a character array into tokens at any delimiter character and skips empty tokens, so
 * "a,,b" with "," yields "a", then "b", then null. nextToken walks forward from a cursor kept
 * between calls, and setText restarts it. countTokens scans the whole text without moving the
 * cursor.
 */
package unnamed;

public final class Tokenizer {
	private char[] delimiters = null;

	private char[] text = null;

	private int minTokenLength = 1;

	/**
	 * Index of the last delimiter consumed, or -1 before the start of the text.
	 */
	private int lastPos = -1;

	private int cursor = 0;

	private Tokenizer(char[] text, char[] delimiters) {
		this.text = text;
		this.delimiters = delimiters;
	}

	public Tokenizer(char[] text, String delimiters) {
		this(text, delimiters.toCharArray());
	}

	public Tokenizer(String text, String delimiters) {
		this(text.toCharArray(), delimiters.toCharArray());
	}

	public final void setText(String value) {
		this.text = value.toCharArray();
		this.cursor = 0;
		this.lastPos = -1;
	}

	/**
	 * A token needs at least one character between lastPos and cursor. The last token, which has
	 * no delimiter after it, is taken after the loop, and null comes back once the text is
	 * exhausted.
	 */
	public final String nextToken() {
		String token = null;
		if (text != null && delimiters != null) {
			int index = 0;
			for (; token == null && cursor < text.length; cursor++) {
				for (int k = 0; k < delimiters.length; k++) {
					if (text[cursor] == delimiters[k]) {
						if (cursor - lastPos > minTokenLength) {
							token = new String(text, lastPos + 1, cursor - lastPos
									- 1);
						}
						lastPos = cursor;
						break;
					}
				}
			}
			if (token == null) {
				if (cursor - lastPos > minTokenLength) {
					token = new String(text, lastPos + 1, cursor - lastPos
							- 1);
				}
				lastPos = cursor;
			}
		}
		return token;
	}

	public final int countTokens() {
		int count = 0;
		if (text != null && delimiters != null) {
			int i = 0;
			int lastIndex = -1;
			for (i = 0; i < text.length; i++) {
				for (int j = 0; j < delimiters.length; j++) {
					if (text[i] == delimiters[j]) {
						if (i - lastIndex > minTokenLength) {
							count++;
						}
						lastIndex = i;
					}
				}
			}
			if (i - lastIndex > minTokenLength) {
				count++;
			}
		}
		return count;
	}
}
