// Stand-in for the JEBL library (jebl.util.CompositeProgressListener): written from the callers in this tree, not the library's source.
package jebl.util;

/**
 * Splits the progress of a parent listener among consecutive subtasks of given weights. beginSubtask (or
 * beginNextSubtask) starts the next subtask; progress reported afterwards is the fraction of that subtask, mapped into
 * its share of the parent. For example with weights {1, 3}, 50% of the second subtask is 0.25 + 0.5 * 0.75 = 0.625
 * of the parent.
 */
public class CompositeProgressListener extends ProgressListener {
    private final ProgressListener parent;
    private final double[] startOf;
    private final double[] shareOf;
    private int current = -1;

    public CompositeProgressListener(ProgressListener parent, int numberOfEqualOperations) {
        this(parent, equalWeights(numberOfEqualOperations));
    }

    public CompositeProgressListener(ProgressListener parent, double... operationWeights) {
        this.parent = parent == null ? ProgressListener.EMPTY : parent;
        if (operationWeights == null || operationWeights.length == 0) {
            operationWeights = new double[]{1.0};
        }
        double total = 0;
        for (double w : operationWeights) {
            total += Math.max(0, w);
        }
        int n = operationWeights.length;
        startOf = new double[n];
        shareOf = new double[n];
        double start = 0;
        for (int i = 0; i < n; i++) {
            double share = total > 0 ? Math.max(0, operationWeights[i]) / total : 1.0 / n;
            startOf[i] = start;
            shareOf[i] = share;
            start += share;
        }
    }

    private static double[] equalWeights(int count) {
        double[] weights = new double[Math.max(1, count)];
        java.util.Arrays.fill(weights, 1.0);
        return weights;
    }

    /** Starts the next subtask (the first one on the first call); the earlier ones count as done. */
    public boolean beginSubtask() {
        if (current < startOf.length - 1) {
            current++;
        }
        return parent.setProgress(startOf[current]);
    }

    public boolean beginSubtask(String message) {
        beginSubtask();
        return setMessage(message);
    }

    public boolean beginNextSubtask() {
        return beginSubtask();
    }

    public boolean beginNextSubtask(String message) {
        return beginSubtask(message);
    }

    protected void _setProgress(double fractionCompleted) {
        if (current < 0) {
            current = 0;
        }
        parent.setProgress(startOf[current] + fractionCompleted * shareOf[current]);
    }

    protected void _setMessage(String message) {
        parent.setMessage(message);
    }

    protected void _setIndeterminateProgress() {
        parent.setIndeterminateProgress();
    }

    public boolean isCanceled() {
        return parent.isCanceled();
    }

    public void setTitle(String title) {
        parent.setTitle(title);
    }

    /** Marks the whole composite, not only the current subtask, as done. */
    public boolean setComplete() {
        current = startOf.length - 1;
        return parent.setProgress(1.0);
    }
}
