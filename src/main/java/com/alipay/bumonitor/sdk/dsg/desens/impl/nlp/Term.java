package com.alipay.bumonitor.sdk.dsg.desens.impl.nlp;

/**
 * A word found in a text, with its nature and its offset in that text.
 */
public class Term {
	public String word;

	public Nature nature;

	/**
	 * Stays 0 when built with the two-argument constructor.
	 */
	public int offset;

	public Term(String word, Nature nature) {
		this.word = word;
		this.nature = nature;
	}

	public Term(String word, Nature nature, int offset) {
		this(word, nature);
		this.offset = offset;
	}

	public int length() {
		return word.length();
	}

	/**
	 * Extends the word, as when the tokens of one name are merged.
	 */
	public void append(String s) {
		// length() follows the change, while offset stays where the word began.
		word += s;
	}

	@Override
	public String toString() {
		return word + "/" + nature;
	}
}
