package rs.lib.mp.task;

import java.util.ArrayList;
import java.util.List;

import rs.lib.mp.event.EventListener;

/**
 * A task made of child tasks. A child runs in parallel with the others, or, added in the
 * "successive" mode, after the successive child before it has finished. Children may be added
 * while the task runs. The task finishes when all children have finished; a child's error (unless
 * the child was added as one that may fail) or cancel finishes it at once, cancelling the rest.
 */
public class CompositeTask extends Task {
    public static final String SUCCESSIVE = "successive";

    private static final class Child {
        final Task task;
        final boolean mayFail;
        final boolean successive;

        Child(Task task, boolean mayFail, boolean successive) {
            this.task = task;
            this.mayFail = mayFail;
            this.successive = successive;
        }
    }

    private final List<Child> children = new ArrayList<>();
    private boolean launched;
    /** A watcher starts nothing: it follows the tasks added to it, started elsewhere. */
    private boolean watcher;

    private final EventListener<TaskEvent> onChildFinish = event -> onChildFinish(event.getTask());

    public void add(Task task) {
        add(task, false, null);
    }

    public void add(Task task, boolean mayFail) {
        add(task, mayFail, null);
    }

    /**
     * Adds a child; with {@code mayFail} its error does not fail this task, with the mode
     * "successive" it starts after the successive child added before it has finished.
     */
    public void add(Task task, boolean mayFail, String mode) {
        if (watcher) {
            if (task.isFinished()) return;
            // A watcher's children are always parallel and may fail. A task that is already
            // finished is skipped because its finish signal would never come.
            children.add(new Child(task, true, false));
            task.onFinishSignal.add(onChildFinish);
            return;
        }
        // Only a watcher takes children after it has finished.
        if (isFinished()) throw new IllegalStateException("Task already finished: " + this);
        Child child = new Child(task, mayFail, SUCCESSIVE.equals(mode));
        children.add(child);
        task.onFinishSignal.add(onChildFinish);
        // A child added while running starts at once when it may. Before doStart it waits for the
        // launch.
        if (launched && isRunning()) startPending();
    }

    public void remove(Task task) {
        Child child = find(task);
        if (child == null) return;
        children.remove(child);
        task.onFinishSignal.remove(onChildFinish);
        // A removal can free a successive child, or leave every child finished, so the task may
        // start children or finish here.
        if (launched && isRunning()) startPending();
    }

    public List<Task> getChildren() {
        List<Task> list = new ArrayList<>();
        for (Child c : children) list.add(c.task);
        return list;
    }

    @Override
    protected void doStart() {
        launched = true;
        startPending();
    }

    @Override
    protected void doCancel() {
        // The listener is taken off before each cancel, so a cancelled child does not re-enter
        // onChildFinish.
        for (Child c : new ArrayList<>(children)) {
            c.task.onFinishSignal.remove(onChildFinish);
            if (c.task.isRunning()) c.task.cancel();
        }
    }

    /**
     * Makes this a watcher: it is finished while none of the tasks added to it runs, and tells
     * onFinishSignal each time the last running one finishes.
     */
    public void setWatcher(boolean value) {
        watcher = value;
    }

    @Override
    public boolean isFinished() {
        // A watcher with no children counts as finished, even before anything is added.
        return watcher ? children.isEmpty() : super.isFinished();
    }

    private void onChildFinish(Task task) {
        if (watcher) {
            Child child = find(task);
            if (child == null) return;
            children.remove(child);
            task.onFinishSignal.remove(onChildFinish);
            // Only the last running child's finish is told, once per time the watcher becomes
            // empty.
            if (children.isEmpty()) onFinishSignal.dispatch(new TaskEvent(TaskEvent.FINISH, this));
            return;
        }
        Child child = find(task);
        // A child that finishes after this task has ended is ignored.
        if (child == null || isFinished()) return;
        if (task.isCancelled()) {
            // A cancelled child cancels the whole task, even one that may fail.
            cancel();
        } else if (task.getError() != null && !child.mayFail) {
            // doCancel rather than cancel, so the others stop but this task ends with the child's
            // error, not as cancelled.
            doCancel();
            errorFinish(task.getError());
        } else {
            startPending();
        }
    }

    /** Starts the children that may start now, and finishes when all have finished. */
    private void startPending() {
        boolean allFinished = true;
        // Iterates a copy, because starting a child can finish it at once and re-enter here
        // through onChildFinish.
        for (Child c : new ArrayList<>(children)) {
            // A nested call may have finished this task; nothing more may start then.
            if (isFinished()) return;
            if (!c.task.isStarted() && mayStart(c)) c.task.start();
            if (!c.task.isFinished()) allFinished = false;
        }
        // With no children, the task finishes as soon as it starts.
        if (allFinished && isRunning()) done();
    }

    /** A parallel child may start at once; a successive one when the successive ones before it have finished. */
    private boolean mayStart(Child child) {
        if (!child.successive) return true;
        for (Child c : children) {
            if (c == child) return true;
            // Only successive children before this one block it; parallel ones never do. Adding A
            // successive, B parallel and C successive starts A and B at once, and C waits for A.
            if (c.successive && !c.task.isFinished()) return false;
        }
        return true;
    }

    private Child find(Task task) {
        for (Child c : children) {
            if (c.task == task) return c;
        }
        return null;
    }
}
