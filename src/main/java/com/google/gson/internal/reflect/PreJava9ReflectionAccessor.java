package com.google.gson.internal.reflect;

import java.lang.reflect.AccessibleObject;

/**
 * Accessor that calls {@code setAccessible} directly; chosen for versions below 9.
 */
final class PreJava9ReflectionAccessor extends ReflectionAccessor {

  @Override public void makeAccessible(AccessibleObject ao) {
    ao.setAccessible(true);
  }
}
