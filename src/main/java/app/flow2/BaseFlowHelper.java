/*
 * Declares an empty abstract subclass of FlowHelperBase that adds no members of its own.
 */
package app.flow2;

public abstract class BaseFlowHelper extends FlowHelperBase {
}
