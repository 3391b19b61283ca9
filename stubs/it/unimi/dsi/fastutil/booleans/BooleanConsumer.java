// Stand-in for fastutil's BooleanConsumer: the callback type of class_407 (ConfirmLinkScreen).
package it.unimi.dsi.fastutil.booleans;

/**
 * Does not extend Consumer<Boolean>, unlike fastutil's.
 */
@FunctionalInterface
public interface BooleanConsumer {
    void accept(boolean value);
}
