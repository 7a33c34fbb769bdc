// Stand-in for AndroidX's Fragment, which no registry here serves: it hands on to the platform's fragment.
package androidx.fragment.app;

/**
 * This Fragment extends android.app.Fragment, which AndroidX's Fragment does not.
 */
public class Fragment extends android.app.Fragment {
}
