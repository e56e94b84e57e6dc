/*
 * Writes the app's badge count to a launcher content provider. It looks up the row for this
 * package and updates that row's count if one is found. Otherwise it inserts a new row with the
 * package, launcher class and count.
 */
package app.badge.samsung;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.badge.BadgeException;
import app.badge.BaseBadger;

public final class SamsungBadger extends BaseBadger {

    public SamsungBadger(Context context) {
        super(context);
    }

    @Override
    public final void setBadgeCount(int badgeCount) throws BadgeException {
        final Uri uri = Uri.parse("content://com.sec.badge/apps?notify=true");

        ContentResolver contentResolver = context.getContentResolver();

        // Only the first matching row is read, so if several rows exist for the package, only that
        // one is updated.
        Cursor cursor = contentResolver.query(uri, new String[] { "_id" }, "package=?", new String[] { context.getPackageName() }, null);

        if (cursor.moveToNext()) {
            int _id = cursor.getInt(0);
            ContentValues contentValues = new ContentValues();
            contentValues.put("badgecount", badgeCount);
            contentResolver.update(uri, contentValues, "_id=?", new String[] { String.valueOf(_id) });
        } else {
            ContentValues contentValues = new ContentValues();
            contentValues.put("package", context.getPackageName());
            // The launcher class comes from BaseBadger, so the insert path needs a launch intent.
            contentValues.put("class", getLauncherClassName());
            contentValues.put("badgecount", badgeCount);
            contentResolver.insert(uri, contentValues);
        }
        cursor.close();
    }
}
