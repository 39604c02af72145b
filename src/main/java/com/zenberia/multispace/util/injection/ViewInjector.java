/*
 * Fills annotated view fields by reflection. Each inject overload looks up a public
 * findViewById(int) on the source object and assigns its result to the root's @ViewById fields
 * that are still null.
 */
package com.zenberia.multispace.util.injection;

import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ViewInjector {

    public static void inject(Object activity) {
        injectFields(activity, activity);
    }

    public static void inject(Object root, Object source) {
        injectFields(root, source);
    }

    // Fills every still-null @ViewById field of root with source.findViewById(id).
    private static void injectFields(Object root, Object source) {
        try {
            // getMethod finds only public methods. A source without a public findViewById(int)
            // fails here, and the error comes back wrapped in a RuntimeException.
            Method findViewById = source.getClass().getMethod("findViewById", int.class);
            // getDeclaredFields covers only fields declared on root's own class, not fields
            // inherited from superclasses.
            for (Field field : root.getClass().getDeclaredFields()) {
                field.setAccessible(true);
                // Fields that already hold a value are left alone, so a second inject does not
                // replace views set earlier.
                if (field.isAnnotationPresent(ViewById.class) && field.get(root) == null) {
                    ViewById viewById = field.getAnnotation(ViewById.class);
                    field.set(root, (View) findViewById.invoke(source, viewById.value()));
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
