package lang;

/**
 * The Unit type: a single-value marker.
 */
public final class UnitValue {

    /** Shared Unit instance. */
    public static final UnitValue INSTANCE = new UnitValue();

    @Override
    public String toString() {
        // Matches the string form of Kotlin's Unit.
        return "kotlin.Unit";
    }

}
