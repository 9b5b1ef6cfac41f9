package ru.solmenia.fitness.impl.services;

/**
 * <p>
 *    Дополнительные единицы измерения тренировочной статистики
 * </p> 
 *
 */
public enum OtherStatisticMeasure {
	/**
	 * Продолжительность тренировки
	 */
	TRAINING_DURATION;
}
