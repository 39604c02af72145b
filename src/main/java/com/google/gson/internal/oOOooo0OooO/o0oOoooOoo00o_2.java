package com.google.gson.internal.oOOooo0OooO;

import java.lang.reflect.AccessibleObject;

/**
 * Accessor chosen for versions 9 and above, where a module may refuse setAccessible; the object
 * then stays as it is.
 */
final class o0oOoooOoo00o_2 extends oOO00OO0Oo0 {

  @Override public void Oo00oOooOoooO(AccessibleObject ao) {
    try {
      ao.setAccessible(true);
    } catch (RuntimeException ignored) {
    }
  }
}
