/*
 * Abstract subclass of TaskRunner that declares no members of its own.
 */
package collections;

import base.TaskRunner;

public abstract class TaskBase extends TaskRunner {
}
