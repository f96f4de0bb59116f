package in.bravaro.workforce;

import android.content.Intent;

/**
 * An enquiry link is a trusted portal URL under "/" + app + "/" brought by an ACTION_VIEW intent.
 */
final class EnquiryLink {
    private EnquiryLink() { }
    // Answers the link, or "" when the intent brings none.
    static String resolve(Intent intent, String app) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())
                || intent.getData() == null) return "";
        String link = intent.getData().toString(); String path = intent.getData().getPath();
        return PortalActivity.trusted(link) && path != null && path.startsWith("/" + app + "/")
            ? link : "";
    }
}
