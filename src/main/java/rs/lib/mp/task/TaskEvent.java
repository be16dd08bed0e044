package rs.lib.mp.task;

import rs.lib.mp.event.Event;

/** An event of a task's life: start, finish, or the launch of a task by its owner. */
public class TaskEvent extends Event {
    public static final String START = "start";
    public static final String FINISH = "finish";
    public static final String LAUNCH = "launch";

    public TaskEvent(String type) {
        super(type);
    }

    public TaskEvent(String type, Task task) {
        super(type);
        // The task is kept as the event's target, which getTask casts back.
        target = task;
    }

    public Task getTask() {
        // Throws ClassCastException when the target is something other than a Task.
        return (Task) target;
    }
}
