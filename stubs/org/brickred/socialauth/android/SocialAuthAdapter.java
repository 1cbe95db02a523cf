// Stands in for the SocialAuth Android adapter: signs in to the first added provider at once and answers every post as done, without leaving the device.
package org.brickred.socialauth.android;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

public class SocialAuthAdapter {

    public enum Provider {
        FACEBOOK("facebook"), TWITTER("twitter"), GOOGLEPLUS("googleplus");

        private final String providerId;

        Provider(String providerId) {
            this.providerId = providerId;
        }

        public String getProviderId() {
            return providerId;
        }
    }

    private static final int STATUS_OK = 200;

    private final DialogListener dialogListener;
    private final List<Provider> providers = new ArrayList<Provider>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Provider currentProvider;

    public SocialAuthAdapter(DialogListener listener) {
        this.dialogListener = listener;
    }

    /**
     * The logo is ignored, and no provider picker is ever shown.
     */
    public void addProvider(Provider provider, int logo) {
        providers.add(provider);
    }

    public void enable(Button sharebtn) {
        sharebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first added provider is chosen at once, with no provider list or login page,
                // unlike SocialAuth.
                currentProvider = providers.get(0);
                dialogListener.onComplete(new Bundle());
            }
        });
    }

    public Provider getCurrentProvider() {
        return currentProvider;
    }

    public void updateStatus(String message, SocialAuthListener<Integer> listener, boolean shareOption) {
        answerDone(listener);
    }

    public void uploadImageAsync(String message, String fileName, Bitmap bitmap, int quality,
            SocialAuthListener<Integer> listener) throws Exception {
        answerDone(listener);
    }

    /**
     * Every post reports status 200 on the main thread, after the call returns, without sending
     * anything.
     */
    private void answerDone(final SocialAuthListener<Integer> listener) {
        final String providerId = currentProvider != null ? currentProvider.getProviderId() : null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onExecute(providerId, STATUS_OK);
            }
        });
    }
}
