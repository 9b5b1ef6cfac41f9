/*
 * Holds one workout of a program: id, name, order, removal flag and modification date, plus its
 * program and exercise list, which are set only through setters. Android parcels carry the id,
 * name, removed flag, modification time and order in that sequence. Program and exercises are not
 * written, so a workout read back from a parcel has them null. Equality and hashing use the id and
 * the name together, and a null in either field counts as a value of its own.
 */
package ru.solmenia.fitness.impl.domain.gym;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.List;

import ru.solmenia.fitness.domain.gym.IProgram;
import ru.solmenia.fitness.domain.gym.IWorkout;
import ru.obnolio.utilcommons.domain.AbstractDomainObject;

public class Workout extends AbstractDomainObject<Integer> implements IWorkout {

    private static final long serialVersionUID = -2263906393430337587L;

    public static final Parcelable.Creator<Workout> CREATOR = new Parcelable.Creator<Workout>() {
        public Workout createFromParcel(Parcel in) {
            // Reads the values back in the order writeToParcel writes them: int id, name, removed
            // as 1 or 0, time in milliseconds, then order.
            int id = in.readInt();
            String name = in.readString();
            boolean removed = in.readInt() == 1;
            // -1 marks a missing modification date
            long modTime = in.readLong();
            int order = in.readInt();
            return new Workout(id, name, removed, modTime == -1 ? null : new Date(modTime), order);
        }

        public Workout[] newArray(int size) {
            return new Workout[size];
        }
    };

    private String name;
    private IProgram program;
    private List<IWorkout.Gymnastic> exercises;
    private boolean removed;
    private Date modificationDate;
    private int order;

    // constructors

    public Workout() {
        super();
    }

    /**
     * The parcel reader uses this full constructor, and modificationDate may be null.
     */
    public Workout(int id, String name, boolean removed, Date modificationDate, int order) {
        super();
        this.name = name;
        this.id = id;
        this.removed = removed;
        this.modificationDate = modificationDate;
        this.order = order;
    }

    /**
     * Leaves removed false and the modification date null.
     */
    public Workout(int id, String name, int order) {
        super();
        this.name = name;
        this.id = id;
        this.order = order;
    }

    /**
     * Copies only the name, id and order from the source; removed, modification date, program and
     * exercises are not carried over.
     */
    public Workout(IWorkout training) {
        super();
        name = training.getName();
        id = training.getId();
        order = training.getOrder();
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The check requires the exact class, so a subclass instance never equals a plain Workout,
        // even with the same id and name.
        if (getClass() != obj.getClass())
            return false;
        Workout other = (Workout) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        return true;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made by the caller reach this
     * workout.
     */
    public List<Gymnastic> getExerxises() {
        return exercises;
    }

    public Date getModificationDate() {
        return modificationDate;
    }

    public String getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }

    public IProgram getProgram() {
        return program;
    }

    /**
     * A 31-based hash over the id and the name, matching equals. For example, id 5 with a null
     * name gives 31 * (31 + 5) = 1116.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see ru.solmenia.fitness.domain.gym.IWorkout#isRemoved()
     */
    public boolean isRemoved() {
        return removed;
    }

    public void setExercises(List<Gymnastic> exercises) {
        this.exercises = exercises;
    }

    public void setModificationDate(Date modificationDate) {
        this.modificationDate = modificationDate;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setProgram(IProgram program) {
        this.program = program;
    }

    /*
     * (non-Javadoc)
     *
     * @see ru.solmenia.fitness.domain.gym.IWorkout#setRemoved(boolean)
     */
    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    @Override
    public String toString() {
        return "Training [id=" + id + ", name=" + name + "]";
    }

    /**
     * Writes five values; any change to their order or types must be mirrored in CREATOR.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(getId());
        parcel.writeString(name);
        parcel.writeInt(removed ? 1 : 0);
        parcel.writeLong(modificationDate == null ? -1 : modificationDate.getTime());
        parcel.writeInt(order);
    }

}
