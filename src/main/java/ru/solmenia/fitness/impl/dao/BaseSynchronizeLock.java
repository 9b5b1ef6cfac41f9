/*
 * Declares a public class with no fields, constructors or methods.
 */
package ru.solmenia.fitness.impl.dao;

public class BaseSynchronizeLock {

}
