package unnamed;

/**
 * A job the command line runs: either a {@link ConfigurableTask} (run with options) or a {@link ProgressTask}.
 */
public interface CliJob {
}
