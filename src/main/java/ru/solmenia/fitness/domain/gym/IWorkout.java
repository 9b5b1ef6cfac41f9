/*
 * Describes a named, parcelable workout with an Integer id, its position, the program it belongs
 * to and its exercises. The data nests three levels: each Gymnastic holds Approach sets, and each
 * Approach holds Measure id-value pairs.
 */
package ru.solmenia.fitness.domain.gym;

import android.os.Parcelable;

import java.util.List;

import ru.obnolio.utilcommons.domain.interfaces.IDomainObject;
import ru.obnolio.utilcommons.domain.interfaces.IModificatable;
import ru.obnolio.utilcommons.domain.interfaces.INameable;
import ru.obnolio.utilcommons.domain.interfaces.IRemovable;

public interface IWorkout extends IDomainObject<Integer>, INameable, Parcelable, IModificatable, IRemovable {

	List<Gymnastic> getExerxises();

	IProgram getProgram();

	void setProgram(IProgram program);

	int getOrder();


	public static class Gymnastic{
		private int id;
		private int order;
		private List<Approach> approaches;

		public int getId() {
			return id;
		}
		public int getOrder() {
			return order;
		}
		/**
		 * Returns the approaches field itself, not a copy, so changes made by callers show in this
		 * Gymnastic.
		 */
		public List<Approach> getSets() {
			return approaches;
		}
	}

	public static class Approach{
		private int index;
		private List<Measure> measures;


		public int getIndex() {
			return index;
		}

		public List<Measure> getMeasures() {
			return measures;
		}


	}

	/**
	 * Параметр подхода
	 */
	public static class Measure{

		/**
		 * Unlike IExercise.Measure, this pairs the measure id with a recorded value.
		 */
		private int id;
		private int value;

		/**
		 * Идентификатор
		 * @return
		 */
		public int getId() {
			return id;
		}

		/**
		 * Значение
		 * @return
		 */
		public int getValue() {
			return value;
		}
	}


}
