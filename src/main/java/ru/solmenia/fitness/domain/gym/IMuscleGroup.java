/*
 * Marks a named domain object with an Integer id, used as an exercise's muscle group.
 */
package ru.solmenia.fitness.domain.gym;

import ru.obnolio.utilcommons.domain.interfaces.IDomainObject;
import ru.obnolio.utilcommons.domain.interfaces.INameable;

public interface IMuscleGroup extends IDomainObject<Integer>, INameable {}
