/*
 * Describes a named, removable, modifiable program with an Integer id that holds an ordered list
 * of trainings and a share link string.
 */
package ru.solmenia.fitness.domain.gym;

import java.util.List;

import ru.obnolio.utilcommons.domain.interfaces.IDomainObject;
import ru.obnolio.utilcommons.domain.interfaces.IModificatable;
import ru.obnolio.utilcommons.domain.interfaces.INameable;
import ru.obnolio.utilcommons.domain.interfaces.IRemovable;

public interface IProgram extends IDomainObject<Integer>, INameable, IRemovable, IModificatable {

	List<IProgram.Training> getTrainings();

	String getShareLink();

	void setShareLink(String shareLink);


	/**
	 * Links a program to one training by id, with order giving the training's position.
	 */
	public static class Training{
		private int id;
		private int order;
		public int getId() {
			return id;
		}
		public int getOrder() {
			return order;
		}
	}
}
