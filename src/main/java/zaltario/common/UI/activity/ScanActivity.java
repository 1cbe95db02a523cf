/*
 * Launches the barcode scanner through IntentIntegrator either once or repeatedly, depending on an
 * extra in the starting intent, and collects the scanned text. Each scanner result arrives in
 * onActivityResult, which appends it to scanContent and then either relaunches the scanner in
 * multiple mode or calls finishActivity. finishActivity either opens BookEditActivity with the
 * collected text or returns it to the caller.
 */
package zaltario.common.UI.activity;

import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import zaltario.common.app.BibliothequeApplication;
import zaltario.common.database.GlobalData;
import zaltario.common.entity.Utils;
import zaltario.common.factory.CommonActivity;

public class ScanActivity extends CommonActivity {

    public static int SHOW_SCANBOOK = 10;
    private Intent callingIntent;
    private String scanContent = "";
    private String scanFormat = "";
    private boolean actionDone = false;
    private boolean debugMode = true;
    private boolean alreadyLaunch = false;
    private boolean relaunchScan = false;

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        callingIntent = getIntent();


        //Lance directement le scanner pour un scan unique ou multiple
        if (callingIntent.getExtras() != null && callingIntent.getExtras().containsKey("forOneLaunch")) {
            launchScanner();
        }
        if (callingIntent.getExtras() != null && callingIntent.getExtras().containsKey("forMulipleLaunch")) {
            // In multiple mode, each result is followed by a semicolon, and the scanner reopens
            // until it returns RESULT_CANCELED.
            relaunchScan = true;
            launchScanner();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        BibliothequeApplication.sendHit("ScanActivity");
    }

    private void launchScanner() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.initiateScan();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        Utils.Debug("Scan Activity","onActivityResult");

        //Recupere le resultat du scan
        IntentResult scanResult = IntentIntegrator.parseActivityResult(
                requestCode, resultCode, intent);
        if (scanResult != null) {
            if (intent != null && intent.getExtras() != null) {

                if (intent.getExtras().containsKey("SCAN_RESULT")) {
                    // scanContent only grows: two multiple-mode scans of A and B give A;B;, while
                    // a single scan gives just A.
                    scanContent += intent.getStringExtra("SCAN_RESULT");
                }

                if (relaunchScan) {
                    scanContent += ";";
                }
                // Only the format of the most recent scan is kept.
                if (intent.getExtras().containsKey("SCAN_RESULT_FORMAT")) {
                    scanFormat = intent.getStringExtra("SCAN_RESULT_FORMAT");
                }
                actionDone = true;
            }
        }
        // A cancelled scan ends the loop; in single mode any result, a cancel included, finishes
        // the activity.
        if (relaunchScan && resultCode != RESULT_CANCELED) {
            launchScanner();
        } else {
            finishActivity();
        }

    }

    public void finishActivity() {
        int result = RESULT_CANCELED;
        if (actionDone) {
            result = RESULT_OK;
        }

        // With no calling intent, or when started with the scan launch action, the scanned text
        // goes to BookEditActivity as its isbn extra instead of being returned.
        if (callingIntent == null || (callingIntent.getAction()!= null && callingIntent.getAction().equals("com.valvatia.zaltaRio.LaunchScan"))) {
            Intent intent = new Intent(this, BookEditActivity.class);

            intent.putExtra("OptionInfo", "forScan");
            intent.putExtra("isbn", scanContent);

            startActivity(intent);
            finish();

        } else {
            setResult(result, callingIntent);

        }


        // callingIntent is the same object given to setResult, so these extras are set before
        // finish delivers the result.
        callingIntent.putExtra("Content", scanContent);
        callingIntent.putExtra("Format", scanFormat);

        alreadyLaunch = false;
        finish();
    }

}
