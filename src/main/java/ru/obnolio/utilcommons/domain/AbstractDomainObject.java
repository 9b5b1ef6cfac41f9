/*
 * Base of the domain objects: holds the id, which subclasses set directly because it is protected.
 */
package ru.obnolio.utilcommons.domain;

import java.io.Serializable;

import ru.obnolio.utilcommons.domain.interfaces.IDomainObject;

public abstract class AbstractDomainObject<T extends Serializable> implements IDomainObject<T> {

	protected T id;

	public T getId() {
		return id;
	}
}
