/*
 * An object carrying a modification date that can be read and set.
 */
package ru.obnolio.utilcommons.domain.interfaces;

import java.util.Date;

public interface IModificatable {
	Date getModificationDate();
	void setModificationDate(Date modificationDate);
}
