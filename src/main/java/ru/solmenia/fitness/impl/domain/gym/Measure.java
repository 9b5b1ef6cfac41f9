package ru.solmenia.fitness.impl.domain.gym;

import ru.obnolio.utilcommons.domain.AbstractDomainObject;

/**
 * A set measure. Identity, hash and order are the id alone: the same measure is read with its base
 * and with its localized names.
 */
public class Measure extends AbstractDomainObject<Integer> implements Comparable<Measure> {

	private static final long serialVersionUID = 1L;

	private String name;
	private String shortName;

	public Measure(int id, String name, String shortName) {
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

	public int compareTo(Measure another) {
		return id.compareTo(another.id);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Measure && id.equals(((Measure) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
