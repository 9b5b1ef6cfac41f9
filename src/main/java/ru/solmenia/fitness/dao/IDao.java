/*
 * Generic storage contract for domain objects whose ids are Serializable. It covers saving,
 * updating, hiding, deleting and reading items, resetting sync flags, and opening, committing or
 * rolling back transactions.
 */
package ru.solmenia.fitness.dao;

import java.io.Serializable;
import java.util.List;

import ru.obnolio.utilcommons.domain.interfaces.IDomainObject;

public interface IDao<I extends IDomainObject<? extends Serializable>> {
	void deleteAll();
	long update(I item, boolean synchronize);
	long save(I item);
	void saveAll(List<I> items);
	void addModificationDateColumn();
	void hide(I item);
	void delete(I item);
	List<I> getAll();
	void cleanAllSynchronize();
	I getById(Serializable id);
	void openTransaction();
	void closeSuccessTransaction();
	void rollbackTransaction();
	void openNonExclusiveTransaction();
}
