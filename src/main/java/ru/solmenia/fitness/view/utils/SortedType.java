/*
 * Sort direction for sortedDate; any value other than ASCENDING sorts newest first.
 */
package ru.solmenia.fitness.view.utils;

public enum SortedType {
	ASCENDING, DESCENDING
}
