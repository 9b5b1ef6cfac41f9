/*
 * Holds one exercise: its id, name, muscle group, removal flag and modification date, plus an
 * approach count and a measures list that no constructor fills. Instances are rebuilt from Android
 * parcels through CREATOR, which reads the fields in the order writeToParcel writes them: id as a
 * long, name, muscle group id, muscle group name, then the removed flag as 1 or 0. Equality and
 * hashing use only the id, so two instances with the same id match in hash-based collections
 * whatever their names.
 */
package ru.solmenia.fitness.impl.domain.gym;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.List;

import ru.solmenia.fitness.domain.gym.IExercise;
import ru.solmenia.fitness.domain.gym.IMuscleGroup;
import ru.obnolio.utilcommons.domain.AbstractDomainObject;

public class Exercise extends AbstractDomainObject<Long> implements IExercise {

    private static final long serialVersionUID = 4621233288038961508L;

    public static final Parcelable.Creator<Exercise> CREATOR = new Parcelable.Creator<Exercise>() {
        public Exercise createFromParcel(Parcel in) {
            // Calls the six-argument constructor, so the muscle group comes back as a new
            // MuscleGroup built from the parcelled id and name. The modification date is not in
            // the parcel and is passed as null, and approach and measures keep their defaults.
            return new Exercise(in.readLong(), in.readString(), in.readInt(),
                    in.readString(), null, in.readInt() == 1);
        }

        public Exercise[] newArray(int size) {
            return new Exercise[size];
        }
    };

    private String name;
    private IMuscleGroup muscleGroup;
    private int approach;
    private boolean removed;
    private Date modificationDate;
    private List<Measure> measures;

    public Exercise() {

    }

    /**
     * Copies only the id, the name and the muscle group reference, so the copy shares the same
     * muscle group object; removed, date, approach and measures stay at their defaults.
     */
    public Exercise(IExercise gymnastic) {
        id = gymnastic.getId();
        name = gymnastic.getName();
        muscleGroup = gymnastic.getMuscleGroup();
    }

    public Exercise(long id, String name, IMuscleGroup muscleGroup, Date modificationDate, boolean removed) {
        super();
        this.id = id;
        this.name = name;
        this.muscleGroup = muscleGroup;
        this.modificationDate = modificationDate;
        this.removed = removed;
    }

    /**
     * The parcel reader uses this constructor: it builds its own MuscleGroup from the id and name
     * instead of taking an existing group object.
     */
    public Exercise(long id, String name, int muscleGroupId, String muscleGroupName,
                    Date modificationDate, boolean removed) {
        super();
        this.id = id;
        this.name = name;
        muscleGroup = new MuscleGroup(muscleGroupId, muscleGroupName);
        this.modificationDate = modificationDate;
        this.removed = removed;
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof Exercise) {
            Exercise g = (Exercise) o;
            // Compares the boxed Long ids with equals, so ids above 127 still match by value
            // rather than by reference.
            return g.getId().equals(getId());
        }
        return false;
    }

    public int getApproach() {
        return approach;
    }

    /*
     * (non-Javadoc)
     *
     * @see ru.solmenia.fitness.domain.gym.IExercise#getMeasures()
     */
    public List<Measure> getMeasures() {
        return measures;
    }

    public Date getModificationDate() {
        return modificationDate;
    }

    public IMuscleGroup getMuscleGroup() {
        return muscleGroup;
    }

    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    /*
     * (non-Javadoc)
     *
     * @see ru.solmenia.fitness.domain.gym.IExercise#isRemoved()
     */
    public boolean isRemoved() {
        return removed;
    }

    public void setApproach(int approach) {
        this.approach = approach;
    }

    public void setModificationDate(Date modificationDate) {
        this.modificationDate = modificationDate;
    }

    public void setMuscleGroup(IMuscleGroup mGroup) {
        muscleGroup = mGroup;
    }

    public void setName(String name) {
        this.name = name;
    }

    /*
     * (non-Javadoc)
     *
     * @see ru.solmenia.fitness.domain.gym.IExercise#setRemoved(boolean)
     */
    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    @Override
    public String toString() {
        return "Gymnastic [name=" + name + ", muscleGroup=" + muscleGroup.toString() + "]";
    }

    public void writeToParcel(Parcel parcel, int flags) {
        // The field order here must match CREATOR exactly, since reordering either side shifts
        // every later read.
        parcel.writeLong(getId());
        parcel.writeString(name);
        parcel.writeInt(muscleGroup.getId());
        parcel.writeString(muscleGroup.getName());
        parcel.writeInt(removed ? 1 : 0);

    }

}
