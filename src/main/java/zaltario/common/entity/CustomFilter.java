/*
 * A Filter whose where clause is the string last passed to setCustomFilter, or null until it is
 * set.
 */
package zaltario.common.entity;

import android.content.Context;

public class CustomFilter extends Filter {
	
	private String byCustomFilter;
	
	public CustomFilter(Context _context) {
		super(_context);
	
	}
	
	public void setCustomFilter(String customFilter) {
		byCustomFilter = customFilter;
	}

	@Override
	public String getWhereClause() {
		return byCustomFilter;
	}
	
	

}
