// Stand-in for the old support library's FragmentManager (Google's repository, not served here): Glide 3's
// request-manager code names it, so the class must exist when Glide loads; the app never uses it.
package android.support.v4.app;

public abstract class FragmentManager {
}
