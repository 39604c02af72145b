package com.google.gson.internal.oOOooo0OooO;

import java.lang.reflect.AccessibleObject;

/**
 * Accessor that calls {@code setAccessible} directly; chosen for versions below 9.
 */
final class Oo00oOooOoooO extends oOO00OO0Oo0 {

  @Override public void Oo00oOooOoooO(AccessibleObject ao) {
    ao.setAccessible(true);
  }
}
