/*
 * A contacts content provider registered under the contacts authority and backed by an in-memory
 * SQLite table. install creates and registers the provider, then inserts one row for each name and
 * number pair. query ignores the URI and passes the projection, selection, arguments and sort
 * order to SQL, so the app's contact lookups run as real queries against that table. Writes
 * through the resolver change nothing.
 */
package com.jalvirex.lunaoverlay;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/** The phone's contacts for a test: phone numbers by display name, queried with real SQL. */
public final class PhoneBook extends ContentProvider {
    /**
     * Created in onCreate, which setupContentProvider runs before install inserts rows.
     */
    private SQLiteDatabase contacts;

    static void install(String... namesAndNumbers) {
        PhoneBook book = Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        // Arguments are read in name and number pairs. A trailing name with no number is skipped:
        // with three arguments, only one row is inserted.
        for (int index = 0; index + 1 < namesAndNumbers.length; index += 2) {
            ContentValues row = new ContentValues();
            // These constants are the column names display_name and data1, which match the table
            // created in onCreate.
            row.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, namesAndNumbers[index]);
            row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, namesAndNumbers[index + 1]);
            book.contacts.insert("phones", null, row);
        }
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database that lasts as long as the provider.
        contacts = SQLiteDatabase.create(null);
        contacts.execSQL("CREATE TABLE phones (display_name TEXT, data1 TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // No grouping or having clause is applied, and every URI under the authority reads the
        // same table.
        return contacts.query("phones", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
