/*
 * Describes a named, parcelable, modifiable and removable exercise with a Long id. The exercise is
 * tied to one muscle group and carries a list of measures.
 */
package ru.solmenia.fitness.domain.gym;

import android.os.Parcelable;

import java.util.List;

import ru.obnolio.utilcommons.domain.interfaces.IDomainObject;
import ru.obnolio.utilcommons.domain.interfaces.IModificatable;
import ru.obnolio.utilcommons.domain.interfaces.INameable;
import ru.obnolio.utilcommons.domain.interfaces.IRemovable;

public interface IExercise extends IDomainObject<Long>, INameable, Parcelable, IModificatable, IRemovable {

	int getApproach();
	IMuscleGroup getMuscleGroup();
	void setMuscleGroup(IMuscleGroup muscleGroup);
	List<Measure> getMeasures();


	/**
	 * Ключ значение
	 */
	public static class Measure{
		private int id;

		/**
		 * Package-private, so only classes in ru.solmenia.fitness.domain.gym can create a Measure.
		 */
		Measure(){

		}

		/**
		 * ключ
		 * @return
		 */
		public int getId() {
			return id;
		}
	}

}
