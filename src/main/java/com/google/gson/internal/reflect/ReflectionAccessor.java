/*
 * Chooses one accessor once, when the class loads, from the running Java major version; every
 * caller then shares that single instance through getInstance.
 */
package com.google.gson.internal.reflect;

import com.google.gson.internal.JavaVersion;

import java.lang.reflect.AccessibleObject;

public abstract class ReflectionAccessor {
  private static final ReflectionAccessor instance =
      JavaVersion.getMajorJavaVersion() < 9 ? new PreJava9ReflectionAccessor() : new Java9ReflectionAccessor();

  public static ReflectionAccessor getInstance() {
    return instance;
  }

  /* Makes the given object accessible. */
  public abstract void makeAccessible(AccessibleObject ao);
}
