// Stands in for the SocialAuth Android error.
package org.brickred.socialauth.android;

public class SocialAuthError extends Exception {
}
