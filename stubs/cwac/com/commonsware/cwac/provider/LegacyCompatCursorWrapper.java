// Stand-in for com.commonsware.cwac:provider's LegacyCompatCursorWrapper, which no registry here serves:
// a CursorWrapper over the provider's cursor, with only the constructor that LegacyCompatFileProvider calls.
package com.commonsware.cwac.provider;

import android.database.Cursor;
import android.database.CursorWrapper;

public class LegacyCompatCursorWrapper extends CursorWrapper {

    public LegacyCompatCursorWrapper(Cursor cursor) {
        super(cursor);
    }
}
