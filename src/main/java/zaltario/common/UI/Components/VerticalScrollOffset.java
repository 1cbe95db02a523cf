/*
 * Lets callers read a view's vertical scroll offset through one shared type.
 */
package zaltario.common.UI.Components;

public interface VerticalScrollOffset
{
	public int getVerticalScrollOffset();
}
