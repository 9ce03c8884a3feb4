// Compile-time stand-in for the old support library's Fragment (Google's repository, not served here):
// Glide 3's Glide.with(...) overloads name it, so javac needs the class to pick the right overload.
package android.support.v4.app;

public class Fragment {
}
