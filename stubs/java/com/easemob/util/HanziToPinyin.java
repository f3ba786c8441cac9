// Stand-in for the EaseMob chat SDK (com.easemob): in-memory, one process.
package com.easemob.util;

import android.icu.text.Transliterator;

import java.util.ArrayList;

/** One token per character; target is its pinyin (other characters stay as they are). */
public class HanziToPinyin {
	private static final HanziToPinyin instance = new HanziToPinyin();
	private final Transliterator toLatin = Transliterator.getInstance("Han-Latin/Names; Latin-Ascii");

	public static HanziToPinyin getInstance() {
		return instance;
	}

	public ArrayList<Token> get(String input) {
		ArrayList<Token> tokens = new ArrayList<Token>();
		for (int i = 0; i < input.length(); i++) {
			Token token = new Token();
			token.source = input.substring(i, i + 1);
			token.target = toLatin.transliterate(token.source);
			tokens.add(token);
		}
		return tokens;
	}

	public static class Token {
		public String source;
		public String target;
	}
}
