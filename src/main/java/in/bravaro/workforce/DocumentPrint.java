package in.bravaro.workforce;

import android.app.Activity;
import android.print.PrintManager;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

/**
 * Prints the current portal page through the system print service, named after its title.
 */
final class DocumentPrint {
    void open(Activity activity, WebView web, BooleanSupplier canShow) {
        if (!canShow.getAsBoolean()) return;
        String title = web.getTitle();
        String name = title == null || title.isEmpty() ? activity.getString(R.string.portal_name) : title;
        activity.getSystemService(PrintManager.class).print(name,
            web.createPrintDocumentAdapter(name), null);
    }
}
