package base;

/** Common base of the helper classes; it declares no members. */
public abstract class TaskRunner {
}
