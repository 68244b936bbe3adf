/*
 * An immutable message for atom-type listeners that carries only the kind of change; FFResolver
 * sends REFRESHED after rewriting the types.
 */
package jalvazo.input.lammps.data;

/**
 * Tells how the atom types changed: MODIFIED for an edit of their values, REFRESHED when they were
 * reset or replaced as a whole.
 */
public class LMAtomTypesEvent {

    public enum EventType {
        MODIFIED,
        REFRESHED
    }

    private final EventType eventType;

    public LMAtomTypesEvent(EventType eventType) {
        this.eventType = eventType;
    }

    public EventType getEventType() {
        return this.eventType;
    }
}
