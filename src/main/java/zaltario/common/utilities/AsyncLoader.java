package zaltario.common.utilities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/** Tache asynchrone avec affichage d'un message */
public abstract class AsyncLoader<Params, Progress, Result>  extends AsyncTask<Params, Progress, Result>
{
    boolean reloadMode = false;
	/** Contexte */
	Context context;
    /** result de la tache */    
    Result taskResult;        
    /** Handler allant être exécuté dans une tache en tache de fond */
	Runnable handler;
	/** Message affiché le temps de l'exécution de la tache */
	String message;
	/** Dialog de loading '*/
	ProgressDialog loading;
	/**
	 * L'Id du style du dialog de progression
	 */
	int style;
	
	/**
	 * Constructeur de la classe assynchrone
	 * 
	 * @param context
	 *            : Activity a bloquer le temps de l'exécuion
	 * @param action
	 *            : Runnable à exécuter dans un thread différent
	 * @param style
	 *            : styleId du ProgressDialog utilisé
	 */
    public AsyncLoader(Context context, Runnable action, int style)
    {
    	this.context = context;
   	 	this.handler = action;
   	 	this.style = style;
    }

    public void setMessage(String msg)
    {
    	this.message = msg;
    }

    @Override
    public final void onPreExecute()
    {
        // Affichage du message de loading
        loading = new ProgressDialog(this.context, this.style);
        loading.setMessage(message);        
        loading.show();        
    }

    @Override
    public final void onPostExecute(Result result)
    {
        if(loading != null)
        {
        	if (loading.isShowing()){ loading.dismiss();}
        }
        reloadMode = true;
        taskResult = result;
        onLoadingComplete();
    }

    
	@Override
	protected final Result doInBackground(Params... params) {
		this.handler.run();
		return null;
	}
	
    public abstract void onLoadingComplete();
 

}
