/*
 * Base class for the app's activities: after normal creation it replaces the action bar's up
 * indicator with a white left chevron drawable.
 */
package zaltario.common.factory;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.valvatia.zaltaRio.R;

/**
 * Activité commune à toutes les activités de l'applications
 */
public abstract class CommonActivity extends ActionBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_chevron_left_white);
    }
}
