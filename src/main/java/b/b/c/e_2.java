package b.b.c;

import android.app.Activity;

/** Base class of MainActivity: a plain Activity. */
public class e_2 extends Activity {
}
