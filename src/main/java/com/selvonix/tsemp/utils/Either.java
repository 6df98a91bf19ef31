package com.selvonix.tsemp.utils;

/**
 * Helper class for the case where we have an either situation, this is made to avoid
 * double definitions of instances and clogging up parser code with instance checks.
 *
 * @param <LEFT>  the type for the left object
 * @param <RIGHT> the type for the right object
 */
public class Either<LEFT, RIGHT> extends Pair<LEFT, RIGHT> {
    /**
     * Constructor for the Either tuple.
     *
     * @param left  the first object, one of these must be null
     * @param right the second object, one of these must be null
     */
    public Either(LEFT left, RIGHT right) {
        // Both values may be null; only both being set is rejected.
        super(left, right);
        if (left != null && right != null) {
            throw new IllegalArgumentException("Either left or right must be null.");
        }
    }
}
