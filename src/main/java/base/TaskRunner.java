package base;

/** Base of TaskBase; it declares no members. */
public abstract class TaskRunner {
}
