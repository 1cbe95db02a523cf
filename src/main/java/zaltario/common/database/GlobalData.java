/*
 * Holds constants for the bar-code scanner package, an ad unit id and an API key query suffix, and
 * builds the scanner's store message and URI.
 */
package zaltario.common.database;

public class GlobalData
{
	public final static String	barCodeScannerPackage	= "com.google.zxing.client.android";
	public final static String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";

	public String GetMarketNotFound(String app)
	{
		return "Google Play is missing, cannot install application " + app;
	}

	public String GetBarCodeScannerInstallationURI()
	{
		return "market://details?id=" + barCodeScannerPackage;
	}

	public final static String	googleAPIKey	= "&key=YOUR_GOOGLE_API_KEY";
}
