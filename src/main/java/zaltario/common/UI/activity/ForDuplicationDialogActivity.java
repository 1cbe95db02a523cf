/*
 * Dialog shown when a book may duplicate another one. It lets the user add it anyway, replace the
 * other book, mark that book lent to someone or returned, or cancel. The second constructor stores
 * the message, the other book's id and a ForDuplicationDialogResult handler. onCreate then sets
 * which buttons are visible. Each button calls the handler with an action code and that same id,
 * then dismisses the dialog. The loan choice takes two steps: the first click reveals an
 * autocomplete borrower field, and its OK button sends the typed name.
 */
package zaltario.common.UI.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import com.valvatia.zaltaRio.R;

import java.util.ArrayList;

import zaltario.common.database.DbItem;
import zaltario.common.entity.Book;

public class ForDuplicationDialogActivity extends Dialog
{
	private Button addBtn;
	private Button remplaceBtn;
	private Button cancelBtn;
	private Button preteABtn;
	private Button preteAOkBtn;
	private Button renduBtn;
	private AutoCompleteTextView preteA;
	private TextView preteALabel;

	private String message;
	private ForDuplicationDialogResult resultHandler;
	private Long otherBookId = DbItem.NoId;
	/**
	 * Controls the replace, loan and return buttons together; it stays true if the one-argument
	 * constructor is used.
	 */
	private Boolean showRemplaceBtn = true;

	/**
	 * Leaves message and resultHandler null, so any button click would call a null handler.
	 */
	public ForDuplicationDialogActivity(Context context)
	{
		super(context);
	}

	public ForDuplicationDialogActivity(Context context, String _message, Long _otherBookId, ForDuplicationDialogResult _resultHandler)
	{
		super(context);
		// _otherBookId must be non-null because it is unboxed. Any value other than DbItem.NoId
		// enables replace, loan and return.
		this.showRemplaceBtn = _otherBookId.longValue() != DbItem.NoId;
		this.resultHandler = _resultHandler;
		this.message = _message;
		this.otherBookId = _otherBookId;
	}


	@Override
	public void onCreate(Bundle instance)
	{
		super.onCreate(instance);
		setContentView(R.layout.popup_askforduplicate);

		TextView msg = (TextView)findViewById(R.id.forDuplicationMessage);
		msg.setText(message);

		addBtn = (Button)findViewById(R.id.forDuplicationBtnAdd);
		remplaceBtn = (Button)findViewById(R.id.forDuplicationBtnRemplace);
		cancelBtn = (Button)findViewById(R.id.forDuplicationBtnCancel);
		preteABtn = (Button)findViewById(R.id.forDuplication_livrePrete);
		preteAOkBtn = (Button)findViewById(R.id.forDuplication_PreteA_Ok);
		preteA = (AutoCompleteTextView)findViewById(R.id.forDuplication_PreteA);
		renduBtn =(Button)findViewById(R.id.forDuplication_livreRendu);
		preteALabel = (TextView)findViewById(R.id.forDuplication_labelPreteA);

		// INVISIBLE keeps the hidden buttons' space in the layout, so the visible ones do not
		// move.
		if (showRemplaceBtn) {
			preteABtn.setVisibility(View.VISIBLE);
			renduBtn.setVisibility(View.VISIBLE);
		} else {
			preteABtn.setVisibility(View.INVISIBLE);
			renduBtn.setVisibility(View.INVISIBLE);
		}
		// The borrower field, its label and its OK button stay hidden until the loan button is
		// pressed.
		preteAOkBtn.setVisibility(View.INVISIBLE);
		preteA.setVisibility(View.INVISIBLE);
		preteALabel.setVisibility(View.INVISIBLE);
		if (showRemplaceBtn)
		{
			remplaceBtn.setVisibility(View.VISIBLE);
		}
		else
		{
			remplaceBtn.setVisibility(View.INVISIBLE);
		}

		addBtn.setOnClickListener(addBtnClick);
		remplaceBtn.setOnClickListener(remplaceBtnClick);
		cancelBtn.setOnClickListener(cancelBtnClick);
		preteABtn.setOnClickListener(preteABtnClick);
		renduBtn.setOnClickListener(renduBtnClick);
	}

	private final View.OnClickListener preteABtnClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			preteA.setVisibility(View.VISIBLE);

			// Suggestions come from Book.GetAllPreteA and are reloaded on each click of the loan
			// button.
			ArrayList<String> users = Book.GetAllPreteA(getContext());
			ArrayAdapter<String> preteAAdapter = new ArrayAdapter<>(getContext(), R.layout.listitem_basic, users);
			preteA.setAdapter(preteAAdapter);

			preteALabel.setVisibility(View.VISIBLE);
			preteAOkBtn.setVisibility(View.VISIBLE);
			preteAOkBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sends the typed text as-is, so an empty field gives an empty borrower name.
					resultHandler.getResult(ForDuplicationDialogResult.ACTION_PRETE, otherBookId, preteA.getText().toString());
					dismiss();
				}
			});
		}
	};


	private final View.OnClickListener renduBtnClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The handler is called before dismiss, so it runs while the dialog is still showing.
			resultHandler.getResult(ForDuplicationDialogResult.ACTION_RENDU, otherBookId, null);
			dismiss();
		}
	};

	private final View.OnClickListener addBtnClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			resultHandler.getResult(ForDuplicationDialogResult.ACTION_DUPLICATE, otherBookId, null);
			dismiss();
		}
	};

	private final View.OnClickListener remplaceBtnClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			resultHandler.getResult(ForDuplicationDialogResult.ACTION_REMPLACE, otherBookId, null);
			dismiss();
		}
	};

	private final View.OnClickListener cancelBtnClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			resultHandler.getResult(ForDuplicationDialogResult.ACTION_CANCEL, otherBookId, null);
			dismiss();
		}
	};
}
