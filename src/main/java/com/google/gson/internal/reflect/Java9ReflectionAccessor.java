package com.google.gson.internal.reflect;

import java.lang.reflect.AccessibleObject;

/**
 * Accessor chosen for versions 9 and above, where a module may refuse setAccessible; the object
 * then stays as it is.
 */
final class Java9ReflectionAccessor extends ReflectionAccessor {

  @Override public void makeAccessible(AccessibleObject ao) {
    try {
      ao.setAccessible(true);
    } catch (RuntimeException ignored) {
    }
  }
}
