// Stand-in for the support library's array map (obfuscated name android.support.v4.e.a),
// used by the SDK's HTTP headers. A plain HashMap does the same job here.
package android.support.v4.e;

import java.util.HashMap;

public class a<K, V> extends HashMap<K, V> {
}
