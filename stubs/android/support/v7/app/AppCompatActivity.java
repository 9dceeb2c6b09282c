// Stand-in: the support library comes only as AARs that need Android's Gradle plugin, and MainActivity
// calls nothing beyond android.app.Activity.
package android.support.v7.app;

public class AppCompatActivity extends android.app.Activity {
}
