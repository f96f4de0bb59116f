/*
 * Stand-in for the WebView provider's file chooser result, which Robolectric's WebView lacks: a
 * Robolectric shadow of WebChromeClient.FileChooserParams.parseResult that turns a chooser's
 * result into the picked URIs, or null when it was cancelled or picked nothing.
 * robolectric.properties loads it for every run.
 */
package in.bravaro.workforce;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(int result, Intent data) {
        if (result != Activity.RESULT_OK || data == null) return null;
        ClipData clip = data.getClipData();
        if (clip == null) return data.getData() == null ? null : new Uri[] { data.getData() };
        Uri[] picked = new Uri[clip.getItemCount()];
        for (int i = 0; i < picked.length; i++) picked[i] = clip.getItemAt(i).getUri();
        return picked;
    }
}
