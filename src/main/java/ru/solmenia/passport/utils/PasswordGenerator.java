/*
 * Delegates to the inherited doGenerate with the arguments 5 and 0.
 */
package ru.solmenia.passport.utils;

import ru.obnolio.utilcommons.AbstractGenerator;

public class PasswordGenerator extends AbstractGenerator {

	public static String generatePass(){
		return doGenerate(5,0);
	}
}
