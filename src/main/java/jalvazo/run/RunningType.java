/*
 * LAMMPS is the only kind of calculation a job can be given.
 */
package jalvazo.run;

/**
 * The kind of calculation a runner posts as a job.
 */
public enum RunningType {

    LAMMPS
}
