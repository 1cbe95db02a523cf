/*
 * Receives Panel's spinner picks; onSetFilter may get null when nothing is selected.
 */
package zaltario.common.UI.Components;

import zaltario.common.entity.Filter;
import zaltario.common.entity.Sort;

public interface FilterAndSpinnerCallback
{
	void onSetFilter(Filter filter);

	void onSetSort(Sort sort);
}
