// Stand-in for the JEBL library (jebl.util.Cancelable): written from the callers in this tree, not the library's source.
package jebl.util;

/**
 * Something that can be asked whether the user cancelled it.
 */
public interface Cancelable {
    boolean isCanceled();
}
