/*
 * Dialog that asks whether to save before leaving. It shows a given message and three buttons:
 * save, quit, or quit and do not ask again. Each button passes its action code to a
 * ForQuitWithoutSavingDialogResult handler, then dismisses the dialog. The caller decides what
 * each code does.
 */
package zaltario.common.UI.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valvatia.zaltaRio.R;

public class ForQuitWithoutSavingDialogActivity extends Dialog
{

	/**
	 * Leaves message and resultHandler null; a button click would then call a null handler.
	 */
	public ForQuitWithoutSavingDialogActivity(Context context)
	{
		super(context);
	}

	/**
	 * Receives one of the three ACTION_ codes, one per button.
	 */
	public interface ForQuitWithoutSavingDialogResult
	{
		static final int ACTION_SAVE = 1;
		static final int ACTION_QUITANDNOASKAGAIN = 2;
		static final int ACTION_QUIT = 3;

		public void getResult(int result);
	}

	private String message;
	private ForQuitWithoutSavingDialogResult resultHandler;

	public ForQuitWithoutSavingDialogActivity(Context context, String _message, ForQuitWithoutSavingDialogResult _resultHandler)
	{
		super(context);
		this.resultHandler = _resultHandler;
		this.message = _message;
	}


	@Override
	public void onCreate(Bundle instance)
	{
		super.onCreate(instance);
		setContentView(R.layout.popup_askforquitwithoutsaving);

		TextView msg = (TextView)findViewById(R.id.forQuitMessage);
		msg.setText(message);

		Button saveBtn = (Button)findViewById(R.id.forQuitBtnSave);
		Button quitBtn = (Button)findViewById(R.id.forQuitBtnQuit);
		Button quitAndNoAskAgainBtn = (Button)findViewById(R.id.forQuitBtnQuitAndNoASkAgain);


		saveBtn.setOnClickListener(saveBtnClick);
		quitBtn.setOnClickListener(quitBtnClick);
		quitAndNoAskAgainBtn.setOnClickListener(quitAndNoAskAgainBtnClick);
	}

	private final View.OnClickListener saveBtnClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The handler runs before dismiss, so it runs while the dialog is still showing.
			resultHandler.getResult(ForQuitWithoutSavingDialogResult.ACTION_SAVE);
			dismiss();
		}
	};

	private final View.OnClickListener quitBtnClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			resultHandler.getResult(ForQuitWithoutSavingDialogResult.ACTION_QUIT);
			dismiss();
		}
	};


	private final View.OnClickListener quitAndNoAskAgainBtnClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// This button differs from quit only in its code; storing the "do not ask again"
			// choice is left to the handler.
			resultHandler.getResult(ForQuitWithoutSavingDialogResult.ACTION_QUITANDNOASKAGAIN);
			dismiss();
		}
	};
}
