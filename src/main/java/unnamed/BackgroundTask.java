package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A background (headless) task that can be run outside of the Geneious Event Dispatch Thread (EDT)
 */
public abstract class BackgroundTask implements Runnable {
    /**
     * States are compared by identity (run() uses ==). The private constructor means these
     * constants are the only instances.
     */
    public static final State UNSTARTED = new State("Unstarted");
    public static final State RUNNING = new State("Running");
    public static final State COMPLETED = new State("Completed");
    public static final State INTERRUPTED = new State("Interrupted");
    public static final State FAILED = new State("Failed");

    /**
     * Priorities, like states, exist only as these constants because the constructor is private.
     */
    public static final Priority HIGH_PRIORITY = new Priority("High");
    public static final Priority MEDIUM_PRIORITY = new Priority("Medium");
    public static final Priority LOW_PRIORITY = new Priority("Low");
    public static final Priority COMPUTE_PRIORITY = new Priority("Compute");

    private final String name;
    private final String description;
    private State state;
    private Priority priority;
    private final ArrayList<TaskListener> listeners = new ArrayList<TaskListener>();
    /**
     * This is only a flag: run() never reads it. To stop early, execute() must poll isCancelled().
     */
    private volatile boolean cancelled = false;

    /**
     * Creates a new {@link BackgroundTask}.
     *
     * @param name Short human readable name for this task
     * @param description Longer human readable description for this task
     * @param priority The priority of this task
     */
    public BackgroundTask(String name, String description, Priority priority) {
        this.name = name;
        this.description = description;
        // setPriority is private, so the priority cannot change after construction.
        setPriority(priority);
        setState(UNSTARTED);
    }

    /**
     * @return the human readable name for this task
     */
    public String getName() {
        return name;
    }

    /**
     * @return the human readable description for this task
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return the priority for this task
     */
    public Priority getPriority() {
        return priority;
    }

    private void setPriority(Priority priority) {
        this.priority = priority;
    }

    /**
     * @return the current execution state of this task
     */
    public State getState() {
        return state;
    }

    protected void setState(State state) {
        this.state = state;
    }

    /**
     * Performs the task
     *
     * @return the return code from execution
     */
    protected abstract State execute();

    /**
     * Runs the task by calling {@link #execute()}.
     */
    @Override
    public final void run() {
        // The state is set to RUNNING and listeners are notified before execute() runs. Any return
        // other than COMPLETED leaves the state to whatever execute() set through
        // markInterrupted() or markFailed(). If execute() set neither, the state stays RUNNING,
        // and it also stays RUNNING if execute() throws.
        setState(RUNNING);
        fireStarted();
        State returnCode = execute();
        if (returnCode == COMPLETED) {
            setState(COMPLETED);
            // None of the fire methods signals completion directly. Completion reaches listeners
            // only as this empty message.
            fireMessage("");
        }
    }

    /**
     * Indicate that this task is no longer needed and it is ok to terminate it
     */
    public final void cancel(){
        cancelled = true;
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    /**
     * Marks the task as interrupted. Successful completion updates the state of this task automatically, so this method
     * should not be called as part of a task's <code>execute()</code> method.
     */
    protected final void markInterrupted() {
        setState(INTERRUPTED);
        fireInterrupted();
    }

    /**
     * Marks the task as failed. Successful completion updates the state of this task automatically, so this method
     * should not be called as part of a task's <code>execute()</code> method.
     */
    protected final void markFailed(String reason) {
        setState(FAILED);
        fireFailed(reason);
    }

    public void addListener(TaskListener taskListener){
        if(taskListener == null){
            // Rejecting null here means the fire loops never need a null check.
            throw new IllegalArgumentException("taskListener cannot be null");
        }
        listeners.add(taskListener);
    }

    public void removeListener(TaskListener taskListener){
        listeners.remove(taskListener);
    }

    /**
     * Listeners iterate over a copy, so a callback may add or remove listeners without a
     * ConcurrentModificationException.
     */
    private List<TaskListener> copyListeners(){
        return new ArrayList<TaskListener>(listeners);
    }

    protected void fireStarted(){
        for(TaskListener taskListener : copyListeners()){
            taskListener.taskStarted();
        }
    }

    protected void fireFailed(final String message) {
        for(TaskListener taskListener : copyListeners()){
            taskListener.taskFailed(message);
        }
    }

    protected void fireInterrupted() {
        for(TaskListener taskListener : copyListeners()){
            taskListener.taskInterrupted();
        }
    }

    protected void fireMessage(final String message) {
        for(TaskListener taskListener : copyListeners()){
            taskListener.taskMessage(message);
        }
    }

    protected void fireProgress(final String message) {
        for(TaskListener taskListener : copyListeners()){
            taskListener.taskProgress(message);
        }
    }

    /**
     * Immutable value object that defines a particular task state
     */
    public static class State {
        private String name;

        private State(String name) {
            this.name = name;
        }

        /**
         * @return the (human readable) name of this state
         */
        public String getName() {
            return name;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            return getName();
        }
    }

    /**
     * Immutable value object that defines a particular task priority type
     */
    public static class Priority {
        private String name;

        private Priority(String name) {
            this.name = name;
        }

        /**
         * @return the (human readable) name of this priority level
         */
        public String getName() {
            return name;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            return getName();
        }
    }
}
