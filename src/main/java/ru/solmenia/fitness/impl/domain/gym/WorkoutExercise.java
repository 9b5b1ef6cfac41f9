/*
 * Groups one or more exercise items that share one position in a workout; several items make a
 * superset. The items carry the exercises, the workout reference ties the group to its workout,
 * and order places the group among the workout's other groups. Equality and hashing use only order
 * and workout, so the items list does not affect whether two groups match.
 */
package ru.solmenia.fitness.impl.domain.gym;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.solmenia.fitness.domain.gym.IExercise;
import ru.solmenia.fitness.domain.gym.IWorkout;
import ru.obnolio.utilcommons.domain.interfaces.INameable;

public class WorkoutExercise implements Serializable, INameable {

    private static final long serialVersionUID = 8961201804927153657L;
    private List<WorkoutExerciseItem> items;
    private IWorkout workout;
    private int order;
    private boolean super_set;
    private boolean removed;
    /**
     * lastOrder is set only through its setter; no constructor fills it.
     */
    private Integer lastOrder;

    /**
     * Starts with exactly one item. superOrder is unboxed, so it must not be null.
     */
    public WorkoutExercise(int gymnasticId, IWorkout workout, IExercise exercise, int order, Integer superOrder,
                           boolean removed, boolean superSet) {
        super();
        this.workout = workout;
        items = new ArrayList<>();
        WorkoutExerciseItem item = new WorkoutExerciseItem(gymnasticId, exercise, superOrder);
        items.add(item);
        this.order = order;
        this.removed = removed;
        this.super_set = superSet;
    }

    /**
     * Keeps the given list object itself, so the caller and this group share it.
     */
    public WorkoutExercise(IWorkout training, List<WorkoutExerciseItem> items, int order, boolean removed, boolean superSet) {
        super();
        this.workout = training;
        this.items = items;
        this.order = order;
        this.removed = removed;
        this.super_set = superSet;
    }

    /**
     * The workout is rebuilt through Workout's copy constructor, which keeps only its name, id and
     * order. The items list is new but holds the same item objects. lastOrder is not copied.
     */
    public WorkoutExercise(WorkoutExercise superset) {
        super();
        workout = new Workout(superset.getWorkout());
        items = new ArrayList<>(superset.getItems());
        order = superset.getOrder();
        removed = superset.isRemoved();
        super_set = superset.isSuperset();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        WorkoutExercise other = (WorkoutExercise) obj;
        if (order != other.order)
            return false;
        if (workout == null) {
            if (other.workout != null)
                return false;
        } else if (!workout.equals(other.workout))
            return false;
        return true;
    }

    public IExercise getExercise() {
        // The first item stands for the whole group, and an empty list gives null.
        return items.isEmpty() ? null : items.get(0).getExercise();
    }

    public List<WorkoutExerciseItem> getItems() {
        return items;
    }

    public Integer getLastOrder() {
        return lastOrder;
    }


    /**
     * Joins the item exercise names with " / ", so items named Squat and Lunge give "Squat /
     * Lunge". With no items the result is null rather than an empty string.
     */
    public String getName() {
        StringBuilder name = new StringBuilder();
        for (WorkoutExerciseItem item : items) {
            if (name.length() > 0) {
                name.append(" / ");
            }
            name.append(item.getExercise().getName());
        }
        return name.length() == 0 ? null : name.toString();
    }

    public int getOrder() {
        return order;
    }

    public IWorkout getWorkout() {
        return workout;
    }

    /**
     * Uses the same two fields as equals, so equal groups hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + order;
        result = prime * result + ((workout == null) ? 0 : workout.hashCode());
        return result;
    }

    public boolean isRemoved() {
        return removed;
    }

    public boolean isSuperset() {
        return super_set;
    }

    public void setLastOrder(Integer lastOrder) {
        this.lastOrder = lastOrder;
    }

    @Override
    public void setName(String name) {
        //nothing
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    @Override
    public String toString() {
        // Relies on each item's toString, which returns its exercise name.
        return items.toString() + " order=" + order;
    }


}
