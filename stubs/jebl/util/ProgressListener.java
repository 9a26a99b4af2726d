// Stand-in for the JEBL library (jebl.util.ProgressListener): written from the callers in this tree, not the library's source.
package jebl.util;

/**
 * Receives progress of a task. Subclasses implement the three _set methods and isCanceled; callers use the public
 * setters, which return whether the task has been cancelled.
 */
public abstract class ProgressListener implements Cancelable {

    /** A listener that ignores everything and is never cancelled. */
    public static final ProgressListener EMPTY = new ProgressListener() {
        protected void _setProgress(double fractionCompleted) {
        }

        protected void _setMessage(String message) {
        }

        protected void _setIndeterminateProgress() {
        }

        public boolean isCanceled() {
            return false;
        }
    };

    protected abstract void _setProgress(double fractionCompleted);

    protected abstract void _setMessage(String message);

    protected abstract void _setIndeterminateProgress();

    public abstract boolean isCanceled();

    /**
     * @param fractionCompleted a value from 0 to 1; values outside are clamped
     * @return true if the task has been cancelled
     */
    public boolean setProgress(double fractionCompleted) {
        if (Double.isNaN(fractionCompleted)) {
            fractionCompleted = 0;
        }
        _setProgress(Math.max(0.0, Math.min(1.0, fractionCompleted)));
        return isCanceled();
    }

    public boolean setProgress(long currentStep, long numberOfSteps) {
        return setProgress(numberOfSteps <= 0 ? 1.0 : ((double) currentStep) / numberOfSteps);
    }

    public boolean setMessage(String message) {
        _setMessage(message);
        return isCanceled();
    }

    public boolean setIndeterminateProgress() {
        _setIndeterminateProgress();
        return isCanceled();
    }

    /** Sets the title of the task (e.g. of a progress window); listeners without a title ignore it. */
    public void setTitle(String title) {
    }

    /** Same as setProgress(1.0). */
    public boolean setComplete() {
        return setProgress(1.0);
    }

    /**
     * A listener that only reports the cancel state of the given Cancelable.
     */
    public static ProgressListener forCancelable(final Cancelable cancelable) {
        if (cancelable instanceof ProgressListener) {
            return (ProgressListener) cancelable;
        }
        return new ProgressListener() {
            protected void _setProgress(double fractionCompleted) {
            }

            protected void _setMessage(String message) {
            }

            protected void _setIndeterminateProgress() {
            }

            public boolean isCanceled() {
                return cancelable != null && cancelable.isCanceled();
            }
        };
    }

    /**
     * Forwards everything to another listener; subclasses override the parts they change.
     */
    public static class Wrapper extends ProgressListener {
        private final ProgressListener internalListener;

        public Wrapper(ProgressListener listener) {
            this.internalListener = listener == null ? EMPTY : listener;
        }

        protected void _setProgress(double fractionCompleted) {
            internalListener.setProgress(fractionCompleted);
        }

        protected void _setMessage(String message) {
            internalListener.setMessage(message);
        }

        protected void _setIndeterminateProgress() {
            internalListener.setIndeterminateProgress();
        }

        public boolean isCanceled() {
            return internalListener.isCanceled();
        }

        public void setTitle(String title) {
            internalListener.setTitle(title);
        }
    }
}
