package collections;

/** Base of SetUtils; it declares no members. */
public abstract class NewestFirstComparator {
}
