/*
 * A serializable domain object identified by a serializable id.
 */
package ru.obnolio.utilcommons.domain.interfaces;

import java.io.Serializable;

public interface IDomainObject<T extends Serializable> extends Serializable {
	T getId();
}
