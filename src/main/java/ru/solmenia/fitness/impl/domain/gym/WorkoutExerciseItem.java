/*
 * Links one exercise to a workout exercise id, together with the item's place inside a superset.
 * Items can travel in Android parcels, where the exercise is nested as its own parcelable, and Set
 * and WorkoutSetStatistic use them as hash map keys. Reading or setting the name goes straight
 * through to the exercise.
 */
package ru.solmenia.fitness.impl.domain.gym;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import ru.solmenia.fitness.domain.gym.IExercise;
import ru.obnolio.utilcommons.domain.interfaces.INameable;

public class WorkoutExerciseItem implements Parcelable, INameable, Serializable {

    private static final long serialVersionUID = -7358349522189000221L;
    public static final Parcelable.Creator<WorkoutExerciseItem> CREATOR = new Parcelable.Creator<WorkoutExerciseItem>() {

        @Override
        public WorkoutExerciseItem createFromParcel(Parcel source) {
            int workoutExerciseId = source.readInt();
            // Reads the nested exercise written by writeParcelable, using Exercise's class loader
            // to find its class.
            IExercise exercise = source.readParcelable(Exercise.class.getClassLoader());
            int superOrder = source.readInt();
            return new WorkoutExerciseItem(workoutExerciseId, exercise, superOrder);
        }

        @Override
        public WorkoutExerciseItem[] newArray(int size) {
            return new WorkoutExerciseItem[size];
        }
    };
    private int workoutExerciseId;
    private IExercise exercise;
    private int superOrder;

    public WorkoutExerciseItem(int workoutExerciseId, IExercise exercise, int superOrder) {
        super();
        this.workoutExerciseId = workoutExerciseId;
        this.exercise = exercise;
        this.superOrder = superOrder;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Two items match when exercise, superOrder and workoutExerciseId all match; exercises compare
     * with their own equals, which for Exercise means by id.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        WorkoutExerciseItem other = (WorkoutExerciseItem) obj;
        if (exercise == null) {
            if (other.exercise != null)
                return false;
        } else if (!exercise.equals(other.exercise))
            return false;
        if (superOrder != other.superOrder)
            return false;
        if (workoutExerciseId != other.workoutExerciseId)
            return false;
        return true;
    }

    public IExercise getExercise() {
        return exercise;
    }


    public String getName() {
        return exercise.getName();
    }

    /**
     * Boxes the stored int, so the result is never null.
     */
    public Integer getSuperOrder() {
        return superOrder;
    }

    public int getWorkoutExerciseId() {
        return workoutExerciseId;
    }

    /**
     * Built from the same three fields as equals. Changing superOrder on an item already used as a
     * map key changes its hash, so that map will no longer find it.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((exercise == null) ? 0 : exercise.hashCode());
        result = prime * result + superOrder;
        result = prime * result + workoutExerciseId;
        return result;
    }

    @Override
    public void setName(String name) {
        // Renames the exercise object itself, so every item or list that shares that exercise sees
        // the new name.
        exercise.setName(name);
    }

    public void setSuperOrder(int superOrder) {
        this.superOrder = superOrder;
    }

    @Override
    public String toString() {
        return exercise.getName();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(workoutExerciseId);
        dest.writeParcelable(exercise, flags);
        dest.writeInt(superOrder);
    }


}
