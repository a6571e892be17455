/*
 * Example app for the analytics SDK: builds the SDK, publishes a progression event, forwards an ad
 * impression and prints the install's attribution. The SDK reports to the backend named by the
 * manifest meta-data io.belriza.BASE_URL (AnalyticsExample points it at the backend stand-in).
 */
package io.belriza.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import io.belriza.AdImpression;
import io.belriza.AdUnit;
import io.belriza.BelriZaSdk;
import io.belriza.BelriZaSdkBuilder;
import io.belriza.JtProgressionEvent;
import io.belriza.Money;
import io.belriza.TimeUnitGroup;

public class AnalyticsExampleActivity extends Activity {
    public static final String API_TOKEN = "example-api-token";

    /** Set once the last step has reported. */
    public volatile boolean done;
    private TextView text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        text = new TextView(this);
        setContentView(text);

        BelriZaSdk sdk;
        try {
            sdk = new BelriZaSdkBuilder(getApplicationContext(), API_TOKEN).build();
        } catch (InterruptedException e) {
            return;
        }
        print("SDK built, running: " + sdk.isRunning());

        sdk.publishEvent(new JtProgressionEvent("complete", "world-1", "level-3", null, 42.0, TimeUnitGroup.SECONDS))
                .registerCallback((result, error) -> print(error == null ? "event published" : "event failed: " + error));

        boolean forwarded = sdk.forwardAdImpression(new AdImpression(AdUnit.Interstitial, "privonor")
                .setPlacement("level-end").setRevenue(new Money(0.02, "USD")));
        print("ad impression forwarded: " + forwarded);

        sdk.getAttribution().registerCallback((attribution, error) -> {
            if (error != null) {
                print("attribution failed: " + error);
            } else {
                print("attribution: " + attribution.getType() + ", organic " + attribution.getCampaign().isOrganic()
                        + ", campaign " + attribution.getCampaign().getName() + ", channel " + attribution.getChannel().getName() + ", partner " + attribution.getPartner().getName());
            }
            done = true;
        });
    }

    private void print(String line) {
        System.out.println("AnalyticsExample: " + line);
        runOnUiThread(() -> text.append(line + "\n"));
    }
}
