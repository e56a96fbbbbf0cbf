/*
 * Supplies the phone's address book to Robolectric tests as a content provider registered under
 * the contacts authority. A test calls set first, which keeps the rows in a static field and
 * registers the provider. A contacts query then gets one row per entry, with the array index as
 * its id. Any other query is answered as a phone lookup: args[0] is taken as that index, and the
 * entry's number comes back.
 */
package sys.social.clubhouseun;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/** The phone's address book for tests: one contact per {name, number}, answering the screens' two queries. */
public class PhoneContacts extends ContentProvider {
    /**
     * Static so the rows given to set reach the provider instance Robolectric creates; the empty
     * default yields a contacts cursor with no rows.
     */
    static String[][] contacts = {};

    /** Makes these the phone's contacts. */
    public static void set(String[]... contacts) {
        PhoneContacts.contacts = contacts;
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            for (int i = 0; i < contacts.length; i++) {
                // The id is the array index, which the phone lookup below gets back as args[0];
                // every contact reports that it has a number.
                cursor.addRow(new Object[]{i, contacts[i][0], 1});
            }
            return cursor;
        }
        // For example, after set({"A","1"},{"B","2"}), args {"1"} returns one row holding "2";
        // args[0] must parse as an index inside the array.
        MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.DATA1});
        phones.addRow(new Object[]{contacts[Integer.parseInt(args[0])][1]});
        return phones;
    }

    /**
     * Returning true reports the provider as loaded.
     */
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
