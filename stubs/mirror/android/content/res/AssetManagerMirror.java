// Stand-in for the virtual-app sandbox's reflection mirror of AssetManager (not served here):
// reaches its hidden constructor and methods.
package mirror.android.content.res;

import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Reaches AssetManager's hidden no-argument constructor and named methods through reflection,
 * looking each one up again and making it accessible on every call, so any failure is thrown to
 * the caller.
 */
public class AssetManagerMirror {
    public static final Ctor<AssetManager> ctor = new Ctor<>();
    public static final Call<Integer> addAssetPath = new Call<>("addAssetPath", String.class);
    public static final Call<XmlResourceParser> openXmlResourceParser =
            new Call<>("openXmlResourceParser", int.class, String.class);

    public static class Ctor<T> {
        @SuppressWarnings("unchecked")
        public T newInstance() throws Exception {
            Constructor<AssetManager> c = AssetManager.class.getDeclaredConstructor();
            c.setAccessible(true);
            return (T) c.newInstance();
        }
    }

    public static class Call<T> {
        private final String name;
        private final Class<?>[] types;

        Call(String name, Class<?>... types) {
            this.name = name;
            this.types = types;
        }

        @SuppressWarnings("unchecked")
        public T call(Object receiver, Object... args) throws Exception {
            Method m = AssetManager.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return (T) m.invoke(receiver, args);
        }
    }
}
