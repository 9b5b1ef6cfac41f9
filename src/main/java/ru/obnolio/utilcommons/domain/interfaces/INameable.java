/*
 * An object with a name that can be read and changed.
 */
package ru.obnolio.utilcommons.domain.interfaces;

public interface INameable {
	String getName();
	void setName(String name);
}
