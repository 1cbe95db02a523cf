/*
 * Integer constants: the first group are distinct codes, each a multiple of ten, and the last two
 * select a list or grid view mode.
 */
package zaltario.common.constant;

public class Navigation {
	public final static int CREATE_BOOK = 10;
	public final static int CREATE_FILTER = 20;
	public final static int MANAGE_SORT = 30;
	public final static int SCAN_A_BOOK = 40;
	public final static int SHOW_EDITBOOK = 50;
	public final static int MENU_ITEM_EDIT = 60;
	public final static int MENU_ITEM_DELETE = 70;
	public final static int MENU_ITEM_SAVE = 80;
	public final static int VIEW_FILTERS=90;
	public final static int SCAN_MULTIPLE_BOOK = 110;
	/**
	 * EDIT_AUTHOR is 100, so the codes are not declared in numeric order.
	 */
	public final static int EDIT_AUTHOR = 100;
	public final static int MENU_ITEM_ADD = 120;
	
	// Type of view mode
	public static int VIEW_MODE_LIST = 1;
	public static int VIEW_MODE_GRID=2;
	
}
