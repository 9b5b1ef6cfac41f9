/*
 * A muscle group with an integer id and a changeable name. toString gives the name alone, so lists
 * that print the object show the name.
 */
package ru.solmenia.fitness.impl.domain.gym;

import ru.solmenia.fitness.domain.gym.IMuscleGroup;
import ru.obnolio.utilcommons.domain.AbstractDomainObject;

public class MuscleGroup extends AbstractDomainObject<Integer> implements IMuscleGroup {

	private static final long serialVersionUID = 1L;

	private String name;

	public MuscleGroup(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
