/*
 * Base activity that runs subclass work through an AsyncLoader: onCreate calls PrepareTask and,
 * only if it returns true, runs GetTask's runnable; Reload runs GetReloadTask's. Both kinds of
 * loader call AfterTask when loading completes.
 */
package zaltario.common.UI.activity;

import android.app.Activity;
import android.os.Bundle;

import zaltario.common.utilities.AsyncLoader;

public abstract class AsyncTaskActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		// ETAPE 1 : Prepare task
		boolean launch = PrepareTask();

		if ( launch )
		{
			// ETAPE 2 : Start loading
			startLoading();
		}
	}

	AsyncLoader<Void, Void, Void> loader;

	/**
	 * reloadMode selects GetReloadTask over GetTask; both loaders use the same dialog theme and
	 * completion hook.
	 */
	private AsyncLoader<Void, Void, Void> getLoader(boolean reloadMode)
	{
		AsyncLoader<Void, Void, Void> aLoader;
		if(reloadMode) {
            aLoader = new AsyncLoader<Void, Void, Void>(this, GetReloadTask(), android.R.style.Theme_Holo_Dialog_NoActionBar) {
                @Override
                public void onLoadingComplete() {
                    AfterTask();
                }
            };
        }
        else {
            aLoader = new AsyncLoader<Void, Void, Void>(this, GetTask(), android.R.style.Theme_Holo_Dialog_NoActionBar) {
                @Override
                public void onLoadingComplete() {
                    AfterTask();
                }
            };
        }
		return aLoader;
	}


	private void startLoading()
	{
		loader = getLoader(false);
		loader.execute ();
	}

	/**
	 * Builds a fresh loader on each call and stores it in the field, replacing the earlier one.
	 */
	public void Reload()
	{
		loader = getLoader(true);
		loader.execute ();
	}

	public abstract Runnable GetTask();

	public abstract Runnable GetReloadTask();

	public abstract boolean PrepareTask();

	public abstract void AfterTask();
}
