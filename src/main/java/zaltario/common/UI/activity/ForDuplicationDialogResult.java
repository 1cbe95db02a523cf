/*
 * Callback contract through which the duplicate-book dialog reports the chosen action code and
 * other book id, plus borrower text for a loan.
 */
package zaltario.common.UI.activity;

public interface ForDuplicationDialogResult
{
	public static final int ACTION_DUPLICATE = 1;
	public static final int ACTION_REMPLACE = 2;
	public static final int ACTION_CANCEL = 3;
	public static final int ACTION_PRETE = 5;
	public static final int ACTION_RENDU = 6;

	/**
	 * preteA is null for every action except ACTION_PRETE.
	 */
	public void getResult(int result, Long otherBookId, String preteA);
}
