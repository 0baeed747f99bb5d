package base;

import android.app.Activity;

import app.store.BaropamDatabaseHelper;
import app.store.BaropamRecord;

/**
 * Base of the app's screens: the database helper and the record that a screen works on.
 */
public class BaseActivity extends Activity {
    public BaropamDatabaseHelper database;
    public BaropamRecord record;
}
