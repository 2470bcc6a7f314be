// Stands in for androidx.core.content.FileProvider: content:// URIs for files under the roots that the provider's
// paths XML (meta-data android.support.FILE_PROVIDER_PATHS) names, and the files behind them. An authority that no
// declared provider has gives content://<authority>/<file path>.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class FileProvider extends ContentProvider {
    private static final String META_DATA = "android.support.FILE_PROVIDER_PATHS";
    private String mAuthority;

    public static Uri getUriForFile(Context context, String authority, File file) {
        String path = canonical(file);
        String name = null, rootPath = null;
        Map<String, File> roots = roots(context, authority);
        for (Map.Entry<String, File> root : roots.entrySet()) {
            String candidate = canonical(root.getValue());
            boolean inside = path.equals(candidate) || path.startsWith(candidate.endsWith("/") ? candidate : candidate + "/");
            if (inside && (rootPath == null || candidate.length() > rootPath.length())) {
                name = root.getKey();
                rootPath = candidate;
            }
        }
        // With no paths meta-data this falls through to a plain-path URI, while androidx throws
        // IllegalArgumentException for an authority with no provider or no paths meta-data.
        if (name == null && !roots.isEmpty()) throw new IllegalArgumentException("Failed to find configured root that contains " + path);
        String encoded = name == null ? Uri.encode(path.substring(1), "/")
                : Uri.encode(name) + '/' + Uri.encode(path.substring(Math.min(path.length(), rootPath.endsWith("/") ? rootPath.length() : rootPath.length() + 1)), "/");
        return new Uri.Builder().scheme("content").authority(authority).encodedPath(encoded).build();
    }

    private static String canonical(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
    }

    private static Map<String, File> roots(Context context, String authority) {
        Map<String, File> roots = new LinkedHashMap<>();
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        XmlResourceParser in = info == null ? null : info.loadXmlMetaData(pm, META_DATA);
        if (in == null) return roots;
        try {
            for (int type = in.next(); type != XmlPullParser.END_DOCUMENT; type = in.next()) {
                if (type != XmlPullParser.START_TAG) continue;
                File base = base(context, in.getName());
                String path = in.getAttributeValue(null, "path");
                if (base != null) roots.put(in.getAttributeValue(null, "name"), path == null ? base : new File(base, path));
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to parse " + META_DATA + " meta-data", e);
        }
        return roots;
    }

    private static File base(Context context, String tag) {
        switch (tag) {
            case "root-path": return new File("/");
            case "files-path": return context.getFilesDir();
            case "cache-path": return context.getCacheDir();
            // There is no external-media-path case, so such roots are skipped, unlike androidx,
            // which maps them to the first external media directory.
            case "external-path": return Environment.getExternalStorageDirectory();
            case "external-files-path": return context.getExternalFilesDir(null);
            case "external-cache-path": return context.getExternalCacheDir();
            default: return null;
        }
    }

    private File getFileForUri(Uri uri) {
        String path = uri.getPath();
        Map<String, File> roots = roots(getContext(), mAuthority);
        // Without roots the URI path opens as an absolute file; androidx throws for a provider
        // without paths meta-data.
        if (roots.isEmpty()) return new File(path);
        int slash = path.indexOf('/', 1);
        File root = roots.get(slash < 0 ? path.substring(1) : path.substring(1, slash));
        if (root == null) throw new IllegalArgumentException("Unable to find configured root for " + uri);
        File file = new File(root, slash < 0 ? "" : path.substring(slash + 1));
        if (!canonical(file).startsWith(canonical(root))) throw new SecurityException("Resolved path jumped beyond configured root");
        return file;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        // There is no check that the provider is unexported and grants URI permissions; androidx
        // throws SecurityException for either.
        mAuthority = info.authority.split(";")[0];
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = getFileForUri(uri);
        // The projection is ignored and both columns always come back, while androidx returns only
        // the requested ones.
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, 1);
        cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String name = getFileForUri(uri).getName();
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1));
        return mime != null ? mime : "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(getFileForUri(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return getFileForUri(uri).delete() ? 1 : 0;
    }
}
