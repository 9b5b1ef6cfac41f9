/*
 * Describes a named group with an Integer id that exposes a list of exercises through
 * getGymnastics.
 */
package ru.solmenia.fitness.domain.gym;

import java.util.List;

import ru.obnolio.utilcommons.domain.interfaces.IDomainObject;
import ru.obnolio.utilcommons.domain.interfaces.INameable;

public interface ITrainingGroup extends IDomainObject<Integer>, INameable {

	List<IExercise> getGymnastics();
}
