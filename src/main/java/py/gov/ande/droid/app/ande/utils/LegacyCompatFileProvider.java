/*
 * Serves files exactly as FileProvider does, except that query results come back wrapped in the
 * CWAC LegacyCompatCursorWrapper, so callers get that wrapper's view of the columns instead of
 * FileProvider's cursor directly.
 */
package py.gov.ande.droid.app.ande.utils;

import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.commonsware.cwac.provider.LegacyCompatCursorWrapper;

public class LegacyCompatFileProvider extends FileProvider {

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
        return new LegacyCompatCursorWrapper(cursor);
    }
}
