/*
 * Holds the app's package-scoped C2D_MESSAGE permission name as a constant.
 */
package ru.solmenia.fitness;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="ru.solmenia.fitness.permission.C2D_MESSAGE";
  }
}
