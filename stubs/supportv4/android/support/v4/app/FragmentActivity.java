// Compile-time stand-in for the old support library's FragmentActivity (Google's repository, not
// served here): Glide 3's Glide.with(...) overloads name it, so javac needs the class to pick one.
package android.support.v4.app;

public class FragmentActivity extends android.app.Activity {
}
