package shadows;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for loading SQLCipher's native library, which System.loadLibrary cannot find here. The
 * app only asks for the library to be loaded.
 */
@Implements(SQLiteDatabase.class)
public class ShadowSQLiteDatabase {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void loadLibs(Context context) {
    }
}
