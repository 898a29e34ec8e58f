/**
 * Part of the stand-in for the Liferay portal: a replacement for the portal's repackaged ICU transliterator, which
 * no registry serves, with only the members that the API jar's Normalizer calls. It hands the work on to icu4j.
 */

package com.liferay.ibm.icu.text;

public class Transliterator {

	public static Transliterator getInstance(String id) {
		return new Transliterator(com.ibm.icu.text.Transliterator.getInstance(id));
	}

	public String transform(String source) {
		return _transliterator.transform(source);
	}

	private Transliterator(com.ibm.icu.text.Transliterator transliterator) {
		_transliterator = transliterator;
	}

	private final com.ibm.icu.text.Transliterator _transliterator;

}
