// Stands in for Emojione's Java library (com.emojione.Emojione): the shortname conversion is handed to emoji-java.
package com.emojione;

import com.vdurmont.emoji.EmojiParser;

public class Emojione {
	/**
	 * unicodeAlt is ignored in this stub, while Emojione's own method uses the flag to choose the
	 * alternate Unicode forms.
	 */
	public static String shortnameToUnicode(String input, boolean unicodeAlt) {
		return EmojiParser.parseToUnicode(input);
	}
}
