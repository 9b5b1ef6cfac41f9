package ru.solmenia.fitness.impl.domain.gym;

import ru.obnolio.utilcommons.domain.AbstractDomainObject;

/**
 * A body measure (13 = body weight, 14 = height). Identity and hash are the id alone: the same
 * measure is read with its base and with its localized names.
 */
public class BodyMeasure extends AbstractDomainObject<Integer> {

	private static final long serialVersionUID = 1L;

	private String name;
	private String shortName;

	public BodyMeasure(int id, String name, String shortName) {
		this.id = id;
		this.name = name;
		this.shortName = shortName;
	}

	public String getName() {
		return name;
	}

	public String getShortName() {
		return shortName;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BodyMeasure && id.equals(((BodyMeasure) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
