/*
 * Declares one method returning an int identifier for a help view.
 */
package zaltario.common.entity;

public interface IHelpView {
    int getHelpViewId();
}
