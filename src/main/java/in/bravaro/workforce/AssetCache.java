package in.bravaro.workforce;

import android.content.Context;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the portal's static files from the app's cache folder, fetching each once. The WebView
 * calls intercept off the main thread; a null answer lets it load the request itself.
 */
final class AssetCache {
    private static final Pattern STATIC =
        Pattern.compile(".*\\.(css|js|png|jpe?g|gif|svg|webp|ico|woff2?|ttf)");
    private final File folder;
    AssetCache(Context context) { folder = new File(context.getCacheDir(), "assets"); }
    /**
     * Reads url from the portal, sending cookie when it is not null; any answer but 200 throws.
     */
    static byte[] fetch(String url, String cookie) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15_000); connection.setReadTimeout(15_000);
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        try (InputStream in = connection.getInputStream()) {
            if (connection.getResponseCode() != 200) throw new IOException(url);
            ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        } finally { connection.disconnect(); }
    }
    WebResourceResponse intercept(WebResourceRequest request) {
        String url = request.getUrl().toString(), path = request.getUrl().getPath();
        Matcher type = STATIC.matcher(path == null ? "" : path.toLowerCase(Locale.ROOT));
        if (!"GET".equals(request.getMethod()) || !PortalActivity.trusted(url) || !type.matches())
            return null;
        File file = new File(folder,
            UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString());
        try {
            if (!file.exists()) {
                byte[] body = fetch(url, null); folder.mkdirs();
                // Written aside first, so a parallel request never reads half a file.
                File part = File.createTempFile("part", null, folder);
                Files.write(part.toPath(), body);
                if (!part.renameTo(file)) part.delete();
            }
            return new WebResourceResponse(MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(type.group(1)), null, new FileInputStream(file));
        } catch (IOException e) { return null; }
    }
}
